/* Stand-in for the outside library system.io (not served by any registry): only the members this project calls. */
package system.io;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/**
 * Input stream over a byte array, which it reads without copying.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream {

	public FastByteArrayInputStream(byte[] buf) {
		super(buf);
	}

	public FastByteArrayInputStream(byte[] buf, int length) {
		super(buf, 0, length);
	}

	/**
	 * All the bytes of the stream, wherever it stands.
	 */
	public byte[] getBytes() {
		return count == buf.length ? buf : Arrays.copyOf(buf, count);
	}
}
