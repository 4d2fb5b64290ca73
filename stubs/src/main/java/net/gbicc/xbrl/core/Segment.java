/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * xbrli:segment of an entity.
 */
public class Segment extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Segment(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	/**
	 * True when the segment holds something other than dimension members.
	 */
	public boolean hasNonXdtOcc() {
		return XbrlDocument.hasNonXdtChild(this);
	}

	/**
	 * The same dimension members and the same other content (a missing segment counts as empty).
	 */
	public boolean XdtEqual(Segment other) {
		return XbrlDocument.containerKey(this).equals(XbrlDocument.containerKey(other));
	}
}
