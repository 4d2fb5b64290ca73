/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.dimension;

import system.qizx.xdm.XdmDocument;

/**
 * xbrldi:typedMember: its content is the value of the typed dimension.
 */
public class TypedMember extends MemberElement {
	private static final long serialVersionUID = 1L;

	public TypedMember(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	@Override
	public boolean isExplicitMember() {
		return false;
	}
}
