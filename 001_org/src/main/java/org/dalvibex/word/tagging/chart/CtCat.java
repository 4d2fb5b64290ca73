/*
 * Element class that ChartDocument.createElement builds for c:cat; it is a plain XdmElement with
 * only a forwarding constructor.
 */
package org.dalvibex.word.tagging.chart;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class CtCat extends XdmElement {

	private static final long serialVersionUID = 1L;

	public CtCat(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
}
