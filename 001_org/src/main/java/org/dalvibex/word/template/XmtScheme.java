/*
 * Holds one scheme entry: code, title, scheme text and a default flag. load fills these from a
 * template element's attributes, and writeXml writes them back as a t:scheme element in the
 * mapping namespace. Each attribute is written only when its field is non-empty, so empty strings
 * do not survive a round trip.
 */
package org.dalvibex.word.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;

public class XmtScheme extends XmtNode {

	public XmtScheme(XmtNode parent) {
		super(parent);
	}

	private String code;

	public String getCode() {
		// Gives "" instead of null, so callers such as XmtSchemes.getSchemeCode can use the result
		// without a null check.
		return code != null ? code : "";
	}

	public void setCode(String value) {
		code = value;
	}

	private String schemeTitle;

	public String getSchemeTitle() {
		return schemeTitle;
	}

	public void setSchemeTitle(String value) {
		schemeTitle = value;
	}

	private String scheme;

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String value) {
		scheme = value;
	}

	private boolean defaultScheme;

	public boolean isDefault() {
		return defaultScheme;
	}

	public void setDefault(boolean value) {
		defaultScheme = value;
	}

	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", "scheme", "http://mapping.word.org/2012/template");
		if (StringUtils.isEmpty(code) == false)
			writer.writeAttribute("code", code);
		if (StringUtils.isEmpty(schemeTitle) == false)
			writer.writeAttribute("title", schemeTitle);
		if (StringUtils.isEmpty(scheme) == false)
			writer.writeAttribute("scheme", scheme);
		// Only default is ever written, so a scheme loaded through the active attribute comes back
		// out as default="true".
		if (this.defaultScheme) {
			writer.writeAttribute("default", "true");
		}
		writer.writeEndElement();
	}

	void load(XdmElement element) {
		// The default flag comes from the default attribute, or the active attribute. Any value other than "true", or no
		// attribute at all, means false.
		this.defaultScheme = "true".equals(element.getAttributeValue("default")) || "true".equals(element.getAttributeValue("active"));
		this.code = element.getAttributeValue("code");
		this.schemeTitle = element.getAttributeValue("title");
		this.scheme = element.getAttributeValue("scheme");
	}

}
