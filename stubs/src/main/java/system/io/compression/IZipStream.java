/* Stand-in for the outside library system.io.compression (not served by any registry): only the members this project calls. */
package system.io.compression;

import java.io.IOException;
import java.io.InputStream;

/**
 * A set of named entries, as in a zip archive.
 */
public interface IZipStream {
	/**
	 * A stream over the entry's content, or null when there is no such entry.
	 */
	InputStream getEntry(String name) throws IOException;
}
