/*
 * Holds the placeholders listed under one template element. Load walks the element's children in
 * document order, builds an XmtPlaceholder with this node as parent for each child element in the
 * mapping namespace, and appends it to the list. GetPlaceholderByProperty then looks one up by its
 * content and look.
 */
package org.dalvibex.word.template;

import java.util.ArrayList;

import org.dalvibex.word.template.mapping.CcStyleTableType;
import org.dalvibex.word.template.mapping.PlaceholderColor;
import org.dalvibex.word.template.mapping.SectionContentType;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class XmtPlaceholders extends XmtNode {

	public XmtPlaceholders(XmtNode parent) {
		super(parent);
	}

	private ArrayList<XmtPlaceholder> placeholders;

	/**
	 * The list is created on first access, so even after setPlaceholders(null) the next call
	 * returns an empty list.
	 */
	public final ArrayList<XmtPlaceholder> getPlaceholders() {
		if (placeholders == null)
			placeholders = new ArrayList<XmtPlaceholder>();
		return placeholders;
	}

	public final void setPlaceholders(ArrayList<XmtPlaceholder> value) {
		placeholders = value;
	}

	public final void Load(XdmElement element) {
		XdmNode nd = element.getFirstChild();
		while (nd != null) {
			if (nd.isElement()) {
				XdmElement ele = (XdmElement) ((nd instanceof XdmElement) ? nd : null);
				// Local names are not checked, so any element in this namespace is read as a
				// placeholder.
				if ("http://mapping.word.org/2012/template".equals(nd.getNamespaceURI())) {
					XmtPlaceholder ph = new XmtPlaceholder(this);
					ph.Load(ele);
					this.getPlaceholders().add(ph);
				}
			}
			nd = nd.getNextSibling();
		}
	}

	/**
	 * 获取占位符
	 * 
	 * @param InnerText
	 * @param Underline
	 * @param Color
	 * @return
	 */
	public final XmtPlaceholder GetPlaceholderByProperty(String InnerText, boolean Underline,
			PlaceholderColor Color, SectionContentType format, CcStyleTableType table) {
		// Returns the first match in list order, or null. placeholderName is not compared, and
		// InnerText must be non-null because equals is called on it.
		for (XmtPlaceholder item : this.getPlaceholders()) {
			if (InnerText.equals(item.getInnerText())
					&& item.getUnderline() == Underline && item.getColor() == Color
					&& item.getFormat() == format && item.getWithTable() == table) {
				return item;
			}
		}
		return null;
	}

}
