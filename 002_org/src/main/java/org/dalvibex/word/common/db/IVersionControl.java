/*
 * Version-control row giving, per report type, industry, version date and department, the minimum
 * app and template versions.
 */
package org.dalvibex.word.common.db;

/**
 * 版本控制
 *
 */
public interface IVersionControl extends IRow {

	String getVersionId();

	String getReportType();

	String getIndustryCode();

	String getVersionDate();

	String getMinAppVersion();

	String getMinTemplateVersion();

	String getUseDefaultSet();

	String getDeptCode();
}
