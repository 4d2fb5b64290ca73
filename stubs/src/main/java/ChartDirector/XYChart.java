/* Stand-in for the outside library ChartDirector (not served by any registry): only the members this project calls. */
package ChartDirector;

/**
 * A chart with x and y axes holding bar, line and area layers.
 */
public class XYChart extends BaseChart {
	private final Axis xAxis = new Axis();
	private final Axis yAxis = new Axis();
	private final Axis yAxis2 = new Axis();

	public XYChart(int width, int height) {
		this(width, height, 0xffffff);
	}

	public XYChart(int width, int height, int bgColor) {
		super(width, height, bgColor);
	}

	public Axis xAxis() {
		return xAxis;
	}

	public Axis yAxis() {
		return yAxis;
	}

	public Axis yAxis2() {
		return yAxis2;
	}

	public void setPlotArea(int x, int y, int width, int height, int bgColor, int altBgColor, int edgeColor,
			int hGridColor) {
	}

	public BarLayer addBarLayer() {
		return new BarLayer();
	}

	public BarLayer addBarLayer2(int dataCombineMethod) {
		return new BarLayer();
	}

	public LineLayer addLineLayer() {
		return new LineLayer();
	}

	public LineLayer addLineLayer2(int dataCombineMethod) {
		return new LineLayer();
	}

	public AreaLayer addAreaLayer() {
		return new AreaLayer();
	}
}
