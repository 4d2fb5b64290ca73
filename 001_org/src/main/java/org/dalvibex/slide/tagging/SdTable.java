/*
 * Turns a table element's physical rows into a logical grid in which every grid slot points to the
 * logical cell covering it, so horizontally spanned and vertically merged cells can be addressed
 * by column. The grid is built from the tr children when first needed and then cached; column
 * lookup, column count, fixed-width detection and column removal all read it. RemoveColumn edits
 * the cells and their widths through SdWidth and deletes rows made only of merge continuations. It
 * then calls reset, so rows and grid are rebuilt from the changed XML on next access. Per-column
 * tuple annotations live in a separate list that grows on demand.
 */
package org.dalvibex.slide.tagging;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.Fact;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.tagging.ColExtendMode;
import org.dalvibex.word.tagging.TableLayoutType;
import org.dalvibex.word.tagging.VerticalMergeType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ExtendDirection;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.SplitWidthType;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public final class SdTable extends XdmElement {
	public SdTable(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	private static final long serialVersionUID = 1L;
	/**
	 * Cached tr children; cleared by reset.
	 */
	private List<SdRow> _rows;
	private List<SdColumn> _columns;
	/**
	 * Logical grid with one entry per physical row; null until built and again after reset.
	 */
	private List<SdLogicRow> _logicRows;

	String getFirstLine() {
		XdmNode row = this.getFirstChild();
		if (row instanceof SdRow) {
			return ((SdRow) row).getInnerText();
		}
		// Empty when the first child is not a row.
		return "";
	}

	public List<SdRow> getRows() {
		if (_rows == null) {
			_rows = XdmHelper.GetTypedChildren(this, "tr");
		}
		return _rows;
	}

	public List<SdColumn> getColumns() {
		if (this._columns == null) {
			this._columns = new ArrayList<SdColumn>();
		}
		return this._columns;
	}

	public List<SdLogicRow> getLogicRows() {
		if (_logicRows == null) {
			// May still be null, or only partly filled, if building the grid threw.
			NormalizeMatrix();
		}
		return _logicRows;
	}

	public SdTblGrid getTblGrid() {
		return (SdTblGrid) XdmHelper.element(this, "tblGrid");
	}

	/**
	 * 将表格结构标准化为矩阵形式，处理合并单元格
	 */
	public void NormalizeMatrix() {
		try {
			if (_logicRows != null) {
				return;
			}
			buildLogicRows();
		} catch (Exception e) {
			LoggingService.Error(e);
		}
	}

	private String tableErrorMessage;

	/**
	 * 构建逻辑表格
	 */
	private void buildLogicRows() {
		if (_logicRows != null) {
			return;
		}

		// 先构造空的逻辑单元格，以保障可以处理单元格引用重叠问题
		_logicRows = new ArrayList<SdLogicRow>(getRows().size());
		for (int i = 0; i < getRows().size(); i++) {
			SdLogicRow row = new SdLogicRow();
			_logicRows.add(row);
		}

		// Row 0 holds A (gridSpan 2) and B, so slots 0-1 get A's logic cell and slot 2 gets B's.
		// If row 1 starts with a merge continuation C, it takes row 0's logic cell at slot 0
		// (A's), fills slots 0-1 with it and goes on at slot 2.
		int rowCount = getRows().size();
		for (int irow = 0; irow < rowCount; irow++) {
			SdRow row = getRows().get(irow);
			SdLogicRow matrixRow = _logicRows.get(irow);
			int logicColIndex = 0;
			List<SdCell> cells = row.getCells();
			int cellCount = cells.size();
			int i;
			for (i = 0; i < cellCount; i++) {
				SdCell cell = cells.get(i);
				VerticalMergeType vLink = cell.getVerticalMergeType();
				int span = cell.getGridSpanCount();

				// A new or restarting cell creates its own logic cell and claims as many slots as
				// its gridSpan.
				if (vLink == VerticalMergeType.None || vLink == VerticalMergeType.Restart) {
					SdLogicCell cell0 = new SdLogicCell(cell);
					for (int j = 0; j < span; j++) {
						matrixRow.set(logicColIndex + j, cell0);
						cell0.AddCell(irow, logicColIndex + j, cell);
					}
					logicColIndex += span;
				} else if (vLink == VerticalMergeType.Merge) {
					// A continuation in the first row has nothing above it; its slot stays empty
					// and only one column is skipped, whatever its span.
					if (irow == 0) {
						this.tableErrorMessage = "表格结构错误：" + row.getInnerText();
						LoggingService.Error(tableErrorMessage);
						// 忽略错误
						logicColIndex += 1;
						continue;
					}
					SdLogicRow prevRow = _logicRows.get(irow - 1);

					// 注意，合并单元格在其列跨度上算一列
					if (logicColIndex < prevRow.getCells().size() && prevRow.get(logicColIndex) != null) {
						SdLogicCell cell0 = prevRow.get(logicColIndex);
						// The span comes from the logic cell started above, not from the
						// continuation's own gridSpan, which keeps the rows aligned.
						span = cell0.getGridSpanCount();
						for (int j = 0; j < span; j++) {
							matrixRow.set(logicColIndex + j, cell0);
							cell0.AddCell(irow, logicColIndex + j, cell);
						}
						logicColIndex += span;
					} else {
						// No logic cell above at this slot, so one column is skipped.
						this.tableErrorMessage = "表格结构错误（本行合并单元格，找不到对应的上一行单元格）：" + row.getInnerText();
						LoggingService.Error(tableErrorMessage);
						// 忽略错误
						logicColIndex += 1;
					}
				}
			}
		}
	}

	/**
	 * 根据单元格计算其逻辑列号
	 */
	public int logicColumnIndex(SdCell cell) {
		NormalizeMatrix(); // 处理合并单元格
		// The cell's row index must match the position of its row in the grid.
		int rowIndex = cell.getRowIndex();
		SdLogicRow row = _logicRows.get(rowIndex);
		int count = row.getCells().size();
		for (int i = 0; i < count; i++) {
			SdLogicCell cell0 = row.getCells().get(i);
			if (cell0.Contains(cell)) {
				// The first matching slot is returned, so a spanned cell reports its leftmost
				// column.
				return i;
			}
		}

		// Used when no slot in the grid row holds this cell.
		return cell.getColumnIndex();
	}

	/**
	 * 首个单元格是否带有宽度信息
	 */
	public boolean getContainsCellWidthInfo() {
		// Reads _rows directly, so this stays false until getRows has loaded the rows.
		if (_rows == null || _rows.size() <= 0 || _rows.get(0).getCells() == null || _rows.get(0).getCells().size() <= 0) {
			return false;
		}
		SdCell cell = _rows.get(0).getCells().get(0);
		if (cell.getWidth() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * 最大列数
	 */
	public int getColumnCount() {
		NormalizeMatrix();
		int maxCount = 0;
		// Rows can differ in slot count; the widest logic row gives the count.
		for (SdLogicRow row : _logicRows) {
			int c = row.getCells().size();
			if (c > maxCount) {
				maxCount = c;
			}
		}
		return maxCount;
	}

	/**
	 * 表格某列进行标注
	 */
	public void addTupleInfo(int colIndex, Fact tuple) {
		if (colIndex >= getColumns().size()) {
			// Pads the list with empty SdColumn entries: with 2 columns and colIndex 4, columns 2,
			// 3 and 4 are added before the tuple is attached to column 4.
			int i = getColumns().size();
			while (i <= colIndex) {
				_columns.add(new SdColumn());
				i += 1;
			}
			getColumns().get(colIndex).AddTupleInfo(tuple);
		} else {
			getColumns().get(colIndex).AddTupleInfo(tuple);
		}
	}

	/**
	 * 获取表格某一列
	 */
	public SdColumn getColumn(int colIndex) {
		{
			// Creates _columns through getColumns when needed.
			int i = getColumns().size();
			// Same padding as addTupleInfo, without attaching a tuple.
			while (i <= colIndex) {
				_columns.add(new SdColumn());
				i += 1;
			}
		}
		return _columns.get(colIndex);
	}

	/**
	 * Returns colIndex plus the other columns in one logic row whose mapping is the very same
	 * MapItemType object. Only the first row is used where colIndex maps to a right-extending
	 * serial concept in SerialColumn mode, or to a concept whose parent virtual tuple extends
	 * right and is not frozen. If no row qualifies, the list holds only colIndex.
	 */
	private List<Integer> collectSimilarColumns(int colIndex, DocumentMapping mapping, ColExtendMode colExtendMode) {
		List<Integer> indexes = new ArrayList<Integer>();
		indexes.add(colIndex);
		for (SdLogicRow row : _logicRows) {
			if (colIndex >= row.getCells().size()) {
				continue;
			}
			MapItemType cellMap = (MapItemType) row.GetCellMapping(colIndex, mapping);
			if (cellMap == null) {
				continue;
			}
			if (cellMap.isSerialConcept() && colExtendMode == ColExtendMode.SerialColumn && cellMap.getSerialDirection() == ExtendDirection.Right) {
				// 向左方向找同类序列列
				for (int i = colIndex - 1; i > -1; i--) {
					if (row.GetCellMapping(i, mapping) == cellMap) {
						// Left matches are inserted at the front while scanning leftwards, which
						// keeps ascending order: with colIndex 3 and matches at 2 then 0, the list
						// goes [3], [2, 3], [0, 2, 3].
						indexes.add(0, i);
					}
				}
				// 向右方向找同类序列列
				int count = row.getCells().size();
				for (int i = colIndex + 1; i < count; i++) {
					if (row.GetCellMapping(i, mapping) == cellMap) {
						indexes.add(i);
					}
				}
				break;
			}
			// 考虑第一列为已经向右扩展的虚维情形
			if (!StringUtils.isEmpty(cellMap.getParentConcept())) {
				VirtualTuple tuple = cellMap.lookupVirtualTuple(cellMap.getParentConcept());
				if (tuple != null && tuple.getOrientation() == ExtendDirection.Right && !tuple.getFreezed()) {
					// 向左方向找同类列
					for (int i = colIndex - 1; i > -1; i--) {
						if (row.GetCellMapping(i, mapping) == cellMap) {
							indexes.add(0, i);
						}
					}
					// 向右方向找同类列
					int count = row.getCells().size();
					for (int i = colIndex + 1; i < count; i++) {
						if (row.GetCellMapping(i, mapping) == cellMap) {
							indexes.add(i);
						}
					}
					break;
				}
			}
		}
		return indexes;
	}

	/**
	 * 获取表格中的定宽列信息
	 */
	List<Integer> GetFixedWidthColumns(DocumentMapping mapping) {
		// Stays null when no fixed-width column is found, so callers get null rather than an empty
		// list.
		List<Integer> indexes = null;
		List<SdLogicRow> logicRows = this.getLogicRows();
		if (logicRows == null) {
			return indexes;
		}
		int rowCount = logicRows.size();
		for (int irow = 0; irow < rowCount; irow++) {
			SdLogicRow row = logicRows.get(irow);
			for (int icol = 0; icol < row.getCells().size(); icol++) {
				SdLogicCell cell = row.getCells().get(icol);
				SdContentControl cc = cell.getContentControl();
				if (cc == null) {
					continue;
				}
				// Only cells that carry a content control are looked up, by its tag.
				MapItemType cellMap = (MapItemType) mapping.getMapping(cc.getTag());
				if (cellMap == null) {
					continue;
				}

				if (cellMap.getFixedColumnWidth()) {
					if (indexes == null) {
						indexes = new ArrayList<Integer>();
					}
					// Each column index is listed once, in the order first seen.
					if (!indexes.contains(icol)) {
						indexes.add(icol);
					}
				}
			}
		}
		return indexes;
	}

	/**
	 * 删除共享表格同列信息
	 * 
	 * @param columnIndex 起始列号
	 * @param columnCount 删除的列数
	 * @return
	 */
	public final boolean RemoveColumn(int columnIndex, int columnCount, DocumentMapping mapping) {
		NormalizeMatrix();
		this.getLayoutType();
		SplitWidthType splitType = SplitWidthType.None;
		{
			// The widths are read before any cell is changed.
			SdWidth width = new SdWidth(this);
			if (splitType == SplitWidthType.Column) {
				width.RemoveColumnWithSimilar(columnIndex, columnCount, collectSimilarColumns(columnIndex, mapping, ColExtendMode.SerialColumn));
			} else {
				width.RemoveColumn(columnIndex, columnCount, GetFixedWidthColumns(mapping));
			}
			// Columns are removed from last to first so that dropping a slot does not shift the
			// indexes of columns still to be removed.
			for (int ic = columnCount - 1; ic > -1; ic--) {
				int realIdx = columnIndex + ic;
				List<SdLogicRow> logicRows = getLogicRows();
				if (logicRows == null) {
					continue;
				}
				for (int irow = 0; irow < logicRows.size(); irow++) {
					SdLogicRow row = logicRows.get(irow);
					List<SdLogicCell> cells = row.getCells();
					if (realIdx >= cells.size()) {
						continue;
					}
					SdLogicCell wcol = cells.get(realIdx);
					SdCell oricell = wcol.GetBackCell(irow, realIdx, row);
					int cWidth = width.WidthAt(realIdx);
					// 第一步，调整本行状况
					int gcount = oricell.getGridSpanCount();
					// A cell spanning several columns loses one grid span and that column's width
					// instead of being deleted.
					if (gcount > 1) {
						oricell.setGridSpanCount(gcount - 1);
						oricell.setWidth(oricell.getWidth() - cWidth);
						wcol.RemoveBackCell(irow, realIdx, oricell);
					} else if (gcount == 1) {
						oricell.delete();
						wcol.RemoveBackCell(irow, realIdx, oricell);
					} else {
						oricell.delete();
						wcol.RemoveBackCell(irow, realIdx, oricell);
					}

					// 第二步，其余各列缩小宽度
					List<SdLogicCell> subCells = row.getCells();
					for (int iCell = 0; iCell < subCells.size(); iCell++) {
						if (iCell == realIdx) {
							continue;
						}
						wcol = subCells.get(iCell);
						oricell = wcol.GetBackCell(irow, iCell, row);
						if (oricell == null) {
							continue;
						}
						// Each other cell in the row shrinks by the amount SdWidth gives for its
						// index.
						cWidth = width.MinusWidthAtIndex(iCell);

						oricell.setWidth(oricell.getWidth() - cWidth);
					}
					// 移除当前
					row.RemoveCellAt(realIdx);
				}
			}

		}

		// 清除合并单元格
		List<SdLogicRow> logicRows = getLogicRows();

		if (logicRows != null) {
			for (int iRow = 0; iRow < logicRows.size(); iRow++) {
				SdLogicRow row = logicRows.get(iRow);
				// A row is deleted only when every cell backing its slots is a vertical-merge
				// continuation, meaning no cell starts in that row; the first non-continuation
				// cell ends the check.
				boolean isSameParent = true;
				SdRow parentRow = null;
				for (SdLogicCell lcell : row.getCells()) {
					List<SdCell> cells = lcell.GetCells(iRow, row);
					for (SdCell cell : cells) {
						SdRow parent = cell.getRow();
						if (parentRow == null) {
							parentRow = parent;
						} else if (parentRow != parent && parent != null) {
							isSameParent = false;
						}
						if (cell.getVerticalMergeType() != VerticalMergeType.Merge) {
							isSameParent = false;
							break;
						}
					}
					if (!isSameParent) {
						break;
					}
				}
				if (isSameParent && parentRow != null) {
					parentRow.delete();
				}
			}
		}
		// The XML has changed, so the cached rows and grid are dropped and rebuilt on next access;
		// the method returns true on every path.
		this.reset();
		return true;
	}

	public TableLayoutType getLayoutType() {
		// Fixed needs both tblLayout type "fixed" and tblW type "auto". Otherwise a first cell
		// with width 0 gives Content, and every other case, "pct" or not, gives Window.
		XdmElement props = XdmHelper.element(this, "tblPr");

		boolean fixedLayout = false;
		boolean pctWidth = false;
		String tblWType = null;
		if (props != null) {
			XdmElement tblLayout = XdmHelper.element(props, "tblLayout");
			if (tblLayout != null && "fixed".equals(tblLayout.getAttributeValue(SlideDocument.type))) {
				fixedLayout = true;
			}
			XdmElement tblW = XdmHelper.element(props, "tblW");
			if (tblW != null) {
				tblWType = tblW.getAttributeValue(SlideDocument.type);
				if ("auto".equals(tblWType)) {
					pctWidth = true;
				}
			}
			if (fixedLayout && pctWidth) {
				return TableLayoutType.Fixed;
			}
		}

		// Loads the rows through getRows when needed.
		if (getRows().size() > 0 && _rows.get(0).getCells().size() > 0) {
			SdCell fc = _rows.get(0).getCells().get(0);
			if (fc.getWidth() == 0) {
				return TableLayoutType.Content;
			}
			if ("pct".equals(tblWType)) {
				return TableLayoutType.Window;
			}
		}
		return TableLayoutType.Window;
	}

	public void reset() {
		_logicRows = null;
		if (_rows != null) {
			for (SdRow row : _rows) {
				// Each row also drops its own cached state before the row list is discarded.
				row.reset();
			}
		}
		_rows = null;
	}

	/**
	 * Value attached by callers; nothing in this class reads it.
	 */
	private Object tag;

	public Object getTag() {
		return this.tag;
	}

	public void setTag(Object value) {
		this.tag = value;
	}
}
