/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * An XLink resource of an extended link (label, reference, footnote, formula resources).
 */
public class Resource extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Resource(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public String getRole() {
		return getAttributeValue(QNameConstants.xlinkRole);
	}

	public void setRole(String role) {
		setAttribute(QNameConstants.xlinkRole, role);
	}

	public String getLabel() {
		return getAttributeValue(QNameConstants.xlinkLabel);
	}

	public void setLabel(String label) {
		setAttribute(QNameConstants.xlinkLabel, label);
	}

	public void setXlinkType(String type) {
		setAttribute(QNameConstants.xlinkType, type);
	}

	/**
	 * Marks the element as an XLink resource.
	 */
	public void setXlinkType() {
		setXlinkType("resource");
	}
}
