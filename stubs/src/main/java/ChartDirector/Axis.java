/* Stand-in for the outside library ChartDirector (not served by any registry): only the members this project calls. */
package ChartDirector;

/**
 * An axis of an XYChart.
 */
public class Axis {
	public TextBox setLabels(String[] labels) {
		return new TextBox();
	}

	public TextBox setLabelStyle(String font, double fontSize) {
		return new TextBox();
	}

	public void setLabelStep(int step) {
	}

	public void setLabelFormat(String formatString) {
	}

	public void setLinearScale(double lowerLimit, double upperLimit) {
	}

	public void setLinearScale(double lowerLimit, double upperLimit, String[] labels) {
	}

	public void setTickOffset(double offset) {
	}

	public void setTickDensity(int majorTickSpacing) {
	}
}
