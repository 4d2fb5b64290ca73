/* Stand-in for the outside library system.xml (not served by any registry): only the members this project calls. */
package system.xml;

/**
 * The xs:boolean lexical space: "true", "false", "1", "0", surrounding whitespace allowed.
 */
public final class XmlBoolean {
	private XmlBoolean() {
	}

	/**
	 * True for Boolean.TRUE and for a value whose text is "true" or "1"; false for anything else,
	 * null included.
	 */
	public static boolean valueOf(Object value) {
		if (value == null)
			return false;
		if (value instanceof Boolean)
			return (Boolean) value;
		String text = value.toString().trim();
		return "true".equals(text) || "1".equals(text);
	}

	/**
	 * Whether text is a valid xs:boolean.
	 */
	public static boolean isValid(String text) {
		if (text == null)
			return false;
		text = text.trim();
		return "true".equals(text) || "false".equals(text) || "1".equals(text) || "0".equals(text);
	}
}
