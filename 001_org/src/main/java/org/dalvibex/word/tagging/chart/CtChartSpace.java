/*
 * Element class for the chart root c:chartSpace, an XdmElement subclass that forwards prefix,
 * local name, namespace and owner document.
 */
package org.dalvibex.word.tagging.chart;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class CtChartSpace extends XdmElement {

	private static final long serialVersionUID = 1L;

	public CtChartSpace(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
}
