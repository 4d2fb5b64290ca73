/* Stand-in for the outside library system.image (not served by any registry): only the members this project calls. */
package system.image;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Format and physical resolution of an image, read with javax.imageio.
 */
public class ImageInfo {
	private InputStream input;
	private int format = -1;
	private double physicalWidthDpi = -1;
	private double physicalHeightDpi = -1;

	public ImageInfo() {
	}

	public void setInput(InputStream input) {
		this.input = input;
	}

	/**
	 * Reads the input; true when it is an image of a known format.
	 */
	public boolean check() throws IOException {
		format = -1;
		physicalWidthDpi = -1;
		physicalHeightDpi = -1;
		if (input == null)
			return false;
		try (ImageInputStream iis = ImageIO.createImageInputStream(input)) {
			if (iis == null)
				return false;
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			if (!readers.hasNext())
				return false;
			ImageReader reader = readers.next();
			try {
				reader.setInput(iis, true, false);
				String name = reader.getFormatName().toLowerCase();
				if (name.contains("jpeg") || name.contains("jpg"))
					format = 0;
				else if (name.contains("png"))
					format = 2;
				IIOMetadata metadata = reader.getImageMetadata(0);
				if (metadata != null && metadata.isStandardMetadataFormatSupported()) {
					Element root = (Element) metadata.getAsTree("javax_imageio_1.0");
					physicalWidthDpi = dpi(root, "HorizontalPixelSize");
					physicalHeightDpi = dpi(root, "VerticalPixelSize");
				}
			} finally {
				reader.dispose();
			}
			return true;
		}
	}

	/**
	 * Dots per inch from a standard-metadata pixel size in millimetres; -1 when not recorded.
	 */
	private static double dpi(Element root, String node) {
		NodeList list = root.getElementsByTagName(node);
		if (list.getLength() == 0)
			return -1;
		try {
			double mm = Double.parseDouble(((Element) list.item(0)).getAttribute("value"));
			return mm > 0 ? Math.round(25.4 / mm * 100) / 100.0 : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * 0 for JPEG, 2 for PNG, -1 for any other format or before check.
	 */
	public int getFormat() {
		return format;
	}

	/**
	 * Horizontal resolution in dots per inch, -1 when the image does not record it.
	 */
	public double getPhysicalWidthDpi() {
		return physicalWidthDpi;
	}

	/**
	 * Vertical resolution in dots per inch, -1 when the image does not record it.
	 */
	public double getPhysicalHeightDpi() {
		return physicalHeightDpi;
	}
}
