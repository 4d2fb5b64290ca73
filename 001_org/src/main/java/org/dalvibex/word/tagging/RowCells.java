/*
 * Keeps the logic cells of one MapLogicRow, keyed by column index. The TreeMap itself holds the
 * main cell of each column, normally one whose mapping has an internal version equal to
 * BigDecimal.ZERO. versionCells holds a separate column-to-cell map for each other internal
 * version. addCell files each incoming cell and settles clashes on a column first by tuple address
 * prefix, then by the label similarity in chooseCell, merging the loser's mappings into the
 * winner. getCell checks a version map before the main cell, and removeCell promotes a version
 * cell into a vacated main slot.
 */
package org.dalvibex.word.tagging;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.utils.StringHelper;

import system.lang.MutableInteger;
import system.text.CosineSimilarAlgorithm;

public class RowCells extends TreeMap<Integer, MapLogicCell> {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(RowCells.class);
	private MapLogicRow row;
	/**
	 * Null until addCell first meets a clash; keys use BigDecimal.equals, so 1.0 and 1.00 are
	 * separate versions.
	 */
	HashMap<BigDecimal, Map<Integer, MapLogicCell>> versionCells;

	public RowCells(MapLogicRow row) {
		this.row = row;
	}

	/**
	 * A version equal to zero at any scale skips the version maps. Otherwise a hit in that
	 * version's map wins; a miss, such as version 2 with nothing at column 3, falls back to
	 * get(3), which may be null.
	 */
	MapLogicCell getCell(int colIndex, BigDecimal version) {
		MapLogicCell cell = null;
		if (BigDecimal.ZERO != version && BigDecimal.ZERO.compareTo(version) != 0 && versionCells != null) {
			Map<Integer, MapLogicCell> map = versionCells.get(version);
			if (map != null)
				cell = map.get(colIndex);
			if (cell != null)
				return cell;
		}
		cell = get(colIndex);
		return cell;
	}

	boolean isPlaceholderTagging(int colIndex, MutableInteger colSpan) {
		MapLogicCell cell = get(colIndex);
		// colSpan is reset to 1 first, so callers read 1 unless a cell address gives a wider span.
		colSpan.setValue(1);
		if (cell != null && cell.isPreserveControl()) {
			// A MapItemType mapping ends the search with false at once, even if a version cell
			// would have matched.
			if (cell.activeMapping instanceof MapItemType)
				return false;
			if (StringUtils.isEmpty(cell.activeMapping.getCellAddress()) == false)
				colSpan.setValue(StringHelper.getGridSpanFromCellAddress(cell.activeMapping.getCellAddress()));
			return true;
		}
		// 看看版本单元
		if (versionCells != null) {
			// HashMap order is unspecified, so when several versions hold a preserve-control cell
			// here, any of them may decide the result and colSpan.
			for (Map<Integer, MapLogicCell> map : versionCells.values()) {
				cell = map.get(colIndex);
				if (cell != null && cell.isPreserveControl()) {
					if (cell.activeMapping instanceof MapItemType)
						return false;
					if (StringUtils.isEmpty(cell.activeMapping.getCellAddress()) == false)
						colSpan.setValue(StringHelper.getGridSpanFromCellAddress(cell.activeMapping.getCellAddress()));
					return true;
				}
			}
		}
		return false;
	}

	MapInfo getCellMapping(int colIndex) {
		MapLogicCell cell = get(colIndex);
		if (cell != null && cell.activeMapping != null)
			return cell.activeMapping;
		if (versionCells != null) {
			for (Map<Integer, MapLogicCell> map : versionCells.values()) {
				cell = map.get(colIndex);
				if (cell != null && cell.activeMapping != null)
					return cell.activeMapping;
			}
		}
		return null;
	}

	// 有可能删除主单元
	void removeCell(Integer index, MapInfo mapping) {
		boolean isMainRemoved = false;
		MapLogicCell cell = get(index);
		// Mappings are matched by reference, so an equal but distinct MapInfo is left in place.
		if (cell != null && cell.activeMapping == mapping) {
			remove(index);
			isMainRemoved = true;
		}
		if (versionCells != null) {
			for (Map<Integer, MapLogicCell> map : versionCells.values()) {
				if (map == null)
					continue;
				cell = map.get(index);
				if (cell != null && cell.activeMapping == mapping)
					map.remove(index);
			}
		}
		if (isMainRemoved && versionCells != null) { // 主单元删除，提升一个版本单元
			// Only the first version cell found, in HashMap order, moves up; it is taken out of
			// its version map so it is not held twice.
			for (Map<Integer, MapLogicCell> map : versionCells.values()) {
				if (map == null)
					continue;
				cell = map.get(index);
				if (cell != null) {
					map.remove(index);
					put(index, cell); // 提升版本
					break;
				}
			}
		}

	}

	void addCell(int index, MapLogicCell logicCell, WordDocument doc) {
		MapLogicCell oldCell = get(index);
		if (oldCell == null) {
			put(index, logicCell);
			return;
		}
		// 出现冲突
		if (BigDecimal.ZERO.equals(oldCell.activeMapping.getInternalVersion())) {
			// The old main cell is default version (BigDecimal.equals, so scale counts); a repeat
			// of its own mapping is ignored.
			if (oldCell.activeMapping == logicCell.activeMapping) // 相同单元
				return;
		} else {
			if (oldCell.activeMapping == logicCell.activeMapping) // 相同单元
				return;
			// For example, if the main slot holds version-1 cell A and default cell B arrives, B
			// takes the main slot and A continues as logicCell into versionCells under version 1.
			if (BigDecimal.ZERO.equals(logicCell.activeMapping.getInternalVersion())) { // 提升默认版本
				put(index, logicCell);
				MapLogicCell t = logicCell;
				logicCell = oldCell;
				oldCell = t;
			}
		}
		if (versionCells == null)
			versionCells = new HashMap<BigDecimal, Map<Integer, MapLogicCell>>();
		MapInfo mapping = logicCell.activeMapping;
		BigDecimal version = logicCell.activeMapping.getInternalVersion();

		// Reached only when both cells are default version, because the swap above always leaves a
		// non-default logicCell.
		if (BigDecimal.ZERO.equals(version)) { // 默认版本
			try { // 若版本上级标签上级标签不对，移除
				// A cell whose address does not start with its parent MapTuple's non-empty address
				// is out of place. If it is the new cell, that cell is dropped; if it is the old
				// cell, the new one replaces it. Any exception, such as from a null cell address,
				// is logged and resolution continues.
				if (logicCell.activeMapping.getParent() instanceof MapTuple) {
					MapTuple tuple = (MapTuple) logicCell.activeMapping.getParent();
					if (StringUtils.isEmpty(tuple.getCellAddress()) == false)
						if (logicCell.activeMapping.getCellAddress().startsWith(tuple.getCellAddress()) == false) {
							return; // 丢弃
						}
				}
				if (oldCell.activeMapping.getParent() instanceof MapTuple) {
					MapTuple tuple = (MapTuple) oldCell.activeMapping.getParent();
					if (StringUtils.isEmpty(tuple.getCellAddress()) == false)
						if (oldCell.activeMapping.getCellAddress().startsWith(tuple.getCellAddress()) == false) {
							put(index, logicCell);
							return;
						}
				}
			} catch (Throwable e) {
				logger.error("remove orphan row cell", e);
			}
			// 不是版本单元，控件名称一样也不用处理
			if (StringUtils.equals(oldCell.activeMapping.getName(), mapping.getName()))
				return;
			// 或许列标签名对应上，提升为主单元
			MapLogicCell cell = chooseCell(logicCell, oldCell, doc);
			// If chooseCell returns oldCell, oldCell stays main and absorbs the new mappings. If
			// it returns logicCell, logicCell takes the slot and absorbs the old ones. A null
			// result leaves the outcome undecided.
			if (cell == oldCell) {
				oldCell.addMapping(logicCell.getAllMapping());
				return;
			} else if (cell != null) {
				put(index, logicCell);
				logicCell.addMapping(oldCell.getAllMapping());
				return;
			}
			// 无法确定，暂时添加为主版本单元
			oldCell.addMapping(logicCell.getAllMapping());

			// 嵌入内容控件
			if (doc != null && doc.getRealContentControl(mapping.name) != null)
				return;
			if (mapping.hasControl(true))
				return;

			// When no side was chosen, the warning is skipped if the name is a real content
			// control in doc, if hasControl(true) holds, or if either mapping reports isSameCell
			// for the other's name.
			if (oldCell.activeMapping.isSameCell(mapping.getName()) == false
					&& mapping.isSameCell(oldCell.activeMapping.getName()) == false)
				logger.warn(
						new StringBuilder("映射表坐标冲突：").append(mapping.getCaption()).append("->").append(mapping.getCellAddress()).append(" ")
								.append(mapping.getName()).append(" OLD: ")
								.append(oldCell.activeMapping.getName()).append(oldCell.activeMapping.getCaption())
								.toString());
			return;
		}

		// Non-default version: the version's map is created on demand, and the first cell for a
		// column is stored directly.
		Map<Integer, MapLogicCell> map = versionCells.get(version);
		if (map == null) {
			map = new HashMap<Integer, MapLogicCell>();
			versionCells.put(version, map);
		}
		MapLogicCell cell = map.get(index);
		if (cell == null) {
			map.put(index, logicCell);
			return;
		} else { // 出现冲突
			// On a clash within a version, the checks and chooseCell below compare against
			// oldCell, the main cell. A winning logicCell takes the version-map slot; otherwise
			// its mappings merge into oldCell.
			try { // 若版本上级标签上级标签不对，移除
				if (logicCell.activeMapping.getParent() instanceof MapTuple) {
					MapTuple tuple = (MapTuple) logicCell.activeMapping.getParent();
					if (StringUtils.isEmpty(tuple.getCellAddress()) == false)
						if (logicCell.activeMapping.getCellAddress().startsWith(tuple.getCellAddress()) == false) {
							return; // 丢弃
						}
				}
				if (oldCell.activeMapping.getParent() instanceof MapTuple) {
					MapTuple tuple = (MapTuple) oldCell.activeMapping.getParent();
					if (StringUtils.isEmpty(tuple.getCellAddress()) == false)
						if (oldCell.activeMapping.getCellAddress().startsWith(tuple.getCellAddress()) == false) {
							map.put(index, logicCell); // 版本单元控制权更大
							return;
						}
				}
			} catch (Throwable e) {
				logger.error("remove orphan row cell", e);
			}
			MapLogicCell chooseCell = this.chooseCell(logicCell, oldCell, doc);
			if (chooseCell != null) {
				map.put(index, logicCell); // 提升替代
				logicCell.addMapping(oldCell.getAllMapping());
			} else
				oldCell.addMapping(logicCell.getAllMapping());

			// 嵌入内容控件
			if (doc != null && doc.getRealContentControl(mapping.name) != null)
				return;

			if (oldCell.activeMapping.isSameCell(mapping.getName()) == false
					&& mapping.isSameCell(oldCell.activeMapping.getName()) == false)
				logger.error(new StringBuilder("映射表坐标冲突：").append(mapping.getCaption()).append("->")
						.append(mapping.getCellAddress()).append(" ").append(mapping.getName())
						.append(" V:").append(version).toString());
			return;
		}
	}

	/**
	 * Returns null when the new mapping's name is a real content control in doc. Otherwise it
	 * walks the cells of logicCell's logic row, or cell's row when that is null, and scores each
	 * label (the MapConcept label, else the caption) against the cell's trimmed text by cosine
	 * similarity. The first cell where the scores differ decides: a 0.5/0.5 cell is skipped, then
	 * 0.9 against 0.4 picks logicCell. If every cell ties or there is no row, the result is null.
	 */
	private MapLogicCell chooseCell(MapLogicCell logicCell, MapLogicCell cell, WordDocument doc) {
		MapInfo mapping = logicCell.activeMapping;
		// 嵌入内容控件
		if (doc != null && doc.getRealContentControl(mapping.name) != null)
			return null;

		// 或许列标签名对应上，提升为主单元
		WdLogicRow row1 = logicCell.findLogicRow();
		WdLogicRow row2 = cell.findLogicRow();
		WdLogicRow rowSafe = row1 != null ? row1 : row2;
		if (rowSafe != null) {
			MapConcept cmp = mapping instanceof MapConcept ? (MapConcept) mapping : null;
			MapConcept cmp2 = cell.activeMapping instanceof MapConcept ? (MapConcept) cell.activeMapping : null;
			String label1 = cmp != null ? cmp.getLabel() : mapping.getCaption();
			String label2 = cmp2 != null ? cmp2.getLabel() : cell.activeMapping.getCaption();
			for (WdLogicCell c : rowSafe.getCells()) {
				String txt0 = c.getPrimaryCell().getInnerText().trim();
				double v1 = CosineSimilarAlgorithm.getSimilarity(label1, txt0);
				double v2 = CosineSimilarAlgorithm.getSimilarity(label2, txt0);
				if (v1 > v2) {
					logger.error(new StringBuilder("映射表坐标冲突（选择）：").append(mapping.getCaption()).append("->")
							.append(mapping.getCellAddress()).append(" ").append(mapping.getName()).toString());
					return logicCell;
				}
				if (v2 > v1) {
					return cell;
				}
			}
		}
		return null;
	}
}
