package org.dalvibex.word.tagging;

/** 
 字符范围
*/
public enum UnicodeRange
{
	/** 
	 ASCII
	*/
	Ascii,
	/** 
	 高Ansi
	*/
	HighANSI,
	/** 
	 复杂
	*/
	ComplexScript,
	/** 
	 东亚
	*/
	EastAsian
}
