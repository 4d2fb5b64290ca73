/* Stand-in for the outside library system.io.compression (not served by any registry): only the members this project calls. */
package system.io.compression;

/**
 * An entry read from a zip stream.
 */
public class ZipEntry extends java.util.zip.ZipEntry {

	public ZipEntry(java.util.zip.ZipEntry entry) {
		super(entry);
	}
}
