/*
 * Holds the servlet request and response pair for an input channel, plus an alive flag that starts
 * true and a sync object; subclasses supply send and process and read the pair through the
 * protected getters.
 */
package org.dalvibex.word.common.channel;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class HttpInputChannel implements InputChannel {

	protected HttpServletRequest getRequest() {
		return request;
	}

	protected HttpServletResponse getResponse() {
		return response;
	}

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private boolean alive = true;

	/**
	 * 是否处于活动状态
	 * 
	 * @return
	 */
	@Override
	public boolean isAlive() {
		return this.alive;
	}

	/**
	 * 设置活动状态
	 * 
	 * @param value
	 */
	public void setAlive(boolean value) {
		this.alive = value;
	}

	private final Object syncObject;

	/**
	 * 同步对象
	 * 
	 * @return
	 */
	@Override
	public Object getSyncObject() {
		return this.syncObject;
	}

	public HttpInputChannel(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
		this.syncObject = new Object();
	}

	/**
	 * Passing the same syncObj to several channels makes getSyncObject return one shared object
	 * for all of them; the two-argument constructor gives each channel its own new object.
	 */
	public HttpInputChannel(HttpServletRequest request, HttpServletResponse response, Object syncObj) {
		this.request = request;
		this.response = response;
		this.syncObject = syncObj;
	}
}
