/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import system.qizx.xdm.XdmDocument;

/**
 * variable:generalVariable: a variable bound to its select expression.
 */
public class GeneralVariable extends Variable {
	private static final long serialVersionUID = 1L;

	public GeneralVariable(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public String getSelectExpression() {
		return getAttributeValue("select");
	}
}
