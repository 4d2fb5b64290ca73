/*
 * Immutable record of a file path and its deletion instant in epoch milliseconds.
 */
package org.dalvibex.word.common.cache;

import java.util.Date;

/**
 * 需要删除的文件信息
 *
 */
public final class RemovableFile {
	private String fileName;
	private long timeoutMillis;

	public RemovableFile(String fileName, Date deleteTime) {
		this.fileName = fileName;
		// A null deleteTime is stored as 0.
		timeoutMillis = deleteTime != null ? deleteTime.getTime() : 0;
	}

	/**
	 * 获取文件名称。
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * 获取超时删除时间（毫秒）
	 */
	public long getTimeout() {
		return timeoutMillis;
	}
}
