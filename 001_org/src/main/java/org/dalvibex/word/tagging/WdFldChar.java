/*
 * Field-character element that reads its kind from the fldCharType attribute. It also carries two
 * links that other code sets: its matching end marker and its field type. The owner lookups walk
 * up the parent chain to the nearest run or paragraph.
 */
package org.dalvibex.word.tagging;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;

/**
 * 域开始标记，标记域的起始位置
 */
public class WdFldChar extends WdElement {

	public static final QName QNAME_FLD_VALUE = IQName.get("fldValue");
	public static final QName QNAME_FLD_ERROR = IQName.get("fldError");
	// 公式无法转为普通文本，建议使用图片表示
	public static final String FLD_EQ_001 = "EQ-001:公式无法转为普通文本，建议使用图片表示";
	private static final long serialVersionUID = 1L;

	public WdFldChar(String prefix, String localName, String nsUri,
			WordDocument doc) {
		super(prefix, localName, nsUri, doc, 8);
	}

	/**
	 * 当前域标记类型，可以为begin, seperate, and end几种
	 */
	public String getFldCharType() {
		return getAttributeValue(WordDocument.fldCharType);
	}

	private WdFldChar _endChar;

	/**
	 * 获取结束域标记
	 */
	public WdFldChar getEndFldChar() {
		return _endChar;
	}

	public void setEndFldChar(WdFldChar endChar) {
		this._endChar = endChar;
	}

	private WdFieldType fldType;

	/**
	 * 获取域关键字
	 */
	public WdFieldType getFieldType() {
		// An unset type reads as wdFieldEmpty, never null.
		return fldType == null ? WdFieldType.wdFieldEmpty : fldType;
	}

	public void setFieldType(WdFieldType type) {
		this.fldType = type;
	}

	/**
	 * 获取当前域标记所属的Run
	 */
	public WdR getOwnerRun() {
		// Stops at the first WdR ancestor and returns null if the chain reaches the top without
		// one.
		XdmElement currentParent = this.getParent();
		while (currentParent != null) {
			if (currentParent instanceof WdR) {
				return (WdR) currentParent;
			}
			currentParent = (XdmElement) currentParent.getParent();
		}
		return null;
	}

	/**
	 * 获取当前域标记所属的段落
	 */
	public WdParagraph getOwnerParagraph() {
		// Same walk as getOwnerRun, but it looks for the nearest WdParagraph.
		XdmElement currentParent = this.getParent();
		while (currentParent != null) {
			if (currentParent instanceof WdParagraph) {
				return (WdParagraph) currentParent;
			}
			currentParent = (XdmElement) currentParent.getParent();
		}
		return null;
	}

}
