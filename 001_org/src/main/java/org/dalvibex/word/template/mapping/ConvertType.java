package org.dalvibex.word.template.mapping;

/**
 * Constants have no explicit codes; only their names and declaration order identify them.
 */
public enum ConvertType {
	/// <summary>
	/// 默认没有指定,使用系统的自动判断
	/// </summary>
	Default,
	/// <summary>
	/// 不需要转化为公式内容，原样输出
	/// </summary>
	NoConvert,
	/// <summary>
	/// 表示公式内容需要在预先定义的xbrl控件中编辑，应当在生成xbrl文档后转化，也可以在导入的时候就解析出来。
	/// </summary>
	ConvertDefinedText,
}
