package org.dalvibex.word.tagging;

/**
 * Table width rules: from content, from window width, or a fixed width.
 */
public enum TableLayoutType {
	// 表格基于内容确定规则。
	Content,
	// 基于根据窗口大小的表宽度确定的表布局规则。
	Window,
	// 固定表宽度表格布局规则。
	Fixed
}
