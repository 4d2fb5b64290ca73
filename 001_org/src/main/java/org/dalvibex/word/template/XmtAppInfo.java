/*
 * Holds the application-info part of a template: user-defined replacement items, placeholders and
 * bidirectional bindings, each created lazily by its getter. readAppInfo fills the user-defined
 * and bidirectional parts from an appInfo element, and writeAppInfo writes them back inside a
 * t:appInfo element. Placeholders are neither read nor written here.
 */
package org.dalvibex.word.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;

public class XmtAppInfo extends XmtNode {
    public XmtAppInfo(XmtNode parent) {
        super(parent);
    }

    /**
     * 用户自定义的替换项
     */
    private XmtUserDefinedItems userDefinedItems;

    public XmtUserDefinedItems getUserDefinedItems() {
        if (userDefinedItems == null)
            userDefinedItems = new XmtUserDefinedItems(this);
        return userDefinedItems;
    }

    private XmtPlaceholders placeholders;

    /**
     * 模板中的占位符集合
     *
     * @return
     */
    public final XmtPlaceholders getPlaceholders() {
        if (placeholders == null) {
            placeholders = new XmtPlaceholders(this);
        }
        return placeholders;
    }

    public final void setPlaceholders(XmtPlaceholders value) {
        placeholders = value;
    }

    private XmtBidirectionals bidirectionalItems;

    /**
     * 双向链接是否为空
     *
     * @return
     */
    public boolean isEmptyBidi() {
        // Checks without creating the collection, unlike the getter, so asking whether it is empty
        // does not create one.
        if (bidirectionalItems == null) {
            return true;
        }
        return bidirectionalItems.isEmpty();
    }

    /**
     * 双向链接
     *
     * @return
     */
    public XmtBidirectionals getBidirectionalItems() {
        if (bidirectionalItems == null) {
            bidirectionalItems = new XmtBidirectionals(this);
        }
        return bidirectionalItems;
    }

    /*-----------------------------------------------------*
	 * 
	 * 写入模板文件
	 * 
	 *-----------------------------------------------------*/
    void writeAppInfo(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("t", "appInfo", "http://mapping.word.org/2012/template");
        // Only parts that were loaded, or fetched once through a getter, are written, since a
        // getter call alone creates the collection.
        if (userDefinedItems != null) {
            userDefinedItems.writeXml(writer);
        }
        //双向链接
        if (bidirectionalItems != null) {
            bidirectionalItems.writeXml(writer);
        }
        writer.writeEndElement();
    }

	/*-------------------------------------------------*
     * 加载xml
	 *-------------------------------------------------*/

    void readAppInfo(XdmElement element) {
        for (XdmElement xdmElement : element.elements()) {
            if (StringUtils.equals(xdmElement.getNamespaceURI(), "http://mapping.word.org/2012/template")) {
                // Interning lets the == checks below compare with the string literals, which the
                // language interns.
                String intern = xdmElement.getLocalName().intern();
                // Each matching element replaces any earlier collection, so with duplicate
                // elements the last one wins; other local names are ignored.
                if ("userDefined" == intern) {
                    userDefinedItems = new XmtUserDefinedItems(this);
                    userDefinedItems.load(xdmElement);
                } else if ("bidirectionals" == intern) {
                    bidirectionalItems = new XmtBidirectionals(this);
                    bidirectionalItems.parseXml(xdmElement);
                }
            }
        }
    }

}
