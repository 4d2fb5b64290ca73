/*
 * Models a table grid element whose grid-column children hold the column widths, and can remove
 * one column while widening the rest.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.List;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class WdTblGrid extends XdmElement {
	public WdTblGrid(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
	/**
	 * Returns only the WdGridCol children, in document order.
	 */
	public final WdGridCol[] getGridCols() {
		List<WdGridCol> list = new ArrayList<WdGridCol>();
		for (XdmElement e : this.elements()) {
			WdGridCol col = e instanceof WdGridCol ? (WdGridCol)e : null;
			if (col != null) list.add(col);
		}
		return list.toArray(new WdGridCol[0]);
	}

	/**
	 * Removes a grid column and spreads its width over the remaining columns.
	 */
	public final boolean removeGridCol(int colIndex) {
		WdGridCol[] cols = this.getGridCols();
		if (colIndex < cols.length) {
			WdGridCol col = cols[colIndex];
			// The removed width is split evenly with truncation. Removing a column 1001 wide from
			// three columns adds 500 to each of the other two.
			int w = (int)((double)(col.getWidth()) / (cols.length - 1));
			for (WdGridCol col1 : cols) {
				if (col1 != col)
					col1.setWidth(col1.getWidth() + w);
				else
					col.getParent().removeChild(col);
			}
			return true;
		}
		return false;
	}

	private static final long serialVersionUID = 1L;
}
