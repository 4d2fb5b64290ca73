/*
 * Periodic task that, on each run, passes the request of every entry in the context's
 * delayed-request collection to the asynchronous queue.
 */
package org.dalvibex.word.common.cache;

import org.dalvibex.word.common.Request;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.moniter.MonitorAction;

/**
 * 延迟请求入队定时任务。
 */
public class DelayRequestTask implements MonitorAction {
	private ServerContext context;
	private long period = 1000; // 缺省1秒定时监视

	public DelayRequestTask(ServerContext factory) {
		this.context = factory;
	}

	@Override
	public long getPeriod() {
		return period;
	}

	@Override
	public void setPeriod(long period) {
		// Periods below 1 reset to the one-second default.
		this.period = period < 1 ? 1000 : period;
	}

	@Override
	public void run() {
		if (context != null) {
			for (DelayRequest request : context.getDelayRequests()) {
				// The per-entry catch keeps one failing enqueue from stopping the rest of the
				// loop; entries with no request are skipped.
				try {
					Request r = request.getRequest();
					if (r != null) {
						context.enqueAsyncRequest(r);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
}
