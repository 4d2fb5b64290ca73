/*
 * Reads a style element's properties when first asked and caches them. parseProperties walks the
 * child elements once, guarded by init, to pick up the name, pPr/outlineLvl and the ilvl found
 * under numPr, either directly under the style or inside pPr. getOutlineLvl, getLevel and
 * getStyleName trigger that walk on first use, while getNumId and getStyleType each run their own
 * cached lookup. isHeading decides heading status from the style name or by following basedOn into
 * the owning styles document.
 */
package org.dalvibex.slide.tagging;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.StyleType;
import org.dalvibex.word.tagging.XdmConstants;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class SdStyle extends XdmElement {
	public SdStyle(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	private static final long serialVersionUID = 1L;
	/**
	 * -1 until an outlineLvl element is found.
	 */
	private int _outlineLvl = -1;
	private String _name;
	private int ilvl = -1;
	private int _nameLvl = -1;
	/**
	 * True once parseProperties has started, whether or not it finished.
	 */
	private boolean init;

	/**
	 * -2 marks "not yet looked up"; getNumId replaces it with -1 when pPr/numPr/numId is absent.
	 */
	private int _numId = -2;
	private static String[] numIdPath = new String[] { "pPr", "numPr", "numId" };

	private StyleType _styleType;

	public int getNumId() {
		if (_numId == -2) {
			_numId = -1;
			XdmElement tempNode = XdmHelper.Element(this, numIdPath);
			if (tempNode != null) {
				// -1 is passed as the fallback value when the val attribute cannot be used.
				_numId = Int32.parse(tempNode.getAttributeValue(XdmConstants.val), -1);
			}
		}
		return _numId;
	}

	public int getOutlineLvl() {
		if (!init) {
			try {
				parseProperties();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (DataModelException e) {
				e.printStackTrace();
			}
		}
		return _outlineLvl;
	}

	public StyleType getStyleType() {
		// A null or None result is recomputed on each call, so a style whose type attribute is
		// missing or not one of the four known values is never cached.
		if ((_styleType == null) || _styleType == StyleType.None) {
			String s = getAttributeValue(XdmConstants.type);
			if ("paragraph".equals(s)) {
				_styleType = StyleType.Paragraph;
			} else if ("character".equals(s)) {
				_styleType = StyleType.Character;
			} else if ("table".equals(s)) {
				_styleType = StyleType.Table;
			} else if ("numbering".equals(s)) {
				_styleType = StyleType.Numbering;
			}
		}
		return _styleType;
	}

	public String getStyleId() {
		return this.getAttributeValue(XdmConstants.styleId);
	}

	public int getLevel() {
		if (!init) {
			try {
				parseProperties();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (DataModelException e) {
				e.printStackTrace();
			}
		}
		// Outline level wins, then the heading number from the name, then the numbering level; a
		// style named "heading 2" with no outlineLvl gives 1, and -1 means none was found.
		return _outlineLvl != -1 ? _outlineLvl : _nameLvl != -1 ? _nameLvl : ilvl;
	}

	private void parseProperties() throws NumberFormatException, DataModelException {
		if (init) {
			return;
		}
		// Set before parsing, so a NumberFormatException partway through, such as an outlineLvl or
		// ilvl without a val, keeps the fields read so far and is not retried.
		init = true;
		XdmNode tempNode = getFirstChild();
		while (tempNode != null) {
			if (tempNode.isElement()) {
				String lo = tempNode.getLocalName();
				if ("name".equals(lo)) {
					_name = tempNode.getAttributeValue(SlideDocument.val);
				} else if ("pPr".equals(lo)) {
					XdmNode p = tempNode.getFirstChild();
					while (p != null) {
						if (p.isElement() && "outlineLvl".equals(p.getLocalName())) {
							_outlineLvl = Integer.valueOf(p.getAttributeValue(SlideDocument.val));
						} else if (p.isElement() && "numPr".equals(p.getLocalName())) {
							XdmNode n = p.getFirstChild();
							while (n != null) {
								if (n.isElement() && "ilvl".equals(n.getLocalName())) {
									// A numPr directly under the style and one inside pPr both
									// write ilvl; whichever comes later in document order wins.
									ilvl = Integer.valueOf(n.getAttributeValue(SlideDocument.val));
								}
								n = n.getNextSibling();
							}
						}
						p = p.getNextSibling();
					}
				} else if ("numPr".equals(lo)) {
					XdmNode p = tempNode.getFirstChild();
					while (p != null) {
						if (p.isElement() && "ilvl".equals(p.getLocalName())) {
							ilvl = Integer.valueOf(p.getAttributeValue(SlideDocument.val));
						}
						p = p.getNextSibling();
					}
				}
			}
			tempNode = tempNode.getNextSibling();
		}

		if (_name != null && _name.startsWith("heading ")) {
			// "heading 3" gives the substring " 3", trimmed to "3", then 3 - 1 = 2, so heading
			// levels are zero-based.
			_nameLvl = Integer.valueOf(_name.substring("heading".length()).trim()) - 1;
		}
	}

	void Prepare(SdStyles styles) {

	}

	String getStyleName() {
		if (!init) {
			try {
				parseProperties();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (DataModelException e) {
				e.printStackTrace();
			}
		}
		return _name;
	}

	private Boolean _heading;

	public boolean isHeading(SlideStylesDocument styles) {
		if (_heading != null) {
			return _heading;
		}
		// With no styles document given, the owner document is used when it is a
		// SlideStylesDocument; otherwise basedOn cannot be followed.
		if (styles == null) {
			XdmDocument doc = this.getOwnerDocument();
			if (doc instanceof SlideStylesDocument) {
				styles = (SlideStylesDocument) doc;
			}
		}
		String styleName = getStyleName();
		if (!StringUtils.isEmpty(styleName)) {
			if (styleName.startsWith("heading")) {// 打头的认为是标题样式，如"heading 1"
				_heading = true;
				return true;
			}
			// Names that do not start with "heading" take heading status from the paragraph style
			// named in basedOn, resolved recursively.
			XdmElement basedOn = XdmHelper.element(this, "basedOn");
			if (basedOn != null) {
				String value = basedOn.getAttributeValue(SlideDocument.val);
				if (!StringUtils.isEmpty(value)) {
					SdStyle style = (styles != null) ? styles.getParagraphStyle(value) : null;
					if (style != null) {
						// The base style's answer is returned without being stored in _heading, so
						// later calls repeat the lookup.
						return style.isHeading(styles);
					}
				}
			}
		}
		// Reached for an empty name or a missing or unresolved basedOn; the false result is
		// cached.
		_heading = false;
		return false;
	}
}
