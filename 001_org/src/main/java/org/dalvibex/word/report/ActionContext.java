/*
 * Holds one flag, below, set once by the package-private constructor on top of MappingContext.
 */
package org.dalvibex.word.report;

/**
 * 上下文环境
 * 
 *
 */
public class ActionContext extends MappingContext {

	boolean below;

	ActionContext(boolean below) {
		this.below = below;
	}
}
