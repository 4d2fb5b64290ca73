package org.dalvibex.word.common.constant;

/**
 * 错误代码
 *
 */
public interface ErrorCode {

	/**
	 * 代码号
	 * 
	 * @return
	 */
	String getCode();

	/**
	 * 消息内容
	 * 
	 * @return
	 */
	String getMsg();
}
