/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import net.gbicc.xbrl.core.Arc;

import system.qizx.xdm.XdmDocument;

/**
 * variable:variableArc: binds a variable to a variable set under its name.
 */
public class VariableArc extends Arc {
	private static final long serialVersionUID = 1L;

	public VariableArc(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}
}
