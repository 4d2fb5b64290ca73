/* Stand-in for the outside library ChartDirector (not served by any registry): only the members this project calls. */
package ChartDirector;

/**
 * A layer of bars.
 */
public class BarLayer extends Layer {
	public void setBarWidth(int barWidth) {
	}

	public TextBox setDataLabelStyle(String font, double fontSize) {
		return new TextBox();
	}

	public TextBox setAggregateLabelStyle(String font, double fontSize) {
		return new TextBox();
	}

	public void setBorderColor(int color) {
	}

	public void setLegendOrder(int dataSetOrder) {
	}
}
