/* Stand-in for the outside library ChartDirector (not served by any registry): only the members this project calls. */
package ChartDirector;

/**
 * The style of a piece of chart text.
 */
public class TextBox {
	public void setFontAngle(double angle) {
	}

	public void setAlignment(int alignment) {
	}
}
