package org.dalvibex.word.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmElement;

/**
 * 映射文件中声明的命名空间（前缀与命名空间 URI）。
 */
public class NamespaceDeclare {
	/**
	 * 命名空间前缀。
	 */
	public String Prefix;
	/**
	 * 命名空间 URI。
	 */
	public String NamespaceURI;

	/**
	 * 没有命名空间 URI 时为空声明。
	 */
	public boolean IsEmpty() {
		return StringUtils.isEmpty(NamespaceURI);
	}

	void parseXml(XdmElement node) throws DataModelException {
		for (Node p : node.getAttributes()) {
			String localName = p.getLocalName();
			if ("prefix".equals(localName))
				Prefix = p.getStringValue();
			else if ("namespaceURI".equals(localName))
				NamespaceURI = p.getStringValue();
		}
	}

	public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("m", "namespaceDeclare", "http://mapping.word.org/2012/mapping");
		if (Prefix != null)
			writer.writeAttribute("prefix", Prefix);
		if (NamespaceURI != null)
			writer.writeAttribute("namespaceURI", NamespaceURI);
		writer.writeEndElement();
	}
}
