/*
 * A rectangular cell range in a table grid, defined by its top-left row and column, a span of rows
 * and columns (1 by 1 by default), the content control it came from, and its position relative to
 * a parent range. Equality and hashing use only the four grid numbers.
 */
package org.dalvibex.word.tagging;

public class XlRange {

	/** 行号. */
	private int rowIndex;
	/** 列号. */
	private int colIndex;

	/** 合并单元格行数. */
	private int rows = 1;
	/** 合并单元格列数. */
	private int columns = 1;

	private WdContentControl cellRange;

	private int rowOffset;
	private int colOffset;

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}

	public int getColIndex() {
		return colIndex;
	}

	public WdContentControl getCellRange() {
		return cellRange;
	}

	public int getRowOffset() {
		return rowOffset;
	}

	public int getColOffset() {
		return colOffset;
	}

	/**
	 * Uses the same four fields as equals, so equal ranges hash alike even when their content
	 * controls or offsets differ.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;

		result = prime * result + colIndex;
		result = prime * result + columns;
		result = prime * result + rowIndex;
		result = prime * result + rows;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		XlRange r = obj instanceof XlRange ? (XlRange) obj : null;
		if (r == null)
			return false;
		if (this.rowIndex == r.rowIndex && this.colIndex == r.colIndex && this.rows == r.rows && this.columns == r.columns) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets only the content control; row and column indexes start at 0.
	 */
	public static XlRange Create(WdContentControl currRange) {
		XlRange r = new XlRange();
		r.cellRange = currRange;
		return r;
	}

	/**
	 * With the parent at row 2, column 1 and this range at row 5, column 3, rowOffset becomes 3
	 * and colOffset 2.
	 */
	public void offset(XlRange parent) {
		rowOffset = rowIndex - parent.rowIndex;
		colOffset = colIndex - parent.colIndex;
	}

	/**
	 * Shared edges count as inside: a range at row 2 spanning 3 rows ends at 5, so a child at row
	 * 4 spanning 1 row (end 5) is contained. Every range contains itself.
	 */
	public boolean contains(XlRange childRange) {
		if (this.rowIndex <= childRange.rowIndex && this.colIndex <= childRange.colIndex
				&& this.rowIndex + this.rows >= childRange.rowIndex + childRange.rows
				&& this.colIndex + this.columns >= childRange.colIndex + childRange.columns) {
			return true;
		}
		return false;
	}

	public XlRange nextLine() {
		WdContentControl cc = this.getCellRange();
		XlRange cont = null;
		int nextRow = rowIndex + rows;
		return cont;
	}
}
