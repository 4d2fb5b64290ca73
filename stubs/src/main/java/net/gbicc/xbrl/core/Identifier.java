/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * xbrli:identifier: scheme attribute and value.
 */
public class Identifier extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Identifier(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public void setScheme(String scheme) {
		setAttribute("scheme", scheme);
	}

	public String getScheme() {
		return getAttributeValue("scheme");
	}

	public void setIdentifierValue(String value) {
		setInnerText(value);
	}

	public String getIdentifierValue() {
		String s = getInnerText();
		return s == null ? null : s.trim();
	}
}
