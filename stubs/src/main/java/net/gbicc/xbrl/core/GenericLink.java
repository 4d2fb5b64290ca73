/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import net.gbicc.xbrl.core.formula.Parameter;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmDocument;

/**
 * gen:link, the generic link holding formula resources.
 */
public class GenericLink extends ExtendedLink {
	private static final long serialVersionUID = 1L;

	public GenericLink(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public void setTitle(String title) {
		setAttribute(QNameConstants.xlinkTitle, title);
	}

	/**
	 * A new variable:parameter resource (not yet appended) with that select expression (when
	 * given) and label.
	 */
	public Parameter createParameter(String select, String label) {
		if (getPrefixOfNamespace(QNameConstants.VARIABLE) == null && getOwnerDocument().getDocumentElement() != null
				&& getOwnerDocument().getDocumentElement().getPrefixOfNamespace(QNameConstants.VARIABLE) == null)
			getOwnerDocument().getDocumentElement().declareNamespace("variable", QNameConstants.VARIABLE);
		Parameter p = (Parameter) XbrlDocument.createIn(this, XQName.get(QNameConstants.VARIABLE, "parameter", "variable"));
		p.setXlinkType("resource");
		if (label != null)
			p.setLabel(label);
		if (select != null)
			p.setSelect(select);
		return p;
	}
}
