/*
 * Represents a run element and supplies its text. The run's string value is the same as its inner
 * text. That text is built from t children and from instrText children that are not formulas; rPr
 * children add nothing. isVanish() reports whether rPr holds a vanish element.
 */
package org.dalvibex.slide.tagging;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

final class SdR extends XdmElement {
	private static final long serialVersionUID = 1L;

	public SdR(String prefix, String localName, String uri, XdmDocument doc) {
		super(prefix, localName, uri, doc);

	}

	@Override
	public String getStringValue() {
		return this.getInnerText();
	}

	/**
	 * 获取 运行相关的文本内容。
	 * <p>
	 * OOXML 包含多种与运行（run）相关的元素，其中 <b>文本元素</b>指的是 能够存储实际文本内容的元素，其他元素有换行、制表符、域代码等。
	 * </p>
	 */
	@Override
	public String getInnerText() {
		// The builder is created only when text is found, so a run with no text children returns
		// "".
		StringBuilder stringBuilder = null;
		XdmNode node = this.getFirstChild();
		while (node != null) {
			if (node.isElement()) {
				QName tagName = node.getNodeName();
				// 处理<t>元素（基础文本）
				if ((SlideDocument.t).equals(tagName)) {
					stringBuilder = stringBuilder == null ? new StringBuilder() : stringBuilder;
					String tTextVal = node.getInnerText();
					stringBuilder.append(tTextVal);
				} else if ((SlideDocument.rPr).equals(tagName)) {
					// 跳过属性节点（rPr）
				}
				// 处理<instrText>（域指令实际文本）
				else if ((SlideDocument.instrText).equals(tagName)) {
					String instrText = node.getInnerText();
					// 过滤以=开头的公式指令
					if (!StringUtils.trim(instrText).startsWith("=")) {
						stringBuilder = stringBuilder == null ? new StringBuilder() : stringBuilder;
						stringBuilder.append(instrText);
					}
				}
			}
			node = node.nextSibling();
		}
		return stringBuilder != null ? stringBuilder.toString() : "";
	}

	private static final String[] vanishPath = new String[] { "rPr", "vanish" };

	public boolean isVanish() {
		if (XdmHelper.Element(this, vanishPath) != null) {
			return true;
		}
		return false;
	}
}
