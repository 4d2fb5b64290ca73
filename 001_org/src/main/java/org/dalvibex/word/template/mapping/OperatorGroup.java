package org.dalvibex.word.template.mapping;

/**
 * 运算符的分组。
 */
public enum OperatorGroup {
	/** 算术运算 */
	Arithmetic,
	/** 比较运算 */
	Comparison,
	/** 逻辑运算 */
	Logical,
	/** 条件运算（? :），按 condGoto 跳转 */
	Conditional,
	/** 赋值 */
	Assignment;
}
