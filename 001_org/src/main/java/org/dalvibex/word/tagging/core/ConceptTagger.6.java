package org.dalvibex.word.tagging.core;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.TaxonomySet;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.db.Repository;
import org.dalvibex.word.report.XbrlBuilderBase;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.MapLogicCell;
import org.dalvibex.word.tagging.MapLogicRow;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.template.custom.CustomItem;
import org.dalvibex.word.template.custom.StdDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.utils.StringHelper;

import system.lang.CLRString;
import system.lang.Decimal;
import system.lang.MutableString;
import system.xmlmind.util.ArrayUtil;

class ConceptTagger {
	private static final Logger logger = LoggerFactory.getLogger(ConceptTagger.class);
	TableRow[] rows;                  // 表格行列表
	final int columnCount;
	private DataMatrix matrix;            // 数据矩阵
	private DataTable dataTable;          // 数据表格
	private MapLogicTable mapTable;        // 映射逻辑表
	private String label2;
	private WdLogicTable logicTable;       // 逻辑表格
	private TaxonomySet taxonomy;          // XBRL分类体系
	String name;
	private Map<String, SynonymData> synonymCache;
	private final AxisTagContext axisContext;
	private List<RowRegion> regions;
	final StringCache cache;

	private void tagConceptRow(TagRow tagRow, CustomItem item, IMapInfo mapInfo) {

		int rowIndex = tagRow.cells[0].index;
		WdLogicRow logicRow = logicTable.getRow(rowIndex);
		if (logicRow == null) {
			return;
		}

		DocumentMapping docMapping = this.axisContext.mapping;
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
		// A single standard row for the concept is reused directly. Several rows are narrowed by
		// matching the period reference of a monetary column. If that fails, a warning is logged
		// and the base row's cells are cloned instead.
		if (basemapRows.length == 1) {
			WdLogicCell colHeader = logicRow.get(0);
			MapInfo mapinfo = basemapRows[0].getCellMapping(0);
			if (mapinfo != null) {
				colHeader.getPrimaryCell().setConfirmed(true);
				colHeader.getPrimaryCell().wrapControl(mapinfo);
				TableCell dataCell = tagRow.getCell(0);
				dataCell.addMapping(mapinfo);
				return;
			}
		} else if (basemapRows.length > 1) {
			// 设置了多个基准行，需要进一步判断，参考报告期
			MapLogicRow mapRow = null;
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

				MapInfo mapinfo = basemapRows[0].getCellMapping(0);
				if (mapinfo != null) {
					colHeader.getPrimaryCell().setConfirmed(true);
					colHeader.getPrimaryCell().wrapControl(mapinfo);
					TableCell dataCell = tagRow.getCell(0);
					dataCell.addMapping(mapinfo);
					return;
				}
			}
			logger.warn("无法确认选择标准科目：" + basemapRows.length);
			for (MapLogicRow row : basemapRows) {
				logger.warn(row.toString());
			}
		}

		try {
			for (int i = 0; i < logicRow.getCells().size(); i++) {
				WdLogicCell logicCellSrc = baseLogicRow.get(i);
				WdLogicCell logicCellTarget = logicRow.get(i);
				if (logicCellSrc == null || logicCellTarget == null) {
					continue;
				}

				IWordControl targetControl = logicCellSrc.getTargetControl();
				// The first column always gets a new placeholder under mapInfo rather than a
				// clone.
				if (i == 0) {
					MapPlaceholder ph = new MapPlaceholder(docMapping);
					ph.setRetagged(true);
					ph.setName(StringHelper.getNewTag(null, MapType.Placeholder));

					logicCellTarget.getPrimaryCell().setConfirmed(true);
					logicCellTarget.getPrimaryCell().wrapControl(ph);
					mapInfo.appendChild(ph);
					docMapping.cacheMap(ph);

					TableCell dataCell = tagRow.getCell(0);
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

				// The clone drops everything tied to the base row's position and label and gets a
				// fresh tag name. Only the period and unit are carried over.
				MapItemType item2 = (MapItemType) srcItem.clone();
				item2.setRetagged(true);
				item2.setCellAddressDirect(null);
				item2.setPickName(null);
				item2.setComplexRules(null);
				item2.setName(StringHelper.getNewTag(null, MapType.Item));
				item2.setXbrlConcept(null);
				item2.setLabelDirect(null);
				item2.setAliasConcept(null);

				// A note item (":FuZhu" in the concept or "附注" in its text) takes the item's FZ
				// concept. Without one, the column is left untagged. Other items take the new
				// concept only when the source is simple numeric or its type is unknown; otherwise
				// the clone keeps the source concept.
				boolean fuZhuItem = (srcItem.getConcept() != null && srcItem.getConcept().contains(":FuZhu")) || srcItem.toString().contains("附注");
				Boolean simpleNumeric = srcItem.getXbrlConcept() != null ? srcItem.getXbrlConcept().isSimpleNumeric() : null;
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
		IMapInfo mapInfo = sourceCell.getPrimaryMapInfo();
		MapTuple tuple = mapInfo != null && mapInfo.getParent() instanceof MapTuple ? (MapTuple) mapInfo.getParent() : null;
		boolean bind = tuple != null;
		int colCount = logicTable.getColumnCount();
		// Scans bottom-up for unbound rows whose first cell spans every column. Without a tuple,
		// only the lowest such row is linked. With one, every such row is linked and wrapped in a
		// content control named after the tuple.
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
		MutableString error = new MutableString();
		for (int i = 0; i < this.rows.length; i++) {
			TableRow stdRow = this.rows[i];
			MapLogicRow logicRow = mapTable.getRow(i);
			TableCell sinkCell = stdRow.getCell(0);

			MapLogicCell logicCell = logicRow.getCell(0);
			if (logicCell == null || !(logicCell.getActiveMapping() instanceof MapItemType)) {
				continue;
			}

			MapItemType item = (MapItemType) logicCell.getActiveMapping();
			String keyCode = item.getKeyCode(KeyActionType.ContentType);
			// An ISO 4217 option list implies the currency key code. It is recorded on the item so
			// later calls read it directly.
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

			// A leading "!" inverts the rule: rows whose result is DESC_LABEL_MATCHED are linked
			// instead of DESC_MATCHED. The currency collection above runs before the strip, so
			// "!currency" items are never collected.
			boolean notMatch = keyCode.startsWith("!");
			if (notMatch) {
				keyCode = keyCode.substring(1);
			}

			for (WdLogicRow wdLogicRow : logicTable.getLogicRows()) {
				WdLogicCell logicCell1 = wdLogicRow.getCell(0);
				String labelName = CLRString.trimAll(logicCell1.getPureText());
				if (StringUtils.isEmpty(labelName) || logicCell1.getTargetControl() != null) {
					continue;
				}

				int desc = matchDataTypeDetailed(labelName, keyCode, error);
				// The sibling check runs only when the label alone did not match. For currency, a
				// label that appears among the standard document's item labels becomes
				// DESC_LABEL_MATCHED. That gets no "w:" attribute, and its row is linked only when
				// the key code is negated.
				if (desc != DESC_MATCHED && hasCurrencySibling(logicTable, wdLogicRow, keyCode)) {
					desc = DESC_MATCHED;
					if ("currency".equalsIgnoreCase(keyCode)) {
						StdDocument stdDoc = StdDocument.loadDefault(this.axisContext.getServerContext(), this.axisContext.template);
						if (stdDoc != null && stdDoc.getItemLabels().contains(labelName)) {
							desc = DESC_LABEL_MATCHED;
						}
					}
				}

				if (desc == DESC_MATCHED) {
					// hasCurrencySibling reads this attribute back in the wordprocessingml
					// namespace. Rows are visited top-down, so a row marked here can make the next
					// row count as a sibling.
					logicCell1.getPrimaryCell().setAttribute("w:" + keyCode, "1");
					if (!StringUtils.isEmpty(error.value)) {
						logicCell1.getPrimaryCell().setAttribute("w:msg", error.value); //用于报错信息返回
					}
				}

				if ((desc == DESC_MATCHED && !notMatch) || (desc == DESC_LABEL_MATCHED && notMatch)) {
					sinkCell.addLink(matrix.getCell(wdLogicRow.getRowIndex(), 0));
				}
			}
		}

		// Region pruning is needed only when two or more currency items compete for the same label
		// rows.
		if (cellItems == null || cellItems.size() <= 1) {
			return;
		}

		Map<RowRegion, TableCell> maps = new HashMap<>();
		List<RowRegion> rankRegionLst = new ArrayList<>();
		for (Map.Entry<MapItemType, TableCell> entry : cellItems.entrySet()) {
			int index = entry.getValue().rowIndex;
			MapItemType item0 = entry.getKey();

			RowRegion rr = new RowRegion();
			rr.setToIndex(index);
			rr.setFromIndex(index);
			maps.put(rr, entry.getValue());
			rankRegionLst.add(rr);
			int lastRankScore = 1;
			// Walks upward from the currency item's row and scores each row. The item itself
			// scores 1, another currency-like alias scores 2, and a single-line item scores 4;
			// anything else scores -1. The walk stops as soon as a score falls. For example, going
			// up 1, 2, 4 continues, but a 2 after that 4 stops it. Only scores 1 and 4 move the
			// region start.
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

		// After sorting, each region's link window runs from its own first single-link placeholder
		// to the next region's first one. Without these, the window defaults to 0 through the
		// matrix row count.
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
					// Links are kept only when curStart <= row < curEnd.
					if (link.row < curStart || link.row >= curEnd) {
						sinkCell.removeLink(link);
					}
				}
			}

			//移除区间内可回溯的绑定
			for (int i = sinkCell.rowIndex - 1; i >= rr.getFromIndex(); i--) {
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

	private boolean hasCurrencySibling(WdLogicTable table, WdLogicRow logicRow, String keyCode) {
		try {
			int rowIndex = logicRow.getRowIndex();
			WdCell sourceCell = dataTable.table.getCell(rowIndex, 0);
			String textOwn = CLRString.trimAll(StringHelper.getPureTextQuick(sourceCell.getInnerText()));
			if ("currency".equals(keyCode)) {
				StdDocument stdDoc = StdDocument.loadDefault(this.axisContext.getServerContext(), this.axisContext.template);
				// For currency, a label that resolves to a standard custom item is its own
				// concept, except "其他"/"其它". A currency row also needs an indent of at least 50.
				if (!("其他".equals(textOwn) || "其它".equals(textOwn)) && stdDoc != null && stdDoc.getCustomItems(textOwn, this.taxonomy) != null) {
					return false;
				}

				if (sourceCell.getTaggingIndentCharsWithAlignment() < 50) {
					return false;
				}
			}

			int indent = sourceCell != null ? sourceCell.getTaggingIndentCharsWithAlignment() : 0;

			if (rowIndex > 0) {
				WdCell cell = dataTable.table.getCell(rowIndex - 1, 0);
				int lastIndent = cell != null ? cell.getTaggingIndentCharsWithAlignment() : 0;
				// The previous row decides outright when indents differ by at most 50, or by at
				// most 150 once the previous indent is 400 or more.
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

			// Following rows count only while their indent stays within 50 of this row's.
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

	private static final int DESC_MATCHED = 1;
	private static final int DESC_UNMATCH = 2;
	private static final int DESC_LABEL_MATCHED = 2;

	public boolean isCurrency(String alias) {
		if (matchDataType(alias, "currency") == DESC_MATCHED) {
			return true;
		}
		return false;
	}

	public int matchDataType(String alias, String keyCode) {
		return matchDataTypeDetailed(alias, keyCode, null);
	}

	/**
	 * Returns DESC_MATCHED when the label reads as a currency and DESC_UNMATCH when it does not,
	 * but 0 for any keyCode other than "currency". The error holder is cleared first, so it only
	 * ever carries the message from the latest check, including the nested checks below.
	 */
	public int matchDataTypeDetailed(String alias, String keyCode, MutableString error) {
		if (error != null) {
			error.value = null;
		}

		if ("currency".equals(keyCode)) {
			String label = CLRString.trimAll(alias);
			// 一些特殊表达如 “其中：港币” “其中:港币”
			if (label.startsWith("其中：") || label.startsWith("其中:")) {
				// Both accepted prefixes are three characters, so one substring strips either.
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
					if (label.endsWith(s) || s.endsWith(label)) {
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
			// Retries on both sides of the first bracket pair, e.g. "美元(USD)" tries "美元" and then
			// "USD". Both parts are shorter and contain no ")", so the recursion ends.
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
		// synonymCache exists only after findSlotBySynonym has run, so until then no subtotal is
		// reassigned.
		if (synonymCache == null) {
			return;
		}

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
				// Only label rows without data cells give up links, and only links whose source
				// row holds distinct texts.
				if (bHasData || !hasSum) {
					continue;
				}

				// 新的汇总行
				TableCell targetCell = this.findSubtotalSlot(i, sinkCell);
				// A slot that already has links is skipped. Once one link moves there, later links
				// of the same sink stay put.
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

			// Picks the first other unbound data row whose normalized text extends the sink's text
			// and ends in "小计", e.g. "营业收入" to "营业收入小计".
			if (sd2.primaryText.startsWith(sd.primaryText) && sd2.primaryText.endsWith("小计")) {
				return cell2;
			}
		}
		return null;
	}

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

			// Requires an exact match of normalized text and returns the first such row in table
			// order.
			if (sd2.primaryText.equals(sd.primaryText)) {
				return cell2;
			}
		}
		return null;
	}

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
			// Only a mapped first cell spanning the whole mapped row triggers full-width binding.
			if (mapLogicRow.getCell(0).getColspan() == mapLogicRow.getColumnCount()) {
				this.bindTupleRows(cell1);
			}
		}
	}
}
