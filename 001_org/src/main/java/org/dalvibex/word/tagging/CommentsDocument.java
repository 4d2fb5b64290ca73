/*
 * Builds the element tree of comments.xml. The comments and comment elements of the
 * WordprocessingML main namespace become WdComments and WdComment, and every other element is left
 * to WordDocument; lookups then scan the root's direct children.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.List;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Document model for comments.xml. Its comments and comment elements are built as WdComments and
 * WdComment; paragraphs and runs inside them are the usual Word elements.
 */
public class CommentsDocument extends WordDocument {

	private static final long serialVersionUID = 1L;

	@Override
	public XdmElement createElement(String prefix, String localName, String uri) {
		// Only that namespace matches; a comment element under any other URI falls through to the
		// generic element.
		if ("http://schemas.openxmlformats.org/wordprocessingml/2006/main".equals(uri)) {
			if ("comments".equals(localName))
				return new WdComments(prefix, localName, uri, this);
			if ("comment".equals(localName))
				return new WdComment(prefix, localName, uri, this);
		}
		return super.createElement(prefix, localName, uri);
	}

	/**
	 * 创建批注根节点（未加入文档）
	 */
	public WdComments createComments() {
		// The node belongs to this document but has no parent, so the caller must append it.
		return new WdComments("w", "comments", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", this);
	}

	/**
	 * 全部批注
	 */
	public List<WdComment> getAllComments() {
		List<WdComment> list = new ArrayList<WdComment>();
		XdmElement root = getDocumentElement();
		if (root != null) {
			// Only direct children of the root are seen, so comment elements nested deeper are not
			// returned.
			for (XdmNode node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof WdComment)
					list.add((WdComment) node);
			}
		}
		return list;
	}

	/**
	 * 按w:id查找批注，找不到时返回null
	 */
	public WdComment getCommentById(String commentId) {
		// The list is rebuilt on each call; with duplicate ids the first in document order wins,
		// and a null id matches nothing.
		for (WdComment comment : getAllComments()) {
			if (commentId != null && commentId.equals(comment.getID()))
				return comment;
		}
		return null;
	}
}
