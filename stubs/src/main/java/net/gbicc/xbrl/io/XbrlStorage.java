/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.output.CloseShieldOutputStream;

import system.qizx.xdm.XdmDocument;

/**
 * The documents of an XBRL report by entry name, saved together as a zip.
 */
public class XbrlStorage {
	private final Map<String, XdmDocument> entries = new LinkedHashMap<String, XdmDocument>();

	public void putEntry(String name, XdmDocument document) {
		entries.put(name, document);
	}

	/**
	 * Writes every document as a zip entry of its name.
	 */
	public void save(OutputStream output) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(output);
		for (Map.Entry<String, XdmDocument> e : entries.entrySet()) {
			zip.putNextEntry(new ZipEntry(e.getKey()));
			e.getValue().save(CloseShieldOutputStream.wrap(zip));
			zip.closeEntry();
		}
		zip.finish();
	}
}
