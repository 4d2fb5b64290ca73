/*
 * No-op DBWriteService: every method returns at once, so any traces and exceptions passed in are
 * dropped.
 */
package org.dalvibex.word.common.db;

public class DummyDBWriteService implements DBWriteService {

	@Override
	public void save(TraceInfo info) {

	}

	@Override
	public void startup() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void occurException(String err, Exception ex) {
	}

}
