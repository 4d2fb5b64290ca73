/*
 * Element type for the comments container; it forwards construction to XdmElement and adds no
 * behaviour of its own.
 */
package org.dalvibex.word.tagging;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class WdComments extends XdmElement {

	private static final long serialVersionUID = 1L;

	public WdComments(String namespaceURI, String qualifiedName,
			String publicId, XdmDocument ownerDocument) {
		super(namespaceURI, qualifiedName, publicId, ownerDocument);

	}
}
