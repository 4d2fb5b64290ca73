/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import net.gbicc.xbrl.core.Resource;

import system.qizx.xdm.XdmDocument;

/**
 * A variable of a variable set.
 */
public class Variable extends Resource {
	private static final long serialVersionUID = 1L;

	public Variable(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}
}
