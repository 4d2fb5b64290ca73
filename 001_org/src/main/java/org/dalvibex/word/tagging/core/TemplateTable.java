/*
 * Wraps a template Word table to score how closely a data table resembles it, and to find the
 * mapping section that its content controls point to. similar compares the non-empty first-column
 * texts of both tables and returns a BindingTable carrying the match ratio. axisTable, set from
 * outside, decides which template cells take part. The matched flag is only stored and read here
 * for callers. The section is looked up lazily and cached.
 */
package org.dalvibex.word.tagging.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapSection;

public class TemplateTable extends BaseTable {

	private static final Logger logger = LoggerFactory.getLogger(TemplateTable.class);

	private boolean matched;

	private MapSection section;

	private boolean axisTable;

	public boolean isHasMatched() {
		return matched;
	}

	/**
	 * 获取当前表格所在的章节，如果有的话。
	 * 
	 * @param mapping
	 * @return
	 */
	public MapSection getSection(DocumentMapping mapping) {
		// A found section is cached. When none is found, each call scans again. A null mapping
		// returns null without scanning.
		if (section == null) {
			if (mapping == null)
				return null;
			// 寻找内容控件，其映射信息存在章节时，认定为表格所在章节（每行取第一个，后面的行可覆盖前面的行）。
			for (WdRow row : table.getRows()) {
				for (WdCell cell : row.getCells()) {
					IContentControl cc = cell.getContentControl();
					if (cc != null) {
						IMapInfo mi = mapping.getMapping(cc.getTag());
						MapInfo mmi = mi instanceof MapInfo ? (MapInfo) mi : null;
						if (mmi != null && mmi.getTrueSection() != null) {
							section = mmi.getTrueSection();
							break;
						}
					}
				}
			}
		}

		return section;
	}

	/**
	 * 设置当前表格是否已经处理匹配过了。
	 * 
	 * @param matched
	 */
	public void setHasMatched(boolean matched) {
		this.matched = matched;
	}

	/**
	 * 构造函数。
	 * 
	 * @param table 待搜索的数据表格。
	 */
	public TemplateTable(WdTable table) {
		super(table);
	}

	public BindingTable similar(WdTable dataTab) {
		int sim = 0;

		List<WdLogicRow> rows = dataTab.getLogicRows();
		List<WdLogicCell> dataCells = new ArrayList<WdLogicCell>();
		List<WdLogicCell> tempCells = new ArrayList<WdLogicCell>();

		// 1.收集单元格。
		WdLogicCell[] array1 = collectLogicCells(table, 0, tempCells);
		int rowCount = rows.size();
		for (int i = 0; i < rowCount; i++) {
			// Only the first logic cell of each data row is compared.
			WdLogicCell lc = rows.get(i).get(0);
			String txt = lc.getPureText();
			// 数据表格中非空且没有内容控件的单元格认为是需要匹配的。
			if (!StringUtils.isEmpty(txt) && lc.getContentControl() == null) {
				dataCells.add(lc);

				int len = array1.length;
				for (int j = 0; j < len; j++) {
					WdLogicCell cc = array1[j];
					if (cc != null) {
						if (StringUtils.equals(txt, cc.getPureText())) {
							// 如果相等，则累加相似度。注意：数据表格内容相同的项目可能有多个。
							// 每个模板位置只计算一次。
							sim++;
							// Nulling the slot counts each template cell once. The loop does not
							// stop at a hit, so one data cell can match several template cells
							// with the same text.
							array1[j] = null;
						}
					}
				}
			}
		}

		// 计算实际匹配率：匹配数除以模板单元格数与数据单元格数中的较小者。
		int denom = Math.min(array1.length, dataCells.size());
		// Example: template texts A, B, C, D and data texts A, B, X give sim 2 and denom
		// min(4,3)=3, so the ratio is 0.667. With no data or template cells the ratio is 0.
		double ratio = denom == 0 ? 0.0d : (double) sim * 1.0d / denom;
		if (ratio < 0.5d) {
			return new BindingTable(this, ratio);
		} else {
			// Ratios of 0.5 and above are capped at 0.90. Lower ratios are passed on unchanged.
			if (ratio > 0.90d) {
				ratio = 0.90d;
			}
		}

		return new BindingTable(this, ratio);
	}

	private WdLogicCell[] collectLogicCells(WdTable tab, int colIndex, List<WdLogicCell> array) {
		// Axis mode keeps every non-empty cell, including those with content controls, and logs
		// missing cells. The other mode drops content-control cells, as similar does on the data
		// side.
		if (axisTable) {
			array.clear();
			List<WdLogicRow> rows = tab.getLogicRows();
			for (int i = 0; i < rows.size(); i++) {
				WdLogicCell cc = rows.get(i).get(colIndex);
				if (cc != null) {
					String pt = cc.getPureText();
					if (!StringUtils.isEmpty(pt)) {
						array.add(cc);
					}
				} else {
					logger.error("template table getLogicCell(" + i + "," + colIndex + ") = null" + tab.getTitle());
					logger.error("tab.text = " + tab.getInnerText());
				}
			}
		} else {
			array.clear();
			List<WdLogicRow> lrow1 = tab.getLogicRows();
			for (int i = 0; i < lrow1.size(); i++) {
				WdLogicCell cell1 = lrow1.get(i).get(colIndex);
				// This branch reads the cell without a null check.
				if (!StringUtils.isEmpty(cell1.getPureText()) && cell1.getContentControl() == null) {
					array.add(cell1);
				}
			}
		}

		return array.toArray(new WdLogicCell[array.size()]);
	}

	public void setAxisTable(boolean axisTable) {
		this.axisTable = axisTable;
	}

}
