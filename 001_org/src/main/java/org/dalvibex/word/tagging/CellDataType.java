package org.dalvibex.word.tagging;

/**
 * 单元格数据类型，保存在单元格的dataType属性中（常量名）。
 */
public enum CellDataType {
	None,
	/**
	 * 数值
	 */
	Number,
	/**
	 * 占比
	 */
	Percent,
	/**
	 * 百分比数字
	 */
	PercentNumber,
	/**
	 * 变动百分比
	 */
	PercentChanged,
	/**
	 * 每股数据
	 */
	PerShare
}
