/*
 * Holds one global rule row with description, rule id, URI and industry code as text.
 * appendFieldValue fills it and writeTo writes it as a ROW element under the same keys.
 */
package org.dalvibex.word.common.db.impl;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dalvibex.word.common.db.IGlobalRule;

public class DefaultGlobalRule implements IGlobalRule {
	private String ruleDesc;
	private String industryCode;
	private String ruleId;
	private String ruleUri;

	/**
	 * Returns the INDUSTRY_CODE column, as in DefaultConfig.
	 */
	@Override
	public String getIndustryCode() {
		return industryCode;
	}

	/**
	 * The first text for a known key sets the value and later text is appended; unknown keys are
	 * ignored.
	 */
	@Override
	public void appendFieldValue(String fieldKey, String text) {
		if ("RULE_DESC".equals(fieldKey)) {
			if (this.ruleDesc == null) {
				this.ruleDesc = text;
			} else {
				this.ruleDesc += text;
			}

		} else if ("RULE_ID".equals(fieldKey)) {
			// Uses the getter and setter, which touch ruleId directly, so it behaves like the
			// other branches.
			if (this.getRuleId() == null) {
				this.setRuleId(text);
			} else {
				this.setRuleId(this.getRuleId() + text);
			}

		} else if ("RULE_URI".equals(fieldKey)) {
			if (this.ruleUri == null) {
				this.ruleUri = text;
			} else {
				this.ruleUri += text;
			}
		} else if ("INDUSTRY_CODE".equals(fieldKey)) {
			if (this.industryCode == null) {
				this.industryCode = text;
			} else {
				this.industryCode += text;
			}
		}
	}

	@Override
	public void writeTo(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("ROW");
		TableLoader.writeElement(writer, "RULE_DESC", this.ruleDesc);
		// Reads ruleId directly, the value getRuleId returns.
		TableLoader.writeElement(writer, "RULE_ID", this.ruleId);
		TableLoader.writeElement(writer, "RULE_URI", this.ruleUri);
		TableLoader.writeElement(writer, "INDUSTRY_CODE", this.industryCode);
		writer.writeEndElement();
	}

	/**
	 * 说明
	 * 
	 */
	@Override
	public String getRuleDesc() {
		return this.ruleDesc;
	}

	public void setRuleDesc(String value) {
		this.ruleDesc = value;
	}

	public void setIndustryCode(String industryCode) {
		this.industryCode = industryCode;
	}

	/**
	 * 规则ID
	 * 
	 */
	@Override
	public String getRuleId() {
		return this.ruleId;
	}

	public void setRuleId(String value) {
		this.ruleId = value;
	}

	/**
	 * 规则URI
	 * 
	 */
	@Override
	public String getRuleURI() {
		return this.ruleUri;
	}

	/**
	 * Sets the value kept under the RULE_URI column.
	 */
	public void setRuleURI(String value) {
		this.ruleUri = value;
	}
}
