package org.dalvibex.word.tagging;

import org.apache.commons.lang3.StringUtils;

import system.lang.Int32;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * A numbering instance (w:num) tied to an abstract numbering; its levels come from the abstract
 * numbering unless a lvlOverride holds a level of its own.
 */
public class WdNum extends XdmElement {
	private static final long serialVersionUID = 1L;

	public WdNum(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	private WdAbstractNum abstractNum;

	/**
	 * w:numId; "" when missing.
	 */
	public String getNumId() {
		String id = getAttributeValue(WdNumbering.numId);
		return id != null ? id : "";
	}

	/**
	 * The val of the abstractNumId child; "" when missing.
	 */
	String getAbstractNumId() {
		XdmElement e = element(WdNumbering.abstractNumId);
		String id = e != null ? e.getAttributeValue(WordDocument.val) : null;
		return id != null ? id : "";
	}

	WdAbstractNum getAbstractNum() {
		return abstractNum;
	}

	void setAbstractNum(WdAbstractNum value) {
		abstractNum = value;
	}

	/**
	 * The lvlOverride for ilvl, or null.
	 */
	private XdmElement getOverride(String ilvl) {
		for (XdmNode node = getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.isElement() && node.getLocalName() == "lvlOverride"
					&& ilvl.equals(node.getAttributeValue(WdNumbering.ilvl)))
				return (XdmElement) node;
		}
		return null;
	}

	/**
	 * A level inside this num's lvlOverride wins over the abstract numbering's level. A null ilvl
	 * gives null.
	 */
	public WdLvl getLevel(String ilvl) {
		if (ilvl == null)
			return null;
		XdmElement override = getOverride(ilvl);
		if (override != null) {
			for (XdmNode node = override.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof WdLvl)
					return (WdLvl) node;
			}
		}
		return abstractNum != null ? abstractNum.getLevel(ilvl) : null;
	}

	/**
	 * The start value set by a startOverride of the level, or -1.
	 */
	int getStartOverride(int level) {
		XdmElement override = getOverride(Integer.toString(level));
		XdmElement start = override != null ? override.element(WdNumbering.startOverride) : null;
		return start != null ? Int32.parse(start.getAttributeValue(WordDocument.val), -1) : -1;
	}

	/**
	 * How many levels the level's text shows: 1 for "%2.", 2 for "%1.%2". -1 when the level is
	 * not defined.
	 */
	public int getLevelCount(int level) {
		WdLvl lvl = getLevel(Integer.toString(level));
		if (lvl == null)
			return -1;
		String text = lvl.getLvlText();
		int count = 0;
		for (int i = 1; i <= 9; i++) {
			if (text.contains("%" + i))
				count++;
		}
		return count;
	}

	/**
	 * The level text as it looks for the first item: each placeholder shows its level's start
	 * value in that level's format, e.g. "%1、" in Chinese counting gives "一、". Null when the
	 * level is not defined.
	 */
	public String getVisualLvlText(int level) {
		WdLvl lvl = getLevel(Integer.toString(level));
		if (lvl == null)
			return null;
		String text = lvl.getLvlText();
		for (int i = 0; i < 9; i++) {
			String placeholder = "%" + (i + 1);
			if (text.contains(placeholder)) {
				WdLvl l = getLevel(Integer.toString(i));
				text = StringUtils.replace(text, placeholder, l != null ? l.format(l.getStart()) : "");
			}
		}
		return text;
	}
}
