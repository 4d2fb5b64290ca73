/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.dimension;

import system.qizx.api.QName;

/**
 * Constants of XBRL Dimensions.
 */
public class XdtConstants {
	/** The namespace of the error codes of XBRL Dimensions. */
	public static final String XBRLDTE = "http://dalvibex.org/2005/xbrldte";

	/**
	 * True when the code is an XBRL Dimensions error.
	 */
	public static boolean isDimensionError(QName code) {
		return code != null && XBRLDTE.equals(code.getNamespaceURI());
	}
}
