package org.dalvibex.word.template.mapping;

/**
 * Constants have no explicit codes; only their names and declaration order identify them.
 */
public enum ContentDataType {
	/**
	 * 任意文本
	 */
	Any,

	/**
	 * 整数型
	 */
	Integer,

	/**
	 * 小数类型
	 */
	Decimal,

	/**
	 * 日期类型
	 */
	Date,

	/**
	 * 文本长度
	 */
	TextLength,

	/**
	 * 自定义表达式
	 */
	Custom,

	/**
	 * 自定义正则表达式
	 */
	Regex,

	/**
	 * 按文本长度类型GBK
	 */
	TextByteLengthGBK,

	/**
	 * 按文本长度类型UTF-8
	 */
	TextByteLengthUTF8
}
