/* Stand-in for the outside library system.lang (not served by any registry): only the members this project calls. */
package system.lang;

/**
 * Parsing of 64-bit integers.
 */
public final class Int64 {
	private Int64() {
	}

	/**
	 * The integer written in text (surrounding whitespace ignored), or defaultValue when text is
	 * null or no integer.
	 */
	public static long parse(String text, long defaultValue) {
		if (text == null)
			return defaultValue;
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
