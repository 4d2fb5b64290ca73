/*
 * Reads the horizontal position of a drawing's anchor and reports it as an HAlign, passing any
 * numeric offset back through a MutableInt.
 */
package org.dalvibex.word.utils;

import org.apache.commons.lang3.mutable.MutableInt;
import org.dalvibex.word.template.mapping.HAlign;

import system.lang.Int32;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class DrawingHelper {

	static public HAlign testHAlign(XdmElement drawing, MutableInt ioffset) {
		XdmElement anchor = XdmHelper.element(drawing, "anchor");
		if (anchor == null)
			return HAlign.None;
		
		XdmElement y = XdmHelper.element(anchor, "positionH");
		if (y == null) {
			return HAlign.None;
		}

		// The first align or posOffset child decides the result. An align value other than center,
		// right or left is skipped and the scan continues.
		for (XdmNode x = y.getFirstChild(); x != null; x = x.getNextSibling()) {
			if (x.isElement()) {
				if ("align".equals(x.getLocalName())) {
					String align = x.getInnerText();
					if ("center".equals(align)) {
						return HAlign.Center;
					}
					if ("right".equals(align)) {
						return HAlign.Right;
					}

					if ("left".equals(align)) {
						return HAlign.Left;
					}
				} else if ("posOffset".equals(x.getLocalName())) {
					// 偏移量以 EMU 为单位（每英寸 914400 EMU）
					int offset = Int32.parse(x.getInnerText().trim(), 0);
					// Converts EMU to inches and scales by 112 per inch, truncating the result, so
					// 457200 EMU gives 56.
					int i = (int) ((offset / 914400.0) * 112);
					
					if (ioffset != null) {
						ioffset.setValue(i);
					}
					return HAlign.Offset;
				}
			}
		}

		return HAlign.None;
	}

}
