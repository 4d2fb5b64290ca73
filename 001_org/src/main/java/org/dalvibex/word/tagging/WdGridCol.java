/*
 * Grid column element whose width is the w attribute in the WordprocessingML main namespace, read
 * as an integer and written back as a decimal string.
 */
package org.dalvibex.word.tagging;

import system.lang.Int32;
import system.qizx.xdm.XdmDocument;

/**
 * 栅格列
 */
public class WdGridCol extends WdElement {
	private static final long serialVersionUID = 1L;

	public WdGridCol(String prefix, String localname, String namespaceURI,
			XdmDocument ownerDocument) {
		super(prefix, localname, namespaceURI, ownerDocument);
	}

	/**
	 * 栅格列宽度，无法解析时为 0
	 */
	public final int getWidth() {
		return Int32.parse(this.getAttributeValue(WordDocument.w), 0);
	}

	public final void setWidth(int value) {
		this.setAttribute("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
				new Integer(value).toString());
	}
}
