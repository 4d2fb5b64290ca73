/*
 * Represents one file reference in a dts entry: a local path, an optional prefix and namespace URI
 * kept as attributes, and the official location kept as the element's text. The xdtFile flag picks
 * the element name on write, and toString gives a display path that prefers the local file.
 */
package org.dalvibex.word.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;
import system.web.HttpUtility;

//mapping:file
public class XmtFile extends XmtNode {
	public XmtFile(XmtNode parent) {
		super(parent);
	}

	/**
	 * This form leaves the parent null.
	 */
	public XmtFile() {
		super(null);
	}

	public String localFile;
	public String prefix;
	public String namespaceURI;
	public String officialFile;

	/**
	 * Defaults to true, so a file is written as a file element unless its owner clears the flag.
	 */
	private boolean xdtFile = true;

	boolean isXdtFile() {
		return this.xdtFile;
	}

	void setXdtFile(boolean value) {
		this.xdtFile = value;
	}

	@Override
	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", this.isXdtFile() ? "file" : "nonXdtFile", "http://mapping.word.org/2012/template");
		if (this.localFile != null) {
			writer.writeAttribute("localFile", this.localFile);
		}
		if (this.prefix != null) {
			writer.writeAttribute("prefix", this.prefix);
		}
		if (this.namespaceURI != null) {
			writer.writeAttribute("namespaceURI", this.namespaceURI);
		}
		if (this.officialFile != null) {
			// The official file is written as element text, not as an attribute, and readXml reads
			// it back with getInnerText.
			writer.writeCharacters(this.officialFile);
		}
		writer.writeEndElement();
	}

	@Override
	void readXml(XdmElement node) {
		this.localFile = node.getAttributeValue("localFile");
		this.prefix = node.getAttributeValue("prefix");
		this.namespaceURI = node.getAttributeValue("namespaceURI");
		this.officialFile = node.getInnerText();
	}

	@Override
	public String toString() {
		// The local file wins over the official one; "No File." is returned when both are empty.
		if (!StringUtils.isEmpty(localFile)) {
			return HttpUtility.toLocalPath(localFile);
		} else if (!StringUtils.isEmpty(officialFile)) {
			return HttpUtility.toLocalPath(officialFile);
		}
		return "No File.";
	}
}
