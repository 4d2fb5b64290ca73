/*
 * Reads the list-string attribute from the pPr child of the range's active paragraph. It gives an
 * empty string when the range is null, the active element is not an SdParagraph, or the paragraph
 * has no pPr.
 */
package org.dalvibex.slide.tagging;

import org.dalvibex.word.tagging.XdmConstants;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.xdm.XdmElement;

public class SdListFormat {
	SdRange range;

	SdListFormat(SdRange range) {
		this.range = range;
	}

	String getListString() {
		if (range != null && range.getActiveElement() instanceof SdParagraph) {
			XdmElement pPr = XdmHelper.element(range.getActiveElement(), "pPr");
			if (pPr != null) {
				return pPr.getAttributeValue(XdmConstants.listString);
			}
		}
		return "";
	}

}
