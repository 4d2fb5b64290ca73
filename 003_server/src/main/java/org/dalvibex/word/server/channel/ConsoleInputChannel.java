/*
 * Puts a console request on the server's queue. For a synchronous request it blocks the caller
 * until send reports a response or the server's sync wait timeout runs out. send and process meet
 * on the channel's own monitor and the volatile responded flag.
 */
package org.dalvibex.word.server.channel;

import java.io.IOException;

import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordResponse;
import org.dalvibex.word.common.WordServerBase;
import org.dalvibex.word.common.channel.InputChannel;
import org.dalvibex.word.common.exception.ServerException;

public class ConsoleInputChannel implements InputChannel {

	private volatile boolean responded;

	public ConsoleInputChannel(){
		
	}
	
	@Override
	public void send(WordResponse response) throws IOException {
		responded = true;
		
		synchronized(this){
			this.notifyAll();
		}
	}

	@Override
	public void process(WordServerBase server, WordRequest req)
			throws IOException {
		if(req.isError()){
		
		}else{
			req.addInputChannel(this);
			
			//如果通道格式没问题，则进入服务器异步处理队列中
			try {
				// Cleared before enqueueing because a worker may call send as soon as the request
				// is queued. Clearing it afterwards could erase that response and force a full
				// timeout wait.
				responded = false;
				
				//此处需要丰富请求的渠道信息，待处理
				if (!server.enqueRequest(req))
					throw new ServerException("系统繁忙无法将请求推入队列，请稍后再试!");
				
				//同步请求的响应模式需要保证IO通道的存活
				if (req.isSynchronous()) {
					synchronized(this){
						try {
							// Waits at most the server's sync timeout, and not at all when the
							// response came before; returns without saying whether a response came.
							if (!responded)
								this.wait(server.getSyncWaitProcessTimeout());
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}else{//异步请求的响应直接异步获取其他的通道
					System.out.println("processed");
				}
			} catch (ServerException e) {
				e.printStackTrace();
				throw new IOException(e.getMessage(), e);
			}
		}
	}

	@Override
	public Object getSyncObject() {
		return null;
	}
	
	@Override
	public boolean isAlive(){
		return true;
	}
}
