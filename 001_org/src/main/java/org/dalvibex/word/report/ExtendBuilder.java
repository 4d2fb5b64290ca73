package org.dalvibex.word.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.gbicc.xbrl.core.Arc;
import net.gbicc.xbrl.core.BalanceType;
import net.gbicc.xbrl.core.ExtendedLink;
import net.gbicc.xbrl.core.IXbrlDocument;
import net.gbicc.xbrl.core.Label;
import net.gbicc.xbrl.core.Linkbase;
import net.gbicc.xbrl.core.Loc;
import net.gbicc.xbrl.core.PeriodType;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.SchemaRef;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlDocument;
import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlSchema;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.template.XmtPeriod;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ExtendConcept;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.SimpleRule;
import org.dalvibex.word.utils.StringHelper;
import org.xml.sax.InputSource;

import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.xml.schema.XmlSchemaAttributeGroupRef;
import system.xml.schema.XmlSchemaComplexContent;
import system.xml.schema.XmlSchemaComplexContentRestriction;
import system.xml.schema.XmlSchemaComplexType;
import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaForm;
import system.xml.schema.XmlSchemaGroupBase;
import system.xml.schema.XmlSchemaImport;
import system.xml.schema.XmlSchemaObject;
import system.xml.schema.XmlSchemaSequence;

/**
 * 扩展XBRL分类标准构建器：报告中新增的科目（扩展科目、流水号科目、扩展元组）写入一个扩展schema，
 * 该schema引用官方分类标准，并带有自己的标签链接库和公式链接库。
 */
public class ExtendBuilder implements IExtendBuilder {
	private final static Logger logger = Logger.getLogger(ExtendBuilder.class);

	private static final String EXTEND_PREFIX = "user";
	private static final String ROLE_LINK = "http://www.dalvibex.org/2003/role/link";
	private static final String ROLE_LABEL = "http://www.dalvibex.org/2003/role/label";
	private static final String ROLE_TERSE_LABEL = "http://www.dalvibex.org/2003/role/terseLabel";
	private static final String ARCROLE_CONCEPT_LABEL = "http://www.dalvibex.org/2003/arcrole/concept-label";
	private static final QName anyTypeName = IQName.get(QNameConstants.XS, "anyType");
	private static final QName tupleAttrsName = IQName.get(QNameConstants.XBRLI, "tupleAttrs");

	/**
	 * 使用模板中与官方分类标准相同ID的公式。
	 */
	public boolean usingTemplateFormula;

	private TaxonomySet taxonomySet;
	private TaxonomySet officialTaxonomySet;
	private IXbrlBuilder xbrlBuilder;
	private XbrlInstance instance;
	private String[] officialSchemas;
	private String instanceUri;
	private String namespaceURI;
	private String prefix;
	private XbrlSchema targetSchema;
	private FormulaBuilder formulaBuilder;
	private final List<Linkbase> linkbases = new ArrayList<Linkbase>();
	private final List<String> canRemoveFiles = new ArrayList<String>();
	private final Set<MapItemType> ruleItems = new HashSet<MapItemType>();

	/**
	 * 在已有的分类标准和实例上扩展：扩展schema在首次需要时才创建并由实例引用。
	 */
	public ExtendBuilder(TaxonomySet taxonomySet, XbrlInstance instance, IXbrlBuilder builder) {
		this.taxonomySet = taxonomySet;
		this.officialTaxonomySet = taxonomySet != null && taxonomySet.getBaseTaxonomySet() != null ? taxonomySet
				.getBaseTaxonomySet() : taxonomySet;
		this.instance = instance;
		this.xbrlBuilder = builder;
		List<String> refs = new ArrayList<String>();
		if (instance != null) {
			this.instanceUri = instance.getDocumentURI();
			List<XdmElement> schemaRefs = instance.elements(QNameConstants.schemaRef);
			for (XdmElement e : schemaRefs) {
				if (e instanceof SchemaRef) {
					refs.add(((SchemaRef) e).getAbosoluteHref());
				}
			}
		}
		this.officialSchemas = refs.toArray(new String[refs.size()]);
		initNamespace();
		// An instance read back with its extension keeps extending the same schema.
		if (taxonomySet != null) {
			this.targetSchema = taxonomySet.getSchema(namespaceURI);
		}
	}

	/**
	 * 新建扩展schema（引用官方schema）及只引用它的实例文档，加载全局规则，然后交给实例构建器。
	 */
	public ExtendBuilder(TaxonomySet taxonomySet, IXbrlBuilder builder, String[] officialSchemas,
			String instanceUri, String[] rulesOrFormulaLinkbases) throws IOException, URISyntaxException {
		this.officialTaxonomySet = taxonomySet;
		this.xbrlBuilder = builder;
		this.instanceUri = new URI(instanceUri).toString();
		List<String> officials = new ArrayList<String>();
		if (officialSchemas != null) {
			for (String uri : officialSchemas) {
				if (!StringUtils.isEmpty(uri)) {
					officials.add(uri);
				}
			}
		}
		this.officialSchemas = officials.toArray(new String[officials.size()]);
		initNamespace();

		// The schema text is only in memory: the loader reads it from the source and finds the
		// official schemas in the base DTS.
		XbrlSchema schema = createSchema(taxonomySet);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		schema.save(out);
		InputSource source = new InputSource(new ByteArrayInputStream(out.toByteArray()));
		source.setSystemId(schema.getBaseURI());
		XbrlLoader loader = XbrlLoader.create(taxonomySet);
		String[] rules = rulesOrFormulaLinkbases != null ? rulesOrFormulaLinkbases : new String[0];
		loader.load(source, rules, null);
		this.taxonomySet = loader.getActiveDTS();
		IXbrlDocument doc = this.taxonomySet.getDocument(schema.getBaseURI());
		if (!(doc instanceof XbrlSchema)) {
			throw new IOException("extension schema not loaded: " + schema.getBaseURI());
		}
		this.targetSchema = (XbrlSchema) doc;
		this.targetSchema.setModified(true);

		XbrlDocument instanceDoc = new XbrlDocument(this.instanceUri, this.taxonomySet.getNameTable());
		this.instance = instanceDoc.createXbrlInstance();
		instanceDoc.appendChild(this.instance);
		this.instance.appendChild(this.instance.createSchemaRef(fileName(targetSchema.getBaseURI())));
		instanceDoc.setSchemas(this.taxonomySet);
		instanceDoc.setModified(true);

		if (builder != null) {
			builder.setTaxonomySet(this.taxonomySet);
			builder.setXbrlInstance(this.instance);
		}
	}

	/**
	 * The namespace names the report: type, company and period end, e.g.
	 * http://xbrl.mapping.word.org/extension/A4/000008/2013-12-31. The prefix starts with "user" and
	 * gets a number when the DTS uses it for another namespace.
	 */
	private void initNamespace() {
		XmtTemplate template = getTemplate();
		StringBuilder sb = new StringBuilder("http://xbrl.mapping.word.org/extension");
		appendPath(sb, template != null ? template.getReportType() : null);
		appendPath(sb, xbrlBuilder != null ? xbrlBuilder.getDefaultIdentifier() : null);
		appendPath(sb, xbrlBuilder != null ? xbrlBuilder.getPeriodEndDate() : null);
		namespaceURI = sb.toString();

		TaxonomySet dts = taxonomySet != null ? taxonomySet : officialTaxonomySet;
		prefix = EXTEND_PREFIX;
		int i = 0;
		while (dts != null) {
			String ns = dts.getNamespaceOfPrefix(prefix);
			if (ns == null || ns.equals(namespaceURI)) {
				break;
			}
			prefix = EXTEND_PREFIX + (++i);
		}
	}

	private static void appendPath(StringBuilder sb, String part) {
		if (!StringUtils.isEmpty(part)) {
			sb.append('/').append(StringUtils.deleteWhitespace(part).replace('/', '_'));
		}
	}

	/**
	 * "a/b/x.xml" with a new extension gives "a/b/x" + suffix.
	 */
	private String siblingUri(String suffix) {
		String uri = StringUtils.isEmpty(instanceUri) ? "http://temp.io/instance.xml" : instanceUri;
		int slash = uri.lastIndexOf('/');
		int dot = uri.lastIndexOf('.');
		if (dot > slash) {
			uri = uri.substring(0, dot);
		}
		return uri + suffix;
	}

	private static String fileName(String uri) {
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	/**
	 * The empty extension schema: its prefix, the instance and linkbase schemas and the official
	 * schemas are imported.
	 */
	private XbrlSchema createSchema(TaxonomySet dts) {
		XbrlSchema schema = new XbrlSchema(siblingUri(".xsd"), dts != null ? dts.getNameTable() : null);
		schema.setTargetNamespace(namespaceURI);
		schema.getNamespaceContext().add(prefix, namespaceURI);
		schema.getNamespaceContext().add("xbrli", QNameConstants.XBRLI);
		schema.getNamespaceContext().add("link", QNameConstants.LINK);
		schema.getNamespaceContext().add("xlink", QNameConstants.XLINK);
		schema.setElementFormDefault(XmlSchemaForm.QUALIFIED);
		schema.setAttributeFormDefault(XmlSchemaForm.UNQUALIFIED);
		addImport(schema, QNameConstants.XBRLI, "http://www.dalvibex.org/2003/xbrl-instance-2003-12-31.xsd");
		addImport(schema, QNameConstants.LINK, "http://www.dalvibex.org/2003/xbrl-linkbase-2003-12-31.xsd");
		List<String> uris = new ArrayList<String>();
		for (String uri : officialSchemas) {
			uris.add(uri);
		}
		if (uris.isEmpty() && dts != null && !StringUtils.isEmpty(dts.getEntryFile())) {
			uris.add(dts.getEntryFile());
		}
		for (String uri : uris) {
			IXbrlDocument doc = dts != null ? dts.getDocument(uri) : null;
			String ns = doc instanceof XbrlSchema ? ((XbrlSchema) doc).getTargetNamespace() : null;
			addImport(schema, ns, doc != null ? doc.getBaseURI() : uri);
		}
		return schema;
	}

	private static void addImport(XbrlSchema schema, String namespace, String location) {
		XmlSchemaImport imp = new XmlSchemaImport(schema);
		imp.setNamespace(namespace);
		imp.setSchemaLocation(location);
		schema.getExternals().add(imp);
	}

	/**
	 * Made on first use when the builder extends an existing instance: added to the DTS and
	 * referenced by the instance.
	 */
	private XbrlSchema ensureTargetSchema() {
		if (targetSchema == null && taxonomySet != null) {
			targetSchema = createSchema(taxonomySet);
			targetSchema.setModified(true);
			taxonomySet.add(targetSchema);
			if (instance != null) {
				// The new schemaRef follows the ones the instance has.
				SchemaRef ref = instance.createSchemaRef(fileName(targetSchema.getBaseURI()));
				List<XdmElement> refs = instance.elements(QNameConstants.schemaRef);
				XdmElement last = refs.isEmpty() ? null : refs.get(refs.size() - 1);
				if (last != null && last.getNextSibling() != null) {
					instance.insertBefore(ref, last.getNextSibling());
				} else if (last == null && instance.getFirstChild() != null) {
					instance.insertBefore(ref, instance.getFirstChild());
				} else {
					instance.appendChild(ref);
				}
			}
		}
		return targetSchema;
	}

	@Override
	public XbrlSchema getTargetSchema() {
		return targetSchema;
	}

	@Override
	public String[] getOfficialSchemas() {
		return officialSchemas;
	}

	@Override
	public String getExtendNamespaceURI() {
		return namespaceURI;
	}

	@Override
	public IXbrlBuilder getXbrlBuilder() {
		return xbrlBuilder;
	}

	public XbrlInstance getInstance() {
		return instance;
	}

	public TaxonomySet getOfficialTaxonomySet() {
		return officialTaxonomySet;
	}

	public XmtTemplate getTemplate() {
		return xbrlBuilder != null ? xbrlBuilder.getActiveTemplate() : null;
	}

	public DocumentMapping getDocumentMapping() {
		return xbrlBuilder != null ? xbrlBuilder.getMapping() : null;
	}

	/**
	 * True once the extension schema declares a concept.
	 */
	public boolean hasExtension() {
		return targetSchema != null && !targetSchema.getElements().isEmpty();
	}

	@Override
	public List<String> getCanRemoveFiles() {
		return canRemoveFiles;
	}

	/**
	 * The extension linkbase holding links of that name (label link, generic link); null when
	 * this builder made none.
	 */
	public Linkbase getLinkbase(QName linkName) {
		for (Linkbase linkbase : linkbases) {
			if (linkbase.getExtendedLink(linkName, null) != null) {
				return linkbase;
			}
		}
		return null;
	}

	private ExtendedLink getLabelLink() {
		Linkbase linkbase = getLinkbase(QNameConstants.labelLink);
		if (linkbase == null) {
			XbrlSchema schema = ensureTargetSchema();
			String uri = siblingUri("_lab.xml");
			XbrlDocument doc = new XbrlDocument(uri, taxonomySet.getNameTable());
			linkbase = doc.createLinkbase();
			doc.appendChild(linkbase);
			ExtendedLink link = linkbase.createExtendedLink(QNameConstants.labelLink);
			link.setRole(ROLE_LINK);
			linkbase.appendChild(link);
			doc.setModified(true);
			schema.addLinkbaseRef(doc);
			taxonomySet.addDocument(doc);
			linkbases.add(linkbase);
			canRemoveFiles.add(uri);
		}
		return linkbase.getExtendedLink(QNameConstants.labelLink, null);
	}

	/**
	 * Writes the standard label and, when it differs, the short one as terse label (zh-CN).
	 */
	private void addLabels(XbrlConcept concept, String standardLabel, String shortLabel) {
		if (StringUtils.isEmpty(standardLabel) && StringUtils.isEmpty(shortLabel)) {
			return;
		}
		ExtendedLink link = getLabelLink();
		Loc loc = link.createLoc(concept, concept.getId());
		link.appendChild(loc);
		String text = StringUtils.isEmpty(standardLabel) ? shortLabel : standardLabel;
		addLabel(link, loc, "lbl_" + concept.getId(), ROLE_LABEL, text);
		if (!StringUtils.isEmpty(shortLabel) && !shortLabel.equals(text)) {
			addLabel(link, loc, "lbl_" + concept.getId() + "_terse", ROLE_TERSE_LABEL, shortLabel);
		}
		((XbrlDocument) link.getOwnerDocument()).setModified(true);
	}

	private static void addLabel(ExtendedLink link, Loc loc, String id, String role, String text) {
		Label label = (Label) link.createResource(QNameConstants.label, id, role);
		label.setAttribute(QNameConstants.xmlLang, "zh-CN");
		label.setInnerText(text);
		link.appendChild(label);
		Arc arc = link.createArc(QNameConstants.labelArc, ARCROLE_CONCEPT_LABEL, "1.0");
		arc.setFrom(loc.getLabel());
		arc.setTo(label.getLabel());
		link.appendChild(arc);
	}

	/**
	 * Turns a label into a concept name: characters a name cannot hold are dropped, and a name
	 * that cannot start with what is left gets "_" in front.
	 */
	private static String toConceptName(String text) {
		StringBuilder sb = new StringBuilder();
		if (text != null) {
			for (char c : text.trim().toCharArray()) {
				if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.') {
					sb.append(c);
				}
			}
		}
		if (sb.length() == 0) {
			return "ExtendConcept";
		}
		if (!Character.isLetter(sb.charAt(0)) && sb.charAt(0) != '_') {
			sb.insert(0, '_');
		}
		return sb.toString();
	}

	private static String localName(String name) {
		int colon = name.indexOf(':');
		return colon < 0 ? name.trim() : name.substring(colon + 1).trim();
	}

	/**
	 * The concept of that name in the extension schema, or of the name with "_2", "_3"... when the
	 * first ones hold a concept of another kind; null when a free name is found first (its name
	 * is left in freeName).
	 */
	private XbrlConcept findConcept(String name, boolean tuple, QName type, StringBuilder freeName) {
		XbrlSchema schema = ensureTargetSchema();
		for (int i = 1;; i++) {
			String candidate = i == 1 ? name : name + "_" + i;
			XmlSchemaElement e = schema.getElementByName(IQName.get(namespaceURI, candidate));
			if (!(e instanceof XbrlConcept)) {
				freeName.append(candidate);
				return null;
			}
			XbrlConcept c = (XbrlConcept) e;
			if (tuple ? c.isTuple() : (c.isItem() && (type == null || type.equals(c.getSchemaTypeName())))) {
				return c;
			}
		}
	}

	private XbrlConcept newConcept(String name, QName substitutionGroup) {
		XbrlConcept concept = new XbrlConcept(targetSchema, true);
		concept.setName(name);
		concept.setId(prefix + "_" + name);
		concept.setSubstitutionGroup(substitutionGroup);
		concept.setNillable(true);
		return concept;
	}

	private void addConcept(XbrlConcept concept) {
		targetSchema.getItems().add(concept);
		targetSchema.setModified(true);
	}

	/**
	 * The type named by the data type of the mapping: "prefix:name", a type name of the instance
	 * schema ("monetaryItemType") or a short name ("Monetary" gives xbrli:monetaryItemType); null
	 * when it names no known type.
	 */
	private QName resolveType(String dataType) {
		if (StringUtils.isEmpty(dataType)) {
			return null;
		}
		dataType = dataType.trim();
		QName type;
		int colon = dataType.indexOf(':');
		if (colon > 0) {
			String ns = taxonomySet.getNamespaceOfPrefix(dataType.substring(0, colon));
			if (ns == null && "xbrli".equals(dataType.substring(0, colon))) {
				ns = QNameConstants.XBRLI;
			}
			if (ns == null) {
				return null;
			}
			type = IQName.get(ns, dataType.substring(colon + 1));
		} else if (dataType.endsWith("ItemType")) {
			type = IQName.get(QNameConstants.XBRLI, dataType);
		} else {
			type = IQName.get(QNameConstants.XBRLI, StringUtils.uncapitalize(dataType) + "ItemType");
		}
		if (QNameConstants.XBRLI.equals(type.getNamespaceURI())) {
			return type;
		}
		XbrlSchema schema = taxonomySet.getSchema(type.getNamespaceURI());
		if (schema == null || taxonomySet.getTypeByQName(type) == null) {
			return null;
		}
		if (schema != targetSchema) {
			targetSchema.importCoreSchema(schema, type.getNamespaceURI(), schema.getBaseURI());
		}
		return type;
	}

	private void copyBalance(XbrlConcept from, XbrlConcept to) {
		if (from != null && from.getBalance() != BalanceType.None && to.isMonetaryItem()) {
			to.setBalance(from.getBalance() == BalanceType.Debit ? "debit" : "credit");
		}
	}

	/**
	 * A cached concept counts only while it is a concept of this DTS; a new build (new DTS) of
	 * the same mapping makes it again.
	 */
	private boolean isCurrent(XbrlConcept concept) {
		return concept != null && taxonomySet != null && taxonomySet.getConcept(concept.getQName()) == concept;
	}

	/**
	 * The concept already built for ec, or the DTS concept it names; null when there is none.
	 */
	private XbrlConcept existingConcept(ExtendConcept ec) {
		if (isCurrent(ec.getXbrlConcept())) {
			return ec.getXbrlConcept();
		}
		if (!StringUtils.isEmpty(ec.getConceptName())) {
			XbrlConcept named = taxonomySet.getConcept(ec.getConceptName());
			if (named != null) {
				ec.setXbrlConcept(named);
				return named;
			}
		}
		return null;
	}

	/**
	 * The concept of an extension item: the named one when the mapping names a concept of the
	 * DTS, else the extension item named after its label. Type, period and balance come from the
	 * mapping, then from the reference concept and the item's period.
	 */
	public XbrlConcept BuildConcept(ExtendConcept ec, MapItemType item) {
		if (ec == null || taxonomySet == null) {
			return null;
		}
		XbrlConcept existing = existingConcept(ec);
		if (existing != null) {
			return existing;
		}
		XbrlConcept ref = StringUtils.isEmpty(ec.getReferenceConcept()) ? null : taxonomySet.getConcept(ec
				.getReferenceConcept());
		String name = !StringUtils.isEmpty(ec.getConceptName()) ? toConceptName(localName(ec.getConceptName()))
				: toConceptName(ec.getStandardLabel());
		ensureTargetSchema();
		QName type = resolveType(ec.getDataType());
		if (type == null && ref != null && ref.isItem()) {
			type = ref.getSchemaTypeName();
		}
		if (type == null) {
			type = QNameConstants.stringItemType;
		}
		StringBuilder freeName = new StringBuilder();
		XbrlConcept concept = findConcept(name, false, type, freeName);
		if (concept == null) {
			concept = newConcept(freeName.toString(), QNameConstants.Item);
			concept.setSchemaTypeName(type);
			PeriodType period = ec.getPeriodType();
			if (period == null || period == PeriodType.None) {
				period = ref != null ? ref.getPeriodType() : PeriodType.None;
			}
			if (period == PeriodType.None && item != null && getTemplate() != null
					&& !StringUtils.isEmpty(item.getPeriodRef())) {
				XmtPeriod p = getTemplate().getPeriod(item.getPeriodRef());
				period = p != null ? p.getPeriodType() : PeriodType.None;
			}
			concept.setPeriodType(period == PeriodType.None ? PeriodType.Duration : period);
			addConcept(concept);
			copyBalance(ref, concept);
			addLabels(concept, ec.getStandardLabel(), ec.getShortLabel());
		}
		ec.setXbrlConcept(concept);
		return concept;
	}

	/**
	 * The concept of an extension tuple, named after its label; its content model lists the
	 * concepts of the tuple's mappings (extension ones are built first), or those of the
	 * reference tuple when the mappings give none.
	 */
	public XbrlConcept BuildConcept(ExtendConcept ec, ITuple tuple) {
		if (ec == null || taxonomySet == null) {
			return null;
		}
		XbrlConcept existing = existingConcept(ec);
		if (existing != null) {
			return existing;
		}
		List<XbrlConcept> children = new ArrayList<XbrlConcept>();
		if (tuple != null) {
			collectChildConcepts(tuple.getChildren(), children);
		}
		XbrlConcept ref = StringUtils.isEmpty(ec.getReferenceConcept()) ? null : taxonomySet.getConcept(ec
				.getReferenceConcept());
		if (children.isEmpty() && ref != null && ref.isTuple() && ref.getChildConcepts() != null) {
			for (XbrlConcept c : ref.getChildConcepts()) {
				children.add(c);
			}
		}
		String name = !StringUtils.isEmpty(ec.getConceptName()) ? toConceptName(localName(ec.getConceptName()))
				: toConceptName(ec.getStandardLabel());
		StringBuilder freeName = new StringBuilder();
		XbrlConcept concept = findConcept(name, true, null, freeName);
		if (concept == null) {
			concept = newConcept(freeName.toString(), QNameConstants.Tuple);
			addConcept(concept);
			addLabels(concept, ec.getStandardLabel(), ec.getShortLabel());
		}
		addParticles(concept, children);
		ec.setXbrlConcept(concept);
		return concept;
	}

	/**
	 * Concepts of the mappings, in order; containers without a concept are looked into.
	 */
	private void collectChildConcepts(List<IMapInfo> infos, List<XbrlConcept> concepts) {
		if (infos == null) {
			return;
		}
		for (IMapInfo info : infos) {
			if (info instanceof MapConcept) {
				MapConcept mc = (MapConcept) info;
				XbrlConcept c = null;
				if (mc.getExtendConcept() != null) {
					if (mc instanceof MapItemType) {
						c = BuildConcept(mc.getExtendConcept(), (MapItemType) mc);
					} else if (mc instanceof ITuple) {
						c = BuildConcept(mc.getExtendConcept(), (ITuple) mc);
					}
				} else {
					c = mc.getXbrlConcept();
				}
				if (c != null && !concepts.contains(c)) {
					concepts.add(c);
				}
			} else if (info != null) {
				collectChildConcepts(info.getChildren(), concepts);
			}
		}
	}

	/**
	 * The sequence of a tuple's content model, made when the tuple has none yet: a restriction of
	 * anyType with xbrli:tupleAttrs, as the instance schema wants for tuples.
	 */
	private XmlSchemaGroupBase getSequence(XbrlConcept tuple) {
		XmlSchemaComplexType type = tuple.getSchemaType() instanceof XmlSchemaComplexType ? (XmlSchemaComplexType) tuple
				.getSchemaType() : null;
		if (type == null) {
			type = new XmlSchemaComplexType(targetSchema, false);
			tuple.setSchemaType(type);
		}
		if (type.getContentModel() instanceof XmlSchemaComplexContent) {
			XmlSchemaObject content = ((XmlSchemaComplexContent) type.getContentModel()).getContent();
			if (content instanceof XmlSchemaComplexContentRestriction) {
				XmlSchemaComplexContentRestriction restriction = (XmlSchemaComplexContentRestriction) content;
				if (!(restriction.getParticle() instanceof XmlSchemaGroupBase)) {
					restriction.setParticle(new XmlSchemaSequence());
				}
				return (XmlSchemaGroupBase) restriction.getParticle();
			}
		}
		XmlSchemaComplexContent contentModel = new XmlSchemaComplexContent();
		contentModel.setMixed(false);
		type.setContentModel(contentModel);
		XmlSchemaComplexContentRestriction restriction = new XmlSchemaComplexContentRestriction();
		restriction.setBaseTypeName(anyTypeName);
		contentModel.setContent(restriction);
		XmlSchemaAttributeGroupRef attributes = new XmlSchemaAttributeGroupRef(targetSchema);
		attributes.setRefName(tupleAttrsName);
		restriction.getAttributes().add(attributes);
		XmlSchemaSequence sequence = new XmlSchemaSequence();
		restriction.setParticle(sequence);
		return sequence;
	}

	/**
	 * Appends refs to the concepts the tuple's content model does not list yet; schemas of other
	 * namespaces are imported and their prefixes declared.
	 */
	private void addParticles(XbrlConcept tuple, List<XbrlConcept> children) {
		if (tuple.getSchema() != targetSchema) {
			return;
		}
		XmlSchemaGroupBase sequence = getSequence(tuple);
		Set<QName> listed = new HashSet<QName>();
		for (XmlSchemaObject o : sequence.getItems()) {
			if (o instanceof XbrlConcept) {
				listed.add(((XbrlConcept) o).getRefName());
			}
		}
		for (XbrlConcept child : children) {
			if (child == null || !listed.add(child.getQName())) {
				continue;
			}
			XbrlConcept particle = new XbrlConcept(targetSchema, false);
			particle.getRef().setTargetQName(child.getQName());
			sequence.getItems().add(particle);
			String ns = child.getQName().getNamespaceURI();
			if (!namespaceURI.equals(ns)) {
				String p = taxonomySet.getPrefixOfNamespaceURI(ns);
				if (!StringUtils.isEmpty(p) && targetSchema.getPrefixOfNamespace(ns) == null) {
					targetSchema.getNamespaceContext().add(p, ns);
				}
				XbrlSchema schema = child.getSchema();
				targetSchema.importCoreSchema(schema, ns, schema.getBaseURI());
			}
			targetSchema.setModified(true);
		}
	}

	/**
	 * The concept of a serial item at its position: the item's concept name without its end
	 * number plus the position, with the item concept's type, period and balance, in the
	 * extension namespace.
	 */
	@Override
	public XbrlConcept BuildConcept(ISerialItem item) {
		if (item == null || item.getItem() == null || taxonomySet == null) {
			return null;
		}
		MapItemType mi = item.getItem();
		XbrlConcept base = mi.getXbrlConcept();
		if (base == null && !StringUtils.isEmpty(mi.getConcept())) {
			base = taxonomySet.getConcept(mi.getConcept());
		}
		if (base == null) {
			return null;
		}
		String name = StringHelper.trimEndNumber(base.getName()) + item.getPosition();
		XmlSchemaElement e = ensureTargetSchema().getElementByName(IQName.get(namespaceURI, name));
		if (e instanceof XbrlConcept) {
			return (XbrlConcept) e;
		}
		XbrlConcept concept = newConcept(name, base.isTuple() ? QNameConstants.Tuple : QNameConstants.Item);
		if (!base.isTuple()) {
			concept.setSchemaTypeName(base.getSchemaTypeName());
			concept.setPeriodType(base.getPeriodType());
			if (base.getSchemaTypeName() != null
					&& !QNameConstants.XBRLI.equals(base.getSchemaTypeName().getNamespaceURI())) {
				resolveType(base.getPrefixedName(base.getSchemaTypeName()));
			}
		}
		addConcept(concept);
		copyBalance(base, concept);
		String label = XbrlHelper.getStandardLabel(taxonomySet, base);
		if (!StringUtils.isEmpty(label)) {
			addLabels(concept, StringHelper.trimEndNumber(label) + item.getPosition(), null);
		}
		return concept;
	}

	/**
	 * The extension tuple that holds a tuple of another namespace beside the extension facts
	 * taken out of it: "Extend" plus the tuple's name, listing the tuple and then the extension
	 * concepts (ones seen later are appended).
	 */
	@Override
	public XbrlConcept BuildTuple(XbrlConcept addedConcept, List<XbrlConcept> currentTuples) {
		if (addedConcept == null || taxonomySet == null) {
			return null;
		}
		StringBuilder freeName = new StringBuilder();
		XbrlConcept concept = findConcept("Extend" + addedConcept.getName(), true, null, freeName);
		if (concept == null) {
			concept = newConcept(freeName.toString(), QNameConstants.Tuple);
			addConcept(concept);
			String label = XbrlHelper.getStandardLabel(taxonomySet, addedConcept);
			addLabels(concept, label, null);
		}
		List<XbrlConcept> children = new ArrayList<XbrlConcept>();
		children.add(addedConcept);
		if (currentTuples != null) {
			children.addAll(currentTuples);
		}
		addParticles(concept, children);
		return concept;
	}

	/**
	 * Builds the item's complex rules, and its simple rules with complex conditions, into the
	 * formula linkbase; an item is built once until clear().
	 */
	@Override
	public void buildRule(MapItemType mi) {
		if (mi == null || !ruleItems.add(mi)) {
			return;
		}
		FormulaBuilder fb = getFormulaBuilder();
		for (ComplexRule rule : mi.getComplexRules()) {
			fb.buildItemAssertion(mi, rule);
		}
		if (mi.getSimpleRules() != null) {
			for (SimpleRule rule : mi.getSimpleRules()) {
				fb.buildItemAssertion(mi, rule);
			}
		}
	}

	/**
	 * Made on first use. With usingTemplateFormula, rules whose ids are assertions of the official
	 * taxonomy reuse those.
	 */
	@Override
	public FormulaBuilder getFormulaBuilder() {
		if (formulaBuilder == null) {
			try {
				formulaBuilder = new FormulaBuilder(taxonomySet, this);
			} catch (DataModelException | IOException | XMLStreamException e) {
				throw new IllegalStateException("create formula linkbase", e);
			}
			formulaBuilder.assertionIdsLoaded = usingTemplateFormula;
			Linkbase linkbase = formulaBuilder.getFormulaLinkbase();
			if (linkbase != null && !linkbases.contains(linkbase)) {
				linkbases.add(linkbase);
			}
			if (formulaBuilder.getFormulaUri() != null) {
				canRemoveFiles.add(formulaBuilder.getFormulaUri());
			}
		}
		return formulaBuilder;
	}

	@Override
	public boolean isContainFormula() {
		if (formulaBuilder != null && formulaBuilder.getBuildCount() > 0) {
			return true;
		}
		return taxonomySet != null && taxonomySet.hasFormula();
	}

	/**
	 * Compiles the DTS again, so the extension's concepts, labels and formulas are seen by
	 * validation.
	 */
	@Override
	public void compileExtendedSchema() {
		if (taxonomySet == null || targetSchema == null) {
			return;
		}
		try {
			taxonomySet.compileLinkbases();
		} catch (RuntimeException e) {
			logger.error("compile extension: " + targetSchema.getBaseURI(), e);
			throw e;
		}
	}

	/**
	 * Forgets which items had their rules built, for the next pass of rules.
	 */
	@Override
	public void clear() {
		ruleItems.clear();
	}
}
