/*
 * Wraps a numbering level element and reads its settings from child elements: the level text, the
 * number format as a NumFormat value and the start number. getSampleText builds a preview label by
 * putting a fixed example value in place of the level's placeholder. It caches the parsed format,
 * text and level index in fields on first use.
 */
package org.dalvibex.slide.tagging;

import net.gbicc.xbrl.core.LogWatch;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.NumFormat;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.tagging.XdmConstants;

import system.lang.Int32;
import system.qizx.extensions.XmlHelper;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class SdLvl extends XdmElement {
	private static final long serialVersionUID = 1L;

	public SdLvl(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	private static final IQName ilvlName = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "ilvl");

	public int iLvl() {
		return Int32.parse(this.getAttributeValue(ilvlName), 0);
	}

	int currNum = 0;
	String numFmt;
	String lvlText;

	int ilvl;

	// Text of the current level
	// <w:lvlText w:val="%1."/>
	// <w:lvlText w:val="%6,"/>
	public String getLvlText() {
		XdmElement doc = XmlHelper.element(this, "lvlText");
		if (doc != null) {
			return doc.getAttributeValue(XdmConstants.val);
		}

		return "";
	}

	// <w:numFmt w:val="chineseCounting"/>
	public NumFormat getNumFormat() {
		// The first letter is capitalised to match the enum constant, so chineseCounting becomes
		// ChineseCounting. An unknown name is logged and, like a missing or empty value, gives
		// NumFormat.None.
		XdmElement numfmtElem = XmlHelper.element(this, "numFmt");
		if (numfmtElem != null) {
			String val = numfmtElem.getAttributeValue(XdmConstants.val);
			try {
				if (!StringUtils.isEmpty(val))
					return NumFormat.valueOf(Character.toUpperCase(val.charAt(0)) + val.substring(1));
			} catch (Exception e) {
				LogWatch.warn("Invalid numFormat: " + val);
			}
		}
		return NumFormat.None;
	}

	/**
	 * 获得各个层次开始的数字
	 * 
	 * @return
	 */
	public int getStart() {
		XdmElement elem = XmlHelper.element(this, "start");
		if (elem != null) {
			String val = elem.getAttributeValue(XdmConstants.val);
			return Int32.parse(val, 1);

		}
		return 1;
	}

	public String getSampleText(int levelSequence) {
		// The scan runs only while both cached fields are null. If one scan finds just one of
		// them, later calls skip the scan and return an empty string.
		if (this.numFmt == null && this.lvlText == null) {
			String _ilvl = getAttributeValue(SdNumbering.ilvl);
			if (!StringUtils.isEmpty(_ilvl)) {
				ilvl = Integer.valueOf(_ilvl);
			}

			for (XdmNode node = getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.isElement()) {
					if (node.getLocalName() == "numFmt") {
						this.numFmt = node.getAttributeValue(WordDocument.val);
					} else if (node.getLocalName() == "lvlText") {
						this.lvlText = node.getAttributeValue(WordDocument.val);
					}
				}
			}
		}

		// The placeholder for level n is %(n+1); for example, ilvl 0 with lvlText "%1." and format
		// decimal gives "2.". Formats other than the five listed give an empty string.
		if (this.numFmt == null || this.lvlText == null) {
			return "";
		} else {
			if ("chineseCounting".equals(this.numFmt)) {
				return lvlText.replace("%" + (ilvl + 1), "二");
			} else if ("decimal".equals(this.numFmt)) {
				return lvlText.replace("%" + (ilvl + 1), "2");
			} else if ("lowerLetter".equals(this.numFmt)) {
				return lvlText.replace("%" + (ilvl + 1), "a");
			} else if ("lowerRoman".equals(this.numFmt)) {
				return lvlText.replace("%" + (ilvl + 1), "ⅲ");
			} else if ("chineseCountingThousand".equals(this.numFmt)) {
				return lvlText.replace("%" + (ilvl + 1), "二");
			}
		}
		return "";
	}

}
