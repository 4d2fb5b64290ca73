/*
 * Holds one bulletin-type row, filled field by field through appendFieldValue and written back as
 * a ROW element by writeTo under the same column keys. The flags are stored as booleans but
 * carried as "1"/"0" text, so written values match what appendFieldValue reads.
 */
package org.dalvibex.word.common.db.impl;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dalvibex.word.common.db.IBulletinType;

public class DefaultBulletinType implements IBulletinType {
	private String	typeId;

	private String	typeCode;
	private String	typeName;
	private String	deptCode;
	/**
	 * Both flags stay false until a "1" is appended or a setter sets them.
	 */
	private boolean	requiredBondCode;
	private boolean	needCallBack;

	/**
	 * Repeated calls for the same text key concatenate, so "AB" then "C" gives "ABC"; keys not
	 * listed are ignored.
	 */
	@Override
	public void appendFieldValue(String fieldKey, String text) {
		if ("TYPE_ID".equals(fieldKey)) {
			if (this.typeId == null) {
				this.typeId = text;
			} else {
				this.typeId += text;
			}

		} else if ("TYPE_CODE".equals(fieldKey)) {
			if (this.typeCode == null) {
				this.typeCode = text;
			} else {
				this.typeCode += text;
			}

		} else if ("TYPE_NAME".equals(fieldKey)) {
			if (this.typeName == null) {
				this.typeName = text;
			} else {
				this.typeName += text;
			}
		} else if ("IS_REQUIRED_BOND_CODE".equals(fieldKey)) {
			// Flag keys are not concatenated: each call overwrites, and any text other than
			// exactly "1", including null or "true", gives false.
			if ("1".equals(text)) {
				this.requiredBondCode = true;
			} else {
				this.requiredBondCode = false;
			}
		} else if ("NEED_CALL_BACK".equals(fieldKey)) {
			if ("1".equals(text)) {
				this.needCallBack = true;
			} else {
				this.needCallBack = false;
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
		// Children are written in a fixed column order, using the same keys that appendFieldValue
		// reads.
		writer.writeStartElement("ROW");
		TableLoader.writeElement(writer, "TYPE_ID", this.typeId);
		TableLoader.writeElement(writer, "TYPE_CODE", this.typeCode);
		TableLoader.writeElement(writer, "TYPE_NAME", this.typeName);
		// Booleans are written as "1" or "0", the form appendFieldValue turns back into true or
		// false.
		TableLoader.writeElement(writer, "IS_REQUIRED_BOND_CODE", this.requiredBondCode ? "1" : "0");
		TableLoader.writeElement(writer, "NEED_CALL_BACK", this.needCallBack ? "1" : "0");
		TableLoader.writeElement(writer, "DEPT_CODE", this.deptCode);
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

	public void setTypeId(String value) {
		this.typeId = value;
	}

	/**
	 * 公告类型编码
	 * 
	 */
	@Override
	public String getTypeCode() {
		return this.typeCode;
	}

	public void setTypeCode(String value) {
		this.typeCode = value;
	}

	/**
	 * 公告类型名称
	 * 
	 */
	@Override
	public String getTypeName() {
		return this.typeName;
	}

	public void setTypeName(String value) {
		this.typeName = value;
	}

	/**
	 * 是否必需证代码(0:不必需,1:必需)(默认0)
	 * 
	 */
	@Override
	public boolean isRequiredBondCode() {
		return requiredBondCode;
	}

	public void setRequiredBondCode(boolean requiredBondCode) {
		this.requiredBondCode = requiredBondCode;
	}

	/**
	 * 是否需要回调(0:否,1:是)(默认0)
	 * 
	 */
	@Override
	public boolean isNeedCallBack() {
		return needCallBack;
	}

	public void setNeedCallBack(boolean needCallBack) {
		this.needCallBack = needCallBack;
	}

	@Override
	public String getDeptCode() {
		return this.deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}
}
