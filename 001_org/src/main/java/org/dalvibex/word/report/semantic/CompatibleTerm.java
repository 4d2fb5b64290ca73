package org.dalvibex.word.report.semantic;

/**
 * 字面兼容
 * 如长期借款（借款）、流动负债合计（流负合计）等；
 * 不包括预期更正列报的语义，如已调整、已重述、重述后、调整后等，它不是当前期间、当前上下文文档的描述。
 * 引用或上下文解释：如长期借款（上年数）、流动负债合计（本年数）等。
 *
 */
public class CompatibleTerm {

}
