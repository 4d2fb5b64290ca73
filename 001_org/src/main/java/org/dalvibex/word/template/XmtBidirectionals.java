/*
 * Keeps a lazily created list of XmtBidirectional children and maps it to and from a
 * t:bidirectionals element in the template namespace. parseXml adds one child per matching child
 * element, and writeXml lets each child write its own binding in list order.
 */
package org.dalvibex.word.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;

public class XmtBidirectionals extends XmtNode {

    public XmtBidirectionals(XmtNode parent) {
        super(parent);
    }


    public boolean isEmpty() {
        // A list that was never created and one that was emptied both count as empty.
        if (this.items == null || this.items.size() == 0) return true;
        return false;
    }

    private List<XmtBidirectional> items;

    public List<XmtBidirectional> getItems() {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        return this.items;
    }


    @Override
    void writeXml(XMLStreamWriter xmlWriter) throws XMLStreamException {
        xmlWriter.writeStartElement("t", "bidirectionals", "http://mapping.word.org/2012/template");
        // Reading the field instead of calling getItems avoids creating the list; with no items an
        // empty wrapper element is still written.
        if (this.items != null) {
            for (XmtBidirectional item : this.items) {
                item.writeBinding(xmlWriter);
            }
        }
        xmlWriter.writeEndElement();
    }

    void parseXml(XdmElement element) {
        for (XdmElement item : element.elements()) {
            // Children in other namespaces are skipped, and parsing appends, so parsing the same
            // element twice duplicates the items.
            if (StringUtils.equals(item.getNamespaceURI(), "http://mapping.word.org/2012/template")) {
                XmtBidirectional bi = new XmtBidirectional(this);
                bi.readBinding(item);
                this.getItems().add(bi);
            }
        }
    }
}
