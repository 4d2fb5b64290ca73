package org.dalvibex.word.report.semantic;

/**
 * 表格行变化类别
 * 长期借款（借款）、流动负债合计（流负合计）等。
 *
 */
public class LineItemLabelChanged {

}
