/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.excel;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of a report converted from Excel: entity, scheme, period, report type and
 * parameters.
 */
public class ReportSetting {
	private final Map<String, Object> parameters = new HashMap<String, Object>();
	private String defaultIdentifier;
	private String defaultScheme;
	private boolean clientApiCall;
	private boolean strictAsSource;
	private String reportStartDate;
	private String reportEndDate;
	private String reportType;

	/**
	 * Adds the entries of the map to the report parameters, replacing those of the same name.
	 */
	@SuppressWarnings("unchecked")
	public void addParameters(Map map) {
		if (map != null)
			parameters.putAll(map);
	}

	public void setDefaultIdentifier(String value) {
		this.defaultIdentifier = value;
	}

	public void setDefaultScheme(String value) {
		this.defaultScheme = value;
	}

	public void setClientApiCall(boolean value) {
		this.clientApiCall = value;
	}

	public void setStrictAsSource(boolean value) {
		this.strictAsSource = value;
	}

	public void setReportStartDate(String value) {
		this.reportStartDate = value;
	}

	public String getReportEndDate() {
		return reportEndDate;
	}

	public void setReportEndDate(String value) {
		this.reportEndDate = value;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String value) {
		this.reportType = value;
	}
}
