/*
 * Builds an XBRL formula linkbase whose value assertions are generated from template mapping
 * rules. The constructor takes its collaborators from the ExtendBuilder and settles which fact map
 * to use. It then creates or reuses the linkbase and a single generic link, declares namespaces,
 * and appends the shared resources in a fixed order: period-date parameters, segment and scenario
 * filters, period filters, and the merge-cell filter. buildItemAssertion and buildTupleAssertion
 * each hand one rule to XfbValueAssertion, which calls back here for filter ids, expression text,
 * namespaces and unique ids; an assertion that fails is removed again. The filter maps,
 * registeredNamespaces and processedArcroles are shared by all of these steps, and compileFormulas
 * stores and compiles the finished linkbase.
 */
package org.dalvibex.word.report;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.gbicc.xbrl.core.AccelerateType;
import net.gbicc.xbrl.core.Arc;
import net.gbicc.xbrl.core.ArcroleRef;
import net.gbicc.xbrl.core.ArcroleType;
import net.gbicc.xbrl.core.ConceptType;
import net.gbicc.xbrl.core.DateUnionElement;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.GenericLink;
import net.gbicc.xbrl.core.HandlerContext;
import net.gbicc.xbrl.core.IXbrlDocument;
import net.gbicc.xbrl.core.Linkbase;
import net.gbicc.xbrl.core.PeriodType;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.RoleType;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlDocument;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlSchema;
import net.gbicc.xbrl.core.formula.Filter;
import net.gbicc.xbrl.core.formula.FormulaContext;
import net.gbicc.xbrl.core.formula.General;
import net.gbicc.xbrl.core.formula.IAssertionInfo;
import net.gbicc.xbrl.core.formula.Parameter;
import net.gbicc.xbrl.core.formula.Period;
import net.gbicc.xbrl.core.formula.ScenarioFilter;
import net.gbicc.xbrl.core.formula.SegmentFilter;
import net.gbicc.xbrl.core.formula.VariableFilterArc;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.template.XmtOcc;
import org.dalvibex.word.template.XmtPeriod;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.AxisValue;
import org.dalvibex.word.template.mapping.CompiledExpression;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ElementType;
import org.dalvibex.word.template.mapping.FormulaConst;
import org.dalvibex.word.template.mapping.FormulaGroup;
import org.dalvibex.word.template.mapping.FormulaOperator;
import org.dalvibex.word.template.mapping.FormulaVar;
import org.dalvibex.word.template.mapping.FunctionCall;
import org.dalvibex.word.template.mapping.IExpression;
import org.dalvibex.word.template.mapping.IItemRule;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.SimpleRule;

import system.qizx.api.DataModelException;
import system.qizx.api.ItemSequence;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.util.time.DateTime;
import system.qizx.api.util.time.DateTimeException;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.XQType;
import system.qizx.xquery.dt.SingleMoment;
import system.xml.NameTable;
import system.xml.XmlBoolean;
import system.xml.XmlNameTable;

/**
 * 
 * 用于创建公式链接库(XBRL Formula)
 */
public class FormulaBuilder {
	private final static Logger logger = Logger.getLogger(FormulaBuilder.class);

	private TaxonomySet taxonomySet;
	private ExtendBuilder extendBuilder;
	private IBuilder xbrlBuilder;
	private XbrlInstanceBuilder xbrlInstanceBuilder;
	/**
	 * Package-private. ensureFormulaLinkbase may replace it with the builder's mapping when it has
	 * to create a new linkbase.
	 */
	DocumentMapping documentMapping;
	private XbrlInstance instance;
	private XmtTemplate template;
	/**
	 * Cached lazily by toQName, so the instance's owner document is looked up at most once while
	 * it stays non-null.
	 */
	private XbrlDocument ownerDocument;

	/**
	 * Returns the set taken from the builder in the constructor; it is null when there was no
	 * builder.
	 */
	Set<Fact> getInapplicableFacts() {
		return inapplicableFacts;
	}

	ExtendBuilder getExtendBuilder() {
		return extendBuilder;
	}

	/**
	 * Creates the name through the instance's owner document, so it shares that document's name
	 * table. Only when no owner document can be found does it fall back to the global IQName
	 * factory.
	 */
	QName toQName(String localName, String namespaceUri) {
		if (ownerDocument == null) {
			ownerDocument = this.getXbrlBuilder().getXbrlInstance().getOwnerDocument();
		}
		if (ownerDocument != null) {
			return ownerDocument.createQName(namespaceUri, localName);
		}
		return IQName.get(namespaceUri, localName);
	}

	TaxonomySet getTaxonomySet() {
		return this.taxonomySet;
	}

	DocumentMapping getDocumentMapping() {
		return this.documentMapping;
	}

	IBuilder getXbrlBuilder() {
		return xbrlBuilder;
	}

	/**
	 * Resolves the item's period reference by name against the template's declared periods.
	 */
	XmtPeriod getPeriod(MapItemType mapInfo) {
		return this.template.getPeriod(mapInfo.getPeriodRef());
	}

	Map<QName, List<Fact>> getAllFacts() {
		return allFacts;
	}

	XmtTemplate getTemplate() {
		return this.template;
	}

	/**
	 * The call order inside matters: ensureFormulaLinkbase must run before any declareNamespace,
	 * because declareNamespace writes attributes onto formulaLinkbase. The generic link must exist
	 * before parameters and filters are appended to it.
	 */
	FormulaBuilder(TaxonomySet taxonomySet, ExtendBuilder extendBuilder) throws DataModelException, IOException,
			XMLStreamException {
		this.taxonomySet = taxonomySet;
		this.extendBuilder = extendBuilder;
		this.xbrlBuilder = extendBuilder.getXbrlBuilder();
		this.instance = extendBuilder.getInstance();
		IBuilder builder = extendBuilder.getXbrlBuilder();
		this.hasExtension = (extendBuilder != null) && extendBuilder.hasExtension();
		this.xbrlInstanceBuilder = builder instanceof XbrlInstanceBuilder ? (XbrlInstanceBuilder) builder : null;
		// Prefers the builder's precomputed fact map. The check below decides whether it belongs
		// to this instance.
		this.allFacts = builder != null ? builder.getAllFacts() : null;
		try {
			// Only the first fact of the first non-empty list is inspected. The inner break stops
			// after that fact and the outer break stops after that list. If this fact comes from a
			// different document than the instance, the whole map is discarded.
			if (allFacts != null && allFacts.size() > 0) {
				for (List<Fact> itemFacts : allFacts.values()) {
					if (itemFacts.size() > 0) {
						for (Fact fact : itemFacts) {
							if (fact.getOwnerDocument() != instance.getOwnerDocument()) {
								allFacts = null;
								break;
							}
							break;
						}
						break;
					}
				}
			}
		} catch (Exception error) {
			// Any failure during the ownership check is treated like a mismatch, so the facts are
			// recomputed from the instance.
			allFacts = null;
		}
		if (allFacts == null && instance != null) {
			this.allFacts = instance.getAllFacts(true);
		}
		this.template = extendBuilder.getTemplate();
		this.documentMapping = extendBuilder.getDocumentMapping();
		this.inapplicableFacts = builder != null ? builder.getInapplicableFacts() : null;
		// Shares the builder's seenQNames set by reference, so names added through getQNameSet are
		// also visible to the builder.
		if (builder instanceof XbrlBuilderBase) {
			XbrlBuilderBase base = (XbrlBuilderBase) builder;
			this.qnameSet = base.seenQNames;
		}

		// Must come first: every later step writes into formulaLinkbase or its generic link.
		ensureFormulaLinkbase();
		this.declareNamespace(QNameConstants.genericLink);
		this.declareNamespace(QNameConstants.valueAssertion);
		this.declareNamespace(QNameConstants.cfConceptName);
		this.declareNamespace(QNameConstants.variableArc);
		// These two prefixes are set directly as attributes. They therefore get no schemaLocation
		// entry and are not recorded in registeredNamespaces.
		this.formulaLinkbase.setAttribute("xmlns:xfi", "http://www.dalvibex.org/2008/function/instance");
		this.formulaLinkbase.setAttribute("xmlns:w", "http://www.i-moss.net/word/layout");
		this.declareNamespace(new XQName("http://dalvibex.org/2010/custom-function", "implementation", "cfi"));
		this.declareNamespace(QNameConstants.acfAspectCover);
		this.declareNamespace(QNameConstants.pfPeriod);
		this.declareNamespace(QNameConstants.ssfSegment);
		this.declareNamespace(QNameConstants.msgMessage);
		this.declareNamespace(XfbValueAssertion.parentFilter);
		// Adds the message validation schema from the core library to the taxonomy set if it is
		// not already there.
		ensureSchema("http://dalvibex.org/2010/message/validation");
		// Declares the fnm prefix, which every period-date parameter and period filter test
		// expression below refers to.
		this.declareNamespace(new XQName("http://mapping.word.org/2014/formula/naming", "REPORT_END_DATE", "fnm"));
		this.addRoleRef("http://www.dalvibex.org/2008/role/link");
		ensureGenericLink();
		// Parameters are declared before the filters whose tests reference $fnm names. Segment and
		// scenario filters run before period filters, so they receive the lower FILTERn numbers.
		this.declarePeriodDateParameters();
		this.appendSegmentScenarioFilters();
		this.appendPeriodFilters();
		this.appendNoMergeCellFilter();
		this.initReserved();
	}

	/**
	 * filtersById holds filter resources by their XML id. filterIdByKey maps a logical key such as
	 * "P" plus a period name, or "Segment_" plus an occ name, to the allocated id.
	 */
	HashMap<String, Filter> filtersById = new HashMap<String, Filter>();
	HashMap<String, String> filterIdByKey = new HashMap<String, String>();
	private int filterCounter;

	/**
	 * Fixed ids such as PINSTANT, NoSegment or NoMergeCell are never put in filterIdByKey, so they
	 * resolve to themselves. Example: resolveFilterId("PINSTANT") returns "PINSTANT".
	 */
	String resolveFilterId(String key) {
		String id = filterIdByKey.get(key);
		if (id != null) {
			return id;
		}
		return key;
	}

	/**
	 * Idempotent per key, and the counter advances only for a new key. Example: "PQ1" gives
	 * FILTER1, then "PQ2" gives FILTER2, and "PQ1" again gives FILTER1.
	 */
	String allocateFilterId(String key) {
		String id = filterIdByKey.get(key);
		if (id != null) {
			return id;
		}
		filterCounter++;
		id = "FILTER" + filterCounter;
		filterIdByKey.put(key, id);
		return id;
	}

	/**
	 * Emits the shared period filters and one period filter per template period that the mapping
	 * uses. Tests compare against $fnm parameters. End and instant dates use the _24H variant
	 * because an XBRL end date means the end of that day, which xfi:period-end and
	 * xfi:period-instant report as the next midnight.
	 */
	private void appendPeriodFilters() throws DataModelException, IOException, XMLStreamException {
		if (genericLink == null) {
			ensureGenericLink();
		}
		XmtTemplate template = extendBuilder.getTemplate();
		if (template == null) {
			return;
		}
		// Aspect-cover filter PTuple, which covers only the period aspect.
		Filter tupleFilter = (Filter) genericLink.createResource(QNameConstants.acfAspectCover, "PTuple", null);
		genericLink.appendChild(tupleFilter);
		XdmElement elemAspect = genericLink.getOwnerDocument().createElement(QNameConstants.acfAspect);
		elemAspect.setInnerText("period");
		tupleFilter.appendChild(elemAspect);
		tupleFilter.setId("PTuple");
		filtersById.put("PTuple", tupleFilter);

		String prefix = "fnm";
		String startDate = "REPORT_START_DATE";
		String endDate = "REPORT_END_DATE";
		// PINSTANT matches instants equal to the report end date. PDURATION below matches
		// durations from the report start date to the report end date.
		Period filter = (Period) genericLink.createResource(QNameConstants.pfPeriod, "PINSTANT", null);
		filter.setTestExpression("xfi:period-instant(.) eq $" + prefix + ':' + endDate + "_24H");
		filter.setTitle("appInfo:instant=" + prefix + ":" + endDate + "_24H");
		genericLink.appendChild(filter);
		filtersById.put("PINSTANT", filter);
		filter.setId("PINSTANT");

		filter = (Period) genericLink.createResource(QNameConstants.pfPeriod, "PDURATION", null);
		filter.setTestExpression("xfi:period-start(.) eq $" + prefix + ':' + startDate
				+ " and xfi:period-end(.) eq $" + prefix + ':' + endDate + "_24H");
		filter.setTitle("appInfo:startDate=" + prefix + ":" + startDate + ";endDate=" + prefix + ":" + endDate
				+ "_24H");
		genericLink.appendChild(filter);
		filter.setId("PDURATION");
		filtersById.put("PDURATION", filter);

		DocumentMapping mapping = this.documentMapping;
		for (XmtPeriod period : template.getInstance().getContexts().getPeriods()) {
			// Periods the mapping does not use are skipped and get no id. With no mapping, every
			// period gets a filter.
			if (mapping != null && !mapping.isPeriodUsed(period.name)) {
				continue;
			}
			// The period's instant, startDate and endDate hold period-date parameter names, not
			// literal dates. Example: period Q1 with start REPORT_START_DATE and end
			// REPORT_END_DATE gets key PQ1, an id FILTERn, and the test "xfi:period-start(.) eq
			// $fnm:REPORT_START_DATE and xfi:period-end(.) eq $fnm:REPORT_END_DATE_24H".
			String key = "P" + period.name.trim();
			String id = allocateFilterId(key);
			Period filter1 = (Period) genericLink.createResource(QNameConstants.pfPeriod, id, null);
			filter1.setId(id);
			String startDate1;
			String endDate1;
			boolean periodValid = true;
			if (period.getPeriodType() == PeriodType.Instant) {
				// Instant
				endDate1 = period.instant;
				if (StringUtils.isEmpty(endDate1)) {
					endDate1 = period.endDate;
				}
				filter1.setTestExpression("xfi:period-instant(.) eq $" + prefix + ':' + endDate1 + "_24H");
				filter1.setTitle("appInfo:instant=" + prefix + ":" + endDate1 + "_24H");
			} else {
				endDate1 = period.instant;
				if (StringUtils.isEmpty(endDate1)) {
					endDate1 = period.endDate;
				}
				startDate1 = period.startDate;
				// A duration missing either bound still has an id allocated under its key. Its
				// filter, however, is neither appended nor put in filtersById.
				if (StringUtils.isEmpty(startDate1) || StringUtils.isEmpty(endDate1)) {
					periodValid = false;
				}
				filter1.setTestExpression("xfi:period-start(.) eq $" + prefix + ':' + startDate1
						+ " and xfi:period-end(.) eq $" + prefix + ':' + endDate1 + "_24H");
				filter1.setTitle("appInfo:startDate=" + prefix + ":" + startDate1 + ";endDate=" + prefix + ":"
						+ endDate1 + "_24H");
			}
			if (periodValid) {
				genericLink.appendChild(filter1);
				filtersById.put(id, filter1);
			}
		}
	}

	/**
	 * Counts of segment and scenario occs. segmentFilterForAxes and scenarioFilterForAxes only act
	 * when the relevant count is above one.
	 */
	int segmentCount = 0, scenarioCount = 0;
	private List<XmtOcc> segmentOccs, scenarioOccs;
	/**
	 * Caches the id of each generated exclusion filter, keyed by the set of occs it excludes. Both
	 * axis methods share it.
	 */
	private Map<XmtOcc.XmtOccCollection, String> occCollectionIds;
	boolean hasDynamicSegment, hasDynamicScenario;

	/**
	 * Set, together with both arc lists, only when at least one segment or scenario occ is
	 * dynamic.
	 */
	boolean needsAxisFilters;
	List<VariableFilterArc> segmentArcs, scenarioArcs;

	/**
	 * Creates filters that match facts without a segment and without a scenario. It then creates
	 * one segment or scenario filter per template occ and collects the occs that have a simple
	 * type for the later exclusion filters.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void appendSegmentScenarioFilters() throws DataModelException, IOException, XMLStreamException {
		if (genericLink == null) {
			ensureGenericLink();
		}
		XmtTemplate template = extendBuilder.getTemplate();
		if (template == null) {
			return;
		}

		// NoSegment
		Filter tupleFilter = (Filter) genericLink.createResource(QNameConstants.ssfSegment, "NoSegment", null);
		genericLink.appendChild(tupleFilter);
		tupleFilter.setId("NoSegment");
		filtersById.put("NoSegment", tupleFilter);

		// NoScenario
		Filter scenarioFilter = (Filter) genericLink.createResource(QNameConstants.ssfScenario, "NoScenario", null);
		genericLink.appendChild(scenarioFilter);
		scenarioFilter.setId("NoScenario");
		filtersById.put("NoScenario", scenarioFilter);

		for (XmtOcc occ : template.getInstance().getContexts().getOccs()) {
			String name = occ.name;
			switch (occ.contextElement) {
			case Segment:
				// Segment
				segmentCount++;
				// Keyed by the trimmed occ name, so occ names differing only by outer spaces share
				// one filter id.
				String key = "Segment_" + name.trim();
				String id = allocateFilterId(key);
				SegmentFilter filter = (SegmentFilter) (Object) genericLink.createResource(QNameConstants.ssfSegment,
						id, null);
				filter.setId(id);
				XdmElement elem = occ.getSimpleType();
				if (elem != null) {
					// A dynamic occ's filter tests only that the element is present. Its id gets
					// the _Dyna suffix, and the key is remapped so both resolveFilterId and
					// allocateFilterId return the suffixed id from then on. Example: FILTER3
					// becomes FILTER3_Dyna.
					if (occ.isDynamic()) {
						hasDynamicSegment = true;
						id = id + "_Dyna";
						filter.setId(id);
						filterIdByKey.put("Segment_" + name.trim(), id);
						filter.setAttribute("test", elem.getPrefix() + ":" + elem.getLocalName());
						formulaLinkbase.setAttribute("xmlns:" + elem.getPrefix(), elem.getNamespaceURI());
					} else {
						// A static occ's filter compares the element's string value. Single quotes
						// are doubled so the text stays inside the XPath string literal: a'b
						// becomes 'a''b'.
						filter.setAttribute("test",
								"fn:string(" + elem.getPrefixedName() + ") eq '" + elem.getInnerText().replace("'", "''") + "'");
						formulaLinkbase.setAttribute("xmlns:" + elem.getPrefix(), elem.getNamespaceURI());
					}
				} else {
					// An occ without a simple type supplies its own complete test expression.
					filter.setAttribute("test", occ.getSsfTestExpression());
				}
				genericLink.appendChild(filter);
				((HashMap) filtersById).put(id, filter);
				break;
			case Scenario:
				// Scenario
				scenarioCount++;
				key = "Scenario_" + name.trim();
				id = allocateFilterId(key);
				ScenarioFilter filter1 = (ScenarioFilter) (Object) genericLink.createResource(
						QNameConstants.ssfScenario, id, null);
				filter1.setId(id);
				elem = occ.getSimpleType();
				if (elem != null) {
					if (occ.isDynamic()) {
						hasDynamicScenario = true;
						id = id + "_Dyna";
						filter1.setId(id);
						filterIdByKey.put("Scenario_" + name.trim(), id);
						filter1.setAttribute("test", elem.getPrefix() + ":" + elem.getLocalName());
						formulaLinkbase.setAttribute("xmlns:" + elem.getPrefix(), elem.getNamespaceURI());
					} else {
						filter1.setAttribute("test",
								"fn:string(" + elem.getPrefixedName() + ") eq '" + elem.getInnerText().replace("'", "''") + "'");
						formulaLinkbase.setAttribute("xmlns:" + elem.getPrefix(), elem.getNamespaceURI());
					}
				} else {
					filter1.setAttribute("test", occ.getSsfTestExpression());
				}
				genericLink.appendChild(filter1);
				((HashMap) filtersById).put(id, filter1);
				break;
			default:
				break;
			}
		}
		// The occ lists are built only when one of the counts exceeds one, and they hold only occs
		// that have a simple type.
		if (segmentCount > 1 || scenarioCount > 1) {
			segmentOccs = new ArrayList<XmtOcc>();
			scenarioOccs = new ArrayList<XmtOcc>();
			for (XmtOcc occ : template.getInstance().getContexts().getOccs()) {
				switch (occ.contextElement) {
				case Segment:
					if (occ.getSimpleType() != null) {
						segmentOccs.add(occ);
					}
					break;
				case Scenario:
					if (occ.getSimpleType() != null) {
						scenarioOccs.add(occ);
					}
					break;
				default:
					break;
				}
			}
		}
		// Dynamic occs require per-variable axis filters, so the arc lists that collect them are
		// created here.
		if (hasDynamicScenario || hasDynamicSegment) {
			segmentArcs = new ArrayList<VariableFilterArc>();
			scenarioArcs = new ArrayList<VariableFilterArc>();
			needsAxisFilters = true;
		}
	}

	/**
	 * 生成一个针对指定动态维度和成员配置，不包含指定维度及成员的FILTER
	 * 
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	String segmentFilterForAxes(List<AxisValue> axes) {
		if (segmentCount <= 1) {
			return null;
		}
		List<XmtOcc> targetList = new ArrayList<XmtOcc>(segmentOccs);
		for (AxisValue av : axes) {
			String ref = av.occRef;
			if (!StringUtils.isEmpty(ref)) {
				// Walks backwards and stops at the first hit, so only the last occ with a matching
				// name is removed.
				for (int i = targetList.size() - 1; i > -1; i--) {
					if (ref.equals(targetList.get(i).getName())) {
						targetList.remove(i);
						break;
					}
				}
				XmtOcc occ = this.template.getOcc(ref);
				if (occ != null && occ.isDynamic()) {
					XdmElement elem = occ.getSimpleType();
					if (elem != null) {
						for (int i = targetList.size() - 1; i > -1; i--) {
							XmtOcc item = targetList.get(i);
							XdmElement elem1 = item != null ? item.getSimpleType() : null;
							if (elem1 != null && elem1.getNodeName().equals(elem.getNodeName())) {
								targetList.remove(i);
								break;
							}
						}
					}
				}
			}
		}
		// 如果符合条件的 segmentOcc 集合为空或保持原样（原集合中都不含这些维度），就不需要创建新的 FILTER
		if (targetList.size() == 0 || targetList.size() == segmentOccs.size()) {
			return null;
		}
		XmtOcc.XmtOccCollection occCollection = new XmtOcc.XmtOccCollection(targetList);
		// The same remaining collection returns the already created filter id instead of emitting
		// a duplicate resource.
		if (occCollectionIds != null) {
			String id = occCollectionIds.get(occCollection);
			if (!StringUtils.isEmpty(id)) {
				return id;
			}
		}

		String expr = null;
		String itemName = null;
		for (int i = 0; i < targetList.size(); i++) {
			XmtOcc occ = targetList.get(i);
			XdmElement elem = occ.getSimpleType();
			// Dynamic occs contribute a bare presence test. Static occs contribute an equality
			// test, with single quotes doubled.
			if (occ.isDynamic()) {
				if (i == 0) {
					itemName = occ.getName().trim();
					expr = elem.getPrefixedName();
				} else {
					itemName += occ.getName().trim();
					expr += " or " + elem.getPrefixedName();
				}
			} else {
				if (i == 0) {
					itemName = occ.getName().trim();
					expr = elem.getPrefixedName() + " = '" + elem.getInnerText().replace("'", "''") + "'";
				} else {
					itemName += occ.getName().trim();
					expr += " or " + elem.getPrefixedName() + " = '" + elem.getInnerText().replace("'", "''") + "'";
				}
			}
		}
		expr = "not( " + expr + " )";
		// itemName is the plain concatenation of the trimmed occ names. The key, and so the id,
		// therefore follows the order of the remaining occs.
		String key = "Segment_No_" + itemName;
		String id = allocateFilterId(key);
		SegmentFilter filter = (SegmentFilter) (Object) genericLink.createResource(QNameConstants.ssfSegment, id,
				null);
		filter.setId(id);
		filter.setAttribute("test", expr);
		genericLink.appendChild(filter);
		((HashMap) filtersById).put(id, filter);

		if (occCollectionIds == null) {
			occCollectionIds = new HashMap<XmtOcc.XmtOccCollection, String>();
		}
		occCollectionIds.put(occCollection, id);

		return id;
	}

	/**
	 * 生成一个针对指定动态维度和成员配置，不包含指定维度及成员的FILTER
	 * 
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	String scenarioFilterForAxes(List<AxisValue> axes) {
		if (scenarioCount <= 1) {
			return null;
		}
		List<XmtOcc> targetList = new ArrayList<XmtOcc>(scenarioOccs);
		for (AxisValue av : axes) {
			String ref = av.occRef;
			if (!StringUtils.isEmpty(ref)) {
				for (int i = targetList.size() - 1; i > -1; i--) {
					if (ref.equals(targetList.get(i).getName())) {
						targetList.remove(i);
						break;
					}
				}
				XmtOcc occ = this.template.getOcc(ref);
				if (occ != null && occ.isDynamic()) {
					XdmElement elem = occ.getSimpleType();
					if (elem != null) {
						for (int i = targetList.size() - 1; i > -1; i--) {
							XmtOcc item = targetList.get(i);
							XdmElement elem1 = item != null ? item.getSimpleType() : null;
							if (elem1 != null && elem1.getNodeName().equals(elem.getNodeName())) {
								targetList.remove(i);
								break;
							}
						}
					}
				}
			}
		}
		// Returns null when nothing remains or when no axis removed anything, because no narrowing
		// filter is needed in either case.
		if (targetList.size() == 0 || targetList.size() == scenarioOccs.size()) {
			return null;
		}
		XmtOcc.XmtOccCollection occCollection = new XmtOcc.XmtOccCollection(targetList);
		if (occCollectionIds != null) {
			String id = occCollectionIds.get(occCollection);
			if (!StringUtils.isEmpty(id)) {
				return id;
			}
		}

		String expr = null;
		String itemName = null;
		for (int i = 0; i < targetList.size(); i++) {
			XmtOcc occ = targetList.get(i);
			XdmElement elem = occ.getSimpleType();
			if (occ.isDynamic()) {
				if (i == 0) {
					itemName = occ.getName().trim();
					expr = elem.getPrefixedName();
				} else {
					itemName += occ.getName().trim();
					expr += " or " + elem.getPrefixedName();
				}
			} else {
				if (i == 0) {
					itemName = occ.getName().trim();
					expr = elem.getPrefixedName() + " = '" + elem.getInnerText().replace("'", "''") + "'";
				} else {
					itemName += occ.getName().trim();
					expr += " or " + elem.getPrefixedName() + " = '" + elem.getInnerText().replace("'", "''") + "'";
				}
			}
		}
		expr = "not( " + expr + " )";
		String key = "Scenario_No_" + itemName;
		String id = allocateFilterId(key);
		ScenarioFilter filter = (ScenarioFilter) (Object) genericLink.createResource(QNameConstants.ssfScenario, id,
				null);
		filter.setId(id);
		filter.setAttribute("test", expr);
		genericLink.appendChild(filter);
		((HashMap) filtersById).put(id, filter);

		if (occCollectionIds == null) {
			occCollectionIds = new HashMap<XmtOcc.XmtOccCollection, String>();
		}
		occCollectionIds.put(occCollection, id);

		return id;
	}

	/**
	 * General filter NoMergeCell rejects facts whose w:merge attribute equals 'true'; the w prefix
	 * is declared in the constructor. It is not put in either filter map, so callers refer to it
	 * by its literal id.
	 */
	private void appendNoMergeCellFilter() throws DataModelException, IOException, XMLStreamException {
		if (genericLink == null) {
			ensureGenericLink();
		}
		this.declareNamespace(IQName.getQName("general", "http://dalvibex.org/2008/filter/general"));
		General tupleFilter = new General("gf", "general", "http://dalvibex.org/2008/filter/general",
				this.genericLink.getOwnerDocument());
		genericLink.appendChild(tupleFilter);
		tupleFilter.setLabel("NoMergeCell");
		tupleFilter.setId("NoMergeCell");
		tupleFilter.setXlinkType();
		tupleFilter.setAttribute("test", "not(@w:merge eq 'true')");
	}

	/**
	 * Adds one arcroleRef per arcrole URI to the formula linkbase. The type is looked up in the
	 * taxonomy set first, then in the core library; a core hit also adds its defining schema to
	 * the taxonomy set. If no type is found anywhere, nothing is recorded and a later call looks
	 * it up again.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void addArcroleRef(Arc arc, String href) {
		if (processedArcroles.contains(href)) {
			return;
		}
		// check extension arc role
		ArcroleType[] arcroleTypes = taxonomySet.getArcroleTypes().get(href);
		if (arcroleTypes == null || arcroleTypes.length == 0) {
			arcroleTypes = XbrlLoader.getXbrlCore().getArcroleTypes().get(href);
			if (arcroleTypes != null && arcroleTypes.length > 0) {
				String uri = arcroleTypes[0].getOwnerDocument().getBaseURI();
				if (!StringUtils.isEmpty(uri)) {
					IXbrlDocument doc = XbrlLoader.getXbrlCore().getDocument(uri);
					XbrlSchema schema = doc != null && doc instanceof XbrlSchema ? (XbrlSchema) doc : null;
					if (schema != null) {
						this.taxonomySet.add(schema);
					}
				}
			}
		}
		if (arcroleTypes != null && arcroleTypes.length > 0) {
			// On the first successful lookup for this linkbase, it records the arcroleRefs the
			// linkbase already carries, so reused linkbases do not get duplicate references.
			if (!arcroleLinkbases.contains(formulaLinkbase)) {
				arcroleLinkbases.add(formulaLinkbase);
				for (ArcroleRef ar : (List<ArcroleRef>) (List) formulaLinkbase.getArcroleRefs()) {
					String arcroleUri = ar.getArcroleURI();
					if (!StringUtils.isEmpty(arcroleUri)) {
						processedArcroles.add(arcroleUri);
					}
				}
			}
			if (processedArcroles.contains(href)) {
				return;
			}
			formulaLinkbase.addArcroleRef(arc, arcroleTypes[0]);
			processedArcroles.add(href);
		}
	}

	private HashSet<String> processedArcroles = new HashSet<String>();
	private HashSet<Linkbase> arcroleLinkbases = new HashSet<Linkbase>();

	/**
	 * Adds a roleRef for the role URI and extends xsi:schemaLocation with the defining schema.
	 * Example: an empty schemaLocation becomes "ns uri", and "a b" becomes "a b ns uri". The
	 * duplicate check is a substring test on the namespace. It shares processedArcroles with
	 * addArcroleRef, so each URI is handled once.
	 */
	void addRoleRef(String href) {
		if (processedArcroles.contains(href)) {
			return;
		}
		// check extension role
		RoleType[] roleTypes = taxonomySet.getRoleTypes().get(href);
		if (roleTypes == null || roleTypes.length == 0) {
			roleTypes = XbrlLoader.getXbrlCore().getRoleTypes().get(href);
		}
		if (roleTypes != null && roleTypes.length > 0) {
			String uri = roleTypes[0].getOwnerDocument().getBaseURI();
			IXbrlDocument doc = XbrlLoader.getXbrlCore().getDocument(uri);
			XbrlSchema schema = doc != null && doc instanceof XbrlSchema ? (XbrlSchema) doc : null;
			// The schema is looked up in the core library first, then in this taxonomy set.
			if (schema == null) {
				doc = this.taxonomySet.getDocument(uri);
				schema = doc != null && doc instanceof XbrlSchema ? (XbrlSchema) doc : null;
			}
			if (schema != null) {
				String ns = schema.getTargetNamespace();
				if (!StringUtils.isEmpty(ns)) {
					String schemaLocation = formulaLinkbase.getAttributeValue(QNameConstants.schemaLocation);
					if (StringUtils.isEmpty(schemaLocation) || !schemaLocation.contains(ns)) {
						schemaLocation = (StringUtils.isEmpty(schemaLocation) ? "" : schemaLocation + " ") + ns
								+ " " + schema.getBaseURI();
						formulaLinkbase.setAttribute(QNameConstants.schemaLocation, schemaLocation);
					}
				}
			}
			formulaLinkbase.addRoleRef(roleTypes[0]);
			processedArcroles.add(href);
		}
	}

	private Linkbase formulaLinkbase;
	private String formulaUri;

	/**
	 * Reuses a generic-link linkbase that the ExtendBuilder already has; in that case formulaUri
	 * stays null and the generic link is created later. Otherwise it names a new document "<parent
	 * dir>/<identifier>-<period end date>-formula.xml", beside the instance. Without a builder the
	 * parent is a placeholder base.
	 */
	private void ensureFormulaLinkbase() throws DataModelException, IOException, XMLStreamException {
		if (formulaLinkbase != null) {
			return;
		}
		formulaLinkbase = extendBuilder.getLinkbase(QNameConstants.genericLink);
		if (formulaLinkbase != null) {
			return;
		}
		this.documentMapping = this.xbrlBuilder != null ? this.xbrlBuilder.getMapping() : null;
		String docVersion = this.xbrlBuilder != null ? this.xbrlBuilder.getDefaultIdentifier() : null;
		String docPath = this.xbrlBuilder != null ? xbrlBuilder.getStorage().getParent(
				xbrlBuilder.getXbrlInstance().getOwnerDocument().getBaseURI()) : "http://temp.io";
		formulaUri = docPath + "/" + docVersion + "-" + (xbrlBuilder != null ? xbrlBuilder.getPeriodEndDate() : "")
				+ "" + "-formula.xml";
		formulaLinkbase = this.createFormulaLinkbase(this.extendBuilder.getTargetSchema(), formulaUri);
	}

	String getFormulaUri() {
		return formulaUri;
	}

	private GenericLink genericLink;

	/**
	 * createFormulaLinkbase also assigns genericLink. The second null check therefore avoids
	 * creating a second link when ensureFormulaLinkbase has just built the linkbase.
	 */
	private GenericLink ensureGenericLink() throws DataModelException, IOException, XMLStreamException {
		if (genericLink == null) {
			if (formulaLinkbase == null) {
				ensureFormulaLinkbase();
			}
			if (genericLink != null) {
				return genericLink;
			}
			genericLink = (GenericLink) formulaLinkbase.createExtendedLink(QNameConstants.genericLink);
			genericLink.setRole(("http://www.dalvibex.org/2008/role/link"));
			genericLink.setTitle(("自定义函数及参数定义"));
			formulaLinkbase.appendChild(genericLink);
		}
		return genericLink;
	}

	/**
	 * Creates the linkbase document, seeds it from a bundled resource, adds a generic link, and
	 * registers the document with the target schema, the storage and the taxonomy set. Any stale
	 * storage entry under the same URI is removed first.
	 */
	private Linkbase createFormulaLinkbase(XbrlSchema targetSchema, String baseUri) throws DataModelException,
			IOException, XMLStreamException {
		if (this.xbrlBuilder != null) {
			this.xbrlBuilder.getStorage().removeEntry(baseUri);
		}

		XmlNameTable nt = this.xbrlBuilder != null ? this.xbrlBuilder.getXbrlInstance().getOwnerDocument()
				.getNameTable() : null;
		// A read-only name table cannot accept the names the new document adds, so it is wrapped
		// in a new table built from it.
		if (nt != null && nt.isReadOnly()) {
			nt = new NameTable(nt);
		}
		XbrlDocument doc = new XbrlDocument(baseUri, nt);
		Linkbase linkbase = doc.createLinkbase();
		doc.appendChild(linkbase);
		linkbase.setAttribute("xmlns:variable", "http://dalvibex.org/2008/variable");
		linkbase.setAttribute("xmlns:xfix", "http://www.dalvibex.org/2014/function/instance/extension");

		XbrlDocument fileDoc = new XbrlDocument("http://dummy.com", nt);
		InputStream trigFileStream = FormulaBuilder.class.getResourceAsStream("xfix-2013-12-31.xml");
		if (trigFileStream != null) {
			fileDoc.load(trigFileStream);
			trigFileStream.close();

			// Copies the resource's root attributes, including its namespace declarations, onto
			// the new linkbase.
			for (Node node : fileDoc.getDocumentElement().getAttributes()) {
				XdmAttribute attr = (XdmAttribute) node;
				linkbase.setAttribute(attr.getNodeName(), attr.getInnerText());
			}

			int importCount = 0;
			IQName voriableParameterQName = IQName.get("http://dalvibex.org/2008/variable", "parameter");
			IQName xfixMinRadiusQName = IQName.get("http://www.dalvibex.org/2014/function/instance/extension", "minRadius");

			for (XdmNode child = fileDoc.getDocumentElement().getFirstChild(); child != null; child = child
					.getNextSibling()) {
				if (child != null) {
					XdmNode elem = (XdmNode) doc.importNode(child, true);

					XdmNode parameterNode = elem.getFirstChild();
					while (parameterNode != null) {
						// The next sibling is read before a possible removeChild, so the walk
						// continues after a node is removed.
						XdmNode nextParam = parameterNode.getNextSibling();
						if (parameterNode.isElement() && voriableParameterQName.equals(parameterNode.getNodeName())) {
							String paramName = ((XdmElement) parameterNode).getAttributeValue("name");
							try {
								// The minRadius parameter is dropped when the taxonomy's formula
								// context already defines it, so the linkbase does not declare the
								// parameter a second time. Errors during this check are printed
								// and the parameter is kept.
								if ("xfix:minRadius".equals(paramName)) {
									if (this.getTaxonomySet() != null
											&& this.getTaxonomySet().getFormulaContext() != null
											&& this.getTaxonomySet().getFormulaContext()
													.getParameter(xfixMinRadiusQName) != null) {
										parameterNode.getParent().removeChild(parameterNode);
									}
								}
							} catch (Throwable error) {
								error.printStackTrace();
							}
						}
						parameterNode = nextParam;
					}

					if (elem != null) {
						linkbase.appendChild(elem);
						importCount++;
					}
				}
			}
			if (importCount == 0) {
				System.err.println("xfix-2013-12-31.xml resource file is empty.");
			}
		} else {
			System.err.println("xfix-2013-12-31.xml resource file not found.");
		}

		GenericLink genericLink = (GenericLink) linkbase.createExtendedLink(QNameConstants.genericLink);
		genericLink.setRole(("http://www.dalvibex.org/2008/role/link"));
		genericLink.setTitle(("自定义函数及参数定义"));
		linkbase.appendChild(genericLink);
		this.genericLink = genericLink;

		// Makes the target schema reference the new linkbase, so it is found when the taxonomy is
		// loaded.
		if (targetSchema != null) {
			targetSchema.addLinkbaseRef(doc);
		}
		if (this.xbrlBuilder != null) {
			this.xbrlBuilder.getStorage().putEntry(baseUri, doc);
		}
		this.taxonomySet.addDocument(doc);
		return linkbase;
	}

	/**
	 * Empty hook, called last in the constructor.
	 */
	void initReserved() {

	}

	/**
	 * Returns a map from each template period date that has a value to a single dateTime at
	 * midnight of that date. REPORT_END_DATE and REPORT_START_DATE are taken from the builder when
	 * the template lacks them. Unlike putPeriodDateEntries, it adds no _24H entries and does not
	 * trim values. A value that fails to parse is printed and left out.
	 */
	public Map<QName, ItemSequence> createRuntimeParameters() {
		HashMap<QName, ItemSequence> map = new HashMap<QName, ItemSequence>();

		// Prefers the builder's active template and falls back to the ExtendBuilder's template.
		XmtTemplate template = xbrlBuilder != null ? xbrlBuilder.getActiveTemplate() : extendBuilder != null ? extendBuilder
				.getTemplate() : null;
		if (template == null) {
			return map;
		}
		boolean reportEnd = false, reportStart = false;

		for (XmtPeriodDate collectionItem : template.getInstance().getContexts().getPeriodDates()) {
			if ("REPORT_END_DATE".equals(collectionItem.name)) {
				reportEnd = true;
			}
			if ("REPORT_START_DATE".equals(collectionItem.name)) {
				reportStart = true;
			}
			IQName reportDateQName = IQName.get("http://mapping.word.org/2014/formula/naming",
					collectionItem.name);
			if (!StringUtils.isEmpty(collectionItem.getValue())) {
				ResultSequence seq = new ResultSequence();
				try {
					// Appends T00:00:00, so a plain date value becomes midnight of that day.
					seq.addItem(new SingleMoment(DateTime.parseDateTime(collectionItem.getValue() + "T00:00:00"),
							XQItemType.DATE_TIME));
					map.put(reportDateQName, seq);
				} catch (DateTimeException e) {
					e.printStackTrace();
				}
			}
		}

		if (!reportEnd) {
			XmtPeriodDate date = new XmtPeriodDate(null);
			date.setValue(xbrlBuilder != null ? xbrlBuilder.getPeriodEndDate() : null);
			date.name = "REPORT_END_DATE";

			IQName reportDateQName = IQName.get("http://mapping.word.org/2014/formula/naming", date.name);
			if (!StringUtils.isEmpty(date.getValue())) {
				ResultSequence seq = new ResultSequence();
				try {
					seq.addItem(new SingleMoment(DateTime.parseDateTime(date.getValue() + "T00:00:00"),
							XQItemType.DATE_TIME));
					map.put(reportDateQName, seq);
				} catch (DateTimeException e) {
					e.printStackTrace();
				}
			}
		}
		if (!reportStart) {
			XmtPeriodDate date = new XmtPeriodDate(null);
			date.setValue(xbrlBuilder != null ? xbrlBuilder.getPeriodStartDate() : null);
			date.name = "REPORT_START_DATE";

			IQName reportDateQName = IQName.get("http://mapping.word.org/2014/formula/naming", date.name);
			if (!StringUtils.isEmpty(date.getValue())) {
				ResultSequence seq = new ResultSequence();
				try {
					seq.addItem(new SingleMoment(DateTime.parseDateTime(date.getValue() + "T00:00:00"),
							XQItemType.DATE_TIME));
					map.put(reportDateQName, seq);
				} catch (DateTimeException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}

	@SuppressWarnings("deprecation")
	void addPeriodDateParameters(Map<QName, ItemSequence> rtParams) {
		XmtTemplate template = xbrlBuilder != null ? xbrlBuilder.getActiveTemplate() : null;
		if (template == null) {
			return;
		}
		if (rtParams == null) {
			return;
		}
		boolean reportEnd = false, reportStart = false;

		for (XmtPeriodDate periodDate : template.getInstance().getContexts().getPeriodDates()) {
			if ("REPORT_END_DATE".equals(periodDate.name)) {
				reportEnd = true;
			}
			if ("REPORT_START_DATE".equals(periodDate.name)) {
				reportStart = true;
			}
			putPeriodDateEntries(periodDate, rtParams);
		}

		// report period end date
		if (!reportEnd) {
			XmtPeriodDate date = new XmtPeriodDate(null);
			date.setValue(xbrlBuilder != null ? xbrlBuilder.getPeriodEndDate() : null);
			date.name = "REPORT_END_DATE";

			// A synthesized REPORT_END_DATE is appended to the template's own period-date list,
			// which changes the template for later lookups. The start date below is not appended.
			template.getInstance().getContexts().getPeriodDates().add(date);
			putPeriodDateEntries(date, rtParams);
		}
		// report period start date
		if (!reportStart) {
			XmtPeriodDate date = new XmtPeriodDate(null);
			date.setValue(xbrlBuilder != null ? xbrlBuilder.getPeriodStartDate() : null);
			date.name = "REPORT_START_DATE";
			putPeriodDateEntries(date, rtParams);
		}
	}

	@SuppressWarnings("deprecation")
	private void putPeriodDateEntries(XmtPeriodDate periodDate, Map<QName, ItemSequence> rtParams) {
		String value = periodDate.getValue() != null ? periodDate.getValue().trim() : "";
		String paramName = periodDate.name != null ? periodDate.name.trim() : "";
		if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(paramName)) {
			try {
				ResultSequence seq = new ResultSequence(new SingleMoment(DateTime.parseDateTime(value + "T00:00:00"),
						XQType.DATE_TIME));
				rtParams.put(IQName.get("http://mapping.word.org/2014/formula/naming", paramName), seq);

				String paramName2 = paramName + "_24H";
				seq = new ResultSequence(new SingleMoment(DateTime.parseDateTime(value + "T00:00:00").add(
						DateUnionElement.P1D), XQType.DATE_TIME));
				rtParams.put(IQName.get("http://mapping.word.org/2014/formula/naming", paramName2), seq);
			} catch (Throwable error) {
				error.printStackTrace();
			}
		}
	}

	@SuppressWarnings("deprecation")
	void declarePeriodDateParameters() throws DataModelException, IOException, XMLStreamException {
		if (genericLink == null) {
			ensureGenericLink();
		}
		XmtTemplate template = extendBuilder.getTemplate();
		if (template == null) {
			return;
		}
		boolean reportEnd = false, reportStart = false;

		for (XmtPeriodDate collectionItem : template.getInstance().getContexts().getPeriodDates()) {
			if ("REPORT_END_DATE".equals(collectionItem.name)) {
				reportEnd = true;
			}
			if ("REPORT_START_DATE".equals(collectionItem.name)) {
				reportStart = true;
			}
			declarePeriodDateParameter(collectionItem);
		}

		// report period end date
		if (!reportEnd) {
			XmtPeriodDate date = new XmtPeriodDate(null);
			date.setValue(xbrlBuilder != null ? xbrlBuilder.getPeriodEndDate() : null);
			date.name = "REPORT_END_DATE";

			template.getInstance().getContexts().getPeriodDates().add(date);
			declarePeriodDateParameter(date);
		}
		// report period start date
		if (!reportStart) {
			XmtPeriodDate date = new XmtPeriodDate(null);
			date.setValue(xbrlBuilder != null ? xbrlBuilder.getPeriodStartDate() : null);
			date.name = "REPORT_START_DATE";

			declarePeriodDateParameter(date);
		}
	}

	@SuppressWarnings("deprecation")
	private void declarePeriodDateParameter(XmtPeriodDate date) {
		String value = date.getValue() != null ? date.getValue().trim() : "";
		String paramName = date.name != null ? date.name.trim() : "";
		IQName iqName = IQName.get("http://mapping.word.org/2014/formula/naming", paramName);
		try {
			FormulaContext formulaContext = this.getTaxonomySet().getFormulaContext();
			Parameter[] params = formulaContext != null ? formulaContext.getParameter(iqName) : null;
			if (params != null && params.length > 0) {
				return; // 外部定义优先
			}
		} catch (Throwable error) {
			error.printStackTrace();
		}
		// With a value, NAME selects xs:dateTime of that date at midnight, and NAME_24H adds
		// xs:dayTimeDuration('P1D') to it.
		if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(paramName)) {
			Parameter parameter = (Parameter) genericLink.createParameter(null, paramName);
			parameter.setSelect("xs:dateTime('" + value + "T00:00:00')");
			genericLink.appendChild(parameter);
			parameter.setParameterName(IQName.get("http://mapping.word.org/2014/formula/naming", paramName));

			String paramName2 = paramName + "_24H";
			parameter = (Parameter) genericLink.createParameter(null, paramName2);
			parameter.setSelect("xs:dateTime('" + value + "T00:00:00') + xs:dayTimeDuration('P1D')");
			genericLink.appendChild(parameter);
			parameter.setParameterName(IQName.get("http://mapping.word.org/2014/formula/naming", paramName2));
		} else {
			// date value is empty
			Parameter parameter = (Parameter) genericLink.createParameter(null, paramName);
			genericLink.appendChild(parameter);
			parameter.setParameterName(IQName.get("http://mapping.word.org/2014/formula/naming", paramName));

			String paramRef = paramName;
			String paramName2 = paramName + "_24H";
			parameter = (Parameter) genericLink.createParameter(null, paramName2);
			parameter.setSelect("$" + "fnm" + ":" + paramRef + " + " + "xs:dayTimeDuration('P1D')");
			genericLink.appendChild(parameter);
			parameter.setParameterName(IQName.get("http://mapping.word.org/2014/formula/naming", paramName2));
		}
	}

	/**
	 * Adds the core library's schema for the namespace only when the taxonomy set does not already
	 * contain one.
	 */
	private void ensureSchema(String namespaceUri) {
		XbrlSchema schema = XbrlLoader.getXbrlCore().getSchema(namespaceUri);
		if (schema != null && this.getTaxonomySet().getSchema(namespaceUri) == null) {
			this.getTaxonomySet().add(schema);
		}
	}

	/**
	 * Uses the QName's own prefix, or else the prefix the core schema maps to the namespace, or
	 * else the prefix from the taxonomy set's schema. The core schema is added to the taxonomy set
	 * if absent. The namespace is recorded as registered only when a prefix was found, so a
	 * namespace without a prefix is retried on each call.
	 */
	void declareNamespace(QName qName) {
		String ns = qName.getNamespaceURI();
		String prefix;
		String schemaLocation = null;
		if (registeredNamespaces.contains(ns)) {
			return;
		}
		boolean isSchemaAdded = false;
		prefix = qName instanceof QName ? qName.getPrefix() : null;

		if (StringUtils.isEmpty(prefix)) {
			XbrlSchema schema = XbrlLoader.getXbrlCore().getSchema(ns);
			if (schema != null) {
				prefix = schema.getPrefixOfNamespace(ns);
				schemaLocation = schema.getBaseURI();
				if (this.getTaxonomySet().getSchema(ns) == null) {
					this.getTaxonomySet().add(schema);
					isSchemaAdded = true;
				}
			}
		}
		if (!isSchemaAdded) {
			XbrlSchema schema = XbrlLoader.getXbrlCore().getSchema(ns);
			if (schema != null && this.getTaxonomySet().getSchema(ns) == null) {
				this.getTaxonomySet().add(schema);
				isSchemaAdded = true;
			}
		}

		if (StringUtils.isEmpty(prefix)) {
			XbrlSchema schema = this.getTaxonomySet().getSchema(ns);
			if (schema != null) {
				prefix = schema.getPrefixOfNamespace(ns);
			}
		}

		if (schemaLocation == null) {
			XbrlSchema schema = XbrlLoader.getXbrlCore().getSchema(ns);
			if (schema != null) {
				schemaLocation = schema.getBaseURI();
			}
		}

		if (!StringUtils.isEmpty(prefix)) {
			this.formulaLinkbase.setAttribute("xmlns:" + prefix, ns);
			if (!StringUtils.isEmpty(schemaLocation)) {
				String s = formulaLinkbase.getAttributeValue(QNameConstants.schemaLocation);
				// A substring test on the namespace decides whether schemaLocation already names
				// it. If not, the pair "ns location" is appended after a space.
				if (s == null || !s.contains(ns)) {
					String location = (s != null ? s + " " : "") + ns + " " + schemaLocation;
					formulaLinkbase.setAttribute(QNameConstants.schemaLocation, location);
				}
			}
			this.registeredNamespaces.add(ns);
		}
	}

	/**
	 * Renders the compiled expression tree as XPath text. Inside count, a variable rendered as
	 * sum(...) would count a single total rather than the facts. Example: count of numeric serial
	 * $a renders " count ( sum( $a ) ) " and is rewritten to " count ( ( $a ) ) ".
	 */
	String buildExpressionText(CompiledExpression expr, XfbValueAssertion assertion) {
		StringBuilder expression = new StringBuilder();
		if (expr.getChildren() != null) {
			appendExpression(expr, expression, assertion);
		}
		return StringUtils.replace(expression.toString(), "count ( sum(", "count ( (");
	}

	// 构建公式表达式(简单模式)
	private void appendExpression(IExpression exp, StringBuilder expression, XfbValueAssertion assertion) {
		appendExpressionItems(exp, expression, assertion, false);
	}

	/**
	 * Walks the children in order and dispatches on node type: operator, variable, group,
	 * constant, function call, or any other node, whose children are rendered in place. When
	 * addComma is true, " , " separates siblings, turning them into an argument list or a
	 * sequence.
	 */
	private void appendExpressionItems(IExpression exp, StringBuilder expression, XfbValueAssertion assertion,
			boolean addComma) {

		int i = -1;
		for (IExpression item : exp.getChildren()) {
			i++;
			if (addComma && i > 0) {
				expression.append(" , ");
			}
			FormulaOperator fo = item instanceof FormulaOperator ? (FormulaOperator) item : null;
			if (fo != null) {
				// Operators are mapped to XPath: ÷ and / become div, == becomes eq, || becomes or,
				// && becomes and, and both <> and != become ne. Any other sign, such as + or <, is
				// written unchanged.
				String sign = fo.getSign();
				String sign2 = "";
				if (fo.getSign().equals("÷")) {
					sign = "div";
				} else if (fo.getSign().equals("/")) {
					sign = "div";
				} else if (fo.getSign().equals("(")) {
					sign = "(";
					sign2 = ")";
				} else if (fo.getSign().equals("==")) {
					sign = " eq ";
				} else if (fo.getSign().equals("||")) {
					sign = " or ";
				} else if (fo.getSign().equals("&&")) {
					sign = " and ";
				} else if (fo.getSign().equals("<>") || fo.getSign().equals("!=")) {
					sign = " ne ";
				}
				expression.append(" ").append(sign).append(" ");
				if (item.getChildren() != null) {
					appendExpression(item, expression, assertion);
				}
				if (sign2 != "") {
					expression.append(" ").append(sign2).append(" ");
				}
				continue;
			}
			FormulaVar var = item instanceof FormulaVar ? (FormulaVar) item : null;
			if (var != null) {
				XfbFactVariable factVar = assertion.getVariable(var.getName());
				if (factVar == null) {
					String varName = var.getName();
					// A name with no fact variable is $this or this, which becomes $tuple, or a
					// period-date name, which becomes $fnm:NAME. Anything else marks the assertion
					// as failed and stops rendering this level, leaving the text incomplete.
					if ("$this".equals(varName) || "this".equals(varName)) {
						expression.append("$tuple");
					} else {
						if (this.isPeriodDateName(varName)) {
							expression.append("$" + "fnm" + ":").append(varName);
						} else {
							assertion.setError(true);
							assertion.addErrorMessage("变量未找到：" + var.getName());
							return;
						}
					}
				} else {
					boolean isValueReal = false;
					MapItemType mapItem = factVar.getConceptMapping() instanceof MapItemType ? (MapItemType) factVar
							.getConceptMapping() : null;
					if (mapItem != null && mapItem.isSerialConcept() && mapItem.getXbrlConcept() != null) {
						isValueReal = mapItem.getXbrlConcept().isNumeric();
					}
					XfbFactVariable targetVariable = assertion.getTargetVariable();
					// Without a target variable, the location is treated as Sibling, so only a
					// numeric serial concept triggers sum().
					LocationType loc = targetVariable != null ? targetVariable.GetLocationType(factVar, assertion,
							this) : LocationType.Sibling;

					// A variable that can bind several facts is wrapped in sum(...): a primary
					// parent's descendants, or a numeric serial concept.
					if (loc == LocationType.PrimaryParentDecedants || isValueReal) {
						expression.append(" sum( $").append(factVar.getVariableName()).append(" ) ");
					} else {
						expression.append("$").append(factVar.getVariableName());
					}
				}
				continue;
			}
			FormulaGroup fg = item instanceof FormulaGroup ? (FormulaGroup) item : null;
			if (fg != null) {
				expression.append(" (");
				if (item.getChildren() != null) {
					appendExpressionItems(item, expression, assertion, isLogicalGroup(item));
				}
				expression.append(") ");
				continue;
			}
			FormulaConst fc = item instanceof FormulaConst ? (FormulaConst) item : null;
			if (fc != null) {
				String value = fc.toString();
				boolean addBracket = false;

				// A true or false constant becomes the function call true() or false() when the
				// node two positions back is a variable mapped to a boolean concept. Example:
				// [$flag, ==, true] renders "$flag eq true()".
				if ("true".equals(value) || "false".equals(value)) {
					if (i > 1) {
						IExpression previous = exp.getChildren().get(i - 2);
						if (previous instanceof FormulaVar) {
							FormulaVar pvar = (FormulaVar) previous;
							if (pvar.getMapInfo() != null && pvar.getMapInfo() instanceof MapConcept) {
								XbrlConcept xc = ((MapConcept) pvar.getMapInfo()).getXbrlConcept();
								if (xc != null && xc.isTypeOf(ConceptType.BooleanItem)) {
									addBracket = true;
								}
							}
						}
					}
					if (addBracket) {
						value = value + "()";
					}
				}

				if (addBracket) {
					expression.append(" ").append(value).append(" ");
				} else if (fc.getRpnToken().getElementType() == ElementType.Literal) {
					expression.append(" '").append(fc).append("' ");
				} else {
					expression.append(" ").append(fc).append(" ");
				}
				continue;
			}
			FunctionCall fCall = item instanceof FunctionCall ? (FunctionCall) item : null;
			if (fCall != null) {
				// The alias name takes precedence over the function name. length becomes
				// string-length, sqr and sqrt become xfix:sqrt, and square becomes xfix:square.
				String strOpName = !StringUtils.isEmpty(fCall.getAliasName()) ? fCall.getAliasName()
						: fCall.FunctionName;
				boolean isStringTransform = false;
				if (strOpName.equals("length")) {
					strOpName = "string-length";
					if (item.getChildren() != null && item.getChildren().size() == 1) {
						IExpression pvar = item.getChildren().get(0);
						if (pvar instanceof FormulaVar) {
							FormulaVar pvar1 = (FormulaVar) pvar;
							if (pvar1.getMapInfo() instanceof MapItemType) {
								MapItemType mapInfo = (MapItemType) pvar1.getMapInfo();
								if (mapInfo != null && mapInfo.getXbrlConcept() != null) {
									// string-length of a single non-string concept argument wraps
									// the argument in string(...). The extra ")" at the end closes
									// that wrapper.
									if (!mapInfo.getXbrlConcept().isStringItem()) {
										isStringTransform = true;
									}
								}
							}
						}
					}
				} else if (strOpName.equals("sqr") || strOpName.equals("sqrt")) {
					strOpName = "xfix:sqrt";
				} else if (strOpName.equals("square")) {
					strOpName = "xfix:square";
				}

				// min/max PATCH
				boolean usePatch = "min".equals(strOpName) || "max".equals(strOpName);
				if (usePatch) {
					if (item.getChildren() != null && item.getChildren().size() == 1) {
						usePatch = false;
					}
				}

				expression.append(" ").append(strOpName).append(" (");
				if (isStringTransform) {
					expression.append(" string(");
				}
				if (usePatch) {
					expression.append("(");
				}
				if (item.getChildren() != null) {
					appendExpressionItems(item, expression, assertion, isLogicalGroup(item));
				}
				if (usePatch) {
					expression.append(")");
				}
				expression.append(") ");
				if (isStringTransform) {
					expression.append(")");
				}
				continue;
			}
			if (item.getChildren() != null) {
				appendExpression(item, expression, assertion);
			}
		}
	}

	/**
	 * A trailing _24H is ignored, so Q_END_24H is checked as Q_END. The two report date names
	 * always match. Other names must equal a period date declared in the current template.
	 */
	boolean isPeriodDateName(String paramName) {
		if (StringUtils.isEmpty(paramName)) {
			return false;
		}
		if (paramName.endsWith("_24H")) {
			paramName = paramName.substring(0, paramName.length() - 4);
		}
		if ("REPORT_END_DATE".equals(paramName) || "REPORT_START_DATE".equals(paramName)) {
			return true;
		}
		XmtTemplate template = this.xbrlBuilder != null ? xbrlBuilder.getActiveTemplate()
				: extendBuilder != null ? extendBuilder.getTemplate() : null;
		if (template != null) {
			for (XmtPeriodDate date : template.getInstance().getContexts().getPeriodDates()) {
				if (paramName.equals(date.name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looks up the attribute values recorded for the fact by the instance builder. It is false
	 * when the builder is of another kind or when the fact has no entry.
	 */
	boolean hasAxisValue(Fact fact, String value) {
		if (this.xbrlBuilder instanceof XbrlInstanceBuilder) {
			XbrlInstanceBuilder instanceBuilder = (XbrlInstanceBuilder) this.xbrlBuilder;
			String[] values = instanceBuilder.factAttributes.get(fact);
			if (values != null) {
				return ArrayUtils.contains(values, value);
			}
		}
		return false;
	}

	/**
	 * A node with more than one child counts as a logical group unless one of its operators is +,
	 * -, ÷, *, /, ==, < or >. Example: [$a, +, $b] is false, while the argument list [$a, $b] is
	 * true and gets commas. A node with at most one child is never a logical group.
	 */
	private boolean isLogicalGroup(IExpression item) {
		if (item.getChildren() != null && item.getChildren().size() > 1) {
			for (IExpression e : item.getChildren()) {
				FormulaOperator op = e instanceof FormulaOperator ? (FormulaOperator) e : null;
				if (op != null) {
					String sign = op.getSign();
					if (sign.equals("+")) {
						return false;
					}
					if (sign.equals("-")) {
						return false;
					}
					if (sign.equals("÷")) {
						return false;
					}
					if (sign.equals("*")) {
						return false;
					}
					if (sign.equals("/")) {
						return false;
					}
					if (op.getSign().equals("==")) {
						return false;
					}
					if (op.getSign().equals("<")) {
						return false;
					}
					if (op.getSign().equals(">")) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Copied into each XfbValueAssertion before it is built.
	 */
	boolean validateFlag = true;
	public static final String xfixURI = "http://www.dalvibex.org/2014/extension/xfix-2014-12-31.xml";

	/**
	 * Only a SimpleRule whose condition starts with COMPLEX, ignoring case, is built. A
	 * ComplexRule needs a non-empty expression and must not be disabled. Other rule types pass
	 * straight through. A failed or throwing build removes its assertion element from the
	 * linkbase, so no partial assertion remains, and only successful builds increase buildCount.
	 */
	void buildItemAssertion(MapItemType itemInfo, IItemRule rule) {
		if (rule == null) {
			return;
		}
		if (rule instanceof SimpleRule) {
			SimpleRule rule1 = (SimpleRule) rule;
			if (StringUtils.isEmpty(rule1.getCondition())
					|| !StringUtils.startsWithIgnoreCase(rule1.getCondition(), "COMPLEX")) {
				return;
			}
		}
		if (rule instanceof ComplexRule) {
			ComplexRule rule1 = (ComplexRule) rule;
			if (StringUtils.isEmpty(rule1.getExpression()) || rule1.isDisabled()) {
				return;
			}
		}

		XfbValueAssertion assertion = new XfbValueAssertion(itemInfo, rule, this);
		assertion.validateFlag = validateFlag;
		try {
			assertion.build(this.formulaLinkbase);
			if (assertion.isFailed()) {
				if (assertion.getAssertionElement() != null) {
					formulaLinkbase.removeChild(assertion.getAssertionElement());
				}
			} else {
				this.buildCount++;
			}
		} catch (Throwable error) {
			logger.error("build formula: " + itemInfo.toString(), error);
			if (assertion.getAssertionElement() != null) {
				formulaLinkbase.removeChild(assertion.getAssertionElement());
			}
		}
	}

	public Linkbase getFormulaLinkbase() {
		return formulaLinkbase;
	}

	/**
	 * Same rule filter and cleanup as buildItemAssertion, applied to a tuple. Errors here are
	 * printed to standard error instead of logged.
	 */
	void buildTupleAssertion(MapTuple tuple, IItemRule rule) {
		if (rule == null) {
			return;
		}
		if (rule instanceof SimpleRule) {
			SimpleRule rule1 = (SimpleRule) rule;
			if (StringUtils.isEmpty(rule1.getCondition())
					|| !StringUtils.startsWithIgnoreCase(rule1.getCondition(), "COMPLEX")) {
				return;
			}
		}
		if (rule instanceof ComplexRule) {
			ComplexRule rule1 = (ComplexRule) rule;
			if (StringUtils.isEmpty(rule1.getExpression()) || rule1.isDisabled()) {
				return;
			}
		}

		XfbValueAssertion assertion = new XfbValueAssertion(tuple, rule, this);
		assertion.validateFlag = validateFlag;
		try {
			assertion.build(this.formulaLinkbase);
			if (assertion.isFailed()) {
				if (assertion.getAssertionElement() != null) {
					this.formulaLinkbase.removeChild(assertion.getAssertionElement());
				}
			} else {
				this.buildCount++;
			}
		} catch (Throwable error) {
			error.printStackTrace();
			if (assertion.getAssertionElement() != null) {
				this.formulaLinkbase.removeChild(assertion.getAssertionElement());
			}
		}
	}

	public int getBuildCount() {
		return buildCount;
	}

	private int buildCount;
	Set<String> assertionIds = new HashSet<String>();

	/**
	 * Per-prefix counters for appendUniqueSuffix, created on first use.
	 */
	private Map<String, Integer> generatedIdCounts;

	/**
	 * Stores the linkbase document under its base URI, then compiles only that linkbase.
	 * Accelerate options are narrowed during compilation to skip generic-link child validation and
	 * reference and presentation link processing. The caller's options are restored in finally,
	 * even when compilation throws. Nothing happens without both a linkbase and a builder.
	 */
	public void compileFormulas() throws IOException {
		if (formulaLinkbase != null && xbrlBuilder != null) {
			this.xbrlBuilder.getStorage().putEntry(this.formulaLinkbase.getOwnerDocument().getBaseURI(),
					this.formulaLinkbase.getOwnerDocument());

			HandlerContext handlerContext = this.getTaxonomySet().getHandlerContext();
			EnumSet<AccelerateType> v = handlerContext.getOptions().getAccelerateType();
			handlerContext.getOptions().setAccelerateType(
					EnumSet.of(AccelerateType.NoGenericLinkChildValidate, AccelerateType.NoReferenceLinkProcess,
							AccelerateType.NoPresentationLinkProcess));
			try {
				this.getTaxonomySet().compileLinkbases(Arrays.asList(formulaLinkbase));
			} finally {
				handlerContext.getOptions().setAccelerateType(v);
			}
		}
	}

	private HashSet<QName> qnameSet;

	/**
	 * When the builder did not share its seenQNames, a private set is created on first request.
	 */
	HashSet<QName> getQNameSet() {
		if (qnameSet == null) {
			qnameSet = new HashSet<QName>();
		}
		return qnameSet;
	}

	private Map<QName, List<Fact>> allFacts;
	private Set<Fact> inapplicableFacts;
	HashSet<String> registeredNamespaces = new HashSet<String>();
	private Boolean raiseErrorFlag;

	/**
	 * Read from the RAISE_FORMULA_BUILD_ERROR system property, defaulting to false. The value is
	 * cached on first call, so later changes to the property have no effect.
	 */
	boolean isRaiseErrorEnabled() {
		if (raiseErrorFlag == null) {
			raiseErrorFlag = XmlBoolean.valueOf(System.getProperty("RAISE_FORMULA_BUILD_ERROR", "false"));
		}
		return raiseErrorFlag;
	}

	/**
	 * Appends prefix-n, with n counted per prefix from 1. Example: "A" gives A-1, then A-2; "B"
	 * then gives B-1. An empty prefix appends nothing and is not counted.
	 */
	void appendUniqueSuffix(String prefix, StringBuilder sb) {
		if (StringUtils.isEmpty(prefix)) {
			return;
		}
		if (generatedIdCounts == null) {
			generatedIdCounts = new HashMap<String, Integer>();
		}
		Integer idCount = generatedIdCounts.get(prefix);
		if (idCount == null) {
			idCount = 1;
			generatedIdCounts.put(prefix, 1);
			sb.append(prefix).append("-").append(idCount.toString());
		} else {
			idCount++;
			generatedIdCounts.put(prefix, idCount);
			sb.append(prefix).append("-").append(idCount.toString());
		}
	}

	boolean hasExtension;

	// 已匹配到的官方验证ID
	private Set<String> usedAssertionIds;
	/**
	 * Null until the first successful isOfficialAssertion match.
	 */
	Set<String> getUsedAssertionIds() {
		return usedAssertionIds;
	}

	private Set<String> assertionIdSet;
	/**
	 * Package-private gate: the official id set is loaded only while this flag is already true.
	 */
	boolean assertionIdsLoaded;
	private FormulaContext formulaContext;
	/**
	 * Loads the assertion ids from the official taxonomy set's formula context, but only when this
	 * taxonomy set's base is that official set. Otherwise it stores an empty set and clears the
	 * flag, which makes isOfficialAssertion return false from then on.
	 */
	private void loadAssertionIdSet() {
		if (!assertionIdsLoaded) {
			return;
		}
		if (assertionIdSet == null) {
			TaxonomySet ots = extendBuilder.getOfficialTaxonomySet();
			if (ots != null && taxonomySet != null && taxonomySet.getBaseTaxonomySet() == ots
					&& ots.getFormulaContext() != null) {
				formulaContext = ots.getFormulaContext();
				assertionIdSet = formulaContext.getAssertionIDs();
				assertionIdsLoaded = true;
			}
			if (assertionIdSet == null) {
				assertionIdSet = new HashSet<String>();
				assertionIdsLoaded = false;
			}
		}
	}

	/**
	 * A hit also records the id in usedAssertionIds, so callers can later see which official
	 * assertions were matched.
	 */
	boolean isOfficialAssertion(String assertionID) {
		if (StringUtils.isEmpty(assertionID) || !assertionIdsLoaded) {
			return false;
		}
		if (assertionIdSet == null) {
			loadAssertionIdSet();
		}
		if (assertionIdSet.contains(assertionID)) {
			if (usedAssertionIds == null) {
				usedAssertionIds = new HashSet<String>();
			}
			usedAssertionIds.add(assertionID);
			return true;
		}
		return false;
	}

	void notifyInstanceBuilder(String msgCode) {
		if (xbrlInstanceBuilder != null) {
			this.xbrlInstanceBuilder.addCollectedName(msgCode);
		}
	}

	/**
	 * formulaContext is set only by a successful load, so this returns null whenever the official
	 * ids are unavailable.
	 */
	IAssertionInfo getAssertionInfo(String id) {
		loadAssertionIdSet();
		return formulaContext != null ? formulaContext.getAssertionInfo(id) : null;
	}

	/**
	 * Creates one general filter per axis count and caches it under an id equal to its key.
	 * Example: 2 gives FACT_AXIS_COUNT_2, with the test "xfix:fact-has-axis-count(.) eq 2". It
	 * returns null only if the generic link cannot be created.
	 */
	String getFactAxisCountFilter(int axisCount) {
		String id = "FACT_AXIS_COUNT_" + axisCount;
		String fa = filterIdByKey.get(id);
		if (!StringUtils.isEmpty(fa)) {
			return fa;
		}
		if (this.genericLink == null) {
			try {
				ensureGenericLink();
			} catch (Exception error) {
				logger.error("create default Generic link:", error);
				return null;
			}
		}
		this.declareNamespace(IQName.getQName("general", "http://dalvibex.org/2008/filter/general"));
		General tupleFilter = new General("gf", "general", "http://dalvibex.org/2008/filter/general",
				this.genericLink.getOwnerDocument());
		genericLink.appendChild(tupleFilter);
		tupleFilter.setLabel(id);
		tupleFilter.setId(id);
		tupleFilter.setAttribute(QNameConstants.xlinkType, "resource");
		tupleFilter.setAttribute("test", "xfix:fact-has-axis-count(.) eq " + axisCount);

		filterIdByKey.put(id, id);
		filtersById.put(id, tupleFilter);
		return id;

	}

	/**
	 * Writes only the xmlns attribute, without a schemaLocation. It shares registeredNamespaces
	 * with declareNamespace, so whichever registers a namespace first decides its prefix. An empty
	 * prefix records nothing.
	 */
	public void registerNamespace(String uri, String prefix) {
		if (registeredNamespaces.contains(uri)) {
			return;
		}
		if (!StringUtils.isEmpty(prefix)) {
			this.formulaLinkbase.setAttribute("xmlns:" + prefix, uri);
			this.registeredNamespaces.add(uri);
		}
	}
}
