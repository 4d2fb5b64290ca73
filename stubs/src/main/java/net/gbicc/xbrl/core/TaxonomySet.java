/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.gbicc.xbrl.core.dimension.XdtCompiledHypercube;
import net.gbicc.xbrl.core.dimension.XdtDRS;
import net.gbicc.xbrl.core.formula.FormulaContext;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.xml.NameTable;
import system.xml.XmlNameTable;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaAttribute;
import system.xml.schema.XmlSchemaAttributeGroup;
import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaObject;
import system.xml.schema.XmlSchemaType;

/**
 * A DTS: the schemas and linkbases discovered from an entry point, with the concepts, prefixes,
 * role types and the relationship sets compiled from the linkbases (labels, presentation,
 * calculation, definition with its dimensional relationship sets, and formula links).
 */
public class TaxonomySet {
	private static final Map<String, QName> CORE_BASES = new HashMap<String, QName>();
	private final XmlNameTable nameTable;
	private final Map<String, IXbrlDocument> documents = new LinkedHashMap<String, IXbrlDocument>();
	private final List<XbrlSchema> schemas = new ArrayList<XbrlSchema>();
	private final Map<String, String> prefixes = new LinkedHashMap<String, String>();
	private final RoleTypeMap<RoleType> roleTypes = new RoleTypeMap<RoleType>(RoleType.class);
	private final RoleTypeMap<ArcroleType> arcroleTypes = new RoleTypeMap<ArcroleType>(ArcroleType.class);
	private final Date loadTime = new Date();
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private final TaxonomySet baseTaxonomySet;
	private String entryFile;
	private HandlerContext handlerContext;
	private ProcessContext processContext;
	private FormulaContext formulaContext;
	private boolean formulaContextSet;
	private List<RelationshipSet> relationshipSets;
	private Map<XbrlConcept, List<Label>> labels;
	private Map<QName, XdtDRS> drs;
	private Map<QName, QName> dimensionDefaults;

	static {
		for (String t : new String[] { "decimal", "monetary", "shares", "pure", "fraction" })
			CORE_BASES.put(t + "ItemType", IQName.get(QNameConstants.XS, "decimal"));
		for (String t : new String[] { "float", "double", "integer", "nonPositiveInteger", "negativeInteger", "long",
				"int", "short", "byte", "nonNegativeInteger", "unsignedLong", "unsignedInt", "unsignedShort",
				"unsignedByte", "positiveInteger", "string", "boolean", "hexBinary", "base64Binary", "anyURI", "QName",
				"duration", "time", "date", "gYearMonth", "gYear", "gMonthDay", "gDay", "gMonth", "normalizedString",
				"token", "language", "Name", "NCName" })
			CORE_BASES.put(t + "ItemType", IQName.get(QNameConstants.XS, t));
		CORE_BASES.put("dateTimeItemType", IQName.get(QNameConstants.XS, "dateTime"));
	}

	public TaxonomySet() {
		this(null, null);
	}

	TaxonomySet(TaxonomySet base, XmlNameTable nameTable) {
		this.baseTaxonomySet = base;
		this.nameTable = nameTable != null ? nameTable : base != null ? base.nameTable : new NameTable();
		if (base != null) {
			entryFile = base.entryFile;
			handlerContext = base.handlerContext;
			for (IXbrlDocument doc : base.getDocuments())
				addDocument(doc);
		}
	}

	/**
	 * The base type of an XBRL item type of the instance namespace, for when its schema is not
	 * in the DTS; null for other names.
	 */
	static QName coreBaseType(QName type) {
		if (type == null || !QNameConstants.XBRLI.equals(type.getNamespaceURI()))
			return null;
		return CORE_BASES.get(type.getLocalPart());
	}

	/**
	 * The DTS this one was made from (its documents were copied), or null.
	 */
	public TaxonomySet getBaseTaxonomySet() {
		return baseTaxonomySet;
	}

	public XmlNameTable getNameTable() {
		return nameTable;
	}

	public Date getLoadTime() {
		return loadTime;
	}

	/**
	 * The URI of the entry point the DTS was loaded from.
	 */
	public String getEntryFile() {
		return entryFile;
	}

	void setEntryFile(String uri) {
		if (entryFile == null)
			entryFile = uri;
	}

	public HandlerContext getHandlerContext() {
		return handlerContext;
	}

	public void setHandlerContext(HandlerContext value) {
		this.handlerContext = value;
	}

	/**
	 * A named setting of the DTS for the processors that read it.
	 */
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/**
	 * Adds the core schema of that namespace (XbrlLoader.getXbrlCore()) to the DTS when it
	 * has no schema of it.
	 */
	public void attachStandardSchema(String namespaceURI) {
		if (getSchema(namespaceURI) != null)
			return;
		TaxonomySet core = XbrlLoader.getXbrlCore();
		if (core != null && core != this)
			add(core.getSchema(namespaceURI));
	}

	public ProcessContext getProcessContext() {
		if (processContext == null)
			processContext = new ProcessContext(this);
		return processContext;
	}

	// ---------------------------------------------------------------- documents

	/**
	 * Adds a schema (and its prefixes and role types) to the DTS; null is ignored.
	 */
	public void add(XmlSchema xmlSchema) {
		if (!(xmlSchema instanceof XbrlSchema) || schemas.contains(xmlSchema))
			return;
		XbrlSchema schema = (XbrlSchema) xmlSchema;
		schemas.add(schema);
		schema.setOwnerDTS(this);
		if (schema.getBaseURI() != null)
			documents.putIfAbsent(schema.getBaseURI(), schema);
		for (Map.Entry<String, String> e : schema.getNamespaceContext().map().entrySet()) {
			if (!e.getKey().isEmpty() && e.getValue() != null)
				prefixes.putIfAbsent(e.getKey(), e.getValue());
		}
		for (RoleType r : schema.getRoleTypes())
			roleTypes.add(r);
		for (ArcroleType r : schema.getArcroleTypes())
			arcroleTypes.add(r);
		invalidate();
	}

	/**
	 * Adds a schema or a linkbase (or instance) document to the DTS.
	 */
	public void addDocument(IXbrlDocument doc) {
		if (doc == null)
			return;
		if (doc instanceof XbrlSchema) {
			add((XbrlSchema) doc);
			return;
		}
		if (doc.getBaseURI() != null)
			documents.put(doc.getBaseURI(), doc);
		if (doc instanceof XbrlDocument) {
			XdmElement root = ((XbrlDocument) doc).getDocumentElement();
			if (root != null) {
				for (system.qizx.xdm.XdmAttribute ns : root.getNamespaceDeclarations()) {
					if (!ns.getLocalName().isEmpty())
						prefixes.putIfAbsent(ns.getLocalName(), ns.getInnerText());
				}
			}
		}
		invalidate();
	}

	/**
	 * The document of that URI in the DTS, or null.
	 */
	public IXbrlDocument getDocument(String uri) {
		if (uri == null)
			return null;
		IXbrlDocument doc = documents.get(uri);
		if (doc == null)
			doc = documents.get(XbrlLoader.toUri(uri));
		if (doc == null) {
			String norm = XbrlDocument.resolve(null, uri);
			doc = documents.get(norm);
		}
		return doc;
	}

	public IXbrlDocument getDocument(java.net.URI uri) {
		return uri == null ? null : getDocument(uri.toString());
	}

	public List<IXbrlDocument> getDocuments() {
		return new ArrayList<IXbrlDocument>(documents.values());
	}

	/**
	 * The first schema of that target namespace, or null.
	 */
	public XbrlSchema getSchema(String namespaceURI) {
		for (XbrlSchema s : schemas) {
			if (namespaceURI != null && namespaceURI.equals(s.getTargetNamespace()))
				return s;
		}
		return null;
	}

	/**
	 * The schemas of that target namespace.
	 */
	public XmlSchema[] getSchemas(String namespaceURI) {
		List<XmlSchema> list = new ArrayList<XmlSchema>();
		for (XbrlSchema s : schemas) {
			if (namespaceURI != null && namespaceURI.equals(s.getTargetNamespace()))
				list.add(s);
		}
		return list.toArray(new XmlSchema[list.size()]);
	}

	// ---------------------------------------------------------------- names

	public String getNamespaceOfPrefix(String prefix) {
		String ns = prefixes.get(prefix);
		if (ns == null && baseTaxonomySet != null)
			ns = baseTaxonomySet.getNamespaceOfPrefix(prefix);
		if (ns == null && this != XbrlLoader.coreOrNull() && XbrlLoader.coreOrNull() != null)
			ns = XbrlLoader.coreOrNull().prefixes.get(prefix);
		return ns;
	}

	public String getPrefixOfNamespaceURI(String namespaceURI) {
		for (Map.Entry<String, String> e : prefixes.entrySet()) {
			if (e.getValue().equals(namespaceURI))
				return e.getKey();
		}
		TaxonomySet core = XbrlLoader.coreOrNull();
		if (core != null && core != this) {
			for (Map.Entry<String, String> e : core.prefixes.entrySet()) {
				if (e.getValue().equals(namespaceURI))
					return e.getKey();
			}
		}
		return null;
	}

	void addPrefix(String prefix, String namespaceURI) {
		prefixes.putIfAbsent(prefix, namespaceURI);
	}

	/**
	 * The concept of a name: prefix:local (prefixes of the DTS), {namespace}local or a bare local
	 * name (the first concept of that local name).
	 */
	public XbrlConcept getConcept(String name) {
		if (name == null || name.isEmpty())
			return null;
		name = name.trim();
		if (name.startsWith("{")) {
			int end = name.indexOf('}');
			if (end > 0)
				return getConcept(name.substring(end + 1), name.substring(1, end));
		}
		int colon = name.indexOf(':');
		if (colon > 0) {
			String ns = getNamespaceOfPrefix(name.substring(0, colon));
			return ns == null ? null : getConcept(name.substring(colon + 1), ns);
		}
		for (XbrlSchema s : schemas) {
			XmlSchemaElement e = s.getElementByName(IQName.get(s.getTargetNamespace() == null ? "" : s.getTargetNamespace(), name));
			if (e instanceof XbrlConcept)
				return (XbrlConcept) e;
		}
		return null;
	}

	public XbrlConcept getConcept(QName name) {
		return name == null ? null : getConcept(name.getLocalPart(), name.getNamespaceURI());
	}

	public XbrlConcept getConcept(String localName, String namespaceURI) {
		QName q = IQName.get(namespaceURI == null ? "" : namespaceURI, localName);
		for (XbrlSchema s : schemas) {
			if (q.getNamespaceURI().equals(s.getTargetNamespace())) {
				XmlSchemaElement e = s.getElementByName(q);
				if (e instanceof XbrlConcept)
					return (XbrlConcept) e;
			}
		}
		return null;
	}

	public XbrlConcept getConceptById(String id) {
		if (id == null)
			return null;
		for (XbrlSchema s : schemas) {
			for (XmlSchemaElement e : s.getElements().values()) {
				if (e instanceof XbrlConcept && id.equals(((XbrlConcept) e).getId()))
					return (XbrlConcept) e;
			}
		}
		return null;
	}

	/**
	 * The concept an href (schema URI#id) points at, or null.
	 */
	XbrlConcept getConceptByHref(String href) {
		Object o = resolveHref(null, href);
		return o instanceof XbrlConcept ? (XbrlConcept) o : null;
	}

	/**
	 * What an href made in a document points at: a concept or role type of a schema, an
	 * element of a linkbase (by id), else null.
	 */
	Object resolveHref(XdmDocument from, String href) {
		if (href == null)
			return null;
		String abs = XbrlDocument.resolve(from == null ? null : from.getBaseURI(), href);
		int hash = abs.indexOf('#');
		String uri = hash < 0 ? abs : abs.substring(0, hash);
		String id = hash < 0 ? null : abs.substring(hash + 1);
		IXbrlDocument doc = uri.isEmpty() && from instanceof IXbrlDocument ? (IXbrlDocument) from : getDocument(uri);
		if (id == null || doc == null)
			return null;
		if (id.startsWith("element(") || id.startsWith("xpointer("))
			return null;
		if (doc instanceof XbrlSchema) {
			XbrlSchema s = (XbrlSchema) doc;
			for (XmlSchemaElement e : s.getElements().values()) {
				if (e instanceof XbrlConcept && id.equals(((XbrlConcept) e).getId()))
					return e;
			}
			for (RoleType r : s.getRoleTypes()) {
				if (id.equals(r.getId()))
					return r;
			}
			for (ArcroleType r : s.getArcroleTypes()) {
				if (id.equals(r.getId()))
					return r;
			}
			return null;
		}
		if (doc instanceof XdmDocument)
			return ((XdmDocument) doc).getElementById(id);
		return null;
	}

	// ---------------------------------------------------------------- types

	/**
	 * The named type of the DTS with that name, or null.
	 */
	public XmlSchemaType getTypeByQName(QName name) {
		if (name == null)
			return null;
		QName q = IQName.get(name.getNamespaceURI(), name.getLocalPart());
		for (XbrlSchema s : schemas) {
			XmlSchemaType t = s.getSchemaTypes().get(q);
			if (t != null)
				return t;
		}
		return null;
	}

	QName getBaseType(QName type) {
		QName q = IQName.get(type.getNamespaceURI(), type.getLocalPart());
		for (XbrlSchema s : schemas) {
			if (q.getNamespaceURI().equals(s.getTargetNamespace())) {
				QName base = s.getBaseType(q);
				if (base != null)
					return base;
			}
		}
		return null;
	}

	/**
	 * An attribute group declared by a schema of the DTS, or null.
	 */
	public XmlSchemaAttributeGroup getAttributeGroupByQName(QName name) {
		if (name == null)
			return null;
		for (XbrlSchema s : schemas) {
			if (!name.getNamespaceURI().equals(s.getTargetNamespace()))
				continue;
			for (XmlSchemaObject o : s.getItems()) {
				if (o instanceof XbrlSchema.RawItem) {
					XdmElement e = ((XbrlSchema.RawItem) o).element;
					if ("attributeGroup".equals(e.getLocalName()) && name.getLocalPart().equals(e.getAttributeValue("name")))
						return new XmlSchemaAttributeGroup(name);
				}
			}
		}
		return null;
	}

	/**
	 * Attributes with default values a type gives its elements. The stand-in reads none and
	 * returns null.
	 */
	public List<XmlSchemaAttribute> getDefaultAttributes(XmlSchemaType type) {
		return null;
	}

	public RoleTypeMap<RoleType> getRoleTypes() {
		return roleTypes;
	}

	public RoleTypeMap<ArcroleType> getArcroleTypes() {
		return arcroleTypes;
	}

	// ---------------------------------------------------------------- relationships

	/**
	 * Drops what was compiled from the linkbases, to compile again when asked.
	 */
	void invalidate() {
		relationshipSets = null;
		labels = null;
		drs = null;
		dimensionDefaults = null;
		if (!formulaContextSet)
			formulaContext = null;
	}

	/**
	 * Compiles the linkbases again after these were added or changed.
	 */
	public void compileLinkbases(List<Linkbase> changed) {
		if (changed != null) {
			for (Linkbase l : changed) {
				if (l.getOwnerDocument() instanceof XbrlDocument && getDocument(l.getOwnerDocument().getBaseURI()) == null)
					addDocument((XbrlDocument) l.getOwnerDocument());
			}
		}
		if (!formulaContextSet)
			formulaContext = null;
		compileLinkbases();
	}

	/**
	 * Compiles the relationship sets, the formula context and the dimensional relationship
	 * sets from the linkbases of the DTS.
	 */
	public void compileLinkbases() {
		Map<String, RelationshipSet> sets = new LinkedHashMap<String, RelationshipSet>();
		FormulaContext formula = null;
		for (IXbrlDocument doc : getDocuments()) {
			if (!(doc instanceof XbrlDocument))
				continue;
			XdmElement root = ((XbrlDocument) doc).getDocumentElement();
			if (!(root instanceof Linkbase))
				continue;
			for (XdmElement link : root.elements()) {
				if (!"extended".equals(link.getAttributeValue(QNameConstants.xlinkType)))
					continue;
				RelationshipSet.addLink(this, link, sets);
				if (QNameConstants.GEN.equals(link.getNamespaceURI()) && "link".equals(link.getLocalName())) {
					if (formula == null)
						formula = new FormulaContext();
					formula.addLink(link);
				}
			}
		}
		relationshipSets = new ArrayList<RelationshipSet>(sets.values());
		if (!formulaContextSet)
			formulaContext = formula;
		labels = new java.util.IdentityHashMap<XbrlConcept, List<Label>>();
		for (RelationshipSet set : relationshipSets) {
			for (Relationship r : set.getRelationships()) {
				if (r.fromTarget() instanceof XbrlConcept && r.toTarget() instanceof Label)
					labels.computeIfAbsent((XbrlConcept) r.fromTarget(), k -> new ArrayList<Label>()).add((Label) r.toTarget());
			}
		}
		compileDimensions();
	}

	private List<RelationshipSet> sets() {
		if (relationshipSets == null)
			compileLinkbases();
		return relationshipSets;
	}

	public List<RelationshipSet> getRelationshipSets() {
		return sets();
	}

	private List<RelationshipSet> setsOf(String linkType) {
		List<RelationshipSet> list = new ArrayList<RelationshipSet>();
		for (RelationshipSet s : sets()) {
			if (linkType.equals(s.getLinkType()))
				list.add(s);
		}
		return list;
	}

	public List<RelationshipSet> getLabelRelationships() {
		return setsOf("labelLink");
	}

	public List<RelationshipSet> getPresentationRelationships() {
		return setsOf("presentationLink");
	}

	public List<RelationshipSet> getDefinitionRelationships() {
		return setsOf("definitionLink");
	}

	/**
	 * The relationships of generic links (formula and generic label links), one set per link role
	 * holding the arcs of every arcrole.
	 */
	public List<RelationshipSet> getGenericRelationships() {
		Map<String, RelationshipSet> byRole = new LinkedHashMap<String, RelationshipSet>();
		for (RelationshipSet s : sets()) {
			if (!"link".equals(s.getLinkType()))
				continue;
			RelationshipSet all = byRole.computeIfAbsent(s.getRoleURI(), role -> new RelationshipSet(this, role, "link", null));
			for (Relationship r : s.getRelationships())
				all.add(r);
		}
		return new ArrayList<RelationshipSet>(byRole.values());
	}

	List<Label> getLabels(XbrlConcept concept) {
		sets();
		List<Label> list = labels.get(concept);
		return list == null ? new ArrayList<Label>() : new ArrayList<Label>(list);
	}

	// ---------------------------------------------------------------- formula

	/**
	 * The formula resources of the DTS; null when it has no generic link.
	 */
	public FormulaContext getFormulaContext() {
		if (!formulaContextSet)
			sets();
		return formulaContext;
	}

	public void setFormulaContext(FormulaContext value) {
		this.formulaContext = value;
		this.formulaContextSet = true;
	}

	/**
	 * True when the DTS has assertions.
	 */
	public boolean hasFormula() {
		FormulaContext fc = getFormulaContext();
		return fc != null && !fc.getAssertionIDs().isEmpty();
	}

	// ---------------------------------------------------------------- dimensions

	/**
	 * The dimensional relationship sets by primary item.
	 */
	public Map<QName, XdtDRS> getAllDRS() {
		sets();
		return drs;
	}

	/**
	 * The default member of a dimension, or null.
	 */
	public QName getDefaultDimensionMember(QName dimension) {
		sets();
		return dimension == null ? null : dimensionDefaults.get(IQName.get(dimension.getNamespaceURI(), dimension.getLocalPart()));
	}

	private void compileDimensions() {
		drs = new LinkedHashMap<QName, XdtDRS>();
		dimensionDefaults = new HashMap<QName, QName>();
		List<RelationshipSet> definitions = new ArrayList<RelationshipSet>();
		for (RelationshipSet s : relationshipSets) {
			if ("definitionLink".equals(s.getLinkType()))
				definitions.add(s);
		}
		for (RelationshipSet s : definitions) {
			if (!endsWith(s.getArcrole(), "/dimension-default"))
				continue;
			for (Relationship r : s.getRelationships()) {
				if (r.fromConcept() != null && r.toConcept() != null)
					dimensionDefaults.put(r.fromConcept().getQName(), r.toConcept().getQName());
			}
		}
		for (RelationshipSet s : definitions) {
			if (!endsWith(s.getArcrole(), "/all"))
				continue;
			for (Relationship r : s.getRelationships()) {
				XbrlConcept primary = r.fromConcept(), cube = r.toConcept();
				if (primary == null || cube == null)
					continue;
				String ce = r.arc().getAttributeValue("contextElement", QNameConstants.XBRLDT);
				boolean closed = "true".equals(r.arc().getAttributeValue("closed", QNameConstants.XBRLDT));
				String cubeRole = target(r, s.getRoleURI());
				Map<QName, Set<QName>> dims = new LinkedHashMap<QName, Set<QName>>();
				for (Relationship hd : children(definitions, cubeRole, "/hypercube-dimension", cube)) {
					XbrlConcept dim = hd.toConcept();
					if (dim == null)
						continue;
					Set<QName> members = new LinkedHashSet<QName>();
					String dimRole = target(hd, cubeRole);
					for (Relationship dd : children(definitions, dimRole, "/dimension-domain", dim))
						addMembers(definitions, target(dd, dimRole), dd, members, new LinkedHashSet<XbrlConcept>());
					dims.put(dim.getQName(), members);
				}
				XdtCompiledHypercube compiled = new XdtCompiledHypercube(
						"scenario".equals(ce) ? ContextElementType.Scenario : ContextElementType.Segment, closed, dims);
				List<XbrlConcept> primaries = new ArrayList<XbrlConcept>();
				primaries.add(primary);
				collectDomain(definitions, s.getRoleURI(), primary, primaries);
				for (XbrlConcept p : primaries)
					drs.computeIfAbsent(p.getQName(), k -> new XdtDRS()).addHypercube(p.getQName(), compiled);
			}
		}
	}

	private static boolean endsWith(String arcrole, String suffix) {
		return arcrole != null && arcrole.endsWith(suffix);
	}

	private static String target(Relationship r, String role) {
		String t = r.arc().getAttributeValue("targetRole", QNameConstants.XBRLDT);
		return t == null || t.isEmpty() ? role : t;
	}

	private static List<Relationship> children(List<RelationshipSet> sets, String role, String arcrole, Object from) {
		List<Relationship> list = new ArrayList<Relationship>();
		for (RelationshipSet s : sets) {
			if (endsWith(s.getArcrole(), arcrole) && (role == null || role.equals(s.getRoleURI())))
				list.addAll(s.getChildren(from));
		}
		return list;
	}

	private static void addMembers(List<RelationshipSet> sets, String role, Relationship r, Set<QName> members,
			Set<XbrlConcept> seen) {
		XbrlConcept member = r.toConcept();
		if (member == null || !seen.add(member))
			return;
		if (!"false".equals(r.arc().getAttributeValue("usable", QNameConstants.XBRLDT)))
			members.add(member.getQName());
		for (Relationship dm : children(sets, role, "/domain-member", member))
			addMembers(sets, target(dm, role), dm, members, seen);
	}

	private static void collectDomain(List<RelationshipSet> sets, String role, XbrlConcept from, List<XbrlConcept> out) {
		for (Relationship dm : children(sets, role, "/domain-member", from)) {
			XbrlConcept c = dm.toConcept();
			if (c != null && !out.contains(c)) {
				out.add(c);
				collectDomain(sets, target(dm, role), c, out);
			}
		}
	}
}
