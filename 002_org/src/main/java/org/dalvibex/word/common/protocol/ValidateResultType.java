package org.dalvibex.word.common.protocol;

/**
 * 验证结果类型.
 */
public enum ValidateResultType {
    /**
     * Names are read with valueOf from protocol text, so renaming a constant breaks loading.
     */
    OK
	/**
	 * 验证失败
	 */
	,FATAL
	/**
	 * 验证错误.
	 */
	,ERROR
	/**
	 * 验证警告.
	 */
	,WARNING
	/**
	 *  等待，未开始.
	 */
	,WAITING  
	/**
	 * 已取消
	 */
	,CANCELED
	,NOT_FOUND
	/**
	 * 上传过程中文件已经被修改.  
	 */
	,FILE_CHANGED
	/**
	 * 文件不存在
	 */ 
	,FILE_NOT_FOUND
	/**
	 * 文件格式错误.
	 */
	,FILE_FORMAT_ERROR
	/**
	 * 应用程序异常.
	 */
	,APP_EXCEPTION
}
