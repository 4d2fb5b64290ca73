/*
 * Creates, names and deduplicates XBRL contexts in an instance while report content is mapped into
 * it. Each constructor indexes the instance's existing contexts by a dimension-aware hash and
 * works out default period dates from the builder, the template and any date cache. The build
 * overloads assemble a new context with entity, period and segment or scenario content, then hand
 * it to insertOrReuseContext. That method names the context and returns the id of an equal
 * existing context if there is one; otherwise it keeps the new context and may move automatically
 * placed dimension members to the container a hypercube expects. The mapping overload also caches
 * ids per period and axis combination, rechecking dynamic axes before reuse, and further helpers
 * turn cell text into period dates and test whether a fact fits a mapped item.
 */
package org.dalvibex.word.report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.Context;
import net.gbicc.xbrl.core.ContextElementType;
import net.gbicc.xbrl.core.EndDate;
import net.gbicc.xbrl.core.Entity;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.Identifier;
import net.gbicc.xbrl.core.Instant;
import net.gbicc.xbrl.core.LogWatch;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.Pair;
import net.gbicc.xbrl.core.Period;
import net.gbicc.xbrl.core.PeriodType;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.Scenario;
import net.gbicc.xbrl.core.Segment;
import net.gbicc.xbrl.core.StartDate;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlMessage;
import net.gbicc.xbrl.core.dimension.ExplicitMember;
import net.gbicc.xbrl.core.dimension.MemberElement;
import net.gbicc.xbrl.core.dimension.TypedMember;
import net.gbicc.xbrl.core.dimension.XdtCompiledHypercube;
import net.gbicc.xbrl.core.dimension.XdtDRS;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.impl.common.XMLChar;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.template.OccContextElement;
import org.dalvibex.word.template.OccType;
import org.dalvibex.word.template.XPathDateSpan;
import org.dalvibex.word.template.XmtContexts;
import org.dalvibex.word.template.XmtDateCache;
import org.dalvibex.word.template.XmtOcc;
import org.dalvibex.word.template.XmtPeriod;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.AxisValue;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapDimension;
import org.dalvibex.word.template.mapping.MapItemType;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.extensions.XmlHelper;
import system.qizx.xdm.IQName;
import system.qizx.xdm.NodeSequenceBase;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlChar;

public class ContextBuilder {
	private static final Logger logger = Logger.getLogger(ContextBuilder.class);
	//上下文命名方式
	private ContextNaming namingMode = ContextNaming.Default;
	/**
	 * Groups contexts by ContextKey so an equal context can be found without scanning the whole
	 * instance. Several unequal contexts can share a bucket when their hashes collide, which is
	 * why insertOrReuseContext still confirms equality with XdtEqual2.
	 */
	private Map<ContextKey, List<Context>> contextsByKey = new java.util.HashMap<ContextKey, List<Context>>();
	
	
	/**
	 * Start and end dates of the default reporting period. They begin as the builder's values and
	 * are replaced by the template's default duration dates when those resolve to non-empty text.
	 * A set dateCache takes precedence over both in getReportStartDate and getReportEndDate.
	 */
	private String periodStart;
	private String periodEnd;

	private IReport report;
	/**
	 * Anchor after which the next new context is inserted. The constructors leave it on the last
	 * existing context, and each kept context becomes the new anchor, so generated contexts follow
	 * the originals in creation order.
	 */
	private XdmNode currentContext;
	//维度项默认加载的上下文元素，默认为空
	private ContextElementType defaultElement = ContextElementType.None;
	
	private DocumentMapping mapping;
	private IBuilder builder;
	
	//系统属性：用于指定上下文命名方式。
	public static final String PropertyKeyContextNaming = "_context_naming";
	public ContextNaming getContextNaming() {
		return namingMode;	
	}
	
	/**
	 * A null argument falls back to Default, so namingMode is never null when buildContextId
	 * switches on it.
	 */
	public void setContextNaming(ContextNaming contextNaming) {
		namingMode = (contextNaming == null) ? ContextNaming.Default : contextNaming;
	}
	
	public DocumentMapping getWorkBookMapping() {
		return mapping;
	}
	
	/**
	 * Reads the system property named by PropertyKeyContextNaming. Only the value CROSS, in any
	 * letter case, changes the mode; any other value leaves the current mode as it is. Only the
	 * mapping-based constructor calls it, and it does so after the rest of its setup.
	 */
	private void applyNamingOverride() {
		String cm = System.getProperty(PropertyKeyContextNaming);
		if ("CROSS".equalsIgnoreCase(cm)){
			namingMode = ContextNaming.CROSS;
		}
	}
	
	/**
	 * The template comes from the mapping. hasDynamicOcc is computed once here, and AxisKey.load
	 * later uses it to skip occurrence lookups when the template has no dynamic occurrence.
	 */
	public ContextBuilder(IBuilder builder, XbrlInstance instance, IReport report, DocumentMapping workbookMap) {
		this.builder = builder;
		this.mapping = workbookMap;
		this.template = workbookMap.getTemplate();
		this.hasDynamicOcc = (this.template!=null) && this.template.containDynamicOcc();
		
		this.report = report;
		this.ownerInstance = instance;
		this.instance = ownerInstance;
		this.taxonomy = ownerInstance.getOwnerDTS();

		// The builder's dates and default context element are the starting values. The template's
		// DEFAULT_DURATION period, or DEFAULT_CURRENT_PERIOD when that is absent, can override the
		// dates below.
		periodStart = builder.getPeriodStartDate();
		periodEnd = builder.getPeriodEndDate();
		defaultElement = builder.getDefaultContextElement();
		
		if (template != null) {
			defaultDuration = template.getPeriod("DEFAULT_DURATION");
			defaultInstant =  template.getPeriod("DEFAULT_INSTANT");
			if (defaultDuration == null){
				defaultDuration = template.getPeriod(DEFAULT_CURRENT_PERIOD);
			}
		}

		// Each date goes through resolveDate, and a date that resolves to empty text keeps the
		// builder's value, so start and end can come from different sources. dateCache is still
		// unset at this point, so resolution consults only the report setting and the report
		// template.
		if (defaultDuration != null) {
			String text = resolveDate(defaultDuration.startDate);
			if (!StringUtils.isEmpty(text))
				periodStart = text;

			text = resolveDate(defaultDuration.endDate);
			if (!StringUtils.isEmpty(text))
				periodEnd = text;
		}
		
		applyNamingOverride();

		// Indexes every existing context. currentContext ends on the last one, which becomes the
		// insertion point for generated contexts.
		for (Context context : instance.getContexts()) {
			currentContext = context;
			ContextKey key = new ContextKey(context);
			List<Context> current = contextsByKey.get(key);
			if (current == null) {
				current = new ArrayList<Context>();
				contextsByKey.put(key, current);
			}
			current.add(context);
		}
	}

	//增加模板用于强制指定默认年度、期间
	public ContextBuilder(IBuilder builder, XbrlInstance instance, IReport report, DocumentMapping workbookMap, XmtTemplate extraTemplate) {
		// The template here is the given extra template or, when that is null, the report's own
		// template. Unlike the other constructor, this one does not read the builder's default
		// context element, so defaultElement stays None, and it does not apply the naming system
		// property.
		this.builder = builder;
		this.mapping = workbookMap;
		this.template = extraTemplate;
		if (extraTemplate == null) {
			this.template = report.getTemplate();
		}
		this.hasDynamicOcc = (this.template!=null) && this.template.containDynamicOcc();
		
		this.report = report;
		this.ownerInstance = instance;
		this.instance = ownerInstance;
		this.taxonomy = ownerInstance.getOwnerDTS();

		periodStart = builder.getPeriodStartDate();
		periodEnd = builder.getPeriodEndDate();

		if (template != null) {
			defaultDuration = template.getPeriod("DEFAULT_DURATION");
			defaultInstant =  template.getPeriod("DEFAULT_INSTANT");
			if (defaultDuration == null){
				defaultDuration = template.getPeriod(DEFAULT_CURRENT_PERIOD);
			}
		}
		
		if (defaultDuration != null) {
			String text = resolveDate(defaultDuration.startDate);
			if (!StringUtils.isEmpty(text))
				periodStart = text;

			text = resolveDate(defaultDuration.endDate);
			if (!StringUtils.isEmpty(text))
				periodEnd = text;
		}
		
		
		// Same indexing pass as the other constructor: each existing context is grouped under its
		// ContextKey and currentContext ends on the last one.
		for (Context context : instance.getContexts()) {
			currentContext = context;
			ContextKey key = new ContextKey(context);
			List<Context> current = null;
			current = new ArrayList<Context>();
			current = contextsByKey.get(key);
			if (current == null) {
				current = new ArrayList<Context>();
				contextsByKey.put(key, current);
			}
			current.add(context);
		}
	}

	/**
	 * Optional. When set, it is tried first in resolveDate and supplies the report start and end
	 * dates instead of periodStart and periodEnd.
	 */
	private XmtDateCache dateCache;
	public XmtDateCache getDateCache() {
		return dateCache;
	}
	
	public void setDateCache(XmtDateCache dateCache) {
		this.dateCache = dateCache;
	}
	
	/**
	 * Resolves a date reference in a fixed order: the date cache, then the report setting's date
	 * values, then a named period date in the report template. The first non-empty cache or
	 * setting value wins, a template period date is returned even if its value is empty, and text
	 * matching none of them comes back as is. Empty or null input is returned unchanged.
	 */
	private String resolveDate(String srcDate) {
		String value;
		if (!StringUtils.isEmpty(srcDate)) {
			if (dateCache != null) {
				value = dateCache.getDate(srcDate);
				if (!StringUtils.isEmpty(value))
					return value;
			}
			
			if (report.getReportSetting() != null) {
				value = report.getReportSetting().getDateValue(srcDate);
				if (!StringUtils.isEmpty(value))
					return value;
			}
			// This uses the report's template, which may differ from the template field the
			// constructors chose.
			XmtPeriodDate pd = report.getTemplate().getPeriodDate(srcDate);
			if (pd != null) {
				value = pd.getValue();
				return value;
			}
			return srcDate;
		}

		return srcDate;
	}
	
	/**
	 * Returns the context's segment, creating it under the entity (and the entity itself if
	 * missing) on first use, so callers can append members without checking.
	 */
	private Segment getOrCreateSegment(Context pContext) {
		Segment segment = pContext.getSegment();
		if (segment == null) {
			Entity entity = pContext.getEntity();
			if (entity == null)
				entity = pContext.createEntity();

			segment = entity.createSegment();
			entity.appendChild(segment);
		}

		return segment;
	}

	/**
	 * The scenario sits directly under the context, unlike the segment, which belongs to the
	 * entity; it is created on first use.
	 */
	private Scenario getOrCreateScenario(Context pContext) {
		Scenario scenario = pContext.getScenario();
		if (scenario == null) {
			scenario = pContext.createScenario();
			pContext.appendChild(scenario);
		}

		return scenario;
	}
	
	/**
	 * Deep-imports each element of the template sequence into the instance document and appends it
	 * to the segment; non-element nodes are skipped. An element whose whole inner text is wrapped
	 * in braces, for example {year}, gets the builder parameter named inside them, or empty text
	 * when that parameter is unset.
	 */
	private void appendSegmentNodes(Context pContext, NodeSequenceBase pNodes) {
		Segment segment = getOrCreateSegment(pContext);
		try {
			while (pNodes.next()) {
				Node node = pNodes.getNode();
				XdmElement element = (node instanceof XdmElement) ? (XdmElement) node : null;
				if (element != null) {
					XdmNode e2 = segment.appendChild(pContext.getOwnerDocument().importNode(element, true));
					if (e2 != null) {
						//resolve parameter text
						String text = e2.getInnerText();
						if (text.startsWith("{") && text.endsWith("}")) {
							e2.setInnerText(getParameterText(text.substring(1, text.length() -1)));
						}
						
						// Drops namespace declarations on the imported copy that are already in
						// scope.
						XmlHelper.removeRedundantNamespaceDecl((XdmElement)e2);
					}
				}
			}
		} catch (EvaluationException e) {
			e.printStackTrace();
		} catch (DataModelException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same steps as appendSegmentNodes, but the elements go into the scenario, which is created on
	 * demand.
	 */
	private void appendScenarioNodes(Context pContext, NodeSequenceBase pNodes) {
		Scenario scenario = getOrCreateScenario(pContext);
		try {
			while (pNodes.next()) {
				Node node = pNodes.getNode();
				XdmElement element = (node instanceof XdmElement) ? (XdmElement) node : null;
				if (element != null) {
					XdmNode e2 = scenario.appendChild(pContext.getOwnerDocument().importNode(element, true));
					if (e2 != null) {
						//resolve parameter text
						String text = e2.getInnerText();
						if (text.startsWith("{") && text.endsWith("}")) {
							e2.setInnerText(getParameterText(text.substring(1, text.length() -1)));
						}
						
						XmlHelper.removeRedundantNamespaceDecl((XdmElement)e2);
					}
				}
			}
		} catch (EvaluationException e) {
			e.printStackTrace();
		} catch (DataModelException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits a prefixed name at the first colon and resolves the prefix through the instance's
	 * namespace declarations. Returns null when there is no colon or the prefix is undeclared, for
	 * example core:Item when core is not declared.
	 */
	private QName toQName(String prefixedName) {
		int p = prefixedName.indexOf(':');
		if (p != -1) {
			String prefix = prefixedName.substring(0, p);
			String name = prefixedName.substring(p + 1);
			
			String ns = instance.getNamespaceOfPrefix(prefix);
			if (ns != null)
				return IQName.get(ns, name);
		}
		
		return null;
	}
	
	/**
	 * Registers the namespace of a taxonomy concept, found by name, so the instance declares it;
	 * unknown concepts are ignored.
	 */
	private void registerDimensionConcept(String concept) {
		XbrlConcept dc = ownerInstance.getOwnerDTS().getConcept(concept);
		if (dc != null)
			registerNamespace(dc.getQName());
	}
	
	/**
	 * Namespaces this builder has already registered, created lazily, so the instance is not asked
	 * to declare the same namespace twice.
	 */
	private HashSet<String> namespaces;
	/**
	 * Registers each namespace once per builder and skips null names and empty namespaces. The
	 * xbrldi dimension namespace is declared with a fixed xbrldi prefix attribute and also has its
	 * standard schema attached to the taxonomy set. Every other namespace goes through the
	 * instance's own registration.
	 */
	private void registerNamespace(QName aQname) {
		if (aQname == null)
			return;
		
		if (namespaces == null)
			namespaces = new HashSet<String>();

		String ns = aQname.getNamespaceURI();
		if (!namespaces.contains(ns) && ns.length() > 0) {
			if ("http://dalvibex.org/2006/xbrldi".equals(aQname.getNamespaceURI())) {
				ownerInstance.setAttribute("xmlns:xbrldi", "http://dalvibex.org/2006/xbrldi");
			}
			else {
				ownerInstance.registerNamespace(aQname);
			}
			namespaces.add(ns);

			if ("http://dalvibex.org/2006/xbrldi".equals(ns)) {
				ownerInstance.getOwnerDTS().attachStandardSchema(ns);
			}
		}
	}

	
	/**
	 * Writes one template occurrence into a context as a dimension member and returns false only
	 * when a typed member cannot be built. The container is the occurrence's segment or scenario.
	 * For any other setting, the member goes where defaultElement says, with scenario used for
	 * None, and the dimension's QName is recorded in the context tag so insertOrReuseContext can
	 * later move it to the container a matching hypercube expects.
	 */
	private boolean applyOcc(Context pContext, XmtOcc occ) {
		XdmElement element = null;
		switch(occ.contextElement) {
			case Segment:
				element = getOrCreateSegment(pContext);
				break;
			
			case Scenario:
				element = getOrCreateScenario(pContext);
				break;
				
			default:
				//默认直接采用模板中声明的dimension的context元素类型，如果未声明则采用默认的模板全局设置
                List<QName> list = (pContext.getTag() instanceof List) ? (List<QName>)pContext.getTag() : null;
                // The tag list accumulates across several applyOcc calls on the same context;
                // insertOrReuseContext reads it and then clears it.
                if (list == null) {
                    list = new ArrayList<QName>();
                    pContext.setTag(list);
                }
                
                list.add(toQName(occ.dimension));
                
				switch(this.defaultElement) {
					case Segment:
						element = getOrCreateSegment(pContext); 
						break;
					case Scenario:
						element = getOrCreateScenario(pContext); 
						break;
					default:
						element = getOrCreateScenario(pContext); 
						break;
				}
				break;
		}
		
		switch(occ.getOccType()) {
			case ExplictDimension:
				{
					registerNamespace(QNameConstants.explicitMember);
					QName dimension = toQName(occ.dimension);
					QName member = toQName(occ.member);
					
					registerNamespace(dimension);
					registerNamespace(member);
					
					// A member equal to the dimension's default member is not written, because
					// XBRL Dimensions treats an absent dimension as carrying its default; the
					// method still reports success.
					if ((dimension != null) && (member != null)
							&& member.equals(instance.getOwnerDTS().getDefaultDimensionMember(dimension)))
						return true;
					
					ExplicitMember m = pContext.createExplicitMember();
					// The attribute and the text keep the prefixed names exactly as the template
					// gives them, and they rely on the namespaces registered just above.
					m.setAttribute("dimension", occ.dimension);
					m.setInnerText(occ.member);
					element.appendChild(m);
				}
				break;
				
			case TypedDimension:
				{
					registerNamespace(QNameConstants.typedMember);
					TypedMember m = pContext.createTypedMember();
					m.setAttribute("dimension", occ.dimension);
					
					registerDimensionConcept(occ.dimension);
					try {
						// Literal inner XML from the template takes priority. Otherwise, the
						// member text is wrapped in an element named by the dimension's typed
						// domain declaration.
						if (!StringUtils.isEmpty(occ.getInnerXml())) {
							m.setInnerXml(occ.getInnerXml());
						}
						else if (!StringUtils.isEmpty(occ.getMember())){
							XbrlConcept dc = ownerInstance.getOwnerDTS().getConcept(occ.dimension);
							if ((dc != null) && dc.isTypedDimension()) {
								XbrlConcept tdc = dc.getTypedDomainDeclaration();
								if (tdc != null) {
									registerNamespace(tdc.getQName());
									
									// An ellipsis member returns false before the typed member is
									// appended, so the context ends up without this dimension.
									if ("…".equals(occ.getMember()) || StringUtils.isEmpty(occ.getMember())) {
										return false;
									}
									
									XdmElement value = ownerInstance.getOwnerDocument().createElement(tdc.getQName());
									value.setInnerText(occ.getMember());
									
									if (StringUtils.isEmpty(occ.getMember())) {
										int da = 2;
									}
									
									m.appendChild(value);
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
					
					// When there is neither inner XML nor a member, or the concept is not a typed
					// dimension with a domain declaration, the typed member is appended with no
					// content.
					element.appendChild(m);
				}
				break;
		}
			
		return true;
	}
	
	public Context getContext(String id) {
		return ownerInstance.getContext(id);
	}

	/**
	 * When false, insertOrReuseContext still returns the ids of equal existing contexts, but a
	 * context with no match is discarded and null is returned.
	 */
	private boolean buildNew = true;
	public void setBuildNew(boolean aNew) {
		buildNew = aNew;
	}
	
	/**
	 * Builds the context for a mapped item. Default contexts short-circuit to the builder's
	 * current period ids. Otherwise a context is assembled from the report period, any period
	 * reference and the item's axis values, then named or merged by insertOrReuseContext. Returns
	 * null when a cell-based period reference resolves to no date.
	 */
	public String build(XbrlConcept concept, MapItemType mapType,
			IContentControl pControl) {
		if (mapType.isDefaultContext()) {
			switch (concept.getPeriodType()) {
			case Instant:
				return builder.getCurrentPeriodInstantContextId();
			case Duration:
				return builder.getCurrentPeriodDurationContextId();
			}
		}

		// The entity identifier's scheme and value come from the builder.
		Context context = instance.createContext();
		Entity entity = context.createEntity();
		Identifier identifier = entity.createIdentifier();
		identifier.setScheme(defaultScheme());
		identifier.setIdentifierValue(defaultIdentifier());

		entity.appendChild(identifier);
		context.appendChild(entity);

		// The period first takes the report dates. A period reference below overwrites these same
		// elements rather than building new ones.
		Period period = context.createPeriod();
		switch (concept.getPeriodType()) {
		case Instant: {
			Instant instant = period.createInstant();
			instant.setInnerText(getReportEndDate());
			period.appendChild(instant);
		}
			break;
		case Duration: {
			StartDate sd = period.createStartDate();
			sd.setInnerText(getReportStartDate());
			period.appendChild(sd);

			EndDate ed = period.createEndDate();
			ed.setInnerText(getReportEndDate());
			period.appendChild(ed);
		}
			break;
		}
		context.appendChild(period);

		// A period reference is looked up first as a named template period, then, when it starts
		// with $, as a cell reference. Any other unknown reference only prints a warning and keeps
		// the report dates.
		if (!StringUtils.isEmpty(mapType.getPeriodRef())) {
			XmtPeriod replacePeriod = report.getTemplate().getPeriod(
					mapType.getPeriodRef());
			if (replacePeriod != null) {
				switch (concept.getPeriodType()) {
				case Instant: {
					Instant instant = period.getInstantElement();
					// An instant uses the period's instant date, or its end date when that is
					// empty. If the date resolves to nothing, a fixed literal date is written
					// instead of empty text.
					String text = replacePeriod.instant;
					if (StringUtils.isEmpty(text))
						text = replacePeriod.endDate;
					text = resolveDate(text);

					if (!StringUtils.isEmpty(text))
						instant.setInnerText(text);
					else
						instant.setInnerText("1000-01-01");
				}
					break;
				// Start and end are resolved separately, and each falls back to the same fixed
				// literal on its own.
				case Duration: {
					StartDate sd = period.getStartDateElement();
					String text = resolveDate(replacePeriod.startDate);
					if (!StringUtils.isEmpty(text))
						sd.setInnerText(text);
					else
						sd.setInnerText("1000-01-01");

					EndDate ed = period.getEndDateElement();

					String temp = replacePeriod.endDate;
					temp = resolveDate(temp);
					if (!StringUtils.isEmpty(temp))
						ed.setInnerText(temp);
					else
						ed.setInnerText("1000-01-01");
				}
					break;
				}
			} else {
				// The text after $ names a cell. resolveCellDate returns the end or instant date
				// and may store a start date in dbc.
				if (mapType.getPeriodRef().startsWith("$")) {
					DateRefControl dbc = new DateRefControl();
					String text = resolveCellDate(mapType.getPeriodRef().substring(1), dbc);
					if (!StringUtils.isEmpty(text)) {
						switch (concept.getPeriodType()) {
						case Instant: {
							Instant instant = period.getInstantElement();
							String temp = text;
							if (!StringUtils.isEmpty(temp))
								instant.setInnerText(temp);
						}
							break;
						case Duration: {
							StartDate sd = period.getStartDateElement();
							String tempStart = "";
							// Without a start date from the cell, the duration starts on January 1
							// of the end date's year, taken from its first four characters. For an
							// end of the form yyyy-09-30, the start becomes yyyy-01-01.
							if (StringUtils.isEmpty(dbc.getStartDate()))
								tempStart = text.substring(0, 4) + "-01-01";
							else
								tempStart = dbc.getStartDate();
							
							if (!StringUtils.isEmpty(tempStart))
								sd.setInnerText(tempStart);

							EndDate ed = period.getEndDateElement();
							String temp = text;
							if (!StringUtils.isEmpty(temp))
								ed.setInnerText(temp);
						}
							break;
						}
					}
					else {
						// A cell reference with no usable date aborts the build. It is logged, and
						// reported as a fatal message when the builder is an XbrlInstanceBuilder
						// (with the referring control's text when known). Null is returned, and
						// the half-built context is never inserted.
						logger.error("periodRef missing value: " + mapType.getPeriodRef());
						XbrlInstanceBuilder rb = ((builder instanceof XbrlInstanceBuilder) ? (XbrlInstanceBuilder)builder : null);
						if (rb != null) {
							String msg = "数据项“" + mapType.toString() + "”引用的数据时期无效";
							if ((dbc != null) && (dbc.getRefControl() != null)) {
								msg += "：" + dbc.getRefControl().getInnerText();
							}
							rb.sendMessage(new XbrlMessage("COMMON", msg, MsgLevel.Fatal, null));
						}
						return null;
					}
				} else {
					System.err.println("periodRef missing: "
							+ mapType.getPeriodRef());
				}
			}
		}

		// Holds the occurrences already applied to this context, so an axis list that names the
		// same occurrence twice adds its member only once.
		HashSet<Object> decl = new HashSet<Object>();
		if (mapType.getAxisValues() != null) {
			// For one axis, the occRef, source and dimension-member branches are tried in that
			// order, and more than one can apply. A duplicate found in any branch skips the rest
			// of that axis through continue.
			for (AxisValue axis : mapType.getAxisValues()) {
				if (!StringUtils.isEmpty(axis.occRef)) {
					XmtOcc occ = report.getTemplate().getOcc(axis.occRef);
					if (occ != null) {
						if (decl.contains(occ)) {
							continue;
						} else
							decl.add(occ);

						// Non-dimensional occurrences copy their template children unchanged into
						// a segment or scenario; with any other container setting they add
						// nothing. Explicit and typed occurrences go through applyOcc whatever
						// container they name.
						if (occ.getOccType() == OccType.NonXdt) {
							if (occ.contextElement == OccContextElement.Segment) {
								appendSegmentNodes(context, occ.getOwnerElement().getChildren());
							} else if (occ.contextElement == OccContextElement.Scenario) {
								appendScenarioNodes(context, occ.getOwnerElement().getChildren());
							}
						} else if (occ.getOccType() == OccType.ExplictDimension) {
							if (occ.contextElement == OccContextElement.Segment) {
								applyOcc(context, occ);
							} else if (occ.contextElement == OccContextElement.Scenario) {
								applyOcc(context, occ);
							} else {
								applyOcc(context, occ);
							}
						} else if (occ.getOccType() == OccType.TypedDimension) {
							if (occ.contextElement == OccContextElement.Segment) {
								applyOcc(context, occ);
							} else if (occ.contextElement == OccContextElement.Scenario) {
								applyOcc(context, occ);
							} else {
								applyOcc(context, occ);
							}
						}
					}
				}
				// A source axis refers to a dimension mapping. A temporary occurrence is built
				// with automatic placement, typed or explicit according to the dimension concept,
				// and carrying the member currently set for that mapping through setMemberConcept.
				if (!StringUtils.isEmpty(axis.source)) {
					IMapInfo refMapInfo = mapping.tryGetMapping(axis.source);
					if (refMapInfo != null) {
						MapDimension mapDimension = (refMapInfo instanceof MapDimension) ? ((MapDimension) refMapInfo): null;
						if (mapDimension != null) {
							XmtOcc occ = new XmtOcc(null);
							occ.setOccType(ownerInstance.getOwnerDTS().getConcept(mapDimension.getConcept()).isTypedDimension() ? OccType.TypedDimension : OccType.ExplictDimension);
							occ.contextElement = OccContextElement.Auto;
							occ.setDimension(mapDimension.getConcept());
							occ.setMember(getMemberConcept(mapDimension));
		
							if (decl.contains(occ)) {
								continue;
							}
							
							applyOcc(context, occ);
						}
					} else {
						// An unknown source is logged with the item and the source name, and that
						// axis adds nothing.
						LogWatch.error(mapType.toString() + " -> " + axis.source);
					}
				}
				
				// A literal dimension and member pair becomes an explicit occurrence with
				// automatic placement; both concepts' namespaces are registered first.
				if (!StringUtils.isEmpty(axis.dimension) && !StringUtils.isEmpty(axis.member)) {
					XmtOcc occ = new XmtOcc(null);
					occ.setOccType(OccType.ExplictDimension);
					occ.contextElement = OccContextElement.Auto;

					occ.setDimension(axis.dimension);
					occ.setMember(axis.member);
					registerDimensionConcept(axis.dimension);
					registerDimensionConcept(axis.member);

					if (decl.contains(occ)) {
						continue;
					} else
						decl.add(occ);

					applyOcc(context, occ);
				}
			}
		}

		return insertOrReuseContext(concept, context);
	
	}

	/**
	 * The constructors set both fields to the same instance. instance is used to create, insert
	 * and look up contexts, and ownerInstance for namespace and taxonomy access.
	 */
	private XbrlInstance instance;
	private XbrlInstance ownerInstance;
	/**
	 * Finishes a freshly built context. It drops an empty segment and scenario, inserts the
	 * context after currentContext, gives it a unique id and processes it. If an equal existing
	 * context is found, the new one is discarded and the existing id is returned. Otherwise the
	 * context is kept and indexed, and its automatically placed dimensions may be moved to fit a
	 * hypercube of the concept.
	 */
	private String insertOrReuseContext(XbrlConcept concept, Context context) {
		Segment segment = context.getSegment();
		if ((segment != null) && (segment.elements().length == 0)) {
			segment.getParent().removeChild(segment);
			segment = null;
		}
		Scenario scenario = context.getScenario();
		if ((scenario != null) && (scenario.elements().length == 0)) {
			scenario.getParent().removeChild(scenario);
			scenario = null;
		}
		
		// The previous anchor is saved so it can be restored whenever the new context is removed
		// again.
		XdmNode oldNode = currentContext;
		// The context is in the document before the id search below, so getElementById can find
		// the context itself and stop the search.
		if (currentContext != null)
			instance.insertAfter(context, currentContext);
		else
			instance.appendChild(context);
		
		
		currentContext = context;
		String id = buildContextId(context);

		context.setId(id);
		String newId = id;

		XdmDocument doc = instance.getOwnerDocument();
		XdmElement eContext = doc.getElementById(newId);
		// A collision with another element adds a numeric suffix starting at 2. If c_instant_x is
		// taken, the next tries are c_instant_x_2, then c_instant_x_3, until a free id or this
		// context itself turns up.
		int index = 1;
		while ((eContext != null) && (eContext != context)) {
			newId = id + "_" + (++index);
			eContext = doc.getElementById(newId);
		}
		if (!StringUtils.equals(newId, id))
			context.setId(newId);
		
		// Processing runs before the key is built, so both the hash and XdtEqual2 see the
		// processed context.
		context.process(builder.getProcessContext());
		
		ContextKey key = new ContextKey(context);
		List<Context> current = contextsByKey.get(key);

		if (current != null) {
			for (Context c0 : current) {
				// Within the hash bucket, the first context equal by XdtEqual2 wins. The new
				// context is removed and the anchor goes back to its previous value.
				if (c0.XdtEqual2(context)) {
					instance.removeChild(context);
					currentContext = oldNode;
					return c0.getId();	//重用已有的且具有相同hash值的context
				}
			}
		}
		
		if (!buildNew) {
			instance.removeChild(context);
			currentContext = oldNode;
			return null;
		}
		
		// A new bucket is created only when the key has none. A context that shares a bucket with
		// unequal contexts is not added to that bucket here.
		if (current == null) {
			current = new ArrayList<Context>();
			current.add(context);
			contextsByKey.put(key, current);
		}

        // The tag holds the dimension QNames that applyOcc placed automatically, and it is cleared
        // so it does not outlive this call. Hypercube fitting runs only when such dimensions
        // exist, a concept is given and the taxonomy defines any dimensional relationship set.
        @SuppressWarnings("unchecked")
		List<QName> list = (context.getTag() instanceof List) ? (List<QName>)context.getTag() : null;
		context.setTag(null);
		if ((list != null) && (list.size() > 0) && (concept != null)) {
	        Map<QName, XdtDRS> drs = instance.getOwnerDTS().getAllDRS();
	        if ((drs != null) && (drs.size() > 0)) {
	        	// sc and xc tell whether the segment or scenario carries non-dimensional content,
	        	// which rules out closed hypercubes for that container.
	        	boolean sc = (segment == null) ? false : segment.hasNonXdtOcc();
	        	boolean xc = (scenario == null) ? false : scenario.hasNonXdtOcc();
	        	MatchResult2 mr = findMatchingHypercube(instance.getOwnerDTS(), concept, context, list, sc, xc);
	        	// After members move, a container left with no elements is removed and the context
	        	// is processed again.
	        	if ((mr != null) && mr.changed) {
					if ((segment != null) && (segment.elements().length == 0)) {
						segment.getParent().removeChild(segment);
					}
					if ((scenario != null) && (scenario.elements().length == 0)) {
						scenario.getParent().removeChild(scenario);
					}
					
					context.process(builder.getProcessContext());
	        	}
	        }
		}

		XmlHelper.removeRedundantNamespaceDecl(context);
		return context.getId();
	}

	/**
	 * Outcome of fitting a context to one set of hypercubes. score is 100 on any accepted fit,
	 * changed tells whether a member was moved, and explicitDims and typedDims list the dimensions
	 * accepted by a segment or a scenario hypercube respectively.
	 */
	class MatchResult2 {
		int score;
		boolean changed;
		List<QName> explicitDims = new ArrayList<QName>();
		List<QName> typedDims = new ArrayList<QName>();
		
		/**
		 * Segment wins when a dimension appears in both lists; None means no hypercube accepted
		 * it.
		 */
		ContextElementType elementTypeOf(QName dim) {
			if (explicitDims.contains(dim))
				return ContextElementType.Segment;
			if (typedDims.contains(dim))
				return ContextElementType.Scenario;
			return ContextElementType.None;
		}
	}
	
	/**
	 * Tries each dimensional relationship set that has hypercubes for the concept and returns the
	 * first fit. Because scoreHypercubes sets the score to 100 on every non-null result, the first
	 * set giving any result is used. Null means the context has no dimensions, there is no
	 * taxonomy, or no set fits.
	 */
	private MatchResult2 findMatchingHypercube(TaxonomySet dts, XbrlConcept concept,
			Context context, List<QName> list, boolean sc, boolean xc) {
		Map<QName, MemberElement[]> dims = context.getDimensionContents();
		if ((dims == null) || (dims.size() == 0))
			return null;
		if (dts == null)
			return null;

		XdtCompiledHypercube[] hypers = null;
		MatchResult2 match = null;
		Collection<XdtDRS> rules = dts.getAllDRS().values();
		for (XdtDRS drs : rules) {
			hypers = drs.tryGetHypercubes(concept);
			if (hypers != null) {
				match = scoreHypercubes(hypers, context, list, sc, xc);
				if ((match != null) && (match.score == 100))
					return match;
			}
		}

		return null;
	}

	/**
	 * Checks that at least one hypercube of the set accepts every dimension of the context, then
	 * moves automatically placed members into the container of the hypercube that accepted them.
	 * The whole set is rejected when a closed hypercube meets non-dimensional content in its
	 * container, when an explicitly placed dimension sits in the other container, or when
	 * tryDimension throws.
	 */
	private MatchResult2 scoreHypercubes(XdtCompiledHypercube[] hypers,
			Context context, List<QName> list, boolean sc, boolean xc) {
		MatchResult2 m2 = new MatchResult2();
		Map<QName, MemberElement[]> dims = context.getDimensionContents();
		
		
		// One score slot per context dimension. dims is read once, so each pass over its entries
		// visits them in the same order and index always points at the same dimension.
		int[] matchScores = new int[dims.size()];
		
		for (XdtCompiledHypercube hyper : hypers) {
			switch (hyper.getContextElement()) {
			case Segment:
				if (sc) {
					if (hyper.isClosed())
						return null;
				}
				int index = -1;
				for (Map.Entry<QName, MemberElement[]> d : dims.entrySet()) {
					QName dim = d.getKey();
					MemberElement member = d.getValue()[0];
					
					// A dimension that was not placed automatically must already sit in this
					// hypercube's container, since only automatically placed members are ever
					// moved.
					if (!list.contains(dim) && (member.getContainerType() != ContextElementType.Segment)) {
						return null;
					}
					
					index++;
					
					try {
						// Explicit members pass their member QName and typed members pass null;
						// any non-zero result counts as acceptance by this hypercube.
						int anyScore = hyper.tryDimension(
									d.getKey(), 
									member.isExplicitMember() ? member.getQName() : null);
						
						if (anyScore != 0) {
							matchScores[index] += anyScore;
							m2.score += anyScore;
							m2.explicitDims.add(d.getKey());
						}
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					} 
				}
				break;
			case Scenario:
				if (xc) {
					if (hyper.isClosed())
						return null;
				}
				index = -1;
				for (Map.Entry<QName, MemberElement[]> d : dims.entrySet()) {
					QName dim = d.getKey();
					MemberElement member = d.getValue()[0];
					
					if (!list.contains(dim) && (member.getContainerType() != ContextElementType.Scenario)) {
						return null;
					}
					
					index++;
					
					try {
						int anyScore = hyper.tryDimension(
									d.getKey(),
									member.isExplicitMember() ? member.getQName() : null);
						
						if (anyScore != 0) {
							matchScores[index] += anyScore;
							m2.score += anyScore;
							m2.typedDims.add(d.getKey());
						}
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					} 
				}
				break;
			}
		}
		
		// For example, with dimensions A and B and scores 3 and 0, no hypercube accepted B, so the
		// set is rejected.
		for (int s : matchScores) {
			if (s == 0)
				return null;	//fail, have not applicable for every dimension
		}
		
		//加权，兼容但额外的放置层次
		m2.score = 100;
		// Each automatically placed member whose container differs from that of its accepting
		// hypercube is appended to that container, which moves it there and marks the result as
		// changed.
		for (QName dim : list) {
			MemberElement member = context.getDimensionValue(dim);
			if (member == null)
				continue;
			ContextElementType stype = member.getContainerType();
			ContextElementType rtype = m2.elementTypeOf(dim);
			if (stype != rtype) {
				XdmElement p = null;
				switch (rtype) {
				case Segment:
					p = getOrCreateSegment(context);
					break;
				case Scenario:
					p = getOrCreateScenario(context);
					break;
				default:
					return null;
				}
				
				if (member.getParent() != p) {
					p.appendChild(member);
					m2.changed = true;
				}
			}
		}
		return m2;
	}

	/**
	 * Builds a dimensionless context for explicit dates: an empty start gives an instant at end,
	 * otherwise a duration from start to end. No concept is passed on, so no hypercube fitting
	 * happens.
	 */
	public String build(String start, String end) {
		Context context = instance.createContext();
		Entity entity = context.createEntity();
		Identifier identifier = entity.createIdentifier();
		identifier.setScheme(defaultScheme());
		identifier.setIdentifierValue(defaultIdentifier());

		entity.appendChild(identifier);
		context.appendChild(entity);

		Period period = context.createPeriod();
		if (StringUtils.isEmpty(start)) {
			Instant instant = period.createInstant();
			instant.setInnerText(end);
			period.appendChild(instant);
		} else {
			StartDate sd = period.createStartDate();
			sd.setInnerText(start);
			period.appendChild(sd);
			EndDate ed = period.createEndDate();
			ed.setInnerText(end);
			period.appendChild(ed);
		}
		context.appendChild(period);

		return insertOrReuseContext(null, context);
	}

	private String defaultScheme() {
		return builder.getDefaultScheme();
	}
	
	private String defaultIdentifier() {
		return builder.getDefaultIdentifier();
	}
	
	/**
	 * GMJJ naming: a period prefix, then one sorted token per child element of the segment and the
	 * scenario, each joined with an underscore. Explicit members give the dimension and member
	 * local names, and typed members the dimension local name and raw text. Other segment elements
	 * give only their text, while other scenario elements give their local name and text.
	 */
	private String buildGmjjId(Context context) {
		StringBuilder sb = new StringBuilder();
		Period period = context.getPeriod();
		if (context.getPeriodType() == PeriodType.Instant) {
			sb.append("c_instant_").append(period.getInstant());
		}
		else {
			sb.append("c_duration_").append(period.getStartDate())
				.append("_").append(period.getEndDate());
		}
		List<String> items = new ArrayList<String>();
		Segment segment = context.getSegment();
		if (segment != null) {
			XdmNode node = segment.getFirstChild();
			while (node != null) {
				// element nodes only
				if (node.getNodeNature() == 2) {
					if (node instanceof ExplicitMember) {
						ExplicitMember member = (ExplicitMember) node;
						items.add(new StringBuilder()
								.append(member.getDimension().getLocalPart())
								.append("_").append(member.getDimensionContent().getLocalPart()).toString());
					} else if (node instanceof TypedMember) {
						TypedMember member = (TypedMember) node;
						items.add(new StringBuilder()
								.append(member.getDimension().getLocalPart())
								.append("_").append(member.getInnerText()).toString());
					} else {
						items.add(node.getInnerText());
					}
				}
				node = node.getNextSibling();
			}
		}
		Scenario scenario = context.getScenario();
		if (scenario != null) {
			XdmNode node = scenario.getFirstChild();
			while (node != null) {
				if (node.getNodeNature() == 2) {
					if (node instanceof ExplicitMember) {
						ExplicitMember member = (ExplicitMember) node;
						items.add(new StringBuilder()
								.append(member.getDimension().getLocalPart())
								.append("_").append(member.getDimensionContent().getLocalPart()).toString());
					} else if (node instanceof TypedMember) {
						TypedMember member = (TypedMember) node;
						items.add(new StringBuilder()
								.append(member.getDimension().getLocalPart())
								.append("_").append(member.getInnerText()).toString());
					} else {
						items.add(new StringBuilder()
								.append(node.getLocalName())
								.append("_").append(node.getInnerText()).toString());
					}
				}
				node = node.getNextSibling();
			}
		}
		// Sorting makes the id independent of member order, so the same members in any order
		// produce the same id.
		String[] ids = items.toArray(new String[items.size()]);
		Arrays.sort(ids);
		for (String id : ids) {
			sb.append("_").append(id);
		}
		
		// Hyphens, spaces, ASCII and full-width colons, and parentheses are removed. For an
		// instant dated yyyy-mm-dd with explicit member Dim Mem, the result has the form
		// c_instant_yyyymmdd_Dim_Mem.
		String rv = sb.toString().replace("-", "")
				.replace(" ", "").replace(":", "")
				.replace("：", "")
				.replace("（", "")
				.replace("）", "")
				.replace("(", "")
				.replace(")", "");
		
		try {
			// If the text is still not an NCName, each character that is neither a name character
			// nor a digit is deleted. The scan runs backwards so deletions do not shift positions
			// not yet visited. Any error leaves the text as the replacements produced it.
			if (!XmlChar.isNCName(rv)) {
				sb = new StringBuilder(rv);
				//remove invalid chars
				for (int j = sb.length() - 1; j > -1; j--) {
					char c = sb.charAt(j);
					
					if (!XmlChar.isNameChar(c) && !Character.isDigit(c)) {
						sb.deleteCharAt(j);
					}
				}
				
				rv = sb.toString();
			}
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		
		return rv;
	}
	
	/**
	 * Default naming uses the same layout and cleanup as GMJJ, except that non-member elements in
	 * the segment give their local name and text, as they do in the scenario.
	 */
	private String buildDefaultId(Context context) {
		StringBuilder sb = new StringBuilder();
		Period period = context.getPeriod();
		if (context.getPeriodType() == PeriodType.Instant) {
			sb.append("c_instant_").append(period.getInstant());
		}
		else {
			sb.append("c_duration_").append(period.getStartDate())
				.append("_").append(period.getEndDate());
		}
		List<String> items = new ArrayList<String>();
		Segment segment = context.getSegment();
		if (segment != null) {
			XdmNode node = segment.getFirstChild();
			while (node != null) {
				if (node.getNodeNature() == 2) {
					if (node instanceof ExplicitMember) {
						ExplicitMember member = (ExplicitMember) node;
						items.add(new StringBuilder()
								.append(member.getDimension().getLocalPart())
								.append("_").append(member.getDimensionContent().getLocalPart()).toString());
					} else if (node instanceof TypedMember) {
						TypedMember member = (TypedMember) node;
						items.add(new StringBuilder()
								.append(member.getDimension().getLocalPart())
								.append("_").append(member.getInnerText()).toString());
					} else {
						items.add(new StringBuilder()
								.append(node.getLocalName())
								.append("_").append(node.getInnerText()).toString());
					}
				}
				node = node.getNextSibling();
			}
		}
		Scenario scenario = context.getScenario();
		if (scenario != null) {
			XdmNode node = scenario.getFirstChild();
			while (node != null) {
				if (node.getNodeNature() == 2) {
					if (node instanceof ExplicitMember) {
						ExplicitMember member = (ExplicitMember) node;
						items.add(new StringBuilder()
								.append(member.getDimension().getLocalPart())
								.append("_").append(member.getDimensionContent().getLocalPart()).toString());
					} else if (node instanceof TypedMember) {
						TypedMember member = (TypedMember) node;
						items.add(new StringBuilder()
								.append(member.getDimension().getLocalPart())
								.append("_").append(member.getInnerText()).toString());
					} else {
						items.add(new StringBuilder()
								.append(node.getLocalName())
								.append("_").append(node.getInnerText()).toString());
					}
				}
				node = node.getNextSibling();
			}
		}
		String[] ids = items.toArray(new String[items.size()]);
		Arrays.sort(ids);
		for (String id : ids) {
			sb.append("_").append(id);
		}
		
		String rv = sb.toString().replace("-", "")
				.replace(" ", "").replace(":", "")
				.replace("：", "")
				.replace("（", "")
				.replace("）", "")
				.replace("(", "")
				.replace(")", "");
		
		try {
			if (!XmlChar.isNCName(rv)) {
				sb = new StringBuilder(rv);
				//remove invalid chars
				for (int j = sb.length() - 1; j > -1; j--) {
					char c = sb.charAt(j);
					
					if (!XmlChar.isNameChar(c) && !Character.isDigit(c)) {
						sb.deleteCharAt(j);
					}
				}
				
				rv = sb.toString();
			}
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		
		return rv;
	}
	
	/**
	 * CROSS naming: a context with dimensions starts with FY, the period dates without hyphens,
	 * and e2 for an instant or d2 for a duration, with a hyphen between start and end. A context
	 * without dimensions starts with C_instant_ or C_duration_ and the dates. Typed-member text
	 * and other element text pass through toNcNameSafe before sorting.
	 */
	private String buildCrossId(Context context) {
		StringBuilder sb = new StringBuilder();
		Period period = context.getPeriod();
		if (context.getPeriodType() == PeriodType.Instant) {
			if (context.getDimensionContents().size() > 0) {
				//有维度的设置为fy
				sb.append("FY").append(StringUtils.replace(period.getInstant(), "-", "")).append("e2");
			}
			else {
				sb.append("C_instant_").append(period.getInstant());
			}
		}
		else {
			if (context.getDimensionContents().size() > 0) {
				//有维度的设置为fy
				sb.append("FY").append(StringUtils.replace(period.getStartDate(), "-", ""));
				sb.append("-").append(StringUtils.replace(period.getEndDate(), "-", "")).append("d2");
			}
			else {
				sb.append("C_duration_").append(period.getStartDate())
					.append("_").append(period.getEndDate());
			}
		}
		List<String> items = new ArrayList<String>();
		Segment segment = context.getSegment();
		if (segment != null) {
			XdmNode node = segment.getFirstChild();
			while (node != null) {
				if (node.getNodeNature() == 2) {
					if (node instanceof ExplicitMember) {
						ExplicitMember member = (ExplicitMember) node;
						items.add(new StringBuilder()
								.append(member.getDimension().getLocalPart())
								.append("_").append(member.getDimensionContent().getLocalPart()).toString());
					} else if (node instanceof TypedMember) {
						TypedMember member = (TypedMember) node;
						items.add(new StringBuilder()
								.append(member.getDimension().getLocalPart())
								.append("_").append(toNcNameSafe(member.getInnerText())).toString());
					} else {
						items.add(new StringBuilder()
								.append(node.getLocalName())
								.append("_").append(toNcNameSafe(node.getInnerText())).toString());
					}
				}
				node = node.getNextSibling();
			}
		}
		Scenario scenario = context.getScenario();
		if (scenario != null) {
			XdmNode node = scenario.getFirstChild();
			while (node != null) {
				if (node.getNodeNature() == 2) {
					if (node instanceof ExplicitMember) {
						ExplicitMember member = (ExplicitMember) node;
						items.add(new StringBuilder()
								.append(member.getDimension().getLocalPart())
								.append("_").append(member.getDimensionContent().getLocalPart()).toString());
					} else if (node instanceof TypedMember) {
						TypedMember member = (TypedMember) node;
						items.add(new StringBuilder()
								.append(member.getDimension().getLocalPart())
								.append("_").append(toNcNameSafe(member.getInnerText())).toString());
					} else {
						items.add(new StringBuilder()
								.append(node.getLocalName())
								.append("_").append(toNcNameSafe(node.getInnerText())).toString());
					}
				}
				node = node.getNextSibling();
			}
		}
		String[] ids = items.toArray(new String[items.size()]);
		Arrays.sort(ids);
		for (String id : ids) {
			sb.append("_").append(id);
		}
		
		// Hyphens are not removed in this mode. The separator between start and end stays, as do
		// the hyphens in the dates of the dimensionless prefix, so a dimensional duration takes
		// the form FYstart-endd2 followed by the sorted tokens.
		String rv = sb.toString()
				.replace(" ", "").replace(":", "")
				.replace("：", "")
				.replace("（", "")
				.replace("）", "")
				.replace("(", "")
				.replace(")", "");
		
		try {
			if (!XmlChar.isNCName(rv)) {
				sb = new StringBuilder(rv);
				//remove invalid chars
				for (int j = sb.length() - 1; j > -1; j--) {
					char c = sb.charAt(j);
					
					if (!XmlChar.isNameChar(c) && !Character.isDigit(c)) {
						sb.deleteCharAt(j);
					}
				}
				
				rv = sb.toString();
			}
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		
		return rv;
	}
	
	/**
	 * SSF naming: ssf_instant_ or ssf_duration_ with hyphen-free dates, then the sorted tokens.
	 * Non-member elements in either container give only their toNcNameSafe text; the cleanup
	 * matches CROSS.
	 */
	private String buildSsfId(Context context) {
		StringBuilder sb = new StringBuilder();
		Period period = context.getPeriod();
		if (context.getPeriodType() == PeriodType.Instant) {
			sb.append("ssf_instant_").append(StringUtils.replace(period.getInstant(), "-", ""));
		}
		else {
			sb.append("ssf_duration_").append(StringUtils.replace(period.getStartDate(), "-", "")).append("_")
				.append(StringUtils.replace(period.getEndDate(), "-", ""));
		}
		List<String> items = new ArrayList<String>();
		Segment segment = context.getSegment();
		if (segment != null) {
			XdmNode node = segment.getFirstChild();
			while (node != null) {
				if (node.getNodeNature() == 2) {
					if (node instanceof ExplicitMember) {
						ExplicitMember member = (ExplicitMember) node;
						items.add(new StringBuilder()
								.append(member.getDimension().getLocalPart())
								.append("_").append(member.getDimensionContent().getLocalPart()).toString());
					} else if (node instanceof TypedMember) {
						TypedMember member = (TypedMember) node;
						items.add(new StringBuilder()
								.append(member.getDimension().getLocalPart())
								.append("_").append(toNcNameSafe(member.getInnerText())).toString());
					} else {
						items.add(toNcNameSafe(node.getInnerText()));
					}
				}
				node = node.getNextSibling();
			}
		}
		Scenario scenario = context.getScenario();
		if (scenario != null) {
			XdmNode node = scenario.getFirstChild();
			while (node != null) {
				if (node.getNodeNature() == 2) {
					if (node instanceof ExplicitMember) {
						ExplicitMember member = (ExplicitMember) node;
						items.add(new StringBuilder()
								.append(member.getDimension().getLocalPart())
								.append("_").append(member.getDimensionContent().getLocalPart()).toString());
					} else if (node instanceof TypedMember) {
						TypedMember member = (TypedMember) node;
						items.add(new StringBuilder()
								.append(member.getDimension().getLocalPart())
								.append("_").append(toNcNameSafe(member.getInnerText())).toString());
					} else {
						items.add(toNcNameSafe(node.getInnerText()));
					}
				}
				node = node.getNextSibling();
			}
		}
		String[] ids = items.toArray(new String[items.size()]);
		Arrays.sort(ids);
		for (String id : ids) {
			sb.append("_").append(id);
		}
		
		String rv = sb.toString()
				.replace(" ", "").replace(":", "")
				.replace("：", "")
				.replace("（", "")
				.replace("）", "")
				.replace("(", "")
				.replace(")", "");
		
		try {
			if (!XmlChar.isNCName(rv)) {
				sb = new StringBuilder(rv);
				//remove invalid chars
				for (int j = sb.length() - 1; j > -1; j--) {
					char c = sb.charAt(j);
					
					if (!XmlChar.isNameChar(c) && !Character.isDigit(c)) {
						sb.deleteCharAt(j);
					}
				}
				
				rv = sb.toString();
			}
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		
		return rv;
	}

	/**
	 * Dispatches on namingMode; any mode other than CROSS, GMJJ and SSF uses the default scheme.
	 */
	private String buildContextId(Context pContext) {
		switch (namingMode) {
		case CROSS:
			return buildCrossId(pContext);
		case GMJJ:
			return buildGmjjId(pContext);
		case SSF:
			return buildSsfId(pContext);
		default:
			return buildDefaultId(pContext);
		}
	}
	
	/**
	 * Returns the text unchanged when it is already an NCName. Otherwise each character that is
	 * neither a digit nor a valid NCName on its own becomes an underscore. A lone hyphen or period
	 * cannot start an NCName, so those become underscores too: 12.5 turns into 12_5.
	 */
	private String toNcNameSafe(String candidate) {
		if (XMLChar.isValidNCName(candidate))
			return candidate;
		
		StringBuilder sb = new StringBuilder(candidate);
		for (int j = sb.length() - 1; j > -1; j--) {
			char c = sb.charAt(j);
			
			if (!Character.isDigit(c) && !XMLChar.isValidNCName(String.valueOf(c))) {
				sb.setCharAt(j, '_');
			}
		}
		return sb.toString();
	}

	/**
	 * The member currently chosen for each dimension mapping. The mapped build and isDynamicMatch
	 * read it for source axes, and cached contexts are rechecked against it before reuse.
	 */
	private Map<MapDimension, String> memberConcepts = new HashMap<MapDimension, String>();
	public String getMemberConcept(MapDimension mapDimension) {
		if (mapDimension == null)
			return null;
		return memberConcepts.get(mapDimension);
	}

	/**
	 * Finds a member by dimension concept name with a linear scan. If several mappings share the
	 * concept, HashMap iteration order decides which member is returned.
	 */
	public String getMemberConcept(String dimConcept) {
		if (dimConcept == null)
			return null;
		
		for (Map.Entry<MapDimension, String> entry : memberConcepts.entrySet()) {
			if (StringUtils.equals(dimConcept, entry.getKey().getConcept()))
				return entry.getValue();
		}
		return null;
	}

	/**
	 * An empty or null member removes the mapping's entry, so later lookups return null.
	 */
	public void setMemberConcept(MapDimension mapDimension, String memberConcept) {
		if (!StringUtils.isEmpty(memberConcept))
			memberConcepts.put(mapDimension, memberConcept);
		else
			memberConcepts.remove(mapDimension);
	}

	/**
	 * The date cache, when set, replaces the constructor's periodStart; getReportEndDate does the
	 * same for periodEnd.
	 */
	private String getReportStartDate() {
		if (dateCache != null) {
			return dateCache.getReportStartDate();
		} else {
			return periodStart;
		}
	}

	public String getReportEndDate() {
		if (dateCache != null) {
			return dateCache.getReportEndDate();
		} else {
			return periodEnd;
		}
	}

	/**
	 * Builds a dimensionless context for the concept's period type from the report period dates,
	 * then merges or names it through insertOrReuseContext.
	 */
	public String build(XbrlConcept concept) {
		Context context = instance.createContext();
		Entity entity = context.createEntity();
		Identifier identifier = entity.createIdentifier();
		identifier.setScheme(builder.getDefaultScheme());
		identifier.setIdentifierValue(builder.getDefaultIdentifier());

		entity.appendChild(identifier);
		context.appendChild(entity);

		Period period = context.createPeriod();
		switch (concept.getPeriodType()) {
		case Instant: {
			Instant instant = period.createInstant();
			instant.setInnerText(getReportEndDate());
			period.appendChild(instant);
		}
			break;
		case Duration: {
			StartDate sd = period.createStartDate();
			sd.setInnerText(getReportStartDate());
			period.appendChild(sd);

			EndDate ed = period.createEndDate();
			ed.setInnerText(getReportEndDate());
			period.appendChild(ed);
		}
			break;
		}
		context.appendChild(period);

		return insertOrReuseContext(concept, context);
	}

	/**
	 * Copies an existing context, keeping its entity and dimensional content, and rebuilds the
	 * period from the existing context's end date (the value of its period pair). An instant uses
	 * that date; a duration runs from January 1 of its year, taken from the first four characters,
	 * to that date. Returns null if importing fails.
	 */
	public String build(XbrlConcept concept, Context existing) {
		Context context = null;
		try {
			context = (Context)instance.getOwnerDocument().importNode(existing, true);
		}
		catch(DataModelException err) {
			err.printStackTrace();
		}
		
		if (context == null) {
			return null;
		}
		Pair<String, String> dates = existing.getPeriodDuration();
		Period period = context.getPeriod();
		switch (concept.getPeriodType()) {
		case Instant: {
			period.removeAll();
			Instant instant = period.createInstant();
			instant.setInnerText(dates.getValue());
			period.appendChild(instant);
		}
			break;
		case Duration: 
		{
			period.removeAll();
			StartDate sd = period.createStartDate();
			sd.setInnerText(dates.getValue().substring(0, 4) + "-01-01");
			period.appendChild(sd);

			EndDate ed = period.createEndDate();
			ed.setInnerText(dates.getValue());
			period.appendChild(ed);
			break;
		}
		}

		return insertOrReuseContext(concept, context);
	}
	
	/**
	 * Template period name used for the default duration when DEFAULT_DURATION is missing.
	 */
	public static final String DEFAULT_CURRENT_PERIOD = "DEFAULT_CURRENT_PERIOD";
	private XmtPeriod defaultDuration;
	private XmtPeriod defaultInstant;
	private TaxonomySet taxonomy;
	private XmtTemplate template;
	private boolean hasDynamicOcc;	//whether the template contain any dynamic occ

	//功能：增加动态维度解析
	public String build(XbrlConcept concept, MapItemType map) {
		// Cached front end to the three-argument build. It returns an empty string for null input
		// and the builder's current period ids for default contexts. Otherwise it returns an id
		// cached under the period type, period reference and axis values, rechecked first when
		// dynamic axes are involved.
		if ((map == null) || (concept == null))
			return "";

		if (map.isDefaultContext()) {
			switch (concept.getPeriodType()) {
			case Instant:
				return builder.getCurrentPeriodInstantContextId();
			case Duration:
				return builder.getCurrentPeriodDurationContextId();
			}
		}

		// axisKey is one reusable key object that load overwrites on each call. A fresh key is
		// made only after it is stored in the cache, so a stored key is not reloaded by later
		// calls.
		axisKey.load(concept.getPeriodType(), map.getPeriodRef(), map.getAxisValues());
		String contextId = axisCache.get(axisKey);
		if (contextId != null) {
			Context old = instance.getContext(contextId);
			// A cached context is reused only if every dynamic axis still resolves to the member
			// that context carries. A source axis compares the member now set for its dimension
			// with the member text in the old context; a dynamic occurrence is checked with
			// occMatches.
			if (axisKey.dynamic && (axisKey.axisValues != null)) {
				//need refresh and test
				for (AxisValue axisValue : axisKey.axisValues) {
					if (!StringUtils.isEmpty(axisValue.source)) {
						String dimConcept = axisValue.dimension;
						XbrlConcept dc = ownerInstance.getOwnerDTS().getConcept(dimConcept);
						if (dc == null) {
							contextId = null;
							break;
						}
						
						String memberConcept = getMemberConcept(axisValue.dimension);

						MemberElement member = old.getDimensionValue(dc.getQName());
						if (!StringUtils.equals(memberConcept, (member!=null) ?member.getInnerText():"")) {
							//not compatible
							contextId = null;
							break;
						}
					} else {
						if (!StringUtils.isEmpty(axisValue.occRef)) {
							XmtOcc occ = template.getOcc(axisValue.occRef);
							if ((occ != null) && occ.isDynamic()) {
								if (!occMatches(occ, old)) {
									//not compatible
									contextId = null;
									break;
								}
							}
						}
					}
				}
			}
			
			if (contextId != null) {
				return contextId;
			}
		}
		
		// A cache miss or failed recheck builds a fresh context, with the control argument passed
		// as null.
		contextId = build(concept, map, null);

		//有日期引用的，无法进行通用化处理。
		if ((map!=null)&&(map.getPeriodRef() != null) && map.getPeriodRef().startsWith("$")) {		
		}
		else if (contextId != null) {
			// Storing under an equal key replaces the entry whose context failed the recheck; null
			// ids are not stored.
			axisCache.put(axisKey, contextId);
			axisKey = new AxisKey();
		}
		
		return contextId;
	}

	/**
	 * Tests whether an existing context still fits a dynamic occurrence. A member written in
	 * braces is replaced by the member set for the dimension, or else by the parameter named by
	 * the dynamic name, and must equal the member text in the context. Then, for an occurrence
	 * with template content and a dynamic name, the parameter value must be non-empty and the
	 * content must match the segment, the scenario, or either one for automatic placement.
	 */
	private boolean occMatches(XmtOcc occ, Context old) {
		if (!StringUtils.isEmpty(occ.member) && !StringUtils.isEmpty(occ.dimension)) {
			String memberConcept = occ.member;
			if (memberConcept.startsWith("{")) {
				XbrlConcept dc = ownerInstance.getOwnerDTS().getConcept(occ.dimension);
				if (dc == null) {
					//not compatible
					return false;
				}
				
				memberConcept = getMemberConcept(occ.dimension);
				if (StringUtils.isEmpty(memberConcept)) {
					if (!StringUtils.isEmpty(occ.getDynamicName()))
						memberConcept = getParameterText(occ.getDynamicName());
				}
				
				MemberElement member = old.getDimensionValue(dc.getQName());
				if (!StringUtils.equals(memberConcept, (member!=null) ?member.getInnerText():"")) {
					//not compatible
					return false;
				}
			}
		}
		
		if ((occ.getOwnerElement() != null) && !StringUtils.isEmpty(occ.getDynamicName())) {
			String value = getParameterText(occ.getDynamicName());
			if (StringUtils.isEmpty(value))
				return false;
			
			
			//动态xml内容特殊处理
			//根据上下文元素类型进行特别处理
			switch (occ.contextElement) {
			case Segment:
				if (!elementsMatch(value, occ.getOwnerElement(), old.getSegment()))
					return false;
				break;
			case Scenario:
				if (!elementsMatch(value, occ.getOwnerElement(), old.getScenario()))
					return false;
				break;
			default:	//auto
				//枚举所有上下文区域搜索，并进行匹配
				if (!elementsMatch(value, occ.getOwnerElement(), old.getScenario())
						&& !elementsMatch(value, occ.getOwnerElement(), old.getSegment()))
					return false;
				break;
			}
		}
		
		//需要进一步自定义维度和动态段落的匹配
		return true;
	}

	//风险点，并不能完全确定相等性。如果发生错误需要改进算法
	private boolean elementsMatch(String src, XdmElement ele, XdmElement compareTo) {
		//默认的简化判断
		if ((ele == null) || (compareTo == null))
			return false;
		
		// Walks the template element's child elements and requires a same-named child in the
		// target for each. A child whose trimmed text is exactly one brace placeholder must hold
		// src in the target, a child with a brace elsewhere is compared recursively, and other
		// children only need to exist.
		XdmNode node = ele.getFirstChild();
		while (node != null) {
			if (node.isElement()) {
				XdmElement other = compareTo.element(node.getNodeName());
				if (other == null) {
					return false;	//未找到
				}
				
				String text = node.getInnerText();
				text = (text != null) ? text.trim() : "";
				if (text.startsWith("{") && text.endsWith("}")) {
					//动态参数替换
					if (!StringUtils.equals(other.getInnerText(), src)) {
						return false;
					}
				}
				else if (text.contains("{")) {
					if (!elementsMatch(src, (XdmElement)node, other)) {
						return false;
					}
				}
				else {
					//ignore					
				}
			}
			
			node = node.getNextSibling();
		}
		
		return true;
	}

	/**
	 * A missing parameter gives empty text, never null, which callers then compare or insert
	 * directly.
	 */
	private String getParameterText(String key) {
		Object value = builder.getParameterValue(key);
		return (value == null) ? "" : value.toString();
	}

	/**
	 * Checks the fact's period against the item. Without a period reference, it must equal the
	 * report dates; with a named template period, it must equal that period's resolved dates. An
	 * unknown reference only prints a warning and counts as a match.
	 */
	private boolean factMatches(Fact fact, MapItemType mapItem) {
		Context c = fact.getContext();
		Pair<String, String> dates = c.getPeriodDuration();
		XbrlConcept concept = fact.getConcept();
		
		if (StringUtils.isEmpty(mapItem.getPeriodRef())) {
			switch (concept.getPeriodType()) {
			case Instant:
				if (!StringUtils.equals(dates.getValue(), getReportEndDate())) {
					return false;
				}
				break;
			case Duration:
				if (!StringUtils.equals(dates.getKey(), getReportStartDate())) {
					return false;
				}
				if (!StringUtils.equals(dates.getValue(), getReportEndDate())) {
					return false;
				}
				break;
			}
		}
		else {
			XmtPeriod replacePeriod = report.getTemplate().getPeriod(mapItem.getPeriodRef());
			if (replacePeriod != null) {
				switch (concept.getPeriodType()) {
				case Instant: {
					String text = replacePeriod.instant;
					if (StringUtils.isEmpty(text))
						text = replacePeriod.endDate;
					String temp = resolveDate(text);
					if (!StringUtils.equals(dates.getValue(), temp)) {
						return false;
					}
				}
					break;
				case Duration: {
					String temp = resolveDate( replacePeriod.startDate);
					if (!StringUtils.equals(dates.getKey(), temp)) {
						return false;
					}
					String text = resolveDate(replacePeriod.endDate);
					if (!StringUtils.equals(dates.getValue(), text)) {
						return false;
					}
				}
					break;
				}
			} else {
				System.err.println("periodRef missing: "
						+ mapItem.getPeriodRef());
			}
		}
		
		return true;
	}
	
	/**
	 * Decides whether a fact fits a mapped item. Returns null when the period differs, the fact's
	 * dimension count differs from the axis count, or any fixed axis disagrees with the fact's
	 * member. On success it returns the fact's value for the dynamic axis (a QName for an explicit
	 * dimension, text for a typed one), and null when no axis is dyanmicAxis.
	 */
	public Object isDynamicMatch(MapItemType mapItem, Fact fact,
			XbrlConcept dyanmicAxis) {
		
		//入口方法保证了除动态元素外没有其他维度定义（这个结论需要待测试确认）
		//因此只要维度数量相等就可以
		//unit的判断可以在数据构造中进行

		if ((mapItem==null) || (mapItem.getAxisValues()==null))
			return null;
		
		//先进行时期比较，同样采用逆向思路
		if (!factMatches(fact, mapItem))
			return null;
		
		Context c = fact.getContext();
		Map<QName, MemberElement[]> d = c.getDimensionContents();
		List<AxisValue> axisValues = mapItem.getAxisValues();
		// Comparing counts first rejects facts that carry dimensions the item does not list, since
		// the loop below checks only the item's own axes.
		if (axisValues.size() != d.size())
			return null;

		Object dyanmicValue = null;
		
		for (AxisValue axis : axisValues) {
			if (!StringUtils.isEmpty(axis.dimension) && !StringUtils.isEmpty(axis.member)) {
				XbrlConcept dimConcept = taxonomy.getConcept(axis.dimension);
				if (dimConcept == null)
					return null;
				
				if (dimConcept.isExplicitDimension()) {
					QName dimMember = c.getExplicitDimensionValue(dimConcept.getQName());
					XbrlConcept memberConcept = taxonomy.getConcept(axis.member);
					if ((dimMember == null) || (memberConcept == null)
							|| !dimMember.equals(memberConcept.getQName()))
						return null;
				}
				else {
					TypedMember dimMember = c.getTypedDimensionValue(dimConcept.getQName());
					if ((dimMember == null) || !StringUtils.equals(dimMember.getInnerText(), axis.member))
						return null;
				}
			}
			else if (!StringUtils.isEmpty(axis.occRef)) {
				XmtOcc occ = report.getTemplate().getOcc(axis.occRef);
				XbrlConcept dimConcept = taxonomy.getConcept(occ.dimension);
				if (dimConcept == null)
					return null;
				
				if (dimConcept.isExplicitDimension()) {
					QName dimMember = c.getExplicitDimensionValue(dimConcept.getQName());
					XbrlConcept memberConcept = taxonomy.getConcept(occ.member);
					if ((dimMember == null) || (memberConcept == null)
							|| !dimMember.equals(memberConcept.getQName()))
						return null;
				}
				else {
					TypedMember dimMember = c.getTypedDimensionValue(dimConcept.getQName());
					if ((dimMember == null) || !StringUtils.equals(dimMember.getInnerText(), occ.member))
						return null;
				}
			}
			else if (!StringUtils.isEmpty(axis.source)) {
				IMapInfo mapInfo = mapping.getMapping(axis.source);
				if ((mapInfo != null) && (mapInfo instanceof MapDimension)) {
					if (mapInfo instanceof MapDimension) {	//动态类型
						MapDimension md = (MapDimension)mapInfo;
						XbrlConcept dimConcept = taxonomy.getConcept(md.getConcept());
						if (dimConcept == null)
							return null;
						
						// dyanmicAxis is compared by reference, so it must be the same concept
						// object the taxonomy returns.
						if (dyanmicAxis == dimConcept) {
							//简单提取该维度的值作为动态部分的内容
							if (dimConcept.isExplicitDimension()) {
								dyanmicValue = c.getExplicitDimensionValue(dimConcept.getQName());
							}
							else {
								TypedMember dimMember = c.getTypedDimensionValue(dimConcept.getQName());
								if ((dimMember == null))
									return null;
								else
									dyanmicValue = dimMember.getInnerText();
							}
						}
						else {
							//获取目标上下文的成员对象
							//判断是否与当前map的成员一致，如果是则继续下一个，否则返回不匹配
							String memberConcept = getMemberConcept(md);

							if (dimConcept.isExplicitDimension()) {
								QName dimMember = c.getExplicitDimensionValue(dimConcept.getQName());
								// The fact's explicit member is compared, as a prefixed name, with
								// the member text stored for the mapping.
								if (!StringUtils.equals(c.prefixedName(dimMember), memberConcept))
									return null;
							}
							else {
								TypedMember dimMember = c.getTypedDimensionValue(dimConcept.getQName());
								if (dimMember == null)
									return null;
								else {
									if (!StringUtils.equals(dimMember.getInnerText(), memberConcept))
										return null;
								}
							}
						}
					}
				}
				else {
					return null;
				}
			}
			else {
				return null;
			}
		}
		
		return dyanmicValue;
	}
	
    /**
     * Context ids already built by the two-argument build, keyed by period type, period reference
     * and axis values.
     */
    private Map<AxisKey, String> axisCache = new HashMap<AxisKey, String>();
    
	/**
	 * Turns the text of a referenced cell into an end date and, for known period words, stores the
	 * matching start date in outerControl. A name of the form cell@method also applies a date
	 * calculation to the result. Returns null when the builder is not an XbrlInstanceBuilder or
	 * the cell has no text.
	 */
	private String resolveCellDate(String name, DateRefControl outerControl) {
		XbrlInstanceBuilder xb = (builder instanceof XbrlInstanceBuilder) ? (XbrlInstanceBuilder)builder : null;
		if (xb==null)
			return null;
		
		String method = "";
		int p = name.indexOf("@");
		if (p == -1) {
			method = "";
		} else {
			method = name.substring(p + 1).trim();
			name = name.substring(0, p).trim();
		}

		DateRefControl dbc = outerControl;
		String text = xb.getCellRefValue(name, dbc);
		if (!StringUtils.isEmpty(text)) {
			StringBuilder sb = new StringBuilder(text);
			// Period words are checked only when the text has four leading digits. Order matters,
			// because the plain 年度 test would also match text containing 半年度, so the specific
			// words come first. For example, year yyyy with 第三季度 sets the start to yyyy-07-01 and
			// returns yyyy-09-30.
			text = leadingDigits(text, 4);
			if (text.length() == 4) {
				if (sb.toString().contains("半年度")) {
					dbc.setStartDate(text + "-01-01");
					text = text + "-06-30";
					text = calculateDate(text, method);
					return text;
				} else if (sb.toString().contains("前三季度")) {
					dbc.setStartDate(text + "-01-01");
					text = text + "-09-30";
					text = calculateDate(text, method);
					return text;
				} else if (sb.toString().contains("第三季度")) {
					dbc.setStartDate(text + "-07-01");
					text = text + "-09-30";
					text = calculateDate(text, method);
					return text;
				} else if (sb.toString().contains("第四季度")) {
					dbc.setStartDate(text + "-10-01");
					text = text + "-12-31";
					text = calculateDate(text, method);
					return text;
				} else if (sb.toString().contains("第二季度")) {
					dbc.setStartDate(text + "-04-01");
					text = text + "-06-30";
					text = calculateDate(text, method);
					return text;
				} else if (sb.toString().contains("第一季度")) {
					dbc.setStartDate(text + "-01-01");
					text = text + "-03-31";
					text = calculateDate(text, method);
					return text;
				} else if (sb.toString().contains("年度")) {
					dbc.setStartDate(text + "-01-01");
					text = text + "-12-31";
					text = calculateDate(text, method);
					return text;
				}
			}

			// Otherwise, text holding exactly four digits (full-width ones are counted and
			// converted in place) is read as a year, and a year above 1900 gives December 31 of
			// that year. keepDigits strips sb to its digits before the check, so for a year of
			// 1900 or less the parsing below sees only those digits.
			if (countDigits(sb) == 4) {
				String year = keepDigits(sb);
				if (Int32.parse(year, -1) > 1900) {
					text = year + "-12-31";
					text = calculateDate(text, method);
					return text;
				}
			}

			text = sb.toString();

			// Remaining text goes through DataFixer.tryDateValue. When that yields nothing valid,
			// checkPeriodDate receives the control and the text, and the possibly empty parsed
			// value still passes to calculateDate.
			String temp = DataFixer.tryDateValue(text, true);
			if (StringUtils.isEmpty(temp)
					|| !DataFixer.isValiateDate(temp)) {
				if (dbc != null) {
					xb.checkPeriodDate(dbc, text);
				}
			}

			text = calculateDate(temp, method);
			return text;
		}
		return null;
	}

	/**
	 * Full-width digits sit at the same positions as their ASCII counterparts, so an index found
	 * in one string picks the digit from the other.
	 */
	private static String fullWidthDigits = "０１２３４５６７８９";	
	private static String asciiDigits = "0123456789";

	/**
	 * Reduces sb in place to its digits, converting full-width ones and deleting everything else.
	 * The scan runs backwards so deletions do not disturb positions still to visit; the same
	 * content is returned as a string.
	 */
	private String keepDigits(StringBuilder sb) {
		if (sb == null)
			return "";

		int i = 0;
		if (sb.length() > 0) {
			for (int j = sb.length() - 1; j > -1; j--) {
				char c = sb.charAt(j);

				if (((c < '0') || (c > '9'))) {
					int pos = fullWidthDigits.indexOf(c);
					if (pos != -1) {
						i++;
						sb.setCharAt(j, asciiDigits.charAt(pos));
					} else
						sb.deleteCharAt(j);
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Applies a named date-span calculation by treating date as a report end date. With no method,
	 * date is returned unchanged; any failure is logged and also returns date unchanged.
	 */
	private String calculateDate(String date, String method) {
		if (!StringUtils.isEmpty(method)) {
			try {
				XPathDateSpan tm = XPathDateSpan.valueOf(method.trim());
				XmtContexts contexts = new XmtContexts(null);
				contexts.reportEndDate = date;
				XmtPeriodDate td = new XmtPeriodDate(contexts);
				td.calcMethod = tm;
				contexts.calculateDate(td);
				return td.getValue();
			} catch (Exception e) {
				logger.error("错误的计算方法：" + method, e);
				return date;
			}
		} else {
			return date;
		}
	}

	/**
	 * Counts ASCII and full-width digits and, as a side effect, converts full-width ones to ASCII
	 * in sb, which keepDigits and later code then see.
	 */
	private int countDigits(StringBuilder sb) {
		int i = 0;
		if ((sb != null) && (sb.length() > 0)) {
			for (int j = 0; j < sb.length(); j++) {
				char c = sb.charAt(j);
				if ((c >= '0') && (c <= '9')) {
					i++;
				} else {
					int pos = fullWidthDigits.indexOf(c);
					if (pos != -1) {
						i++;
						sb.setCharAt(j, asciiDigits.charAt(pos));
					}
				}
			}
		}

		return i;
	}

	
	/**
	 * Collects up to count ASCII digits in order and skips every other character. For text with
	 * fewer digits it returns all of them, so callers test the length.
	 */
	private String leadingDigits(String text, int count) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		if ((text != null) && (text.length() > 0)) {
			for (int j = 0; j < text.length(); j++) {
				char c = text.charAt(j);

				if (((c >= '0') && (c <= '9'))) {
					i++;
					sb.append(c);
					if (i == count)
						break;
				} else if (asciiDigits.indexOf(c) != -1) {
					i++;
					sb.append(c);
					if (i == count)
						break;
				}
			}
		}

		return sb.toString();
	}
	
	/**
	 * Hash key for contexts. The hash is taken once from computeHashCode when the key is made, and
	 * equality uses XdtEqual2, so a context changed after keying keeps its old hash. A key always
	 * equals one wrapping the same context object, without comparison.
	 */
	class ContextKey {
		private Context context;
		public ContextKey(Context ctx) {
			context = ctx;
			hash = ctx.computeHashCode();
		}

		private int hash;
		
		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			ContextKey another = (obj instanceof ContextKey) ? (ContextKey)obj : null;
			if (another == null)
				return false;
			
			if (another.context == context)
				return true;

			return context.XdtEqual2(another.context);
		}
	}


	
	/**
	 * Cache key for the mapped build. Two keys are equal when their period types and references
	 * agree and both hold the same axis values in any order; an empty list and null are treated
	 * alike.
	 */
	private class AxisKey {
		PeriodType periodType;
		String periodRef;
		List<AxisValue> axisValues;
		boolean dynamic;
		
		/**
		 * Stores an empty reference or axis list as null so it compares equal to a missing one.
		 * dynamic is set when an axis has a source or names a dynamic template occurrence, and the
		 * template is consulted only when hasDynamicOcc is set.
		 */
		void load(PeriodType pPeriodType, String pPeriodRef, List<AxisValue> pAxisValues) {
			this.periodType = pPeriodType;
			this.periodRef = StringUtils.isEmpty(pPeriodRef) ? null : pPeriodRef;
			this.axisValues = (pAxisValues == null) ? null : ((pAxisValues.size() == 0) ?null :pAxisValues);
			
			// Clearing the cached hash makes hashCode recompute it for the new contents.
			cachedHash = 0;
			
			if (axisValues != null) {
				for (AxisValue v : axisValues) {
					if (!StringUtils.isEmpty(v.source)) {
						dynamic = true;
						break;
					}
					else if (hasDynamicOcc &&!StringUtils.isEmpty(v.occRef)) {
						XmtOcc occ = template.getOcc(v.occRef);
						if ((occ != null) && occ.isDynamic()) {
							dynamic = true;
							break;
						}
					}
				}
			}
		}
		
		/**
		 * Readable label: occurrence references equal to 母公司 come first, then all other occurrence
		 * references in parentheses, then @ and the period reference. It plays no part in
		 * equality.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			
			//单独处理母公司属性
			boolean nonPCompany = false;
			if (axisValues != null) {
				for (AxisValue v : axisValues) {
					if ("母公司".equals(v.occRef)) {
						sb.append(v.occRef);
					}
					else
						nonPCompany = true;
				}
			}
			
			if (nonPCompany) {
				sb.append("(");
				if (axisValues != null) {
					for (AxisValue v : axisValues) {
						if (!"母公司".equals(v.occRef)) {
							sb.append(v.occRef);
						}
					}
				}
				sb.append(")");
			}
			
			if (!StringUtils.isEmpty(periodRef)) {
				sb.append("@").append(periodRef);
			}
			
			return sb.toString();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof AxisKey))
				return false;
			AxisKey other = (AxisKey) obj;
			if (periodType != other.periodType)
				return false;
			if (!StringUtils.equals(periodRef, other.periodRef))
				return false;
			if ((axisValues == null) && (other.axisValues == null))
				return true;
			if ((axisValues == null) || (other.axisValues == null))
				return false;
			if (axisValues.size() != other.axisValues.size())
				return false;

			for (AxisValue v1 : axisValues) {
				boolean found = false;
				for (AxisValue v2 : other.axisValues) {
					if (v1.equals(v2)) {
						found = true;
						break;
					}
				}
				if (!found)
					return false;
			}
			return true;
		}

		
		private int cachedHash;
		/**
		 * Combines the period type, reference and axis hashes by addition, so the result does not
		 * depend on axis order, in line with equals. A computed value of zero is recomputed on
		 * every call.
		 */
		@Override
		public int hashCode() {
			if (cachedHash == 0) {
				cachedHash = periodType.hashCode() * 100001;
				if (!StringUtils.isEmpty(periodRef)) {
					cachedHash += periodRef.hashCode();
				}
				if ((axisValues != null) && (axisValues.size() > 0)) {
					for (AxisValue v : axisValues) {
						cachedHash += v.hashCode();
					}
				}
			}
			return cachedHash;
		}
	}
	/**
	 * Shared, mutable key that the mapped build reuses for lookups until it is stored in
	 * axisCache.
	 */
	AxisKey axisKey = new AxisKey();
}
