package org.dalvibex.word.report;

/**
 * 锚点信息
 * 
 *
 */
public class AnchorInfo {

	/**
	 * @name 标记
	 */
	String tag;

	/**
	 * @name 名称
	 */
	String text;

	/**
	 * @name 缩进
	 */
	int indent;

	/**
	 * Fields are package-private and filled directly within the package; only getters are public.
	 */
	public String getTag() {
		return tag;
	}

	public String getText() {
		return text;
	}

	public int getIndent() {
		return indent;
	}
}
