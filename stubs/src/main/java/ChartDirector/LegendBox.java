/* Stand-in for the outside library ChartDirector (not served by any registry): only the members this project calls. */
package ChartDirector;

/**
 * The legend of a chart.
 */
public class LegendBox {
	public void setBackground(int color, int edgeColor) {
	}

	public void setLineStyleKey() {
	}

	public void setReverse(boolean b) {
	}

	public void setKeyBorder(int edgeColor) {
	}
}
