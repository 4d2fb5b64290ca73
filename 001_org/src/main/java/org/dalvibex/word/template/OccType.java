package org.dalvibex.word.template;

/**
 * Occ类型.
 */
public enum OccType {
	/**
	 * 占位符对应XBRL中不存在的Context。
	 */
	NonXdt,
	/**
	 * 显式维度成员.
	 */
	ExplictDimension,
	/**
	 * 开放维度成员.
	 */
	TypedDimension;
}
