/* Stand-in for the outside library system.lang (not served by any registry): only the members this project calls. */
package system.lang;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Parsing of 32-bit integers.
 */
public final class Int32 {
	private Int32() {
	}

	/**
	 * The integer written in text (surrounding whitespace ignored), or defaultValue when text is
	 * null or no integer.
	 */
	public static int parse(String text, int defaultValue) {
		if (text == null)
			return defaultValue;
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Stores the integer written in text into result and returns true; returns false and leaves
	 * result as it is when text is null or no integer.
	 */
	public static boolean tryParse(String text, MutableInt result) {
		if (text == null)
			return false;
		try {
			int value = Integer.parseInt(text.trim());
			if (result != null)
				result.setValue(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
