package org.dalvibex.word.template.mapping;

/**
 * MultipleComboBox and MultipleCombobox differ only in letter case; tryParse ignores case, so it
 * can only ever return MultipleCombobox.
 */
public enum ControlType {
	/// <summary>
	/// 默认为纯文本
	/// </summary>
	Default,

	/// <summary>
	/// 下拉框
	/// </summary>
	Combobox,
	/// <summary>
	/// 可多选下拉框
	/// </summary>
	MultipleComboBox,
	/// <summary>
	/// 单选按钮
	/// </summary>
	Radio,
	/// <summary>
	/// 文本框，保留文本段落的内容，必须设置原始文本内容。caption内容为简单说明，为什么输入，输入什么内容（填写）。
	/// </summary>
	TextArea,
	/// <summary>
	/// 日期单元格
	/// </summary>
	DatePicker,
	/// <summary>
	/// 多选下拉栏
	/// </summary>
	MultipleCombobox,
	/// <summary>
	/// 图片格式控件，所在段落如果只有一个图片，则图片无效
	/// </summary>
	Picture,

	/// <summary>
	/// 自定义复选框
	/// </summary>
	CustomCheckbox,

	/// <summary>
	/// 确认框，勾选/取消勾选
	/// </summary>
	ConfirmCheckbox,

	/// <summary>
	/// 纯文本，表示所在的段落是纯文本，不需要在界面上显示此内容。可以直接在文本框里进行编辑
	/// </summary>
	Text,

	/// <summary>
	/// 表格内的文本单元格。表格的内容可以编辑，表格内的文本单元格，输入多行。
	/// </summary>
	CellText,

	/// <summary>
	/// 多行丰文本表格单元格，编辑需要打开一个独立的对话框。
	/// 表格单元格内的内容可以在内容编辑框里编辑。并且支持样式和粘贴。
	/// </summary>
	CellRichText,

	/// <summary>
	/// 多个复选框
	/// </summary>
	CustomMultiCheck,

	/// <summary>
	/// 单个复选框，必须是在表格内的图片复选框
	/// </summary>
	SingleCheckbox,

	/// <summary>
	/// 普通单行文本控件，可用于段落或者表格单元格内，当前段落中仅有一个图片复选框，会把当前段落中的图片转换为复选框。或者当前段落如果是以数字和点号开头的自动编号，则转换为其他。
	/// 否则在纯文本的组件中取一个名称
	/// </summary>
	Input,

	/// <summary>
	/// 单个复选框，如果当前段落或者单元格内全部为图片复选框，则表示全部在一个文本控件中。
	/// </summary>
	CellInput,

	/// <summary>
	/// 隐藏控件，内容不可见，兼容xm2格式问题，尽可能的保留原始文本的格式
	/// </summary>
	Hidden,

	/// <summary>
	/// 地区选择器
	/// </summary>
	DistrictPicker,
	/// <summary>
	/// 附件控件
	/// </summary>
	File;

	/// <summary>
	/// 从名称（不区分大小写）转换控件类型，无法识别时返回 Default
	/// </summary>
	/// <param name="value"></param>
	/// <returns></returns>
	public static ControlType tryParse(String value) {
		// Null or empty text gives Default instead of throwing.
		if (value == null || value.length() == 0) {
			return Default;
		}

		// Every constant needs its own branch below; a new constant with no branch parses as
		// Default.
		if (value.equalsIgnoreCase("Combobox")) {
			return ControlType.Combobox;
		} else if (value.equalsIgnoreCase("MultipleCombobox")) {
			return ControlType.MultipleCombobox;
		} else if (value.equalsIgnoreCase("Radio")) {
			return ControlType.Radio;
		} else if (value.equalsIgnoreCase("TextArea")) {
			return ControlType.TextArea;
		} else if (value.equalsIgnoreCase("DatePicker")) {
			return ControlType.DatePicker;
		} else if (value.equalsIgnoreCase("Picture")) {
			return ControlType.Picture;
		} else if (value.equalsIgnoreCase("CustomCheckbox")) {
			return ControlType.CustomCheckbox;
		} else if (value.equalsIgnoreCase("ConfirmCheckbox")) {
			return ControlType.ConfirmCheckbox;
		} else if (value.equalsIgnoreCase("Text")) {
			return ControlType.Text;
		} else if (value.equalsIgnoreCase("CellText")) {
			return ControlType.CellText;
		} else if (value.equalsIgnoreCase("CellRichText")) {
			return ControlType.CellRichText;
		} else if (value.equalsIgnoreCase("CustomMultiCheck")) {
			return ControlType.CustomMultiCheck;
		} else if (value.equalsIgnoreCase("SingleCheckbox")) {
			return ControlType.SingleCheckbox;
		} else if (value.equalsIgnoreCase("Input") || value.equalsIgnoreCase("SingleLineText")) {
			return ControlType.Input;
		} else if (value.equalsIgnoreCase("CellInput") || value.equalsIgnoreCase("SingleLineCellText")) {
			return ControlType.CellInput;
		} else if (value.equalsIgnoreCase("Hidden")) {
			return ControlType.Hidden;
		} else if (value.equalsIgnoreCase("DistrictPicker")) {
			return ControlType.DistrictPicker;
		} else if (value.equalsIgnoreCase("File")) {
			return ControlType.File;
		} else {
			return ControlType.Default;
		}
	}	

}
