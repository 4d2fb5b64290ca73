/*
 * Maps each outline level to its w:outlineLvl number, which level() returns.
 */
package org.dalvibex.word.merge;

/**
 * 段落大纲级别（w:outlineLvl 的值：0-8 为标题级别，9 为正文）。
 */
public enum WdOutlineLevel {

	/**
	 * 正文文本。
	 */
	wdOutlineLevelBodyText(9);

	private int _level;

	WdOutlineLevel(int level) {
		_level = level;
	}

	public int level() {
		return _level;
	}
}
