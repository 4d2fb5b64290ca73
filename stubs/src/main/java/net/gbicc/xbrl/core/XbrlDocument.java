/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.dimension.ExplicitMember;
import net.gbicc.xbrl.core.dimension.MemberElement;
import net.gbicc.xbrl.core.dimension.TypedMember;
import net.gbicc.xbrl.core.formula.FormulaConstants;
import system.qizx.api.QName;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.NameTable;
import system.xml.XmlNameTable;

/**
 * An XBRL instance or linkbase document. createElement is the node factory: elements of the
 * instance, linkbase and dimension namespaces become their typed nodes, other elements become
 * facts.
 */
public class XbrlDocument extends XdmDocument implements IXbrlDocument {
	private static final long serialVersionUID = 1L;
	private final XmlNameTable nameTable;
	private boolean modified;
	private boolean readOnly;

	public XbrlDocument(String baseURI, XmlNameTable nameTable) {
		super();
		setBaseURI(baseURI);
		this.nameTable = nameTable != null ? nameTable : new NameTable();
	}

	public XmlNameTable getNameTable() {
		return nameTable;
	}

	/**
	 * The DTS the document's instance is read against.
	 */
	public void setSchemas(TaxonomySet dts) {
		XdmElement root = getDocumentElement();
		if (root instanceof XbrlInstance && dts != null)
			((XbrlInstance) root).setOwnerDTS(dts);
	}

	@Override
	public XdmElement createElement(String prefix, String localName, String namespaceURI) {
		if (namespaceURI == null)
			namespaceURI = "";
		if (QNameConstants.XBRLI.equals(namespaceURI)) {
			switch (localName) {
			case "xbrl":
				return new XbrlInstance(prefix, localName, namespaceURI, this);
			case "context":
				return new Context(prefix, localName, namespaceURI, this);
			case "entity":
				return new Entity(prefix, localName, namespaceURI, this);
			case "identifier":
				return new Identifier(prefix, localName, namespaceURI, this);
			case "period":
				return new Period(prefix, localName, namespaceURI, this);
			case "instant":
				return new Instant(prefix, localName, namespaceURI, this);
			case "startDate":
				return new StartDate(prefix, localName, namespaceURI, this);
			case "endDate":
				return new EndDate(prefix, localName, namespaceURI, this);
			case "segment":
				return new Segment(prefix, localName, namespaceURI, this);
			case "scenario":
				return new Scenario(prefix, localName, namespaceURI, this);
			case "unit":
				return new Unit(prefix, localName, namespaceURI, this);
			case "measure":
				return new Measure(prefix, localName, namespaceURI, this);
			case "divide":
				return new Divide(prefix, localName, namespaceURI, this);
			case "unitNumerator":
				return new UnitNumerator(prefix, localName, namespaceURI, this);
			case "unitDenominator":
				return new UnitDenominator(prefix, localName, namespaceURI, this);
			default:
				return new XdmElement(prefix, localName, namespaceURI, this);
			}
		}
		if (QNameConstants.LINK.equals(namespaceURI)) {
			switch (localName) {
			case "schemaRef":
				return new SchemaRef(prefix, localName, namespaceURI, this);
			case "linkbaseRef":
				return new LinkbaseRef(prefix, localName, namespaceURI, this);
			case "linkbase":
				return new Linkbase(prefix, localName, namespaceURI, this);
			case "footnoteLink":
				return new FootnoteLink(prefix, localName, namespaceURI, this);
			case "footnote":
				return new Footnote(prefix, localName, namespaceURI, this);
			case "label":
				return new Label(prefix, localName, namespaceURI, this);
			case "reference":
				return new Reference(prefix, localName, namespaceURI, this);
			case "loc":
				return new Loc(prefix, localName, namespaceURI, this);
			case "arcroleRef":
				return new ArcroleRef(prefix, localName, namespaceURI, this);
			case "presentationArc":
				return new PresentationArc(prefix, localName, namespaceURI, this);
			case "calculationArc":
				return new CalculationArc(prefix, localName, namespaceURI, this);
			case "roleType":
				return new RoleType(prefix, localName, namespaceURI, this);
			case "arcroleType":
				return new ArcroleType(prefix, localName, namespaceURI, this);
			default:
				if (localName.endsWith("Link"))
					return new ExtendedLink(prefix, localName, namespaceURI, this);
				if (localName.endsWith("Arc"))
					return new Arc(prefix, localName, namespaceURI, this);
				return new XdmElement(prefix, localName, namespaceURI, this);
			}
		}
		if (QNameConstants.XBRLDI.equals(namespaceURI)) {
			if ("explicitMember".equals(localName))
				return new ExplicitMember(prefix, localName, namespaceURI, this);
			if ("typedMember".equals(localName))
				return new TypedMember(prefix, localName, namespaceURI, this);
			return new XdmElement(prefix, localName, namespaceURI, this);
		}
		if (QNameConstants.GEN.equals(namespaceURI)) {
			if ("link".equals(localName))
				return new GenericLink(prefix, localName, namespaceURI, this);
			if ("arc".equals(localName))
				return new Arc(prefix, localName, namespaceURI, this);
			return new XdmElement(prefix, localName, namespaceURI, this);
		}
		XdmElement formula = FormulaConstants.createElement(prefix, localName, namespaceURI, this);
		if (formula != null)
			return formula;
		if (namespaceURI.startsWith("http://dalvibex.org/") || namespaceURI.startsWith("http://www.dalvibex.org/")
				|| namespaceURI.startsWith("http://www.w3.org/"))
			return new XdmElement(prefix, localName, namespaceURI, this);
		return new Fact(prefix, localName, namespaceURI, this);
	}

	/**
	 * A new xbrli:xbrl element declaring the instance, linkbase and xlink namespaces.
	 */
	public XbrlInstance createXbrlInstance() {
		XbrlInstance instance = (XbrlInstance) createElement("xbrli", "xbrl", QNameConstants.XBRLI);
		instance.declareNamespace("xbrli", QNameConstants.XBRLI);
		instance.declareNamespace("link", QNameConstants.LINK);
		instance.declareNamespace("xlink", QNameConstants.XLINK);
		return instance;
	}

	/**
	 * A new link:linkbase element declaring the linkbase and xlink namespaces.
	 */
	public Linkbase createLinkbase() {
		Linkbase linkbase = (Linkbase) createElement("link", "linkbase", QNameConstants.LINK);
		linkbase.declareNamespace("link", QNameConstants.LINK);
		linkbase.declareNamespace("xlink", QNameConstants.XLINK);
		return linkbase;
	}

	/**
	 * The QName with the prefix the document element declares for the namespace.
	 */
	public QName createQName(String namespaceURI, String localName) {
		XdmElement root = getDocumentElement();
		String prefix = root == null ? null : root.getPrefixOfNamespace(namespaceURI);
		return XQName.get(namespaceURI, localName, prefix == null ? "" : prefix);
	}

	public void setOutputIndent(boolean value) {
	}

	public void setIndent(String value) {
	}

	@Override
	public void save(String fileName) throws IOException {
		try {
			super.save(fileName);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
	}

	@Override
	public URI getDocUri() {
		try {
			return getBaseURI() == null ? null : new URI(getBaseURI());
		} catch (Exception e) {
			return null;
		}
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

	@Override
	public EnumSet<XbrlContentType> getContentType() {
		XdmElement root = getDocumentElement();
		if (root instanceof XbrlInstance)
			return EnumSet.of(XbrlContentType.Instance);
		if (root instanceof Linkbase)
			return EnumSet.of(XbrlContentType.Linkbase);
		return EnumSet.of(XbrlContentType.Other);
	}

	// ------------------------------------------------------------ helpers of the model classes

	static QName xbrli(String localName) {
		return XQName.get(QNameConstants.XBRLI, localName, "xbrli");
	}

	static QName link(String localName) {
		return XQName.get(QNameConstants.LINK, localName, "link");
	}

	static QName xsiNil() {
		return XQName.get(QNameConstants.XSI, "nil", "xsi");
	}

	/**
	 * A new element of the instance namespace made by the owner document of parent.
	 */
	static XdmElement create(XdmElement parent, String localName) {
		return createIn(parent, xbrli(localName));
	}

	/**
	 * A new element of that name made by the owner document of parent, with the prefix in scope
	 * at parent (or the QName's own).
	 */
	static XdmElement createIn(XdmElement parent, QName name) {
		String prefix = parent.getPrefixOfNamespace(name.getNamespaceURI());
		if (prefix == null)
			prefix = name.getPrefix();
		XdmDocument doc = parent.getOwnerDocument();
		return doc.createElement(prefix, name.getLocalPart(), name.getNamespaceURI());
	}

	static <T> T child(XdmElement parent, Class<T> type) {
		for (XdmNode n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (type.isInstance(n))
				return type.cast(n);
		}
		return null;
	}

	static <T> List<T> children(XdmElement parent, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (XdmNode n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (type.isInstance(n))
				list.add(type.cast(n));
		}
		return list;
	}

	static String text(XdmElement e) {
		if (e == null)
			return null;
		String s = e.getInnerText();
		return s == null ? null : s.trim();
	}

	/**
	 * The QName a prefixed name stands for at that element; null for an empty name or an
	 * undeclared prefix.
	 */
	static QName resolveQName(XdmElement at, String prefixedName) {
		if (prefixedName == null)
			return null;
		prefixedName = prefixedName.trim();
		if (prefixedName.isEmpty())
			return null;
		int i = prefixedName.indexOf(':');
		String prefix = i < 0 ? "" : prefixedName.substring(0, i);
		String local = i < 0 ? prefixedName : prefixedName.substring(i + 1);
		String ns = at.getNamespaceUri(prefix);
		if (ns == null) {
			if (!prefix.isEmpty())
				return null;
			ns = "";
		}
		return XQName.get(ns, local, prefix);
	}

	/**
	 * The base URI joined with a relative reference (the reference itself when it is absolute or
	 * the base is unknown).
	 */
	static String resolve(String base, String href) {
		if (href == null)
			return null;
		try {
			URI ref = new URI(href.trim().replace('\\', '/').replace(" ", "%20"));
			if (ref.isAbsolute() || base == null)
				return ref.toString();
			return new URI(base.replace('\\', '/').replace(" ", "%20")).resolve(ref).toString();
		} catch (Exception e) {
			return href;
		}
	}

	/**
	 * The target as a reference relative to the folder of base when it lies under it, else the
	 * target itself.
	 */
	static String relative(String base, String target) {
		if (base == null || target == null)
			return target;
		try {
			URI b = new URI(base.replace('\\', '/').replace(" ", "%20"));
			URI t = new URI(target.replace('\\', '/').replace(" ", "%20"));
			String s = b.toString();
			URI rel = new URI(s.substring(0, s.lastIndexOf('/') + 1)).relativize(t);
			if (!rel.isAbsolute())
				return rel.toString();
		} catch (Exception e) {
			// the target as it is
		}
		return target;
	}

	/**
	 * The dimension members (explicit by QName, typed by text) and other content of a segment
	 * or scenario, for comparing.
	 */
	static Map<String, String> containerKey(XdmElement container) {
		Map<String, String> key = new java.util.TreeMap<String, String>();
		if (container == null)
			return key;
		for (XdmElement e : container.elements()) {
			if (e instanceof MemberElement) {
				String dim = String.valueOf(resolveQName(e, e.getAttributeValue("dimension")));
				String value = e instanceof ExplicitMember ? String.valueOf(resolveQName(e, e.getInnerText()))
						: e.getInnerText() == null ? "" : e.getInnerText().trim();
				key.merge(dim, value, (a, b) -> a + "|" + b);
			}
		}
		key.put("#other", nonXdtText(container));
		return key;
	}

	static boolean hasNonXdtChild(XdmElement container) {
		for (XdmElement e : container.elements()) {
			if (!(e instanceof MemberElement))
				return true;
		}
		return false;
	}

	static String nonXdtText(XdmElement container) {
		if (container == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (XdmElement e : container.elements()) {
			if (!(e instanceof MemberElement))
				sb.append(e.getOuterXml());
		}
		return sb.toString();
	}

	/**
	 * Adds the prefixes used by the element and its first-level children (names and
	 * attributes) with their namespaces to the context.
	 */
	static void copyNamespaces(XdmElement e, NamespaceContext context) {
		addPrefix(e, context);
		for (XdmElement c : e.elements())
			addPrefix(c, context);
	}

	private static void addPrefix(XdmElement e, NamespaceContext context) {
		String prefix = e.getPrefix();
		if (prefix != null && !prefix.isEmpty() && context.getNamespaceURI(prefix) == null)
			context.addMapping(prefix, e.getNamespaceURI());
		for (XdmAttribute attr = e.getFirstAttribute(); attr != null; attr = nextAttribute(attr)) {
			String p = attr.getPrefix();
			if (p != null && !p.isEmpty() && context.getNamespaceURI(p) == null)
				context.addMapping(p, attr.getNamespaceURI());
		}
	}

	static XdmAttribute nextAttribute(XdmAttribute attr) {
		return attr.getNextSibling() instanceof XdmAttribute ? (XdmAttribute) attr.getNextSibling() : null;
	}
}
