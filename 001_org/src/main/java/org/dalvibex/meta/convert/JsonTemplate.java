/*
 * Jackson binding for the root object of a report template description. It holds the entry point,
 * report type, name and class, regulator and end date as strings, plus the list of periods bound
 * as JsonPeriod objects. Any key that is absent from the JSON leaves its field null, so getPeriods
 * can return null rather than an empty list.
 */
package org.dalvibex.meta.convert;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class JsonTemplate {
    /**
     * The JSON key contains a hyphen, which is not allowed in a Java field name, so the annotation
     * maps it onto dtsEntry.
     */
    @JsonProperty("dts-entry")
    private String dtsEntry;
    @JsonProperty("reportType")
    private String reportType;
    @JsonProperty("reportName")
    private String reportName;
    @JsonProperty("reportClass")
    private String reportClass;
    @JsonProperty("regulator")
    private String regulator;
    @JsonProperty("reportEndDate")
    private String reportEndDate;
    /**
     * Each element of the JSON array is bound to a JsonPeriod. The list keeps the array's order.
     */
    @JsonProperty("periods")
    private List<JsonPeriod> periods;


    public String getDtsEntry() {
        return dtsEntry;
    }

    public void setDtsEntry(String dtsEntry) {
        this.dtsEntry = dtsEntry;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getReportClass() {
        return reportClass;
    }

    public void setReportClass(String reportClass) {
        this.reportClass = reportClass;
    }

    public String getRegulator() {
        return regulator;
    }

    public void setRegulator(String regulator) {
        this.regulator = regulator;
    }

    public String getReportEndDate() {
        return reportEndDate;
    }

    public void setReportEndDate(String reportEndDate) {
        this.reportEndDate = reportEndDate;
    }

    public List<JsonPeriod> getPeriods() {
        return periods;
    }

    public void setPeriods(List<JsonPeriod> periods) {
        this.periods = periods;
    }
}
