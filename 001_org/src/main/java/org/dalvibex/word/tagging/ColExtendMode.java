package org.dalvibex.word.tagging;

/**
 * 列扩展模式。
 */
public enum ColExtendMode {
	/**
	 * 序号递增的序列列。
	 */
	SerialColumn
}
