/*
 * Builds the XML tree of a spreadsheet table part, with QNames for its spreadsheetml elements.
 * createElement gives tableColumns its own element class and makes every other element a
 * WdElement.
 */
package org.dalvibex.word.tagging.chart;

import org.dalvibex.word.tagging.WdElement;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class ExcelDocument extends XdmDocument {
	private static final long serialVersionUID = 1L;
	public static final String xmlnx = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
	public static final QName tableColumns = IQName.get(xmlnx, "tableColumns");
	public static final QName tableColumn = IQName.get(xmlnx, "tableColumn");
	public static final QName tableStyleInfo = IQName.get(xmlnx, "tableStyleInfo");

	@Override
	public XdmElement createElement(String prefix, String ln, String namespace) {
		// Uses == on the strings, so the match holds only when the same String instances are
		// passed, as with interned literals.
		if (namespace == xmlnx && ln == "tableColumns") {
			return new ExcelTableColumns(prefix, ln, namespace, this);
		}

		return new WdElement(prefix, ln, namespace, this);
	}
}
