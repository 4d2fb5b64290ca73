/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * link:roleType of a taxonomy schema: roleURI, id, definition and the links it is used on.
 */
public class RoleType extends XdmElement {
	private static final long serialVersionUID = 1L;

	public RoleType(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public String getRoleURI() {
		return getAttributeValue(uriAttribute());
	}

	String uriAttribute() {
		return "roleURI";
	}

	public String getId() {
		return getAttributeValue("id");
	}

	/**
	 * Sets the text of link:definition, making it when missing.
	 */
	public void setDefinitionText(String text) {
		XdmElement definition = element(XbrlDocument.link("definition"));
		if (definition == null) {
			definition = XbrlDocument.createIn(this, XbrlDocument.link("definition"));
			XdmElement first = null;
			for (XdmElement e : elements()) {
				first = e;
				break;
			}
			if (first != null)
				insertBefore(definition, first);
			else
				appendChild(definition);
		}
		definition.setInnerText(text);
	}

	/**
	 * Adds a link:usedOn naming that element, unless there is one.
	 */
	public void addUsedOn(QName linkName) {
		if (canUsedOn(linkName))
			return;
		XdmElement usedOn = XbrlDocument.createIn(this, XbrlDocument.link("usedOn"));
		String prefix = getPrefixOfNamespace(linkName.getNamespaceURI());
		if (prefix == null) {
			prefix = linkName.getPrefix();
			if (prefix != null && !prefix.isEmpty())
				declareNamespace(prefix, linkName.getNamespaceURI());
		}
		usedOn.setInnerText(prefix == null || prefix.isEmpty() ? linkName.getLocalPart() : prefix + ":" + linkName.getLocalPart());
		appendChild(usedOn);
	}

	/**
	 * True when a link:usedOn names that element.
	 */
	public boolean canUsedOn(QName linkName) {
		for (XdmElement e : elements()) {
			if (!"usedOn".equals(e.getLocalName()))
				continue;
			QName used = XbrlDocument.resolveQName(e, e.getInnerText());
			if (used != null && used.getLocalPart().equals(linkName.getLocalPart())
					&& used.getNamespaceURI().equals(linkName.getNamespaceURI()))
				return true;
		}
		return false;
	}
}
