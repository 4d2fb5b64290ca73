/*
 * Hiding modes for a confirm control, converted to and from their ordinal.
 */
package org.dalvibex.word.template.mapping;

public enum ConfirmHiddenType {
	/**
	 * 未定义，此时动态计算
	 */
	Default,
	/**
	 * 如果表格里的控件不勾选，则表格不显示
	 */
	Table,
	/**
	 * 如果在一段文本中的控件不勾选，则全段不显示
	 */
	Paragraph,
	/**
	 * 仅仅隐藏控件之间的范围
	 */
	HiddenRange;

	public int getValue() {
		return ordinal();
	}

	/**
	 * Indexes values() directly, so a value outside 0..3 throws ArrayIndexOutOfBoundsException.
	 */
	public static ConfirmHiddenType forValue(int value) {
		return values()[value];
	}
}
