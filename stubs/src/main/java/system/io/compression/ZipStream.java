/* Stand-in for the outside library system.io.compression (not served by any registry): only the members this project calls. */
package system.io.compression;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import system.io.FastByteArrayInputStream;
import system.io.FastByteArrayOutputStream;

/**
 * A zip archive held in memory: its entries in archive order, read from and written to zip bytes
 * (java.util.zip). Entry names use the archive's encoding, UTF-8 unless set.
 */
public class ZipStream implements IZipStream {

	/**
	 * Base URI prefix of documents that live in memory rather than in a file.
	 */
	public static final String FILE_DOMAIN = "http://zip.local/";

	private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
	private String encoding = "UTF-8";

	/**
	 * An empty archive.
	 */
	public ZipStream() {
	}

	/**
	 * The archive in a file.
	 */
	public ZipStream(String fileName) throws IOException {
		read(FileUtils.readFileToByteArray(new File(fileName)));
	}

	/**
	 * The archive read from a stream, which is left open.
	 */
	public ZipStream(InputStream input) throws IOException {
		read(IOUtils.toByteArray(input));
	}

	/**
	 * The archive in data, its names in the given encoding.
	 */
	public ZipStream(byte[] data, String encoding) throws IOException {
		this.encoding = encoding;
		read(data);
	}

	private void read(byte[] data) throws IOException {
		try (ZipInputStream zis = new ZipInputStream(new FastByteArrayInputStream(data), encoding)) {
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				if (!entry.isDirectory())
					entries.put(entry.getName(), IOUtils.toByteArray(zis));
			}
		}
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * The entry names in archive order.
	 */
	public Collection<String> getEntries() {
		return Collections.unmodifiableCollection(entries.keySet());
	}

	@Override
	public InputStream getEntry(String name) {
		byte[] data = entries.get(name);
		return data != null ? new FastByteArrayInputStream(data) : null;
	}

	/**
	 * Adds or replaces an entry.
	 */
	public void putEntry(String name, byte[] content) {
		entries.put(name, content);
	}

	/**
	 * Adds or replaces an entry with the rest of the stream, which is left open.
	 */
	public void putEntry(String name, InputStream content) throws IOException {
		entries.put(name, IOUtils.toByteArray(content));
	}

	public void removeEntry(String name) {
		entries.remove(name);
	}

	/**
	 * The archive as zip bytes.
	 */
	public byte[] toByteArray() throws IOException {
		FastByteArrayOutputStream out = new FastByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(out, Charset.forName(encoding))) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zos.putNextEntry(new java.util.zip.ZipEntry(entry.getKey()));
				zos.write(entry.getValue());
				zos.closeEntry();
			}
		}
		return out.toByteArray();
	}

	/**
	 * Drops all entries.
	 */
	public void close() throws IOException {
		entries.clear();
	}
}
