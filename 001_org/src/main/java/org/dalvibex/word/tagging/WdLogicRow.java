/*
 * Represents one logical table row as a list of WdLogicCell slots, one per column. A horizontally
 * merged cell occupies several consecutive slots with the same object, which is why the visual
 * counts collapse runs. The row's index is its position in the owning WdLogicTable. Cells are
 * mapped to the DocumentMapping through their target control tags to detect tuple rows, group
 * start and end rows, and title rows. An int bitfield packs a vertical-merge count together with
 * the empty-row and remove-row flags.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.GroupRowType;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;

/**
 * 逻辑行，保存处理过程中的行数据
 */
public class WdLogicRow {
	/**
	 * 原始行
	 */
	private List<WdLogicCell> cells = new ArrayList<WdLogicCell>();
	/**
	 * Cache for getListFormat; it is filled from the first cell on first use.
	 */
	private String listFormat;

	/**
	 * 获得Word的列集合
	 * 
	 * @return
	 */
	public List<WdLogicCell> getCells() {
		return this.cells;
	}

	/**
	 * Owning table; getRowIndex and getActiveRowControl depend on it.
	 */
	private WdLogicTable logicTable;

	/**
	 * 构造函数
	 * 
	 * @param logicTable
	 */
	public WdLogicRow(WdLogicTable logicTable) {
		this.logicTable = logicTable;
	}

	/**
	 * 是否包含复合单元格。
	 * 
	 * @return
	 */
	public boolean containsMergedCell() {
		// True as soon as one cell covers more than one physical cell.
		for (WdLogicCell cell : this.cells) {
			if (cell.isMergeCell()) {
				return true;
			}
		}
		return false;
	}

	public int getRowIndex() {
		// This is a linear search on every call. It returns -1 when the table does not list this
		// row.
		return this.logicTable.getLogicRows().indexOf(this);
	}

	/**
	 * 是否包含垂直合并的单元格。
	 * 
	 * @return
	 */
	public boolean ContainsVMergeCell() {
		for (WdLogicCell cell : this.cells) {
			if (cell.isVMerge()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否包含控件单元格。
	 * 
	 * 
	 */
	public boolean ContainsControl() {
		// True when at least one cell currently has a target control.
		for (WdLogicCell cell : this.cells) {
			if (cell.getTargetControl() != null)
				return true;
		}
		return false;
	}

	/**
	 * 是否为Tuple行。
	 * 
	 * @param mapping
	 * @param TupleConcept 传入Tuple概念，返回时TupleConcept[0]为科目的父概念（若有）
	 * @param tuple 返回时tuple[0]为找到的Tuple（若有）
	 * @return
	 */
	public boolean IsTupleRow(DocumentMapping mapping, String[] TupleConcept, MapTuple[] tuple) {
		// Every cell with a control is checked, and later cells can overwrite the out values from
		// earlier ones. The result is true if any cell has a parent concept or a tuple ancestor
		// below any section or region.
		boolean b = false;
		for (WdLogicCell cell : this.cells) {
			if (cell.getTargetControl() != null) {
				String tupleConcept = TupleConcept[0];
				MapItemType item = null;
				IMapInfo map = mapping.getMapping(cell.getTargetControl().getTag());
				if (map instanceof MapItemType) {
					item = (MapItemType) map;
					if (!StringUtils.isEmpty(item.getParentConcept())) {
						tupleConcept = item.getParentConcept();
						TupleConcept[0] = tupleConcept;
						b = true;
					}
				}
				MapInfo info = (MapInfo) map;
				if (info != null) {
					IMapInfo parent = info.getParent();
					while (parent != null) {
						if (parent instanceof MapTuple) {
							tuple[0] = (MapTuple) parent;
							b = true;
							break;
						} else if (parent instanceof MapSection) {
							break;
						} else if (parent instanceof MapRegion) {
							break;
						}
						parent = parent.getParent();
					}
				}
			}
		}
		return b;
	}

	/**
	 * 获取或设置指定列索引(非逻辑列索引)中的单元格。
	 * 
	 * @param colIndex
	 * @return
	 */
	public WdLogicCell get(int colIndex) {
		// Out-of-range indexes return null instead of throwing.
		if (colIndex > -1 && colIndex < this.cells.size()) {
			return this.cells.get(colIndex);
		}
		return null;
	}

	public void set(int colIndex, WdLogicCell cell) {
		// Pads the list with nulls so that writing past the end extends the row; for example,
		// set(3, c) on 1 slot leaves slots 1 and 2 null.
		if (colIndex >= this.cells.size()) {
			for (int i = this.cells.size(); i <= colIndex; i++)
				this.cells.add(null);
		}
		this.cells.set(colIndex, cell);
		// Keeps the cell's back-reference in step, which its getRowIndex relies on.
		if (cell != null)
			cell.setLogicRow(this);
	}

	public void RemoveCellAt(int i) {
		// Shifts the later slots left; merge positions stored in the cells are not adjusted here.
		this.cells.remove(i);
	}

	/**
	 * 读取指定单元格的映射配置对象
	 * 
	 * @param colIndex
	 * @param mapping
	 */
	public final IMapInfo GetCellMapping(int colIndex, DocumentMapping mapping) {
		List<WdLogicCell> cellCollection = this.getCells();
		// Returns null for a bad index, a null mapping, an empty slot or a cell without a control.
		if (colIndex > -1 && cellCollection != null && colIndex < cellCollection.size() && mapping != null) {
			WdLogicCell cell = cellCollection.get(colIndex);
			if (cell == null) {
				return null;
			}
			IWordControl control = cell.getTargetControl();
			if (control == null) {
				return null;
			}
			// The lookup uses the source tag, matching WdLogicCell.getMapInfo.
			return mapping.getMapping(control.getSourceTag());
		}
		return null;
	}

	/**
	 * 读取指定单元格的科目对象
	 * 
	 * @param colIndex
	 * @param mapping
	 */
	public final MapItemType getCellItem(int colIndex, DocumentMapping mapping) {
		List<WdLogicCell> cellCollection = this.getCells();
		if (colIndex > -1 && cellCollection != null && colIndex < cellCollection.size() && mapping != null) {
			WdLogicCell cell = cellCollection.get(colIndex);
			if (cell == null) {
				return null;
			}
			IWordControl control = cell.getTargetControl();
			if (control == null) {
				return null;
			}
			Object info = mapping.getMapping(control.getSourceTag());
			// Same path as GetCellMapping, narrowed to item mappings.
			return info instanceof MapItemType ? (MapItemType) info : null;
		}
		return null;
	}

	/**
	 * 判断该行是否为分组的开始行。
	 * 
	 * @param key
	 * @param mapping
	 * @param emptyAsStart
	 * @return
	 */
	public boolean isGroupStart(String key, DocumentMapping mapping, boolean emptyAsStart) {
		// Only the first matching item decides the result. Rows without any mapped item return
		// emptyAsStart, and rows whose items all have other group keys return false.
		int countItem = 0; // 记录存在科目的单元格数
		List<WdLogicCell> cells = this.getCells();
		IMapInfo info = null;
		int colIndex = -1;
		int rowIndex = this.getRowIndex();
		for (WdLogicCell cell : cells) {
			colIndex++;
			IWordControl target = cell.getTargetControl();
			// Skips slots that are not the merged cell's primary position, so each merged cell is
			// judged only once.
			if (target == null || !cell.IsPrimaryCell(rowIndex, colIndex))
				continue;
			info = mapping.getMapping(target.getTag());
			if (info instanceof MapItemType) {
				countItem++;
				// The first item with the requested group key decides: true only for StartRowFix
				// or StartRowMore.
				if (StringUtils.equals(((MapItemType) info).getRowGroupKey(), key)) {
					GroupRowType t = ((MapItemType) info).getGroupRowType();
					return (t == GroupRowType.StartRowFix || t == GroupRowType.StartRowMore);
				}
			}
		}
		// Example: a row with no item-mapped controls and emptyAsStart true counts as a group
		// start.
		return countItem == 0 ? emptyAsStart : false;
	}

	/**
	 * 判断该行是否为指定分组的开始行。
	 * 
	 * @param key
	 * @param mapping
	 * @return
	 */
	public boolean isConfirmedGroupStart(String key, DocumentMapping mapping) {
		return this.isConfirmedGroup(true, key, mapping);
	}

	/**
	 * 判断该行是否为指定分组的结束行。
	 * 
	 * @param key
	 * @param mapping
	 * @return
	 */
	public boolean isConfirmedGroupEnd(String key, DocumentMapping mapping) {
		return this.isConfirmedGroup(false, key, mapping);
	}

	/**
	 * 判断该行是否为指定分组开始行|结束行。
	 * 
	 * @param start
	 * @param key
	 * @param mapping
	 * @return
	 */
	private boolean isConfirmedGroup(boolean start, String key, DocumentMapping mapping) {
		// Unlike isGroupStart, scanning continues past items whose key codes don't match, so any
		// matching cell in the row confirms it.
		int colIndex = -1;
		IMapInfo info = null;
		int rowIndex = this.getRowIndex();
		for (WdLogicCell cell : this.getCells()) {
			colIndex++;
			IWordControl target = cell.getTargetControl();
			if (target == null || !cell.IsPrimaryCell(rowIndex, colIndex))
				continue;
			info = mapping.getMapping(target.getTag());
			if (info instanceof MapItemType) {
				MapItemType item = (MapItemType) info;
				if (StringUtils.equals(item.getRowGroupKey(), key)) {
					// The codes come from the Dummy key action. "StartGroup" or "GroupStart" marks
					// a start, and "EndGroup" or "GroupEnd" marks an end.
					String[] ary = item.getKeyCodes(KeyActionType.Dummy);
					if (ary != null) {
						if (start) {
							if (ArrayUtils.contains(ary, "StartGroup") || ArrayUtils.contains(ary, "GroupStart")) {
								return true;
							}
						} else {
							if (ArrayUtils.contains(ary, "EndGroup") || ArrayUtils.contains(ary, "GroupEnd")) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 获取单元格
	 * 
	 * @param index
	 */
	public WdLogicCell getCell(int index) {
		if (index > -1 && index < this.cells.size()) {
			return this.cells.get(index);
		}
		return null;
	}

	/**
	 * 获得指定列上单元格的文本。
	 * 
	 * @param colIndex
	 * @return
	 */
	public String getCellText(int colIndex) {
		if (colIndex > -1 && colIndex < this.cells.size()) {
			WdLogicCell cell = this.cells.get(colIndex);
			if (cell != null) {
				return cell.getCellText();
			}
		}
		return null;
	}

	/**
	 * 返回首个可取得所在行的单元格对应的行控件。
	 * 
	 * @return
	 */
	WdContentControl getRowControl() {
		// Returns the row control of the first cell whose Word row is known, even if that control
		// is null.
		for (WdLogicCell cell : this.getCells()) {
			WdCell c = cell.getPrimaryCell();
			if (c != null) {
				WdRow r = c.getRow();
				if (r != null) {
					return r.getRowControl();
				}
			}
		}
		return null;
	}

	/**
	 * 获得处于激活状态的行控件。
	 * 
	 * @return
	 */
	public IContentControl getActiveRowControl() {
		int index = this.getRowIndex();
		// The logical row index is used directly as an index into the source table's physical
		// rows.
		WdTable t = this.logicTable.getSourceTable();
		if (index > -1 && index < t.getRows().size()) {
			WdRow r = t.getRow(index);
			return r != null ? r.getMoveTargetControl() : null;
		}
		return null;
	}

	@Override
	public String toString() {
		// Joins the primary cells' texts with tabs; a merged cell repeated across slots
		// contributes its text once per slot.
		StringBuilder sb = new StringBuilder();
		for (WdLogicCell cell : this.getCells()) {
			if (sb.length() > 0)
				sb.append("\t");
			sb.append(cell.getPrimaryCell().getInnerText());
		}
		return sb.toString();
	}

	/**
	 * The low 12 bits hold the vertical-merge count, bit 12 is remove-empty-row and bit 13 is
	 * empty-row. The initial value marks a new row as empty, with a count of 0.
	 */
	private int flags = 0x2000; // 标记位：b13 emptyRow；b12 removeEmptyRow

	public int getVMergeCount() {
		// Masks off the flag bits, leaving a count in the range 0 to 4095.
		return this.flags & 0x0FFF;
	}

	/**
	 * 
	 * @param value > -1
	 */
	public void setVMergeCount(int value) {
		if (value >= 0) {
			// Clears the old count but keeps the flag bits. The value must fit in 12 bits, or it
			// would set flag bits.
			this.flags = this.flags & 0xf000;
			this.flags = this.flags | value;
		}
	}

	/**
	 * 标记行行为空行。
	 * 
	 * @return
	 */
	public boolean isEmptyRow() {
		// Tests bit 13; it is true by default until setEmptyRow(false) is called.
		if ((this.flags & 0x2000) == 0x2000) {
			return true;
		}
		return false;
	}

	public void setEmptyRow(boolean value) {
		if (value) {
			this.flags = this.flags | 0x2000;
		} else {
			// OR-ing first makes the bit set, so subtracting it always clears it, whatever its
			// prior state.
			this.flags = this.flags | 0x2000;
			this.flags = this.flags - 0x2000;
		}
	}

	/**
	 * 标记行是否将被删除。
	 * 
	 * @return
	 */
	public boolean isRemoveEmptyRow() {
		if ((this.flags & 0x1000) == 0x1000) {
			return true;
		}
		return false;
	}

	public void setRemoveEmptyRow(boolean value) {
		if (value) {
			this.flags = this.flags | 0x1000;
		} else {
			// Same clear-by-subtract step as setEmptyRow, applied to bit 12.
			this.flags = this.flags | 0x1000;
			this.flags = this.flags - 0x1000;
		}
	}

	/**
	 * 该行和下一行是否存在VMERGE关系。
	 * 
	 * @param next
	 * @return
	 */
	public boolean isVMergeGroup(WdLogicRow next) {
		boolean r = false;
		// 判断是否存在竖向合并单元格。
		WdLogicCell preCell, curCell;
		// Each column in this row is compared with the same slot in the next row; slots missing in
		// the next row are skipped.
		for (int i = 0; i < this.getCells().size(); i++) {
			preCell = this.getCell(i);
			curCell = next.getCell(i);
			if (curCell != null) {
				// Both cells merge vertically, so they must be the same merged cell, identified by
				// its primary Word cell.
				if (preCell.isVMerge() && curCell.isVMerge()) {
					if (preCell.getPrimaryCell() != curCell.getPrimaryCell()) {
						return false;
					}
					r = true;
				} else if (preCell.isVMerge() != curCell.isVMerge()) {
					// One cell merges vertically and the other does not, so the rows don't form a
					// group.
					return false;
				}
			}
		}
		return r;
	}

	/**
	 * 获取指定单元格的索引。
	 * 
	 * @param cell
	 * @return
	 */
	public int getColumnIndex(WdCell cell) {
		// Compares primary cells by identity and returns the first matching slot, or -1.
		for (int i = 0; i < this.cells.size(); i++) {
			if (this.cells.get(i).getPrimaryCell() == cell) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 返回显示前面的样式。如“(1)”
	 * 
	 * @return
	 */
	public String getListFormat() {
		// Cached after the first call, taken from the first cell's list format such as "(1)".
		if (this.listFormat == null) {
			WdLogicCell cell = this.getCell(0);
			this.listFormat = cell.getPrimaryCell().getListFormat();
		}
		return this.listFormat;
	}

	/**
	 * 行中有映射的单元格全部为抬头标题，且至少存在一个占位符时，该行才被标记为标题行。
	 * 
	 * @param mapping
	 * @return
	 */
	public boolean isTitleRow(DocumentMapping mapping) {
		if (this.getCells() != null) {
			IMapInfo info = null;
			WdLogicCell cell = null;
			IWordControl control = null;
			boolean phFound = false;
			// Unmapped cells are ignored. Any mapped item that is not a caption fails the row, and
			// at least one placeholder is required.
			int count = this.cells.size();
			for (int i = 0; i < count; i++) {
				cell = this.cells.get(i);
				control = cell != null ? cell.getTargetControl() : null;
				info = control != null ? mapping.getMapping(control.getTag()) : null;
				if (info != null) {
					if (info instanceof MapItemType) {
						MapItemType itm = (MapItemType) info;
						// 必须全部都是抬头标题。
						if (!itm.isCaption()) {
							// One non-caption item is enough to reject the row.
							return false;
						}
					} else if (info instanceof MapPlaceholder) {
						phFound = true;
					}
				}
			}
			return phFound;
		}
		return false;
	}

	/**
	 * 获取可见单元格的数目。
	 * 
	 * @return
	 */
	public int getVisualCellCount() {
		// Runs of the same cell object count once; for example, slots A,A,B,C,C give 3.
		int count = 0;
		for (int i = 0; i < this.cells.size(); i++) {
			WdLogicCell cell = this.cells.get(i);
			count++;
			for (int j = i + 1; j < this.cells.size(); j++) {
				if (cell != this.cells.get(j)) {
					break;
				}
				i = j;
			}
		}

		return count;
	}

	/**
	 * 获得指定单元格的可见列索引。
	 * 
	 * @param lgCell
	 * @return
	 */
	public int getVisualColumnIndex(WdLogicCell lgCell) {
		// Same run-collapsing as getVisualCellCount; for slots A,A,B,C,C, cell C has index 2. A
		// cell not in the row gets the last visual index.
		int rs = -1;
		for (int i = 0; i < this.cells.size(); i++) {
			WdLogicCell cell = this.cells.get(i);
			rs++;
			if (cell == lgCell) {
				break;
			}
			for (int j = i + 1; j < this.cells.size(); j++) {
				if (cell != this.cells.get(j)) {
					break;
				}
				i = j;
			}
		}
		return rs;
	}

	/**
	 * 仅用于抬头标题行获取文本单元格的项目标签。
	 * 
	 * @param cell
	 * @param mapping
	 * @return
	 */
	public MapInfo getTitleCellMapping(WdLogicCell cell, DocumentMapping mapping) {
		// Uses the slot just left of the cell's first slot. It returns that cell's placeholder or
		// caption item, and null for the first column or any other mapping.
		int gsCell = cell != null ? this.cells.indexOf(cell) : -1;
		if (gsCell != -1 && gsCell - 1 > -1) {
			WdLogicCell cellTitle = this.cells.get(gsCell - 1);
			if (cellTitle != null) {
				MapInfo m = cellTitle.getMapInfo(mapping);
				if (m instanceof MapPlaceholder) {
					return m;
				}
				MapItemType itm = m != null ? m.asItem() : null;
				if (itm != null && itm.isCaption()) {
					return itm;
				}
			}
		}
		return null;
	}
}
