package org.dalvibex.word.tagging.chart;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * Element type for a val element; it has no behaviour beyond XdmElement's.
 */
public class CtVal extends XdmElement {
	private static final long serialVersionUID = 1L;

	/**
	 * 
	 * @param prefix
	 *            前缀
	 * @param ln
	 *            本地名称
	 * @param namespace
	 *            命名空间
	 * @param doc
	 *            文档
	 */
	public CtVal(String prefix, String ln, String namespace, XdmDocument doc) {
		super(prefix, ln, namespace, doc);
	}
}
