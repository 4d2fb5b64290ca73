/*
 * Classifies cell types in nested tables.
 */
package org.dalvibex.word.template.mapping;

// 支持嵌套表格的数据节点的单元格类型，先分开以后再进行优化的设计
public enum ItemCellType
{
	// 默认
	Default,

	// 金额。
	Scale,

	// 指标、比率等。
	Measure;

	/**
	 * Matching ignores case, so "scale" gives Scale. Null, empty and unknown text all give
	 * Default, so this never throws, unlike valueOf.
	 */
	public static ItemCellType tryParse(String value)
	{
		if (value == null || value.length() == 0)
		{
			return Default;
		}
		else if (value.equalsIgnoreCase("Scale"))
		{
			return Scale;
		}
		else if (value.equalsIgnoreCase("Measure"))
		{
			return Measure;
		}
		else
		{
			return Default;
		}
	}
}
