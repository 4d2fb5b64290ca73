package org.dalvibex.word.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.Arc;
import net.gbicc.xbrl.core.ExtendedLink;
import net.gbicc.xbrl.core.Linkbase;
import net.gbicc.xbrl.core.Loc;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.PeriodType;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.OccContextElement;
import org.dalvibex.word.template.XmtOcc;
import org.dalvibex.word.template.mapping.AxisValue;
import org.dalvibex.word.template.mapping.CompiledExpression;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.ExtendConcept;
import org.dalvibex.word.template.mapping.FormulaOperator;
import org.dalvibex.word.template.mapping.FormulaVar;
import org.dalvibex.word.template.mapping.IExpression;
import org.dalvibex.word.template.mapping.IItemRule;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.Parser;
import org.dalvibex.word.template.mapping.Precondition;
import org.dalvibex.word.template.mapping.PrimaryItemCmp;
import org.dalvibex.word.template.mapping.SimpleRule;

import system.qizx.api.QName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmElement;

/**
 * Builds one rule of a mapping item (or tuple) as a va:valueAssertion of the formula linkbase: a
 * generic link of its own holding the assertion, its fact variables with their filters, its
 * preconditions, message and severity. Shared filters of the formula builder are reached
 * through locators.
 */
public class XfbValueAssertion {
	private static final String TUPLE_FILTER = "http://dalvibex.org/2008/filter/tuple";
	private static final String SEVERITY = "http://dalvibex.org/2022/assertion-severity";
	private static final String ROLE_LINK = "http://www.dalvibex.org/2003/role/link";
	private static final String ROLE_MESSAGE = "http://www.dalvibex.org/2010/role/message";
	private static final String ARCROLE_VARIABLE_SET = "http://dalvibex.org/arcrole/2008/variable-set";
	private static final String ARCROLE_VARIABLE_FILTER = "http://dalvibex.org/arcrole/2008/variable-filter";
	private static final String ARCROLE_PRECONDITION = "http://dalvibex.org/arcrole/2008/variable-set-precondition";
	private static final String ARCROLE_MESSAGE = "http://dalvibex.org/arcrole/2010/assertion-unsatisfied-message";
	private static final String ARCROLE_SEVERITY = "http://dalvibex.org/arcrole/2022/assertion-unsatisfied-severity";

	/**
	 * tf:parentFilter, keeping a variable's facts in one tuple.
	 */
	static QName parentFilter = XQName.get(TUPLE_FILTER, "parentFilter", "tf");
	private static final QName parentName = XQName.get(TUPLE_FILTER, "parent", "tf");
	private static final QName tfQName = XQName.get(TUPLE_FILTER, "qname", "tf");
	private static final QName factVariable = XQName.get(QNameConstants.VARIABLE, "factVariable", "variable");
	private static final QName variableFilterArc = XQName.get(QNameConstants.VARIABLE, "variableFilterArc",
			"variable");
	private static final QName precondition = XQName.get(QNameConstants.VARIABLE, "precondition", "variable");
	private static final QName cfConcept = XQName.get(QNameConstants.CF, "concept", "cf");
	private static final QName cfQName = XQName.get(QNameConstants.CF, "qname", "cf");
	private static final QName genArc = XQName.get(QNameConstants.GEN, "arc", "gen");

	boolean validateFlag;

	private final MapItemType item;
	private final MapTuple tuple;
	private final IItemRule rule;
	private final FormulaBuilder builder;
	private boolean failed;
	private String errorMessage;
	private ExtendedLink assertionElement;
	private final Map<String, XfbFactVariable> variables = new LinkedHashMap<String, XfbFactVariable>();
	private XfbFactVariable targetVariable;
	private final Map<String, String> locLabels = new HashMap<String, String>();
	private int preconditionCount;

	XfbValueAssertion(MapItemType item, IItemRule rule, FormulaBuilder builder) {
		this.item = item;
		this.tuple = null;
		this.rule = rule;
		this.builder = builder;
	}

	XfbValueAssertion(MapTuple tuple, IItemRule rule, FormulaBuilder builder) {
		this.item = null;
		this.tuple = tuple;
		this.rule = rule;
		this.builder = builder;
	}

	boolean isFailed() {
		return failed;
	}

	void setError(boolean value) {
		failed = value;
	}

	void setErrorMessage(String value) {
		errorMessage = value;
	}

	void addErrorMessage(String value) {
		errorMessage = StringUtils.isEmpty(errorMessage) ? value : errorMessage + "; " + value;
	}

	/**
	 * The generic link holding the assertion (a child of the formula linkbase), or null before
	 * build.
	 */
	XdmElement getAssertionElement() {
		return assertionElement;
	}

	/**
	 * The variable of a name used in the expression (the mapping name), or null.
	 */
	XfbFactVariable getVariable(String name) {
		return variables.get(name);
	}

	/**
	 * The variable of the item the rule belongs to; null for a tuple's rule.
	 */
	XfbFactVariable getTargetVariable() {
		return targetVariable;
	}

	/**
	 * A simple rule counts through its complex form.
	 */
	private ComplexRule getComplexRule() {
		if (rule instanceof ComplexRule) {
			return (ComplexRule) rule;
		}
		if (rule instanceof SimpleRule) {
			return ((SimpleRule) rule).asCopmlexRule(item);
		}
		return null;
	}

	private static CompiledExpression compile(String expression) throws Exception {
		expression = expression.trim();
		return Parser.Compile(expression.startsWith("=") ? expression.substring(1) : expression);
	}

	/**
	 * An id the official taxonomy already has is not built: that assertion is run instead. A
	 * failure (unknown variable, concept not found with validateFlag, id built twice) leaves
	 * isFailed() true; with RAISE_FORMULA_BUILD_ERROR it is also thrown.
	 */
	void build(XdmElement formulaLinkbase) throws Exception {
		ComplexRule cr = getComplexRule();
		if (cr == null || StringUtils.isEmpty(cr.getExpression())) {
			setError(true);
			setErrorMessage("规则没有表达式");
			return;
		}
		String id = cr.getId();
		if (builder.isOfficialAssertion(id)) {
			return;
		}
		if (!builder.assertionIds.add(id)) {
			setError(true);
			setErrorMessage("规则ID重复：" + id);
			if (builder.isRaiseErrorEnabled()) {
				throw new IllegalStateException("formula " + id + ": " + errorMessage);
			}
			return;
		}
		Linkbase linkbase = (Linkbase) formulaLinkbase;
		assertionElement = linkbase.createExtendedLink(QNameConstants.genericLink);
		assertionElement.setRole(ROLE_LINK);
		linkbase.appendChild(assertionElement);

		CompiledExpression expr = cr.getCompiledExpression();
		if (expr == null) {
			expr = compile(cr.getExpression());
			cr.setCompiledExpression(expr);
		}
		if (item != null) {
			targetVariable = addVariable(new FormulaVar(item, null), null);
		}
		collectVariables(expr);
		List<CompiledExpression> conditions = new ArrayList<CompiledExpression>();
		if (cr.getPreconditions() != null) {
			for (Precondition p : cr.getPreconditions()) {
				String text = p.getEffectiveExpression();
				if (!StringUtils.isEmpty(text)) {
					CompiledExpression ce = compile(text);
					collectVariables(ce);
					conditions.add(ce);
				}
			}
		}
		if (validateFlag) {
			for (XfbFactVariable v : variables.values()) {
				if (v.getItemConcept() == null) {
					setError(true);
					addErrorMessage("科目未找到：" + v.getName2());
				}
			}
		}
		if (!failed) {
			String test = buildTest(cr, expr);
			if (!failed) {
				appendAssertion(id, test, cr);
				for (CompiledExpression ce : conditions) {
					appendPrecondition(id, builder.buildExpressionText(ce, this));
				}
				if (!failed) {
					for (XfbFactVariable v : variables.values()) {
						appendVariable(id, v);
					}
				}
			}
		}
		if (failed && builder.isRaiseErrorEnabled()) {
			throw new IllegalStateException("formula " + id + ": " + errorMessage);
		}
	}

	/**
	 * Every mapping variable of the expression gets a fact variable; $this and report period
	 * dates are left to the expression text.
	 */
	private void collectVariables(IExpression expr) {
		if (expr.getChildren() == null) {
			return;
		}
		for (IExpression e : expr.getChildren()) {
			if (e instanceof FormulaVar) {
				FormulaVar var = (FormulaVar) e;
				String name = var.getName();
				if ("this".equals(name) || "$this".equals(name)) {
					// $this stands for the tuple of a tuple's rule, written as $tuple.
					if (tuple != null && !variables.containsKey(tuple.getName())) {
						addVariable(new FormulaVar(tuple, null), "tuple");
					}
					continue;
				}
				if (variables.containsKey(name) || builder.isPeriodDateName(name)) {
					continue;
				}
				if (var.getMapInfo() == null) {
					IMapInfo info = builder.getDocumentMapping() != null ? builder.getDocumentMapping()
							.getMapping(name) : null;
					if (!(info instanceof MapConcept)) {
						setError(true);
						addErrorMessage("变量未找到：" + name);
						continue;
					}
					var.setMapInfo(info);
				}
				addVariable(var, null);
			} else {
				collectVariables(e);
			}
		}
	}

	/**
	 * The variable is named as asked, else after its mapping when that is a plain name, else v1,
	 * v2...; its concept is the mapping's (an extension one is built), its facts the concept's.
	 */
	private XfbFactVariable addVariable(FormulaVar var, String name) {
		XfbFactVariable v = new XfbFactVariable(var);
		if (name == null) {
			name = v.getName2();
		}
		if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_.\\-]*") || variables.containsKey(name)) {
			name = "v" + (variables.size() + 1);
		}
		v.setVariableName(name);
		MapConcept mc = var.getMapInfo() instanceof MapConcept ? (MapConcept) var.getMapInfo() : null;
		XbrlConcept concept = mc != null ? mc.getXbrlConcept() : null;
		ExtendConcept ec = mc != null ? mc.getExtendConcept() : null;
		if (concept == null && ec != null && builder.getExtendBuilder() != null) {
			if (mc instanceof MapItemType) {
				concept = builder.getExtendBuilder().BuildConcept(ec, (MapItemType) mc);
			} else if (mc instanceof ITuple) {
				concept = builder.getExtendBuilder().BuildConcept(ec, (ITuple) mc);
			}
		}
		if (concept != null) {
			v.setConcept(concept);
			v.numericFlag = concept.isNumeric();
			if (builder.getAllFacts() != null) {
				v.setFacts(builder.getAllFacts().get(concept.getQName()));
			}
		}
		variables.put(var.getName(), v);
		return v;
	}

	/**
	 * The expression alone when it is a test itself (a comparison or logic at its top), or for a
	 * tuple's rule; else the item compared with it: "$item cmp (expression)", within the
	 * acceptance radius for equality.
	 */
	private String buildTest(ComplexRule cr, CompiledExpression expr) {
		String text = builder.buildExpressionText(expr, this);
		PrimaryItemCmp cmp = cr.getComparator();
		if (targetVariable == null || cmp == null || StringUtils.isEmpty(cmp.getOperator()) || isTest(expr)) {
			return text;
		}
		String target = "$" + targetVariable.getVariableName();
		BigDecimal radius = cr.getAcceptanceRadius();
		if (cmp == PrimaryItemCmp.Eq && targetVariable.numericFlag && radius.signum() > 0) {
			return "abs(" + target + " - (" + text + ")) le " + radius.toPlainString();
		}
		return target + " " + cmp.getOperator() + " (" + text + ")";
	}

	private static boolean isTest(IExpression expr) {
		if (expr.getChildren() != null) {
			for (IExpression e : expr.getChildren()) {
				if (e instanceof FormulaOperator) {
					String sign = ((FormulaOperator) e).getSign();
					if ("==".equals(sign) || "<".equals(sign) || ">".equals(sign) || "<=".equals(sign)
							|| ">=".equals(sign) || "<>".equals(sign) || "!=".equals(sign) || "&&".equals(sign)
							|| "||".equals(sign) || "=".equals(sign)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private Arc appendArc(QName name, String arcrole, String from, String to) {
		Arc arc = assertionElement.createArc(name, arcrole, null);
		arc.setFrom(from);
		arc.setTo(to);
		assertionElement.appendChild(arc);
		builder.addArcroleRef(arc, arcrole);
		return arc;
	}

	private void appendAssertion(String id, String test, ComplexRule cr) {
		XdmElement assertion = assertionElement.createResource(QNameConstants.valueAssertion, id, null);
		assertion.setAttribute("id", id);
		boolean dimensional = builder.getTemplate() != null && builder.getTemplate().isDimensional();
		assertion.setAttribute("aspectModel", dimensional ? "dimensional" : "non-dimensional");
		assertion.setAttribute("implicitFiltering", "true");
		assertion.setAttribute("test", test);
		assertionElement.appendChild(assertion);

		String caption = cr.getCaption();
		if (!StringUtils.isEmpty(caption)) {
			// Braces would start expressions in a message, so they are doubled.
			String text = StringUtils.replace(StringUtils.replace(caption, "{", "{{"), "}", "}}");
			XdmElement message = assertionElement.createResource(QNameConstants.msgMessage, id + "_msg",
					ROLE_MESSAGE);
			message.setAttribute(QNameConstants.xmlLang, "zh-CN");
			message.setInnerText(text);
			assertionElement.appendChild(message);
			builder.addRoleRef(ROLE_MESSAGE);
			appendArc(genArc, ARCROLE_MESSAGE, id, id + "_msg");
		}

		MsgLevel level = cr.getMsgLevel();
		String severity = level == MsgLevel.Warning ? "warning" : level == MsgLevel.Note ? "ok" : "error";
		builder.registerNamespace(SEVERITY, "sev");
		XdmElement sev = assertionElement.createResource(XQName.get(SEVERITY, severity, "sev"), id + "_sev", null);
		assertionElement.appendChild(sev);
		appendArc(genArc, ARCROLE_SEVERITY, id, id + "_sev");
	}

	private void appendPrecondition(String id, String test) {
		String label = id + "_pre" + (++preconditionCount);
		XdmElement condition = assertionElement.createResource(precondition, label, null);
		condition.setAttribute("test", test);
		assertionElement.appendChild(condition);
		appendArc(genArc, ARCROLE_PRECONDITION, id, label);
	}

	/**
	 * A variable bound to a sequence (facts of nested tuples, or a numeric serial item) or to one
	 * fact; numeric variables other than the item fall back to 0 (an empty sequence).
	 */
	private void appendVariable(String id, XfbFactVariable v) {
		String label = id + "_" + v.getVariableName();
		MapItemType mi = v.getMapItem();
		boolean sequence = v != targetVariable
				&& (v.getThisLocation() == LocationType.PrimaryParentDecedants || v.getThisLocation() == LocationType.TupleCustomItem || (mi != null
						&& mi.isSerialConcept() && v.numericFlag));
		XdmElement fv = assertionElement.createResource(factVariable, label, null);
		fv.setAttribute("bindAsSequence", sequence ? "true" : "false");
		if (v != targetVariable && v.numericFlag) {
			fv.setAttribute("fallbackValue", sequence ? "()" : "0");
		}
		assertionElement.appendChild(fv);
		Arc arc = appendArc(QNameConstants.variableArc, ARCROLE_VARIABLE_SET, id, label);
		arc.setAttribute("name", v.getVariableName());

		XbrlConcept concept = v.getItemConcept();
		if (concept != null) {
			appendConceptFilter(label, concept);
			if (concept.isItem()) {
				appendPeriodFilter(label, mi, concept);
			}
		}
		appendAxisFilters(label, mi);
		if (v.tupleConcept != null) {
			appendParentFilter(label, v.tupleConcept);
		}
		appendSharedFilter(label, "NoMergeCell", false);
	}

	private void appendFilterArc(String from, String to, boolean complement) {
		Arc arc = appendArc(variableFilterArc, ARCROLE_VARIABLE_FILTER, from, to);
		arc.setAttribute("complement", complement ? "true" : "false");
		arc.setAttribute("cover", "true");
	}

	/**
	 * A name of the concept's namespace with the prefix the DTS gives it, declared on the
	 * linkbase.
	 */
	private String prefixedName(XbrlConcept concept) {
		String name = concept.getPrefixedName();
		int colon = name.indexOf(':');
		if (colon > 0) {
			builder.registerNamespace(concept.getQName().getNamespaceURI(), name.substring(0, colon));
		}
		return name;
	}

	private void appendConceptFilter(String variable, XbrlConcept concept) {
		String label = variable + "_concept";
		XdmElement filter = assertionElement.createResource(QNameConstants.cfConceptName, label, null);
		XdmElement c = filter.getOwnerDocument().createElement(cfConcept);
		XdmElement q = filter.getOwnerDocument().createElement(cfQName);
		q.setInnerText(prefixedName(concept));
		c.appendChild(q);
		filter.appendChild(c);
		assertionElement.appendChild(filter);
		appendFilterArc(variable, label, false);
	}

	private void appendParentFilter(String variable, XbrlConcept tupleConcept) {
		String label = variable + "_parent";
		XdmElement filter = assertionElement.createResource(parentFilter, label, null);
		XdmElement p = filter.getOwnerDocument().createElement(parentName);
		XdmElement q = filter.getOwnerDocument().createElement(tfQName);
		q.setInnerText(prefixedName(tupleConcept));
		p.appendChild(q);
		filter.appendChild(p);
		assertionElement.appendChild(filter);
		appendFilterArc(variable, label, false);
	}

	/**
	 * The period filter of the item's period reference; without one, the report's instant or
	 * duration.
	 */
	private void appendPeriodFilter(String variable, MapItemType mi, XbrlConcept concept) {
		String id = null;
		if (mi != null && !StringUtils.isEmpty(mi.getPeriodRef())) {
			id = builder.resolveFilterId("P" + mi.getPeriodRef().trim());
		}
		if (id == null || builder.filtersById.get(id) == null) {
			id = concept.getPeriodType() == PeriodType.Instant ? "PINSTANT" : "PDURATION";
		}
		appendSharedFilter(variable, id, false);
	}

	/**
	 * Each axis of the item selects its segment or scenario member; other members are left out
	 * and dynamic axes also fix the number of axes. An item without axes takes facts without
	 * segment and scenario when the template has some.
	 */
	private void appendAxisFilters(String variable, MapItemType mi) {
		List<AxisValue> axes = mi != null ? mi.getAxisValues() : null;
		if (axes == null || axes.isEmpty()) {
			if (builder.segmentCount > 0) {
				appendSharedFilter(variable, "NoSegment", true);
			}
			if (builder.scenarioCount > 0) {
				appendSharedFilter(variable, "NoScenario", true);
			}
			return;
		}
		for (AxisValue av : axes) {
			if (StringUtils.isEmpty(av.occRef) || builder.getTemplate() == null) {
				continue;
			}
			XmtOcc occ = builder.getTemplate().getOcc(av.occRef);
			if (occ == null) {
				continue;
			}
			String kind = occ.contextElement == OccContextElement.Scenario ? "Scenario_" : "Segment_";
			appendSharedFilter(variable, builder.resolveFilterId(kind + av.occRef.trim()), false);
		}
		String id = builder.segmentFilterForAxes(axes);
		if (id != null) {
			appendSharedFilter(variable, id, false);
		}
		id = builder.scenarioFilterForAxes(axes);
		if (id != null) {
			appendSharedFilter(variable, id, false);
		}
		if (builder.needsAxisFilters) {
			id = builder.getFactAxisCountFilter(axes.size());
			if (id != null) {
				appendSharedFilter(variable, id, false);
			}
		}
	}

	/**
	 * A filter of the formula builder's own link, reached through one locator per filter.
	 */
	private void appendSharedFilter(String variable, String filterId, boolean complement) {
		String label = locLabels.get(filterId);
		if (label == null) {
			XdmElement filter = builder.filtersById.get(filterId);
			if (filter == null) {
				filter = assertionElement.getOwnerDocument().getElementById(filterId);
			}
			if (filter == null) {
				return;
			}
			label = "loc_" + filterId;
			Loc loc = assertionElement.createLoc(filter, label);
			assertionElement.appendChild(loc);
			locLabels.put(filterId, label);
		}
		appendFilterArc(variable, label, complement);
	}
}
