/*
 * Exposes a trace memo and an integer count of saves.
 */
package org.dalvibex.word.common.db;

public interface TraceInfo {
	TraceMemo getTraceMemo();
	int getSaveTimes();
}
