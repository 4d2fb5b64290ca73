/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

/**
 * How often an assertion was satisfied and not satisfied in a formula run.
 */
public interface IAssertionResult {
	String getAssertionID();

	int getCountSatisfied();

	int getCountNotSatisfied();
}
