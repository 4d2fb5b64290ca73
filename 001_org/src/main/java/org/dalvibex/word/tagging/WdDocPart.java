/*
 * Wraps a document part element and lazily reads its placeholder name and gallery from the val
 * attributes of docPartPr/name and docPartPr/category/gallery.
 */
package org.dalvibex.word.tagging;

import org.dalvibex.word.utils.XdmHelper;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class WdDocPart extends WdElement {

	private static final long serialVersionUID = 1L;
	private String _name;
	private String _gallery;

	public WdDocPart(String namespaceURI, String qualifiedName,
			String publicId, XdmDocument ownerDocument) {
		super(namespaceURI, qualifiedName, publicId, ownerDocument);
	}

	public String getPlaceholderName() {
		// A missing element leaves the cache null, so the lookup repeats on each call; getGallery
		// behaves the same way.
		if (_name == null) {
			XdmElement xe = XdmHelper.Element(this, "docPartPr", "name");
			if (xe != null) {
				_name = xe.getAttributeValue(XdmConstants.val);
			}
		}
		return _name;
	}

	public void setPlaceholderName(String value) {
	}

	public String getGallery() {
		if (_gallery == null) {
			XdmElement xe = XdmHelper.Element(this, "docPartPr", "category",
					"gallery");
			if (xe != null) {
				_gallery = xe.getAttributeValue(XdmConstants.val);
			}
		}
		return _gallery;
	}

	/**
	 * Returns a new wrapper on every call.
	 */
	public WdPlaceholderText getPlaceholderText() {
		return new WdPlaceholderText(this);
	}
}
