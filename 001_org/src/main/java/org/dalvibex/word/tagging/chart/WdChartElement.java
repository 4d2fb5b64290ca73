/*
 * Subclasses the qizx XdmElement with a matching constructor, so chart DOM nodes get their own
 * element type.
 */
package org.dalvibex.word.tagging.chart;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class WdChartElement extends XdmElement {

    private static final long serialVersionUID = 1L;

    public WdChartElement(String prefix, String localName, String namespaceURI,
            XdmDocument ownerDoc) {
        super(prefix, localName, namespaceURI, ownerDoc);
    }
}
