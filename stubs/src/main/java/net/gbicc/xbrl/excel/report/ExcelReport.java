/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.excel.report;

/**
 * A report read from an Excel workbook.
 */
public class ExcelReport {
	private final ExcelTemplate template;

	public ExcelReport(ExcelTemplate template) {
		this.template = template;
	}

	public ExcelTemplate getTemplate() {
		return template;
	}
}
