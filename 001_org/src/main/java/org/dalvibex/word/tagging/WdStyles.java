/*
 * Wraps the styles part of a word-processing document as an XML element and keeps lookup maps over
 * its style children. Prepare walks the child elements to fill the id and name maps and to find
 * the default run fonts. addStyle, appendStyle and the copying routines keep those maps in step as
 * styles are added. The table and paragraph caches are built from the style list on first lookup,
 * and some methods create style elements in the owning document.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

@SuppressWarnings("serial")
public class WdStyles extends XdmElement {
	private static final long serialVersionUID = 1L;
	WdStyle _defaultStyle;

	/**
	 * Creates the element on the first call and prepends it, so later calls return the same node.
	 */
	public WdStyle getDefaultStyle() {
		if (_defaultStyle == null) {
			_defaultStyle = new WdStyle("w", "rPrDefault", getNamespaceURI(), getOwnerDocument());
			prependChild(_defaultStyle);
		}
		return _defaultStyle;
	}

	public WdStyles(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
	/**
	 * A null or empty id returns null without a lookup; other ids are looked up in the map that
	 * Prepare and addStyle fill.
	 */
	public WdStyle getStyle(String id) {
		if (!StringUtils.isEmpty(id)) {
			return _styles.get(id);
		}
		return null;
	}
	/**
	 * Table styles keyed by id; stays null until the first table-style lookup builds it from
	 * _stylesList.
	 */
	private HashMap<String, WdStyle> _tableStyles;

	public WdStyle getTableStyle(String styleId) {
		if (_tableStyles == null) {
			_tableStyles = new HashMap<String, WdStyle> ();
			for (WdStyle style : _stylesList) {
				if (style.getStyleType() == StyleType.Table) {
					_tableStyles.put(style.getStyleId(), style);
				}
			}
		}
		WdStyle ret = _tableStyles.get(styleId);
		if (ret != null) {
			return ret;
		}
		return null;
	}

	/**
	 * A sample already in this document keeps its own id and newStyleId is ignored; a sample from
	 * another document is deep-imported and given newStyleId, and a failed import returns null.
	 * The getTableStyle and getParagraphStyle calls make sure the matching cache exists before the
	 * put.
	 */
	public WdStyle appendStyle(WdStyle sample, String newStyleId) {
		WdStyle ret = null;
		if (sample.getOwnerDocument() == getOwnerDocument()) {
			ret = sample;
			newStyleId = ret.getStyleId();
		} else {
			try {
				ret = (WdStyle)this.getOwnerDocument().importNode(sample, true);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
			ret.setStyleId(newStyleId);
		}
		this.appendChild(ret);

		if (ret.getStyleType() == StyleType.Table) {
			this.getTableStyle(newStyleId);
			_tableStyles.put(newStyleId, ret);
		} else if (ret.getStyleType() == StyleType.Paragraph) {
			this.getParagraphStyle(newStyleId);
			_paragraphStyles.put(newStyleId, ret);
		}
		this.addStyle(newStyleId, ret);
		return ret;
	}
	/**
	 * Returns the first table style named "Normal Table" in the map's iteration order, or null if
	 * there is none.
	 */
	public WdStyle getNormalTableStyle() {
		if (_tableStyles == null) {
			_tableStyles = new HashMap<String, WdStyle> ();
			for (WdStyle style : _stylesList) {
				if (style.getStyleType() == StyleType.Table) {
					_tableStyles.put(style.getStyleId(), style);
				}
			}
		}
		for (WdStyle style : _tableStyles.values()) {
			if (StringUtils.equals("Normal Table", style.getStyleName())) {
				return style;
			}
		}
		return null;
	}

	/**
	 * Builds a single-line border of size 4 with no spacing and automatic colour, used for each
	 * side of the grid style.
	 */
	private XdmElement createBorderElement (String name) {
		StylesDocument document = (StylesDocument)this.getOwnerDocument();
		XdmElement ret = document.createWdElement(name);
		ret.setAttribute(WordDocument.val, "single");
		ret.setAttribute("sz", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "4");
		ret.setAttribute("space", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "0");
		ret.setAttribute("color", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "auto");
		return ret;
	}

	public List<WdStyle> getStyles () {
		return _stylesList;
	}

	/**
	 * Gets a paragraph style by its style id.
	 */
	public WdStyle getParagraphStyle(String styleId) {
		if (_paragraphStyles == null) {
			_paragraphStyles = new HashMap<String, WdStyle> ();
			for (WdStyle style : _stylesList) {
				if (style.getStyleType() == StyleType.Paragraph) {
					_paragraphStyles.put(style.getStyleId(), style);
				}
			}
		}
		WdStyle ret = _paragraphStyles.get(styleId);
		if (ret != null)
			return ret;
		return null;
	}

	/**
	 * If no table style is named "Table Grid", creates one with id tblGrid, based on the Normal
	 * Table style when one exists, with all six borders set. It marks the document modified and
	 * adds the style to the list and the table cache directly.
	 */
	public WdStyle getTableGridStyle() {
		if (_tableStyles == null) {
			_tableStyles = new HashMap<String, WdStyle> ();
			for (WdStyle style : _stylesList) {
				if (style.getStyleType() == StyleType.Table) {
					_tableStyles.put(style.getStyleId(), style);
				}
			}
		}
		for (WdStyle style : _tableStyles.values()) {
			if (StringUtils.equals("Table Grid", style.getStyleName())) {
				return style;
			}
		}
		StylesDocument document = (StylesDocument)this.getOwnerDocument();
		document.setModified(true);
		WdStyle ret =
			(WdStyle)document.createElement("w", "style", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		this.appendChild(ret);

		ret.setAttribute(WordDocument.style, "table");
		ret.setAttribute(WordDocument.styleId, "tblGrid");
		_stylesList.add(ret);
		_tableStyles.put(ret.getStyleId(), ret);
		XdmElement styleName = document.createElement("w", "name", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		styleName.setAttribute(WordDocument.val, "Table Grid");
		ret.appendChild(styleName);

		XdmElement basedOn = document.createElement("w", "basedOn", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		WdStyle baseStyle = this.getNormalTableStyle();
		basedOn.setAttribute(WordDocument.val, baseStyle != null ? baseStyle.getStyleId() : "a1");
		ret.appendChild(basedOn);

		XdmElement tblPr = document.createWdElement("tblPr");
		ret.appendChild(tblPr);

		XdmElement tblBorders = document.createWdElement("tblBorders");
		tblPr.appendChild(tblBorders);

		tblBorders.appendChild(createBorderElement("top"));
		tblBorders.appendChild(createBorderElement("left"));
		tblBorders.appendChild(createBorderElement("bottom"));
		tblBorders.appendChild(createBorderElement("right"));
		tblBorders.appendChild(createBorderElement("insideH"));
		tblBorders.appendChild(createBorderElement("insideV"));
		return ret;
	}
	/**
	 * Every indexed style by id; a later style with the same id replaces the earlier one.
	 */
	public Map<String, WdStyle> _styles = new HashMap<String, WdStyle>();
	/**
	 * Holds only styles that carry a qFormat element, keyed by display name.
	 */
	private Map<String, WdStyle> _namedstyles = new HashMap<String, WdStyle>();
	private XdmElement defaultRPr;
	public XdmElement getDefaultRFonts() {
		return this.defaultRFonts;
	}
	private XdmElement defaultRFonts;
	public WdStyle getStyleByName(String styleName) {
		if (styleName == null) return null;
		return _namedstyles.get(styleName);
	}
	Map<String, WdStyle> _paragraphStyles;
	boolean _prepared;
	/**
	 * Must run before getStyle or getStyleByName can find styles already in the XML. Each style's
	 * own Prepare is called only after all children are indexed by id. Default fonts are read only
	 * when docDefaults/rPrDefault/rPr exists.
	 */
	public void Prepare() {
		if (!_prepared) {
			_prepared = true;
		}
		XdmNode current = this.getFirstChild();
		while (current != null) {
			if (current instanceof WdStyle) {
				WdStyle style = (WdStyle) current;
				if (style != null) {
					this._styles.put(style.getStyleId(), style);
				}
			}
			current = current.getNextSibling();
		}
		for (WdStyle style : this._styles.values()) {
			style.Prepare(this);
			if (style.element(WordDocument.qFormat) != null) {
				String name = style.getStyleName();
				if (!StringUtils.isEmpty(name)) {
					this._namedstyles.put(name, style);
				}
			}
		}
		XdmElement docDefaults = XdmHelper.element(this, WordDocument.docDefaults, WordDocument.rPrDefault);
		if (docDefaults != null) {
			this.defaultRPr = docDefaults.element(WordDocument.rPr);
			if (this.defaultRPr != null) {
				this.defaultRFonts = this.defaultRPr.element(WordDocument.rFonts);
			}
		}
	}

	/**
	 * Source for the lazily built table and paragraph caches; addStyle and getTableGridStyle fill
	 * it, Prepare does not.
	 */
	List<WdStyle> _stylesList = new ArrayList<WdStyle>();
	/**
	 * A null id still records the style in the list but skips the maps. The typed caches are
	 * updated only if already built, because an unbuilt cache reads the list later.
	 */
	public void addStyle(String id, WdStyle style) {
		if (style == null) return;
		if (!this._stylesList.contains(style))
			this._stylesList.add(style);
		if (id == null) {
			return;
		}

		if (style.getStyleType() == StyleType.Table) {
			if (_tableStyles != null) {
				_tableStyles.put(id, style);
			}
		} else if (style.getStyleType() == StyleType.Paragraph) {
			if (_paragraphStyles != null) {
				_paragraphStyles.put(id, style);
			}
		}
		this._styles.put(id, style);
	}

	public WdStyle getNormalParagraphStyle() {
		if (_paragraphStyles == null) {
			_paragraphStyles = new HashMap<String, WdStyle> ();
			for (WdStyle style : _stylesList) {
				if (style.getStyleType() == StyleType.Paragraph) {
					_paragraphStyles.put(style.getStyleId(), style);
				}
			}
		}
		for (WdStyle style : _paragraphStyles.values()) {
			if ("Normal".equals(style.getStyleName())) {
				return style;
			}
		}
		return null;
	}

	private Map<String, String> _oldCommonStyleId;
	/**
	 * Returns the largest number after a "gbc" prefix, or 0 if there is none, skipping suffixes
	 * that are not integers. With gbc3 and gbc7 present it returns 7, so the next copy becomes
	 * gbc8.
	 */
	private int findMaxGbcIndex(Collection<WdStyle> styles) {
		int io = 0;
		for (WdStyle style : styles) {
			String id = style.getStyleId();
			if (id != null && id.startsWith("gbc")) {
				String num = id.substring(3);
				try {
					int ii = Integer.valueOf(num);
					if (ii > io) io = ii;
				} catch (Exception ex) {
				}
			}
		}
		return io;
	}
	/**
	 * Creates a common paragraph style: copies of the style chain ("gbc" ids)
	 * without outline level and without numbering.
	 */
	public WdStyle createCommonPStyle(WdStyle basedOn) {
		if (_oldCommonStyleId == null) {
			_oldCommonStyleId = new HashMap<String, String>();
		}
		if (basedOn == null || basedOn.getStyleType() != StyleType.Paragraph) {
			return basedOn;
		}

		// A style with neither an outline level nor numbering is returned unchanged.
		if (basedOn.getOutlineLvl() == -1 && basedOn.getNumId() == -1) {
			return basedOn;
		}

		// Results are remembered per source id, so a repeat call returns the earlier copy while it
		// is still indexed.
		String ret = _oldCommonStyleId.get(basedOn.getStyleId());
		if (ret != null) {
			WdStyle cstyle = this.getStyle(ret);
			if (cstyle != null) {
				return cstyle;
			}
		}

		int maxGbcIndex = findMaxGbcIndex(_styles.values());
		int minCopyDepth = 0;
		List<WdStyle> styles = new ArrayList<WdStyle>();
		// minCopyDepth ends up one past the deepest style in the basedOn chain that has numbering
		// or an outline level. For the chain A→B→C where only B has numbering, it is 2, so A and B
		// are copied.
		WdStyle f = basedOn;
		while (f != null) {
			styles.add(f);
			if (f.getNumId(true) != -1 || f.getOutlineLvl() != -1) {
				minCopyDepth = styles.size();
			}
			f = f.getBaseOnStyle();
		}
		StylesDocument document = (StylesDocument)this.getOwnerDocument();
		for (int i = 0; i < minCopyDepth && i < styles.size(); i++) {
			WdStyle copy = styles.get(i);
			ret = _oldCommonStyleId.get(copy.getStyleId());
			if (ret == null) {
				// Each copy gets the next gbc id, is appended beside its source and indexed, then
				// loses its parent link, name, outline level and numbering.
				try {
					WdStyle styleCopy = (WdStyle)document.importNode(copy, true);
					document.setModified(true);
					String newStyleId = "gbc" + (++maxGbcIndex);
					styleCopy.setStyleId(newStyleId);
					copy.getParent().appendChild(styleCopy);
					this.addStyle(styleCopy.getStyleId(), styleCopy);
					styleCopy.setBaseOn(null);
					styleCopy.setStyleName(null);
					styleCopy.setOutlineLvl(-1);
					styleCopy.removeNumPr();
					_oldCommonStyleId.put(copy.getStyleId(), newStyleId);
				} catch (DataModelException ex) {
					ex.printStackTrace();
				}
			}
		}
		// Relinks the copies into a chain. In the A→B→C example, the copy of A is based on the
		// copy of B, and the copy of B on the original C. The last style of the whole chain has no
		// parent, so its copy keeps no basedOn.
		for (int i = 0; i < minCopyDepth && i < styles.size(); i++) {
			WdStyle style = styles.get(i);
			ret = _oldCommonStyleId.get(style.getStyleId());
			if (ret != null) {
				WdStyle newStyle = this.getStyle(ret);
				if (newStyle != null && i < styles.size() - 1) {
					WdStyle parentStyle = styles.get(i + 1);
					if (parentStyle != null) {
						String parentId = _oldCommonStyleId.get(parentStyle.getStyleId());
						if (parentId != null) {
							newStyle.setBaseOn(parentId);
						} else {
							newStyle.setBaseOn(parentStyle.getStyleId());
						}
					}
				}
			}
		}
		// Returns the copy of basedOn, or basedOn itself if no copy was indexed.
		ret = _oldCommonStyleId.get(basedOn.getStyleId());
		if (ret != null) {
			WdStyle newStyle = this.getStyle(ret);
			if (newStyle != null) {
				return newStyle;
			}
		}
		return basedOn;
	}
}
