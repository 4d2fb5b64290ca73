/*
 * Element class for c:barChart, which ChartDocument.createElement builds, adding nothing to the
 * WdChartBase behaviour it inherits.
 */
package org.dalvibex.word.tagging.chart;

import system.qizx.xdm.XdmDocument;

public class CtBarChart extends WdChartBase {

	private static final long serialVersionUID = 1L;

	public CtBarChart(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

}
