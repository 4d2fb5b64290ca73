/*
 * Ordered list of LogicHeader entries, which LogicHeader reads from its context.
 */
package org.dalvibex.word.tagging.core;

import java.util.ArrayList;

/** 逻辑标题的大纲 */
class LogicOutline extends ArrayList<LogicHeader> {
	private static final long serialVersionUID = 1L;
}
