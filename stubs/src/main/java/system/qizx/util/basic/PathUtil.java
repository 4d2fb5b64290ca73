/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.util.basic;

/** Joins and splits paths and URLs written with / or \. */
public final class PathUtil
{
	private PathUtil()
	{
	}

	/**
	 * The path of relative resolved against the directory base. An absolute relative (rooted, with
	 * a drive letter or a URL scheme) is returned as is.
	 */
	public static String makePath(String base, String relative)
	{
		if (relative == null || relative.isEmpty())
			return base;
		if (base == null || base.isEmpty() || isAbsolute(relative))
			return relative;
		char sep = base.indexOf('\\') >= 0 && base.indexOf('/') < 0 ? '\\' : '/';
		String r = relative.replace(sep == '/' ? '\\' : '/', sep);
		if (base.charAt(base.length() - 1) == '/' || base.charAt(base.length() - 1) == '\\')
			return base + r;
		return base + sep + r;
	}

	/** The path without its last part ("" when there is no separator). */
	public static String getParentPath(String path)
	{
		if (path == null)
			return null;
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return i < 0 ? "" : path.substring(0, i);
	}

	private static boolean isAbsolute(String p)
	{
		return p.startsWith("/") || p.startsWith("\\") || p.matches("^[A-Za-z]:.*") || p.matches("^[A-Za-z][A-Za-z0-9+.-]+:/.*");
	}
}
