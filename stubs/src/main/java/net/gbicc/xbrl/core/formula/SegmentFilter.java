/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.formula;

import system.qizx.xdm.XdmDocument;

/**
 * ssf:segment: a filter on the segment by its test expression.
 */
public class SegmentFilter extends Filter {
	private static final long serialVersionUID = 1L;

	public SegmentFilter(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}
}
