/*
 * Static text helpers for report output. They test, trim and compare strings, and turn raw cell
 * text into display forms: comma-grouped numbers, 增加/减少…个百分点 phrases and 时/分/秒 times.
 * MapItemFormat picks FormatPercentChange, FormatComma or FormatComma2Decimal from a mapping
 * item's format style. FormatPercentChange calls TrimPercentChange, which uses trimStart and
 * trimEnd with the three character arrays at the top. Text that BigDecimal cannot parse is
 * returned unchanged by the number formatters. Two shared lookup maps are filled in static blocks.
 */
package org.dalvibex.word.report;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.MapItemType;

public class GbiccStringUtils {
	/**
	 * trimStart and trimEnd read each array as a set of characters, not as a word, so any leading
	 * or trailing run of these characters is stripped, in any order.
	 */
	private static final char[] leadingChangeChars = new String("增加").toCharArray();
	private static final char[] leadingMinusChars = new String("减少").toCharArray();
	private static final char[] trailingUnitChars = new String("个百分点").toCharArray();

	/**
	 * Prepends textUnit fixedStr_Length times instead of padding to a width, e.g. LPad("0", "7",
	 * 2) gives "007"; a count of zero or less returns valuelength unchanged.
	 */
	public static String LPad(String textUnit, String valuelength, int fixedStr_Length) {
		if (fixedStr_Length > 0) {
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < fixedStr_Length; i++) {
				result.append(textUnit);
			}
			result.append(valuelength);
			return result.toString();
		} else {
			return valuelength;
		}
	}

	/**
	 * Trims, then cuts after the last non-digit found from the end, e.g. " Item12 " gives "Item";
	 * an all-digit string has no such character and comes back whole.
	 */
	public static String TrimEndNumber(String str) {
		if (StringUtils.isEmpty(str)) {
			return "";
		}
		str = str.trim();
		for (int i = str.length() - 1; i > -1; i--) {
			if (!Character.isDigit(str.charAt(i))) {
				return str.substring(0, i + 1);
			}
		}
		return str;
	}


	/**
	 * Works in place on a char copy: 12288 becomes a space, and each char strictly between 65280
	 * and 65375 drops by 65248 into 33..126, e.g. 65297 becomes 49; other chars are kept.
	 */
	public static String ToDBC(String input) {
		if (StringUtils.isEmpty(input)) {
			return input;
		}
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	/**
	 * Checks character classes only and does not parse, so "1,234.5%" and "--" both return true;
	 * null or empty returns false.
	 */
	public static boolean IsDecimal(String strNum) {
		if (strNum == null || strNum.length() == 0) {
			return false;
		}
		for (char c : strNum.toCharArray()) {
			if (!Character.isDigit(c) && !Character.isWhitespace(c) && '-' != c && '.' != c && '—' != c && '+' != c && ',' != c && '%' != c && '，' != c)
				return false;
		}
		return true;
	}

	public static boolean ContainWhiteSpace(String source) {
		if (StringUtils.isEmpty(source)) {
			return false;
		}
		for (char ch : source.toCharArray()) {
			if (Character.isWhitespace(ch)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits on dots, keeping empty trailing parts, and walks the shared prefix: each pair is
	 * compared as ints when both parse, otherwise with String.compareTo. The first non-zero
	 * difference is returned, e.g. "1.10" vs "1.9" gives 10 - 9 = 1. Extra parts on the longer
	 * side are ignored, so "1.2" vs "1.2.3" gives 0. Any runtime failure in the loop is logged and
	 * reported as 0.
	 */
	public static int CompareVersion(String version1, String version2) {
		String[] versionArr1 = version1.split("[.]", -1);
		String[] versionArr2 = version2.split("[.]", -1);
		try {
			int minLength = Math.min(versionArr1.length, versionArr2.length);
			for (int i = 0; i < minLength; i++) {
				String str1 = versionArr1[i];
				String str2 = versionArr2[i];
				// 版本号中可能有英文，无法按数字比较时按字符串比较
				int tempint1 = 0;
				int tempint2 = 0;
				boolean isNumber = true;
				try {
					tempint1 = Integer.parseInt(str1);
					tempint2 = Integer.parseInt(str2);
				} catch (NumberFormatException ex) {
					isNumber = false;
				}
				if (isNumber) {
					int diff = tempint1 - tempint2;
					if (diff != 0) {
						return diff;
					}
				} else {
					int diff = str1.compareTo(str2);
					if (diff != 0) {
						return diff;
					}
				}
			}
			return 0;
		} catch (RuntimeException ex) {
			LoggingService.Error("Compare Version: " + version1 + " --- " + version2);
			LoggingService.Error("Compare Version: " + ex.getMessage());
			return 0;
		}
	}

	/**
	 * 将源字符串中的指定字符串替换成对应的字符串。
	 */
	public static String Replace(String source, String src, String target) {
		return source.replace(src, target);
	}

	/**
	 * 去除百分点前后的字符。
	 */
	public static String TrimPercentChange(String value, Map<String, Boolean> minus) {
		// Written before any early return, so FormatPercentChange can always unbox the "temp"
		// entry.
		minus.put("temp", false);
		if (value == null || StringUtils.isEmpty(value)) {
			return "";
		}
		// The increase set is stripped first, then the decrease set; the flag is set only if that
		// second trim shortened the text. Example: "减少3.5个百分点" ends as "3.5" with "temp" true.
		value = trimStart(value, leadingChangeChars);
		String minusStr = trimStart(value, leadingMinusChars);
		if (minusStr != null) {
			if (value.length() != minusStr.length()) {
				value = minusStr;
				minus.put("temp", true);
			}
		}
		value = trimEnd(value, trailingUnitChars);
		return value;
	}

	/**
	 * Each pass tests the next character of the original text and drops one leading character; the
	 * first character outside the set stops the scan.
	 */
	public static String trimStart(String str, char[] replaces) {
		if (StringUtils.isEmpty(str) || replaces == null || replaces.length <= 0) {
			return str;
		}
		String searchChars = String.valueOf(replaces);
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (!searchChars.contains(String.valueOf(chars[i]))) {
				return str;
			}
			str = str.substring(1);
		}
		return str;
	}

	public static String trimEnd(String str, char[] replaces) {
		if (StringUtils.isEmpty(str) || replaces == null || replaces.length <= 0) {
			return str;
		}
		String searchChars = String.valueOf(replaces);
		char[] chars = str.toCharArray();
		for (int i = chars.length - 1; i >= 0; i--) {
			if (!searchChars.contains(String.valueOf(chars[i]))) {
				return str;
			}
			str = str.substring(0, i);
		}
		return str;
	}

	/**
	 * Also true when both are null or empty, so null and "" count as equal.
	 */
	public static boolean EqualString(String value, String value2) {
		if (!(StringUtils.equals(value, value2))) {
			if (((value == null) || (value.equals(""))) && ((value2 == null) || (value2.equals("")))) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * 百分点格式化，输出“增加/减少XXX个百分点”。
	 */
	public static String FormatPercentChange(String value) {
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		String originalValue = value;
		boolean minus = false;
		Map<String, Boolean> temp = new HashMap<String, Boolean>();
		value = TrimPercentChange(value, temp);
		minus = temp.get("temp");
		if (value != null && value.length() > 0) {
			char first = value.charAt(0);
			char last = value.charAt(value.length() - 1);
			// A leading '-' marks a decrease too; a lone "-" becomes empty and "" is returned.
			if (first == '-') {
				minus = true;
				if (value.length() > 1) {
					value = value.substring(1);
				} else {
					value = "";
				}
			} else if ((first == '(' || first == 65288) && (last == ')' || last == 65289)) {
				value = value.substring(1, 1 + value.length() - 2);
				minus = true;
			}
			if (value.equals("-") || StringUtils.isEmpty(value)) {
				value = "";
			} else if (!value.equals("0")) {
				BigDecimal decvalue = new BigDecimal(0);
				boolean flag = false;
				try {
					decvalue = new BigDecimal(value);
					flag = true;
				} catch (NumberFormatException e) {
				}
				if (flag) {
					if (minus) {
						value = "减少" + value + "个百分点";

					} else {
						value = "增加" + value + "个百分点";
					}
				} else {
					value = originalValue;
				}
			}
		}
		return value;

	}

	/**
	 * 按类型格式化
	 */
	public static String MapItemFormat(String value, MapItemType mi) {
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		String result = null;
		// Styles not listed here return value unchanged, and so do Auto items whose concept is
		// absent or not numeric.
		switch (mi.getFormatStyle()) {
			case PercentChange:
				result = FormatPercentChange(value);
				if (!value.equals(result)) {
					value = result;
				}
				break;
			case Comma:
				result = FormatComma(value);
				if (!value.equals(result)) {
					value = result;
				}
				break;
			case Comma2Decimals:
				result = FormatComma2Decimal(value);
				if (!value.equals(result)) {
					value = result;
				}
				break;
			case Auto:
				if (result == null && mi.getXbrlConcept() != null) {
					// 如果可以确定不是数值型，则不执行千分位格式化，避免把“10.浙江”中的"."给格式化掉。
					if (mi.getXbrlConcept().isNumeric()) {
						if (mi.getXbrlConcept().isMonetaryItem()) {
							result = FormatComma(value);
							if (!value.equals(result)) {
								value = result;
							}
						} else {
							result = FormatComma(value);
							if (!value.equals(result)) {
								value = result;
							}
						}
					}
				}
				break;
			default:
				break;
		}
		return value;
	}

	/**
	 * 千分位格式化
	 */
	public static String FormatComma(String value) {
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		// Commas are removed first, both ASCII and full-width, so grouped input such as "1,234" is
		// regrouped rather than rejected.
		String string = value.trim().replace(",", "").replace("，", "");
		if (StringUtils.isEmpty(string)) {
			return "";
		}
		BigDecimal decvalue = new BigDecimal(0);
		boolean flag = false;
		boolean minus = false;
		boolean minus2 = false;
		boolean plus = false;

		char first = string.charAt(0);
		char last = string.charAt(string.length() - 1);
		// At most one leading sign or one enclosing pair of parentheses is taken off; after
		// grouping the same form is put back.
		if (first == '-') {
			string = string.substring(1);
			minus = true;
		} else {
			if (first == '+') {
				string = string.substring(1);
				plus = true;
			} else if ((first == '(' || first == 65288) && (last == ')' || last == 65289)) {
				string = string.substring(1, 1 + string.length() - 2);
				minus = true;
				minus2 = true;
			} else {
				if (string.charAt(0) == '+') {
					string = string.substring(1);
				}
			}
		}

		try {
			decvalue = new BigDecimal(string);
			flag = true;
		} catch (NumberFormatException e) {
		}
		if (flag) {
			value = decvalue.toPlainString();
			// Three characters or fewer need no separator, e.g. "-12" stays "-12".
			if (value.length() <= 3) {
				if (minus) {
					if (minus2) {
						return "(" + value + ")";
					} else {
						return "-" + value;
					}
				}
				if (plus) {
					return "+" + value;
				}
				return value;
			}
			int pointIndex = value.indexOf('.');
			StringBuilder temp = new StringBuilder(value);
			int a = 0;
			if (pointIndex == -1) {
				pointIndex = value.length();
			}
			// Walks left from the digit before the point and inserts a comma after every third
			// digit. Inserting at i only shifts characters to its right, so the lower indices
			// still to visit stay valid. Stopping at index 1 avoids a leading comma, e.g.
			// "1234567.891" becomes "1,234,567.891".
			for (int i = pointIndex - 1; i > 0; i--) {
				a++;
				if (a == 3) {
					a = 0;
					temp.insert(i, ',');
				}
			}

			if (minus) {
				if (minus2) {
					temp.insert(0, '(').append(')');
				} else {
					temp.insert(0, '-');
				}
			}
			if (plus) {
				temp.insert(0, '+');
			}
			value = temp.toString();
		}
		return value;
	}

	/**
	 * The first ':' becomes 时 and the second becomes 分, and everything after the second is
	 * dropped, e.g. "19:05:30" gives "19时05分". With a single colon, 分 is appended; text with no
	 * colon is returned as it is.
	 */
	public static String FormatTimeHhmm(String value) {
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int i = -1;
		for (char item : value.toCharArray()) {
			if (item == ':') {
				i++;
				if (i == 0) {
					sb.append("时");
				} else if (i == 1) {
					sb.append("分");
					break;
				}
			} else {
				sb.append(item);
			}
		}
		if (i == 0) {
			sb.append("分");
		}
		return sb.toString();
	}

	/**
	 * 格式化时间
	 * 时间格式有19:00:00 和19:00格式
	 */
	public static String FormatTime(String value) {
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		// Any character after the second colon adds a trailing 秒, which is removed again when the
		// seconds read "00". So "19:00:00" gives "19时00分" and "19:00:30" gives "19时00分30秒".
		StringBuilder sb = new StringBuilder();
		int i = -1;
		boolean containSecond = false;
		for (char item : value.toCharArray()) {
			if (item == ':') {
				i++;
				if (i == 0) {
					sb.append("时");
				} else if (i == 1) {
					sb.append("分");
				}
			} else {
				sb.append(item);
				if (i == 1) {
					containSecond = true;
				}
			}
		}
		if (i == 0) {
			sb.append("分");
		}
		if (containSecond) {
			sb.append("秒");
		}
		value = sb.toString();
		value = StringUtils.removeEnd(value, "00秒");
		return value;
	}

	/**
	 * 千分位格式化,保留小数点后2位
	 */
	public static String FormatComma2Decimal(String value) {
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		String string = value.trim();
		string = string.replace(",", "");
		string = string.replace("，", "");
		if (StringUtils.isEmpty(string)) {
			return "";
		}
		BigDecimal decvalue = BigDecimal.valueOf(0);
		boolean flag = false;
		boolean minus = false;
		boolean minus2 = false;
		boolean plus = false;

		char first = string.charAt(0);
		char last = string.charAt(string.length() - 1);
		if (string.charAt(0) == '-') {
			string = string.substring(1);
			minus = true;
		} else {
			if ((first == '(' || first == 65288) && (last == ')' || last == 65289)) {
				string = string.substring(1, 1 + string.length() - 2);
				minus = true;
				minus2 = true;
			} else if (string.charAt(0) == '+') {
				string = string.substring(1);
				plus = true;
			}
		}

		try {
			decvalue = new BigDecimal(string);
			// Rounds half up to two places: "1234.565" becomes "1234.57", and "(1234567.5)" ends
			// as "(1,234,567.50)".
			decvalue = decvalue.setScale(2, BigDecimal.ROUND_HALF_UP);
			string = decvalue.toPlainString();
			flag = true;
		} catch (NumberFormatException e) {
		}
		if (flag) {
			int pointIndex = string.indexOf('.');
			StringBuilder temp = new StringBuilder(string);
			if (pointIndex == -1) {
				temp.append(".00");
			} else if (string.length() - pointIndex - 1 < 2) {
				int nums = 2 - (string.length() - pointIndex - 1);
				for (; nums > 0; nums--)
					temp.append('0');
			}
			int a = 0;
			if (pointIndex == -1) {
				pointIndex = string.length();
			}
			for (int i = pointIndex - 1; i > 0; i--) {
				a++;
				if (a == 3) {
					a = 0;
					temp.insert(i, ',');
				}
			}
			if (minus) {
				if (minus2) {
					temp.insert(0, '(').append(')');
				} else {
					temp.insert(0, '-');
				}
			}
			if (plus)
				temp.insert(0, '+');
			value = temp.toString();
		}
		return value;
	}

	public static void Test() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 字符串为空时返回默认值。
	 */
	public static String Nvl(String s, String s1) {
		if (StringUtils.isEmpty(s))
			return s1;
		return s;
	}

	public static double ParseDouble(String s) {
		return Double.parseDouble(s);
	}

	/**
	 * Filled once by the static block below; the map is public and mutable, so every user shares
	 * one instance.
	 */
	public static final HashMap<String, String> BidirectionalDic = new HashMap<String, String>();

	static {
		BidirectionalDic.put("STOCK_CODE", "Company");
		BidirectionalDic.put("REPORT_STARTDATE", "ReportStartDate");
		BidirectionalDic.put("REPORT_ENDDATE", "ReportEndDate");
		BidirectionalDic.put("SCHEME", "Scheme");
	}

	public static final HashMap<String, String> UserDefinedItemDic;
	static{
		UserDefinedItemDic = new HashMap<>();
		UserDefinedItemDic.put("$REPORT_TITLE", "Title");
		UserDefinedItemDic.put("$REPORT_REGULATOR", "Regulator");
		UserDefinedItemDic.put("$REPORT_CLASS", "ReportClass");
		UserDefinedItemDic.put("$REPORT_INDUSTRY", "Industry");
		UserDefinedItemDic.put("$REPORT_TYPE", "ReportType");
		UserDefinedItemDic.put("$REPORT_NAME", "ReportName");
		UserDefinedItemDic.put("$REPORT_GUIDELINE_DATE", "GuidelineDate");
		UserDefinedItemDic.put("$REPORT_VERSION", "Version");
		UserDefinedItemDic.put("$REPORT_MONTH_DAY", "ReportMonthDay");
	}
}
