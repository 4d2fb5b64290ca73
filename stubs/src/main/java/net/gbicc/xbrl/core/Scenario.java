/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * xbrli:scenario of a context.
 */
public class Scenario extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Scenario(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	/**
	 * True when the scenario holds something other than dimension members.
	 */
	public boolean hasNonXdtOcc() {
		return XbrlDocument.hasNonXdtChild(this);
	}

	/**
	 * The same dimension members and the same other content (a missing scenario counts as empty).
	 */
	public boolean XdtEqual(Scenario other) {
		return XbrlDocument.containerKey(this).equals(XbrlDocument.containerKey(other));
	}
}
