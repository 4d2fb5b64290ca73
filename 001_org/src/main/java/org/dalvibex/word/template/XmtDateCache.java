/*
 * Keeps a company name, a report date range and a map of named period dates as strings. The report
 * start date can be derived from the end date when it is not set.
 */
package org.dalvibex.word.template;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class XmtDateCache {

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	private String company;
	private Map<String, String> dates = new HashMap<String, String>();

	public String getDate(XmtPeriodDate name) {
		// Both getDate overloads read the same map; the XmtPeriodDate form keys by its name field,
		// so a date stored through either form can be read through the other.
		return name != null ? dates.get(name.name) : null;
	}

	public String getDate(String name) {
		return name != null ? dates.get(name) : null;
	}

	/**
	 * Returns the previous value; a null value removes the entry instead of storing null.
	 */
	public String setDate(XmtPeriodDate name, String value) {
		if (name == null) {
			return null;
		}
		if (value == null) {
			return dates.remove(name.name);
		}		
		return dates.put(name.name, value);
	}

	/**
	 * A null or empty name or value is ignored, so this overload never removes an entry.
	 */
	public void setDate(String name, String value) {
		if (!StringUtils.isEmpty(name) && !StringUtils.isEmpty(value)) {
			this.dates.put(name, value);
		}
	}

	public String getReportEndDate() {
		return reportEndDate;
	}

	public void setReportEndDate(String reportEndDate) {
		this.reportEndDate = reportEndDate;
	}

	public String getReportStartDate() {
		// Derives the start lazily as the first four characters of the end date plus "-01-01", so
		// an end date starting with a four-digit year gives January 1st of that year. The result
		// is stored, so a later setReportEndDate leaves an already derived start unchanged.
		if (StringUtils.isEmpty(this.reportStartDate) && !StringUtils.isEmpty(this.reportEndDate) && this.reportEndDate.length() >= 4) {
			this.reportStartDate = this.reportEndDate.substring(0, 4) + "-01-01";

		}
		return reportStartDate;
	}

	public void setReportStartDate(String reportStartDate) {
		this.reportStartDate = reportStartDate;
	}

	private String reportEndDate;

	private String reportStartDate;
}
