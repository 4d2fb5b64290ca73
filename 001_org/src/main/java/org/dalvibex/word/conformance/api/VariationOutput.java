/*
 * Collects what one conformance test variation produced while acting as the handler context of the
 * XBRL processor. Messages arriving through sendMessage set the validity flag and the list of
 * named error codes, and are kept as raw messages, as text and as lines. The matchMessage and
 * hasError methods compare expectations against these, or against a ValidateResult tree. The class
 * also builds derived documents from the taxonomy and instances: an annotated "PTV" copy of the
 * input instance, a relationship list when there is no input instance, and a facts listing with
 * dimension members. setTaxonomySet should be called first, since these builders read taxonomySet
 * and processContext.
 */
package org.dalvibex.word.conformance.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.BalanceType;
import net.gbicc.xbrl.core.CalculationArc;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.HandlerContext;
import net.gbicc.xbrl.core.IXbrlDocument;
import net.gbicc.xbrl.core.Label;
import net.gbicc.xbrl.core.PeriodType;
import net.gbicc.xbrl.core.PresentationArc;
import net.gbicc.xbrl.core.ProcessContext;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.Reference;
import net.gbicc.xbrl.core.Relationship;
import net.gbicc.xbrl.core.RelationshipSet;
import net.gbicc.xbrl.core.Resource;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlDocument;
import net.gbicc.xbrl.core.XbrlEnviroment;
import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlMessage;
import net.gbicc.xbrl.core.dimension.XdtMemberInfo;
import net.gbicc.xbrl.core.dimension.XdtProcessor;
import net.gbicc.xbrl.core.formula.FormulaSummary;
import net.gbicc.xbrl.core.formula.IAssertionResult;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.conformance.TestErrorCaption;
import org.dalvibex.word.conformance.TestLogMessage;
import org.dalvibex.word.conformance.TestXbrlError;
import org.dalvibex.word.report.ValidateResult;
import org.dalvibex.word.report.XbrlError;
import org.dalvibex.word.tagging.WordDocument;

import system.io.compression.ZipStream;
import system.lang.CLRString;
import system.qizx.api.CompilationException;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.IXdmSchemaInfo;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.NameTable;
import system.xml.schema.XmlSchemaAttribute;
import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaType;
import system.xml.schema.XmlSchemaValidity;

/**
 * 测试的输出，即测试的结果
 * 
 */
public class VariationOutput extends HandlerContext {

	/**
	 * Starts true and is cleared by sendMessage once a message it records as text has level 4 or
	 * higher. It is never set back to true.
	 */
	boolean valid = true;
	/**
	 * Created on the first addOccuredError call, so null means no coded message has arrived yet.
	 * Each QName appears once, in the order it first arrived.
	 */
	List<QName> occuredErrors;

	/**
	 * 测试输入
	 */
	private VariationInput input;
	/**
	 * 实例结果(instance)
	 */
	private XbrlInstance outputInstance;
	/**
	 * 参数实例
	 */
	private XbrlInstance inputInstance;
	/**
	 * 所有消息列表
	 */
	private StringBuffer messages = new StringBuffer();
	/**
	 * 所有消息行
	 */
	private List<String> messageLines = new ArrayList<String>();
	/**
	 * 分类
	 */
	private TaxonomySet taxonomySet;
	/**
	 * 公式断言
	 */
	private Map<String, IAssertionResult> assertionResults;
	/**
	 * 处理上下文
	 */
	private ProcessContext processContext;

	/**
	 * Empty until addKind is called, so isFormulaCase, isDimensionCase and isXbrl21 all return
	 * false by default.
	 */
	private EnumSet<SpecificationKind> kinds = EnumSet.noneOf(SpecificationKind.class);

	/**
	 * 
	 * @param kind
	 */
	public void addKind(SpecificationKind kind) {
		// Null is skipped because EnumSet.add throws NullPointerException on a null element.
		if (kind != null) {
			kinds.add(kind);
		}
	}

	/**
	 * 是否是公式测试
	 * 
	 * @return
	 */
	public boolean isFormulaCase() {
		return kinds.contains(SpecificationKind.Formula);
	}

	/**
	 * 是否是维度测试
	 * 
	 * @return
	 */
	public boolean isDimensionCase() {
		return kinds.contains(SpecificationKind.Dimension);
	}

	public boolean isXbrl21() {
		return this.kinds.contains(SpecificationKind.Xbrl21);
	}

	/**
	 * 测试结果文件
	 */
	private String testResultFile;
	/**
	 * Word文档对象
	 */
	private WordDocument wordDocument;

	/**
	 * 测试输入
	 * 
	 * @return
	 */
	public VariationInput getInput() {
		return input;
	}

	@Override
	public String getDefaultLang() {
		// Falls back to the environment-wide default language when the inherited context has none.
		String lang = super.getDefaultLang();
		if (lang == null) {
			return XbrlEnviroment.DefaultLang;
		}
		return lang;
	}

	/**
	 * 使用DTS生成的新的实例
	 * 
	 * @param src 原始实例
	 * @return
	 * @throws CompilationException
	 * @throws EvaluationException
	 * @throws DataModelException
	 */
	public XbrlInstance cloneWithDTS(XbrlInstance src) throws DataModelException, CompilationException,
			EvaluationException {
		// Keeps the directory of the source URI and replaces the file name. For example,
		// "c:/case/a/inst.xbrl" becomes "c:/case/a/_standard_output.xbrl". If there is neither
		// slash nor backslash, pos stays -1 and the result is just "_standard_output.xbrl".
		String newUri = src.getBaseURI();
		int pos = newUri.lastIndexOf("/");
		if (pos == -1) {
			pos = newUri.lastIndexOf("\\");
		}
		newUri = newUri.substring(0, pos + 1) + "_standard_output.xbrl";

		XbrlDocument doc = new XbrlDocument(newUri, new NameTable());
		doc.setSchemas(src.getOwnerDTS());

		// The shallow import (false) copies only the root element, so the children can be appended
		// below in a chosen order: schemaRefs, units, contexts, tuples, then items.
		XbrlInstance instance = (XbrlInstance) doc.importNode(src, false);
		instance.setOwnerDTS(src.getOwnerDTS());
		doc.appendChild(instance);
		// Binds the xsi prefix only when it is not already bound to the schema-instance namespace.
		if (!"xsi".equals(instance.getPrefixOfNamespace("http://www.w3.org/2001/XMLSchema-instance"))) {
			instance.addNamespace(doc.createNSAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
		}

		// These mappings are the namespaces that the "link:" and "xbrli:" selectItems queries
		// below resolve against.
		NamespaceContext nsContext = new NamespaceContext();
		nsContext.addMapping("link", "http://www.dalvibex.org/2003/linkbase");
		nsContext.addMapping("xbrli", "http://www.dalvibex.org/2003/instance");
		ItemSequence node = null;
		XdmNode newNode = null;
		node = src.selectItems("link:schemaRef", nsContext);
		while (node.moveToNextItem()) {
			if (node.isNode()) {
				newNode = doc.importNode(node.getNode(), true);
				instance.appendChild(newNode);
				XbrlHelper.removeRedundanceNamespaceDecl((XdmElement) newNode);
			}
		}

		// Units and contexts get schema default attributes and default text filled in after the
		// import; schemaRefs do not.
		node = src.selectItems("xbrli:unit", nsContext);
		while (node.moveToNextItem()) {
			if (node.isNode()) {
				newNode = doc.importNode(node.getNode(), true);
				instance.appendChild(newNode);
				XbrlHelper.removeRedundanceNamespaceDecl((XdmElement) newNode);
				applyDefaultValues(newNode);
			}
		}

		node = src.selectItems("xbrli:context", nsContext);
		while (node.moveToNextItem()) {
			if (node.isNode()) {
				newNode = doc.importNode(node.getNode(), true);
				instance.appendChild(newNode);
				XbrlHelper.removeRedundanceNamespaceDecl((XdmElement) newNode);
				applyDefaultValues(newNode);
			}
		}

		List<Fact> itemFacts = new ArrayList<Fact>();
		List<Fact> tupleFacts = new ArrayList<Fact>();

		// Only direct children of the source instance are scanned. Facts nested in a tuple travel
		// with their tuple's deep import, not as separate items.
		for (XdmNode n = src.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Fact) {
				Fact fact = (Fact) n;
				if (fact.isTuple()) {
					tupleFacts.add(fact);
				} else if (fact.isItem()) {
					itemFacts.add(fact);
				}
			}
		}

		// Declares the ptv prefix on the root so the ptv:balance and ptv:periodType attributes
		// written below resolve.
		instance.setAttribute("xmlns:ptv", "http://www.dalvibex.org/2003/ptv");
		@SuppressWarnings("rawtypes")
		FactComparator factComparator = new FactComparator();

		// copy tuple facts and item facts
		Collections.sort(tupleFacts, factComparator);
		for (Fact f : tupleFacts) {
			newNode = doc.importNode(f, true);
			instance.appendChild(newNode);
			// Annotates the items inside the freshly imported copy, leaving the source tuple
			// untouched.
			decorateNestedFacts((Fact) newNode);
		}

		for (Iterator<?> localIterator = taxonomySet.getDefinitionRelationships().iterator(); localIterator.hasNext();) {
			RelationshipSet set = (RelationshipSet) localIterator.next();
			for (Relationship r : (List<Relationship>) (List) set.getRelationships()) {
				if (r.isOptional() && r.arcrole().equals("http://www.dalvibex.org/2003/arcrole/essence-alias")) {

				}
			}
		}

		Collections.sort(itemFacts, factComparator);
		// Items are rebuilt rather than imported. Only the name, text, contextRef, precision, ptv
		// annotations and unitRef are written from the source fact.
		for (Fact f : itemFacts) {
			XbrlConcept concept = f.getConcept();
			// An item whose concept cannot be resolved is left out of the output entirely.
			if (concept == null)
				continue;

			Fact newFact = instance.createFact(f.getNodeName());
			instance.appendChild(newFact);

			newFact.setInnerText(f.getInnerText());
			newFact.setAttribute(QNameConstants.contextRef, f.getContextRef());
			if (concept.isSimpleNumeric()) {
				int precision = f.inferredPrecision();
				// Integer.MAX_VALUE is written as "INF"; any other value is written as its decimal
				// text, e.g. 4 becomes "4".
				if (precision == Integer.MAX_VALUE) {
					newFact.setPrecision("INF");
				} else {
					newFact.setPrecision(Integer.toString(precision));
				}
			}
			if (concept.getBalance() != null && concept.getBalance() != BalanceType.None) {
				newFact.setAttribute("ptv:balance", concept.getBalance().toString());
			}
			PeriodType type = concept.getPeriodType();
			if (type != null && type != PeriodType.None) {
				newFact.setAttribute("ptv:periodType", type.toString());
			}
			String unitRef = f.getUnitRef();
			if (!StringUtils.isEmpty(unitRef)) {
				newFact.setAttribute(QNameConstants.unitRef, unitRef);
			}
		}

		return instance;
	}

	/**
	 * Appends the text of every descendant text node in document order. Nodes that are neither
	 * elements nor text add nothing.
	 */
	private void collectText(XdmNode node, StringBuffer output) {
		if (node.isElement()) {
			for (XdmNode n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
				collectText(n, output);
			}
		} else if (node.getNodeNature() == 7) { // 文本节点
			output.append(node.getInnerText());
		}
	}

	/**
	 * Fills in, for each attribute the taxonomy lists for the element's schema type, a value when
	 * the element lacks that attribute. It returns early when there is no taxonomy, schema info,
	 * schema type or attribute list.
	 */
	private void applyDefaultAttributes(XdmElement elem) throws DataModelException {
		IXdmSchemaInfo info = elem.getSchemaInfo();
		if (taxonomySet == null || info == null) {
			return;
		}
		XmlSchemaType stype = info.getSchemaType();
		if (stype == null) {
			return;
		}

		List<XmlSchemaAttribute> list = taxonomySet.getDefaultAttributes(stype);
		if (list == null) {
			return;
		}

		for (XmlSchemaAttribute scAttr : list) {
			if (elem.getAttribute(scAttr.getWireName()) != null) {
				continue; // 已定义
			}

			String defaultValue = null;
			// A non-empty default value wins over a fixed value. Attributes with neither are
			// skipped.
			if (!StringUtils.isEmpty(scAttr.getDefaultValue())) {
				defaultValue = scAttr.getDefaultValue();
			} else if (!StringUtils.isEmpty(scAttr.getFixedValue())) {
				defaultValue = scAttr.getFixedValue();
			}
			if (StringUtils.isEmpty(defaultValue)) {
				continue;
			}
			String ns = scAttr.getWireName().getNamespaceURI();
			// An attribute without a namespace gets no prefix. Otherwise the element's in-scope
			// prefix for that namespace is used.
			String prefix = StringUtils.isEmpty(ns) ? "" : elem.getPrefixOfNamespace(ns);
			XdmAttribute newAttribute = elem.getOwnerDocument().createDefaultAttribute(prefix,
					scAttr.getWireName().getLocalPart(), ns);
			elem.addAttribute(newAttribute);
			newAttribute.setInnerText(defaultValue);
		}

	}

	/**
	 * Only elements are processed. A failure while adding default attributes is printed and the
	 * text defaults are still applied.
	 */
	private void applyDefaultValues(XdmNode n) {
		if (!(n instanceof XdmElement)) {
			return;
		}
		XdmElement elem = (XdmElement) n;

		try {
			applyDefaultAttributes(elem);
		} catch (DataModelException e1) {
			e1.printStackTrace();
		}

		StringBuffer buffer = new StringBuffer();
		collectText(n, buffer);
		// Default content goes only into an element that has no text anywhere beneath it, is not
		// nil, and validated as Valid. The declaration's default value is preferred over its fixed
		// value.
		if ((buffer.length() == 0) && !elem.isNil()
				&& elem.getSchemaInfo() != null && (elem.getSchemaInfo().getValidity() == XmlSchemaValidity.Valid)) {
			XmlSchemaElement elemdecl = elem.getSchemaInfo().getSchemaElement();
			if (elemdecl != null) {
				String value = elemdecl.getDefaultValue();
				if (value == null) {
					value = elemdecl.getFixedValue();
					if (value != null) {
						elem.setInnerText(value);
					}
				} else {
					elem.setInnerText(value);
				}
			}
		}

		// Recurses into children of node nature 2, the kind the arc code below treats as elements,
		// so defaults reach nested elements such as context parts.
		for (XdmNode node = n.getFirstChild(); node != null; node = node.getNextSibling()) {
			// 递归处理子元素
			if (node.getNodeNature() == 2) {
				applyDefaultValues(node);
			}
		}
	}

	/**
	 * Walks a tuple's children in place. Items get precision and ptv annotations, nested tuples
	 * are walked recursively, and facts with an unresolved concept are skipped.
	 */
	private void decorateNestedFacts(Fact startTuple) {
		for (XdmNode n = startTuple.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Fact) {
				Fact item = (Fact) n;
				XbrlConcept concept = item.getConcept();
				if (concept == null) {
					continue;
				}
				if (concept.isItem()) {
					Fact fact = item;
					if (concept.isSimpleNumeric()) {
						int precision = fact.inferredPrecision();
						if (precision == Integer.MAX_VALUE) {
							fact.setPrecision("INF");
						} else {
							fact.setPrecision(Integer.toString(precision));
						}
						// For numeric items, decimals is removed once precision is set, because
						// XBRL 2.1 does not allow both attributes on one fact.
						fact.removeAttributeNode(QNameConstants.decimals);
					}
					if (concept.getBalance() != null && concept.getBalance() != BalanceType.None) {
						fact.setAttribute("ptv:balance", concept.getBalance().toString());
					}
					// append periodType
					PeriodType type = concept.getPeriodType();
					if (type != null && type != PeriodType.None) {
						fact.setAttribute("ptv:periodType", type.toString());
					}
				} else
					decorateNestedFacts((Fact) n);
			}
		}
	}

	/**
	 * Returns a document holding only an empty facts root when there is no input instance.
	 */
	public XbrlDocument createFactsDocument() {
		XbrlDocument doc = new XbrlDocument("http://www.dalvibex.org/xdt/facts.xml", new NameTable());
		XdmElement root = (XdmElement) doc.appendChild(doc.createElement("", "facts", ""));
		root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

		if (getInputInstance() == null) {
			return doc;
		}

		// getAllFacts(true) yields lists of facts. Only item facts with a resolved concept become
		// item entries; tuples are skipped.
		for (Iterator<?> iterator = getInputInstance().getAllFacts(true).values().iterator(); iterator.hasNext();) {
			List<?> facts = (List<?>) iterator.next();
			for (Iterator<?> localIterator2 = facts.iterator(); localIterator2.hasNext();) {
				Fact fact = (Fact) localIterator2.next();
				if (fact.getConcept() != null && fact.getConcept().isItem()) {
					appendFactItem(fact, root);
				}
			}
		}
		return doc;
	}

	/**
	 * Appends one item element with the fact's qualified name, its xpointer and, when dimension
	 * checks apply, one member element per dimension.
	 */
	private void appendFactItem(Fact fact, XdmElement ele) {
		XdmDocument doc = ele.getOwnerDocument();
		XdmElement elem = ele.getOwnerDocument().createElement("", "item", "");
		ele.appendChild(elem);

		// qname element
		XdmElement child = doc.createElement("", "qnElement", "");
		elem.appendChild(child);
		String prefix = fact.getNamespacePrefix(fact.getNamespaceURI());
		if (!StringUtils.isEmpty(prefix)) {
			child.setAttribute("xmlns:" + prefix, fact.getNamespaceURI());
		}
		child.setInnerText(StringUtils.isEmpty(prefix) ? fact.getLocalName() : prefix + ":" + fact.getLocalName());

		// xpointer element
		XdmElement xpElem = doc.createElement("", "sPointer", "");
		elem.appendChild(xpElem);
		// Strips a leading "/1/" from the xpointer, e.g. "/1/5/2" becomes "5/2". Other values are
		// kept as they are.
		xpElem.setInnerText(StringUtils.removeStart(fact.getXpointer(), "/1/"));

		// The member list is skipped when the fact has no context or dimension validation is
		// switched off globally.
		if (fact.getContext() == null || !XbrlEnviroment.ValidateDimension) {
			return;
		}

		XdtProcessor xdt = new XdtProcessor(taxonomySet);
		XdtMemberInfo memberInfo = new XdtMemberInfo();
		// The boolean result of isXdtValid is ignored. The call is made only so that it fills
		// memberInfo.
		xdt.isXdtValid(fact, processContext, memberInfo);
		List<XdtMemberInfo.Member> members = memberInfo.getMembers();
		if (members == null) {
			return;
		}

		for (XdtMemberInfo.Member m : members) {
			child = doc.createElement("", "member", "");
			elem.appendChild(child);

			XdmElement mem = doc.createElement("", "qnDimension", "");
			child.appendChild(mem);
			// The prefix comes from the fact's own scope, so a dimension namespace not declared
			// there yields an unprefixed name.
			prefix = fact.getNamespacePrefix(m.getDimension().getNamespaceURI());
			if (!StringUtils.isEmpty(prefix)) {
				mem.setAttribute("xmlns:" + prefix, m.getDimension().getNamespaceURI());
			}
			mem.setInnerText((StringUtils.isEmpty(prefix) ? "" : prefix + ":") + m.getDimension().getLocalPart());

			XdmElement bDefaulted = doc.createElement("", "bDefaulted", "");
			child.appendChild(bDefaulted);
			bDefaulted.setInnerText(m.isDefault() ? "true" : "false");
		}
	}

	/**
	 * 创建PTV XML 文档
	 * 
	 * @return
	 */
	public XbrlDocument createPtvDocument() {
		// Without a taxonomy there is nothing to build, so null is returned. With an input
		// instance, the annotated clone's document is returned, or null if cloning throws.
		if (taxonomySet == null) {
			return null;
		}
		if (getInputInstance() != null) {
			try {
				XbrlInstance instance = cloneWithDTS(getInputInstance());
				return instance.getOwnerDocument();
			} catch (DataModelException e) {
				e.printStackTrace();
			} catch (CompilationException e) {
				e.printStackTrace();
			} catch (EvaluationException e) {
				e.printStackTrace();
			}
			return null;
		}

		// The file name is derived the same way as in cloneWithDTS, e.g. "x/entry.xsd" becomes
		// "x/_ptv.xml".
		String newUri = taxonomySet.getEntryFile();
		int pos = newUri.lastIndexOf("/");
		if (pos == -1) {
			pos = newUri.lastIndexOf("\\");
		}
		newUri = newUri.substring(0, pos + 1) + "_ptv.xml";

		XbrlDocument doc = new XbrlDocument(newUri, new NameTable());
		doc.appendChild(doc.createComment("PTVL generated by CoShare"));
		XdmElement root = doc.createElement("", "ptvl", "http://www.dalvibex.org/2003/ptv");
		doc.appendChild(root);

		root.setAttribute("xmlns", "http://www.dalvibex.org/2003/ptv");
		root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

		appendRelationships(root, doc);
		return doc;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void appendRelationships(XdmElement root, XbrlDocument doc) {
		// The set is shared across all relationship sets and roots, so each relationship is
		// written at most once per document once it has been reached.
		HashSet<Relationship> appendedRelations = new HashSet<Relationship>();

		Iterator<RelationshipSet> iterator = ((List<RelationshipSet>) (List) this.taxonomySet.getRelationshipSets())
				.iterator();

		while (iterator.hasNext()) {

			RelationshipSet set = iterator.next();

			for (Iterator<?> rootIterator = set.getRootNodes().iterator(); rootIterator.hasNext();) {

				Object rootConcept = rootIterator.next();

				for (Iterator<?> children = set.getChildren(rootConcept).iterator(); children.hasNext();) {

					Relationship rel = (Relationship) children.next();

					// A chain is started only from a root's direct relationships whose isOptional
					// is true. Below that point, appendChildRelationships writes every descendant
					// whatever its flag.
					if (rel.isOptional()) {

						appendedRelations.add(rel);
						root.appendChild(createArcElement(rel, doc, set));

						appendChildRelationships(root, doc, set, rel.toTarget(), appendedRelations);

					}

				}

			}

		}

	}

	/**
	 * Writes descendants depth-first in pre-order. Checking the shared set before writing stops
	 * cycles, e.g. A to B to A ends when the first arc comes around again.
	 */
	private void appendChildRelationships(XdmElement root, XbrlDocument doc, RelationshipSet set, Object rootConcept,
			HashSet<Relationship> appendedRelations) {
		Iterator<?> children = set.getChildren(rootConcept).iterator();
		while (children.hasNext()) {
			Relationship child = (Relationship) children.next();
			if (appendedRelations.contains(child))
				continue;
			appendedRelations.add(child);
			root.appendChild(createArcElement(child, doc, set));
			appendChildRelationships(root, doc, set, child.toTarget(), appendedRelations);
		}
	}

	/**
	 * Builds one ptv arc element carrying the link type, the extended role, the order and the
	 * arcrole. Concepts are written as "targetNamespace#id".
	 */
	private XdmElement createArcElement(Relationship relation, XbrlDocument doc, RelationshipSet set) {
		XdmElement elem;
		elem = doc.createElement(QNameConstants.ptvArc);
		String extRole = set.getRoleURI();
		elem.setAttribute("linkType", set.getLinkType());
		elem.setAttribute("extRole", extRole);
		elem.setAttribute("order", relation.arc().getOrder().toString());
		elem.setAttribute("arcRole", relation.arcrole());

		XbrlConcept from = relation.fromConcept();
		if (from != null) {
			elem.setAttribute("fromPath", from.getSchema().getTargetNamespace() + "#" + from.getId());
		}

		if (relation.toTarget() instanceof Resource) {
			Resource r = (Resource) relation.toTarget();
			elem.setAttribute("resRole", r.getRole());
			XdmNode n;

			if (r instanceof Reference) {
				for (n = ((Reference) r).getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n.getNodeNature() != 2) // 仅处理元素节点
						continue;
					// A missing namespace is declared once on the document root, so copied
					// reference parts keep their prefix and later parts in the same namespace find
					// the declaration.
					if (doc.getDocumentElement().getNamespacePrefix(n.getNamespaceURI()) == null) {
						String prefix = n.getNamespacePrefix(n.getNamespaceURI());
						doc.getDocumentElement().setAttribute("xmlns:" + prefix, n.getNamespaceURI());
					}
					try {
						// If importing a part fails, the failure is printed and the arc is still
						// returned without that part.
						elem.appendChild(doc.importNode(n, true));
					} catch (DataModelException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (r instanceof Label) {
					Label label = (Label) r;
					elem.setAttribute("labelLang", label.getLang());
					elem.setInnerText(label.getInnerText());
				}
			}
		} else if (relation.toConcept() != null) {
			XbrlConcept to = relation.toConcept();
			elem.setAttribute("toPath", to.getSchema().getTargetNamespace() + "#" + to.getId());
			// Calculation arcs add their weight. Presentation arcs add preferredLabel only when it
			// is non-empty.
			if (relation.arc() instanceof CalculationArc) {
				elem.setAttribute("weight", ((CalculationArc) relation.arc()).getWeight().toString());
			} else if (relation.arc() instanceof PresentationArc) {
				PresentationArc pr = (PresentationArc) relation.arc();
				if (!StringUtils.isEmpty(pr.getPreferredLabel())) {
					elem.setAttribute("preferredLabel", pr.getPreferredLabel());
				}
			}
		}

		return elem;
	}

	/**
	 * 公式断言结果集合
	 * 
	 * @return
	 */
	public Map<String, IAssertionResult> getAssertionResults() {
		// Created lazily, so callers always get a map, and entries they add are kept.
		if (assertionResults == null) {
			assertionResults = new HashMap<String, IAssertionResult>();
		}
		return assertionResults;
	}

	void setInputInstance(XbrlInstance value) {
		inputInstance = value;
	}

	/**
	 * 测试分类
	 * 
	 * @return
	 */
	public TaxonomySet getTaxonomySet() {
		return taxonomySet;
	}

	void setTaxonomySet(TaxonomySet value) {
		taxonomySet = value;
		// processContext is taken from the taxonomy, or a new one is created. Passing null leaves
		// the previous processContext in place.
		if (taxonomySet != null) {
			processContext = taxonomySet.getProcessContext();
			if (processContext == null) {
				processContext = new ProcessContext(taxonomySet);
			}
		}
	}

	/**
	 * 输入，参数实例，一般为空
	 * 
	 * @return
	 */
	public XbrlInstance getInputInstance() {
		return inputInstance;
	}

	/**
	 * 输出，公式执行的结果
	 * 
	 * @return
	 */
	public XbrlInstance getOutputInstance() {
		return outputInstance;
	}

	public void setOutputInstance(XbrlInstance value) {
		outputInstance = value;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * 判断测试中是否出现命名的错误
	 * 
	 * @param expError 命名的错误列表，如:
	 *            err:XBRL2.1:5.2.5.2:invalidContextElement，允许为NULL，表示不需要具体的错误内容
	 * @return
	 */
	public boolean hasError(QName expError) {
		boolean result;
		// A null or empty expectation means "no named error expected": the result is true only
		// when none was recorded. For example, with one recorded code, hasError(null) returns
		// false.
		if (expError == null || expError.isEmpty()) {
			result = occuredErrors == null || occuredErrors.size() == 0;
		} else {
			result = (occuredErrors != null) && occuredErrors.contains(expError);
		}

		return result;
	}

	/**
	 * 所有命名错误的列表
	 * 
	 * @return
	 */
	public List<QName> getOccuredErrors() {
		return occuredErrors;
	}

	/**
	 * 是否出现命名的错误
	 * 
	 * @return
	 */
	public boolean isNamedErrorOccured() {
		if (occuredErrors != null && occuredErrors.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 是否有任何错误
	 * 
	 * @return
	 */
	public boolean foundErrors() {
		// Returns true when valid has been cleared or at least one named error code was recorded.
		return !(valid && (occuredErrors == null || occuredErrors.size() <= 0));
	}

	/**
	 * 所有的消息
	 * 
	 * @return
	 */
	public String getMessages() {
		return messages.toString();
	}

	/**
	 * 所有消息和跟踪信息
	 * 
	 * @return
	 */
	public String getTrace() {
		// Writes one line per assertion, "{assertionID:…, countSatisfied:…, countNotSatisfied:…}",
		// then the messages. Line order follows HashMap iteration order.
		if (assertionResults != null && assertionResults.size() != 0) {
			StringBuilder builder = new StringBuilder();
			for (IAssertionResult result : assertionResults.values()) {
				if (builder.length() != 0) {
					builder.append(XbrlEnviroment.NewLine);
				}
				builder.append("{assertionID:").append(result.getAssertionID()).append(", countSatisfied:")
						.append(result.getCountSatisfied()).append(", countNotSatisfied:")
						.append(result.getCountNotSatisfied()).append("}");
			}
			if (builder.length() != 0) {
				builder.append(XbrlEnviroment.NewLine);
			}
			builder.append(getMessages());
			return builder.toString();
		}
		return getMessages();
	}

	/**
	 * 增加命名的错误
	 * 
	 * @param errName
	 */
	private void addOccuredError(QName errName) {
		if (occuredErrors == null) {
			occuredErrors = new ArrayList<QName>();
		}
		// Duplicates are dropped, so the list is a set kept in arrival order.
		if (!occuredErrors.contains(errName)) {
			occuredErrors.add(errName);
		}
	}

	/**
	 * 控制台
	 */
	private ConformanceConsole console;

	public void setConsole(ConformanceConsole value) {
		console = value;
	}

	/**
	 * input must not be null. UTR validation is switched on when the entry file path contains
	 * "utr-conf", compared case-insensitively.
	 */
	public VariationOutput(VariationInput input) {
		this.input = input;
		String entryFile = input.getEntryFile();

		if (!StringUtils.isEmpty(entryFile) && StringUtils.containsIgnoreCase(entryFile, "utr-conf")) {
			getOptions().setValidateUtr(true);
		}
	}

	private boolean handled;

	public boolean handled() {
		return handled;
	}

	/**
	 * 公式处理完成，记录输出实例和断言结果
	 * 
	 * @param summary
	 * @param output
	 */
	@Override
	public void formulaProcessed(FormulaSummary summary, XbrlInstance output) {
		super.formulaProcessed(summary, output);
		// The output instance is always replaced, even with null. Assertion results are replaced
		// only when the summary has some, so earlier results survive an empty summary.
		this.outputInstance = output;
		if (summary.getAssertionResults() != null && summary.getAssertionResults().size() > 0) {
			assertionResults = new HashMap<String, IAssertionResult>(summary.getAssertionResults());
		}
	}

	/**
	 * 验证输出实例
	 */
	public void validateOutputInstance() {
		// Does nothing when no formula output was recorded.
		if (outputInstance != null) {
			outputInstance.validateXbrl21();
		}
	}

	/**
	 * 比较Instance
	 * 
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean compareInstance(String resultFile) {
		// Returns false when there is no output instance. Otherwise it loads the expected result
		// with the output's DTS and asks the expected instance whether it is consistent with the
		// output.
		if (getOutputInstance() == null) {
			return false;
		}

		XbrlLoader loader = XbrlLoader.create(getOutputInstance().getOwnerDTS());
		IXbrlDocument document = null;
		if (resultFile.endsWith(".zip")) {
			String instanceFileName = null;
			try {
				ZipStream zs = new ZipStream(resultFile);
				for (String tmp : (Collection<String>) (Collection) zs.getEntries()) {
					// Entries are tried in zip order. "-formula.xml" files and non-XML entries are
					// skipped, and the first entry that is an XBRL instance is used.
					if (tmp.endsWith("-formula.xml")) {
						continue;
					}
					if (!tmp.endsWith(".xml")) {
						continue;
					}
					if (XbrlHelper.isXbrlInstance(zs.getEntry(tmp))) {
						instanceFileName = tmp;
						break;
					}
				}
				getOutputInstance().getOwnerDTS().getHandlerContext().getXmlResolver()
						.addZipMapping("http://zip.local/", zs);
				loader.getHandlerContext().getXmlResolver().addZipMapping("http://zip.local/", zs);

				resultFile = "http://zip.local/" + instanceFileName;
				document = loader.loadInstance(resultFile, getOutputInstance().getOwnerDTS());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			document = loader.loadInstance(resultFile, getOutputInstance().getOwnerDTS());
		}

		if (document == null) {
			return false;
		}
		// Anything other than an XbrlDocument whose root is an XbrlInstance counts as a mismatch.
		XbrlDocument doc = (document instanceof XbrlDocument) ? (XbrlDocument) document : null;
		if (doc == null) {
			return false;
		}
		XbrlInstance instance1 = (doc.getDocumentElement() instanceof XbrlInstance) ? (XbrlInstance) doc
				.getDocumentElement() : null;
		if (instance1 != null)
			return instance1.consistentWith(getOutputInstance());
		else
			return false;
	}

	/**
	 * Error tree and log read by the TestErrorCaption and TestLogMessage matchers. When it is
	 * null, those matchers treat every expected item as absent.
	 */
	private ValidateResult validateResult;

	public ValidateResult getValidateResult() {
		return validateResult;
	}

	public void setValidateResult(ValidateResult validateResult) {
		this.validateResult = validateResult;
	}

	/**
	 * Holds every message except id "0", whatever its level. The TestXbrlError matcher searches
	 * this list.
	 */
	private List<XbrlMessage> messageList = new ArrayList<XbrlMessage>();

	public void sendMessage(XbrlMessage message) {
		// Messages with id "0" are dropped before anything is stored, printed or recorded.
		if ("0".equals(message.getId())) {
			return;
		}
		messageList.add(message);

		int level = message.getLevel().intValue();
		String msg = String.format("%s-%s: %s", message.getCatalog(), message.getId(), message.getMessage());
		// Recorded as text when the level is 5 or more; or the level is 4 or more with XBRL
		// catalog id 129; or the level is 2 or more with FORMULA catalog (any case) ids 90000 to
		// 90002. For example, FORMULA 90001 at level 3 is recorded but does not clear valid.
		if (level >= 5
				|| (level >= 4 && "129".equals(message.getId()) && "XBRL".equals(message
						.getCatalog()))
				|| (level >= 2 && ("90000".equals(message.getId())
						|| "90001".equals(message.getId()) || "90002".equals(message.getId())) && StringUtils
						.equalsIgnoreCase("FORMULA", message.getCatalog()))) {
			if (level >= 4) {
				valid = false;
			}
			QName code = message.getCode();
			String line = message.getMessage();
			// Prefixes the code as "[code] text" unless the message already starts with "[".
			if (code != null && !line.startsWith("[")) {
				line = "[" + code.toString() + "] " + line;
			}
			StringBuffer buffer = messages;
			// The level tag goes into messages only, so messageLines hold "[code] text" without
			// the tag.
			switch (message.getLevel()) {
			case OK:
				buffer.append("[通过]");
				break;
			case Info:
				buffer.append("[消息]");
				break;
			case Note:
				buffer.append("[提示]");
				break;
			case Warning:
				buffer.append("[警告]");
				break;
			case Error:
				buffer.append("[错误]");
				break;
			case Fatal:
				buffer.append("[致命]");
				break;
			default:
				buffer.append("[其他]");
				break;
			}
			messages.append(line).append(XbrlEnviroment.NewLine);
			messageLines.add(line);
		}

		// The code is recorded whatever the level, so even a low-level coded message counts for
		// hasError and foundErrors.
		QName code = message.getCode();
		if (code != null) {
			addOccuredError(code);
		}
		// The console receives every message. Without a console, messages with id "1" are also
		// kept off standard output.
		if (console != null) {
			console.message(msg);
		} else {
			if (!"0".equals(message.getId()) && !"1".equals(message.getId())) {
				System.out.println(msg);
			}
		}
	}

	public List<String> getMessageLines() {
		return messageLines;
	}

	/**
	 * "eq" tests that a recorded line ends with value, not full equality. "contains" tests for a
	 * substring. The mode is compared ignoring case, and an unknown mode returns false.
	 */
	public boolean matchMessage(String match, String value) {
		if ("eq".equalsIgnoreCase(match)) {
			for (String s : messageLines) {
				if (s.endsWith(value)) {
					return true;
				}
			}
		} else if ("contains".equalsIgnoreCase(match)) {
			for (String s : messageLines) {
				if (s.contains(value)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 
	 * @param err
	 * @return
	 */
	public boolean matchMessage(TestXbrlError err) {
		// Null text becomes "", which every message contains, so the first message with a matching
		// id (or the first message when there is no code) decides.
		String match = StringUtils.defaultString(err.getText());
		match = CLRString.collapseWhitespace(match);
		boolean include = err.isInclude();
		String value = err.getErrorCode();
		// The first message that contains the text decides the result, after whitespace is
		// collapsed on both sides and the id is checked when an error code is given. A match
		// returns include. When nothing matches, the result is !include, so an expected absence
		// passes.
		for (XbrlMessage m : messageList) {
			String msg = CLRString.collapseWhitespace(m.getMessage());
			if (!msg.contains(match)) {
				continue;
			}
			// The expected error code is compared exactly with the message id, not with its QName
			// code.
			if (!StringUtils.isEmpty(value) && !StringUtils.equals(value, m.getId())) {
				continue;
			}
			if (include) {
				return true;
			} else {
				return false;
			}
		}
		return !include;
	}

	public boolean matchMessage(TestErrorCaption err) {
		// Without a validation result nothing can be found: expected presence fails and expected
		// absence passes.
		if (validateResult == null) {
			if (err.isInclude()) {
				return false;
			} else {
				return true;
			}
		}

		String match = CLRString.trimAll(err.getText());
		boolean include = err.isInclude();
		// findErrorMatch returns null when no description in the tree contains the text, which
		// falls through to !include.
		Boolean matched = findErrorMatch(validateResult.getRoot(), match, include);
		if (matched != null) {
			return matched.booleanValue();
		}
		return !include;
	}

	public boolean matchMessage(TestLogMessage err) {
		if (validateResult == null) {
			if (err.isInclude()) {
				return false;
			} else {
				return true;
			}
		}

		// The expected text goes through trimAll and each log line through collapseWhitespace. The
		// first line containing the text decides the result.
		String match = CLRString.trimAll(err.getText());
		boolean include = err.isInclude();
		for (String msg : validateResult.getLogMessages()) {
			msg = CLRString.collapseWhitespace(msg);
			if (!msg.contains(match)) {
				continue;
			}
			if (include) {
				return true;
			} else {
				return false;
			}
		}
		return !include;
	}

	/**
	 * Searches depth-first, checking a node before its children in order. It returns include at
	 * the first description containing match, or null if the subtree has none.
	 */
	private Boolean findErrorMatch(XbrlError error, String match, boolean include) {
		String description = CLRString.trimAll(error.getDescription());
		if (description != null && description.contains(match)) {
			if (include) {
				return true;
			} else {
				return false;
			}
		}
		if (error.getChildren() != null) {
			for (XbrlError err2 : error.getChildren()) {
				Boolean bt = findErrorMatch(err2, match, include);
				if (bt != null) {
					return bt;
				}
			}
		}
		return null;
	}

	/**
	 * Returns only what setEntryFile stored. The constructor reads the input's entry file but does
	 * not fill this field.
	 */
	public String getEntryFile() {
		return entryFile;
	}

	public void setEntryFile(String entryFile) {
		this.entryFile = entryFile;
	}

	private String entryFile;

	public String getTestResultFile() {
		return testResultFile;
	}

	public void setTestResultFile(String testResultFile) {
		this.testResultFile = testResultFile;
	}

	public WordDocument getWordDocument() {
		return wordDocument;
	}

	public void setWordDocument(WordDocument wordDocument) {
		this.wordDocument = wordDocument;
	}

	/**
	 * Orders facts by namespace URI, then local name, using String.compareTo, with the result
	 * reduced to -1, 0 or 1. For example, "urn:x"/"z" sorts before "urn:y"/"a" because the
	 * namespace decides first.
	 */
	private static class FactComparator implements java.util.Comparator {
		public int compareFacts(Fact f1, Fact f2) {
			int cmp;

			QName qname1 = f1.getNodeName();
			QName qname2 = f2.getNodeName();

			cmp = qname1.getNamespaceURI().compareTo(qname2.getNamespaceURI());
			if (cmp > 0) {
				return 1;
			} else if (cmp < 0) {
				return -1;
			} else {
				cmp = qname1.getLocalPart().compareTo(qname2.getLocalPart());
				if (cmp > 0) {
					return 1;
				} else if (cmp < 0) {
					return -1;
				} else {
					return 0;
				}
			}
		}

		@Override
		public int compare(Object obj1, Object obj2) {
			Fact f1 = (Fact) obj1;
			Fact f2 = (Fact) obj2;
			return compareFacts(f1, f2);
		}

	}

}
