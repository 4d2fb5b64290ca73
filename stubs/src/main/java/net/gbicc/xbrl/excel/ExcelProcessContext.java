/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.excel;

import java.util.LinkedHashMap;
import java.util.Map;

import net.gbicc.xbrl.excel.report.ExcelReport;
import net.gbicc.xbrl.excel.report.KeyContent;
import net.gbicc.xbrl.excel.report.ValidateResult;
import net.gbicc.xbrl.io.XbrlStorage;

import system.qizx.api.ItemSequence;
import system.qizx.api.QName;

/**
 * The state of converting and validating one Excel report: what the caller sets up (template
 * path, database reader, request, server context, options, formula parameters) and what the
 * conversion leaves (validation result, report, XBRL storage, key content). The database
 * reader, request and server context are the caller's own objects and are only held here.
 */
public class ExcelProcessContext {
	private final ValidateResult validateResult = new ValidateResult();
	private final Map<QName, ItemSequence> formulaParams = new LinkedHashMap<QName, ItemSequence>();
	private String templateRelativePath;
	private Object dbReader;
	private Object validateRequest;
	private Object serverContext;
	private boolean validateInstance;
	private boolean validateFormula;
	private String deptCode;
	private String sourceSystem;
	private ExcelReport excelReport;
	private XbrlStorage storage;
	private KeyContent keyContent;

	public ValidateResult getValidateResult() {
		return validateResult;
	}

	public void addFormulaParam(QName name, ItemSequence value) {
		formulaParams.put(name, value);
	}

	public void setTemplateRelativePath(String value) {
		this.templateRelativePath = value;
	}

	public void setDbReader(Object value) {
		this.dbReader = value;
	}

	public void setValidateRequest(Object value) {
		this.validateRequest = value;
	}

	public void setServerContext(Object value) {
		this.serverContext = value;
	}

	public void setValidateInstance(boolean value) {
		this.validateInstance = value;
	}

	public void setValidateFormula(boolean value) {
		this.validateFormula = value;
	}

	public void setDeptCode(String value) {
		this.deptCode = value;
	}

	public void setSourceSystem(String value) {
		this.sourceSystem = value;
	}

	public ExcelReport getExcelReport() {
		return excelReport;
	}

	public void setExcelReport(ExcelReport value) {
		this.excelReport = value;
	}

	/**
	 * The XBRL the conversion produced, or null when there is none.
	 */
	public XbrlStorage getStorage() {
		return storage;
	}

	/**
	 * The key content of the report, or null when it has none.
	 */
	public KeyContent getKeyContent() {
		return keyContent;
	}
}
