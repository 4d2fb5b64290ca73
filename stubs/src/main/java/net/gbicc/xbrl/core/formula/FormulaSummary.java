/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import java.util.Map;

/**
 * The outcome of a formula run: the result of each assertion by its id.
 */
public class FormulaSummary {
	private final Map<String, IAssertionResult> assertionResults;

	public FormulaSummary(Map<String, IAssertionResult> assertionResults) {
		this.assertionResults = assertionResults;
	}

	public Map<String, IAssertionResult> getAssertionResults() {
		return assertionResults;
	}
}
