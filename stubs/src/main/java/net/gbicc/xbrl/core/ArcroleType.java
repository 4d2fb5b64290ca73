/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.xdm.XdmDocument;

/**
 * link:arcroleType of a taxonomy schema: arcroleURI, id, cyclesAllowed, definition, usedOn.
 */
public class ArcroleType extends RoleType {
	private static final long serialVersionUID = 1L;

	public ArcroleType(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	@Override
	String uriAttribute() {
		return "arcroleURI";
	}
}
