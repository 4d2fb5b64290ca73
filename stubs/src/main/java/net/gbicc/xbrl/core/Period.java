/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * xbrli:period: instant, startDate and endDate, or forever.
 */
public class Period extends XdmElement {
	private static final long serialVersionUID = 1L;

	public Period(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public Instant createInstant() {
		return (Instant) XbrlDocument.create(this, "instant");
	}

	public StartDate createStartDate() {
		return (StartDate) XbrlDocument.create(this, "startDate");
	}

	public EndDate createEndDate() {
		return (EndDate) XbrlDocument.create(this, "endDate");
	}

	public Instant getInstantElement() {
		return XbrlDocument.child(this, Instant.class);
	}

	public StartDate getStartDateElement() {
		return XbrlDocument.child(this, StartDate.class);
	}

	public EndDate getEndDateElement() {
		return XbrlDocument.child(this, EndDate.class);
	}

	/**
	 * The instant date text, trimmed; null when the period is no instant.
	 */
	public String getInstant() {
		return XbrlDocument.text(getInstantElement());
	}

	public String getStartDate() {
		return XbrlDocument.text(getStartDateElement());
	}

	public String getEndDate() {
		return XbrlDocument.text(getEndDateElement());
	}
}
