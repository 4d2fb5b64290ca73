/*
 * Reads the list-string attribute from the pPr of a range's active paragraph and returns an empty
 * string when there is no paragraph or no pPr.
 */
package org.dalvibex.word.tagging;

import org.dalvibex.word.utils.XdmHelper;

import system.qizx.xdm.XdmElement;

public class WdListFormat {

	WdRange range;

	WdListFormat(WdRange r) {
		this.range = r;
	}

	String getListString() {
		if (range != null && range.getActiveElement() instanceof WdParagraph) {
			XdmElement pPr = XdmHelper.element(range.getActiveElement(), "pPr");
			if (pPr != null) {
				return pPr
						.getAttributeValue(XdmConstants.listString);
			}
		}
		return "";
	}

}
