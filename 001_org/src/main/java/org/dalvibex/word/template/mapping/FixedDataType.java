package org.dalvibex.word.template.mapping;

/**
 * Constants have no explicit codes; only their names and declaration order identify them.
 */
public enum FixedDataType {
	/**
	 * 无类型
	 */
	None,
	/**
	 * 每股收益得类型
	 */
	EPS,
	/**
	 * 企业代码
	 */
	EntityCode,
	/**
	 * 企业名称
	 */
	EntityName,

	/**
	 * 用于生成随机的token值
	 */
	Token,

	/**
	 * 编码段: 将与上面的编码段一致
	 */
	CodeSegment,

	/**
	 * 统一信用代码文本
	 */
	CreditCode
}
