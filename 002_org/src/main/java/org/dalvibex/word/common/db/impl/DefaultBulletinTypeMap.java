/*
 * Holds one row linking a bulletin type to a report type, with all four columns kept as text.
 * appendFieldValue fills it and writeTo writes it, both using the same keys.
 */
package org.dalvibex.word.common.db.impl;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dalvibex.word.common.db.IBulletinTypeMap;

public class DefaultBulletinTypeMap implements IBulletinTypeMap {
	/**
	 * Read and written under the same TYPE_ID key that DefaultBulletinType uses.
	 */
	private String typeId;
	private String reportTypeId;
	private String reportType;
	private String reportTypeName;

	/**
	 * Each call for a known key appends to what is already there, so a value split across calls,
	 * such as "RE" then "PORT", is rebuilt as "REPORT"; unknown keys are ignored.
	 */
	@Override
	public void appendFieldValue(String fieldKey, String text) {
		if ("TYPE_ID".equals(fieldKey)) {
			if (this.typeId == null) {
				this.typeId = text;
			} else {
				this.typeId += text;
			}

		} else if ("REPORT_TYPE_ID".equals(fieldKey)) {
			if (this.reportTypeId == null) {
				this.reportTypeId = text;
			} else {
				this.reportTypeId += text;
			}

		} else if ("REPORT_TYPE".equals(fieldKey)) {
			if (this.reportType == null) {
				this.reportType = text;
			} else {
				this.reportType += text;
			}

		} else if ("REPORT_TYPE_NAME".equals(fieldKey)) {
			if (this.reportTypeName == null) {
				this.reportTypeName = text;
			} else {
				this.reportTypeName += text;
			}
		}
	}

	@Override
	public void writeTo(XMLStreamWriter writer) throws XMLStreamException {
		// Writes one ROW element whose four columns come in a fixed order matching the keys
		// appendFieldValue accepts.
		writer.writeStartElement("ROW");
		TableLoader.writeElement(writer, "TYPE_ID", this.typeId);
		TableLoader.writeElement(writer, "REPORT_TYPE_ID", this.reportTypeId);
		TableLoader.writeElement(writer, "REPORT_TYPE", this.reportType);
		TableLoader.writeElement(writer, "REPORT_TYPE_NAME", this.reportTypeName);
		writer.writeEndElement();
	}

	/**
	 * 公告类型标识
	 * 
	 */
	@Override
	public String getTypeId() {
		return this.typeId;
	}

	/**
	 * Setters replace the value outright, unlike appendFieldValue.
	 */
	public void setTypeId(String value) {
		this.typeId = value;
	}

	/**
	 * 报告类型
	 * 
	 */
	@Override
	public String getReportType() {
		return this.reportType;
	}

	public void setReportType(String value) {
		this.reportType = value;
	}

	/**
	 * 报告类型标识
	 * 
	 */
	@Override
	public String getReportTypeId() {
		return this.reportTypeId;
	}

	public void setReportTypeId(String value) {
		this.reportTypeId = value;
	}

	/**
	 * 报告类型名称
	 * 
	 */
	@Override
	public String getReportTypeName() {
		return this.reportTypeName;
	}

	public void setReportTypeName(String value) {
		this.reportTypeName = value;
	}
}
