package org.dalvibex.word.report.semantic;

/**
 * 列标题比较规则
 * a）如果表格列标题为年度或期间，则与期间维度成员比较；
 * b）如果表格列标题为本期、本年数或上期、上年数则与期间维度成员比较；
 * c）如果表格列标题为年初、年末数则与时点期间成员比较；
 * d）如果表格列标题为币种，则比较币种。
 */
public class ColumnTitleComparer {

}
