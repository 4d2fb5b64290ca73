package org.dalvibex.word.tagging.core;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.report.DataFixer;
import org.dalvibex.word.tagging.MapLogicRow;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.utils.StringHelper;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTimeException;
import system.xmlmind.util.ArrayUtil;

class ConceptTagger {
	private static final Logger logger = LoggerFactory.getLogger(ConceptTagger.class);

	TableRow[] rows;
	final int tableIndex;
	private DataMatrix matrix;

	private DataTable dataTable;
	private MapLogicTable mapTable;
	private String tableName;
	private WdLogicTable logicTable;
	String tableTag;
	private Map<String, SynonymData> synonymCache; // 同义词缓存
	private final AxisTagContext axisContext;
	private List<RowRegion> rowRegions;
	private LevelTree levelTree;
	final StringCache cache;

	/**
	 * 没有漏补的行，尝试再作一次处理
	 */
	private void applyRemainingRows() {
		for (int r = 0; r < rows.length; r++) {
			TableRow row = rows[r];
			if (row == null)
				continue;
			if (!row.hasAnyText()) {
				continue;
			}
			// Sorting puts the lowest linked matrix row first; matrix rows above it are never
			// scanned. With no links the scan starts at 0.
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

	private void applyMatchingCells() {
		for (int r = 0; r < rows.length; r++) {
			TableRow row = rows[r];
			// The table may have more rows than the matrix; row r is paired only with matrix row
			// r.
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

	private void applyLeadingRows() {
		List<CellBinding> list = new ArrayList<CellBinding>();
		// Only the first four rows are used, or fewer in a short table. Each cell is compared with
		// every binding of the matrix row at the same index, whatever its column.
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
		for (int r = 0; r < rows.length; r++) {
			TableRow row = rows[r];
			if (row == null)
				continue;
			TableCell cell = row.getCell(0);
			if (cell == null || !cell.hasText())
				continue;
			for (int i = 0, len = matrix.rows.length; i < len; i++) {
				TagRow tagRow = matrix.rows[i];
				// Every matrix row must be non-null here and have at least one cell.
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
					// lastRow skips consecutive links to the same matrix row. A non-adjacent
					// repeat is applied again.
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
	 * A match in the same column wins and stops the search for that cell. Otherwise every matching
	 * binding is linked, except column-0 bindings for cells past the first column.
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
				if (firstCell.links != null && firstCell.links.length > 1) { // 有2个以上可选项
					MapPlaceholder mph = (MapPlaceholder) firstCell.getPrimaryMapInfo();
					int indent = mph.getIndent();
					CellBinding[] arr = null;

					for (CellBinding cb : firstCell.links) {
						WdLogicCell lc = wdTable.getLogicCell(cb.row, cb.column);
						String label = null;
						// The label comes from the target control's source tag, falling back to
						// the old-tag attribute of the primary cell.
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
					// A single binding whose label equals the placeholder name wins. Otherwise
					// bindings are kept when their indent is within 50 of the placeholder indent,
					// so indent 200 keeps 150 to 250.
					if (arr != null && arr.length == 1) {
						firstCell.setLinks(arr); // 有且仅有一个
					} else {
						// 如果没有找到关键字或者有多个，那么尝试通过indent过滤
						arr = null;
						for (CellBinding cb : firstCell.links) {
							if (Math.abs(cb.cell.getTaggingIndentCharsWithAlignment() - indent) <= 50) {
								if (arr == null)
									arr = new CellBinding[] { cb };
								else {
									arr = ArrayUtil.append(arr, cb);
								}
							}
						}
						// Links are replaced only when the indent filter dropped some but not all
						// of them; if none pass, all are kept.
						if (arr != null && arr.length != firstCell.links.length) {
							firstCell.setLinks(arr);
						}
					}
				}
			}
		}

		// This runs after the first-column pass, so any narrowed first-cell links already show in
		// the row's link indexes.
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
		// For a row-group logic row, narrowing proceeds only when some link of the first cell has
		// another mapping besides its primary map info; otherwise every candidate is kept.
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
				WdLogicRow lr = (WdLogicRow) wdTable.getLogicRows().get(j);
				lr.getCell(0);
			}
		}

		// 尝试根据Map项目去严格过滤
		for (int i = 0; i < indexes.length; i++) {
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

		// The score comes from how well the preceding group matches the matrix row just before
		// each candidate. The candidate nearest after that group's first link gets one extra
		// point.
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
		for (CellIndex ci : cis) {
			// Zero scores never count. Links are narrowed only when a single candidate holds the
			// top score; a tie leaves the row unchanged.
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
				// Returns the first cell in row order whose map info is the same object or is
				// contained in it, otherwise null.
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
		// Returns the smallest entry strictly greater than index, or -1 if there is none or
		// indexes has fewer than two entries. Example: index 4 with {2, 6, 9} gives 6.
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
		try {
			// Returns null when parsing fails, so every caller checks for null.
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
		if (synonymCache == null)
			return;
		List<CellBinding> synBinds = null;
		SynonymData sd;
		CellBinding cb;
		String dateExpr, dateExpr2, ymStr, yNextStr;
		Date time, time2;
		// Collects first-column bindings of the matrix whose synonym primary text is a valid date.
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
			// Only first cells that have text and no links yet are considered.
			if (cell == null || cell.links != null || StringUtils.isEmpty(cell.text))
				continue;

			sd = synonymCache.get(cell.text);
			if (sd == null)
				continue;

			ymStr = null;
			yNextStr = null;
			String keyword = "期初";
			String suffix = null;
			String yfix;
			if (sd.primaryText.startsWith(keyword)) { // 如果是期初
				time = axisContext.resolvePeriodDate(keyword, cache); // 找到索引位置在本文中对应的绝对时间
				if (time != null) {
					ymStr = StringHelper.toChineseDate(time);
					// An opening date of 1 January also matches the prior year end; 2020-01-01
					// accepts "2019年12月31日".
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
							// Exact date matches go to firstBinds and the adjacent year-boundary
							// date goes to secondBinds. yNextStr may be null, which never equals.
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
							// Tail slices of the title are tried, starting with the last word and
							// growing toward the front. The first slice where one candidate alone
							// has the most occurrences, counted above zero, decides.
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
				cell.setLinks(firstBinds.toArray(new CellBinding[0]));
			}
			// This setLinks runs after the first one, so when both lists have entries, the
			// adjacent-date bindings remain.
			if (secondBinds.size() > 0) {
				System.out.println(cell.text + "*****2===" + secondBinds.get(0));
				cell.setLinks(secondBinds.toArray(new CellBinding[0]));
			}
		}
	}

	/**
	 * Built lazily, once per tagger.
	 */
	private LevelTree getLevelTree() {
		if (levelTree == null) {
			levelTree = new LevelTree(this);
		}
		return levelTree;
	}

	public MapLogicRow findLogicRow(int atRow) {
		String label;
		// An out-of-range index or a null row gives null. The first cell with primary map info
		// decides the tag.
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
