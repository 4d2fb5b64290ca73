/*
 * Converts between Date values and Chinese-numeral date text such as 二〇一八年二月十一日, and also turns
 * that text back into a zero-padded yyyy-MM-dd string. toChineseDate spells the year one digit at
 * a time from chineseDigits and spells month and day with 十 compounds. The two-argument form puts
 * the same spellings into placeholders supplied by the caller. toStandardDate reverses the fixed
 * layout: it splits on the 年/月/日 markers and looks each numeral up in chineseDigits again, so both
 * directions depend on the order of that shared array.
 */
package org.dalvibex.word.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ChinaDateUtils {
	/**
	 * Each index equals its digit value, with position 0 holding the zero numeral. Forward lookups
	 * by digit and reverse lookups through indexOf both rely on this order.
	 */
	static final String[] chineseDigits = new String[] { "〇", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	/**
	 * Shows a round trip, 2018-02-11 to Chinese text and back to 2018-02-11, and then the
	 * placeholder format.
	 */
	public static void main(String[] args) throws ParseException {
		String date = toChineseDate(new SimpleDateFormat("yyyy-MM-dd").parse("2018-02-11"));
		System.out.println(date);
		System.out.println(toStandardDate(date));
		Date now = new Date();
		System.out.println(toChineseDate(now));

		Calendar old = Calendar.getInstance();
		old.set(Calendar.YEAR, 2020);
		// Calendar months are zero-based, so 11 selects December and the printed result is
		// 二〇二〇年十二月三十一日.
		old.set(Calendar.MONTH, 11);
		old.set(Calendar.DAY_OF_MONTH, 31);

		Date oldDate = old.getTime();
		System.out.println(toChineseDate(oldDate, "EEEE年O月A日"));

	}

	/**
	 * 日期转中文日期字符串
	 */
	public static String toChineseDate(Date time) {
		// Fields are read in the default time zone, so the same instant can give a different day
		// under another zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(time);

		String year = String.valueOf(calendar.get(Calendar.YEAR));

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < year.length(); i++) {
			// Each decimal digit of the year maps to its own numeral with no place words, so 2018
			// becomes 二〇一八.
			builder.append(chineseDigits[Integer.valueOf("" + year.charAt(i))]);
		}
		builder.append("年");

		// Calendar.MONTH is zero-based, so adding 1 gives 1..12, and the branches below cover
		// every one of those values.
		int month = calendar.get(Calendar.MONTH) + 1;
		if (month < 10) {
			builder.append(chineseDigits[month]);
		} else if (month == 10) {
			builder.append("十");
		} else if (month == 11) {
			builder.append("十一");
		} else if (month == 12) {
			builder.append("十二");
		}

		builder.append("月");
		// Days run from 1 to 31, so the branches up to 39 cover every value; for example, 21 takes
		// the 二十 branch and appends chineseDigits[1], giving 二十一.
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		if (day < 10) {
			builder.append(chineseDigits[day]);
		} else if (day == 10) {
			builder.append("十");
		} else if (day < 20) {
			builder.append("十").append(chineseDigits[day - 10]);
		} else if (day == 20) {
			builder.append("二十");
		} else if (day < 30) {
			builder.append("二十").append(chineseDigits[day - 20]);
		} else if (day == 30) {
			builder.append("三十");
		} else if (day < 40) {
			builder.append("三十").append(chineseDigits[day - 30]);
		}

		builder.append("日");
		return builder.toString();
	}

	/**
	 * 将文本日期转中文日期字符串。
	 * 
	 * @param dateFormat 日期格式串，包含 EEEE、O月、A日字符
	 * @param time       日期对象
	 * @return 返回格式化后的中文日期文本。
	 */
	public static String toChineseDate(Date time, String dateFormat) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(time);
		
		StringBuilder builder = new StringBuilder();
		String year = String.valueOf(calendar.get(Calendar.YEAR));
		// Each placeholder is handled only when it is present, and StringUtils.replace substitutes
		// every occurrence. A format with no placeholders comes back unchanged.
		if (dateFormat.contains("EEEE")) {
			for (int i = 0; i < year.length(); i++) {
				builder.append(chineseDigits[Integer.valueOf("" + year.charAt(i))]);
			}			
			dateFormat = StringUtils.replace(dateFormat, "EEEE", builder.toString());
		}

		if (dateFormat.contains("O月")) {
			// The builder is shared by the three sections, so it must be cleared before each
			// reuse; otherwise the year text would end up in front of the month.
			builder.setLength(0);
			int month = calendar.get(Calendar.MONTH) + 1;
			if (month < 10) {
				builder.append(chineseDigits[month]);
			} else if (month == 10) {
				builder.append("十");
			} else if (month == 11) {
				builder.append("十一");
			} else if (month == 12) {
				builder.append("十二");
			}

			builder.append("月");						
			dateFormat = StringUtils.replace(dateFormat, "O月", builder.toString());
		}
		
		if (dateFormat.contains("A日")) {
			builder.setLength(0);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			if (day < 10) {
				builder.append(chineseDigits[day]);
			} else if (day == 10) {
				builder.append("十");
			} else if (day < 20) {
				builder.append("十").append(chineseDigits[day - 10]);
			} else if (day == 20) {
				builder.append("二十");
			} else if (day < 30) {
				builder.append("二十").append(chineseDigits[day - 20]);
			} else if (day == 30) {
				builder.append("三十");
			} else if (day < 40) {
				builder.append("三十").append(chineseDigits[day - 30]);
			}
			builder.append("日");					
			dateFormat = StringUtils.replace(dateFormat, "A日", builder.toString());
		}
		
		return dateFormat;
	}

	/**
	 * 将中文日期转标准日期。
	 * 
	 * <p>
	 * 例如：二〇一八年二月十一日
	 * </p>
	 */
	public static String toStandardDate(String date) {
		// Each of 年, 月 and 日 acts as a separator and empty tokens are dropped, so 二〇一八年二月十一日
		// yields [二〇一八, 二, 十一]. The input must yield at least three tokens, or s[1] or s[2]
		// throws.
		String[] s = StringUtils.split(date, "年月日");
		int k = 0;

		StringBuilder builder = new StringBuilder();
		String txt = s[0];
		for (int i = 0; i < txt.length(); i++) {
			String ch = "" + txt.charAt(i);
			// Any character outside chineseDigits stops the conversion and returns the input
			// unchanged, which is how this method signals failure throughout.
			k = ArrayUtils.indexOf(chineseDigits, ch);
			if (k == ArrayUtils.INDEX_NOT_FOUND) {
				return date;
			}
			builder.append(k);
		}
		builder.append("-");

		k = 0;
		txt = s[1];
		// Month text is either 十 followed by at most one numeral (十 gives 10, 十二 gives 12) or a
		// single numeral; anything longer is rejected.
		if (txt.startsWith("十")) {
			k = 10;

			txt = txt.substring(1);
			if (txt.length() == 1) {
				int c = ArrayUtils.indexOf(chineseDigits, txt);
				if (c == -1) {
					return date;
				}
				k += c;
			} else if (txt.length() > 1) {
				return date;
			}
		} else {
			// indexOf on the whole token matches only a single numeral, so a multi-character token
			// without 十 fails here.
			k = ArrayUtils.indexOf(chineseDigits, txt);
			if (k == ArrayUtils.INDEX_NOT_FOUND) {
				return date;
			}
		}

		String v = String.valueOf(k);
		// Pads the month to two digits, so month 2 becomes 02.
		builder.append(StringUtils.leftPad(v, 2, '0'));

		builder.append("-");

		k = 0;
		txt = s[2];
		// 三十 and 二十 are tested before 十 so that their tens value is read correctly; 十一 gives 10 +
		// 1 = 11 and 三十一 gives 31.
		if (txt.startsWith("三十")) {
			k = 30;

			txt = txt.substring(2);
			if (txt.length() == 1) {
				int c = ArrayUtils.indexOf(chineseDigits, txt);
				if (c == -1) {
					return date;
				}
				k += c;
			} else if (txt.length() > 1) {
				return date;
			}
		} else if (txt.startsWith("二十")) {
			k = 20;

			txt = txt.substring(2);
			if (txt.length() == 1) {
				int c = ArrayUtils.indexOf(chineseDigits, txt);
				if (c == -1) {
					return date;
				}
				k += c;
			} else if (txt.length() > 1) {
				return date;
			}
		} else if (txt.startsWith("十")) {
			k = 10;

			txt = txt.substring(1);
			if (txt.length() == 1) {
				int c = ArrayUtils.indexOf(chineseDigits, txt);
				if (c == -1) {
					return date;
				}
				k += c;
			} else if (txt.length() > 1) {
				return date;
			}
		} else {
			k = ArrayUtils.indexOf(chineseDigits, txt);
			if (k == ArrayUtils.INDEX_NOT_FOUND) {
				return date;
			}

			txt += k;
		}

		v = String.valueOf(k);
		// For 二〇一八年二月十一日 the result is 2018-02-11.
		builder.append(StringUtils.leftPad(v, 2, '0'));
		return builder.toString();
	}
}
