/*
 * Numeric kinds of repeated element: Default, Section (a main table that starts a new section), or
 * Table (an attached table filled in after the table).
 */
package org.dalvibex.word.template.mapping;

/**
 *  重复元素的类型，用于区别 主表和附表
 */
public enum RepeatType {

	/**
	 * 默认
	 */
	Default(0),

	/**
	 * 主表，生成新的section
	 */
	Section(1),
	/**
	 * 附表，填到表格后面
	 */
	Table(2);

	private int _value;

    RepeatType(int value)
    {
        _value = value;
    }

	public int value()
	{
		return _value;
	}

	/**
	 * Reverses value(); an unknown code such as 3 or -1 falls back to Default.
	 */
	public static RepeatType valueOf(int value) {
		switch (value) {
			case 0:
				return RepeatType.Default;
			case 1:
				return RepeatType.Section;
			case 2:
				return RepeatType.Table;
			default:
				return RepeatType.Default;
		}
	}
}
