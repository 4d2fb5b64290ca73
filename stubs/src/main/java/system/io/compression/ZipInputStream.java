/* Stand-in for the outside library system.io.compression (not served by any registry): only the members this project calls. */
package system.io.compression;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads a zip archive entry by entry; entry names are decoded with the given encoding.
 */
public class ZipInputStream extends java.util.zip.ZipInputStream {

	public ZipInputStream(InputStream in, String encoding) {
		super(in, Charset.forName(encoding));
	}

	@Override
	public ZipEntry getNextEntry() throws IOException {
		java.util.zip.ZipEntry entry = super.getNextEntry();
		return entry != null ? new ZipEntry(entry) : null;
	}
}
