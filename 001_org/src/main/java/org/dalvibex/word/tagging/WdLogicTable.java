/*
 * Builds a logical grid over a Word table, where every grid slot points to a WdLogicCell shared by
 * all slots one merged cell covers, and uses it to bind cells to entries of an axis-style
 * DocumentMapping. initAxisLogicTable finds the MapSection, rebuilds the grid, records in
 * controlColumns which grid columns hold tagged controls, and lets fillAxisCells match rows via
 * findRowMapping and cells via findCellMapping. Rows with no row mapping go through the
 * fillRowFromAbove chain of fallbacks. For a split table in the same section, a second pass
 * borrows the previous table's controlColumns, and fillOtherInfos optionally spreads remove-empty
 * flags and shared grid-span actions.
 */
package org.dalvibex.word.tagging;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.template.mapping.CellConvertType;
import org.dalvibex.word.template.mapping.DefaultKeyAction;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ExtendDirection;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.TaggingType;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.StringHelper;

import system.lang.CLRString;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xmlmind.util.ArrayUtil;

/**
 * Wraps exactly one WdTable; the one-argument constructor builds the grid at once, while the
 * two-argument one leaves logicRows null until normalizeMatrix or initAxisLogicTable builds it.
 */
public class WdLogicTable {

	private static final Logger logger = Logger.getLogger(WdLogicTable.class);
	/**
	 * Physical table; index k of logicRows always describes getRows().get(k), so both lists must
	 * be shortened together, as removeRow1 does.
	 */
	private WdTable table;
	/**
	 * Null until buildLogicGrid runs; afterwards it holds one WdLogicRow per physical row, and
	 * each row maps grid column indexes to shared WdLogicCell objects.
	 */
	private List<WdLogicRow> logicRows;
	/**
	 * Set only by the two-argument constructor; when true, initAxisLogicTable also runs
	 * fillOtherInfos, in both the axis and non-axis branches.
	 */
	private boolean fillOtherInfo;

	/**
	 * Holds the MapLogicTable of the last row that fillAxisCells matched, so it is null before any
	 * fill and reflects only the final matched row when rows come from different logic tables.
	 */
	public MapLogicTable getMapTable() {
		return mapTable;
	}

	/**
	 * Besides being exposed by getMapTable, this is the table fillMergedSecondColumn searches, so
	 * that fallback depends on an earlier row of the same fill having set it.
	 */
	private MapLogicTable mapTable;
	/**
	 * Defaults to true; when false, fillAxisCells skips every fallback for rows without a row
	 * mapping and for cells without a mapping, so only direct matches create controls.
	 */
	private boolean recallLostAnchor = true;

	/** 表格结构错误信息 */
	private String tableErrorMessage;
	/**
	 * True only during the second fillAxisCells pass for a split table; findCellMapping reads it
	 * to retry with the previous table's controlColumns, and initAxisLogicTable resets it in a
	 * finally block.
	 */
	private boolean inSplitTableInit;

	/**
	 * Keyed by logic row index, holding "tag!id" of that row's row control; created lazily by
	 * recordLostAnchors and cleared, not discarded, at the start of each fillAxisCells.
	 */
	HashMap<Integer, String> lostAnchorTags;

	/**
	 * Does not build the grid, so callers must go through normalizeMatrix or initAxisLogicTable
	 * before reading logicRows.
	 */
	public WdLogicTable(WdTable newtable, boolean fullInit) {
		fillOtherInfo = fullInit;
		table = newtable;
	}

	/**
	 * Builds the grid immediately; fillOtherInfo stays false, so fillOtherInfos never runs for
	 * instances made here.
	 */
	public WdLogicTable(WdTable newtable) {
		table = newtable;
		buildLogicGrid();
	}

	/**
	 * Builds the grid only once; later calls return early, and any exception from the build is
	 * logged rather than rethrown.
	 */
	public void normalizeMatrix() {
		try {
			if (logicRows != null) {
				return;
			}
			buildLogicGrid();
		} catch (Exception ex) {
			logger.error(ex);
		}
	}

	public List<WdLogicRow> getLogicRows() {
		return this.logicRows;
	}

	public List<WdRow> getRows() {
		return table.getRows();
	}

	public WdTable getSourceTable() {
		return table;
	}

	/**
	 * Walks each physical row and hands each cell a run of grid columns equal to its span; a
	 * vertical Merge cell reuses the WdLogicCell found at the same column of the row above, so one
	 * object covers the whole merged block. Example: a row with gridBefore 2 whose first cell has
	 * span 1 gets grspan 3, so columns 0 to 2 share that logic cell and the next cell starts at
	 * column 3.
	 */
	private void buildLogicGrid() {
		if (logicRows != null) {
			return;
		}
		// Every logic row is created before any is filled so that a Merge cell in row k can read
		// row k-1 through logicRows.get.
		logicRows = new ArrayList<WdLogicRow>(getRows().size());
		for (int i = 0; i < getRows().size(); i++) {
			WdLogicRow row = new WdLogicRow(this);
			logicRows.add(row);
		}
		// 表格对应的逻辑网格
		int rowCount = getRows().size();
		for (int k = 0; k < rowCount; k++) {
			WdRow tmprow = this.getRows().get(k);
			WdLogicRow logicRow = logicRows.get(k);
			List<WdCell> cells = tmprow.getCells();
			// Next free grid column in this row; it advances by the span of each cell placed.
			int lastcellIndex = 0;
			// 行当前实体单元格个数
			int ccount = cells.size();
			// 所有实体当前格序号
			int colIndex = -1;
			for (int i = 0; i < ccount; i++) {
				WdCell cell = cells.get(i);
				VerticalMergeType vmtype = cell.getVerticalMergeType();
				int grspan = cell.getGridSpanCount();
				// gridBefore is folded into the first cell only when that cell spans at most one
				// column; a first cell with a wider span keeps its own span.
				if (i == 0 && grspan <= 1) {
					int grbefore = tmprow.getGridBefore();
					if (grbefore != 0) {
						grspan = 1 + grbefore;
					}
				}
				// None and Restart both open a new block, each slot of which records its (row,
				// column) position through AddCell.
				if (vmtype == VerticalMergeType.None || vmtype == VerticalMergeType.Restart) {
					WdLogicCell logiccell = new WdLogicCell(cell);
					for (int j = 0; j < grspan; j++) {
						colIndex = lastcellIndex + j;
						logicRow.set(colIndex, logiccell);
						logiccell.AddCell(k, colIndex, cell);
					}
					lastcellIndex = lastcellIndex + grspan;
				} else if (vmtype == VerticalMergeType.Merge) {
					if (k != 0) {
						WdLogicRow upperLogicRow = null;
						WdLogicCell upperLogicCell = null;
						upperLogicRow = logicRows.get(k - 1);
						// When the row above has fewer grid slots than the current column, there
						// is no block to continue; the error text is stored and the column
						// advances by one so later cells keep moving right.
						if (lastcellIndex >= upperLogicRow.getCells().size()) {
							tableErrorMessage = "表格结构错误（本行合并单元格，找不到对应的上一行单元格）：" + tmprow.getInnerText();
							logger.error(tableErrorMessage);
							lastcellIndex = lastcellIndex + 1;
							continue;
						}
						upperLogicCell = upperLogicRow.get(lastcellIndex);
						// A null slot above is skipped without advancing lastcellIndex, so the
						// following cells of this row are placed starting at the same column.
						if (upperLogicCell == null) {
							continue;
						}
						// The width comes from the block above, not from this cell, so the
						// continued block stays aligned with its Restart cell; e.g. a span-2 block
						// starting at column 3 fills columns 3 and 4 here too.
						int uppergrspan = upperLogicCell.getGridSpanCount();
						for (int r = 0; r < uppergrspan; r++) {
							colIndex = lastcellIndex + r;
							logicRow.set(colIndex, upperLogicCell);
							upperLogicCell.AddCell(k, colIndex, cell);
						}
						lastcellIndex = lastcellIndex + uppergrspan;
					} else {
						// A Merge cell on the first row has nothing above it, so it is recorded as
						// an error and then placed as a new block exactly like a None cell.
						tableErrorMessage = "表格结构错误：" + tmprow.getInnerText();
						logger.error(tableErrorMessage);
						WdLogicCell tlogiccell = new WdLogicCell(cell);
						for (int j = 0; j < grspan; j++) {
							colIndex = lastcellIndex + j;
							logicRow.set(colIndex, tlogiccell);
							tlogiccell.AddCell(k, colIndex, cell);
						}
						lastcellIndex = lastcellIndex + grspan;
					}
				}
			}
		}
	}

	/**
	 * Returns the last structure error text set by buildLogicGrid or the setter; each new error
	 * overwrites the previous one.
	 */
	public String getTableErrorMessage() {
		return tableErrorMessage;
	}

	public void setTableErrorMessage(String value) {
		tableErrorMessage = value;
	}

	public void initAxisLogicTable(DocumentMapping mapping) {
		initAxisLogicTable(mapping, null);
	}

	/**
	 * Depth-first search of the node's descendants; the first content control whose source tag
	 * maps to info whose top section is a MapSection decides the result, and element children,
	 * controls included, are searched recursively before moving to the next sibling.
	 */
	private MapSection findMapSection(XdmNode node, DocumentMapping mapping) {
		for (XdmNode childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
			if (childNode instanceof WdContentControl) {
				IMapInfo info = mapping.getMapping(((WdContentControl) childNode).getSourceTag());
				if (info != null) {
					info = info.getTopSection();
					if ((info) instanceof MapSection) {
						return (MapSection) info;
					}
				}
			}
			if (childNode.isElement()) {
				MapSection section = findMapSection(childNode, mapping);
				if (section != null) {
					return section;
				}
			}
		}
		return null;
	}

	/**
	 * Only axis-tagged mappings bind cells; any other mapping only runs fillOtherInfos when
	 * fillOtherInfo is set. With no section inside the table, the parent mapping's true section is
	 * used, and without either the method returns before touching the grid.
	 */
	public void initAxisLogicTable(DocumentMapping mapping, IMapInfo topSuperMapInfo) {
		if (mapping != null && mapping.getTaggingType() == TaggingType.Axis) {
			MapSection tipSection = findMapSection(table, mapping);
			MapInfo topSectionInfo = null;
			if (tipSection == null && topSuperMapInfo != null && topSuperMapInfo instanceof MapInfo) {
				// 表格内找不到section时，从上级映射取
				topSectionInfo = (MapInfo) topSuperMapInfo;
				tipSection = topSectionInfo.getTrueSection();
				if (tipSection == null) {
					return;
				}
			} else if (tipSection == null) {
				return;
			}

			// Resetting logicRows makes buildLogicGrid rebuild the grid instead of returning early
			// with an older one.
			logicRows = null;
			buildLogicGrid();
			// Must run before fillAxisCells, because findCellMapping finds columns by matching
			// caption names against controlColumns.
			collectControlColumns(mapping);
			int cnt = fillAxisCells(mapping, tipSection);
			WdLogicTable thisTable = getPreviousTable();
			// The retry needs a previous logic table, recorded control columns in both tables, the
			// same owner section object, equal column counts and the same table id from both
			// tables' control mappings, where Integer.MIN_VALUE means none was found.
			if (cnt == 0) {
				// 拆分表格：按上一个表格的控件列再匹配一次
				if (thisTable != null && this.controlColumns.size() > 0) {
					try {
						Object oSec1 = thisTable.table.getOwnerSection(mapping);
						Object oSec2 = table.getOwnerSection(mapping);
						if (oSec1 == oSec2) {
							if (thisTable.controlColumns.size() > 0 && getColumnCount() == thisTable.getColumnCount()) {
								int id1 = thisTable.findTableId(mapping);
								int id2 = findTableId(mapping);
								if (id1 == id2 && id1 != Integer.MIN_VALUE) {
									inSplitTableInit = true;
									fillAxisCells(mapping, tipSection);
								}
							}
						}
					} catch (Exception ex2) {
						logger.error("SplitTable Init Axis Mapping:", ex2);
					} finally {
						inSplitTableInit = false;
					}
				}
			}
			if (fillOtherInfo) {
				try {
					// Throwables from fillOtherInfos are logged, so a failure there still lets the
					// map table release below run.
					fillOtherInfos(mapping);
				} catch (Throwable ex) {
					logger.error("fillOtherInfos", ex);
				}
			}
			if (table.getMapTable() != null) {
				table.getMapTable().release();
			}
		} else {
			if (mapping != null && fillOtherInfo) {
				try {
					fillOtherInfos(mapping);
				} catch (Throwable ex) {
					logger.error("fillOtherInfos", ex);
				}
			}
		}
	}

	/**
	 * Per row, any mapped cell asking for RemoveEmptyRow flags the row and ORs that flag into
	 * every mapped cell not vertically merged. RemoveEmptyTable, once seen, is never reset, so it
	 * is ORed into mapped cells of that row and every later row; rows before it stay unchanged.
	 * Example: only row 2 asks for it, so rows 2, 3 and on get the flag, rows 0 and 1 do not.
	 */
	private void fillOtherInfos(DocumentMapping mapping) {
		boolean rmTable = false;
		boolean rmRow = false;
		List<String> shareGrSpanKeyCodes = new ArrayList<String>();
		for (WdLogicRow row : getLogicRows()) {
			rmRow = false;
			shareGrSpanKeyCodes.clear();
			for (WdLogicCell cell : row.getCells()) {
				MapItemType item = cell.getMapItem(mapping);
				if (item != null) {
					if (CellConvertType.contains(item.getCellConvertType(), CellConvertType.RemoveEmptyRow)) {
						rmRow = true;
						row.setRemoveEmptyRow(true);
					}
					if (!rmTable) {
						if (CellConvertType.contains(item.getCellConvertType(), CellConvertType.RemoveEmptyTable)) {
							rmTable = true;
						}
					}
					// Distinct ShareGridSpan key codes found in this row are gathered per row; the
					// list is cleared at the start of each row.
					String shareSpan = item.getKeyCode(KeyActionType.ShareGridSpan);
					if (!StringUtils.isEmpty(shareSpan) && !shareGrSpanKeyCodes.contains(shareSpan)) {
						shareGrSpanKeyCodes.add(shareSpan);
					}
				}
			}
			if (rmRow) {
				for (WdLogicCell cell : row.getCells()) {
					if (cell.isVMerge()) {
						continue;
					}
					MapItemType item = cell.getMapItem(mapping);
					if (item != null) {
						item.setCellConvertType(item.getCellConvertType() | CellConvertType.RemoveEmptyRow.getValue());
						if (rmTable) {
							item.setCellConvertType(item.getCellConvertType() | CellConvertType.RemoveEmptyTable.getValue());
						}
					}
				}
			} else if (rmTable) {
				for (WdLogicCell cell : row.getCells()) {
					MapItemType item = cell.getMapItem(mapping);
					if (item != null) {
						item.setCellConvertType(item.getCellConvertType() | CellConvertType.RemoveEmptyTable.getValue());
					}
				}
			}

			if (shareGrSpanKeyCodes.size() > 0) {
				for (String code : shareGrSpanKeyCodes) {
					// Each code is a pipe-separated list of item names; every other mapped cell of
					// the row named in it and lacking its own ShareGridSpan code receives the same
					// DefaultKeyAction instance.
					String[] names = StringUtils.split(code, '|');
					DefaultKeyAction keyAction = new DefaultKeyAction();
					keyAction.setKeyAction(KeyActionType.ShareGridSpan);
					keyAction.setKeyCode(code);
					for (WdLogicCell cell : row.getCells()) {
						MapItemType item = cell.getMapItem(mapping);
						if (item == null || !StringUtils.isEmpty(item.getKeyCode(KeyActionType.ShareGridSpan))) {
							continue;
						}
						if (ArrayUtil.indexOf(names, item.getName()) != -1) {
							item.addOtherKeyAction(keyAction);
						}
					}
				}
			}
		}

		// Column pass: a column is flagged when any single-span mapped cell in it asks for
		// RemoveEmptyCol, then the flag is ORed into every single-span mapped cell of that column.
		// Cells spanning more than one grid column neither trigger nor receive it.
		int rowCount = getLogicRows().size();
		int colCount = getColumnCount();
		boolean rmCol = false;
		for (int i = 0; i < colCount; i++) {
			rmCol = false;
			for (int j = 0; j < rowCount; j++) {
				WdLogicRow row = getLogicRows().get(j);
				WdLogicCell cell = row.getCell(i);
				// 合并单元格忽略
				if (cell == null || cell.getGridSpanCount() != 1) {
					continue;
				}
				MapItemType item = cell.getMapItem(mapping);
				if (item == null || !CellConvertType.contains(item.getCellConvertType(), CellConvertType.RemoveEmptyCol)) {
					continue;
				}
				rmCol = true;
				getColumn(i).setRemoveEmptyColumn(true);
				break;
			}
			if (rmCol) {
				for (int j = 0; j < rowCount; j++) {
					WdLogicRow row = getLogicRows().get(j);
					WdLogicCell cell = row.getCell(i);
					if (cell == null || cell.getGridSpanCount() != 1) {
						continue;
					}
					MapItemType item = cell.getMapItem(mapping);
					if (item != null) {
						item.setCellConvertType(item.getCellConvertType() | CellConvertType.RemoveEmptyCol.getValue());
					}
				}
			}
		}
	}

	/**
	 * Returns the first table id that the cell address of any control-column tag yields; keys come
	 * in HashMap order, so when tags point at different tables the winner depends on that order.
	 * -1 from the parser is skipped and Integer.MIN_VALUE means no id.
	 */
	private int findTableId(DocumentMapping mapping) {
		for (String key : controlColumns.keySet()) {
			IMapInfo info = mapping.getMapping(key);
			if (info instanceof MapInfo) {
				MapInfo mapInfo = (MapInfo) info;
				if (mapInfo == null || mapInfo.getCellAddress() == null) {
					continue;
				}
				int tableId = StringHelper.getTableIDFromCellAddress(mapInfo.getCellAddress());
				if (tableId != -1) {
					return tableId;
				}
			}
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Rebuilds controlColumns from the grid: every control in the first row and every anchor
	 * control in later rows is registered. When a first-row or caption item's parent virtual tuple
	 * extends Right, the grid column j is stored; otherwise -1 lets registerControlAt use the
	 * cell's logic column index, so for a cell spanning columns 2 and 3 that is one entry per slot
	 * when j is used, but the same starting index twice otherwise.
	 */
	private void collectControlColumns(DocumentMapping mapping) {
		controlColumns.clear();
		int i = -1;
		for (WdLogicRow rw : getLogicRows()) {
			i++;
			int j = -1;
			for (WdLogicCell cl : rw.getCells()) {
				j++;
				IWordControl tc = cl.getTargetControl();
				if (tc != null) {
					if (tc.isAnchor() || i == 0) {
						int columnIndex = -1;
						IMapInfo mapInfo = (mapping != null) ? mapping.getMapping(tc.getTag()) : null;
						MapItemType item = (mapInfo instanceof MapItemType) ? (MapItemType) mapInfo : null;
						if (item != null && (i == 0 || item.isCaption()) && !StringUtils.isEmpty(item.getParentConcept())) {
							VirtualTuple vTuple = item.lookupVirtualTuple(item.getParentConcept());
							if (vTuple != null && vTuple.getOrientation() == ExtendDirection.Right) {
								columnIndex = j;
							}
						}
						registerControlAt(tc, cl, columnIndex);
					}
				}
			}
		}
	}

	/**
	 * Registers under the cell's own logic column index.
	 */
	private void registerControl(IContentControl tc, WdLogicCell cl) {
		registerControlAt(tc, cl, -1);
	}

	/**
	 * The explicit column is used for every registration of a tag. Without one, the cell's logic
	 * column index is added.
	 */
	private void registerControlAt(IContentControl tc, WdLogicCell cl, int colIndex) {
		// Repeated registrations append to the list without checking, so one tag can list the same
		// column several times.
		if (colIndex == -1) {
			colIndex = cl.getLogicColumnIndex();
		}
		String ctlTag = tc.getTag();
		if (controlColumns.containsKey(ctlTag)) {
			ControlColumns cc = controlColumns.get(ctlTag);
			cc.columns.add(colIndex);
		} else {
			ControlColumns cc = new ControlColumns();
			cc.columns.add(colIndex);
			controlColumns.put(ctlTag, cc);
		}
	}

	/**
	 * Returns the table's owner document when it is a WordDocument, otherwise null.
	 */
	private WordDocument getOwnerWordDocument() {
		if (table != null) {
			XdmNode doc = table.getOwnerDocument();
			if (doc instanceof WordDocument) {
				WordDocument wdoc = (WordDocument) doc;
				if (wdoc.containsControl()) {
					return wdoc;
				}
				return wdoc;
			}
		}
		return null;
	}

	/**
	 * Uses the mapping of the cell directly above, reads its start column and span from its cell
	 * address, and gathers the distinct mappings the map row holds over those columns. Mappings
	 * already used under that span in the current row are dropped, then only serial concepts or
	 * CaptionItemRef items stay; a result comes only from exactly one survivor. Example: up cell
	 * covers columns 2 and 3, map row holds A and B there, the current row already uses B and A is
	 * serial, so A is returned. Any exception yields null.
	 */
	private MapInfo findUpCellMapping(int rowIndex, int colIndex, int tableRowStartIndex, MapLogicTable mapTable, DocumentMapping mapping) {
		try {
			MapLogicRow prvRow = mapTable.getRow(tableRowStartIndex - 1);
			MapLogicRow mRow = mapTable.getRow(tableRowStartIndex);
			WdLogicCell upCell = getCell(rowIndex - 1, colIndex);
			MapInfo upMap = (upCell != null) ? upCell.getMapInfo(mapping) : null;
			if (upMap == null) {
				return null;
			} else {
				int startColIndex = (upCell != null) ? StringHelper.getColumnIndexFromCellAddress(upMap.getCellAddress()) : -1;
				int upSpan = ((upCell != null) ? StringHelper.getGridSpanFromCellAddress(upMap.getCellAddress()) : 1);
				List<MapInfo> mapCandidates = new ArrayList<MapInfo>();
				for (int m = 0; m < upSpan; m++) {
					MapInfo info = mRow.getCellMapping(startColIndex + m);
					if (info != null && !mapCandidates.contains(info)) {
						mapCandidates.add(info);
					}
				}
				// upCell cannot be null here, because upMap is non-null only when upCell was
				// found.
				WdLogicCell lcell = upCell;
				// 去掉当前行已使用的映射
				int lSpan = lcell.getGridSpanCount();
				int colIndex1 = lcell.getLogicColumnIndex();
				for (int m = 0; m < lSpan; m++) {
					WdLogicCell cellTmp = getCell(rowIndex, colIndex1 + m);
					MapInfo info = (cellTmp != null) ? cellTmp.getMapInfo(mapping) : null;
					if (info != null) {
						mapCandidates.remove(info);
					}
				}
				// 只保留序列或者CaptionItemRef
				for (int i = mapCandidates.size() - 1; i > -1; i--) {
					MapItemType item = (mapCandidates.get(i) instanceof MapItemType) ? (MapItemType) mapCandidates.get(i) : null;
					if (item == null || (!item.isSerialConcept() && !item.hasKeyAction(KeyActionType.CaptionItemRef))) {
						mapCandidates.remove(i);
					}
				}
				if (mapCandidates.size() == 1) {
					return mapCandidates.get(0);
				}
				return null;
			}
		} catch (Exception ex) {
			logger.error("get mapping by up cell (serial or CaptionItemRef) col expand.", ex);
			return null;
		}
	}

	/**
	 * Main fill pass; returns the number of controls created, including counts added by the
	 * fallbacks, and sets mapTable and the source table's map table as side effects.
	 */
	private int fillAxisCells(DocumentMapping mapping, MapSection section) {
		if (lostAnchorTags != null) {
			lostAnchorTags.clear();
		}
		MapLogicSection lSection = new MapLogicSection(section, getOwnerWordDocument(), this);
		// 只有一个单元格的表格
		int height = getLogicRows().size();
		// A one-cell table in a section with one logic table is bound to the section's single-cell
		// mapping as a whole, and the method returns 1 without running the row loop.
		if (height == 1 && this.getLogicRows().get(0).getCells().size() == 1 && lSection.getTableCount() == 1) {
			MapInfo orphercellmaping = lSection.getSingleCellMapping();
			if (orphercellmaping != null) {
				WdCell cell = this.getLogicRows().get(0).getCell(0).getPrimaryCell();
				WdCellControl wCellCtl = cell.wrapCellControl(orphercellmaping);
				wCellCtl.setTag(orphercellmaping.getName());
				wCellCtl.setMapInfo(orphercellmaping);
				return 1;
			}
		}
		int tmpCount = 0;
		int tableCount = 0;
		MapLogicTable n = null;
		boolean negativeTable = false;
		boolean hasNegativeLabelItem = false;
		int size = getLogicRows().size();
		Map<WdLogicCell, MapInfo> cellMapItem = null;
		for (int i = 0; i < size; i++) {
			WdLogicRow row = getLogicRows().get(i);
			WdContentControl rCtl = row.getRowControl();
			// A row with no row mapping contributes only what the fallback chain creates and is
			// then skipped, so it never changes the table count or mapTable.
			MapInfo tmpRowMapInfo = findRowMapping(mapping, row, i);
			if (tmpRowMapInfo == null) {
				if (recallLostAnchor) {
					tmpCount += this.fillRowFromAbove(i, mapping, lSection);
				}
				continue;
			}

			// The row mapping's cell address gives both the logic table id and the map row index
			// i0, which every cell of this row uses for its lookup.
			int tableId = StringHelper.getTableIDFromCellAddress(tmpRowMapInfo.getCellAddress());
			int i0 = StringHelper.getRowIndexFromCellAddress(tmpRowMapInfo.getCellAddress());
			if (!lSection.logicTables.containsKey(tableId)) {
				// 没有找到对应的逻辑表
				continue;
			}

			MapLogicTable t = lSection.logicTables.get(tableId);
			int columnIndex = -1;
			boolean firstColTag = false;
			boolean firstColumnNegativeLabel = false;
			boolean bNegative = false;
			for (WdLogicCell cl : row.getCells()) {
				columnIndex++;
				boolean isPrimaryCell = cl.IsPrimaryCell(i, columnIndex);
				WdContentControl cCtlPr = cl.getContentControl();
				// The control is either a content control inside the cell or, failing that, the
				// cell control on the primary cell, and its source tag selects the mapping.
				IWordControl ctlCpr = (cCtlPr != null) ? cCtlPr : cl.getPrimaryCell().getCellControl();
				IMapInfo mapInfo = (ctlCpr != null) ? mapping.getMapping(ctlCpr.getSourceTag()) : null;

				if (cCtlPr != null) {
					// Column 0 records whether the row starts with a serial concept and whether
					// its control was retagged; the retag flag is later copied onto every cell
					// control this row creates.
					if (columnIndex == 0) {
						MapItemType item = (mapInfo instanceof MapItemType) ? (MapItemType) mapInfo : null;
						if (item != null && item.isSerialConcept()) {
							firstColTag = true;
						}
						firstColumnNegativeLabel = cCtlPr.isRetagged();
					} else if (isPrimaryCell && mapInfo != null && StringUtils.contains(mapInfo.getCellAddress(), "C0S")) {
						// For a primary cell whose mapping address contains "C0S", a left
						// neighbour whose control has this mapping's name as source tag marks this
						// control as a repeat: it is removed and its column taken out of
						// controlColumns.
						WdLogicCell upCell = row.get(columnIndex - 1);
						WdCell cUpCell = (upCell != null) ? upCell.getPrimaryCell() : null;
						IWordControl ctlUpCpr = (cUpCell != null) ? cUpCell.getTargetControl() : null;
						if (ctlUpCpr != null && ctlUpCpr != ctlCpr) {
							// 左侧单元格已有相同的值项/科目
							if (StringUtils.equals(ctlUpCpr.getSourceTag(), mapInfo.getName())) {
								ControlColumns cc = controlColumns.get(mapInfo.getName());
								if (cc != null) {
									// The cast makes List.remove remove the value columnIndex, not
									// the element at that position.
									cc.columns.remove((Integer) columnIndex);
								}
								ctlCpr.removeControl(false);
								continue;
							}
						}
					}
				}
				// Once a placeholder cell with matchType Negative is seen, bNegative stays true
				// for the remaining cells of this row.
				if (ctlCpr != null && (mapInfo instanceof MapPlaceholder) && "Negative".equals(cl.getPrimaryCell().getAttributeValue("matchType"))) {
					bNegative = true;
				}

				// 首列有序列时的检测
				if (ctlCpr != null && (columnIndex == 0 || !firstColTag)) {
					// An existing control at column 0, or in any column when the row does not
					// start with a serial concept, is kept on primary cells and only receives the
					// negation flag; the lookup below is skipped for it.
					if (bNegative) {
						ctlCpr.setAntonymNegated(bNegative);
						MapItemType item = (mapInfo instanceof MapItemType) ? (MapItemType) mapInfo : null;
						if (item != null && item.isNegatedLabel()) {
							hasNegativeLabelItem = true;
						}
					}
					if (isPrimaryCell) {
						continue;
					}
				}

				MapInfo childMapping = findCellMapping(cl, t, i0, columnIndex, mapping, false, tmpRowMapInfo);
				// Non-primary slots of a merged cell create no control; they only record a
				// per-column tag, and only when the item's parent virtual tuple extends Right.
				if (!isPrimaryCell) {
					if (childMapping == null) {
						continue;
					}
					MapItemType item = (childMapping instanceof MapItemType) ? (MapItemType) childMapping : null;
					VirtualTuple titleTuple = (item != null) ? item.lookupVirtualTuple(item.getParentConcept()) : null;
					boolean titleTupleRight = (titleTuple != null && titleTuple.getOrientation() == ExtendDirection.Right);
					if (item != null && titleTupleRight) {
						cl.setControlTag(columnIndex, childMapping.getName());
					}
					continue;
				}

				// Fallbacks for an unmapped primary cell differ by case: the first logic row, rows
				// whose tuple caption equals the literal tested below, and any other row with a
				// known map row index.
				if (childMapping == null) {
					if (recallLostAnchor) {
						// Positional match on the first row: when the map row has as many cells as
						// the row has visual cells, the cell's visual index picks the tuple child.
						// Example: three visual cells and three map cells, so the cell at visual
						// index 2 gets child 2.
						if (i == 0) {
							MapLogicRow mrow = t.getRow(i0);
							if (mrow != null && rCtl != null && cl.getLogicColumnIndex() != 0) {
								if ((tmpRowMapInfo instanceof ITuple) && tmpRowMapInfo.getChildren() != null) {
									if (mrow.cells.size() == row.getVisualCellCount()) {
										int vColIndex = row.getVisualColumnIndex(cl);
										if (vColIndex != -1 && vColIndex < tmpRowMapInfo.getChildren().size()) {
											childMapping = (MapInfo) tmpRowMapInfo.getChildren().get(vColIndex);
										}
									}
								}
							}
							// 针对没有数据但是存在科目匹配的逻辑
							try {
								// Title-based matches are remembered in cellMapItem so the dedupe
								// step after the loop can drop them if another cell holds the same
								// mapping.
								if (childMapping == null && mrow != null && !mrow.isEmpty()) {
									MapInfo titleMapInfo = row.getTitleCellMapping(cl, mapping);
									if (titleMapInfo != null) {
										MapInfo finded = mrow.getDataMappingAfterTitle(titleMapInfo);
										if (finded instanceof MapItemType) {
											childMapping = finded;
											if (cellMapItem == null) {
												cellMapItem = new HashMap<WdLogicCell, MapInfo>();
											}
											cellMapItem.put(cl, childMapping);
										}
									}
								}
							} catch (Exception ex3) {
								logger.error("get first row data cell mapping", ex3);
							}
							// 多主键
							if (childMapping == null && (tmpRowMapInfo instanceof ITuple) && columnIndex == 0 && tmpRowMapInfo.getChildren() != null) {
								// Multi-key rows: column 0 takes the tuple's first child when that
								// child's cell address is column 0.
								IMapInfo firstColMap = null;

								if (!tmpRowMapInfo.getChildren().isEmpty()) {
									firstColMap = tmpRowMapInfo.getChildren().get(0);
								}
								if (firstColMap instanceof MapInfo) {
									if (StringHelper.getColumnIndexFromCellAddress(((MapInfo) firstColMap).getCellAddress()) == 0) {
										childMapping = (MapInfo) firstColMap;
									}
								}
							}

						}
						// 释义
						else if ((tmpRowMapInfo instanceof ITuple) && i0 != 0 && tmpRowMapInfo.getChildren().size() <= 3 && "释义".equals(tmpRowMapInfo.getCaption())) {
							// Only rows with exactly three visual cells qualify, and only visual
							// index 2 is filled: child 1 when the tuple has two children, child 2
							// when it has three.
							if (t.getRow(i0) != null && rCtl != null && cl.getLogicColumnIndex() != 0) {
								if ((tmpRowMapInfo instanceof ITuple) && tmpRowMapInfo.getChildren() != null) {
									if (3 == row.getVisualCellCount()) {
										int vColIndex = row.getVisualColumnIndex(cl);
										if (tmpRowMapInfo.getChildren().size() == 2 && vColIndex == 2) {
											childMapping = (MapInfo) tmpRowMapInfo.getChildren().get(1);
										} else if (tmpRowMapInfo.getChildren().size() == 3 && vColIndex == 2) {
											childMapping = (MapInfo) tmpRowMapInfo.getChildren().get(vColIndex);
										}
									}
								}

							}
						} else if (i0 != -1) {
							// The title-based lookup runs only when isAlignedAboveSpan holds, that
							// is, every cell above this column is wider than this cell; otherwise
							// the up-cell lookup is tried.
							try {
								MapLogicRow tmpRow = t.getRow(i0);
								if (childMapping == null && tmpRow != null && !tmpRow.isEmpty() && !tmpRow.isTitleRow()
										&& isAlignedAboveSpan(columnIndex, cl)) {
									MapInfo titleMapInfo = row.getTitleCellMapping(cl, mapping);
									if (titleMapInfo != null) {
										MapInfo tempData = tmpRow.getDataMappingAfterTitle(titleMapInfo);
										if (tempData instanceof MapItemType) {
											// 抵消后面的计数
											tmpCount--;
											childMapping = tempData;
											if (cellMapItem == null) {
												cellMapItem = new HashMap<WdLogicCell, MapInfo>();
											}
											cellMapItem.put(cl, childMapping);
										}
									}
								}
							} catch (Exception ex3) {
								logger.error("get mapping by left anchor cell", ex3);
							}
							// 从上一行单元格的映射查找
							if (childMapping == null) {
								// Last fallback for non-first rows, taken only when the
								// title-based lookup found nothing.
								childMapping = findUpCellMapping(i, columnIndex, i0, t, mapping);
							}
						}
						// 如果没找到并且是第一行，从上一行拿数据
						if (childMapping == null && i == 0) {
							// The row-level fallback is added to the count for each first-row cell
							// that stays unmapped, and the cell itself is then skipped.
							tmpCount += fillRowFromAbove(i, mapping, lSection);
							continue;
						}
					}
				}
				if (childMapping == null) {
					continue;
				}

				// An existing content control already tagged with the found mapping is kept as is;
				// any other is removed as a control only before the new one is wrapped.
				if (cCtlPr != null) {
					if (StringUtils.equals(cCtlPr.getTag(), childMapping.getName())) {
						continue;
					} else {
						cCtlPr.removeControlOnly();
					}
				}
				WdCell pcell = cl.getPrimaryCell();
				IContentControl wpcl = null;
				WdCellControl cellControl = null;
				// Text before or after the mapping requires an embedded control; when none is
				// produced, or no surrounding text is set, the whole cell is wrapped instead.
				if ((!StringUtils.isEmpty(childMapping.getTextBefore())) || (!StringUtils.isEmpty(childMapping.getTextAfter()))) {
					wpcl = pcell.wrapEmbededControl(childMapping, true);
					if (wpcl != null) {
						WdCellControl cellControl2 = (wpcl instanceof WdCellControl) ? (WdCellControl) wpcl : null;
						if (cellControl2 != null) {
							cellControl2.setLogicControl(Boolean.TRUE);
						}
					}
					cellControl = (wpcl instanceof WdCellControl) ? (WdCellControl) wpcl : null;
				}
				if (wpcl == null) {
					WdCellControl wcl = pcell.wrapCellControl(childMapping);
					wcl.setRetagged(firstColumnNegativeLabel);
					wcl.setLogicControl(Boolean.TRUE);
					wpcl = wcl;
					cellControl = wcl;
				}
				tmpCount++;
				if (bNegative) {
					if (cellControl != null) {
						cellControl.setAntonymNegated(bNegative);
					}
					MapItemType item = (childMapping instanceof MapItemType) ? (MapItemType) childMapping : null;
					if (item != null && item.isNegatedLabel()) {
						hasNegativeLabelItem = true;
					}
				}
				// 记录首行及标题行的控件列
				MapLogicRow lrow = t.getRow(i0);
				// Only first-row and title-row controls are registered, because findCellMapping
				// looks upward through those rows to decide the columns of later rows.
				if (childMapping != null && (i == 0 || lrow != null && lrow.isTitleRow())) {
					registerControl(wpcl, cl);
				}
			}
			// n stays the first matched table and tableCount grows for every later row whose table
			// differs from it. Example: rows matched to tables A, B, B give 3, while A, A, A gives
			// 1.
			if (n == null) {
				n = t;
				tableCount = 1;
			} else if (n != t) {
				tableCount++;
			}
			mapTable = t;
			negativeTable = negativeTable || bNegative;
			recordLostAnchors(row, rCtl, t, i0, tmpRowMapInfo);
		}

		// A cell filled by a title-based lookup loses its control when any other cell outside
		// cellMapItem maps to the same MapInfo, so the directly matched cell keeps that mapping.
		if (cellMapItem != null) {
			List<WdLogicCell> delCells = null;
			for (Map.Entry<WdLogicCell, MapInfo> entry : cellMapItem.entrySet()) {
				MapInfo value = entry.getValue();
				for (WdLogicRow row : getLogicRows()) {
					for (WdLogicCell cell : row.getCells()) {
						if (cell.getMapInfo(mapping) == value && !cellMapItem.containsKey(cell)) {
							if (delCells == null) {
								delCells = new ArrayList<WdLogicCell>();
							}
							delCells.add(entry.getKey());
						}
					}
				}
			}
			if (delCells != null) {
				for (WdLogicCell cell : delCells) {
					IWordControl wc = cell.getTargetControl();
					if (wc != null) {
						wc.removeControl(false);
					}
				}
			}
		}

		// Flags the source table once any negated-label item received the negation flag in this
		// pass.
		if (hasNegativeLabelItem) {
			// 负面标签ITEM有负面标签时，标识到表格
			table.setNegatedItemAntonymFound(true);
		}

		// 处理负面提示信息
		if (negativeTable && section != null && section.hasKeyAction(KeyActionType.AntonymTable)) {
			// AntonymTable key code "-1" flags only negated-label items and only when one was
			// seen; "ALL", in any case, or an empty code flags every control in the grid; any
			// other value is only logged.
			String keyCode = section.getKeyCode(KeyActionType.AntonymTable);
			if ("-1".equals(keyCode)) {
				if (hasNegativeLabelItem) {
					for (int r = 0; r < getLogicRows().size(); r++) {
						for (WdLogicCell cell : getLogicRows().get(r).getCells()) {
							IWordControl ctl = cell.getTargetControl();
							MapItemType item = (ctl != null) ? mapping.getItem(ctl.getTag()) : null;
							if (item != null && item.isNegatedLabel()) {
								ctl.setAntonymNegated(true);
							}
						}
					}
				}
			} else if (StringUtils.equalsAnyIgnoreCase(keyCode, "ALL") || StringUtils.isEmpty(keyCode)) {
				for (int r = 0; r < getLogicRows().size(); r++) {
					for (WdLogicCell cell : getLogicRows().get(r).getCells()) {
						IWordControl ctl = cell.getTargetControl();
						if (ctl != null) {
							ctl.setAntonymNegated(true);
						}
					}
				}
			} else {
				logger.error(new StringBuilder().append("Invlaid AntonymTable.KeyCode = ").append(keyCode).append("@").append(section.getName())
						.append(section.toString()).toString());
			}
		}
		// With one table the map table is set directly; with several, the first primary cell of
		// the first row whose content control maps into a known logic table decides, and if none
		// does the source table's map table stays unchanged. The same count is returned on every
		// path.
		if (tableCount == 1) {
			table.setMapTable(n);
		} else if (tableCount != 0) {
			// 处理未匹配上的拆分表格
			for (WdLogicCell cl : getLogicRows().get(0).getCells()) {
				// primary row,and not merged cell
				if (!cl.IsPrimaryCell(0, cl.getLogicColumnIndex())) {
					continue;
				}
				IWordControl cCtlPr = cl.getContentControl();
				IMapInfo mapInfo = (cCtlPr != null) ? mapping.getMapping(cCtlPr.getSourceTag()) : null;
				if (mapInfo instanceof MapInfo) {
					int tableId = StringHelper.getTableIDFromCellAddress(mapInfo.getCellAddress());
					if (!lSection.logicTables.containsKey(tableId)) {
						continue;
					}
					MapLogicTable t = lSection.logicTables.get(tableId);
					table.setMapTable(t);
					return tmpCount;
				}
			}
			return tmpCount;
		}
		return tmpCount;
	}

	/**
	 * Tries strategies in order, each only while nothing has been filled: a single-cell row takes
	 * the next map row after the previous row's mapping, then fillRowFromTable, then
	 * fillRowFromPreviousMapping when no mapping was filled and the row is not the first, and
	 * finally fillMergedSecondColumn for two-column tables.
	 */
	private int fillRowFromAbove(int rowIndex, DocumentMapping mapping, MapLogicSection lSection) {
		int cnt = 0;
		WdLogicRow prvRow = null;
		WdLogicRow curRow = getRow(rowIndex);
		MapInfo filledMap = null;
		if (curRow.getVisualCellCount() == 1 && rowIndex > 0) {
			prvRow = getRow(rowIndex - 1);
			MapInfo prvMap = findRowMapping(mapping, prvRow, rowIndex - 1);
			if (prvMap != null && curRow.getCell(0).IsPrimaryCell(rowIndex, 0)) {
				int prvRowIndex = StringHelper.getRowIndexFromCellAddress(prvMap.getCellAddress());
				// The next map row index is the previous row's index plus one; -1 stays -1 and
				// leaves nextRow null.
				int nextRowIndex = (prvRowIndex != -1) ? prvRowIndex + 1 : -1;
				int tid = StringHelper.getTableIDFromCellAddress(prvMap.getCellAddress());
				if (lSection.logicTables.containsKey(tid)) {
					MapLogicTable lt = lSection.getLogicTables().get(tid);
					MapLogicRow nextRow = (nextRowIndex != -1) ? lt.getRow(nextRowIndex) : null;
					// The next map row must hold exactly one cell, and that cell must carry no
					// other info, before its mapping is copied onto the single cell.
					if (nextRow != null && !nextRow.isEmpty() && nextRow.cells.size() == 1) {
						MapLogicCell mCell = nextRow.cells.values().iterator().next();
						if (mCell != null && mCell.activeMapping != null && (mCell.getOtherInfo() == null || mCell.getOtherInfo().isEmpty())) {
							WdCellControl cControl = new WdCellControl(curRow.getCell(0).getPrimaryCell());
							cControl.setTag(mCell.activeMapping.getName());
							cControl.setMapInfo(mCell.activeMapping);
							cControl.setLogicControl(true);
							cnt++;
							filledMap = mCell.activeMapping;
							// Only a first row or a title map row registers the new control as an
							// anchor column.
							if (filledMap != null && (rowIndex == 0 || nextRow != null && nextRow.isTitleRow())) {
								registerControl(cControl, curRow.getCell(0));
								cControl.setAnchor(true);
							}
						}
					}
				}
			}
		}
		// 如果无法使用上一行的锚点填充，则使用科目填充
		if (cnt == 0) {
			cnt = fillRowFromTable(rowIndex, mapping, lSection);
		}
		// 如果无法从科目找到字段，拿上一行的映射作为依据
		if (filledMap == null && rowIndex > 0) {
			if (cnt == 0) {
				cnt = fillRowFromPreviousMapping(rowIndex, mapping, lSection);
			}
		}
		if (cnt == 0 && getColumnCount() == 2) {
			// 两列表格，拆行披露
			cnt = fillMergedSecondColumn(rowIndex, mapping, lSection);
		}
		return cnt;
	}

	/**
	 * For a row whose column 0 continues a merged cell from above, the control on that merged cell
	 * gives a map row index, and column 1 is looked up in mapTable at that row; a hit is tagged
	 * and marked with the mergeCellValue attribute.
	 */
	private int fillMergedSecondColumn(int rowIndex, DocumentMapping mapping, MapLogicSection lSection) {
		int cnt = 0;
		WdLogicCell cell0 = getCell(rowIndex, 0);
		if (cell0 != null && !cell0.IsPrimaryCell(rowIndex, 0)) {
			int colIndex = 1;
			WdLogicCell cell1 = getCell(rowIndex, colIndex);
			IWordControl tci = cell0.getPrimaryCell().getTargetControl();
			IMapInfo item0 = (tci != null) ? mapping.getMapping(tci.getTag()) : null;
			if (tci != null && cell1.IsPrimaryCell(rowIndex, colIndex) && item0 instanceof MapInfo) {
				int row0 = StringHelper.getRowIndexFromCellAddress(item0.getCellAddress());
				MapInfo item = findCellMapping(cell1, mapTable, row0, colIndex, mapping, false, (MapInfo) item0);
				if (item != null) {
					WdCellControl wc = new WdCellControl(cell1.getPrimaryCell());
					wc.setTag(item.getName());
					wc.setMapInfo(item);
					wc.setLogicControl(true);
					cell1.getPrimaryCell().setAttribute("mergeCellValue", "true");
					logger.info(new StringBuilder().append("拆行披露：").append(getRow(rowIndex)).toString());
					cnt++;
				}
			}
		}
		return cnt;
	}

	/**
	 * Row 0 uses the map table's first row to spread caption items over the current row; later
	 * rows follow the previous row's mapping to the next map row. Each branch returns the count of
	 * controls it created.
	 */
	private int fillRowFromTable(int rowIndex, DocumentMapping mapping, MapLogicSection lSection) {
		MapLogicTable t = null;
		int cnt = 0;
		MapLogicRow prvRow = null;
		WdLogicRow curRow = getRow(rowIndex);
		MapInfo finf = null;
		if (rowIndex == 0) {
			if (cnt == 0) {
				// With several logic tables, the table id comes from a mapped control found while
				// scanning the grid; with exactly one, that table is used. No table or no map row
				// 0 means nothing is filled.
				if (lSection.getLogicTables().size() != 1) {
					// 多个逻辑表时，按已有的映射确定逻辑表
					MapInfo curMap = null;
					for (WdLogicRow lRow : getLogicRows()) {
						for (WdLogicCell cell : lRow.getCells()) {
							if (cell.getTargetControl() != null) {
								IMapInfo tem = mapping.getMapping(cell.getTargetControl().getTag());
								curMap = (tem instanceof MapInfo) ? (MapInfo) tem : null;
								if (curMap != null) {
									break;
								}
							}
						}
					}
					if (curMap != null) {
						int tid = StringHelper.getTableIDFromCellAddress(curMap.getCellAddress());
						t = lSection.getLogicTables().get(tid);
					}
				} else {
					t = lSection.getLogicTables().values().iterator().next();
				}
				if (t == null) {
					return 0;
				}
				prvRow = t.getRow(0);
				if (prvRow == null) {
					return 0;
				}
				// Only sections with tuple refs are handled; map row 0 cells after column 0 are
				// counted and their distinct active mappings collected as captions.
				if (t.getSection() != null && !t.getSection().getTupleRef().isEmpty()) {
					int serialCnt = 0;
					List<MapInfo> caps = new ArrayList<MapInfo>();
					for (Map.Entry<Integer, MapLogicCell> m : prvRow.cells.entrySet()) {
						if (m.getKey() > 0) {
							serialCnt++;
							if (!caps.contains(m.getValue().activeMapping)) {
								caps.add(m.getValue().activeMapping);
							}
						}
					}
					// One caption cell: that caption, which needs a parent concept, is written to
					// every primary cell of the row from column 1 on.
					if (serialCnt == 1 && caps.size() == 1) {
						MapItemType item = (caps.get(0) instanceof MapItemType) ? (MapItemType) caps.get(0) : null;
						if (item == null || StringUtils.isEmpty(item.getParentConcept())) {
							return 0;
						}
						int columnIndex = -1;
						boolean firstColTag = false;
						for (WdLogicCell cl : curRow.getCells()) {
							columnIndex++;
							if (cl != null && cl.IsPrimaryCell(rowIndex, columnIndex)) {
								if (columnIndex == 0) {
									continue;
								}
								WdContentControl cCtlPr = cl.getContentControl();
								if (columnIndex == 0 && cCtlPr != null) {
									MapItemType tmp = mapping.getItem(cCtlPr.getTag());
									if (tmp != null && tmp.isSerialConcept()) {
										firstColTag = true;
									}
								}
								// A cell with neither a content control nor a cell control is
								// always filled; one that has a control is filled only when
								// firstColTag is true and the column is not 0.
								if (cCtlPr == null && cl.getPrimaryCell().getCellControl() == null) {
								} else if (columnIndex == 0 || !firstColTag) {
									continue;
								}
								WdCell pcell = cl.getPrimaryCell();
								if (cCtlPr != null) {
									if (StringUtils.equals(cCtlPr.getTag(), item.getName())) {
										continue;
									}
									cCtlPr.removeControlOnly();
								}
								WdCellControl wcl = new WdCellControl(pcell);
								wcl.setTag(item.getName());
								wcl.setMapInfo(item);
								wcl.setLogicControl(true);
								cnt++;
								// Registration and the anchor flag happen only for row 0 or a
								// title map row.
								if ((item == null || rowIndex != 0) && (prvRow == null || !prvRow.isTitleRow())) {
									continue;
								}
								registerControl(wcl, cl);
								wcl.setAnchor(true);
							}
						}
						return cnt;
					} else if (caps.size() > 1) {
						MapItemType item = (caps.get(0) instanceof MapItemType) ? (MapItemType) caps.get(0) : null;
						boolean allSame = item != null;
						if (allSame) {
							for (int i = 1; i < caps.size(); i++) {
								if (!item.isEquals(caps.get(i).asItem())) {
									allSame = false;
									break;
								}
							}
						}
						if (allSame && caps.size() + 1 == curRow.getVisualCellCount()) {
							int columnIndex = -1;
							int derictColumnIndex = -1;
							boolean firstColTag = true;
							for (WdLogicCell cl : curRow.getCells()) {
								columnIndex++;
								if (cl != null && cl.IsPrimaryCell(rowIndex, columnIndex)) {
									derictColumnIndex++;
									if (columnIndex == 0) {
										// The decrement keeps the first primary cell after column
										// 0 at caption index 0.
										derictColumnIndex--;
										continue;
									}
									WdContentControl cCtlPr = cl.getContentControl();
									if (columnIndex == 0 && cCtlPr != null) {
										MapItemType tmp = mapping.getItem(cCtlPr.getTag());
										if (tmp != null && tmp.isSerialConcept()) {
											firstColTag = true;
										}
									}
									// firstColTag starts as true here, so a cell that already has
									// a control is also filled unless it is in column 0.
									if (cCtlPr == null && cl.getPrimaryCell().getCellControl() == null) {
									} else if (columnIndex == 0 || !firstColTag) {
										continue;
									}
									MapItemType item1 = (derictColumnIndex < caps.size()) ? caps.get(derictColumnIndex).asItem() : null;
									
									if(item1 == null)
									{
										continue;
									}
									WdCell pcell = cl.getPrimaryCell();
									if (cCtlPr != null) {
										if (StringUtils.equals(cCtlPr.getTag(), item1.getName())) {
											continue;
										}
										cCtlPr.removeControlOnly();
									}
									WdCellControl wcl = new WdCellControl(pcell);
									wcl.setTag(item1.getName());
									wcl.setMapInfo(item1);
									wcl.setLogicControl(true);
									cnt++;
									if ((item1 == null || rowIndex != 0) && (prvRow == null || !prvRow.isTitleRow())) {
										continue;
									}
									registerControl(wcl, cl);
									wcl.setAnchor(true);
								}
							}
						}
						if (cnt == 0) {
							// Nothing filled with at least two captions on row 0 falls back to
							// fillTotalRow.
							if (rowIndex == 0 && item != null && !StringUtils.isEmpty(item.getParentConcept()) && caps.size() >= 2) {
								// 数字/合计/总计，补合计列
								cnt = fillTotalRow(rowIndex, caps, mapping, lSection);
							}
						}
					}
				}
			}
		}

		if (finf == null && rowIndex > 0 && cnt == 0) {
			WdLogicRow prvLogicRow = getRow(rowIndex - 1);
			MapInfo prvMap = findRowMapping(mapping, prvLogicRow, rowIndex - 1);

			if (prvMap != null) {
				int prvRowIndex = StringHelper.getRowIndexFromCellAddress(prvMap.getCellAddress());
				int nextRowIndex = (prvRowIndex != -1) ? prvRowIndex + 1 : -1;
				int tid = StringHelper.getTableIDFromCellAddress(prvMap.getCellAddress());
				if (lSection.getLogicTables().containsKey(tid)) {
					t = lSection.getLogicTables().get(tid);
					MapLogicRow nextRow = (nextRowIndex != -1) ? t.getRow(nextRowIndex) : null;
					IWordControl ctl0 = curRow.getCell(0).getTargetControl();
					// The current row must fit the next map row: either its column-0 control maps
					// to that row's column-0 mapping or its active row control maps to that row's
					// tuple.
					boolean findOk = ctl0 != null && nextRow != null && nextRow.getCellMapping(0) == mapping.getInfo(ctl0.getTag());
					if (!findOk && nextRow != null && curRow.getActiveRowControl() != null) {
						ITuple tp = nextRow.getRowMapping();
						findOk = tp != null && tp == mapping.getInfo(curRow.getActiveRowControl().getTag());
					}
					if (nextRow == null || nextRow.isEmpty() || !findOk) {
						return cnt;
					}

					int columnIndex0 = -1;
					boolean firstColTag = false;
					for (WdLogicCell cl : curRow.getCells()) {
						columnIndex0++;
						if (cl == null || !cl.IsPrimaryCell(rowIndex, columnIndex0)) {
							continue;
						}
						WdContentControl cCtlPr = cl.getContentControl();

						if (columnIndex0 == 0 && cCtlPr != null) {
							MapItemType tmp = mapping.getItem(cCtlPr.getTag());
							if (tmp != null && tmp.isSerialConcept()) {
								firstColTag = true;
							}
						}
						if (cCtlPr == null && cl.getPrimaryCell().getCellControl() == null) {
						} else if (columnIndex0 == 0 || !firstColTag) {
							continue;
						}
						MapInfo prvMItem = prvLogicRow.getCell(columnIndex0).getMapInfo(mapping);
						if (prvMItem == null) {
							continue;
						}
						MapItemType item = prvMItem.asItem();
						if (item == null || StringUtils.isEmpty(item.getParentConcept())) {
							continue;
						}
						MapLogicRow mrow1 = t.getRow(prvRowIndex);
						if (mrow1 == null) {
							continue;
						}
						int columnIndex01 = -1;
						// Finds the map column where the previous row's item sits, so the next map
						// row can be read at the same column.
						for (Map.Entry<Integer, MapLogicCell> cl1 : mrow1.cells.entrySet()) {
							if (cl1.getValue().activeMapping == item) {
								columnIndex01 = cl1.getKey();
								break;
							}
						}
						MapLogicCell cellMapping = nextRow.getCell(columnIndex01);
						if (cellMapping == null) {
							continue;
						}
						MapInfo activeMapping = cellMapping.activeMapping;
						MapItemType nextItem = (activeMapping != null) ? activeMapping.asItem() : null;
						if (nextItem == null) {
							continue;
						}
						// The next row's item is accepted only when it has the same parent concept
						// as the previous row's item.
						if (nextItem != null && StringUtils.equals(nextItem.getParentConcept(), item.getParentConcept())) {
							finf = nextItem;
						}
						// When the previous item spans more columns, the next map row must repeat
						// the same mapping over the extra columns; a narrower previous span is
						// treated as a structure mismatch and the cell is skipped.
						int prvColSpan = StringHelper.getColSpanFromCellAddress(item.getCellAddress());
						int nextColSpan = StringHelper.getColSpanFromCellAddress(nextItem.getCellAddress());
						if (prvColSpan != nextColSpan) {
							if (prvColSpan > nextColSpan) {
								boolean valid = true;
								for (int i = 1; i < prvColSpan; i++) {
									if (nextRow.getCellMapping(columnIndex0 + i) != activeMapping) {
										valid = false;
										break;
									}
								}
								if (!valid) {
									continue;
								}
							} else {
								// 表格结构不一致
								continue;
							}
						}
						WdCell pcell = cl.getPrimaryCell();
						if (finf == null) {
							continue;
						}
						if (cCtlPr != null) {
							if (StringUtils.equals(cCtlPr.getTag(), finf.getName())) {
								continue;
							}
							cCtlPr.removeControlOnly();
						}
						WdCellControl wcl = new WdCellControl(pcell);
						wcl.setTag(finf.getName());
						wcl.setMapInfo(finf);
						wcl.setLogicControl(true);
						cnt++;
						if ((finf == null || rowIndex != 0) && (nextRow == null || !nextRow.isTitleRow())) {
							continue;
						}
						registerControl(wcl, cl);
						wcl.setAnchor(true);
					}
					return cnt;
				}
			}
		}
		return cnt;
	}

	/**
	 * Maps each primary cell to the next map row by shifting the previous row's item address.
	 * Example: previous item address column 3, previous cell starting at logic column 2, current
	 * column 4, so map column 5 is read.
	 */
	private int fillRowFromPreviousMapping(int rowIndex, DocumentMapping mapping, MapLogicSection lSection) {
		MapLogicTable t = null;
		int cnt = 0;
		WdLogicRow prvRow = null;
		WdLogicRow curRow = getRow(rowIndex);
		MapInfo prvMap = null;

		if (rowIndex > 0 && cnt == 0) {
			prvRow = getRow(rowIndex - 1);
			prvMap = findRowMapping(mapping, prvRow, rowIndex - 1);

			if (prvMap != null) {
				// tid briefly holds the previous map row index, then is reused for the table id.
				int tid = StringHelper.getRowIndexFromCellAddress(prvMap.getCellAddress());
				int nextRowIndex = (tid != -1) ? tid + 1 : -1;
				tid = StringHelper.getTableIDFromCellAddress(prvMap.getCellAddress());
				if (lSection.getLogicTables().containsKey(tid)) {
					t = lSection.getLogicTables().get(tid);
					MapLogicRow nextRow = (nextRowIndex != -1) ? t.getRow(nextRowIndex) : null;
					IWordControl ctl0 = curRow.getCell(0).getTargetControl();
					boolean findOk = ctl0 != null && nextRow != null && nextRow.getCellMapping(0) == mapping.getInfo(ctl0.getTag());
					if (!findOk && nextRow != null && curRow.getActiveRowControl() != null) {
						ITuple tp = nextRow.getRowMapping();
						findOk = tp != null && tp == mapping.getInfo(curRow.getActiveRowControl().getTag());
					}
					if (nextRow == null || nextRow.isEmpty() || !findOk) {
						return cnt;
					}

					int columnIndex = -1;
					boolean firstColTag = false;
					for (WdLogicCell cl : curRow.getCells()) {
						columnIndex++;
						if (cl == null || !cl.IsPrimaryCell(rowIndex, columnIndex)) {
							continue;
						}
						WdContentControl cCtlPr = cl.getContentControl();

						if (columnIndex == 0 && cCtlPr != null) {
							MapItemType tmp = mapping.getItem(cCtlPr.getTag());
							if (tmp != null && tmp.isSerialConcept()) {
								firstColTag = true;
							}
						}
						if (cCtlPr == null && cl.getPrimaryCell().getCellControl() == null) {
						} else if (columnIndex == 0 || !firstColTag) {
							continue;
						}
						MapInfo prvMItem = null;
						WdLogicCell prvRowCell = prvRow.get(columnIndex);
						prvMItem = prvRowCell.getMapInfo(mapping);
						if (prvMItem == null || prvRowCell.getGridSpanCount() != StringHelper.getColSpanFromCellAddress(prvMItem.getCellAddress())) { // 上一行科目有合并，当前行拆了
							continue;
						}
						// The offset keeps the position inside a merged previous cell, so each
						// slot of that cell lands on its own map column.
						int columnIndex01 = StringHelper.getColumnIndexFromCellAddress(prvMItem.getCellAddress())
								+ (columnIndex - prvRowCell.getLogicColumnIndex());
						MapLogicCell cellMapping = nextRow.getCell(columnIndex01);
						if (cellMapping == null) {
							continue;
						}
						MapInfo activeMapping = cellMapping.activeMapping;
						if (activeMapping == null) {
							continue;
						}
						IMapInfo finf = activeMapping;
						WdCell pcell = cl.getPrimaryCell();
						if (finf == null) {
							continue;
						}
						if (cCtlPr != null) {
							if (StringUtils.equals(cCtlPr.getTag(), finf.getName())) {
								continue;
							}
							cCtlPr.removeControlOnly();
						}
						MapPlaceholder placeholder = (finf instanceof MapPlaceholder) ? (MapPlaceholder) finf : null;
						// A placeholder whose text differs from the cell's plain text stops the
						// whole row and returns what was filled so far.
						if (placeholder != null && !StringUtils.equals(StringHelper.getPureText(placeholder.getWordText()), StringHelper.getPureText(pcell.getInnerText()))) {
							return cnt;
						}
						WdCellControl wcl = new WdCellControl(pcell);
						wcl.setTag(finf.getName());
						wcl.setMapInfo(finf);
						wcl.setLogicControl(true);
						cnt++;
						if ((finf == null || rowIndex != 0) && (nextRow == null || !nextRow.isTitleRow())) {
							continue;
						}
						registerControl(wcl, cl);
						wcl.setAnchor(true);
					}
					return cnt;
				}
			}
		}
		return cnt;
	}

	/**
	 * Counts how many grid columns from colIndex rightward the cell occupies, then for every row
	 * above counts the width of the cell covering colIndex on both sides. True only when each row
	 * above is strictly wider; row 0 has nothing above and returns true. Example: a span-1 cell
	 * under a cell covering columns 1 to 3 passes, but any equal-width cell above fails.
	 */
	private boolean isAlignedAboveSpan(int colIndex, WdLogicCell cell) {
		int i = cell.getRowIndex();
		if (i == -1 || colIndex <= -1) {
			return false;
		}
		WdLogicRow cRow = getLogicRows().get(i);
		int span = 0;
		for (int k = colIndex; k < cRow.getCells().size(); k++) {
			if (cRow.getCells().get(k) == cell) {
				span++;
			} else {
				break;
			}
		}
		for (int j = i - 1; j > -1; j--) {
			int span1 = 0;
			WdLogicRow upRow = getRow(j);
			WdLogicCell upCell = upRow.getCell(colIndex);
			if (upCell == null) {
				return false;
			}

			for (int k = colIndex; k < upRow.getCells().size(); k++) {
				if (upRow.getCells().get(k) == upCell) {
					span1++;
				} else {
					break;
				}
			}

			// 合并单元格或拆格
			for (int k = colIndex - 1; k > -1; k--) {
				if (upRow.getCell(k) == upCell) {
					span1++;
				} else {
					break;
				}
			}

			// Equal width above means the cell lines up with a column of its own, so the
			// title-based lookup is not used.
			if (span1 <= span) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Handles exactly two captions: an item with a parent concept followed by a placeholder whose
	 * word text is one of the two literals tested below. The item is written to every primary cell
	 * after column 0, except the last cell when its own text is one of those literals.
	 */
	private int fillTotalRow(int rowIndex, List<MapInfo> caps, DocumentMapping mapping, MapLogicSection lSection) {
		int cnt = 0;
		MapItemType caption0 = (caps.get(0) instanceof MapItemType) ? (MapItemType) caps.get(0) : null;
		if (caption0 == null || StringUtils.isEmpty(caption0.getParentConcept())) {
			return 0;
		} else {
			if (caps.size() != 2) {
				return 0;
			}

			MapPlaceholder ph = caps.get(1).asPlaceholder();
			if (ph == null || (!"合计".equals(ph.getWordText())) && (!"总计".equals(ph.getWordText()))) {
				return 0;
			}
			int columnIndex = -1;
			WdLogicRow currentLogicRow = getRow(rowIndex);
			WdLogicCell lastLogicCell = currentLogicRow.get(currentLogicRow.getCells().size() - 1);
			String lastCellText = lastLogicCell != null ? CLRString.trimAll(lastLogicCell.getCellText()) : "";
			// Text is trimmed with CLRString.trimAll before comparing, so surrounding whitespace
			// does not stop the last cell being left alone.
			boolean isHaveSumInLastCell = lastLogicCell != null && ("合计".equals(lastCellText) || "总计".equals(lastCellText));
			for (WdLogicCell cl : currentLogicRow.getCells()) {
				columnIndex++;
				if (cl != null && cl.IsPrimaryCell(rowIndex, columnIndex)) {
					if (columnIndex == 0) {
						continue;
					}
					WdContentControl cCtlPr = cl.getContentControl();

					if (columnIndex == 0 && cCtlPr != null) {
						MapItemType tmp = mapping.getItem(cCtlPr.getTag());
						if (tmp != null) {
							continue;
						}
					} else if (columnIndex == currentLogicRow.getCells().size() - 1 && isHaveSumInLastCell) {
						continue;
					}
					if (cl.getTargetControl() != null) {
						if (StringUtils.equals(cl.getTargetControl().getTag(), caption0.getName())) {
							continue;
						}
						// An existing control with a different tag is removed as a whole before
						// the item control is created.
						cl.getTargetControl().removeControl(false);
					}
					WdCell pcell = cl.getPrimaryCell();
					WdCellControl wcl = new WdCellControl(pcell);
					wcl.setTag(caption0.getName());
					wcl.setMapInfo(caption0);
					wcl.setLogicControl(true);
					cnt++;
					if (caption0 == null || rowIndex != 0) {
						continue;
					}
					registerControl(wcl, cl);
					wcl.setAnchor(true);
				}
			}
			return cnt;
		}
	}

	/**
	 * Tries in order: the active row control's tuple with a cell address; the first control in a
	 * cell starting on this row whose mapping has an address; an anchor cell control; and, when
	 * column 0's primary cell starts on an earlier row, that row's row control tuple.
	 */
	private MapInfo findRowMapping(DocumentMapping mapping, WdLogicRow row, int rowIndex) {
		if (row == null) {
			return null;
		}
		IContentControl activeRowControl = row.getActiveRowControl();
		if (activeRowControl != null) {
			IMapInfo dataItem = mapping.getMapping(activeRowControl.getTag());
			ITuple xTuple = (dataItem instanceof ITuple) ? (ITuple) dataItem : null;
			if (xTuple != null && !StringUtils.isEmpty(xTuple.getCellAddress())) {
				if (xTuple instanceof MapInfo) {
					return (MapInfo) xTuple;
				}
			}
		}

		for (WdLogicCell lCell : row.getCells()) {
			// 针对第一列多行的再去检测
			if (lCell.getPrimaryCell().getRowIndex() != rowIndex && rowIndex != -1) {
				continue;
			}
			IWordControl wc = lCell.getTargetControl();
			if (wc != null) {
				IMapInfo amap = mapping.getMapping(wc.getSourceTag());

				if (amap != null && !StringUtils.isEmpty(amap.getCellAddress())) {
					if (amap instanceof MapInfo) {
						return (MapInfo) amap;
					}
				}
			} else {
				// 拿锚点信息
				if (lCell.getPrimaryCell().getCellControl() != null && lCell.getPrimaryCell().getCellControl().isAnchor()) {
					// Cells without a target control can still give the row mapping through an
					// anchor cell control on their primary cell.
					IMapInfo dataItem = mapping.getInfo(lCell.getPrimaryCell().getCellControl().getTag());
					MapInfo tbMap = (dataItem instanceof MapInfo) ? (MapInfo) dataItem : null;
					if (tbMap != null && !StringUtils.isEmpty(tbMap.getCellAddress())) {
						return tbMap;
					}
				}
			}
		}
		// Covers rows inside a vertical merge in column 0: the row where the merged cell starts
		// supplies the row control.
		WdLogicCell cell00 = row.getCell(0);
		if (cell00 != null) {
			WdCell cell0 = cell00.getPrimaryCell();
			int cell0RowIndex = (cell0 != null) ? cell0.getRowIndex() : -1;
			if (cell0RowIndex != rowIndex && cell0RowIndex != -1) {
				row = getRow(cell0RowIndex);
				activeRowControl = (row != null) ? row.getRowControl() : null;
				if (activeRowControl != null) {
					IMapInfo dataItem = mapping.getMapping(activeRowControl.getTag());
					if (dataItem instanceof MapTuple) {
						return (MapTuple) dataItem;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Collects map cells of this row whose caption is not a control column and whose grid slot has
	 * no control, drops those whose tag already appears as a cell control in the row, then
	 * searches upward for a control-column caption at each remaining column. A hit stores the row
	 * control's "tag!id" under the row's logic index, keeping the first value.
	 */
	private void recordLostAnchors(WdLogicRow row, WdContentControl rCtl, MapLogicTable n, int rowIndex, MapInfo tmpRowMapInfo) {
		try {
			if (!n.containsRow(rowIndex)) {
				return;
			}
			BigDecimal defaultVersion = (tmpRowMapInfo != null) ? tmpRowMapInfo.getInternalVersion() : BigDecimal.ZERO;
			MapLogicRow mrow = n.getRow(rowIndex);
			Map<String, Integer> anchorRowCells = null;
			for (Integer cellindex : mrow.cells.keySet()) {
				MapInfo caption = mrow.cells.getCell(cellindex, defaultVersion).activeMapping;
				// Map columns beyond the grid row's width are ignored, as are captions already
				// registered as control columns.
				if ((caption != null && controlColumns.containsKey(caption.getName())) || cellindex >= row.getCells().size()) {
					continue;
				}
				
				if (row.getCell(cellindex).getTargetControl() == null){
				if (anchorRowCells == null) {
						anchorRowCells = new HashMap<String, Integer>();
				}
				anchorRowCells.put(caption.getName(), cellindex);
				}
			}
			if (anchorRowCells == null) {
				return;
			}

			for (WdLogicCell lcell : row.getCells()) {
				if (lcell == null) {
					continue;
				}
				WdCellControl wCtl = lcell.getPrimaryCell().getCellControl();
				if (wCtl != null) {
					anchorRowCells.remove(wCtl.getTag());
				}
			}
			for (Integer row1 : anchorRowCells.values()) {
				for (int r = rowIndex - 1; r >= 0; r--) {
					if (!n.containsRow(r)) {
						continue;
					}
					MapLogicRow r1 = n.getRow(r);
					if (!r1.cells.containsKey(row1)) {
						continue;
					}
					MapLogicCell mpcell = r1.cells.getCell(row1, defaultVersion);
					if (mpcell != null && mpcell.activeMapping != null && controlColumns.containsKey(mpcell.activeMapping.name)) {
						int q = 0;
						q = getLogicRows().indexOf(row);
						if (lostAnchorTags == null) {
							lostAnchorTags = new HashMap<Integer, String>();
						}
						String tcontrolTag = null;
						if (rCtl != null) {
							// Without a row control no tag string is built, so such rows are never
							// recorded.
							tcontrolTag = new StringBuilder().append(rCtl.getTag()).append("!").append(rCtl.getId()).toString();
						}
						if (tcontrolTag != null) {
							if (!lostAnchorTags.containsKey(q)) {
								lostAnchorTags.put(q, tcontrolTag);
							}
						}
					}
				}
			}

		} catch (Throwable ex) {
			// Exceptions are swallowed and logged only when running on Windows.
			if (SystemUtils.IS_OS_WINDOWS) {
				logger.error("check lost cell info", ex);
			}
		}
	}

	/**
	 * Scans map rows upward, starting at the row above or at this row when it is a title row for
	 * the control-column tags, for a caption registered at grid column j; the mapping at the same
	 * map column of the target row is returned. When a logic cell holds several mappings, one
	 * whose internal version equals the table mapping's version wins, else the active mapping.
	 * Example: versions 1 and 2 with table version 2 return the version-2 mapping.
	 */
	private MapInfo findCellMapping(WdLogicCell scellMap, MapLogicTable lTable, int rowIndex, int c, DocumentMapping mapping, boolean fromTable,
			MapInfo tableMapInfo) {
		if (!lTable.containsRow(rowIndex)) {
			return null;
		}
		BigDecimal defaultVersion = (tableMapInfo != null) ? tableMapInfo.getInternalVersion() : BigDecimal.ZERO;

		int j = -1;
		// c equal to -1 means the cell's own logic column index is used.
		j = (c != -1) ? c : scellMap.getLogicColumnIndex();
		if (j == -1) {
			return null;
		}
		MapLogicRow lRow = lTable.getRow(rowIndex);
		MapLogicCell mCell = null;
		int i = rowIndex - 1;
		MapLogicRow titleRow = lTable.getRow(rowIndex);
		if (titleRow != null && titleRow.isTitleRow(controlColumns.keySet())) {
			i = rowIndex;
		}
		for (int k = i; k >= 0; k--) {
			if (!lTable.containsRow(k)) {
				continue;
			}
			MapLogicRow mrow = lTable.getRow(k);
			for (Integer cellindex : mrow.cells.keySet()) {
				MapLogicCell logiccell = mrow.cells.getCell(cellindex, defaultVersion);
				MapInfo caption = (logiccell != null) ? logiccell.activeMapping : null;
				String mName = (caption != null) ? caption.getName() : null;
				if (mName == null) {
					continue;
				}
				if (controlColumns.containsKey(mName)) {
					if (controlColumns.get(mName).columns.contains(j) && lRow.cells.containsKey(cellindex)) {
						MapLogicCell logiccell1 = lRow.cells.getCell(cellindex, defaultVersion);
						if (logiccell1 != null) {
							if (logiccell1.size() == 1) {
								return logiccell1.activeMapping;
							} else {
								// 优先取与表格版本一致的映射
								for (MapInfo mInfo2 : logiccell1.getAllMapping()) {
									if (mInfo2.getInternalVersion().compareTo(defaultVersion) == 0) {
										return mInfo2;
									}
								}
								return logiccell1.activeMapping;
							}
						}
					}
					continue;
				}
				// A map cell with several mappings is matched when any of them is a control column
				// at j, not only its active one.
				if (logiccell.size() > 1) {
					for (MapInfo mInfo1 : logiccell.getAllMapping()) {
						String name = mInfo1.getName();
						if (controlColumns.containsKey(name) && controlColumns.get(name).columns.contains(j) && lRow.cells.containsKey(cellindex)) {
							MapLogicCell logiccell1 = lRow.cells.getCell(cellindex, defaultVersion);
							if (logiccell1 != null) {
								if (logiccell1.size() == 1) {
									return logiccell1.activeMapping;
								} else {
									for (MapInfo mInfo2 : logiccell1.getAllMapping()) {
										if (mInfo2.getInternalVersion().compareTo(defaultVersion) == 0) {
											return mInfo2;
										}
									}
									return logiccell1.activeMapping;
								}
							}
						}
					}
				}
			}
		}
		if (lRow != null) {
			// Row 0, column 0 takes map cell 0 directly.
			if (rowIndex == 0 && scellMap.getLogicColumnIndex() == 0) {
				mCell = lRow.getCell(0);
				return mCell != null ? mCell.activeMapping : null;
			} else {
				// lastCaption is the first item caption and never changes, so itemCount stays 1
				// only when every item cell in the row shares that caption.
				int itemCount = 0;
				MapLogicCell logiccell2 = null;
				MapItemType lastCaption = null;
				for (Map.Entry<Integer, MapLogicCell> sCell : lRow.cells.entrySet()) {
					logiccell2 = sCell.getValue();
					if (logiccell2 != null && (logiccell2.activeMapping instanceof MapItemType)) {
						MapItemType caption = (MapItemType) logiccell2.activeMapping;
						if (lastCaption == null) {
							lastCaption = caption;
							itemCount++;
						} else if (caption != lastCaption) {
							itemCount++;
						}
					}
				}
				if (itemCount == 1) {
					int spanCount = 0;
					WdLogicRow fRow = scellMap.getLogicRow();

					int l = fRow.getCells().size();
					for (int k1 = 0; k1 < l; k1++) {
						WdCell pc = null;
						IContentControl cc = fRow.get(k1).getPrimaryCell().getTargetControl();
						if (cc == null || !(mapping.getMapping(cc.getTag()) instanceof MapPlaceholder)) {
							continue;
						}
						spanCount = 0;
						// Counts primary cells after a placeholder-tagged cell, ignoring slots
						// that repeat the first one; 1 means everything after the placeholder
						// belongs to a single cell, which then gets the shared caption.
						for (int j1 = k1 + 1; j1 < l; j1++) {
							WdLogicCell cTmp = fRow.get(j1);
							if (cTmp == null) {
								continue;
							}
							if (pc == null) {
								pc = cTmp.getPrimaryCell();
								spanCount++;
							} else if (pc == cTmp.getPrimaryCell()) {
								continue;
							} else {
								spanCount++;
							}
						}
						if (spanCount == 1) {
							break;
						}
					}
					if (spanCount == 1) {
						return lastCaption;
					}
				}

			}
		}

		// Only during the split-table pass, and not inside the retry itself, controlColumns is
		// swapped for the previous table's and restored in finally even when the recursion throws.
		if (inSplitTableInit && !fromTable) {
			Map<String, ControlColumns> tmp = controlColumns;
			try {
				WdLogicTable previousTable = getPreviousTable();
				controlColumns = previousTable.controlColumns;
				MapInfo res = findCellMapping(scellMap, lTable, rowIndex, c, mapping, true, tableMapInfo);
				if (res != null) {
					return res;
				}
			} finally {
				controlColumns = tmp;
			}
		}
		return null;
	}

	/**
	 * Tag to grid columns, rebuilt by collectControlColumns and extended by registerControl;
	 * findCellMapping, findTableId and recordLostAnchors read it, and a later table reads it
	 * directly from this one.
	 */
	Map<String, WdLogicTable.ControlColumns> controlColumns = new HashMap<String, WdLogicTable.ControlColumns>();

	/**
	 * The column list keeps insertion order and can hold the same index more than once.
	 */
	private static class ControlColumns {
		List<Integer> columns = new ArrayList<Integer>();
	}

	/**
	 * Cached lazily by getPreviousTable from the source table's previous table, or set explicitly.
	 */
	private WdLogicTable previousLogicTable;

	private List<WdLogicColumn> logicColumns;

	/**
	 * The lookup repeats on each call until a previous table is found; after that the cached value
	 * is returned.
	 */
	public WdLogicTable getPreviousTable() {
		if (previousLogicTable == null) {
			if (getSourceTable() != null) {
				if (getSourceTable().getPreviousTable() != null) {
					previousLogicTable = getSourceTable().getPreviousTable().getLogicTable();
				}
			}
		}
		return previousLogicTable;
	}

	/**
	 * Setting a non-null value also links the source tables; null clears only this cache.
	 */
	public void setPreviousTable(WdLogicTable value) {
		previousLogicTable = value;
		if (value != null) {
			getSourceTable().setPreviousTable(value.getSourceTable());
		}
	}

	/**
	 * Out-of-range indexes give null. The column list is built once, sized by getColumnCount at
	 * the first call, and a position without a physical column is wrapped with a null WdColumn.
	 */
	public WdLogicColumn getColumn(int index) {
		int cols = this.getColumnCount();
		if (index <= -1 || index >= cols) {
			return null;
		}

		if (logicColumns == null) {
			logicColumns = new ArrayList<WdLogicColumn>();
			for (int i = 0; i < cols; i++) {
				WdColumn col = null;
				try {
					col = table.getColumn(i);
				} catch (IndexOutOfBoundsException ex) {
					// 没有对应的物理列
				}
				WdLogicColumn column = new WdLogicColumn(col);

				logicColumns.add(column);
			}
		}
		return logicColumns.get(index);
	}

	/**
	 * Scans rows in order and stops at the first row from the third on that raises the maximum,
	 * returning that row's count. Example: sizes 3, 3, 5, 7 return 5.
	 */
	public int getColumnCount() {
		if (getLogicRows() != null && getLogicRows().size() > 0) {
			int maxCell = 0;
			int k = 0;
			for (WdLogicRow row : getLogicRows()) {
				k++;
				if (row.getCells().size() <= maxCell) {
					continue;
				}
				maxCell = row.getCells().size();
				if (k > 2) {
					break;
				}
			}
			return maxCell;
		} else {
			return 0;
		}
	}

	/**
	 * The last row is simply detached. Otherwise every vertical merge starting at this row has its
	 * back cells swapped with the next row, in the grid and in the document, so the merge begins
	 * on the next row before this row is removed.
	 */
	public void removeRow(int rowIndex) {
		if (rowIndex == this.getLogicRows().size() - 1) {
			WdRow row = this.getRows().get(rowIndex);
			XdmElement target = row.getMoveTarget();
			if (target != null && target.getParent() != null) {
				target.getParent().removeChild(target);
			}
			this.removeRow1(rowIndex);
		} else {
			WdLogicRow currRow = this.getLogicRows().get(rowIndex);
			WdLogicRow nextRow = this.getLogicRows().get(rowIndex + 1);

			// 上移或下移行，合并单元格时的处理
			List<WdLogicCell> mcvs = new ArrayList<WdLogicCell>();
			for (int j = 0; j < currRow.getCells().size(); j++) {
				WdLogicCell currCell = currRow.getCell(j);
				if (currCell.isVMerge() && currCell.isTopCell(rowIndex, j)) {
					if (!mcvs.contains(currCell)) {
						mcvs.add(currCell);

						WdLogicCell nextCell = nextRow.getCell(j);
						WdCell currBackCell = currCell.GetBackCell(rowIndex, j, currRow);
						WdCell nextBackCell = nextCell.GetBackCell(rowIndex + 1, j, nextRow);

						// 逻辑网格移位
						currCell.setBackCell(rowIndex, j, nextBackCell);
						nextCell.setBackCell(rowIndex + 1, j, currBackCell);

						// 数据移位
						XdmElement currTarget = nextBackCell.getMoveTarget();
						XdmElement nextTarget = currBackCell.getMoveTarget();
						XdmElement parent = currTarget.getParent();
						// The next row's element is inserted after the current one and the current
						// one removed, which moves the merge's content down one row.
						parent.insertAfter(nextTarget, currTarget);
						parent.removeChild(currTarget);

						// 消除合并标志
						currCell.removeRowBackCell(rowIndex);
					}
				}
			}
			// 行移除
			this.removeRow1(rowIndex);
		}
	}

	/**
	 * Drops the row from both the physical and logic lists so their indexes stay aligned; document
	 * elements are handled by removeRow.
	 */
	private void removeRow1(int rowIndex) {
		this.table.getRows().remove(rowIndex);
		this.getLogicRows().remove(rowIndex);
	}

	/**
	 * Delegates to the source table, which receives the mapping.
	 */
	public void removeCol(int colIndex, DocumentMapping mapping) {
		this.getSourceTable().removeColumn(colIndex, 1, mapping);
	}

	/**
	 * The last column is removed from each row's elements, using the primary cell when the slot is
	 * the left cell of a merge, and its merge info is cleared; any other column has horizontal
	 * merges starting there swapped with the next column. Only logicColumns loses an entry, the
	 * grid rows keep their slots.
	 */
	@Deprecated
	public void removeCol(int colIndex) {

		// 最后一列
		if (colIndex == this.getColumnCount() - 1) {
			for (int j = 0; j < this.getRows().size(); j++) {
				WdLogicRow logicRow = this.getLogicRows().get(j);
				WdLogicCell logicCell = logicRow.getCells().get(colIndex);
				XdmElement target = logicCell.GetBackCell(j, colIndex, logicRow);
				if (logicCell.IsLeftCell(j, colIndex, logicRow)) {
					target = logicCell.getPrimaryCell().getMoveTarget();
				}

				if (target != null && target.getParent() != null) {
					target.getParent().removeChild(target);
				}

				// 消除合并信息
				logicCell.removeBackCell(j, colIndex);
			}
			// 删除表格列
			if (this.getColumn(colIndex) != null) {
				this.logicColumns.remove(colIndex);
			}
		} else {
			// 上移或下移列，合并单元格时的处理
			List<WdLogicCell> mcvs = new ArrayList<WdLogicCell>();
			for (int i = 0; i < this.getRows().size(); i++) {
				WdLogicRow logicRow = this.getLogicRows().get(i);
				WdLogicCell currCell = this.getCell(i, colIndex);
				if (currCell.isHMerge() && currCell.IsLeftCell(i, colIndex, this.getLogicRows().get(i))) {
					if (!mcvs.contains(currCell)) {
						mcvs.add(currCell);

						WdLogicCell nextCell = this.getCell(i, colIndex + 1);
						WdCell currBackCell = currCell.GetBackCell(i, colIndex, logicRow);
						WdCell nextBackCell = nextCell.GetBackCell(i, colIndex + 1, logicRow);

						// 逻辑网格移位
						currCell.setBackCell(i, colIndex, nextBackCell);
						nextCell.setBackCell(i, colIndex + 1, currBackCell);

						// 数据移位
						XdmElement currTarget = nextBackCell.getMoveTarget();
						XdmElement nextTarget = currBackCell.getMoveTarget();
						XdmElement parent = currTarget.getParent();
						parent.insertAfter(nextTarget, currTarget);
						parent.removeChild(currTarget);

						// 消除合并标志
						currCell.removeRowBackCell(colIndex);
					}
				}
			}
			// 删除表格列
			if (this.getColumn(colIndex) != null) {
				this.logicColumns.remove(colIndex);
			}
		}
	}

	/**
	 * A row index outside the grid returns null; column handling is left to WdLogicRow.get.
	 */
	public WdLogicCell getCell(int rowIndex, int colIndex) {
		if (rowIndex <= -1 || rowIndex >= this.getLogicRows().size()) {
			return null;
		}

		WdLogicRow row = this.getLogicRows().get(rowIndex);
		if (row != null) {
			return row.get(colIndex);
		}
		return null;
	}

	/**
	 * Returns null when the logic slot is empty, otherwise that cell's text.
	 */
	public String getCellText(int rowIndex, int colIndex) {
		WdLogicRow row = this.getLogicRows().get(rowIndex);
		if (row != null) {
			WdLogicCell cell = row.get(colIndex);
			return cell != null ? cell.getCellText() : null;
		}
		return null;
	}

	public WdLogicRow getRow(int rowIndex) {
		if (rowIndex <= -1 || rowIndex >= this.getLogicRows().size()) {
			return null;
		}
		return this.getLogicRows().get(rowIndex);
	}

	/**
	 * An empty string stands for a row index outside the grid.
	 */
	public String getListFormat(int rowIndex) {
		WdLogicRow row = getRow(rowIndex);
		
		if ( row != null) {
			return row.getListFormat();
		}
		return "";
	}

	/**
	 * Acts as a setter for recallLostAnchor; it must be called before initAxisLogicTable to change
	 * which fallbacks run.
	 */
	public void isRecallLostAnchor(boolean recall) {
		this.recallLostAnchor = recall;
	}

}
