package org.dalvibex.word.tagging.chart;

import system.qizx.xdm.XdmDocument;

/**
 * Pie chart element; it adds nothing to WdChartBase except its own type.
 */
public class CtPieChart extends WdChartBase {
	private static final long serialVersionUID = 1L;

	/**
	 * 
	 * @param prefix
	 *            前缀
	 * @param ln
	 *            本地名称
	 * @param namespace
	 *            命名空间
	 * @param doc
	 *            文档
	 */
	public CtPieChart(String prefix, String ln, String namespace, XdmDocument doc) {
		super(prefix, ln, namespace, doc);
	}

}
