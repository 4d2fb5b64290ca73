/*
 * Normalises table label text into canonical strings held in a NameTable. Decimals pass through
 * unchanged, while alias entries and known period or equity labels map to shared names. Numbering
 * prefixes and unit or punctuation words are stripped, and leading 加：, 其中： or 减： are restored
 * afterwards.
 */
package org.dalvibex.word.tagging.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.utils.StringHelper;

import system.xml.NameTable;

public class StringCache extends NameTable {
	/**
	 * Optional mappings checked before the built-in renames; null means none.
	 */
	private Map<String, String> alias;

	/**
	 * Substrings removed from every normalised text, in order: the defaults first, then words from
	 * addRemoveWord.
	 */
	private final List<String> removeWords = new ArrayList<String>(20);

	public StringCache() {
		super.add("年初余额");
		super.add("期初余额");
		super.add("本期");
		super.add("本期金额");
		super.add("上期金额");
		super.add("上年同期金额");
		super.add("上期");
		super.add("实收资本（或股本）");
		super.add("股本");

		super.add("一、上年期末余额");
		super.add("一、上年年末余额");
		super.add("二、本年期初余额");
		super.add("二、本年年初余额");
		super.add("本期发生额");
		super.add("上期发生额");

		super.add("是");
		super.add("否");
		super.add("不适用");
		super.add("适用");
		super.add("期末数");
		super.add("期末余额");

		String[] words = { "(元)", "（元）", "(元/股)", "-", "－", ";", "；", ".", "。", ":", "：" };
		for (String word : words) {
			removeWords.add(word);
		}
	}

	/**
	 * Ignores empty words and duplicates; new words are interned and appended after the defaults.
	 */
	public void addRemoveWord(String word) {
		if (!StringUtils.isEmpty(word))
			if (!removeWords.contains(word))
				removeWords.add(word.intern());
	}

	public Map<String, String> getAlias() {
		return alias;
	}

	public void setAlias(Map<String, String> alias) {
		this.alias = alias;
	}

	public String normal(String str) {
		if (str == null || str.length() == 0)
			return "";
		// Any text StringHelper.isDecimal accepts is returned through the table with no further
		// normalisation.
		if (str.length() > 1) {
			char char0 = str.charAt(0);
			if (char0 == '-' && StringHelper.isDecimal(str)) {
				return super.add(str);
			}
			if (char0 == '(' && StringHelper.isDecimal(str)) {
				return super.add(str);
			}
			if (StringHelper.isDecimal(str)) {
				return super.add(str);
			}
		} else if (StringHelper.isDecimal(str)) {
			return super.add(str);
		}

		// A four-character year range such as 2-3年 becomes 2至3年.
		if (str.length() == 4 && str.charAt(3) == '年' && str.charAt(1) == '-' && Character.isDigit(str.charAt(0))
				&& Character.isDigit(str.charAt(2))) {
			str = StringUtils.replace(str, "-", "至");
		}

		String text = super.add(str);
		// An alias wins over the built-in renames. The checks below use ==, so they match only
		// when add returned the literal instance registered in the constructor.
		String tt = alias != null ? alias.get(text) : null;
		if (tt != null) {

			text = super.add(tt);
		} else if ("本期金额" == text) {
			text = "本期";
		} else if ("年初余额" == text) {
			text = "期初余额";
		} else if ("上年同期金额" == text) {
			text = "上期";
		} else if ("上期金额" == text) {
			text = "上期";
		} else if ("本期发生额" == text) {
			text = "本期";
		} else if ("上期发生额" == text) {
			text = "上期";
		} else if ("实收资本（或股本）" == text) {
			text = "股本";
		} else if ("一、上年期末余额" == text) {
			text = "上年末";
		} else if ("一、上年年末余额" == text) {
			text = "上年末";
		} else if ("二、本年期初余额" == text) {
			text = "二、本年年初余额";
		} else if ("期末数" == text) {
			text = "期末余额";
		}

		// Strips a numbering prefix from text longer than three characters: 一、营业收入 becomes 营业收入,
		// (一)现金 becomes 现金, and (12)xx becomes xx.
		if (text.length() > 3) {
			char char1 = text.charAt(1);
			if (char1 == '、' || char1 == '.' || char1 == '．' || char1 == ')' || char1 == '）') {
				text = super.add(text.substring(2));
			} else {
				char char0 = text.charAt(0);
				char char2 = text.charAt(2);
				if (char0 == '(' || char0 == '（') {
					if (char2 == ')' || char2 == '）')
						text = super.add(text.substring(3));
					else if (text.length() > 4) {
						char char3 = text.charAt(3);
						if (char3 == ')' || char3 == '）')
							text = super.add(text.substring(4));
					}
				}
			}
		}

		// StringUtils.remove returns the same instance when nothing was removed, so only changed
		// text is re-added; for example, 营业收入(元) becomes 营业收入.
		int size = removeWords.size();
		for (int i = 0; i < size; i++) {
			String name = removeWords.get(i);
			String newstr = StringUtils.remove(text, name);
			if (text != newstr) {
				text = super.add(newstr);
			}
		}

		// Removing the colon turns 加：营业外收入 into 加营业外收入. These branches check the original string
		// and put the prefix back, giving 加：营业外收入 again.
		if (text.length() > 2 && str.length() > 1) {
			char ch0 = str.charAt(0);
			char ch1 = str.charAt(1);
			if ('加' == ch0) {
				if (ch1 == '：') {
					text = super.add("加：" + text.substring(1));
				}
			} else if ('其' == ch0) {
				if (ch1 == '中' && str.length() > 2 && str.charAt(2) == '：') {
					text = super.add("其中：" + text.substring(2));
				}
			} else if ('减' == ch0) {
				if (ch1 == '：') {
					text = super.add("减：" + text.substring(1));
				}
			}
		}

		return text;
	}
}
