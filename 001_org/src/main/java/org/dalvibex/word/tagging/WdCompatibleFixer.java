/*
 * Repairs the tables of a WordDocument. It drops tables that have no rows or whose first row is
 * empty or hidden, strips outer content controls that repeat a row control's source tag, and
 * clears vertical merging and the controls held by merged cells. fix is the entry point and logs
 * any failure instead of throwing it.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * 模板兼容性，修复工具。
 * 
 * 
 */
public class WdCompatibleFixer {

	private final static Logger logger = Logger
			.getLogger(WdCompatibleFixer.class);
	private final WordDocument document;

	public WdCompatibleFixer(WordDocument document) {
		this.document = document;
	}

	/**
	 * 执行兼容性修复，出错时只记录日志。
	 */
	public void fix() {
		try {
			runFixes();
		} catch (Throwable e) {
			logger.error("compatible fix error:", e);
		}
	}

	private void runFixes() {
		fixTables();
	}

	private void fixTables() {
		List<WdTable> tables = document.getTables();

		// Walks backwards so that tables.remove(i) never shifts the indices still to be visited.
		for (int i = tables.size() - 1; i > -1; i--) {
			WdTable table = tables.get(i);
			if (table.getRows().size() == 0 && table.getParent() != null) {
				table.getParent().removeChild(table);
				tables.remove(i);
				continue;
			}

			// find first row;
			WdRow row = table.getRow(0);
			if (row == null) {
				continue;
			}

			// When the first row is not rooted, the table is reset and its first row is fetched
			// again; if none remains, the table is removed.
			if (row.isRooted() == false) {
				table.reset();
				row = table.getRow(0);
			}
			if (row == null) {
				if (table.getParent() != null) {
					table.getParent().removeChild(table);
					tables.remove(i);
				}
				continue;
			}

			// 去掉与行内控来源标签相同的上层内控
			for (WdRow row0 : table.getRows()) {
				WdContentControl cellParent = row0.getMoveTargetControl();
				if (cellParent != null) {
					String tag = cellParent.getSourceTag();
					List<WdContentControl> removeParents = null;
					WdContentControl parent = cellParent.getParentControl();
					while (parent != null) {
						if (!StringUtils.isEmpty(tag) && tag.equals(parent.getSourceTag())) {
							if (removeParents == null) {
								removeParents = new ArrayList<WdContentControl>();
							}
							removeParents.add(parent);
						}
						parent = parent.getParentControl();
					}
					if (removeParents != null) {
						for (WdContentControl removeParent : removeParents) {
							removeParent.removeControlOnly();
							document.removeControlCache(removeParent);
						}
					}
				}
			}

			if ((row.getCells().size() == 0 || row.isHidden())
					&& table.getParent() != null) {
				table.getParent().removeChild(table);
				tables.remove(i);
				continue;
			}

			// fix vmerged table
			for (WdCell cell : row.getCells()) {
				if (cell.isVMergeCell()) {
					System.out.println("fix vmerge");
					cell.setVerticalMergeType(VerticalMergeType.None);
				}
			}
		}

		// fix vmerged cells
		for (int i = tables.size() - 1; i > -1; i--) {
			WdTable table = tables.get(i);
			boolean cannotRenderTable = false;
			// A row with no cells, or a hidden row, marks the table for removal, and the table is
			// reset after all its rows are scanned.
			for (WdRow row : table.getRows()) {
				for (WdCell cell : row.getCells()) {
					if (cell.getVerticalMergeType() == VerticalMergeType.Merge
							&& cell.getContentControl() != null) {
						WdContentControl control = cell.getContentControl();
						if (control != null) {
							logger.info("fix merged cell control - remove ..."
									+ control.getInnerText());
							control.removeControlOnly();
						}
					}
				}

				if (row.getCells().size() == 0 || row.isHidden()) {
					if (table.getParent() != null) {
						table.getParent().removeChild(table);
						tables.remove(i);
						cannotRenderTable = true;
					}
				}
			}
			if (cannotRenderTable) {
				table.reset();
			}
		}
	}

}
