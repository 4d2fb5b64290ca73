package org.dalvibex.word.tagging.core;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.tagging.MapLogicRow;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.IAnchorControl;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.utils.StringHelper;

/**
 * Narrows and extends the data-row links of item-name cells, using balance-title regions,
 * colon-ended heading regions, list-number prefixes and visual indent.
 */
class ConceptTagger {
	private static final Logger logger = LoggerFactory.getLogger(ConceptTagger.class);
	
	private static final char COLON_ZH = '：';
	private static final char COLON_EN = ':';
	
	private static final String WORD_BEGIN = "期初余额";
	private static final String WORD_END = "期末余额";
	private static final String WORD_PREV_IMPACT = "上期发生金额";
	private static final String WORD_IMPACT = "本期发生金额";
	private static final String WORD_PREV_ACCOUNT = "期初账面价值";
	private static final String WORD_ACCOUNT = "期末账面价值";
	TableRow[] rows;
	final int columnCount;
	private DataMatrix matrix;
	private DataTable dataTable;
	private MapLogicTable mapTable;
	private String label2;
	private WdLogicTable logicTable;
	String label;
	private List<IMapInfo> infoCache;
	private List<RowRegion> rowRegions;
	private List<RowRegion> listRegions;
	final StringCache cache;
	
	/**
	 * Needs rowIdx >= 1, because rows[rowIdx - 1] is read. The first pass walks upward and links
	 * the data row just below a linked row when it looks like a continuation. The second pass runs
	 * only if the first linked nothing, and follows the nearest earlier row sharing a tag with
	 * rowIdx.
	 */
	private void attachIndentedRows(TableCell src, int rowIdx, TableRow tagRow) {
		// 向前递归搜索缩进相同的行
		int indent = -1;
		List<RowRegion> regions = findClosestEndRegion(src, rowIdx, tagRow);
		TableRow pred = rows[rowIdx - 1];
		TableCell predCell = pred != null ? pred.getCell(0) : null;
		IMapInfo info = predCell != null ? predCell.getPrimaryMapInfo() : null;
		IAnchorControl anchor = info instanceof IAnchorControl ? (IAnchorControl) info : null;
		int predIndent = anchor != null ? anchor.getIndent() : -1;
		
		// indent is still -1 here, so the predecessor's anchor indent becomes the reference; if
		// that is -1 too, the first scanned row sets it.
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
			// Only exactly one enclosing colon region bounds the walk; with none or several, it
			// may reach row 0.
			if (regions != null && regions.size() == 1) {
				// 将递归关联限定在同一个范围
				RowRegion region = regions.get(0);
				if (i < region.getRowIndex() || i > region.getEndRowIndex()) {
					break;
				}
			}
			// A row tagged like rowIdx ends this pass; the second pass handles such rows.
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
			// Stops at a row without an anchor indent or one indented deeper than the reference;
			// equal or shallower rows go on.
			if (currIndent == -1 || currIndent != indent && currIndent >= indent) break; 
			if (cell == null || cell.links == null || cell.links.length <= 0)
				continue;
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
			// The next data row must exist in the matrix, not be a vertical-merge continuation,
			// and be unmapped. It qualifies with the same non-empty list prefix, or a list level
			// no shallower plus an indent that is larger or within 50. Example: current 200, next
			// 160 passes (difference 40); next 140 fails.
			if (next != null && !nextCell.isVMergeCell() &&
					next.mappedInfo == null &&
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
				// Only the first qualifying row is linked; setting recursive skips the second
				// pass.
				break;
			}
		}
		
		if (recursive)
			return;
		
		// This pass stops before row 0.
		for (int i = rowIdx - 1; i > 0; i--) {
			if (regions != null && regions.size() == 1) {
				// 将递归关联限定在同一个范围
				RowRegion region = regions.get(0);
				if (i < region.getRowIndex() || i > region.getEndRowIndex()) {
					break;
				}
			}
			// The first tag-matching row ends the pass, whether or not it produces a link.
			if (!rowMatchesTags(mapTable.getRow(i), rowIdx, labelTags)) continue;
			TableRow row = rows[i];
			TableCell cell = row != null ? row.getCell(0) : null;
			info = cell != null ? cell.getPrimaryMapInfo() : null;
			anchor = info instanceof IAnchorControl ? (IAnchorControl) info : null;
			int currIndent = anchor != null ? anchor.getIndent() : -1;
			if (indent == -1) {
				indent = currIndent;
			}
			
			// Only a row with exactly one link is followed.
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
			// The next row must be a deeper child with a different prefix: a higher list level, or
			// an indent at least 50 larger. Example: 200 to 260 qualifies; 200 to 230 does not.
			if (
				next != null &&
				(StringUtils.isEmpty(currText) 
						|| !currText.equals(nextText)) &&
				!nextCell.isVMergeCell() &&
				next.mappedInfo == null && (
				(
						!StringUtils.isEmpty(currText) &&
						getListLevel(currText) < getListLevel(nextText) 
					) 
				|| (
						currIndentRatio < nextIndentRatio
						&& Math.abs(currIndentRatio - nextIndentRatio) >= 50))) {
				//把序号高的关联到序号低的中
				src.addLink(next);
				// Inferred child links are flagged for attention.
				next.cell.setWarn(true);
				// 处理序号
				// 匹配后续序号行
				propagateListFormat(src, bind.row + 1, nextIndentRatio, nextText, regions);
			}
			break;
		}
	}

	/**
	 * A null or empty region list means no restriction; fromIndex is inclusive and toIndex
	 * exclusive.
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
				// bind is dereferenced directly, so every row in the run needs a matrix cell in
				// column 0.
				CellBinding bind = this.matrix.getCell(i, 0);
				if (bind.mappedInfo == null) {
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
				if (bind.mappedInfo == null) {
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
				
				// The full-width row is compared before the scan stops, so titles from earlier
				// sections never count.
				if (mt.getRow(j).getCell(0).getGridSpanCount() == this.columnCount) {
					break;
				}
			}
		}
		
		int index = -1;
		for (int i = 0; i < tips.length; i++) {
			// Ties keep the earlier link, since the comparison is strict.
			if (tips[i] >= winMax) {
				if (index == -1) {
					index = i;
				} else if (tips[index] < tips[i]) {
					index = i;
				}
			}
		}
		
		if (index != -1) {
			tagCell.setLinks(new CellBinding[] {tagCell.links[index]});
			return true;
		} else {
			// When no link falls under the title, all links are dropped, not kept.
			tagCell.setLinks((CellBinding[])null);
		}
		return false;
	}
	
	/**
	 * Cached after the first call. Keeps only the widest multi-column balance titles; the last row
	 * is never scanned. A second title of equal width on the row that set the widest span empties
	 * the list.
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
		
		// Regions must be sorted before each toIndex is taken from its neighbour.
		Collections.sort(result);
		
		// A region with fromIndex -1 is invalid and gets no toIndex.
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
	 * Cached after the first call. Column-0 anchors ending in a full-width or ASCII colon start
	 * regions. If they all share one non-empty list prefix and indent, every other column-0 anchor
	 * with that prefix and indent starts a region too.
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
				// endRowIndex bounds the upward walks in attachIndentedRows.
				region.setEndRowIndex(result.get(i + 1).getRowIndex());
			}
		}
		
		this.listRegions = result;
		return result;
	}
	
	/**
	 * With at least two balance regions, keeps only links whose row lies in the last region whose
	 * title row is at or above rowIdx. If none does, links are cleared. Links stay unchanged when
	 * no such region exists or it is invalid.
	 */
	private void restrictToBalanceRegion(TableCell src, int rowIdx, TableRow tagRow) {
		if (src.links == null) {
			return;
		}
		List<RowRegion> regions = findBalanceRegions();
		if (regions == null || regions.size() < 2) {
			return;
		}
		
		// The backward scan below relies on this order to find the nearest preceding region.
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
	 * Same narrowing as restrictToBalanceRegion, but over colon heading regions.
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
	 * Returns null with fewer than two colon regions; otherwise the single nearest region at or
	 * above rowIdx. It may shorten the cached last region in place, so later calls see the new
	 * toIndex. Errors are logged and the list is still returned.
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
				RowRegion lastRegion = regions.get(regions.size() - 1);
				if (lastRegion.getToIndex() == Integer.MAX_VALUE &&
						lastRegion.getFromIndex() != -1) {
					int rowIndex = lastRegion.getTitleCell().rowIndex;
					TableRow row = this.rows[rowIndex];
					if (row != null && row.hasItemCell()) {
						
						Set<String> labelTags = new HashSet<String>();
						// Searches from the bottom; the first tag-matching row ends the search
						// whether or not it moves the end.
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
	 * True when some MapItemType mapped in predRow has a complex-rule expression containing one of
	 * labelTags. An empty tag set is filled from row rowIdx; no tags gives false.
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
	 * Needs two or more balance titles. Each link walks up to the nearest row holding one and
	 * scores its position + 1, plus winMax for the last title at or above rowIdx. Example: titles
	 * [A, B], B best: a link under B scores 10002, one under A scores 1. The highest positive
	 * score wins, ties keeping the earlier link. Without any score, links are left as they are.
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
					if (rc == null || rc.mappedInfo == null) continue;
					int score = infos.indexOf(rc.mappedInfo);
					if (score > -1) {
						priority[i] += (score + 1);
						if (rc.mappedInfo == bestInfo) {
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
	 * Returns the nearest earlier row with any text, or null.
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
}
