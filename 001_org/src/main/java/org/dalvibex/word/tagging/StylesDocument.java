/*
 * The styles part as an XdmDocument. createElement produces typed WdStyles, WdStyle, WdNumbering
 * and WdAbstractNum elements for the WordprocessingML main namespace. It remembers the styles root
 * in _styleRoot, adds each new style to that root's list, and stores rPrDefault as the default
 * style. Style lookups delegate to _styleRoot, and a modified flag records changes.
 */
package org.dalvibex.word.tagging;

import java.util.List;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class StylesDocument extends XdmDocument {
	private static final long serialVersionUID = 1L;
	/**
	 * Null until a styles element is created, getRootStyles builds one, or
	 * getStyleByName/getStyleById read it from the document element.
	 */
	private WdStyles _styleRoot;

	public XdmElement createWdElement(String qname) {
		return createElement("w", qname, "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
	}

	@Override
	public XdmElement createElement(String prefix, String qname, String namespace) {
		if (namespace == "http://schemas.openxmlformats.org/wordprocessingml/2006/main") {
			if ("style".equals(qname)) {
				WdStyle style = new WdStyle(prefix, qname, namespace, this);
				// A style created before any styles root exists is not added to a list, so the
				// root must be created first.
				if (this._styleRoot != null)
					this._styleRoot._stylesList.add(style);
				return style;
			} else if ("styles".equals(qname)) {
				this._styleRoot = new WdStyles(prefix, qname, namespace, this);
				return this._styleRoot;
			} else if ("numbering".equals(qname)) {
				return new WdNumbering(prefix, qname, namespace, this);
			} else if ("abstractNum".equals(qname)) {
				return new WdAbstractNum(prefix, qname, namespace, this);
			}
			else if ("rPrDefault".equals(qname)) {
				// rPrDefault is built as a WdStyle and becomes the current root's default style.
				WdStyle defaultStyle = new WdStyle(prefix, qname, namespace, this);
				if (this._styleRoot != null)
					this._styleRoot._defaultStyle = defaultStyle;
				return defaultStyle;
			}
		}
		return super.createElement(prefix, qname, namespace);
	}

	public WdStyle getTableStyle(String styleId) {
		if (this._styleRoot != null)
			return this._styleRoot.getTableStyle(styleId);
		return null;
	}

	public WdStyles getRootStyles() {
		XdmElement root = this.getDocumentElement();
		// If the document element is missing or is not WdStyles, a new empty WdStyles replaces it,
		// and the old root and its children are removed.
		if (root == null || (root instanceof WdStyles) == false) {
			this._styleRoot = new WdStyles("w", "styles", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", this);
			if (root != null)
				this.removeChild(root);

			this.appendChild(this._styleRoot);
		}
		return (WdStyles) this.getDocumentElement();
	}

	public WdStyle getNormalTableStyle() {
		// getRootStyles runs first to make sure a WdStyles root exists; the lookup then goes
		// through _styleRoot.
		if (this.getRootStyles() != null)
			return this._styleRoot.getNormalTableStyle();
		return null;
	}

	public WdStyle getTableGridStyle() {
		if (this.getRootStyles() != null)
			return this._styleRoot.getTableGridStyle();
		return null;
	}

	WdStyle getParagraphStyle(String styleId) {
		if (this.getRootStyles() != null)
			return this._styleRoot.getParagraphStyle(styleId);
		return null;
	}

	public List<WdStyle> getStyles() {
		if (this.getRootStyles() != null)
			return this._styleRoot.getStyles();
		return null;
	}

	public WdStyle getDefaultStyle() {
		return this.getRootStyles().getDefaultStyle();

	}

	/**
	 * 是否被修改
	 */
	public boolean isModified() {
		return isModified;
	}

	public void setModified(boolean isModified) {
		this.isModified = isModified;
	}

	/**
	 * 是否被修改
	 */
	private boolean isModified;

	public WdStyle getStyleByName(String styleName) {
		// A document element that is not WdStyles makes this cast throw ClassCastException; a null
		// document element leads to a null result.
		if (this._styleRoot == null)
			this._styleRoot = (WdStyles) this.getDocumentElement();

		if (this._styleRoot != null)
			return this._styleRoot.getStyleByName(styleName);
		return null;
	}

	public WdStyle getStyleById(String styleId) {
		if (this._styleRoot == null)
			this._styleRoot = (WdStyles) this.getDocumentElement();

		if (this._styleRoot != null)
			return this._styleRoot.getStyle(styleId);
		return null;
	}

	public WdStyle appendStyle(WdStyle style, String newStyleId) {
		// Returns the style as added to this document (a copy under newStyleId when it comes from
		// another document); without a styles root nothing is added and null is returned.
		if (this._styleRoot != null)
			return this._styleRoot.appendStyle(style, newStyleId);

		return null;
	}

	public WdStyle getNormalParagraphStyle() {
		// Unlike the getters above, this does not call getRootStyles, so it returns null while
		// _styleRoot is unset.
		if (this._styleRoot != null)
			return this._styleRoot.getNormalParagraphStyle();
		return null;
	}
}
