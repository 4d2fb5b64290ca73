/*
 * Holds a piece of occ content in a detached occChild element and exposes it as an inner-XML
 * string. The constructor creates the element at once, in the dummy document found through the
 * parent chain or in a new standalone document. getInnerXml returns null when serialisation fails.
 */
package org.dalvibex.word.template;

import java.io.IOException;

import system.qizx.xdm.CoreDataModel;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class XmtOccElement extends XmtNode {

	public XmtOccElement(XmtNode parent) {
		super(parent);
		// The parent is set by super first, so the dummy-document lookup can already walk the
		// chain.
		XdmDocument doc = this.getDummyDocument();
		if (doc == null) {
			doc = new XdmDocument(new CoreDataModel(""));
		}
		this.element = doc.createElement("", "occChild", "");
	}

	private XdmElement element;

	public String getInnerXml() {
		if (element != null) {
			try {
				return element.getInnerXml();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public void setInnerXml(String value) {
		if (element != null) {
			try {
				element.setInnerXml(value);
			} catch (IOException e) {
				// Serialisation failures surface here as an unchecked exception, whereas XmtOcc
				// only prints them.
				throw new IllegalArgumentException(e);
			}
		} else {
			XdmDocument doc = this.getDummyDocument();
			if (doc == null) {
				doc = new XdmDocument(new CoreDataModel(""));
			}
			this.element = doc.createElement("", "occChild", "");
			try {
				element.setInnerXml(value);
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	public XdmElement getOwnerElement() {
		return element;
	}
}
