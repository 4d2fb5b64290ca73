/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.util.basic;

/** XML name checks. */
public final class XMLUtil
{
	private XMLUtil()
	{
	}

	/** True when the text is a name without colon (NCName). */
	public static boolean isNCName(String s)
	{
		if (s == null || s.isEmpty())
			return false;
		for (int i = 0; i < s.length(); )
		{
			int c = s.codePointAt(i);
			boolean ok = c == '_' || Character.isLetter(c) || c >= 0xC0 && c != 0xD7 && c != 0xF7 && c < 0x300;
			if (!ok && i > 0)
				ok = c == '-' || c == '.' || Character.isDigit(c) || c == 0xB7 || (c >= 0x300 && c <= 0x36F) || c == 0x203F || c == 0x2040
						|| Character.getType(c) == Character.NON_SPACING_MARK || Character.getType(c) == Character.COMBINING_SPACING_MARK;
			if (!ok)
				return false;
			i += Character.charCount(c);
		}
		return true;
	}
}
