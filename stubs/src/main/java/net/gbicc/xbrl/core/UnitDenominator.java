/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * xbrli:unitDenominator of a divide.
 */
public class UnitDenominator extends XdmElement {
	private static final long serialVersionUID = 1L;

	public UnitDenominator(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public Measure createMeasure() {
		return (Measure) XbrlDocument.create(this, "measure");
	}
}
