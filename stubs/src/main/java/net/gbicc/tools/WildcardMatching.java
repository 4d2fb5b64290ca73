/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.tools;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

/**
 * Wildcard matching of text: ? matches one character, * zero or more.
 */
public class WildcardMatching {
	/**
	 * True when the whole text matches the pattern, case-sensitively; false when either is null.
	 */
	public static boolean isMatch(String text, String wildcard) {
		if (text == null || wildcard == null)
			return false;
		return FilenameUtils.wildcardMatch(text, wildcard, IOCase.SENSITIVE);
	}
}
