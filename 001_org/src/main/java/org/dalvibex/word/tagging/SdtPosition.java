package org.dalvibex.word.tagging;

/** 
 内容控件位置
*/
public enum SdtPosition {
	/** 
	 其它
	*/
	None,
	/** 
	 行内
	*/
	InParagraph,
	/** 
	 表格中
	*/
	InCell,
	/** 
	 正文中段落级别的
	*/
	InBody,
	/** 
	 在表格中的外层
	*/
	OuterCell,
	/** 
	 在表格单元格段落中的
	*/
	InCellParagraph,
	/** 
	 正文中行内级别的
	*/
	InBodyParagraph;

	/**
	 * The value is the ordinal, so reordering or inserting constants changes every stored value.
	 */
	public int getValue() {
		return this.ordinal();
	}

	public static SdtPosition forValue(int value) {
		// Throws ArrayIndexOutOfBoundsException for a negative value or one of 7 or more.
		return values()[value];
	}
}
