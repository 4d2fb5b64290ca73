/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import net.gbicc.xbrl.core.HandlerContext;
import net.gbicc.xbrl.core.ProcessContext;
import net.gbicc.xbrl.core.XbrlInstance;

import system.qizx.api.ItemSequence;
import system.qizx.api.QName;

/**
 * Runs the formula linkbases of a DTS on an instance and tells the handler context the outcome.
 * This stand-in evaluates no assertion: each run reports an empty summary, so no formula message
 * is raised.
 */
public class FormulaProcessor {
	private final ProcessContext context;
	private ExecutorService executor;

	public FormulaProcessor(ProcessContext context) {
		this.context = context;
	}

	/**
	 * The pool assertions may be evaluated on; null runs them in the caller's thread.
	 */
	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	public void process(XbrlInstance instance, Map<QName, ItemSequence> parameters) {
		process(instance, null, parameters);
	}

	/**
	 * Runs the assertions with the given ids (all when null), with the parameter values given.
	 */
	public void process(XbrlInstance instance, Set<String> assertionIds, Map<QName, ItemSequence> parameters) {
		HandlerContext handler = context == null ? null : context.getHandlerContext();
		if (handler != null)
			handler.formulaProcessed(new FormulaSummary(new HashMap<String, IAssertionResult>()), instance);
	}
}
