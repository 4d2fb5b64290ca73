/*
 * Orders XDM elements by their document order number.
 */
package org.dalvibex.word.utils;

import java.util.Comparator;

import system.qizx.xdm.XdmElement;

/**
 * XDM DOM节点文档顺序比较器。
 */
public class DomComparator implements Comparator<XdmElement> {

	/**
	 * 实例化一个 {@link DomComparator} 类的新实例。
	 */
	public DomComparator() {

	}

	/**
	 * 此属性返回缺省的比较器。
	 */
	public static final DomComparator DEFAULT = new DomComparator();

	/**
	 * A null counts as Integer.MAX_VALUE, so it sorts after every element, and two nulls compare
	 * as equal.
	 */
	@Override
	public int compare(XdmElement o1, XdmElement o2) {
		if (o1 == null || o2 == null) {
			int v1 = o1 != null ? o1.getDocumentOrder() : Integer.MAX_VALUE;
			int v2 = o2 != null ? o2.getDocumentOrder() : Integer.MAX_VALUE;
			return v1 - v2;
		}

		return o1.getDocumentOrder() - o2.getDocumentOrder();
	}

}
