/*
 * XdmElement subclass that only forwards its constructor; SingleChartBuilder reads, rewrites and
 * removes its ser children.
 */
package org.dalvibex.word.tagging.chart;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class WdChartBase extends XdmElement {
	private static final long serialVersionUID = 1L;

	public WdChartBase(String prefix, String localName, String uri, XdmDocument doc) {
		super(prefix, localName, uri, doc);
	}
}
