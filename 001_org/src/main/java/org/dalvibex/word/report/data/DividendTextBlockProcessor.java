/*
 * Pulls dividend figures out of distribution-plan text into a DividenPlan: the share base, cash
 * per 10 shares, total payout, bonus shares and transfer shares per 10. extractBonus drives the
 * work. It finds a phrase with matchPattern, where '%' marks a gap, optionally steps back to an
 * anchor with matchBackward, then reads the number that follows with parseAmount. These helpers
 * share instance fields (the text, the cursor, the last match start, the section floor and the gap
 * texts), so each read depends on the match made just before it. Cash patterns run in a fixed
 * order and the first value below 1000 wins, so specific patterns must stay ahead of general ones
 * such as 每股%元.
 */
package org.dalvibex.word.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.MapMultiple;

import system.lang.CLRString;

/**
 * All matching state lives in instance fields that extractBonus resets and then mutates, so
 * overlapping calls on one instance would interfere.
 */
public class DividendTextBlockProcessor {

	/**
	 * Trimmed input that every search runs over; it is set once per extractBonus call.
	 */
	private String text;
	/**
	 * Read position shared by all helpers: just past the last token after a match, on the last
	 * digit after parseAmount, and -1 after a failed single-token matchPattern.
	 */
	private int cursor;
	/**
	 * 匹配的初始位置。
	 */
	private int matchStart;
	/**
	 * Floor for forward searches: the index just past the section marker, or 0 when neither marker
	 * occurs, so matchPattern ignores text before the marker.
	 */
	private int sectionEnd;

	/**
	 * Fills a fresh DividenPlan; any field no pattern yields stays null, and the whole plan stays
	 * empty when the no-distribution phrase appears.
	 */
	public DividenPlan extractBonus(String html) {

		// Segments is cleared as well, because several conditions read it straight after a match.
		cursor = 0;
		sectionEnd = 0;
		matchStart = 0;
		segments.clear();

		DividenPlan result = new DividenPlan();
		text = CLRString.trimAll(html);

		// 先找到分配预案的“如下”，可能有“分配方案”和“利润分配预案”两种标记。
		this.markSectionEnd("分配方案如下");
		if (this.sectionEnd == 0) {
			this.markSectionEnd("利润分配预案如下");
		}

		// This check runs on the whole text, not only on the part after the marker.
		if (text.contains("暂不进行利润分配")) {
			return result;
		}

		// The base is read up to 基数, or up to 基础 when that gives nothing. For example,
		// 以公司总股本1,000,000股为基数 gives 1000000, because English commas are skipped and reading stops
		// at 股. No threshold applies to this value.
		if (this.matchPattern("以公司总股本") || this.matchPattern("以%总股本")) {
			BigDecimal base = this.parseAmount("基数");
			if (base == null) {
				base = this.parseAmount("基础");
			}
			result.setTotalShares(base);
		}

		if (this.matchPattern("每10股派%元")
				|| this.matchPattern("每10股派%含")) {
			// 形如：每10股派发现金红利3.5元（含税）
			this.matchBackward("每10股派");

			// Gap limit of 8: 发现金红利3.5 is exactly 8 characters, so the sample above passes and
			// gives 3.5.
			if (segments.get(0).length() <= 8) {
				BigDecimal bonus = this.parseAmount("元");
				if (bonus == null) {
					bonus = this.parseAmount("含");
				}

				// 排除超过上限的异常数值
				if (bonus != null && bonus.compareTo(threshold) < 0) {
					result.setBonus10(bonus);
				}
			}
		}

		// 每%股%现金 模式
		if (result.getBonus10() == null && this.matchPattern("每%股%现金")) {
			// The return value is ignored; if 派发 is absent, the cursor stays after 现金. For
			// 每股派发现金0.2元 the first gap is empty, the cursor moves past 派发, and 0.2 is read and
			// then scaled to 2.0.
			matchBackward("派发");
			BigDecimal bonus = this.parseAmount("元");

			if (bonus != null && StringUtils.isEmpty(this.segments.get(0))) {
				// 这种形式代表2%之间是空，也就是每股的形式，需要*10以转成每10股
				bonus = bonus.multiply(BigDecimal.TEN);
			}

			// 排除超过上限的异常数值
			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus);
			}
		}

		if (result.getBonus10() == null
				&& (this.matchPattern("每10股%税前") || this.matchPattern("每10股%含税") || this.matchPattern("每10股派发人民币%元"))) {

			// 定位到模式后，向前找“每10股”；若中间文本含“红股”，则须在其后出现“现金红利”
			if (this.matchBackward("每10股")) {
				// Bonus shares may come first. In 每10股送红股2股派发现金红利3元（含税） the gap contains 红股, 现金红利
				// starts 7 characters after 每10股, which is within the limit of 30, and 3 is read
				// after it.
				if (segments.get(0).contains("红股")) {
					// 必须在这个后面出现现金红利，且距离在30个字符内
					int index = this.cursor;
					if (this.matchPatternFromCursor("现金红利")) {
						// A length of 0 means 现金红利 directly follows 每10股; that case is rejected.
						int length = this.matchStart - index;
						if (length > 0 && length <= 30) {
							BigDecimal bonus = this.parseAmount("元");

							// 排除超过上限的异常数值
							if (bonus != null
									&& bonus.compareTo(threshold) < 0) {
								result.setBonus10(bonus);
							}
						}
					}
				} else {
					BigDecimal bonus = this.parseAmount("元");

					// 排除超过上限的异常数值
					if (bonus != null && bonus.compareTo(threshold) < 0) {
						result.setBonus10(bonus);
					}
				}
			}
		}

		// StringUtils.split drops the empty token after the trailing %, so only two tokens are
		// matched. The cursor ends up after 现金红利, and the amount is read up to 元 or 含.
		if (result.getBonus10() == null && this.matchPattern("每10股派发%现金红利%") && this.matchBackward("现金红利")) {

			if (segments.get(0).length() <= 10) {
				BigDecimal bonus = this.parseAmount("元");
				if (bonus == null) {
					bonus = this.parseAmount("含");
				}
				if (bonus != null && bonus.compareTo(threshold) < 0) {
					result.setBonus10(bonus);
				}

			}

		}

		// The amount after these single-token phrases is per share, so it is scaled by ten.
		// parseAmount stops at the first Chinese comma, so 每股派息为0.034，0.7976元 yields 0.034, which
		// is stored as 0.340.
		if (result.getBonus10() == null && (this.matchPattern("每股派息为") || this.matchPattern("每股派发"))) {

			BigDecimal bonus = this.parseAmount("元");
			// 排除超过上限的异常数值
			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus.multiply(BigDecimal.TEN));
			}
		}

		if (result.getBonus10() == null && this.matchPattern("每10股%元现金红利") && this.matchBackward("每10股")) {
			BigDecimal bonus = this.parseAmount("元");
			// 排除超过上限的异常数值
			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus);
			}
		}

		// 每10股%元现金红利元
		if (result.getBonus10() == null && this.matchPattern("每10股%元现金红利元") && this.matchBackward("每10股")) {
			// Reads up to 含税 instead of 元, but digits still stop at the first non-digit after the
			// number.
			BigDecimal bonus = this.parseAmount("含税");

			// 排除超过上限的异常数值
			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus);
			}
		}

		if (result.getBonus10() == null && this.matchPattern("股息每股人民币")) {
			BigDecimal bonus = this.parseAmount("元");

			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus.multiply(BigDecimal.TEN));
			}
		}

		if (result.getBonus10() == null && this.matchPattern("现金股利%元/每10股") && this.matchBackward("现金股利")) {
			BigDecimal bonus = this.parseAmount("元");

			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus);
			}
		}

		if (result.getBonus10() == null && this.matchPattern("每股人民币%元含税") && this.matchBackward("每股人民币")) {
			BigDecimal bonus = this.parseAmount("元");

			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus.multiply(BigDecimal.TEN));
			}
		}

		if (result.getBonus10() == null && this.matchPattern("每10股%元%利润分配") && this.matchBackward("每10股")) {
			BigDecimal bonus = this.parseAmount("元");

			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus);
			}
		}

		// At most one character is allowed between 每10 and 派发现金 (for example 股), and fewer than
		// ten before 元.
		if (result.getBonus10() == null && this.matchPattern("每10%派发现金%元") && this.matchBackward("每10")
				&& segments.get(0).length() < 2 && segments.get(1).length() < 10) {
			// 默认取第1个逗号前的数值
			BigDecimal bonus = this.parseAmount("元");

			// 未取到数值时，从下一个“元”起取“含税”前的数值，偏移不足9个字符才采用
			if (bonus == null && segments.get(1).length() <= 2) {
				// Moves the cursor past the next 元 and remembers that point. The number read up to
				// 含税 is kept only if its last digit lies fewer than 9 characters further on;
				// 元3.5（含税） puts the 5 two characters on.
				this.matchPatternFromCursor("元");
				int position = this.cursor;

				// 从当前元开始查找
				bonus = this.parseAmount("含税");
				if (bonus != null) {
					if (this.cursor - position < 9) {
						// 说明在税之前有数值，所以使用默认匹配
					} else {
						bonus = null;
					}
				}
			}

			// 排除超过上限的异常数值
			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus);
			}
		}

		// 派发现金股利人民币%含税
		if (result.getBonus10() == null && this.matchPattern("派发现金股利人民币%含税")
				&& this.matchBackward("派发现金股利人民币") && segments.get(0).length() < 6) {
			// This amount is stored as found, without scaling by ten.
			BigDecimal bonus = this.parseAmount("含税");
			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus);
			}
		}

		// 派发现金股利%元/股
		if (result.getBonus10() == null && this.matchPattern("派发现金股利%元/股") && this.matchBackward("现金股利")
				&& segments.get(0).length() < 6) {
			BigDecimal bonus = this.parseAmount("元");
			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus.multiply(BigDecimal.TEN));
			}
		}

		// 股利每股人民币%元
		if (result.getBonus10() == null && this.matchPattern("股利每股人民币%元") && this.matchBackward("股利每股人民币")
				&& segments.get(0).length() < 6) {
			BigDecimal bonus = this.parseAmount("元");
			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus.multiply(BigDecimal.TEN));
			}
		}

		// 每股%元向公司全体股东分配红利
		if (result.getBonus10() == null && this.matchPattern("每股%元向公司全体股东分配红利") && this.matchBackward("每股")
				&& segments.get(0).length() < 6) {
			BigDecimal bonus = this.parseAmount("元");
			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus.multiply(BigDecimal.TEN));
			}
		}

		// 派发股息每股%元
		if (result.getBonus10() == null && this.matchPattern("派发股息每股%元") && this.matchBackward("每股")
				&& segments.get(0).length() < 6) {
			BigDecimal bonus = this.parseAmount("元");
			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus.multiply(BigDecimal.TEN));
			}
		}

		// 派发%股利人民币%元/股
		if (result.getBonus10() == null && this.matchPattern("派发%股利人民币%元/股") && this.matchBackward("人民币")
				&& segments.get(0).length() <= 8 && segments.get(1).length() <= 6) {
			BigDecimal bonus = this.parseAmount("元");
			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus.multiply(BigDecimal.TEN));
			}
		}

		// 每普通股%元人民币、每股普通股%元人民币
		if (result.getBonus10() == null
				&& (this.matchPattern("每普通股%元人民币") || this.matchPattern("每股普通股%元人民币"))
				&& this.matchBackward("普通股") && segments.get(0).length() <= 8) {
			BigDecimal bonus = this.parseAmount("元");
			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus.multiply(BigDecimal.TEN));
			}
		}

		// 每股普通股人民币%元、每普通股人民币%元
		if (result.getBonus10() == null
				&& (this.matchPattern("每股普通股人民币%元") || this.matchPattern("每普通股人民币%元"))
				&& this.matchBackward("普通股") && segments.get(0).length() <= 8) {
			BigDecimal bonus = this.parseAmount("元");
			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus.multiply(BigDecimal.TEN));
			}
		}

		// 向全体股东%元/股（含税）分配现金红利
		if (result.getBonus10() == null && this.matchPattern("向全体股东%元/股（含税）分配现金红利")
				&& this.matchBackward("向全体股东") && segments.get(0).length() <= 8) {
			BigDecimal bonus = this.parseAmount("元");
			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus.multiply(BigDecimal.TEN));
			}
		}

		// 每股人民币%元（含税）
		if (result.getBonus10() == null && this.matchPattern("每股人民币%元（含税）") && this.matchBackward("人民币")
				&& segments.get(0).length() <= 8) {
			BigDecimal dividend = this.parseAmount("元");
			if (dividend != null && dividend.compareTo(threshold) < 0) {
				result.setBonus10(dividend.multiply(BigDecimal.TEN));
			}
		}

		// 10股派%元
		if (result.getBonus10() == null && this.matchPattern("10股派%元") && this.matchBackward("股派")
				&& segments.get(0).length() <= 8) {
			BigDecimal bonus = this.parseAmount("元");
			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus);
			}
		}

		// 每股派息人民币%元
		if (result.getBonus10() == null && this.matchPattern("每股派息人民币%元") && this.matchBackward("股派")
				&& segments.get(0).length() <= 8) {
			BigDecimal bonus = this.parseAmount("元");
			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus.multiply(BigDecimal.TEN));
			}
		}

		// 股息每股%元
		if (result.getBonus10() == null && this.matchPattern("股息每股%元") && this.matchBackward("每股")
				&& segments.get(0).length() <= 8) {
			BigDecimal bonus = this.parseAmount("元");
			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus.multiply(BigDecimal.TEN));
			}
		}

		// 现金分红人民币%元/股
		if (result.getBonus10() == null && this.matchPattern("现金分红人民币%元/股") && this.matchBackward("人民币")
				&& segments.get(0).length() <= 8) {
			BigDecimal bonus = this.parseAmount("元");
			if (bonus != null && bonus.compareTo(threshold) < 0) {
				result.setBonus10(bonus.multiply(BigDecimal.TEN));
			}
		}
		// 每股人民币%元
		if (result.getBonus10() == null && this.matchPattern("每股人民币%元") && this.matchBackward("人民币")
				&& segments.get(0).length() <= 8) {
			BigDecimal dividend = this.parseAmount("元");
			if (dividend != null && dividend.compareTo(threshold) < 0) {
				result.setBonus10(dividend.multiply(BigDecimal.TEN));
			}
		}

		// 每股分%元
		if (result.getBonus10() == null && this.matchPattern("每股分%元") && this.matchBackward("分")
				&& segments.get(0).length() <= 8) {
			BigDecimal dividend = this.parseAmount("元");
			if (dividend != null && dividend.compareTo(threshold) < 0) {
				result.setBonus10(dividend.multiply(BigDecimal.TEN));
			}
		}

		// 人民币%元/股
		if (result.getBonus10() == null && this.matchPattern("人民币%元/股") && this.matchBackward("人民币")
				&& segments.get(0).length() <= 8) {
			BigDecimal dividend = this.parseAmount("元");
			if (dividend != null && dividend.compareTo(threshold) < 0) {
				result.setBonus10(dividend.multiply(BigDecimal.TEN));
			}
		}

		// 每股%元
		if (result.getBonus10() == null && this.matchPattern("每股%元") && this.matchBackward("每股")
				&& segments.get(0).length() <= 8) {
			// This is the most general per-share form, so it runs after every more specific one.
			BigDecimal dividend = this.parseAmount("元");
			if (dividend != null && dividend.compareTo(threshold) < 0) {
				result.setBonus10(dividend.multiply(BigDecimal.TEN));
			}
		}

		if (matchPattern("预计分配利润") || matchPattern("共计派发")) {
			// No threshold applies, and any scale character is kept. 共计派发现金红利1.2亿元 returns 1.2
			// times the factor MapMultiple gives for 亿.
			result.setBonusTotal(parseAmount("元"));
		}

		// Stock dividend per 10 shares, read up to the next 股. The alternatives are tried in
		// order: 每10股送红股2股 fails the first phrase, matches the second and gives 2.
		if (matchPattern("每10股派送红股") || matchPattern("每10股送红股") || matchPattern("股票股利")
				|| matchPattern("每10股送") || matchPattern("送红股")) {
			BigDecimal shares = this.parseAmount("股");
			// 排除超过上限的异常数值
			if (shares != null && shares.compareTo(threshold) < 0) {
				result.setDividendShares(shares);
			}
		}

		// For 每10股转增5股 the text before the next 股 is 增5, which gives 5.
		if (matchPattern("每10股转")) {
			BigDecimal shares = this.parseAmount("股");
			// 排除超过上限的异常数值
			if (shares != null && shares.compareTo(threshold) < 0) {
				result.setTransferShares(shares);
			}
		}

		// 形如：每10股转增股本12.207748股
		if (result.getTransferShares() == null && this.matchPattern("每10股转增股本")) {
			BigDecimal shares = this.parseAmount("股");
			// 排除超过上限的异常数值
			if (shares != null && shares.compareTo(threshold) < 0) {
				result.setTransferShares(shares);
			}
		}

		// 中间文本须含“资本公积”
		if (result.getTransferShares() == null && this.matchPattern("每10股%转增") && segments.get(0).contains("资本公积")) {
			BigDecimal shares = this.parseAmount("股");
			// 排除超过上限的异常数值
			if (shares != null && shares.compareTo(threshold) < 0) {
				result.setTransferShares(shares);
			}
		}

		if (result.getTransferShares() == null && this.matchPattern("每股转增%股") && this.matchBackward("每股")
				&& segments.get(0).length() <= 8) {
			// 每股转增0.4股
			BigDecimal shares = this.parseAmount("股");
			// 排除超过上限的异常数值
			if (shares != null && shares.compareTo(threshold) < 0) {
				// The per-share transfer is scaled by ten, so 每股转增0.4股 becomes 4.0.
				result.setTransferShares(shares.multiply(BigDecimal.TEN));
			}
		}

		return result;
	}

	/**
	 * Keeps the index just past the first occurrence of the marker, and leaves sectionEnd
	 * unchanged when the marker is missing.
	 */
	private void markSectionEnd(String text) {
		int index = this.text.indexOf(text);
		if (index != -1) {
			this.sectionEnd = index + text.length();
		}
	}

	/**
	 * Reads the first number between the cursor and the next occurrence of text, searching from 0
	 * when the cursor is -1. Before any digit, non-digits are skipped, but a Chinese comma,
	 * semicolon or full stop ends the read with null. After a digit, anything other than a digit,
	 * '.' or ',' ends it. The cursor is left on the last digit.
	 */
	private BigDecimal parseAmount(String text) {
		int position;
		position = this.text.indexOf(text, this.cursor != -1 ? this.cursor : 0);
		if (position != -1) {
			int index;
			StringBuilder sb = new StringBuilder();
			for (index = this.cursor; index < position; index++) {
				char ch = this.text.charAt(index);

				// 收集数字；英文逗号视作千分位跳过，遇到中文逗号、分号、句号或数字后的其他字符时停止
				if (Character.isDigit(ch) || '.' == ch) {
					sb.append(ch);
					this.cursor = index; // 返回到当前位置。
				} else if (',' != ch && ('，' == ch || '；' == ch || '。' == ch
						|| sb.length() != 0)) {
					break;
				}
			}

			if (sb.length() != 0) {
				StringBuilder scale = new StringBuilder();
				// Collects 万/千/百/亿 between the last digit and the end marker, keeping their order;
				// 1.5亿元 gives the number 1.5 with scale 亿.
				for (index = position - 1; index > this.cursor; index--) {
					char ch = this.text.charAt(index);
					if (ch == '万' || ch == '千' || ch == '百' || ch == '亿') {
						scale.insert(0, ch);
					}
				}

				// A string such as 1.2.3 makes BigDecimal throw; the digits are then printed to
				// standard output and null is returned.
				try {
					BigDecimal result = new BigDecimal(sb.toString());

					if (scale.length() != 0) {
						BigDecimal m = MapMultiple.parseScale(scale.toString(), BigDecimal.ONE);
						// A null factor, or one equal to ONE (BigDecimal.equals also compares
						// scale), leaves the number unchanged.
						if (m != null && !m.equals(BigDecimal.ONE)) {
							result = result.multiply(m);
						}
					}

					return result;
				} catch (Exception ex) {
					System.out.println("bonus:" + sb.toString());
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Gap texts between consecutive tokens of the last multi-token match, in order. Callers check
	 * their lengths or contents right after matching.
	 */
	private List<String> segments = new ArrayList<String>();

	/**
	 * Exclusive upper bound: cash and share values of 1000 or more are dropped as abnormal.
	 */
	private BigDecimal threshold = new BigDecimal(1000);

	/**
	 * Finds the last occurrence starting at or before the cursor and accepts it only if it is not
	 * before matchStart. The cursor therefore moves back only within the current match, and on
	 * success it sits just after the anchor.
	 */
	private boolean matchBackward(String pattern) {
		if (this.cursor != -1) {
			// 每股派息为0.034，0.7976元（含税）
			int index = this.text.lastIndexOf(pattern, this.cursor);

			if (index != -1 && index >= this.matchStart) {
				this.cursor = index + pattern.length();
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches like matchPattern, but the first token is searched from the later of the cursor and
	 * sectionEnd, so it finds text following the current position.
	 */
	private boolean matchPatternFromCursor(String pattern) {
		int start = this.cursor > this.sectionEnd ? this.cursor : this.sectionEnd;

		String[] args = StringUtils.split(pattern, '%');
		if (args.length == 1) {
			this.cursor = this.text.indexOf(pattern, start);
			if (this.cursor != -1) {
				this.matchStart = this.cursor;
				this.cursor += pattern.length();
				return true;
			}
			return false;
		} else if (args.length > 1) {
			// 重试时从上次首段匹配之后继续查找
			int retryStart = 0;
			int newCursor = -1;

			int count = 0;
			while (count < 10) {
				segments.clear();

				for (int i = 0; i < args.length; i++) {
					int index = 0;
					String arg = args[i];
					if (i == 0) {
						index = this.text.indexOf(arg, retryStart > start ? retryStart : start);
						if (index == -1) {
							return false; // 没有匹配到。
						}
						newCursor = index + arg.length();
						retryStart = newCursor;
						this.matchStart = index;
					} else {
						index = this.text.indexOf(arg, newCursor);
						if (index == -1) {
							return false; // 没有匹配到。
						}
						this.segments.add(this.text.substring(newCursor, index));
						String segment = this.segments.get(this.segments.size() - 1);
						if (segment.contains("，") || segment.contains("；") || segment.contains("。")) {
							break; // 这一循环中断，重来。
						}
						newCursor = index + arg.length();

						if (i == args.length - 1) {
							this.cursor = newCursor;
							if (newCursor != -1) {
								return true;
							}
							return false;
						}
					}
				}
				count++;
			}
			return false; // 没有结果。
		} else {
			return false;
		}
	}

	/**
	 * Tokens are the pattern split on '%', with empty ones dropped. A single token is a plain
	 * search from sectionEnd. With several, each next token is found after the previous one and
	 * each gap goes into segments. A gap holding a Chinese comma, semicolon or full stop restarts
	 * the search after that first-token occurrence, up to 10 attempts.
	 */
	private boolean matchPattern(String pattern) {
		String[] args = StringUtils.split(pattern, '%');
		if (args.length == 1) {
			// When the token is not found, the cursor becomes -1; matchBackward and parseAmount
			// check for that value.
			this.cursor = this.text.indexOf(pattern, this.sectionEnd);
			if (this.cursor != -1) {
				this.matchStart = this.cursor;
				this.cursor += pattern.length();
				return true;
			}
			return false;
		} else if (args.length > 1) {
			// 重试时从上次首段匹配之后继续查找
			int retryStart = 0;
			int newCursor = -1;

			int count = 0;
			while (count < 10) {
				segments.clear();

				for (int i = 0; i < args.length; i++) {
					int index = 0;
					String arg = args[i];
					if (i == 0) {
						// Retry example: in 以上，以总股本 for 以%总股本, the first 以 gives the gap 上，以 and
						// is rejected. The next attempt starts after it and matches the second 以
						// with an empty gap.
						index = this.text.indexOf(arg, retryStart > this.sectionEnd ? retryStart : this.sectionEnd);
						if (index == -1) {
							return false; // 没有匹配到。
						}
						newCursor = index + arg.length();
						retryStart = newCursor;
						this.matchStart = index;
					} else {
						index = this.text.indexOf(arg, newCursor);
						// A missing later token ends the whole search, since a restart would only
						// look further on.
						if (index == -1) {
							return false; // 没有匹配到。
						}
						this.segments.add(this.text.substring(newCursor, index));
						String segment = this.segments.get(this.segments.size() - 1);
						if (segment.contains("，") || segment.contains("；") || segment.contains("。")) {
							break; // 这一循环中断，重来。
						}
						newCursor = index + arg.length();

						if (i == args.length - 1) {
							this.cursor = newCursor;
							if (newCursor != -1) {
								return true;
							}
							return false;
						}
					}
				}
				count++;
			}
			return false; // 没有结果。
		} else {
			return false;
		}
	}
}
