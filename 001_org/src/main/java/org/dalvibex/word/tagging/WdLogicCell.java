/*
 * Models one logical table cell: a primary Word cell plus, for merged cells, a list of the
 * physical cells it covers, each with its row and column position. A WdLogicRow stores these cells
 * and sets the back-reference that getRowIndex uses. The merge queries (IsPrimaryCell, IsLeftCell,
 * isTopCell, IsLastCell) depend on the order in which AddCell was called, and the remove methods
 * keep the stored positions in line as rows or columns are deleted. Mapping queries go through the
 * primary cell's control: getMapInfo and getControlTag use it directly, while getTargetControl
 * feeds IsTupleRow and isDateItem. That control's tag or source tag is then looked up in a
 * DocumentMapping.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.ConceptType;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.xdm.XdmElement;

public class WdLogicCell {
	/**
	 * 主单元格（行,列定位值）
	 */
	private WdCell primaryCell;
	/**
	 * Owning logical row; it is assigned when WdLogicRow.set stores this cell, and getRowIndex
	 * needs it.
	 */
	private WdLogicRow logicRow;
	/**
	 * Cache for getPureText; null means it has not been computed yet.
	 */
	private String pureText;
	IWordControl targetControl;// 该单元格的控件
	private boolean targetControlResolved;

	public WdLogicRow getLogicRow() {
		return logicRow;
	}

	public void setLogicRow(WdLogicRow logicRow) {
		this.logicRow = logicRow;
	}

	/**
	 * 构造函数
	 * 
	 * @param cell
	 */
	public WdLogicCell(WdCell cell) {
		this.primaryCell = cell;
	}

	/**
	 * 主单元格
	 * 
	 * @return
	 */
	public WdCell getPrimaryCell() {
		return this.primaryCell;
	}

	public int getRowIndex() {
		// Delegates to the owning row, so the index is this row's position in the logic table's
		// row list.
		return this.logicRow.getRowIndex();
	}

	/**
	 * 获得科目映射对象
	 * 
	 * @param mapping
	 * @return
	 */
	public MapInfo getMapInfo(DocumentMapping mapping) {
		// The lookup uses the control's source tag, not its tag. It returns null when there is no
		// control, no mapping, or the entry is not a MapInfo.
		IWordControl ctrl = this.primaryCell.getTargetControl();
		if (ctrl != null && mapping != null) {
			IMapInfo obj = mapping.getMapping(ctrl.getSourceTag());
			if (obj instanceof MapInfo) {
				return (MapInfo) obj;
			}
		}
		return null;
	}

	/**
	 * 获得科目映射对象
	 * 
	 * @param mapping
	 * @return
	 */
	public MapItemType getMapItem(DocumentMapping mapping) {
		// Narrows getMapInfo to item mappings; returns null for any other kind of mapping entry.
		Object info = this.getMapInfo(mapping);
		if (info instanceof MapItemType) {
			return (MapItemType) info;
		}
		return null;
	}

	/**
	 * 获取单元格纯文本（结果会被缓存）
	 * 
	 * @return
	 */
	public String getPureText() {
		// Computed once from the primary cell's inner text; later edits to the cell are not
		// reflected in the cached value.
		if (this.pureText == null)
			this.pureText = StringHelper.getPureText(primaryCell.getInnerText());
		return this.pureText;
	}

	/**
	 * 获取单元格文本
	 * 
	 * @return
	 */
	public String getCellText() {
		return primaryCell.getInnerText();
	}

	/**
	 * 判断该单元格中是否含有项目比例信息
	 * 
	 * 
	 */
	public boolean containsScale() {
		// First checks the text for unit markers such as 万元, 千元, (元) or （元）. Text that also
		// contains 薪酬 is rejected at this step, though it can still match through the combo-box
		// check below.
		String cellText = this.getCellText();
		if ((cellText.contains("万元") || cellText.contains("千元") || cellText.contains("(元)")
				|| cellText.contains("（元）")) && !cellText.contains("薪酬")) {
			return true;
		}
		// Fallback: a direct content-control child of combo-box type whose text contains 元 also
		// counts as a scale cell.
		for (XdmElement item : XdmHelper.getTypedChildren(this.getPrimaryCell(), WordDocument.sdt)) {
			WdContentControl sdtCtrl = item instanceof WdContentControl ? (WdContentControl) item : null;
			if (null == sdtCtrl) {
				continue;
			}

			if (sdtCtrl.getControlType() == WdContentControlType.wdContentControlComboBox
					&& StringUtils.contains(sdtCtrl.getInnerText(), "元")) {
				return true;
			}
		}

		return false;

	}

	public WdContentControl getContentControl() {
		// Returns null when the cell has no control or its control is not a content control.
		IWordControl ctrl = this.getTargetControl();
		return ctrl instanceof WdContentControl ? (WdContentControl) ctrl : null;
	}

	/**
	 * 获得单元格中唯一的一个控件。
	 * 
	 * @return
	 */
	public IWordControl getTargetControl() {
		// The control is fetched from the primary cell again on every call, so the result follows
		// the cell's current content.
		targetControlResolved = false;
		if (!targetControlResolved) {
			targetControlResolved = false;
			targetControl = this.getPrimaryCell().getTargetControl();
		}
		return targetControl;
	}

	/**
	 * 判断是否Tuple单元格。
	 * 
	 * @param mapping
	 * @param tupleName 传入Tuple概念，返回时tupleName[0]为科目的父概念（若有）
	 * @param tuple 返回时tuple[0]为找到的Tuple（若有）
	 * @return
	 */
	public boolean IsTupleRow(DocumentMapping mapping, String[] tupleName, MapTuple[] tuple) {
		// The arrays act as one-element out parameters. tupleName[0] is overwritten only when the
		// item has a parent concept, and tuple[0] only when a tuple ancestor is found.
		if (this.getTargetControl() != null) {
			String tupleConcept = tupleName[0];
			boolean b = false;
			MapItemType item = null;
			IMapInfo map = mapping.getMapping(this.getTargetControl().getTag());
			if (map instanceof MapItemType) {
				item = (MapItemType) map;
				// A non-empty parent concept alone is enough to make this a tuple cell.
				if (!StringUtils.isEmpty(item.getParentConcept())) {
					tupleConcept = item.getParentConcept();
					tupleName[0] = tupleConcept;
					b = true;
				}
			}
			MapInfo info = map instanceof MapInfo ? (MapInfo) map : null;
			if (info != null) {
				// Walks up the mapping tree. The nearest MapTuple wins, and a MapSection or
				// MapRegion ends the search, so a tuple above a section is ignored.
				IMapInfo parent = info.getParent();
				while (parent != null) {
					if (parent instanceof MapTuple) {
						tuple[0] = (MapTuple) parent;
						b = true;
						break;
					} else if (parent instanceof MapSection || parent instanceof MapRegion) {
						break;
					}
					parent = parent.getParent();
				}
			}
			return b;
		}
		return false;
	}

	/**
	 * 是否为复合单元格。
	 * 
	 * @return
	 */
	public boolean isMergeCell() {
		// A merge list with a single entry still counts as a plain cell.
		if (this.mergedCells != null && this.mergedCells.size() > 1)
			return true;
		return false;
	}

	/**
	 * 是否水平合并
	 * 
	 * @return
	 */
	public boolean isHMerge() {
		if (this.mergedCells != null && this.mergedCells.size() > 1) {
			// Horizontal when any entry's column differs from the first entry's; for example,
			// columns 2,2,3 give true.
			int c = this.mergedCells.get(0).colIndex;
			for (int i = 1; i < this.mergedCells.size(); i++) {
				if (c != this.mergedCells.get(i).colIndex) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * 是否垂直合并
	 * 
	 * @return
	 */
	public boolean isVMerge() {
		if (this.mergedCells != null && this.mergedCells.size() > 1) {
			// Vertical when any entry's row differs from the first entry's row.
			int r = this.mergedCells.get(0).rowIndex;
			for (int i = 1; i < this.mergedCells.size(); i++) {
				if (r != this.mergedCells.get(i).rowIndex) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * 获取单元格RowSpan属性
	 */
	public int getRowSpan() {
		if (this.mergedCells != null && this.mergedCells.size() > 1) {
			// The span is measured from the first entry's row up to the largest row. For example,
			// rows 3,3,4,5 give 5-3+1 = 3.
			int first = this.mergedCells.get(0).rowIndex;
			int last = first;
			for (int i = 1; i < this.mergedCells.size(); i++) {
				if (last < this.mergedCells.get(i).rowIndex) {
					last = this.mergedCells.get(i).rowIndex;
				}
			}
			return last - first + 1;
		}
		return 1;
	}

	/**
	 * 获得指定的行中的所有单元格。
	 * 
	 * @param rowIndex
	 * @param lgRow
	 * @return
	 */
	public List<WdCell> GetCells(int rowIndex, WdLogicRow lgRow) {
		// For a merged cell, returns every covered physical cell in the given row, in insertion
		// order; the result can be empty.
		List<WdCell> list = new ArrayList<WdCell>();
		if (this.mergedCells != null) {
			for (MergedCellEntry item : this.mergedCells) {
				if (item.rowIndex == rowIndex) {
					list.add(item.cell);
				}
			}
			return list;
		}
		// For a plain cell, returns the primary cell only if the given row actually holds this
		// logic cell.
		if (lgRow.getCells().contains(this)) {
			list.add(primaryCell);
		}
		return list;
	}

	// 获取指定行列位置的背后单元格，找不到时返回主单元格。
	public WdCell GetBackCell(int rowIndex, int colIndex, WdLogicRow lgRow) {
		// Looks for the entry at exactly this row and column; otherwise the primary cell is
		// returned.
		if (this.mergedCells != null) {
			for (MergedCellEntry item : this.mergedCells) {
				if (item.rowIndex == rowIndex && item.colIndex == colIndex) {
					return item.cell;
				}
			}
		}
		if (lgRow.getCells().contains(this)) {
			return primaryCell;
		}
		return primaryCell;
	}

	/**
	 * 是否是该行中的第一个单元格
	 * 
	 * @param rowIndex
	 * @param colIndex
	 * @param lgRow
	 * @return
	 */
	public boolean IsLeftCell(int rowIndex, int colIndex, WdLogicRow lgRow) {
		// True when the first entry recorded for this row, in insertion order, is at the given
		// column. Rows without entries, and plain cells, count as left cells.
		if (this.mergedCells != null) {
			for (MergedCellEntry item : this.mergedCells) {
				if (item.rowIndex == rowIndex) {
					if (item.colIndex == colIndex) {
						return true;
					} else {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * 列合并时，判断给定的单元格是否是主单元格。
	 * 
	 * @param rowIndex
	 * @param colIndex
	 * @return
	 */
	public boolean IsPrimaryCell(int rowIndex, int colIndex) {
		// The first entry added through AddCell marks the primary position; plain cells always
		// answer true.
		if (this.mergedCells != null && this.mergedCells.size() > 0) {
			MergedCellEntry entry = this.mergedCells.get(0);
			if (entry.rowIndex == rowIndex && entry.colIndex == colIndex) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	public boolean isTopCell(int rowIndex, int colIndex) {
		// True when the first entry recorded for this column, in insertion order, is at the given
		// row.
		if (this.mergedCells != null) {
			for (MergedCellEntry item : this.mergedCells) {
				if (item.colIndex == colIndex) {
					if (item.rowIndex == rowIndex) {
						return true;
					} else {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * 判断是否最后单元格
	 * 
	 * @param rowIndex
	 * @param colIndex
	 * @param lgRow
	 * @return
	 */
	public boolean IsLastCell(int rowIndex, int colIndex, WdLogicRow lgRow) {
		if (this.mergedCells != null) {
			// Takes the column of the last entry added for this row. When the row has no entries,
			// -1 never matches a valid column.
			int lastColIndex = -1;
			for (MergedCellEntry item : this.mergedCells) {
				if (item.rowIndex == rowIndex) {
					lastColIndex = item.colIndex;
				}
			}
			return lastColIndex == colIndex;
		}
		return true;
	}

	/**
	 * 移除指定的单元格（CoverCell或主单元格）。
	 * 
	 * @param rowIndex
	 * @param colIndex
	 * @param cell
	 */
	public void RemoveBackCell(int rowIndex, int colIndex, WdCell cell) {
		if (this.mergedCells != null) {
			// Iterates backwards so removals don't skip entries. Later columns in the same row
			// shift left: removing column 2 of row 4 turns column 3 into column 2.
			for (int i = this.mergedCells.size() - 1; i > -1; i--) {
				MergedCellEntry item = this.mergedCells.get(i);
				// The cell must also match by identity, so a different cell at the same position
				// is kept, and only shifted if its column lies beyond the removed one.
				if (item.colIndex == colIndex && item.rowIndex == rowIndex && item.cell == cell) {
					this.mergedCells.remove(i);
				} else if (item.rowIndex == rowIndex && item.colIndex > colIndex) {
					// 同一行中位于被删除列之后的单元格，列索引前移
					item.colIndex--;
				}
			}
		}
	}

	public void removeBackCell(int rowIndex, int colIndex) {
		if (this.mergedCells != null) {
			for (int i = this.mergedCells.size() - 1; i > -1; i--) {
				MergedCellEntry item = this.mergedCells.get(i);
				// Same as RemoveBackCell, but any entry at the position is removed, whatever cell
				// it holds.
				if (item.colIndex == colIndex && item.rowIndex == rowIndex) {
					this.mergedCells.remove(i);
				} else if (item.rowIndex == rowIndex && item.colIndex > colIndex) {
					// 同一行中位于被删除列之后的单元格，列索引前移
					item.colIndex--;
				}
			}
		}
	}

	/**
	 * 行信息已经被修改，需要修改辅助信息。
	 * 
	 * @param rowIndex
	 */
	public void removeRowBackCell(int rowIndex) {
		if (this.mergedCells != null) {
			// Drops the entries of the removed row and moves later rows up one. For example,
			// removing row 3 from rows 2,3,4 leaves rows 2 and 3.
			for (int i = this.mergedCells.size() - 1; i > -1; i--) {
				MergedCellEntry item = this.mergedCells.get(i);
				if (item.rowIndex == rowIndex) {
					this.mergedCells.remove(i);
				} else if (item.rowIndex > rowIndex) {
					item.rowIndex--;
				}
			}
		}
	}

	public void setBackCell(int rowIndex, int colIndex, WdCell cell) {
		if (this.mergedCells != null) {
			// Replaces the cell of the last matching entry; nothing happens when no entry exists
			// at that position.
			for (int i = this.mergedCells.size() - 1; i > -1; i--) {
				MergedCellEntry item = this.mergedCells.get(i);
				if (item.colIndex == colIndex && item.rowIndex == rowIndex) {
					item.cell = cell;
					return;
				}
			}
		}
	}

	/**
	 * 获取主单元格设置的gridSpan
	 * 
	 * @return
	 */
	public int getGridSpanCount() {
		// The span is taken from the primary Word cell's own grid span setting.
		return this.primaryCell.getGridSpanCount();
	}

	/**
	 * 包含指定的单元格（CoverCell或主单元格）。
	 * 
	 * @param preCell
	 */
	public boolean Contains(WdCell preCell) {
		// Compares by reference against the primary cell and every covered cell.
		if (this.primaryCell == preCell) {
			return true;
		}
		if (this.mergedCells != null) {
			for (MergedCellEntry item : this.mergedCells) {
				if (item.cell == preCell) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 向集合中添加单元格。
	 * 
	 * @param rowIndex
	 * @param colIndex
	 * @param cell
	 */
	public void AddCell(int rowIndex, int colIndex, WdCell cell) {
		// Creates the list lazily, so mergedCells stays null for plain cells. No duplicate check
		// is made, and the first call defines the primary position.
		if (this.mergedCells == null) {
			this.mergedCells = new ArrayList<MergedCellEntry>();
		}
		MergedCellEntry entry = new MergedCellEntry();
		entry.rowIndex = rowIndex;
		entry.colIndex = colIndex;
		entry.cell = cell;
		this.mergedCells.add(entry);
	}

	// 复合单元格所包含的单元格及其行列位置
	private List<MergedCellEntry> mergedCells;

	/**
	 * One covered physical cell and its position; the remove methods adjust rowIndex and colIndex
	 * in place.
	 */
	class MergedCellEntry {
		public int rowIndex;
		public int colIndex;
		public WdCell cell;
	}

	/**
	 * Cache for the grid column; -1 means it has not been computed yet.
	 */
	private int logicColumnIndex = -1;

	public int getLogicColumnIndex() {
		// Sums the grid spans of the physical cells before the primary cell in its Word row. For
		// example, preceding spans 1 and 2 give column 3.
		if (this.logicColumnIndex == -1) {
			WdCell c = this.getPrimaryCell();
			this.logicColumnIndex = 0;
			if (c.getRow() != null) {
				for (WdCell cc : c.getRow().getCells()) {
					if (cc == c) {
						break;
					}
					this.logicColumnIndex += cc.getGridSpanCount();
				}
			}
		}
		return this.logicColumnIndex;
	}

	/**
	 * Returns 0 when there is no primary cell.
	 */
	public int getIndent() {
		int r = 0;
		WdCell c = this.getPrimaryCell();
		if (c != null) {
			r = c.getIndent();
		}
		return r;
	}

	public boolean isDateItem(DocumentMapping mapping) {
		IWordControl control = this.getTargetControl();
		// Unlike getMapInfo, the lookup here uses the control's tag rather than its source tag.
		MapItemType item = control != null ? mapping.getItem(control.getTag()) : null;
		if (item != null && item.getXbrlConcept() != null) {
			// Date or date-time concepts qualify, unless the concept is also typed as a boolean
			// item.
			if (item.getXbrlConcept().isDateItem() || item.getXbrlConcept().isDateTimeItem()) {
				return !item.getXbrlConcept().isTypeOf(ConceptType.BooleanItem);
			}
		}
		return false;
	}

	public String getControlTag(int gs) {
		WdCell cell = this.getPrimaryCell();
		IWordControl ctrl = cell.getTargetControl();
		if (ctrl == null) {
			return null;
		}
		String s = null;
		// Cells spanning several grid columns may carry a per-span override in the attribute
		// "tag_" + gs, for example tag_2. When the attribute is empty, the control's own tag is
		// used.
		if (this.getGridSpanCount() > 1) {
			s = cell.getAttributeValue("tag_" + gs);
			if (!StringUtils.isEmpty(s)) {
				return s;
			}
		}
		s = ctrl.getTag();
		return s;
	}

	public void setControlTag(int gs, String tag) {
		WdCell cell = this.getPrimaryCell();
		// Single-span cells store no override, so getControlTag for them always returns the
		// control's tag.
		if (this.getGridSpanCount() == 1) {
			return;
		}
		cell.setAttribute("tag_" + gs, tag);
	}
}
