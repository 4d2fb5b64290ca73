package org.dalvibex.slide.tagging;

import system.lang.Int32;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class SdGridCol extends XdmElement {

	public SdGridCol(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/** 宽度
	 * @return */
	public final int getWidth() {
		// The 0 passed here is used as the width when the attribute is missing or does not parse.
		return Int32.parse(getAttributeValue("w"), 0);
	}

	/** 宽度
	 * @param value
	 */
	public final void setWidth(int value) {
		// The value is written as the plain decimal text of the int, as an unqualified
		// attribute.
		setAttribute("w", "", new Integer(value).toString());
	}

}
