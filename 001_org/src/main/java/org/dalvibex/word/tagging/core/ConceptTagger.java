/*
 * Links the cells of a template table (TableRow and TableCell, each carrying a mapping) to the
 * cells of a Word data table (the matrix of TagRow and CellBinding), and edits the Word table's
 * content controls and confirmed flags to match. matchAll stores the tables in fields and then
 * runs a fixed sequence of passes, each in its own try block. Early passes add candidate links
 * where two texts are the same string instance. Middle passes relax the comparison through
 * trimming, synonyms, dates and currency types, and later passes prune or move links using
 * regions, indentation, list formats, scores and total-row rules. The passes share state through
 * the links on template cells, the mappings on data cells and lazily built caches such as
 * synonymCache, the list-format orders and the row regions; complete() runs one more pass and
 * needs matchAll to have set the tables first.
 */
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
import java.math.BigDecimal;
import java.util.HashMap;
import net.gbicc.xbrl.core.ConceptType;
import net.gbicc.xbrl.core.XbrlConcept;
import org.apache.commons.lang3.ArrayUtils;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.VirtualTuple;
import system.lang.Decimal;
import system.lang.Int32;
import system.xmlmind.util.ArrayUtil;
import org.apache.commons.lang3.SystemUtils;
import org.dalvibex.word.tagging.MapLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.template.mapping.ExtendDirection;
import org.dalvibex.word.template.mapping.MapMultiple;
import org.dalvibex.word.template.mapping.MapTuple;
import net.gbicc.tools.WildcardMatching;
import org.dalvibex.word.tagging.WdCellControl;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.template.custom.CustomItem;
import org.dalvibex.word.template.custom.CustomTable;
import org.dalvibex.word.template.custom.StdDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IExtendRegion;
import org.dalvibex.word.template.mapping.RowModel;
import system.lang.CLRString;
import org.dalvibex.word.template.mapping.ExtendConcept;
import org.dalvibex.word.template.mapping.MapItem;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.common.db.Repository;
import org.dalvibex.word.report.XbrlBuilderBase;
import system.lang.MutableString;
import org.dalvibex.word.template.XPathDateSpan;
import org.dalvibex.word.template.custom.ExcludeItem;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTimeException;
import system.text.CosineSimilarAlgorithm;
import java.util.HashSet;
import java.util.Iterator;
import org.dalvibex.word.tagging.WdRange;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.IAnchorControl;
import java.util.Collections;
import java.util.Arrays;
import org.dalvibex.word.report.DataFixer;
import org.dalvibex.word.tagging.WordDocument;

// Matches table cells and rows to XBRL concepts.
class ConceptTagger {
	private static final Logger logger = LoggerFactory.getLogger(ConceptTagger.class);
	/**
	 * Template rows, one slot per row of the mapping table; the constructor only sizes the array,
	 * so entries start null and several loops skip null rows.
	 */
	TableRow[] rows;
	final int columnCount;
	/**
	 * Rows and cells of the Word data table, the side that template cells link to; set by matchAll
	 * and read by almost every pass.
	 */
	private DataMatrix matrix;
	// 原始的表格
	private DataTable dataTable;
	// 源表格
	private MapLogicTable mapTable;
	/**
	 * Name of the mapping section, passed to every SynonymData built here; null when the mapping
	 * table has no section.
	 */
	private String label2;
	/**
	 * Logic view of the Word table handed to matchAll; cell lookups by row and column go through
	 * it, and IsPrimaryCell tells a merged cell's own position from the positions it covers.
	 */
	private WdLogicTable logicTable;
	/**
	 * Template of the Word table's owning document, used by the alias checks in matchTitleCells2
	 * and findMatchingItem's callers.
	 */
	private XmtTemplate template;

	/**
	 * Taxonomy of the mapping section's owning document, passed to every standard-item lookup.
	 */
	private TaxonomySet taxonomy;
	String label;
	private TableRow[] filteredRows;
	/**
	 * Text to SynonymData cache, created lazily by the first pass that needs it;
	 * assignSubtotalCells and resolveDateSynonyms return early while it is still null.
	 */
	private Map<String, SynonymData> synonymCache;
	// 单位和币种的分析上下文
	private final AxisTagContext axisContext;
	/**
	 * Result of findBalanceTitleInfos, computed once and reused.
	 */
	private List<IMapInfo> infoCache;
	/**
	 * Last result of findBalanceRegions.
	 */
	private List<RowRegion> rowRegions;
	/**
	 * Result of findColonListRegions, computed once; findClosestEndRegion may change the end of
	 * its last region in place.
	 */
	private List<RowRegion> listRegions;
	/**
	 * Created on first use by getLevelTree.
	 */
	private LevelTree levelTree;
	/**
	 * Shared string cache, passed to every SynonymData and used to normalize anchor word texts
	 * before comparing them.
	 */
	final StringCache cache;
	private static int[] columnIndexes;


	@Override
	public String toString() {
		// Debug text: the label, row and column counts, then one line per row with its index and
		// first cell.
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
		// Built once and cached in filteredRows; stays null when rows is null.
		if (filteredRows == null && this.rows != null) {
			List<TableRow> tempRows = new ArrayList<>();
			// isCaptionCell sets this flag when the cell reports a block; it is reset for every
			// row.
			MutableBoolean hasBlock = new MutableBoolean();
			for (int rowIndex = 0; rowIndex < this.rows.length; rowIndex++) {
				TableRow vo = this.rows[rowIndex];
				int captionCell = 0;
				int itemCell = 0;
				ITuple lastTuple = null;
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
						// Remembers the multi-row tuple that owns an item of this row; comparing
						// with lastTuple avoids reading the same parent again for each of its
						// items.
						if (item.getParent() != lastTuple && (item.getParent() instanceof ITuple)) {
							ITuple tuple = (ITuple) item.getParent();
							if (tuple.getDefaultRows() > 1) {
								lastTuple = tuple;
							}
						}
					}
				}
				// Skips the remaining rows of that tuple: a tuple with 3 default rows found on row
				// 5 moves the loop on to row 8, so rows 6 and 7 are neither kept nor inspected.
				if (lastTuple != null && lastTuple.getDefaultRows() > 1) {
					rowIndex += lastTuple.getDefaultRows() - 1;
				}
				// A row is kept when a caption cell reported a block, or when it has no item cell
				// at all; rows carrying only data items are dropped.
				if (hasBlock.booleanValue()) {
					tempRows.add(vo);
				} else if (itemCell == 0) {
					tempRows.add(vo);
				}
			}
			// An empty result is stored as TableRow.EMPTY_ROWS, so a second call does not rebuild
			// it.
			filteredRows = tempRows.size() == 0 ? TableRow.EMPTY_ROWS
					: tempRows.toArray(new TableRow[tempRows.size()]);
		}
		return filteredRows;
	}

	/**
	 * Sizes the row array only; the rows, the matrix and the tables are supplied later, and
	 * matchAll must run before any matching pass.
	 */
	ConceptTagger(int rows, int columns, StringCache cache, AxisTagContext axisContext) {
		this.columnCount = columns;
		this.rows = new TableRow[rows];
		this.cache = cache;
		this.axisContext = axisContext;
	}

	/**
	 * 1. 根据上下文环境进行内容分析. 打标签
	 * <p>
	 */
	void matchAll(DataMatrix mx, DataTable dataTable, MapLogicTable mapTable, WdLogicTable section) {
		// Stores the tables in the fields shared by every pass; the taxonomy comes from the
		// mapping section's document and the template from the Word table's document.
		this.matrix = mx;
		this.dataTable = dataTable;
		this.mapTable = mapTable;
		this.label2 = mapTable == null ? null : (mapTable.getSection() == null ? null : mapTable.getSection().getName());
		this.logicTable = section;
		this.taxonomy = mapTable.getSection().getOwnerDocument().getTaxonomySet();
		this.template = this.dataTable.table.getOwnerDocument().getTemplate();

		// Each pass sits in its own try block, so an exception is logged and the next pass still
		// runs on whatever links exist. The order matters, because later passes prune, move or
		// confirm links that earlier passes created.
		try {
			applyMatchingCells();
		} catch (Throwable e) {
			logger.error("matchCellDirect", e);
		}
		try {
			applyFirstCells();
		} catch (Throwable e) {
			logger.error("matchLineItems", e);
		}
		try {
			applyIgnoredContent();
		} catch (Throwable e) {
			logger.error("matchIgnoreContent", e);
		}
		try {
			// Text-relaxing passes: trimmed numbering, then synonyms and similarity.
			// matchBySynonyms creates synonymCache when there are unmapped data rows, which
			// resolveDateSynonyms and assignSubtotalCells need.
			matchByTrimmedHeaders();
		} catch (Throwable e) {
			logger.error("matchTrimPrefixContent", e);
		}
		try {
			matchBySynonyms();
		} catch (Throwable e) {
			logger.error("matchSynonym", e);
		}
		try {
			resolveDateSynonyms();
		} catch (Throwable e) {
			logger.error("matchPeriodLineItem", e);
		}
		try {
			// Structural passes: once a template row and a data row are paired, applyLeadingRows,
			// applyLinkedGroups and applyRemainingRows copy links cell by cell.
			applyLeadingRows();
		} catch (Throwable e) {
			logger.error("matchHeaderRow3", e);
		}
		try {
			applyLinkedGroups();
		} catch (Throwable e) {
			logger.error("matchLine", e);
		}

		try {
			applyRemainingRows();
		} catch (Throwable e) {
			logger.error("matchLoopLine", e);
		}

		try {
			// From here on the passes mostly narrow or move existing links: subtotals, duplicate
			// labels, placeholders and first-column cleanup.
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
			resolvePlaceholderCells(dataTable.table);
		} catch (Throwable e) {
			logger.error("makeUnique", e);
		}

		try {
			propagateColumnMappings();
		} catch (Throwable e) {
			logger.error("matchFirstCol", e);
		}

		try {
			matchSerialConcepts();
		} catch (Throwable e) {
			logger.error("matchSerialItems", e);
		}

		// Currency rows are linked by content type rather than text, after the generic passes have
		// linked what they could.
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

		// Table-specific fixes for total, balance and aging rows run near the end, when most links
		// already exist.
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
			// The aging-range fix runs only when the mapping table lists a within-one-year line
			// item, 1年以内 or 一年以内.
			MapLogicTable mapTable2 = this.dataTable.getTable().getMapTable();
			Set<String> lineItems = mapTable2 != null ? mapTable2.getLineItems().keySet() : null;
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
			// matchTitleCells and the passes after it remove Word content controls and confirm
			// cells, not only links.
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
		// Returns unless the section declares a row group; the mapping table's hasRowGroup flag is
		// recomputed below and becomes true once any mapping row has a row-group key.
		if (mapTable == null)
			return;
		if (mapTable.getLogicSection() == null || StringUtils.isEmpty(mapTable.getLogicSection().getSection().hasRowGroup())) {
			return;
		}

		mapTable.setHasRowGroup(false);
		for (int rowIndex = 0; rowIndex < mapTable.getRowCount(); rowIndex++) {
			MapLogicRow row = mapTable.getRow(rowIndex);
			String rowGroup = row.getRowGroupKey();
			if (StringUtils.isEmpty(rowGroup))
				continue;

			mapTable.setHasRowGroup(true);
			// A row is handled only with non-empty placeholder text in columns 0 and 1 and an item
			// in column 2 carrying the same row-group key; other rows keep their links.
			MapPlaceholder item = row.getCellPlaceholder(0);
			if (item == null || StringUtils.isEmpty(item.getWordText()))
				continue;

			MapPlaceholder item1 = row.getCellPlaceholder(1);
			if (item1 == null || StringUtils.isEmpty(item1.getWordText()))
				continue;

			// item第三列必须是标签，用于标识rowGroup的值
			MapItemType item2 = row.getCellItem(2);
			if (item2 == null || !StringUtils.equals(item2.getRowGroupKey(), rowGroup)) {
				logger.info("第3列不是item");
				continue;
			}

			// Row span of the column-0 placeholder from its cell address; a span of 1 skips the
			// spanned-row loop below.
			int rowSpan = StringHelper.getRowSpanFromCellAddress(item.getCellAddress());
			TableCell cell1 = findCellByInfo(item);
			TableCell cell2 = findCellByInfo(item1);
			if (cell1 == null || cell2 == null)
				continue;

			// Links of both template cells are rebuilt from scratch: column 0 links to each data
			// row whose first cell is the same text instance or of the same category, and column 1
			// only to the second cell of those same data rows when it is the same text instance.
			cell1.clearLinks();
			cell2.clearLinks();

			// 处理第一列
			for (TagRow vo : matrix.rows) {
				if (vo == null)
					continue;
				CellBinding binding = vo.cells[0];
				if (binding == null)
					continue;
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
				// Rows inside the span have no column-0 cell of their own, so their column-1
				// placeholder links through data rows already mapped to the top placeholder; a
				// spanned row that does have its own column-0 placeholder links through that one
				// instead.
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

				TableCell cell3 = findCellByInfo(item11);
				if (cell3 == null)
					continue;
				// cell3 can be the same cell as cell2 when both rows map to one placeholder;
				// clearing it again would drop the links just made.
				if (cell2 != cell3) {
					cell3.clearLinks();
				}

				c2 = mapTable.getCellMapping(child, 0);
				MapPlaceholder item2x = (c2 instanceof MapPlaceholder) ? (MapPlaceholder) c2 : null;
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
					TableCell cell = findCellByInfo(item2x);
					if (cell == null)
						continue;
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
			// Only sections containing the fixed concept named below get this follow-up: every
			// data row whose first cell stayed unmapped has that cell confirmed and its row tagged
			// without a control.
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
	 * Treats two texts as one category when they are the same instance, or both name the same kind
	 * of party: an accounting firm (会计师事务所) with 境内 (domestic) or with 境外 (overseas), a sponsor
	 * (保荐机构) or a financial adviser (财务顾问).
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

	private String text;
	private List<String> labels;
	private List<String> texts;
	private List<RowRegion> regions;

	// When a table repeats its header, keeps the header block that matches best
	// and releases the rows outside of it.
	private void fixHeaderRows() {
		MapSection section = this.mapTable.getSection();
		// Skipped for sections with the Dummy key code IGNORE_HEADER_CHECK, sections without tuple
		// rows and sections titled with 主要财务指标 (main financial indicators).
		if (section.hasKeyCode(KeyActionType.Dummy, "IGNORE_HEADER_CHECK"))
			return;

		if (!section.containsTupleRow())
			return;
		if (section.getTitle() != null) {
			if (section.getTitle().contains("主要财务指标"))
				return;
		}

		// If every data row from index 2 on is resolved, nothing is ambiguous and the table is
		// left alone.
		boolean resolved = true;
		for (int i = 2; i < this.matrix.rows.length; i++) {
			TagRow r = this.matrix.rows[i];
			if (r != null && !r.checkResolved(false, null)) {
				resolved = false;
			}
		}
		if (resolved)
			return;

		// Counts header blocks in the template: a run of consecutive Header rows counts once and
		// all its indexes go to hRows; any row with two or fewer cells aborts the whole check.
		int headerCount = 0;
		List<Integer> hRows = new ArrayList<Integer>();
		int len = this.rows.length;
		for (int i = 0; i < len; i++) {
			TableRow r = rowAt(i);
			if (r != null) {
				if (r.cells.length <= 2)
					return;

				if (r.getRowType() == RowType.Header) {
					headerCount++;
					hRows.add(i);

					for (int j = i + 1; j < len; j++) {
						TableRow r1 = rowAt(j);
						if (r1 == null || r1.getRowType() != RowType.Header)
							break;

						hRows.add(j);
						i = j;
					}
				}
			}
		}

		// Continues only with exactly one template header block, starting at row 0 or 1.
		if (headerCount == 1 && hRows.get(0) > 1)
			return;
		if (headerCount != 1)
			return;

		// Candidate header blocks in the data are runs of consecutive unresolved rows whose cells
		// all hold text; the loop stops one short of the last row, so the last row can only extend
		// a block, never start one.
		List<TagRow[]> hdrBlocks = new ArrayList<TagRow[]>();
		int rowsCount = matrix.rows.length;
		for (int i = 0; i < rowsCount - 1; i++) {
			TagRow r = matrix.rows[i];
			if (r != null && !r.checkResolved(false, null) && r.hasAllTexts()) {
				boolean bodyRow = false;

				// A run is not a header when its first cell is the sole link of a template first
				// cell in a Body row.
				CellBinding cell0 = r.getCell(0);
				if (cell0 != null && cell0.mappings instanceof IMapInfo) {
					for (int rIndex = 0; rIndex < this.rows.length; rIndex++) {
						TableRow r2 = rowAt(rIndex);
						if (r2 != null) {
							TableCell tc0 = r2.getCell(0);
							if (tc0 != null && tc0.getPrimaryMapInfo() == cell0.mappings) {
								if (tc0.links != null && tc0.links.length == 1 && tc0.links[0] == cell0)
									bodyRow = r2.getRowType() == RowType.Body;
								break;
							}
						}
					}
				}

				if (!bodyRow) {
					TagRow[] hRows1 = new TagRow[] { r };
					for (int j = i + 1; j < rowsCount; j++) {
						TagRow r2 = matrix.rows[j];
						if (r2 == null || r2.checkResolved(false, null) || !r2.hasAllTexts())
							break;

						hRows1 = (TagRow[]) ArrayUtil.append(hRows1, r2);
						i = j;
					}
					hdrBlocks.add(hRows1);
				}
			}
		}

		// A single candidate block means the header is not repeated.
		if (hdrBlocks.size() == 1) {
			return;
		}

		// colTypeMap collects, per template column, the value types declared by its items;
		// hasMapItem becomes true at the first item whose concept is numeric, boolean or date, and
		// a date concept found at that point also adds the type date.
		boolean hasMapItem = false;
		Map<Integer, List<String>> colTypeMap = null;
		for (int i = 0; i < this.columnCount; i++) {
			for (int j = 0, len2 = this.rows.length; j < len2; j++) {
				TableCell cell = getCellAt(j, i);
				if (cell != null && cell.getPrimaryMapInfo() instanceof MapItemType) {
					MapItemType item = (MapItemType) cell.getPrimaryMapInfo();
					String listTypes = item.getListTypes();
					if (!hasMapItem) {
						XbrlConcept c = item.getXbrlConcept();
						if (c == null) {
							continue;
						}
						if (c.isSimpleNumeric() || c.isTypeOf(ConceptType.BooleanItem)) {
							hasMapItem = true;
						} else if (c.isDateItem() || c.isDateTimeItem()) {
							hasMapItem = true;
							listTypes = listTypes == null ? "date" : listTypes + "|date";
						}
					}

					if (StringUtils.isEmpty(listTypes))
						continue;

					if (colTypeMap == null)
						colTypeMap = new HashMap<Integer, List<String>>();

					List<String> list = colTypeMap.get(i);
					if (list == null) {
						list = new ArrayList<String>();
						colTypeMap.put(i, list);
					}
					String[] listArray = StringUtils.split(listTypes.toLowerCase(), '|');
					for (String s : listArray) {
						if (!list.contains(s))
							list.add(s);
					}
				}
			}
		}

		boolean validByType = false;
		if (colTypeMap != null) {

			// Type filter: for each template header cell in a typed column, every candidate row
			// whose text in a linked data column StringHelper.isTypeOf accepts as one of the
			// column's types is removed from its block; emptied blocks are removed.
			for (Integer h : hRows) {
				TableRow r = rowAt(h);
				if (r == null)
					continue;

				for (Map.Entry<Integer, List<String>> entry : colTypeMap.entrySet()) {
					TableCell cell = r.getCell(entry.getKey());
					if (cell == null || cell.links == null || cell.links.length == 0)
						continue;

					validByType = true;
					for (CellBinding lnk : cell.links) {
						int col = lnk.column;

						for (int m = hdrBlocks.size(); --m > -1;) {
							TagRow[] rows = hdrBlocks.get(m);
							for (int n = rows.length; --n > -1;) {
								TagRow tagRow = rows[n];
								CellBinding lnk2 = tagRow.getCell(col);
								if (lnk2 != null && lnk2.text != null) {

									if (StringHelper.isTypeOf(lnk2.text, entry.getValue(), true))
										rows = (TagRow[]) ArrayUtil.remove(rows, tagRow);
								}
							}
							if (rows.length == 0)
								hdrBlocks.remove(m);
							else
								hdrBlocks.set(m, rows);
						}
					}
				}
			}
		}
		if (hdrBlocks.size() <= 1)
			return;

		// Scoring needs at least two blocks left and either a type filter that saw linked header
		// cells or a numeric, boolean or date item in the table.
		if (!(colTypeMap != null && validByType) && !hasMapItem)
			return;

		// A block's score is the share of non-empty template header texts found, as the same
		// instance, in the block's matching row; a block with a different row count scores 0.
		// Example: 4 of 5 header texts found gives 0.8.
		double[] mProb = new double[hdrBlocks.size()];
		for (int i = 0; i < hdrBlocks.size(); i++) {
			TagRow[] hRows1 = hdrBlocks.get(i);
			if (hRows1.length != hRows.size()) {
				mProb[i] = 0;
				continue;
			}

			int j = -1;
			int count1 = 0;
			int count2 = 0;
			for (int iRow : hRows) {
				TableRow r = rowAt(iRow);
				j++;
				if (r == null)
					continue;

				TagRow r2 = hRows1[j];
				for (TableCell c : r.cells) {
					if (c == null || StringUtils.isEmpty(c.text))
						continue;
					count1++;

					for (CellBinding cb : r2.cells) {
						if (cb != null && cb.text == c.text) {
							count2++;
							break;
						}
					}
				}
			}

			mProb[i] = count2 * 1.0 / count1;
		}

		// The highest score wins, except that a first block scoring at least 0.8 is kept even when
		// a later one scores higher: scores 0.85 and 0.95 keep block 0, scores 0.5 and 0.9 keep
		// block 1.
		double max = mProb[0];
		int maxIndex = 0;

		int firstOp = max >= 0.8 ? 0 : -1;
		for (int i = 1; i < mProb.length; i++) {
			if (mProb[i] > max) {
				max = mProb[i];
				maxIndex = i;
			}
			if (firstOp == -1 && mProb[i] >= 0.8) {
				firstOp = i;
			}
		}
		if (firstOp != -1 && firstOp == 0 && maxIndex != firstOp)
			maxIndex = firstOp;

		TagRow[] match = hdrBlocks.get(maxIndex);
		if (hdrBlocks.size() > 2) {
			logger.info(dataTable.table.getTitle() + " check more headers");
		}

		// The kept range runs from the chosen block to just before the next block, or to the last
		// data row when the chosen block is last; the first block's range starts at row 0.
		int start = -1;
		int end = -1;
		for (int i = 0, len2 = hdrBlocks.size(); i < len2; i++) {
			TagRow[] rows = hdrBlocks.get(i);
			if (rows != match)
				continue;

			if (i == 0) {
				start = 0;
				rows = hdrBlocks.get(i + 1);
				end = ArrayUtils.indexOf(this.matrix.rows, rows[0]) - 1;
			} else if (i == len2 - 1) {
				start = ArrayUtils.indexOf(this.matrix.rows, rows[0]);
				end = this.matrix.rows.length - 1;
			} else {
				start = ArrayUtils.indexOf(this.matrix.rows, rows[0]);
				rows = hdrBlocks.get(i + 1);
				end = ArrayUtils.indexOf(this.matrix.rows, rows[0]) - 1;
			}

			break;
		}
		// An empty or reversed range, or one ending at row 0, leaves the table unchanged.
		if (start < 0 || end < 0 || end < start || end == 0)
			return;

		logger.info("more headers: " + dataTable.table.getTitle());
		for (TagRow[] rows : hdrBlocks) {
			if (rows != match)
				logger.info("remove: " + rows[0]);
			else
				logger.info("select: " + match[0]);
		}

		// A one-row chosen block keeps everything from its start to the end of the table, so only
		// rows above it are released.
		if (match.length == 1)
			end = matrix.rows.length;
		// Released rows lose their row control and first-cell control and are marked confirmed,
		// patch-tagged and not dynamic; the matrix row index is used directly as the Word row
		// index.
		for (int i = 0, len2 = this.matrix.rows.length; i < len2; i++) {
			if (i < start || i > end) {
				WdRow r = this.dataTable.table.getRow(i);
				WdContentControl wc = r.getRowControl();
				if (wc != null) {
					wc.removeControlOnly();
				}

				WdCell cell = r.getCell(0);
				if (cell != null) {
					cell.setConfirmed(true);
					cell.setDynamicRow(false);
					cell.setPatchTagged(true);

					IWordControl cc = cell.getTargetControl();
					if (cc != null) {
						cc.removeControl(false);
					}
				}
			}
		}

	}

	/**
	 * Bounds-checked template row lookup; null outside the array.
	 */
	private TableRow rowAt(int i) {
		return (i > -1 && i < this.rows.length) ? this.rows[i] : null;
	}

	private void confirmYearCells() {
		// Only for sections whose title contains 报告分部的财务信息 (financial information of reportable
		// segments).
		if (!StringUtils.contains(this.mapTable.getSection().getTitle(), "报告分部的财务信息"))
			return;

		boolean matchValue = false;
		// Finds the first data row from index 2 that is similar to row 0, a repeated header, and
		// confirms the first cell of it and of every row below so they are left untagged.
		for (int i = 2, len = this.matrix.rows.length; i < len; i++) {
			TagRow r = this.matrix.rows[i];
			if (r == null)
				continue;
			if (r.isSimilarTo(this.matrix.rows[0])) {
				matchValue = true;
				for (int j = i; j < len; j++) {
					WdRow r1 = this.dataTable.table.getRow(j);
					WdCell cell = r1.getCell(0);
					if (cell != null) {
						cell.setConfirmed(true);
						cell.setDynamicRow(false);
						cell.setPatchTagged(true);
					}
				}
				break;
			}
		}
		if (!matchValue || this.matrix.rows.length <= 1)
			return;

		// Once a repeat is found, data row 1's first cell is also confirmed when its text contains
		// 年 (year), is longer than five characters and its first four characters parse to a
		// non-zero number.
		WdRow r1 = this.dataTable.table.getRow(1);
		WdCell cell = r1.getCell(0);
		String text = ((cell != null) ? cell.getInnerText() : "");
		if (cell != null && text.contains("年") && text.length() > 5 && Int32.parse(text.substring(0, 4), 0) != 0) {
			cell.setConfirmed(true);
			cell.setDynamicRow(false);
			cell.setPatchTagged(true);
		}
	}

	// Links an unlinked total row when one of its values equals the sum of the values above.
	private void fixTotalRow() {
		// Qualifies only when both tables have more than two rows, the last template first cell
		// reads 合计 (total) and is unlinked, and the last data row's first cell is empty.
		int rowsCount = ((this.rows != null) ? getRows().length : 0);
		if (rowsCount <= 2)
			return;

		TableCell cell = getCellAt(rowsCount - 1, 0);
		if (cell == null || cell.links != null)
			return;

		if (!"合计".equals(cell.text))
			return;

		int matrixRows = ((this.matrix.rows != null) ? this.matrix.rows.length : 0);
		if (matrixRows <= 2)
			return;

		CellBinding b = this.matrix.rows[matrixRows - 1].getCell(0);
		if (b == null || !StringUtils.isEmpty(b.text))
			return;

		// last becomes the nearest non-empty mapping row above the total, row 0 excluded, and the
		// total row's complex rules must refer to that row's tags through rowMatchesTags.
		MapLogicRow nextRow = this.mapTable.getRow(rowsCount - 1);
		int last = (nextRow != null) ? nextRow.getRowIndex() : -1;
		if (last < 1)
			return;
		last = rowsCount - 2;
		for (int i = last; i > 0; i--) {
			nextRow = this.mapTable.getRow(i);
			if (nextRow != null && !nextRow.isEmpty()) {
				last = i;
				break;
			}
		}
		if (!rowMatchesTags(this.mapTable.getRow(rowsCount - 1), last, null))
			return;

		boolean match = false;
		// For each non-empty primary cell of the last data row, numbers in the same column are
		// summed over the data rows above it down to row 1, skipping merged continuations and
		// cells without a number; one equal column is enough. Example: 10 and 20 above a 30 links
		// the total.
		for (CellBinding cb : this.matrix.rows[matrixRows - 1].cells) {
			if (cb != null && !StringUtils.isEmpty(cb.text)) {
				int col = cb.column;

				WdLogicCell lgc1 = this.dataTable.table.getLogicCell(matrixRows - 1, col);
				if (lgc1 == null || !lgc1.IsPrimaryCell(matrixRows - 1, col))
					continue;

				String s1 = StringHelper.trimNumber(lgc1.getCellText());
				Decimal d1 = !StringUtils.isEmpty(s1) ? Decimal.parse(s1) : null;
				if (d1 == null)
					continue;

				BigDecimal d = BigDecimal.ZERO;
				for (int j = matrixRows - 2; j > 0; j--) {
					WdLogicCell lgc = this.dataTable.table.getLogicCell(j, col);
					if (lgc == null || !lgc.IsPrimaryCell(j, col))
						continue;

					s1 = StringHelper.trimNumber(lgc.getCellText());
					Decimal d2 = !StringUtils.isEmpty(s1) ? Decimal.parse(s1) : null;
					if (d2 == null)
						continue;

					d = d.add(d2);
				}

				if (d.compareTo(d1) == 0) {
					match = true;
					break;
				}
			}
		}
		if (!match)
			return;

		cell.addLink(b);
	}

	private void matchTitleCells() {
		try {
			if (this.matrix.rows == null || this.matrix.rows.length == 0)
				return;

			for (int rIndex = 0; rIndex < getRows().length; rIndex++) {
				TableRow r = getRows()[rIndex];

				if (!r.isCaptionRow())
					continue;

				// Caption cells with several links drop a link to the same Word cell as the link
				// just before it, so a merged cell linked twice counts once.
				for (TableCell c : r.cells) {
					if (c == null || c.links == null || c.links.length == 1)
						continue;

					CellBinding[] links = c.links;
					for (int i = links.length - 1; i > 0; i--) {
						if (links[i].cell == links[i - 1].cell) {
							links = (CellBinding[]) ArrayUtil.removeAt(links, i);
							continue;
						}
					}
					if (links != c.links) {
						c.setLinks(links);
					}
				}
			}

			// With serial concepts or virtual tuples in the section, pIndex is the smallest data
			// column reached by a single-linked placeholder cell, scanning a caption row from the
			// right until an item cell; it is not reset between rows, so it keeps the minimum seen
			// so far.
			MapSection section = this.mapTable.getSection();
			if (section != null && section.containsSerialConceptOrVirtualTuple()) {
				int pIndex = -1;
				for (int rIndex = 0; rIndex < this.rows.length; rIndex++) {
					TableRow r = this.rows[rIndex];

					if (r.isCaptionRow()) {
						for (int i = r.cells.length - 1; i > 0; i--) {
							TableCell c = r.cells[i];
							if (c != null && c.getPrimaryMapInfo() instanceof MapPlaceholder) {
								if (c.links != null && c.links.length == 1
										&& (pIndex == -1 || pIndex > c.links[0].column)) {
									pIndex = c.links[0].column;
								}
								continue;
							}
							if (c != null && c.getPrimaryMapInfo() instanceof MapItemType) {
								break;
							}
						}
					}

					// For caption rows and row 0: when exactly one cell maps to an item of a
					// virtual tuple and the row links to a single data row, that cell also links
					// to every unmapped data cell left of pIndex, or to all of them when pIndex is
					// -1.
					if (!r.isCaptionRow() && rIndex != 0)
						continue;

					List<VirtualTuple> tupleList = new ArrayList<VirtualTuple>();
					Map<TableCell, VirtualTuple> cellMap = new HashMap<TableCell, VirtualTuple>();
					for (TableCell c : r.cells) {
						if (c == null)
							continue;

						String mName = c.getMapName();
						if (StringUtils.isEmpty(mName))
							continue;

						MapItemType mapItem = this.axisContext.mapping.getItem(mName);
						VirtualTuple vTuple = null;
						if (mapItem != null && !StringUtils.isEmpty(mapItem.getParentConcept())) {

							vTuple = mapItem.lookupVirtualTuple(mapItem.getParentConcept());
							if (vTuple != null) {
								if (!tupleList.contains(vTuple)) {
									tupleList.add(vTuple);
								}
								cellMap.put(c, vTuple);
							}
						}
					}

					if (tupleList.size() == 1 && cellMap.size() == 1) {
						TableCell rowCell = cellMap.keySet().iterator().next();
						int[] headerRows = r.getLinkIndexes();
						if (headerRows.length == 1) {
							for (CellBinding b : this.matrix.rows[headerRows[0]].cells) {
								if (b != null && b.mappings == null && (pIndex == -1 || b.column < pIndex)) {
									rowCell.addLink(b);
								}
							}
						}
					}
				}

			}

			// flag records whether any Word control was removed; clearUnmatchedCells runs only in
			// that case.
			boolean flag = false;
			try {
				flag = matchTitleCells2();
			} catch (Throwable t) {
				logger.error("fixRemoveErrorTitleControl", t);
			}

			try {
				flag = (resolveDuplicateCells() || flag);
			} catch (Throwable t) {
				logger.error("fixTitleRowCells", t);
			}

			// Caption cells whose links still reach more than one distinct Word cell are narrowed
			// here.
			for (int rIndex = 0; rIndex < getRows().length; rIndex++) {
				TableRow r = getRows()[rIndex];

				if (!r.isCaptionRow())
					continue;

				for (TableCell c : r.cells) {
					if (c == null || c.text == null || c.text.length() == 0)
						continue;

					if (c.links == null || c.links.length <= 1) {
						continue;
					}
					boolean sameCell = true;
					WdCell c0 = c.links[0].cell;
					for (int i = 1; i < c.links.length; i++) {
						if (c.links[i].cell != c0) {
							sameCell = false;
							break;
						}
					}
					if (sameCell) {

						continue;
					}

					// Special case for a row-0 text 计入当期非经常性损益的金额 occurring once: of its first two
					// links, the right one is dropped and its control removed when only the right
					// one carries a control.
					if (rIndex == 0 && "计入当期非经常性损益的金额".equals(c.text)) {
						int count = 0;
						String title = c.text;
						for (TableCell cell : r.cells) {
							if (cell != null && title == cell.text) {
								count++;
							}
						}
						if (count == 1) {
							CellBinding[] cArray = c.links;
							CellBinding b1 = (cArray[0].column < cArray[1].column) ? cArray[0] : cArray[1];
							CellBinding b2 = (cArray[0].column < cArray[1].column) ? cArray[1] : cArray[0];
							if (b2.cell.getTargetControl() != null && b1.cell.getTargetControl() == null) {

								c.removeLink(b2);
								b2.cell.removeCellControl();
								b2.cell.setConfirmed(true);
								flag = true;
								continue;
							}
						}
					}

					// General rule: keep the links whose data cell above (or to its left, via
					// getCellOrLeft) is among the links of the template cell above; when exactly
					// one survives, the other links are removed from the cell.
					CellBinding[] links = c.links;
					TableRow rowAbove = (rIndex > 0) ? this.rows[rIndex - 1] : null;
					if (rowAbove != null) {
						TableCell cAbove = rowAbove.getCellOrPrevious(c.colIndex);
						if (cAbove == null) {

							continue;
						}

						// keep only the links whose cell above is linked to the cell above
						for (int i = links.length - 1; i > -1; i--) {
							CellBinding lnk = links[i];
							CellBinding lnkAbove = this.matrix.getCellOrLeft(lnk.row - 1, lnk.column);

							if (lnkAbove == null || cAbove.links == null
									|| !ArrayUtils.contains(cAbove.links, lnkAbove)) {
								links = (CellBinding[]) ArrayUtil.remove(links, lnk);
							}
						}
						if (links.length == 1) {
							CellBinding lnk = links[0];

							for (CellBinding lnk2 : c.links) {
								if (lnk2 != lnk) {
									c.removeLink(lnk2);
									flag = true;
								}
							}
						}
					}
				}
			}

			if (flag)
				clearUnmatchedCells();
		} catch (Throwable t) {
			logger.error("matchTitleCells", t);
		}
	}

	/*
	 * 科目匹配引擎 - 负责将Word表格数据行单元格与概念建立关联。
	 */
	private List<String> textList;
	private List<String> tagList;
	private TableRow[] savedRows;
	private List<IMapInfo> mapInfos;

	/**
	 * 清除未匹配的单元格。
	 *
	 * @return 是否有被清理的单元格
	 */
	private boolean clearUnmatchedCells() {
		// For caption rows linked to one data row, maps each data column to the template mapping
		// linked there; a Word cell of that row whose control resolves to a mapping present in
		// another column but absent from its own loses the control, is confirmed and its cache
		// cleared. Example: mapping A linked to column 1 and a control for A in column 3 with
		// nothing mapped there removes that control. Returns false at once when a link column lies
		// outside the logic table.
		boolean handled = false;
		WdLogicTable logicTable = this.dataTable.table.getLogicTable();

		for (int rowIndex = 0; rowIndex < this.getRows().length; rowIndex++) {
			TableRow row = this.getRows()[rowIndex];
			if (row.isCaptionRow()) {
				int[] links = row.getLinkIndexes();
				if (links.length == 1) {
					IMapInfo[] mappings = new IMapInfo[logicTable.getColumnCount()];

					for (TableCell cell : row.cells) {
						if (cell != null && cell.links != null && cell.hasMapInfo()) {
							for (CellBinding link : cell.links) {
								if (link.column >= mappings.length) {
									return false;
								}
								mappings[link.column] = cell.getPrimaryMapInfo();
							}
						}
					}

					int linkedRowIndex = links[0];
					WdLogicRow logicRow = logicTable.getLogicRows().get(linkedRowIndex);

					for (int colIndex = 0; colIndex < logicRow.getCells().size(); colIndex++) {
						WdLogicCell cell = logicRow.getCell(colIndex);
						if (cell != null && cell.IsPrimaryCell(linkedRowIndex, colIndex)
								&& cell.getTargetControl() != null) {
							IMapInfo tagMap = this.axisContext.mapping.getMapping(cell.getTargetControl().getSourceTag());
							if (tagMap != null && mappings[colIndex] == null &&
								ArrayUtil.indexOf(mappings, tagMap) != -1) {
								WdCell primaryCell = cell.getPrimaryCell();
							primaryCell.removeCellControl();
							primaryCell.setConfirmed(true);
							primaryCell.clearCache();
								handled = true;
							}
						}
					}
				}
			}
		}

		return handled;
	}

	/**
	 * Keeps candidates whose position fits the template: the nearest cell above spanning this
	 * column is the parent, and a candidate survives only if the data cell the same number of rows
	 * above it holds one of the parent's mappings. Example: template row 3 under a parent on row 1
	 * checks data row 5 against data row 3. Returns null when nothing survives, and the input
	 * unchanged for row 0 or a parent without mapping.
	 */
	private CellBinding[] filterCandidates(TableCell tableCell, CellBinding[] candidates) {
		int rowIndex = tableCell.rowIndex;
		if (rowIndex == 0) return candidates;
		int colIndex = tableCell.colIndex;
		TableCell parentCell = null;

		for (int i = rowIndex - 1; i > -1; i--) {
			TableRow row = this.rows[i];
			parentCell = row.getSpanningCell(colIndex);
			if (parentCell != null) {
				break;
			}
		}

		if (parentCell != null && parentCell.getPrimaryMapInfo() != null) {
			int rowOffset = rowIndex - parentCell.rowIndex;
			CellBinding[] filtered = null;

			for (CellBinding candidate : candidates) {
				int sourceRowIndex = candidate.row - rowOffset;
				CellBinding sourceCell = this.matrix.getResolvedCell(sourceRowIndex, candidate.column);
				if (sourceCell != null && parentCell.containsAnyMapInfo(sourceCell.mappings)) {
					if (filtered == null) {
						filtered = new CellBinding[]{candidate};
					} else {
						filtered = (CellBinding[]) ArrayUtil.append(filtered, candidate);
					}
				}
			}

			return filtered;
		}
		return candidates;
	}

	private boolean matchTitleCells2() {
		boolean handled = false;

		for (int rowIndex = 0; rowIndex < this.getRows().length; rowIndex++) {
			TableRow row = this.getRows()[rowIndex];
			if (row.isCaptionRow()) {
				// Picks the data row to compare: row 0 uses its single linked data row and
				// otherwise data row 0; other caption rows need exactly one linked data row.
				int tagRowIndex = -1;
				int[] linkedRows = row.getLinkIndexes();
				if (rowIndex == 0) {
					if (linkedRows.length == 0) {
						tagRowIndex = 0;
					} else if (linkedRows.length == 1) {
						tagRowIndex = linkedRows[0];
					} else {
						tagRowIndex = 0;
					}
				} else if (linkedRows.length == 1) {
					tagRowIndex = linkedRows[0];
				}

				if (tagRowIndex != -1) {
					boolean changed = false;

					// An unlinked caption cell with text collects the cells of that data row whose
					// text partially matches it by alias; only a single candidate is used.
					for (TableCell tableCell : row.cells) {
						if (tableCell != null && !StringUtils.isEmpty(tableCell.text) &&
							(tableCell.links == null || tableCell.links.length == 0)) {
							if (this.synonymCache == null) {
								this.synonymCache = new HashMap();
							}

							SynonymData tableCellData = this.synonymCache.get(tableCell.text);
							if (tableCellData == null) {
								tableCellData = new SynonymData(tableCell.text, this.cache, this.label2);
								this.synonymCache.put(tableCell.text, tableCellData);
							}
							CellBinding[] candidates = null;

							for (CellBinding candidate : this.matrix.rows[tagRowIndex].cells) {
								if (candidate != null && !StringUtils.isEmpty(candidate.text)) {
									SynonymData candidateData = this.synonymCache.get(candidate.text);
									if (candidateData == null) {
										candidateData = new SynonymData(candidate.text, this.cache, this.label2);
										this.synonymCache.put(candidate.text, candidateData);
									}

									if (tableCellData.isPartialAliasMatch(candidateData, this.template)) {
										if (candidates == null) {
											candidates = new CellBinding[]{candidate};
										} else {
											candidates = (CellBinding[]) ArrayUtil.append(candidates, candidate);
										}
									}
								}
							}

							if (candidates != null && candidates.length == 1) {
								WdLogicCell candidateCell = this.dataTable.table.getLogicCell(candidates[0].row,
										candidates[0].column);
								// If that data cell's control already carries this cell's mapping
								// name, the link is added directly; otherwise the candidate must
								// pass filterCandidates, and setLinks may leave the cell without
								// links.
								if (candidateCell != null && candidateCell.getTargetControl() != null &&
									StringUtils.equals(candidateCell.getTargetControl().getTag(),
											tableCell.getMapName())) {
									tableCell.addLink(candidates[0]);
									continue;
								}

								candidates = this.filterCandidates(tableCell, candidates);
								tableCell.setLinks(candidates);
								if (candidates != null && candidates.length > 0) {
									changed = true;
									logger.info(new StringBuilder().append("召回标题单元格：").append(tableCell.text)
											.append(" ~ ").append(candidates[0].text).toString());
								}
							}
						} else if (tableCell != null && tableCell.links != null && tableCell.links.length > 1) {
							// Cells that already hold several links are narrowed through
							// filterCandidates as well.
							tableCell.setLinks(this.filterCandidates(tableCell, tableCell.links));
						}
					}

					if (changed && logger.isInfoEnabled()) {
						logger.info(new StringBuilder().append("@").append(this.dataTable.table.getTitle()).toString());
						logger.info(this.matrix.rows[0].toString());
					}
				}

				// A single-linked caption cell with one mapping, whose data cell carries a control
				// for another mapping, strips that Word cell's controls and confirms it, provided
				// the binding is unmapped, has the same text or the row lacks a single label of
				// that text, and holds at most one mapping.
				for (TableCell linkedCell : row.cells) {
					if (linkedCell != null && linkedCell.links != null && linkedCell.links.length == 1) {
						CellBinding binding = linkedCell.links[0];
						WdLogicCell logicCell = this.logicTable.getCell(binding.row, binding.column);
						WdCell primaryCell = logicCell != null ? logicCell.getPrimaryCell() : null;
						if (primaryCell != null && logicCell.getTargetControl() != null &&
							linkedCell.countMapInfos() == 1 &&
							!StringUtils.equals(logicCell.getTargetControl().getSourceTag(), linkedCell.getMapName()) &&
							(binding.mappings == null || StringUtils.equals(binding.text, linkedCell.text) ||
								!row.hasSingleLabel(linkedCell.text)) &&
							(!(binding.mappings instanceof IMapInfo[]) || ((IMapInfo[]) binding.mappings).length <= 1)) {
							for (IWordControl control : primaryCell.getCellControls()) {
								control.removeControl(false);
							}

							primaryCell.clearCache();
							primaryCell.setConfirmed(true);
							handled = true;
						}
					}
				}

				// Read before the serial step below adds links; the row-0 tuple step uses this
				// earlier value.
				int[] captionLinks = row.getLinkIndexes();

				for (TableCell serialCell : row.cells) {
					if (serialCell != null && (serialCell.links == null || serialCell.links.length == 0)) {
						// An unlinked serial-concept cell, the only serial concept in its row,
						// links to every unmapped data cell with text in the single linked data
						// row.
						if (serialCell.getPrimaryMapInfo() instanceof MapItemType &&
							((MapItemType) serialCell.getPrimaryMapInfo()).isSerialConcept() &&
							row.countSerialConcepts() == 1) {
							int[] serialLinks = row.getLinkIndexes();
							if (serialLinks.length == 1) {
								for (CellBinding binding : this.matrix.rows[serialLinks[0]].cells) {
									if (binding != null && !StringUtils.isEmpty(binding.text) && binding.mappings == null) {
										serialCell.addLink(binding);
										handled = true;
									}
								}
							}
						}
					}
				}

				// Row 0 with exactly one item cell, belonging to a virtual tuple, and a single
				// linked data row: data cells mapped to that item but tagged differently lose
				// their control and are reset; unmapped data cells with text link to the tuple
				// cell, and such a cell's control is removed when the binding's map info is not
				// one of the tuple cell's.
				if (rowIndex == 0) {
					int itemConcepts = 0;
					TableCell tupleCell = null;
					List<MapItemType> itemTypes = new ArrayList<>();

					for (TableCell itemCell : row.cells) {
						if (itemCell != null) {
							IMapInfo mapInfo = itemCell.getPrimaryMapInfo();
							MapItemType itemType = mapInfo instanceof MapItemType ? (MapItemType) mapInfo : null;
							if (itemType != null) {
								++itemConcepts;
								if (!StringUtils.isEmpty(itemType.getParentConcept()) &&
									itemType.lookupVirtualTuple(itemType.getParentConcept()) != null) {
									itemTypes.add(itemType);
									tupleCell = itemCell;
								}
							}
						}
					}

					if (itemConcepts == 1 && itemTypes.size() == 1 && tupleCell != null &&
						captionLinks.length == 1) {
						TagRow tagRow = this.matrix.rows[captionLinks[0]];
						MapItemType desired = itemTypes.get(0);

						for (CellBinding binding : tagRow.cells) {
							if (binding != null && binding.mappings == desired) {
								WdCell cell = binding.cell;
								if (cell != null && cell.getTargetControl() != null &&
									!StringUtils.equals(cell.getTargetControl().getTag(), desired.getName())) {
									cell.getTargetControl().removeControl(false);
									if (cell != null) {
										cell.reset();
									}

									cell.setConfirmed(true);
								}
							} else if (binding != null && !StringUtils.isEmpty(binding.text) && binding.mappings == null) {
								tupleCell.addLink(binding);
								handled = true;
								if (binding.getMapInfo() != null && !tupleCell.containsMapInfo(binding.getMapInfo())) {
									WdLogicCell cell = this.logicTable.getCell(binding.row, binding.column);
									if (cell.IsPrimaryCell(binding.row, binding.column)) {
										IWordControl control = cell.getTargetControl();
										if (control != null) {
											control.removeControl(false);
											cell.getPrimaryCell().reset();
											cell.getPrimaryCell().setConfirmed(true);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Data rows 1 to 4: the first unmapped row holding 单位 (unit) and otherwise only texts
		// MapMultiple.isMaybeScale accepts is a unit line; its first cell is confirmed, its row
		// tagged without a control and the scan stops. A null row also ends the scan.
		for (int rowIndex = 1; rowIndex <= 4 && rowIndex < this.matrix.rows.length; rowIndex++) {
			TagRow tagRow = this.matrix.rows[rowIndex];
			if (tagRow == null) {
				break;
			}

			boolean hasMapping = false;
			boolean hasValue = false;
			boolean hasUnit = false;

			for (CellBinding cell : tagRow.cells) {
				if (cell == null) {
					continue;
				}

				if (cell.mappings != null) {
					hasMapping = true;
					break;
				}

				String text = cell.text;
				if (!StringUtils.isEmpty(text)) {
					if ("单位".equals(text)) {
						hasUnit = true;
					} else if (!MapMultiple.isMaybeScale(text)) {
						hasUnit = true;
						hasValue = true;
						break;
					}
				}
			}

			if (!hasMapping && !hasValue && hasUnit) {
				if (SystemUtils.IS_OS_WINDOWS) {
					ConceptTagger.logger.info(new StringBuilder().append("确认普通行（单位）：").append(tagRow).append(" @")
							.append(this.logicTable.getSourceTable().getTitle()).toString());
				}

				WdLogicCell targetCell = this.logicTable.getCell(rowIndex, 0);
				targetCell.getPrimaryCell().setConfirmed(true);
				targetCell.getPrimaryCell().getRow().setTagNoControl(true);
				break;
			}
		}

		return handled;
	}

	/**
	 * 解决首行重复单元格：同一概念对应多个带控件的单元格时，若恰有一个单元格的文字与占位符文字匹配，
	 * 则移除其余单元格的控件并标记为已确认。
	 */
	private boolean resolveDuplicateCells() {
		WdRow headerRow = this.dataTable.table.getRow(0);
		if (headerRow == null) {
			return false;
		} else {
			// Groups header-row Word cells that carry a control by source tag, a single cell for a
			// tag seen once and an array for repeats; a map size equal to the control count
			// therefore means no tag repeats.
			HashMap<String, Object> conceptCellMap = new HashMap<>();
			int totalWithControl = 0;

			for (WdCell cell : headerRow.getCells()) {
				IWordControl control = cell.getTargetControl();
				if (control != null) {
					String tag = control.getSourceTag();
					++totalWithControl;
					Object existing = conceptCellMap.get(tag);
					if (existing == null) {
						conceptCellMap.put(tag, cell);
					} else if (existing instanceof WdCell) {
						conceptCellMap.put(tag, new WdCell[]{(WdCell) existing, cell});
					} else if (existing instanceof WdCell[]) {
						conceptCellMap.put(tag, ArrayUtil.append((WdCell[]) existing, cell, WdCell.class));
					}
				}
			}

			if (conceptCellMap.size() == totalWithControl) {
				return false;
			} else {
				XmtTemplate template = this.dataTable.table.getOwnerDocument().getTemplate();
				boolean handled = false;

				for (Map.Entry<String, Object> entry : conceptCellMap.entrySet()) {
					if (entry.getValue() instanceof WdCell[]) {
						MapLogicCell mapCell = this.mapTable.getCell(entry.getKey());
						if (mapCell == null) {
							continue;
						}

						MapPlaceholder mapPlaceholder = mapCell.getActiveMapping() instanceof MapPlaceholder ?
								(MapPlaceholder) mapCell.getActiveMapping() : null;
						if (mapPlaceholder == null || StringUtils.isEmpty(mapPlaceholder.getWordText())) {
							continue;
						}

						// Skips the tag when the first item found in the placeholder's column
						// belongs to a virtual tuple extending to the right.
						int colIndex = mapCell.getColumnIndex();
						boolean skip = false;

						for (MapLogicRow mapRow : this.mapTable.getRows()) {
							MapLogicCell conceptCell = mapRow.getCell(colIndex);
							if (conceptCell == null) {
								continue;
							}

							MapItemType itemType = conceptCell.getActiveMapping() instanceof MapItemType ?
									(MapItemType) conceptCell.getActiveMapping() : null;
							if (itemType != null) {
								if (!StringUtils.isEmpty(itemType.getParentConcept())) {
									VirtualTuple tupleConcept = itemType.lookupVirtualTuple(itemType.getParentConcept());
									skip = tupleConcept != null && tupleConcept.getOrientation() == ExtendDirection.Right;
								}
								break;
							}
						}

						if (skip) {
							continue;
						}

						if (this.synonymCache == null) {
							this.synonymCache = new HashMap<>();
						}

						SynonymData expectedData = this.synonymCache.get(mapPlaceholder.getWordText());
						if (expectedData == null) {
							expectedData = new SynonymData(mapPlaceholder.getWordText(), this.cache, this.label2);
							this.synonymCache.put(mapPlaceholder.getWordText(), expectedData);
						}

						// Compares each duplicate cell's text with the placeholder's word text;
						// only when exactly one matches do the others lose their controls and get
						// confirmed.
						int matchCount = 0;
						List<WdCell> mismatched = new ArrayList<>();

						for (WdCell cell : (WdCell[]) entry.getValue()) {
							SynonymData cellData = new SynonymData(cell.getInnerText(), this.cache, this.label2);
							if (expectedData.isMatch4Keep(cellData, template)) {
								++matchCount;
							} else {
								mismatched.add(cell);
							}
						}

						if (matchCount == 1) {
							for (WdCell cell : mismatched) {
								for (IWordControl control : cell.getCellControls()) {
									control.removeControl(false);
								}

								cell.clearCache();
								cell.setConfirmed(true);
								handled = true;
							}
						}
					}
				}

				return handled;
			}
		}
	}

	/**
	 * If any template first cell links solely to a data cell in column 0, every template first
	 * cell then drops its links to other data columns.
	 */
	private void propagateColumnMappings() {
		boolean upgrade = false;

		int idx;
		for (idx = 0; idx < this.rows.length; ++idx) {
			TableCell cell = this.rows[idx].getCell(0);
			if (cell != null && cell.links != null && cell.links.length == 1 &&
				cell.links[0].column == 0) {
				upgrade = true;
				break;
			}
		}

		if (upgrade) {
			for (idx = 0; idx < this.rows.length; ++idx) {
				TableCell cell = this.rows[idx].getCell(0);
				if (cell != null && cell.links != null) {
					for (CellBinding binding : cell.links) {
						if (binding.column != 0) {
							cell.removeLink(binding);
						}
					}
				}
			}

		}
	}

	/**
	 * A label-only row (no item cells) whose first cell links to one data row with decimal values
	 * passes that link to the subtotal row of the tuple that follows, at rowIndex + 1 + max(1,
	 * default rows). Example: a label on row 4 followed by a 2-row tuple checks row 7. The move
	 * needs that row's first cell to be an unlinked placeholder containing 小计 (subtotal).
	 */
	private void alignSubtotalRows() {
		for (int rowIndex = 0; rowIndex < this.rows.length - 2; ++rowIndex) {
			TableRow currentRow = this.rows[rowIndex];
			boolean leafRow = !currentRow.hasItemCell();
			if (leafRow) {
				TableCell labelCell = currentRow.getCell(0);
				if (labelCell != null && labelCell.links != null && labelCell.links.length == 1) {
					int dataRowIndex = labelCell.links[0].row;
					TagRow dataRow = this.matrix.rows[dataRowIndex];
					if (dataRow != null && dataRow.hasDecimalValue()) {
						MapTuple parentTuple = null;

						for (TableCell nextCell : this.rows[rowIndex + 1].cells) {
							if (nextCell != null && nextCell.mapInfo instanceof MapItemType) {
								MapItemType itemType = (MapItemType) nextCell.mapInfo;
								if (itemType.getParent() instanceof MapTuple) {
									parentTuple = (MapTuple) itemType.getParent();
									break;
								}
							}
						}

						if (parentTuple != null) {
							int subtotalRows = Math.max(1, parentTuple.getDefaultRows());
							int subtotalRowIndex = rowIndex + 1 + subtotalRows;
							TableCell subtotalLabel = getCellAt(subtotalRowIndex, 0);
							if (subtotalLabel != null && subtotalLabel.text != null &&
								subtotalLabel.text.contains("小计") &&
								(subtotalLabel.links == null || subtotalLabel.links.length == 0) &&
								subtotalLabel.mapInfo instanceof MapPlaceholder) {
								// The array is held before the links are removed, so the same
								// bindings can be added to the subtotal cell.
								CellBinding[] clone = labelCell.links;

								for (CellBinding binding : clone) {
									labelCell.removeLink(binding);
								}

								for (CellBinding binding : clone) {
									subtotalLabel.addLink(binding);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Second chance by position: a mapped template first cell not linked exactly once links to the
	 * data first cell of the same row index when that cell is unmapped with text, both texts pass
	 * isMatch4Keep and isValidMatch, and the data cell is not confirmed.
	 */
	private void matchLeadingCells() {
		int length = Math.min(this.rows.length, this.matrix.rows.length);

		for (int rowIndex = 1; rowIndex < length; ++rowIndex) {
			TableCell tableCell = getCellAt(rowIndex, 0);
			if (tableCell != null && !StringUtils.isEmpty(tableCell.text) &&
				tableCell.hasMapInfo() && (tableCell.links == null || tableCell.links.length != 1)) {
				CellBinding dataCell = this.matrix.getCell(rowIndex, 0);
				if (dataCell != null && dataCell.mappings == null &&
					!StringUtils.isEmpty(dataCell.text)) {
					if (this.synonymCache == null) {
						this.synonymCache = new HashMap();
					}

					SynonymData tableCellData = this.synonymCache.get(tableCell.text);
					if (tableCellData == null) {
						tableCellData = new SynonymData(tableCell.text, this.cache, this.label2);
						this.synonymCache.put(tableCell.text, tableCellData);
					}

					SynonymData dataCellData = this.synonymCache.get(dataCell.text);
					if (dataCellData == null) {
						dataCellData = new SynonymData(dataCell.text, this.cache, this.label2);
						this.synonymCache.put(dataCell.text, dataCellData);
					}

					if (tableCellData.isMatch4Keep(dataCellData, this.axisContext.template) &&
						this.isValidMatch(tableCell, tableCellData, dataCellData, MatchType.NormalizedText)) {
						WdLogicCell logicCell = this.logicTable.getCell(dataCell.row, dataCell.column);
						if (logicCell == null || !logicCell.getPrimaryCell().isConfirmed()) {
							tableCell.addLink(dataCell);
						}
					}
				}
			}
		}

		// An unlinked last row reading 合计 (total) or 买入返售金融资产账面价值 links to a last data row
		// labelled 净额 (net) or '/'.
		TableCell totalCell = this.getCellAt(this.rows.length - 1, 0);
		if (totalCell != null && totalCell.links == null &&
			("合计".equals(totalCell.text) || "买入返售金融资产账面价值".equals(totalCell.text))) {
			CellBinding dataTotal = this.matrix.getCell(this.matrix.rows.length - 1, 0);
			if (dataTotal != null && dataTotal.mappings == null &&
				("净额".equals(dataTotal.text) || "/".equals(dataTotal.text))) {
				totalCell.addLink(dataTotal);
			}
		}

	}

	/**
	 * First fix: the first label-only row reading within one year (1年以内 or 一年以内) hands its single
	 * link to the within-one-year subtotal row when the data row holds decimals and the subtotal
	 * is unlinked; the scan stops at that row either way.
	 */
	private void trimPeriodRanges() {
		TableRow[] tableRows = this.rows;
		int rowCount = tableRows.length;

		int rowIndex;
		String infoText;
		int idx1;
		for (rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
			TableRow tableRow = tableRows[rowIndex];
			TableCell firstCell = tableRow.getCell(0);
			if (firstCell == null) {
				continue;
			}

			infoText = firstCell.text;
			if (("1年以内".equals(infoText) || "一年以内".equals(infoText))
				&& !tableRow.hasItemCell()) {
				if (firstCell.links != null && firstCell.links.length == 1) {
					CellBinding binding = firstCell.links[0];
					TagRow tagRow = this.matrix.rows[binding.row];
					if (tagRow != null && tagRow.hasDecimalValue()) {
						TableCell subCell = this.findSubtotalCell();
						if (subCell != null && (subCell.links == null || subCell.links.length == 0)) {
							firstCell.removeLink(binding);
							subCell.addLink(binding);
						}
					}
				}
				break;
			}
		}

		tableRows = this.rows;
		rowCount = tableRows.length;

		// Second fix: four-character range labels X至Y年 or X到Y年 compare their first and, if that
		// agrees, third characters with the linked data text of the same shape; a differing
		// StringHelper.getNumberIndex result for the template character clears the links. Example:
		// template 1至2年 linked to 2至3年 is unlinked.
		for (rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
			TableRow tableRow = tableRows[rowIndex];
			TableCell firstCell = tableRow.getCell(0);
			if (firstCell != null && firstCell.links != null && firstCell.links.length == 1) {
				infoText = firstCell.text;
				if (infoText != null && infoText.length() == 4 && infoText.charAt(3) == '年' &&
					(infoText.charAt(1) == '至' || infoText.charAt(1) == '到')) {
					CellBinding lCell = firstCell.links[0];
					if (!StringUtils.isEmpty(lCell.text) &&
						!StringUtils.equals(lCell.text, firstCell.text)) {
						String vInfoText = lCell.text;
						if (vInfoText.length() == 4 && vInfoText.charAt(3) == '年' &&
							(vInfoText.charAt(1) == '至' || vInfoText.charAt(1) == '到')) {
							idx1 = StringHelper.getNumberIndex(vInfoText.charAt(0));
							int idx2 = StringHelper.getNumberIndex(infoText.charAt(0));
							if (idx2 != -1 && idx2 != idx1) {
								firstCell.setLinks((CellBinding[]) null);
							} else {
								idx1 = StringHelper.getNumberIndex(vInfoText.charAt(2));
								idx2 = StringHelper.getNumberIndex(infoText.charAt(2));
								if (idx2 != -1 && idx2 != idx1) {
									firstCell.setLinks((CellBinding[]) null);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * First template row reading 1年以内小计 or 一年以内小计 that also has item cells; null if none.
	 */
	private TableCell findSubtotalCell() {
		TableRow[] tableRows = this.rows;
		int rowCount = tableRows.length;

		for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
			TableRow tableRow = tableRows[rowIndex];
			TableCell firstCell = tableRow.getCell(0);
			if (firstCell != null) {
				String cellText = firstCell.text;
				if (("1年以内小计".equals(cellText) || "一年以内小计".equals(cellText))
						&& tableRow.hasItemCell()) {
					return firstCell;
				}
			}
		}

		return null;
	}

	private String name;
	private List<RowRegion> extraRegions;
	private static int[] ordinalMap;

	/**
	 * 同一占位符映射到多个不相邻的行时，取消这些映射
	 */
	private void dedupeTupleMappings() {
		// Runs only for tables with tuple rows; placeholders inside a tuple are skipped in every
		// loop below.
		if (!this.mapTable.containsTupleRow()) {
			return;
		}
		// 获取所有已映射行（去元组项）
		Map<MapPlaceholder, CellBinding[]> rowsMapped = new HashMap<>();
		// rowsMapped gathers, per placeholder, the data cells linked once from template first
		// cells and then the data first cells mapped to it; isHadLink becomes true as soon as a
		// placeholder gains a second distinct cell.
		boolean isHadLink = false;
		for (TableRow row : getRows()) {
			TableCell cell = row.getCell(0);
			if (cell == null || cell.links == null || cell.links.length != 1)// 只处理被连接一次的
				continue;
			CellBinding link = cell.links[0];
			if (cell.mapInfo instanceof MapPlaceholder) {
				MapPlaceholder mapPlaceholder = (MapPlaceholder) cell.mapInfo;
				if (mapPlaceholder.getParent() instanceof MapTuple)// 跳过元组里的项目
					continue;
				CellBinding[] links = rowsMapped.get(mapPlaceholder);
				if (links == null) {
					links = new CellBinding[] { link };
					rowsMapped.put(mapPlaceholder, links);
				} else {
					if (-1 == ArrayUtil.find(links, link)) {// 记录新的映射行
						rowsMapped.put(mapPlaceholder, (CellBinding[]) ArrayUtil.append(links, link));
						isHadLink = true;
					}
				}
			}
		}
		for (TagRow row : this.matrix.rows) {
			CellBinding cell = row.getCell(0);
			if (cell == null)
				continue;
			Object map1 = cell.mappings;
			if (map1 instanceof MapPlaceholder) {
				MapPlaceholder mapPlaceholder = (MapPlaceholder) map1;
				if (mapPlaceholder.getParent() instanceof MapTuple)// 跳过元组里的项目
					continue;
				CellBinding[] links = rowsMapped.get(mapPlaceholder);
				if (links == null) {
					links = new CellBinding[] { cell };
					rowsMapped.put(mapPlaceholder, links);
				} else {
					if (-1 == ArrayUtil.find(links, cell)) {// 记录新的映射行
						rowsMapped.put(mapPlaceholder, (CellBinding[]) ArrayUtil.append(links, cell));
						isHadLink = true;
					}
				}
			}
		}
		if (!isHadLink) {
			return;
		}
		// Template row 0 is skipped here.
		int rowIdx = -1;
		for (TableRow row : getRows()) {
			rowIdx++;
			if (rowIdx == 0) {// 标题行
				continue;
			}
			// 检查是否有重复行
			TableCell cell = row.getCell(0);
			if (cell == null || cell.links == null || cell.links.length != 1)// 只处理被连接一次的
				continue;
			IMapInfo info = cell.getPrimaryMapInfo();
			if (info instanceof MapPlaceholder) {
				CellBinding[] links = rowsMapped.get((MapPlaceholder) info);
				// A placeholder that reached several data rows that are not consecutive loses its
				// template link, and all of those bindings lose their mappings; bindings on rows 4
				// and 5 stay, bindings on rows 4 and 7 are cleared.
				if (links != null && links.length > 1) {
					// 多次映射，是否是相邻行
					if (!isContiguous(links)) {// 同一个占位符映射到多个不连续的行
						cell.setLinks(null);
						for (CellBinding link : links) {
							link.clearMappings();// 取消映射
						}
					}
				}
			}
		}
	}

	/**
	 * True when each binding is exactly one row below the one before it, in array order; zero or
	 * one binding counts as contiguous.
	 */
	private boolean isContiguous(CellBinding[] links) {
		for (int i = 0; i < links.length - 1; i++) {
			CellBinding current = links[i];
			CellBinding next = links[i + 1];
			if (current.row + 1 == next.row)// 相邻
				continue;
			return false;// 不相邻
		}
		return true;
	}

	/**
	 * 调整合计行与一年以内、一年以上行
	 */
	private void adjustTotalRows() {
		// 获取所有模板行数
		int rowCount = this.rows != null ? getRows().length : 0;
		// Preconditions: more than two template rows, a last first cell reading 合计, a row above it
		// not starting with 减 (less), a mapping row found by the total's tag at index 1 or more,
		// tuple rows in the table and more than four data rows.
		if (rowCount <= 2) {
			return;
		}
		// 最后一行
		TableCell lastCell = getCellAt(rowCount - 1, 0);
		if (lastCell == null) {
			return;
		}
		if (!"合计".equals(lastCell.text)) {
			return;
		}

		TableCell prevCell = getCellAt(rowCount - 2, 0);
		if (prevCell == null) {
			return;
		}

		String prevCellText = prevCell.text;
		if (prevCellText != null && prevCellText.startsWith("减")) {
			return;
		}
		// 合计行是否已自动标识
		MapLogicRow logicRow = this.mapTable.getRowByTag(lastCell.getMapName()); // 根据映射Name获取行
		int level = logicRow != null ? logicRow.getRowIndex() : -1;
		if (level < 1) {
			return;
		}
		// hasTuple
		if (!this.mapTable.containsTupleRow()) {
			return;
		}
		// 获取标签行数
		int rows = this.matrix.rows != null ? this.matrix.rows.length : 0;
		if (rows <= 4) {
			return;
		}

		// 获取最后一行标签行
		CellBinding lastTag = this.matrix.rows[rows - 1].getCell(0);
		if (lastTag == null) {
			return;
		}
		// Fires when the last data row mentions 一年以上 (over one year) and the row before it 一年内 or
		// 一年以内: the total is relinked to the last data row alone, both rows lose their mappings
		// and are confirmed, and the within-one-year row is marked dynamic.
		String lastText = lastTag.text;
		if (lastText != null && lastText.contains("一年以上")) {
			CellBinding prevTag = this.matrix.rows[rows - 2].getCell(0);
			if (prevTag == null) {
				return;
			}
			String prevTagText = prevTag.text;
			if (prevTagText != null && (prevTagText.contains("一年内") || prevTagText.contains("一年以内"))) {
				// 2个标签分别与合计行
				if (lastCell.links != null) {
					for (CellBinding cellBinding : lastCell.links) {
						lastCell.removeLink(cellBinding);
					}
				}
				WdTable table = this.dataTable.table;
				lastTag.clearMappings();
				lastCell.addLink(lastTag);
				table.getCell(rows - 1, 0).setConfirmed(true);
				prevTag.clearMappings();
				table.getCell(rows - 2, 0).setConfirmed(true);
				table.getCell(rows - 2, 0).setAttribute("dynamicRow", "true");// 设置拖标签时，末尾的行标为动态行
				// 上一行，非标签行
				CellBinding thirdTag = this.matrix.rows[rows - 3].getCell(0);
				// A third-from-last data row reading exactly 合计, 总计 or 小计 also loses its mapping
				// and is confirmed.
				String thirdText = thirdTag.text;
				if (thirdText != null && (thirdText.equals("合计") || thirdText.equals("总计") || thirdText.equals("小计"))) {
					// 清理映射
					thirdTag.clearMappings();
					table.getCell(rows - 3, 0).setConfirmed(true);
				}

				return;
			}
		}
		return;
	}

	/**
	 * 调整合计行和减值准备行
	 */
	private void adjustBalanceRows() {
		// 获取所有模板行数
		int rowCount = this.rows != null ? getRows().length : 0;
		if (rowCount <= 2) {
			return;
		}
		// 获取标签行数
		int rows = this.matrix.rows != null ? this.matrix.rows.length : 0;

		// -----------------
		// 表头检查
		boolean isBalance = false;// 是否可标记合计
		// The table qualifies when a header cell contains 账面余额 (book balance), or the title
		// contains 账龄 (aging) and at least two first-column texts from row 2 to the second-last
		// row match *至*年 or *年以上.
		TableRow headRow = this.rows[0];
		for (int col = 0; col < headRow.cells.length; col++) {
			TableCell cell = headRow.getCell(col);
			if (cell != null && cell.text != null) {
				if (cell.text.contains("账面余额")) {
					isBalance = true;
					break;
				}
			}
		}
		if (!isBalance) {
			// 标题是否有：账龄
			String title = this.dataTable.table.getTitle();
			if (title != null && title.contains("账龄")) {
				// 检查多行标签：年
				int tagYears = 0;
				int logicRows = this.logicTable.getRows().size() - 1;
				for (int row = 2; row < logicRows; row++) {
					WdLogicCell headCell = this.logicTable.getCell(row, 0);
					if (headCell == null)
						continue;
					String cellText = headCell.getPureText();
					if (WildcardMatching.isMatch(cellText, "*至*年") || WildcardMatching.isMatch(cellText, "*年以上")) {
						tagYears++;
						if (tagYears > 2) {
							break;
						}
					}
				}
				isBalance = tagYears >= 2;
			}
		}
		if (!isBalance) {
			return;
		}
		// 最后一行
		TableCell lastCell = getCellAt(rowCount - 1, 0);
		if (lastCell == null) {
			return;
		}
		if (!"合计".equals(lastCell.text)) {
			return;
		}
		// Shortcut: a last data row reading exactly 账面余额 links straight to an unlinked total.
		if (rows > 0) {
			CellBinding lastTagCell = matrix.rows[rows - 1].getCell(0);// 末行标签为账面余额且合计行未连接时，直接连接
			if (lastTagCell != null && "账面余额".equals(lastTagCell.text) && lastCell.links == null) {
				lastCell.addLink(lastTagCell);
				return;
			}
		}

		TableCell prevCell = getCellAt(rowCount - 2, 0);
		if (prevCell == null) {
			return;
		}

		String prevCellText = prevCell.text;
		if (prevCellText != null && prevCellText.startsWith("减")) {
			return;
		}
		if (rows <= 4) {
			return;
		}

		// 获取最后一行标签行
		CellBinding lastTag = this.matrix.rows[rows - 1].getCell(0);
		if (lastTag == null) {
			return;
		}
		// Otherwise the last data row must read like a total (合计, 小计 or 账面价值) and the nearest
		// non-empty row above it like an allowance (坏账准备, or 减 with 准备 or 损失); empty rows are
		// passed by walking up the matrix.
		String lastText = lastTag.text;
		if (!(lastText.contains("合计") || lastText.contains("小计") || lastText.contains("账面价值"))) {
			return;
		}
		CellBinding prevTag = this.matrix.rows[rows - 2].getCell(0);
		if (prevTag == null) {
			return;
		}
		String prevTagText = prevTag.text;
		while (StringUtils.isEmpty(prevTagText)) {// 找到有效标题行
			prevTag = this.matrix.rows[prevTag.row - 1].getCell(0);
			prevTagText = prevTag.text;
		}
		if (prevTagText != null && prevTagText.contains("坏账准备")
				|| prevTagText != null && prevTagText.contains("减") && (prevTagText.contains("准备") || prevTagText.contains("损失"))) {
			// 2个标签分别与合计行
			// 重新设置：用合计行重新标识
			CellBinding thirdTag = this.matrix.rows[prevTag.row - 1].getCell(0);
			// The next non-empty row above the allowance, when it reads 合计, 小计, 账面余额 or 总额,
			// becomes the total's only link. Example: rows 账面余额, 减：坏账准备, 账面价值 link the total to
			// 账面余额.
			String thirdText = thirdTag.text;
			while (StringUtils.isEmpty(thirdText)) {// 找到有效标题行
				thirdTag = this.matrix.rows[thirdTag.row - 1].getCell(0);
				thirdText = thirdTag.text;
			}
			CellBinding totalCell = null;
			if (thirdText != null && (thirdText.contains("合计") || thirdText.contains("小计") || thirdText.contains("账面余额") || thirdText.contains("总额"))) {
				// 合计行被合计行或其他标签占用，改用此标签
				totalCell = thirdTag;
			}
			// The allowance and last rows lose their mappings and every cell in them is confirmed
			// and reset; with no balance row found and a last text containing 合计 or 总计, the last
			// Word row is tagged without a control.
			if (lastCell.links != null) {
				for (CellBinding cellBinding : lastCell.links) {
					lastCell.removeLink(cellBinding);
				}
			}
			if (totalCell != null) {
				totalCell.mappings = null;
				lastCell.addLink(totalCell);
			}
			prevTag.mappings = null;// 取消标签标识
			lastTag.mappings = null; // 取消标签标识
			WdTable table = this.dataTable.table;
			table.getCell(lastTag.row, 0).setConfirmed(true);
			table.getCell(prevTag.row, 0).setConfirmed(true);
			// 清理标识
			for (WdCell cell : table.getRow(lastTag.row).getCells()) {
				cell.setConfirmed(true);
				cell.reset();
			}
			for (WdCell cell : table.getRow(prevTag.row).getCells()) {
				cell.setConfirmed(true);
				cell.reset();
			}
			if (totalCell != null) {// 已占用
				table.getCell(totalCell.row, 0).setConfirmed(true);// 标识知会
			} else if (lastText.contains("合计") || lastText.contains("总计")) {// 标识知会
				for (WdCell cell : table.getRow(table.getRows().size() - 1).getCells()) {
					table.getRow(table.getRows().size() - 1)
							.setTagNoControl(true);
					cell.setConfirmed(true);
					cell.reset();
				}
			}
		}
		return;
	}

	/**
	 * 对未映射的行做补充匹配，出错时仅记录日志
	 */
	public void complete() {
		try {
			matchUnmappedRows();
		} catch (Throwable e) {// 容错
			logger.error("matchCustomItemPost", e);
		}
	}

	/**
	 * 未映射的行，在扩展区（元组）标签区域做补充
	 */
	private void matchUnmappedRows() {
		// 是否有元组扩展区
		MapSection mapSection = this.mapTable.getSection();
		// Only for sections that support extension rows.
		if (mapSection == null || !mapSection.supportExtendRow()) {
			return;
		}
		// The extension region is found from the first header cell carrying a control: its mapping
		// and that mapping's ancestors are searched for an IExtendRegion with a row model, and
		// only that first controlled cell is examined.
		DocumentMapping docmap = this.axisContext.mapping;

		// 获取补充区
		IExtendRegion extendRegion = null;
		// 顺着首行，可以找到扩展区
		for (WdLogicCell headerCell : this.logicTable.getRow(0).getCells()) {
			IWordControl control = headerCell.getTargetControl();
			if (control != null) {
				// 分解出序列
				IMapInfo docmapInfo = docmap.getMapping(control.getTag());
				// 父级是否有标签扩展模板
				while (docmapInfo != null) {
					if (docmapInfo instanceof IExtendRegion) {
						IExtendRegion region = (IExtendRegion) docmapInfo;
						if (region.getRowModel() != null) {
							extendRegion = region;
							break;
						}
					}
					docmapInfo = docmapInfo.getParent();
				}
				break;
			}
		}
		// 扩展区都没有，当然不处理了
		if (extendRegion == null) {
			return;
		}

		// Rows open for extension: data rows whose first cell is unmapped with text and that pass
		// hasDistinctTexts.
		List<TagRow> availableRows = null;// 可映射行集合
		TagRow[] tagRows = this.matrix.rows;
		for (TagRow row : tagRows) {
			if (row.cells != null && row.cells.length > 0) {
				CellBinding exAxis = row.cells[0];
				if (exAxis != null && exAxis.mappings == null && !StringUtils.isEmpty(exAxis.text)) {// 扩展区未映射
					// 只要有相同的标签项.则跳过
					if (!row.hasDistinctTexts()) {
						continue;
					}
					// 加入可映射集合
					if (availableRows == null)
						availableRows = new ArrayList<>();
					availableRows.add(row);
				}
			}
		}
		if (availableRows == null || availableRows.isEmpty()) {
			return;
		}
		// The standard table name is the row model's concept prefix with 母公司 (parent company)
		// removed; a missing standard document or table ends the pass.
		String tableName = StringUtils.replace(extendRegion.getRowModel().ConceptPrefix, "母公司", "");// 表名
		if (StringUtils.isEmpty(tableName)) {
			return;
		}
		StdDocument stddocmap = StdDocument.loadDefault(this.axisContext.getServerContext(), this.axisContext.template);
		if (stddocmap == null) {
			return;
		}
		CustomTable customTable = stddocmap.getTable(tableName);
		if (customTable == null) {
			return;
		}
		// 转换现有行的标签
		this.logicTable.initAxisLogicTable(docmap); // 重新初始化逻辑表以关联维度

		// 重新匹配
		for (TagRow row : availableRows) {
			// Flagged rows are skipped; a row is tagged only when its first-cell text yields
			// exactly one standard item.
			if (row.isFlagOne()) {
				continue;
			}
			CellBinding labelCell = row.getCell(0);
			CustomItem[] items = customTable.getCustomItems(labelCell != null ? labelCell.text : StringUtils.EMPTY, this.taxonomy);
			if (items.length != 1) {
				// 仅处理唯一匹配的科目
				continue;
			}
			CustomItem item = items[0];
			// The concept counts as taken when a template row whose mapping row holds it already
			// links to a data cell other than this row's first cell; the row is then flagged
			// instead of tagged.
			boolean isVacant = true;
			// 科目是否已被占用，同一科目不可重复映射
			String concep = item.getConcept();
			if (!StringUtils.isEmpty(concep)) {
				// 含科目
				for (int i = 0; i < this.rows.length; i++) {
					TableCell cell = getCellAt(i, 0);
					IMapInfo mapInfo = cell != null ? cell.getPrimaryMapInfo() : null;
					if (mapInfo == null) {
						continue;
					}
					MapLogicRow mapRowTag = this.mapTable.getRowByTag(mapInfo.getName());
					if (mapRowTag == null) {
						continue;
					}
					if (!mapRowTag.hasConceptItem(concep)) {// 无科目
						continue;
					}
					// 映射行中已有对应的科目内容。监测其他补充行是否有相同科目
					if (cell.hasOtherLink(row.getCell(0))) { // 科目已被占用，不处理
						isVacant = false;
						break;
					}
				}
			}
			// 不可标识取消选中
			if (!isVacant) {
				row.setFlagOne(true);
			} else {
				tagConceptRow(row, item, extendRegion);
			}
		}
		this.dataTable.table.reset();
	}

	/**
	 * 补充扩展模板。仅拖拽
	 */
	private void matchExtendRegionItems() {
		// 是否有元组扩展区
		MapSection mapSection = this.mapTable.getSection();
		if (mapSection == null || !mapSection.supportExtendRow()) {
			return;
		}
		// Skipped when automatic tagging is disabled on the table's first cell.
		WdTable wtable = this.dataTable.table;
		// 整表未启用自动标签
		if (wtable.getCell(0, 0).isAutoTaggingDisabled()) {
			return;
		}
		DocumentMapping docmap = this.axisContext.mapping;
		TagRow[] tagRows = this.matrix.rows;

		// 获取补充区
		IExtendRegion extendRegion = null;
		// 顺着首行，可以找到扩展区
		for (WdLogicCell headerCell : this.logicTable.getRow(0).getCells()) {
			IWordControl control = headerCell.getTargetControl();
			if (control != null) {
				// 分解出序列
				IMapInfo docmapInfo = docmap.getMapping(control.getTag());
				// 父级是否有标签扩展模板
				while (docmapInfo != null) {
					if (docmapInfo instanceof IExtendRegion) {
						IExtendRegion region = (IExtendRegion) docmapInfo;
						if (region.getRowModel() != null) {
							extendRegion = region;
							break;
						}
					}
					docmapInfo = docmapInfo.getParent();
				}
				break;
			}
		}
		// 扩展区都没有，当然不处理了
		if (extendRegion == null) {
			return;
		}

		// 自动映射优先（科目相同），对未标识的行，尝试从标签库找平台匹配。如果有标签库的，未标识行行级别有变化，也可拖拽标签

		// 取当前补充行的标签项（根据小类标签）
		StdDocument stddocmap = StdDocument.loadDefault(this.axisContext.getServerContext(), this.axisContext.template);
		if (stddocmap == null) {
			return;
		}
		// 扩展行元组
		RowModel rowModelTag = extendRegion.getRowModel();
		String tableName = StringUtils.replace(rowModelTag.ConceptPrefix, "母公司", "");// 表名
		if (StringUtils.isEmpty(tableName)) {
			return;
		}
		CustomTable customTable = stddocmap.getTable(tableName);
		if (customTable == null) {
			return;
		}

		// 自动映射的就不用手动识别了
		// 拖拽标签
		boolean isDrag = false;
		// Step 1: for each linked template row below the header, standard items are looked up by
		// the cell's alias and then its text, together with the monetary concept of its mapping
		// row, and applyLookupItems prunes links the items' neighbour rules reject.
		for (int i = 1; i < getRows().length; i++) {
			TableCell cellInfo = getCellAt(i, 0);
			if (cellInfo == null || cellInfo.links == null) {
				continue;
			}
			if (!(cellInfo.links.length > 0 || "其他".equals(StringHelper.getPureText(cellInfo.alias)))) {// 仅处理已连接的行和“其他”行
				continue;
			}
			List<CustomItem> lookupItems = null; // 小类分割
			String alias = StringHelper.getPureText(cellInfo.alias);
			MapLogicRow logicRow = this.mapTable.getRowByTag(cellInfo.getMapName());
			MapItemType monItem = logicRow != null ? logicRow.getMonetaryItem() : null;
			String conceptId = monItem != null ? monItem.getConcept() : null;
			// 为空再取层级
			if (alias != null) {
				lookupItems = stddocmap.getCustomItemParents(alias, conceptId, tableName);
			}
			if (lookupItems == null) {
				lookupItems = stddocmap.getCustomItemParents(cellInfo.text, conceptId, tableName);
			}
			if (lookupItems == null) {
				continue;
			}
			// 拖拽标签
			applyLookupItems(cellInfo, i, lookupItems);
		} // for
		// Step 2: rows open for extension, chosen as in matchUnmappedRows.
		List<TagRow> availableRows = null;// 可映射行集合
		for (TagRow row : tagRows) {
			if (row.cells != null && row.cells.length > 0) {
				CellBinding exAxis = row.cells[0];
				// 映射有值，不参与处理
				if (exAxis != null && exAxis.mappings == null && !StringUtils.isEmpty(exAxis.text)) {// 扩展区未映射
					// 只要有相同的标签项.则跳过
					if (!row.hasDistinctTexts()) {
						continue;
					}
					// 加入可映射集合
					if (availableRows == null)
						availableRows = new ArrayList<>();
					availableRows.add(row);
				}
			}
		}
		if (availableRows == null || availableRows.isEmpty()) {
			return;
		}
		// Step 3: for each open row the nearest row above that is not open (stopping before row
		// 0), or else below, is inspected; a Word cell with a control ends the search, and a data
		// cell that is mapped but untagged gets a temporary control for its mapping, kept in
		// listControls.
		int tagRowIdx = this.matrix.rows.length;
		List<WdCellControl> listControls = new ArrayList<>(tagRowIdx);// 映射标签集合
		// 上移。寻找第一个有内容的行
		for (TagRow row : availableRows) {
			int idx = row.getFirstIndex();
			boolean isFound = false;
			// 按从下至上的行序查找，已映射且不参与补充的行
			for (int idx2 = idx - 1; idx2 > 0; idx2--) {
				TagRow row2 = this.matrix.rows[idx2];
				// 行。直到指定列
				if (availableRows.contains(row2)) {// 可供补充行
					continue;
				}
				// 映射后占用
				WdCell cell = wtable.getCell(idx2, 0);
				if (cell == null) {
					continue;
				}
				// 有标签控件
				if (cell.getTargetControl() != null) {
					isFound = true;
					break;
				}
				// 未拖拽
				CellBinding cellInfo2 = row2.getCell(0);
				if (cellInfo2 != null && cellInfo2.mappings instanceof IMapInfo) {// Map完毕
					listControls.add(cell.wrapCellControl((IMapInfo) cellInfo2.mappings));
					isFound = true;
					break;
				}
			}
			// 上移已找到
			if (isFound)
				continue;
			for (int i = idx + 1; i < tagRowIdx; i++) {
				TagRow row2 = this.matrix.rows[i];
				// 是否是可补充行
				if (availableRows.contains(row2))
					continue;
				// 映射后占用
				WdCell cell = wtable.getCell(i, 0);
				if (cell == null)
					continue;
				// 有标签控件
				if (cell.getTargetControl() != null) {
					isFound = true;
					break;
				}
				// 未拖拽
				CellBinding cellInfo2 = row2.getCell(0);
				if (cellInfo2 != null && cellInfo2.mappings instanceof IMapInfo) {// Map完毕
					listControls.add(cell.wrapCellControl((IMapInfo) cellInfo2.mappings));
					isFound = true;
					break;
				}
			}
		}

		// 对补充区域进行标识
		// 转换现有行的标签
		this.logicTable.initAxisLogicTable(docmap); // 重新初始化逻辑表以关联维度

		// 重新匹配
		for (TagRow row : availableRows) {
			// Step 4: one standard item is chosen per open row from its first-cell primary text.
			WdLogicCell cellEx = this.dataTable.table.getLogicCell(row.getFirstIndex(), 0);
			if (cellEx == null) {
				continue;
			}
			String categoryText = CLRString.trimAll(cellEx.getCellText());
			categoryText = StringHelper.getPrimaryText(categoryText, null);

			CustomItem[] items = customTable.getCustomItems(categoryText, this.taxonomy);
			if (items.length == 0) {
				continue;
			}
			// A single item without a parent concept is taken directly; otherwise items carrying
			// parent or non-parent concepts go to findMatchingItem, which reads neighbouring rows.
			CustomItem item = null;
			// 上层没有
			if (items.length == 1 && StringUtils.isEmpty(items[0].getParentConcept())) {
				item = items[0];
			} else {
				List<String> parentConcept = new ArrayList<>();
				for (CustomItem item2 : items) {
					String parent = item2.getParentConcept();
					if (!StringUtils.isEmpty(parent) && !parentConcept.contains(parent)) {
						parentConcept.add(parent);
					}
					parent = item2.getNonParentConcept();
					if (!StringUtils.isEmpty(parent) && !parentConcept.contains(parent)) {
						parentConcept.add(parent);
					}
				}
				// 上层是否有检测标签
				if (parentConcept.size() > 0) {
					// 指定查找
					item = findMatchingItem(row, items, parentConcept);
				} else {
					// 没有适合的
					// 再去找全部科目相同的。
					CustomItem matched1 = null;
					// Without neighbour rules: a unique item whose label equals the text; else
					// items whose concept has a row in the mapping table (one wins, several narrow
					// the list); else items with an exact label.
					int matches = 0;
					for (int i = items.length - 1; i > -1; i--) {
						CustomItem item2 = items[i];
						if (categoryText.equals(item2.getLabel())) {
							matched1 = item2;
							matches++;
						}
					}
					if (matches == 1) {
						item = matched1;
					} else {
						// 取在table列表中的科目
						CustomItem[] matchedArray = null;
						for (int i = items.length - 1; i > -1; i--) {
							CustomItem item2 = items[i];
							// 有多行情思，保留全部
							if (this.mapTable.getRowByConcept(item2.getConcept()).length == 0) {
								continue;
							}
							if (matchedArray == null) {
								matchedArray = new CustomItem[] { item2 };
							} else {
								matchedArray = (CustomItem[]) ArrayUtil.append(matchedArray, item2);
							}
						}
						if (matchedArray != null) {
							if (matchedArray.length == 1) {
								item = matchedArray[0];
							} else {
								items = matchedArray;
							}
						} else {
							for (CustomItem item2 : items) {
								if (StringUtils.equals(item2.getLabel(), categoryText)) {
									if (matchedArray == null) {
										matchedArray = new CustomItem[] { item2 };
									} else {
										matchedArray = (CustomItem[]) ArrayUtil.append(matchedArray, item2);
									}
								}
							}
							if (matchedArray != null) {
								if (matchedArray.length == 1) {
									item = matchedArray[0];
								} else {
									items = matchedArray;
								}
							}
						}
					}
					// 没有适合列（科目中没有指定）
					if (item == null) {
						// Last resort: the highest score; the scan runs from the end and switches
						// only on a strictly higher score, so on ties the later item wins.
						// Example: scores 3, 5, 5 pick the third item.
						CustomItem bestMatch = null;
						BigDecimal bestScore = null;
						// 从得分最高的选起
						for (int i = items.length - 1; i > -1; i--) {
							CustomItem item2 = items[i];
							if (bestMatch == null) {
								bestMatch = item2;
								bestScore = item2.getScore();
							} else {
								if (item2.getScore().compareTo(bestScore) > 0) {// 高分
									bestMatch = item2;
									bestScore = item2.getScore();
								}
							}
						}
						if (bestMatch != null) {
							item = bestMatch;
						}
					}
				}
			}
			// 没有判断出合适的科目
			if (item == null) {
				continue;
			}
			// Same occupied-concept check as in matchUnmappedRows.
			boolean isVacant = true;
			// 科目是否已被占用，同一科目不可重复映射
			String concep = item.getConcept();
			if (!StringUtils.isEmpty(concep)) {
				// 含科目
				for (int i = 0; i < this.rows.length; i++) {
					TableCell cell = getCellAt(i, 0);
					IMapInfo mapInfo = cell != null ? cell.getPrimaryMapInfo() : null;
					if (mapInfo == null) {
						continue;
					}
					MapLogicRow mapRowTag = this.mapTable.getRowByTag(mapInfo.getName());
					if (mapRowTag == null) {
						continue;
					}
					if (!mapRowTag.hasConceptItem(concep)) {// 无科目
						continue;
					}
					// 映射行中已有对应的科目内容。监测其他补充行是否有相同科目
					if (cell.hasOtherLink(row.getCell(0))) { // 科目已被占用，不处理
						isVacant = false;
						break;
					}
				}
			}
			// 不可标识取消选中
			if (!isVacant) {
				row.setFlagOne(true);
				continue;
			}
			tagConceptRow(row, item, extendRegion);
		} // For

		// 映射补充行的行
		for (TagRow row : availableRows) {
			// Step 5: open rows still unmapped after tagConceptRow become new tuple rows.
			CellBinding cellInfo1 = row.getCell(0);
			if (cellInfo1 != null && cellInfo1.mappings == null) {// 扩展区未映射
				// 映射
				wrapTupleRow(row, rowModelTag, extendRegion);
			}
		}

		// 重新加载表
		this.dataTable.table.reset();

		// 移除临时包装的标签控件
		for (WdCellControl control : listControls) {
			// The temporary controls from step 3 are removed after the table reset.
			control.removeControl(false);
		}
	}


    private void applyLookupItems(TableCell tableCell, int i, List<CustomItem> lookupItems) {
        if ("取得子公司及其他营业单位支付的现金净额".equals(tableCell.text)) {
            int a = 2;
        }

        // Splits the items into look-down and look-up lists; the list is read from its end, so
        // each list holds items in reverse order.
        List<CustomItem> lookDownItems = null;
        List<CustomItem> lookUpItems = null;
        for (int j = lookupItems.size() - 1; j > -1; j--) {
            CustomItem item = lookupItems.get(j);
            if (item.isLookDown()) {
                if (lookDownItems == null) {
                    lookDownItems = new ArrayList<>();
                }
                lookDownItems.add(item);
            }
            if (item.isLookUp()) {
                if (lookUpItems == null) {
                    lookUpItems = new ArrayList<>();
                }
                lookUpItems.add(item);
            }
            // Exclude words, separated by '|', drop links whose data text, with a trailing full-
            // or half-width colon removed, equals one; the method returns once the cell has no
            // links left.
            if (!StringUtils.isEmpty(item.getExclude())) {
                String[] exclude = StringUtils.split(item.getExclude(), '|');
                for (String exc : exclude) {
                    if (tableCell.links == null) {
                        return;
                    }
                    for (int k = tableCell.links.length - 1; k > -1; k--) {
                        CellBinding targetField = tableCell.links[k];
                        WdLogicCell logicCell = this.logicTable.getCell(targetField.row, targetField.column);
                        String text = logicCell != null ? logicCell.getPureText() : null;
                        if (null != text && (text.endsWith("：") || text.endsWith(":"))) {
                            text = text.substring(0, text.length() - 1).trim();
                        }
                        if (exc.equals(text)) { // 行首有需排除的关键字，则移除
                            tableCell.removeLink(targetField);
                            if (tableCell.links == null) {
                                return;
                            }
                        }
                    }
                }
            }
        }

        List<String> parents = new ArrayList<>();
        List<String> nonParents = new ArrayList<>();

        // Look-up rule: for each link, texts above it in the same data column are read until one
        // is a parent concept (the link is kept) or a non-parent concept (found but not kept);
        // other texts are passed over. If any link found such a text, links not kept are removed.
        if (lookUpItems != null && !lookUpItems.isEmpty()) {
            for (CustomItem item : lookUpItems) {
                if (!StringUtils.isEmpty(item.getParentConcept())) {
                    parents.add(item.getParentConcept());
                }
                if (!StringUtils.isEmpty(item.getNonParentConcept())) {
                    nonParents.add(item.getNonParentConcept());
                }
            }

            List<CellBinding> sameLinks = new ArrayList<>();
            boolean hasFound = false;
            for (int j = tableCell.links.length - 1; j > -1; j--) {
                CellBinding targetField = tableCell.links[j];
                for (int k = targetField.row - 1; k > -1; k--) {
                    WdLogicCell logicCell = this.logicTable.getCell(k, targetField.column);
                    String txt = logicCell != null ? logicCell.getPureText() : null;
                    if (null != txt && (txt.endsWith("：") || txt.endsWith(":"))) {
                        txt = txt.substring(0, txt.length() - 1).trim();
                    }

                    if (StringUtils.isEmpty(txt)) {
                        continue;
                    }
                    if (parents.contains(txt)) {
                        sameLinks.add(targetField);
                        hasFound = true;
                        break;
                    }
                    if (nonParents.contains(txt)) {
                        hasFound = true;
                        break;
                    }
                }
            }

            if (hasFound && sameLinks.size() < tableCell.links.length) {
                for (CellBinding targetField : tableCell.links) {
                    if (!sameLinks.contains(targetField)) {
                        tableCell.removeLink(targetField);
                    }
                }
            }

            if (tableCell.links == null) {
                return;
            }
        }

        // Look-down rule: the same check walking down the column with the items' down-parent and
        // non-down-parent concepts; a link that meets a down-parent text is kept, one meeting only
        // a non-down-parent text is removed.
        if (lookDownItems != null && !lookDownItems.isEmpty() && tableCell.links != null) {
            parents.clear();
            nonParents.clear();
            for (CustomItem item : lookDownItems) {
                if (!StringUtils.isEmpty(item.getDownParentConcept())) {
                    parents.add(item.getDownParentConcept());
                }
                if (!StringUtils.isEmpty(item.getNonDownParentConcept())) {
                    nonParents.add(item.getNonDownParentConcept());
                }
            }

            List<CellBinding> sameLinks = new ArrayList<>();
            boolean hasFound = false;
            for (int j = tableCell.links.length - 1; j > -1; j--) {
                CellBinding targetField = tableCell.links[j];
                for (int k = targetField.row + 1; k < this.matrix.rows.length; k++) {
                    WdLogicCell logicCell = this.logicTable.getCell(k, targetField.column);
                    String txt = logicCell != null ? logicCell.getPureText() : null;
                    if (null != txt && (txt.endsWith("：") || txt.endsWith(":"))) {
                        txt = txt.substring(0, txt.length() - 1).trim();
                    }

                    if (StringUtils.isEmpty(txt)) {
                        continue;
                    }

                    if (parents.contains(txt)) {
                        sameLinks.add(targetField);
                        hasFound = true;
                        break;
                    }
                    if (nonParents.contains(txt)) {
                        hasFound = true;
                        break;
                    }
                }
            }
            if (hasFound && sameLinks.size() < tableCell.links.length) {
                for (CellBinding targetField : tableCell.links) {
                    if (!sameLinks.contains(targetField)) {
                        tableCell.removeLink(targetField);
                    }
                }
            }
        }
    }

    /**
     * Splits the items by direction, then searches data first cells above and below the row for
     * texts listed in parentConcepts.
     */
    private CustomItem findMatchingItem(TagRow tagRow, CustomItem[] items, List<String> parentConcepts) {
        int index = tagRow.getFirstIndex();

        boolean hasFound = false;
        CustomItem hitItem = null;
        CustomItem hitItemDown = null;
        List<CustomItem> lookupItems = new ArrayList<>(items.length);
        List<CustomItem> nonHits = new ArrayList<>(items.length);
        List<CustomItem> lookdownItems = null;
        for (CustomItem item : items) {
            if (item.isLookUp()) {
                lookupItems.add(item);
            }
            if (item.isLookDown()) {
                if (lookdownItems == null) {
                    lookdownItems = new ArrayList<>(items.length);
                }
                lookdownItems.add(item);
            }
        }

        // 向上搜索
        if (!lookupItems.isEmpty()) {
            // Upward: at a text that is a parent concept, the first look-up item (scanning from
            // the end) whose parent concept equals it is the hit; items whose non-parent concept
            // equals it move to nonHits. The scan continues until a hit or until no look-up items
            // remain.
            for (int i = index - 1; i > -1; i--) {
                CellBinding tableField = this.matrix.getCell(i, 0);
                String text = StringHelper.getPrimaryText(tableField != null ? tableField.text : "", null);
                if (StringUtils.isEmpty(text)) {
                    continue;
                }
                if (!StringUtils.isEmpty(text) && parentConcepts.contains(text)) {
                    for (int j = lookupItems.size() - 1; j > -1; j--) {
                        CustomItem item = lookupItems.get(j);
                        if (StringUtils.equals(text, item.getParentConcept())) {
                            hasFound = true;
                            hitItem = item;
                            break;
                        }
                        if (StringUtils.equals(text, item.getNonParentConcept())) {
                            lookupItems.remove(j);
                            nonHits.add(item);
                        }
                    }
                }
                if (hasFound || lookupItems.isEmpty()) {
                    break;
                }
            }
        }

        // 向下搜索
        if (lookdownItems != null && !lookdownItems.isEmpty()) {

            // Items rejected upward are dropped from the look-down list before searching downward
            // with the down-parent concepts.
            if (!nonHits.isEmpty()) {
                for (int j = lookdownItems.size() - 1; j > -1; j--) {
                    CustomItem item = lookdownItems.get(j);
                    if (nonHits.contains(item)) {
                        lookdownItems.remove(j);
                    }
                }
            }

            boolean hasFound2 = false;
            for (int i = index + 1; i < this.matrix.rows.length; i++) {
                CellBinding tableField = this.matrix.getCell(i, 0);
                String text = StringHelper.getPrimaryText(tableField != null ? tableField.text : "", null);
                if (StringUtils.isEmpty(text)) {
                    continue;
                }
                if (!StringUtils.isEmpty(text) && parentConcepts.contains(text)) {
                    for (int j = lookdownItems.size() - 1; j > -1; j--) {
                        CustomItem item = lookdownItems.get(j);
                        if (StringUtils.equals(text, item.getDownParentConcept())) {
                            hasFound2 = true;
                            hitItemDown = item;
                            break;
                        }
                        if (StringUtils.equals(text, item.getNonDownParentConcept())) {
                            lookdownItems.remove(j);
                            nonHits.add(item);
                        }
                    }
                }
                if (hasFound2 || lookdownItems.isEmpty()) {
                    break;
                }
            }
        }

        // No hit in either direction: the highest-scoring remaining look-up item becomes hitItem
        // and the highest-scoring look-down item hitItemDown; scanning from the end with a strict
        // comparison, the last item in a list wins ties.
        if (hitItem == null && hitItemDown == null) {
            // 向上搜索未命中任何条件科目
            if (!nonHits.isEmpty()) {
                for (int j = lookupItems.size() - 1; j > -1; j--) {
                    CustomItem item = lookupItems.get(j);
                    if (nonHits.contains(item)) {
                        lookupItems.remove(j);
                    }
                }
            }

            CustomItem maxScoreItem = null;
            BigDecimal maxScore = null;
            for (int j = lookupItems.size() - 1; j > -1; j--) {
                CustomItem item = lookupItems.get(j);
                if (maxScoreItem == null) {
                    maxScoreItem = item;
                    maxScore = item.getScore();
                } else if (item.getScore().compareTo(maxScore) > 0) {
                    maxScoreItem = item;
                    maxScore = item.getScore();
                }
            }
            if (maxScoreItem != null) {
                hitItem = maxScoreItem;
            }

            // 向下搜索未命中任何条件科目
            if (lookdownItems != null && !lookdownItems.isEmpty()) {
                CustomItem maxScoreItem2 = null;
                BigDecimal maxScore2 = null;
                for (int j = lookdownItems.size() - 1; j > -1; j--) {
                    CustomItem item = lookdownItems.get(j);
                    if (maxScoreItem2 == null) {
                        maxScoreItem2 = item;
                        maxScore2 = item.getScore();
                    } else if (item.getScore().compareTo(maxScore2) > 0) {
                        maxScoreItem2 = item;
                        maxScore2 = item.getScore();
                    }
                }
                if (maxScoreItem2 != null) {
                    hitItemDown = maxScoreItem2;
                }
            }
        }

        // Items found in both directions are logged for checking, and the look-up item is
        // returned.
        if (hitItem != null && hitItemDown != null) {
            logger.error("需检查：" + tagRow.toString() + " 找到2个匹配科目： (1)" + hitItem + " (2)" + hitItemDown);
        }

        return hitItem != null ? hitItem : hitItemDown;
    }

    private void wrapTupleRow(TagRow tagRow, RowModel rowMap, IExtendRegion container) {
        int index = tagRow.cells[0].row;
        WdLogicRow logicRow = this.logicTable.getRow(index);

        if (logicRow == null) {
            return;
        }

        DocumentMapping mapping = this.axisContext.mapping;
        // Anchor row: the nearest row above (stopping before row 0), or else below, without an
        // active row control that has a cell whose control tag is an item of the document mapping;
        // its cells are the models for the new items.
        WdLogicRow anchorRow = null;
        for (int i = index - 1; i > 0; i--) {
            WdLogicRow temp = this.logicTable.getRow(i);
            if (temp.getActiveRowControl() == null) {
                for (WdLogicCell tempCell : temp.getCells()) {
                    if (tempCell.getTargetControl() == null) {
                        continue;
                    }
                    if (mapping.getItem(tempCell.getTargetControl().getTag()) != null) {
                        anchorRow = temp;
                        break;
                    }
                }
                if (anchorRow != null) {
                    break;
                }
            }
        }
        if (anchorRow == null) {
            for (int i = index + 1; i < this.logicTable.getRows().size(); i++) {
                WdLogicRow temp = this.logicTable.getRow(i);
                if (temp.getActiveRowControl() == null) {
                    for (WdLogicCell tempCell : temp.getCells()) {
                        if (tempCell.getTargetControl() == null) {
                            continue;
                        }
                        if (mapping.getItem(tempCell.getTargetControl().getTag()) != null) {
                            anchorRow = temp;
                            break;
                        }
                    }
                    if (anchorRow != null) {
                        break;
                    }
                }
            }
        }

        if (anchorRow == null) {
            return;
        }
        try {
            WdRow row = this.dataTable.table.getRow(index);

            // Creates a retagged tuple named by a new tag, with an extension concept whose short
            // label is the row's first-cell text and whose standard label wraps it in the row
            // model's tuple prefix and suffix; the tuple is added to the region, cached and
            // wrapped around the Word row.
            MapTuple tuple = new MapTuple(mapping);
            tuple.setRetagged(true);
            tuple.setXtype("item");
            tuple.setName(StringHelper.getNewTag(null, MapType.Tuple));

            ExtendConcept concept = new ExtendConcept();
            concept.setShortLabel(logicRow.getCellText(0));
            concept.setStandardLabel(rowMap.getTuplePrefix() + logicRow.getCellText(0) + rowMap.getTupleSuffix());

            tuple.setExtendConcept(concept);
            tuple.setLabelDirect(concept.getStandardLabel());

            container.appendChild(tuple);
            this.axisContext.mapping.cacheMap(tuple);

            row.wrapControl(tuple);

            // 不出现在task中的项目称为重标记项目(retagged）
            for (int i = 0; i < logicRow.getCells().size(); i++) {
                WdLogicCell demo = anchorRow.get(i);
                WdLogicCell temp = logicRow.get(i);
                if (demo != null && temp != null) {
                    IWordControl demoControl = demo.getTargetControl();
                    // Column 0 gets a new caption item with the row model's label concept, wrapped
                    // around the cell and added to the binding; a location concept, when set, adds
                    // another item named with a VIRTUAL_ prefix that is cached but not wrapped.
                    if (i == 0) {
                        MapItemType item = new MapItem(mapping);
                        item.setRetagged(true);
                        item.setCaption(true);
                        item.setConcept(rowMap.LabelConcept);

                        item.setName(StringHelper.getNewTag(null, MapType.Item));

                        temp.getPrimaryCell().wrapControl(item); // 标签
                        tuple.appendChild(item);
                        this.axisContext.mapping.cacheMap(item);

                        tagRow.getCell(0).addMapping(item);

                        if (!StringUtils.isEmpty(rowMap.LocationConcept)) {
                            item = new MapItem(mapping);
                            item.setConcept(rowMap.LocationConcept);
                            item.setName("VIRTUAL_" + StringHelper.getNewTag(null, MapType.Item));
                            tuple.appendChild(item);
                            this.axisContext.mapping.cacheMap(item);
                        }

                    } else {
                        if (demoControl == null) {
                            continue;
                        }
                        IMapInfo temp2 = mapping.getMapping(demoControl.getTag());
                        MapItemType demoMapping = temp2 instanceof MapItemType ? (MapItemType) temp2 : null;

                        // 看是否为附注
                        if (demoMapping == null) {
                            continue;
                        }

                        // Note items are those whose concept contains :FuZhu or whose text
                        // contains 附注 (note); they are copied only when the target cell has text,
                        // with labels prefixed 附注_.
                        boolean isNotes = (demoMapping.getConcept() != null
                                && (demoMapping.getConcept().contains(":FuZhu"))
                                || demoMapping.toString().contains("附注"));

                        if (isNotes) {
                            // 添加附注项目
                            if (!StringUtils.isEmpty(CLRString.trimAll(temp.getCellText()))) {
                                MapItemType noteItem = (MapItemType) demoMapping.clone();
                                noteItem.setRetagged(true);
                                noteItem.setCellAddressDirect(null);
                                noteItem.setPickName(null);
                                noteItem.setComplexRules(null);
                                noteItem.setName(StringHelper.getNewTag(null, MapType.Item));

                                noteItem.setXbrlConcept(null);
                                noteItem.setLabelDirect(null);
                                noteItem.setAliasConcept(null);

                                ExtendConcept subNoteConcept = new ExtendConcept();
                                subNoteConcept.setShortLabel("附注_" + logicRow.getCellText(0));
                                subNoteConcept.setStandardLabel(
                                        "附注_" + rowMap.ConceptPrefix + logicRow.getCellText(0));

                                subNoteConcept.setReferenceConcept(demoMapping.getConcept());
                                noteItem.setExtendConcept(subNoteConcept);

                                noteItem.setPeriodRef(demoMapping.getPeriodRef());
                                tuple.appendChild(noteItem);
                                this.axisContext.mapping.cacheMap(noteItem);

                                temp.getPrimaryCell().wrapControl(noteItem);
                            }
                        } else {
                            // Other items are copied only when they have a concept that is simple
                            // numeric or unknown; the copy drops address, pick name, rules, label
                            // and alias, refers back to the model concept and keeps its period and
                            // unit.
                            Boolean isMonetary = null;
                            if (demoMapping.getXbrlConcept() != null) {
                                isMonetary = demoMapping.getXbrlConcept().isSimpleNumeric();
                            }

                            if (!StringUtils.isEmpty(demoMapping.getConcept())
                                    && (isMonetary == null || isMonetary)) {
                                MapItemType item = (MapItemType) demoMapping.clone();
                                item.setRetagged(true);
                                item.setCellAddressDirect(null);
                                item.setPickName(null);
                                item.setComplexRules(null);
                                item.setName(StringHelper.getNewTag(null, MapType.Item));

                                item.setXbrlConcept(null);
                                item.setLabelDirect(null);
                                item.setAliasConcept(null);

                                ExtendConcept exConcept = new ExtendConcept();
                                exConcept.setShortLabel(logicRow.getCellText(0));
                                exConcept.setStandardLabel(rowMap.ConceptPrefix + logicRow.getCellText(0));

                                exConcept.setReferenceConcept(demoMapping.getConcept());
                                item.setExtendConcept(exConcept);

                                item.setPeriodRef(demoMapping.getPeriodRef());
                                item.setUnitRef(demoMapping.getUnitRef());
                                tuple.appendChild(item);
                                this.axisContext.mapping.cacheMap(item);

                                temp.getPrimaryCell().wrapControl(item);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            logger.error("添加自定义系统科目（tuple）出错：", e);
        }
    }

	private void tagConceptRow(TagRow tagRow, CustomItem item, IMapInfo mapInfo) {

		int rowIndex = tagRow.cells[0].row;
		WdLogicRow logicRow = logicTable.getRow(rowIndex);
		if (logicRow == null) {
			return;
		}

		DocumentMapping docMapping = this.axisContext.mapping;
		// Base row: the nearest row above (stopping before row 0), or else below, with a cell
		// whose control tag is an item of the document mapping; unlike wrapTupleRow, row controls
		// are not checked.
		WdLogicRow baseLogicRow = null;
		// 先向上查找匹配的逻辑行
		for (int i = rowIndex - 1; i > 0; i--) {
			WdLogicRow row = logicTable.getRow(i);
			for (WdLogicCell logicCell : row.getCells()) {
				if (logicCell.getTargetControl() != null && docMapping.getItem(logicCell.getTargetControl().getTag()) != null) {
					baseLogicRow = row;
					break;
				}
			}

			if (baseLogicRow != null) {
				break;
			}
		}

		// 向上没有找到基准行，向下查找
		if (baseLogicRow == null) {
			for (int i = rowIndex + 1; i < logicTable.getRows().size(); i++) {
				WdLogicRow row = logicTable.getRow(i);
				for (WdLogicCell logicCell : row.getCells()) {
					if (logicCell.getTargetControl() != null && docMapping.getItem(logicCell.getTargetControl().getTag()) != null) {
						baseLogicRow = row;
						break;
					}
				}

				if (baseLogicRow != null) {
					break;
				}
			}
		}

		if (baseLogicRow == null) {
			return;
		}

		// 按科目查找映射逻辑行
		MapLogicRow[] basemapRows = mapTable.getRowByConcept(item.getConcept());
		// When exactly one mapping row holds the item's concept, its column-0 mapping is wrapped
		// around the row's first cell, confirmed and added to the binding, and nothing else is
		// created.
		if (basemapRows.length == 1) {
			WdLogicCell colHeader = logicRow.get(0);
			MapInfo mapinfo = basemapRows[0].getCellMapping(0);
			if (mapinfo != null) {
				colHeader.getPrimaryCell().setConfirmed(true);
				colHeader.getPrimaryCell().wrapControl(mapinfo);
				CellBinding dataCell = tagRow.getCell(0);
				dataCell.addMapping(mapinfo);
				return;
			}
		} else if (basemapRows.length > 1) {
			// 设置了多个基准行，需要进一步判断，参考报告期
			MapLogicRow mapRow = null;
			// Several mapping rows: the one whose item in a monetary column has the same period as
			// the base row's item there is used; columns are checked left to right and a later
			// match replaces an earlier one. Without a match the candidates are logged and new
			// items are created below.
			for (int i = 0; i < logicRow.getCells().size(); i++) {
				IWordControl targetControl = baseLogicRow.get(i).getTargetControl();
				if (targetControl == null) {
					continue;
				}

				MapItemType itemMapping = null;
				IMapInfo tempMap = docMapping.getMapping(targetControl.getTag());
				if (tempMap instanceof MapItemType) {
					itemMapping = (MapItemType) tempMap;
				}

				if (itemMapping == null || itemMapping.getXbrlConcept() == null || !itemMapping.getXbrlConcept().isMonetaryItem()) {
					continue;
				}

				for (MapLogicRow row : basemapRows) {
					MapItemType ci = row.getCellItem(i);
					if (ci != null && StringUtils.equals(ci.getPeriodRef(), itemMapping.getPeriodRef())) {
						mapRow = row;
						break;
					}
				}
			}

			// 确定基准行
			if (mapRow != null) {
				WdLogicCell colHeader = logicRow.get(0);

				MapInfo mapinfo = mapRow.getCellMapping(0);
				if (mapinfo != null) {
					colHeader.getPrimaryCell().setConfirmed(true);
					colHeader.getPrimaryCell().wrapControl(mapinfo);
					CellBinding dataCell = tagRow.getCell(0);
					dataCell.addMapping(mapinfo);
					return;
				}
			}
			logger.warn("无法确认选择标准科目：" + basemapRows.length);
			for (MapLogicRow row : basemapRows) {
				logger.warn(row.toString());
			}
		}

		// New items: column 0 gets a new retagged placeholder appended to the given region; other
		// columns clone the base row's items.
		try {
			for (int i = 0; i < logicRow.getCells().size(); i++) {
				WdLogicCell logicCellSrc = baseLogicRow.get(i);
				WdLogicCell logicCellTarget = logicRow.get(i);
				if (logicCellSrc == null || logicCellTarget == null) {
					continue;
				}

				IWordControl targetControl = logicCellSrc.getTargetControl();
				if (i == 0) {
					MapPlaceholder ph = new MapPlaceholder(docMapping);
					ph.setRetagged(true);
					ph.setName(StringHelper.getNewTag(null, MapType.Placeholder));

					logicCellTarget.getPrimaryCell().setConfirmed(true);
					logicCellTarget.getPrimaryCell().wrapControl(ph);
					mapInfo.appendChild(ph);
					docMapping.cacheMap(ph);

					CellBinding dataCell = tagRow.getCell(0);
					dataCell.addMapping(ph);
					continue;
				}

				if (targetControl == null) {
					continue;
				}

				IMapInfo tempMap = docMapping.getMapping(targetControl.getTag());
				MapItemType srcItem = null;
				if (tempMap instanceof MapItemType) {
					srcItem = (MapItemType) tempMap;
				}

				if (srcItem == null) {
					continue;
				}

				MapItemType item2 = (MapItemType) srcItem.clone();
				item2.setRetagged(true);
				item2.setCellAddressDirect(null);
				item2.setPickName(null);
				item2.setComplexRules(null);
				item2.setName(StringHelper.getNewTag(null, MapType.Item));
				item2.setXbrlConcept(null);
				item2.setLabelDirect(null);
				item2.setAliasConcept(null);

				boolean fuZhuItem = (srcItem.getConcept() != null && srcItem.getConcept().contains(":FuZhu")) || srcItem.toString().contains("附注");
				Boolean simpleNumeric = srcItem.getXbrlConcept() != null ? srcItem.getXbrlConcept().isSimpleNumeric() : null;
				// Note items take the standard item's FZConcept, or are skipped when it is empty;
				// numeric or unknown items with a concept take the standard concept and, if given,
				// its base scale; other clones keep their concept.
				if (fuZhuItem) {
					if (StringUtils.isEmpty(item.getFZConcept())) {
						item2.setConcept(null);
						continue;
					} else {
						item2.setConcept(item.getFZConcept());
					}
				} else if (!StringUtils.isEmpty(srcItem.getConcept()) && (simpleNumeric == null || simpleNumeric)) {
					item2.setConcept(item.getConcept());
					if (!StringUtils.isEmpty(item.getBaseScale())) {
						item2.setBaseScale(Decimal.parse(item.getBaseScale()));
					}
				}

				item2.setPeriodRef(srcItem.getPeriodRef());
				item2.setUnitRef(srcItem.getUnitRef());
				item2.setExtendConcept(null);

				// The clone is appended to its model's parent and wrapped around the target cell.
				srcItem.getParent().appendChild(item2);
				docMapping.cacheMap(item2);

				logicCellTarget.getPrimaryCell().wrapControl(item2);
			}
		} catch (Throwable ex) {
			logger.error("添加自定义系统科目出错：", ex);
		}
	}

	/**
	 * 绑定跨列汇总的行，提供给Tuple绑定
	 */
	private void bindTupleRows(TableCell sourceCell) {
		// Walks the Word logic rows from the bottom up and links the source cell to each row whose
		// first cell spans all columns and whose data cell is unmapped. Without a tuple parent
		// only the bottom-most such row is linked; with one, every such row is linked and wrapped
		// in a row control named after the tuple.
		IMapInfo mapInfo = sourceCell.getPrimaryMapInfo();
		MapTuple tuple = mapInfo != null && mapInfo.getParent() instanceof MapTuple ? (MapTuple) mapInfo.getParent() : null;
		boolean bind = tuple != null;
		int colCount = logicTable.getColumnCount();
		for (int i = logicTable.getRows().size() - 1; i > -1; i--) {
			WdLogicRow logicRow = logicTable.getRow(i);
			WdLogicCell logicCell = logicRow.getCell(0);
			if (logicCell.getGridSpanCount() == colCount) {
				CellBinding sink = matrix.getCell(i, 0);
				if (sink.mappings == null) {
					sourceCell.addLink(sink);

					if (!bind) {
						break;
					}

					this.dataTable.table.getRow(sink.row).wrapContentControl(tuple.getName(), tuple.getCaption());
				}
			}
		}
	}

	private void markCurrencyRows() {
		Map<MapItemType, TableCell> cellItems = null;
		// error is reused for every check; matchDataTypeDetailed clears it first, so w:msg holds
		// the message of the row's own check.
		MutableString error = new MutableString();
		for (int i = 0; i < this.rows.length; i++) {
			TableRow stdRow = this.rows[i];
			MapLogicRow logicRow = mapTable.getRow(i);
			TableCell sinkCell = stdRow.getCell(0);

			MapLogicCell logicCell = logicRow.getCell(0);
			if (logicCell == null || !(logicCell.getActiveMapping() instanceof MapItemType)) {
				continue;
			}

			// Rows whose first mapping is an item with a content-type key code are handled; an
			// item with select options _buildInISO4217 and no key code is given the key code
			// currency.
			MapItemType item = (MapItemType) logicCell.getActiveMapping();
			String keyCode = item.getKeyCode(KeyActionType.ContentType);
			if (StringUtils.isEmpty(keyCode) && "_buildInISO4217".equals(item.getSelectOptions())) {
				keyCode = "currency";
				item.addKeyActionType(KeyActionType.ContentType, keyCode);
			}

			if (keyCode == null) {
				continue;
			}

			if ("currency".equalsIgnoreCase(keyCode)) {
				if (cellItems == null) {
					cellItems = new HashMap<>();
				}
				cellItems.put(item, sinkCell);
			}

			// A leading '!' inverts the key code.
			boolean notMatch = keyCode.startsWith("!");
			if (notMatch) {
				keyCode = keyCode.substring(1);
			}

			// Every Word row with an untagged, non-empty first cell is tested; a row that fails on
			// its own still counts as matched when hasCurrencySibling accepts it, and for currency
			// it becomes DESC_LABEL_MATCHED when the label is a standard item label.
			for (WdLogicRow wdLogicRow : logicTable.getLogicRows()) {
				WdLogicCell logicCell1 = wdLogicRow.getCell(0);
				String labelName = CLRString.trimAll(logicCell1.getPureText());
				if (StringUtils.isEmpty(labelName) || logicCell1.getTargetControl() != null) {
					continue;
				}

				int desc = matchDataTypeDetailed(labelName, keyCode, error);
				if (desc != DESC_MATCHED && hasCurrencySibling(logicTable, wdLogicRow, keyCode)) {
					desc = DESC_MATCHED;
					if ("currency".equalsIgnoreCase(keyCode)) {
						StdDocument stdDoc = StdDocument.loadDefault(this.axisContext.getServerContext(), this.axisContext.template);
						if (stdDoc != null && stdDoc.getItemLabels().contains(labelName)) {
							desc = DESC_LABEL_MATCHED;
						}
					}
				}

				// Matched Word cells get the attribute w:<key code> = 1, which hasCurrencySibling
				// reads on later rows, and w:msg when the check left a message.
				if (desc == DESC_MATCHED) {
					logicCell1.getPrimaryCell().setAttribute("w:" + keyCode, "1");
					if (!StringUtils.isEmpty(error.value)) {
						logicCell1.getPrimaryCell().setAttribute("w:msg", error.value); //用于报错信息返回
					}
				}

				// A plain key code links rows that matched; an inverted one links rows whose
				// result is DESC_LABEL_MATCHED.
				if ((desc == DESC_MATCHED && !notMatch) || (desc == DESC_LABEL_MATCHED && notMatch)) {
					sinkCell.addLink(matrix.getCell(wdLogicRow.getRowIndex(), 0));
				}
			}
		}

		// With two or more currency items, their links are split by region.
		if (cellItems == null || cellItems.size() <= 1) {
			return;
		}

		Map<RowRegion, TableCell> maps = new HashMap<>();
		List<RowRegion> rankRegionLst = new ArrayList<>();
		for (Map.Entry<MapItemType, TableCell> entry : cellItems.entrySet()) {
			int index = entry.getValue().rowIndex;
			MapItemType item0 = entry.getKey();

			// Each currency item's region grows upward from its row while scores do not drop: the
			// same item scores 1 and extends it, a single-line item label scores 4 and extends it,
			// a currency-like label scores 2 without extending, anything else -1. Example: item,
			// currency label, single-line label, currency label stops at the last, since 2 < 4.
			RowRegion rr = new RowRegion();
			rr.setToIndex(index);
			rr.setFromIndex(index);
			maps.put(rr, entry.getValue());
			rankRegionLst.add(rr);
			int lastRankScore = 1;
			for (int i = index; i > -1; i--) {
				TableCell cell = this.rows[i].getCell(0);
				MapLogicRow logicRow = mapTable.getRow(i);
				MapLogicCell mapCell = logicRow.getCell(0);
				int rangeScore = -1;
				//同一项目
				if (mapCell != null && mapCell.getActiveMapping() == item0) {
					rangeScore = 1;
					rr.setFromIndex(i);
				} else if (!StringUtils.isEmpty(cell.alias) && this.mapTable.isSingleLineItem(cell.alias)) {//单行填报项目
					rangeScore = 4;
					rr.setFromIndex(i);
				} else if (matchDataTypeDetailed(cell.alias, "currency", error) == DESC_MATCHED) {//同类项目
					rangeScore = 2;
				}

				//评分减小表示脱离范围
				if (rangeScore < lastRankScore) {
					break;
				}
				lastRankScore = rangeScore;
			}
		}

		// Regions are sorted; each item keeps links from the data row of the first single-linked
		// placeholder in its region up to, not including, the one in the next region or the table
		// end; without such a placeholder only the upper bound applies.
		rankRegionLst.sort(RowRegion.DEFAULT_CMP);

		for (int ii = 0; ii < rankRegionLst.size(); ii++) {
			RowRegion rr = rankRegionLst.get(ii);
			RowRegion rr1 = null;
			if (ii < rankRegionLst.size() - 1) {
				rr1 = rankRegionLst.get(ii + 1);
			}

			//移除多余绑定行
			TableCell sinkCell = maps.get(rr);
			int curStart = -1;
			int curEnd = matrix.rows.length;
			for (int i = rr.getFromIndex(); i <= rr.getToIndex(); i++) {
				TableCell cell = this.rows[i].getCell(0);
				if (cell.getPrimaryMapInfo() instanceof MapPlaceholder && cell.links != null && cell.links.length == 1) {
					curStart = cell.links[0].row;
					break;
				}

				if (cell == sinkCell) {
					break;
				}
			}

			//下一个区间
			if (rr1 != null) {
				for (int i = rr1.getFromIndex(); i <= rr1.getToIndex(); i++) {
					TableCell cell = this.rows[i].getCell(0);
					if (cell.getPrimaryMapInfo() instanceof MapPlaceholder && cell.links != null && cell.links.length == 1) {
						curEnd = cell.links[0].row;
						break;
					}
				}
			}

			if (sinkCell.links != null) {
				for (CellBinding link : sinkCell.links) {
					if (link.row < curStart || link.row >= curEnd) {
						sinkCell.removeLink(link);
					}
				}
			}

			//移除区间内可回溯的绑定
			for (int i = sinkCell.rowIndex - 1; i >= rr.getFromIndex(); i--) {
				// Currency-like placeholders between the region start and the item are trimmed to
				// that range, and their links are then removed from the item, so each link stays
				// with the more specific row.
				TableCell cell = this.rows[i].getCell(0);
				if (matchDataTypeDetailed(cell.alias, "currency", error) != DESC_MATCHED || !(cell.getPrimaryMapInfo() instanceof MapPlaceholder)) {
					continue;
				}

				if (cell.links != null) {
					for (CellBinding link : cell.links) {
						if (link.row < curStart || link.row >= curEnd) {
							cell.removeLink(link);
						}
					}
				}

				if (cell.links != null) {
					for (CellBinding link : cell.links) {
						sinkCell.removeLink(link);
					}
				}
			}
		}
	}

	/**
	 * Decides from indentation whether a row belongs with neighbouring rows of the key code's
	 * type.
	 */
	private boolean hasCurrencySibling(WdLogicTable table, WdLogicRow logicRow, String keyCode) {
		try {
			int rowIndex = logicRow.getRowIndex();
			WdCell sourceCell = dataTable.table.getCell(rowIndex, 0);
			String textOwn = CLRString.trimAll(StringHelper.getPureTextQuick(sourceCell.getInnerText()));
			// For currency, labels other than 其他/其它 (other) for which the standard document's
			// getCustomItems returns an array are rejected, as are rows indented less than 50.
			if ("currency".equals(keyCode)) {
				StdDocument stdDoc = StdDocument.loadDefault(this.axisContext.getServerContext(), this.axisContext.template);
				if (!("其他".equals(textOwn) || "其它".equals(textOwn)) && stdDoc != null && stdDoc.getCustomItems(textOwn, this.taxonomy) != null) {
					return false;
				}

				if (sourceCell.getTaggingIndentCharsWithAlignment() < 50) {
					return false;
				}
			}

			int indent = sourceCell != null ? sourceCell.getTaggingIndentCharsWithAlignment() : 0;

			// If the previous row's indent is within 50, or it is at least 400 and within 150, the
			// answer comes from that row alone: a type match of its text, or the attribute keyCode
			// = 1 in the WordprocessingML namespace on its cell.
			if (rowIndex > 0) {
				WdCell cell = dataTable.table.getCell(rowIndex - 1, 0);
				int lastIndent = cell != null ? cell.getTaggingIndentCharsWithAlignment() : 0;
				if (sourceCell != null && cell != null && ((Math.abs(lastIndent - indent) <= 50) || (lastIndent >= 400 && Math.abs(lastIndent - indent) <= 150))) {
					WdLogicCell logicCellPre = logicTable.getCell(rowIndex - 1, 0);
					int df = matchDataType(CLRString.trimAll(logicCellPre.getPureText()), keyCode);
					if (df == DESC_MATCHED) {
						return true;
					}

					String itemCtx = logicCellPre.getPrimaryCell().getAttributeValue(keyCode, "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
					if ("1".equals(itemCtx)) {
						return true;
					}

					return false;
				}
			}

			// Otherwise following rows are read while their indent stays within 50; the first that
			// matches or carries the attribute decides.
			for (int i = rowIndex + 1; i < table.getRows().size(); i++) {
				WdCell cell = dataTable.table.getCell(i, 0);
				if (sourceCell == null || cell == null || Math.abs(cell.getTaggingIndentCharsWithAlignment() - indent) > 50) {
					break;
				}

				WdLogicCell logicCellNext = logicTable.getCell(i, 0);
				int df = matchDataType(CLRString.trimAll(logicCellNext.getPureText()), keyCode);
				if (df == DESC_MATCHED) {
					return true;
				}

				String itemCtx = logicCellNext.getPrimaryCell().getAttributeValue(keyCode, "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				if ("1".equals(itemCtx)) {
					return true;
				}
			}

			// Finally an indented currency row reading 其他 or 其它 counts as a sibling; errors are
			// logged and give false.
			if ("currency".equals(keyCode) && indent >= 50) {
				if ("其他".equals(textOwn) || "其它".equals(textOwn)) {
					return true;
				}
			}
		} catch (Throwable e) {
			logger.error("Check sibling row for dataType: " + keyCode, e);
		}
		return false;
	}

	/**
	 * Result of matchDataTypeDetailed; key codes other than currency give 0.
	 */
	private static final int DESC_MATCHED = 1;
	private static final int DESC_UNMATCH = 2;
	private static final int DESC_LABEL_MATCHED = 2;

	public boolean isCurrencyText(String alias) {
		if (matchDataType(alias, "currency") == DESC_MATCHED) {
			return true;
		}
		return false;
	}

	public int matchDataType(String alias, String keyCode) {
		return matchDataTypeDetailed(alias, keyCode, null);
	}

	public int matchDataTypeDetailed(String alias, String keyCode, MutableString error) {
		// getFuzzyCurrency may fill error with a message.
		if (error != null) {
			error.value = null;
		}

		// Checks in order: the default currency code, currency word endings (元, 卢布, 卢比, 镑, 盾, 币)
		// or 币种 anywhere, the configured currency suffixes (label ends with one, or one ends with
		// the label), the repository's currency codes, country names, then fuzzy matching.
		if ("currency".equals(keyCode)) {
			String label = CLRString.trimAll(alias);
			// 一些特殊表达如 “其中：港币” “其中:港币”
			if (label.startsWith("其中：") || label.startsWith("其中:")) {
				label = label.substring(3);
			}
			if (!StringUtils.isEmpty(XbrlBuilderBase.getDefaultCurrencyCode(label))) {
				return DESC_MATCHED;
			}

			if (label.endsWith("元") || label.endsWith("卢布") || label.endsWith("卢比") || label.endsWith("镑") || label.endsWith("盾") || label.endsWith("币") || label.contains("币种")) {
				return DESC_MATCHED;
			}

			String ksKeyword[] = XbrlBuilderBase.getCurrencySuffix();
			if (ksKeyword != null && ksKeyword.length > 0) {
				for (String s : ksKeyword) {
					if (label.endsWith(s) || (!label.isEmpty() && s.endsWith(label))) {
						return DESC_MATCHED;
					}
				}
			}

			// 从数据库查找币种代码
			if (axisContext != null && axisContext.getServerContext() != null) {
				Repository repo = axisContext.getServerContext().getRepository();
				if (repo != null && !StringUtils.isEmpty(repo.getCurrencyCode(label, null))) {
					return DESC_MATCHED;
				}
			}

			if (XbrlBuilderBase.isIncludeCountryName(label)) {
				return DESC_MATCHED;
			}

			if (XbrlBuilderBase.getFuzzyCurrency(label, error) != null) {
				return DESC_MATCHED;
			}

			// 再尝试一次去掉括号的模式
			String label2 = StringHelper.nomalizeSign(label);
			// Last, the text before the first '(' and the text inside the brackets are checked on
			// their own after normalizing signs; for 港币(HKD) the part before the bracket ends with
			// 币.
			int point = label2.indexOf("(");
			if (point != -1) {
				int end = label2.indexOf(")");
				if (end > point) {
					if (matchDataTypeDetailed(label2.substring(0, point), keyCode, error) == DESC_MATCHED) {
						return DESC_MATCHED;
					}

					if (matchDataTypeDetailed(label2.substring(point + 1, end), keyCode, error) == DESC_MATCHED) {
						return DESC_MATCHED;
					}
				}
			}

			return DESC_UNMATCH;

		} else {
			return 0;
		}
	}

	private void assignSubtotalCells() {
		// synonymCache exists only after findSlotBySynonym or matchBySynonyms has run, so until
		// then no subtotal is reassigned.
		if (synonymCache == null) {
			return;
		}

		// A label-only template row whose first cell links to a data row passing hasDistinctTexts
		// hands that link to the slot findSubtotalSlot returns, if the slot is still unlinked.
		for (int i = 0; i < this.rows.length; i++) {
			TableRow stdRow = this.rows[i];
			boolean bHasData = stdRow.hasItemCell();
			TableCell sinkCell = stdRow.getCell(0);
			if (sinkCell == null || sinkCell.links == null) {
				continue;
			}

			CellBinding[] moveLinks = null;
			for (CellBinding sourceLink : sinkCell.links) {
				boolean hasSum = matrix.rows[sourceLink.row].hasDistinctTexts();
				if (bHasData || !hasSum) {
					continue;
				}

				// 新的汇总行
				TableCell targetCell = this.findSubtotalSlot(i, sinkCell);
				if (targetCell == null || targetCell.links != null) {
					continue;
				}

				targetCell.addLink(sourceLink);
				if (moveLinks == null) {
					moveLinks = new CellBinding[] { sourceLink };
				} else {
					moveLinks = (CellBinding[]) ArrayUtil.append(moveLinks, sourceLink, CellBinding.class);
				}
			}

			if (moveLinks == null) {
				continue;
			}

			// 删除原有的映射关系
			for (CellBinding link : moveLinks) {
				// Moved links are undone on the old side: the Word cell is confirmed, its control
				// removed and reset, the old mapping dropped from the binding, and the link
				// removed from the label cell.
				link.cell.setConfirmed(true);
				IWordControl ctrl = link.cell.getTargetControl();
				if (ctrl != null) {
					ctrl.removeControl(false);
				}

				link.cell.reset();
				link.removeMapping(sinkCell.getPrimaryMapInfo());
				if (link.getMapInfo() == sinkCell.getPrimaryMapInfo()) {
					link.setMapInfo(null);
				}
				sinkCell.removeLink(link);
			}
		}
	}

	/**
	 * Another row with item cells whose first cell is unlinked and whose primary text starts with
	 * this cell's primary text and ends with 小计 (subtotal); 应收账款 finds 应收账款小计. Expects
	 * synonymCache to exist.
	 */
	private TableCell findSubtotalSlot(int fromRow, TableCell mapCell) {
		SynonymData sd = synonymCache.get(mapCell.text);
		if (sd == null) {
			sd = new SynonymData(mapCell.text, this.cache, this.label2);
			synonymCache.put(mapCell.text, sd);
		}

		for (int j = 0; j < this.rows.length; j++) {
			if (j == fromRow) {
				continue;
			}

			TableRow stdRow2 = this.rows[j];
			TableCell cell2 = stdRow2.getCell(0);
			// 因已经与汇总行绑定
			if (cell2 == null || cell2.links != null || cell2.text == null) {
				continue;
			}

			if (!stdRow2.hasItemCell()) {
				continue;
			}

			SynonymData sd2 = synonymCache.get(cell2.text);
			if (sd2 == null) {
				sd2 = new SynonymData(cell2.text, this.cache, this.label2);
				synonymCache.put(cell2.text, sd2);
			}

			if (sd2.primaryText.startsWith(sd.primaryText) && sd2.primaryText.endsWith("小计")) {
				return cell2;
			}
		}
		return null;
	}

	/**
	 * First template row with item cells whose first-cell primary text equals the label's; creates
	 * synonymCache when absent, which lets assignSubtotalCells and resolveDateSynonyms run.
	 */
	TableCell findSlotBySynonym(String label) {
		if (this.synonymCache == null) {
			this.synonymCache = new HashMap<>();
		}

		SynonymData sd = this.synonymCache.get(label);
		if (sd == null) {
			sd = new SynonymData(label, this.cache, this.label2);
			this.synonymCache.put(label, sd);
		}

		for (int j = 0; j < this.rows.length; j++) {
			TableRow stdRow2 = this.rows[j];
			TableCell cell2 = stdRow2.getCell(0);
			if (cell2 == null || cell2.text == null) {
				continue;
			}

			if (!stdRow2.hasItemCell()) {
				continue;
			}

			SynonymData sd2 = synonymCache.get(cell2.text);
			if (sd2 == null) {
				sd2 = new SynonymData(cell2.text, this.cache, this.label2);
				synonymCache.put(cell2.text, sd2);
			}

			if (sd2.primaryText.equals(sd.primaryText)) {
				return cell2;
			}
		}
		return null;
	}

	/**
	 * Mapped but unlinked first cells whose mapping cell spans the whole mapping row are bound to
	 * full-width data rows through bindTupleRows.
	 */
	private void tagFullWidthRows() {
		for (int i = 0; i < this.rows.length; i++) {
			TableRow stdRow = this.rows[i];
			TableCell cell1 = stdRow.getCell(0);
			// 只处理已有映射且尚未绑定的单元格
			if (cell1 == null || cell1.links != null || !cell1.hasMapInfo()) {
				continue;
			}

			// 映射首列横跨整行时绑定跨列行
			MapLogicRow mapLogicRow = this.mapTable.getRow(cell1.rowIndex);
			if (mapLogicRow.getCell(0).getColspan() == mapLogicRow.getColumnCount()) {
				this.bindTupleRows(cell1);
			}
		}
	}

	
	private List<String> headerKeywords_;

	private List<String> ignoredKeywords_;

	/**
	 * Null counts as empty; two empty texts are similar, one empty is not, otherwise a cosine
	 * similarity above 0.5 decides.
	 */
	private boolean isSimilarText(String s1 ,String s2){
		  
		  s1 = (s1==null? "":s1);
		  s2 = (s2==null? "":s2);
		   
		  if (StringUtils.isEmpty(s1) && StringUtils.isEmpty(s2)) {
				return true;
			}

			if (s1.length() == 0 || s2.length() == 0) {
				return false;
				
			}
			double d = CosineSimilarAlgorithm.getSimilarity(s1, s2);
			if (d > 0.5) {
				  return true;
			}
			return false;

	}
		
	private void matchBySynonyms() {
		// 同义词合并
		List<CellBinding> candidates = null;
		// Candidates are data first cells that are unmapped and have text; with none, synonymCache
		// is not created.
		for (int rowIndex = 0; rowIndex < matrix.rows.length; rowIndex++) {
			CellBinding binding = matrix.rows[rowIndex].cells[0];
			if (binding == null)
				continue;
			if (binding.mappings != null)
				continue;
			if (StringUtils.isEmpty(binding.text))
				continue;

			if (candidates == null) {
				candidates = new ArrayList<>();
			}
			candidates.add(binding);
		}

		if (candidates == null)
			return;

		if (synonymCache == null)
			synonymCache = new HashMap<>();

		for (int i = 0; i < rows.length; i++) {
			TableCell currentCell = rows[i].getCell(0);
			if (currentCell == null || currentCell.text == null)
				continue;

			// A template first cell is compared when unlinked, or when its text occurs more than
			// once among the mapping table's line items, so repeated labels can gain further
			// links.
			Integer occurrences = currentCell.text != null ? mapTable.getLineItems().get(currentCell.text) : null;
			if ((occurrences != null && occurrences > 1) || currentCell.links == null) {
				SynonymData currentCellData = synonymCache.get(currentCell.text);
				if (currentCellData == null) {
					currentCellData = new SynonymData(currentCell.text, cache, label2);
					synonymCache.put(currentCell.text, currentCellData);
				}
				int idx = currentCellData.primaryText.indexOf("坏账准备");
				// For each candidate the rules run in order and the first that holds adds a link:
				// equal primary text with ignorable auxiliary text; one pure text extending the
				// other's primary text by a remainder similar to the auxiliary text; equal owner,
				// period, initial, end, clean, gain-loss, clean-copy or digital text; end-period
				// similarity above 0.99; a shared alias; equal name key; for 坏账准备 labels the
				// candidate key with 减值准备 replaced; partial alias; antonym.
				for (int j = 0; j < candidates.size(); j++) {
					CellBinding binding = candidates.get(j);
					StringHelper.getPureText(binding.text);
					SynonymData candidateData = synonymCache.get(binding.text);
					if (candidateData == null) {
						candidateData = new SynonymData(binding.text, cache, label2);
						synonymCache.put(binding.text, candidateData);
					}

					if (currentCellData.primaryText.equals(candidateData.primaryText)
							&& StringHelper.isIgnorableAuxText(currentCellData.primaryBuffer.value, candidateData.primaryBuffer.value)) {
						currentCell.addLink(binding);
						continue;
					}

					if (currentCellData.pureText.startsWith(candidateData.primaryText) && (currentCellData.pureText.length() > candidateData.primaryText.length())) {
						if (isSimilarText(currentCellData.pureText.substring(candidateData.primaryText.length()),candidateData.primaryBuffer.value==null? "":candidateData.primaryBuffer.value)) {
							
							currentCell.addLink(binding);
							logger.info(currentCell.text + "===" + binding.text);
							continue;	  
							
						}
					}
					if (candidateData.pureText.startsWith(currentCellData.primaryText) && (candidateData.pureText.length() > currentCellData.primaryText.length())) {
						if (isSimilarText(candidateData.pureText.substring(currentCellData.primaryText.length()), currentCellData.primaryBuffer==null? "":currentCellData.primaryBuffer.value)) {
						
							currentCell.addLink(binding);
							logger.info(currentCell.text + "===" + binding.text);
							continue;
							
						}
					}

					if (StringUtils.equals(currentCellData.ownerText, candidateData.ownerText)) {
						currentCell.addLink(binding);
						continue;
					}
					if (StringUtils.equals(currentCellData.periodText, candidateData.periodText)) {
						currentCell.addLink(binding);
						continue;
					}
					if (StringUtils.equals(currentCellData.initialPeriodText, candidateData.initialPeriodText)) {
						currentCell.addLink(binding);
						continue;
					}
					if (StringUtils.equals(currentCellData.endPeriodText, candidateData.endPeriodText)) {
						currentCell.addLink(binding);
						continue;
					}

					if (StringUtils.equals(currentCellData.cleanText, candidateData.cleanText)) {
						currentCell.addLink(binding);
						continue;
					}

					if (StringUtils.equals(currentCellData.gainLossText, candidateData.gainLossText)) {
						currentCell.addLink(binding);
						continue;
					}

					if (StringUtils.equals(currentCellData.cleanTextCopy, candidateData.cleanTextCopy)) {
						currentCell.addLink(binding);
						continue;
					}

					if (StringUtils.equals(currentCellData.digitalText, candidateData.digitalText)) {
						currentCell.addLink(binding);
						continue;
					}
					
					double d = StringHelper.getSimilarity(currentCellData.endPeriodText, candidateData.endPeriodText);
					if (d > 0.99) {						
						currentCell.addLink(binding);
						continue;
					}	

					boolean linked = false;
					if(currentCellData.hasAlias || candidateData.hasAlias){						
						for (String s1 : currentCellData.aliasPair) {
						
							for (String s2 : candidateData.aliasPair) {
								if (s1!=null  && s1.equals(s2)) {									
									currentCell.addLink(binding);
									linked = true;
									break;
								}
							}
						}
						if (linked){
							continue;
						}							
					}				
					
					if (StringUtils.equals(currentCellData.nameKey, candidateData.nameKey)) {
						currentCell.addLink(binding);
						continue;
					}		

					if (idx != -1) {
						if (StringUtils.equals(currentCellData.nameKey,
								StringUtils.replace(candidateData.nameKey, "减值准备", "坏账准备"))) {
							currentCell.addLink(binding);
							continue;
						}
					}
					if (currentCellData.isPartialAliasMatch(candidateData, this.axisContext.template)) {
						currentCell.addLink(binding);
						continue;
					}
					// 检查互相对立的标签
					// 返回值：0=不对立，-1=负向对立，其他=对立
					int antonymResult = currentCellData.isAntonymMatch(candidateData, this.axisContext.template);
					if (antonymResult != 0) {
						// -1 adds a Negative match, any other non-zero result a plain link.
						if (antonymResult == -1) {
							currentCell.addLinkWithMatch(binding, MatchType.Negative);
						} else {
							currentCell.addLink(binding);
						}
					}
				}
			}
		}
		// Similarity matching follows for cells still unlinked.
		matchBySimilarity(synonymCache);
	}

	
	private void matchBySimilarity(Map<String, SynonymData > data) {
		// 匹配90%相似的行
		List<CellBinding> candidates = null;
		for (int rowIndex = 0; rowIndex < matrix.rows.length; rowIndex++) {
			CellBinding binding = this.matrix.rows[rowIndex].cells[0];
			if (binding == null)
				continue;
			if (binding.mappings != null)
				continue;
			if (StringUtils.isEmpty(binding.text))
				continue;

			if (candidates == null) {
				candidates = new ArrayList<>();
			}
			candidates.add(binding);
		}

		if (candidates == null)
			return;

		Map<CellBinding,MatchType> cadidates2 = new HashMap<>();

		// Only unlinked template first cells with cached synonym data are compared; nameKey has 增加
		// (increase) replaced by 减少 (decrease), so increase and decrease labels compare equal.
		for (int i = 0; i < rows.length; i++) {
			TableCell currentCell = rows[i].getCell(0);
			if (currentCell == null || currentCell.links != null)
				continue;

			String currentText = currentCell.text;
			if (StringUtils.isEmpty(currentText))
				continue;

			SynonymData currentCellData = data.get(currentText);
			if (currentCellData == null)
				continue;

			String nameKey = StringUtils.replace(currentCellData.nameKey, "增加", "减少");

			// Labels starting with 年度报告披露日前上一月末 (month end before annual report disclosure) or
			// 截止报告期末 (as of period end) get s3, the same text with the phrase replaced by the
			// computed date written as year年month月day日; s3 stays null without a date.
			String s3 = null;
			String prefix = "年度报告披露日前上一月末";
			if (currentCellData.primaryText.startsWith(prefix)) {
				String auditReportDate = dataTable.table.getOwnerDocument().getTemplate().getDiscloureDate();

				if (!StringUtils.isEmpty(auditReportDate)) {
					Date d3 = XPathDateSpan.calcDate(XPathDateSpan.MinusP1M1231, null, auditReportDate);

					if (d3 != null) {
						String auditReportDate2 = new StringBuilder().append(d3.getYear()).append("年").append(d3.getMonth()).append("月").append(d3.getDay()).append("日").toString();
						s3 = StringUtils.replace(currentCellData.primaryText, prefix, auditReportDate2);
					}
				}
			}else if (currentCellData.primaryText.startsWith("截止报告期末")){
				String prefix2 = "截止报告期末";
				
				String endDate = dataTable.table.getOwnerDocument().getTemplate().getInstance().getContexts().getReportEndDate();
				if (!StringUtils.isEmpty(endDate)) {					
					try {
						Date d2 = Date.parseDate(endDate);
						if (d2 != null) {
							String reportDate2 = new StringBuilder().append(d2.getYear()).append("年").append(d2.getMonth()).append("月").append(d2.getDay()).append("日").toString();
							s3 = StringUtils.replace(currentCellData.primaryText, prefix2, reportDate2);							
							
						}
					} catch (DateTimeException e) {						
						e.printStackTrace();
					}					
				}
			}
			
			// cadidates2 gathers candidates that qualify only weakly, each with its match type;
			// strong matches are linked at once.
			cadidates2.clear();
			for (int j = 0; j < candidates.size(); j++) {
				CellBinding binding = candidates.get(j);
				SynonymData candidateData = data.get(binding.text);
				if (candidateData == null) {
					continue;
				}
				String text2 = binding.text;


				// Weak: a candidate key ending with the cell's key when that key is exactly 合计, or
				// keys equal after the increase and decrease swap (Negative). Strong: 处置
				// (disposal) against 处置或报废 (disposal or scrapping), name-key similarity above 0.9,
				// or an s3 period-aware similarity above 0.9, the last two also passing
				// isValidMatch.
				if ((candidateData.nameKey.endsWith(currentCellData.nameKey) && currentCellData.nameKey.equals("合计"))) {
					cadidates2.put(binding,MatchType.NormalizedText);
					continue;
				}

				if (StringUtils.equals(nameKey,StringUtils.replace(candidateData.nameKey, "增加", "减少"))) {
					cadidates2.put(binding,MatchType.Negative);
					continue;
				}

				if (currentCellData.nameKey.equals("处置") && candidateData.nameKey.equals("处置或报废")) {
					cadidates2.put(binding,MatchType.Or);
					currentCell.addLink(binding);
					continue;
				}

				double d = SynonymData.getSimilarity(currentCellData.nameKey, candidateData.nameKey);
				if (d > 0.9 && isValidMatch(currentCell, currentCellData,candidateData,MatchType.Similar90)) {
					currentCell.addLink(binding);
					logger.info("~90%  " + currentCell.text + "*****===" + text2);
					continue;
				}
				
				if (s3 != null) { 
					double d2 = currentCellData.getPeriodAwareSimilarity(s3,candidateData.primaryText);
					if (d2 > 0.9 && isValidMatch(currentCell, currentCellData, candidateData, MatchType.PrimarySimilar90)) {
						currentCell.addLink(binding);
						logger.info("~90%  " + currentCell.text + "*****===" + text2);
						continue;
					}	
				}
				

				
				// Weak: similarity above 0.8; for 按单项计提 or 按组合计提 labels a common prefix longer
				// than 4; or a candidate extending the cell's primary text by a suffix that ends
				// another data row's first-cell text.
				if (d > 0.8) {
					cadidates2.put(binding,MatchType.Similar80);
					continue;
				}

				// 含“按单项计提”或“按组合计提”且公共前缀长度超过4
				if ((currentCellData.primaryText.contains("按单项计提") || currentCellData.primaryText.contains("按组合计提"))) {
					int len = currentCellData.commonPrefixLength(candidateData.primaryText, currentCellData.primaryText);
					if (len > 4) {
						cadidates2.put(binding,MatchType.CommonPrefix);
						continue;
					}
				}

				
				// 候选文本以当前文本开头时，检查其余后缀是否出现在其他行
				if (candidateData.primaryText.startsWith(currentCellData.primaryText)) {
					String suffix = candidateData.primaryText.substring(currentCellData.primaryText.length());
					if (suffix.length() > 0) {
						boolean foundOther = false;

						for (int k = 0; k < matrix.rows.length; k++) {
							CellBinding binding2 = matrix.rows[k].cells[0];
							if (binding2 == null || binding2 == binding)
								continue;

							if (binding2.text != null && binding2.text.endsWith(suffix)) {
								foundOther = true;
								break;
							}
						}

						if (foundOther) {
							logger.info("foundOther  " + currentCell.text + "****?2===" + binding.text);
							cadidates2.put(binding,MatchType.FoundOtherSuffix);
							continue;
						}
					}

				}
			}
			
			// A weak candidate is linked only when it is the only one and passes isValidMatch; two
			// candidates at 0.85 link nothing.
			if (cadidates2.size() == 1) {
				for (Map.Entry<CellBinding, MatchType> entry : cadidates2.entrySet()) {
					if (isValidMatch(currentCell, currentCellData, data.get(entry.getKey().text),entry.getValue())) {
						logger.info("candidate only " + entry.getValue() + " "+  currentCell.text + "[Tp]****??===[Wd]" + entry.getKey());
						currentCell.addLinkWithMatch(entry.getKey(),entry.getValue());
					}
				}
			}

		}

		// matchUniqueCandidates runs only if some candidate binding still has no mappings.
		boolean hasCandidate = false;
		for (CellBinding candidate : candidates) {
			if (candidate.mappings == null) {
				hasCandidate = true;
				break;
			}
		}

		if (!hasCandidate)
			return;

		matchUniqueCandidates(data);
	}
	
	/**
	 * Rejects a match when the candidate has a standard custom item, when one value is 其他 plus the
	 * other, when an exclusion pair applies, when standard labels share no custom item, when an
	 * 80% match in an extension section is below 0.85 on primary text, or when the year digits
	 * before 年 differ.
	 */
	private boolean isValidMatch(TableCell cell, SynonymData src, SynonymData dst,MatchType matchType) {
		// 目标文本已对应自定义项时不作为匹配
		if (hasCustomItemMatch(cell, dst,matchType)) {
			return false;
		}

		String currentText = src.originalText;
		String candidateText = dst.originalText;
		String currentKey = src.nameKey;
		String candidateKey = dst.nameKey;
		String currentVlaue = null;
		String candidateValue = null;
		// 这些匹配类型按 nameKey 比较，其余按 primaryText 比较
		switch (matchType) {
		case NormalizedText:
		case Similar90 :
		case FoundOtherSuffix:
			currentVlaue = currentKey;
			candidateValue = candidateKey;
			break;
		default:
			currentVlaue = src.primaryText;
			candidateValue = dst.primaryText;
			break;
		}

		// 对以“其他”开头的名称进行检查（防止核心概念类似名称误匹配）
		if (currentVlaue.equals("其他" + candidateValue) || candidateValue.equals("其他" + currentVlaue)) {
			return false;
		}

		// 读取标准文档的排除项 (ExcludeItems)，判断是否对立。
		StdDocument stdDoc = StdDocument.loadDefault(axisContext.getServerContext(), this.axisContext.template);
		// 无标准文档时使用内置的互斥规则
		if (stdDoc == null) {
			// 取得 / 处置 互斥
			String[] ops = new String[] { "取得", "处置" };
			// Built-in pairs, used without a standard document, reject 取得/处置 (acquire/dispose) as
			// prefixes, 投资活动/筹资活动 (investing/financing activities) anywhere and 金融资产/金融负债
			// (financial assets/liabilities) as suffixes, in either direction.
			for (int i = 0; i < ops.length; i++) {
				String op1 = ops[i];				
				if (currentVlaue.startsWith(op1)
						&& candidateValue.startsWith(ops[i == 0 ? 1 : 0])) {
					return false;
				}
			}
			// 投资活动 / 筹资活动 互斥
			String[] act = new String[] { "投资活动","筹资活动" };
			for (int i = 0; i < act.length; i++) {
				if (currentVlaue.contains(act[i]) && candidateValue.contains(act[i == 0 ? 1 : 0])) {
					return false;
				}
			}
			
			// 金融资产 / 金融负债 互斥
			String[] fin = new String[] { "金融资产", "金融负债" };
			for (int i = 0; i < fin.length; i++) {				
				if (currentVlaue.endsWith(fin[i]) && candidateValue.endsWith(fin[i == 0 ? 1 : 0])) {
					return false;
				}
			}
		} else {
			for (ExcludeItem excludeItem : stdDoc.getExcludeItems()) {
				if (excludeItem.isExclude(currentVlaue, candidateValue)) {
					return false;
				}
			}
		}


		// When both values are standard labels their custom items must overlap; when the current
		// value is not a label, the parts after 的 are compared the same way if both are labels.
		if (stdDoc != null) {
			Set<String> labels = stdDoc.getItemLabels();
			// 如果源和目标都是模板中的标准 Label，则检查它们的 Item 是否有交（即有相同的 Item） 
			if (labels.contains(currentVlaue) && labels.contains(candidateValue)) {
				CustomItem[] items1 = stdDoc.getCustomItems(currentVlaue, this.taxonomy);
				CustomItem[] items2 = stdDoc.getCustomItems(candidateValue, this.taxonomy);

				boolean found = false;
				for (CustomItem item1 : items1) {
					if (ArrayUtil.indexOf(items2, item1) != -1) {
						found = true;
						break;
					}
				}
				if (!found) {
					return false;
				}
			}
			// 取“的”之后的部分再比较自定义项
			if (!labels.contains(currentVlaue)) {
				int idx1 = currentVlaue.indexOf("的");
				if(idx1!=-1){
					String label1 = currentVlaue.substring(idx1+1);
					
					if (labels.contains(label1)) {							
						int idx2 = candidateValue.indexOf("的");
						if(idx2!=-1){	
							String label2 = candidateValue.substring(idx2+1);
							if (labels.contains(label2)) {							
								CustomItem[] items1 = stdDoc.getCustomItems(label1, this.taxonomy);
								CustomItem[] items2 = stdDoc.getCustomItems(label2, this.taxonomy);
								boolean found = false;
								for (CustomItem item1 : items1) {
									if (ArrayUtil.indexOf(items2, item1) != -1) {
										found = true;
										break;
									}
								}
								if (!found) {
									return false;
								}
							}
						}		
					}
				}
			}
		}
			
		// 可扩展行的区域对80%相似的匹配要求更高
		if (matchType == MatchType.Similar80) {
			MapSection logicSection = mapTable.getSection();
			if (logicSection != null&&logicSection.supportExtendRow()) {
				double sim = SynonymData.getSimilarity(src.primaryText, dst.primaryText);
				if (sim < 0.85) {
					return false;
				}
			}
		}
		
		// “年”之前的年份数字须一致
		int i = src.primaryText.indexOf("年");
		if( i > 0 && Character.isDigit(src.primaryText.charAt(i-1))) {
			int j = dst.primaryText.indexOf("年");
			if (j == -1) {
				return false;
			}
			// Digits before the source's first 年 are compared one by one with the characters at
			// the same distance before the target's 年; other characters are passed over. Example:
			// 3年以上 against 5年以上 fails on '3' and '5'; a target without 年 fails at once.
			for(int k=i-1; k>-1; k--) {
				int l = i- k;
				char c = src.primaryText.charAt(k);
				if (Character.isDigit(c)) {
					int m = j - l;
					if (m<0) {
						return false;
					}
					char d = dst.primaryText.charAt(m);
					if (c != d) {
						return false;
					}

				}
			}
			return true;
		}
		
		return true;
	}
	
	/**
	 * 判断候选文本是否对应标准文档中的自定义项。
	 */
	private boolean hasCustomItemMatch(TableCell currentCell, SynonymData candidateData,MatchType matchType) {
		StdDocument stdDoc = StdDocument.loadDefault(this.axisContext.getServerContext(), this.axisContext.template);
		if (stdDoc == null) {
			return false;
		}
		// In extension sections only the standard table of the cell's enclosing extension region
		// is searched, by original text and then, for NormalizedText, by name key or, for
		// Negative, by name key with 增加 replaced by 减少; a region without a row model gives false.
		MapSection logicSection = this.mapTable.getSection();
		if (logicSection != null&&logicSection.supportExtendRow()){
			IExtendRegion region = null;
			IMapInfo info = currentCell.getPrimaryMapInfo();
			while(info !=null){					
				if (info instanceof IExtendRegion){
					region = (IExtendRegion) info;
					break;
				}
				info = info.getParent();
			}
			
			if (region !=null && region.getRowModel() != null){
				CustomTable table = stdDoc.getTable(region.getRowModel().ConceptPrefix);
				if (table == null){
					return false;
				}						
				
				CustomItem[] items1 = table.getCustomItems(candidateData.originalText, this.taxonomy);
				if (items1 !=null && items1.length > 0) {
					return true;
				}
				
				switch (matchType) {
				case NormalizedText:
					items1 = table.getCustomItems(candidateData.nameKey, this.taxonomy);
					break;
				case Negative:						
					String s2 = StringUtils.replace(candidateData.nameKey, "增加", "减少");
					items1 = table.getCustomItems(s2, this.taxonomy);
					break;
				default:
					break;
				}

				if (items1 !=null && items1.length > 0) {
					return true;
				}
				return false;
			}
			return false;
		}
		// Elsewhere the whole standard document is searched the same way, unless the candidate key
		// is 其他.
		if (!"其他".equals(candidateData.nameKey)){		
			CustomItem[] items1 = stdDoc.getCustomItems(candidateData.originalText, this.taxonomy);
			if (items1 !=null && items1.length > 0) {
				return true;
			}
			
			switch (matchType) {
			case NormalizedText:
				items1 = stdDoc.getCustomItems(candidateData.nameKey, this.taxonomy);
				break;
			case Negative:						
				String s2 = StringUtils.replace(candidateData.nameKey, "增加", "减少");
				items1 = stdDoc.getCustomItems(s2, this.taxonomy);
				break;	
			default:
				break;
			}

			if (items1 !=null && items1.length > 0) {
				return true;
			}
			return false;
		}
		
		return false;

	}
	
	/**
	 * Collects data first cells still unmapped and visits unlinked template first cells with
	 * cached synonym data; a cell is linked only when cadidates2 holds exactly one binding after
	 * the candidate loop.
	 */
	private void matchUniqueCandidates(Map<String, SynonymData > data) {
		List<CellBinding> candidates = null;
		for (int rowIndex = 0; rowIndex < matrix.rows.length; rowIndex++) {
			CellBinding binding = matrix.rows[rowIndex].cells[0];
			if (binding == null)
				continue;
			if (binding.mappings != null)
				continue;
			if (StringUtils.isEmpty(binding.text))
				continue;

			if (candidates == null) {
				candidates = new ArrayList<>();
			}
			candidates.add(binding);
		}

		if (candidates == null)
			return;

		List<CellBinding> cadidates2 = new ArrayList<>();

		for (int i = 0; i < rows.length; i++) {
			TableCell cell = rows[i].getCell(0);
			if (cell == null || cell.links != null)
				continue;

			if (cell.text == null)
				continue;

			SynonymData cellData = data.get(cell.text);
			if (cellData == null)
				continue;

			cadidates2.clear();
			for (int j = 0; j < candidates.size(); j++) {
				CellBinding binding = candidates.get(j);
				SynonymData candidateData = data.get(binding.text);
				if (candidateData == null)
					continue;

				String tip = binding.text;

			}

			if (cadidates2.size() == 1) {
				logger.info("candidate only2  " + cell.text + "*****===" + cadidates2.get(0));
				cell.addLink(cadidates2.get(0));
			}
		}
	}

	/**
	 * 收集逻辑表各行的列表格式，保持其出现的先后顺序。
	 */
	List<String> getListFormats() {
		// Orders the distinct list formats of the logic table's rows so that a format first seen
		// after another is placed right after it. Example: formats A, B, A, C in row order give
		// [A, C, B], since C follows A and B is no longer last. Built once and cached.
		if (this.headerKeywords_ == null) {
			this.headerKeywords_ = new ArrayList<>();
			String prevKw = null;
			int rows = this.logicTable.getRows().size();
			for (int i = 0; i < rows; i++) {
				String kw = this.logicTable.getListFormat(i);
				if (StringUtils.isEmpty(kw))
					continue;

				if (!this.headerKeywords_.contains(kw) && prevKw != null) {
					int j = this.headerKeywords_.indexOf(prevKw);
					if (j != (this.headerKeywords_.size() - 1)) {
						this.headerKeywords_.add(j + 1, kw);
					}
				}

				if (!this.headerKeywords_.contains(kw)) {
					this.headerKeywords_.add(kw);
				}

				prevKw = kw;
			}
		}

		return this.headerKeywords_;
	}
	
	/**
	 * 收集各行首格文本的列表格式，并记录到所在行。
	 */
	public List<String> getRowListFormats() {
		// Same ordering over the template first-cell texts, also storing each row's format in its
		// name; cached after the first call and used as the level order by getListLevel,
		// getNextListFormat and resolveByListFormat.
		if (ignoredKeywords_ == null) {
			ignoredKeywords_ = new ArrayList<>();
			String prevKw = null;
			int rows = this.rows.length;
			for (int i = 0; i < rows; i++) {
				TableRow row = this.rows[i];
				String text = row.cells[0].text;
				if (!StringUtils.isEmpty(text)) {				
					String kw = StringHelper.getListFormat(text.trim());
					if (StringUtils.isEmpty(kw)) {
						continue;
					}else{
						row.name = kw;
					}	
					
					if (!ignoredKeywords_.contains(kw) && prevKw != null) {
						int j = ignoredKeywords_.indexOf(prevKw);
						if (j != (ignoredKeywords_.size() - 1)) {
							ignoredKeywords_.add(j + 1, kw);
						}
					}
	
					if (!ignoredKeywords_.contains(kw)) {
						ignoredKeywords_.add(kw);
					}
	
					prevKw = kw;
				} 

			}
		}

		return ignoredKeywords_;
	}
	
	/**
	 * 处理序列概念所在的行。
	 */
	private void matchSerialConcepts() {
		// For sections with serial concepts, each unlinked template first cell mapped to a serial
		// item gets following rows attached by attachIndentedRows.
		if (this.mapTable == null) return;
		
		if (this.mapTable.getLogicSection().getSection().containsSerialConcepts()) {
			int rows = this.rows.length;
			for (int i = 0; i < rows; i++) {
				TableRow row = this.rows[i];
				TableCell currentCell1 = row.getCell(0);
				if (currentCell1 == null || currentCell1.links != null)
					continue;

				if (currentCell1.getPrimaryMapInfo() == null)
					continue;
				IMapInfo info = currentCell1.getPrimaryMapInfo();
				MapItemType mi = (info instanceof MapItemType) ? (MapItemType) info: null;

				if (mi != null && mi.isSerialConcept()) {
					
					attachIndentedRows(currentCell1, i, row);
				}

			}
		}
	}
	
	/**
	 * 去掉标题前缀字符后文本唯一相同的行，且没有其他行已使用该文本时建立关联。
	 */
	private void matchByTrimmedHeaders() {		
		List<CellBinding> candidates = null;
		TableRow[] rows = getRows();
		for (TableRow row:rows) {
			TableCell currentCell = row.getCell(0);
			if (currentCell == null || currentCell.links != null)
				continue;
			if (currentCell.mapInfo == null) {
				continue;
			}
			if (currentCell.text == null) {
				continue;
			}
			// Only texts that trimming changed, a different instance returned, are tried; the data
			// first cell whose trimmed text equals it is linked when it is the only one and no
			// other template first cell holds its text instance.
			String text = StringHelper.trimAllHeaderCharsEx(currentCell.text);
			if (currentCell.text != text && !StringUtils.isEmpty(text)) {
				if (candidates == null) {
					candidates = new ArrayList<>();
				} else {
					candidates.clear();
				}
				for (TagRow trow : matrix.rows) {
					CellBinding binding = trow.cells[0];
					if (binding != null && !StringUtils.isEmpty(binding.text)) {
						if (text.equals(StringHelper.trimAllHeaderCharsEx(binding.text))) {
							candidates.add(binding);
						}
					}
				}

				if (candidates != null && candidates.size() == 1) {
					boolean found = false;
					TableRow[] rows2 = getRows();
					for (TableRow trow : rows2) {
						TableCell cell2 = trow.cells[0];
						if (cell2 != null && (cell2 != currentCell) && cell2.text == candidates.get(0).text) {
							found = true;
							break;
						}
					}
					if (!found) {
						currentCell.addLink(candidates.get(0));
					}
				}

			}
		}
	}

   private String caption;
   String title;

   /**
    * Template first cells whose mapping has the IgnoreContent key action link to every data first
    * cell equal to them once leading header characters are trimmed from both; unlike
    * matchByTrimmedHeaders, several links are allowed.
    */
   private void applyIgnoredContent() {
      TableRow[] tableRows;
      int rowCount = (tableRows = this.getRows()).length;

      for(int rowPos = 0; rowPos < rowCount; ++rowPos) {
         TableRow row = tableRows[rowPos];
         TableCell cell = row.getCell(0);
         if(cell != null && cell.links == null && cell.mapInfo != null && cell.text != null && cell.getPrimaryMapInfo().hasKeyAction(KeyActionType.IgnoreContent, true)) {
            String text = StringHelper.trimAllHeaderChars(cell.text);
            if(cell.text != text && !StringUtils.isEmpty(text)) {
               TagRow[] tagRows;
               int tagCount = (tagRows = this.matrix.rows).length;

               for(int tagPos = 0; tagPos < tagCount; ++tagPos) {
                  TagRow tagRow = tagRows[tagPos];
                  CellBinding cellBinding = tagRow.cells[0];
                  if(cellBinding != null && !StringUtils.isEmpty(cellBinding.text) && text.equals(StringHelper.trimAllHeaderChars(cellBinding.text))) {
                     cell.addLink(cellBinding);
                  }
               }
            }
         }
      }

   }

   /**
    * Narrows the links of first cells whose label is ambiguous.
    */
   private void resolveDuplicateLabels() {
      Map textColls = new HashMap();
      HashSet duplicates = new HashSet();
      TableRow[] tableRows;
      int rowCount = (tableRows = getRows()).length;

      for(int rowPos = 0; rowPos < rowCount; ++rowPos) {
         TableRow row = tableRows[rowPos];
         TableCell cell = row.getCell(0);
         if(cell != null) {
            // Multi-linked cells first lose links that point into a merged cell away from its
            // primary position.
            if(cell.links != null && cell.links.length > 1) {
               CellBinding[] secondaryLinks = null;
               CellBinding[] links;
               int linkCount = (links = cell.links).length;

               // links that point at a merged cell other than its primary cell are dropped
               for(int linkPos = 0; linkPos < linkCount; ++linkPos) {
                  CellBinding binding = links[linkPos];
                  WdLogicCell logicCell = this.logicTable.getCell(binding.row, binding.column);
                  if(logicCell != null && !logicCell.IsPrimaryCell(binding.row, binding.column)) {
                     secondaryLinks = secondaryLinks == null?new CellBinding[]{binding}:(CellBinding[])ArrayUtil.append(secondaryLinks, binding, CellBinding.class);
                  }
               }

               if(secondaryLinks != null) {
                  int secondaryCount = secondaryLinks.length;

                  for(int linkPos = 0; linkPos < secondaryCount; ++linkPos) {
                     CellBinding cb = secondaryLinks[linkPos];
                     cell.links = (CellBinding[])ArrayUtil.remove(cell.links, cb);
                  }
               }
            }

            // Repeated texts are collected separately among template first cells and among data
            // first cells; textColls is cleared between, so a text counts only when repeated on
            // one side.
            if(!StringUtils.isEmpty(cell.text)) {
               if((Integer)textColls.get(cell.text) == null) {
                  textColls.put(cell.text, Integer.valueOf(1));
               } else {
                  duplicates.add(cell.text);
               }
            }
         }
      }

      textColls.clear();
      TagRow[] tagRows;
      int tagCount = (tagRows = this.matrix.rows).length;

      for(int tagPos = 0; tagPos < tagCount; ++tagPos) {
         CellBinding binding = tagRows[tagPos].cells[0];
         if(binding != null && !StringUtils.isEmpty(binding.text)) {
            if((Integer)textColls.get(binding.text) == null) {
               textColls.put(binding.text, Integer.valueOf(1));
            } else {
               duplicates.add(binding.text);
            }
         }
      }

      if(duplicates.isEmpty()) {
         return;
      }

      int count = this.rows.length;

      // Each linked cell with a repeated text or several links goes through resolveCellMapping.
      for(int rowPos = 0; rowPos < count; ++rowPos) {
         TableRow row = this.rows[rowPos];
         TableCell cell = row.getCell(0);
         if(cell != null && cell.links != null && (cell.text != null && duplicates.contains(cell.text) || cell.links != null && cell.links.length > 1)) {
            this.resolveCellMapping(cell, rowPos, row);
         }
      }
   }

   /**
    * Returns, aligned with texts, the list format of the first Word row whose first-cell pure text
    * equals each text; entries stay null when no row matches.
    */
   private String[] buildListFormats(List<String> texts) {
      String[] formats = new String[texts.size()];

      for(WdRow r : this.dataTable.table.getRows()) {
         WdCell c = r.getCell(0);
         String t = CLRString.trimAll((new WdRange(c)).getText());
         int i = texts.indexOf(StringHelper.getPureText(t));
         if(i != -1 && StringUtils.isEmpty(formats[i])) {
            formats[i] = StringHelper.getListFormat(t);
         }
      }

      return formats;
   }

   /**
    * Handles a single link whose binding maps to exactly two key-coded infos on consecutive
    * mapping rows: the data row's fill pattern ('*' for a value, '-' for empty, '-' or '/') is
    * compared with each mapping row's pattern ('*' for a non-placeholder mapping), and the closer
    * row wins, the second on ties. Example: data **- against **- and -** picks the first. The cell
    * loses its link when it lacks the winner; true is returned in this case either way.
    */
   private boolean matchBySimilarity(TableCell cell, int rowPos, TableRow row) {
      if(cell.links != null && cell.links.length == 1) {
         CellBinding binding = cell.links[0];
         if(binding.mappings instanceof IMapInfo[]) {
            IMapInfo[] infos = (IMapInfo[])binding.mappings;
            if(infos.length == 2 && infos[0].containsKeyCode() && infos[1].containsKeyCode()) {
               int row0 = StringHelper.getRowIndexFromCellAddress(infos[0].getCellAddress());
               int row1 = StringHelper.getRowIndexFromCellAddress(infos[1].getCellAddress());
               if(row0 + 1 == row1) {
                  // compare the filled-cell pattern of the data row with both candidate template rows
                  TagRow tagRow = this.matrix.rows[binding.row];
                  StringBuilder builder = new StringBuilder(tagRow.cells.length - 1);

                  int index;
                  for(index = 1; index < tagRow.cells.length; ++index) {
                     CellBinding dataCell = tagRow.cells[index];
                     String x = "-";
                     if(dataCell != null && !"-".equals(dataCell.text) && !"/".equals(dataCell.text) && !StringUtils.isEmpty(dataCell.text)) {
                        x = "*";
                     }

                     builder.append(x);
                  }

                  String pattern = builder.toString();
                  String[] patterns = new String[2];
                  MapLogicRow logicRow = this.mapTable.getRow(row0);
                  builder.setLength(0);

                  for(index = 1; index < logicRow.getColumnCount(); ++index) {
                     MapInfo mapInfo = logicRow.getCellMapping(index);
                     builder.append(mapInfo != null && !(mapInfo instanceof MapPlaceholder)?"*":"-");
                  }

                  patterns[0] = builder.toString();
                  MapLogicRow nextLogicRow = this.mapTable.getRow(row1);
                  builder.setLength(0);

                  for(index = 1; index < nextLogicRow.getColumnCount(); ++index) {
                     MapInfo nextMapInfo = nextLogicRow.getCellMapping(index);
                     builder.append(nextMapInfo != null && !(nextMapInfo instanceof MapPlaceholder)?"*":"-");
                  }

                  patterns[1] = builder.toString();
                  IMapInfo info = StringHelper.getSimilarity(pattern, patterns[0]) > StringHelper.getSimilarity(pattern, patterns[1])?infos[0]:infos[1];
                  if(!cell.containsMapInfo(info)) {
                     cell.setLinks((CellBinding[])null);
                  }

                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Order: the two-row pattern case; region restrictions; for indent 0 or 201, span group, list
    * format and balance groups; then scoring by enclosing levels.
    */
   private void resolveCellMapping(TableCell cell, int rowPos, TableRow row) {
      if(cell.links != null && cell.links.length == 1 && cell.links[0].mappings instanceof IMapInfo[] && this.matchBySimilarity(cell, rowPos, row)) {
         return;
      }

      if(cell.links == null) {
         return;
      }

      this.restrictToBalanceRegion(cell, rowPos, row);
      this.restrictToListRegion(cell, rowPos, row);
      int indent = cell.getIndent();
      if(indent == 0 || indent == 201) {
         if(this.selectSpanGroup(cell, rowPos, row)) {
            return;
         }

         if(this.resolveByListFormat(cell, rowPos, row)) {
            return;
         }

         if(this.selectBestInfoGroup(cell, rowPos, row)) {
            return;
         }
      }

      // levels collects the texts of enclosing rows above: a row in the tree's axis indented at
      // least 26 less than the current level is added and becomes the new level; a row within 25
      // of it ends the walk, as does reaching indent 0. Example: from indent 200, rows at 100 and
      // 0 give both texts.
      LevelKeys tree = this.getLevelTree().getKeyTexts(cell);
      ArrayList levels = new ArrayList();

      // collect the texts of the enclosing (less indented) rows above
      for(int k = rowPos - 1; k > -1; --k) {
         TableCell cc = this.rows[k].getCell(0);
         int level = cc != null?cc.getIndent():0;
         if(cc != null && !StringUtils.isEmpty(cc.text) && level <= indent && tree.inAxis(cc.text)) {
            if(level >= Math.max(0, indent - 25)) {
               break;
            }

            levels.add(cc.text);
            indent = level;
            if(indent == 0) {
               break;
            }
         }
      }

      if(levels.isEmpty()) {
         return;
      }

      if(cell.links == null) {
         return;
      }

      int[] scores = new int[cell.links.length];

      // Each link is scored by the data rows above it: +1 per level text met, +10000 when the
      // level tree's key texts match, +10000 when the outermost level is met, which ends the walk.
      for(int linkPos = 0; linkPos < cell.links.length; ++linkPos) {
         CellBinding cb = cell.links[linkPos];
         WdCell c = this.dataTable.table.getCell(cb.row, cb.column);
         if(c != null) {
            // A flush-left data cell (indent up to 25) needs the outermost level's list format:
            // without one the list-format and balance-group rules decide; with one the walk stops
            // at a row of that format.
            if(c.getTaggingIndentCharsWithAlignment() <= 25) {
               String listFormat = this.buildListFormats(levels)[levels.size() - 1];
               if(StringUtils.isEmpty(listFormat)) {
                  if(this.resolveByListFormat(cell, rowPos, row)) {
                     return;
                  }

                  if(this.selectBestInfoGroup(cell, rowPos, row)) {
                     return;
                  }

                  return;
               }

               for(int prev = cb.row - 1; prev > -1; --prev) {
                  CellBinding prior = this.matrix.rows[prev].cells[0];
                  if(prior != null && prior.text != null) {
                     int keyIndex = this.matchKeyIndex(levels, prior, tree);
                     if(keyIndex != -1) {
                        ++scores[linkPos];
                        if(tree.isMatched()) {
                           scores[linkPos] += 10000;
                        }

                        if(keyIndex == levels.size() - 1) {
                           scores[linkPos] += 10000;
                           break;
                        }
                     }

                     WdCell priorCell = this.dataTable.table.getRow(prior.row).getCell(prior.column);
                     if(listFormat.equals(priorCell.getListFormat())) {
                        break;
                     }
                  }
               }
            } else {
               // An indented data cell loses 100000 when a row above holds a key text of the tree
               // that is not among the levels, and its walk stops at a flush-left row.
               for(int prev = cb.row - 1; prev > -1; --prev) {
                  CellBinding prior = this.matrix.rows[prev].cells[0];
                  if(prior != null && prior.text != null) {
                     int keyIndex = this.matchKeyIndex(levels, prior, tree);
                     if(keyIndex != -1) {
                        ++scores[linkPos];
                        if(tree.isMatched()) {
                           scores[linkPos] += 10000;
                        }

                        if(keyIndex == levels.size() - 1) {
                           scores[linkPos] += 10000;
                           break;
                        }
                     } else if(tree.isMatched()) {
                        scores[linkPos] -= 100000;
                        break;
                     }

                     if(this.dataTable.table.getRow(prior.row).getCell(prior.column).getTaggingIndentChars() <= 25) {
                        break;
                     }
                  }
               }
            }
         }
      }

      // The highest score of at least 10000 keeps its link alone.
      int best = -1;

      for(int k = 0; k < scores.length; ++k) {
         if(scores[k] >= 10000) {
            if(best == -1) {
               best = k;
            } else if(scores[best] < scores[k]) {
               best = k;
            }
         }
      }

      // Without a winner, negative links are removed from the end so indexes still line up with
      // scores; if none remain, resolveTotalCell picks from the original links, and an empty array
      // becomes null.
      if(best == -1) {
         CellBinding[] original = cell.links;

         for(int k = cell.links.length - 1; k > -1; --k) {
            if(scores[k] < 0) {
               cell.setLinks((CellBinding[])ArrayUtil.removeAt(cell.links, k));
            }
         }

         if((cell.links == null || cell.links.length == 0) && this.resolveTotalCell(cell, original)) {
            return;
         }

         if(cell.links != null && cell.links.length == 0) {
            cell.links = null;
         }
      }

      if(best != -1) {
         cell.setLinks(new CellBinding[]{cell.links[best]});
      } else {
         // Still no winner: the list-format, balance-group and total-row rules are tried in turn,
         // and the links are cleared when all fail.
         if(this.resolveByListFormat(cell, rowPos, row)) {
            return;
         }

         if(this.selectBestInfoGroup(cell, rowPos, row)) {
            return;
         }

         if(this.resolveTotalCell(cell, cell.links)) {
            return;
         }

         cell.setLinks((CellBinding[])null);
      }
   }

   // for a total row, picks the nearest binding at or below the last summed row
   private boolean resolveTotalCell(TableCell cell, CellBinding[] bindings) {
      try {
         if(bindings != null && bindings.length != 0) {
            String t = CLRString.trimAll(cell.text);
            if(t != null && (t.contains("合计") || t.contains("小计") || t.contains("总计"))) {
               MapLogicRow mapRow = this.mapTable.getRow(cell.rowIndex);
               if(mapRow == null) {
                  return false;
               } else {
                  // The rows feeding the total are gathered upward; starting from the farthest,
                  // the first single-linked one gives the data row trow, and the binding at or
                  // below trow with the smallest distance wins. Example: trow 10 and bindings at
                  // 9, 15 and 30 picks 15. Exceptions are logged and give false.
                  List rows = this.findPrecedingRows(mapRow, true);
                  if(rows != null && !rows.isEmpty()) {
                     for(int k = rows.size() - 1; k > -1; --k) {
                        MapLogicRow r = (MapLogicRow)rows.get(k);
                        TableCell c = this.rows[r.getRowIndex()].getCell(0);
                        if(c != null && c.links != null && c.links.length == 1) {
                           int trow = c.links[0].row;
                           int minDistance = Integer.MAX_VALUE;
                           CellBinding bestLink = null;

                           for(int i = 0; i < bindings.length; ++i) {
                              int distance = bindings[i].row - trow;
                              if(distance >= 0 && distance < minDistance) {
                                 minDistance = distance;
                                 bestLink = bindings[i];
                              }
                           }

                           if(bestLink != null) {
                              cell.setLinks(new CellBinding[]{bestLink});
                              return true;
                           }

                           return false;
                        }
                     }

                     return false;
                  } else {
                     return false;
                  }
               }
            } else {
               return false;
            }
         } else {
            return false;
         }
      } catch (Throwable ex) {
         logger.warn("callbackTotalDataCell", ex);
         return false;
      }
   }

   // rows above whose tags take part in a complex rule of this row's items
   private List<MapLogicRow> findPrecedingRows(MapLogicRow row, boolean stopAtTable) {
      ArrayList rows = new ArrayList();
      Set current = new HashSet();
      row.findMapping(current);
      Set tags = new HashSet();

      // Walks upward, stopping before row 0; rows without tags are passed over, and the first
      // tagged row not referenced by a '$' key in this row's item rules ends the walk. With
      // stopAtTable it returns early once more than two rows are gathered and the current one's
      // template first cell has a single link.
      for(int i = row.getRowIndex() - 1; i > 0; --i) {
         MapLogicRow logic = this.mapTable.getRow(i);
         if(logic != null) {
            tags.clear();
            tags = logic.getRowTags(tags);
            if(!tags.isEmpty()) {
               boolean found = false;
               Iterator iterator = current.iterator();

               while(iterator.hasNext()) {
                  IMapInfo mapInfo = (IMapInfo)iterator.next();
                  if(mapInfo instanceof MapItemType) {
                     ComplexRule[] rules;
                     int ruleCount = (rules = ((MapItemType)mapInfo).getComplexRules()).length;

                     for(int ruleIndex = 0; ruleIndex < ruleCount; ++ruleIndex) {
                        String exp = rules[ruleIndex].getExpression();
                        if(exp != null && this.containsDollarKey(exp, tags)) {
                           found = true;
                           rows.add(logic);
                           if(stopAtTable && rows.size() > 2) {
                              TableCell cell = this.rows[i].getCell(0);
                              if(cell != null && cell.links != null && cell.links.length == 1) {
                                 return rows;
                              }
                           }
                           break;
                        }
                     }
                  }

                  if(found) {
                     break;
                  }
               }

               if(!found) {
                  return rows;
               }
            }
         }
      }

      return rows;
   }

   // true if one of the keys occurs in the expression prefixed by '$'
   private boolean containsDollarKey(String exp, Set<String> keys) {
      Iterator iterator = keys.iterator();

      int j;
      // Only each key's first occurrence is checked, and one at position 0 never counts. Example:
      // key B in $A+$B is found after '$'; in AB+$B its first occurrence follows 'A' and does not
      // count.
      do {
         if(!iterator.hasNext()) {
            return false;
         }

         String s = (String)iterator.next();
         j = exp.indexOf(s);
      } while(j <= 0 || exp.charAt(j - 1) != 36);

      return true;
   }

   /**
    * Returns the index of the data text in levels, or of the anchor's normalized word text when
    * the text itself is absent; the matched flag is reset first and set when either text is a key
    * text of levelKeys, which then drops that sibling.
    */
   private int matchKeyIndex(List<String> levels, CellBinding cell, LevelKeys levelKeys) {
      if(levelKeys == null) {
         return -1;
      } else {
         if(levelKeys != null) {
            levelKeys.setMatched(false);
         }

         int max = levels.indexOf(cell.text);
         if(levelKeys.getKeyTexts().contains(cell.text)) {
            levelKeys.setMatched(true);
            levelKeys.removeSibling(cell.text);
         }

         if(max == -1 && cell.mappings instanceof IAnchorControl) {
            IAnchorControl anchor = (IAnchorControl)cell.mappings;
            String normalized = this.cache.normal(anchor.getWordText());
            max = levels.indexOf(normalized);
            if(levelKeys.getKeyTexts().contains(normalized)) {
               levelKeys.setMatched(true);
               levelKeys.removeSibling(normalized);
            }
         }

         return max;
      }
   }

   /**
    * Bounds-checked template cell lookup by row, then column; null outside the rows.
    */
   private TableCell getCellAt(int listLevel, int firstTextPos) {
      if(listLevel > -1 && listLevel < this.rows.length) {
         TableRow row = this.rows[listLevel];
         if(row != null) {
            return row.getCell(firstTextPos);
         }
      }

      return null;
   }

   private boolean resolveByListFormat(TableCell cc, int index, TableRow row) {
      // Template list formats give the level order, formats[0] being the top; currentLevel is this
      // cell's own level, -1 when its format is unknown.
      List formats = this.getRowListFormats();
      String[] mark = new String[formats.size()];
      String listFormatCandidate = formats.isEmpty()?null:(String)formats.get(0);
      String currenSign = StringHelper.getListFormat(cc.getDisplayText());
      if(listFormatCandidate == null) {
         return false;
      } else {
         int currentLevel = !StringUtils.isEmpty(currenSign)?formats.indexOf(currenSign):-1;
         if(currentLevel > -1 && currentLevel < formats.size()) {
            mark[currentLevel] = cc.text;
         }

         // Walks template rows upward, collecting normalized texts into levels, until a row with
         // the top-level format.
         ArrayList levels = new ArrayList();

         for(int prev = index - 1; prev > -1; --prev) {
            TableCell fp = this.rows[prev].getCell(0);
            if(fp != null && !StringUtils.isEmpty(fp.text)) {
               levels.add(StringHelper.nomalizeSign(fp.text));
               String f = StringHelper.getListFormat(fp.getDisplayText());
               int found = formats.indexOf(f);
               if(found > -1 && found < formats.size() && mark[found] == null) {
                  mark[found] = StringHelper.nomalizeSign(fp.text);
               }

               if(StringUtils.equals(listFormatCandidate, f)) {
                  break;
               }
            }
         }

         if(levels.isEmpty()) {
            return false;
         } else if(cc.links == null) {
            return false;
         } else {
            int threshold = 10000;
            int[] cumulates = new int[formats.size()];
            int[] links = new int[cc.links.length];
            boolean matchedAny = false;

            for(int i = 0; i < cc.links.length; ++i) {
               CellBinding lastLevel = cc.links[i];

               for(int k = 0; k < cumulates.length; ++k) {
                  cumulates[k] = 0;
               }

               int level;
               // A link is scored only when the current level is unknown, the linked cell's format
               // is unknown, or that format is not above the current level.
               if(currentLevel == -1 || (level = formats.indexOf(StringHelper.getListFormat(this.dataTable.table.getRow(lastLevel.row).getCell(lastLevel.column).getInnerText()))) == -1 || currentLevel == -1 || level >= currentLevel) {
                  for(int prev = lastLevel.row - 1; prev > -1; --prev) {
                     CellBinding prior = this.matrix.rows[prev].cells[0];
                     if(prior != null && prior.text != null) {
                        WdCell priorCell = this.dataTable.table.getRow(prior.row).getCell(prior.column);
                        String f = StringHelper.getListFormat(priorCell.getInnerText());
                        // A data row above counts when its text, its anchor word text or the word
                        // text of one of its anchor mappings is in levels: +1, and +10000 for the
                        // last collected text, which ends the walk.
                        int keyIndex = levels.indexOf(prior.text);
                        if(keyIndex == -1 && prior.mappings instanceof IAnchorControl) {
                           IAnchorControl anchor = (IAnchorControl)prior.mappings;
                           keyIndex = levels.indexOf(StringHelper.nomalizeSign(this.cache.normal(anchor.getWordText())));
                        } else if(keyIndex == -1 && prior.mappings instanceof IMapInfo[]) {
                           IMapInfo[] infos;
                           int infoCount = (infos = (IMapInfo[])prior.mappings).length;

                           for(int infoPos = 0; infoPos < infoCount; ++infoPos) {
                              IMapInfo mi = infos[infoPos];
                              if(mi instanceof IAnchorControl) {
                                 String word = ((IAnchorControl)mi).getWordText();
                                 if(word != null) {
                                    keyIndex = levels.indexOf(StringHelper.nomalizeSign(this.cache.normal(word)));
                                    if(keyIndex != -1) {
                                       break;
                                    }
                                 }
                              }
                           }
                        }

                        if(keyIndex != -1) {
                           ++links[i];
                           matchedAny = true;
                           if(keyIndex == levels.size() - 1) {
                              links[i] += 10000;
                              break;
                           }
                        }

                        // A row whose format level is above the current one must match: an
                        // unmatched one ends the walk unless a matched row of that level was
                        // already seen, in which case it is passed over.
                        int formatLevel = formats.indexOf(f);
                        if(formatLevel != -1 && formatLevel < currentLevel) {
                           int used = cumulates[formatLevel];
                           if(keyIndex == -1) {
                              if(used != 0) {
                                 if(used != 1) {
                                    break;
                                 }
                                 continue;
                              }
                              break;
                           }

                           if(used == 0) {
                              cumulates[formatLevel] = keyIndex != -1?1:2;
                           } else if(used != 1) {
                              break;
                           }
                        }

                        if(listFormatCandidate.equals(priorCell.getListFormat())) {
                           break;
                        }
                     }
                  }
               }
            }

            // The best score of at least 10000 keeps its link alone; otherwise the balance group
            // decides if anything matched, else the links are cleared. true is returned whenever
            // scoring ran.
            int best = -1;

            for(int i = 0; i < links.length; ++i) {
               if(links[i] >= threshold) {
                  if(best == -1) {
                     best = i;
                  } else if(links[best] < links[i]) {
                     best = i;
                  }
               }
            }

            if(best != -1) {
               cc.setLinks(new CellBinding[]{cc.links[best]});
            } else {
               if(matchedAny && this.selectBestInfoGroup(cc, index, row)) {
                  return true;
               }

               cc.setLinks((CellBinding[])null);
            }

            return true;
         }
      }
   }

   /**
    * Position of the format in getRowListFormats; 10 for an empty or unknown format.
    */
   int getListLevel(String currenSign) {
      if(StringUtils.isEmpty(currenSign)) {
         return 10;
      } else {
         int level = this.getRowListFormats().indexOf(currenSign);
         return level == -1?10:level;
      }
   }

   /**
    * The format after the given one in getRowListFormats; empty when the given one is empty,
    * unknown or last.
    */
   String getNextListFormat(String currenSign) {
      if(StringUtils.isEmpty(currenSign)) {
         return "";
      } else {
         int level = this.getRowListFormats().indexOf(currenSign);
         return level == -1?"":(level < this.getRowListFormats().size() - 1?this.getRowListFormats().get(level + 1):"");
      }
   }

	
	/**
	 * Full-width and half-width colons that end a list title in findColonListRegions.
	 */
	private static final char COLON_ZH = '：';
	private static final char COLON_EN = ':';
	
	/**
	 * Balance column titles for findBalanceRegions: opening and closing balance, prior and current
	 * period amount, opening and closing carrying amount.
	 */
	private static final String WORD_BEGIN = "期初余额";
	private static final String WORD_END = "期末余额";
	private static final String WORD_PREV_IMPACT = "上期发生金额";
	private static final String WORD_IMPACT = "本期发生金额";
	private static final String WORD_PREV_ACCOUNT = "期初账面价值";
	private static final String WORD_ACCOUNT = "期末账面价值";
	
	/**
	 * At rowIdx 0 there is no predecessor row. The first pass walks upward and links
	 * the data row just below a linked row when it looks like a continuation. The second pass runs
	 * only if the first linked nothing, and follows the nearest earlier row sharing a tag with
	 * rowIdx.
	 */
	private void attachIndentedRows(TableCell src, int rowIdx, TableRow tagRow) {
		// 向前递归搜索缩进相同的行
		int indent = -1;
		// Nearest colon-list region at or above the row, or null with fewer than two regions; with
		// exactly one, both passes stay inside it.
		List<RowRegion> regions = findClosestEndRegion(src, rowIdx, tagRow);
		TableRow pred = rowIdx > 0 ? rows[rowIdx - 1] : null;
		TableCell predCell = pred != null ? pred.getCell(0) : null;
		IMapInfo info = predCell != null ? predCell.getPrimaryMapInfo() : null;
		IAnchorControl anchor = info instanceof IAnchorControl ? (IAnchorControl) info : null;
		// The reference indent is the anchor indent of the template row directly above, -1 without
		// one.
		int predIndent = anchor != null ? anchor.getIndent() : -1;
		
		if (indent == -1) {
			indent = predIndent;
		}
		Set<String> labelTags = new HashSet<String>();
		MapLogicRow rowMapping = mapTable.getRow(rowIdx);
		if (rowMapping != null) {
			labelTags = rowMapping.getRowTags(labelTags);
		}
		
		boolean recursive = false;
		
		for (int i = rowIdx - 1; i > -1; i--) {
			if (regions != null && regions.size() == 1) {
				// 将递归关联限定在同一个范围
				RowRegion region = regions.get(0);
				if (i < region.getRowIndex() || i > region.getEndRowIndex()) {
					break;
				}
			}
			// A row whose rules reference this row's tags ends the first pass, as does a row
			// without an anchor indent or one indented deeper than the reference.
			if (rowMatchesTags(mapTable.getRow(i), rowIdx, labelTags)) {
				break;
			}
			TableRow row = rows[i];
			TableCell cell = row != null ? row.getCell(0) : null;
			info = cell != null ? cell.getPrimaryMapInfo() : null;
			anchor = info instanceof IAnchorControl ? (IAnchorControl) info : null;
			int currIndent = anchor != null ? anchor.getIndent() : -1;
			if (indent == -1) {
				indent = currIndent;
			}
			if (currIndent == -1 || currIndent != indent && currIndent >= indent) break; 
			if (cell == null || cell.links == null || cell.links.length <= 0)
				continue;
			// The data row below the row's first link is linked when it is not a vertical merge,
			// has no mapped info, and either shares the linked row's non-empty list format or sits
			// at the same or a deeper list level with a greater visual indent or one within 50.
			CellBinding bind = cell.links[0];
			WdCell bindCell = dataTable.table.getRow(bind.row).getCell(0);
			WdRow r = dataTable.table.getRow(bind.row + 1);
			if (r == null) {
				break;
			}
			WdCell nextCell = r.getCell(0);
			int currIndentRatio = bindCell.getVisualIndentChars();
			int nextIndentRatio = nextCell.getVisualIndentChars();
			String currText = StringHelper.getListFormat(bindCell.getInnerText());
			String nextText = StringHelper.getListFormat(nextCell.getInnerText());
			CellBinding next = matrix.getCell(bind.row + 1, 0);
			if (next != null && !nextCell.isVMergeCell() &&
					next.getMappedInfo() == null &&
					(
						(
								!StringUtils.isEmpty(currText) 
									&& StringUtils.equals(currText, nextText)
						)
						|| (
								getListLevel(currText) <= getListLevel(nextText) 
								&& ( 
										currIndentRatio < nextIndentRatio
										|| Math.abs(currIndentRatio - nextIndentRatio) <= 50)
							)
					)
				) {
				src.addLink(next);
				recursive = true;
				// 处理序号
				// 匹配后续序号行
				propagateListFormat(src, bind.row + 1, nextIndentRatio, nextText, regions);
				break;
			}
		}
		
		if (recursive)
			return;
		
		// Second pass: the nearest row above (stopping before row 0) whose rules reference this
		// row's tags must have exactly one link; its next data row is linked and flagged with a
		// warning when the list formats differ and it is either deeper under a non-empty format or
		// indented more, by at least 50. Only that one row is examined.
		for (int i = rowIdx - 1; i > 0; i--) {
			if (regions != null && regions.size() == 1) {
				// 将递归关联限定在同一个范围
				RowRegion region = regions.get(0);
				if (i < region.getRowIndex() || i > region.getEndRowIndex()) {
					break;
				}
			}
			if (!rowMatchesTags(mapTable.getRow(i), rowIdx, labelTags)) continue;
			TableRow row = rows[i];
			TableCell cell = row != null ? row.getCell(0) : null;
			info = cell != null ? cell.getPrimaryMapInfo() : null;
			anchor = info instanceof IAnchorControl ? (IAnchorControl) info : null;
			int currIndent = anchor != null ? anchor.getIndent() : -1;
			if (indent == -1) {
				indent = currIndent;
			}
			
			if (cell == null || cell.links == null || cell.links.length != 1)
				break;
			
			CellBinding bind = cell.links[0];
			WdCell bindCell = dataTable.table.getRow(bind.row).getCell(0);
			WdRow r = dataTable.table.getRow(bind.row + 1);
			if (r == null) {
				break;
			}

			WdCell nextCell = r.getCell(0);
			int currIndentRatio = bindCell.getVisualIndentChars();
			int nextIndentRatio = nextCell.getVisualIndentChars();
			String currText = StringHelper.getListFormat(bindCell.getInnerText());
			String nextText = StringHelper.getListFormat(nextCell.getInnerText());
			CellBinding next = matrix.getCell(bind.row + 1, 0);
			if (
				next != null &&
				(StringUtils.isEmpty(currText) 
						|| !currText.equals(nextText)) &&
				!nextCell.isVMergeCell() &&
				next.getMappedInfo() == null && (
				(
						!StringUtils.isEmpty(currText) &&
						getListLevel(currText) < getListLevel(nextText) 
					) 
				|| (
						currIndentRatio < nextIndentRatio
						&& Math.abs(currIndentRatio - nextIndentRatio) >= 50))) {
				//把序号高的关联到序号低的中
				src.addLink(next);
				next.cell.setWarn(true);
				// 处理序号
				// 匹配后续序号行
				propagateListFormat(src, bind.row + 1, nextIndentRatio, nextText, regions);
			}
			break;
		}
	}

	/**
	 * True with no regions; otherwise the row must lie in some region's half-open range from
	 * fromIndex to toIndex.
	 */
	private boolean isInRegions(List<RowRegion> regions, int rowIdx) {
		if (regions == null || regions.isEmpty()) {
			return true;
		}
		
		int s = regions.size();
		
		for (int i = 0; i < s; i++) {
			RowRegion region = regions.get(i);
			if (rowIdx >= region.getFromIndex() && rowIdx < region.getToIndex()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 将同一个起因行关联的序号行，序号格式一致的行关联到同一个项目。
	 * @param tagCell 项目名称单元格
	 * @param rowIndex 同起因行的行索引
	 * @param indent 表示同起因行的缩进量
	 * @param listText 起因行的序号文本
	 */
	private void propagateListFormat(TableCell tagCell, int rowIndex, int indent, String listText, List<RowRegion> regs) {
		// Adds the tag cell's mapping, not a link, to unmapped data first cells around rowIndex:
		// downward, then upward stopping before row 0. A row matches with the same non-empty list
		// format, or with no format and an indent within 50; rows outside the regions are passed
		// over, and the first non-matching row ends each direction.
		WdTable mt = this.dataTable.table;
		int rowCount = mt.getRows().size();
		for (int i = rowIndex + 1; i < rowCount; i++) {
			if (!isInRegions(regs, i)) continue;
			WdCell cell = mt.getCell(i, 0);
			if (cell == null) break;
			int currIndent = cell.getVisualIndentChars();
			String text = StringHelper.getListFormat(cell.getInnerText());
			if (
					(!StringUtils.isEmpty(text) && StringUtils.equals(text, listText)) || 
					(StringUtils.isEmpty(text) && Math.abs(indent - currIndent) <= 50)
			) {
				CellBinding bind = this.matrix.getCell(i, 0);
				if (bind.getMappedInfo() == null) {
					bind.addMapping(tagCell.getPrimaryMapInfo());
				}
			} else {
				break;
			}
		}
		// 向上继续寻找
		for (int i = rowIndex - 1; i > 0; i--) {
			if (!isInRegions(regs, i)) continue;
			WdCell cell = mt.getCell(i, 0);
			if (cell == null) break;
			int currIndent = cell.getVisualIndentChars();
			String text = StringHelper.getListFormat(cell.getInnerText());
			if (
					(!StringUtils.isEmpty(text) && StringUtils.equals(text, listText)) || 
					(StringUtils.isEmpty(text) && Math.abs(indent - currIndent) <= 50)
			) {
				CellBinding bind = this.matrix.getCell(i, 0);
				if (bind.getMappedInfo() == null) {
					bind.addMapping(tagCell.getPrimaryMapInfo());
				}
			} else {
				break;
			}
		}
	}
	
	/**
	 * 选择跨列情况下更合适的分组
	 * @param tagCell 项目名称单元格
	 * @param rowIdx 同起因行的行索引
	 * @param tagRow 表示同起因行的TableRow对象
	 */
	private boolean selectSpanGroup (TableCell tagCell, int rowIdx, TableRow tagRow) {
		// 查找项目起因行上面是否存在一个跨列的标题
		List<String> titles = new ArrayList<String>();
		// The title is the nearest template row above whose first mapping spans all columns by its
		// cell address and whose second cell is empty; only one title is taken.
		for (int i = rowIdx - 1; i > -1; i--) {
			TableRow r = rows[i];
			TableCell c = r.getCell(0);
			IMapInfo info = c != null ? c.getPrimaryMapInfo() : null;
			if (info != null && !StringUtils.isEmpty(info.getCellAddress()) &&
					r.cells.length != 1 && r.cells[1] == null &&
					StringHelper.getGridSpanFromCellAddress(info.getCellAddress()) == this.columnCount) {
				titles.add(c.text);
				break;
			}
		}
		
		if (titles.isEmpty()) {
			return false;
		}
		
		WdTable mt = this.dataTable.table;
		// 向上检查所有关联单元格，这个上面同样的标题数量
		int winMax = 10000;
		if (tagCell.links == null) return false;
		int[] tips = new int[tagCell.links.length];
		// Each link scores by walking data rows upward: meeting the title text adds 1 and, as it
		// is the only title, 10000, and ends the walk; a Word row spanning all columns also ends
		// it.
		for (int i = 0; i < tagCell.links.length; i++) {
			CellBinding l = tagCell.links[i];
			for (int j = l.row - 1; j > -1; j--) {
				CellBinding b = matrix.rows[j].cells[0];
				if (b != null && b.text != null) {
					int k = titles.indexOf(b.text);
					if (k != -1) {
						tips[i] ++;
						// 处于最下方的行，应该优先
						if (k == titles.size() - 1) {
							tips[i] += 10000;
							break;
						}
					}
				}
				
				if (mt.getRow(j).getCell(0).getGridSpanCount() == this.columnCount) {
					break;
				}
			}
		}
		
		int index = -1;
		for (int i = 0; i < tips.length; i++) {
			if (tips[i] >= winMax) {
				if (index == -1) {
					index = i;
				} else if (tips[index] < tips[i]) {
					index = i;
				}
			}
		}
		
		// Without a link reaching 10000 all links are cleared and false is returned, so the caller
		// carries on with no links.
		if (index != -1) {
			tagCell.setLinks(new CellBinding[] {tagCell.links[index]});
			return true;
		} else {
			tagCell.setLinks((CellBinding[])null);
		}
		return false;
	}
	
	/**
	 * Mappings of cells, on all template rows but the last, that span more than one column and
	 * whose anchor word text names an opening or closing balance or a current or prior period
	 * amount. Only the widest span is kept; a second one of that span on the row where the widest
	 * was first found empties the list. Cached in infoCache.
	 */
	private List<IMapInfo> findBalanceTitleInfos() {
		if (this.infoCache != null) {
			return this.infoCache;
		}
		
		List<IMapInfo> result = new ArrayList<IMapInfo>();
		int span = -1;
		int row = -1;
		for (int i = 0; i < this.rows.length - 1; i++) {
			for (TableCell c : rows[i].cells) {
				if (c == null || c.getPrimaryMapInfo() == null) 
					continue;
				IMapInfo info = c.getPrimaryMapInfo();
				int currSpan = StringHelper.getGridSpanFromCellAddress(info.getCellAddress());
				if (currSpan > 1 && info instanceof IAnchorControl) {
					IAnchorControl anchor = (IAnchorControl) info;
					String text = anchor.getWordText();
					if (
						!StringUtils.isEmpty(text)
						&& (
								text.contains("期初余额") ||
								text.contains("期末余额") ||
								text.contains("上期发生金额") ||
								text.contains("本期发生金额")
						)
					) {
						if (span == -1 || currSpan > span) {
							result.clear();
							result.add(info);
							span = currSpan;
							row = i;
						} else if (currSpan == span) {
							if (row == i) {
								result.clear();
							} else {
								result.add(info);
							}
						}
					}
				}
			}
		}
		this.infoCache = result;
		return result;
	}
	
	/**
	 * Builds regions with the same widest-span rule and the six balance words, stores them in
	 * rowRegions and returns them; after sorting, a region with fromIndex -1 is invalid and each
	 * valid region ends at the next region's fromIndex.
	 */
	private List<RowRegion> findBalanceRegions() {
		this.rowRegions = null;
		if (this.rowRegions != null) {
			return this.rowRegions;
		}
		
		List<RowRegion> result = new ArrayList<RowRegion>();
		int span = -1;
		int row = -1;
		for (int i = 0; i < this.rows.length - 1; i++) {
			for (TableCell c : rows[i].cells) {
				if (c == null || c.getPrimaryMapInfo() == null) 
					continue;
				IMapInfo info = c.getPrimaryMapInfo();
				int currSpan = StringHelper.getGridSpanFromCellAddress(info.getCellAddress());
				if (currSpan > 1 && info instanceof IAnchorControl) {
					IAnchorControl anchor = (IAnchorControl) info;
					String text = anchor.getWordText();
					if (!StringUtils.isEmpty(text) && (
								text.contains(WORD_BEGIN) 
								|| text.contains(WORD_END)
								|| text.contains(WORD_PREV_IMPACT)
								|| text.contains(WORD_IMPACT)
								|| text.contains(WORD_PREV_ACCOUNT)
								|| text.contains(WORD_ACCOUNT)
						)
					) {
						RowRegion region = new RowRegion();
						region.setTitleCell(c);
						if (span == -1 || currSpan > span) {
							result.clear();
							result.add(region);
							span = currSpan;
							row = i;
						} else if (currSpan == span) {
							if (row == i) {
								result.clear();
							} else {
								result.add(region);
							}
						}
					}
				}
			}
		}
		
		Collections.sort(result);
		
		for (int i = result.size() - 1; i > -1; i--) {
			if (result.get(i).getFromIndex() == -1) {
				result.get(i).setValid(false);
			}
		}
		
		for (int i = 0; i < result.size() - 1; i++) {
			RowRegion region = result.get(i);
			if (region.isValid()) {
				region.setToIndex(result.get(i + 1).getFromIndex());
			}
		}
		
		this.rowRegions = result;
		return result;
	}
	
	/**
	 * Regions start at template first cells, on all rows but the last, whose anchor word text ends
	 * with a colon; if all share the first one's list format and indent and that format is
	 * non-empty, every other row with that format and indent starts a region too. Sorted,
	 * invalidated like balance regions, each ends at the next one's fromIndex and row; cached in
	 * listRegions.
	 */
	private List<RowRegion> findColonListRegions() {
		if (this.listRegions != null) {
			return this.listRegions;
		}
		
		List<RowRegion> result = new ArrayList<RowRegion>();
		// 用于记录找到的冒号结尾的行索引
		Set<Integer> rowIdxList = new HashSet<Integer>();
		// 查找顶级冒号标题
		for (int i = 0; i < this.rows.length - 1; i++) {
			TableCell c = rows[i].getCell(0);
			if (c == null || c.getPrimaryMapInfo() == null) 
				continue;
			IMapInfo info = c.getPrimaryMapInfo();
			if (info instanceof IAnchorControl) {
				IAnchorControl anchor = (IAnchorControl) info;
				String text = anchor.getWordText();
				if (!StringUtils.isEmpty(text) && (
							text.endsWith("" + COLON_ZH) 
							|| text.endsWith("" + COLON_EN)
					)
				) {
					rowIdxList.add(i);
					RowRegion region = new RowRegion();
					region.setTitleCell(c);
					result.add(region);
					region.setListFormat(StringHelper.getListFormat(text));
					region.setIndent(anchor.getIndent());
				}
			}
		}
		
		if (result.size() > 0) {
			// 检查还有没有其它跟首项等级相同的项
			// 用于标记是否全部位于同一个级别
			boolean flag = true;
			String listText = result.get(0).getListFormat();
			int indent = result.get(0).getIndent();
			for (int i = 1; i < result.size(); i++) {
				RowRegion r = result.get(i);
				if (!StringUtils.equals(r.getListFormat(), listText) ||
						r.getIndent() != indent) {
					flag = false;
					break;
				} 
			}
			
			if (flag && !StringUtils.isEmpty(listText)) {
				for (int i = 0; i < this.rows.length - 1; i++) {
					if (rowIdxList.contains(i)) {
						continue;
					}
					TableCell c = rows[i].getCell(0);
					if (c == null || c.getPrimaryMapInfo() == null) 
						continue;
					IMapInfo info = c.getPrimaryMapInfo();
					if (info instanceof IAnchorControl) {
						IAnchorControl anchor = (IAnchorControl) info;
						String text = anchor.getWordText();
						if (!StringUtils.isEmpty(text)) {
							String format = StringHelper.getListFormat(text);
							int currIndent = anchor.getIndent();
							
							if (StringUtils.equals(listText, format) && indent == currIndent) {
								RowRegion region = new RowRegion();
								region.setTitleCell(c);
								result.add(region);
								region.setListFormat(listText);
								region.setIndent(indent);
							}
						}
					}
				}
			}
		}
		
		Collections.sort(result);
		
		for (int i = result.size() - 1; i > -1; i--) {
			if (result.get(i).getFromIndex() == -1) {
				result.get(i).setValid(false);
			}
		}
		
		for (int i = 0; i < result.size() - 1; i++) {
			RowRegion region = result.get(i);
			if (region.isValid()) {
				region.setToIndex(result.get(i + 1).getFromIndex());
				region.setEndRowIndex(result.get(i + 1).getRowIndex());
			}
		}
		
		this.listRegions = result;
		return result;
	}
	
	/**
	 * With two or more balance regions, the last one starting at or above the row must be valid;
	 * links outside its data range are dropped, and none left means null links. Example: ranges 2
	 * to 10 and 10 to 20 keep a link to row 12 and drop one to row 5 for a cell in the second
	 * region.
	 */
	private void restrictToBalanceRegion(TableCell src, int rowIdx, TableRow tagRow) {
		if (src.links == null) {
			return;
		}
		List<RowRegion> regions = findBalanceRegions();
		if (regions == null || regions.size() < 2) {
			return;
		}
		
		Collections.sort(regions, RowRegion.DEFAULT_CMP);
		
		RowRegion balanceRegion = null;
		for (int i = regions.size() - 1; i > -1; i--) {
			if (regions.get(i).getRowIndex() <= rowIdx) {
				balanceRegion = regions.get(i);
				break;
			}
		}
		
		if (balanceRegion == null || !balanceRegion.isValid()) {
			return;
		}
		
		List<CellBinding> rc = new ArrayList<CellBinding>();
		
		for (CellBinding link : src.links) {
			if (link.row >= balanceRegion.getFromIndex() && link.row < balanceRegion.getToIndex()) {
				rc.add(link);
			}
		}
		
		if (rc.size() == 0) {
			src.setLinks((CellBinding[])null);
		} else {
			src.setLinks(rc.toArray(new CellBinding[rc.size()]));
		}
	}
	
	/**
	 * Same restriction with colon-list regions; when the region found is invalid, all links are
	 * cleared if their count equals the number of valid regions.
	 */
	private void restrictToListRegion(TableCell src, int rowIdx, TableRow tagRow) {
		if (src.links == null) {
			return;
		}
		List<RowRegion> regions = findColonListRegions();
		if (regions == null || regions.size() < 2) {
			return;
		}
		
		Collections.sort(regions, RowRegion.DEFAULT_CMP);
		
		RowRegion region = null;
		for (int i = regions.size() - 1; i > -1; i--) {
			if (regions.get(i).getRowIndex() <= rowIdx) {
				region = regions.get(i);
				break;
			}
		}

		if (region != null && region.isValid()) {
			List<CellBinding> rc = new ArrayList<CellBinding>();
			for (CellBinding link : src.links) {
				if (link.row >= region.getFromIndex()
						&& link.row < region.getToIndex()) {
					rc.add(link);
				}
			}

			if (rc.size() == 0) {
				src.setLinks((CellBinding[]) null);
			} else {
				src.setLinks(rc.toArray(new CellBinding[rc.size()]));
			}
		} else if (region != null && region.isValid() == false) {
			int total = src.links != null ? src.links.length : 0;
			int invalid = 0;
			for (int i = regions.size() - 1; i > -1; i--) {
				if (regions.get(i).isValid()) {
					invalid ++;
				}
			}
			
			if (total == invalid) {
				src.setLinks((CellBinding[])null);
			}
		}
	}
	
	/**
	 * Returns a list with the nearest colon-list region starting at or above the row, empty if
	 * none, or null with fewer than two regions.
	 */
	private List<RowRegion> findClosestEndRegion(TableCell src, int rowIdx, TableRow tagRow) {
		List<RowRegion> regions = findColonListRegions();
		if (regions == null || regions.size() < 2) {
			return null;
		}
		
		Collections.sort(regions, RowRegion.DEFAULT_CMP);
		
		List<RowRegion> rfs = new ArrayList<RowRegion>();
		
		for (int i = regions.size() - 1; i > -1; i--) {
			if (regions.get(i).getRowIndex() <= rowIdx) {
				rfs.add(regions.get(i));
				break;
			}
		}
		
		try {
			// 检查最后一个序号
			if (!regions.isEmpty()) {
				// The last region, still open (toIndex Integer.MAX_VALUE) with a known start and
				// an item row as title, is closed at the data row of the bottom-most template row
				// whose rules reference the title row's tags, when that row links once to a row
				// after the region start; the cached region keeps the new end.
				RowRegion lastRegion = regions.get(regions.size() - 1);
				if (lastRegion.getToIndex() == Integer.MAX_VALUE &&
						lastRegion.getFromIndex() != -1) {
					int rowIndex = lastRegion.getTitleCell().rowIndex;
					TableRow row = this.rows[rowIndex];
					if (row != null && row.hasItemCell()) {
						
						Set<String> labelTags = new HashSet<String>();
						for (int i = this.rows.length - 1; i > rowIndex; i --) {
							if (rowMatchesTags(mapTable.getRow(i), rowIndex, labelTags)) {
								TableCell pc = this.getCellAt(i, 0);
								if (pc != null && pc.links != null && pc.links.length == 1) {
									int index = pc.links[0].row;
									if (index > lastRegion.getFromIndex()) {
										lastRegion.setToIndex(index);
										break;
									}
								}
								break;
							}
						}
					}
				}	
			}
		} catch (Throwable t) {
			logger.error("find cloest end row for serial item", t);
		}
		
		return rfs;
	}
	
	/**
	 * True when a complex rule of an item in predRow references, with a '$' prefix, one of the
	 * tags of the row at rowIdx. labelTags is filled from that row when null or empty; an empty
	 * set passed in is filled in place, so callers reuse it on later calls.
	 */
	private boolean rowMatchesTags(MapLogicRow predRow, int rowIdx,
			Set<String> labelTags) {
		HashSet<IMapInfo> predInfos = new HashSet<IMapInfo>();
		if (predInfos.isEmpty() && predRow != null) {
			predRow.findMapping(predInfos);
		}
		
		if (labelTags == null || labelTags.isEmpty()) {
			if (labelTags == null)
				labelTags = new HashSet<String>();
			MapLogicRow rowMapping = mapTable.getRow(rowIdx);
			if (rowMapping != null) {
				labelTags = rowMapping.getRowTags(labelTags);
			}
		}
		
		if (labelTags.isEmpty()) {
			return false;
		}
		
		boolean matches = false;
		for (IMapInfo info : predInfos) {
			if (info instanceof MapItemType) {
				MapItemType item = (MapItemType) info;
				for (ComplexRule rule : item.getComplexRules()) {
					String expression = rule.getExpression();
					if (!StringUtils.isEmpty(expression) && 
							!labelTags.isEmpty() && 
							containsDollarKey(expression, labelTags)) {
						matches = true;
					}
					if (matches) {
						break;
					}
				}
			}
			if (matches) {
				break;
			}
		}
		return matches;
	}
	/**
	 * bestInfo is the last balance title whose row is at or above this row. Each link walks data
	 * rows upward to the first with a cell mapped to a title, scoring the title's position + 1,
	 * plus 10000 for bestInfo. Example: titles opening then closing, a row under closing: link A
	 * reaching opening scores 1, link B reaching closing 10002, so B is kept. False with fewer
	 * than two titles or no positive score.
	 */
	private boolean selectBestInfoGroup(TableCell src, int rowIdx, TableRow tagRow) {
		if (src.links == null) {
			return false;
		}
		
		List<IMapInfo> infos = findBalanceTitleInfos();
		if (infos == null || infos.size() < 2) {
			return false;
		}
		
		// 查找最合适的项目
		IMapInfo bestInfo = null;
		for (int i = infos.size() - 1; i > -1; i--) {
			int rt = StringHelper.getRowIndexFromCellAddress(infos.get(i).getCellAddress());
			if (rt <= rowIdx) {
				bestInfo = infos.get(i);
				break;
			}
		}
		
		int[] priority = new int[src.links.length];
		// 为各项目优先级打分
		int winMax = 10000;
		for (int i = 0; i < src.links.length; i++) {
			int r = src.links[i].row;
			while (r > -1) {
				boolean found = false;
				CellBinding[] rowCells = matrix.rows[r].cells;
				for (CellBinding rc : rowCells) {
					if (rc == null || rc.getMappedInfo() == null) continue;
					int score = infos.indexOf(rc.getMappedInfo());
					if (score > -1) {
						priority[i] += (score + 1);
						if (rc.getMappedInfo() == bestInfo) {
							priority[i] += winMax;
						}
						found = true;
						break;
					}
				}
				
				if (found) {
					break;
				} else {
					r--;
				}
			}
		}
		
		// 查找分值较高的链接
		int max = -1;
		
		for (int i = 0; i < priority.length; i++) {
			if (priority[i] > 0) {
				if (max == -1) {
					max = i;
				} else if (priority[max] < priority[i]) {
					max = i;
				}
			}
		}
		
		if (max != -1) {
			src.setLinks(new CellBinding[]{src.links[max]});
			return true;
		}
		return false;
	}
	
	/**
	 * Nearest template row above with any text, or null.
	 */
	private TableRow findPrecedingGroup(int rowIdx) {
		for (int i = rowIdx - 1; i > -1; i --) {
			TableRow row = rows[i];
			if (row != null && row.hasAnyText()) {
				return row;
			}
		}
		return null;
	}

	private String tableName;
	String tableTag;

	/**
	 * 没有漏补的行，尝试再作一次处理
	 */
	private void applyRemainingRows() {
		// For each template row with text, data rows from its lowest linked row (or 0) onward that
		// it does not link yet are compared cell by cell through applyRowCells.
		for (int r = 0; r < rows.length; r++) {
			TableRow row = rows[r];
			if (row == null)
				continue;
			if (!row.hasAnyText()) {
				continue;
			}
			int[] indexes = row.getLinkIndexes();
			Arrays.sort(indexes);
			int minIndex = indexes.length == 0 ? 0 : indexes[0];
			for (int i = minIndex; i < matrix.rows.length; i++) {
				if (ArrayUtils.contains(indexes, i)) { // 跳过已经处理过的行
					continue;
				}
				TagRow tagRow = matrix.rows[i];
				if (tagRow == null)
					continue;
				applyRowCells(row, tagRow);
			}
		}
	}

	/**
	 * First pass: a template cell links to the data cell in the same row and column when both hold
	 * the same text instance, since == compares references.
	 */
	private void applyMatchingCells() {
		for (int r = 0; r < rows.length; r++) {
			TableRow row = rows[r];
			if (row == null || r >= matrix.rows.length)
				continue;
			TagRow tagRow = matrix.rows[r];
			if (tagRow == null)
				continue;
			// 尝试用相同的列和内容来进行匹配
			int max = Math.min(row.cells.length, tagRow.cells.length);
			for (int i = 0; i < max; i++) {
				TableCell cell = row.cells[i];
				CellBinding cb = tagRow.cells[i];
				if (cell != null && cell.hasText() && cb != null && cell.text == cb.text) {
					cell.addLink(cb);
				}
			}
		}
	}

	/**
	 * In the first four rows a template cell links to every cell of the same-index data row that
	 * holds the same text instance, whatever its column.
	 */
	private void applyLeadingRows() {
		List<CellBinding> list = new ArrayList<CellBinding>();
		for (int r = 0, n = Math.min(4, rows.length); r < n; r++) {
			TableRow row = rows[r];
			if (row == null || r >= matrix.rows.length)
				continue;
			// tagRow是一整条数据行
			TagRow tagRow = matrix.rows[r];
			list.clear();
			list.addAll(Arrays.asList(tagRow.cells));
			// 逐个tableCell去遍历tagRow的所有CellBinding项
			for (int i = 0; i < row.cells.length; i++) {
				TableCell cell = row.cells[i];
				if (cell == null)
					continue;
				for (int j = 0; j < list.size(); j++) {
					CellBinding cb = list.get(j);
					if (cb == null)
						continue;
					if (cell.hasText() && cb != null && cell.text == cb.text) {
						cell.addLink(cb);
					}
				}
			}
		}
	}

	/**
	 * 针对每一行的首列进行处理
	 */
	private void applyFirstCells() {
		// A template first cell with text links to every data first cell holding the same text
		// instance, in any row.
		for (int r = 0; r < rows.length; r++) {
			TableRow row = rows[r];
			if (row == null)
				continue;
			TableCell cell = row.getCell(0);
			if (cell == null || !cell.hasText())
				continue;
			for (int i = 0, len = matrix.rows.length; i < len; i++) {
				TagRow tagRow = matrix.rows[i];
				CellBinding cb = tagRow.cells[0];
				if (cb != null && cell.text == cb.text) {
					cell.addLink(cb);
				}
			}
		}
	}

	/**
	 * 针对有链接分组的情况进行操作
	 */
	private void applyLinkedGroups() {
		// For rows not made only of placeable cells, each data row reached by a placeable cell's
		// links is compared cell by cell with the row; a data row repeated in consecutive links is
		// compared once.
		for (int r = 0; r < rows.length; r++) {
			TableRow row = rows[r];
			if (row == null || !row.hasAnyText() || row.allPlaceable()) {
				continue;
			} // 如果全为响应单元格则不处理
			int lastRow = -1;
			// 遍历此行关联的所有tag
			for (TableCell cell : row.cells) {
				if (cell == null || !cell.hasText()) {
					continue;
				}
				// 此单元格是否处于非可响应区？
				if (!cell.isPlaceable()) {
					continue;
				}
				// 尝试获取此单元格关联的所有链接行
				for (CellBinding cb : cell.links) {
					if (lastRow == cb.row) {
						continue;
					}
					TagRow tagRow = matrix.rows[cb.row];
					applyRowCells(row, tagRow);
					lastRow = cb.row;
				}
			}
		}
	}

	/**
	 * Column pairing first: the data cell in the same column with the same text instance;
	 * otherwise any cell with it, where the fallback skips data column 0 for template cells past
	 * column 0.
	 */
	private void applyRowCells(TableRow row, TagRow tagRow) {
		// 比较同一行链接组合的单元格，假定行内容填充为顺序
		for (TableCell cell : row.cells) {
			if (cell == null || !cell.hasText()) {
				continue;
			}
			// 首先尝试列对应法
			if (tagRow.cells != null && tagRow.cells.length > cell.colIndex) {
				CellBinding cb = tagRow.cells[cell.colIndex]; // 列对应法
				if (cb != null && cb.text == cell.text) {
					cell.addLink(cb);
					continue;
				}
			}
			// 列对应法失败
			for (CellBinding cb : tagRow.cells) {
				// 跳过首列的简单判定
				if (cb == null || cell.text != cb.text) {
					continue;
				}
				if (cell.colIndex > 0 && cb.column == 0) {
					continue; // 应该是从第2~列开始的
				}
				cell.addLink(cb);
			}
		}
	}

	private void resolvePlaceholderCells(WdTable wdTable) {
		for (int r = 0; r < rows.length; r++) {
			TableRow row = rows[r];
			if (row == null) {
				continue;
			}
			// 这个地方，首先要过滤出所有来自“占位符”的数据，然后和“配置批注”相比较 ——
			TableCell firstCell = row.getCell(0);
			if (firstCell != null && firstCell.getPrimaryMapInfo() instanceof MapPlaceholder) {
				// A placeholder first cell with several links keeps the one whose Word cell is
				// tagged with the placeholder's name, through the control's source tag or, without
				// a control, the stored old-tag attribute, when exactly one is.
				if (firstCell.links != null && firstCell.links.length > 1) { // 有2个以上可选项
					MapPlaceholder mph = (MapPlaceholder) firstCell.getPrimaryMapInfo();
					int indent = mph.getIndent();
					CellBinding[] arr = null;

					for (CellBinding cb : firstCell.links) {
						WdLogicCell lc = wdTable.getLogicCell(cb.row, cb.column);
						String label = null;
						if (lc.getTargetControl() != null) {
							label = lc.getTargetControl().getSourceTag();
						}
						if (label == null) {
							label = lc.getPrimaryCell().getAttributeValue(WordDocument.gbiccOldTag);
						}
						if (mph.getName().equals(label)) {
							if (arr == null)
								arr = new CellBinding[] { cb };
							else {
								arr = ArrayUtil.append(arr, cb);
							}
						}
					}
					if (arr != null && arr.length == 1) {
						firstCell.setLinks(arr); // 有且仅有一个
					} else {
						// 如果没有找到关键字或者有多个，那么尝试通过indent过滤
						arr = null;
						// Otherwise links whose Word cell indent is within 50 of the placeholder's
						// are kept, when that removes some and leaves at least one.
						for (CellBinding cb : firstCell.links) {
							if (Math.abs(cb.cell.getTaggingIndentCharsWithAlignment() - indent) <= 50) {
								if (arr == null)
									arr = new CellBinding[] { cb };
								else {
									arr = ArrayUtil.append(arr, cb);
								}
							}
						}
						if (arr != null && arr.length != firstCell.links.length) {
							firstCell.setLinks(arr);
						}
					}
				}
			}
		}

		// Rows still linked to several data rows go through pickRowCandidates.
		for (int r = 0; r < rows.length; r++) {
			TableRow row = rows[r];
			if (row == null)
				continue;
			int[] indexes = row.getLinkIndexes();
			if (indexes.length <= 1)
				continue;
			// ***集中处理某一整行对应多个map结论的情况***
			pickRowCandidates(row, r, indexes, wdTable);
		}
	}

	private void pickRowCandidates(TableRow row, int atRow, int[] indexes, WdTable wdTable) {
		MapLogicRow mlr = mapTable.getRow(atRow); // 逻辑行
		// For a row-group mapping row, continues only when some link of the first cell also
		// carries a mapping other than this cell's.
		if (mlr != null && mlr.isRowGroup()) {
			TableCell cell = row.getCell(0);
			IMapInfo mph = cell != null ? cell.getPrimaryMapInfo() : null;
			boolean mphOk = false;
			if (mph != null && cell != null && cell.links != null) {
				for (CellBinding cb : cell.links) {
					if (cb.hasOtherMapping(mph)) {
						mphOk = true;
						break;
					}
				}
			}
			if (!mphOk)
				return; // skip
		}
		int[] hotRows = null;
		if (wdTable != null) {
			new HashMap<>();
			for (int i = 0; i < indexes.length; i++) {
				int j = indexes[i];
				if (!row.allLinkedTo(j))
					continue; // 仅比较完全确定得连接位置！
				WdLogicRow lr = wdTable.getLogicRows().get(j);
				lr.getCell(0);
			}
		}

		// 尝试根据Map项目去严格过滤
		for (int i = 0; i < indexes.length; i++) {
			// Data rows that every linked cell of the row points to are preferred: one such row is
			// kept alone, several restrict the scoring to them.
			int j = indexes[i];
			if (!row.allLinkedTo(j))
				continue;
			if (hotRows == null) {
				hotRows = new int[] { j };
				continue;
			}
			hotRows = ArrayUtils.add(hotRows, j);
		}
		// 满足条件的有且仅有一个的情况
		if (hotRows != null) {
			if (hotRows.length == 1) {
				row.removeLinksExcept(hotRows[0]);
				return; // 没有其余情况
			}
			if (hotRows.length > 1) {
				indexes = hotRows;
			}
		}
		// 计算每一行得到的满分值
		CellIndex[] cis = new CellIndex[indexes.length];
		for (int i = 0; i < indexes.length; i++) {
			cis[i] = new CellIndex(indexes[i]);
		}

		// Each candidate scores the preceding text row's matchScore against the data row before
		// it, plus 1 for the candidate nearest below that row's first link. Example: candidates 5
		// and 12 with the preceding row linked to 10 give 12 the extra point.
		TableRow preRow = findPrecedingGroup(atRow); // 尝试查找“上一组”
		if (preRow != null) {
			int best = -1;
			TableCell preIdCell = preRow.getCell(0);
			if (preIdCell != null) {
				if (preIdCell.links != null && preIdCell.links.length > 0) {
					best = findNearestIndex(preIdCell.links[0].row, indexes);
				}
			}
			// 最接近的行额外加1分
			for (int i = 0; i < indexes.length; i++) {
				int j = preRow.matchScore(matrix.findPreviousRow(indexes[i]));
				if (indexes[i] == best)
					j++;
				cis[i].value += j;
			}
		}
		// 取分值最高的那一行
		CellIndex[] bestArr = null;
		int best = -1;
		// A single highest non-zero score keeps its row; ties leave the links as they are.
		for (CellIndex ci : cis) {
			if (ci.value == 0)
				continue;
			if (ci.value > best) {
				bestArr = new CellIndex[] { ci };
				best = ci.value;
			} else if (ci.value == best) {
				bestArr = ArrayUtil.append(bestArr, ci, CellIndex.class);
			}
		}
		if (bestArr != null && bestArr.length == 1) {
			row.removeLinksExcept(bestArr[0].index);
		}
	}

	/**
	 * First template cell, scanning rows then columns, whose mapping is or contains the given one;
	 * null when none or for null input.
	 */
	TableCell findCellByInfo(IMapInfo mph) {
		if (mph == null) {
			return null;
		}
		TableCell res = null;
		TableRow row;
		for (int r = 0, len = rows.length; r < len; r++) {
			row = rows[r];
			if (row == null)
				continue;
			for (TableCell cell : row.cells) {
				if (cell != null && (cell.mapInfo == mph || cell.containsMapInfo(mph))) {
					return cell;
				}
			}
		}
		return res;
	}

	/**
	 * 查找大于指定索引且最靠近的索引
	 */
	private int findNearestIndex(int index, int[] indexes) {
		// The entry with the smallest positive distance above index; -1 with fewer than two
		// entries or none above. Example: 10 in [5, 12, 15] gives 12.
		int res = -1, r1 = -1, r2;
		for (int k = 0; indexes.length > 1 && k < indexes.length; k++) {
			r2 = indexes[k] - index;
			if (r2 > 0) {
				if (res == -1) {
					r1 = r2;
					res = k;
				} else if (r2 < r1) {
					r1 = r2;
					res = k;
				}
			}
		}
		if (res > -1)
			return indexes[res];
		return -1;
	}

	/**
	 * 解析日期字符串
	 */
	private Date parseDate(String value) {
		// Null when the text does not parse; the exception is printed.
		try {
			return Date.parseDate(value);
		} catch (DateTimeException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 日期同义词---针对某个同义词的所有“本期和上期”的列
	 */
	private void resolveDateSynonyms() {
		// Needs synonymCache, so it does nothing before a synonym pass has created it.
		if (synonymCache == null)
			return;
		List<CellBinding> synBinds = null;
		SynonymData sd;
		CellBinding cb;
		String dateExpr, dateExpr2, ymStr, yNextStr;
		Date time, time2;
		// Collects data first cells whose primary text fixes into a valid date.
		for (int row = 0, len = matrix.rows.length; row < len; row++) {

			TagRow tr = matrix.rows[row];
			cb = tr.cells[0]; // 取首列
			if (cb == null || StringUtils.isEmpty(cb.text))
				continue;

			// 查找同义词
			sd = synonymCache.get(cb.text);
			if (sd == null)
				continue;

			// 并且是日期？
			dateExpr = DataFixer.fixDateValue(sd.primaryText);
			if (!DataFixer.isValiateDate(dateExpr))
				continue;
			if (synBinds == null) {
				synBinds = new ArrayList<CellBinding>();
			}
			synBinds.add(cb);
		}
		if (synBinds == null)
			return; // 判空

		List<CellBinding> firstBinds = new ArrayList<CellBinding>();
		List<CellBinding> secondBinds = new ArrayList<CellBinding>();

		for (int row = 0, len = rows.length; row < len; row++) {
			TableRow tr = rows[row];
			if (tr == null)
				continue;
			TableCell cell = tr.getCell(0);
			if (cell == null || cell.links != null || StringUtils.isEmpty(cell.text))
				continue;

			sd = synonymCache.get(cell.text);
			if (sd == null)
				continue;

			// Target date of an unlinked template first cell: 期初 (period start) and 期末 (period
			// end) use the dates axisContext resolves; a text starting with a digit is parsed up
			// to 日 (day). A first day of the year also accepts the previous year's last day, a
			// last day of the year (digit form only) the next year's first day, and the text after
			// 日 becomes the suffix.
			ymStr = null;
			yNextStr = null;
			String keyword = "期初";
			String suffix = null;
			String yfix;
			if (sd.primaryText.startsWith(keyword)) { // 如果是期初
				time = axisContext.resolvePeriodDate(keyword, cache); // 找到索引位置在本文中对应的绝对时间
				if (time != null) {
					ymStr = StringHelper.toChineseDate(time);
					if (time.getDay() == 1 && time.getMonth() == 1) { // 1月1日
						yNextStr = (time.getYear() - 1) + "年12月31日";
					}
				}

			} else if (sd.primaryText.startsWith("期末")) { // 如果是期末
				time = axisContext.resolvePeriodDate("期末", cache); // 找到索引位置在本文中对应的绝对时间
				if (time != null) {
					ymStr = StringHelper.toChineseDate(time);
				}

			} else if (Character.isDigit(sd.primaryText.charAt(0)) && sd.primaryText.contains("日")) {
				dateExpr2 = sd.primaryText.substring(0, sd.primaryText.indexOf("日") + 1);
				yfix = DataFixer.fixDateValue(dateExpr2);
				if (DataFixer.isValiateDate(yfix)) {
					time2 = parseDate(yfix);
					if (time2 != null) {
						ymStr = StringHelper.toChineseDate(time2);
						if (time2.getDay() == 1 && time2.getMonth() == 1) { // 1月1日
							yNextStr = (time2.getYear() - 1) + "年12月31日";
						} else if (time2.getDay() == 31 && time2.getMonth() == 12) { // 12月31日
							yNextStr = (time2.getYear() + 1) + "年1月1日";
						}
						suffix = sd.primaryText.substring(sd.primaryText.indexOf("日") + 1);
					}
				}
			}
			if (ymStr == null)
				continue;

			// firstBinds hold data cells with the exact date, secondBinds those with the alternate
			// date.
			firstBinds.clear();
			secondBinds.clear();
			for (int k = 0; k < synBinds.size(); k++) {
				cb = synBinds.get(k);
				sd = synonymCache.get(cb.text);
				if (sd != null) {
					dateExpr2 = DataFixer.fixDateValue(sd.primaryText);
					if (DataFixer.isValiateDate(dateExpr2)) {
						time2 = parseDate(dateExpr2);
						if (time2 != null) {
							dateExpr = StringHelper.toChineseDate(time2);
							if (dateExpr.equals(ymStr)) {
								firstBinds.add(cb);
							} else if (dateExpr.equals(yNextStr)) {
								secondBinds.add(cb);
							}
						}
					}
				}
			}

			if (firstBinds.size() > 0) {
				// Several exact matches are narrowed to those containing the suffix; for suffix 余额
				// (balance) with several left, windows of the title's words from the end are
				// tried, keeping the candidate whose text after 日 has the most character
				// occurrences in the window when it is unique. The narrowed list replaces
				// firstBinds only if shorter.
				if (firstBinds.size() > 1 && !StringUtils.isEmpty(suffix)) {
					// 从主文描述来选择
					// 候选人
					List<CellBinding> contridates = new ArrayList<CellBinding>(firstBinds);
					for (int k = contridates.size() - 1; k > -1; k--) {
						cb = contridates.get(k);
						if (!cb.text.contains(suffix))
							contridates.remove(k);
					}
					if ("余额".equals(suffix) && contridates.size() > 1) {
						String title = dataTable.table.getTitle();
						if (!StringUtils.isEmpty(title)) {
							// !!!标题进行分割
							String[] words = StringHelper.getWords(title);
							for (int w = words.length - 1; w > -1; w--) {
								String str = StringHelper.toString(words, w, words.length), slice;
								int pos;
								int occurs;
								int maxOccurs = 0;
								CellBinding[] arr = null;
								// !!!求得与变量出现次数最多的一个
								for (int k = contridates.size() - 1; k > -1; k--) {
									cb = contridates.get(k);
									sd = synonymCache.get(cb.text);
									pos = sd.primaryText.indexOf("日");
									if (pos == -1)
										continue;
									slice = sd.primaryText.substring(pos + 1);
									occurs = StringHelper.getCharOccurs(str, slice);
									if (occurs > maxOccurs) {
										arr = new CellBinding[] { cb };
										maxOccurs = occurs;
									} else if (occurs > 0 && occurs == maxOccurs) {
										arr = ArrayUtil.append(arr, cb);
									}
								}

								if (arr != null && arr.length == 1) {
									contridates.clear();
									for (CellBinding shot : arr) {
										contridates.add(shot);
									}
									break;
								}
							}
						}
					}
					if (contridates.size() < firstBinds.size()) {
						firstBinds = contridates;
					}
				}
				System.out.println(cell.text + "*****1===" + firstBinds.get(0));
				// Exact matches are set first; alternate-date matches, when present, replace them
				// through the second setLinks.
				cell.setLinks(firstBinds.toArray(new CellBinding[0]));
			}
			if (secondBinds.size() > 0) {
				System.out.println(cell.text + "*****2===" + secondBinds.get(0));
				cell.setLinks(secondBinds.toArray(new CellBinding[0]));
			}
		}
	}

	/**
	 * Created on first use with this tagger.
	 */
	private LevelTree getLevelTree() {
		if (levelTree == null) {
			levelTree = new LevelTree(this);
		}
		return levelTree;
	}

	/**
	 * Mapping row found by the name of the first mapped cell in the given template row; null out
	 * of range or without a mapped cell.
	 */
	public MapLogicRow getCellAt(int atRow) {
		String label;
		TableRow row = atRow > -1 && atRow < rows.length ? rows[atRow] : null;
		if (row == null) {
			return null;
		}
		for (TableCell cell : row.cells) {
			IMapInfo mph = cell != null ? cell.getPrimaryMapInfo() : null;
			if (mph != null) {
				label = mph.getName();
				return mapTable.getRowByTag(label);
			}
		}
		return null;
	}
}
