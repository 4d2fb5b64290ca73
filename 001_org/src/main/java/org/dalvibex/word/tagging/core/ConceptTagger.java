package org.dalvibex.word.tagging.core;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.gbicc.xbrl.core.TaxonomySet;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.tagging.MapLogicRow;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.utils.StringHelper;

// Matches table cells and rows to XBRL concepts.
class ConceptTagger {
	private static final Logger logger = LoggerFactory.getLogger(ConceptTagger.class);
	TableRow[] rows;
	final int columnCount;
	private DataMatrix matrix;
	// 原始的表格
	private DataTable dataTable;
	// 源表格
	private MapLogicTable mapTable;
	private String label2;
	private WdLogicTable logicTable;
	private XmtTemplate template;

	private TaxonomySet taxonomy;
	String label;
	private List<String> headerKeywords;
	private List<String> ignoredKeywords;
	private TableRow[] filteredRows;
	private Map<String, SynonymData> synonymCache;
	// 单位和币种的分析上下文
	private final AxisTagContext axisContext;
	private List<IMapInfo> infoCache;
	private List<RowRegion> rowRegions;
	private List<RowRegion> listRegions;
	private LevelTree levelTree;
	final StringCache cache;
	private static int[] columnIndexes;


	@Override
	public String toString() {
		// String.valueOf prints "null" when no label is set.
		StringBuilder builder = new StringBuilder(String.valueOf(label)).append(" R").append(rows.length).append(" C")
				.append(columnCount);
		for (int i = 0; i < rows.length; i++) {
			builder.append("\r\n").append(i).append(" ").append(rows[i].getCell(0));
		}
		return builder.toString();
	}

	/**
	 * @return 矩阵的所有行
	 */
	public TableRow[] getRows() {
		return rows;
	}

	/**
	 * @return 过滤掉部分行, 去掉含数据项的行
	 */
	TableRow[] getFilteredRows() {
		// Built once and cached; later calls return the same array even if rows change afterwards.
		// Keeps rows that hold no item cells, or whose caption check reports a block.
		if (filteredRows == null && this.rows != null) {
			List<TableRow> tempRows = new ArrayList<>();
			MutableBoolean hasBlock = new MutableBoolean();
			for (int rowIndex = 0; rowIndex < this.rows.length; rowIndex++) {
				TableRow vo = this.rows[rowIndex];
				int captionCell = 0;
				int itemCell = 0;
				ITuple lastTuple = null;
				// Reset per row, because isCaptionCell may set it while scanning this row's cells.
				hasBlock.setValue(false);
				for (TableCell cell : vo.cells) {
					if (cell == null || cell.mapInfo == null) {
						continue;
					}
					if (cell.isCaptionCell(hasBlock)) {
						captionCell++;
					} else if (cell.mapInfo instanceof MapItemType) {
						itemCell++;
						MapItemType item = (MapItemType) cell.mapInfo;
						// Only tuples spanning more than one default row are remembered, and the
						// last such tuple in the row wins.
						if (item.getParent() != lastTuple && (item.getParent() instanceof ITuple)) {
							ITuple tuple = (ITuple) item.getParent();
							if (tuple.getDefaultRows() > 1) {
								lastTuple = tuple;
							}
						}
					}
				}
				if (lastTuple != null && lastTuple.getDefaultRows() > 1) {
					// Skips the rows a multi-row tuple occupies. For example, a tuple with 3
					// default rows found at row 2 makes the loop continue at row 5, so rows 3 and
					// 4 are not kept.
					rowIndex += lastTuple.getDefaultRows() - 1;
				}
				if (hasBlock.booleanValue()) {
					tempRows.add(vo);
				} else if (itemCell == 0) {
					tempRows.add(vo);
				}
			}
			// An empty result returns the shared EMPTY_ROWS array, not a new one.
			filteredRows = tempRows.size() == 0 ? TableRow.EMPTY_ROWS
					: (TableRow[]) tempRows.toArray(new TableRow[tempRows.size()]);
		}
		return filteredRows;
	}

	ConceptTagger(int rows, int columns, StringCache cache, AxisTagContext axisContext) {
		this.columnCount = columns;
		// Entries start as null and are filled later.
		this.rows = new TableRow[rows];
		this.cache = cache;
		this.axisContext = axisContext;
	}

	/**
	 * 1. 根据上下文环境进行内容分析. 打标签
	 * <p>
	 */
	void matchAll(DataMatrix mx, DataTable dataTable, MapLogicTable mapTable, WdLogicTable section) {
		this.matrix = mx;
		this.dataTable = dataTable;
		this.mapTable = mapTable;
		this.label2 = mapTable == null ? null : (mapTable.getSection() == null ? null : mapTable.getSection().getName());
		this.logicTable = section;
		this.taxonomy = mapTable.getSection().getOwnerDocument().getTaxonomySet();
		this.template = this.dataTable.table.getOwnerDocument().getTemplate();

		// Each step has its own try block, so a step that throws is logged and the remaining steps
		// still run on whatever tags exist so far.
		try {
			matchCellDirect();
		} catch (Throwable e) {
			logger.error("matchCellDirect", e);
		}
		try {
			matchLineItems();
		} catch (Throwable e) {
			logger.error("matchLineItems", e);
		}
		try {
			applyIgnoredContent();
		} catch (Throwable e) {
			logger.error("matchIgnoreContent", e);
		}
		try {
			matchUniqueHeaders();
		} catch (Throwable e) {
			logger.error("matchTrimPrefixContent", e);
		}
		try {
			matchBySynonyms();
		} catch (Throwable e) {
			logger.error("matchSynonym", e);
		}
		try {
			matchPeriodLineItem();
		} catch (Throwable e) {
			logger.error("matchPeriodLineItem", e);
		}
		try {
			matchHeaderRow3();
		} catch (Throwable e) {
			logger.error("matchHeaderRow3", e);
		}
		try {
			matchLine();
		} catch (Throwable e) {
			logger.error("matchLine", e);
		}

		try {
			matchLoopLine();
		} catch (Throwable e) {
			logger.error("matchLoopLine", e);
		}

		try {
			assignSubtotalCells();
		} catch (Throwable e) {
			logger.error("matchDataRow", e);
		}

		try {
			resolveDuplicateLabels();
		} catch (Throwable e) {
			logger.error("matchParentAxis", e);
		}

		try {
			makeUnique(dataTable.table);
		} catch (Throwable e) {
			logger.error("makeUnique", e);
		}

		try {
			propagateColumnMappings();
		} catch (Throwable e) {
			logger.error("matchFirstCol", e);
		}

		try {
			markSerialConcepts();
		} catch (Throwable e) {
			logger.error("matchSerialItems", e);
		}

		try {
			markCurrencyRows();
		} catch (Throwable e) {
			logger.error("matchDataType", e);
		}


		try {
			tagFullWidthRows();
		} catch (Throwable e) {
			logger.error("matchRowSingleItemOrTuple", e);
		}

		try {
			matchExtendRegionItems();
		} catch (Throwable e) {
			logger.error("matchCustomItem", e);
		}

		try {
			fixTotalRow();
		} catch (Throwable e) {
			logger.error("fixBlankTotalRow ", e);
		}

		try {
			adjustBalanceRows();
		} catch (Throwable e) {
			logger.error("removeTailBookValue2", e);
		}

		try {
			adjustTotalRows();
		} catch (Throwable e) {
			logger.error("fixLongTermTailRows", e);
		}

		try {
			MapLogicTable mapTable2 = this.dataTable.getTable().getMapTable();
			Set<String> lineItems = mapTable2 != null ? mapTable2.getLineItems().keySet() : null;
			// Period trimming runs only when the source table's line items include a "within one
			// year" label, in either spelling.
			if (lineItems != null) {
				if (lineItems.contains("1年以内") || lineItems.contains("一年以内")) {
					trimPeriodRanges();
				}
			}
		} catch (Throwable e) {
			logger.error("fixAccountReceivableAge", e);
		}

		try {
			matchLeadingCells();
		} catch (Throwable e) {
			logger.error("fixAccountReceivableAge", e);
		}


		try {
			alignSubtotalRows();
		} catch (Throwable e) {
			logger.error("fixMergeTitleSubtotalRow", e);
		}

		try {
			dedupeTupleMappings();
		} catch (Throwable e) {
			logger.error("removeDuplicateSingle", e);
		}

		try {
			matchRowGroup();
		} catch (Exception e) {
			logger.error("matchRowGroup", e);
		}

		try {
			matchTitleCells();
		} catch (Throwable e) {
			logger.error("matchTitleCells", e);
		}

		try {
			confirmYearCells();
		} catch (Throwable e) {
			logger.error("removeExtraPeriod", e);
		}


		try {
			fixHeaderRows();
		} catch (Throwable e) {
			logger.error("removeExtraTBody", e);
		}
	}

	/**
	 * 处理RowGroup标记的内容
	 * <p>
	 */
	private void matchRowGroup() {
		if (mapTable == null)
			return;
		if (mapTable.getLogicSection() == null || StringUtils.isEmpty(mapTable.getLogicSection().getSection().hasRowGroup())) {
			return;
		}

		// Reset on each run. The flag is set true as soon as any row has a group key, even if that
		// row is skipped below.
		mapTable.setHasRowGroup(false);
		for (int rowIndex = 0; rowIndex < mapTable.getRowCount(); rowIndex++) {
			MapLogicRow row = mapTable.getRow(rowIndex);
			String rowGroup = row.getRowGroupKey();
			if (StringUtils.isEmpty(rowGroup))
				continue;

			mapTable.setHasRowGroup(true);
			MapPlaceholder item = row.getCellPlaceholder(0);
			if (item == null || StringUtils.isEmpty(item.getWordText()))
				continue;

			MapPlaceholder item1 = row.getCellPlaceholder(1);
			if (item1 == null || StringUtils.isEmpty(item1.getWordText()))
				continue;

			// item第三列必须是标签，用于标识rowGroup的值
			MapItemType item2 = row.getCellItem(2);
			// The third column must be an item with the same row group key as the row. Otherwise
			// the row is not linked.
			if (item2 == null || !StringUtils.equals(item2.getRowGroupKey(), rowGroup)) {
				logger.info("第3列不是item");
				continue;
			}

			// The row span of the first-column cell sets how many following rows the inner loop
			// visits.
			int rowSpan = StringHelper.getRowSpanFromCellAddress(item.getCellAddress());
			TableCell cell1 = toTableCell(item);
			TableCell cell2 = toTableCell(item1);
			if (cell1 == null || cell2 == null)
				continue;

			// Old links are dropped before the cells are relinked to matrix rows.
			cell1.clearLinks();
			cell2.clearLinks();

			// 处理第一列
			for (TagRow vo : matrix.rows) {
				if (vo == null)
					continue;
				CellBinding binding = vo.cells[0];
				if (binding == null)
					continue;
				// Texts are compared by reference (==), so equal text held in different String
				// instances does not match here. isSameCategory adds the content-based matches.
				if (cell1.text == binding.text || isSameCategory(cell1, binding)) {
					cell1.addLink(binding);
					CellBinding binding2 = vo.cells[1];
					if (binding2 != null && cell2.text == binding2.text) {
						cell2.addLink(binding2);
					}
				}
			}

			// 第1列合并单元格跨越的其余行
			for (int index = 1; index < rowSpan; index++) {
				int child = rowIndex + index;
				MapInfo c2 = mapTable.getCellMapping(child, 1);
				MapPlaceholder item11 = (c2 instanceof MapPlaceholder) ? (MapPlaceholder) c2 : null;
				if (item11 == null || StringUtils.isEmpty(item11.getWordText()))
					continue;

				// 第3列
				c2 = mapTable.getCellMapping(child, 2);
				MapItemType mapItem = (c2 instanceof MapItemType) ? (MapItemType) c2 : null;
				if (mapItem == null || !StringUtils.equals(mapItem.getRowGroupKey(), rowGroup)) {
					logger.info("第3列不是item(rowspan)" + index);
					continue;
				}

				TableCell cell3 = toTableCell(item11);
				if (cell3 == null)
					continue;
				// Under a merged cell, cell3 can be the same object as cell2. Clearing it then
				// would drop the links added above.
				if (cell2 != cell3) {
					cell3.clearLinks();
				}

				c2 = mapTable.getCellMapping(child, 0);
				MapPlaceholder item2x = (c2 instanceof MapPlaceholder) ? (MapPlaceholder) c2 : null;
				// With no text in column 0, the row lies under the merged first cell, so matrix
				// rows already mapped to the leading placeholder are used instead.
				if (item2x == null || StringUtils.isEmpty(item2x.getWordText())) {
					for (TagRow vo : matrix.rows) {
						if (vo == null)
							continue;
						CellBinding binding = vo.cells[0];
						if (binding.containsMapping(item)) {
							CellBinding binding2 = vo.cells[1];
							if (binding2 != null && cell3.text == binding2.text) {
								cell3.addLink(binding2);
							}
						}
					}
				} else {
					TableCell cell = toTableCell(item2x);
					for (TagRow vo : matrix.rows) {
						if (vo == null)
							continue;
						CellBinding binding = vo.cells[0];
						if (binding == null)
							continue;
						if (cell.text == binding.text) {
							cell.addLink(binding);
							CellBinding binding2 = vo.cells[1];
							if (binding2 != null && cell3.text == binding2.text) {
								cell3.addLink(binding2);
							}
						}
					}
				}
			}
		}

		// 节中包含该概念时, 确认未映射行的首列单元格
		if (mapTable.hasRowGroup()) {
			// If the section contains this concept, the first cell of every row left unmapped is
			// confirmed and marked tagNoControl.
			boolean singleRows = false;
			for (MapItemType item : mapTable.getSection().getOwnerDocument()
					.getConceptItems("clcid-cgi:BaoGaoQiNeiLvXingChiXuDuDaoZhiZeDeBaoJianJiGouMingCheng")) {
				if (item.isDescedantsOf(mapTable.getSection())) {
					singleRows = true;
				}
			}
			if (singleRows) {
				for (TagRow vo : matrix.rows) {
					if (vo == null)
						continue;
					CellBinding binding = vo.cells[0];
					if (binding.mappings == null) {
						WdRow row = dataTable.table.getRow(binding.row);
						row.getCell(0).setConfirmed(true);
						row.setTagNoControl(true);
					}
				}
			}
		}
	}

	/**
	 * Two texts count as the same category if they are the same reference, if both name an
	 * accounting firm with the same domestic or overseas marker, or if both mention a sponsor
	 * institution or a financial adviser.
	 */
	private boolean isSameCategory(TableCell cell, CellBinding binding) {
		if (cell.text == binding.text) {
			return true;
		}
		String text1 = cell.text;
		String text2 = binding.text;
		if (text1.contains("会计师事务所") && text1.contains("境内") //
				&& text2.contains("会计师事务所") && text2.contains("境内")) {
			return true;
		}
		if (text1.contains("会计师事务所") && text1.contains("境外") //
				&& text2.contains("会计师事务所") && text2.contains("境外")) {
			return true;
		}
		if (text1.contains("保荐机构") && text2.contains("保荐机构")) {
			return true;
		}
		if (text1.contains("财务顾问") && text2.contains("财务顾问")) {
			return true;
		}
		return false;
	}
}
