/*
 * Two string constants whose values are their own names, used as keys.
 */
package org.dalvibex.word.conformance;

public interface ISharedImages {

	/** 指定参考Shared image文件夹路径 **/
	public static final String IMG_OBJ_FOLDER = "IMG_OBJ_FOLDER";

	/** 单独的Image文件集合 **/
	public static final String IMG_OBJS_INFO_TSK = "IMG_OBJS_INFO_TSK";

}
