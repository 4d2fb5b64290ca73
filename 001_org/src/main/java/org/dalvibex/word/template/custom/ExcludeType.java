/*
 * Match modes for ExcludeItem: none, prefix, substring or suffix.
 */
package org.dalvibex.word.template.custom;

/**
 * 排除结果的类型。
 * 
 */
public enum ExcludeType {
	None,

	Start,

	Contains,

	End;
}
