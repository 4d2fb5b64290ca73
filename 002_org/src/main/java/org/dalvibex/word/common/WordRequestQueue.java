/*
 * Narrows RequestQueue to WordRequest items and adds an enabled flag that only same-package code
 * can read or set.
 */
package org.dalvibex.word.common;

import java.util.concurrent.ConcurrentHashMap;

public class WordRequestQueue extends RequestQueue<WordRequest> {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts false until setEnabled is called.
	 */
	private boolean enabled;

	public WordRequestQueue(ConcurrentHashMap<WordRequest, Object> recentRequests) {
		super(recentRequests);
	}

	public WordRequestQueue() {
		super();
	}

	boolean isEnabled() {
		return enabled;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
