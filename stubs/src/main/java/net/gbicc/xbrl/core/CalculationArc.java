/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * link:calculationArc.
 */
public class CalculationArc extends Arc {
	private static final long serialVersionUID = 1L;

	public CalculationArc(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	/**
	 * The weight attribute; 1 when absent or not a number.
	 */
	public Double getWeight() {
		try {
			return Double.valueOf(getAttributeValue("weight").trim());
		} catch (RuntimeException e) {
			return 1.0;
		}
	}
}
