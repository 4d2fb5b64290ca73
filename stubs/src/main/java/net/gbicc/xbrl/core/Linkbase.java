/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.util.List;

import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * link:linkbase: roleRefs, arcroleRefs and extended links.
 */
public class Linkbase extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Linkbase(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	@Override
	public XbrlDocument getOwnerDocument() {
		return (XbrlDocument) super.getOwnerDocument();
	}

	/**
	 * A new extended link of that name (not yet appended), of the standard link role.
	 */
	public ExtendedLink createExtendedLink(QName name) {
		if (name.getNamespaceURI() != null && getPrefixOfNamespace(name.getNamespaceURI()) == null)
			declareNamespace(name.getPrefix(), name.getNamespaceURI());
		ExtendedLink link = (ExtendedLink) XbrlDocument.createIn(this, name);
		link.setAttribute(QNameConstants.xlinkType, "extended");
		link.setRole("http://www.dalvibex.org/2003/role/link");
		return link;
	}

	/**
	 * A new link:roleRef (not yet added) to the role type.
	 */
	public XdmElement createRoleRef(RoleType roleType) {
		XdmElement ref = XbrlDocument.createIn(this, XbrlDocument.link("roleRef"));
		ref.setAttribute("roleURI", roleType.getRoleURI());
		setRef(ref, roleType);
		return ref;
	}

	/**
	 * Puts a roleRef to the role type first in the linkbase, unless it has one to its URI.
	 */
	public void addRoleRef(RoleType roleType) {
		if (roleType != null && getRoleRef(roleType.getRoleURI()) == null)
			prependChild(createRoleRef(roleType));
	}

	/**
	 * The roleRef of that role URI, or null.
	 */
	public XdmElement getRoleRef(String roleURI) {
		for (XdmElement e : elements()) {
			if ("roleRef".equals(e.getLocalName()) && QNameConstants.LINK.equals(e.getNamespaceURI())
					&& roleURI != null && roleURI.equals(e.getAttributeValue("roleURI")))
				return e;
		}
		return null;
	}

	public List<ArcroleRef> getArcroleRefs() {
		return XbrlDocument.children(this, ArcroleRef.class);
	}

	/**
	 * Adds an arcroleRef to the arcrole type (used by the arc), after the roleRefs and
	 * arcroleRefs, unless there is one to its URI.
	 */
	public void addArcroleRef(Arc arc, ArcroleType arcroleType) {
		String uri = arcroleType.getRoleURI();
		XdmElement last = null;
		for (XdmElement e : elements()) {
			if (e instanceof ArcroleRef && uri.equals(((ArcroleRef) e).getArcroleURI()))
				return;
			if (e instanceof ArcroleRef || "roleRef".equals(e.getLocalName()))
				last = e;
		}
		ArcroleRef ref = (ArcroleRef) XbrlDocument.createIn(this, XbrlDocument.link("arcroleRef"));
		ref.setAttribute("arcroleURI", uri);
		setRef(ref, arcroleType);
		if (last != null)
			insertAfter(ref, last);
		else
			prependChild(ref);
	}

	private void setRef(XdmElement ref, RoleType type) {
		ref.setAttribute(QNameConstants.xlinkType, "simple");
		String schema = type.getOwnerDocument() == null ? null : type.getOwnerDocument().getBaseURI();
		String base = getOwnerDocument() == null ? null : getOwnerDocument().getBaseURI();
		ref.setAttribute(QNameConstants.xlinkHref, XbrlDocument.relative(base, schema) + "#" + type.getId());
	}

	/**
	 * The first extended link of that name and role, or null.
	 */
	public ExtendedLink getExtendedLink(QName name, String role) {
		for (XdmElement e : elements()) {
			if (e instanceof ExtendedLink && e.getNodeName().equals(name)
					&& (role == null || role.equals(((ExtendedLink) e).getRole())))
				return (ExtendedLink) e;
		}
		return null;
	}
}
