/*
 * Stores one entity identifier (id, title, value, scheme and an active flag) and maps it to and
 * from a t:identifier element.
 */
package org.dalvibex.word.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.xdm.XdmElement;

//mapping:identifier
public class XmtIdentifier extends XmtNode {
	public XmtIdentifier(XmtNode parent) {
		super(parent);
	}

	public String id;
	public String identifierTitle;
	public String identifierValue;
	public String scheme;
	public boolean active;

	@Override
	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", "identifier", "http://mapping.word.org/2012/template");
		writer.writeAttribute("id", this.id);
		writer.writeAttribute("title", this.identifierTitle);
		writer.writeAttribute("value", this.identifierValue);
		writer.writeAttribute("scheme", this.scheme);
		// Inactive is written as an empty string; readXml treats anything other than exactly
		// "true" as false, so the flag round-trips.
		writer.writeAttribute("active", this.active ? "true" : "");
		writer.writeEndElement();
	}

	@Override
	void readXml(XdmElement node) {
		// equals is called on the attribute value directly, so the active attribute's value must
		// be non-null.
		this.active = node.getAttributeValue("active").equals("true");
		this.id = node.getAttributeValue("id");
		this.identifierTitle = node.getAttributeValue("title");
		this.identifierValue = node.getAttributeValue("value");
		this.scheme = node.getAttributeValue("scheme");
	}

}
