/*
 * A loader context that prints and keeps every non-null message whose id is neither "1" nor "0";
 * XbrlTaxonomyCache.loadTaxonomy uses it.
 */
package org.dalvibex.word.common.cache;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.HandlerContext;
import net.gbicc.xbrl.core.XbrlMessage;

/**
 * 在加载分类标准时收集消息的上下文，忽略编号为“1”和“0”的消息。
 *
 */
class MessageCollectingContext extends HandlerContext {
	private List<XbrlMessage> messages = new ArrayList<XbrlMessage>();

	public void sendMessage(XbrlMessage xbrlMessage) {
		if (xbrlMessage != null && !"1".equals(xbrlMessage.getId()) && !"0".equals(xbrlMessage.getId())) {
			System.out.println(xbrlMessage);

			// The message is added under the list's own lock, so concurrent senders cannot corrupt
			// the ArrayList.
			synchronized (this.messages) {
				messages.add(xbrlMessage);
			}
		}
	}
}
