/* Stand-in for the outside library system.xml (not served by any registry): only the members this project calls. */
package system.xml;

/**
 * Character classes of XML 1.0 (fifth edition) names, without the colon (namespaces).
 */
public final class XmlChar {
	private XmlChar() {
	}

	private static boolean isNameStartChar(char c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_'
				|| (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
				|| (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
				|| (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
				|| (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD)
				|| Character.isSurrogate(c);
	}

	/**
	 * Whether c may appear in an NCName (letters, digits, '.', '-', '_', combining marks...).
	 */
	public static boolean isNameChar(char c) {
		return isNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
				|| (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
	}

	/**
	 * Whether text is a non-empty NCName.
	 */
	public static boolean isNCName(String text) {
		if (text == null || text.isEmpty() || !isNameStartChar(text.charAt(0)))
			return false;
		for (int i = 1; i < text.length(); i++) {
			if (!isNameChar(text.charAt(i)))
				return false;
		}
		return true;
	}
}
