package org.dalvibex.word.common.db;

/**
 * Chooses what clearCache(RepositroyType) reloads. In NormalRepository, Rule and None reload
 * nothing.
 */
public enum RepositroyType {
	None,
	/** 刷新规则缓存
     * */
	Rule,
	/**刷新行业缓存
	 */
	Industry,
	/**刷新公告类型缓存 
	 */
	ReportType,
	/**刷新货币代码
	 */
	Currency,
	/**刷新所有缓存
	 */
	All
}
