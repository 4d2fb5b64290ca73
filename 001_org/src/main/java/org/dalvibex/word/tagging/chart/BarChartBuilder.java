/*
 * Bar chart builder that keeps its CtBarChart and produces series through the inherited default
 * builder, unchanged.
 */
package org.dalvibex.word.tagging.chart;

import java.util.List;

/**
 * 柱形图生成器, 使用默认方式生成序列.
 * 
 */
public class BarChartBuilder extends SingleChartBuilder {

	private final CtBarChart chart;

	public BarChartBuilder(ChartDocument doc, CtBarChart chart) {
		super(doc, chart);
		this.chart = chart;
	}

	@Override
	protected List<CtSerTodo> build(ChartData values) {
		return defaultBuilder(values);
	}
}
