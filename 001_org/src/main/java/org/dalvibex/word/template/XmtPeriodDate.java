/*
 * Defines a named date variable for the template engine. It holds a literal value or a reference
 * date, plus a calculation method and an optional XPath expression. loadXml reads all of these
 * from attributes, and writeXml writes back each one that is not null.
 */
package org.dalvibex.word.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.LogWatch;

import system.componentModel.Description;
import system.qizx.xdm.XdmElement;

/**
 * 模板引擎中预定义的日期变量.
 */
public class XmtPeriodDate extends XmtNode {

	public String name;

	public String value;

	public String dateType;

	@Description(value = "\ufffd\ufffd\ufffd\u0574\ufffd\u02b1\ufffd\ufffd\ufffd\ufffd\ufffd\u3d71\u01f0\u02b1\ufffd\ufffd")
	public String refDate;

	public XmtPeriodDate(XmtNode parent) {
		super(parent);
	}

	/**
	 * Stays Default unless loadXml replaces it.
	 */
	public XPathDateSpan calcMethod = XPathDateSpan.Default;

	@Description(value = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02bd, XPath 2.0")
	public String calcXPath;

	public String ToString() {
		return name;
	}

	@Override
	void loadXml(XdmElement e) {
		name = e.getAttributeValue("name");
		value = e.getAttributeValue("value");
		dateType = e.getAttributeValue("type");
		this.refDate = e.getAttributeValue("ref");
		// Only ref and name are trimmed. value, type and xpath are kept exactly as read.
		if (refDate != null)
			refDate = refDate.trim();
		if (name != null)
			name = name.trim();
		try {
			// If tryParse throws, calcMethod becomes Error and the problem is logged. That Error
			// value is then written back as the method attribute, because writeXml emits any
			// non-null calcMethod.
			this.calcMethod = XPathDateSpan.tryParse(e.getAttributeValue("method"));
		} catch (Exception ex) {
			this.calcMethod = XPathDateSpan.Error;
			LogWatch.error("错误的XPathDateSpan" + name + " <-- " + e.getAttributeValue("method"));
		}
		calcXPath = e.getAttributeValue("xpath");
	}

	@Override
	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", "periodDate", "http://mapping.word.org/2012/template");

		writer.writeAttribute("name", name);

		if (value != null)
			writer.writeAttribute("value", value);

		if (dateType != null)
			writer.writeAttribute("type", dateType);

		if (refDate != null)
			writer.writeAttribute("ref", refDate);

		if (this.calcMethod != null) {
			writer.writeAttribute("method", calcMethod.toString());
		}

		if (this.calcXPath != null) {
			writer.writeAttribute("xpath", calcXPath);
		}

		writer.writeEndElement();
	}

	/**
	 * 日期值.
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
