/*
 * Declares what the server needs from a word-service request: a load-balancing channel, query,
 * synchronous and asynchronous flags, error state, uploaded input channels and a business header.
 * An implementation is filled by loadRequest from a header and an XML element. It is then checked
 * by validateProtocol, which returns null on success or an error text, and can be saved or turned
 * into a redo record. getHandle is the key under which a processed result is looked up.
 */
package org.dalvibex.word.common;

import java.net.ProtocolException;
import java.util.List;

import org.dalvibex.word.common.channel.InputChannel;
import org.dalvibex.word.common.db.TraceInfo;
import org.dalvibex.word.common.protocol.BizHeader;
import org.dalvibex.word.common.protocol.OnlineRecord;

import system.qizx.xdm.XdmElement;

public interface WordRequest extends Request, TraceInfo {

	/**
	 * 获取请求的负载均衡的通道号。
	 */
	int getChannel();

	/**
	 * 是否只是get查询
	 * 
	 * @return true表示相对于set请求的get仅查询。
	 */
	boolean isQuery();

	/**
	 * 是否同步请求,即客户端请求服务器端，服务器不用做重做日志，立即处理完成返回客户端。
	 */
	boolean isSynchronous();

	/**
	 * 是否错误
	 */
	boolean isError();

	/**
	 * 错误信息
	 */
	String getErrorMessage();

	/**
	 * 创建待客户端等待的响应信息,在客户端大于最大连接请求数时服务器不能处理应用当前请求而把自身返回的结果。 <br>
	 * 该响应在客户端获取响应后客户端重新发起相同的请求，服务器端根据句柄取出处理完成的结果(或重新发起处理)。
	 *
	 * @param ticket
	 *            票号
	 */
	WordResponse createWaitingResponse(String ticket);

	/**
	 * 获取请求上传的通道对象
	 */
	List<InputChannel> getInputChannels();

	/**
	 * 添加上传的通道对象
	 */
	void addInputChannel(InputChannel channel);

	/** 业务请求的头信息 */
	BizHeader getHeader();

	/**
	 * 加载业务请求信息头，子类需要重载以解析请求信息。
	 * 
	 */
	void loadRequest(BizHeader header, XdmElement requestNode) throws ProtocolException;

	/**
	 * 保存请求，用于redo或缓存等操作。
	 */
	void save(ServerContext factory);

	/**
	 * 创建Redo日志内容。
	 */
	OnlineRecord createRedoLog();

	/**
	 * 校验报文内容合法性。
	 *
	 * @return 验证成功返回null,否则返回错误提示信息串。
	 */
	String validateProtocol();

	/**
	 * 校验报文内容合法性，扩展方法
	 * 
	 * @param factory
	 *            服务器上下文
	 * @return 验证成功返回null,否则返回错误提示信息串。
	 */
	String validateProtocol(ServerContext factory);

	/** 获取请求句柄，未处理前根据请求报文获取该句柄，处理完成后客户端根据句柄取结果 */
	String getHandle();

	/** 是否从redis取出的请求信息 */
	void setFromRedis(boolean fromRedis);

	/**
	 * 是否通过redis获取的请求
	 */
	boolean isFromRedis();

	/**
	 * 是否异步请求，true表示客户端发起请求后即返回。
	 */
	boolean isAsync();

	String toJson();

	void clear();

	/**
	 * Throws Exception, wider than WordResponse.toXml's IOException, so callers must handle any
	 * checked exception.
	 */
	String toXml() throws Exception;

	/**
	 * 创建错误响应信息
	 *
	 * @param error
	 *            请求报文内容错误。
	 */
	WordResponse createErrorResponse(String error);
}
