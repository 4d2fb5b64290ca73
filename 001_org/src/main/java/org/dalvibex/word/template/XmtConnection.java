/*
 * Holds the settings of one database connection (caption, driver class name, URL, user name,
 * password and database name) as independent string fields with getters and setters, and maps them
 * to and from the attributes of a t:database element in the template namespace. parseXml fills
 * every field from the element, and writeXml writes one attribute for each field that is not null,
 * using the same attribute names, so the two stay in step.
 */
package org.dalvibex.word.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.xdm.XdmElement;

public class XmtConnection extends XmtNode {
    public XmtConnection(XmtNode parent) {
        super(parent);

    }

    private String caption;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    private String driverClassName;

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }


    private String dbUrl;

    /**
     * Backs the attribute named url, not one named after the getter.
     */
    public String getDBUrl() {
        return dbUrl;
    }

    public void setDBUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }


    private String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }


    private String passWord;

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    private String dbName;

    public String getDBName() {
        return dbName;
    }

    public void setDBName(String dbName) {
        this.dbName = dbName;
    }


    @Override
    void writeXml(XMLStreamWriter xmlWriter) throws XMLStreamException {
        // Writes the six attributes in this order; an attribute whose field is null is left out.
        xmlWriter.writeStartElement("t", "database", "http://mapping.word.org/2012/template");
        // Attributes carry no namespace and must all be written after the start element and before
        // it is closed, as the stream writer requires.
        if (this.caption != null)
            xmlWriter.writeAttribute("caption", this.caption);
        if (this.driverClassName != null)
            xmlWriter.writeAttribute("driverclassname", this.driverClassName);
        if (this.dbUrl != null)
            xmlWriter.writeAttribute("url", this.dbUrl);
        if (this.userName != null)
            xmlWriter.writeAttribute("username", this.userName);
        if (this.passWord != null)
            xmlWriter.writeAttribute("password", this.passWord);
        if (this.dbName != null)
            xmlWriter.writeAttribute("dbname", this.dbName);
        xmlWriter.writeEndElement();
    }

    /**
     * Replaces all six fields, including any set earlier through the setters; the attribute names
     * read here must match those written in writeXml or a round trip loses values.
     */
    void parseXml(XdmElement element) {
        this.driverClassName = element.getAttributeValue("driverclassname");
        this.caption = element.getAttributeValue("caption");
        this.dbUrl = element.getAttributeValue("url");
        this.userName = element.getAttributeValue("username");
        this.passWord = element.getAttributeValue("password");
        this.dbName = element.getAttributeValue("dbname");
    }
}
