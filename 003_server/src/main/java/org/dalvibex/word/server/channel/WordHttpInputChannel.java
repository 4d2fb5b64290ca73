/*
 * Answers one HTTP request with XML. Malformed requests get a bare header at once. Valid ones are
 * queued on the server and then answered either by send from a worker or, on timeout or for
 * asynchronous requests, by the request's waiting response, with the channel marked not alive
 * first. process and send coordinate through the channel's monitor and the volatile responded
 * flag.
 */
package org.dalvibex.word.server.channel;

import java.io.IOException;
import java.io.OutputStream;

import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordResponse;
import org.dalvibex.word.common.WordServerBase;
import org.dalvibex.word.common.channel.HttpInputChannel;
import org.dalvibex.word.common.exception.ServerException;
import org.dalvibex.word.common.protocol.BizHeader;
import org.dalvibex.word.common.protocol.WordRequestBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 内嵌XBRL报告系统HTTP协议的接入处理程序 对流输出的并发访问可能会产生问题，需要协调一次响应。
 */
public class WordHttpInputChannel extends HttpInputChannel {
	
	private volatile boolean responded;

	public WordHttpInputChannel(HttpServletRequest req, HttpServletResponse rsp) {
		super(req, rsp);
	}

	@Override
	public synchronized void send(WordResponse res) throws IOException {
		// The flag is set before writing and notifyAll sits in finally, so a waiting caller sees
		// the response and wakes even if the write fails; the whole send holds the channel's
		// monitor, so that caller returns only once the write is over.
		responded = true;
		try{
			HttpServletResponse httpResp = getResponse();
			httpResp.setContentType("text/xml");
			OutputStream os = httpResp.getOutputStream();
			
			String str = res.toXml();
			os.write(str.getBytes("UTF-8"));
			os.close();		
		}finally{
			synchronized(this){
				this.notifyAll();
			}
		}
	}

	@Override
	public void process(final WordServerBase server, WordRequest req)
			throws IOException {
		// validateProtocol yields a message for a bad request and null otherwise; either that
		// message or an error request skips queueing entirely.
		String error = req.validateProtocol();
		if (req.isError() || error != null) {//出现了异常协议,立即向客户端提供响应
			BizHeader header = req.getHeader();
			if (header != null)
				header = header.clone();
			if (header == null)
				header = new BizHeader();
			// Status and body are both set to 0. The message comes from the error request when
			// there is one, and otherwise from validateProtocol.
			header.setStatus(0);
			if (req instanceof WordRequestBase.ErrorRequest) {
				header.setMessage(((WordRequestBase.ErrorRequest) req).getErrorMessage());
			} else {
				header.setMessage(error);
			}
			// no response body, so
			header.setBody(0);

			HttpServletResponse httpResp = getResponse();
			httpResp.setContentType("text/xml");
			OutputStream os = httpResp.getOutputStream();
			os.write(header.toXml().getBytes("UTF-8"));
			os.close();
			return;// 直接返回
		}
		req.addInputChannel(this);
		// 如果通道格式没问题，则进入服务器异步处理队列中
		try {
			// Reset before enqueueing so that a response a worker sends right after queueing is
			// not wiped out.
			responded = false;
			
			// 此处需要丰富请求的渠道信息，待处理
			if (!server.enqueRequest(req))
				throw new ServerException("系统繁忙无法将请求推入队列，请稍后再试!");
			if (req.isSynchronous()) {
				// 同步请求的响应模式需要保证IO通道的存活
				synchronized(this){
					try {
						// wait releases the monitor, which lets the synchronized send run and
						// write while process is parked here.
						if (!this.responded)
							this.wait(server.getSyncWaitProcessTimeout());
						// Checked again after waking: a value that is still false means the
						// timeout passed, and the client gets the waiting response instead. A null
						// waiting response leaves the HTTP body unwritten.
						if(!this.responded){
							// 直接向客户端反馈队列中等待的情况，客户端应该延时进行异步查询
							setAlive(false);
							WordResponse r = req.createWaitingResponse("同步执行等待超时，请重新验证或查询!");
							if (r != null) {// 直接返回等待队列的路由信息
								HttpServletResponse httpResp = getResponse();
								httpResp.setContentType("text/xml");
								OutputStream os = httpResp.getOutputStream();
								os.write(r.toXml().getBytes("UTF-8"));
								os.close();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				// 异步请求直接向客户端反馈队列中等待的情况，客户端应该延时进行异步查询
				setAlive(false);
				// Asynchronous requests never wait: the client gets the waiting response, with no
				// message, right after queueing.
				WordResponse r = req.createWaitingResponse(null);
				if (r != null) {// 直接返回等待队列的路由信息
					HttpServletResponse httpResp = getResponse();
					httpResp.setContentType("text/xml");
					OutputStream os = httpResp.getOutputStream();
					os.write(r.toXml().getBytes("UTF-8"));
					os.close();
				}
			}
		} catch (ServerException e) {
			e.printStackTrace();
			// A full queue reaches the caller as an IOException that wraps the ServerException.
			throw new IOException(e.getMessage(), e);
		}
	}
}
