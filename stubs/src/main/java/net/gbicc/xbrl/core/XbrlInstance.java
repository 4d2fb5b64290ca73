/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import system.qizx.api.QName;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * xbrli:xbrl, the document element of an instance: schemaRefs, contexts, units, facts and
 * footnote links, with the DTS it is read against.
 */
public class XbrlInstance extends XdmElement {
	private static final long serialVersionUID = 1L;
	private TaxonomySet ownerDTS;

	public XbrlInstance(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	@Override
	public XbrlDocument getOwnerDocument() {
		return (XbrlDocument) super.getOwnerDocument();
	}

	public TaxonomySet getOwnerDTS() {
		return ownerDTS;
	}

	public void setOwnerDTS(TaxonomySet dts) {
		this.ownerDTS = dts;
	}

	public String getDocumentURI() {
		XdmDocument doc = super.getOwnerDocument();
		return doc == null ? null : doc.getBaseURI();
	}

	/**
	 * A new fact element of that name (not yet appended); its namespace is declared on the
	 * instance when it is not yet.
	 */
	public Fact createFact(QName name) {
		String prefix = registerNamespace(name);
		XdmElement e = super.getOwnerDocument().createElement(prefix, name.getLocalPart(), name.getNamespaceURI());
		return (Fact) e;
	}

	public Context createContext() {
		return (Context) XbrlDocument.create(this, "context");
	}

	public Unit createUnit() {
		return (Unit) XbrlDocument.create(this, "unit");
	}

	public SchemaRef createSchemaRef(String href) {
		SchemaRef ref = (SchemaRef) XbrlDocument.createIn(this, QNameConstants.schemaRef);
		setXlink(ref, QNameConstants.xlinkType, "simple");
		setXlink(ref, QNameConstants.xlinkHref, href);
		return ref;
	}

	public FootnoteLink createFootnoteLink() {
		FootnoteLink link = (FootnoteLink) XbrlDocument.createIn(this, XbrlDocument.link("footnoteLink"));
		setXlink(link, QNameConstants.xlinkType, "extended");
		setXlink(link, QNameConstants.xlinkRole, "http://www.dalvibex.org/2003/role/link");
		return link;
	}

	/**
	 * Sets an xlink attribute on an element not yet in the tree with the prefix the instance
	 * binds to xlink, so no prefix of its own gets declared on the element.
	 */
	private void setXlink(XdmElement e, QName name, String value) {
		String prefix = getPrefixOfNamespace(QNameConstants.XLINK);
		XdmAttribute a = getOwnerDocument().createAttribute(prefix == null || prefix.isEmpty() ? name.getPrefix() : prefix,
				name.getLocalPart(), QNameConstants.XLINK);
		a.setInnerText(value);
		e.addAttribute(a);
	}

	/**
	 * Declares a prefix for the QName's namespace on the instance unless one is in scope, and
	 * returns the prefix in use.
	 */
	public String registerNamespace(QName name) {
		String ns = name.getNamespaceURI();
		if (ns == null || ns.isEmpty())
			return "";
		String prefix = getPrefixOfNamespace(ns);
		if (prefix != null)
			return prefix;
		prefix = name.getPrefix();
		if (prefix == null || prefix.isEmpty() || getNamespaceUri(prefix) != null) {
			String p = ownerDTS == null ? null : ownerDTS.getPrefixOfNamespaceURI(ns);
			prefix = p != null && getNamespaceUri(p) == null ? p : null;
		}
		if (prefix == null) {
			int i = 1;
			while (getNamespaceUri("ns" + i) != null)
				i++;
			prefix = "ns" + i;
		}
		declareNamespace(prefix, ns);
		return prefix;
	}

	public String getNamespaceOfPrefix(String prefix) {
		return getNamespaceUri(prefix);
	}

	/**
	 * Adds the namespaces declared on the instance to the context.
	 */
	public void addInScopeNamespacesTo(NamespaceContext context) {
		XbrlDocument.copyNamespaces(this, context);
	}

	public List<Context> getContexts() {
		return XbrlDocument.children(this, Context.class);
	}

	public List<Unit> getUnits() {
		return XbrlDocument.children(this, Unit.class);
	}

	public Context getContext(String id) {
		for (Context c : getContexts()) {
			if (id.equals(c.getId()))
				return c;
		}
		return null;
	}

	public Unit getUnit(String id) {
		for (Unit u : getUnits()) {
			if (id.equals(u.getId()))
				return u;
		}
		return null;
	}

	/**
	 * The facts by name; with nested, the facts inside tuples too.
	 */
	public Map<QName, List<Fact>> getAllFacts(boolean nested) {
		Map<QName, List<Fact>> map = new LinkedHashMap<QName, List<Fact>>();
		collect(this, nested, map);
		return map;
	}

	private static void collect(XdmElement parent, boolean nested, Map<QName, List<Fact>> map) {
		for (XdmNode n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Fact) {
				Fact f = (Fact) n;
				map.computeIfAbsent(f.getNodeName(), k -> new ArrayList<Fact>()).add(f);
				if (nested)
					collect(f, true, map);
			}
		}
	}

	/**
	 * XBRL 2.1 validation of the instance. Stand-in: reports nothing and returns true.
	 */
	public boolean validateXbrl21() {
		return true;
	}

	/**
	 * True when the other instance holds the same facts (by name, context, unit and value).
	 */
	public boolean consistentWith(XbrlInstance other) {
		if (other == null)
			return false;
		Map<QName, List<Fact>> a = getAllFacts(true), b = other.getAllFacts(true);
		if (!a.keySet().equals(b.keySet()))
			return false;
		for (Map.Entry<QName, List<Fact>> e : a.entrySet()) {
			List<Fact> others = b.get(e.getKey());
			if (others.size() != e.getValue().size())
				return false;
			for (Fact f : e.getValue()) {
				boolean found = false;
				for (Fact g : others) {
					if (f.isTuple() ? g.isTuple() : f.SEqual2(g)) {
						found = true;
						break;
					}
				}
				if (!found)
					return false;
			}
		}
		return true;
	}
}
