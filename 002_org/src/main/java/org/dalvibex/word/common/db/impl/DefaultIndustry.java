/*
 * Holds one industry row, a code and its Chinese name, read by column key through appendFieldValue
 * and written as a ROW element by writeTo.
 */
package org.dalvibex.word.common.db.impl;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dalvibex.word.common.db.IIndustry;

/**
 * 行业分类
 * 
 */
public class DefaultIndustry implements IIndustry {
	private String industryCode;
	private String indZhCn;

	/**
	 * Text for either key is appended to what is already stored, so split text rejoins; other keys
	 * are ignored.
	 */
	@Override
	public void appendFieldValue(String fieldKey, String text) {
		if ("INDUSTRY_CODE".equals(fieldKey)) {
			if (this.industryCode == null) {
				this.industryCode = text;
			} else {
				this.industryCode += text;
			}
		} else if ("IND_ZH_CN".equals(fieldKey)) {
			if (this.indZhCn == null) {
				this.indZhCn = text;
			} else {
				this.indZhCn += text;
			}
		}
	}

	@Override
	public void writeTo(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("ROW");
		// Written in the order code then name, under the same keys appendFieldValue reads.
		TableLoader.writeElement(writer, "INDUSTRY_CODE", this.industryCode);
		TableLoader.writeElement(writer, "IND_ZH_CN", this.indZhCn);
		writer.writeEndElement();
	}

	/**
	 * 行业分类编码
	 * 
	 */
	@Override
	public String getIndustryCode() {
		return this.industryCode;
	}

	public void setIndustryCode(String value) {
		this.industryCode = value;
	}

	/**
	 * 行业中文名称
	 * 
	 */
	@Override
	public String getIndZhCn() {
		return this.indZhCn;
	}

	public void setIndZhCn(String value) {
		this.indZhCn = value;
	}
}
