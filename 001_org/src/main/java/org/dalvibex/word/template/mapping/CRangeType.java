package org.dalvibex.word.template.mapping;

/**
 * 【该区域之外的内容】的处理类型
 */
public enum CRangeType {
	/**
	 * 不设置时，表示维持当前状态。
	 */
	None,
	/**
	 * 删除选中区域以外的内容
	 */
	Delete,
	/**
	 * 仅保留区域内的内容，其余内容删除。
	 */
	Preserve;
}
