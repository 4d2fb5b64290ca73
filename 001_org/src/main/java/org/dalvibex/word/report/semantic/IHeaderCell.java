package org.dalvibex.word.report.semantic;

/**
 * Header cell exposing its raw text and its normalized text.
 */
public interface IHeaderCell {
	/**
	 * 获取标签原始文本
	 * @return
	 */
	String getSourceLabel();
	
	/**
	 * 获取标签规范化文本
	 * @return
	 */
	String getLabel();
	
}
