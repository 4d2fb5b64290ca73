/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

/**
 * The use attribute of an arc.
 */
public enum ArcUse {
	Optional, Prohibited
}
