/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import net.gbicc.xbrl.core.Resource;

import system.qizx.xdm.XdmDocument;

/**
 * A variable set: an assertion or formula with its variables.
 */
public class VariableSet extends Resource {
	private static final long serialVersionUID = 1L;

	public VariableSet(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public String getId() {
		return getAttributeValue("id");
	}
}
