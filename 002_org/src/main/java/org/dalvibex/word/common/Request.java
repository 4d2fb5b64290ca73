/*
 * Server request type that reports which processing type handles it.
 */
package org.dalvibex.word.common;

import org.dalvibex.word.common.processor.ProcessType;

/**
 * 服务器的请求
 */
public interface Request {
	public abstract ProcessType getProcessType();
}
