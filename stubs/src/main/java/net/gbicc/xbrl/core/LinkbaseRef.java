/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * link:linkbaseRef of a schema or an instance.
 */
public class LinkbaseRef extends XdmElement {
	private static final long serialVersionUID = 1L;

	public LinkbaseRef(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}
}
