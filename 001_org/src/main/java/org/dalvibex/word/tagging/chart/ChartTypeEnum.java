/*
 * Lists the four chart kinds a ChartData can carry: bar, line, pie and scatter.
 */
package org.dalvibex.word.tagging.chart;

/**
 * 图表类型
 * 
 */
public enum ChartTypeEnum {


	BAR_CHART, LINE_CHART, PIE_CHART, SCATTER_CHART;
}
