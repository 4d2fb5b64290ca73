/* Stand-in for the outside library system.io (not served by any registry): only the members this project calls. */
package system.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Reader that honours a byte order mark (UTF-8, UTF-16 or UTF-32) and skips it; without one it
 * decodes with the given encoding (UTF-8 when null).
 */
public class UnicodeReader extends Reader {
	private final Reader reader;

	public UnicodeReader(InputStream in, String defaultEncoding) throws IOException {
		BOMInputStream bomIn = BOMInputStream.builder().setInputStream(in)
				.setByteOrderMarks(ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE,
						ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE)
				.get();
		String encoding = bomIn.getBOMCharsetName();
		if (encoding == null)
			encoding = defaultEncoding != null ? defaultEncoding : "UTF-8";
		this.reader = new InputStreamReader(bomIn, encoding);
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return reader.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
