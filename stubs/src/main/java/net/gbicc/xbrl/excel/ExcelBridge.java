/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.excel;

import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlMessage;
import net.gbicc.xbrl.excel.report.ExcelReport;
import net.gbicc.xbrl.excel.report.ExcelTemplate;

import org.xml.sax.InputSource;

/**
 * Converts an Excel workbook to XBRL with a report template and validates it. This stand-in has
 * no Excel-to-XBRL mapping: it produces no XBRL and reports one fatal message saying so, which
 * the callers handle like any failed validation.
 */
public class ExcelBridge {
	private ReportSetting reportSetting;
	private boolean defaultRelocate;

	/**
	 * The report setting; typed by the caller's variable.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getReportSetting() {
		return (T) reportSetting;
	}

	public void setReportSetting(ReportSetting value) {
		this.reportSetting = value;
	}

	/**
	 * Whether cells out of place are moved to where the template expects them.
	 */
	public void setDefaultRelocate(boolean value) {
		this.defaultRelocate = value;
	}

	public ExcelProcessContext fromExcel(InputSource input, ExcelProcessContext context) throws Exception {
		ExcelReport report = new ExcelReport(new ExcelTemplate(null));
		context.getValidateResult().setReport(report);
		context.setExcelReport(report);
		context.getValidateResult().addError(new XbrlMessage("Excel",
				"Excel 转换 XBRL 不可用（" + input.getSystemId() + "）", MsgLevel.Fatal, null));
		return context;
	}
}
