/*
 * Revision element for an insertion, with all behaviour inherited from WdRevisionElement.
 */
package org.dalvibex.word.tagging;

import system.qizx.xdm.XdmDocument;

/**
 * 修订，插入项
 */
final class WdIns extends WdRevisionElement {
	private static final long serialVersionUID = 1L;

	WdIns(String prefix, String localname, String namespaceURI,
			XdmDocument ownerDocument) {
		super(prefix, localname, namespaceURI, ownerDocument);
	}

}
