/*
 * Lists the data formats a cell can be filled with, each with a numeric code.
 */
package org.dalvibex.word.template.mapping;

/**
 * 描述单元格要填充的数据类型。
 *
 */
public enum YDataType {
	/// 无
	None(0),
	/// 常规
	Number(1),
	/// 货币
	Money(2),
	/// 会计
	Accountant(3),
	/// 日期
	Date(4),
	/// 时间
	Time(5),
	/// 百分比
	Percent(6),
	/// 分数
	Fraction(7),
	/// 科学计数
	Science(8),
	/// 文本
	Text(9),
	/// 特殊
	Special(10),
	/// 自定义
	Custom(11);

	private int _value;

	public int getValue() {
		return _value;
	}

	YDataType(int value) {
		_value = value;
	}
	
	/**
	 * 根据数据类型值返回数据类型枚举
	 */
	public static YDataType valueOf(int value) {
		// Maps a code from 0 to 11 back to its constant; any other code, such as 12 or -1, falls
		// back to None instead of failing.
		switch (value) {
		case 0:
			return None;
		case 1:
			return Number;
		case 2:
			return Money;
		case 3:
			return Accountant;
		case 4:
			return Date;
		case 5:
			return Time;
		case 6:
			return Percent;
		case 7:
			return Fraction;
		case 8:
			return Science;
		case 9:
			return Text;
		case 10:
			return Special;
		case 11:
			return Custom;
		default:
			return None;
		}
	}
}
