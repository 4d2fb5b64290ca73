package org.dalvibex.slide.tagging;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public final class SdNum extends XdmElement {
	private static final long serialVersionUID = 1L;

	public SdNum(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	private SdAbstractNum abstractNum;

	private String numId;
	private String abstractNumId;

	String getNumId() {
		if (this.numId == null)
			this.numId = this.getAttributeValue(SdNumbering.numId);

		// A missing attribute leaves the field null, so it is read again on each call and callers
		// get an empty string.
		return this.numId != null ? this.numId : "";
	}

	String getAbstractNumId() {
		if (this.abstractNumId == null) {
			for (XdmNode node = getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.isElement() && node.getLocalName() == "abstractNumId") {
					this.abstractNumId = node.getAttributeValue(SlideDocument.val);
					break;
				}
			}
		}

		return abstractNumId != null ? abstractNumId : "";
	}

	public SdLvl getLevel(String ilvl) {
		if (ilvl == null) {
			return null;
		}

		// The level is taken from the linked abstract definition; a null ilvl or no link gives
		// null.
		for (XdmNode node = getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.isElement()) {
				if (node.getLocalName() == "lvlOverride") {
					// TODO：level override
				}
			}
		}

		if (this.getAbstractNum() != null) {
			return this.getAbstractNum().getLevel(ilvl);
		}

		return null;
	}

	public SdAbstractNum getAbstractNum() {
		return abstractNum;
	}

	SlideCompiledLevelFormat GetLevelFormat(int ilevel) {
		// Only indices 0 to 8 are valid, and any slot that prepare did not fill stays null.
		if (ilevel > -1 && ilevel < LevelFormats.length) {
			return LevelFormats[ilevel];
		}
		return null;
	}

	public void setAbstractNum(SdAbstractNum value) {
		abstractNum = value;
	}

	SlideCompiledLevelFormat[] LevelFormats = new SlideCompiledLevelFormat[9];

	public void prepare() {
		if (this.abstractNum == null) {
			return;
		}

		// 初始化使用的变量
		XdmNode lvlNode = this.abstractNum.getFirstChild();
		while (lvlNode != null) {
			if (lvlNode instanceof SdLvl) {
				SdLvl lvl = (SdLvl) lvlNode;
				int iLvl = lvl.iLvl();
				SlideCompiledLevelFormat fmt = new SlideCompiledLevelFormat(this);
				fmt.iLevel = iLvl;
				// The level index is used directly as the array slot, so an ilvl outside 0 to 8
				// throws ArrayIndexOutOfBoundsException, and a repeated ilvl replaces the earlier
				// format.
				this.LevelFormats[iLvl] = fmt;

				// 加载基本格式设置：
				{
					fmt.LevelText = lvl.getLvlText();
					fmt.numFormat = lvl.getNumFormat();

					fmt.setStart(lvl.getStart());

				}
			}

			lvlNode = lvlNode.getNextSibling();
		}
	}
}
