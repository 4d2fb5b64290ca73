/* Stand-in for the outside library system.io (not served by any registry): only the members this project calls. */
package system.io;

import java.io.File;

/**
 * File path helpers.
 */
public final class Path {
	private Path() {
	}

	/**
	 * path2 appended to path1 with one separator between them; path2 alone when it is absolute or
	 * path1 is empty.
	 */
	public static String combine(String path1, String path2) {
		if (path1 == null || path1.isEmpty())
			return path2;
		if (path2 == null || path2.isEmpty())
			return path1;
		if (new File(path2).isAbsolute() || path2.startsWith("/") || path2.startsWith("\\")
				|| (path2.length() > 1 && path2.charAt(1) == ':'))
			return path2;
		char last = path1.charAt(path1.length() - 1);
		if (last == '/' || last == '\\')
			return path1 + path2;
		return path1 + File.separator + path2;
	}
}
