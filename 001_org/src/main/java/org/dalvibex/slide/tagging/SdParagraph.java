/*
 * Wraps a paragraph element and answers questions about it: its text, alignment, numbering id and
 * level, hidden flag and outline level. It can also toggle highlighting on its runs. Outline level
 * is worked out by computeOutlineLevel(). The check order is: being inside a table cell, then the
 * skip elements, then an explicit outlineLvl in pPr, then the outline level of the paragraph's
 * style, with -1 as the default. getOutlineLevel(doc) stores the result and marks heading
 * paragraphs with attributes. The no-argument form reuses the stored value, and isHeading() builds
 * on it before deferring to the style.
 */
package org.dalvibex.slide.tagging;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.tagging.Vanishable;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.QName;
import system.qizx.xdm.CoreDataModel;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public final class SdParagraph extends XdmElement implements Vanishable {
	/**
	 * -2 means not computed yet, -1 means body text, and 0 or more is a heading level.
	 */
	private int _outlineLevel = -2;
	private static final long serialVersionUID = 1L;
	/**
	 * Passed to XdmHelper.Element in computeOutlineLevel(); a match there makes the paragraph body
	 * text (-1).
	 */
	private static final String[] skipElementNames = { "pPr", "sectPr" };
	/**
	 * Used by isHeading() with XdmHelper.element to reach the pStyle element inside pPr.
	 */
	private static final QName[] propertyStyleNames = new QName[] { SlideDocument.pPr, SlideDocument.pStyle };
	private SdRange _range;

	public SdParagraph(String prefix, String localName, String uri, XdmDocument doc) {
		super(prefix, localName, uri, doc);

	}

	@Override
	public String getInnerText() {
		StringBuilder builder = new StringBuilder();
		XdmNode node = this.getFirstChild();
		while (node != null) {
			// node nature 2: element
			if (node.getNodeNature() == 2) {
				if (node.getLocalName() == "tcPr") {
					node = node.getNextSibling();
					continue;
				}
				this.appendInnerText(node, builder);
			}
			node = node.getNextSibling();
		}
		return builder.toString();
	}

	/**
	 * When pPr is missing, an empty one is created and prepended, so callers always get a pPr that
	 * is the paragraph's first child.
	 */
	public final XdmElement getProperty() {
		XdmElement property = XdmHelper.propertyElement(this, "pPr");
		if (property == null) {
			property = this.getOwnerDocument().createElement("p", "pPr", "http://schemas.openxmlformats.org/presentationml/2006/main");
			this.prependChild(property);
		}
		return property;
	}

	/**
	 * Runs are reached only as direct children or as direct children of a smartTag. Runs nested
	 * deeper are not changed.
	 */
	static void highlight(XdmNode pnode, boolean highlight) {
		XdmNode node1 = pnode.getFirstChild();
		while (node1 != null) {
			if (node1.isElement()) {
				String name = node1.getLocalName();
				if (name == "r") {
					SlideTextResources.applyHighlight(node1, highlight);
				} else if (name == "smartTag") {
					XdmNode node2 = node1.getFirstChild();
					while (node2 != null) {
						String name2 = node2.getLocalName();
						if (name2 == "r") {
							SlideTextResources.applyHighlight(node2, highlight);
						}
						node2 = node2.getNextSibling();
					}
				}
			}
			node1 = node1.getNextSibling();
		}
	}

	/**
	 * Recurses through elements and appends text nodes as found. Property-only containers and
	 * instrText are skipped with all of their content.
	 */
	private void appendInnerText(XdmNode node, StringBuilder builder) {
		XdmNode ptmp = node.getFirstChild();
		while (ptmp != null) {
			switch (ptmp.getNodeNature()) {
			// element
			case 2:
				String tag1 = ptmp.getLocalName();
				if (tag1 == "p" || tag1 == "r") {
					this.appendInnerText(ptmp, builder);
					break;
				}
				// 跳过指定元素的文本提取
				if (tag1 == "pPr" || // 常规段落属性容器
						tag1 == "endParaRPr" || // 段尾运行属性元素（仅含格式）
						tag1 == "jc" || // 段落对齐方式
						tag1 == "rPr" || // 独立运行属性容器
						tag1 == "instrText") { // 域指令文本
					break;
				}
				this.appendInnerText(ptmp, builder);
				break;
			// text
			case 7:
				builder.append(ptmp.getInnerText());
				break;
			default:
				break;
			}
			ptmp = ptmp.getNextSibling();
		}
	}

	SdParagraph(CoreDataModel model, QName tagName) {
		super(model, tagName);
	}

	/**
	 * Created on first use and then reused for this paragraph.
	 */
	public SdRange getRange() {
		if (_range == null)
			_range = new SdRange(this);
		return _range;
	}

	public final String getParagraphId() {
		return this.getAttributeValue(SlideDocument.pid);
	}

	/**
	 * The climb moves up before each test, so checking starts at the grandparent. Because later
	 * matches overwrite earlier ones, the outermost content control's tag is the one returned.
	 */
	public final String getTopControlTag() {
		String result = null;
		XdmDocument doc = this.getOwnerDocument();
		XdmElement p = this.getParent();
		while (p != null) {
			p = p.getParent();
			SdContentControl cc = null;
			if (p instanceof SdContentControl)
				cc = (SdContentControl) p;
			if (cc != null) {
				result = cc.getTag();
			}
			if (p == doc) {
				break;
			}
		}
		return result;
	}

	/**
	 * Recomputes on every call and stores the result. For a heading level it also takes a new id
	 * from doc.getNextParagraphId(), so each call replaces gbicc:pid.
	 */
	public final int getOutlineLevel(SlideDocument doc) {

		int level = this.computeOutlineLevel(doc);
		this._outlineLevel = level;

		if (level > -1) {
			setAttribute("gbicc:outlineLvl", new Integer(level).toString());
			// 生成段落id
			if (doc != null) {
				this.setAttribute("gbicc:pid", String.valueOf(doc.getNextParagraphId()));
			}
		}
		return level;
	}

	public final boolean getInCell() {
		XdmElement p = this.getParent();
		while (p != null) {
			if (p instanceof SdCell)
				return true;
			p = p.getParent();
		}
		return false;
	}

	/**
	 * When nothing is stored yet, the level is computed but not saved, so it is recomputed on each
	 * call until getOutlineLevel(doc) runs.
	 */
	public final int getOutlineLevel() {
		if (this._outlineLevel == -2) {
			XdmDocument doc = this.getOwnerDocument();
			if (doc instanceof SlideDocument)
				return this.computeOutlineLevel((SlideDocument) doc);
		}
		return this._outlineLevel;
	}

	private int computeOutlineLevel(SlideDocument doc) {
		// If no document is passed, the owner document is used when it is a SlideDocument;
		// otherwise the style step below is skipped.
		if (doc == null)
			doc = (SlideDocument) ((this.getOwnerDocument() instanceof SlideDocument) ? this.getOwnerDocument() : null);

		if (this.getInCell())
			return -1;

		if (XdmHelper.Element(this, SdParagraph.skipElementNames) != null)
			return -1;

		// -2 here means pPr had no outlineLvl.
		int level = -2;
		// 段落应用的样式名称
		String pStyleValue = null;
		// 从段落属性中读取pStyle和outlineLvl
		XdmElement pPr = this.element(SlideDocument.pPr);
		// An explicit outlineLvl wins over the style's level. If parsing fails, the error is
		// logged and the level read so far is kept.
		if (pPr != null) {
			try {
				XdmNode node = pPr.getFirstChild();
				while (node != null) {

					if (node.isElement()) {
						XdmElement el = (node instanceof XdmElement) ? (XdmElement) node : null;
						if (el != null) {
							String val = node.getLocalName();

							if (val.equals("pStyle"))
								pStyleValue = el.getAttributeValue(SlideDocument.val);
							else if (val.equals("outlineLvl"))
								level = Integer.parseInt(el.getAttributeValue(SlideDocument.val));
						}
					}
					node = node.nextSibling();
				}
			} catch (Exception ex) {
				LoggingService.Error(ex);
			}
		}
		if (level != -2) {

			return level;
		}

		// For example, a pStyle naming a style whose outline level is 1 returns 1. A style
		// reporting -2 falls through to -1.
		if (pStyleValue != null && doc != null) {
			SlideStylesDocument styles = doc.getStylesDocument();
			SdStyle style = styles == null ? null : styles.getParagraphStyle(pStyleValue);
			if (style != null) {
				level = style.getOutlineLvl();
				if (level != -2) {
					return level;
				}
			}
		}

		// 返回正文标题级别
		return -1;
	}

	/**
	 * Returns "left" when pPr or jc is absent. Otherwise it returns jc's val attribute as read.
	 */
	public String getTextAlign() {
		String val = "left";
		XdmElement p = XdmHelper.element(this, "pPr");
		if (p != null) {
			XdmElement jc = XdmHelper.element(p, "jc");
			if (jc != null) {
				val = jc.getAttributeValue(SlideDocument.val);
			}
		}
		return val;
	}

	final static private String[] vanishPath = new String[] { "pPr", "rPr", "vanish" };

	@Override
	public boolean isVanish() {
		// The path is pPr, then rPr, then vanish; the paragraph counts as hidden when it is
		// present.
		if (XdmHelper.Element(this, SdParagraph.vanishPath) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Looks only at the first numPr inside pPr. It returns "" when there is no numPr, when numPr
	 * has no numId, or when an error is logged.
	 */
	public String getNumId() {

		XdmElement pPr = this.element(SlideDocument.pPr);
		if (pPr != null) {
			try {
				XdmNode node = pPr.getFirstChild();
				while (node != null) {
					if (node.isElement()) {
						XdmElement el = (node instanceof XdmElement) ? (XdmElement) node : null;
						if (node.getLocalName() == "numPr") {
							el = el != null ? el.element(SlideDocument.numId) : null;
							if (el != null) {
								return el.getAttributeValue(SlideDocument.val);
							} else {
								return "";
							}
						}
					}
					node = node.nextSibling();
				}
			} catch (Exception ex) {
				LoggingService.Error(ex);
			}
		}
		return "";
	}

	/**
	 * Same search as getNumId(), but it reads ilvl instead of numId.
	 */
	public String getNumLvl() {
		XdmElement pPr = this.element(SlideDocument.pPr);
		if (pPr != null) {
			try {
				XdmNode node = pPr.getFirstChild();
				while (node != null) {
					if (node.isElement()) {
						XdmElement el = (node instanceof XdmElement) ? (XdmElement) node : null;
						if (node.getLocalName() == "numPr") {
							el = el != null ? el.element(SlideDocument.ilvl) : null;
							if (el != null) {
								return el.getAttributeValue(SlideDocument.val);
							} else {
								return "";
							}
						}
					}
					node = node.nextSibling();
				}
			} catch (Exception ex) {
				LoggingService.Error(ex);
			}
		}
		return "";
	}

	/**
	 * A heading needs an outline level of 0 or more and a non-empty style id. With no styles part
	 * it counts as a heading; otherwise the style decides, and every other case is false.
	 */
	public boolean isHeading() {
		if (this.getOutlineLevel() > -1) {
			XdmElement style = XdmHelper.element(this, SdParagraph.propertyStyleNames);
			if (style != null) {
				String styleId = style.getAttributeValue(SlideDocument.val);
				if (!StringUtils.isEmpty(styleId)) {
					XdmDocument doc = this.getOwnerDocument();
					if (doc != null && doc instanceof SlideDocument) {
						SlideStylesDocument styles = ((SlideDocument) doc).getStylesDocument();
						if (styles == null)
							return true;
						SdStyle pstyle = styles.getParagraphStyle(styleId);
						if (pstyle != null)
							return pstyle.isHeading(styles);
					}
				}
			}
		}
		return false;
	}
}
