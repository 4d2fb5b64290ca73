/*
 * Stores one user-defined entry. The element's local name, its text content and its xpath and
 * title attributes map onto four public fields; load reads them and writeXml writes the same shape
 * back.
 */
package org.dalvibex.word.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;

public class XmtUserDefinedItem extends XmtNode {
	public String TitlePinYin;
	public String Value;
	public String XPath;
	public String Title;

	public String getValue() {
		return Value;
	}

	public String getConceptName() {
		if (StringUtils.isEmpty(XPath) == false) {
			// Returns the last non-empty segment of XPath: "/a/b/c/" gives "c" because split
			// discards empty pieces. An empty XPath gives "".
			String[] parts = StringUtils.split(XPath, '/');
			return parts[parts.length - 1];
		}
		return "";
	}

	public XmtUserDefinedItem(XmtNode parent) {
		super(parent);
	}

	public String ToString() {
		return this.TitlePinYin;
	}

	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		// TitlePinYin, taken from the local name on load, becomes the element name again.
		writer.writeStartElement("t", TitlePinYin, "http://mapping.word.org/2012/template");

		writer.writeAttribute("xpath", XPath);
		writer.writeAttribute("title", Title);
		writer.writeCharacters(Value);
		writer.writeEndElement();
	}

	void load(XdmElement element) {
		this.TitlePinYin = element.getLocalName();
		this.Value = element.getInnerText();
		this.XPath = element.getAttributeValue("xpath");
		this.Title = element.getAttributeValue("title");
	}
}
