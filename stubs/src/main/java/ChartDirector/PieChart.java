/* Stand-in for the outside library ChartDirector (not served by any registry): only the members this project calls. */
package ChartDirector;

/**
 * A pie chart.
 */
public class PieChart extends BaseChart {
	public PieChart(int width, int height) {
		this(width, height, 0xffffff);
	}

	public PieChart(int width, int height, int bgColor) {
		super(width, height, bgColor);
	}

	public void setLabelPos(int pos) {
	}

	public void setPieSize(int x, int y, int r) {
	}

	public void setData(double[] data, String[] labels) {
	}

	public TextBox setLabelStyle(String font, double fontSize) {
		return new TextBox();
	}

	public void setLabelFormat(String formatString) {
	}

	public void setColors(int paletteEntry, int[] colors) {
	}
}
