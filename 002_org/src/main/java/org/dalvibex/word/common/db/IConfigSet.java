/*
 * Row for a configuration set keyed by report type, industry, version date, version and
 * department, plus a default-set setting.
 */
package org.dalvibex.word.common.db;

public interface IConfigSet extends IRow {

	String getConfigSetId();

	String getReportType();

	String getIndustryCode();

	String getVersionDate();

	String getConfigSetDesc();

	String getUseDefaultSet();

	String getVersion();

	String getDeptCode();

}
