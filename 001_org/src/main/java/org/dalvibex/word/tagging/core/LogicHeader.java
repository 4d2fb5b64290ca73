/*
 * Models a heading candidate: its raw text, a base text with number prefix and suffix stripped,
 * and a HeaderLevel built from the text after full-width parentheses become half-width.
 * extractHeaderText also sets prefixStrippedText as a side effect. EMPTY has empty text and no
 * node or context.
 */
package org.dalvibex.word.tagging.core;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.HeaderLevel;
import org.dalvibex.word.tagging.WordConstants;

import system.qizx.xdm.XdmNode;

public class LogicHeader {
	enum HeadType {
		None, NumPr, pStyle, Like
	}

	final String text;
	final String baseText;
	String prefixStrippedText;
	int index = -1;
	private HeadType headType;
	private XdmNode node;
	static final LogicHeader EMPTY = new LogicHeader(null, "", HeadType.None,
			null);

	private LogicOutline outline;
	private AxisTagContext context;
	private HeaderLevel level;

	private LogicHeader(XdmNode node, String text, HeadType type,
			AxisTagContext context) {
		this.context = context;
		this.headType = type;
		this.text = text;
		this.baseText = extractHeaderText(text);
		this.node = node;
		this.outline = context != null ? context.outline : null;

		// 获取标题等级
		String fullTitle = text.trim();
		// For example, "（一）概况" starts with '（' and has '）' at index 2, so it becomes "(一)概况". Each
		// replace changes every occurrence in the title.
		if (fullTitle.length() > 2) {
			// 全角 -> 半角
			if (fullTitle.charAt(0) == '（')
				fullTitle = fullTitle.replace('（', '(');
			if (fullTitle.charAt(2) == '）')
				fullTitle = fullTitle.replace('）', ')');
		}
		this.level = new HeaderLevel(fullTitle);
	}

	private String extractHeaderText(String text) {
		String title = text;
		int nonePrefixIdx = -1;
		for (int i = 0; i < title.length(); i++) {
			char c = text.charAt(i);
			if (!ArrayUtils.contains(WordConstants.HeaderPrefixChars, c)
					&& !Character.isDigit(c)
					&& !ArrayUtils.contains(
							WordConstants.ChineseNumberChars, c)) {
				nonePrefixIdx = i;
				break;
			}
		}
		// Leading prefix characters, digits and Chinese number characters are dropped, and a text
		// made only of them is kept whole.
		if (nonePrefixIdx != -1 && nonePrefixIdx != 0) {
			title = title.substring(nonePrefixIdx);
		}
		this.prefixStrippedText = title;
		int idx = StringUtils.lastIndexOfAny(title,
				WordConstants.HeaderSuffix);
		// A suffix found past position 0 cuts title before its last occurrence and strips every
		// HeaderSuffixPairs entry from prefixStrippedText. Otherwise prefixStrippedText is null.
		if (idx != -1 && idx != 0) {
			title = title.substring(0, idx).trim();
			for (String str : WordConstants.HeaderSuffixPairs) {
				this.prefixStrippedText = this.prefixStrippedText.replace(str,
						"");
			}
		} else {
			this.prefixStrippedText = null;
		}
		return title;
	}

	/**
	 * Only the first four characters are checked, so "12ab" is true and "abcd5" is false.
	 */
	static boolean hasNumberPrefix(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (i > 3)
				break;
			char c = text.charAt(i);
			if (Character.isDigit(c))
				return true;
			else if (ArrayUtils.contains(WordConstants.ChineseNumberChars, c))
				return true;
		}
		return false;
	}

	public static void main(String[] args) {
		String n = "一、共产党";
		System.out.println(n + " = " + LogicHeader.hasNumberPrefix(n));
	}

}
