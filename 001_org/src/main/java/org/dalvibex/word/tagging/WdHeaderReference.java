/*
 * Header or footer reference element that exposes its type and relationship id attributes.
 */
package org.dalvibex.word.tagging;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 页眉或页脚
 */
public class WdHeaderReference extends XdmElement {
	private static final long serialVersionUID = 1L;

	WdHeaderReference(String prefix, String localname, String namespaceURI,
			XdmDocument ownerDocument) {
		super(prefix, localname, namespaceURI, ownerDocument);
	}

	/**
	 * 获取页眉当前类型
	 * @return 页眉:even 偶数页、first 首页、default 奇数页（默认） 
	 * 页脚:even 偶数页、first 首页、default 奇数页（默认） 
	 */
	public String getHeaderType() {
		// Attributes are matched by local name only, so any namespace prefix is accepted; the
		// first match wins, and a missing attribute gives an empty string.
		XdmNode attr = (XdmNode) this.getFirstAttribute();
		while (attr != null) {
			if (attr.getLocalName().equals("type")) {
				return attr.getInnerText();
			}
			attr = (XdmNode) attr.getNextSibling();
		}
		return "";
	}

	/**
	 * 获取页眉id 引用 rId
	 */
	public String getRefId() {
		// Same scan as getHeaderType, matched on 'id'.
		XdmNode attr = (XdmNode) this.getFirstAttribute();
		while (attr != null) {
			if (attr.getLocalName().equals("id")) {
				return attr.getInnerText();
			}
			attr = (XdmNode) attr.getNextSibling();
		}
		return "";
	}

}
