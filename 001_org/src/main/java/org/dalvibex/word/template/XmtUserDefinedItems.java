/*
 * Keeps the items found under a user-defined element. load turns each child element in the mapping
 * namespace into an XmtUserDefinedItem, in document order. writeXml wraps the items' own output in
 * a t:userDefined element.
 */
package org.dalvibex.word.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;

public class XmtUserDefinedItems extends XmtNode {

    private List<XmtUserDefinedItem> items;

    public List<XmtUserDefinedItem> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    public XmtUserDefinedItems(XmtNode parent) {
        super(parent);
    }

    void writeXml(XMLStreamWriter writer) throws XMLStreamException {
        // Nothing is written while the list has never been created. Any call to getItems or Add
        // creates it, and after that even an empty list produces an empty t:userDefined element.
        if (items == null) {
            return;
        }
        writer.writeStartElement("t", "userDefined", "http://mapping.word.org/2012/template");
        for (XmtUserDefinedItem item : this.items) {
            item.writeXml(writer);
        }
        writer.writeEndElement();
    }

    public void Add(XmtUserDefinedItem item) {
        if (this.items == null) {
            items = new ArrayList<>();
        }
        // There is no duplicate check, and items keep the order in which they were added.
        items.add(item);
    }

    void load(XdmElement element) {
        for (XdmElement child : element.elements()) {
            if (StringUtils.equals(child.getNamespaceURI(), "http://mapping.word.org/2012/template") == false) {
                continue;
            }
            XmtUserDefinedItem item = new XmtUserDefinedItem(this);
            item.load(child);
            this.Add(item);
        }
    }
}
