/*
 * Lists the ways a tag compares its primary key, each with a numeric code from value() and an
 * operator text from getOperator(). None and NoCmp both carry an empty operator.
 */
package org.dalvibex.word.template.mapping;

/**
 * 用来指定标签上面如何比较主键
 */
public enum PrimaryItemCmp {
	/**
	 * 无用的值。占位
	 */
	None(0, ""),

	/**
	 *  等于
	 */
	Eq(3, "eq"),

	/**
	 *  大于
	 */
	Gt(5, "gt"),

	 /**
	  *小于
	  */
	Lt(6, "lt"),

	 /**
	  *  大于等于
	  */
	GtEq(7, "ge"),

	 /**
	  *  小于等于
	  */
	LtEq(8, "le"),

	/**
	 * 不进行比较（忽略主键比较）
	 */
	NoCmp(9, ""),

	/**
	 * 不等于
	 */
	NotEq(11, "ne");
	private int _value;
	private String operator;

	PrimaryItemCmp(int value, String operator) {
		_value = value;
		this.operator = operator;
	}

	public int value() {
		return _value;
	}

	public String getOperator() {
		return this.operator;
	}
}
