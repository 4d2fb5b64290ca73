/*
 * Holds one configuration-set row of eight text columns, including report type, version, version
 * date, industry code and dept code. appendFieldValue fills the columns by key, and writeTo writes
 * them back as one ROW element under the same keys appendFieldValue reads.
 */
package org.dalvibex.word.common.db.impl;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dalvibex.word.common.db.IConfigSet;

public class DefaultConfigSet implements IConfigSet {
	/**
	 * Kept as raw column text; nothing here turns it into a boolean.
	 */
	private String useDefaultSet;
	private String reportType;
	private String configSetId;
	private String configSetDesc;
	/**
	 * A plain string with no date parsing or validation.
	 */
	private String versionDate;
	private String industryCode;
	private String version;
	/**
	 * Filled from the DEPT_CODE column, the same key DefaultBulletinType uses for its dept code.
	 */
	private String deptCode;

	/**
	 * Holds the VERSION column, separate from the VERSION_DATE column kept in versionDate.
	 */
	@Override
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * For each known key, the first call sets the value and later calls append, so "1." then "0"
	 * yields "1.0"; keys not listed, and a null fieldKey, fall through and change nothing.
	 */
	@Override
	public void appendFieldValue(String fieldKey, String text) {
		if ("USE_DEFAULT_SET".equals(fieldKey)) {
			if (this.useDefaultSet == null) {
				this.useDefaultSet = text;
			} else {
				this.useDefaultSet += text;
			}

		} else if ("REPORT_TYPE".equals(fieldKey)) {
			if (this.reportType == null) {
				this.reportType = text;
			} else {
				this.reportType += text;
			}

		} else if ("CONFIG_SET_ID".equals(fieldKey)) {
			if (this.configSetId == null) {
				this.configSetId = text;
			} else {
				this.configSetId += text;
			}

		} else if ("CONFIG_SET_DESC".equals(fieldKey)) {
			if (this.configSetDesc == null) {
				this.configSetDesc = text;
			} else {
				this.configSetDesc += text;
			}

		} else if ("VERSION_DATE".equals(fieldKey)) {
			if (this.versionDate == null) {
				this.versionDate = text;
			} else {
				this.versionDate += text;
			}

		} else if ("INDUSTRY_CODE".equals(fieldKey)) {
			if (this.industryCode == null) {
				this.industryCode = text;
			} else {
				this.industryCode += text;
			}
		} else if ("VERSION".equals(fieldKey)) {
			if (this.version == null) {
				this.version = text;
			} else {
				this.version += text;
			}
		} else if ("DEPT_CODE".equals(fieldKey)) {
			if (this.deptCode == null)
				this.deptCode = text;
			else
				this.deptCode += text;
		}
	}

	@Override
	public void writeTo(XMLStreamWriter writer) throws XMLStreamException {
		// USE_DEFAULT_SET comes first and DEPT_CODE last, each under the key appendFieldValue
		// accepts.
		writer.writeStartElement("ROW");
		TableLoader.writeElement(writer, "USE_DEFAULT_SET", this.useDefaultSet);
		TableLoader.writeElement(writer, "REPORT_TYPE", this.reportType);
		TableLoader.writeElement(writer, "CONFIG_SET_ID", this.configSetId);
		TableLoader.writeElement(writer, "CONFIG_SET_DESC", this.configSetDesc);
		TableLoader.writeElement(writer, "VERSION_DATE", this.versionDate);
		TableLoader.writeElement(writer, "INDUSTRY_CODE", this.industryCode);
		TableLoader.writeElement(writer, "VERSION", this.version);
		TableLoader.writeElement(writer, "DEPT_CODE", this.deptCode);
		writer.writeEndElement();
	}

	/**
	 * 采用预定义配置
	 * 
	 */
	@Override
	public String getUseDefaultSet() {
		return this.useDefaultSet;
	}

	/**
	 * Setters replace the stored value outright, while appendFieldValue extends it.
	 */
	public void setUseDefaultSet(String value) {
		this.useDefaultSet = value;
	}

	/**
	 * 版本日期
	 * 
	 */
	@Override
	public String getVersionDate() {
		return this.versionDate;
	}

	public void setVersionDate(String value) {
		this.versionDate = value;
	}

	/**
	 * 行业分类
	 * 
	 */
	@Override
	public String getIndustryCode() {
		return this.industryCode;
	}

	public void setIndustryCode(String value) {
		this.industryCode = value;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	/**
	 * 报告类型
	 * 
	 */
	@Override
	public String getReportType() {
		return this.reportType;
	}

	/**
	 * 说明
	 * 
	 */
	@Override
	public String getConfigSetDesc() {
		return this.configSetDesc;
	}

	public void setConfigSetDesc(String value) {
		this.configSetDesc = value;
	}

	/**
	 * 配置集编码
	 * 
	 */
	@Override
	public String getConfigSetId() {
		return this.configSetId;
	}

	public void setConfigSetId(String value) {
		this.configSetId = value;
	}

	/**
	 * 法人编码
	 * 
	 */
	@Override
	public String getDeptCode() {
		return this.deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}
}
