package org.dalvibex.word.template.mapping;

/// <summary>
/// 元素的类型
/// </summary>
public enum ElementType {
	/// <summary>
	/// 无
	/// </summary>
	Null(0),

	/// <summary>
	/// 常量 , 包括 整数，浮点数，字符串
	/// </summary>
	Literal(1),

	/// <summary>
	/// The hexadecimal XML formated literal (h'FFFF').
	/// </summary>
	HexLiteral(2),

	/// <summary>
	/// Unquoted Literal: 未使用 "" 或者 '' 括住的字符串
	/// </summary>
	UCLiteral(3),

	/// <summary>
	/// 前面有$PageId..等内置对象的变量，如：$document, $page
	/// </summary>
	Identifier(4),

	/// <summary>
	/// 内置常量
	/// </summary>
	Constant(5),

	/// <summary>
	/// 内置函数
	/// </summary>
	Function(6),

	/// <summary>
	/// A formal function argument.
	/// </summary>
	Argument(7),

	/// <summary>
	/// GroupStart : 函数括号 (
	/// </summary>
	GroupStart(8),

	/// <summary>
	/// GroupEnd : 函数 括号) 
	/// </summary>
	GroupEnd(9),

	/// <summary>
	/// + - * /
	/// </summary>
	Operator(10),

	/// <summary>
	/// (条件为真时)
	/// </summary>
	CondTrue(11),

	/// <summary>
	/// (条件为假时)
	/// </summary>
	CondFalse(12),

	/// <summary>
	/// := 赋值操作符
	/// </summary>
	Assignment(13);

	/**
	 * Codes are explicit, so reordering constants does not change value(); Null is 0 and
	 * Assignment is 13.
	 */
	public int value() {
		return this.value;
	}

	private int value;

	private ElementType(int value) {
		this.value = value;
	}
}
