/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import net.gbicc.xbrl.core.Resource;

import system.qizx.xdm.XdmDocument;

/**
 * A filter resource of a formula linkbase.
 */
public class Filter extends Resource {
	private static final long serialVersionUID = 1L;

	public Filter(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public void setId(String id) {
		setAttribute("id", id);
	}
}
