package org.dalvibex.word.common.db;

import net.gbicc.xbrl.core.MsgLevel;

/**
 * 报表类型与校验规则代码的调整定义的行.
 *
 */
public interface IRuleLevel {
	// 机构代码
	String getEntityCode();

	// 新级别代码
	String getNewLevel();

	// 适应报表类型代码
	String getReportType();

	// 规则ID
	String getRuleId();

	// 是否是ID前缀
	boolean isPrefix();

	// 规则标题
	String getRuleTitle();

	// 错误级别
	MsgLevel getMsgLevel();

	// 分组
	String getRuleGroup();

	/**
	 * Department code. This is the only type here that does not extend IRow.
	 */
	String getDeptCode();

}
