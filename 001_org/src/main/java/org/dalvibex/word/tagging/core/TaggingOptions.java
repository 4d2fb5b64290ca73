/*
 * Holds two tagging flags: table merging for PDF input, off by default, and outline normalization,
 * on by default.
 */
package org.dalvibex.word.tagging.core;

/**
 * 标注选项
 */
public class TaggingOptions {

	/** PDF 文档是否自动拼接表格 */
	private boolean autoMergeTable4PDF;

	/** 标准化段落列表缩进及级别 */
	private boolean normalizeOutline = true;

	/** PDF 文档是否自动拼接表格 */
	public boolean isAutoMergeTable4PDF() {
		return autoMergeTable4PDF;
	}

	public void setAutoMergeTable4PDF(boolean autoMergeTable4PDF) {
		this.autoMergeTable4PDF = autoMergeTable4PDF;
	}

	/** 标准化段落列表缩进及级别 */
	public boolean isNormalizeOutline() {
		return normalizeOutline;
	}

	public void setNormalizeOutline(boolean normalizeOutline) {
		this.normalizeOutline = normalizeOutline;
	}
}
