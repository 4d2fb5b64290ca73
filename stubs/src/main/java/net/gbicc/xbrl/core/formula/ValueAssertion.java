/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import system.qizx.xdm.XdmDocument;

/**
 * va:valueAssertion: an assertion by its test expression.
 */
public class ValueAssertion extends VariableSet implements IAssertionInfo {
	private static final long serialVersionUID = 1L;

	public ValueAssertion(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public String getTestExpression() {
		return getAttributeValue("test");
	}
}
