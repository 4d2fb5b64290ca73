/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * An XLink arc: from, to, arcrole, order, use.
 */
public class Arc extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Arc(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public String getFrom() {
		return getAttributeValue(QNameConstants.xlinkFrom);
	}

	public void setFrom(String label) {
		setAttribute(QNameConstants.xlinkFrom, label);
	}

	public String getTo() {
		return getAttributeValue(QNameConstants.xlinkTo);
	}

	public void setTo(String label) {
		setAttribute(QNameConstants.xlinkTo, label);
	}

	public String getArcrole() {
		return getAttributeValue(QNameConstants.xlinkArcrole);
	}

	/**
	 * The order attribute; 1 when absent or not a number.
	 */
	public Double getOrder() {
		try {
			return Double.valueOf(getAttributeValue("order").trim());
		} catch (RuntimeException e) {
			return 1.0;
		}
	}

	public ArcUse getUse() {
		return "prohibited".equals(getAttributeValue("use")) ? ArcUse.Prohibited : ArcUse.Optional;
	}
}
