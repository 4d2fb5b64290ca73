/*
 * Keeps a table's column widths in a list and keeps that list in step with the grid column
 * elements as columns are added, swapped or removed. The constructor seeds the list from the grid.
 * Outside the Content layout it then lets cell widths override those values. Each add or remove
 * method shrinks or widens other columns to make room or absorb space, and records how much it
 * took in minusWidths or minusWidth. Add methods also clone a neighbouring grid column element for
 * each new column and then rewrite every grid width from the list. Callers read newColumnWidth,
 * newColumnsWidth, MinusWidthAtIndex and WidthAt after the add or remove call they describe.
 */
package org.dalvibex.slide.tagging;

import java.util.ArrayList;
import java.util.List;

import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.tagging.TableLayoutType;
import org.dalvibex.word.template.mapping.GroupRowType;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class SdWidth {

	/**
	 * One entry per grid column, in grid order; the add methods insert entries so the indexes
	 * match the cloned grid columns.
	 */
	private List<Integer> widths = new ArrayList<Integer>();
	private SdTable table;

	// 设置指定列的宽度，列数不足时先补0
	private void setColumnWidth(int column_0, int width) {
		// Pads with zeros up to the target index, so a size of 2 and column_0 = 4 adds entries 2,
		// 3 and 4 before entry 4 is set.
		for (int i = widths.size(); i <= column_0; i++) {
			widths.add(0);
		}
		widths.set(column_0, width);
	}

	/**
	 * Summed once in the constructor and never updated afterwards, so later add calls measure
	 * against the width at construction.
	 */
	private int totalWidth;

	public final int getTotalWidth() {
		return totalWidth;
	}

	public SdWidth(SdTable table) {

		this.table = table;
		// Grid widths are read first so that cell widths, applied afterwards, can override them.
		TableLayoutType layoutType = table.getLayoutType();
		SdTblGrid tblGrid = table.getTblGrid();
		SdGridCol[] gridCols = tblGrid.getGridCols();
		if (tblGrid != null) {
			for (int i = 0; i < gridCols.length; i++) {
				setColumnWidth(i, gridCols[i].getWidth());
			}
		}

		switch (layoutType) {
		// For the Content layout the grid widths are kept as they are.
		case Content:

			break;

		default:
			// Only cells that span exactly one grid column and carry a nonzero width override the
			// grid value; when several rows give a width for the same column, the last row wins.
			if (table.getContainsCellWidthInfo()) {
				List logicRows = table.getLogicRows();
				for (int r = 0; r < logicRows.size(); r++) {
					SdLogicRow row = (SdLogicRow) logicRows.get(r);
					for (int c = 0; c < row.getCells().size(); c++) {
						SdCell cell = row.getCells().get(c).GetBackCell(r, c, row);
						if (cell != null) {
							if (cell.getGridSpanCount() == 1) {
								int width = cell.getWidth();
								if (width != 0) {
									setColumnWidth(c, width);
								}
							}
						}
					}
				}
			}

			break;
		}

		// totalWidth is the sum after any cell overrides, padding zeros included.
		for (int width : widths) {
			totalWidth += width;
		}

	}

	private int newColumnWidth;

	public final int getNewColumnWidth() {
		return newColumnWidth;
	}

	/**
	 * Set only by the span-based AddColumn overloads; it holds one width per inserted column.
	 */
	private int[] newColumnsWidth;

	public final int[] getNewColumnsWidth() {
		// The first call with no array set caches newColumnWidth as a one-element array, and later
		// calls return that cached array.
		if (newColumnsWidth == null) {
			newColumnsWidth = new int[] { newColumnWidth };
		}
		return newColumnsWidth;
	}

	/**
	 * Uniform per-column amount that MinusWidthAtIndex falls back to; a negative value means the
	 * columns were widened.
	 */
	private int minusWidth;

	public final int getMinusWidth() {
		return minusWidth;
	}

	public final void setMinusWidth(int value) {
		minusWidth = value;
	}

	/**
	 * Swaps widths on the grid column elements only, leaving the widths list unchanged; if either
	 * index is at or beyond the grid column count, nothing happens.
	 */
	public final void SwitchWidth(int oldColIndex1, int oldColIndex2) {

		SdGridCol[] gridCols = table.getTblGrid().getGridCols();
		int length = gridCols.length;
		if (oldColIndex1 < length && oldColIndex2 < length) {
			int width1 = gridCols[oldColIndex1].getWidth();
			gridCols[oldColIndex1].setWidth(gridCols[oldColIndex2].getWidth());
			gridCols[oldColIndex2].setWidth(width1);
		}

	}

	/**
	 * Same steps as AddColumn(int, boolean). Example with widths [300,300,400] and oldColIndex 0:
	 * the new width is min(300, 1000/4) = 250 and minusWidth is 250/4 = 62. The remainder 2 is
	 * taken off, so the new width becomes 248. The existing columns become [238,238,338], and 248
	 * is inserted at index 0 or 1.
	 */
	public final void AddColumnSplitColumn(int oldColIndex, boolean isLeft) throws DataModelException {

		int oldWidth = widths.get(oldColIndex);

		// 减量是减少所有列平均宽度
		newColumnWidth = Math.min(oldWidth, getTotalWidth() / (widths.size() + 1));

		int totalCount = 1 + widths.size();
		int minusWidth = (int) (newColumnWidth / (1.0 * totalCount));
		setMinusWidth(minusWidth);

		// plusWidth is the division remainder; subtracting it leaves newColumnWidth equal to
		// minusWidth * totalCount.
		int plusWidth = newColumnWidth - (minusWidth * totalCount);

		int extraWidth = totalWidth + plusWidth;

		newColumnWidth = newColumnWidth + (totalWidth - extraWidth);

		for (int i = 0; i < widths.size(); i++) {
			widths.set(i,  (widths.get(i) - minusWidth));
		}

		SdTblGrid tblGrid = table.getTblGrid();
		SdGridCol[] gridCols = tblGrid.getGridCols();
		if (isLeft) {

			// 增加到左侧
			widths.add(oldColIndex, newColumnWidth);

			SdGridCol gridCol = gridCols[oldColIndex];

			// The new element is a deep copy of the neighbouring grid column, imported into the
			// same document; its copied width is replaced in the final loop when the counts match.
			XdmNode node = gridCol.getOwnerDocument().importNode(gridCol, true);
			SdGridCol newGridCol = node instanceof SdGridCol ? (SdGridCol) node : null;

			gridCol.getParent().insertBefore(newGridCol, gridCol);

		} else {

			widths.add(oldColIndex + 1, newColumnWidth);

			SdGridCol gridCol = gridCols[oldColIndex];

			XdmNode node = gridCol.getOwnerDocument().importNode(gridCol, true);
			SdGridCol newGridCol = node instanceof SdGridCol ? (SdGridCol) node : null;

			gridCol.getParent().insertAfter(newGridCol, gridCol);

		}

		// The grid is read again because the insertion changed its children. If the counts differ,
		// the error is only logged and no grid width is rewritten.
		SdGridCol[] gridCols1 = tblGrid.getGridCols();
		if (gridCols1.length == widths.size()) {
			for (int i = 0; i < widths.size(); i++) {
				gridCols1[i].setWidth((int) widths.get(i));
			}
		}
		else {
			LoggingService.Error("gridCol信息错误，个数不一致。");
		}

	}

	/**
	 * count is the range size plus the number of non-None groups, and averageWidth is the sum of
	 * the range's non-None widths divided by count. For widths [100,200,300,400], range 1..2 and
	 * groups [None,A,A,None]: count is 4, average is 500/4 = 125, and minusWidths is
	 * [0,125,125,0]. colGroups needs at least oldColIndex2 + 1 entries. The widths list is not
	 * changed.
	 */
	public final void AddColumnGroup(int oldColIndex1, int oldColIndex2, GroupRowType[] colGroups) throws DataModelException {

		int totalWidth = 0;
		int count = oldColIndex2 - oldColIndex1 + 1;
		for (int i = 0; i < colGroups.length; i++) {
			if (colGroups[i] != GroupRowType.None) {
				if (i < widths.size())
					count += 1;
			}
		}

		for (int i = oldColIndex1; i <= oldColIndex2; i++) {
			if (colGroups[i] != GroupRowType.None) {
				if (i < widths.size())
					totalWidth += widths.get(i);
			}
		}

		int averageWidth = (int) (1.0 * totalWidth / count);

		minusWidths = new int[widths.size()];
		for (int i = 0; i < colGroups.length; i++) {
			if (colGroups[i] != GroupRowType.None) {
				if (i < widths.size())
					minusWidths[i] = averageWidth;
			}
		}

		int[] newWidths = new int[widths.size()];
		for (int i = oldColIndex1; i <= oldColIndex2; i++) {
			if (colGroups[i] != GroupRowType.None) {
				if (i < widths.size())
					newWidths[i] = widths.get(i) - averageWidth;
			}
		}

		SdGridCol[] gridCols = table.getTblGrid().getGridCols();

		for (int i = 0; i < gridCols.length; i++) {
			if (i < minusWidths.length)
				gridCols[i].setWidth(gridCols[i].getWidth() - minusWidths[i]);
		}

		SdGridCol gridCol = gridCols[oldColIndex2];
		XdmElement parent = gridCol.getParent();
		// Clones are made after the grid widths have been reduced. Each clone is inserted right
		// after the range's last element, walking backwards, so the copies appear in the range's
		// original order.
		for (int i = oldColIndex2; i >= oldColIndex1; i--) {
			if (i < gridCols.length) {
				XdmNode node = gridCols[i].getOwnerDocument().importNode(gridCols[i], true);
				SdGridCol newGridCol = node instanceof SdGridCol ? (SdGridCol) node : null;
				parent.insertAfter(newGridCol, gridCol);
			}
		}

	}

	public final void AddColumn(int oldColIndex, boolean isLeft) throws DataModelException {

		int oldWidth = widths.get(oldColIndex);

		// 减量是减少所有列平均宽度
		newColumnWidth = Math.min(oldWidth, getTotalWidth() / (widths.size() + 1));

		int totalCount = 1 + widths.size();
		int minusWidth = (int) (newColumnWidth / (1.0 * totalCount));
		setMinusWidth(minusWidth);

		int plusWidth = newColumnWidth - (minusWidth * totalCount);

		int extraWidth = totalWidth + plusWidth;

		newColumnWidth = newColumnWidth + (totalWidth - extraWidth);

		for (int i = 0; i < widths.size(); i++) {
			widths.set(i, (widths.get(i) - minusWidth));
		}

		SdTblGrid tblGrid = table.getTblGrid();
		SdGridCol[] gridCols = tblGrid.getGridCols();
		if (isLeft) {
			// 增加到左侧
			widths.add(oldColIndex, newColumnWidth);

			SdGridCol gridCol = gridCols[oldColIndex];

			XdmNode node = gridCol.getOwnerDocument().importNode(gridCol, true);
			SdGridCol newGridCol = node instanceof SdGridCol ? (SdGridCol) node : null;

			gridCol.getParent().insertBefore(newGridCol, gridCol);

		} else {

			widths.add(oldColIndex + 1, newColumnWidth);

			SdGridCol gridCol = gridCols[oldColIndex];

			XdmNode node = gridCol.getOwnerDocument().importNode(gridCol, true);
			SdGridCol newGridCol = node instanceof SdGridCol ? (SdGridCol) node : null;

			gridCol.getParent().insertAfter(newGridCol, gridCol);

		}

		SdGridCol[] gridCols1 = tblGrid.getGridCols();
		if (gridCols1.length == widths.size()) {
			for (int i = 0; i < widths.size(); i++) {
				gridCols1[i].setWidth((int) widths.get(i));
			}
		}
		else {
			LoggingService.Error("gridCol信息错误，个数不一致。");
		}

	}

	/**
	 * Each column gives up the share sumAdd / (sumBefore + sumAdd) of its width. The new columns
	 * copy the reduced span widths, and the first new column absorbs the rounding. For widths
	 * [400,600], oldColIndex 0 and spanCount 1: the ratio is 400/1400, widths become [286,429],
	 * the copy is 286, and 286+429+286 = 1001 exceeds 1000, so the copy becomes 285.
	 */
	public final void AddColumn(int oldColIndex, boolean isLeft, int spanCount) throws DataModelException {

		// 减量是减少所有列平均宽度
		// 减量按照新增宽度与之前增加部分比例

		int sumBefore = 0;
		for (int i = 0; i < widths.size(); i++) {
				sumBefore += widths.get(i);
		}

		int sumAdd = 0;
		for (int i = 0; i < spanCount; i++) {
				sumAdd += widths.get(oldColIndex + i);
		}

		double ratio = 1.0 - (1.0 * sumBefore / (sumBefore + sumAdd));

		// newColumnWidth is set to the average, but the widths actually inserted come from
		// newColumnsWidth.
		newColumnWidth = (int) (sumBefore / (widths.size() + spanCount * 1.0));

		minusWidths = new int[widths.size()];
		for (int i = 0; i < widths.size(); i++) {
			minusWidths[i] = (int) (ratio * widths.get(i));
			widths.set(i, widths.get(i) - minusWidths[i]);
		}

		newColumnsWidth = new int[spanCount];
		for (int i = 0; i < newColumnsWidth.length; i++) {
			newColumnsWidth[i] = widths.get(i + oldColIndex);
		}

		int after = 0;
		for (Integer num : widths) {
			after += num;
		}

		for (int num : newColumnsWidth) {
			after += num;
		}

		// 后减
		newColumnsWidth[0] = newColumnsWidth[0] - (after - sumBefore);

		SdTblGrid tblGrid = table.getTblGrid();
		SdGridCol[] gridCols = tblGrid.getGridCols();

		if (isLeft) {

			// 增加到左侧
			SdGridCol gridCol = gridCols[oldColIndex];

			// Every clone is inserted before the original first span element, and widths gains
			// entries at oldColIndex + i, so both keep the span's order.
			for (int i = 0; i < spanCount; i++) {
				widths.add(oldColIndex + i, newColumnsWidth[i]);

				XdmNode node = gridCols[oldColIndex + i].getOwnerDocument()
						.importNode(gridCols[oldColIndex + i], true);
				SdGridCol newGridCol = node instanceof SdGridCol ? (SdGridCol) node : null;

				gridCols[oldColIndex + i].getParent().insertBefore(newGridCol, gridCol);
			}

		} else {

			SdGridCol gridCol = gridCols[oldColIndex + spanCount - 1];

			// Walking the span backwards while always inserting after its last element, and always
			// adding at oldColIndex + spanCount, leaves the new columns in forward order. An index
			// past the grid clones column 0 instead.
			for (int i = spanCount - 1; i > -1; i--) {
				widths.add(oldColIndex + spanCount, newColumnsWidth[i]);

				int idx = oldColIndex + i;
				SdGridCol idxCol = idx < gridCols.length ? gridCols[idx] : gridCols[0];
				XdmNode node = idxCol.getOwnerDocument().importNode(idxCol, true);
				SdGridCol newGridCol = node instanceof SdGridCol ? (SdGridCol) node : null;

				idxCol.getParent().insertAfter(newGridCol, gridCol);
			}

		}

		SdGridCol[] gridCols1 = tblGrid.getGridCols();
		if (gridCols1.length == widths.size()) {
			for (int i = 0; i < widths.size(); i++) {
				gridCols1[i].setWidth((int) widths.get(i));
			}
		}
		else {
			LoggingService.Error("gridCol信息错误，个数不一致。");
		}

	}

	/**
	 * Per-column amounts from the last method that sets the array, indexed by column positions
	 * before that call. AddColumn(int, boolean) and AddColumnSplitColumn leave an earlier array in
	 * place, and it takes precedence over minusWidth.
	 */
	private int[] minusWidths;

	public final int MinusWidthAtIndex(int oldColIndex) {

		if (minusWidths != null) {
			if (oldColIndex > -1 && oldColIndex < minusWidths.length) {
				return minusWidths[oldColIndex];
			}
		}

		return getMinusWidth();
	}

	/**
	 * Reads the current list, or returns 0 for an index outside it.
	 */
	public final int WidthAt(int oldColIndex) {
		if (widths != null) {
			if (oldColIndex > -1 && oldColIndex < widths.size()) {
				return (int)widths.get(oldColIndex);
			}
		}

		return 0;
	}

	/**
	 * Listed columns and the new column share the listed total equally. With widths [100,300,300]
	 * and list [1,2]: 600/3 = 200, so columns 1 and 2 become 200, minusWidths is [0,100,100], and
	 * 200 is inserted. The listed total plus the new column stays 600.
	 */
	public final void AddColumn(int oldColIndex, boolean isLeft, ArrayList<Integer> colIndexList) throws DataModelException {

		// 待添加列中的总宽度
		int addWidth = 0;
		for (Integer i : colIndexList) {
			addWidth += widths.get(i);
		}

		// 按照现有列数加一计算新增列的宽度
		newColumnWidth = (int) (addWidth / (colIndexList.size() + 1.0));

		// 新增列集合中，每列都平均减量
		minusWidths = new int[widths.size()];
		for (int i = 0; i < widths.size(); i++) {
			if (colIndexList.contains(i)) {
				minusWidths[i] = ((int) widths.get(i)) - newColumnWidth;
				widths.set(i, newColumnWidth);
			} else {
				minusWidths[i] = 0;
			}
		}

		SdTblGrid tblGrid = table.getTblGrid();
		SdGridCol[] gridCols = tblGrid.getGridCols();
		if (isLeft) {
			// 增加到左侧
			widths.add(oldColIndex, newColumnWidth);

			SdGridCol gridCol = gridCols[oldColIndex];
			XdmNode node = gridCol.getOwnerDocument().importNode(gridCol, true);
			SdGridCol newGridCol = node instanceof SdGridCol ? (SdGridCol) node : null;
			gridCol.getParent().insertBefore(newGridCol, gridCol);

		} else {
			widths.add(oldColIndex + 1, newColumnWidth);

			SdGridCol gridCol = gridCols[oldColIndex];
			XdmNode node = gridCol.getOwnerDocument().importNode(gridCol, true);
			SdGridCol newGridCol = node instanceof SdGridCol ? (SdGridCol) node : null;
			gridCol.getParent().insertAfter(newGridCol, gridCol);

		}

		SdGridCol[] gridCols1 = tblGrid.getGridCols();
		if (gridCols1.length == widths.size()) {
			for (int i = 0; i < widths.size(); i++) {
				gridCols1[i].setWidth((int) widths.get(i));
			}
		}
		else {
			LoggingService.Error("gridCol信息错误，个数不一致。");
		}

	}

	/**
	 * Like the span overload, but only listed columns give up the share sumAdd / (addWidth +
	 * sumAdd). Span columns copy reduced widths only when they are in colIndexList. The first new
	 * column is corrected so that listed plus new widths equal addWidth.
	 */
	public final void AddColumn(int oldColIndex, boolean isLeft, ArrayList<Integer> colIndexList, int spanCount) throws DataModelException {

		// 待添加列中的总宽度
		int addWidth = 0;
		for (Integer i : colIndexList) {
				addWidth += widths.get(i);
		}

		int sumAdd = 0;
		for (int i = 0; i < spanCount; i++) {
				sumAdd += widths.get(oldColIndex + i);
		}

		double ratio = 1.0 - (1.0 * addWidth / (addWidth + sumAdd));

		this.newColumnWidth = (int) (addWidth / (colIndexList.size() + spanCount * 1.0));

		// 新增列集合中，每列都平均减量
		minusWidths = new int[widths.size()];
		for (int i = 0; i < widths.size(); i++) {
			if (colIndexList.contains(i)) {
				minusWidths[i] = (int) (ratio * widths.get(i));
				widths.set(i, widths.get(i) - minusWidths[i]);
			} else {
				minusWidths[i] = 0;
			}
		}

		newColumnsWidth = new int[spanCount];
		for (int i = 0; i < newColumnsWidth.length; i++) {
			newColumnsWidth[i] = widths.get(i + oldColIndex);
		}

		int after = 0;
		for (Integer num : colIndexList) {
			after += widths.get(num);
		}
		for (int num : newColumnsWidth) {
			after += num;
		}

		// 后减
		newColumnsWidth[0] = newColumnsWidth[0] - (after - addWidth);

		SdTblGrid tblGrid = table.getTblGrid();
		SdGridCol[] gridCols = tblGrid.getGridCols();

		if (isLeft) {

			// 增加到左侧
			SdGridCol gridCol = gridCols[oldColIndex];

			for (int i = 0; i < spanCount; i++) {
				widths.add(oldColIndex + i, newColumnsWidth[i]);

				XdmNode node = gridCols[oldColIndex + i].getOwnerDocument()
						.importNode(gridCols[oldColIndex + i], true);
				SdGridCol newGridCol = node instanceof SdGridCol ? (SdGridCol) node : null;

				gridCols[oldColIndex + i].getParent().insertBefore(newGridCol, gridCol);
			}

		} else {

			SdGridCol gridCol = gridCols[oldColIndex + spanCount - 1];

			for (int i = spanCount - 1; i > -1; i--) {
				widths.add(oldColIndex + spanCount, newColumnsWidth[i]);

				int idx = oldColIndex + i;
				SdGridCol idxCol = idx < gridCols.length ? gridCols[idx] : gridCols[0];
				XdmNode node = idxCol.getOwnerDocument().importNode(idxCol, true);
				SdGridCol newGridCol = node instanceof SdGridCol ? (SdGridCol) node : null;

				idxCol.getParent().insertAfter(newGridCol, gridCol);
			}

		}

		SdGridCol[] gridCols1 = tblGrid.getGridCols();
		if (gridCols1.length == widths.size()) {
			for (int i = 0; i < widths.size(); i++) {
				gridCols1[i].setWidth((int) widths.get(i));
			}
		}
		else {
			LoggingService.Error("gridCol信息错误，个数不一致。");
		}

	}

	/**
	 * With no list, each remaining grid column is widened by removedWidth / (size - span) / span.
	 * Removing index 1 of [100,200,300,400] gives 200/3 = 66 per column, so the grid becomes
	 * [166,366,466]. Range columns missing from a non-empty list shrink the divisor further. The
	 * widths list is not changed here.
	 */
	public final void RemoveColumn(int oldColIndex, int colspanCount, List<Integer> colIndexList) {

		boolean fixed = (colIndexList != null && colIndexList.size() > 0);
		int fixedCount = 0;
		int removedWidth = 0;
		for (int i = 0; i < colspanCount; i++) {
			int idx = oldColIndex + i;
			if (idx < widths.size()) {
				removedWidth += widths.get(idx);
				if (fixed) {
					if (!colIndexList.contains(idx)) {
						fixedCount += 1;
					}
				}
			}
		}

		SdTblGrid tblGrid = table.getTblGrid();

		int averageWidth = (int) (1.0 * removedWidth / (widths.size() - colspanCount - fixedCount)) / colspanCount;

		SdGridCol[] gridCols = tblGrid.getGridCols();
		minusWidths = new int[gridCols.length];

		// Walking backwards means removeGridCol(i) never shifts a column not yet visited; gridCols
		// keeps the old indexes.
		for (int i = gridCols.length - 1; i > -1; i--) {
			if (oldColIndex <= i && i < oldColIndex + colspanCount) {

				tblGrid.removeGridCol(i);
			} else {

				gridCols[i].setWidth(gridCols[i].getWidth() + averageWidth);
				minusWidths[i] = -averageWidth;
				// Listed columns are still widened, but MinusWidthAtIndex reports 0 for them.
				if (fixed && colIndexList.contains(i))
					minusWidths[i] = 0;
			}
		}

		setMinusWidth(-averageWidth);
	}

	/**
	 * Listed columns inside the removed range are set aside, and the rest form
	 * removeColumnIndexList; with none outside the range, this falls back to RemoveColumn.
	 */
	public final void RemoveColumnWithSimilar(int oldColIndex, int colspanCount, List<Integer> newColIndexList) {

		ArrayList<Integer> removeColumnIndexList = new ArrayList<Integer>();
		ArrayList<Integer> newColIndexList_oldColcount_bellow = new ArrayList<Integer>();

		for (int i = 0, end = oldColIndex + colspanCount; i < widths.size(); i++) {
			if (oldColIndex <= i && i < end) {
				if (newColIndexList.contains(i)) {
					// 本次要删除的列，有和新添加的保持一致的情况
					newColIndexList_oldColcount_bellow.add(i);
				}
			}
		}

		for (int i : newColIndexList) {
			if (!newColIndexList_oldColcount_bellow.contains(i)) {
				removeColumnIndexList.add(i);
			}
		}

		// 范围外没有相似列时，直接走老方法
		if (removeColumnIndexList.isEmpty()) {
			this.RemoveColumn(oldColIndex, colspanCount, null);

		} else {
			int sumOld = 0;
			int sumNewSim = 0;
			for (int i = 0; i < colspanCount; i++) {
				int idx = oldColIndex + i;
				if (idx < widths.size()) {
					sumOld += widths.get(idx);
				}
				// sumNewSim counts only the removed-range widths of listed columns.
				if (newColIndexList_oldColcount_bellow.contains(idx)) {
					sumNewSim += widths.get(idx);
				}
			}

			minusWidths = new int[widths.size()];

			// If every removed column is listed, the whole removed width is split among the
			// outside listed columns.
			if (newColIndexList_oldColcount_bellow.size() == colspanCount) {
				// 新增列能覆盖本次操作的列

				int minus = (int) (1.0 * sumOld / removeColumnIndexList.size());

				for (int i = 0; i < widths.size(); i++) {
					if (removeColumnIndexList.contains(i)) {
						minusWidths[i] = -minus;
					}
				}
			}
			else {
				// 新增列不能覆盖本次操作的列

				// 被删除的对应的相似列的宽度
				int minusNewColAdd = (int) (1.0 * sumNewSim / removeColumnIndexList.size());

				for (int i = 0; i < widths.size(); i++) {
					if (removeColumnIndexList.contains(i)) {
						minusWidths[i] = -minusNewColAdd;
					}
				}

				// 剩余宽度平均分配给本次操作范围外的非相似列
				int sumAddExceed = sumOld - sumNewSim;

				if (sumAddExceed > 0)
				{
					ArrayList<Integer> broaderColIndexList = new ArrayList<Integer>();
					for (int i = 0, end = oldColIndex + colspanCount, size = widths.size(); i < size; i++) {
						if (oldColIndex <= i && i < end) {
							continue;// 本次操作覆盖的范围，不再处理宽度
						}
						if (newColIndexList.contains(i)) {
							continue;// 本次操作删除的，但是刚刚被添加列的范围，不再处理宽度
						}
						broaderColIndexList.add(i);
					}

					if (broaderColIndexList.size() > 0) {

						int extra = (int) (1.0 * sumAddExceed / broaderColIndexList.size());

						for (int index : broaderColIndexList) {
							minusWidths[index] -= extra;
						}

					}
				}
			}

			SdTblGrid tblGrid = table.getTblGrid();
			SdGridCol[] gridCols = tblGrid.getGridCols();

			// Walks backwards for the same index-shifting reason as RemoveColumn, applying
			// negative amounts as widening.
			for (int i = gridCols.length - 1; i > -1; i--) {
				if (oldColIndex <= i && i < oldColIndex + colspanCount) {
					tblGrid.removeGridCol(i);
				} else {
					if (i < minusWidths.length) {
						gridCols[i].setWidth(gridCols[i].getWidth() - minusWidths[i]);
					}
				}
			}
		}

	}

}
