/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.xml.XmlNameTable;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaAll;
import system.xml.schema.XmlSchemaAnnotation;
import system.xml.schema.XmlSchemaAttributeGroupRef;
import system.xml.schema.XmlSchemaAttributeOrGroupRef;
import system.xml.schema.XmlSchemaChoice;
import system.xml.schema.XmlSchemaComplexContent;
import system.xml.schema.XmlSchemaComplexContentRestriction;
import system.xml.schema.XmlSchemaComplexType;
import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaExternal;
import system.xml.schema.XmlSchemaForm;
import system.xml.schema.XmlSchemaGroupBase;
import system.xml.schema.XmlSchemaImport;
import system.xml.schema.XmlSchemaObject;
import system.xml.schema.XmlSchemaParticle;
import system.xml.schema.XmlSchemaSequence;
import system.xml.schema.XmlSchemaType;

/**
 * A taxonomy schema: target namespace, prefixes, imports, concepts (top-level elements), named
 * types, role and arcrole types and linkbaseRefs. It is read from an xs:schema document and
 * written back from this model; parts the model does not cover are written as they were read.
 */
public class XbrlSchema extends XmlSchema implements IXbrlDocument {
	private final String baseURI;
	private final XbrlDocument companion;
	private String targetNamespace;
	private final Namespaces namespaces = new Namespaces();
	private final List<XmlSchemaObject> items = new ArrayList<XmlSchemaObject>();
	private final List<XmlSchemaExternal> externals = new ArrayList<XmlSchemaExternal>();
	private final Map<QName, XmlSchemaElement> elements = new LinkedHashMap<QName, XmlSchemaElement>();
	private final Map<QName, XmlSchemaType> schemaTypes = new LinkedHashMap<QName, XmlSchemaType>();
	private final Map<QName, QName> baseTypes = new LinkedHashMap<QName, QName>();
	private final List<RoleType> roleTypes = new ArrayList<RoleType>();
	private final List<ArcroleType> arcroleTypes = new ArrayList<ArcroleType>();
	private int indexed = -1;
	private XdmElement writingRoot;
	private XmlSchemaForm elementFormDefault;
	private XmlSchemaForm attributeFormDefault;
	private TaxonomySet ownerDTS;
	private boolean modified;
	private boolean readOnly;

	/**
	 * Prefix to namespace declarations of the schema.
	 */
	public static class Namespaces {
		private final Map<String, String> map = new LinkedHashMap<String, String>();

		public void add(String prefix, String namespaceURI) {
			map.put(prefix == null ? "" : prefix, namespaceURI);
		}

		String getNamespace(String prefix) {
			return map.get(prefix == null ? "" : prefix);
		}

		String getPrefix(String namespaceURI) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				if (e.getValue() != null && e.getValue().equals(namespaceURI))
					return e.getKey();
			}
			return null;
		}

		Map<String, String> map() {
			return map;
		}
	}

	/**
	 * An item read from the schema document that the model keeps as it is (types, groups,
	 * documentation...).
	 */
	static final class RawItem extends XmlSchemaObject {
		final XdmElement element;

		RawItem(XdmElement element) {
			this.element = element;
		}
	}

	/**
	 * A named simple type read from the schema: only its base is kept.
	 */
	static final class SimpleType extends XmlSchemaType {
	}

	public XbrlSchema(String baseURI) {
		this(baseURI, (XmlNameTable) null);
	}

	public XbrlSchema(String baseURI, XmlNameTable nameTable) {
		this(baseURI, new XbrlDocument(baseURI, nameTable));
	}

	/**
	 * A schema read from a document (which becomes its companion document).
	 */
	XbrlSchema(String baseURI, XbrlDocument companion) {
		this.baseURI = baseURI;
		this.companion = companion;
	}

	@Override
	public String getBaseURI() {
		return baseURI;
	}

	/**
	 * The URI the schema was read from (its base URI).
	 */
	public String getSourceURI() {
		return baseURI;
	}

	@Override
	public URI getDocUri() {
		return companion.getDocUri();
	}

	/**
	 * The document holding the schema's appinfo markup (linkbaseRefs, roleTypes); its base URI
	 * is the schema's.
	 */
	public XbrlDocument getCompanionDocument() {
		return companion;
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public void setTargetNamespace(String value) {
		this.targetNamespace = value;
	}

	public Namespaces getNamespaceContext() {
		return namespaces;
	}

	@Override
	public String getPrefixOfNamespace(String namespaceURI) {
		return namespaces.getPrefix(namespaceURI);
	}

	public List<XmlSchemaObject> getItems() {
		return items;
	}

	public List<XmlSchemaExternal> getExternals() {
		return externals;
	}

	/**
	 * The top-level elements by name, from the items.
	 */
	public Map<QName, XmlSchemaElement> getElements() {
		if (indexed != items.size()) {
			elements.clear();
			for (XmlSchemaObject o : items) {
				if (o instanceof XbrlConcept && ((XbrlConcept) o).isTopLevel()) {
					XbrlConcept c = (XbrlConcept) o;
					if (c.getName() != null)
						elements.putIfAbsent(c.getQName(), c);
				}
			}
			indexed = items.size();
		}
		return elements;
	}

	public XmlSchemaElement getElementByName(QName name) {
		return getElements().get(IQName.get(name.getNamespaceURI(), name.getLocalPart()));
	}

	/**
	 * The named types by name.
	 */
	public Map<QName, XmlSchemaType> getSchemaTypes() {
		return schemaTypes;
	}

	/**
	 * The base type of a named type of this schema, or null.
	 */
	QName getBaseType(QName typeName) {
		return baseTypes.get(typeName);
	}

	void addSchemaType(QName name, XmlSchemaType type, QName base) {
		schemaTypes.put(name, type);
		if (base != null)
			baseTypes.put(name, base);
	}

	/**
	 * The QName with the prefix the schema declares for the namespace.
	 */
	public QName createQName(String namespaceURI, String localName) {
		String prefix = getPrefixOfNamespace(namespaceURI);
		return XQName.get(namespaceURI, localName, prefix == null ? "" : prefix);
	}

	public void setElementFormDefault(XmlSchemaForm value) {
		this.elementFormDefault = value;
	}

	public void setAttributeFormDefault(XmlSchemaForm value) {
		this.attributeFormDefault = value;
	}

	/**
	 * Imports the other schema under its namespace and location, unless it is imported.
	 */
	public void importCoreSchema(XbrlSchema schema, String namespaceURI, String location) {
		for (XmlSchemaExternal e : externals) {
			if (e instanceof XmlSchemaImport && namespaceURI != null
					&& namespaceURI.equals(((XmlSchemaImport) e).getNamespace()))
				return;
		}
		for (XmlSchemaObject o : items) {
			if (o instanceof XmlSchemaImport && namespaceURI != null
					&& namespaceURI.equals(((XmlSchemaImport) o).getNamespace()))
				return;
		}
		XmlSchemaImport imp = new XmlSchemaImport(this);
		imp.setNamespace(namespaceURI);
		imp.setSchemaLocation(location);
		imp.setSchema(schema);
		externals.add(imp);
		if (namespaceURI != null && getPrefixOfNamespace(namespaceURI) == null && schema != null) {
			String prefix = schema.getPrefixOfNamespace(namespaceURI);
			if (prefix != null && !prefix.isEmpty() && namespaces.getNamespace(prefix) == null)
				namespaces.add(prefix, namespaceURI);
		}
		modified = true;
	}

	/**
	 * The appinfo of the schema's first annotation, made when there is none.
	 */
	XbrlSchemaAppInfo getAppInfo() {
		for (XmlSchemaObject o : items) {
			if (o instanceof XmlSchemaAnnotation) {
				for (XmlSchemaObject a : ((XmlSchemaAnnotation) o).getItems()) {
					if (a instanceof XbrlSchemaAppInfo)
						return (XbrlSchemaAppInfo) a;
				}
			}
		}
		XmlSchemaAnnotation annotation = new XmlSchemaAnnotation();
		XbrlSchemaAppInfo appInfo = new XbrlSchemaAppInfo();
		annotation.getItems().add(appInfo);
		items.add(0, annotation);
		return appInfo;
	}

	/**
	 * Adds a linkbaseRef to the linkbase document (with the role of its link type), unless one
	 * points at it.
	 */
	public void addLinkbaseRef(XdmDocument linkbase) {
		String target = linkbase.getBaseURI();
		String href = relativeHref(target);
		XbrlSchemaAppInfo appInfo = getAppInfo();
		for (XdmElement e : appInfo.getMarkup()) {
			if (e instanceof LinkbaseRef) {
				String h = e.getAttributeValue(QNameConstants.xlinkHref);
				if (href.equals(h) || (target != null && target.equals(XbrlDocument.resolve(baseURI, h))))
					return;
			}
		}
		LinkbaseRef ref = (LinkbaseRef) companion.createElement("link", "linkbaseRef", QNameConstants.LINK);
		ref.declareNamespace("xlink", QNameConstants.XLINK);
		ref.setAttribute(QNameConstants.xlinkType, "simple");
		ref.setAttribute(QNameConstants.xlinkArcrole, "http://www.w3.org/1999/xlink/properties/linkbase");
		String type = null;
		XdmElement root = linkbase.getDocumentElement();
		if (root != null) {
			for (XdmElement e : root.elements()) {
				if (e instanceof ExtendedLink) {
					type = e.getLocalName();
					break;
				}
			}
		}
		if ("presentationLink".equals(type) || "calculationLink".equals(type) || "definitionLink".equals(type)
				|| "labelLink".equals(type) || "referenceLink".equals(type))
			ref.setAttribute(QNameConstants.xlinkRole, "http://www.dalvibex.org/2003/role/" + type + "baseRef");
		ref.setAttribute(QNameConstants.xlinkHref, href);
		appInfo.addMarkup(ref);
		if (getPrefixOfNamespace(QNameConstants.LINK) == null)
			namespaces.add("link", QNameConstants.LINK);
		if (getPrefixOfNamespace(QNameConstants.XLINK) == null)
			namespaces.add("xlink", QNameConstants.XLINK);
		modified = true;
	}

	private String relativeHref(String target) {
		return target == null ? "" : XbrlDocument.relative(baseURI, target);
	}

	/**
	 * A new link:roleType (not yet added) with that URI and id.
	 */
	public RoleType createRoleType(String roleURI, String id) {
		RoleType roleType = (RoleType) companion.createElement("link", "roleType", QNameConstants.LINK);
		roleType.setAttribute("roleURI", roleURI);
		if (id != null)
			roleType.setAttribute("id", id);
		return roleType;
	}

	/**
	 * Adds the role type to the schema's appinfo.
	 */
	public void addRoleType(RoleType roleType) {
		if (roleType instanceof ArcroleType) {
			if (!arcroleTypes.contains(roleType))
				arcroleTypes.add((ArcroleType) roleType);
		} else if (!roleTypes.contains(roleType)) {
			roleTypes.add(roleType);
		}
		XbrlSchemaAppInfo appInfo = getAppInfo();
		if (!appInfo.getMarkup().contains(roleType))
			appInfo.addMarkup(roleType);
		if (getPrefixOfNamespace(QNameConstants.LINK) == null)
			namespaces.add("link", QNameConstants.LINK);
		modified = true;
	}

	public List<RoleType> getRoleTypes() {
		return roleTypes;
	}

	public List<ArcroleType> getArcroleTypes() {
		return arcroleTypes;
	}

	/**
	 * The DTS the schema was read into (the set its type names are looked up in), or null.
	 */
	public TaxonomySet getXmlSchemaSet() {
		return ownerDTS;
	}

	TaxonomySet getOwnerDTS() {
		return ownerDTS;
	}

	void setOwnerDTS(TaxonomySet dts) {
		if (ownerDTS == null)
			ownerDTS = dts;
	}

	// ---------------------------------------------------------------- IXbrlDocument

	@Override
	public void save(OutputStream stream) throws IOException {
		try {
			toDocument().save(stream);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
	}

	@Override
	public void save(String fileName) throws IOException {
		toDocument().save(fileName);
	}

	@Override
	public void shrink() {
	}

	@Override
	public boolean isModified() {
		return modified;
	}

	@Override
	public void setModified(boolean value) {
		this.modified = value;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	void setReadOnly(boolean value) {
		this.readOnly = value;
	}

	@Override
	public EnumSet<XbrlContentType> getContentType() {
		return EnumSet.of(XbrlContentType.Schema);
	}

	// ---------------------------------------------------------------- reading

	/**
	 * Fills the model from the xs:schema element of a document read from baseURI (the
	 * document becomes the companion document's content).
	 */
	void read(XdmElement schema) {
		targetNamespace = schema.getAttributeValue("targetNamespace");
		if ("qualified".equals(schema.getAttributeValue("elementFormDefault")))
			elementFormDefault = XmlSchemaForm.QUALIFIED;
		if ("qualified".equals(schema.getAttributeValue("attributeFormDefault")))
			attributeFormDefault = XmlSchemaForm.QUALIFIED;
		for (XdmElement e = schema; e != null; e = e.getParent() instanceof XdmElement && !(e.getParent() instanceof XdmDocument) ? (XdmElement) e.getParent() : null) {
			for (system.qizx.xdm.XdmAttribute ns : e.getNamespaceDeclarations()) {
				String prefix = ns.getLocalName();
				if (namespaces.getNamespace(prefix) == null)
					namespaces.add(prefix, ns.getInnerText());
			}
		}
		for (XdmElement e : schema.elements()) {
			if (!QNameConstants.XS.equals(e.getNamespaceURI())) {
				items.add(new RawItem(e));
				continue;
			}
			switch (e.getLocalName()) {
			case "import":
			case "include": {
				XmlSchemaImport imp = new XmlSchemaImport(this);
				imp.setNamespace(e.getAttributeValue("namespace"));
				imp.setSchemaLocation(e.getAttributeValue("schemaLocation"));
				if ("import".equals(e.getLocalName()))
					externals.add(imp);
				else
					items.add(new RawItem(e));
				break;
			}
			case "annotation": {
				XmlSchemaAnnotation annotation = new XmlSchemaAnnotation();
				for (XdmElement a : e.elements()) {
					if ("appinfo".equals(a.getLocalName())) {
						XbrlSchemaAppInfo appInfo = new XbrlSchemaAppInfo();
						for (XdmElement m : a.elements()) {
							appInfo.addMarkup(m);
							if (m instanceof ArcroleType)
								arcroleTypes.add((ArcroleType) m);
							else if (m instanceof RoleType)
								roleTypes.add((RoleType) m);
						}
						annotation.getItems().add(appInfo);
					} else {
						annotation.getItems().add(new RawItem(a));
					}
				}
				items.add(annotation);
				break;
			}
			case "element": {
				XbrlConcept c = new XbrlConcept(this, true);
				c.read(e);
				items.add(c);
				break;
			}
			case "complexType":
			case "simpleType": {
				String name = e.getAttributeValue("name");
				if (name != null && targetNamespace != null) {
					XmlSchemaType type = "complexType".equals(e.getLocalName()) ? readComplexType(e) : new SimpleType();
					addSchemaType(IQName.get(targetNamespace, name), type, findBase(e));
				}
				items.add(new RawItem(e));
				break;
			}
			default:
				items.add(new RawItem(e));
			}
		}
	}

	/**
	 * The base of the first restriction or extension (or the item type of a list) in a type
	 * definition.
	 */
	QName findBase(XdmElement type) {
		for (XdmElement e : type.elements()) {
			String ln = e.getLocalName();
			if ("restriction".equals(ln) || "extension".equals(ln))
				return XbrlDocument.resolveQName(e, e.getAttributeValue("base"));
			if ("union".equals(ln)) {
				String members = e.getAttributeValue("memberTypes");
				if (members != null && !members.trim().isEmpty())
					return XbrlDocument.resolveQName(e, members.trim().split("\\s+")[0]);
			}
			QName inner = findBase(e);
			if (inner != null)
				return inner;
		}
		return null;
	}

	/**
	 * An xs:complexType as a model: its complex content restriction or its particle.
	 */
	XmlSchemaComplexType readComplexType(XdmElement e) {
		XmlSchemaComplexType type = new XmlSchemaComplexType(this, false);
		for (XdmElement c : e.elements()) {
			String ln = c.getLocalName();
			if ("complexContent".equals(ln)) {
				XmlSchemaComplexContent content = new XmlSchemaComplexContent();
				content.setMixed("true".equals(c.getAttributeValue("mixed")));
				for (XdmElement r : c.elements()) {
					if ("restriction".equals(r.getLocalName()) || "extension".equals(r.getLocalName())) {
						XmlSchemaComplexContentRestriction restriction = new XmlSchemaComplexContentRestriction();
						restriction.setBaseTypeName(XbrlDocument.resolveQName(r, r.getAttributeValue("base")));
						for (XdmElement p : r.elements()) {
							XmlSchemaParticle particle = readParticle(p);
							if (particle != null)
								restriction.setParticle(particle);
							else if ("attributeGroup".equals(p.getLocalName())) {
								XmlSchemaAttributeGroupRef ref = new XmlSchemaAttributeGroupRef(this);
								ref.setRefName(XbrlDocument.resolveQName(p, p.getAttributeValue("ref")));
								restriction.getAttributes().add(ref);
							}
						}
						content.setContent(restriction);
					}
				}
				type.setContentModel(content);
			} else if ("attributeGroup".equals(ln)) {
				XmlSchemaAttributeGroupRef ref = new XmlSchemaAttributeGroupRef(this);
				ref.setRefName(XbrlDocument.resolveQName(c, c.getAttributeValue("ref")));
				type.getAttributes().add(ref);
			} else {
				XmlSchemaParticle particle = readParticle(c);
				if (particle != null)
					type.setParticle(particle);
			}
		}
		return type;
	}

	private XmlSchemaParticle readParticle(XdmElement e) {
		XmlSchemaGroupBase group;
		switch (e.getLocalName()) {
		case "sequence":
			group = new XmlSchemaSequence();
			break;
		case "choice":
			group = new XmlSchemaChoice();
			break;
		case "all":
			group = new XmlSchemaAll();
			break;
		default:
			return null;
		}
		for (XdmElement c : e.elements()) {
			if ("element".equals(c.getLocalName())) {
				XbrlConcept particle = new XbrlConcept(this, false);
				particle.read(c);
				group.getItems().add(particle);
			} else {
				XmlSchemaParticle inner = readParticle(c);
				if (inner != null)
					group.getItems().add(inner);
			}
		}
		return group;
	}

	// ---------------------------------------------------------------- writing

	/**
	 * The schema as an xs:schema document.
	 */
	XbrlDocument toDocument() {
		XbrlDocument doc = new XbrlDocument(baseURI, companion.getNameTable());
		XdmElement root = doc.createElement("xs", "schema", QNameConstants.XS);
		doc.appendChild(root);
		writingRoot = root;
		if (namespaces.getNamespace("xs") == null)
			root.declareNamespace("xs", QNameConstants.XS);
		for (Map.Entry<String, String> e : namespaces.map().entrySet())
			root.declareNamespace(e.getKey(), e.getValue());
		if (targetNamespace != null)
			root.setAttribute("targetNamespace", targetNamespace);
		if (elementFormDefault != null)
			root.setAttribute("elementFormDefault", elementFormDefault == XmlSchemaForm.QUALIFIED ? "qualified" : "unqualified");
		if (attributeFormDefault != null)
			root.setAttribute("attributeFormDefault", attributeFormDefault == XmlSchemaForm.QUALIFIED ? "qualified" : "unqualified");
		List<String> imported = new ArrayList<String>();
		for (XmlSchemaObject o : items) {
			if (o instanceof XmlSchemaAnnotation)
				writeItem(doc, root, o, imported);
		}
		for (XmlSchemaExternal e : externals)
			writeItem(doc, root, e, imported);
		for (XmlSchemaObject o : items) {
			if (!(o instanceof XmlSchemaAnnotation))
				writeItem(doc, root, o, imported);
		}
		writingRoot = null;
		return doc;
	}

	private void writeItem(XbrlDocument doc, XdmElement parent, XmlSchemaObject o, List<String> imported) {
		try {
			if (o instanceof RawItem) {
				parent.appendChild(doc.importNode(((RawItem) o).element, true));
			} else if (o instanceof XmlSchemaImport) {
				XmlSchemaImport imp = (XmlSchemaImport) o;
				String key = imp.getNamespace() + " " + imp.getSchemaLocation();
				if (imported.contains(key))
					return;
				imported.add(key);
				XdmElement e = xs(doc, "import");
				if (imp.getNamespace() != null)
					e.setAttribute("namespace", imp.getNamespace());
				if (imp.getSchemaLocation() != null)
					e.setAttribute("schemaLocation", imp.getSchemaLocation());
				parent.appendChild(e);
			} else if (o instanceof XmlSchemaAnnotation) {
				XdmElement annotation = xs(doc, "annotation");
				parent.appendChild(annotation);
				for (XmlSchemaObject a : ((XmlSchemaAnnotation) o).getItems()) {
					if (a instanceof XbrlSchemaAppInfo) {
						XdmElement appinfo = xs(doc, "appinfo");
						annotation.appendChild(appinfo);
						for (XdmElement m : ((XbrlSchemaAppInfo) a).getMarkup())
							appinfo.appendChild(doc.importNode(m, true));
					} else {
						writeItem(doc, annotation, a, imported);
					}
				}
			} else if (o instanceof XbrlConcept) {
				((XbrlConcept) o).write(doc, this, parent);
			} else if (o instanceof XmlSchemaComplexType) {
				writeComplexType(doc, (XmlSchemaComplexType) o, parent);
			} else if (o instanceof XmlSchemaGroupBase) {
				writeParticle(doc, (XmlSchemaGroupBase) o, parent);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static XdmElement xs(XbrlDocument doc, String localName) {
		return doc.createElement("xs", localName, QNameConstants.XS);
	}

	void writeComplexType(XbrlDocument doc, XmlSchemaComplexType type, XdmElement parent) {
		XdmElement e = xs(doc, "complexType");
		parent.appendChild(e);
		if (type.getContentModel() instanceof XmlSchemaComplexContent) {
			XmlSchemaComplexContent content = (XmlSchemaComplexContent) type.getContentModel();
			XdmElement cc = xs(doc, "complexContent");
			e.appendChild(cc);
			if (content.getContent() instanceof XmlSchemaComplexContentRestriction) {
				XmlSchemaComplexContentRestriction r = (XmlSchemaComplexContentRestriction) content.getContent();
				XdmElement re = xs(doc, "restriction");
				re.setAttribute("base", "xs:anyType");
				cc.appendChild(re);
				if (r.getParticle() instanceof XmlSchemaGroupBase)
					writeParticle(doc, (XmlSchemaGroupBase) r.getParticle(), re);
				writeAttributes(doc, re, r.getAttributes());
			}
		} else {
			if (type.getParticle() instanceof XmlSchemaGroupBase)
				writeParticle(doc, (XmlSchemaGroupBase) type.getParticle(), e);
			writeAttributes(doc, e, type.getAttributes());
		}
	}

	private void writeAttributes(XbrlDocument doc, XdmElement parent, List<XmlSchemaAttributeOrGroupRef> attributes) {
		for (XmlSchemaAttributeOrGroupRef a : attributes) {
			if (a instanceof XmlSchemaAttributeGroupRef && ((XmlSchemaAttributeGroupRef) a).getRefName() != null) {
				XdmElement g = xs(doc, "attributeGroup");
				g.setAttribute("ref", prefixed(((XmlSchemaAttributeGroupRef) a).getRefName()));
				parent.appendChild(g);
			}
		}
	}

	void writeParticle(XbrlDocument doc, XmlSchemaGroupBase group, XdmElement parent) {
		String name = group instanceof XmlSchemaChoice ? "choice" : group instanceof XmlSchemaAll ? "all" : "sequence";
		XdmElement e = xs(doc, name);
		parent.appendChild(e);
		for (XmlSchemaObject o : group.getItems()) {
			if (o instanceof XbrlConcept)
				((XbrlConcept) o).write(doc, this, e);
			else if (o instanceof XmlSchemaGroupBase)
				writeParticle(doc, (XmlSchemaGroupBase) o, e);
		}
	}

	/**
	 * The prefixed form of a name, declaring a prefix for its namespace when the schema has
	 * none.
	 */
	String prefixed(QName name) {
		String ns = name.getNamespaceURI();
		if (ns == null || ns.isEmpty())
			return name.getLocalPart();
		String prefix = namespaces.getPrefix(ns);
		if (prefix == null) {
			prefix = name.getPrefix();
			if (prefix == null || prefix.isEmpty() || namespaces.getNamespace(prefix) != null) {
				String p = ownerDTS == null ? null : ownerDTS.getPrefixOfNamespaceURI(ns);
				prefix = p != null && namespaces.getNamespace(p) == null ? p : null;
			}
			if (prefix == null) {
				int i = 1;
				while (namespaces.getNamespace("ns" + i) != null)
					i++;
				prefix = "ns" + i;
			}
			namespaces.add(prefix, ns);
			if (writingRoot != null)
				writingRoot.declareNamespace(prefix, ns);
		}
		return prefix.isEmpty() ? name.getLocalPart() : prefix + ":" + name.getLocalPart();
	}

	/**
	 * The name of an attribute in that namespace with the prefix the schema declares for it.
	 */
	QName attributeName(String namespaceURI, String localName, String suggestedPrefix) {
		String prefixed = prefixed(XQName.get(namespaceURI, localName, suggestedPrefix == null ? "" : suggestedPrefix));
		int colon = prefixed.indexOf(':');
		return XQName.get(namespaceURI, localName, colon < 0 ? "" : prefixed.substring(0, colon));
	}
}
