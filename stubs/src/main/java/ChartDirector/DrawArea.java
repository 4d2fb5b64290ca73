/* Stand-in for the outside library ChartDirector (not served by any registry): only the members this project calls. */
package ChartDirector;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * The surface a chart is drawn on: an ARGB image of the chart's size.
 */
public class DrawArea {
	private final BufferedImage image;

	DrawArea(int width, int height, int bgColor) {
		image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(toColor(bgColor));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
	}

	/**
	 * ChartDirector colours are 0xAARRGGBB where the top byte is transparency (0 opaque, 0xFF
	 * fully transparent), so -0x1000000 is the transparent colour.
	 */
	static Color toColor(int color) {
		int alpha = 255 - ((color >>> 24) & 0xFF);
		return new Color((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, alpha);
	}

	Graphics2D graphics() {
		return image.createGraphics();
	}

	int getWidth() {
		return image.getWidth();
	}

	/**
	 * Draws another surface over this one with its top-left corner at (x, y). The alignment code
	 * is taken as top-left (7); transparency runs from 0 (opaque) to 255 (invisible).
	 */
	public void merge(DrawArea d, int x, int y, int align, int transparency) {
		Graphics2D g = image.createGraphics();
		float opacity = 1f - Math.min(255, Math.max(0, transparency)) / 255f;
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
		g.drawImage(d.image, x, y, null);
		g.dispose();
	}

	byte[] toPng() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
