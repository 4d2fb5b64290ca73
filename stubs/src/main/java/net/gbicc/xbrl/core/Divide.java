/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * xbrli:divide of a unit.
 */
public class Divide extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Divide(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public UnitNumerator createUnitNumerator() {
		return (UnitNumerator) XbrlDocument.create(this, "unitNumerator");
	}

	public UnitDenominator createUnitDenominator() {
		return (UnitDenominator) XbrlDocument.create(this, "unitDenominator");
	}
}
