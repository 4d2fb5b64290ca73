/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * link:loc: a locator pointing at a concept or a fact.
 */
public class Loc extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Loc(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public String getLabel() {
		return getAttributeValue(QNameConstants.xlinkLabel);
	}

	public String getHref() {
		return getAttributeValue(QNameConstants.xlinkHref);
	}
}
