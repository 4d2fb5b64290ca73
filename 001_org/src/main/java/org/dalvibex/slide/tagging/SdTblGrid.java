/*
 * Lists the gridCol children of a table grid in document order and removes one of them, spreading
 * its width over the rest.
 */
package org.dalvibex.slide.tagging;

import java.util.ArrayList;
import java.util.List;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class SdTblGrid extends XdmElement {
	public SdTblGrid(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	// 取回所有 GridCol
	public final SdGridCol[] getGridCols() {
		List<SdGridCol> cols = new ArrayList<SdGridCol>();
		for (XdmElement x : this.elements()) {
			// Only SdGridCol children are kept, so other elements do not shift the column indexes.
			SdGridCol col = x instanceof SdGridCol ? (SdGridCol) x : null;
			if (col != null) {
				cols.add(col);
			}
		}
		return cols.toArray(new SdGridCol[0]);
	}

	public final boolean removeGridCol(int colIndex) {
		boolean result = true;
		SdGridCol[] cols = getGridCols();
		if (colIndex < cols.length) {
			SdGridCol remove = cols[colIndex];
			// 被删除列的宽度平均分给其余各列
			int avg = (int) ((double) remove.getWidth() / ((double) cols.length - 1));
			for (SdGridCol col : cols) {
				if (col != remove) {
					col.setWidth(col.getWidth() + avg);
				} else {
					col.getParent().removeChild(col);
				}
			}
		} else {
			// An index past the last column changes nothing and reports false.
			result = false;
		}
		return result;
	}
}
