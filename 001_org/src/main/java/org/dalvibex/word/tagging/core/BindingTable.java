/*
 * Pairs a template table with a row similarity and a column similarity, averages them for ranking,
 * and sorts by that average highest first. Both column methods compare the first logic row of the
 * template table with the first logic row of a data table. The first counts data header cells that
 * match a template cell exactly or by cosine similarity of at least 0.85. The second counts exact
 * inner-text matches and skips template columns mapped to item types. Each score is the match
 * count divided by the mean of the two header sizes.
 */
package org.dalvibex.word.tagging.core;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import system.text.CosineSimilarAlgorithm;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.MapItemType;

/**
 * 提供数据表的绑定信息。
 * 
 */
public class BindingTable extends BaseTable implements Comparable<BindingTable> {

	/**
	 * 与模板表相似度
	 */
	public final double rowSimilar;
	/**
	 * 与模板表列向相似度
	 */
	private double columnSimilar;
	/**
	 * 上述模板相似度的平均计算值
	 */
	private double similar;
	/**
	 * 待定数据表
	 */
	private DataTable todoTable;

	/**
	 * 使用指定的模板表格进行初始化。
	 * 
	 * @param template
	 *            模板表
	 * @param similar
	 *            行向量的相似度
	 */
	public BindingTable(TemplateTable template, double similar) {
		super(template.getTable());
		this.rowSimilar = similar;
		this.setHeaderNode(template.getHeaderNode());
		this.setFinReportKind(template.getFinReportKind(), false);
	}

	@Override
	public String toString() {
		return this.getTable().getInnerText();
	}

	/**
	 * The average is computed lazily and cached once it is non-zero. It stays zero while either
	 * part is zero, so it can still pick up a column similarity set later. Example: 0.8 and 0.6
	 * give 0.7.
	 */
	public double getSimilar() {
		if (similar == 0) {
			double rv = this.rowSimilar, cv = this.columnSimilar;
			if (rv != 0d && cv != 0d)
				similar = (rv + cv) / 2d;
			else
				similar = 0d;
		}
		return similar;
	}

	/**
	 * Only data header cells with text and no content control are counted, each at most once.
	 * Example: 4 template cells, 6 data cells and 3 matches give 3 / 5 = 0.6.
	 */
	public double similarColumns(WdTable dataTable) {
		List<WdLogicCell> desiredCells;
		dataTable.getLogicRows();
		desiredCells = table.getLogicRows().get(0).getCells();// 取模板表头
		List<WdLogicCell> objects = dataTable.getLogicRows().get(0).getCells();// 取报告表头
		int count = 0;
		for (WdLogicCell object : objects) {
			String t = object.getPureText();
			if (!StringUtils.isEmpty(t) && object.getContentControl() == null) {
				for (int j = 0, m = desiredCells.size(); j < m; j++) {
					WdLogicCell cell = desiredCells.get(j);
					if (cell != null) {
						String target = cell.getPureText();
						if (StringUtils.equals(t, target)) {
							count++;
							break;
						} else if (CosineSimilarAlgorithm.isSimilarity(t, target, 0.85d)) {
							count++;
							break;
						}
					}
				}
			}
		}
		double columnSimilar = 0;
		if (count > 0) {
			columnSimilar = (1.0d * count) / ((desiredCells.size() + objects.size()) / 2.0d);
		}

		return columnSimilar;
	}

	/**
	 * With no mapping passed in, it uses the template document's mapping.
	 */
	public double similarColumns(WdTable dataTable, DocumentMapping mapping) {
		WdLogicRow desiredCells;
		if (mapping == null) {
			mapping = table.getOwnerDocument().getMapping();
		}
		dataTable.getLogicRows();
		desiredCells = table.getLogicRows().get(0);// 取模板表头
		double count = 0.0D;
		List<WdLogicCell> cells = desiredCells.getCells();
		int i = cells.size();
		List<WdLogicCell> objects = (dataTable.getLogicRows().get(0)).getCells();// 取报告表头
		// Runs backward so that removing mapped cells from the list does not skip the next cell.
		for (int j = cells.size() - 1; j > -1; j--) {
			final WdLogicCell desiredCell = cells.get(j);
			String desire = desiredCell.getPrimaryCell().getInnerText();
			// Template cells with empty text are skipped, yet they still count in the size used
			// below.
			if (StringUtils.isEmpty(desire)) {
				continue;
			}
			IContentControl targetControl = desiredCell.getTargetControl();
			if (targetControl != null && mapping != null) {
				Object item = mapping.getMapping(targetControl.getTag());
				if (item instanceof MapItemType) {// 映射为科目项的列不参与比较
					cells.remove(desiredCell);
					continue;
				}
			}
			for (WdLogicCell entry : objects) {
				if (entry != null) {
					if (StringUtils.equals(desire, entry.getPrimaryCell().getInnerText())) {
						count++;
						break;
					}
				}
			}
		}
		double columnSimilar = 0.0d;
		if (count > 0.0D) {
			// When every remaining template cell matched, the score is 1.0. Example: of 5 template
			// cells, one is mapped and removed, and all 4 others match. Otherwise, 3 matches
			// against 6 data cells give 3 / 5 = 0.6.
			if ((i >= cells.size()) && (count == cells.size())) {
				columnSimilar = 1.0d; // 此处即为精准匹配
			} else {
				columnSimilar = count / ((cells.size() + objects.size()) / 2.0d);
			}
		}
		return columnSimilar;
	}

	public void setTodoTable(DataTable target) {
		todoTable = target;
	}

	public DataTable getTodoTable() {
		return todoTable;
	}

	public double getColumnSimilar() {
		return columnSimilar;
	}

	public void setColumnSimilar(double columnSimilar) {
		this.columnSimilar = columnSimilar;
	}

	/**
	 * 按表格相似度降序排序。
	 * 
	 * @param table
	 *            一个用于排序比较的表格对象
	 */
	@Override
	public int compareTo(BindingTable table) {
		double delta = getSimilar() - table.getSimilar();
		if (delta > 0) {
			return -1;
		}

		return (delta < 0) ? 1 : 0;
	}
}
