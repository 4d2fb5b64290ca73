package org.dalvibex.word.report;

/**
 * 校验点校验结果
 * 
 *
 */
public enum CheckResultEnum {

	/**
	 * 默认值
	 */
	Default(0),

	/**
	 * 正确
	 */
	OK(1),

	/**
	 * 错误
	 */
	Error(2),

	/**
	 * 验证通过
	 */
	CalcPass(3);

	/**
	 * 值
	 */
	private int _val;

	/**
	 * 构造函数
	 * 
	 * @param val
	 */
	CheckResultEnum(int val) {
		// value() returns this explicit code, which does not depend on declaration order.
		_val = val;
	}

	/**
	 * 获取值
	 * 
	 * @return
	 */
	public int value() {
		return _val;
	}

}
