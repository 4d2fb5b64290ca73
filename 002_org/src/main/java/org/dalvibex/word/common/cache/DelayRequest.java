/*
 * Pairs a request with an absolute expiry instant in epoch milliseconds, fixed at construction;
 * getTimeout returns that instant, not a duration.
 */
package org.dalvibex.word.common.cache;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.dalvibex.word.common.Request;

/**
 * 延迟请求实体类
 * 
 *
 */
public class DelayRequest {
	/**
	 * 请求
	 */
	private Request request;
	/**
	 * 超时时间
	 */
	private long expireTime;

	public Request getRequest() {
		return request;
	}

	public long getTimeout() {
		return expireTime;
	}

	public DelayRequest(Request request, int timeOut) {
		super();
		this.request = request;
		Date date = new Date();
		// Seconds become milliseconds added to now; for example, timeOut 30 gives now plus 30000,
		// and a negative value gives a past instant.
		date.setTime(date.getTime() + TimeUnit.SECONDS.toMillis(timeOut));
		this.expireTime = date.getTime();
	}

}
