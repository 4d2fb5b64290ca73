/*
 * Concurrent map keyed by file path, with values stored as plain Object.
 */
package org.dalvibex.word.report;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个模板目录的映射缓存：以文件路径为键，值为 DocumentMapping、IniReader、VersionTable 或 StdDocument。
 */
public class MappingCacheValue extends ConcurrentHashMap<String, Object> {
	/**
	 * Fixed serial version, since ConcurrentHashMap is Serializable.
	 */
	private static final long serialVersionUID = 1L;
}
