package org.dalvibex.word.tagging.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.tools.WildcardMatching;
import net.gbicc.xbrl.core.TaxonomySet;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.MapLogicRow;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdCellControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.template.custom.CustomItem;
import org.dalvibex.word.template.custom.CustomTable;
import org.dalvibex.word.template.custom.StdDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IExtendRegion;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.RowModel;
import org.dalvibex.word.utils.StringHelper;

import system.lang.CLRString;
import system.xmlmind.util.ArrayUtil;

/**
 * Works on one table: template rows in rows, tag rows in matrix. The methods below only rework
 * mappings between them that already exist.
 */
class ConceptTagger {
	private static final Logger logger = LoggerFactory.getLogger(ConceptTagger.class);
	TableRow[] rows;
	final int index;
	private DataMatrix matrix;
	private DataTable dataTable;
	private MapLogicTable mapTable;
	private String name;
	private WdLogicTable logicTable;
	private TaxonomySet taxonomy;
	String label;
	private final AxisTagContext axisContext;
	private List<RowRegion> rowRegions;
	private List<RowRegion> extraRegions;
	private LevelTree levelTree;
	final StringCache stringCache;
	private static int[] ordinalMap;

	/**
	 * 同一占位符映射到多个不相邻的行时，取消这些映射
	 */
	private void dedupeTupleMappings() {
		if (!this.mapTable.containsTupleRow()) {
			return;
		}
		// 获取所有已映射行（去元组项）
		Map<MapPlaceholder, CellBinding[]> rowsMapped = new HashMap<>();
		// Set only when a second, different binding is added for some placeholder. If it stays
		// false, no placeholder is shared and the clean-up pass is skipped.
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
					// find returns -1 when the binding is absent. So a binding seen both as a link
					// and as a matrix mapping is counted once, not as a duplicate.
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
		// Starts at -1 so the first increment gives 0 for the header row.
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
				if (links != null && links.length > 1) {
					// 多次映射，是否是相邻行
					if (!isContiguous(links)) {// 同一个占位符映射到多个不连续的行
						// Both sides are cleared: the template cell loses its link and every bound
						// tag row loses its mapping. None of the scattered rows stays tagged.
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
	 * True when each binding is exactly one row below the one before it in array order. Rows 4,5,6
	 * give true; 4,6 or 5,4 give false. An empty or one-element array gives true.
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
		// At least a header, one data row and the total row are needed to look at the row before
		// the total.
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
		// A row before the total that starts with 减 makes the total a net figure, so its mapping
		// is kept.
		if (prevCellText != null && prevCellText.startsWith("减")) {
			return;
		}
		// 合计行是否已自动标识
		MapLogicRow logicRow = this.mapTable.getRowByTag(lastCell.getMapName()); // 根据映射Name获取行
		int level = logicRow != null ? logicRow.getRowIndex() : -1;
		// No logic row, or row index below 1, means the total is not a data row of the mapping
		// table.
		if (level < 1) {
			return;
		}
		// hasTuple
		if (!this.mapTable.containsTupleRow()) {
			return;
		}
		// 获取标签行数
		int rows = this.matrix.rows != null ? this.matrix.rows.length : 0;
		// Tag rows rows-1 down to rows-3 are read below, so more than four are required.
		if (rows <= 4) {
			return;
		}

		// 获取最后一行标签行
		CellBinding lastTag = this.matrix.rows[rows - 1].getCell(0);
		if (lastTag == null) {
			return;
		}
		String lastText = lastTag.text;
		// Handles a breakdown whose last two tag rows are "within one year" and "over one year".
		// The total's links are replaced by one link to the last tag row. Both tag rows lose their
		// own mappings and are marked confirmed.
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
				String thirdText = thirdTag.text;
				// A total row just above the pair also loses its mapping, so it is not tagged as a
				// separate total.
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
		// The table counts as a balance table when any cell of template row 0 contains 账面余额.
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
				// Skips the first two logic rows and the last one. The scan stops after a third
				// year-range label, since two are enough.
				int logicRows = this.logicTable.getRows().size() - 1;
				for (int row = 2; row < logicRows; row++) {
					WdLogicCell headCell = this.logicTable.getCell(row, 0);
					if (headCell == null)
						continue;
					String cellText = headCell.getPureText();
					// Labels such as "1至2年" and "3年以上" each count as a year-range label.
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
		if (rows > 0) {
			CellBinding lastTagCell = matrix.rows[rows - 1].getCell(0);// 末行标签为账面余额且合计行未连接时，直接连接
			if ("账面余额".equals(lastTagCell.text) && lastCell.links == null) {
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
		// The last two tag rows are read and the walk goes upward from them, so more than four tag
		// rows are required.
		if (rows <= 4) {
			return;
		}

		// 获取最后一行标签行
		CellBinding lastTag = this.matrix.rows[rows - 1].getCell(0);
		if (lastTag == null) {
			return;
		}
		String lastText = lastTag.text;
		if (!(lastText.contains("合计") || lastText.contains("小计") || lastText.contains("账面价值"))) {
			return;
		}
		CellBinding prevTag = this.matrix.rows[rows - 2].getCell(0);
		if (prevTag == null) {
			return;
		}
		String prevTagText = prevTag.text;
		// Blank tag rows are passed over upward through row - 1, so the check uses the nearest
		// labelled row.
		while (StringUtils.isEmpty(prevTagText)) {// 找到有效标题行
			prevTag = this.matrix.rows[prevTag.row - 1].getCell(0);
			prevTagText = prevTag.text;
		}
		// && binds tighter than ||. A match is either 坏账准备, or a label containing 减 together with
		// 准备 or 损失.
		if (prevTagText != null && prevTagText.contains("坏账准备")
				|| prevTagText != null && prevTagText.contains("减") && (prevTagText.contains("准备") || prevTagText.contains("损失"))) {
			// 2个标签分别与合计行
			// 重新设置：用合计行重新标识
			CellBinding thirdTag = this.matrix.rows[prevTag.row - 1].getCell(0);
			String thirdText = thirdTag.text;
			while (StringUtils.isEmpty(thirdText)) {// 找到有效标题行
				thirdTag = this.matrix.rows[thirdTag.row - 1].getCell(0);
				thirdText = thirdTag.text;
			}
			CellBinding totalCell = null;
			// When the nearest labelled row above the allowance row is a gross or subtotal row,
			// the template total is linked to that row instead.
			if (thirdText != null && (thirdText.contains("合计") || thirdText.contains("小计") || thirdText.contains("账面余额") || thirdText.contains("总额"))) {
				// 合计行被合计行或其他标签占用，改用此标签
				totalCell = thirdTag;
			}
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
	public void matchCustomItemPost() {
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
		if (mapSection == null || !mapSection.supportExtendRow()) {
			return;
		}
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
		// Removes every 母公司 from the prefix, so the parent-company table uses the same custom
		// table. If nothing is left, there is nothing to look up.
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
			// Rows flagged earlier because their concept was taken are not retried.
			if (row.isFlagOne()) {
				continue;
			}
			CellBinding labelCell = row.getCell(0);
			CustomItem[] items = customTable.getCustomItems(labelCell != null ? labelCell.text : StringUtils.EMPTY, this.taxonomy);
			// Rows with no candidate or with several candidates are left alone.
			if (items.length != 1) {
				// 仅处理唯一匹配的科目
				continue;
			}
			CustomItem item = items[0];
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
		for (int i = 1; i < getRows().length; i++) {
			TableCell cellInfo = getCellAt(i, 0);
			if (cellInfo == null || cellInfo.links == null) {
				continue;
			}
			// links is non-null here. A row with an empty links array goes on only when its alias
			// is 其他.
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
				// The alias is tried first. The cell text is the fallback when the alias is null
				// or finds nothing.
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
		int tagRowIdx = this.matrix.rows.length;
		// Holds temporary controls made by wrapCellControl. They are removed at the very end,
		// after the table reload.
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
					// A mapped row without a control gets a temporary control, recorded in
					// listControls.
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
			CustomItem item = null;
			// 上层没有
			if (items.length == 1 && StringUtils.isEmpty(items[0].getParentConcept())) {
				item = items[0];
			} else {
				// Collects the distinct parent and non-parent concepts. If there are any,
				// findMatchingItem makes the choice.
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
					int matches = 0;
					// Counts exact label matches. Only a single match is accepted.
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
						// The highest score wins. The scan runs from the end and only a strictly
						// higher score replaces the pick, so on a tie the item with the larger
						// index is kept.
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
				// A row whose concept is taken is flagged, so later passes skip it.
				row.setFlagOne(true);
				continue;
			}
			tagConceptRow(row, item, extendRegion);
		} // For

		// 映射补充行的行
		for (TagRow row : availableRows) {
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
			// Temporary controls are removed only after the reload, so they are present while the
			// table is reset.
			control.removeControl(false);
		}
	}
}
