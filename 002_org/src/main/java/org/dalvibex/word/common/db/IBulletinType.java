/*
 * Row describing a bulletin type by id, code, name and department code, with flags for bond-code
 * checking and callback.
 */
package org.dalvibex.word.common.db;

/**
 * 公告类型
 *
 */
public interface IBulletinType extends IRow {

	String getTypeId();

	String getTypeCode();

	String getTypeName();

	/**
	 * 是否需要债券代码校验
	 * 
	 * @return
	 */
	boolean isRequiredBondCode();

	/**
	 * 是否需要回调API
	 * 
	 * @return
	 */
	boolean isNeedCallBack();

	String getDeptCode();
}
