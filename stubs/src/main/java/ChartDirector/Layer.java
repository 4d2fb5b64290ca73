/* Stand-in for the outside library ChartDirector (not served by any registry): only the members this project calls. */
package ChartDirector;

/**
 * A layer of an XYChart. Colour -1 means the palette's next colour.
 */
public abstract class Layer {
	public DataSet addDataSet(double[] data) {
		return addDataSet(data, -1, null);
	}

	public DataSet addDataSet(double[] data, int color) {
		return addDataSet(data, color, null);
	}

	public DataSet addDataSet(double[] data, int color, String name) {
		return new DataSet();
	}

	public void setUseYAxis2() {
	}

	public void setAggregateLabelFormat(String formatString) {
	}
}
