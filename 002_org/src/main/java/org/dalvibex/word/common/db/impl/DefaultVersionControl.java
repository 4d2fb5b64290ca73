/*
 * Holds one version-control row: the use-default flag, report type, version id, minimum
 * application and template versions, version date, and industry and department codes. A table
 * reader fills it through appendFieldValue, which maps each upper-case column name to a field and
 * concatenates repeated fragments. writeTo emits the same eight columns, in a fixed order, inside
 * a ROW element through TableLoader. The minimum-version and date values are kept as plain
 * strings, and nothing here compares them, so any ordering or compatibility check happens in the
 * code that reads the getters.
 */
package org.dalvibex.word.common.db.impl;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dalvibex.word.common.db.IVersionControl;

/**
 * Reading and writing cover the same eight column names, so a row written by writeTo can be fed
 * back through appendFieldValue column by column.
 */
public class DefaultVersionControl implements IVersionControl {

	/**
	 * 检查集的适用性：1：通用，0：非通用。
	 */
	private String useDefaultSet;

	/**
	 * 规则集适用的报表类型。
	 */
	private String reportType;

	/**
	 * 版本代码。
	 */
	private String versionId;

	/**
	 * 最小客户端版本。
	 */
	private String minAppVersion;

	/**
	 * 最小模板版本。
	 */
	private String minTemplateVersion;

	/**
	 * 版本日期。
	 */
	private String versionDate;

	/**
	 * 行业代码。
	 */
	private String industryCode;

	@Override
	public void appendFieldValue(final String f, final String v) {
		// Unknown column names are skipped. A column seen twice extends the value, so "1." then
		// "2" for MIN_APP_VERSION gives "1.2".
		if ("USE_DEFAULT_SET".equals(f)) {
			if (useDefaultSet == null)
				useDefaultSet = v;
			else
				useDefaultSet += v;
		} else if ("REPORT_TYPE".equals(f)) {
			if (reportType == null)
				reportType = v;
			else
				reportType += v;
		} else if ("VERSION_ID".equals(f)) {
			if (versionId == null)
				versionId = v;
			else
				versionId += v;
		} else if ("MIN_APP_VERSION".equals(f)) {
			if (minAppVersion == null)
				minAppVersion = v;
			else
				minAppVersion += v;
		} else if ("MIN_TEMPLATE_VERSION".equals(f)) {
			if (minTemplateVersion == null)
				minTemplateVersion = v;
			else
				minTemplateVersion += v;
		} else if ("VERSION_DATE".equals(f)) {
			if (versionDate == null)
				versionDate = v;
			else
				versionDate += v;
		} else if ("INDUSTRY_CODE".equals(f)) {
			if (industryCode == null)
				industryCode = v;
			else
				industryCode += v;
		} else if ("DEPT_CODE".equals(f)) {
			if (deptCode == null)
				deptCode = v;
			else
				deptCode += v;
		}
	}

	@Override
	public void writeTo(final XMLStreamWriter writer) throws XMLStreamException {
		// Every column is written, set or not, in the same order as the field declarations.
		writer.writeStartElement("ROW");
		TableLoader.writeElement(writer, "USE_DEFAULT_SET", useDefaultSet);
		TableLoader.writeElement(writer, "REPORT_TYPE", reportType);
		TableLoader.writeElement(writer, "VERSION_ID", versionId);
		TableLoader.writeElement(writer, "MIN_APP_VERSION", minAppVersion);
		TableLoader.writeElement(writer, "MIN_TEMPLATE_VERSION", minTemplateVersion);
		TableLoader.writeElement(writer, "VERSION_DATE", versionDate);
		TableLoader.writeElement(writer, "INDUSTRY_CODE", industryCode);
		TableLoader.writeElement(writer, "DEPT_CODE", deptCode);
		writer.writeEndElement();
	}

	@Override
	public String getUseDefaultSet() {
		return useDefaultSet;
	}

	public void setUseDefaultSet(String useDefaultSet) {
		this.useDefaultSet = useDefaultSet;
	}

	@Override
	public String getVersionDate() {
		return versionDate;
	}

	public void setVersionDate(String versionDate) {
		this.versionDate = versionDate;
	}

	@Override
	public String getIndustryCode() {
		return industryCode;
	}

	public void setIndustryCode(String industryCode) {
		this.industryCode = industryCode;
	}

	/**
	 * 设置报表种类。
	 */
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	@Override
	public String getReportType() {
		return reportType;
	}

	/**
	 * Returned exactly as loaded, with no trimming or parsing.
	 */
	@Override
	public String getVersionId() {
		return this.versionId;
	}

	@Override
	public String getMinAppVersion() {
		return this.minAppVersion;
	}

	@Override
	public String getMinTemplateVersion() {
		return this.minTemplateVersion;
	}

	/**
	 * Setters replace the whole value, unlike appendFieldValue, which concatenates.
	 */
	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public void setMinAppVersion(String minAppVersion) {
		this.minAppVersion = minAppVersion;
	}

	public void setMinTemplateVersion(String minTemplateVersion) {
		this.minTemplateVersion = minTemplateVersion;
	}

	private String deptCode;

	@Override
	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

}
