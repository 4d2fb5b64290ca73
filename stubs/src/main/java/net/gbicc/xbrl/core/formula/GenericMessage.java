/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import net.gbicc.xbrl.core.Resource;

import system.qizx.xdm.XdmDocument;

/**
 * msg:message: the message text of an assertion.
 */
public class GenericMessage extends Resource {
	private static final long serialVersionUID = 1L;

	public GenericMessage(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}
}
