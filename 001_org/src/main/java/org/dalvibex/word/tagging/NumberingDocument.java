/*
 * Holds a WordprocessingML numbering part as an XML tree and writes it back out. load builds the
 * tree from a stream reader made by XmlReaderFactory. createElement turns lvl, num, numbering and
 * abstractNum elements in the main namespace into the matching typed classes and leaves all others
 * to the base class. getRootNumbering depends on that mapping, because it casts the document
 * element to WdNumbering. Save serializes the tree through XmlWriter.
 */
package org.dalvibex.word.tagging;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.xml.stream.XMLStreamException;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.xml.XmlWriter;

public class NumberingDocument extends XdmDocument {

    private static final long serialVersionUID = 1L;
    /**
     * Changed only through setModified; this class reads the flag back but never sets it itself.
     */
    private boolean isModified;

    /**
     * 将文档保存至输出流
     *
     * @param stream 输出流，最好是buffer流
     * @throws XMLStreamException
     */
    public void Save(OutputStream stream) throws XMLStreamException {
        OutputStreamWriter w = new OutputStreamWriter(stream);
        super.writeTo(new XmlWriter(w));
    }

    @Override
    public XdmElement createElement(String prefix, String localName, String namespaceURI) {
        // namespaceURI must be non-null here because equals is called on it; an element with one
        // of the four local names but another namespace gets the base element.
        if (namespaceURI.equals("http://schemas.openxmlformats.org/wordprocessingml/2006/main")) {
            if ("lvl".equals(localName)) {
                return new WdLvl(prefix, localName, namespaceURI, this);
            } else if ("num".equals(localName)) {
                return new WdNum(prefix, localName, namespaceURI, this);
            } else if ("numbering".equals(localName)) {
                return new WdNumbering(prefix, localName, namespaceURI, this);
            } else if ("abstractNum".equals(localName)) {
                return new WdAbstractNum(prefix, localName, namespaceURI, this);
            }
        }
        return super.createElement(prefix, localName, namespaceURI);
    }

    /**
     * 装载 numbering.xml文件
     *
     * @param stream 文档流
     * @throws XMLStreamException
     */
    @Override
    public void load(InputStream stream) throws XMLStreamException {
        load(new XmlReaderFactory().createXMLStreamReader(stream));
    }

    public boolean isModified() {
        return isModified;
    }

    public void setModified(boolean modified) {
        this.isModified = modified;
    }

    /**
     * @return 获取根节点numbering
     */
    public WdNumbering getRootNumbering() {
        return (WdNumbering) this.getDocumentElement();
    }
}
