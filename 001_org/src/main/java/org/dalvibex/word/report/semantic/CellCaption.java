/*
 * Holds one header caption of a table column: the row it sits on, its raw text and its normalized
 * text, read through the header-cell interface.
 */
package org.dalvibex.word.report.semantic;

public class CellCaption implements IHeaderCell {

	private int rowIndex;

	private String sourceLabel;

	private String label;

	/**
	 * 获取标签原始文本
	 */
	@Override
	public String getSourceLabel() {
		return sourceLabel;
	}

	/**
	 * 获取标签规范化文本
	 */
	@Override
	public String getLabel() {
		return label;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public void setSourceLabel(String value) {
		this.sourceLabel = value;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
