/*
 * Marks which level of a two-level detail a row belongs to.
 */
package org.dalvibex.word.tagging.core;

public enum TwinTupleType {
	/**
	 * 尚未确定
	 */
	None,
	/**
	 * 双重明细的第二重明细-采用前一行本体项目
	 */
	DetailOfAboveRow,
	/**
	 * 双重明细的第一重明细-采用后一行本体项目
	 */
	DetailOfBelowRow
}
