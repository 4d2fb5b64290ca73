/*
 * Keeps one width per table grid column, held in columnWidths and mirrored in the gridCol nodes of
 * the table's grid. The constructor seeds the widths from the grid, lets single-span cell widths
 * override them for non-Content layouts, and sums them once into totalWidth. The add, split, group
 * and remove methods work in the same order: compute new widths, clone or remove gridCol nodes in
 * the XML, then write the widths back. They also leave per-column shrink amounts in minusWidths
 * and minusWidth, and new column widths in newColumnWidth and newColumnsWidth, for callers to read
 * afterwards through MinusWidthAtIndex, WidthAt and getNewColumnsWidth.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.List;

import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.template.mapping.GroupRowType;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 表格宽度处理
 */
public class WdWidth
{
	/**
	 * Pads the list with zeros up to index and then sets the value, so a write past the end works;
	 * e.g. an empty list with index 2 becomes [0, 0, value], and the skipped columns add 0 to
	 * totalWidth.
	 */
	private void setWidthAt(int index, int value)
	{

		for (int i = columnWidths.size(); i <= index; i++)
		{
			columnWidths.add(0);
		}
		columnWidths.set(index, value);

	}

	/** 存储所有列的宽度 */
	private List<Integer> columnWidths = new ArrayList<Integer>();

	/**
	 * 所有列宽度的总和
	 */
	private int totalWidth;

	/**
	 * Summed once in the constructor; no add or remove method updates it, so later it still
	 * reflects the widths at construction.
	 */
	public final int getTotalWidth()
	{
		return totalWidth;
	}

	/**
	 * Every mutating method reads the grid through this table and dereferences getTblGrid()
	 * without a null check.
	 */
	private WdTable table;

	/**
	 * 使用表格对象初始化时，需要先计算很多信息
	 */
	public WdWidth(WdTable table)
	{
		this.table = table;

		// 表布局类型
		TableLayoutType layoutType = table.getLayoutType();

		// 存储精确的列宽度
		WdTblGrid tblGrid = table.getTblGrid();

		// Grid widths are written first, so they are the fallback for any column that no cell
		// overrides; with no grid the list starts empty.
		if (tblGrid != null)
		{
			WdGridCol[] gridCols = tblGrid.getGridCols();
			for (int i = 0; i < gridCols.length; i++)
			{
				setWidthAt(i, gridCols[i].getWidth());

			}// end for
		} // end if

		// Content layout keeps the grid widths only; every other layout may overwrite them with
		// cell widths below.
		switch (layoutType)
		{
			case Content:

				break;

			default:

				// 通过每个单元格的宽度计算列宽信息必须是执行插入时，否则不准确。
				boolean containsCellWidthInfo = table.getContainsCellWidthInfo();
				if (containsCellWidthInfo)
				{
					// The cell's position j in the row is used directly as the column index; later
					// rows overwrite earlier rows for the same j, and setWidthAt may grow the list
					// beyond the grid's column count.
					List logicRows = table.getLogicRows();
					for (int i = 0; i < logicRows.size(); i++)
					{
						WdLogicRow row = (WdLogicRow) logicRows.get(i);
						for (int j = 0; j < row.getCells().size(); j++)
						{
							WdCell cell = row.getCells().get(j)
									.GetBackCell(i, j, row);

							// 如果有单元格跨多列的情况，先不算
							if (cell == null || cell.getGridSpanCount() != 1)
							{
								continue;
							}

							// 宽度，0表示没有说明结果
							int width = cell.getWidth();
							if (width != 0)
							{

								setWidthAt(j, width);

							}

						}
					} // end for

				} // end if

				break;
		}// end switch

		// 计算所有列的宽度
		for (int columnWidth : columnWidths)
		{
			totalWidth += columnWidth;
		}
	} // end func

	/**
	 * 记录新列的宽度
	 */
	private int newColumnWidth;

	public final int getNewColumnWidth()
	{
		return newColumnWidth;
	}

	private int[] newColumnsWidth;

	/**
	 * Builds a one-element array from newColumnWidth only on first use while the field is null;
	 * once set, by this fallback or by a multi-column AddColumn, later calls return that same
	 * array unchanged.
	 */
	public final int[] getNewColumnsWidth()
	{
		if (newColumnsWidth == null)
		{
			newColumnsWidth = new int[] { newColumnWidth };
		}
		return newColumnsWidth;
	}

	/**
	 * Uniform shrink amount, returned by MinusWidthAtIndex when no per-column value applies;
	 * RemoveColumn stores it negative, meaning columns grew.
	 */
	private int minusWidth;

	/**
	 * 记录需要缩小的列宽度
	 */
	public final int getMinusWidth()
	{
		return minusWidth;
	}

	public final void setMinusWidth(int value)
	{
		minusWidth = value;
	}

	// 根据两个列名的索引交换两列的宽度信息

	// / <param name="colIndex1">第一列列名（系统列名）</param>
	// / <param name="colIndex2">第一列列名（系统列名）</param>
	public final void SwitchWidth(int colIndex1, int colIndex2)
	{
		// Swaps only the gridCol widths; columnWidths keeps its old order. Indices are checked
		// only against the upper bound, so a negative index throws.
		WdGridCol[] gridCols = table.getTblGrid().getGridCols();
		if (colIndex1 < gridCols.length && colIndex2 < gridCols.length)
		{
			int tmp = gridCols[colIndex1].getWidth();
			gridCols[colIndex1].setWidth(gridCols[colIndex2].getWidth());
			gridCols[colIndex2].setWidth(tmp);
		}

	}

	/**
	 * 拆分列使用
	 * 
	 * @param oldColIndex
	 *            标记列
	 * @param leftRight
	 *            左右，true 左
	 */
	public final void AddColumnSplitColumn(int oldColIndex, boolean leftRight)
			throws DataModelException
	{

		// 需要复制的列宽度
		int sourceColWidth = columnWidths.get(oldColIndex);

		// 新增列的宽度
		newColumnWidth = Math.min(sourceColWidth,
				getTotalWidth() / (columnWidths.size() + 1));

		// 需要缩小的列数量加一
		int tagCount = 1 + columnWidths.size();

		// 所有需要缩小的列需要设置的宽度
		int eachWidth = (int) ((newColumnWidth / (tagCount * 1.0)));

		// Only the uniform value is stored here; minusWidths keeps whatever an earlier call left
		// in it.
		setMinusWidth(eachWidth);

		// 由于不能保证新增加的列一定，需要重新设置一下
		int newEachWidth = newColumnWidth - (eachWidth * tagCount)
				+ getTotalWidth();

		// The net result is newColumnWidth = eachWidth * tagCount. With totalWidth 6000, three
		// columns and a source of 2000: w = min(2000, 1500) = 1500, eachWidth = 375, and it stays
		// 1500. With 1000, three columns and a source of 500: w = 250, eachWidth = 62, and it
		// becomes 248.
		newColumnWidth += getTotalWidth() - newEachWidth;

		// 不能超过原有列宽度，否则会溢出
		// 设置需要缩小的列的宽度
		for (int i = 0; i < columnWidths.size(); i++)
		{
			// Existing columns shrink before the insert, so the new entry is not shrunk.
			columnWidths.set(i, columnWidths.get(i) - eachWidth);
		}

		// 存储精确的列宽度
		WdTblGrid tblGrid = table.getTblGrid();
		WdGridCol[] gridCols = tblGrid.getGridCols();

		// 是否执行在左边
		if (leftRight)
		{

			// The list entry is inserted at the same position as the grid copy, so the indices
			// line up for the final width copy. The entry holds newColumnWidth.
			columnWidths.add(oldColIndex, newColumnWidth);

			WdGridCol dupTmp = gridCols[oldColIndex];

			// Deep-copies the source gridCol within its own document, so the clone carries the
			// source width until the write-back below.
			XdmNode node = dupTmp.getOwnerDocument().importNode(dupTmp, true);
			WdGridCol newCol = (node instanceof WdGridCol) ? (WdGridCol) node
					: null;

			// Inserting before the source gives the clone index oldColIndex and shifts the source
			// one place right.
			dupTmp.getParent().insertBefore(newCol, dupTmp);

		}
		else
		{
			// Index oldColIndex + 1 mirrors the insertAfter on the grid below.
			columnWidths.add(oldColIndex + 1, newColumnWidth);

			WdGridCol dupTmp = gridCols[oldColIndex];

			XdmNode node = dupTmp.getOwnerDocument().importNode(dupTmp, true);
			WdGridCol newCol = (node instanceof WdGridCol) ? (WdGridCol) node
					: null;

			dupTmp.getParent().insertAfter(newCol, dupTmp);

		}

		// 重新获取一遍gridCols
		gridCols = tblGrid.getGridCols();

		// The earlier array is a snapshot taken before the insert. If the list and grid counts
		// differ, for example because the constructor extended the list from cell widths, no width
		// is written and the clone keeps the source width.
		if (gridCols.length == columnWidths.size())
		{
			// 宽度设置
			for (int i = 0; i < columnWidths.size(); i++)
			{
				gridCols[i].setWidth(columnWidths.get(i));
			}
		}
		else
		{
			LoggingService.Error("gridCol信息错误，个数不一致。");
		}
	}

	/**
	 * 新增列组使用，格式化的表中的其它行有此列组
	 * 
	 * @param oldColIndexStart
	 *            开始索引
	 * @param oldColIndexEnd
	 *            结束索引
	 * @param sourceColGroup
	 *            标志
	 */
	public final void AddColumnGroup(int oldColIndexStart, int oldColIndexEnd,
			GroupRowType[] sourceColGroup) throws DataModelException
	{
		int i;
		// 需要缩小的列数量
		int tagCount = oldColIndexEnd - oldColIndexStart + 1;
		// 加入以前有列组的列数量
		for (i = 0; i < sourceColGroup.length; ++i)
		{
			// tagCount is the range length plus every flagged column in sourceColGroup that lies
			// inside the list. sourceColGroup must be longer than oldColIndexEnd, or the range
			// loops index past it.
			if (sourceColGroup[i] != GroupRowType.None && i < columnWidths.size())
			{
				tagCount += 1;
			}
		}

		int totalWidth = 0;

		// The local totalWidth shadows the field and holds only the flagged widths inside the
		// range.
		for (i = oldColIndexStart; i <= oldColIndexEnd; ++i)
		{
			if (sourceColGroup[i] != GroupRowType.None
					&& i < columnWidths.size())
			{
				totalWidth += columnWidths.get(i);
			}
		}
		// 所有需要缩小的列需要设置的宽度
		int eachWidth = (int) (totalWidth / (1.0 * tagCount));

		// 各列需要缩小的宽度
		minusWidths = new int[columnWidths.size()];
		// Every flagged column, in or out of the range, shrinks by the same eachWidth.
		for (i = 0; i < sourceColGroup.length; ++i)
		{
			if (sourceColGroup[i] != GroupRowType.None && i < columnWidths.size())
			{
				minusWidths[i] = eachWidth;
			}
		}

		// 各列修正之后应该为的宽度
		int[] newMinusWidths = new int[columnWidths.size()];
		for (i = oldColIndexStart; i <= oldColIndexEnd; ++i)
		{
			if (sourceColGroup[i] != GroupRowType.None
					&& i < columnWidths.size())
			{
				newMinusWidths[i] = columnWidths.get(i) - eachWidth;
			}
		}
		for (i = 0; i < minusWidths.length; ++i)
		{
			// Unflagged columns have 0 here, so they keep their width.
			columnWidths.set(i, columnWidths.get(i) - minusWidths[i]);
		}

		// 存储精确的的列宽度
		WdTblGrid tblGrid = table.getTblGrid();
		WdGridCol[] gridCols = tblGrid.getGridCols();
		for (i = 0; i < gridCols.length; ++i)
		{
			if (i < minusWidths.length)
			{
				// The grid is shrunk from its own widths, not copied from the list, and the clones
				// taken below inherit these shrunk widths.
				gridCols[i].setWidth(gridCols[i].getWidth() - minusWidths[i]);
			}
		}

		// 增加个数同组列个数
		WdGridCol lastCol = gridCols[oldColIndexEnd];
		XdmElement gridParent = lastCol.getParent();
		// Widths [1000,1000,1000,1000], range 1..2, flags on 1 and 2: tagCount 4, sum 2000,
		// eachWidth 500, so the result is [1000,500,500,500,500,1000], still 4000.
		for (i = oldColIndexEnd; i >= oldColIndexStart; --i)
		{
			// Range indices beyond the grid's snapshot are skipped for both grid and list.
			if (i >= gridCols.length)
				continue;
			WdGridCol dupTmp = gridCols[i];

			XdmNode node = dupTmp.getOwnerDocument().importNode(dupTmp, true);
			WdGridCol newCol = (node instanceof WdGridCol) ? (WdGridCol) node
					: null;

			// Walking from the end and always inserting right after the original last column
			// leaves the clones in their original order.
			gridParent.insertAfter(newCol, lastCol);
			// Inserting each width at oldColIndexEnd + 1 while walking backwards keeps the list in
			// the same order as the grid; reads at i ≤ end are not shifted.
			columnWidths.add(oldColIndexEnd + 1, columnWidths.get(i));
		}

	}

	// / <summary>
	// / 在leftRight金额左边或者右边增加列并将列宽均分
	// / </summary>
	// / <param name="oldColIndex">金额所在列索引</param>
	// / <param name="leftRight">左右，true 左</param>
	public final void AddColumn(int oldColIndex, boolean leftRight)
			throws DataModelException
	{

		// 需要复制的列宽度
		int sourceColWidth = columnWidths.get(oldColIndex);

		// 新增列的宽度
		newColumnWidth = Math.min(sourceColWidth,
				getTotalWidth() / (columnWidths.size() + 1));

		// 需要缩小的列数量加一
		int tagCount = 1 + columnWidths.size();

		// 所有需要缩小的列需要设置的宽度
		int eachWidth = (int) ((newColumnWidth / (tagCount * 1.0)));

		// The width arithmetic and the insertion match AddColumnSplitColumn step for step.
		setMinusWidth(eachWidth);

		// 由于不能保证新增加的列一定，需要重新设置一下
		int newEachWidth = newColumnWidth - (eachWidth * tagCount)
				+ getTotalWidth();

		// The net effect is newColumnWidth = eachWidth * tagCount, e.g. 248 when totalWidth is
		// 1000 across three columns and the source is 500.
		newColumnWidth += getTotalWidth() - newEachWidth;

		// 不能超过原有列宽度，否则会溢出
		// 设置需要缩小的列的宽度
		for (int i = 0; i < columnWidths.size(); i++)
		{
			columnWidths.set(i, columnWidths.get(i) - eachWidth);
		}

		// 存储精确的列宽度
		WdTblGrid tblGrid = table.getTblGrid();
		WdGridCol[] gridCols = tblGrid.getGridCols();

		// 是否执行在左边
		if (leftRight)
		{

			// The list entry goes to the same index the grid clone takes through insertBefore.
			columnWidths.add(oldColIndex, newColumnWidth);

			WdGridCol dupTmp = gridCols[oldColIndex];

			XdmNode node = dupTmp.getOwnerDocument().importNode(dupTmp, true);
			WdGridCol newCol = (node instanceof WdGridCol) ? (WdGridCol) node
					: null;

			dupTmp.getParent().insertBefore(newCol, dupTmp);

		}
		else
		{
			columnWidths.add(oldColIndex + 1, newColumnWidth);

			WdGridCol dupTmp = gridCols[oldColIndex];

			XdmNode node = dupTmp.getOwnerDocument().importNode(dupTmp, true);
			WdGridCol newCol = (node instanceof WdGridCol) ? (WdGridCol) node
					: null;

			dupTmp.getParent().insertAfter(newCol, dupTmp);

		}

		// 重新获取一遍gridCols
		gridCols = tblGrid.getGridCols();

		// The re-read array includes the clone; on a count mismatch nothing is written.
		if (gridCols.length == columnWidths.size())
		{
			// 宽度设置
			for (int i = 0; i < columnWidths.size(); i++)
			{
				gridCols[i].setWidth(columnWidths.get(i));
			}
		}
		else
		{
			LoggingService.Error("gridCol信息错误，个数不一致。");
		}

	} // end func

	// / <summary>
	// / 分配新增列和一列宽度
	// / </summary>
	// / <param name="oldColIndex">标记列</param>
	// / <param name="leftRight">左右，true 左</param>
	// / <param name="singleColNum">跨列数量</param>
	public final void AddColumn(int oldColIndex, boolean leftRight,
			int singleColNum) throws DataModelException
	{

		// 根据每列宽度可算出需要增加的总宽度
		int newSumWidth = 0;

		// Sums the list rather than using totalWidth, so changes from earlier calls are included.
		for (int i = 0; i < columnWidths.size(); i++)
		{
			newSumWidth += columnWidths.get(i);
		} // end for

		// 需要复制的列宽度(总宽度)
		int needCopyWidth = 0;
		for (int j = 0; j < singleColNum; j++)
		{
			// Sums the singleColNum columns starting at oldColIndex; the span must lie inside the
			// list, or get() throws.
			needCopyWidth += columnWidths.get(oldColIndex + j);

		} // end for

		// 需要计算缩小比例
		double minusPercent = 1.0 - (newSumWidth * 1.0 / (newSumWidth
				+ needCopyWidth));

		// 新增列的宽度
		newColumnWidth = (int) (newSumWidth
				/ (columnWidths.size() + singleColNum * 1.0));

		// 需要赋值的一个宽度
		minusWidths = new int[columnWidths.size()];

		for (int i = 0; i < columnWidths.size(); i++)
		{
			// The shrink share is copied / (sum + copied). Widths [3000,2000,1000] with a
			// one-column span at 1 give 0.25, so the columns shrink by 750, 500 and 250.
			minusWidths[i] = (int) (columnWidths.get(i) * minusPercent);
			columnWidths.set(i, columnWidths.get(i) - minusWidths[i]);

		} // end for

		// 需要设置的宽度
		newColumnsWidth = new int[singleColNum];

		for (int i = 0; i < singleColNum; i++)
		{

			// Each new column copies the shrunk width of its span column; in the example above the
			// new column gets 1500.
			newColumnsWidth[i] = columnWidths.get(i + oldColIndex);

		} // end for

		// 加减乘除之后的总和可能与原来数字不尽相同
		int newTotalWidth = 0;
		for (int item : columnWidths)
		{
			newTotalWidth += item;
		} // end for
		// Adjusting the first new width makes the shrunk columns plus the new ones add back to the
		// old sum, which absorbs rounding from the (int) casts.
		for (int item : newColumnsWidth)
		{
			newTotalWidth += item;
		}

		// 最大的列跟它的差值
		newColumnsWidth[0] = newColumnsWidth[0] - (newTotalWidth - newSumWidth);

		// 存储精确的列宽度
		WdTblGrid tblGrid = table.getTblGrid();
		WdGridCol[] gridCols = tblGrid.getGridCols();

		// 是否执行在左边
		if (leftRight)
		{

			// Every clone is inserted before the original first span column, so the clones keep
			// span order and the originals shift right.
			WdGridCol dupWdGridCol = gridCols[oldColIndex];

			for (int j = 0; j < singleColNum; j++)
			{
				// The list inserts in the same positions as the grid clones.
				columnWidths.add(oldColIndex + j, newColumnsWidth[j]);

				WdGridCol dupTmp = gridCols[oldColIndex + j];

				XdmNode node = dupTmp.getOwnerDocument().importNode(dupTmp, true);
				WdGridCol newCol = (node instanceof WdGridCol) ? (WdGridCol) node
						: null;

				dupTmp.getParent().insertBefore(newCol, dupWdGridCol);

			} // end for
		}
		else
		{
			// Walking the span backwards and always inserting after its last column leaves the
			// clones in span order.
			WdGridCol dupWdGridCol = gridCols[oldColIndex + singleColNum - 1];

			for (int j = singleColNum - 1; j > -1; j--)
			{
				columnWidths.add(oldColIndex + singleColNum, newColumnsWidth[j]);

				// A span column beyond the grid snapshot falls back to cloning column 0; its width
				// is overwritten at write-back.
				WdGridCol dupTmp = oldColIndex + j < gridCols.length
						? gridCols[oldColIndex + j]
						: gridCols[0];

				XdmNode node = dupTmp.getOwnerDocument().importNode(dupTmp, true);
				WdGridCol newCol = (node instanceof WdGridCol) ? (WdGridCol) node
						: null;

				dupTmp.getParent().insertAfter(newCol, dupWdGridCol);

			} // end for

		}// end if

		// 重新获取一遍gridCols
		gridCols = tblGrid.getGridCols();

		// Unlike the grid shrink in AddColumnGroup, the grid widths are set only here; on a count
		// mismatch the grid keeps its old widths next to unsized clones.
		if (gridCols.length == columnWidths.size())
		{
			// 宽度设置
			for (int i = 0; i < columnWidths.size(); i++)
			{
				gridCols[i].setWidth(columnWidths.get(i));
			}

		}
		else
		{
			LoggingService.Error("gridCol信息错误，个数不一致。");

		}

	} // end func

	/**
	 * 新增列需要重新计算列宽
	 */
	private int[] minusWidths;

	// / <param name="oldColIndex">oldCol的位置索引</param>
	public final int MinusWidthAtIndex(int oldColIndex)
	{
		// Per-column values apply only after a method that filled minusWidths and only for an
		// index inside it; otherwise the uniform minusWidth is returned.
		if (minusWidths != null && oldColIndex > -1
				&& oldColIndex < minusWidths.length)
		{
			return minusWidths[oldColIndex];
		}
		return getMinusWidth();
	}

	// / <summary>
	// / 取得指定列的宽度，索引无效时返回0
	// / </summary>
	// / <param name="oldColIndex">oldCol的位置索引</param>
	public final int WidthAt(int oldColIndex)
	{
		// Reads the list as the add methods left it.
		if (columnWidths != null && oldColIndex > -1
				&& oldColIndex < columnWidths.size())
		{
			return columnWidths.get(oldColIndex);
		}
		return 0;
	}

	// / <summary>
	// / 在leftRight金额左边或者右边增加列并将列宽均分
	// / </summary>
	// / <param name="oldColIndex">金额所在列索引</param>
	// / <param name="leftRight">左右，true 左</param>
	// / <param name="similarCols">和新增列相似的列</param>
	public final void AddColumn(int oldColIndex, boolean leftRight,
			ArrayList<Integer> similarCols) throws DataModelException
	{

		// 需要复制的列宽度(总宽度)
		int needCopyWidth = 0;
		for (int item : similarCols)
		{
			// Duplicate entries in similarCols are counted twice, both here and in the divisor.
			needCopyWidth += columnWidths.get(item);
		} // end for

		// 新增列的宽度
		newColumnWidth = (int) (needCopyWidth
				/ (1.0 + similarCols.size() * 1.0));

		// 需要赋值的一个宽度
		minusWidths = new int[columnWidths.size()];

		for (int i = 0; i < columnWidths.size(); i++)
		{
			// The similar widths are split evenly among the similar columns plus the new one. E.g.
			// 1200 and 900 give 2100 / 3 = 700 each, with shrinks of 500 and 200; other columns
			// are unchanged.
			if (similarCols.contains(i))
			{
				minusWidths[i] = columnWidths.get(i) - newColumnWidth;
				columnWidths.set(i, newColumnWidth);

			}
			else
			{
				minusWidths[i] = 0;
			}

		} // end for

		// 存储精确的列宽度
		WdTblGrid tblGrid = table.getTblGrid();
		WdGridCol[] gridCols = tblGrid.getGridCols();

		// 是否执行在左边
		if (leftRight)
		{

			// The new column gets the same even share as the similar columns.
			columnWidths.add(oldColIndex, newColumnWidth);

			WdGridCol dupTmp = gridCols[oldColIndex];

			XdmNode node = dupTmp.getOwnerDocument().importNode(dupTmp, true);
			WdGridCol newCol = (node instanceof WdGridCol) ? (WdGridCol) node
					: null;

			dupTmp.getParent().insertBefore(newCol, dupTmp);

		}
		else
		{
			columnWidths.add(oldColIndex + 1, newColumnWidth);

			WdGridCol dupTmp = gridCols[oldColIndex];

			XdmNode node = dupTmp.getOwnerDocument().importNode(dupTmp, true);
			WdGridCol newCol = (node instanceof WdGridCol) ? (WdGridCol) node
					: null;

			dupTmp.getParent().insertAfter(newCol, dupTmp);

		}

		// 重新获取一遍gridCols
		gridCols = tblGrid.getGridCols();

		if (gridCols.length == columnWidths.size())
		{
			// 宽度设置
			for (int i = 0; i < columnWidths.size(); i++)
			{
				gridCols[i].setWidth(columnWidths.get(i));
			}
		}
		else
		{
			LoggingService.Error("gridCol信息错误，个数不一致。");
		}

	} // end func

	// / <summary>
	// / 分配新增列和一列宽度
	// / </summary>
	// / <param name="oldColIndex">标记列</param>
	// / <param name="leftRight">左右，true 左</param>
	// / <param name="similarColIndex">针对列</param>
	// / <param name="singleColNum">跨列数量</param>

	public final void AddColumn(int oldColIndex, boolean leftRight,
			ArrayList<Integer> similarColIndex, int singleColNum)
			throws DataModelException
	{
		// 需要复制的列宽度(总宽度)
		int needCopyWidth = 0;
		for (int item : similarColIndex)
		{
			// Sums only the similar columns; these are the only columns that shrink.
			needCopyWidth += columnWidths.get(item);
		} // end for

		// 需要复制的列宽度(总宽度)
		int needCopyWith1 = 0;
		for (int j = 0; j < singleColNum; j++)
		{
			needCopyWith1 += columnWidths.get(oldColIndex + j);

		} // end for

		// 需要计算缩小比例
		double minusPercent = 1.0 - (needCopyWidth * 1.0 / (needCopyWidth
				+ needCopyWith1));

		// 新增列的宽度
		newColumnWidth = (int) (needCopyWidth
				/ (similarColIndex.size() + singleColNum * 1.0));

		// 需要赋值的一个宽度
		minusWidths = new int[columnWidths.size()];

		for (int i = 0; i < columnWidths.size(); i++)
		{
			if (similarColIndex.contains(i))
			{
				// Shrink share = span / (similar + span). With a similar column and span both at 2
				// and width 2000, it is 0.5, so column 2 becomes 1000.
				minusWidths[i] = (int) (columnWidths.get(i) * minusPercent);
				columnWidths.set(i, columnWidths.get(i) - minusWidths[i]);

			}
			else
			{
				minusWidths[i] = 0;
			}

		} // end for

		// 需要设置的宽度
		newColumnsWidth = new int[singleColNum];

		for (int i = 0; i < singleColNum; i++)
		{

			// Copies the span widths after the shrink, so a span column outside similarColIndex
			// contributes its full width.
			newColumnsWidth[i] = columnWidths.get(i + oldColIndex);

		} // end for

		// 加减乘除之后的总和可能与原来数字不尽相同
		int newTotalWidth = 0;
		for (int item : similarColIndex)
		{
			// The first new width is adjusted so the similar columns plus the new ones sum back to
			// needCopyWidth; in the example the new column is 1000 and 1000 + 1000 = 2000.
			newTotalWidth += columnWidths.get(item);
		} // end for
		for (int item : newColumnsWidth)
		{
			newTotalWidth += item;
		}

		// 最大的列跟它的差值
		newColumnsWidth[0] = newColumnsWidth[0] - (newTotalWidth - needCopyWidth);

		// 存储精确的列宽度
		WdTblGrid tblGrid = table.getTblGrid();
		WdGridCol[] gridCols = tblGrid.getGridCols();

		// 是否执行在左边
		if (leftRight)
		{

			// The grid clone order and list indices follow the same scheme as the singleColNum
			// overload above.
			WdGridCol dupWdGridCol = gridCols[oldColIndex];

			for (int j = 0; j < singleColNum; j++)
			{
				columnWidths.add(oldColIndex + j, newColumnsWidth[j]);

				WdGridCol dupTmp = gridCols[oldColIndex + j];

				XdmNode node = dupTmp.getOwnerDocument().importNode(dupTmp, true);
				WdGridCol newCol = (node instanceof WdGridCol) ? (WdGridCol) node
						: null;

				dupTmp.getParent().insertBefore(newCol, dupWdGridCol);

			} // end for
		}
		else
		{
			WdGridCol dupWdGridCol = gridCols[oldColIndex + singleColNum - 1];

			for (int j = singleColNum - 1; j > -1; j--)
			{
				columnWidths.add(oldColIndex + singleColNum, newColumnsWidth[j]);

				WdGridCol dupTmp = oldColIndex + j < gridCols.length
						? gridCols[oldColIndex + j]
						: gridCols[0];

				XdmNode node = dupTmp.getOwnerDocument().importNode(dupTmp, true);
				WdGridCol newCol = (node instanceof WdGridCol) ? (WdGridCol) node
						: null;

				dupTmp.getParent().insertAfter(newCol, dupWdGridCol);

			} // end for

		}// end if

		// 重新获取一遍gridCols
		gridCols = tblGrid.getGridCols();

		// Writes the list into the re-read grid only when the counts match.
		if (gridCols.length == columnWidths.size())
		{
			// 宽度设置
			for (int i = 0; i < columnWidths.size(); i++)
			{
				gridCols[i].setWidth(columnWidths.get(i));
			}

		}
		else
		{
			LoggingService.Error("gridCol信息错误，个数不一致。");

		}

	}

	// / <summary>
	// / 删除列
	// / </summary>
	// / <param name="oldColIndex">oldCol开始索引</param>
	// / <param name="removeCount">删除个数</param>
	// / <param name="oldNotRemoveCols">不可删除的列-<来源于表格模板</param>
	public final void RemoveColumn(int oldColIndex, int removeCount,
			List<Integer> oldNotRemoveCols)
	{

		// 是否有不可以删除的列(用于合计行等需要占位的列)
		boolean hasNotRemove = oldNotRemoveCols != null
				&& oldNotRemoveCols.size() > 0;

		// 删除的列数量，其中不见括可以删除的列(用于合计行等需要占位的列)
		// 其他列不需要重新计算宽度
		int notRemoveCount = 0;

		// 删除列的总宽度
		int allRemoveWidth = 0;

		for (int i = 0; i < removeCount; i++)
		{
			// Range positions beyond the list are ignored, so they add neither width nor count.
			if (oldColIndex + i < columnWidths.size())
			{
				allRemoveWidth += columnWidths.get(oldColIndex + i);
				// notRemoveCount grows only for removed columns absent from a non-empty
				// oldNotRemoveCols; with a null or empty list it stays 0.
				if (hasNotRemove && !oldNotRemoveCols.contains(oldColIndex + i))
				{
					notRemoveCount += 1;
				}
			}

		} // end for

		// 存储精确的列宽度
		WdTblGrid tblGrid = table.getTblGrid();

		// 每个剩余列能得到的宽度,根据总宽度计算还剩下多少个列
		int averageWidth = (int) (allRemoveWidth
				/ (1.0 * (columnWidths.size() - removeCount - notRemoveCount)))
				/ removeCount;

		// averageWidth = removed width / (columns - removeCount - notRemoveCount) / removeCount;
		// e.g. four 1000 columns with one removed gives 1000 / 3 / 1 = 333. A removeCount of 0
		// throws ArithmeticException in the integer division.
		WdGridCol[] gridCols = tblGrid.getGridCols();

		// 针对目前所有的列都需要重新计算
		minusWidths = new int[gridCols.length];

		// Walks backwards so that removeGridCol(i) never shifts a grid column not yet visited.
		// gridCols is the array read before any removal. columnWidths is not updated here:
		// WdTable.removeColumn reads the removed widths by their old index afterwards.
		for (int i = gridCols.length - 1; i > -1; i--)
		{
			// 需要删除的列
			if (oldColIndex <= i && i < oldColIndex + removeCount)
			{

				tblGrid.removeGridCol(i);

			}
			else
			{
				// Every kept grid column is widened, including protected ones; for those only the
				// recorded minusWidths value is zeroed.
				gridCols[i].setWidth(gridCols[i].getWidth() + averageWidth);
				minusWidths[i] = -averageWidth;
				if (hasNotRemove && oldNotRemoveCols.contains(i))
				{
					minusWidths[i] = 0;
				}

			} // 不需要删除的列，宽度需要重新计算

		} // end for
		// Stored negative so callers subtracting it widen their own cells.
		setMinusWidth(-averageWidth);

	} // end func

	// / <summary>
	// / 删除列
	// / </summary>
	// / <param name="oldColIndex">oldCol开始索引</param>
	// / <param name="removeCount">删除个数</param>
	// / <param name="similarColIndex">针对的列</param>
	public final void RemoveColumnWithSimilar(int oldColIndex, int removeCount,
			List<Integer> similarColIndex)
	{

		// 剩余的不需要删除的同步列
		ArrayList<Integer> oldSimilarColIndex = new ArrayList<Integer>();

		// 需要删除的
		ArrayList<Integer> needRemoveColIndex = new ArrayList<Integer>();
		int endIndex = oldColIndex + removeCount;
		for (int i = 0; i < columnWidths.size(); i++)
		{
			// Collects the similar columns that lie inside the removed range.
			if (oldColIndex <= i && i < endIndex && similarColIndex.contains(i))
			{
				oldSimilarColIndex.add(i);

			}
		} // end for

		for (int i : similarColIndex)
		{
			// Collects the similar columns outside the range; these receive the freed width.
			if (!oldSimilarColIndex.contains(i))
			{
				needRemoveColIndex.add(i);
			}
		} // end for

		if (needRemoveColIndex.isEmpty())
		{
			// With no similar column outside the range, the plain removal spreads the width over
			// all kept columns.
			RemoveColumn(oldColIndex, removeCount, null);
			return;
		}

		// 所选列的一个宽度
		int selectWidth = 0;

		// 不可删除列的一个宽度
		int oldSimilarWidth = 0;

		for (int i = 0; i < removeCount; i++)
		{
			int dupIndex = oldColIndex + i;
			if (dupIndex < columnWidths.size())
			{
				selectWidth += columnWidths.get(dupIndex);
			}
			// contains() can be true only for indices taken from the list, so this get() stays in
			// range.
			if (oldSimilarColIndex.contains(dupIndex))
			{
				oldSimilarWidth += columnWidths.get(dupIndex);
			}
		}

		// 缩小的列宽
		minusWidths = new int[columnWidths.size()];

		// When every removed column is similar, the whole removed width goes to the outside
		// similar columns.
		if (oldSimilarColIndex.size() == removeCount)
		{

			// 均分剩余宽度
			int averageWidth = (int) (selectWidth * 1.0 / needRemoveColIndex.size());

			for (int i = 0; i < columnWidths.size(); i++)
			{

				if (needRemoveColIndex.contains(i))
				{
					minusWidths[i] = -averageWidth;
				}

			} // end for

		}
		else
		{

			// 均分剩余宽度
			int averageWidth = (int) (oldSimilarWidth * 1.0
					/ needRemoveColIndex.size());

			// Otherwise the outside similar columns share only the similar part of the removed
			// width.
			for (int i = 0; i < columnWidths.size(); i++)
			{

				if (needRemoveColIndex.contains(i))
				{
					minusWidths[i] = -averageWidth;
				}

			} // end for

			// 更进一步缩小
			int more = selectWidth - oldSimilarWidth;
			// E.g. widths of 1000 ×5, removing 1..2 with similar [2,4]: column 4 gets +1000, and
			// the remaining 1000 goes +500 each to columns 0 and 3, keeping the total at 5000.
			if (more > 0)
			{

				ArrayList<Integer> otherCount = new ArrayList<Integer>();
				// Excludes the removed range and all similar columns, leaving only the unrelated
				// columns.
				for (int i = 0, count = columnWidths.size(), end = oldColIndex
						+ (removeCount - 1); i < count; i++)
				{
					if ((oldColIndex <= i && i <= end)
							|| similarColIndex.contains(i))
					{
						continue;
					}
					otherCount.add(i);
				} // end for

				if (otherCount.size() > 0)
				{

					int one = (int) (more * 1.0 / otherCount.size());

					for (int i : otherCount)
					{
						minusWidths[i] -= one;
					}

				} // end if

			} // end if

		} // end if

		// 存储精确的列宽度
		WdTblGrid tblGrid = table.getTblGrid();
		WdGridCol[] gridCols = tblGrid.getGridCols();
		// Walks the snapshot from the end, so each removal leaves the indices of columns still to
		// visit unchanged; the negative minusWidths widen the kept columns.
		for (int i = gridCols.length - 1; i > -1; i--)
		{
			// 需要删除的列
			if (oldColIndex <= i && i < oldColIndex + removeCount)
			{

				tblGrid.removeGridCol(i);

			}
			else
			{

				// Grid columns beyond the list length have no recorded change and keep their
				// width.
				if (i < minusWidths.length)
				{

					gridCols[i].setWidth(gridCols[i].getWidth() - minusWidths[i]);

				}

			} // 不需要删除的列，宽度需要重新计算

		} // end for

		return;

	} // end func

} // end class
