/*
 * Contract for placeholder sources, giving a name and a fixed flag.
 */
package org.dalvibex.word.template;

public interface IOccSource {

	/**
	 * 占位符名称.
	 */
	String getName();
	/**
	 * 是否为固定占位符.
	 */
	boolean fixedOcc();
}
