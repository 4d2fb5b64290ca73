/*
 * Holds the logical cells of one table row in a list that may contain null gaps, and answers
 * row-level questions by asking each non-null cell. These cover merged or vertically merged cells,
 * content controls, tuple mappings, and whether the row starts a row group in a DocumentMapping.
 * set pads the list with nulls, so a cell can be stored at any column index.
 */
package org.dalvibex.slide.tagging;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.GroupRowType;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;

public class SdLogicRow {

	private List<SdLogicCell> cells = new ArrayList<SdLogicCell>();

	public List<SdLogicCell> getCells() {
		return cells;
	}

	public boolean containsMergedCell() {
		for (SdLogicCell cell : cells) {
			if (cell != null && cell.isMergeCell()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 包含垂直合并单元格的行
	 * 
	 * @return
	 */
	public boolean ContainsVMergeCell() {
		for (SdLogicCell cell : cells) {
			if (cell != null && cell.IsVMerge()) {
				return true;
			}
		}
		return false;
	}

	public boolean ContainsControl() {
		for (SdLogicCell cell : cells) {
			if (cell != null && cell.getContentControl() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * All cells are scanned and a tuple parent does not stop the walk; true if any cell has a
	 * parent concept or a tuple before a section or region. The last parent concept and tuple found
	 * are given back in TupleConcept[0] and tuple[0].
	 */
	public boolean IsTupleRow(DocumentMapping doc, String[] TupleConcept, MapTuple[] tuple) {
		boolean result = false;
		for (SdLogicCell cell : cells) {
			if (cell != null && cell.getContentControl() != null) {
				IMapInfo mapInfo = doc.getMapping(cell.getContentControl().getTag());
				if (mapInfo instanceof MapItemType) {
					MapItemType item = (MapItemType) mapInfo;
					if (!StringUtils.isEmpty(item.getParentConcept())) {
						result = true;
						TupleConcept[0] = item.getParentConcept();
					}
				}
				MapInfo info = (MapInfo) mapInfo;
				if (info != null) {
					IMapInfo parent = info.getParent();
					while (parent != null) {
						if (parent instanceof MapTuple) {
							tuple[0] = (MapTuple) parent;
							result = true;
						} else if ((parent instanceof MapSection) || (parent instanceof MapRegion))
							break;

						parent = parent.getParent();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns null for an index outside the list, and also for a null gap.
	 */
	public SdLogicCell get(int index) {
		if (index > -1 && index < cells.size())
			return this.cells.get(index);

		return null;
	}

	public void set(int index, SdLogicCell value) {
		// Pads with nulls up to index. For example, with size 2 and index 4, nulls are added at 2,
		// 3 and 4, and then index 4 is replaced. A negative index reaches List.set and throws.
		if (index >= this.cells.size()) {
			// Add Null Cells
			for (int i = this.cells.size(); i <= index; i++) {
				cells.add(null);
			}
		}

		cells.set(index, value);
	}

	/**
	 * List.remove shifts every later cell one column to the left.
	 */
	public void RemoveCellAt(int index) {
		cells.remove(index);
	}

	/**
	 * Looks up the mapping by the control's source tag, whereas IsTupleRow and isGroupStart use
	 * getTag. Returns null for an out-of-range column, a null doc, a null gap or a cell without a
	 * control.
	 */
	public final IMapInfo GetCellMapping(int colIndex, DocumentMapping doc) {
		List<SdLogicCell> cells = this.getCells();
		if (colIndex > -1 && cells != null && colIndex < cells.size() && doc != null) {
			SdLogicCell cell = cells.get(colIndex);
			if (cell == null) {
				return null;
			}
			SdContentControl ctrl = cell.getContentControl();
			if (ctrl == null) {
				return null;
			}

			return doc.getMapping(ctrl.getSourceTag());
		}
		return null;
	}

	/**
	 * The first MapItemType cell whose row group key equals itemRowKey decides the result: true
	 * when its type is StartRowFix or StartRowMore. Cells with other keys are only counted. If no
	 * cell maps to a MapItemType at all, emptyAsStart becomes the result. StringUtils.equals
	 * treats two nulls as equal.
	 */
	public boolean isGroupStart(String itemRowKey, DocumentMapping doc, boolean emptyAsStart) {
		boolean result = false;
		int mapCount = 0;
		for (SdLogicCell cell : this.getCells()) {
			if (cell == null)
				continue;
			SdContentControl ctrl = cell.getContentControl();
			if (ctrl == null)
				continue;

			IMapInfo mapInfo = doc.getMapping(ctrl.getTag());
			if (mapInfo != null && mapInfo instanceof MapItemType) {
				MapItemType item = (MapItemType) mapInfo;
				mapCount++;
				if (StringUtils.equals(item.getRowGroupKey(), itemRowKey)) {
					GroupRowType gt = item.getGroupRowType();
					result = (gt == GroupRowType.StartRowFix || gt == GroupRowType.StartRowMore);
					break;
				}
			}
		}
		if (mapCount == 0 && emptyAsStart) {
			result = true;
		}

		return result;
	}
	public SdLogicCell getCell(int i) {
		// Unlike get, a negative i is not checked and reaches List.get, which throws.
		if (i < cells.size())
			return cells.get(i);
		else
			return null;
	}
}
