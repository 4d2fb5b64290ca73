/*
 * Holds the t:identifier entries under a t:entities element, reading them from child elements and
 * writing them back in list order. The list is created lazily by getIdentifiers and addIdentifier,
 * and writeXml writes an empty element when no list exists.
 */
package org.dalvibex.word.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/***
 * mapping:entities
 */
public class XmtEntities extends XmtNode {

	public XmtEntities(XmtNode parent) {
		super(parent);
	}

	public List<XmtIdentifier> getIdentifiers() {
		if (identifiers == null) {
			identifiers = new ArrayList<XmtIdentifier>();
		}
		return identifiers;
	}

	public void setIdentifiers(List<XmtIdentifier> identifiers) {
		this.identifiers = identifiers;
	}

	private List<XmtIdentifier> identifiers;

	/**
	 * An identifier already in the list by contains is not added again.
	 */
	void addIdentifier(XmtIdentifier identifier) {
		if (this.identifiers == null) {
			this.identifiers = new ArrayList<XmtIdentifier>();
		}
		if (!this.identifiers.contains(identifier))
			this.identifiers.add(identifier);
	}

	void readXml(XdmElement node) {
		XdmNode ele = node.getFirstChild();
		XdmElement element = null;
		while (ele != null) {
			// 2: element node
			if (ele.getNodeNature() == 2) {
				// Only identifier elements in the word template namespace are read; other children
				// are skipped.
				if (ele.getNamespaceURI().equals("http://mapping.word.org/2012/template")) {
					element = (XdmElement) ele;
					String localName = ele.getNodeName().getLocalPart();
					if (localName.equals("identifier")) {
						// Each identifier is created with this node as its parent.
						XmtIdentifier entity = new XmtIdentifier(this);
						entity.readXml(element);
						this.addIdentifier(entity);
					}
				}
			}
			ele = ele.getNextSibling();
		}
	}

	@Override
	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", "entities", "http://mapping.word.org/2012/template");
		// The field is checked rather than getIdentifiers, so writing does not create an empty
		// list as a side effect.
		if (this.identifiers != null) {
			for (XmtIdentifier xmtIdentifier : this.identifiers) {
				xmtIdentifier.writeXml(writer);
			}
		}
		writer.writeEndElement();
	}

}
