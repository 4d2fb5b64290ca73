package org.dalvibex.word.template.mapping;

/**
 * Declared from most to least severe, ending with None.
 */
public enum ErrorLevel {
	/**
	 * 致命的错误，表示此条件下不会有任何输出结果
	 */
	Fatal,
	/**
	 * 错误条件，可以进行常规的检查，但是导出的时候会为插入注释
	 */
	Error,
	/**
	 * 警告条件，可以进行常规的检查，但是导出的时候会作为警告
	 */
	Warn,
	/**
	 * 提示，用于公式计算等
	 */
	Infor,
	/**
	 * 无错误
	 */
	None;
}
