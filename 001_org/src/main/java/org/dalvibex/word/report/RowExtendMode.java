/*
 * Lists the row extension modes; each constant other than None carries a single distinct bit, read
 * back through value().
 */
package org.dalvibex.word.report;

/**
 * 行扩展模式。
 */
public enum RowExtendMode {

	/**
	 * 不扩展。
	 */
	None(0),
	/**
	 * 序号递增。
	 */
	SerialRow(0x01),
	/**
	 * 虚拟元组。
	 */
	VirtualTupleRow(0x02),
	/**
	 * 元组模式。
	 */
	TupleRow(0x04),
	/**
	 * 纵向扩展。
	 */
	MatrixRow(0x08),
	/**
	 * 段落模式。
	 */
	ParagraphRow(0x10),
	
	CustomItemRow(0x20),
	
	/**
	 * 元组组合到一张表中。
	 */
	TupleTable(0x40),
	/**
	 * 普通扩展。
	 */
	Normal(0x1000),
	/**
	 * 优化扩展。
	 */
	Optimize(0x8000), 
	
	/**
	 * 已忽略的复制模式。
	 */
	Ignore(0x2000);
	
	
	/**
	 * Normal, Ignore and Optimize use high bits apart from the row kinds, which run from 0x01 to
	 * 0x40.
	 */
	private int _value;
	
	RowExtendMode(int value) {
		_value = value;
	}
	
	public int value() {
		return _value;
	}
}
