/*
 * Wraps a table element of the Word document tree. It exposes the table's rows and cells, and a
 * lazily built logical grid (WdLogicTable) that resolves horizontal and vertical merges into row
 * and column positions. The row list, column list and logical grid are cached; reset drops all
 * three, and the methods here that edit the XML (removeColumn, normalizeVMerge, tryRecover,
 * removeRows, addRows) clear the caches themselves. Mapping-driven methods use a DocumentMapping
 * to resolve control tags into sections, items, row group types, scales and date formats, and they
 * write their findings back onto cells and controls. Bit flags, a dynamic-row index table and a
 * few plain fields hold per-table state that other processing reads later.
 */
package org.dalvibex.word.tagging;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.log4j.Logger;
import org.bouncycastle.util.Arrays;
import org.dalvibex.word.report.DataFixer;
import org.dalvibex.word.report.IGroupRow;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.report.TableProcessor;
import org.dalvibex.word.template.mapping.DefaultKeyAction;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ExtendDirection;
import org.dalvibex.word.template.mapping.GroupRowType;
import org.dalvibex.word.template.mapping.IExtendRegion;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ItemCellType;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapMultiple;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.SplitWidthType;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.CLRString;
import system.lang.Decimal;
import system.lang.GenericMutable;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

public final class WdTable extends WdElement implements TopVisualElement {
	private static final Logger logger = Logger.getLogger(WdTable.class);
	public static final WdTable[] EMPTY = new WdTable[0];
	private static final long serialVersionUID = 1L;

	/**
	 * Held only through getWithinSection and setWithinSection; nothing else in this class reads
	 * it.
	 */
	private WdSectPr withinSection;

	/**
	 * Gives the inner text only when the first child node is a row; any other first child, such as
	 * a table-properties element, gives an empty string.
	 */
	String getFirstLine() {
		XdmNode firstNode = this.getFirstChild();
		if (firstNode instanceof WdRow)
			return ((WdRow) firstNode).getInnerText();
		return "";
	}

	public WdTable(String prefix, String localName, String namespaceURI,
			XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * Built on the first getRows call from the "tr" children and kept until reset, removeRows or
	 * addRows set it to null; removeRowAt and removeRow also shrink it in place.
	 */
	private List<WdRow> _rows;

	public List<WdRow> getRows() {
		if (_rows == null)
			_rows = XdmHelper.GetTypedChildren(this, "tr");
		return _rows;
	}
	
	/**
	 * Returns null instead of throwing when rowIndex is negative or past the last row.
	 */
	public WdRow getRow(int rowIndex) {
		List<WdRow> rows = getRows();
		if (rowIndex > -1 && rowIndex < rows.size()) {
			return rows.get(rowIndex);
		}
		return null;
	}
	
	
	/**
	 * Both indices are range-checked against the physical rows and cells, so any out-of-range pair
	 * yields null rather than an exception.
	 */
	public WdCell getCell(int row, int col) {
		if (row > -1 && row < getRows().size()) {
			WdRow tr = getRows().get(row);
			if (tr != null && col > -1 && col < tr.getCells().size()) {
				return tr.getCellAt(col);
			}
		}
		return null;
	}

	/**
	 * Starts with one WdColumn per gridCol of the table grid; addTupleInfo and getColumn append
	 * further columns when asked for a higher index.
	 */
	private List<WdColumn> _columns;

	public List<WdColumn> getColumns() {
		if (_columns == null) {
			_columns = new ArrayList<WdColumn>();
			for (WdGridCol col: getTblGrid().getGridCols()) {
				WdColumn column = new WdColumn();
				_columns.add(column);
			}
		}
		return _columns;
	}

	private WdLogicTable _logicTable;

	public WdLogicTable getLogicTable() {
		return getLogicTable(false);
	}

	/**
	 * fillOtherInfo only matters on the first call after a reset, because later calls return the
	 * cached table whatever flag they pass; a new table is normalized once as it is created.
	 */
	public WdLogicTable getLogicTable(boolean fillOtherInfo) {
		if (_logicTable == null) {
			_logicTable = new WdLogicTable(this, fillOtherInfo);
			_logicTable.normalizeMatrix();
		}
		return _logicTable;
	}

	public List<WdLogicRow> getLogicRows() {
		return getLogicTable().getLogicRows();
	}


	/**
	 * Casts the tblGrid child to WdTblGrid; when the lookup finds no grid, the null passes through
	 * the cast.
	 */
	public WdTblGrid getTblGrid() {
		XdmElement grid = XdmHelper.element(this, "tblGrid");
		return (WdTblGrid) grid;
	}

	/**
	 * Reads the val attribute of tblPr/tblStyle and gives an empty string when the table has no
	 * style element.
	 */
	public String getTableStyle() {
		XdmElement element = XdmHelper
				.element(this, "tblPr", "tblStyle");
		if (element != null)
			return element.getAttributeValue(WordDocument.val);
		return "";
	}
	
	@Deprecated
	public void NormalizeMatrix() {
		try {
			WdLogicTable logicTable = getLogicTable();
			logicTable.normalizeMatrix();
		} catch (Exception e) {
			LoggingService.Error(e);
		}
	}

	/**
	 * The cached logic table was normalized when it was created, so this normalizes it again; any
	 * exception is logged and swallowed, so callers carry on with whatever state the matrix has.
	 */
	public void normalizeMatrix() {
		try {
			WdLogicTable logicTable = getLogicTable();
			logicTable.normalizeMatrix();
		} catch (Exception e) {
			LoggingService.Error(e);
		}
	}

	/**
	 * Finds the logical column of a physical cell by scanning the logic row that has the cell's
	 * row index for the logic cell that contains it. Example: if the first cell of a row spans two
	 * grid columns, the row's second physical cell (index 1) is found at logical index 2.
	 */
	public int logicColumnIndex(WdCell pCell) {
		normalizeMatrix();
		int rs = pCell.getRowIndex();
		WdLogicRow logicRow = getLogicRows().get(rs);
		int count = logicRow.getCells().size();
		for (int i = 0; i < count; i++) {
			WdLogicCell cell = logicRow.getCells().get(i);
			if (cell.Contains(pCell)) {
				return i;
			}
		}
		// Fallback when no logic cell of that row contains the cell: the physical index is
		// returned unchanged.
		return pCell.getColumnIndex();

	}

	/**
	 * Reads the _rows field directly and does not load it, so the result is false until getRows
	 * has built the cache; otherwise it is true only when the first cell of the first row has a
	 * nonzero width.
	 */
	public boolean getContainsCellWidthInfo() {
		if (_rows!=null &&_rows.size() > 0){
			if (_rows.get(0).getCells()!=null && _rows.get(0).getCells().size()>0){
				if(_rows.get(0).getCells().get(0).getWidth()==0){
					return false;
				}else{
					return true;
				}			
			}
			else
				return false;
		}else{
			return false;
		}
	}
	
	/**
	 * The column count is the widest logic row; logic rows of 3, 5 and 4 cells give 5.
	 */
	public int getColumnCount() {
		normalizeMatrix();
		int colCount = 0;
		for (WdLogicRow logicRow : getLogicRows()) {
			int cellCount = logicRow.getCells().size();
			if (cellCount > colCount) {
				colCount = cellCount;
			}
		}
		return colCount;
	}

	/**
	 * Pads the column list with empty columns up to colIndex before adding the tuple. Example:
	 * with 3 columns and colIndex 5, columns 3, 4 and 5 are appended and the tuple goes to column
	 * 5.
	 */
	public void addTupleInfo(int colIndex, Fact tuple) {
		if (colIndex >= getColumns().size()) {
			for (int i = getColumns().size(); i <= colIndex; i++) {
				_columns.add(new WdColumn());
			}
			getColumns().get(colIndex).AddTupleInfo(tuple);
		} else {
			getColumns().get(colIndex).AddTupleInfo(tuple);
		}
	}


	/**
	 * Pads the same way, so any non-negative index yields a column; only a negative index returns
	 * null.
	 */
	public WdColumn getColumn(int colIndex) {
		for (int i = getColumns().size(); i <= colIndex; i++) {
			if (_columns==null)
				_columns = new ArrayList<WdColumn>();
			_columns.add(new WdColumn());
		}
		if (colIndex > -1 && colIndex < getColumns().size()) {
			return getColumns().get(colIndex);
		}
		return null;
	}

	public void reset() {
		reset(false);
	}
	
	/**
	 * With keepColumn set, the column list and its tuple info survive; rows are reset one by one
	 * before the list is dropped, and the logic table is always rebuilt on the next access.
	 */
	public void reset(boolean keepColumn) {
		if(!keepColumn)
			_columns = null;
		_logicTable = null;
		if (_rows != null) {
			for (WdRow row : _rows) {
				row.reset();
			}
		}
		_rows = null;
	}

	/*
	 * Collects the columns that share the serial item (or virtual tuple) of the given column.
	 */
	private List<Integer> collectSplitColumns(int colIndex,
			DocumentMapping dmp, GenericMutable<SplitWidthType> splitType) {
		// The result always starts with colIndex. The first logic row whose cell at colIndex maps
		// to an item decides the rest, provided that item is a rightward serial concept split by
		// column, or belongs to an unfrozen rightward virtual tuple split by column. In that case
		// every other column of that row mapped to the same item instance is added in ascending
		// order. Example: the item occupies columns 1, 2 and 4 and colIndex is 2, giving [1, 2,
		// 4].
		List<Integer> cols = new ArrayList<Integer>();
		cols.add(colIndex);
		if (splitType == null)
			splitType = new GenericMutable<SplitWidthType>();
		// Table is the default reported when no row qualifies; when the caller passes null, a
		// local holder is used and the caller sees no split type.
		splitType.value = SplitWidthType.Table;
		for (WdLogicRow logicRow : getLogicRows()) {
			if (colIndex < logicRow.getCells().size()) {
				IMapInfo mapInfo = logicRow.GetCellMapping(colIndex, dmp);
				MapItemType item = null;
				if (mapInfo instanceof MapItemType) {
					item = (MapItemType) mapInfo;
				}
				if (item == null) {
					continue;
				}
				if (item.isSerialConcept()
						&& item.getSerialDirection() == ExtendDirection.Right
						&& item.getSplitType() == SplitWidthType.Column) {
					splitType.value = SplitWidthType.Column;
					// Inserting at position 0 while walking left keeps the list in ascending
					// column order.
					for (int i = colIndex - 1; i > -1; i--) {
						if (logicRow.getCellItem(i, dmp) == item) {
							cols.add(0, i);
						}
					}
					int count = logicRow.getCells().size();
					for (int i = colIndex + 1; i < count; i++) {
						if (logicRow.getCellItem(i, dmp) == item) {
							cols.add(i);
						}
					}
					return cols;
				} else if (!StringUtils.isEmpty(item.getParentConcept())) {
					VirtualTuple tuple = item.lookupVirtualTuple(item
							.getParentConcept());
					if (tuple != null
							&& tuple.getOrientation() == ExtendDirection.Right
							&& !tuple.isFreezed()
							&& tuple.getSplitType() == SplitWidthType.Column) {
						splitType.value = SplitWidthType.Column;
						for (int i = colIndex - 1; i > -1; i--) {
							if (logicRow.getCellItem(i, dmp) == item) {
								cols.add(0, i);
							}
						}
						int count = logicRow.getCells().size();
						for (int i = colIndex + 1; i < count; i++) {
							if (logicRow.getCellItem(i, dmp) == item) {
								cols.add(i);
							}
						}
						return cols;
					}
				}
			}
		}
		return cols;
	}

	List<Integer> getFixedWidthColumns(DocumentMapping docMapping) {
		// Stays null, not empty, when no cell maps to a fixed-width item; otherwise it holds
		// distinct logical column indices in the order first met while scanning row by row.
		List<Integer> cols = null;
		List<WdLogicRow> logicRows = getLogicRows();
		MapItemType item = null;
		int rowCount = logicRows.size();
		for (int row = 0; row < rowCount; row++) {
			WdLogicRow logicRow = logicRows.get(row);
			for (int j = 0; j < logicRow.getCells().size(); j++) {
				IWordControl control = logicRow.getCells().get(j)
						.getTargetControl();
				if (control != null) {
					IMapInfo mapInfo = docMapping.getMapping(control.getTag());
					if (mapInfo instanceof MapItemType) {
						item = (MapItemType) mapInfo;
					} else
						item = null;
					if (item != null && item.getFixedColumnWidth()) {
						if (cols == null) {
							cols = new ArrayList<Integer>();
						}
						if (!cols.contains(j)) {
							cols.add(j);
						}
					}
				}
			}
		}
		return cols;
	}

	/**
	 * Removes columns from the table, adjusting widths and spans of the remaining cells.
	 * 
	 * @param colIndex
	 *            first column to remove
	 * @param count
	 *            number of columns to remove
	 * @param docMapping
	 * @return
	 */
	public final boolean removeColumn(int colIndex, int count,
			DocumentMapping docMapping) {

		// The logic rows must reflect merges before widths and back cells are looked up by logical
		// column.
		normalizeMatrix();

		TableLayoutType tableType = getLayoutType();

		SplitWidthType widthType = SplitWidthType.None;
		WdWidth width = new WdWidth(this);

		if (widthType == SplitWidthType.Column) {
			GenericMutable<SplitWidthType> splitType = new GenericMutable<SplitWidthType>();
			List<Integer> cols = collectSplitColumns(colIndex, docMapping,
					splitType);
			widthType = splitType.value==null?SplitWidthType.None:splitType.value;
			width.RemoveColumnWithSimilar(colIndex, count, cols);
		} else {
			// The width bookkeeping is prepared before any cell is touched, so WidthAt and
			// MinusWidthAtIndex below read the widths from before the removal; the fixed-width
			// list may be null.
			width.RemoveColumn(colIndex, count, getFixedWidthColumns(docMapping));
		}


		// Columns are removed from the highest index down, so RemoveCellAt on one column does not
		// shift the indices of columns still to be removed. Example: colIndex 2 and count 3 remove
		// columns 4, 3, then 2.
		for (int colInt = count - 1; colInt > -1; colInt--) {
			int curCol = colIndex + colInt;
			for (int row = 0; row < getLogicRows().size(); row++) {
				WdLogicRow logicRow = getLogicRows().get(row);
				List<WdLogicCell> cells = logicRow.getCells();
				if (curCol < cells.size()) {
					WdLogicCell logicCell = cells.get(curCol);
					// GetBackCell gives the physical cell that occupies this logical position,
					// which may be a cell spanning several grid columns.
					WdCell cell = logicCell.GetBackCell(row, curCol, logicRow);

					int tmpWidth = width.WidthAt(curCol);

					// A spanning cell loses one grid column and that column's width. Example: span
					// 3 and width 3000 with a removed width of 1000 become span 2 and width 2000.
					// A cell with a span of one or less is deleted from the XML.
					int cellSpanCount = cell.getGridSpanCount();
					if (cellSpanCount > 1) {
						cell.setGridSpanCount((cellSpanCount - 1));
						cell.setWidth(cell.getWidth() - tmpWidth);
						logicCell.RemoveBackCell(row, curCol, cell);
					} else if (cellSpanCount == 1) {
						cell.delete();
						logicCell.RemoveBackCell(row, curCol, cell);
					} else {
						cell.delete();
						logicCell.RemoveBackCell(row, curCol, cell);
					}

					// shrink the other cells of the row by their share of the removed width
					List<WdLogicCell> rowCells = logicRow.getCells();
					for (int colindex = 0; colindex < rowCells.size(); colindex++) {
						if (colindex != curCol) {
							WdCell jcell = rowCells.get(colindex).GetBackCell(
									row, colindex, logicRow);
							if (jcell != null) {
								// Each remaining cell of the row is narrowed by the amount WdWidth
								// assigns to its column.
								int w = width.MinusWidthAtIndex(colindex);
								jcell.setWidth(jcell.getWidth() - w);
							}
						}
					}
					// Drops the logical position from this row so the later, lower column indices
					// stay aligned with the row's cells.
					logicRow.RemoveCellAt(curCol);
				}
			}
		}
		// delete rows that only consist of vertically merged continuation cells
		for (int iRow = 0; iRow < getLogicRows().size(); iRow++) {
			WdLogicRow row1 = getLogicRows().get(iRow);
			// A row is deleted only when all its physical cells lie in one row element and all are
			// vertical-merge continuations; a restart cell or a cell from another row element
			// keeps it.
			boolean bRemoved = true;
			WdRow tr = null;
			for (WdLogicCell logicCell : row1.getCells()) {
				for (WdCell cell1 : logicCell.GetCells(iRow, row1)) {
					WdRow tr1 = cell1.getRow();
					if (tr == null) {
						tr = tr1;
					} else if (tr != tr1 && tr1 != null) {
						bRemoved = false;
					}
					if (cell1.getVerticalMergeType() != VerticalMergeType.Merge) {
						bRemoved = false;
						break;
					}
				}
				if (!bRemoved) {
					break;
				}
			}
			// tr stays null for a logic row without cells, which keeps such a row from being
			// deleted.
			if (bRemoved && tr != null) {
				tr.delete();
			}
		}
		// The XML has changed, so rows, columns and the logic table are all rebuilt on next use.
		reset();

		return true;
	}

	/**
	 * Fixed needs both a fixed tblLayout and a tblW of type auto; otherwise a zero width on the
	 * first cell of the first row means Content, and any other case gives Window. The row checks
	 * read the _rows cache directly, so they rely on getRows having been called earlier.
	 */
	public TableLayoutType getLayoutType() {
		XdmElement tblPr = XdmHelper.element(this, "tblPr");
		boolean fixed = false;
		boolean auto = false;
		String type = null;

		if (tblPr != null) {
			XdmElement tblLayout = XdmHelper.element(tblPr, "tblLayout");
			if (tblLayout != null && "fixed".equals(tblLayout.getAttributeValue(WordDocument.type))) {
				fixed = true;
			}
			XdmElement tblW = XdmHelper.element(tblPr, "tblW");
			if (tblW != null) {
				type = tblW.getAttributeValue(WordDocument.type);
				if ("auto".equals(type)) {
					auto = true;
				}

			}
			if (fixed && auto) {
				return TableLayoutType.Fixed;
			}
		}

		if (_rows.size() > 0) {
			if (_rows.get(0).getCells().size() > 0) {
				if (_rows.get(0).getCells().get(0).getWidth() == 0) {
					return TableLayoutType.Content;
				} else if ("pct".equals(type)) {
					return TableLayoutType.Window;
				}
			}
		}

		return TableLayoutType.Window;
	}

	private Object tag;

	public Object getTag() {
		return tag;
	}

	public void setTag(Object value) {
		tag = value;
	}

	/**
	 * Walks every ancestor and returns the mapping of the nearest enclosing content control that
	 * maps to a MapSection; controls mapped to anything else are passed over and the walk goes on.
	 */
	public MapSection getOwnerSection(DocumentMapping mapping) {
		XdmElement parent = this.getParent();
		while (parent != null) {
			if (parent instanceof WdContentControl) {
				WdContentControl ctl = (WdContentControl) parent;
				if (ctl != null) {
					IMapInfo mi = mapping.getMapping(ctl);
					if (mi instanceof MapSection) {
						return (MapSection) mi;
					}
				}
			}
			parent = parent.getParent();
		}
		return null;
	}
	
	/**
	 * Determines the section of the table from the controls of its first row, falling back to the enclosing control.
	 * 
	 * @param mapping
	 * @return
	 */
	public MapSection getTrueSection(DocumentMapping mapping) {
		// Each control in the first row votes for its mapping's true section. A run of votes for
		// one section is counted in sectionCnt, and the map stores counts when the section
		// changes. Example: sections A, A, B give the map {A:2} while B counts 1; at the end {A:2,
		// B:1} is searched and A wins. When nothing in the first row resolves, the nearest
		// enclosing content control decides.
		if (getRows().size() > 0) {
			if (mapping == null) {
				WordDocument doc = getOwnerDocument();
				if (doc == null || doc.getMapping() == null)
					return null;
				mapping = doc.getMapping();
			}

			MapSection section = null;
			int sectionCnt = 0;
			Map<MapSection, Integer> map = null;

			// Only the first physical row is inspected; controls in later rows do not vote.
			WdRow row = getRow(0);
			int cellCnt = (row != null) ? row.getCells().size() : 0;
			for (int j = 0; j < cellCnt; j++) {
				WdCell cell = row.getCell(j);
				if (cell != null) {
					IWordControl control = cell.getTargetControl();
					if (control != null) {
						MapInfo mi = null;
						IMapInfo tmpMapInfo = mapping.getMapping(control.getTag());
						if (tmpMapInfo instanceof MapInfo) {
							mi = (MapInfo) tmpMapInfo;
						}

						MapSection tmpSec = mi != null ? mi.getTrueSection() : null;
						if (tmpSec == null) {
							continue;
						}
						// Switching back to a section seen before resumes its stored count, so the
						// votes are totals per section and not just the last run.
						if (section == null) {
							section = tmpSec;
							sectionCnt = 1;
						} else if (section == tmpSec) {
							section = tmpSec;
							sectionCnt++;
						} else {
							// controls of several sections: count them per section
							if (map == null) {
								map = new HashMap<MapSection, Integer>();
							}
							map.put(section, sectionCnt);

							Integer cntObj = map.get(tmpSec);
							section = tmpSec;
							sectionCnt = cntObj != null ? (cntObj + 1) : 1;
						}
					}
				}
			}
			// With one section only, it is returned directly; with several, a warning is logged
			// and the highest count wins, and a tie goes to whichever entry the HashMap iterates
			// first.
			if (section != null) {
				if (map == null) {
					return section;
				}

				logger.warn("table controls may dragged, find more section: @"
						+ section.getCaption() + " " + getRow(0));
				map.put(section, sectionCnt);
				int maxCount = 0;
				MapSection trueSec = null;
				for (Map.Entry<MapSection, Integer> entry : map.entrySet()) {
					if (entry.getValue() > maxCount) {
						maxCount = entry.getValue();
						trueSec = entry.getKey();
					}
				}
				return trueSec;
			}
		}

		// Only the nearest enclosing content control is consulted. Its mapping is climbed through
		// parents until a MapInfo is found, and if none is, the result is null without looking at
		// outer controls.
		if (mapping != null) {
			XdmElement parent = getParent();
			while (parent != null) {
				if (parent instanceof WdContentControl) {
					WdContentControl cc = (WdContentControl) parent;
					IMapInfo mi = mapping.getMapping(cc.getSourceTag());
					while (mi != null) {
						if (mi instanceof MapInfo) {
							return ((MapInfo) mi).getTrueSection();
						} else
							mi = mi.getParent();
					}
					return null;
				}
				parent = parent.getParent();
			}
		}

		return null;
	}

	/**
	 * Looks up by source tag and returns the control itself rather than its mapping; a null
	 * mapping gives null at once.
	 */
	public WdContentControl getSectionControl(DocumentMapping mapping) {
		if (mapping == null)
			return null;
		XdmElement parent = this.getParent();
		while (parent != null) {
			if (parent instanceof WdContentControl) {
				WdContentControl cc = (WdContentControl) parent;
				IMapInfo mi = mapping.getMapping(cc.getSourceTag());
				if (mi instanceof MapSection)
					return cc;
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Returns the outermost content control enclosing this table below the body.
	 * 
	 * @return
	 */
	public WdContentControl getTopControl() {
		// Every content control met on the way up replaces the previous one, so the outermost
		// control below the body wins; the walk stops at the body element or at a non-element
		// parent, and the result is null when no control encloses the table.
		XdmElement parent = this.getParent();
		WdContentControl lastContol=null;
		while (parent != null && parent.getNodeType()==XdmNodeType.Element) {
			if (parent instanceof WdContentControl) {
				lastContol = (WdContentControl)parent;
			}else if (parent.getLocalName().equals("body")){
				break;
			}
			parent = parent.getParent();
		}
		return lastContol;
	}

	/**
	 * Returns the key code of the first cell control having the given key action.
	 * 
	 * @param mapping
	 * @param type
	 * @return
	 */
	public String getKeyCode(KeyActionType type,
			DocumentMapping mapping) {
		// Cells are visited row by row. For each control the primary key action is checked before
		// its other actions, so the first matching cell in document order supplies the code, and
		// null means no control carries that action type.
		for (WdRow tr : getRows()) {
			for (WdCell cell : tr.getCells()) {
				IWordControl cc = cell.getTargetControl();
				if (cc == null)
					continue;
				IMapInfo mapInfo = mapping.getMapping(cc.getTag());
				if (mapInfo == null || !(mapInfo instanceof MapInfo))
					continue;
				MapInfo info = (MapInfo) mapInfo;
				if (info.getKeyAction() == type){
					return info.getKeyCode();
				}
				DefaultKeyAction[] otherActions = info.getOtherActions();
				if (otherActions != null && otherActions.length>0) {
					for (DefaultKeyAction action : otherActions) {
						if (action != null && type == action.getKeyAction())
							return action.getKeyCode();
					}
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * @return true if any cell contains a content control
	 */
	public boolean containsControl() {
		for (WdRow tr : getRows()) {
			for (WdCell cell : tr.getCells()) {
				if (cell.getContentControl() != null)
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the fonts of the table style.
	 * 
	 * @param hint
	 * @return
	 */
	public String getFont(QName hint) {
		// Returns null whenever the style id, styles document, styles root or style is missing, or
		// the style yields no font for the hint at index 0.
		XdmElement tblStyle = XdmHelper.element(this, WordDocument.tblPr, WordDocument.tblStyle);
		if (tblStyle != null) {
			String styleId = tblStyle.getAttributeValue(WordDocument.val);
			if (!StringUtils.isEmpty(styleId)) {
				WordDocument doc = getOwnerDocument();
				if (doc == null || doc.getStylesDocument() == null)
					return null;
				XdmElement root = doc.getStylesDocument().getDocumentElement();
				if (root == null || !(root instanceof WdStyles)) {
					return null;
				}
				WdStyle node = ((WdStyles)root).getStyle(styleId);
				if (node == null)
					return null;
				String val = node.getFonts(hint, 0);
				if (!StringUtils.isEmpty(val))
					return val;
			}
		}
		return null;
	}

	/*
	 * Returns the next paragraph sibling, skipping bookmark markers.
	 */
	public WdParagraph getNextSiblingParagraph() {
		// Non-element nodes and bookmark start and end markers are skipped; any other element
		// directly after the table ends the search with null.
		if (this.getParent() == null)
			return null;
		for (XdmNode nd = this.getNextSibling(); nd != null; nd = nd.getNextSibling()) {
			if (!nd.isElement())
				continue;
			if (nd instanceof WdParagraph)
				return (WdParagraph) nd;
			if (nd.getLocalName().equals("bookmarkStart")
					|| nd.getLocalName().equals("bookmarkEnd")) {
				continue;
			}
			return null;
		}
		return null;
	}

	public WdParagraph getPreviousSiblingParagraph() {
		if (this.getParent() == null)
			return null;
		for (XdmNode nd = this.getPreviousSibling(); nd != null; nd = nd.getPreviousSibling()) {
			if (!nd.isElement())
				continue;
			if (nd instanceof WdParagraph)
				return (WdParagraph) nd;
			if (nd.getLocalName().equals("bookmarkStart")
					|| nd.getLocalName().equals("bookmarkEnd")) {
				continue;
			}
			return null;
		}
		return null;
	}

	/**
	 * Works on a fresh WdLogicTable initialised with axis information rather than the cached one.
	 * In each column, a primary cell qualifies when its control maps to an item with a LookupValue
	 * action, it has no vMerge element and no bottom border. Following rows with a control of the
	 * same item tag are then merged into it. Example: values "A", "", "A", "B" in rows 0 to 3
	 * merge rows 0 to 2 and stop at row 3.
	 */
	public void normalizeVMerge(DocumentMapping mapping) {
		try {
			WdLogicTable logicTable = new WdLogicTable(this);
			logicTable.normalizeMatrix();
			logicTable.initAxisLogicTable(mapping);
			// The column bound comes from getColumnCount, which uses the cached logic table, while
			// the rows come from the fresh table built above.
			for (int col = 0; col < getColumnCount(); col++) {
				int rowCount = logicTable.getLogicRows().size();
				for (int row = 0; row < rowCount; row++) {
					WdLogicRow irow = logicTable.getLogicRows().get(row);
					if (col >= irow.getCells().size())
						continue;

					if (row >= logicTable.getLogicRows().size())
						continue;

					WdLogicCell logicCell = irow.getCell(col);
					if (!logicCell.IsPrimaryCell(row, col))
						continue;
					WdCell pCell = logicCell.getPrimaryCell();
					IWordControl control = logicCell.getTargetControl();
					if (control == null)
						continue;

					MapItemType item = mapping.getItem(control.getTag());
					if (item == null)
						continue;

					if (!item.containsKeyAction(KeyActionType.LookupValue))
						continue;
					
					// Cells that already carry a vertical merge element are left as they are, so
					// merges in the document are not extended.
					if (XdmHelper.element(pCell, WdCell.vMergeNames) != null)
						continue;

					if (pCell.hasBottomBorder())
						continue;

					// merge the following cells of the same lookup item into this cell
					int mergeCount = 0;
					// The trimmed text of the starting control is compared with each candidate
					// below; an empty starting value is filled from the first non-empty one that
					// follows.
					String value = pCell.getTargetControl().getInnerText()
							.trim();

					// The run stops at the first row that is too short, whose cell is not the
					// primary cell at that position, whose control has another tag, that has a top
					// border, or whose non-empty text differs.
					for (int j = row + 1; j < rowCount; j++) {
						WdLogicRow j2 = logicTable.getLogicRows().get(j);
						if (col >= j2.getCells().size())
							break;

						WdLogicCell logicCell1 = j2.getCell(col);
						if (!logicCell1.IsPrimaryCell(j, col))
							break;

						WdCell j1 = logicCell1.getPrimaryCell();
						IWordControl control1 = j1.getTargetControl();
						if (control1 != null
								&& item.getName().equals(control1.getTag())) {
							if (j1.hasTopBorder())
								break;
							String otherVal = control1.getInnerText().trim();
							if (!StringUtils.isEmpty(value)
									&& !StringUtils.isEmpty(otherVal)
									&& !value.equals(otherVal))
								break;
							if (StringUtils.isEmpty(value)
									&& !StringUtils.isEmpty(otherVal)) {
								pCell.getTargetControl().setText(otherVal);
								value = otherVal;
							}

							if (mergeCount == 0) {
								// drop the borders of the first cell and start the merge there
								XdmElement tcPr = pCell.element(WordDocument.tcPr);
								if (tcPr == null) {
									// A missing cell-properties element is created in the
									// WordprocessingML namespace and prepended, because tcPr must
									// be the first child of a table cell.
									tcPr = pCell
											.getOwnerDocument()
											.createElement(
													"w",
													"tcPr",
													"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
									pCell.prependChild(tcPr);
								}
								XdmElement tcBorder = XdmHelper.element(tcPr,
										"tcBorders");
								if (tcBorder != null) {
									tcPr.removeChild(tcBorder);
								}
								pCell.setVerticalMergeType(VerticalMergeType.Restart);
								mergeCount++;
							}
							j1.setVerticalMergeType(VerticalMergeType.Merge);
							// Moving row forward makes the outer loop resume after the last merged
							// row, so continuation cells are not tested as new starting cells.
							row = j;
						} else {
							break;
						}
					}
				}
			}

			// The cell XML was changed, so the cached row and logic data must be rebuilt; any
			// failure in this method is logged and not rethrown.
			reset();
		} catch (Throwable e) {
			logger.error("normalizeVMerge ", e);
		}
	}

	public boolean isNegated() {
		return "true".equals(getAttributeValue("negated"));
	}

	public boolean checkNegatedRequired() {
		return "TODO".equals(getAttributeValue("negated"));
	}

	/**
	 * false removes the attribute instead of writing "false", so isNegated and
	 * checkNegatedRequired both report false afterwards.
	 */
	public void setNegated(Boolean negatedVal) {
		if (negatedVal != null) {
			if (negatedVal) {
				setAttribute("negated", "true");
			} else {
				removeAttributeNode("negated");
			}
		} else {
			setAttribute("negated", "TODO");
		}
	}

	public void removeInvalidBookmarks() {
	}

	/**
	 * The first pass types each row from its mapping. A row control whose group key matches
	 * decides the row outright. Otherwise the first cell control with a matching key and a type
	 * other than None, NormalItemRow or NormalTitleRow decides it. A row that still has no type
	 * but holds any MapItemType control becomes NormalItemRow. The second pass then fills the
	 * untyped rows around start and end rows.
	 */
	public GroupRowType[] getRowTypes(String rowGroupKey, DocumentMapping mapping) {
		GroupRowType[] rs = new GroupRowType[getRows().size()];
		java.util.Arrays.fill(rs, GroupRowType.None);
		int len = getRows().size();
		for (int i = 0; i < len; i++) {
			WdRow row = getRows().get(i);

			WdContentControl rowCC = row.getRowControl();

			if (rowCC != null) {
				IMapInfo mapInfo = mapping.getMapping(rowCC.getSourceTag());
				IGroupRow groupRow = null;
				if (mapInfo instanceof IGroupRow) {
					groupRow = (IGroupRow) mapInfo;
				}
				if (groupRow != null && StringUtils.equals(groupRow.getRowGroupKey(), rowGroupKey)) {
					rs[i] = groupRow.getGroupRowType();
					continue;
				}
			}

			// hasMapItem counts item controls of any group key, so a row of items from another
			// group is still marked NormalItemRow.
			boolean hasMapItem = false;
			int tdLen = row.getCells().size();
			for (int j = 0; j < tdLen; j++) {
				WdCell cell = row.getCell(j);
				IWordControl control = cell.getTargetControl();
				if (control == null)
					continue;
				IMapInfo mapInfo = mapping.getMapping(control.getTag());
				IGroupRow groupRow = null;
				if (mapInfo instanceof IGroupRow) {
					groupRow = (IGroupRow) mapInfo;
				}
				if (groupRow != null && (groupRow instanceof MapItemType))
					hasMapItem = true;
				if (groupRow != null
						&& StringUtils.equals(groupRow.getRowGroupKey(),
								rowGroupKey)) {
					GroupRowType aa = groupRow.getGroupRowType();
					if (aa != GroupRowType.None
							&& aa != GroupRowType.NormalItemRow
							&& aa != GroupRowType.NormalTitleRow) {
						rs[i] = groupRow.getGroupRowType();
						break;
					}
				}
			}
			if (hasMapItem) {
				if (rs[i] == GroupRowType.None)
					rs[i] = GroupRowType.NormalItemRow;
			}
		}

		// inDetail is set by a start row and cleared when an end row finds a NormalItemRow above
		// it. Example: [Start, None, None, End] leaves rows 1 and 2 as DetailRowMore.
		boolean inDetail = false;
		for (int i = 0; i < rs.length; i++) {
			boolean isEndRow = TableProcessor.isEndRow(rs[i]);
			boolean isStartRow = TableProcessor.isStartRow(rs[i]);
			if (isEndRow) {
				for (int j = i - 1; j > -1; j--) {
					if (rs[j] == GroupRowType.None) {
						if (inDetail)
							rs[j] = GroupRowType.DetailRowMore;
					} else {
						if (rs[j] == GroupRowType.NormalItemRow) {
							inDetail = false;
						}
						break;
					}
				}
			} else if (isStartRow) {
				// The nearest typed row above a start row is inspected. When it is a start row
				// that is not also an end row, with only untyped rows in between, those rows
				// become StartRowMore; a NormalItemRow in that place prevents this.
				int startGroupCount = 0;
				int startRowCount = 0;
				int otherItemCount = 0;
				for (int j = i - 1; j > -1; j--) {
					if (rs[j] == GroupRowType.None) {
						startRowCount++;
						continue;
					}
					if (rs[j] == GroupRowType.NormalItemRow) {
						otherItemCount++;
						break;
					}
					boolean isEndTmp = TableProcessor.isEndRow(rs[j]);
					boolean isStartTmp = TableProcessor.isStartRow(rs[j]);
					if (!isEndTmp && isStartTmp) {
						startGroupCount++;
					}
					break;
				}
				// empty rows between two start rows belong to the start row
				if (startGroupCount > 0
						&& startRowCount > 0
						&& otherItemCount == 0) {
					for (int k = i - 1; k > -1; k--) {
						if (rs[k] == GroupRowType.None) {
							rs[k] = GroupRowType.StartRowMore;
						} else
							break;
					}
				}
				if (isStartRow) {
					inDetail = true;
				}
			}
		}
		return rs;
	}

	/**
	 * Removes the row's move target, which is the row or the element wrapping it, from the XML and
	 * from the cached row list; the logic table is not reset here.
	 */
	private void removeRowAt(int index) {
		if (index > -1 && index < getRows().size()) {
			WdRow row = getRows().get(index);
			XdmElement element = row.getMoveTarget();
			if (element.getParent() != null) {
				element.getParent().removeChild(element);
			}
			getRows().remove(row);
		}
	}

	/**
	 * The last row, or a row whose next row has no continuation cells, is removed directly.
	 * Otherwise the logic rows of this row and the next decide whether the merged regions that
	 * start here must be handed on to the next row before the row is deleted.
	 */
	public void removeRow(int index) {
		if (index < 0 || index >= getRows().size())
			return;

		if (index == getRows().size() - 1) {
			removeRowAt(index);
			return;
		}

		WdRow nextRow = getRows().get(index+1);
		boolean hasVMerge = false;
		int cellCnt = nextRow.getCells().size();
		for (int i = 0; i < cellCnt; i++) {
			WdCell cell = nextRow.getCell(i);
			if (cell == null)
				continue;
			
			if (cell.getVerticalMergeType() == VerticalMergeType.Merge){
				hasVMerge = true;
				break;
			}	
		}
		if (!hasVMerge) {
			removeRowAt(index);
			return;
		}

		// canMerge turns false when both rows are merged at a column but belong to different
		// merged regions; allTopCell stays true only when every cell of this row starts its
		// region.
		boolean canMerge = true;
		hasVMerge = false;
		int checkRow1 = index;
		int checkRow2 = index+1;
		boolean allTopCell=true;
		WdLogicTable logicTable = getLogicTable();
		WdLogicRow lRow1 = logicTable.getLogicRows().get(checkRow1);
		WdLogicRow lRow2 = logicTable.getLogicRows().get(checkRow2);
		for (int i = 0; i < lRow1.getCells().size(); i++) {
			WdLogicCell logivalCell1 = lRow1.get(i);
			WdLogicCell logicCell2 = lRow2.get(i);
			if (logicCell2 != null && logivalCell1 != null
					&& logivalCell1.isVMerge() && logicCell2.isVMerge()) 
			{
				hasVMerge = true;
				if ((logivalCell1.getPrimaryCell() != logicCell2.getPrimaryCell() ))
				{
					canMerge = false;
					break;
				}
			}
			// A cell that is not the top of its merge shows that a region continues through this
			// row from above, so removing the row leaves that region with its restart cell.
			if (logivalCell1 !=null && !logivalCell1.isTopCell(checkRow1, i)){
				allTopCell=false;
			}
		}

		// Direct removal is enough when the two rows share their merged regions and this row does
		// not start all of them.
		if (hasVMerge && canMerge && !allTopCell) {
			removeRowAt(index);
			return;
		}

		// restartRow becomes the topmost row, between this row and the next, that holds the
		// primary cell of a region the next row continues; with none found, plain removal follows.
		WdLogicRow restartRow = null;
		// find the topmost row where a merge continued in the next row starts
		for (int i = 0; i < lRow2.getCells().size(); i++) {
			WdLogicCell logicCell = lRow2.getCell(i);
			if (!logicCell.isVMerge())
				continue;
			if (!logicCell.IsLeftCell(checkRow2, i, lRow2))
				continue;

			WdCell bCell = logicCell.getPrimaryCell();
			for (int j = checkRow2 - 1; j >= checkRow1; j--) {
				WdLogicCell lCellj = logicTable.getLogicRows().get(j).getCell(i);
				if (lCellj == null || lCellj.getPrimaryCell() != bCell)
					continue;
				WdLogicRow sameTopLCellRow = logicTable.getLogicRows().get(j);
				if (restartRow == null)
					restartRow = sameTopLCellRow;
				else if (sameTopLCellRow.getRowIndex() < restartRow
						.getRowIndex()) {
					restartRow = sameTopLCellRow;
				}
			}
		}
		if (restartRow == null) {
			removeRowAt(index);
			return;
		}
		
		// When the restart row is wrapped in a row control and the next row is not, the control is
		// handed on: its row is first taken out in front of the control, the control is placed
		// before the next row, and the next row is moved inside it.
		WdRow row2 = getRows().get(lRow2.getRowIndex());
		if (restartRow.getRowControl() != null
				&& row2.getRowControl() == null) {
			// move the row control from the removed row to the next row
			WdContentControl contentControl = restartRow.getRowControl();
			WdRow tr = getRows().get(restartRow.getRowIndex());
			contentControl.getParent().insertBefore(tr, contentControl);

			row2 = getRows().get(checkRow2);
			row2.getParent().insertBefore(contentControl, row2);

			contentControl.getContent().appendChild(row2);
		}
		// replace the continuation cells of the next row by the primary cells of the removed row
		for (int i = 0; i < lRow2.getCells().size(); i++) {
			WdLogicCell logicCell = lRow2.getCells().get(i);
			if (!logicCell.isVMerge())
				continue;
			if (!logicCell.IsLeftCell(checkRow2, i, lRow2))
				continue;

			// For each continued region, the primary cell in the removed row takes the place of
			// the continuation cell in the next row, so the merged region keeps its restart cell.
			WdCell cell21 = logicCell.getPrimaryCell();
			for (int j = checkRow2 - 1; j >= checkRow1; j--) {
				WdLogicRow lRow = logicTable.getLogicRows().get(j);
				WdLogicRow lRowj = logicTable.getLogicRows().get(j);
				WdLogicCell lCellj = lRowj.get(i);
				WdCell cellj = lCellj!=null?lCellj.GetBackCell(j, i, lRow):null;
				if (cellj==null)
					continue;
				
				if (lCellj == null || lCellj.getPrimaryCell() != cell21)
					continue;
				if (cellj != cell21)
					continue;
				
				WdCell cell22 = logicCell.GetBackCell(checkRow2, i, lRow2);

				// Inserting cell21 after cell22 and then removing cell22 puts the primary cell at
				// cell22's exact position within the next row.
				XdmElement moveTarget21 = cell21.getMoveTarget();
				XdmElement moveTarget22 = cell22.getMoveTarget();

				XdmElement row = moveTarget22.getParent();
				row.insertAfter(moveTarget21, moveTarget22);
				row.removeChild(moveTarget22);
				
				cell22.setVerticalMergeType(cell21.getVerticalMergeType());
				break;
			}
		}

		// Runs once, for j = 0, and deletes the row at index, which has now given up its moved
		// cells, from both the XML and the row cache.
		for (int j = 0; j >-1; j--) {
			WdRow tr = getRows().get(index+j);
			XdmElement moveTarget = tr.getMoveTarget();
			moveTarget.getParent().removeChild(moveTarget);
			getRows().remove(tr);
		}

	}

	@Override
	public boolean isParagraph() {
		return false;
	}

	@Override
	public String getInnerText2() {
		return getInnerText();
	}

	@Override
	public boolean isWithControl() {
		// A parent control answers at once. Otherwise only the first five rows are scanned for a
		// cell control, because rowCnt reaches 4 after the fifth row.
		if (getParentControl()!=null)
			return true;
		
		int rowCnt = -1;
		for (WdRow tr : getRows()) {
			for (WdCell cell : tr.getCells()) {
				if (cell.getContentControl() != null)
					return true;
			}
			rowCnt++;
			if (rowCnt > 3) {
				return false;
			}
		}	
		return false;
	}

	/**
	 * Returns null for an out-of-range row; column range handling is left to the logic row's get.
	 */
	public WdLogicCell getLogicCell (int row, int col){
		if (getLogicRows().size()>row && row>-1){
			WdLogicRow logicrow = getLogicRows().get(row);
			return logicrow!=null?logicrow.get(col):null;
		}
		return null;
	}
	
	/**
	 * Returns the first logic cell, scanning row by row, whose target control tag equals tag; a
	 * null tag matches only controls without a tag.
	 */
	public WdLogicCell getLogicCell(String tag)
	{
		for (WdLogicRow logicRow : getLogicRows())
		{
			for (WdLogicCell tc : logicRow.getCells())
			{
				IWordControl sdt = tc.getTargetControl();
				if (sdt != null && StringUtils.equals(tag, sdt.getTag()))
				{
					return tc;
				}
			}
		}
		return null;
	}	
	
	private String _title;

	/**
	 * Only a non-empty title is cached, so an empty or null result is searched again on every
	 * call.
	 */
	public String getTitle()
	{
		if (!StringUtils.isEmpty(_title))return _title;

		_title = findPrecedingTitleText();
		_title = CLRString.trim(_title);
		return _title;
	}

	/**
	 * Inside a body-level content control, the paragraphs before this table are tried nearest
	 * first. A paragraph is skipped when its text contains any of three fixed phrases, or when it
	 * is at most 12 characters long and contains both of two fixed characters. Failing that, the
	 * siblings before the body-level element are searched.
	 */
	private String findPrecedingTitleText()
	{
		XdmElement bodyElement = XdmHelper.getBodyChildElement(this);

		TopVisualElement topelem = (this instanceof TopVisualElement) ? (TopVisualElement) this
				: null;
		if (topelem == null) {
			List<TopVisualElement> nodes = XdmHelper
					.getTopVisualElements(this);
			if (nodes.isEmpty()) {
				XdmElement parent = this.getParent();
				while (parent != null) {
					if (parent instanceof TopVisualElement) {
						topelem = (TopVisualElement) parent;
						break;
					}
					parent = parent.getParent();
				}
			} else {
				topelem = nodes.get(0);
			}
		}
		if (topelem == null)
			return null;
		// This stage applies only when the body-level ancestor is itself a content control; its
		// top visual elements give the order in which earlier paragraphs are tried.
		if (bodyElement instanceof WdContentControl) {
			List<TopVisualElement> nodes = XdmHelper
					.getTopVisualElements(bodyElement);
			int idx = nodes.indexOf(topelem);
			if (idx != -1) {
				for (int i = idx - 1; i > -1; i--) {
					TopVisualElement node = nodes.get(i);
					if (node instanceof WdParagraph) {
						String text = node.getInnerText2();
						if (StringUtils.isEmpty(text) == false && !text.contains("\u9002\u7528")
								&& !text.contains("\u5355\u4f4d")
								&& !text.contains("\u5e01\u79cd")
								&& !((text.length() <= 12
										&& text.contains("\u5e74") && text
											.contains("\u6708")))) {
							return text;
						}
					}
				}
			}
		}

		// search the preceding siblings of the body-level element
		for (XdmNode tt = bodyElement != null ? bodyElement.getPreviousSibling() : null; tt != null; tt = tt.getPreviousSibling()) {
			// An earlier table ends the search with null. Paragraphs, and the paragraphs inside
			// controls read last to first, use the three-phrase filter without the short-text
			// rule.
			if (tt instanceof WdTable) {
				return null;
			}
			if (tt instanceof WdParagraph) {
				String text = ((WdParagraph) tt).getInnerText2();
				if (!StringUtils.isEmpty(text) && !text.contains("\u9002\u7528")
						&& !text.contains("\u5355\u4f4d") && !text.contains("\u5e01\u79cd")) {
					return text;
				}
			} else if (tt instanceof WdContentControl) {
				List<TopVisualElement> nodes = XdmHelper.getTopVisualElements((XdmElement) tt);
				for (int i = nodes.size() - 1; i > -1; i--) {
					TopVisualElement node = nodes.get(i);
					if (node instanceof WdParagraph) {
						String text = node.getInnerText2();
						if (!StringUtils.isEmpty(text) && !text.contains("\u9002\u7528")
								&& !text.contains("\u5355\u4f4d") && !text.contains("\u5e01\u79cd")) {
							return text;
						}
					}
				}
			}
		}

		return null;
	}	
	
	/**
	 * Bit 1 marks axis initialisation, bit 2 a found negated-item antonym and bit 8 a found
	 * reference statement item; each setter changes only its own bit.
	 */
	private int _flags;
	
	public boolean isAxisInitialized ()
	{
		if ((_flags & 1) == 1)
			return true;
		return false;
	}	
	
	public void setAxisInitialized(boolean value) {
		if (value)
			_flags = _flags | 1;
		else
			_flags = _flags & ~1;
	}	
	
	public boolean isRefStatementItemFound(){
		if ((_flags & 8) == 8)
			return true;
		return false;		
	}
	
	public void setRefStatementItemFound(boolean value) {
		if (value)
			_flags = _flags | 8;
		else
			_flags = _flags & ~8;
	}	
	
	public boolean isNegatedItemAntonymFound() {
		if ((_flags & 2) == 2)
			return true;
		return false;
	}	
	
	public void setNegatedItemAntonymFound(boolean value) {
		if (value)
			_flags = _flags | 2;
		else
			_flags = _flags & ~2;
	}	
	
	
	
	public void keepColumnControls (DocumentMapping mapping, MapSection section, KeepColumnControlType assitType) {
		keepColumnControls(mapping, section, assitType, true);
	}
	
	public void keepColumnControls (DocumentMapping mapping, MapSection section, KeepColumnControlType assitType, boolean checkSection) {
		
		// Nothing happens without a section, or when checkSection is set and the section does not
		// require tagging; a null assitType is treated as RemoveRowControl.
		if (section ==null || (checkSection && !section.isTaggingRequired() ))
			return;
		
		if (assitType == null) {
			assitType = KeepColumnControlType.RemoveRowControl;
		}
		
		
		MapLogicSection lsection = new MapLogicSection(section, null, null) ;
		MapLogicTable mapTable = null;
		// Row 0 is skipped, so the first row keeps its controls whatever its content.
		for (int i= 1; i<getRows().size() ;i++) {
			WdRow row = getRow(i);
			if (row == null)continue;
			
			boolean findHeader =false,findMapItem=false;
			boolean rowLocated = false;

			List<WdContentControl> sdtlist = new ArrayList<WdContentControl>();
			int colCnt=-1;
			for (WdCell cell : row.getCells()) {					
				colCnt++;
				// Only the first physical cell of each row has its confirmed and dynamic-row flags
				// cleared.
				if (colCnt ==0){
					cell.setConfirmed(false);
					cell.setDynamicRow(false);
				}
				for (IWordControl cc : cell.getCellControls()) {
					
					if ((cc instanceof WdContentControl)){								
						WdContentControl scc = (WdContentControl) cc;
						
						String tag2 = scc.getSourceTag();
						// The source tag is copied onto the cell as an attribute, which keeps it
						// on the cell after the control itself may be removed below.
						cell.setAttribute(WordDocument.gbiccOldTag, tag2);
						
						IMapInfo mapInfo = mapping.getMapping (tag2);
						MapInfo cc2 = mapInfo instanceof MapInfo ? (MapInfo)mapInfo : null;
						
						sdtlist.add(scc);
						// look up the row of the logic table to see whether it holds items
						if (!rowLocated && cc2 != null) {
							// The map table is resolved once, from the table number in the first
							// cell address met, and then reused for every later row.
							if (mapTable==null && lsection !=null && !StringUtils.isEmpty(cc2.getCellAddress()))
							{
								int tbNo = StringHelper.getTableIDFromCellAddress(cc2.getCellAddress());
								mapTable = lsection.logicTables.get(tbNo);
							}
							if (!findMapItem && mapTable !=null && !StringUtils.isEmpty(cc2.getCellAddress())){
								
								int inset = StringHelper.getRowIndexFromCellAddress(cc2.getCellAddress());
								MapLogicRow mrow = mapTable.getRow(inset);
								if (mrow != null) {
									for (MapLogicCell cell2 : mrow.cells.values()) {
										MapInfo mapInfo2 = cell2.getActiveMapping();
										if ( mapInfo2 instanceof MapItemType ){
											findMapItem =true;
											break;
										}
									}
									rowLocated = true;
								}
							}
						}
						
						
						if (cc2 instanceof MapItemType)
							findMapItem = true;
						if (cc2 !=null && cc2.hasKeyAction(KeyActionType.HeaderRow))
						{
							findHeader = true;	
							break;
						}
					}
				}
			}
			
			// controls unknown to the mapping do not belong to this section
			boolean isOwnControl = true;
			// When the row has no row control, or its row control is unknown to the mapping, one
			// unknown cell control clears both findings and marks the row's controls as foreign.
			WdContentControl rowCC = row.getRowControl();
			if (rowCC == null || mapping.getMapping(rowCC.getSourceTag()) == null)
			{
				for (WdContentControl sdt : sdtlist){
					IMapInfo mapInfo = mapping.getMapping(sdt.getSourceTag());
					if (mapInfo ==null)
					{
						findHeader =false;
						findMapItem=false;
						isOwnControl = false;
						break;
					}
				}
			}
			
			// Controls are removed from a row with foreign controls, or from a row without header
			// controls that either has item controls or has none at all. A row with a header
			// control and known controls keeps them.
			if (!isOwnControl || (findHeader == false && (findMapItem || sdtlist.size()==0))) {
	
				if (rowCC !=null)
				{
					rowCC.removeControlOnly();
					rowCC.setRemoved (true);
				}
				
				// RemoveRowControl strips every control but check boxes; Default keeps picture,
				// combo box, drop-down list, date and check-box controls and unlocks them instead.
				if (assitType == KeepColumnControlType.RemoveRowControl){
					for (WdContentControl sdt : sdtlist){
	
						switch (sdt.getControlType()){
							case wdContentControlCheckBox:
								break;
							default:
								sdt.removeControlOnly();
								sdt.setRemoved (true);
								break;
						}
					}					
				}else if (assitType == KeepColumnControlType.Default){					
					for (WdContentControl sdt : sdtlist){
						switch (sdt.getControlType()){
						case wdContentControlPicture:
						case wdContentControlComboBox:
						case wdContentControlDropdownList:
						case wdContentControlDate:
						case wdContentControlCheckBox:
							sdt.lockControl(false);
							break;
						default:
							sdt.removeControlOnly();
							sdt.setRemoved (true);
							break;
						}
					}					
				}	
				
					
				// Cells of a stripped row drop their cached control and cached state so later
				// lookups read the changed XML.
				for (WdCell cell : row.getCells()) {	
					cell.setCellControl(null);
					cell.reset();
				}
				
			}
		}
	}
	
	// two tables are similar if they share a tagged control
	public boolean isSimilar(WdTable pTable) {
		// At most seven tagged or untagged controls of this table are examined, because count is
		// checked after each one. Each tagged control is compared with every control of pTable,
		// and one shared tag is enough.
		int count = 0;
		List<XdmElement> cc2 = null;
		for (XdmElement ccx : XdmHelper.descendants(this, WordDocument.sdt)){	
			if (!(ccx instanceof WdContentControl))continue;
			String tag = ((WdContentControl)ccx).getTag();

			if (!StringUtils.isEmpty(tag))
			{
				if (cc2 ==null)
				{
					cc2 = XdmHelper.descendants(pTable, WordDocument.sdt);
				}
				for (XdmElement cc : cc2) {
					if (cc == null)
						continue;
					
					WdContentControl ctrl = (WdContentControl)cc;
					if (StringUtils.equals(ctrl.getTag(), tag))
						return true;
				}
			}
			
			if (count++ > 5)
				break;
		}
		return false;
	}
	
	/**
	 * true when no row other than rowIndex has a first cell, other than a merge continuation,
	 * whose control carries the same source tag.
	 */
	public boolean isSingleItem(int rowIndex, String tag){
		for (int i=0; i< getRows().size(); i++){
			if (rowIndex == i)continue;
			WdRow tRow = getRow(i);
			WdCell fc = tRow!=null?tRow.getCell(0):null;
			if (fc==null || fc.getVerticalMergeType() == VerticalMergeType.Merge)
				continue;
			IWordControl wc = fc.getTargetControl();
			if (wc==null)continue;
			if (StringUtils.equals(tag, wc.getSourceTag())){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The inverse test: true as soon as another row's first non-continuation cell carries the tag.
	 */
	public boolean isSinlgeItemTagged(int rowIndex, String tag){
		for (int i=0; i< getRows().size(); i++){
			if (rowIndex == i)continue;
			WdRow tRow = getRow(i);
			WdCell fc = tRow!=null?tRow.getCell(0):null;
			if (fc==null || fc.getVerticalMergeType() == VerticalMergeType.Merge)
				continue;
			IWordControl wc = fc.getTargetControl();
			if (wc==null)continue;
			if (StringUtils.equals(tag, wc.getSourceTag())){
				return true;
			}
		}
		return false;		
	}
	
	/**
	 * Like isSingleItem, but only rows above rowIndex are compared.
	 */
	public boolean isSingleItemBefore(int rowIndex, String tag){
		for (int i=0; i< rowIndex && i < getRows().size(); i++){
			WdRow tRow = getRow(i);
			WdCell fc = tRow!=null?tRow.getCell(0):null;
			if (fc==null || fc.getVerticalMergeType() == VerticalMergeType.Merge)
				continue;
			IWordControl wc = fc.getTargetControl();
			if (wc==null)continue;
			if (StringUtils.equals(tag, wc.getSourceTag())){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Takes the rightmost cell of the row whose control maps to an item, and looks for an equal
	 * item in the same physical column of the other rows. The result is true when none matches or
	 * when the row has no item cell.
	 */
	public boolean isSingleItem(int rowIndex, DocumentMapping mapping){
		WdRow thisRow = getRow(rowIndex);
		int col = thisRow!=null?thisRow.getCells().size() -1:-1;
		for (;col>-1; col--){
			WdCell tCell = thisRow.getCell(col);
			if (tCell ==null || tCell.getTargetControl()==null)
				continue;
			IMapInfo mapInfo = mapping.getMapping(tCell.getTargetControl().getSourceTag());
			if (!(mapInfo instanceof MapItemType))
				continue;

			MapItemType mapItem = mapInfo instanceof MapItemType?(MapItemType)mapInfo:null;
			if (mapItem!=null){
				for (int i=0; i< getRows().size(); i++){
					if (rowIndex == i)continue;
					WdRow tRow = getRow(i);
					WdCell fc = tRow!=null?tRow.getCell(col):null;
					if (fc==null || fc.getVerticalMergeType() == VerticalMergeType.Merge)
						continue;
					IWordControl wc = fc.getTargetControl();
					IMapInfo curMapItem = wc!=null ? mapping.getMapping(wc.getSourceTag()):null;
					if (!(curMapItem instanceof MapItemType))
						curMapItem = null;

					if (curMapItem!=null && ((MapItemType)curMapItem).isEquals(mapItem)){
						return false;
					}
				}	
				return true;
			}	
		}
		return true;		
	}
	
	private MapLogicTable mapTable;
	public MapLogicTable getMapTable () {
		return mapTable;
	}
	
	public void setMapTable (MapLogicTable value) {
		mapTable = value;
	}
	
	/**
	 * Rows 0 and 1 contribute every cell, and later rows only their first cell; empty texts and
	 * cells marked to ignore checks are skipped, and the given set is filled in place and
	 * returned.
	 */
	public Set<String> getAnchorTexts (Set<String> anchors) {
		if (anchors ==null)
			anchors = new HashSet<String> ();
		
		int rowCnt=-1, colCnt =-1;
		for (WdRow row : this.getRows()) {
			rowCnt ++;
			colCnt =-1;
			for (WdCell cell : row.getCells()) {
				colCnt++;
				if (rowCnt >1 && colCnt!=0) continue;
				
				String txt = cell.getInnerText();
				txt = StringHelper.getPureTextQuick(txt);
				if (StringUtils.isEmpty(txt))continue;
				if (cell.isIgnoreCheck()) continue;
				
				anchors.add(txt);
			}
		}
		return anchors;
	}
	
	@Override
	public WdSectPr getWithinSection() {
		return withinSection;
	}

	@Override
	public void setWithinSection(WdSectPr pSectPr) {
		withinSection = pSectPr;
	}

	/**
	 * The first row with a non-empty tab id wins; otherwise the table's own tabId attribute is
	 * used.
	 */
	public String getTabId(DocumentMapping mapping) {
		for (WdRow tRow : getRows()) {
			String tabID = tRow.getTabId(mapping);
			if (!StringUtils.isEmpty(tabID))
				return tabID;
		}
		return getAttrTabId();
	}

	public void removeRows() {
		for (WdRow row : new ArrayList<WdRow>(getRows())) {				
			XdmElement rowele = row.getMoveTarget();
			if (rowele.getParent()!=null)
				rowele.getParent().removeChild(rowele); 
		}
		_rows = null;
	}

	/**
	 * The list is copied before appending, so passing the table's own row list still works; the
	 * row cache is then rebuilt from the XML.
	 */
	public void addRows(List<WdRow> rows) {
		for (WdRow tr : new ArrayList<WdRow> (rows)) {
			appendChild (tr.getMoveTarget());
		}
		_rows = null;
	}	
	
	public boolean isRetagged() {
		String value = getAttributeValue("retagged");
		return XmlBoolean.valueOf(value);
	}
	
	public void setAttrTabId(String tabID){
		setAttribute("w:tabId", tabID);
	}

	/**
	 * Keeps only the text before the first "@", so "T12@3" gives "T12"; a value without "@" gives
	 * an empty string.
	 */
	public String getAttrTabId() {
		String val = getAttributeValue("tabId", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		String tabID = "";
		if (!StringUtils.isEmpty(val)) {
			int index = val.indexOf("@");
			if (index != -1)
				tabID = val.substring(0, index);
		}
		return tabID;
	}
	
	// checks whether the given row holds the column sums of the rows in the range
	public boolean isTotalRow (int totalRowIndex, int beginRowIndex, int endRowIndex) {
		// Checks the total row against the sum of the range rows, column by column from column 1.
		// Example: values 10 and 20 with a total of 30 match.
		WdLogicTable ltable = this.getLogicTable();
		
		int rowCnt = ltable.getRows().size();
		if (rowCnt ==0 || totalRowIndex< 0 || totalRowIndex>=rowCnt)return false;
		if (beginRowIndex<0 || beginRowIndex>= rowCnt)return false;
		if (endRowIndex <0 || endRowIndex>= rowCnt) return false;
		if (beginRowIndex > endRowIndex)return false;
		
		int successColCount = 0,equalCount=0;
		int colCount = this.getColumnCount();
		
		// Columns with an empty or non-numeric total cell, or with a zero sum, are skipped, and
		// one mismatching column returns false at once.
		for (int i=1; i<colCount; i++){
			
			String cellVal1 = ltable.getRow (totalRowIndex).getCellText(i);
			if (StringUtils.isEmpty(cellVal1))continue;
			
			BigDecimal val1 = Decimal.parse(StringHelper.trimNumber (cellVal1));
			if (val1 ==null) continue;
			
			
			BigDecimal sumVal = BigDecimal.ZERO;
			int lastRowIndex =0;
			for (int j=beginRowIndex; j<=endRowIndex; j++){
				String cellVal2 = ltable.getRow(j).getCellText(i);
				if (StringUtils.isEmpty(cellVal2))continue;
				
				BigDecimal val2 = Decimal.parse(StringHelper.trimNumber (cellVal2));
				if (val2 ==null)continue;
				sumVal = sumVal.add(val2);
				lastRowIndex =j;
			}
			if (sumVal.compareTo(BigDecimal.ZERO) == 0)
				continue;
			
			successColCount++;
			if (val1.compareTo(sumVal)!=0)
				return false;
			
			equalCount++;
			// A matching column whose last numeric value lies on endRowIndex settles the answer as
			// true without checking further columns.
			if (lastRowIndex == endRowIndex)
				return true;
		}		
		
		return successColCount >0 && equalCount >0;
	}	
	
	/**
	 * Removes the controls of extended items from the column containing the given cell.
	 * @param pldCell
	 * @param docMapping
	 */
	public void removeColumnCustomControl(WdCell pldCell, DocumentMapping docMapping){
		// Finds the logical column of the cell, then removes from the primary cells of that column
		// every control whose mapped item has an extend concept; any failure is logged.
		try{
			int rowIndex = pldCell.getRowIndex();
			int colIndex =-1;	
			
			WdLogicRow lrow = this.getLogicTable().getRow(rowIndex);
			for (int i = 0; i < getLogicTable().getColumnCount(); i++) {
				WdLogicCell lcell = lrow.get(i);
				if (lcell!=null && lcell.Contains(pldCell)){
					colIndex = i;
					break;
				}
			}

			if (colIndex ==-1) return;
			
			int rowCnt = this.getLogicTable().getRows().size();
			
			for (int i=0; i< rowCnt ; i++){
				WdLogicCell lcell = getLogicCell(i, colIndex);
				if (lcell==null || !lcell.IsPrimaryCell(i, colIndex))continue;
				
				WdCell cell = lcell.getPrimaryCell();
				for (IWordControl sdt : cell.getCellControls()){
					MapItemType mapItem = docMapping.getItem(sdt.getSourceTag());
					if (mapItem!=null && mapItem.getExtendConcept()!=null){
						sdt.removeControl(false);
						cell.clearCache();
					}
				}
			}			
		}catch(Throwable t){
			logger.error("remove column control", t);
		}
	}
	
	@Override
	public int compareTo (TopVisualElement o) {
		// Tables order by document position; a target that is not an element always compares as
		// greater.
		XdmElement target = (o instanceof XdmElement) ? (XdmElement) o:null;
		if (target==null) return -1;
		return this.getDocumentOrder() - target.getDocumentOrder();
	}
	
	// detects the date format of each date column and applies it to its controls
	public void findDateFormats(DocumentMapping mapping) {
		// The map table comes from this table or from its logic table, and the work runs only when
		// its section contains date items. Processing starts in the first logic row that has a
		// date cell, and stops after the first row in which a column received a format.
		try{
			
			MapLogicTable mapTable = this.getMapTable();
			if (mapTable ==null && this.getLogicTable()!=null)
				mapTable = this.getLogicTable().getMapTable();
			if (mapTable ==null ||this.getLogicTable()==null )
				return ;			
			
			Boolean containsDate = mapTable.getSection().containsDateItem();
			if (containsDate ==null || !containsDate)return ;
	

			int rowCnt = this.getLogicRows().size();	
			for (int i = 0; i < rowCnt; i++) {
				WdLogicRow row = this.getLogicRows().get(i);
				boolean findDate = false;
				int colCnt = row.getCells().size();
				for (int j = 0; j < colCnt; j++) {
					WdLogicCell lcell = row.get(j);
					if (lcell == null || !lcell.isDateItem(mapping))
						continue;

					// For one date column, every date cell from this row down is gathered. Values
					// that split on '-' into exactly three parts are tested against three
					// orderings, and unparseable parts count as 0.
					int fmts0 =0, fmts1=0, fmts2=0;
					List<WdLogicCell> lcells = new ArrayList<WdLogicCell>();
					for (int k= i; k<rowCnt; k++)
					{
						WdLogicCell lcell2 = getLogicCell(k, j);
						if (lcell2 == null || !lcell2.isDateItem(mapping))
							continue;
						String cellTxt = lcell2.getCellText();
						cellTxt = DataFixer.trimDate(cellTxt);
						String[] values = org.apache.commons.lang3.StringUtils.split(cellTxt, '-');
						if (values.length ==3)
						{
							int[] intvals = new int[] { Int32.parse(values[0], 0), Int32.parse(values[1], 0), Int32.parse(values[2], 0)};
							fmts0 += DataFixer.isDateFormat(intvals, StringHelper.fmts0)? 1:0; 
							fmts1 += DataFixer.isDateFormat(intvals, StringHelper.fmts1)? 1:0; 
							fmts2 += DataFixer.isDateFormat(intvals, StringHelper.fmts2)? 1:0; 
						}
						lcells.add(lcell2);
					}
					// The ordering with the most matches wins, and ties go to fmts0, then fmts1,
					// then fmts2. Example: counts 3, 3 and 1 give yyyy-MM-dd. All gathered cells
					// get the format, including those that did not split into three parts.
					int max = Math.max(Math.max(fmts0, fmts1), fmts2);
					if (max == 0)
						continue;
					
					String dateFmts = null;
					if (max == fmts0) {
						dateFmts = "yyyy-MM-dd";
					} else if (max == fmts1) {
						dateFmts = "MM-dd-yyyy";
					} else if (max == fmts2) {
						dateFmts = "dd-MM-yyyy";
					} 
					
					if (dateFmts == null) {
						continue;
					}

					for (WdLogicCell lc : lcells) {
						lc.getTargetControl().setDateFormat(dateFmts);
					}
					findDate = true;
				}
				
				if (findDate)
					break;
			}
			
			this.getLogicTable();
		}catch(Throwable r) {
			logger.error("find dateFormats", r);
		}
	}

	public WdTable createImage () {
		WordDocument appDoc = getOwnerDocument();
		try {

				// A deep import into the owner document keeps the full formatting.
				return (WdTable) appDoc.importNode(this, true);
		} catch (DataModelException e) {
			e.printStackTrace();
			// rebuild a simplified copy when the node cannot be imported
			WdTable tbl = appDoc.createTable();
			// The copy made when the import fails carries only cell text, vertical merge, grid
			// span, and the row and cell control tags; other formatting is lost.
			for (WdRow row : this.getRows()){
				WdRow target = appDoc.createRow();
				tbl.appendChild(target);
				WdContentControl rowCC= row.getRowControl();
				if (rowCC!=null)
					target.wrapSimpleControl(rowCC.getTag());
				for (WdCell cell : row.getCells()){
					WdCell targetCell = appDoc.createCell();
					target.appendChild(targetCell);
					targetCell.setText(cell.getInnerText());
					VerticalMergeType vMergeType = cell.getVerticalMergeType();
					if (vMergeType!=null && vMergeType != VerticalMergeType.None)
						targetCell.setVerticalMergeType(cell.getVerticalMergeType());
					int gridSpan = cell.getGridSpanCount();
					if (gridSpan >1)
						targetCell.setGridSpanCount(gridSpan);
					WdContentControl sdtCC = cell.getContentControl();
					if (sdtCC!=null)
						targetCell.wrapSimpleControl(sdtCC.getTag(), sdtCC.getControlType());
				}
			}
			return tbl;
		}
	}
	
	/**
	 * Marks percent, per-share and scaled cells of the table.
	 * @param mapping
	 */
	public void parseCells (DocumentMapping mapping) {
		// Each logic row whose first cell is the primary cell at that position first gets its row
		// scale. It is then checked for percent or per-share labels only when it has a row
		// control, or when its first cell control maps to something whose parent is a tuple.
		// Column scales from the header row follow all rows.
		if (this.getRows().isEmpty()) 
			return ;
		
		WdLogicTable ltable = this.getLogicTable();
		int rc = -1;
		for (WdLogicRow lrow : ltable.getLogicRows()){
				rc++;
				WdLogicCell lcell = lrow.get(0);
				if (!lcell.IsPrimaryCell(rc, 0))continue;
				
				this.applyRowScale(lrow, rc, mapping);
				
				WdContentControl rowCC = lrow.getRowControl();
				// rows without a row control are only parsed when they belong to a tuple
				boolean noNeedParse = rowCC==null;
				if (noNeedParse){
					IWordControl scc = lcell.getTargetControl();
					IMapInfo mapInfo =scc !=null? mapping.getMapping(scc.getTag()):null;
					noNeedParse = mapInfo ==null || !(mapInfo.getParent() instanceof MapTuple);
				}
				
				if (noNeedParse &&  rowCC==null)continue;
				
				String txt = lcell.getCellText();
				boolean isPercent =( txt.endsWith("%") || txt.endsWith("\uff08%\uff09") || txt.endsWith("(%)") );
				if (isPercent){
					// A label ending in a percent marker is treated as a percent row unless the
					// first "%" follows a digit. Example: "Growth (%)" qualifies, "Ratio 15%" does
					// not.
					int foundIndex = txt.indexOf("%");
					if (foundIndex >0) {
						if ( Character.isDigit(txt.charAt(foundIndex - 1))) {
							isPercent = false;
						}
					}
				}
				// The per-share case needs a label under 50 characters that contains one of two
				// fixed phrases, and is checked only when the row is not a percent row.
				boolean isPerStock = false;
				if (!isPercent && txt.length()<50 && (txt.contains("\u5143/\u80a1")||txt.contains("\u5143\uff0f\u80a1"))){
					isPerStock =true;	
				}
				
				if (isPercent){
				
					if (SystemUtils.IS_OS_WINDOWS)
						 logger.info("\u8bc6\u522b\u767e\u5206\u6570\uff1a"+lrow.getCellText(0)+" @" + getTitle());
					
					// Monetary items, and numeric items with a multiplier reference, become
					// Percent; other items flagged as percent items become PercentChanged.
					for (WdLogicCell tCell : lrow.getCells()) {
						MapItemType mapItem = tCell.getMapItem(mapping);
						if (mapItem != null && mapItem.getXbrlConcept()!=null){
							XbrlConcept concept = mapItem.getXbrlConcept();
							if (concept.isMonetaryItem() || 
								(concept.isSimpleNumeric() && !org.apache.commons.lang3.StringUtils.isEmpty(mapItem.getMulRef()))){
								tCell.getPrimaryCell().setDataType(CellDataType.Percent);
							}else if (mapItem.isPercentItem()){
								tCell.getPrimaryCell().setDataType(CellDataType.PercentChanged);
							}
						}
					}			
		 
				}else if (isPerStock){
					if (SystemUtils.IS_OS_WINDOWS)
						 logger.info("\u8bc6\u522b\u6bcf\u80a1\u6536\u76ca\uff1a"+lrow.getCellText(0)+" @" + getTitle());
					
					for (WdLogicCell tCell : lrow.getCells()) {
						MapItemType mapItem = tCell.getMapItem(mapping);
						if (mapItem != null && mapItem.getXbrlConcept()!=null){
							XbrlConcept concept = mapItem.getXbrlConcept();
							if (concept.isMonetaryItem() || 
								(concept.isSimpleNumeric() && !org.apache.commons.lang3.StringUtils.isEmpty(mapItem.getMulRef()))){
								tCell.getPrimaryCell().setDataType(CellDataType.PerShare);
							}
						}
					}		
				}
			}
		
		this.applyColumnScales(mapping);
	}
	
	/**
	 * The label cell in column 0 must hold a scale that parses to a nonzero value. Each numeric,
	 * non-percent item cell to its right then gets that scale until a placeholder without its own
	 * scale is met. Example: a label scale of 1000 marks each such cell and the label itself with
	 * 1000.
	 */
	private void applyRowScale (WdLogicRow lRow, int rIndex, DocumentMapping mapping) {
		WdLogicCell labelCell = lRow.get(0);
		String cellTxt = labelCell.getCellText();
		
		if (!labelCell.containsScale()) 
			return ;
		
		BigDecimal scaleVal = MapMultiple.parseScale(cellTxt, BigDecimal.ZERO);
		if ( scaleVal ==null  || scaleVal.compareTo(BigDecimal.ZERO)==0)
			return ; 
	
		// rowTag is the tag of a label control mapped to a multiplier or to a scale-type item; a
		// currency item in the label stops the whole method.
		String rowTag = null;
		for (XdmElement node : XdmHelper.getTypedChildren(labelCell.getPrimaryCell(), WordDocument.sdt)){

			WdContentControl scc = (node instanceof WdContentControl)?(WdContentControl)node:null;
			if (scc ==null)
				continue;
			
			String tag = scc.getTag();
			
			IMapInfo mapInfo = mapping.getMapping(tag);
			
			if (mapInfo instanceof MapMultiple)
			{
				rowTag = tag;
			} else if ((mapInfo instanceof MapItemType) && 
					((MapItemType)mapInfo).getCellType() == ItemCellType.Scale)
			{
				rowTag = tag;			
			}
			
			MapItemType mapItem =  mapInfo instanceof MapItemType ? (MapItemType)mapInfo:null;
			if (mapItem!=null && ("currency".equals(mapItem.getKeyCode(KeyActionType.ContentType)) || StringUtils.contains(mapItem.getLabel(), "\u5e01\u79cd"))) {
				return;
			}
			
		}	
		
		boolean applyScale = false;
		int colCount = lRow.getCells().size();
		for (int j=1; j< colCount; j++){
			WdLogicCell lc = this.getLogicCell(rIndex, j);
			if (lc ==null)
				continue;
			
			MapInfo mapItem = lc.getMapInfo(mapping);
			if (mapItem instanceof MapPlaceholder && !lc.containsScale()){
				break;
			}
			
			MapItemType item = mapItem instanceof MapItemType ? (MapItemType)mapItem : null;
			if (item==null)continue;
			XbrlConcept xbrlConcept = item.getXbrlConcept();
			if (xbrlConcept ==null || !xbrlConcept.isSimpleNumeric() || item.isPercentItem())continue;
			
			// An item whose multiplier reference already names the label's control ends the
			// method; cells marked earlier in the loop keep their scale, but the label is not
			// marked.
			if (rowTag != null && StringUtils.equals(rowTag, item.getMulRef()))
			{
				return;
			}
			
			// A scale of exactly one is applied only to items that have a multiplier reference;
			// any other scale is applied to every qualifying item.
			if (BigDecimal.ONE.compareTo(scaleVal) !=0 || !StringUtils.isEmpty(item.getMulRef()))
			{
				lc.getPrimaryCell().setScaleValue(scaleVal);
				applyScale = true;
			}
			
		}
		if (applyScale){
			labelCell.getPrimaryCell().setScaleValue (scaleVal);
			
			if (SystemUtils.IS_OS_WINDOWS)
				logger.info("scale cell: "+cellTxt+" = " + scaleVal.toPlainString() +" @" + getTitle());
		}
	}
	
	/**
	 * Mirrors applyRowScale for columns: each header cell of logic row 0 from column 1 that holds
	 * a nonzero scale marks the numeric item cells below it. Here percent items are not excluded
	 * and no currency check is made.
	 */
	private void applyColumnScales (DocumentMapping mapping) {
		
		WdLogicRow lRow = this.getLogicRows().get(0);
		int colCount = lRow.getCells().size();
		for (int j=1; j< colCount; j++){
			WdLogicCell labelCell = lRow.getCell(j);
			
			String cellTxt = labelCell.getCellText();
			
			if (!labelCell.containsScale()) continue;
			
			BigDecimal scaleVal = MapMultiple.parseScale(cellTxt, BigDecimal.ZERO);
			if ( scaleVal ==null  || scaleVal.compareTo(BigDecimal.ZERO)==0)
				continue;
		
			String colTag = null;
			for (XdmElement node : XdmHelper.getTypedChildren(labelCell.getPrimaryCell(), WordDocument.sdt)){
	
				WdContentControl scc = (node instanceof WdContentControl)?(WdContentControl)node:null;
				if (scc ==null) continue;
				
				String tag = scc.getTag();
				
				IMapInfo mapInfo = mapping.getMapping(tag);
				if (mapInfo instanceof MapMultiple){
					colTag = tag;
				} else if ((mapInfo instanceof MapItemType) && 
						((MapItemType)mapInfo).getCellType() == ItemCellType.Scale)
				{
					colTag = tag;			
				}					
			}		
			
			boolean applyScale = false;
			int rowCount = this.getLogicRows().size();
			for (int i=1; i< rowCount; i++){
				WdLogicCell lc = this.getLogicCell(i, j);
				if (lc ==null)continue;
				
				MapInfo mapItem = lc.getMapInfo(mapping);
				if (mapItem instanceof MapPlaceholder && !lc.containsScale()){
					break;
				}
				
				MapItemType item = mapItem instanceof MapItemType ? (MapItemType)mapItem : null;
				if (item==null)continue;
				XbrlConcept xbrlConcept = item.getXbrlConcept();
				if (xbrlConcept ==null || !xbrlConcept.isSimpleNumeric())continue;
				
				// A multiplier reference naming the header control stops this column and keeps its
				// label unmarked, though cells above keep any scale already set.
				if (colTag != null && StringUtils.equals(item.getMulRef(), colTag))
				{
					applyScale =false;
					break;
				}
				
				if (BigDecimal.ONE.compareTo(scaleVal) !=0 || !StringUtils.isEmpty(item.getMulRef()))
				{
					lc.getPrimaryCell().setScaleValue(scaleVal);
					applyScale = true;
				}
				
			}
			
			if (applyScale){
				labelCell.getPrimaryCell().setScaleValue (scaleVal);
				logger.info("scale cell: "+cellTxt+" = " + scaleVal.toPlainString() +" @" + getTitle());
			}
		}
	}
	
	private WdTable previousTable;
	
	/**
	 * Held only through getPreviousTable and setPreviousTable; nothing in this class reads it.
	 */
	public WdTable getPreviousTable() {
		return previousTable;
	}
	
	public void setPreviousTable(WdTable tb) {
		this.previousTable =tb;
	}
	
	/**
	 * Each mapping maps either to an int[] of row indices or, once the indices add up to 50 or
	 * more, to a Set of Integer.
	 */
	private Map<MapInfo, Object> confirmDynamicRows ;

	public Object getConfirmDynamicRows (MapInfo mapInfo) {
		return confirmDynamicRows !=null && mapInfo !=null ?  confirmDynamicRows.get (mapInfo) : null;
	}
	
	
	/**
	 * With nothing recorded for the mapping, every row counts as permitted; otherwise only the
	 * recorded row indices are.
	 */
	public boolean isPermitDynamic (MapInfo mapInfo, int rowIdx) {
		if (confirmDynamicRows ==null || mapInfo == null ) 
			return true;
		
		Object o = confirmDynamicRows.get (mapInfo);
		if (o instanceof int[]){
            return Arrays.contains ( (int[])o, rowIdx);
    	}else if (o instanceof Set){
    		return ((Set) o).contains (rowIdx);
    	}
		return true;

	}
	
	public final static int[] EMPTY_ROW_INDEX = new int[0];

	/**
	 * The first array for a mapping is stored as given. Later indices are merged in without
	 * duplicates while old and new lengths total under 50, and beyond that the array is turned
	 * into a set. Example: 30 old plus 25 new indices give a set.
	 */
	public void addConfirmDynamicRows (MapInfo mapInfo, int[] rowIdxes) {
		
		if (mapInfo ==  null || rowIdxes == null) 
			return ;
		
		if (confirmDynamicRows ==null)
			confirmDynamicRows = new HashMap<MapInfo, Object> ();
		Object o = confirmDynamicRows.get(mapInfo);
		if (o == null) {
			confirmDynamicRows.put(mapInfo, rowIdxes);
			return ;
		}else if (o instanceof int[]){
			
			int[] old = (int[]) o;
			// len0 detects growth, since ArrayUtils.add returns a new array that must be put back
			// in the map.
			int len0 = old.length;
			// small sets stay arrays, larger ones become a set
			if (old.length+ rowIdxes.length <50) {
				for (int idx: rowIdxes  ) {
					if (!Arrays.contains (old, idx)) 
						old = ArrayUtils.add(old, idx);
				}
				if (len0!= old.length)
					confirmDynamicRows.put(mapInfo, old);
				return;
			}
			Set<Integer> set = new HashSet<Integer> ();
			for (int i: old) {
				set.add(i);
			}
			for (int i: rowIdxes) {
				set.add(i);
			}
			
			confirmDynamicRows.put(mapInfo, set);
			
		}else if (o instanceof Set){
			Set<Integer> ret = (Set<Integer>)o;
			for (int i: rowIdxes) {
				ret.add(i);
			}
			return;
		}		
	}
	
	/**
	 * Resets the column spans when the grid spans of the rows do not fit the statement columns.
	 */
	public boolean normalizeColSpan (DocumentMapping mapping) {
		// Each mapped control in the first row must be a statement item, and the region found must
		// be non-matrix and free of a fixed caption phrase. It also applies only when the first
		// row's cell count differs from its logical column count and even the widest row is
		// narrower than the logical count.
		WdRow row = this.getRow(0);
		if (row ==null || mapping ==null) return false;
		MutableObject<IExtendRegion> mutableregion = new MutableObject<IExtendRegion>();
		for (WdCell pCell : row.getCells()){
			IWordControl sdt = pCell.getTargetControl();
			if (sdt==null) continue;
			IMapInfo mapInfo = mapping.getMapping(sdt.getSourceTag());
			MapInfo mapItem = mapInfo instanceof MapInfo ? (MapInfo) mapInfo:null;
			if (mapItem==null) continue;
			boolean isXBRL = mapItem.isStatementItem(false, mutableregion);
			if (!isXBRL) return false;
		
		}	
		if ( mutableregion.getValue() ==null || mutableregion.getValue().isMatrix() ||
				org.apache.commons.lang3.StringUtils.contains(mutableregion.getValue().getCaption(), "\u6240\u6709\u8005\u6743\u76ca")) return false;
		
		int colCount = row.getCells().size();
		int logicColumnCount = row.getLogicColumnCount();
		if (colCount == logicColumnCount) return false;
		
		int fullCount = 0;
		for (WdRow row2 : this.getRows()) {
			if (row2.getCells().size() > fullCount)
				fullCount =row2.getCells().size();
		}
		// fullCount is the widest physical row; if it already reaches the logical column count, no
		// spans are changed.
		if (fullCount >= logicColumnCount) return false;
		
		// every row must either be full or consist of a single cell
		for (WdRow row2 : this.getRows()) {
			int cCount = row2.getCells().size();
			if (cCount !=fullCount && cCount!=1) return false;
		}
		// Full rows drop all spans to one and single-cell rows span the whole width. Example: with
		// rows of 4 cells or 1 cell, each full cell gets span 1 and each lone cell span 4.
		for (WdRow row2 : this.getRows()) {
			int cCount = row2.getCells().size();
			if (cCount ==fullCount) {
				for (WdCell cell: row2.getCells()){
					cell.setGridSpanCount(1);
				}
			}else if (cCount ==1) {
				WdCell cell = row2.getCell(0);
				cell.setGridSpanCount(fullCount);
			}
		}		
		return true;
	}

	public boolean tryRecover (DocumentMapping mapping) {
		
		// Recovery needs the nearest enclosing control, found before the body, to map to a
		// section; a section with exactly one map table reports success without changing anything.
		if (mapping ==null) return false;
		
		WdRow row0 = this.getRow(0);
		if (row0 ==null) return false;
		
		WdContentControl sectionCC = null;
		XdmElement parent = this.getParent();
		while (parent !=null ) {
			if ((parent instanceof WdContentControl)){
				sectionCC = (WdContentControl) parent;
				break;
			}
			if ("body".equals(parent.getLocalName())    )
				return false;
			parent = parent.getParent();
		}
		if (sectionCC==null) return false;
		
		IMapInfo mapInfo = mapping.getMapping(sectionCC.getSourceTag());
		MapSection section = mapInfo instanceof MapSection ? (MapSection)mapInfo:null;
		if (section==null) return false;
		if (section.getMapTables().size()==1) return true;
		
		// only sections with a row model can be recovered
		boolean containsRowModel = false;
		// The section or one of its extend-region children must have a row model; otherwise
		// nothing is recovered.
		if (section.getRowModel() !=null) containsRowModel =true;
		else {
			for (IMapInfo ch: section.getChildren()){
				if ((ch instanceof IExtendRegion) && ((IExtendRegion)ch).getRowModel()!=null ) {
					containsRowModel =true;
					break;
				}
			}
		}
		if (!containsRowModel ) return false;
		
		Map<?, MapLogicTable> maptables = section.getMapTables();
		if (maptables ==null || maptables.isEmpty()) return false;
		
		MapLogicTable mapTable =null;
		Map<IMapInfo, WdCell> mapCellMap = new HashMap<IMapInfo, WdCell> ();
		
		if (maptables.size()>1) {
			// a preceding paragraph naming the parent company marks a non-consolidated table
			boolean isConsolidated  = true; 	
			List<TopVisualElement> tops = this.getOwnerDocument().getTopVisualElements(); 
			int idx = tops.indexOf (this);
			if (idx !=-1) {
				// Looks at up to seven top elements before this table and stops at the first one
				// that is not a paragraph.
				for (int i = idx -1; i> idx - 8 && i >-1; i--) {
					TopVisualElement top = tops.get(i);
					if (!top.isParagraph()) break;
					if (StringUtils.contains (CLRString.trimAll (top.getInnerText2()), "\u6bcd\u516c\u53f8"))	{
						isConsolidated = false;
						break;	
					}
				}
			}

			
			// A map table is chosen only when exactly one matches the consolidation state found;
			// zero or several matches leave it null, which later leads to false.
			int isConsolidCnt = 0;
			for (MapLogicTable mapTable2: maptables.values()){
				if (mapTable2.isConsolidate (mapping) != isConsolidated)continue;
				mapTable = mapTable2;
				isConsolidCnt++;
			}
			if (isConsolidCnt !=1) mapTable = null;
			
		}else {
			for (MapLogicTable mapTable2: maptables.values()){
				mapTable = mapTable2;
			}
		}
		// Every placeholder text of template row 0 must equal, after trimming, some cell text of
		// the physical first row; one miss returns false before any control is wrapped.
		if (mapTable!=null) {
			// every placeholder of the first template row must match a cell text of the first row
			for (Map.Entry<?, MapLogicCell> cellEntry : mapTable.getRow(0).cells.entrySet()) {
				MapInfo mapInfo2 = cellEntry.getValue().getActiveMapping();
				MapPlaceholder ph = mapInfo2 instanceof MapPlaceholder ? (MapPlaceholder) mapInfo2 : null;
				if (ph == null || StringUtils.isEmpty(ph.getWordText()))
					continue;
				String pureText = CLRString.trimAll(ph.getWordText());
				boolean bFind = false;
				for (WdCell cell0 : row0.getCells()) {
						String txt0 = CLRString.trimAll(cell0.getInnerText ());
						if (StringUtils.equals(pureText, txt0)) {
							bFind = true;
							mapCellMap.put(mapInfo2, cell0);
							break;
						}
				}
				if (!bFind) {
					return false;
				}
			}
			
		}	
		
		// Matched cells are wrapped in controls of their mappings, and the caches are reset
		// because the XML changed.
		if (mapCellMap.isEmpty()) return false;
		
		for (Map.Entry<IMapInfo, WdCell> cellEntry : mapCellMap.entrySet()) {
			cellEntry.getValue().wrapControl(cellEntry.getKey());
		}
		this.reset ();
		return true;
	}	
	
	/**
	 * Rebuilds the logic table from the current rows.
	 */
	public void reNormalizeMatrix () {
		// Unlike getLogicTable, the new logic table is not normalized here, and later
		// getLogicTable calls return it as it is; the column list is dropped too.
		this.reset();
		this._logicTable = new WdLogicTable(this);
	}
	
	private List<String> _tabTitles;
	
	public List<String> getTitles (List<TopVisualElement> tops) {
		// The result list is cached before it is filled, so even an empty list is returned from
		// the cache on later calls.
		if (this._tabTitles != null) return this._tabTitles;
		WordDocument doc = null;
		if (doc ==null)
			doc = this.getOwnerDocument();
		
		List<String> title =new ArrayList<String> ();
		this._tabTitles = title;
		
		if ( doc ==null) {
			String text = this.getTitle();
			if (!StringUtils.isEmpty(text)) title.add(text);
			return title;
		} 
		
		int idx = tops !=null ? tops.indexOf(this): -1;
		if (idx ==-1) {
			String text = this.getTitle();
			if (!StringUtils.isEmpty(text)) title.add(text);
			return title;
		}
		
		// Paragraphs before the table are collected nearest first, and the walk stops at a
		// non-paragraph. Empty texts and texts with the same fixed phrases or short-text rule as
		// findPrecedingTitleText are skipped. After a paragraph with outline level 0 to 8 has been
		// added, no further paragraphs are taken.
		for (int i = idx -1; i > -1; i--){
			TopVisualElement top = tops.get(i);
			WdParagraph para = (top instanceof WdParagraph)?(WdParagraph) top:null;
			if (para==null) 
				break;
			String text = StringHelper.getPureText (para.getInnerText2());
			text = StringHelper.trimAll(text);
			if (StringUtils.isEmpty(text))
				continue;
			if (text.contains("\u9002\u7528")||text.contains("\u5355\u4f4d")
						||text.contains("\u5e01\u79cd")
						||((text.length()<=12 && text.contains("\u5e74")&&text.contains("\u6708"))))
				continue;
			
			title.add(text);
						
			int outLevel = para.getOutlineLevel();
			if (outLevel >=0 && outLevel <=8){// stop at a heading paragraph
				break;
			}
		}
		
		return title;
	}
	
	/**
	 * Row indices accumulate in a pipe-separated attribute; an existing "3" plus index 7 gives
	 * "3|7".
	 */
	public void addMergeIndex (int rowIndex) {
		String val = this.getAttributeValue ("mergeRowIndex");
		setAttribute ("mergeRowIndex", StringUtils.isEmpty(val)? String.valueOf(rowIndex) :  val+"|"+rowIndex );
	}
	
	public String getMergeIndex () {
		return this.getAttributeValue ("mergeRowIndex");
	}
}
