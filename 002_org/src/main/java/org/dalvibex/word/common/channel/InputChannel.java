package org.dalvibex.word.common.channel;

import java.io.IOException;

import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordResponse;
import org.dalvibex.word.common.WordServerBase;

/**
 * 输入通道接口
 *
 */
public interface InputChannel {

	/**
	 * 发送
	 * 
	 * @param resp
	 * @throws IOException
	 */
	void send(WordResponse resp) throws IOException;

	/**
	 * 处理
	 * 
	 * @param server
	 * @param request
	 * @throws IOException
	 */
	void process(WordServerBase server, WordRequest request) throws IOException;

	/**
	 * 是否处于活动
	 * 
	 * @return
	 */
	boolean isAlive();

	/**
	 * 同步对象
	 * 
	 * @return
	 */
	Object getSyncObject();

}
