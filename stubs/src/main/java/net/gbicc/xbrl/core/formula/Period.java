/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import net.gbicc.xbrl.core.QNameConstants;

import system.qizx.xdm.XdmDocument;

/**
 * pf:period: a period filter by its test expression.
 */
public class Period extends Filter {
	private static final long serialVersionUID = 1L;

	public Period(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public void setTestExpression(String test) {
		setAttribute("test", test);
	}

	public void setTitle(String title) {
		setAttribute(QNameConstants.xlinkTitle, title);
	}
}
