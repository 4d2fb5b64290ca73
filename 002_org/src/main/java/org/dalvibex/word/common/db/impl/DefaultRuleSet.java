/*
 * Holds one rule-set row: the use-default flag, report type, set id, description, version date,
 * industry code and department code. The row is filled piece by piece through appendFieldValue,
 * where the column name picks the field and repeated calls for one column concatenate. writeTo
 * writes the same seven columns back as a ROW element, in a fixed order, through TableLoader. The
 * setters replace a value outright, while appendFieldValue extends it, so a value filled one way
 * can be overwritten the other way.
 */
package org.dalvibex.word.common.db.impl;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dalvibex.word.common.db.IRuleSet;

/**
 * 默认的规则集实现类。
 */
public class DefaultRuleSet implements IRuleSet {

	/**
	 * 检查集的适用性：1：通用，0：非通用。
	 */
	private String useDefaultSet;

	/**
	 * 规则集适用的报表类型。
	 */
	private String reportType;

	/**
	 * 规则集代码。
	 */
	private String ruleSetId;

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
		// Names that match no column are dropped. The first value for a column is stored and later
		// values are appended, so "RS" followed by "01" gives "RS01".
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
		} else if ("RULE_SET_ID".equals(f)) {
			if (ruleSetId == null)
				ruleSetId = v;
			else
				ruleSetId += v;
		} else if ("RULE_SET_DESC".equals(f)) {
			if (ruleSetDesc == null)
				ruleSetDesc = v;
			else
				ruleSetDesc += v;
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
		// Each of the seven columns is passed to TableLoader.writeElement, even when its field was
		// never set.
		writer.writeStartElement("ROW");
		TableLoader.writeElement(writer, "USE_DEFAULT_SET", useDefaultSet);
		TableLoader.writeElement(writer, "REPORT_TYPE", reportType);
		TableLoader.writeElement(writer, "RULE_SET_ID", ruleSetId);
		TableLoader.writeElement(writer, "RULE_SET_DESC", ruleSetDesc);
		TableLoader.writeElement(writer, "VERSION_DATE", versionDate);
		TableLoader.writeElement(writer, "INDUSTRY_CODE", industryCode);
		TableLoader.writeElement(writer, "DEPT_CODE", deptCode);
		writer.writeEndElement();
	}

	/**
	 * Returned as raw text; the 1 and 0 meaning in the field comment is not checked or parsed
	 * here.
	 */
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
	 * 描述。
	 */
	private String ruleSetDesc;

	@Override
	public String getRuleSetDesc() {
		return ruleSetDesc;
	}

	public void setRuleSetDesc(String ruleSetDesc) {
		this.ruleSetDesc = ruleSetDesc;
	}

	@Override
	public String getRuleSetId() {
		return ruleSetId;
	}

	public void setRuleSetId(String ruleSetId) {
		this.ruleSetId = ruleSetId;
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
