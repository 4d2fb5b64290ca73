/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

/**
 * An assertion as the formula context knows it.
 */
public interface IAssertionInfo {
}
