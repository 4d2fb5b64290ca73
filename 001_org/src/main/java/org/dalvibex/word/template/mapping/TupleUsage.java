/*
 * Lists how a tuple's data is laid out in the document, each with a numeric code; parse accepts
 * either that code as text or the constant name.
 */
package org.dalvibex.word.template.mapping;

public enum TupleUsage {
	/**
	 * 生成多行，在行方向填行
	 */
	Row(0), 
	/**
	 * 生成多列，在列方向填列
	 */
	Column(1), 
	/**
	 * 生成表格
	 */
	Table(2), 
	/**
	 * 段落元组，用于多个内容控件段落
	 */
	Paragraph(3), 
	/**
	 * 不增加行，按照单元格生成多列（多了不操作）
	 */
	RowFixColumns(4), 
	/**
	 * 根据元组数据行插入多行，但每个元祖只能占一行
	 */
	OneTupleOneRow(5), 

	/**
	 * 段落多表格
	 */
	ParagraphInCell(6),	
	
	/**
	 * 块状数据
	 */
	RangeInParagraph(7);
	
	private int _value;
	TupleUsage(int value) {
		this._value = value;
	}
	
	/**
	 * Only Row and OneTupleOneRow count as row-wise; every other usage, RowFixColumns included,
	 * returns false.
	 */
	public boolean isRow() {
		return (this == Row) || (this == OneTupleOneRow);
	}
	
	/**
	 * 根据整型值返回数据枚举
	 */
	public static TupleUsage parse(String value) {
		if ("1".equals(value)) return Column;
		if ("2".equals(value)) return Table;
		if ("3".equals(value)) return Paragraph;
		if ("4".equals(value)) return RowFixColumns;
		if ("5".equals(value)) return OneTupleOneRow;
		if ("0".equals(value)) return Row;
		if ("6".equals(value)) return ParagraphInCell;
		if ("7".equals(value)) return RangeInParagraph;
		
		try {
			// Unmatched text is tried as a constant name, for example "Table"; if that fails the
			// error is printed and Row is returned.
			return TupleUsage.valueOf(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return Row;
	}
	
	public int value() {
		return this._value;
	}
}
