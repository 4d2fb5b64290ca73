/*
 * Holds the metadata for one report document: the XBRL flag, company code, report type, report end
 * date, regulator, an error message and a free-form property map, all set through setters.
 * getProperty resolves a name in three steps. It checks the fixed fields first, ignoring case,
 * then the map by exact key, then the map by the upper-cased name. toString gives a compact
 * one-line summary.
 */
package org.dalvibex.word.tagging;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DocumentInfo {
    private boolean xbrlReport;
    private String companyCode;
    private String reportType;
    private Map<String, Object> properties;
    private String exception;
    private String reportEndDate;
    private String regulator;

    public String getReportEndDate() {
        return reportEndDate;
    }

    public void setReportEndDate(String reportEndDate) {
        this.reportEndDate = reportEndDate;
    }

    public String getException() {
        return exception;
    }

    @Override
    public String toString() {
        // Fields are joined by single spaces and null fields print as "null". For example, xbrl
        // true, code "A1", type "Q" and no end date give "T A1 Q null".
        return new StringBuilder()
                .append(isXbrlReport() ? "T" : "F").append(" ")
                .append(companyCode).append(" ")
                .append(reportType).append(" ")
                .append(reportEndDate)
                .toString();
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    /**
     * The five fixed names are matched ignoring case and take priority over map entries with the
     * same name. "IS_XBRL_REPORT" returns a boxed Boolean.
     */
    public Object getProperty(String name) {
        if (StringUtils.equalsIgnoreCase("COMPANY_CODE", name)) {
            return companyCode;
        } else if (StringUtils.equalsIgnoreCase("REPORT_TYPE", name)) {
            return reportType;
        } else if (StringUtils.equalsIgnoreCase("IS_XBRL_REPORT", name)) {
            return isXbrlReport();
        } else if (StringUtils.equalsIgnoreCase("REPORT_END_DATE", name)) {
            return reportEndDate;
        } else if (StringUtils.equalsIgnoreCase("regulator", name)) {
            return regulator;
        }
        // A null name matches none of the fixed names, so it returns null here before the map is
        // touched. A null map also returns null.
        if (name == null) return null;
        if (properties == null) return null;
        // This is an exact-key lookup. A key that maps to null falls through to the upper-case
        // scan below.
        Object obj = properties.get(name);
        if (obj != null) return obj;
        // The fallback only finds keys stored in upper case. For example, "abc" finds the key
        // "ABC" but not "Abc".
        name = name.toUpperCase();
        for (Map.Entry<String, Object> item : properties.entrySet()) {
            if (name.equals(item.getKey())) return item.getValue();
        }
        return null;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public boolean isXbrlReport() {
        return xbrlReport;
    }

    public void setXbrlReport(boolean xbrlReport) {
        this.xbrlReport = xbrlReport;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getRegulator() {
        return regulator;
    }

    public void setRegulator(String regulator) {
        this.regulator = regulator;
    }
}
