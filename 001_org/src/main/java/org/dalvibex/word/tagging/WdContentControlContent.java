/*
 * Element type for the content part of a content control; child removal simply delegates to the
 * inherited XdmElement behaviour.
 */
package org.dalvibex.word.tagging;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmNode;

public final class WdContentControlContent extends WdElement {

	private static final long serialVersionUID = 1L;

	public WdContentControlContent(String namespaceURI, String qualifiedName,
			String publicId, XdmDocument ownerDocument) {
		super(namespaceURI, qualifiedName, publicId, ownerDocument);
	}

	@Override
	public void removeChild(XdmNode child) {
		super.removeChild(child);
	}
	
	protected void onBeforeRemove(){
		
	}

}
