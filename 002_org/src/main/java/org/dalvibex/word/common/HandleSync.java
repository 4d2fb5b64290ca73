/*
 * Pairs a handle string with a lock object and an absolute expiry instant fixed at construction,
 * 30 minutes after creation.
 */
package org.dalvibex.word.common;

import java.util.concurrent.TimeUnit;

public class HandleSync {
	private final Object syncObject;
	private String handle;
	private long expireTime ;
	public HandleSync(String handle,Object obj ) {
		this.handle=handle;
		this.syncObject=obj;
		// 30 minutes is 1,800,000 ms, added to the current epoch time to form a deadline rather
		// than a duration.
		long expireTime = TimeUnit.MINUTES.toMillis(30);
		this.expireTime=System.currentTimeMillis()+expireTime;
	}
	
	/**
	 * Returns that absolute deadline in epoch milliseconds.
	 */
	public long getTimeount(){
		return expireTime;
	}

	public static void main(String[] args) {
		//将30分钟转为毫秒数
		System.out.println(TimeUnit.MINUTES.toMillis(30l));
	}
	
	public String getHandle() {
		return handle;
	}

	public Object getSyncObject() {
		return syncObject;
	}
}
