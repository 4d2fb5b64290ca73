/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.error;

/**
 * A node of an error tree built from validation messages.
 */
public interface ErrorNode {
}
