/*
 * Row for a rule set keyed by report type, industry, version date and department, with a
 * default-set setting.
 */
package org.dalvibex.word.common.db;

public interface IRuleSet extends IRow {

	String getRuleSetId();

	String getReportType();

	String getIndustryCode();

	String getVersionDate();

	String getRuleSetDesc();

	String getUseDefaultSet();

	String getDeptCode();

}
