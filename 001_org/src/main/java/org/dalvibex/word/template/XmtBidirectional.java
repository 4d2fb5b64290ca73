/*
 * One tag binding in a template: a tag, its XPath, a display title and a text value. writeBinding
 * writes these as a t:binding element, and readBinding reads them back from one.
 */
package org.dalvibex.word.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;

/**
 * 标签的双向链接
 *
 */
public class XmtBidirectional extends XmtNode {
    public XmtBidirectional(XmtNode parent) {
        super(parent);
    }

    /**
     * 值
     */
    public String Value;
    /**
     * 标签
     */
    public String Tag;
    /**
     * 标签 xpath表达式
     */
    public String XPath;
    /**
     * 标签显示名称
     */
    public String Title;

    /**
     * Hashes only Value and XPath, matching equals, so bindings that differ only in Tag or Title
     * count as duplicates in hashed collections.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((Value == null) ? 0 : Value.hashCode());
        result = prime * result
                + ((XPath == null) ? 0 : XPath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof XmtBidirectional))
            return false;
        XmtBidirectional temp = (XmtBidirectional) obj;

        if (StringUtils.equals(XPath, temp.XPath)
                && StringUtils.equals(Value, temp.Value))
            return true;

        return false;
    }

    /*-----------------------------------------------------*
	 * 
	 * 写入模板文件
	 * 
	 *-----------------------------------------------------*/
    void writeBinding(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("t", "binding", "http://mapping.word.org/2012/template");
        // Null fields are left out entirely rather than written as empty attributes or empty text.
        if (Tag != null)
            writer.writeAttribute("tag", Tag);
        if (XPath != null)
            writer.writeAttribute("xpath", XPath);
        if (Title != null)
            writer.writeAttribute("title", Title);


        if (Value != null)
            writer.writeCharacters(Value);

        writer.writeEndElement();
    }

    /*-------------------------------------------------*
	 * 加载xml
	 *-------------------------------------------------*/
    void readBinding(XdmElement xdmElement) {

        Tag = xdmElement.getAttributeValue("tag");

        XPath = xdmElement.getAttributeValue("xpath");
        Title = xdmElement.getAttributeValue("title");

        // Value comes from the element's inner text, the counterpart of writeBinding writing it as
        // character content.
        Value = xdmElement.getInnerText();
    }
}
