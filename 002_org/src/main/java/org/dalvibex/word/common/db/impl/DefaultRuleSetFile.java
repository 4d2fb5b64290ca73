/*
 * Holds one link row between a rule-set id and a rule id; appendFieldValue builds each id from one
 * or more fragments, and writeTo writes both ids back as a ROW element.
 */
package org.dalvibex.word.common.db.impl;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dalvibex.word.common.db.IRuleSetFile;

/**
 * 默认的规则集文件实现类。
 */
public class DefaultRuleSetFile implements IRuleSetFile {

	/**
	 * 规则集代码。
	 */
	private String ruleSetId;

	/**
	 * 规则代码。
	 */
	private String ruleId;

	@Override
	public void appendFieldValue(final String f, final String v) {
		// Other column names are ignored; repeated fragments for one column are concatenated in
		// call order.
		if ("RULE_SET_ID".equals(f)) {
			if (ruleSetId == null)
				ruleSetId = v;
			else
				ruleSetId += v;
		} else if ("RULE_ID".equals(f)) {
			if (ruleId == null)
				ruleId = v;
			else
				ruleId += v;
		}
	}

	@Override
	public void writeTo(final XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("ROW");
		TableLoader.writeElement(writer, "RULE_SET_ID", ruleSetId);
		TableLoader.writeElement(writer, "RULE_ID", ruleId);
		writer.writeEndElement();
	}

	@Override
	public String getRuleSetId() {
		return ruleSetId;
	}

	public void setRuleSetId(String ruleSetId) {
		this.ruleSetId = ruleSetId;
	}

	@Override
	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}
}
