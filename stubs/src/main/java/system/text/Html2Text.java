/* Stand-in for the outside library system.text (not served by any registry): only the members this project calls. */
package system.text;

import org.jsoup.Jsoup;

/**
 * Plain text of an HTML fragment (jsoup).
 */
public final class Html2Text {
	private Html2Text() {
	}

	/**
	 * The text of html with tags dropped, entities decoded and whitespace collapsed; null for null.
	 */
	public static String toText(String html) {
		if (html == null)
			return null;
		return Jsoup.parse(html).text();
	}
}
