package org.dalvibex.word.tagging;

/** 
 样式类型
*/
public enum StyleType {
	/** 
	 无
	*/
	None,
	/** 
	 段落
	*/
	Paragraph,
	/** 
	 字符
	*/
	Character,
	/** 
	 编号与项目列表样式
	*/
	Numbering,
	/** 
	 表格
	*/
	Table
}
