package org.dalvibex.word.report;

/**
 * @title 空白段落类型
 */
public enum BlankParagraphType {

	/**
	 * @title 无效果
	 */
	None,
	/**
	 * @title 段落后面N个段落
	 */
	ParagraphN,
	/**
	 * @title 段落前面N个段落
	 */
	ParagraphAboveN,
	/**
	 * @title 表格前面N个段落
	 */
	TableAboveN,
	/**
	 * @title 表格后面N个段落
	 */
	TableN,
}
