/*
 * Models one table as a grid of logical rows and cells built from mapping entries, and answers
 * lookups about it. Rows are created on demand by getRow, and indexCell places each mapping into
 * the row named by its cell address. When caching is on, indexCell also files the cell under its
 * mapping name in cellsByName. Most query methods (list formats, semi-tuple rows, line items,
 * anchor texts, row tuples, total rows) compute their result on first call and keep it in a field,
 * so they reflect the rows as they were at that moment. Lookups by name go through the name index,
 * which getCell(String) builds lazily when it is absent.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.dalvibex.word.tagging.core.SemiTupleCollection;
import org.dalvibex.word.tagging.core.SemiTupleContext;
import org.dalvibex.word.template.XmtOcc;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.AxisValue;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IAnchorControl;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.utils.StringHelper;

import system.xmlmind.util.ArrayUtil;

public class MapLogicTable {

	public MapLogicSection getLogicSection() {
		return logicSection;
	}

	public MapSection getSection() {
		// Null when the table has no logic section.
		return logicSection != null ? logicSection.getSection() : null;
	}

	// #region RowGroup

	private Boolean rowGroupFlag;

	/**
	 * The flag is computed once by scanning every row and then kept. A value set through
	 * setHasRowGroup takes precedence, since the scan only runs while the field is null.
	 */
	public boolean hasRowGroup() {
		if (rowGroupFlag != null)
			return rowGroupFlag;
		rowGroupFlag = false;
		for (MapLogicRow row : rows) {
			if (row.isRowGroup()) {
				rowGroupFlag = true;
			}
		}
		return rowGroupFlag;
	}

	public void setHasRowGroup(boolean value) {
		rowGroupFlag = value;
	}

	/**
	 * Returns null for an out-of-range row index instead of growing the table, unlike getRow.
	 */
	public MapInfo getCellMapping(int rowIndex, int columnIndex) {
		MapLogicRow row = rowIndex > -1 && rowIndex < rows.size() ? rows
				.get(rowIndex) : null;
		return row != null ? row.getCellMapping(columnIndex) : null;
	}

	/**
	 * Looks up the row whose index is parsed from the target's cell address, creating it if
	 * needed, and adds the mapping there. With caching on, the index entry for the name holds a
	 * single cell and becomes an array once a second cell with the same name arrives, e.g. cell,
	 * then {cell, cell2}, then {cell, cell2, cell3}.
	 */
	void indexCell(
			final MapInfo target,WordDocument doc) {
		MapLogicCell cell = getRow(
				StringHelper.getRowIndexFromCellAddress(target.getCellAddress()))
				.addCell(target, doc);
		if (this.cacheCells && target != null && cell != null) {
			Object mappings = cellsByName.get(target.getName());
			if (mappings == null) {
				cellsByName.put(target.getName(), cell);
			} else if (mappings instanceof MapLogicCell) {
				cellsByName.put(target.getName(), new MapLogicCell[] {
						(MapLogicCell) mappings, cell });
			} else if (mappings instanceof MapLogicCell[]) {
				cellsByName.put(target.getName(), ArrayUtil.append(
						(MapLogicCell[]) mappings, cell, MapLogicCell.class));
			}
		}
		// Records that at least one mapping sits inside a tuple; the flag is never cleared.
		if (!this.hasTupleRow && target.getParent() instanceof MapTuple) {
			this.hasTupleRow = true;
		}
	}

	/**
	 * Maps a mapping name either to one MapLogicCell or to a MapLogicCell[] when several cells
	 * share the name, so readers must handle both shapes.
	 */
	private Map<String, Object> cellsByName;
	/**
	 * When true, indexCell fills the name index as cells are added; otherwise the index stays null
	 * until getCell(String) builds it.
	 */
	private final boolean cacheCells;
	private boolean hasTupleRow;
	private List<String> listFormats;
	MapLogicSection logicSection;

	public boolean containsTupleRow() {
		return this.hasTupleRow;
	}

	/**
	 * Indexed by row position; getRow pads the list with empty rows so that position i always
	 * holds row i.
	 */
	private List<MapLogicRow> rows = new ArrayList<MapLogicRow>();

	public List<MapLogicRow> getRows() {
		return this.rows;
	}

	public boolean containsRow(int rowIndex) {
		if (rowIndex > -1 && rowIndex < this.rows.size()) {
			return true;
		}
		return false;
	}

	/**
	 * When no index exists yet, builds one from every cell's active mapping and every entry of its
	 * other info, using the same single-or-array scheme as indexCell. It then returns the cell for
	 * the name, or the first cell if several share it.
	 */
	public MapLogicCell getCell(String mappingName) {
		if (this.cellsByName == null) {
			this.cellsByName = new HashMap<String, Object>();
			Iterator<MapLogicRow> rowIterator = this.getRows().iterator();

			while (rowIterator.hasNext()) {
				MapLogicRow row = rowIterator.next();
				Iterator<MapLogicCell> cellIterator = row.cells.values().iterator();

				while (cellIterator.hasNext()) {
					MapLogicCell cell = cellIterator.next();
					if (cell.activeMapping != null) {
						IMapInfo mapping = cell.activeMapping;
						Object mappings = this.cellsByName.get(mapping.getName());
						if (mappings == null) {
							this.cellsByName.put(mapping.getName(), cell);
						} else if (mappings instanceof MapLogicCell) {
							this.cellsByName.put(mapping.getName(), new MapLogicCell[] {
									(MapLogicCell) mappings, cell });
						} else if (mappings instanceof MapLogicCell[]) {
							this.cellsByName.put(mapping.getName(), ArrayUtil.append(
									(MapLogicCell[]) mappings, cell,
									MapLogicCell.class));
						}
					}

					if (cell.getOtherInfo() != null) {
						IMapInfo[] otherInfos;
						int count = (otherInfos = cell.getOtherInfo().toArray(new IMapInfo[0])).length;

						for (int index = 0; index < count; ++index) {
							IMapInfo target = otherInfos[index];
							Object mappings = this.cellsByName.get(target.getName());
							if (mappings == null) {
								this.cellsByName.put(target.getName(), cell);
							} else if (mappings instanceof MapLogicCell) {
								this.cellsByName.put(target.getName(), new MapLogicCell[] {
										(MapLogicCell) mappings, cell });
							} else if (mappings instanceof MapLogicCell[]) {
								this.cellsByName.put(target.getName(), ArrayUtil.append(
										(MapLogicCell[]) mappings, cell,
										MapLogicCell.class));
							}
						}
					}
				}
			}
		}

		if (this.cellsByName != null && mappingName != null) {
			Object mapping = this.cellsByName.get(mappingName);
			if (mapping instanceof MapLogicCell) {
				return (MapLogicCell) mapping;
			}

			if (mapping instanceof MapLogicCell[]) {
				MapLogicCell[] cells = (MapLogicCell[]) mapping;
				return cells != null && cells.length > 0 ? cells[0] : null;
			}
		}

		return null;
	}

	/**
	 * Unlike getCell(String), this never builds the index, so it returns null when caching was off
	 * and no name lookup has happened yet, and also after release.
	 */
	public MapLogicCell[] getCells(String mappingName) {
		if (this.cellsByName != null && mappingName != null) {
			Object mappings = this.cellsByName.get(mappingName);
			if (mappings instanceof MapLogicCell) {
				return new MapLogicCell[] { (MapLogicCell) mappings };
			}

			if (mappings instanceof MapLogicCell[]) {
				return (MapLogicCell[]) mappings;
			}
		}

		return null;
	}

	private WdLogicTable wordTable;

	WdLogicTable getWordTable() {
		return this.wordTable;
	}

	int tableId;

	/**
	 * The name index is created up front only when cache is set.
	 */
	MapLogicTable(int tableId, WdLogicTable wdTable, boolean cache) {
		this.tableId = tableId;
		this.wordTable = wdTable;
		if (cache)
			this.cellsByName = new HashMap<String, Object>();
		this.cacheCells = cache;
	}

	public int getRowCount() {
		return this.rows.size();
	}

	/**
	 * For each placeholder spanning more than one grid column, scans the rows below in the same
	 * column, stopping at the first one whose cell holds a MapItemType. If an earlier row reports
	 * placeholder tagging over that column and width, the spanning placeholder is removed from its
	 * row. Any exception is logged and swallowed, so a failure can leave the table partly cleaned.
	 */
	void clearSpannedPlaceholders() {
		try {
			int rows = this.getRowCount();

			for (int r = 0; r < rows; ++r) {
				MapLogicRow row = this.getRow(r);
				if (row != null) {
					int columns = row.getColumnCount();

					for (int c = 0; c < columns; ++c) {
						MapInfo mapping = row.getCellMapping(c);
						if (mapping != null && mapping instanceof MapPlaceholder
								&& !StringUtils.isEmpty(mapping.getCellAddress())) {
							int cellWidth = StringHelper
									.getGridSpanFromCellAddress(mapping
											.getCellAddress());
							if (cellWidth > 1) {
								boolean frozen = false;

								for (int nextRow = r + 1; nextRow < rows; ++nextRow) {
									MapLogicRow tempRow = this
											.getRow(nextRow);
									if (tempRow != null
											&& tempRow.isPlaceholderTagging(
													c, cellWidth)) {
										frozen = true;
										break;
									}

									if (tempRow != null
											&& tempRow.cells != null) {
										MapLogicCell cell = tempRow.cells
												.get(c);
										if (cell != null
												&& cell.activeMapping instanceof MapItemType) {
											break;
										}
									}
								}

								if (frozen) {
									row.removeCell(mapping);
								}
							}
						}
					}
				}
			}
		} catch (Throwable ex) {
			logger.error("MapLogicTable.clearUp", ex);
		}
	}

	static final Logger logger = Logger
			.getLogger(MapLogicTable.class);

	/**
	 * Negative indexes give null. An index at or past the end appends a fresh MapLogicRow for
	 * every missing position, so a large index grows the table and changes getRowCount.
	 */
	public MapLogicRow getRow(int rowIndex) {
		if (rowIndex < 0) {
			return null;
		} else {
			if (rowIndex < this.rows.size()) {
				return rows.get(rowIndex);
			} else {
				for (int i = this.rows.size(); i <= rowIndex; ++i) {
					MapLogicRow temp = new MapLogicRow(i, this);
					this.rows.add(i, temp);
				}

				return this.rows.get(rowIndex);
			}
		}
	}

	/**
	 * Goes through getRow, so it also creates missing rows.
	 */
	public MapLogicCell getCell(int rowIndex, int columnIndex) {
		MapLogicRow row = getRow(rowIndex);
		if (row != null) {
			return row.getCell(columnIndex);
		}
		return null;
	}

	/**
	 * Reads the list format from the word text of each row's column-0 anchor, stores it on the
	 * row, and builds a distinct ordered list. A new format is placed right after the format seen
	 * just before it, unless that format is already last. Example: rows A, B, A, C give [A], then
	 * [A,B], then no change, then C inserted after A, giving [A,C,B].
	 */
	public List<String> getListFormats() {
		if (this.listFormats == null) {
			List<String> formats = new ArrayList<String>();
			String lastFormat = null;
			int rows = this.getRowCount();

			for (int i = 0; i < rows; ++i) {
				MapLogicRow row = this.getRow(i);
				if (row != null) {
					MapInfo mappingInfo = row.getCellMapping(0);
					if (mappingInfo != null
							&& mappingInfo instanceof IAnchorControl) {
						String wordText = ((IAnchorControl) mappingInfo)
								.getWordText();
						if (!StringUtils.isEmpty(wordText)) {
							String format = StringHelper.getListFormat(wordText);
							row.setListFormat(format);
							if (!StringUtils.isEmpty(format)) {
								row.setListFormat(format);
								if (!formats.contains(format) && lastFormat != null) {
									int lastIndex = formats.indexOf(lastFormat);
									if (lastIndex != formats.size() - 1) {
										formats.add(lastIndex + 1, format);
									}
								}

								if (!formats.contains(format)) {
									formats.add(format);
								}

								lastFormat = format;
							}
						}
					}
				}
			}

			this.listFormats = formats;
		}

		return this.listFormats;
	}

	/**
	 * Empty or unknown formats get the fixed index 10.
	 */
	public int getListFormatIndex(String format) {
		if (StringUtils.isEmpty(format)) {
			return 10;
		} else {
			int index = this.getListFormats().indexOf(format);
			return index == -1 ? 10 : index;
		}
	}

	private SemiTupleCollection semiTupleRows;

	/**
	 * Walks each row's cells left to right, filling a missing row list format from the column-0
	 * anchor text. Each time a cell's parent tuple differs from the one current in that row, a
	 * SemiTupleContext is made with the shared placeholder sets and the row index. It is added if
	 * not already present, and the string placeholder set is cleared. Every placeholder goes into
	 * that set; column-0 placeholders of title rows also go to the row set, which is emptied when
	 * a title row follows a non-title row. An empty result is cached as NONE_LIST.
	 */
	public SemiTupleCollection findSemiTupleRows() {
		if (this.semiTupleRows != null) {
			return this.semiTupleRows;
		} else {
			SemiTupleCollection list = null;
			Set<MapPlaceholder> stringPhs = new HashSet<MapPlaceholder>();
			Set<MapPlaceholder> rowPhs = new HashSet<MapPlaceholder>();
			boolean notTitle = false;
			int rows = this.getRowCount();

			for (int i = 0; i < rows; ++i) {
				MapLogicRow row = this.getRow(i);
				if (row != null) {
					SemiTupleContext rowTuple = null;
					int cols = row.getColumnCount();

					for (int j = 0; j < cols; ++j) {
						MapInfo mapping = row.getCellMapping(j);
						if (mapping != null) {
							if (j == 0 && row.getListFormat() == null
									&& mapping instanceof IAnchorControl) {
								String text = ((IAnchorControl) mapping)
										.getWordText();
								if (!StringUtils.isEmpty(text)) {
									row.setListFormat(StringHelper
											.getListFormat(text));
								}
							}

							MapTuple tuple;
							if (mapping.getParent() instanceof MapTuple) {
								tuple = (MapTuple) mapping.getParent();
								if (rowTuple == null
										|| rowTuple.getTuple() != tuple) {
									rowTuple = new SemiTupleContext(tuple,
											this, stringPhs, i, rowPhs);
									if (list == null) {
										list = new SemiTupleCollection();
									}

									if (!list.contains(rowTuple)) {
										list.add(rowTuple);
									}

									stringPhs.clear();
								}
							}

							if (mapping instanceof MapPlaceholder) {
								stringPhs.add((MapPlaceholder) mapping);
								if (j == 0) {
									if (row.isTitleRow()) {
										if (notTitle) {
											rowPhs.clear();
										}

										notTitle = false;
										rowPhs.add((MapPlaceholder) mapping);
									} else {
										notTitle = true;
									}
								}
							}
						}
					}
				}
			}

			this.semiTupleRows = list;
			if (list == null) {
				this.semiTupleRows = SemiTupleCollection.NONE_LIST;
			}

			return this.semiTupleRows;
		}
	}

	/**
	 * With a known section, its setting decides. Otherwise the first cell found with an active
	 * mapping decides through its true section, and the result is false if that section is null or
	 * no mapped cell exists.
	 */
	public boolean isTaggingRequired() {
		MapSection section = null;
		MapLogicSection logicSection = this.getLogicSection();
		if (logicSection != null)
			section = logicSection.getSection();
		if (section != null) {
			return section.isTaggingRequired();
		} else {
			Iterator<MapLogicRow> rowIterator = this.rows.iterator();

			while (rowIterator.hasNext()) {
				MapLogicRow row = rowIterator.next();
				Iterator<MapLogicCell> cellIterator = row.cells.values().iterator();

				while (cellIterator.hasNext()) {
					MapLogicCell cell = cellIterator.next();
					if (cell.getActiveMapping() != null) {
						MapSection trueSection = cell.getActiveMapping()
								.getTrueSection();
						if (trueSection != null) {
							return trueSection.isTaggingRequired();
						}

						return false;
					}
				}
			}

			return false;
		}
	}

	/**
	 * Drops the Word table and the name index; a later getCell(String) rebuilds the index from the
	 * rows.
	 */
	void release() {
		this.wordTable = null;
		this.cellsByName = null;
	}

	private Map<String, Integer> lineItems;

	/**
	 * False when the text, or its pure-text form if that differs and is non-empty, occurs as
	 * first-column line item text in more than one row; e.g. two rows with the same text give a
	 * count of 2 and so false. Text not found counts as single.
	 */
	public boolean isSingleLineItem(String ph) {
		if (ph == null) {
			return false;
		} else {
			Integer count = getLineItems().get(ph);
			if (count != null && count.intValue() > 1) {
				return false;
			} else {
				String pureText = StringHelper.getPureTextQuick(ph);
				if (pureText != ph && pureText.length() > 0) {
					Integer count2 = getLineItems().get(pureText);
					if (count2 != null && count2.intValue() > 1) {
						return false;
					}
				}

				return true;
			}
		}
	}

	/**
	 * Counts, per word text, the rows whose column-0 placeholder is outside a tuple. The pure-text
	 * form is counted too when the quick conversion yields a different non-empty string. Built
	 * once and cached.
	 */
	@JsonIgnore
	public Map<String, Integer> getLineItems() {
		if (lineItems == null) {
			lineItems = new HashMap<String, Integer>();
			for (MapLogicRow row : this.rows) {
				MapLogicCell cell = row.getCell(0);
				if (cell == null)
					continue;
				if (cell.activeMapping instanceof MapPlaceholder) {
					MapPlaceholder mph = (MapPlaceholder) cell.activeMapping;
					if (mph == null)
						continue;
					if (mph.getParent() instanceof ITuple)
						continue;
					String text = mph.getWordText();
					if (StringUtils.isEmpty(text))
						continue;
					Integer count = lineItems.get(text);
					if (count == null) {
						lineItems.put(text, 1);
					} else {
						lineItems.put(text, count.intValue() + 1);
					}

					String pureText = StringHelper.getPureTextQuick(text);
					if (pureText == text || pureText.length() == 0) {
						// the quick pure text returned the same instance or nothing
						continue;
					}
					count = lineItems.get(pureText);
					if (count == null) {
						lineItems.put(pureText, 1);
					} else {
						lineItems.put(pureText, count.intValue() + 1);
					}

				}
			}
		}

		return lineItems;
	}

	private HashSet<String> anchorTexts;

	/**
	 * Collects the non-empty pure text of every placeholder, in any column, that is not inside a
	 * tuple; built once and cached.
	 */
	public Set<String> getAnchorTexts() {
		if (anchorTexts == null) {
			anchorTexts = new HashSet<String>();
			for (MapLogicRow row : this.rows) {
				for (MapLogicCell cell : row.cells.values()) {
					if (cell == null)
						continue;
					if (cell.activeMapping instanceof MapPlaceholder) {
						MapPlaceholder mph = (MapPlaceholder) cell.activeMapping;
						if (mph == null)
							continue;
						if (mph.getParent() instanceof ITuple)
							continue;
						String text = mph.getWordText();
						if (StringUtils.isEmpty(text))
							continue;
						text = StringHelper.getPureTextQuick(text);
						if (text != null && text.length() > 0) {
							anchorTexts.add(text);
						}

					}
				}
			}
		}
		return anchorTexts;
	}

	/**
	 * Only the first row whose column-0 cell contains the tag is checked. It is a data row when
	 * any later column of that row holds a MapItemType.
	 */
	public boolean isDataRow(String key) {
		for (MapLogicRow row : this.getRows()) {
			MapLogicCell cell = row.getCell(0);
			if (cell == null)
				continue;
			if (cell.containsTag(key)) {
				for (int i = 1; i < row.getColumnCount(); i++) {
					MapLogicCell cell2 = row.getCell(i);
					if (cell2 == null)
						continue;
					if (cell2.getActiveMapping() instanceof MapItemType)
						return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Tries the name index first, but only when it exists. It then falls back to the first row
	 * whose column-0 cell has the tag, then to the first whose column-1 cell has it.
	 */
	public MapLogicRow getRowByTag(String mappingName) {
		if (StringUtils.isEmpty(mappingName))
			return null;
		if (this.cellsByName != null) {
			MapLogicCell cell = this.getCell(mappingName);
			if (cell != null)
				return cell.row;
		}
		MapLogicCell cell = null;
		for (MapLogicRow row : this.getRows()) {
			cell = row.getCell(0);
			if (cell == null)
				continue;
			if (cell.containsTag(mappingName))
				return row;
		}

		for (MapLogicRow row : this.getRows()) {
			cell = row.getCell(1);
			if (cell == null)
				continue;
			if (cell.containsTag(mappingName))
				return row;
		}

		return null;
	}

	/**
	 * Each matching row is added once, in row order, because the label jump moves on to the next
	 * row after the first matching cell. Returns null for an empty concept and EMPTY_ARRAY when
	 * nothing matches.
	 */
	public MapLogicRow[] getRowByConcept(String concept) {
		if (StringUtils.isEmpty(concept))
			return null;
		MapLogicRow[] rows = null;
		out: for (MapLogicRow row : this.getRows()) {
			for (MapLogicCell cell : row.cells.values()) {
				if (cell == null)
					continue;
				if (cell.containsConcept(concept)) {
					if (rows == null) {
						rows = new MapLogicRow[] { row };
					} else {
						rows = (MapLogicRow[]) ArrayUtil.append(rows, row);
					}

					continue out;
				}
			}
		}
		return rows == null ? MapLogicRow.EMPTY_ARRAY : rows;
	}

	/**
	 * Accepts one mapping or an array and is true if any element has a serial sibling; any other
	 * type gives false.
	 */
	public boolean hasSiblingSerialConcepts(Object mapInfo) {
		if (mapInfo instanceof IMapInfo) {
			return this.hasSiblingSerialConcept((IMapInfo) mapInfo);
		} else if (mapInfo instanceof IMapInfo[]) {
			IMapInfo[] vs = (IMapInfo[]) mapInfo;
			for (IMapInfo v : vs) {
				if (this.hasSiblingSerialConcept(v))
					return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * The mapping's own row counts if it is serial. With a list format, the following rows with
	 * the same format are scanned; the first row with a different format ends the scan and counts
	 * only if it is serial. Without a format, the scan runs until the first row that has a format,
	 * which is checked and ends the scan.
	 */
	public boolean hasSiblingSerialConcept(IMapInfo mapInfo) {
		if (mapInfo == null)
			return false;
		MapLogicRow row = this.getRowByTag(mapInfo.getName());
		if (row == null)
			return false;
		if (row.isSerialRow())
			return true;
		int rowIndex = row.getRowIndex();
		String format = row.getListFormat();
		MapLogicRow tempRow = null;
		if (!StringUtils.isEmpty(format)) {
			int rows = this.getRowCount();

			// scan the following rows that share the same list format
			for (int i = rowIndex + 1; i < rows; ++i) {
				tempRow = this.getRow(i);
				if (tempRow == null) {
					return false;
				}
				if (!format.equals(tempRow.getListFormat())) {
					if (tempRow.isSerialRow())
						return true;
					return false;
				}
				// 相同格式，是序号行
				if (tempRow.isSerialRow())
					return true;
			}
		} else {
			int rows = this.getRowCount();
			for (int i = rowIndex + 1; i < rows; ++i) {
				tempRow = this.getRow(i);
				if (tempRow == null) {
					return false;
				}
				if (!StringUtils.isEmpty(tempRow.getListFormat())) {
					if (tempRow.isSerialRow())
						return true;
					break;
				}
				if (tempRow.isSerialRow())
					return true;
			}
		}
		return false;
	}

	private static final List<ITuple> EMPTY_TUPLES = Arrays
			.asList(new ITuple[0]);

	private List<ITuple> rowTuples;

	/**
	 * Distinct row mappings in row order, built once. A table with none gets the shared fixed-size
	 * EMPTY_TUPLES list, so callers must not add to the result.
	 */
	public List<ITuple> getRowTuples() {
		if (rowTuples == null) {
			for (MapLogicRow row : this.rows) {
				ITuple tuple = row.getRowMapping();
				if (tuple == null)
					continue;
				if (rowTuples != null && rowTuples.contains(tuple))
					continue;
				if (rowTuples == null)
					rowTuples = new ArrayList<ITuple>();
				rowTuples.add(tuple);
			}
			if (rowTuples == null)
				rowTuples = EMPTY_TUPLES;
		}
		return rowTuples;
	}

	// #region 处理合计行

	private List<MapLogicRow> totalRows;

	/**
	 * A row is a total row when any of its cells has a vertical rule, and each row is listed once.
	 * The list is cached, with MapLogicRow.EMPTY when none match.
	 */
	public List<MapLogicRow> getTotalRows() {
		if (totalRows == null) {
			out: for (MapLogicRow row : this.getRows()) {
				for (MapLogicCell cell : row.cells.values()) {
					if (cell.hasVerticalRule()) {
						if (totalRows == null)
							totalRows = new ArrayList<MapLogicRow>();
						totalRows.add(row);
						continue out;
					}
				}
			}
			if (totalRows == null)
				totalRows = MapLogicRow.EMPTY;
		}
		return totalRows;
	}

	// #endregion 处理合计行

	public boolean isConsolidate(DocumentMapping doc) {
		// Returns false as soon as any item's axis value names a context occurrence equal to the
		// fixed Chinese marker text, or whose occurrence text contains that marker, or whose
		// member contains Separate; otherwise true. The template comes from doc, or else from the
		// owner document of the first item that needs it.
		XmtTemplate xmtEr = doc != null ? doc.getTemplate() : null;
		for (MapLogicRow row : this.getRows()) {
			for (MapLogicCell cell : row.cells.values()) {
				if (cell.getActiveMapping() instanceof MapItemType) {
					MapItemType item = (MapItemType) cell.getActiveMapping();
					if (item.getAxisValues() == null)
						continue;
					for (AxisValue val : item.getAxisValues()) {
						if (StringUtils.isEmpty(val.getOccRef()))
							continue;
						if ("母公司".equals(val.getOccRef()))
							return false;

						else {
							if (xmtEr == null)
								xmtEr = item.getOwnerDocument().getTemplate();
							if (xmtEr != null) {
								XmtOcc occ = xmtEr.getInstance().getContexts()
										.getOcc(val.getOccRef());
								if (occ != null) {
									if (StringUtils.contains(occ.getInnerText(),
											"母公司")
											|| StringUtils.contains(
													occ.getMember(), "Separate")) {
										return false;
									}
								}
							}
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * 检查当前MapItemType同一列的上方是否有文字包含表达式expr
	 * 
	 * @param item
	 * @param expr
	 * @return
	 */
	public boolean isDetailRowAtAbove(MapItemType item, String expr) {
		// Looks at up to five rows above in the same column, since the border six rows up is
		// excluded. E.g. from row 8 it checks rows 7 down to 3, and it stops at row 0.
		MapLogicCell cell = this.getCell(item.getName());
		if (cell == null)
			return false;
		int rowIndex = cell.getRowIndex();
		int cellIndex = cell.getColumnIndex();
		int border = rowIndex - 6;
		MapLogicCell tmpCell = null;
		for (int r = rowIndex - 1; r > -1; r--) {
			if (r <= border)
				break;
			tmpCell = this.getCell(r, cellIndex);
			if (tmpCell == null)
				continue;
			if (tmpCell.isDetailOfExpr(expr))
				return true;
		}
		return false;
	}

	/**
	 * 检查当前MapItemType同一列的下方是否有文字包含表达式expr
	 * 
	 * @param item
	 * @param expr
	 * @return
	 */
	public boolean isDetailRowAtBelow(MapItemType item, String expr) {
		// Mirrors the upward check for up to five rows below, e.g. from row 8 it checks rows 9 to
		// 13, bounded by the row count.
		MapLogicCell cell = this.getCell(item.getName());
		if (cell == null)
			return false;
		int rowIndex = cell.getRowIndex();
		int cellIndex = cell.getColumnIndex();
		int rows = this.getRowCount();
		int border = rowIndex + 6;
		MapLogicCell tmpCell = null;
		for (int r = rowIndex + 1; r < rows; r++) {
			if (r >= border)
				break;
			tmpCell = this.getCell(r, cellIndex);
			if (tmpCell == null)
				continue;
			if (tmpCell.isDetailOfExpr(expr))
				return true;
		}
		return false;
	}

}
