/*
 * Callable that, when called, hands one request to the server context's asynchronous queue.
 */
package org.dalvibex.word.common.cache;

import java.util.concurrent.Callable;

import org.dalvibex.word.common.Request;
import org.dalvibex.word.common.ServerContext;

public class DelayRequestCaller implements Callable<Boolean> {

	private Request request;

	private ServerContext context;

	public DelayRequestCaller(ServerContext context, Request request) {
		this.context = context;
		this.request = request;
	}

	@Override
	public Boolean call() throws Exception {
		// Returns false without enqueuing if either reference is null; exceptions from
		// enqueAsyncRequest propagate to the caller of call.
		if (request != null && context != null) {
			context.enqueAsyncRequest(request);
			return true;
		}
		return false;
	}

}
