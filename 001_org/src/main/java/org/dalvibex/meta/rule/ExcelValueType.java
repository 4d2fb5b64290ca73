/*
 * Selects how WorkBook writes a cell: as plain text, or as a formula.
 */
package org.dalvibex.meta.rule;

public enum ExcelValueType {
	/** 单元格值为String */
	valString,

	/** 单元格值为超链接 */
	valHyperLink
}
