/*
 * Checks that BarChartBuilder and ScatterChartBuilder queue a series named 0. Given chart data
 * whose second series has that name, each returns one CtSerTodo holding the matching ser node, its
 * index and the very ChartData object passed in. A minimal chartSpace is loaded from bytes, with
 * two ser elements in a bar chart and two in a scatter chart. The data helper gives each series
 * one value and calls prepare before the data reaches a builder.
 */
package org.dalvibex.word.tagging.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import system.qizx.api.Node;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;

/**
 * A series named "0" in the chart data is left for later: the builder queues it with what
 * afterBuild needs to fill it.
 */
class SingleChartBuilderTest {

	/**
	 * The order of the names fixes each series index, so data("Revenue", "0") puts the queued
	 * series at index 1, matching the second ser node.
	 */
	private static ChartData data(String... names) {
		ChartData data = new ChartData();
		for (String name : names) {
			SeriesData series = new SeriesData();
			series.setName(name);
			series.addValue("2024", BigDecimal.ONE);
			data.add(series);
		}
		data.prepare();
		return data;
	}

	@Test
	void phantomSeriesIsQueuedWithItsNodeAndIndex() throws Exception {
		ChartDocument doc = new ChartDocument();
		doc.load(new ByteArrayInputStream(("<c:chartSpace xmlns:c=\"" + ChartDocument.c_NSURI + "\"><c:chart><c:plotArea>"
				+ "<c:barChart><c:ser/><c:ser/></c:barChart><c:scatterChart><c:ser/><c:ser/></c:scatterChart>"
				+ "</c:plotArea></c:chart></c:chartSpace>").getBytes(StandardCharsets.UTF_8)));
		XdmElement plotArea = doc.getDocumentElement().element(ChartDocument.chart).element(ChartDocument.plotArea);
		CtBarChart bar = (CtBarChart) plotArea.element(ChartDocument.barChart);
		// scatterChart is looked up by a QName built here from the chart namespace. The cast
		// checks that the loaded node is typed as CtScatterChart.
		CtScatterChart scatter = (CtScatterChart) plotArea.element(IQName.get(ChartDocument.c_NSURI, "scatterChart"));
		List<Node> bars = bar.elements(ChartDocument.ser);
		ChartData data = data("Revenue", "0");
		List<CtSerTodo> todos = new BarChartBuilder(doc, bar).build(data);
		assertEquals(1, todos.size());
		assertSame(bars.get(1), todos.get(0).getSerNode());
		assertEquals(1, todos.get(0).getSerIndex());
		assertSame(data, todos.get(0).getChartData());

		List<Node> scatters = scatter.elements(ChartDocument.ser);
		data = data("Revenue", "0");
		todos = new ScatterChartBuilder(doc, scatter).build(data);
		assertEquals(1, todos.size());
		assertSame(scatters.get(1), todos.get(0).getSerNode());
		assertEquals(1, todos.get(0).getSerIndex());
		assertSame(data, todos.get(0).getChartData());
	}
}
