/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import system.qizx.xdm.XdmDocument;

/**
 * variable:factVariable: a variable bound to facts through its filters.
 */
public class FactVariable extends Variable {
	private static final long serialVersionUID = 1L;

	public FactVariable(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}
}
