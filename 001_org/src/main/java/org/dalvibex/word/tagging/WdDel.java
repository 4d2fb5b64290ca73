/*
 * Deletion revision element whose getInnerText always returns an empty string, so deleted text is
 * never reported as this node's own text.
 */
package org.dalvibex.word.tagging;

import system.qizx.xdm.XdmDocument;

/**
 * Word内容删除修订。
 * <list>
 * <item>由于内控标签选取范围对标签节点的影响，必须将<br/>
 * 不该属于当前内控归属的删除标签去掉<br/>
 * </item>
 * <item>还原修订</item>
 * <item>取得内控时，必须去掉修订标签，&lt;w:del&gt;不可能包含内控</item>
 * </list>
 * 
 */
final class WdDel extends WdRevisionElement {
	private static final long serialVersionUID = 1L;

	WdDel(String namespaceURI, String qualifiedName, String publicId,
			XdmDocument ownerDocument) {
		super(namespaceURI, qualifiedName, publicId, ownerDocument);
	}
	
	@Override
	public String getInnerText() {
		return "";
	}
}
