/*
 * Builds a CtPieChart through SingleChartBuilder's shared defaultBuilder, keeping a typed
 * reference to the pie chart element.
 */
package org.dalvibex.word.tagging.chart;

import java.util.List;

public class PieChartBuilder extends SingleChartBuilder {

	private final CtPieChart pieChart;
	public PieChartBuilder(ChartDocument doc, CtPieChart chart) {
		super(doc, chart);
		pieChart = chart;
	}
	
	
	@Override
	protected List<CtSerTodo> build(ChartData chartData)
	{
		return defaultBuilder(chartData);
	}

}
