/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import net.gbicc.xbrl.core.Resource;

import system.qizx.api.QName;

import system.qizx.xdm.XdmDocument;

/**
 * variable:parameter: a named parameter with its select expression.
 */
public class Parameter extends Resource {
	private static final long serialVersionUID = 1L;

	public Parameter(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public void setSelect(String select) {
		setAttribute("select", select);
	}

	/**
	 * Sets the name attribute as a prefixed name, declaring a prefix for its namespace here when
	 * none is in scope.
	 */
	public void setParameterName(QName name) {
		String ns = name.getNamespaceURI();
		String prefix = ns.isEmpty() ? "" : getPrefixOfNamespace(ns);
		if (prefix == null) {
			prefix = name.getPrefix().isEmpty() ? "p" : name.getPrefix();
			declareNamespace(prefix, ns);
		}
		setAttribute("name", prefix.isEmpty() ? name.getLocalPart() : prefix + ":" + name.getLocalPart());
	}

	QName getParameterName() {
		return FormulaConstants.resolve(this, getAttributeValue("name"));
	}
}
