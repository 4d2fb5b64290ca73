/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * An XLink extended link (label, presentation, calculation, definition, footnote, generic):
 * locators, resources and arcs under one role.
 */
public class ExtendedLink extends XdmElement {
	private static final long serialVersionUID = 1L;

	public ExtendedLink(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public String getRole() {
		return getAttributeValue(QNameConstants.xlinkRole);
	}

	public void setRole(String role) {
		setAttribute(QNameConstants.xlinkRole, role);
	}

	/**
	 * A new locator (not yet appended) pointing at the element (a concept of a schema or a fact
	 * of an instance) through its id.
	 */
	public Loc createLoc(XdmElement target, String label) {
		Loc loc = (Loc) XbrlDocument.createIn(this, XbrlDocument.link("loc"));
		loc.setAttribute(QNameConstants.xlinkType, "locator");
		String id = target == null ? null : target.getAttributeValue("id");
		String href = "#" + (id == null ? "" : id);
		if (target != null && target.getOwnerDocument() != getOwnerDocument()) {
			String base = target.getOwnerDocument() == null ? null : target.getOwnerDocument().getBaseURI();
			if (base != null)
				href = base + href;
		}
		loc.setAttribute(QNameConstants.xlinkHref, href);
		loc.setAttribute(QNameConstants.xlinkLabel, label);
		return loc;
	}

	/**
	 * A new locator (not yet appended) pointing at a concept: its schema's URI (relative to this
	 * document when it can be) and its id.
	 */
	public Loc createLoc(XbrlConcept concept, String label) {
		Loc loc = (Loc) XbrlDocument.createIn(this, XbrlDocument.link("loc"));
		loc.setAttribute(QNameConstants.xlinkType, "locator");
		String base = getOwnerDocument() == null ? null : getOwnerDocument().getBaseURI();
		String href = XbrlDocument.relative(base, concept.getSchema().getBaseURI()) + "#" + concept.getId();
		loc.setAttribute(QNameConstants.xlinkHref, href);
		loc.setAttribute(QNameConstants.xlinkLabel, label);
		return loc;
	}

	/**
	 * A new resource of that name (not yet appended) with xlink:label and, when given,
	 * xlink:role.
	 */
	public XdmElement createResource(QName name, String label, String role) {
		XdmElement e = XbrlDocument.createIn(this, name);
		e.setAttribute(QNameConstants.xlinkType, "resource");
		if (label != null)
			e.setAttribute(QNameConstants.xlinkLabel, label);
		if (role != null)
			e.setAttribute(QNameConstants.xlinkRole, role);
		return e;
	}

	/**
	 * A new arc of that name (not yet appended) with arcrole and order.
	 */
	public Arc createArc(QName name, String arcrole, String order) {
		Arc arc = (Arc) XbrlDocument.createIn(this, name);
		arc.setAttribute(QNameConstants.xlinkType, "arc");
		arc.setAttribute(QNameConstants.xlinkArcrole, arcrole);
		if (order != null)
			arc.setAttribute("order", order);
		return arc;
	}
}
