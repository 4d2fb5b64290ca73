package org.dalvibex.word.tagging.core;

import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;

/**
 * Twin Tuple context.
 */
public class TwinTupleContext {

	private int rowIndex;

	private WdTable table;

	private SemiTupleContext tuple;

	private boolean parsed;

	private int firstIndent;

	private int secondIndent;

	public void reset() {
		this.parsed = false;
		this.firstIndent = 0;
		this.secondIndent = 0;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public boolean isParsed() {
		return parsed;
	}

	/**
	 * Runs at most once until reset(), and does nothing when the tuple has no next tuple.
	 */
	public void parse(int rowIndex, WdTable table, SemiTupleContext tuple) {
		if (parsed || tuple.getNextTuple() == null)
			return;

		parsed = true;
		this.rowIndex = rowIndex;
		this.table = table;
		this.tuple = tuple;
		// Parse it
		WdCell firstCell = table.getCell(rowIndex, 0);
		// For example: A numeric cell with only one-digit as content, may lose indentation notations.
		int currentIndent = firstCell.getTaggingIndentCharsWithAlignment();
		if (currentIndent == 0 && !("left".equals(firstCell.getTextAlign()))) {
			// No numeric alignment, the tab char may lost!
			currentIndent = 200;
		}
		int lastIndent = 0;

		// With MinDiff 0, any row whose indent differs from the first row becomes lastIndent, and
		// equal rows leave it unchanged.
		int MinDiff = 0;
		int tupleRowCount = table.getRows().size();
		// Rows are scanned only up to the first row holding a target control.
		for (int i = rowIndex + 1; i < tupleRowCount; i++) {
			WdRow row = table.getRow(i);
			boolean isChild = false;
			// Stop at the first row that has a target control.
			for (WdCell cell : row.getCells()) {
				if (cell.getTargetControl() != null) {
					isChild = true;
					break;
				}
			}
			if (isChild)
				break;

			// 1a, 1b, 1c, 2, last indent maybe is 0.
			int indentOfRow = row.getCell(0).getTaggingIndentCharsWithAlignment();
			if (Math.abs(currentIndent - indentOfRow) > MinDiff)
				lastIndent = indentOfRow;
			if (indentOfRow == 0 && currentIndent > 100)
				lastIndent = 0; // near left most， and less single digit.
		}

		firstIndent = currentIndent;
		// The second level counts only if it differs by at least 50: first 200 and last 0 give 0,
		// but first 100 and last 80 give 100.
		if (Math.abs(currentIndent - lastIndent) >= 50) {
			secondIndent = lastIndent;
		} else {
			secondIndent = firstIndent;
		}
	}

	/**
	 * 本备注表格第一行的缩进级次
	 * 
	 * @return 缩进级次
	 */
	public int getFirstIndent() {
		return firstIndent;
	}

	public void setFirstIndent(int firstIndent) {
		this.firstIndent = firstIndent;
	}

	/**
	 * 本备注表格最后一行的缩进级次。 和第一行缩进级次相差大于最低值，认为存在双重明细；否则无法识别是否有双重明细， 一概认为是单重明细，导致数据丢失（只补充第一重明细）。
	 * 
	 * @return 缩进级次
	 */
	public int getSecondIndent() {
		return secondIndent;
	}

	public void setSecondIndent(int secondIndent) {
		this.secondIndent = secondIndent;
	}

}
