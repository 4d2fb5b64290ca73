package org.dalvibex.word.tagging;

/**
 * Specifies the type of a content control.
 *
 */
public enum WdContentControlType {
	/**
	 * A rich-text content control.
	 */
	wdContentControlRichText(0),
	/**
	 * A plain-text content control.
	 */
	wdContentControlText(1),
	/**
	 * A picture content control.
	 */
	wdContentControlPicture(2),
	/**
	 * A combo box content control.
	 */
	wdContentControlComboBox(3),
	/**
	 * A drop-down list content control.
	 */
	wdContentControlDropdownList(4),
	/**
	 * A building block gallery content control.
	 */
	wdContentControlBuildingBlockGallery(5),
	/**
	 * A date picker content control.
	 */
	wdContentControlDate(6),
	/**
	 * A group content control.
	 */
	wdContentControlGroup(7),
	/**
	 * A CheckBox content control
	 */
	wdContentControlCheckBox(8),
	/**
	 * A Repeating Section content control.
	 */
	wdContentControlRepeatingSection(9);

	private int _value;
	
	/**
	 * Indexed by value(). The order must match the constructor values 0 to 9.
	 */
	private static WdContentControlType[] allTypes = new WdContentControlType[] {
			wdContentControlRichText, wdContentControlText,
			wdContentControlPicture, wdContentControlComboBox,
			wdContentControlDropdownList, wdContentControlBuildingBlockGallery,
			wdContentControlDate, wdContentControlGroup, wdContentControlCheckBox,
			wdContentControlRepeatingSection };
	
	private WdContentControlType(int value) {
		this._value = value;
	}
	
	/**
	 * Gets the value.
	 * @return the _value
	 */
	public int value() {
		return _value;
	}
	
	/**
	 * 转换整数为控件类型。
	 * @param value 整数值，只取低4位
	 * @return 控件类型，超出范围时为富文本控件
	 */
	public static WdContentControlType valueOf(int value) {
		// Only the low 4 bits are kept. For example, 17 becomes 1 (plain text), -1 becomes 15, and
		// 10 to 15 fall back to rich text.
		value &= 0xf;
		return (value > -1 && value <= 9)
			? allTypes[value]
	        : WdContentControlType.wdContentControlRichText;
	}
}
