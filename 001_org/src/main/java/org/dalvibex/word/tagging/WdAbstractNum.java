/*
 * Wraps a numbering definition element: it reads and writes its abstractNumId attribute through a
 * lazy cache and finds its lvl children by ilvl value.
 */
package org.dalvibex.word.tagging;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

final class WdAbstractNum extends XdmElement {

	private static final long serialVersionUID = 1L;
	private String abstractNumId;

	public WdAbstractNum(String namespaceURI, String qualifiedName,
			String publicId, XdmDocument ownerDocument) {
		super(namespaceURI, qualifiedName, publicId, ownerDocument);
	}

	/**
	 * The attribute is read only while the cache is null. An absent attribute yields "" and stays
	 * uncached, so it is read again on the next call.
	 */
	String getAbstractNumId() {
		if (abstractNumId == null) {
			abstractNumId = getAttributeValue(WdNumbering.abstractNumId);
		}
		return abstractNumId != null ? abstractNumId : "";
	}

	public void setAbstractNumId(String value) {
		setAttribute("abstractNumId", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
				value);
		abstractNumId = value;
	}

	/**
	 * Returns the first direct lvl child of type WdLvl whose ilvl attribute equals id, or null.
	 */
	WdLvl getLevel(String id) {
		for (XdmNode node = getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.isElement() && node.getLocalName() == "lvl"
					&& id.equals(node.getAttributeValue(WdNumbering.ilvl))
					&& node instanceof WdLvl) {
				return (WdLvl) node;
			}
		}
		return null;
	}
}
