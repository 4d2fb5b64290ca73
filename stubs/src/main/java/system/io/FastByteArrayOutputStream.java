/* Stand-in for the outside library system.io (not served by any registry): only the members this project calls. */
package system.io;

import java.io.ByteArrayOutputStream;

/**
 * Output stream into memory whose content can be read back without copying.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {

	public FastByteArrayOutputStream() {
		super(8192);
	}

	public FastByteArrayOutputStream(int size) {
		super(size);
	}

	/**
	 * A stream over the bytes written so far; it shares the buffer, so write no more while it is
	 * read.
	 */
	public synchronized FastByteArrayInputStream getInputStream() {
		return new FastByteArrayInputStream(buf, count);
	}
}
