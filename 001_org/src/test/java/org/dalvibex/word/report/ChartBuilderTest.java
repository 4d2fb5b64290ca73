/*
 * Drives ChartBuilder with one data set, "fund", of three rows, each with a year and two values.
 * Chart infos share a fixed layout and differ in type and size. The tests check that the PNG has
 * the size of the last chart drawn, that a group chart with both series on the primary axis draws,
 * and that initialize returns null when no chart can be drawn.
 */
package org.dalvibex.word.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.beanutils.LazyDynaBean;
import org.dalvibex.word.tagging.chart.HashedSeriesData;
import org.dalvibex.word.template.mapping.ChartType;
import org.dalvibex.word.template.mapping.ReportChartInfo;
import org.junit.jupiter.api.Test;

/**
 * Charts of a report data set, as the report builder asks for a chart control's picture.
 */
class ChartBuilderTest {

	/**
	 * Rows for 2012 to 2014, each a LazyDynaBean with year, nav and bench properties. They sit
	 * under the key "fund", which the data set code starts with.
	 */
	private static Map<String, HashedSeriesData> dataSet() {
		HashedSeriesData rows = new HashedSeriesData();
		String[][] values = { { "2012", "1.5", "3" }, { "2013", "2.5", "1" }, { "2014", "4", "2" } };
		for (String[] v : values) {
			LazyDynaBean row = new LazyDynaBean();
			row.set("year", v[0]);
			row.set("nav", v[1]);
			row.set("bench", v[2]);
			rows.add(row);
		}
		Map<String, HashedSeriesData> map = new HashMap<String, HashedSeriesData>();
		map.put("fund", rows);
		return map;
	}

	private static ReportChartInfo chart(ChartType type, String size) {
		ReportChartInfo info = new ReportChartInfo();
		info.setType(type);
		// The data set name comes first, then row property names, dot-separated.
		info.setDataSetCode("fund.year.nav.bench");
		info.setSize(size);
		info.setName("Net value");
		info.setBackGround("FFFFFF");
		// Colors, chart size, start point and pie position are all "|"-separated values.
		info.setColors("FF0000|0000FF");
		info.setChartSize("300|200");
		info.setStartPoint("50|40");
		info.setPieDiameter("100");
		info.setPiePosition("100|50");
		return info;
	}

	@Test
	void chartsGiveAnImageOfTheLastChartsSize() throws Exception {
		// Sizes are 400x300, 1x1 and 220x120. The expected image is 220x120, so neither the first
		// chart nor the None chart decides the size.
		ReportChartInfo[] charts = { chart(ChartType.Line, "400|300"), chart(ChartType.None, "1|1"), chart(ChartType.Pie, "220|120") };
		byte[] png = new ChartBuilder(dataSet(), charts).initialize();
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(220, image.getWidth());
		assertEquals(120, image.getHeight());
	}

	@Test
	void groupChartWithEverySeriesOnThePrimaryAxis() throws Exception {
		ReportChartInfo group = chart(ChartType.Group, "400|300");
		// One group type and one axis per series, "|"-separated, and both series are on the
		// primary axis.
		group.setGroupType("柱|折");
		group.setSecondY("主|主");
		byte[] png = new ChartBuilder(dataSet(), new ReportChartInfo[] { group }).initialize();
		assertEquals(400, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
	}

	@Test
	void noImageWithoutAChartToDraw() {
		ReportChartInfo noPlotArea = chart(ChartType.Line, "400|300");
		noPlotArea.setStartPoint(null);
		ReportChartInfo unknownDataSet = chart(ChartType.Pillar, "400|300");
		unknownDataSet.setDataSetCode("other.year.nav");
		// A null start point, a data set code naming no entry and a None chart: none of the three
		// draws, so no bytes are returned.
		assertNull(new ChartBuilder(dataSet(), new ReportChartInfo[] { noPlotArea, unknownDataSet, chart(ChartType.None, "400|300") }).initialize());
	}
}
