/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.error;

/**
 * The children of an error tree node.
 */
public interface ErrorNodeCollection {
}
