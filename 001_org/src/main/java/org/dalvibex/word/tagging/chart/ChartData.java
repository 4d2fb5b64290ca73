/*
 * A chart is held as a list of series, along with its chart type, concept name, active series
 * index and a category list. prepare() gathers the distinct non-null x values of every point,
 * sorts them with CategoryComparator, and writes each point's position in that sorted list back
 * through setIndex. getCatNames returns null until prepare() has run. The other lookups scan the
 * series in list order and stop at the first match.
 */
package org.dalvibex.word.tagging.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 图表数据, 由若干序列组成.
 * 图表类型有: 饼图, 折线图, 柱形图, 散点图, 见枚举 {@link ChartTypeEnum}.
 * <p>
 * 分类（Category）是 x 坐标上的值, 例如年.
 * 
 */
public class ChartData extends ArrayList<SeriesData> {

	private static final long serialVersionUID = 1L;

	// ----------------------------------------------

	/**
	 * 图类型
	 */
	private ChartTypeEnum chartType;
	/**
	 * 图所对应的概念
	 */
	private String conceptName;
	/**
	 * 在序列列表中选中的图表序列索引
	 */
	private int activeSeriesIndex = -1;

	/**
	 * 分类名称列表
	 */
	private List<Object> catNames;

	public ChartTypeEnum getChartType() {
		return chartType;
	}

	public void setChartType(ChartTypeEnum chartType) {
		this.chartType = chartType;
	}

	public String getConceptName() {
		return conceptName;
	}

	public void setConceptName(String conceptName) {
		this.conceptName = conceptName;
	}

	public int getActiveSeriesIndex() {
		return activeSeriesIndex;
	}

	public void setActiveSeriesIndex(int activeSeriesIndex) {
		this.activeSeriesIndex = activeSeriesIndex;
	}

	/**
	 * Returns the field itself, so callers see the list that prepare() last built.
	 */
	public List<Object> getCatNames() {
		return catNames;
	}

	/**
	 * Returns the first series in list order whose column index equals colIndex, or null if none
	 * does.
	 */
	public SeriesData getSeriesDataByXLColIndex(int colIndex) {
		for (SeriesData series : this) {
			if (series.getXLColIndex() == colIndex) {
				return series;
			}
		}
		return null;
	}

	public void prepare() {
		Set<Object> xSet = new HashSet<Object>();
		for (SeriesData seriesData : this) {
			List<DataPoint> pointList = seriesData.getValues();
			// 收集非空的 x 值
			for (DataPoint p : pointList) {
				if (p.getX() != null) {
					xSet.add(p.getX());
				}
			}
		}

		// 取 x 并集, 排序后作为图表的分类
		catNames = new ArrayList<Object>(xSet.size());
		catNames.addAll(xSet);
		// Numbers sort by numeric value, so 9 comes before 10 even though "10" precedes "9" as
		// text.
		Collections.sort(catNames, categoryComparator);

		// Create a map from x value to index
		Map<Object, Integer> xMap = new HashMap<Object, Integer>();
		for (int i = 0, n = catNames.size(); i < n; ++i) {
			// put x to xMap
			xMap.put(catNames.get(i), i);
		}

		// 按 x 值设置每个数据点的分类索引
		for (SeriesData seriesData : this) {
			List<DataPoint> pointList = seriesData.getValues();
			for (DataPoint p : pointList) {
				// Points with a null x were never collected, so xMap.get returns null for them.
				p.setIndex(xMap.get(p.getX()));
			}
		} // end for
	}

	// ----------------------------------------------------------------------

	private final static CategoryComparator categoryComparator = new CategoryComparator();

	private static class CategoryComparator implements Comparator<Object> {

		public int compare(Object o1, Object o2) {
			// The numeric branch is used only when both are Numbers; if only one is, both are
			// compared by toString, so 5 and "5" tie.
			if (o1 instanceof Number && o2 instanceof Number) {
				Number n1 = (Number) o1;
				Number n2 = (Number) o2;
				double diff = n1.doubleValue() - n2.doubleValue();
				// Uses the sign of the difference instead of casting it, so a difference of 0.4
				// gives 1 rather than truncating to 0.
				return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
			} else {
				// A null sorts as the empty string, ahead of any non-empty text.
				String s1 = o1 != null ? o1.toString() : "";
				String s2 = o2 != null ? o2.toString() : "";
				return (s1.compareTo(s2));
			}
		}

	}

	/**
	 * True as soon as any series reports date x values; an empty chart gives false.
	 */
	public boolean isXDate() {
		for (SeriesData seriesData : this) {
			if (seriesData.isXDate()) {
				return true;
			}
		}
		return false;
	}

}
