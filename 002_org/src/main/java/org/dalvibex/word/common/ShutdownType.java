/*
 * How a stop proceeds: finish pending requests, or stop at once.
 */
package org.dalvibex.word.common;

public enum ShutdownType {
	/**
	 * 等请求处理完成之后再停止
	 */
	Normal,
	/**
	 * 直接停止
	 */
	Abort
}
