/*
 * Models one logical table cell: a primary SdCell plus an optional list of placements. Each
 * placement, added through AddCell, records which physical cell sits at which logical row and
 * column. The merge and edge queries read those placements. With no placement list, a cell counts
 * as unmerged and as lying on every edge. The cell's text and its content control are looked up
 * from the primary cell on first use and then cached.
 */
package org.dalvibex.slide.tagging;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.xdm.XdmElement;

public class SdLogicCell {
	public SdLogicCell(SdCell cell) {
		primaryCell = cell;
	}

	private SdCell primaryCell;

	public SdCell getPrimaryCell() {
		return primaryCell;
	}

	/**
	 * Cached on first call, so text changed in the cell afterwards is not seen by later calls.
	 */
	private String pureText;

	public String getPureText() {
		if (pureText == null) {
			pureText = primaryCell.getInnerText();
		}
		return pureText;
	}

	SdContentControl contentControl;

	/**
	 * Set before the lookup so that a null result is cached too and the search is not repeated.
	 */
	private boolean contentControlSearched;

	public SdContentControl getContentControl() {
		if (!contentControlSearched) {
			contentControlSearched = true;
			// A content control inside the cell is preferred, and only the first descendant found
			// is used.
			List elSDT = XdmHelper.descendants(this.getPrimaryCell(), SlideDocument.sdt);
			if (elSDT != null && elSDT.size() > 0)
				contentControl = (SdContentControl) elSDT.get(0);
			if (contentControl == null) {
				XdmElement elParent = this.getPrimaryCell().getParent();
				// Otherwise the ancestors are walked upward, stopping at the first SdRow, SdTable
				// or the root, so a control around the whole row or table is not picked up.
				while (true) {
					if (elParent != null && !(elParent instanceof SdRow) && !(elParent instanceof SdTable)) {
						if (elParent instanceof SdContentControl) {
							contentControl = (SdContentControl) elParent;
							break;
						}
					} else {
						break;
					}
					elParent = elParent.getParent();
				}
			}
		}
		return contentControl;
	}

	/**
	 * TupleConcept and tuple are one-element out parameters. The result is true when the mapping
	 * has a parent concept, written to TupleConcept[0]. It also returns true at once when a
	 * MapTuple appears among the mapping's ancestors before any MapSection or MapRegion; that
	 * tuple is written to tuple[0].
	 */
	public boolean IsTupleRow(DocumentMapping doc, String[] TupleConcept, MapTuple[] tuple) {
		if (this.getContentControl() != null) {
			boolean result = false;

			IMapInfo mapInfo = doc.getMapping(this.getContentControl().getTag());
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
						return true;
					} else if ((parent instanceof MapSection) || (parent instanceof MapRegion))
						break;
					parent = parent.getParent();
				}
			}
			return result;
		}
		return false;
	}

	public boolean isMergeCell() {
		if (cellEntries != null && cellEntries.size() > 1) {
			return true;
		}

		return false;
	}

	public boolean IsHMerge() {
		if (cellEntries != null && cellEntries.size() > 1) {
			// True as soon as any placement's column differs from the first one's; for example,
			// columns 2, 2, 3 give true. A single placement never counts as merged.
			int lastCol = cellEntries.get(0).logicCol;
			for (int i = 1; i < cellEntries.size(); i++) {
				if (lastCol != cellEntries.get(i).logicCol) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public boolean IsVMerge() {
		if (cellEntries != null && cellEntries.size() > 1) {
			int lastRow = cellEntries.get(0).logicRow;
			for (int i = 1; i < cellEntries.size(); i++) {
				if (lastRow != cellEntries.get(i).logicRow) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public int getRowSpan() {
		if (cellEntries != null && cellEntries.size() > 1) {
			// The first placement's row is taken as the start and the largest row as the end; rows
			// 4, 4, 5, 6 give 6 - 4 + 1 = 3.
			int start = cellEntries.get(0).logicRow;
			int right = start;
			for (int i = 1; i < cellEntries.size(); i++) {
				if (right < cellEntries.get(i).logicRow) {
					right = cellEntries.get(i).logicRow;
				}
			}
			return right - start + 1;
		}

		return 1;
	}

	public List<SdCell> GetCells(int rowIndex, SdLogicRow row) {
		// Collects the physical cells placed in rowIndex. Without placements, the result holds the
		// primary cell only when this logical cell is in the row's list, and is empty otherwise.
		List<SdCell> cells = new ArrayList<SdCell>();
		if (cellEntries != null) {
			for (CellPlacement item : cellEntries) {
				if (item.logicRow == rowIndex) {
					cells.add(item.cell);
				}
			}
		} else {
			// 没有跨行跨列的处理方式
			if (row.getCells().contains(this))
				cells.add(this.primaryCell);

		}

		return cells;
	}

	/**
	 * Falls back to the primary cell whenever no placement matches both indices, whether or not
	 * the row holds this cell.
	 */
	public SdCell GetBackCell(int rowIndex, int colIndex, SdLogicRow row) {
		if (cellEntries != null) {
			for (CellPlacement item : cellEntries) {
				if (item.logicRow == rowIndex && item.logicCol == colIndex)
					return item.cell;
			}
		}
		// 没有跨行跨列的处理方式
		if (row.getCells().contains(this)) {
			return this.primaryCell;
		}
		return this.primaryCell;
	}

	/// <summary>
	/// 当前单元格是否撑起当前行的左边界
	/// </summary>
	public boolean IsLeftCell(int rowIndex, int colIndex, SdLogicRow row) {
		// Only the first placement found in rowIndex is checked, and the cell is the left edge
		// when that placement's column equals colIndex. A row with no placements, or no placement
		// list at all, gives true.
		boolean result = true;
		if (cellEntries != null) {
			for (CellPlacement item : cellEntries) {
				if (item.logicRow == rowIndex) {
					if (item.logicCol != colIndex) {
						result = false;
					}
					break;
				}
			}
		} else {
			// 没有跨行跨列的处理方式
		}

		return result;
	}

	// 表示当前逻辑单元格的代表单元格（最左上角的实际单元格），用于展示。对应 rowIndex, colIndex
	public boolean IsPrimaryCell(int rowIndex, int colIndex) {
		if (this.cellEntries != null && cellEntries.size() > 0) {
			CellPlacement theCell = cellEntries.get(0);
			if (theCell.logicRow == rowIndex && theCell.logicCol == colIndex) {
				return true;
			}

			return false;
		}
		return true;
	}

	public boolean IsTopCell(int rowIndex, int colIndex, SdLogicRow row) {
		// Mirrors IsLeftCell by column: the first placement in colIndex decides, and the result is
		// true when that placement's row equals rowIndex.
		boolean result = true;
		if (cellEntries != null) {
			for (CellPlacement item : cellEntries) {
				if (item.logicCol == colIndex) {
					if (item.logicRow != rowIndex) {
						result = false;
					}
					break;
				}
			}
		} else {
			// 没有跨行跨列的处理方式
		}

		return result;
	}

	public boolean IsLastCell(int rowIndex, int colIndex, SdLogicRow row) {
		boolean result = true;
		if (cellEntries != null) {
			// lastCol ends as the column of the last placement in rowIndex, in list order. If the
			// row has no placement it stays -1, so the result is false unless colIndex is also -1.
			int lastCol = -1;
			for (CellPlacement item : cellEntries) {
				if (item.logicRow == rowIndex) {
					lastCol = item.logicCol;
				}
			}

			if (lastCol != colIndex) {
				result = false;
			}
		} else {
			// 没有跨行跨列的处理方式
		}

		return result;
	}

	public void RemoveBackCell(int rowIndex, int colIndex, SdCell cell) {
		if (cellEntries != null) {
			// Walks backward so that removing an entry does not shift entries not yet visited. For
			// example, with row 0 at columns 1, 2, 3, removing column 1 leaves columns 1, 2. Later
			// columns in that row are shifted even when no entry matches.
			for (int i = cellEntries.size() - 1; i > -1; i--) {
				CellPlacement item = cellEntries.get(i);
				if (item.logicCol == colIndex && item.logicRow == rowIndex && item.cell == cell) {
					cellEntries.remove(i);
				} else {
					if (item.logicRow == rowIndex && item.logicCol > colIndex) {
						item.logicCol = item.logicCol - 1;
					}
				}
			}
		}

	}

	public int getGridSpanCount() {
		return this.primaryCell.getGridSpanCount();
	}

	public boolean Contains(SdCell cell) {
		// Cells are compared by reference, not by equals.
		if (this.primaryCell == cell)
			return true;

		if (cellEntries != null) {
			for (CellPlacement item : cellEntries) {
				if (item.cell == cell)
					return true;
			}
		}
		return false;
	}

	/**
	 * The list is created on the first call and keeps insertion order. The first placement added
	 * is the one that IsPrimaryCell and getRowSpan treat as the start.
	 */
	public void AddCell(int rowIndex, int colIndex, SdCell cell) {
		if (cellEntries == null)
			cellEntries = new ArrayList<CellPlacement>();

		CellPlacement item = new CellPlacement();
		item.logicRow = rowIndex;
		item.logicCol = colIndex;
		item.cell = cell;
		cellEntries.add(item);
	}

	private List<CellPlacement> cellEntries;

	class CellPlacement {
		public int logicRow;
		public int logicCol;
		public SdCell cell;
	}
}
