/* Stand-in for the outside library system.xmlmind.util (not served by any registry): only the members this project calls. */
package system.xmlmind.util;

/**
 * Base64 text of bytes and back (java.util.Base64).
 */
public final class Base64 {
	private Base64() {
	}

	/**
	 * The bytes as Base64 text on one line.
	 */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * The bytes Base64 text holds; line breaks and other non-alphabet characters are skipped.
	 */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
