/* Stand-in for the outside library system.web (not served by any registry): only the members this project calls. */
package system.web;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/**
 * URL and URI helpers (java.net underneath).
 */
public final class HttpUtility {
	private HttpUtility() {
	}

	/**
	 * The local file path a file: URI names; any other text is returned as it is.
	 */
	public static String toLocalPath(String uri) {
		if (uri == null || !uri.regionMatches(true, 0, "file:", 0, 5))
			return uri;
		try {
			return Paths.get(new URI(uri)).toString();
		} catch (Exception e) {
			String path = uri.substring(5);
			while (path.startsWith("//"))
				path = path.substring(1);
			return decodeURI(path);
		}
	}

	/**
	 * The local file path a file: URI names; any other URI as text; null for null.
	 */
	public static String toLocalPath(URI uri) {
		return uri == null ? null : toLocalPath(uri.toString());
	}

	/**
	 * A local path as a file: URI; text that already is a URI (it has a scheme) is returned as it
	 * is.
	 */
	public static String toUriString(String path) {
		if (path == null)
			return null;
		int colon = path.indexOf(':');
		if (colon > 1 && path.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*"))
			return path;
		return new File(path).toURI().toString();
	}

	/**
	 * Decodes a URL-encoded string ('+' is a space); text that cannot be decoded is returned as it
	 * is.
	 */
	public static String urlDecode(String text) {
		if (text == null)
			return null;
		try {
			return URLDecoder.decode(text, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	/**
	 * Decodes the %XX escapes of a URI ('+' stays); text that cannot be decoded is returned as it
	 * is.
	 */
	public static String decodeURI(String text) {
		if (text == null)
			return null;
		try {
			return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}
}
