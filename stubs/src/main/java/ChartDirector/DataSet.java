/* Stand-in for the outside library ChartDirector (not served by any registry): only the members this project calls. */
package ChartDirector;

/**
 * One data series of a layer.
 */
public class DataSet {
	public void setDataSymbol(int symbol, int size) {
	}
}
