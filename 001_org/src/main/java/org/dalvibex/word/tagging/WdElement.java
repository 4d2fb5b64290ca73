/*
 * Base element for Word XML nodes. It adds tree navigation (owning table, top element under body,
 * ancestry), depth-first search for content controls by tag, and lookup of the outline heading
 * that precedes the element in document order. getContentControlFromName and wrapControl rely on
 * getOwnerDocument, which returns null when the owner is not a WordDocument. wrapControl creates a
 * control through the document, places this node inside it and registers it.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;
import system.qizx.xdm.BasicNode;
import system.qizx.xdm.CoreDataModel;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class WdElement extends XdmElement {

	private static final long serialVersionUID = 1L;

	WdElement(String namespaceURI, String nameSpacePrefix, String name, XdmDocument ownerDoc, int uriId) {
		super(namespaceURI, nameSpacePrefix, name, ownerDoc, uriId);
	}

	public WdElement(String namespaceURI, String qualifiedName,
			String publicId, XdmDocument ownerDocument) {
		super(namespaceURI, qualifiedName, publicId, ownerDocument);
	}

	public WdElement(CoreDataModel owner, QName qname) {
		super(owner, qname);
	}

	public XdmElement element(String localName) {
		return XdmHelper.element(this, localName);
	}

	/**
	 * 取得修所属的表格。
	 * 
	 * @return 所属表格，不在表格中时为null
	 */
	public WdTable getOwnerTable() {
		for (XdmElement p = getParent(); p != null; p = p.getParent()) {
			if (p instanceof WdTable)
				return (WdTable) p;
		}
		return null;
	}

	/**
	 * 必须清除内控标识及控件内容。
	 * 
	 * @param mapping 模板批注
	 * @throws DataModelException
	 */
	public void clearContentControlsIdAndContent(DocumentMapping mapping)
			throws DataModelException {
		// Whether this element lies inside a table is decided once here and passed unchanged to
		// every descendant.
		clearContentControlsIdAndContent(mapping, getOwnerTable() != null);
	}

	public void clearContentControlsIdAndContent(DocumentMapping mapping,
			boolean testIsInTable) throws DataModelException {
		// Recurses only through WdElement children; any other node is skipped together with its
		// subtree.
		for (XdmNode p = this.getFirstChild(); p != null; p = p.getNextSibling()) {
			if (p.isElement()) {
				if (p instanceof WdElement) {
					WdElement element = (WdElement) p;
					element.clearContentControlsIdAndContent(mapping,
							testIsInTable);
				}
			}
		}
	}

	/**
	 * 取得所属文档对象。
	 * 
	 */
	@Override
	public WordDocument getOwnerDocument() {
		XdmDocument doc = super.getOwnerDocument();
		if (doc instanceof WordDocument) {
			return (WordDocument) doc;
		}
		return null;
	}

	/**
	 * 删除当前的节点。
	 * 
	 */
	public void delete() {
		XdmElement dad = getParent();
		if (dad != null) {
			dad.removeChild(this);
		}
	}

	/**
	 * 取得当前段落的顶层节点。
	 * 
	 * @return body下的顶层节点，找不到时为当前节点
	 */
	public XdmElement getTopElement() {
		// Climbs until a parent is an element named body and returns the child directly under it;
		// with no body ancestor, this element itself is returned.
		XdmElement node = this;
		while (node != null) {
			XdmElement parent = node.getParent();
			if (parent != null && parent.getNodeType() == XdmNodeType.Element) {
				String d = parent.getLocalName();
				if (d.equals("body")) {
					return node;
				}
			}
			node = parent;
		}
		return this;
	}

	/**
	 * 检查当前节点是否是指定节点的祖先。
	 * 
	 * @param descendant 待检查的节点
	 * @return 是否为祖先
	 */
	public boolean isAncestorOf(XdmNode descendant) {
		if (descendant != null) {
			// Starts from the parent, so a node is never its own ancestor. The walk stops at the
			// first parent that is not an element, such as the document node.
			XdmElement node = descendant.getParent();
			while (node != null && node.getNodeType() == XdmNodeType.Element) {
				if (node == this) {
					return true;
				}
				node = node.getParent();
			}
		}
		return false;
	}

	public List<WdContentControl> getContentControls(BasicNode element,
			String tag) throws DataModelException {
		List<WdContentControl> items = new ArrayList<WdContentControl>();
		// Each direct child that is a control with the tag is collected. Any other element
		// contributes at most the first match getContentControl finds in it.
		for (BasicNode p = element.firstChild(); p != null; p = p.nextSibling()) {
			if (p.isElement()) {
				if (p instanceof WdContentControl) {
					WdContentControl xe = (WdContentControl) p;
					if (tag.equals(xe.getTag())) {
						items.add(xe);
					}
				} else {
					WdContentControl xe = getContentControl(p, tag);
					if (xe != null) {
						items.add(xe);
					}
				}
			}
		}
		return items;
	}

	public WdContentControl getContentControl(BasicNode element, String tag)
			throws DataModelException {
		// Searches child elements depth-first and does not look inside a control whose tag
		// differs. An empty tag or a null element gives null.
		if (!StringUtils.isEmpty(tag) && element != null) {
			for (BasicNode p = element.firstChild(); p != null; p = p
					.nextSibling()) {
				if (p.isElement()) {
					if (p instanceof WdContentControl) {
						WdContentControl xe = (WdContentControl) p;
						if (tag.equals(xe.getTag())) {
							return xe;
						}
					} else {
						WdContentControl xe = getContentControl(p, tag);
						if (xe != null) {
							return xe;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 取得大纲树中对应的标题节点。
	 * 
	 * @param outlineTree 大纲节点列表。
	 * @param preferStatic 优先供获取静态大纲节点。
	 * @return 标题节点，找不到时为null
	 */
	public OutlineNode getHeader(OutlineTree outlineTree, boolean preferStatic) {
		List<OutlineNode> outlines = outlineTree.getOutlineList(preferStatic);
		int[] starts = outlineTree.getOutlinePositions(preferStatic);
		// starts holds the ascending start positions of the outlines; the index of the interval
		// that contains this element's document order selects the heading.
		int pos = findPositionIndex(starts, 0, starts.length - 1, getDocumentOrder());
		if (pos != -1) {
			return outlines.get(pos);
		}
		return null;
	}

	/**
	 * 二分查找（折半查找）算法
	 * 
	 * @param values   - 排序数组
	 * @param min      - 开始范围
	 * @param max      - 结束范围
	 * @param position - 指定位置
	 * @return 位置所在区间的下标，找不到时为-1
	 */
	private int findPositionIndex(int[] values, int min, int max, int position) {
		int index = -1;
		int arrLength = values.length;
		// Finds the last index whose value is at most position. For example, with values {0,10,25}
		// and position 12, mid=1, 10<=12 and 25>12, so 1 is returned. A position below values[0]
		// gives -1.
		while (min <= max) {
			// 求中间值
			int mid = (min + max) / 2;
			// 指定的正好是中间位置
			if (values[mid] <= position && (mid + 1 >= arrLength || values[mid + 1] > position)) {
				index = mid;
				break;
			} else if (position >= values[mid]) {
				// 大于中间值，则在右半边去寻找
				min = mid + 1;
			} else {
				// 小于中间值，则在左半边去寻找
				max = mid - 1;
			}
		}
		return index;
	}

	/**
	 * 取得当前元素所属的内控容器。
	 * 
	 * @return 所属内控，没有时为null
	 */
	public WdContentControl getParentControl() {
		return XdmHelper.getParentContentControl(this);
	}

	/**
	 * 取得同标题相对应的标题节点。
	 * 
	 * @param outlines 标题大纲。
	 * @return 标题节点，找不到时为null
	 */
	public OutlineNode getHeader(List<OutlineNode> outlines) {
		// A document order of -1 gives null.
		int order = getDocumentOrder();
		if (order == -1) {
			return null;
		}
		OutlineNode until = null;
		// Keeps the last node at or before this element; for example, orders 3, 7, 12 and element
		// order 9 give the node at 7. A list that ends without a larger order or a DocumentEndNode
		// gives null.
		for (OutlineNode n : outlines) {
			if (n.getOrder() > order || n instanceof DocumentEndNode) {
				return until;
			}
			until = n;
		}
		return null;
	}

	/**
	 * 根据内控标签查找对应的内控。
	 * 
	 * @param tag 内控标签名。
	 * @return 对应的内控
	 */
	public IWordControl getContentControlFromName(String tag) {
		return getOwnerDocument().getContentControlFromName(tag, this);
	}

	/**
	 * 用内控容器包含当前节点。
	 * 
	 * @apiHint: description="用内容控件包含当前节点。"
	 * @param info: '内容控件信息。';
	 * @return Word内容控件对象;
	 */
	public WdContentControl wrapControl(IMapInfo info) {
		if (info == null)
			return null;
		// The control is inserted before this node while the node still holds its place, and then
		// this node is appended to the control's content, so the control takes the node's
		// position. addNewTagControls then registers the new control with the document.
		WordDocument document = getOwnerDocument();
		WdContentControl control = document.createContentControl(info);
		XdmElement content = control.getContent();
		XdmElement me = getParent();
		me.insertBefore(control, this);
		content.appendChild(this);
		document.addNewTagControls(control, false);
		return control;
	}
}
