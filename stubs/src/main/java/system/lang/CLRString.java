/* Stand-in for the outside library system.lang (not served by any registry): only the members this project calls. */
package system.lang;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * String helpers with .NET whitespace rules: whitespace is every Unicode space or separator,
 * including the full-width space U+3000 and the no-break space U+00A0.
 */
public final class CLRString {
	private CLRString() {
	}

	public static final Charset UTF8 = StandardCharsets.UTF_8;

	public static final Charset GB18030 = Charset.forName("GB18030");

	public static boolean isWhitespace(char ch) {
		return Character.isWhitespace(ch) || Character.isSpaceChar(ch) || ch == '\u0085';
	}

	/**
	 * text without leading and trailing whitespace; null for null.
	 */
	public static String trim(String text) {
		if (text == null)
			return null;
		int start = 0;
		int end = text.length();
		while (start < end && isWhitespace(text.charAt(start)))
			start++;
		while (end > start && isWhitespace(text.charAt(end - 1)))
			end--;
		return text.substring(start, end);
	}

	/**
	 * text without the given characters at its start and end; null for null.
	 */
	public static String trim(String text, char[] trimChars) {
		if (text == null || trimChars == null)
			return text;
		int start = 0;
		int end = text.length();
		while (start < end && indexOf(trimChars, text.charAt(start)) != -1)
			start++;
		while (end > start && indexOf(trimChars, text.charAt(end - 1)) != -1)
			end--;
		return text.substring(start, end);
	}

	/**
	 * text with every whitespace character removed, wherever it stands; null for null.
	 */
	public static String trimAll(String text) {
		if (text == null)
			return null;
		StringBuilder sb = null;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (isWhitespace(ch)) {
				if (sb == null)
					sb = new StringBuilder(text.length()).append(text, 0, i);
			} else if (sb != null) {
				sb.append(ch);
			}
		}
		return sb == null ? text : sb.toString();
	}

	/**
	 * text trimmed, with each run of inner whitespace replaced by one space; null for null.
	 */
	public static String collapseWhitespace(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		boolean space = false;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (isWhitespace(ch)) {
				space = sb.length() > 0;
			} else {
				if (space)
					sb.append(' ');
				space = false;
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * The first index in text of any of the characters, or -1.
	 */
	public static int indexOfAny(String text, char[] chars) {
		if (text == null || chars == null)
			return -1;
		for (int i = 0; i < text.length(); i++) {
			if (indexOf(chars, text.charAt(i)) != -1)
				return i;
		}
		return -1;
	}

	private static int indexOf(char[] chars, char ch) {
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == ch)
				return i;
		}
		return -1;
	}

	/**
	 * .NET composite format: each {n} is replaced by args[n] (null gives ""); {{ and }} give braces.
	 */
	public static String format(String format, Object... args) {
		if (format == null)
			return null;
		StringBuilder sb = new StringBuilder(format.length() + 16);
		int n = format.length();
		for (int i = 0; i < n; i++) {
			char ch = format.charAt(i);
			if (ch == '{') {
				if (i + 1 < n && format.charAt(i + 1) == '{') {
					sb.append('{');
					i++;
					continue;
				}
				int close = format.indexOf('}', i);
				if (close > i + 1) {
					String spec = format.substring(i + 1, close);
					int colon = spec.indexOf(':');
					int comma = spec.indexOf(',');
					int stop = colon == -1 ? comma : (comma == -1 ? colon : Math.min(colon, comma));
					try {
						int index = Integer.parseInt((stop == -1 ? spec : spec.substring(0, stop)).trim());
						if (args != null && index >= 0 && index < args.length) {
							if (args[index] != null)
								sb.append(args[index]);
							i = close;
							continue;
						}
					} catch (NumberFormatException e) {
						// not a placeholder: copied as it is
					}
				}
			} else if (ch == '}' && i + 1 < n && format.charAt(i + 1) == '}') {
				i++;
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * A number as written in reports made plain: full-width digits, signs, points and brackets
	 * become ASCII, and thousands separators (',' and '，') are dropped. Null for null.
	 */
	public static String normalizeNumber(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch >= '\uFF10' && ch <= '\uFF19')
				ch = (char) ('0' + (ch - '\uFF10'));
			else if (ch == '\uFF0E')
				ch = '.';
			else if (ch == '\uFF0D' || ch == '\u2212')
				ch = '-';
			else if (ch == '\uFF0B')
				ch = '+';
			else if (ch == '\uFF08')
				ch = '(';
			else if (ch == '\uFF09')
				ch = ')';
			else if (ch == '\uFF05')
				ch = '%';
			if (ch == ',' || ch == '\uFF0C')
				continue;
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * The number inside text: from the first digit (with a sign or point right before it) to the
	 * last digit, in normalizeNumber form. text itself when it holds no digit; null for null.
	 */
	public static String trimToNumber(String text) {
		if (text == null)
			return null;
		String s = normalizeNumber(text);
		int first = -1;
		int last = -1;
		for (int i = 0; i < s.length(); i++) {
			if (Character.isDigit(s.charAt(i))) {
				if (first == -1)
					first = i;
				last = i;
			}
		}
		if (first == -1)
			return text;
		if (first > 0 && s.charAt(first - 1) == '.')
			first--;
		if (first > 0 && (s.charAt(first - 1) == '-' || s.charAt(first - 1) == '+'))
			first--;
		return s.substring(first, last + 1);
	}
}
