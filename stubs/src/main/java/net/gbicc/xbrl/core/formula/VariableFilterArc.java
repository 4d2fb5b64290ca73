/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import net.gbicc.xbrl.core.Arc;

import system.qizx.xdm.XdmDocument;

/**
 * variable:variableFilterArc: attaches a filter to a fact variable.
 */
public class VariableFilterArc extends Arc {
	private static final long serialVersionUID = 1L;

	public VariableFilterArc(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}
}
