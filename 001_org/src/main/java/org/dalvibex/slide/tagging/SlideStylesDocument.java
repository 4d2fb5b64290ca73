/*
 * Parses a styles or numbering part into typed elements. The element factory wraps style, styles,
 * numbering, abstractNum and rPrDefault elements of the WordprocessingML namespace and records
 * styles as they are created. Table and paragraph lookups build their maps lazily from that record
 * on first use, so they see only styles created before that first call.
 */
package org.dalvibex.slide.tagging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dalvibex.word.tagging.StyleType;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class SlideStylesDocument extends XdmDocument {
	private static final long serialVersionUID = 1L;

	
	@Override
	public XdmElement createElement(String prefix, String localName, String namespaceURI) {
		if (namespaceURI == "http://schemas.openxmlformats.org/wordprocessingml/2006/main") {
			if ("style".equals(localName)) {
				SdStyle e = new SdStyle(prefix, localName, namespaceURI, this);
				// Every style element created while parsing is kept here in creation order,
				// whatever its type.
				_styles.add(e);
				return e;
			} else if ("styles".equals(localName)) {
				return new SdStyles(prefix, localName, namespaceURI, this);
			} else if ("numbering".equals(localName)) {
				return new SdNumbering(prefix, localName, namespaceURI, this);
			} else if ("abstractNum".equals(localName)) {
				return new SdAbstractNum(prefix, localName, namespaceURI, this);
			} else if("rPrDefault".equals(localName)) {
				// If several rPrDefault elements are created, the last one replaces the earlier
				// reference.
				_defaultStyle = new SdStyle(prefix, localName, namespaceURI, this);
				return _defaultStyle;
			}
		}
		return super.createElement(prefix, localName, namespaceURI);
	}
	
	private SdStyle _defaultStyle;

	private List<SdStyle> _styles = new ArrayList<SdStyle>();
	
	private Map<String, SdStyle> _paragraphStyles;
	

	private HashMap<String, SdStyle> _tableStyles;
	
	/**
	 * Set only through setModified; nothing in this class changes it.
	 */
	private boolean isModified;

	public SdStyle GetTableStyle(String styleId) {
		// Built once. Duplicate style IDs keep the later style, and an unknown ID yields null.
		if (_tableStyles == null) {
			_tableStyles = new HashMap<String, SdStyle>();
			for (SdStyle style : _styles) {
				if (style.getStyleType() == StyleType.Table) {
					_tableStyles.put(style.getStyleId(), style);
				}
			}
		}
		SdStyle style = _tableStyles.get(styleId);
		if (style != null)
			return style;
		else
			return null;
	}

	SdStyle getParagraphStyle(String styleId) {
		if (_paragraphStyles == null) {
			_paragraphStyles = new HashMap<String, SdStyle>();
			for (SdStyle style : _styles) {
				if (style.getStyleType() == StyleType.Paragraph) {
					_paragraphStyles.put(style.getStyleId(), style);
				}
			}
		}
		return _paragraphStyles.get(styleId);
	}

	public List<SdStyle> getStyles() {
		return _styles;
	}
	
	public SdStyle getDefaultStyle() {
		return _defaultStyle;
	}

	public boolean isModified() {
		return isModified;
	}

	public void setModified(boolean isModified) {
		this.isModified = isModified;
	}
}
