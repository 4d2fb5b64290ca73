/*
 * Evaluates XQuery formulas over an XBRL instance for a Word template. Their variables are
 * resolved from the template's content controls, mapped facts, report parameters and template
 * variables. executeFormula builds one shared query session on first use and compiles the
 * expression with a VariableScope that declares each resolvable unqualified variable. It then
 * binds the values resolveVariable produces and evaluates against the instance. For a mapping
 * entry with chart data, evaluateMapping walks the mapping path from its top ancestor down to that
 * entry, through sections, tuples and items, and collects matching facts whose contexts come from
 * the ContextBuilder.
 */
package org.dalvibex.word.tagging.formula;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.Context;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.HandlerContext;
import net.gbicc.xbrl.core.LogWatch;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlDocument;
import net.gbicc.xbrl.core.XbrlEnviroment;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlUrlResolver;
import net.gbicc.xbrl.core.extensions.XQueryExtensions;
import net.gbicc.xbrl.core.formula.XQuerySessionExtensions;
import net.gbicc.xbrl.core.xff.XffFunctionPlugger;
import net.gbicc.xbrl.core.xfi.XfiFunctionPlugger;
import net.gbicc.xbrl.core.xfi.extension.XfixFunctionPlugger;
import net.gbicc.xbrl.core.xfi.nfi.NfiFunctionPlugger;
import net.gbicc.xbrl.core.xfi.supplement.XfisFunctionPlugger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.report.ContextBuilder;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.MapType;

import system.data.gc.Result;
import system.qizx.api.CompilationException;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Expression;
import system.qizx.api.IVariableScope;
import system.qizx.api.ItemSequence;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.api.util.DefaultModuleResolver;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNamespaceManager;
import system.qizx.xquery.BasicStaticContext;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.XQValue;
import system.qizx.xquery.dt.SingleDecimal;
import system.qizx.xquery.dt.SingleString;
import system.qizx.xquery.ext.SqlConnection;
import system.qizx.xquery.op.GlobalVariable;
import system.xml.NameTable;
import system.xml.XmlNameTable;
import system.xml.XmlUrlResolver;

/**
 * Word模板上下文
 */
public class WordContext {
	/**
	 * Read through getXbrlInstance, which creates an empty instance on first access, but the
	 * fact-collection methods read this field directly.
	 */
	private XbrlInstance xbrlInstance;
	private WordDocument wordDocument;
	private ReportSetting reportSetting;
	private Result result;
	private ContextBuilder contextBuilder;
	/**
	 * Set by initSession after its first run, so later calls skip session setup even if that setup
	 * failed to produce a session.
	 */
	private boolean initialized;

	// --------------------------- xquery session init -------------------------
	private XQuerySessionManager sessionManager;
	/**
	 * One session is shared by every executeFormula call on this object.
	 */
	private XQuerySession session;
	private HandlerContext handlerContext;

	/**
	 * 获取相关上下文构造器。
	 * 
	 * @return
	 */
	public ContextBuilder getContextBuilder() {
		return contextBuilder;
	}

	/**
	 * 设置相关上下文构造器。
	 * 
	 * @param contextBuilder
	 */
	public void setContextBuilder(ContextBuilder contextBuilder) {
		this.contextBuilder = contextBuilder;
	}

	/**
	 * @return the result
	 */
	public Result getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(Result result) {
		this.result = result;
	}

	// --------------------------- variable cache ----------------------------
	private Map<QName, ItemSequence> sequenceCache = new HashMap<QName, ItemSequence>();

	// --------------------------- mapping cache --------------------------
	private org.dalvibex.word.template.mapping.DocumentMapping mapping;

	/**
	 * @return the reportSetting
	 */
	public ReportSetting getReportSetting() {
		return reportSetting;
	}

	/**
	 * Comes from the current Word document, so it is null until setWordDocument has been called.
	 */
	DocumentMapping getMapping() {
		if (wordDocument != null) {
			return wordDocument.getMapping();
		}

		return null;
	}

	/**
	 * @param reportSetting the reportSetting to set
	 */
	public void setReportSetting(ReportSetting reportSetting) {
		this.reportSetting = reportSetting;
	}

	/**
	 * @return the wordDocument
	 */
	public WordDocument getWordDocument() {
		return wordDocument;
	}

	/**
	 * @param wordDocument the wordDocument to set
	 */
	public void setWordDocument(WordDocument wordDocument) {
		this.wordDocument = wordDocument;
	}

	/**
	 * @return the xbrlInstance
	 */
	public XbrlInstance getXbrlInstance() {
		if (xbrlInstance == null) {
			XbrlDocument doc = new XbrlDocument("http://www.sample.com/sample.xbrl", new NameTable());

			xbrlInstance = doc.createXbrlInstance();
			doc.appendChild(xbrlInstance);

		}
		return xbrlInstance;
	}

	/**
	 * @param xbrlInstance the xbrlInstance to set
	 */
	public void setXbrlInstance(XbrlInstance xbrlInstance) {
		this.xbrlInstance = xbrlInstance;
	}

	/**
	 * Function pluggers are registered only when the session context is a BasicStaticContext;
	 * other contexts get a session with no extra functions.
	 */
	XQuerySession createSession() {
		XQuerySession session = sessionManager.createSession();
		BasicStaticContext staticContext = session
				.getContext() instanceof BasicStaticContext ? (BasicStaticContext) session
						.getContext() : null;
		if (staticContext != null)
			registerFunctionPluggers(staticContext);

		return session;
	}

	/**
	 * Adds the extension function libraries to the predefined module, then tries to add the SQL
	 * hook. A failure of the SQL hook is only printed, and the libraries already registered stay
	 * in place.
	 */
	private void registerFunctionPluggers(BasicStaticContext staticContext) {
		staticContext.getPredefinedModule().registerFunctionPlugger(
				XfiFunctionPlugger.Plugger);
		staticContext.getPredefinedModule().registerFunctionPlugger(
				XffFunctionPlugger.Plugger);
		staticContext.getPredefinedModule().registerFunctionPlugger(
				XfixFunctionPlugger.Plugger);
		staticContext.getPredefinedModule().registerFunctionPlugger(
				NfiFunctionPlugger.Plugger);
		staticContext.getPredefinedModule().registerFunctionPlugger(
				XfisFunctionPlugger.Plugger);
		
		// 数据库支持,sql
		try {
			SqlConnection.plugHook(staticContext.getPredefinedModule());
		} catch (EvaluationException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs once per object: the manager is created with a module resolver rooted at the current
	 * directory and the handler context's XML resolver, and the session then gets the instance's
	 * DTS.
	 */
	private void initSession() {
		if (initialized) {
			return;
		}

		if (sessionManager == null) {
			try {
				// new File(".") resolves against the process working directory, so relative module
				// imports depend on where the program was started.
				URL baseUrl = new File(".").toURL();
				UrlModuleResolver rr = new UrlModuleResolver(baseUrl,
						getHandlerContext().getXmlResolver());
				sessionManager = new XQuerySessionManager(rr, -1);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		if (session == null) {
			session = createSession();
			if (getXbrlInstance() != null) {
				XQuerySessionExtensions.setDTS(session, getXbrlInstance()
						.getOwnerDTS());
			}

		}

		initialized = true;
	}

	/**
	 * Created on first use, copying the XML resolver from the instance DTS's own handler context
	 * so module and document URLs resolve the same way.
	 */
	HandlerContext getHandlerContext() {
		if (handlerContext == null) {
			handlerContext = new HandlerContext();
			if (getXbrlInstance() != null) {
				HandlerContext handler = getXbrlInstance().getOwnerDTS()
						.getHandlerContext();
				handlerContext.setXmlResolver(handler.getXmlResolver());
			}
		}

		return handlerContext;
	}

	/**
	 * Returns null when no session exists or when compilation or evaluation fails. Errors are
	 * logged with the expression text instead of being thrown.
	 */
	public ItemSequence executeFormula(String xpathExpr) {
		initSession();
		if (session == null) {
			logger.error("xquery session is null.");
			return null;
		}

		try {

			// Clearing the cache keeps values resolved for a previous formula from leaking into
			// this one.
			sequenceCache.clear();

			// The scope is built on the instance, so prefixes declared there resolve during
			// compilation, and lookupVariable declares the template-side variables.
			VariableScope scope = new VariableScope(getXbrlInstance());

			Expression expr = session.compileExpression(xpathExpr, scope);
			Iterable<QName> itrVars = XQueryExtensions.GetVariables(expr);
			// Binding has to happen after compilation, because the variable names come from the
			// compiled expression.
			bindVariables(expr, itrVars);
			// Makes the instance the context item, so a path without a leading variable is
			// evaluated from the instance.
			expr.setCurrentItem(getXbrlInstance());
			return expr.evaluate();
		} catch (CompilationException e) {
			logger.error("complile:" + xpathExpr, e);
		} catch (EvaluationException e) {
			logger.error("evaluation:" + xpathExpr, e);
		}
		return null;
	}

	/**
	 * The control's own text wins. Only when it is empty does a Formula key starting with "xpath:"
	 * get evaluated, and then the first item's string is returned. For example "xpath:sum($a)"
	 * runs "sum($a)". Returns null when there is no control, or when the text is empty and no
	 * formula value is available.
	 */
	public String getControlValue(IMapInfo info) {
		IWordControl cc = wordDocument
				.getContentControlFromName(info.getName());
		if (cc != null) {
			String innerText = cc.getInnerText();
			if (StringUtils.isEmpty(innerText)) {
				String formula = ((MapInfo) info)
						.getKeyCode(KeyActionType.Formula);
				if (!StringUtils.isEmpty(formula)) {
					if (formula.startsWith("xpath:")) {
						formula = formula.substring("xpath:".length());
						ItemSequence rs = executeFormula(formula);
						if (rs != null) {
							try {
								rs.moveTo(0);
								if (rs.moveToNextItem()) {
									return rs.getString();
								}
							} catch (Exception e) {
								logger.error("get text value", e);
							}
						}
					}
				}
			}
			if (!StringUtils.isEmpty(innerText)) {
				return innerText;
			}
		}
		return null;
	}

	void bindVariables(Expression expr, Iterable<QName> itrVars)
			throws CompilationException {
		// With formula support off, nothing is bound and evaluation proceeds with the expression's
		// variables unbound.
		if (!XbrlEnviroment.SupportFormula) {
			return;
		}
		if (itrVars == null) {
			return;
		}

		for (QName varName : itrVars) {

			ItemSequence val = resolveVariable(varName);
			if (val != null) {
				expr.bindVariable(varName, val);
			} else {
				// A variable with no resolvable value is bound to the empty sequence, so the
				// expression still evaluates instead of failing on a missing binding.
				expr.bindVariable(varName, XQValue.empty);
			}
		}
	}

	/**
	 * 动态获取变量值。
	 * 
	 * @param varName
	 * @return
	 */
	final ItemSequence resolveVariable(QName varName) {
		// A cached sequence is rewound to position 0 so each reader starts from the first item.
		ItemSequence seq = sequenceCache.get(varName);
		if (seq != null) {
			try {
				seq.moveTo(0);
			} catch (EvaluationException e1) {
				e1.printStackTrace();
			}
			return seq;
		}

		ResultSequence result = new ResultSequence();

		DocumentMapping mapping = getMapping();
		String localName = varName.getLocalPart();
		// Only names without a namespace are looked up in the mapping, report parameters and
		// template variables. A qualified name falls through to the empty result.
		boolean trivial = (varName.getNamespaceURI().length() == 0);

		if (mapping != null && trivial) {
			IMapInfo map = mapping.getMapping(localName);

			if (map != null) {
				List<IWordControl> ccList = wordDocument
						.getContentControlsFromName(map.getName());
				// Every content control with the mapped name contributes its text, so two controls
				// with texts "1" and "2" give a two-item string sequence.
				if (ccList.size() > 0) {
					for (IWordControl content : ccList) {
						String value = content.getInnerText();
						result.addItem(new SingleString(value));
					}
				}

				try {
					MapInfo lmap = (MapInfo) map;

					String formula = lmap
							.getKeyCode(KeyActionType.ChartData);
					// A non-empty ChartData key replaces the control texts with the facts that
					// evaluateMapping collects, and that fact sequence is cached instead.
					if (!StringUtils.isEmpty(formula)) {
						ItemSequence chartData = evaluateMapping(lmap);
						if (chartData != null) {
							sequenceCache.put(varName, chartData);

							return chartData;
						}
					}

					result.reset();
				} catch (EvaluationException e) {

				}

				sequenceCache.put(varName, result);
			}
		}

		// A report parameter, then a template variable, of the same name is returned in preference
		// to the mapping texts gathered above. The first non-null value wins.
		if (reportSetting != null && trivial) {
			ItemSequence value = getParameterSequence(localName);

			if (value != null) {
				return value;
			}
		}

		if (this.result != null && trivial) {
			ItemSequence seqvar = getVariableSequence(localName);
			if (seqvar != null) {
				return seqvar;
			}
		}

		// If nothing matched, this is an empty sequence.
		return result;
	}

	/**
	 * Builds the path from the top mapping ancestor down to lmap and walks it through the
	 * instance. Only facts reached at lmap itself are returned.
	 */
	ItemSequence evaluateMapping(MapInfo lmap) {
		mapping = lmap.getOwnerDocument();

		List<IMapInfo> listPath = new ArrayList<IMapInfo>();
		listPath.add(lmap);

		// 计算父节点路径
		IMapInfo parent = lmap.getParent();
		// The owner document ends the walk and is left out. For entry C under B under A under the
		// document, the list becomes [C, B, A] and is reversed to [A, B, C].
		while (parent != null && parent != lmap.getOwnerDocument()) {
			listPath.add(parent);
			parent = parent.getParent();
		}

		Collections.reverse(listPath);

		IMapInfo map = listPath.get(0);

		List<Fact> listFacts = new ArrayList<Fact>();
		collectMappedFacts(map, listPath, xbrlInstance, listFacts);

		ResultSequence result = new ResultSequence();
		for (Fact fact : listFacts) {
			result.addItem(fact);
		}
		return result;

	}

	/**
	 * Dispatches on the type of the current path node. Sections and tuples narrow the current
	 * element before moving to the next path node, and items add a fact only when they are the
	 * last node in the path.
	 */
	private void collectMappedFacts(IMapInfo map, List<IMapInfo> listPath,
			XdmElement current, List<Fact> listFacts) {
		// True only when this node is the path's target, the last entry built by evaluateMapping.
		boolean find = (listPath.get(listPath.size() - 1) == map);

		switch (map.getMapType()) {
			case Tuple:
				MapTuple tuple = (MapTuple) ((map instanceof MapTuple) ? map
						: null);
				// 元组
				if (tuple != null) {
					try {
						collectTupleFacts(tuple, listPath, current, listFacts);
					} catch (DataModelException e) {
						e.printStackTrace();
					}
				}
				break;
			case Section:
				MapSection section = (MapSection) ((map instanceof MapSection)
						? map
						: null);
				collectSectionFacts(section, listPath, current, listFacts);
				break;
			case Item:
			case Multiple:
			case Measure:
				// 单项
				MapItemType item = (MapItemType) ((map instanceof MapItemType)
						? map
						: null);
				if (item != null) {
					Fact fact = findFactForItem(item, listPath, current,
							listFacts);
					if (fact != null) {
						// The contains check keeps a fact reached along more than one route from
						// being added twice.
						if (find && !listFacts.contains(fact)) {
							listFacts.add(fact);
						}
					}
				}
				break;
			default:
				// Nodes of any other type add nothing; the walk moves to the next path node with
				// the same current element. The target itself stops here.
				if (!find) {
					// 向子节点搜索
					int nextIndex = listPath.indexOf(map) + 1;
					map = listPath.get(nextIndex);
					collectMappedFacts(map, listPath, current, listFacts);
				}
				break;
		}
	}

	/**
	 * Returns the facts named name whose context is XDT-equal to context and whose parent is
	 * either the instance root or an element named after the item's parent tuple concept. Returns
	 * null instead of an empty list when none qualify.
	 */
	private List<Fact> findExistingFacts(QName name, Context context,
			MapItemType map) {
		if (context == null) {
			return null;
		}

		// The parent tuple concept comes from the parent concept, else the row group tuple, else
		// the column group tuple.
		String strPConcept = StringUtils.isEmpty(map.getParentConcept())
				? map.getRowGroupTuple()
				: map.getParentConcept();
		if (StringUtils.isEmpty(strPConcept))
			strPConcept = map.getColGroupTuple();
		QName pConcept = null;

		if (!StringUtils.isEmpty(strPConcept)) {
			XbrlConcept concept = xbrlInstance.getOwnerDTS().getConcept(
					strPConcept);
			if (concept != null)
				pConcept = concept.getQName();
		}

		List<Fact> found = null;
		List<Fact> facts = null;
		Map<QName, List<Fact>> factsByName = getFactsByName();
		if ((facts = factsByName.get(name)) != null && facts != null
				&& facts.size() > 0) {
			for (Fact fact : facts) {
				XdmElement parent = fact.getParent();
				Context cx = fact.getContext();
				try {
					// 事实须位于实例根下或指定的父元组下
					if (parent != null
							&& (parent.equals(getXbrlInstance())
									|| pConcept != null && pConcept.equals(parent.getNodeName()))
							&& fact.getContext() != null && cx.XdtEqual2(context)
							&& (!StringUtils.isEmpty(map.getSelectOptions())
									|| !fact.isNil() || fact.getTag() != null)) {
						if (found == null) {
							found = new ArrayList<Fact>();
						}
						found.add(fact);
					}
				} catch (RuntimeException e) {
					logger.error(String.format(
							"WordBuilder.getExistsFacts.checkCtx : %1$s XdtEqual2 失败",
							context.getId()));
					logger.error(e.getMessage());
				}
			}
		}
		return found;
	}

	/**
	 * Looks the item's concept up across the whole instance, builds the item's context and returns
	 * the matching fact. A single match is returned as is, and several matches are accepted only
	 * for monetary concepts, where the first is taken. Anything else returns null.
	 */
	private Fact findFactForItem(MapItemType map,
			List<IMapInfo> listPath, XdmElement current, List<Fact> listFacts) {
		if (StringUtils.isEmpty(map.getConcept())) {
			return null;
		}

		XbrlConcept concept = xbrlInstance.getOwnerDTS()
				.getConcept(map.getConcept());
		if (concept == null) {
			logger.warn("Concept not found: " + map.getConcept());
			return null; // 没有找到对应的概念
		}

		QName name = concept.getQName();

		Map<QName, List<Fact>> factsmap = getFactsByName();

		List<Fact> facts = factsmap.get(concept.getQName());
		if (facts == null || facts.isEmpty())
			return null;

		String contextId = null;

		ContextBuilder builder = getContextBuilder();
		try {
			// The ContextBuilder returns a context id; an empty id means no context applies and no
			// fact is searched.
			contextId = builder.build(concept, (map instanceof MapItemType
					? map
					: null));
		} catch (RuntimeException e) {
			LogWatch.error(e);
			return null;
		}

		if (StringUtils.isEmpty(contextId)) {
			return null;
		}

		Context ctx = builder.getContext(contextId);

		facts = findExistingFacts(name, ctx, map);
		if (facts == null || facts.size() <= 0)
			return null;

		Fact findFact = null;
		if (facts != null && facts.size() > 0) {
			// 如果集合只有一个事实，则直接使用。
			if (facts.size() == 1) {
				try {
					findFact = facts.get(0);
					return findFact;
				} catch (RuntimeException e) {
					LogWatch.error(e);
					return null;
				}
			}

			if (concept.isMonetaryItem()) {
				findFact = facts.get(0);
				return findFact;
			}
		}
		return null;
	}

	/**
	 * Built on first use from the instance held at that moment and kept for the life of this
	 * object. A later setXbrlInstance does not rebuild it.
	 */
	private Map<QName, List<Fact>> getFactsByName() {
		if (factsByName == null)
			factsByName = this.xbrlInstance.getAllFacts(true);
		return factsByName;
	}

	private Map<QName, List<Fact>> factsByName;

	/**
	 * 映射元组事实。
	 * 
	 * @param tuple
	 * @param listPath
	 * @param current
	 * @param listFacts
	 * @throws DataModelException
	 */
	private void collectTupleFacts(MapTuple tuple,
			List<IMapInfo> listPath, XdmElement current,
			List<Fact> listFacts) throws DataModelException {
		if (tuple == null || mapping == null)
			return;
		if (StringUtils.isEmpty(tuple.getConcept())) {
			return;
		}

		XbrlConcept concept = xbrlInstance.getOwnerDTS()
				.getConcept(tuple.getConcept());

		if (concept == null || !concept.isTuple()) { // 概念不存在或者不是元组
			return;
		}

		QName name = concept.getQName();
		List<Fact> facts = null;
		Map<QName, List<Fact>> factsmap = null;
		if (current == null || current instanceof XbrlInstance) {
			factsmap = getFactsByName();
			facts = factsmap.get(concept.getQName());
		} else if (current instanceof Fact) {
			Fact fact = (Fact) current;
			facts = fact.getFacts(name);
		}

		if (facts == null || facts.isEmpty()) {
			return;
		}

		for (int i = 0; i < facts.size(); i++) {
			Fact fact = facts.get(i);
			if (matchesTuple(fact, tuple, mapping)) {
				int index = listPath.indexOf(tuple);
				if (index != (listPath.size() - 1)) {
					IMapInfo info = listPath.get(index + 1);
					// An item directly below the tuple is resolved against the tuple's children
					// through collectItemFacts. Any other node type goes back through
					// collectMappedFacts.
					if (info instanceof MapItemType) {
						collectItemFacts((MapItemType) info, listPath, fact,
								listFacts);
					} else {
						collectMappedFacts(info, listPath, fact, listFacts);
					}
				}
			}
		}
	}

	/**
	 * Decides whether a tuple fact is the instance this mapping tuple describes. The tests are
	 * tried in order: a tag comparison in a special section, a catalog concept value, then any
	 * child item that finds exactly one fact in its built context.
	 */
	private boolean matchesTuple(Fact fact, MapTuple tuple,
			DocumentMapping mapping) {
		if (fact == null || tuple == null) {
			return false;
		}

		IMapInfo parent = tuple.parent;
		while (parent != null && parent.getMapType() != MapType.Section) {
			parent = parent.getParent();
		}

		if (parent != null) {
			// When the nearest enclosing section's special value is 1, only the fact's tag is
			// compared with the tuple name; the other tests are not used.
			if (((MapSection) parent).getSpecial() == 1) {// 特殊段落情形
				return StringUtils.equals((String) fact.getTag(), tuple.name);
			}
		}

		List<Fact> facts = fact.getFacts();
		List<IMapInfo> infos = tuple.getChildren();
		List<MapConcept> childs = new ArrayList<MapConcept>();
		for (IMapInfo i : infos) {
			if (i instanceof MapConcept) {
				childs.add((MapConcept) i);
			}
		}

		boolean bResult = false;

		ContextBuilder builder = getContextBuilder();
		if (!StringUtils.isEmpty(tuple.getCatalogConcept())) {
			XbrlConcept co = xbrlInstance.getOwnerDTS().getConcept(
					tuple.getCatalogConcept());
			List<Fact> listFacts = new ArrayList<Fact>();
			for (Fact findTuple : facts) {
				if (co != null && co.equals(findTuple.getConcept())) {
					listFacts.add(findTuple);
				}
			}
			// 如果有分类元素
			if (listFacts.isEmpty()) {// 事实集合为空
				logger.error(String
						.format("WordBuilder.TupleFilter Tuple:%1$s,分类元素%2$s未找到。",
								tuple.getName(), tuple.getCatalogConcept()));
			} else if (listFacts.size() > 1) { // 多于一个元素
				logger.error(String.format(
						"WordBuilder.TupleFilter Tuple:%1$s,分类元素%2$s存在多个值%3$s",
						tuple.getName(), tuple.getCatalogConcept(), listFacts));
			} else if ((listFacts.size() == 1) && StringUtils.equals(
					listFacts.get(0).getInnerText(),
					tuple.getCatalogConceptValue())) {
				return true;
			}

			return false;
		}

		String contextId = null;

		for (MapConcept child : childs) {
			XbrlConcept concept = xbrlInstance.getOwnerDTS().getConcept(
					child.getConcept());
			if (concept == null) {
				logger.error("concept not found: " + child.getConcept());
				continue;
			}

			List<Fact> children = facts;
			MapItemType childMap = (child instanceof MapItemType
					? (MapItemType) child
					: null);

			if (childMap == null) {
				continue;
			}

			QName name = concept.getQName();

			XbrlConcept pConcept = null;
			if (!StringUtils.isEmpty(childMap.getParentConcept())) {
				pConcept = xbrlInstance.getOwnerDTS().getConcept(
						childMap.getParentConcept());
			}

			// When the child item names a parent concept, its facts are taken from the first child
			// tuple of that concept instead of from the tuple's direct children.
			if (pConcept != null) {
				Fact pfact = null;
				for (Fact temp : facts) {
					if (pConcept.equals(temp.getConcept())) {
						pfact = temp;
						break;
					}

				}
				if (pfact != null)
					children = pfact.getFacts();
			}

			contextId = builder.build(concept, childMap);
			if (StringUtils.isEmpty(contextId))
				continue;

			Context ctx = builder.getContext(contextId);

			children = filterFacts(children, name, ctx, childMap);
			// A child item finding exactly one fact is enough to accept the tuple; zero or several
			// facts move on to the next child item.
			bResult = (children != null && children.size() == 1);

			if (bResult) {
				return true;
			}
		}

		return bResult;
	}

	/**
	 * If the section has a concept known to the DTS, the walk continues under each child element
	 * of current with that name. If it has none, the walk continues under current itself.
	 */
	private void collectSectionFacts(MapSection section,
			List<IMapInfo> listPath, XdmElement current, List<Fact> listFacts) {
		List<XdmElement> elements = new ArrayList<XdmElement>();
		elements.add(current);

		String concept = section.getConcept();
		if (!StringUtils.isEmpty(concept)) {
			XbrlConcept xc = xbrlInstance.getOwnerDTS().getConcept(concept);
			if (xc != null) {
				// When the concept exists but current has no such children, the list stays empty
				// and nothing below this section is collected.
				elements.clear();

				List<Node> children = current.elements(xc.getQName());
				if (children != null && children.size() > 0) {
					for (Node child : children) {
						try {
							if (!child.isElement()) {
								continue;
							}

							if (!(child instanceof XdmElement)) {
								continue;
							}

							XdmElement ele = (XdmElement) child;
							elements.add(ele);
						} catch (DataModelException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		int index = listPath.indexOf(section);
		// A section at the end of the path collects nothing itself.
		if (index == (listPath.size() - 1)) {
			return;
		}

		IMapInfo nextMap = listPath.get(index + 1);

		for (XdmElement element : elements) {

			collectMappedFacts(nextMap, listPath, element, listFacts);
		}
	}

	/**
	 * 映射事实。
	 * 
	 * @param map
	 * @param listPath
	 * @param current
	 * @param listFacts
	 * @return
	 */
	private boolean collectItemFacts(MapItemType map,
			List<IMapInfo> listPath, XdmElement current,
			List<Fact> listFacts) {
		XbrlConcept concept = xbrlInstance.getOwnerDTS()
				.getConcept(map.getConcept());
		if (concept == null) {
			logger.warn("Concept not found: " + map.getConcept());
			return false; // 没有找到对应的概念
		}

		List<Fact> nodes = ((Fact) current).getFacts();

		if (nodes == null || nodes.isEmpty()) {
			return false;
		}

		String contextId = null;

		ContextBuilder builder = getContextBuilder();
		try {
			contextId = builder.build(concept, map);
		} catch (RuntimeException e) {
			LogWatch.error(e);
			return false;
		}

		if (StringUtils.isEmpty(contextId)) {
			return false;
		}

		Context ctx = builder.getContext(contextId);

		Fact findFact = null;

		nodes = filterFacts(nodes, concept.getQName(), ctx, map);

		if (nodes != null && nodes.size() > 0) {
			// 如果集合只有一个事实，则直接使用。
			if (nodes.size() == 1) {
				try {
					findFact = nodes.get(0);
					if (map == listPath.get(listPath.size() - 1)) {
						listFacts.add(findFact);
					}
					return true;
				} catch (RuntimeException e) {
					LogWatch.error(e);
					return false;
				}
			}

			// Several matches are accepted only for monetary concepts and only at the target,
			// taking the first. Otherwise the result is false.
			if (concept.isMonetaryItem() && map == listPath.get(listPath.size() - 1)) {
				findFact = nodes.get(0);
				listFacts.add(findFact);
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the facts whose concept name equals name, whose context is XDT-equal to ctx and which
	 * are not nil. Returns null, not an empty list, when none remain.
	 */
	private List<Fact> filterFacts(List<Fact> nodes, QName name, Context ctx,
			IMapInfo map) {

		List<Fact> result = null;
		if (nodes != null && nodes.size() > 0) {
			for (Fact node : nodes) {
				if (node.getConcept() == null || !name.equals(node.getConcept().getQName()))
					continue;

				Context context = node.getContext();
				if ((context == null) || !context.XdtEqual2(ctx))
					continue;
				if (node.isNil())
					continue;

				if (result == null) {
					result = new ArrayList<Fact>();
				}
				result.add(node);
			}
		}
		return result;
	}

	/**
	 * Converts a report parameter into a sequence. A ResultSequence is returned as is, a
	 * BigDecimal becomes one decimal item, and anything else becomes one string via toString, so
	 * Integer 5 becomes "5".
	 */
	ItemSequence getParameterSequence(String localName) {
		Object value = reportSetting.getParameter(localName);

		if (value == null) {
			return null;
		}

		if (value instanceof ResultSequence) {
			return (ResultSequence) value;
		}

		if (value instanceof java.math.BigDecimal) {
			return ResultSequence
					.valueOf(new SingleDecimal((java.math.BigDecimal) value));
		}

		return ResultSequence.valueOf(new SingleString(value.toString()));

	}

	/**
	 * Applies the same conversion as getParameterSequence to a template variable of the Result.
	 * Returns null when there is no Result or the value is null.
	 */
	ItemSequence getVariableSequence(String localName) {
		if (this.result != null) {

			Object value = this.result.getVariableValue(localName);

			if (value == null) {
				return null;
			}

			if (value instanceof ResultSequence) {
				return (ResultSequence) value;
			}

			if (value instanceof java.math.BigDecimal) {
				return ResultSequence.valueOf(
						new SingleDecimal((java.math.BigDecimal) value));
			}

			return ResultSequence.valueOf(new SingleString(value.toString()));
		}

		return null;

	}

	/**
	 * 变量对应的上下文。
	 */
	final class VariableScope extends XdmNamespaceManager
			implements
				IVariableScope {

		private static final long serialVersionUID = 4847549837220618775L;

		public VariableScope(XmlNameTable nt) {
			super(nt);
		}

		public VariableScope(Node doc) {
			super(doc);
		}

		@Override
		public String getNamespaceURI(String prefix) {
			// When the focus node's nature code is 2, its own namespaces are searched; otherwise
			// its parent's are.
			Node cur = getFocusNode();
			if (cur != null) {
				String uri = null;
				try {
					uri = cur.getNodeNature() == 2
							? cur.getNamespaceUri(prefix)
							: cur.getParent().getNamespaceUri(prefix);
				} catch (DataModelException e) {
					e.printStackTrace();
				}
				if (uri != null) {
					return uri;
				}
			}

			// Fixed prefixes for the extension function libraries apply only when no declaration
			// was found. The xfis and nfi prefixes are added only in the Ultimate environment.
			String uri = super.getNamespaceURI(prefix);
			if (StringUtils.isEmpty(uri)) {
				if ("xfi".equals(prefix)) {
					return XfiFunctionPlugger.XFI_NS;
				}
				if ("xfix".equals(prefix)) {
					return XfixFunctionPlugger.XFIX_NS;
				}
				if ("xff".equals(prefix)) {
					return XffFunctionPlugger.XFF_NS;
				}
				if ("aspectTest".equals(prefix)) {
					return "http://dalvibex.org/2008/variable/aspectTest";
				}

				if (XbrlEnviroment.Ultimate) {
					if ("xfis".equals(prefix)) {
						return XfisFunctionPlugger.XFIS_NS;
					}
					if ("nfi".equals(prefix)) {
						return NfiFunctionPlugger.NFI_NS;
					}
				}
			}
			return uri;
		}

		private Map<QName, GlobalVariable> _gvs = null;

		/**
		 * Declares an unqualified variable as an optional atomic value when the mapping, the
		 * report parameters or the template result knows the name. Declarations are memoized per
		 * name; unknown names return null. The actual value is supplied later by bindVariables.
		 */
		public GlobalVariable lookupVariable(QName varName) {

			if (_gvs == null) {
				_gvs = new HashMap<QName, GlobalVariable>();
			}

			GlobalVariable gv = _gvs.get(varName);

			if (gv != null) {
				return gv;
			}

			DocumentMapping mapping = WordContext.this.getMapping();

			// mapping
			if (mapping != null && varName.getNamespaceURI().equals("")) {
				IMapInfo info = mapping.getMapping(varName.getLocalPart());
				if (info != null) {
					gv = new GlobalVariable(varName, XQItemType.ANY_ATOMIC_TYPE.opt, null);

					_gvs.put(varName, gv);

					return gv;
				}
			}

			if (reportSetting != null && varName.getNamespaceURI().length() == 0) {
				if (reportSetting.getParameters()
						.containsKey(varName.getLocalPart())) {
					gv = new GlobalVariable(varName, XQItemType.ANY_ATOMIC_TYPE.opt, null);

					_gvs.put(varName, gv);

					return gv;

				}
			}

			// possible template variable
			if (result != null && varName.getNamespaceURI().length() == 0) {

				if (result
						.getVariableValue(varName.getLocalPart()) != null) {
					gv = new GlobalVariable(varName, XQItemType.ANY_ATOMIC_TYPE.opt, null);

					_gvs.put(varName, gv);

					return gv;
				}
			}

			return null;
		}

		@Override
		public String getPrefix(String ns) {
			Node cur = getFocusNode();
			if (cur != null) {
				String prefix = null;
				try {
					prefix = cur.getNodeNature() == 2
							? cur.getNamespacePrefix(ns)
							: cur.getParent().getNamespacePrefix(ns);
				} catch (DataModelException e) {
					e.printStackTrace();
				}

				if (prefix != null) {
					return prefix;
				}
			}
			String p = super.getPrefix(ns);
			if (StringUtils.isEmpty(p)) {
				if (ns.equals(XfiFunctionPlugger.XFI_NS)) {
					return "xfi";
				}

				if (ns.equals(XffFunctionPlugger.XFF_NS)) {
					return "xff";
				}

				// 如果是AspectTest的命名空间
				if ("http://dalvibex.org/2008/variable/aspectTest".equals(ns)) {
					return "aspectTest";
				}

				if (ns.equals(XfixFunctionPlugger.XFIX_NS)) {
					return "xfix";
				}

				if (XbrlEnviroment.Ultimate) {
					if (ns.equals(XfisFunctionPlugger.XFIS_NS)) {
						return "xfis";
					}

					if (ns.equals(NfiFunctionPlugger.NFI_NS)) {
						return "nfi";
					}
				}
			}
			return p;
		}

		/**
		 * Null when there is no focus node or when reading the URI fails.
		 */
		public String getBaseURI() {

			Node cur = getFocusNode();
			if (cur == null) {
				return null;
			}

			String uri = null;
			try {
				uri = cur.getNodeNature() == 2 ? cur.getBaseURI()
						: cur.getParent().getBaseURI();
			} catch (DataModelException e) {
				e.printStackTrace();
				return null;
			}
			return uri;
		}
	}

	/**
	 * Module resolver based at the working-directory URL. It also exposes the XBRL URL resolver
	 * taken from the handler context.
	 */
	class UrlModuleResolver extends DefaultModuleResolver {

		public UrlModuleResolver(URL baseUrl, XbrlUrlResolver xr) {
			super(baseUrl);
			urlResolver = xr;
		}

		private XbrlUrlResolver urlResolver;

		public XmlUrlResolver getXmlResolver() {
			return urlResolver;
		}

	}

	private static final Logger logger = LoggerFactory
			.getLogger(WordContext.class);
}
