/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Options of loading and validation, as the caller sets them.
 */
public class XbrlOptions {
	private final Map<String, Object> options = new HashMap<String, Object>();
	private EnumSet<AccelerateType> accelerateType = EnumSet.noneOf(AccelerateType.class);
	private LabelView labelView = LabelView.Name;
	private boolean validate = true;
	private boolean validateFormula = true;
	private boolean validateCalculation = true;
	private boolean validateXmlAttributeValue = true;
	private boolean validateTupleModel = true;
	private boolean validateUtr;
	private boolean optimizeTupleValidate;
	private boolean traceLoading;
	private boolean traceFormula;
	private boolean ignoreFormulaException;
	private boolean parallelEnabled;
	private boolean raiseDefaultAssertionMessage;
	private boolean runConformance;
	private boolean selfCure;
	private boolean maybeSelfCure;
	private String ignoreNamespaceURI;

	public EnumSet<AccelerateType> getAccelerateType() {
		return accelerateType;
	}

	public void setAccelerateType(EnumSet<AccelerateType> value) {
		this.accelerateType = value != null ? value : EnumSet.noneOf(AccelerateType.class);
	}

	public void setLabelView(LabelView value) {
		this.labelView = value;
	}

	public void setOption(String name, Object value) {
		options.put(name, value);
	}

	public void setValidate(boolean value) {
		this.validate = value;
	}

	public void setValidateFormula(boolean value) {
		this.validateFormula = value;
	}

	public void setValidateCalculation(boolean value) {
		this.validateCalculation = value;
	}

	public void setValidateXmlAttributeValue(boolean value) {
		this.validateXmlAttributeValue = value;
	}

	public void setValidateTupleModel(boolean value) {
		this.validateTupleModel = value;
	}

	public void setValidateUtr(boolean value) {
		this.validateUtr = value;
	}

	public void setOptimizeTupleValidate(boolean value) {
		this.optimizeTupleValidate = value;
	}

	public void setTraceLoading(boolean value) {
		this.traceLoading = value;
	}

	public void setTraceFormula(boolean value) {
		this.traceFormula = value;
	}

	public void setIgnoreFormulaException(boolean value) {
		this.ignoreFormulaException = value;
	}

	public void setParallelEnabled(boolean value) {
		this.parallelEnabled = value;
	}

	public void setRaiseDefaultAssertionMessage(boolean value) {
		this.raiseDefaultAssertionMessage = value;
	}

	public void setRunConformance(boolean value) {
		this.runConformance = value;
	}

	public void setSelfCure(boolean value) {
		this.selfCure = value;
	}

	public void setMaybeSelfCure(boolean value) {
		this.maybeSelfCure = value;
	}

	public void setIgnoreNamespaceURI(String value) {
		this.ignoreNamespaceURI = value;
	}
}
