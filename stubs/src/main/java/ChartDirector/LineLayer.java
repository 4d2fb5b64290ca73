/* Stand-in for the outside library ChartDirector (not served by any registry): only the members this project calls. */
package ChartDirector;

/**
 * A layer of lines.
 */
public class LineLayer extends Layer {
	public void setLineWidth(int w) {
	}

	public TextBox setDataLabelStyle(String font, double fontSize) {
		return new TextBox();
	}
}
