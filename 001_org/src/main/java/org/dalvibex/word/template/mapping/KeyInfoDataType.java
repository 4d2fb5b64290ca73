/*
 * Lists the data types a key info entry can hold; each has a fixed int code from 0 to 7, read
 * through value(), and Enum is deprecated.
 */
package org.dalvibex.word.template.mapping;

/**
 * 关键提示的文档数据类型枚举，这些数据类型一般用于特殊显示
 *
 */
public enum KeyInfoDataType {
	/**
	 * 无
	 */
	None(0),
	/**
	 * 真/假值
	 */
	Boolean(1),
	/**
	 *整数类型（包括枚举，表列，表行，表单元格等离散数值的类型）
	 */
	Integer(2),
	/**
	 * 日期类型
	 */
	Date(3),
	/**
	 * 包括小数点的数字型
	 */
	Number(4),
	/**
	 * 大段文本
	 */
	CLOB(5),
	/**
	 * 普通字符串，表名、行名、列名等
	 */
	String(6),
	/**
	 * 枚举列表，处理这种数据类型， 需要标记数据类型的同时，用【Value字段】保存枚举列表
	 */
	@Deprecated
	Enum(7);
    private int _value;

    KeyInfoDataType(int value){
        _value = value;
    }
    /**
     * No int-to-constant lookup is defined here, only this read of the code.
     */
    public int value(){
    	return this._value;
    }
}
