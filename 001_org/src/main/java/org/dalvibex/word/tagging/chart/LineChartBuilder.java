/*
 * Builds a CtLineChart by delegating series filling to the defaultBuilder inherited from
 * SingleChartBuilder, keeping a typed reference to the chart.
 */
package org.dalvibex.word.tagging.chart;

import java.util.List;

public class LineChartBuilder extends SingleChartBuilder {

	private final CtLineChart lineChart;
	
	public LineChartBuilder(ChartDocument doc, CtLineChart chart) {
		super(doc, chart);
		lineChart = chart;
	}
	
	@Override
	protected List<CtSerTodo> build(ChartData chartData)
	{
		return defaultBuilder(chartData);
	}	
}
