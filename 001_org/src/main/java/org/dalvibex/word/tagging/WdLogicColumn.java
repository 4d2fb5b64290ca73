/*
 * Holds per-column state for a table being tagged: the wrapped column, whether it is empty,
 * whether empty columns should be removed, and its grid span count.
 */
package org.dalvibex.word.tagging;

/**
 * 逻辑列对象
 */
public class WdLogicColumn {
	private WdColumn column;
	/**
	 * Columns start out marked empty; callers clear the flag once content is found.
	 */
	private boolean emptyCol = true;
	private boolean removeEmptyColumn;// 是否删除空列
	private int gridSpanCount;

	public boolean isEmptyCol() {
		return emptyCol;
	}

	public void setEmptyCol(boolean emptyCol) {
		this.emptyCol = emptyCol;
	}

	public WdLogicColumn(WdColumn col) {
		this.column = col;
	}

	/**
	 * 是否删除空列
	 * 
	 * @return
	 */
	public boolean isRemoveEmptyColumn() {
		return removeEmptyColumn;
	}

	public void setRemoveEmptyColumn(boolean removeEmptyColumn) {
		this.removeEmptyColumn = removeEmptyColumn;
	}

	public int getGridSpanCount() {
		return gridSpanCount;
	}

	public void setGridSpanCount(int gridSpanCount) {
		this.gridSpanCount = gridSpanCount;
	}
}
