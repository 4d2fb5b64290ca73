/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * link:label: a concept label with role and xml:lang.
 */
public class Label extends Resource {
	private static final long serialVersionUID = 1L;

	public Label(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public String getLang() {
		return getAttributeValue(QNameConstants.xmlLang);
	}
}
