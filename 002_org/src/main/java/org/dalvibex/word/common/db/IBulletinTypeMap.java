/*
 * Row linking a bulletin type id to a report type's code, id and name.
 */
package org.dalvibex.word.common.db;

/**
 * 公告报表类型映射
 *
 */
public interface IBulletinTypeMap extends IRow {
	String getTypeId();

	String getReportType();

	String getReportTypeId();

	String getReportTypeName();

}
