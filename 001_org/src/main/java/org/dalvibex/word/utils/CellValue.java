/*
 * Holds a name, value, group id and display text. getText falls back to the value when the text is
 * empty or is the literal "null".
 */
package org.dalvibex.word.utils;

import org.apache.commons.lang3.StringUtils;

public class CellValue {
	private String name;
	private String value;
	private String groupId;
	private String text;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getGroupId() {
		return this.groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getText() {
		// Text of null, "" or "null" with value "12" gives "12".
		if (StringUtils.isEmpty(this.text) || "null".equals(this.text)) {
			return this.value;
		}
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
