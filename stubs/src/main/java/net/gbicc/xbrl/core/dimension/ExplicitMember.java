/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.dimension;

import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;

/**
 * xbrldi:explicitMember: its text is the prefixed name of the member.
 */
public class ExplicitMember extends MemberElement {
	private static final long serialVersionUID = 1L;

	public ExplicitMember(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	@Override
	public boolean isExplicitMember() {
		return true;
	}

	@Override
	public QName getQName() {
		return resolve(getInnerText());
	}

	/**
	 * The member QName, as getQName.
	 */
	public QName getDimensionContent() {
		return getQName();
	}
}
