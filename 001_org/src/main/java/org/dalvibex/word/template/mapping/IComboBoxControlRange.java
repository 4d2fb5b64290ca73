/*
 * Describes a mapping that holds select-option text and read-only CRange entries.
 */
package org.dalvibex.word.template.mapping;

/** 
 表示接受两个数据来源的内容控件，并允许使用这两者的选项创建组合框列表，例如，正数和负数。 
 
*/
public interface IComboBoxControlRange extends IMapInfo
{
	String getSelectOptions();
	void setSelectOptions(String value);
	CRange[] getCRanges();
}
