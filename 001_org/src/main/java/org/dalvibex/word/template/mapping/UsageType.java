/*
 * Marks a mapping as default or smart tag; parse maps "1" to SmartTag and anything else, including
 * null, to Default.
 */
package org.dalvibex.word.template.mapping;

public enum UsageType {
	/**
	 * 默认
	 */
	Default(0),
	/**
	 * 智能标签
	 */
	SmartTag(1);

	private int value;

	UsageType(int v) {
		this.value = v;
	}

	public static UsageType parse(String str) {
		if ("1".equals(str))
			return SmartTag;
		else
			return Default;
	}

	public int value() {
		return value;
	}

}
