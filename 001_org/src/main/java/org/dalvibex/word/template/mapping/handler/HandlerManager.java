/*
 * Forwards each parse event to every registered handler, in the order the handlers were added. The
 * caller feeds placeholders, sections and items in document order and finishes with endProc, which
 * lets each handler resolve its links and reset.
 */
package org.dalvibex.word.template.mapping.handler;

import java.util.ArrayList;

import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;

/**
 * Mapping 解析处理器
 */
public class HandlerManager {
	/**
	 * 各种处理器的集合
	 */
	private ArrayList<BaseHandler> handlers;

	public HandlerManager() {
		this.handlers = new ArrayList<BaseHandler>();
	}

	public void add(BaseHandler handler) {
		this.handlers.add(handler);
	}

	public void procPlaceholder(MapPlaceholder item) {
		// Each handler keeps its own currentPage, so a page placeholder must reach all of them
		// before the items that follow it.
		for (BaseHandler h : this.handlers) {
			h.procPlaceholder(item);
		}
	}

	public void procSection(MapSection item) {
		for (BaseHandler h : this.handlers) {
			h.procSection(item);
		}
	}

	public void procItem(MapItemType item) {
		for (BaseHandler h : this.handlers) {
			h.procItem(item);
		}
	}

	public void endProc() {
		for (BaseHandler h : this.handlers) {
			h.endProc();
		}
	}
}
