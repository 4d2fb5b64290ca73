/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

/**
 * What a loaded document is.
 */
public enum XbrlContentType {
	Instance, Schema, Linkbase, Other
}
