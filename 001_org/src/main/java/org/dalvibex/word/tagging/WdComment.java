/*
 * Element wrapper for a single comment that caches its id attribute from the wordprocessingml
 * namespace.
 */
package org.dalvibex.word.tagging;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class WdComment extends XdmElement {

	private static final long serialVersionUID = 1L;
	private String _id;

	public WdComment(String namespaceURI, String qualifiedName,
			String publicId, XdmDocument ownerDocument) {
		super(namespaceURI, qualifiedName, publicId, ownerDocument);
	}

	public String getID() {
		if (this._id == null) {
			this._id = getAttributeValue("id",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		}
		return this._id;
	}

	/**
	 * A null id clears only the cache. The stored attribute stays, and getID reads it back on the
	 * next call.
	 */
	public void setID(String id) {
		this._id = id;
		if (id != null) {
			setAttribute("id", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", id);
		}
	}
}
