/*
 * Groups XmtScheme entries under a name. load reads the name attribute and turns each scheme child
 * in the mapping namespace into an XmtScheme. writeXml emits the entries again, in list order,
 * inside t:schemes, and getSchemeCode maps a scheme string to its code. The list is created on
 * demand by both adders and by getSchemes.
 */
package org.dalvibex.word.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class XmtSchemes extends XmtNode {

	public XmtSchemes(XmtNode parent) {
		super(parent);
	}

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	/**
	 * Appends without a duplicate check, unlike addSchemeIfAbsent, and leaves the default flag
	 * false.
	 */
	public XmtScheme addScheme(String title, String scheme, String code) {
		if (this.schemes == null)
			schemes = new ArrayList<XmtScheme>();
		XmtScheme s = new XmtScheme(this);
		s.setCode(code);
		s.setScheme(scheme);
		s.setSchemeTitle(title);
		this.schemes.add(s);
		return s;
	}

	private List<XmtScheme> schemes;

	public List<XmtScheme> getSchemes() {
		if (this.schemes == null)
			schemes = new ArrayList<XmtScheme>();
		return schemes;
	}

	public void setSchemes(List<XmtScheme> value) {
		schemes = value;
	}

	void addSchemeIfAbsent(XmtScheme scheme) {
		if (this.schemes == null)
			schemes = new ArrayList<XmtScheme>();
		// Duplicates are judged by List.contains, that is, by the equals method XmtScheme
		// inherits.
		if (this.schemes.contains(scheme) == false)
			this.schemes.add(scheme);
	}

	void load(XdmElement element) {
		this.name = element.getAttributeValue("name");
		for (XdmNode child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.isElement() == false)
				continue;
			if (StringUtils.equals(child.getNamespaceURI(), "http://mapping.word.org/2012/template") == false)
				continue;
			XdmElement childElement = (XdmElement) child;
			// Children with any other local name are skipped.
			switch (childElement.getLocalName().intern()) {
			case "scheme":
				XmtScheme scheme = new XmtScheme(this);
				scheme.load(childElement);
				this.addSchemeIfAbsent(scheme);
				break;
			}
		}
	}

	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", "schemes", "http://mapping.word.org/2012/template");
		if (StringUtils.isEmpty(this.name) == false)
			writer.writeAttribute("name", this.name);
		if (this.schemes != null) {
			for (XmtScheme item : this.schemes) {
				item.writeXml(writer);
			}
		}
		writer.writeEndElement();
	}

	/**
	 * Takes the first scheme whose scheme text equals the argument, with null matching null, and
	 * returns its code. A result of "" means either no match or a match that has no code.
	 */
	public String getSchemeCode(String scheme) {
		for (XmtScheme item : this.getSchemes()) {
			if (StringUtils.equals(scheme, item.getScheme())) {
				return item.getCode();
			}
		}
		return "";
	}

}
