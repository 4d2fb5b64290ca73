/*
 * Carries one series job between steps: the single-chart builder, the chart data, the series XML
 * node and its position, through plain getters and setters with no logic of its own.
 */
package org.dalvibex.word.tagging.chart;

import system.qizx.api.Node;

public class CtSerTodo {
	private SingleChartBuilder singleBuilder;
	private ChartData chartData;
	private Node serNode;
	private int serIndex;

	public ChartData getChartData() {
		return chartData;
	}

	public void setChartData(ChartData chartData) {
		this.chartData = chartData;
	}

	public Node getSerNode() {
		return serNode;
	}

	public void setSerNode(Node serNode) {
		this.serNode = serNode;
	}

	public int getSerIndex() {
		return serIndex;
	}

	public void setSerIndex(int serIndex) {
		this.serIndex = serIndex;
	}

	public SingleChartBuilder getSingleBuilder() {
		return singleBuilder;
	}

	public void setSingleBuilder(SingleChartBuilder singleBuilder) {
		this.singleBuilder = singleBuilder;
	}
}
