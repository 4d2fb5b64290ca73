/*
 * Static wrappers over one SLF4J logger that write error, warning and debug messages. A null
 * message is logged as an empty string.
 */
package org.dalvibex.word.report;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 编译日志处理
*/
public class LoggingService
{
    private final static Logger logger = LoggerFactory.getLogger(LoggingService.class);
	
	/** 
	 发生错误时
	 
	 @param message 错误消息
	*/
	public static void Error(Exception message)
	{
		logger.error(message == null ? "" : message.toString());
	}

	public static void Error(String message)
	{
		logger.error(message == null ? "" : message.toString());
	}

	public static void warn(String message)
	{
		logger.warn(message == null ? "" : message.toString());
	}

	public static void debug(String message)
	{
		logger.debug(message == null ? "" : message.toString());
	}
}
