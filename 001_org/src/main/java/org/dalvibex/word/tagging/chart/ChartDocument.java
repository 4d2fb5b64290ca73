/*
 * A Word document subclass for chart parts. It defines the DrawingML chart, DrawingML main and
 * relationship namespace URIs, plus QName constants for the chart elements it works with. It
 * overrides createElement so that chart-namespace elements get specialised classes chosen by local
 * name, while all others become WdElement. Both the namespace and the local-name tests use ==, so
 * they match only when the caller passes the same String instances as these literals. An equal but
 * distinct string falls through to WdElement.
 */
package org.dalvibex.word.tagging.chart;

import org.dalvibex.word.tagging.WdElement;
import org.dalvibex.word.tagging.WordDocument;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;

public class ChartDocument extends WordDocument {

	private static final long serialVersionUID = 1L;

	/** DrawingML - Charts namespace URI */
	public final static String c_NSURI = "http://schemas.openxmlformats.org/drawingml/2006/chart";

	/** DrawingML - main namespace URI */
	public final static String a_NSURI = "http://schemas.openxmlformats.org/drawingml/2006/main";

	/**
	 * 文档关系命名空间
	 */
	public final static String r_NSURI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	/** c:chartSpace */
	public final static QName chartSpace = IQName.get(c_NSURI, "chartSpace");

	/** DrawingML - Charts, chart name */
	public final static QName chart = IQName.get(c_NSURI, "chart");

	/** c:plotArea */
	public final static QName plotArea = IQName.get(ChartDocument.c_NSURI, "plotArea");

	/** c:lineChart name */
	public final static QName lineChart = IQName.get(ChartDocument.c_NSURI, "lineChart");

	/**
	 * c:barChart, the bar chart group inside the plot area.
	 */
	public final static QName barChart = IQName.get(c_NSURI, "barChart");

	/** c:ser, a serial */
	public final static QName ser = IQName.get(ChartDocument.c_NSURI, "ser");

	/** c:idx, serial index */
	public final static QName idx = IQName.get(ChartDocument.c_NSURI, "idx");

	/** c:order, serial order */
	public final static QName order = IQName.get(ChartDocument.c_NSURI, "order");

	/** c:ser/c:tx, the header of the serial */
	public final static QName tx = IQName.get(ChartDocument.c_NSURI, "tx");

	/** c:cat, the category values of the serial */
	public final static QName cat = IQName.get(ChartDocument.c_NSURI, "cat");

	/** c:val, the values of the serial */
	public final static QName val = IQName.get(ChartDocument.c_NSURI, "val");

	/**
	 * c:strRef, c:numRef and c:f: string and number references and the formula text they hold.
	 */
	public final static QName strRef = IQName.get(ChartDocument.c_NSURI, "strRef");

	public final static QName numRef = IQName.get(ChartDocument.c_NSURI, "numRef");

	public final static QName f = IQName.get(ChartDocument.c_NSURI, "f");

	/**
	 * c:strCache, c:numCache, c:ptCount, c:pt and c:v: the cached point list, its count, each
	 * point and its value.
	 */
	public final static QName strCache = IQName.get(ChartDocument.c_NSURI, "strCache");

	public final static QName numCache = IQName.get(ChartDocument.c_NSURI, "numCache");

	public final static QName ptCount = IQName.get(ChartDocument.c_NSURI, "ptCount");

	public final static QName pt = IQName.get(ChartDocument.c_NSURI, "pt");

	public final static QName v = IQName.get(ChartDocument.c_NSURI, "v");

	public final static QName externalData = IQName.get(ChartDocument.c_NSURI, "externalData");

	public final static QName autoUpdate = IQName.get(ChartDocument.c_NSURI, "autoUpdate");

	public final static QName majorGridlines = IQName.get(ChartDocument.c_NSURI, "majorGridlines");

	/**
	 * solidFill, noFill, ln, bodyPr, p and pPr use the DrawingML main namespace (a_NSURI), while
	 * spPr and txPr beside them are chart-namespace elements.
	 */
	public final static QName solidFill = IQName.get(ChartDocument.a_NSURI, "solidFill");

	public final static QName noFill = IQName.get(ChartDocument.a_NSURI, "noFill");

	public final static QName spPr = IQName.get(ChartDocument.c_NSURI, "spPr");

	public final static QName ln = IQName.get(ChartDocument.a_NSURI, "ln");

	public final static QName txPr = IQName.get(ChartDocument.c_NSURI, "txPr");

	public final static QName bodyPr = IQName.get(a_NSURI, "bodyPr");

	public final static QName p = IQName.get(a_NSURI, "p");

	public final static QName pPr = IQName.get(a_NSURI, "pPr");

	public final static QName valAx = IQName.get(ChartDocument.c_NSURI, "valAx");

	/**
	 * c:xVal and c:yVal, the x and y value sets of a scatter series.
	 */
	public final static QName xVal = IQName.get(ChartDocument.c_NSURI, "xVal");

	public final static QName yVal = IQName.get(ChartDocument.c_NSURI, "yVal");

	public final static QName scaling = IQName.get(ChartDocument.c_NSURI, "scaling");

	public final static QName numFmt = IQName.get(ChartDocument.c_NSURI, "numFmt");

	public final static QName formatCode = IQName.get(ChartDocument.c_NSURI, "formatCode");

	public final static QName majorUnit = IQName.get(ChartDocument.c_NSURI, "majorUnit");

	public final static QName max = IQName.get(ChartDocument.c_NSURI, "max");

	public final static QName min = IQName.get(ChartDocument.c_NSURI, "min");

	// --------------------------------------------------------------------

	/**
	 * Element creator method; chart namespace elements get their chart
	 * specific classes, all others a {@link WdElement}.
	 */
	@Override
	public XdmElement createElement(String prefix, String local, String nsURI) {
		// Reference comparison: a namespace string equal to c_NSURI but not the same object skips
		// this whole block.
		if (nsURI == c_NSURI) {
			if (local == "lineChart") {
				return new CtLineChart(prefix, local, nsURI, this);
			}
			if (local == "barChart") {
				return new CtBarChart(prefix, local, nsURI, this);
			}
			// Both pieChart and pie3DChart map to CtPieChart.
			if (local == "pieChart") {
				return new CtPieChart(prefix, local, nsURI, this);
			}
			if (local == "pie3DChart") {
				return new CtPieChart(prefix, local, nsURI, this);
			}
			if (local == "ser") {
				return new CtSer(prefix, local, nsURI, this);
			}
			if (local == "tx") {
				return new CtTx(prefix, local, nsURI, this);
			}
			if (local == "cat") {
				return new CtCat(prefix, local, nsURI, this);
			}
			if (local == "val") {
				return new CtVal(prefix, local, nsURI, this);
			}
			// strRef, numRef, numCache and pt all become CtPoint, whereas strCache gets its own
			// CtStrCache.
			if (local == "strRef") {
				return new CtPoint(prefix, local, nsURI, this);
			}
			if (local == "numRef") {
				return new CtPoint(prefix, local, nsURI, this);
			}
			if (local == "strCache") {
				return new CtStrCache(prefix, local, nsURI, this);
			}
			if (local == "numCache") {
				return new CtPoint(prefix, local, nsURI, this);
			}
			if (local == "pt") {
				return new CtPoint(prefix, local, nsURI, this);
			}
			if (local == "scatterChart") {
				return new CtScatterChart(prefix, local, nsURI, this);
			}
		}

		// Every other element, in the chart namespace or not (for example c:chartSpace, c:plotArea
		// or c:idx), becomes a plain WdElement.
		return new WdElement(prefix, local, nsURI, this);
	}
}
