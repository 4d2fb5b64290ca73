/*
 * Carries the place where a protocol error happened and its exception, as a TraceInfo. The trace
 * memo is created on first request, and getSaveTimes returns the count from before the call and
 * then adds one, giving 0, 1, 2 and so on.
 */
package org.dalvibex.word.common.protocol;

import org.dalvibex.word.common.db.TraceInfo;
import org.dalvibex.word.common.db.TraceMemo;

public class ProtocolOccurException implements TraceInfo {
	private String where;
	private Exception ex;
	private TraceMemo traceMemo;
	private int saveTimes;

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public Exception getEx() {
		return ex;
	}

	public void setEx(Exception ex) {
		this.ex = ex;
	}

	@Override
	public TraceMemo getTraceMemo() {
		if (traceMemo == null) {
			traceMemo = new TraceMemo();
		}
		return traceMemo;
	}

	/**
	 * 返回已保存次数，并将次数加一.
	 */
	@Override
	public int getSaveTimes() {
		return saveTimes++;
	}
}
