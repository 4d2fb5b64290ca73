package org.dalvibex.word.template.mapping;

/**
 * 运算符的种类。
 */
public enum OperatorType {
	/** 加 + */
	Add,
	/** 减 - */
	Subtract,
	/** 乘 * */
	Multiply,
	/** 除 / ÷ div */
	Divide,
	/** 取余 % mod */
	Modulo,
	/** 负号（单目 -） */
	Negate,
	/** 正号（单目 +） */
	Plus,
	/** 逻辑非（单目 !） */
	Not,
	/** 逻辑与 && */
	And,
	/** 逻辑或 || */
	Or,
	/** 等于 = == */
	CompEqual,
	/** 不等于 != <> */
	CompNotEqual,
	/** 大于 > */
	CompGreater,
	/** 大于等于 >= */
	CompGreaterEqual,
	/** 小于 < */
	CompLessThan,
	/** 小于等于 <= */
	CompLessThanEqual,
	/** 条件为真时 ? */
	CondTrue,
	/** 条件为假时 : */
	CondFalse,
	/** 赋值 := */
	Assign;
}
