/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import net.gbicc.xbrl.core.formula.FormulaContext;

/**
 * State of processing an instance against a DTS: the handler context messages go to and the
 * formula context (the DTS's own unless one is set).
 */
public class ProcessContext {
	private final TaxonomySet dts;
	private HandlerContext handlerContext;
	private FormulaContext formulaContext;
	private boolean formulaContextSet;

	public ProcessContext(TaxonomySet dts) {
		this.dts = dts;
	}

	public HandlerContext getHandlerContext() {
		if (handlerContext == null && dts != null)
			return dts.getHandlerContext();
		return handlerContext;
	}

	public void setHandlerContext(HandlerContext value) {
		this.handlerContext = value;
	}

	public void setFormulaContext(FormulaContext value) {
		this.formulaContext = value;
		this.formulaContextSet = true;
	}

	public FormulaContext formula() {
		if (!formulaContextSet && dts != null)
			return dts.getFormulaContext();
		return formulaContext;
	}

	/**
	 * Drops what processing kept.
	 */
	public void clear() {
		formulaContext = null;
		formulaContextSet = false;
	}
}
