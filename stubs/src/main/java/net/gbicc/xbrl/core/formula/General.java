/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import system.qizx.xdm.XdmDocument;

/**
 * gf:general: a filter by its test expression.
 */
public class General extends Filter {
	private static final long serialVersionUID = 1L;

	public General(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	/**
	 * Marks the element as an XLink resource.
	 */
	public void setXlinkType() {
		setXlinkType("resource");
	}
}
