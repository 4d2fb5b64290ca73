/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.trans.action;

import net.gbicc.xbrl.core.XbrlInstance;

/**
 * The report an XBRL-to-XBRL transformation made: the target instance and what was recognized
 * of the source (entity identifier, report type and period).
 */
public class TransReport {
	private final XbrlInstance targetInstance;
	private final String sourceIdentifier;
	private final String reportType;
	private final String reportStartDate;
	private final String reportEndDate;

	public TransReport(XbrlInstance targetInstance, String sourceIdentifier, String reportType, String reportStartDate,
			String reportEndDate) {
		this.targetInstance = targetInstance;
		this.sourceIdentifier = sourceIdentifier;
		this.reportType = reportType;
		this.reportStartDate = reportStartDate;
		this.reportEndDate = reportEndDate;
	}

	public XbrlInstance getTargetInstance() {
		return targetInstance;
	}

	public String getSourceIdentifier() {
		return sourceIdentifier;
	}

	public String getReportType() {
		return reportType;
	}

	public String getReportStartDate() {
		return reportStartDate;
	}

	public String getReportEndDate() {
		return reportEndDate;
	}
}
