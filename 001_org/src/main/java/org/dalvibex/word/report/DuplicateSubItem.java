/*
 * Snapshot of one fact. The constructor copies its inner text, id and tag attributes, decimals and
 * content priority, so they stay readable after setFact(null). Value and decimals can later be
 * changed without touching the fact.
 */
package org.dalvibex.word.report;

import net.gbicc.xbrl.core.Fact;

import org.dalvibex.word.utils.XdmHelper;

public class DuplicateSubItem {
	private Fact fact;
	private String decimals;
	private int priority;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	Fact getFact() {
		return fact;
	}

	void setFact(Fact fact) {
		this.fact = fact;
	}

	private String id;

	public String getId() {
		return id;
	}

	private String tag;

	public String getTag() {
		return tag;
	}

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public DuplicateSubItem(Fact fact) {
		this.fact = fact;
		this.value = fact.getInnerText();
		this.id = fact.getAttributeValue(ReportConstants.id);
		this.tag = fact.getAttributeValue(ReportConstants.tag);

		this.decimals = fact.getDecimals();
		
		// DuplicateItem may overwrite this priority through setPriority.
		this.priority = XdmHelper.getContentPriority(fact);
	}

	@Override
	public String toString() {
		// Returns the value as is, which may be null.
		return value;
	}

	public String getDecimals() {
		return decimals;
	}

	public void setDecimals(String decimals) {
		this.decimals = decimals;
	}
}
