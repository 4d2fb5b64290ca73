/*
 * Turns one item label into a chain of normalized text forms, up to two alias strings and a cached
 * key, then compares two such labels. The constructor derives pureText, then primaryText, then
 * stepwise term substitutions ending in cleanText and gainLossText, and sets aliasPair and
 * hasAlias. isMatch4Keep stops at the first test that succeeds, running text tests before template
 * lookups. isAntonymMatch returns 1, -1 or 0 from the template's antonym configuration.
 */
package org.dalvibex.word.tagging.core;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.custom.AntonymConfig;
import org.dalvibex.word.template.custom.ItemAlias;
import org.dalvibex.word.template.custom.SectionAlias;
import org.dalvibex.word.utils.StringHelper;

import system.lang.MutableString;

public class SynonymData {
	public SynonymData(String txt, StringCache buffer) {
		this(txt, buffer, null);
	}

	public SynonymData(String txt, StringCache buffer, String section) {
		this.originalText = txt;
		this.sectionName = section;
		pureText = StringHelper.getPureTextQuick(txt);
		// primaryBuffer is non-null here because field initializers run before the constructor
		// body; its value after this call is kept in tempPrimary.
		primaryText = StringHelper.getPrimaryText(pureText, primaryBuffer);
		String tempPrimary = primaryBuffer.value;
		// Each form is built from the previous one, so endPeriodText carries every substitution
		// from the owner terms through the year-end term.
		ownerText = StringUtils.replace(primaryText, "股东", "所有者");
		ownerText = StringUtils.replace(ownerText, "归属于", "归属");
		periodText = StringUtils.replace(ownerText, "本年", "本期");
		initialPeriodText = StringUtils.replace(periodText, "年初", "期初");
		endPeriodText = StringUtils.replace(initialPeriodText, "年末", "期末");
		cleanText = endPeriodText;
		// A label such as 1到3年 becomes 1至3年, while a label containing 收到 keeps every 到 unchanged.
		if (endPeriodText.contains("到") && !endPeriodText.contains("收到"))
			cleanText = StringUtils.replace(endPeriodText, "到", "至");
		gainLossText = StringUtils.replace(cleanText, "损失", "收益");
		gainLossText = StringUtils.replace(gainLossText, "损益", "收益");
		cleanTextCopy = cleanText;
		digitalText = StringHelper.toDigital(cleanText);
		// normalizeOption reports whether it filled aliasPair; each later branch runs only while
		// hasAlias is still false, so the first branch to succeed decides the pair.
		hasAlias = StringHelper.normalizeOption(pureText, aliasPair);
		if (!hasAlias && txt.contains("利得") && txt.contains("损失"))
			hasAlias = StringHelper.normalizeGainsLosses(txt,
					aliasPair);
		// A buffered value that passes one of these three tests sets only slot 1, to primaryText,
		// and leaves slot 0 untouched.
		if (!hasAlias && primaryBuffer != null && primaryBuffer.value != null
				&& (primaryBuffer.value.contains("损失以") || primaryBuffer.value.endsWith("号填列") || primaryBuffer.value.contains("%"))) {
			hasAlias = true;
			aliasPair[1] = primaryText;
		}
		// Any other non-empty buffered value pairs primaryText in slot 0 with that value in slot
		// 1.
		if (!hasAlias && !StringUtils.isEmpty(tempPrimary)) {
			hasAlias = true;
			aliasPair[0] = primaryText;
			aliasPair[1] = tempPrimary;
		}
		// nameKey comes from the shared StringCache; isMatch4Keep compares it by reference.
		nameKey = buffer.normal(cleanText);
	}

	/**
	 * Scores 0 for a null on either side, or when exactly one side mentions 期初 or 期末, e.g. 期初余额
	 * against 余额.
	 */
	public static double getSimilarity(String ruleName, String itemName) {
		if (ruleName == null || itemName == null)
			return 0.0d;

		// 期初/期末边缘匹配: 若其中一方含"期初"而另一方不含, 不匹配
		if (ruleName.contains("期初") != itemName.contains("期初"))
			return 0.0d;
		if (ruleName.contains("期末") != itemName.contains("期末"))
			return 0.0d;

		return StringHelper.getSimilarity(ruleName, itemName);
	}

	/**
	 * 剥离常见噪音词(于/的/公司), 用于相似度计算.
	 */
	String stripNoiseWords(String s) {
		s = StringUtils.replace(s, "于", "");
		s = StringUtils.replace(s, "的", "");
		s = StringUtils.replace(s, "公司", "");
		return s;
	}

	/**
	 * 期初/期末边缘判无 + 噪音词剥离相似度计算, 用于 isMatch4Keep 中的相似度兜底.
	 */
	double getPeriodAwareSimilarity(String other, String item) {
		// The period test compares other with this.primaryText rather than with item; isMatch4Keep
		// passes this.primaryText as item, so there both agree.
		if (other.contains("期初") != primaryText.contains("期初"))
			return 0.0d;
		if (other.contains("期末") != primaryText.contains("期末"))
			return 0.0d;
		// 应用噪音词剥离后计算相似度
		String cleanOther = stripNoiseWords(other);
		String cleanItem = stripNoiseWords(item);
		return StringHelper.getSimilarity(cleanOther, cleanItem);
	}

	/**
	 * Counts identical leading characters after the same period test; e.g. 应收账款 and 应收票据 share 2,
	 * and a period mismatch gives 0.
	 */
	int commonPrefixLength(String other, String item) {
		if (other.contains("期初") != primaryText.contains("期初"))
			return 0;
		if (other.contains("期末") != primaryText.contains("期末"))
			return 0;
		int maxLen = 0;
		int minLen = Math.min(other.length(), item.length());
		for (int i = 0; i < minLen; i++) {
			if (other.charAt(i) == item.charAt(i))
				maxLen = i + 1;
			else
				break;
		}
		return maxLen;
	}

	/**
	 * Returns at the first test that succeeds, so the cheap text tests run before any template
	 * lookup.
	 */
	public boolean isMatch4Keep(SynonymData other, XmtTemplate xTemplate) {
		if (this.primaryText.contains(other.primaryText)
				|| other.primaryText.contains(this.primaryText)) {
			int firstLength = this.primaryText.length();
			int anotherLength = other.primaryText.length();
			int minLength = Math.min(firstLength, anotherLength);
			int maxLength = Math.max(anotherLength, firstLength);
			// The longer text may be at most three times the shorter: 存货 (2) inside 存货跌价准备 (6)
			// gives (6-2)/2 = 2 and matches. An empty text gives an infinite or NaN quotient,
			// which fails.
			double div = (maxLength - minLength + .0d) / minLength;
			if (div <= 2.d)
				return true;
		}
		String[] aliases;
		int j;
		int i;
		// Only one side's aliases are tried: this side's when it has any, otherwise the other
		// side's; null slots are skipped because a pair may have only one slot filled.
		if (hasAlias) {
			for (j = (aliases = aliasPair).length, i = 0; i < j; i++) {
				String alias = aliases[i];
				if (alias != null && other.primaryText.contains(alias))
					return true;
			}
		} else if (other.hasAlias) {
			for (j = (aliases = other.aliasPair).length, i = 0; i < j; i++) {
				String alias = aliases[i];
				if (alias != null && this.primaryText.contains(alias))
					return true;
			}
		}
		if (getPeriodAwareSimilarity(other.primaryText, this.primaryText) > .88
				|| StringHelper.swapContains(this.primaryText, other.primaryText))
			return true;

		// 检查显式的 reviseAlias 配置
		if (xTemplate != null) {
			ItemAlias globalAlias = xTemplate.getAlias(null);
			if (globalAlias != null && globalAlias.getReviseAlias() != null) {
				// The revise lists are keyed by this.primaryText only, so this lookup runs in one
				// direction.
				List<String> aliasList = globalAlias.getReviseAlias().get(this.primaryText);
				if (aliasList != null && aliasList.contains(other.primaryText)) {
					return true;
				}
			}
			if (globalAlias != null && this.sectionName != null) {
				SectionAlias sectionAlias = globalAlias.getContextAlias(this.sectionName);
				if (sectionAlias != null && sectionAlias.getReviseAlias() != null) {
					List<String> aliasList = sectionAlias.getReviseAlias().get(this.primaryText);
					if (aliasList != null && aliasList.contains(other.primaryText)) {
						return true;
					}
				}
			}
		}

		// 基于模板别名配置 (全局/章节别名及部分别名) 比对同义词
		if (isPartialAliasMatch(other, xTemplate)) {
			return true;
		}

		// Any segment shared by both texts matches, such as B in A\B and B\C; StringUtils.split
		// drops empty segments.
		if (primaryText.contains("\\") && other.primaryText.contains("\\")) {
			String[] splitString1 = StringUtils.split(primaryText, '\\');
			String[] splitString2 = StringUtils.split(other.primaryText, '\\');
			for (String t1 : splitString1) {
				for (String t2 : splitString2) {
					if (t1.equals(t2))
						return true;
				}
			}
		}
		// Reference comparison: true only when both normal calls returned the same String
		// instance.
		if (this.nameKey == other.nameKey)
			return true;
		return false;
	}

	/**
	 * 基于模板的全局别名 / 章节别名 / 部分别名配置判断两个 SynonymData 是否等价
	 */
	public boolean isPartialAliasMatch(SynonymData other, XmtTemplate xTemplate) {
		// Each text is mapped through the alias table or kept as is when unmapped, then compared;
		// equal texts therefore match without entries, and A→X with B→X matches too.
		if (xTemplate == null)
			return false;
		ItemAlias globalAlias = xTemplate.getAlias(null);
		if (globalAlias == null)
			return false;

		String primary1 = globalAlias.get(this.primaryText);
		String primary2 = globalAlias.get(other.primaryText);
		if (StringUtils.equals(primary1 != null ? primary1 : this.primaryText,
				primary2 != null ? primary2 : other.primaryText))
			return true;

		SectionAlias sectionAlias = globalAlias.getContextAlias(this.sectionName);
		if (sectionAlias != null) {
			primary1 = sectionAlias.get(this.primaryText);
			primary2 = sectionAlias.get(other.primaryText);
			if (StringUtils.equals(primary1 != null ? primary1 : this.primaryText,
					primary2 != null ? primary2 : other.primaryText))
				return true;
		}

		if (globalAlias.getPartialAlias() != null &&
				StringHelper.equalsPartialAlias(this.primaryText, other.primaryText, globalAlias.getPartialAlias()))
			return true;
		if (sectionAlias != null && sectionAlias.getPartialAlias() != null &&
				StringHelper.equalsPartialAlias(this.primaryText, other.primaryText, sectionAlias.getPartialAlias()))
			return true;

		return false;
	}

	/**
	 * Returns 1 for a listed synonym, -1 for a listed antonym, and 0 otherwise, including when no
	 * template, alias table or config exists.
	 */
	public int isAntonymMatch(SynonymData other, XmtTemplate xTemplate) {
		if (xTemplate == null)
			return 0;
		ItemAlias globalAlias = xTemplate.getAlias(null);
		if (globalAlias == null)
			return 0;
		// keyToUse stays at whichever key found the config, so the synonym and antonym lists below
		// are read under that same key.
		String keyToFind = this.primaryText;
		String keyToUse = keyToFind;
		AntonymConfig antonymConfig = globalAlias.getAntonymConfig(keyToUse);
		if (antonymConfig == null) {
			keyToUse = this.originalText;
			antonymConfig = globalAlias.getAntonymConfig(keyToUse);
			if (antonymConfig == null) {
				keyToUse = this.pureText;
				antonymConfig = globalAlias.getAntonymConfig(keyToUse);
			}
		}
		// The section lookup starts again with primaryText before going through
		// originalText and pureText.
		if (antonymConfig == null && this.sectionName != null) {
			SectionAlias sectionAlias = globalAlias.getContextAlias(this.sectionName);
			if (sectionAlias != null) {
				keyToUse = keyToFind;
				antonymConfig = sectionAlias.getAntonymConfig(keyToUse);
				if (antonymConfig == null) {
					keyToUse = this.originalText;
					antonymConfig = sectionAlias.getAntonymConfig(keyToUse);
					if (antonymConfig == null) {
						keyToUse = this.pureText;
						antonymConfig = sectionAlias.getAntonymConfig(keyToUse);
					}
				}
			}
		}
		if (antonymConfig == null)
			return 0;
		String[] synonyms = antonymConfig.getSynonyms(keyToUse);
		if (synonyms != null) {
			// Synonyms are checked first, so a label listed in both lists yields 1.
			for (String s : synonyms) {
				if (s.equals(other.originalText) || s.equals(other.pureText) || s.equals(other.primaryText))
					return 1;
			}
		}
		String[] antonyms = antonymConfig.getAntonyms(keyToUse);
		if (antonyms != null) {
			for (String antonym : antonyms) {
				if (antonym.equals(other.originalText) || antonym.equals(other.pureText) || antonym.equals(other.primaryText))
					return -1;
			}
			return 0;
		}
		return 0;
	}

	String[] aliasPair = new String[2];

	MutableString primaryBuffer = new MutableString();

	String pureText;

	String primaryText;

	String ownerText;

	String periodText;

	String initialPeriodText;

	String endPeriodText;

	String cleanText;

	String gainLossText;

	String cleanTextCopy;

	String digitalText;

	boolean hasAlias;

	String nameKey;

	final String originalText;

	/**
	 * Null from the two-argument constructor, which skips the section steps of isMatch4Keep and
	 * isAntonymMatch.
	 */
	private String sectionName;
}
