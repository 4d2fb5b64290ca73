/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.xdm.XdmDocument;

/**
 * link:footnoteLink of an instance.
 */
public class FootnoteLink extends ExtendedLink {
	private static final long serialVersionUID = 1L;

	public FootnoteLink(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}
}
