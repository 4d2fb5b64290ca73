/*
 * Converts report period codes between the GB-prefixed form and the four-digit 010x form, and
 * builds Chinese titles and period end strings from them. transCNReportType and getReportTitle go
 * through transXbrlReportType first, so they accept either form. Any code not listed passes
 * through unchanged.
 */
package org.dalvibex.word.utils;

import org.apache.commons.lang3.StringUtils;

public class TransReportType {

	/**
	 * 转报告期间类型为报告系统所使用的报告期间类型
	 * @param reportType
	 * @return
	 */
	public static String transCbmReportType(String reportType) {
		// Returns the input unchanged, null included, when it matches none of the four GB codes.
		if ("GB0101".equals(reportType)) {
			reportType = "0101"; //年报
		} else if ("GB0501".equals(reportType)) {
			reportType = "0102"; //一季度
		} else if ("GB0301".equals(reportType)) {
			reportType = "0103"; //半年
		} else if ("GB0701".equals(reportType)) {
			reportType = "0104"; //三季度
		}
		return reportType;
	}

	/**
	 * Exact inverse of transCbmReportType for the four known codes.
	 */
	public static String transXbrlReportType(String reportType) {
		if ("0101".equals(reportType)) {
			reportType = "GB0101"; //年报			
		} else if ("0102".equals(reportType)) {
			reportType = "GB0501"; //一季度
		} else if ("0103".equals(reportType)) {
			reportType = "GB0301"; //半年
		} else if ("0104".equals(reportType)) {
			reportType = "GB0701"; //三季度
		}
		return reportType;
	}
	
	/**
	 * 将reportType转化为中国表达方式
	 * @param reportType
	 * @return
	 */
	public static String transCNReportType(String reportType) {
		// Normalising first lets "0103" and "GB0301" both become "半年报".
		reportType = transXbrlReportType(reportType);
		if ("GB0101".equals(reportType)) {
			reportType = "年报"; //年报
		} else if ("GB0301".equals(reportType)) {
			reportType = "半年报"; //半年报
		} else if ("GB0501".equals(reportType)) {
			reportType = "一季报"; //一季报
		} else if ("GB0701".equals(reportType)) {
			reportType = "三季报"; //三季报
		}
		return reportType;
	}
	
	/**
	 * 将年份和报告期间转换为标题
	 * @param reportEndDate
	 * @param reportType
	 * @return
	 */
	public static String getReportTitle(String reportEndDate, String reportType) {
		// Joins the year prefix, 年 and the Chinese period name; an unknown type is inserted as its
		// raw code.
		return getReportYear(reportEndDate) + "年" + transCNReportType(reportType);
	}
	/**
	 * 从期间结束日获取年
	 * @param reportEndDate
	 * @return
	 */
	public static String getReportYear(String reportEndDate) {
		// Takes the first four characters after trimming, so shorter non-empty text throws
		// StringIndexOutOfBoundsException; null or empty input is returned as is.
		if (StringUtils.isNotEmpty(reportEndDate)) {
			reportEndDate = reportEndDate.trim().substring(0, 4);
		}
		return reportEndDate;
	}
	
	/**
	 * 从年和期间类型获取time值
	 * @param reportYear
	 * @param reportType
	 * @return
	 */
	public static String getReportEndDate(String reportYear, String reportType) {
		if (StringUtils.isEmpty(reportYear)) {
			return "";
		}
		// Only GB codes are recognised here, so a 010x code or an unknown one gets the same
		// year-end suffix as the annual report.
		if ("GB0101".equals(reportType)) {
			return reportYear + "-12-31";
		} else if ("GB0301".equals(reportType)) {
			return reportYear + "-06-30";
		} else if ("GB0501".equals(reportType)) {
			return reportYear + "-03-31";
		} else if ("GB0701".equals(reportType)) {
			return reportYear + "-09-30";
		}
		return reportYear + "-12-31";
	}
}
