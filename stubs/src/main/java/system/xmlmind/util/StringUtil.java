/* Stand-in for the outside library system.xmlmind.util (not served by any registry): only the members this project calls. */
package system.xmlmind.util;

import org.apache.commons.lang3.StringUtils;

/**
 * String helpers (commons-lang3).
 */
public final class StringUtil {
	private StringUtil() {
	}

	/**
	 * text without prefix at its start, when it starts with it; null-safe.
	 */
	public static String trimStart(String text, String prefix) {
		return StringUtils.removeStart(text, prefix);
	}

	/**
	 * text without suffix at its end, when it ends with it; null-safe.
	 */
	public static String trimEnd(String text, String suffix) {
		return StringUtils.removeEnd(text, suffix);
	}
}
