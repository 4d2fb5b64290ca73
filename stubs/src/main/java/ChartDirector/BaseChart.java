/* Stand-in for the outside library ChartDirector (not served by any registry): only the members this project calls. */
package ChartDirector;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * A chart of a fixed size. This stand-in renders the background and the title; the layers,
 * axes and legends the callers configure are accepted but not drawn.
 */
public abstract class BaseChart {
	private final DrawArea drawArea;

	protected BaseChart(int width, int height, int bgColor) {
		drawArea = new DrawArea(width, height, bgColor);
	}

	/**
	 * Writes the title centred at the top of the chart. The font argument names a font or, as
	 * the callers pass, an encoding; an unknown name falls back to the default font.
	 */
	public TextBox addTitle(String text, String font) {
		TextBox box = new TextBox();
		if (text == null || text.isEmpty())
			return box;
		Graphics2D g = drawArea.graphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font(font, Font.BOLD, 12));
		g.setColor(java.awt.Color.BLACK);
		FontMetrics fm = g.getFontMetrics();
		g.drawString(text, Math.max(0, (drawArea.getWidth() - fm.stringWidth(text)) / 2), fm.getAscent() + 2);
		g.dispose();
		return box;
	}

	public LegendBox addLegend2(int x, int y, int noOfCols, String font, double fontSize) {
		return new LegendBox();
	}

	/**
	 * The chart's surface; the same one on every call, so what is merged into it stays.
	 */
	public DrawArea makeChart3() {
		return drawArea;
	}

	/**
	 * The chart as image bytes. Every format is written as PNG.
	 */
	public byte[] makeChart(int format) {
		return drawArea.toPng();
	}
}
