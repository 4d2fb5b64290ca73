/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * xbrli:entity of a context: identifier and optional segment.
 */
public class Entity extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Entity(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public Identifier createIdentifier() {
		return (Identifier) XbrlDocument.create(this, "identifier");
	}

	public Segment createSegment() {
		return (Segment) XbrlDocument.create(this, "segment");
	}

	public Identifier getIdentifier() {
		return XbrlDocument.child(this, Identifier.class);
	}

	public Segment getSegment() {
		return XbrlDocument.child(this, Segment.class);
	}
}
