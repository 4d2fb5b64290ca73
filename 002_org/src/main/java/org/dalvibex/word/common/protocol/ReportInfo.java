/*
 * Read-only access to a report's type, XBRL instance and end date.
 */
package org.dalvibex.word.common.protocol;

import net.gbicc.xbrl.core.XbrlInstance;

public interface ReportInfo {
	
	String getReportType();
	
	XbrlInstance getXbrlInstance();
	
	String getReportEndDate();
}
