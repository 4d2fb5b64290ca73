/*
 * Kinds of placeholder a content control can be, each tied to a fixed int code from 0 for rich
 * text through 9 for a repeating section, in declaration order. value returns that code, so code
 * that stores or compares the number stays tied to this mapping rather than to ordinal.
 */
package org.dalvibex.slide.tagging;

/**
 * 指定占位符的类型。
 */
public enum SdContentControlType {

	/// <summary>指定一个格式文本占位符。</summary>
	wdContentControlRichText(0),

	/// <summary>指定一个纯文本占位符。</summary>
	wdContentControlText(1),

	/// <summary>指定一个图片占位符。</summary>
	wdContentControlPicture(2),

	/// <summary>指定一个组合框占位符。</summary>
	wdContentControlComboBox(3),

	/// <summary>指定一个下拉列表占位符。</summary>
	wdContentControlDropdownList(4),

	/// <summary>指定一个构建基块库占位符。</summary>
	wdContentControlBuildingBlockGallery(5),

	/// <summary>指定一个日期占位符。</summary>
	wdContentControlDate(6),

	/// <summary>指定占位符组。</summary>
	wdContentControlGroup(7),

	/// <summary>指定一个CheckBox 占位符。</summary>
	wdContentControlCheckBox(8),

	/// <summary>指定一个重复段落占位符。</summary>
	wdContentControlRepeatingSection(9);

	private int _value;

	private SdContentControlType(int value) {
		this._value = value;
	}

	public int value() {
		return this._value;
	}
}
