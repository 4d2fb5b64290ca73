/*
 * Contract for saving trace records and reporting exceptions, with startup and stop hooks.
 */
package org.dalvibex.word.common.db;

public interface DBWriteService {

	// 保存
	void save(TraceInfo info);

	// 服务端启动
	void startup();

	// 服务端停止
	void stop();

	void occurException(String err, Exception ex);

}
