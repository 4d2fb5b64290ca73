package org.dalvibex.word.template.mapping;

/**
 * Read-only; no setters.
 */
public interface IObjectWithHelp
{
	/**
	 控件的帮助文字。
	 
	 <remarks>控件之间用 ENTER 键切换时显示为提示图标。</remarks>
	*/
	String getHelpText();
	/**
	 控件的帮助标识。
	 
	 <remarks>控件之间用 ENTER 键切换时显示为提示图标。</remarks>
	*/
	String getHelpId();
}
