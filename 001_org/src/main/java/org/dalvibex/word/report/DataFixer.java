/*
 * Normalizes raw values taken from Word text before they are stored against XBRL concepts, and
 * builds period titles from template dates. filterValue is the entry point for values: it first
 * tries the item's fix formula, then branches on the concept type. Numeric text is accepted as is,
 * or a plain number is derived into cleanValue, and integer age items given as a birth year become
 * an age. Date text in Chinese, compact or separated forms goes through fixDateValue: special
 * words, then splitDateWithHints and splitDateCore for the year, month and day, then
 * formatDateParts and isValiateDate. The formatPeriodTitle methods resolve period dates through
 * the template and write them into X/Y placeholders.
 */
package org.dalvibex.word.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.ConceptType;
import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.template.XmtPeriod;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.ControlFormulaContext;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.utils.StringHelper;

import system.lang.CLRString;
import system.lang.Decimal;
import system.lang.Int32;
import system.lang.MutableString;
import system.qizx.api.Expression;
import system.qizx.api.ItemSequence;
import system.qizx.api.util.time.DateTime;
import system.qizx.api.util.time.DateTimeBase;
import system.qizx.xdm.IQName;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleString;
import system.xmlmind.util.ArrayUtil;

/**
 * 数据校正工具
 */
public class DataFixer {

	private static final Logger logger = Logger.getLogger(DataFixer.class);

	/**
	 * 字符串转换为Decimal类型
	 * @param s
	 * @return
	 */
	public static BigDecimal decimalValueOf(String s) {
		// Blank input and unparseable input both give null, so callers read null as "not a
		// number".
		if (StringUtils.isBlank(s)) {
			return null;
		}
		try {
			// 规范化数值格式
			s = CLRString.normalizeNumber(s);
			// If the normalized text is still not BigDecimal syntax, the exception is caught and
			// null is returned instead of propagating.
			return new BigDecimal(s);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 兼容非简单数据类型数值，同时规范化货币型数值
	 * @param concept
	 * @param value
	 * @return 返回为null时，表示校验不通过
	 * @deprecated
	 * @see {@link #filterValue(XbrlConcept, String, String)}
	 */
	@Deprecated
	public static String FilterValue(XbrlConcept concept, String value) {
		// The value doubles as its own source text.
		return filterValue(concept, value, value);
	}

	/**
	 * 兼容非简单数据类型数值，同时规范化货币型数值
	 * @param concept
	 * @param value
	 * @return 返回为null时，表示校验不通过
	 */
	public static String filterValue(XbrlConcept concept, String value) {
		return filterValue(concept, value, value);
	}

	/**
	 * 兼容非简单数据类型数值，同时规范化货币型数值
	 * @param concept
	 * @param value
	 * @return 返回为null时，表示校验不通过
	 */
	public static String filterValue(XbrlConcept concept, String value, String sourceValue) {
		// With no item, no fix formula can be looked up, so only type-based normalization applies.
		return filterValue(null, concept, value, sourceValue);
	}

	/**
	 * 兼容非简单数据类型数值，同时规范化货币型数值
	 * @param item
	 * @param concept
	 * @param value    如2017年12月31 就需要转换成 2017-12-31
	 * @param sourceValue
	 * @return 返回为null时，表示校验不通过
	 */
	public static String filterValue(MapItemType item, XbrlConcept concept, String value, String sourceValue) {
		// With endDate and behaviorType null, a month-day text cannot be given a year, and age
		// conversion must find the end date through the item's template.
		return filterValue(item, concept, value, sourceValue, null, null, null);
	}

	
	/**
	 * 执行修正公式，修正数据值
	 * @param xpath
	 * @param value 原值
	 * @param endDate 文档终止日期
	 * @param item
	 * @return
	 */
	private static String evaluateFixFormula(String xpath, String value, String endDate, MapItemType item) {
		ControlFormulaContext context = null;
		// The caller guarantees that item and its owner document are non-null. Compilation happens
		// in the item's context, and a failed compile is logged and yields null.
		context = item.getOwnerDocument().compileXPath(xpath, item);
		if (context == null || context.getCompiledExpression() == null) {
			logger.error("item.xpath = null" + item + " " + xpath);
			return null;
		}
		try {
			Expression expr = context.getCompiledExpression();
			ResultSequence result = null;
			boolean skipExec = false; //跳过执行
			XmtTemplate t = item.getOwnerDocument().getTemplate();
			// Each variable the expression references is bound: "value" gets the original text,
			// "endDate" gets the document end date, and any other name is looked up as a template
			// property.
			for (String var : context.getVariables()) {
				if ("value".equals(var)) {
					expr.bindVariable(IQName.get(var), new SingleString(value));
					continue;
				}
				if ("endDate".equals(var)) {
					expr.bindVariable(IQName.get(var), new SingleString(endDate));
					continue;
				}
				// With no template, every variable other than value and endDate counts as missing.
				result = t != null ? t.getPropertyXPathValue(var) : null;
				if (result == null) {
					logger.warn("xpath variable value not found: "+var+" xpath: "+xpath+" "+item);
					// One unresolved variable aborts the whole evaluation, and the caller falls
					// back to type-based normalization.
					skipExec = true;
					break;
				}
				expr.bindVariable(IQName.get(var), result);
			}
			if (skipExec)return null;
		 	// No context item is set, so the expression sees only its bound variables.
		 	expr.setCurrentItem(null);
			ItemSequence dq = expr.evaluate();
			// Only the first item of the result is used; an empty sequence gives null.
			if (dq.moveToNextItem()) {
				return dq.getString();
			}
		} catch (Throwable e) {
			// Errors of any kind, including Error subclasses, are logged rather than rethrown, so
			// a broken formula cannot stop value filtering.
			logger.error("execute formula " + xpath, e);
		}
		return null;
	}


	/**
	 * 兼容非简单数据类型数值，同时规范化货币型数值
	 * @param item
	 * @param concept
	 * @param value
	 * @param sourceValue
	 * @param endDate
	 * @param behaviorType 目标日期格式
	 * @return 返回为null时，表示校验不通过  
	 */
	public static String filterValue(MapItemType item, XbrlConcept concept, String value, String sourceValue, String endDate, String behaviorType, MutableString cleanValue) {
		// Reset first, so a previous call's result cannot leak through; it is set again only in
		// the numeric branch when the value is not a valid decimal.
		if(cleanValue != null) cleanValue.value = null;
		if (concept == null) {
			return value;
		}
		if (StringUtils.isEmpty(value)) {
			return value;
		}
		// A fix formula takes priority, and a non-empty result is returned without any type check.
		// An empty or null result falls through to the normal handling.
		if (item != null && item.getOwnerDocument() != null) {
			String xpath = item.getKeyCode(KeyActionType.FixValue);
			if (!StringUtils.isEmpty(xpath)) {
				String result = evaluateFixFormula(xpath, value, endDate, item);
				if (!StringUtils.isEmpty(result)) {
					return result;
				}
			}
		}
		boolean isNumber = false;
		boolean isDate = false;
		// Numeric and date handling are exclusive, and the date test runs only for non-numeric
		// concepts.
		isNumber = concept.isSimpleNumeric();
		if (!isNumber) {
			// gYear items are excluded, so a bare year is not expanded into a full date.
			isDate = !concept.isTypeOf(ConceptType.GYearItem) 
					&& (concept.isTypeOf(ConceptType.DateItem) || concept.isTypeOf(ConceptType.DateTimeItem));
		}

		if (isNumber) {
			value = value.trim();
			// An integer concept counts as an age when its name ends in NianLing or, given an
			// item, its label ends in 年龄.
			boolean isAge = concept.isTypeOf(ConceptType.IntegerItem) &&
					(concept.getName().endsWith("NianLing")||
					item != null && StringUtils.endsWith(item.getLabel(),"年龄"));
			if (isAge) // 修正年龄
			{
				String s = value;
				// Text such as "1975年3月" is cut at 年, leaving "1975".
				if (value.contains("年")) //去掉"年"字
				{
					s = value.substring(0,value.indexOf("年"));
				}
			 else if(value.length() > 4)  //取年份长度
			 {
					// Longer text without 年, such as "1975-03-01", is parsed as a date and only
					// its year is kept. If it is not a valid date, the whole text is passed to
					// Int32.parse with 0 as the fallback argument.
					String d = fixDateValue(value, value, false);
					s = isValiateDate(d) ? d.substring(0, 4) : value;
			 }
				int age = Int32.parse(s, 0);
				// A four-digit value above 1000 is read as a birth year. For example, "1975" with
				// endDate "2017-12-31" gives 2017 - 1975 = 42, plus 1 for a year-end date, so
				// "43"; with "2017-06-30" it gives "42".
				if (s.length() >= 4 && age > 1000) // 值为出生年份时换算为年龄
				{
					String date = endDate;
					// With no explicit end date, the report end date from the template's instance
					// contexts is used.
					if (StringUtils.isEmpty(date) && item != null) {
						DocumentMapping doc = item.getOwnerDocument();
						XmtTemplate t = doc != null ? doc.getTemplate()
								: null;
						date = t != null ? t.getInstance().getContexts()
								.getReportEndDate() : null;
					}
					if (StringUtils.isEmpty(date) == false && date.length() >= 4) {
						int year = Int32.parse(date.substring(0, 4), 0);
						int diff = year - age;
						// A difference outside 1..120 is not treated as an age; the raw value then
						// goes through the decimal check below.
						if ( diff > 0 && diff <= 120) {
							int offset = date.endsWith("-12-31") ? 1 : 0;
							return Integer.toString(diff + offset);
						}
					}

				}
			}
			// A parseable value is returned trimmed but otherwise unchanged. Otherwise the
			// original text is still returned, and cleanValue may carry a derived number.
			if (decimalValueOf(value) != null) {
				return value;
			} else if(cleanValue != null) {
				setCleanValue(cleanValue, value);
			}

		} else if (isDate) {
			value = value.trim();
			String name =concept.getName();
			// 名称含QiShi、KaiShi或Start时取期初日期，否则取期末日期
			return fixDateValue(value, sourceValue, false, name.contains("QiShi") || name.contains("KaiShi") || name.contains("Start"), endDate, behaviorType);
		}

		return value;
	}

	/**
	 * Tries three rules in order and stops at the first one that yields a parseable number; if
	 * none does, cleanValue stays null.
	 */
	private static void setCleanValue(MutableString cleanValue, String value) {
		cleanValue.value = null;
		
		String cvalue = CLRString.normalizeNumber(value);
		cvalue = CLRString.trimAll(cvalue);
		if(StringUtils.isEmpty(cvalue))
		{
			return;
		}
		
		// 以比较符或约数符号开头时取其后的数值
		switch (cvalue.charAt(0)) {
		case '<':
		case '＜':
		case '＝':
		case '>':
		case '＞':
		case '≥': 
		case '≧':
		case '≯':
		case '约':
		case '～':
		case '~':
		case '≡':   
		case '≈':
		{
			String value2 = cvalue.substring(1);
			if(Decimal.parse(value2) != null)
			{
				cleanValue.value = value2;
				return;
			}
		}
			break;
		}
		
		// A range such as "10~20" splits at the first tilde, and both sides parse, so the midpoint
		// (10+20)/2 = "15" is stored. A leading tilde, as in "~5", was already taken by the switch
		// above.
		int pos = StringUtils.indexOfAny(cvalue, new char[]{'～', '~'});
		if(pos != -1)
		{
			String left = cvalue.substring(0, pos);
			String right = cvalue.substring(pos + 1);
			Decimal left2 = Decimal.parse(left);
			Decimal right2 = Decimal.parse(right);
			if(left2 != null && right2 != null)
			{
				// 数值范围取中间值
				Decimal result = (left2.add(right2)).divide(MapItemType.TWO);
				cleanValue.value = result.toPlainString();
				return;
			}
		}
		
		// The two-character prefix is dropped, so "大于100" gives "100".
		if(cvalue.startsWith("大于")  || cvalue.startsWith("小于"))
		{
			String value2 = cvalue.substring(2);
			if(Decimal.parse(value2) != null)
			{
				cleanValue.value = value2;
				return;
			}
		}
	}

	/**
	 * The list position is the digit value. Position 0 accepts the Latin letter O, the circle
	 * sign and the ideographic zero.
	 */
	private static List<String[]> chineseDigitVariants = new ArrayList<String[]>();
	static {
		// 中文数字及其大写形式，下标即数值
		chineseDigitVariants.add(new String[] { "零", "O", "○", "〇" });
		// Entries 1 to 9 pair the common digit with its formal form, so "叁" and "三" both map to 3.
		chineseDigitVariants.add(new String[] { "一", "壹" });
		chineseDigitVariants.add(new String[] { "二", "贰" });
		chineseDigitVariants.add(new String[] { "三", "叁" });
		chineseDigitVariants.add(new String[] { "四", "肆" });
		chineseDigitVariants.add(new String[] { "五", "伍" });
		chineseDigitVariants.add(new String[] { "六", "陆" });
		chineseDigitVariants.add(new String[] { "七", "柒" });
		chineseDigitVariants.add(new String[] { "八", "捌" });
		chineseDigitVariants.add(new String[] { "九", "玖" });
	}

	/**
	 * 左边补零到固定长度
	 * @param s
	 * @param length
	 * @return
	 */
	private static String padLeftZeros(String s, int length) {
		// Text already at or above the length is returned unchanged rather than cut. For example,
		// ("7", 2) gives "07" and ("2011", 2) gives "2011".
		int l = length - s.length();
		for (; l > 0; l--) {
			s = "0" + s;
		}
		return s;
	}

	/**
	 * 中文字符转实际数字字符 
	 * @param ch 单个中文单数字字符
	 * @return 0-9, 其他为-1
	 */
	static int chineseDigitValue(String ch) {
		// Linear scan over the table, returning the list index of the first exact match, so "〇"
		// gives 0 and "玖" gives 9. Multi-character or unlisted text gives -1.
		for (int i = 0; i < chineseDigitVariants.size(); i++) {
			for (String s : chineseDigitVariants.get(i)) {
				if (s.equals(ch)) {
					return i;
				}
			}
		}
		return -1;
	}
	/**
	 * try to parse as int
	 * @param s 
	 * @return
	 */
	static int tryParseInt(String s) {
		int p;
		try {
			// Null or non-numeric text makes valueOf throw, which is caught and returned as -1.
			p = Integer.valueOf(s);
			return p;
		} catch (Exception e) {
			return -1;
		}
	}

	static String[] splitDate(String date) {
		// With no end date, a month-day text cannot be completed with a year.
		return splitDateWithHints(date, null, null);
	}

	/**
	 * @param date
	 *  解析不存在日期分隔符的年,月(例：20110220)及以中文形式存在的年,月
	 *  如：2011年二月拆分为“2011” “02”
	 * @return
	 */
	static String[] splitDateWithHints(String date, String endDate, String behaviorType) {
		if (date == null || StringUtils.isEmpty(date)) {
			return null;
		}
		// When 日 is present, only the text up to and including it is parsed, so trailing words are
		// ignored: "2011年8月25日以后" gives 2011, 08, 25. A null result aborts, and a result with
		// fewer than three parts moves on to the next attempt.
		int pos = date.indexOf("日");
		if (pos != -1) {
			String[] dateParts = splitDateCore(date.substring(0, pos + 1), false, endDate, behaviorType);
			if (dateParts == null) {
				return null;
			} else if (dateParts.length == 3) {
				return dateParts;
			}
		}
		pos = date.indexOf("号");
		if (pos != -1) {
			String[] dateParts = splitDateCore(date.substring(0, pos + 1), false, endDate, behaviorType);
			if (dateParts == null) {
				return null;
			} else if (dateParts.length == 3) {
				return dateParts;
			}
		}

		// The final attempt on the whole text is compact, allowing year-month or year-only forms.
		return splitDateCore(date, true, endDate, behaviorType);
	}

	public static String trimDate(String date) {
		// 年 and 月 become dashes and 日 and 号 vanish, so "2011年2月20日" gives "2011-2-20".
		date = StringUtils.replace(date, "年", "-");
		date = StringUtils.replace(date, "月", "-");
		date = StringUtils.replace(date, "日", "");
		date = StringUtils.replace(date, "号", "");
		date = StringUtils.replace(date, ".", "-");
		date = StringUtils.replace(date, "－", "-");
		date = StringUtils.replace(date, "/", "-");
		date = StringUtils.replace(date, " ", "").trim();
		// An eight-character run without dashes is read as yyyyMMdd: "20110220" gives
		// "2011-02-20".
		if (date.length() == 8 && date.contains("-") == false) {
			date = date.substring(0, 4) + "-" + date.substring(4, 6) + "-"
					+ date.substring(6);
		}
		return date;
	}

	/***
	 * @param date
	 * @param dateFormat
	 * 	日期各部分的格式(yyyy、MM、dd)
	 * @return
	 */
	public static boolean isDateFormat(int[] date, String[] dateFormat) {
		// The format array names each position's meaning. For example, {2011, 2, 20} with
		// {"yyyy","MM","dd"} passes, and {11, 2, 20} fails because the year is below 1000. Tokens
		// other than the three are not checked, and a date array shorter than three throws, which
		// the catch turns into false.
		if (date == null || date.length > 10) {
			return false;
		}
		if (dateFormat == null || dateFormat.length != 3) {
			return false;
		}
		try {
			for (int i = 0; i < 3; i++) {
				if ("yyyy".equals(dateFormat[i])) {
					if (date[i] < 1000) {
						return false;
					}
				} else if ("MM".equals(dateFormat[i])) {
					if (date[i] == 0 || date[i] > 12) {
						return false;
					}
				} else if ("dd".equals(dateFormat[i])) {
					if (date[i] == 0 || date[i] > 31) {
						return false;
					}
				}
			}
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	/**
	 * @param date
	 * @param compact
	 *   true 表示 明确说明月、日是可以不带的 如：2011年二月(但不能去掉年)
	 * 将以文本形式表示的日期分析得到原始的年、月、日字符串
	 * @return
	 */
	private static String[] splitDateCore(String date, boolean compact, String endDate, String behaviorType) {
		if (date == null) {
			return null;
		}
		// Separators are unified as in trimDate: 年, 月, dots, full-width dashes and slashes become
		// '-', while 日, 号 and spaces are removed.
		date = StringUtils.replace(date, "年", "-");
		date = StringUtils.replace(date, "月", "-");
		date = StringUtils.replace(date, "日", "");
		date = StringUtils.replace(date, "号", "");
		date = StringUtils.replace(date, ".", "-");
		date = StringUtils.replace(date, "－", "-");
		date = StringUtils.replace(date, "/", "-");
		date = StringUtils.replace(date, " ", "").trim();
		// Text longer than 10 characters, or written in Chinese digits without any 0-9, is
		// converted. Listed Chinese digits become 0-9, "十" becomes its tens value, digits and '-'
		// stay, and every other character is removed, so "二十五" becomes "25".
		if(date.length() > 10 || !StringUtils.containsAny(date, "0123456789") && StringUtils.containsAny(date, "零○〇一二三四五六七八九十壹贰叁肆伍陆柒捌玖"))
		{//现在有不规范的中文年月日如："二〇一一年八月二十五日"
			// The walk runs right to left, so deleting a character or replacing one with two never
			// shifts positions still to be visited.
			StringBuilder stringBuilder = new StringBuilder(date);
			for (int i = stringBuilder.length() - 1; i > -1; i--) {
				char ch = stringBuilder.charAt(i);
				if ((ch >= '0' && ch <= '9') || ch == '-') {
					continue;
				}
				// 十 counts as a tens marker when the raw character before it is a digit from 1 to
				// 9. It has units when the already converted character after it is an ASCII digit.
				// "十五" gives "15", "三十" gives "30", and a lone "十" gives "10".
				if (ch == '十') {
					boolean tens = i > 0 && chineseDigitValue("" + stringBuilder.charAt(i - 1)) > 0;
					boolean units = i + 1 < stringBuilder.length() && stringBuilder.charAt(i + 1) >= '0' && stringBuilder.charAt(i + 1) <= '9';
					if (tens && units) {
						stringBuilder.deleteCharAt(i);
					} else if (tens) {
						stringBuilder.setCharAt(i, '0');
					} else if (units) {
						stringBuilder.setCharAt(i, '1');
					} else {
						stringBuilder.replace(i, i + 1, "10");
					}
					continue;
				}
				// Listed digits become their single ASCII digit in place; any other character,
				// such as stray letters, is deleted.
				int n = chineseDigitValue("" + ch);
				if (n != -1) {
					stringBuilder.setCharAt(i, Integer.toString(n).toCharArray()[0]);
					continue;
				}
				stringBuilder.deleteCharAt(i);
			}
			date = stringBuilder.toString();
		}
		// Cleared when the year has been taken from endDate and the parts already ordered, so the
		// behaviorType reordering below is skipped.
		boolean fixYM = true;
		String[] dateParts = StringUtils.split(date, '-');
		if (dateParts.length == 1) {
			// A single part is kept only as a four-character year starting with "19" or "2";
			// anything else cannot be parsed.
			if (date.length() == 4 && (date.startsWith("19") || date.startsWith("2"))) {
			} else {
				return null;
			}
		} else if (dateParts.length == 2) {
			if (dateParts[1].length() == 4) {
				// A four-character second part is split into month and day: "2011-0220" gives
				// 2011, 02, 20.
				dateParts = new String[] { dateParts[0], dateParts[1].substring(0, 2),dateParts[1].substring(2) };
			} else if (dateParts[0].length() <= 2  &&  dateParts[1].length() <= 2 && StringUtils.isEmpty(endDate) == false) {
				//用导入结构的基准日期先规正
				if(StringUtils.isEmpty(behaviorType) == false)
				{
					// Characters 5 to 7 of the target format say which part comes first.
					// "yyyy-MM-dd" reads the text as month-day, and a format ending in "MM" reads
					// it as day-month; in both cases the year comes from the first four characters
					// of endDate.
					if("MM".equals(StringUtils.substring(behaviorType, 5, 7)))
					{
						dateParts = new String[] { endDate.substring(0, 4), dateParts[0], dateParts[1] };
						fixYM = false;
					}
					else if(behaviorType.endsWith("MM"))
					{
						dateParts = new String[] { endDate.substring(0, 4), dateParts[1], dateParts[0] };
						fixYM = false;
					}
				}
				else
				{
					int month = Int32.parse(dateParts[1], 0);
					// Without a format, a first part above 12 must be the day ("25-08" gives 08
					// and 25); otherwise the text is read as month-day.
					if(Int32.parse(dateParts[0], 0) > 12) 
					{
						dateParts = new String[] { endDate.substring(0, 4), dateParts[1], dateParts[0] };
						fixYM = false;
					}
					else if (month > 12) 
					{
						dateParts = new String[] { endDate.substring(0, 4), dateParts[0], dateParts[1] };
						fixYM = false;
					}
					else 
					{
						dateParts = new String[] { endDate.substring(0, 4), dateParts[0], dateParts[1] };
					}
				}
			}
		}

		// yyyyMMdd
		if (dateParts.length == 1 && date.length() == 8) {
			dateParts = new String[] { date.substring(0, 4),date.substring(4, 6), date.substring(6) };
		}

		if (compact && dateParts.length < 3) {
			// 采用非格式化的方式进行分析
			if (dateParts.length == 1) {
				// yyyyMM
				String s = dateParts[0];
				if (s.length() > 4) {
					dateParts[0] = s.substring(0, 4);
					s = s.substring(4);
				} else {
					s = "";
				}
				if (s.length() > 0) {
					String s2 = s.substring(0, 1);
					int p = tryParseInt(s2);
					if (p >= 2) {
						dateParts = (String[]) ArrayUtil.append(dateParts, padLeftZeros(s2, 2));
						s = s.substring(1);
					} else if (p != -1) {
						String s3 = s.length() > 1 ? s.substring(0, 2) : s;
						if (tryParseInt(s3) <= 12) {
							dateParts = (String[]) ArrayUtil.append(dateParts, padLeftZeros(s3, 2));
							if (s.length() > 1) {
								s = s.substring(2);
							} else {
								s = StringUtils.EMPTY;
							}
						} else {
							dateParts = (String[]) ArrayUtil.append(dateParts, padLeftZeros(s2, 2));
							s = s.substring(1);
						}
					}
				}
				if (!StringUtils.isEmpty(s) && s.length() <= 2) {
					dateParts = (String[]) ArrayUtil.append(dateParts, padLeftZeros(s, 2));
				}
			}
		}

		// Any count other than three is padded and returned as is, for example ["2011","2"] gives
		// ["2011","02"], and formatDateParts completes the missing day.
		if (dateParts.length != 3) {
			for (int i = 0; i < dateParts.length; i++) {
				dateParts[i] = padLeftZeros(dateParts[i], i == 0 ? 4 : 2);
			}
			return dateParts;
		}

		if (fixYM && dateParts.length == 3 && StringUtils.isEmpty(behaviorType) == false) {
			// Each format token maps a text position to its slot. With "dd-MM-yyyy", the text
			// "25-08-2011" gives 2011, 08, 25. A format missing any of the three tokens leaves the
			// order unchanged.
			String[] patternParts = StringUtils.split(behaviorType, '-');
			String[] orderedParts = new String[3];
			for (int i = 0; i < patternParts.length; i++) {
				if ("yyyy".equals(patternParts[i])) {
					orderedParts[0] = dateParts[i];
				} else if ("MM".equals(patternParts[i])) {
					orderedParts[1] = dateParts[i];
				} else if ("dd".equals(patternParts[i])) {
					orderedParts[2] = dateParts[i];
				}
			}
			boolean ok = true;
			for (int i = 0; i < 3; i++) {
				if (orderedParts[i] == null) {
					ok = false;
					break;
				}
			}
			if (ok) {
				dateParts = orderedParts;
			}
		}

		else if (dateParts[0].length() != 4 && dateParts[2].length() == 4) {
			// 按yyyy-MM-dd格式来分析时，考虑可能直接为其他格式的情况，如： MM-dd-yyyy
			String y = dateParts[2];
			dateParts[2] = dateParts[1];
			dateParts[1] = dateParts[0];
			dateParts[0] = y;
		}
		
		// A year that is still not four characters, as in "11-8-25", makes the text unparseable.
		if (dateParts[0].length() != 4) {
			return null;
		}
		// 格式化为固定长度
		dateParts[0] = padLeftZeros(dateParts[0], 4);
		dateParts[1] = padLeftZeros(dateParts[1], 2);
		dateParts[2] = padLeftZeros(dateParts[2], 2);
		return dateParts;
	}

	//合并String[]数组
	public static String[] Append(String[] items, String[] item) {
		// A null first array returns the second array itself, not a copy; a null second array
		// returns the first.
		if (items == null) {
			return item;
		} else if (item != null) {
			String[] result = new String[items.length + item.length];
			System.arraycopy(items, 0, result, 0, items.length);
			System.arraycopy(item, 0, result, items.length, item.length);
			return result;
		}
		return items;//item为null
	}

	/**
	 * @param dateParts
	 *            2007,02,19
	 * @param prefer
	 *            true 取期初日期，false 取期末日期
	 * @param strict
	 *            要求年、月、日齐全
	 * @return
	 */
	static String formatDateParts(String[] dateParts, boolean prefer, boolean strict) {
		// An empty string means the parts cannot be formatted; callers test it with isEmpty.
		String s = "";
		if (dateParts == null || dateParts.length == 0) {
			return s;
		}
		if (strict && (dateParts == null || dateParts.length != 3)) {
			return s;
		}
		// 日为99表示月末
		if (strict && dateParts.length == 3 && "99".equals(dateParts[2])) {
			// Under strict, a day of "99" is dropped so that the month is completed below; with
			// prefer false, that gives the month's last day.
			dateParts = new String[] { dateParts[0], dateParts[1] };
		}
		String s0 = dateParts[0];
		int year = Int32.parse(s0, 0);
		// The year must have at least four characters, must not be zero and must not start with
		// "00".
		if (StringUtils.isEmpty(s0) || s0.length() < 4 || year == 0 || StringUtils.startsWith(s0, "00")) {
			return s;
		}

		// Missing parts are filled from the period start (01-01, or day 01) or from the period end
		// (12-31, or the month's last day). ["2020","02"] gives "2020-02-29" and ["2019","02"]
		// gives "2019-02-28"; an unknown month falls back to 31.
		if (prefer) {
			if (dateParts.length == 1) {
				dateParts = Append(dateParts, new String[] { "01", "01" });
			} else if (dateParts.length == 2) {
				dateParts = (String[]) ArrayUtil.append(dateParts, "01");
			}
		} else {
			if (dateParts.length == 1) {
				dateParts = Append(dateParts, new String[] { "12", "31" });
			} else if (dateParts.length == 2) {
				String x = "31";
				int n = tryParseInt(dateParts[1]);
				switch (n) {
				case 4:
				case 6:
				case 9:
				case 11:
					x = "30";
					break;
				case 2:
					x = DateTime.isLeapYear(tryParseInt(dateParts[0])) ? "29" : "28";
					break;
				}
				dateParts = (String[]) ArrayUtil.append(dateParts, x);
			}
		}
		// Only three parts produce output, so more than three give an empty string.
		if (dateParts.length == 3) {
			s = dateParts[0] + "-" + dateParts[1] + "-" + dateParts[2];
		}
		return s;
	}

	public static boolean  isValiateDate(String ds)
	{
		// Checks only the yyyy-MM-dd shape, not month or day ranges.
		return isValiateDate(ds, false);
	}


	/**
	 * 验证日期是否正确
	 * @param s
	 * @param checkMonthDay
	 * @return
	 */
	public static boolean isValiateDate(String s, boolean checkMonthDay) {
		try {
			// Only ten-character input is accepted, so the text must be exactly yyyy-MM-dd.
			if(s == null || s.length() != 10) //yyyy-MM-dd
				return false;
			
			int[] tzinfo = new int[3];
			int year, month, day;
	        int result;
	        int ptr = 0;
	        int end = s.length();
			if (end == 0) {
	            return false;
	        }
			boolean negative = false;
	        // character known as XML minus sign
	        if (s.charAt(ptr) == '-') { 
	            ++ptr;
	            negative = true;
	        }

	        // At least four year digits must come before the first dash that follows.
	        if ((result = s.indexOf('-', ptr)) < ptr + 4) { // at least 4 year digits
	            return false;
	        }
	        year = DateTimeBase.parseInt(s, ptr, result);
	         if(year < 10000 && result - ptr > 4)
	         {// 年份超过4位时须不小于10000
	        	 return false;
	         }
	        if (negative) {
	            year = -year;
	        }

	        ptr = result + 1;
	        // check number of digits
	        if (ptr + 2 >= end || s.charAt(ptr+2) != '-') {
	        	return false;
	        }

	        result = DateTimeBase.parseInt(s, ptr, ptr+2);
	        month = result; 
	        ptr += 3;
	        
	        result = DateTimeBase.parseTimeZone(s, ptr, tzinfo);
	        // The position returned by parseTimeZone must be two characters past the day start, so
	        // the day has exactly two characters.
	        if(result !=ptr + 2)
	        {
	        	return false;
	        }
	        day = DateTimeBase.parseInt(s, ptr, result);
	        // Without the range check, "2011-13-45" is accepted.
	        if (!checkMonthDay)  //如果不校验月份和日期 就直接返回true
	        	return true;

	        if (month < 1 || month > 12)
			{
				return false;
			}
	        else if (day < 1 || day > DateTimeBase.lastDayOfMonth(month, year))
	        {
	        	return false;
	        }
	        
	        return true;
		} catch (Exception e) {
			// Non-digit characters or any other parse failure give false.
			return false;
		}
	}

	//日期格式处理
	public static String fixDateValue(String value) {
		return fixDateValue(value, value, false);
	}

	//取值格式处理
	public static String fixDateValue(String value, boolean strict) {
		return fixDateValue(value, value, strict);
	}


	/**
	 * Shared empty array returned by parsePeriod when nothing parses, so its result is never null.
	 */
	public static final String[] NO_PERIOD=new String[0];

	/**
	 * 规范化时间周期值 
	 * @param period
	 * @return
	 */
	public static String[] parsePeriod(String period)
	{
		period = CLRString.trimAll(period);
		period = StringUtils.replace(period, "－", "-");
		period = StringUtils.replace(period, "~", "-");
		period = StringUtils.replace(period, "～", "-");
		
		int nian=period.indexOf("年");
		int heng=period.indexOf("-");
		
		// "2012年" gives the pair "2012-01-01" and "2012-12-31".
		if(period.length() == 5 && period.endsWith("年")) //2012年
		{
			int year = Int32.parse(period.substring(0, 4),0);
			if(year != 0)
			{
				return new String[]{year +"-01-01", year +"-12-31"};
			}
		}
		
		// For "2019年1-9月" the year marker is at 4 and the dash at 6. Begin is
		// fixDateValue("2019年1月初"), giving "2019-01-01", and end is fixDateValue("2019年9月末"),
		// giving "2019-09-30".
		if(period.length() < 12 && nian != -1 && nian < heng  && period.endsWith("月")) //2019年1-9月
		{
			String begin = fixDateValue( period.substring(0,heng)+"月初");
			String end= fixDateValue(period.substring(0,nian+1)+period.substring(heng+1,period.length()-1)+"月末");
			
			if(!StringUtils.isEmpty(begin)&&!StringUtils.isEmpty(end))
				return   new String[]{begin,end};
		}
		
		// Otherwise the text must be one strict, valid date, returned as a one-element array.
		String value = fixDateValue(period, true);
		if (!StringUtils.isEmpty(value)
				&& isValiateDate(value)) {
			return new String[]{value};
		}
		return NO_PERIOD;
	}
	
	/**
	 * 规范化日期值 
	 * @param value
	 * @param sourceValue
	 * @param strict
	 * @return
	 */
	public static String fixDateValue(String value, String sourceValue, boolean strict) {
		return   fixDateValue(value, sourceValue, strict, false, null, null);
	}
	
	
	/**
	 * 规范化日期值
	 * @param value 原日期值
	 * @param sourceValue 原始文本
	 * @param strict 是否严格解析日期
	 * @param prefer  true 取期初日期，false 取期末日期
	 * @param endDate 报告期截止日期
	 * @param behaviorType 目标日期格式
	 * @return 无法解析时返回原值，异常时返回 null
	 */
	public static String fixDateValue(String value, String sourceValue, boolean strict, boolean prefer, String endDate, String behaviorType) {
		try {
			// A null value passes this first test and makes the next one throw, which the catch
			// turns into null.
			if(value != null && (value.contains("永续") || value.contains("不定期"))) //处理日期为“永续” 直接返回结束日期9999-12-31
			{
				return "9999-12-31";
			}
			else if(value.endsWith("年末") && (value.length() == 6 || (value.length() == 7 && value.charAt(5) == '年') )) //处理"2018年末"
			{
				int year = Int32.parse(value.substring(0, 4),0);
				if(year != 0)
				{
					return year +"-12-31";
				}
			}
			else if(value.endsWith("月末") && (value.length() == 8 || value.length() == 9 )) //处理"2018年1月末"
			{
				// "2018年1月末" becomes "2018年1月99日", which splits into 2018, 01, 99. Strict
				// formatting drops the 99 and completes the month end, giving "2018-01-31". A
				// length of 9 covers two-digit months.
				String value2 = formatDateParts(splitDate(value.substring(0, value.length() - 1) +  "99日"), false, true);
				if(!StringUtils.isEmpty(value2) && isValiateDate(value2))
				{
					return value2;
				}
			}
			else if(value.endsWith("月初") && (value.length() == 8 || value.length() == 9 )) //处理"2018年1月初"
			{
				// "2018年1月初" becomes "2018年1月01日", giving "2018-01-01". A result that fails
				// validation falls through to general parsing of the raw text.
				String value2 = formatDateParts(splitDate(value.substring(0, value.length() - 1) +  "01日"), true, true);
				if(!StringUtils.isEmpty(value2) && isValiateDate(value2))
				{
					return value2;
				}
			}
			String[] dateParts = splitDateWithHints(value, endDate, behaviorType);
			if(dateParts != null && dateParts.length == 2 && sourceValue != null)
			{
				String sorgCode = null;
				if(sourceValue.contains("年"))
				{
					sorgCode = "年";
					if(dateParts[0].length() <= 4)
					{
						dateParts[0] = padLeftZeros(dateParts[0], 4);
						if(dateParts[1]!= null && dateParts[1].startsWith("00") && dateParts[1].length() > 2 )
						{
							dateParts[1] = padLeftZeros(dateParts[1].substring(3), 2);
						}
						
					}
				}
				else if(sourceValue.contains("."))
				{
					sorgCode = ".";
				}
				else if(sourceValue.contains("/"))
				{
					sorgCode = "/";
				}
				else if(sourceValue.contains("-"))
				{
					sorgCode = "-";
				}
			}
			
			// Partial parts are completed toward the period start or end according to prefer, and
			// the result is accepted only in yyyy-MM-dd shape.
			String s = formatDateParts(dateParts, prefer, strict);
			if (!StringUtils.isEmpty(s)
					&& isValiateDate(s)) {
				return s;
			}
			// Text that yields no date, such as "待定", is returned unchanged.
			return value;
		} catch (Throwable e) {
		}
		return null;
	}
	/**
	 * Prints sample conversions for the special-word, month-end and period-range forms.
	 */
	public static void main(String[] args)
	{
	System.out.println(fixDateValue("不定期"));
	System.out.println(fixDateValue("2019年9月末"));
	System.out.println(StringUtils.join(parsePeriod("2019年9月末")," , "));
	System.out.println(StringUtils.join(parsePeriod("2019年1-9月")," , "));
	}


	/**
	 * 将xml日期类型规范化为yyyy-MM-dd格式日期
	 * @param value
	 * @return
	 */
	public static String tryDateValue(String value, boolean strict) {

		if (StringUtils.isEmpty(value)) {
			return null;
		}

		String text = CLRString.trim(value);
		String s = null;
		// The length limit is measured on the untrimmed value, while parsing uses the trimmed
		// text. Partial dates are completed to the period end, and unlike fixDateValue a failure
		// gives null rather than the raw text.
		if(value.length() < 15)
		{
			String[] dateParts = splitDate(text);
			s = formatDateParts(dateParts, false, strict);
			if (!StringUtils.isEmpty(s)
					&& isValiateDate(s)) {
				return s;
			}
		}
		return null;
	}
	/**
	 * 用日期替换标题中的占位符
	 * @param dateType
	 * 	标题信息
	 * @param sartDate
	 * 	日期的年、月、日
	 * @param dateCode
	 * 	占位符（“X”或者“Y”）
	 * @return
	 * 	替换日期后的标题信息
	 */
	public static String formatPeriodTitle(StringBuilder dateType , String[] sartDate , String dateCode){
		char tempChar;
		int startIndex =0;
		while(true){
			//查找占位符出现的位置
			if((startIndex = dateType.indexOf(dateCode, startIndex))!=-1){
			if(startIndex < dateType.length()-1){		
				//获取占位符的下个字符
				tempChar = dateType.charAt(startIndex+1);	
				for(int index=startIndex+1;index<dateType.length();index++){
					char ch = dateType.charAt(index);
					//若字符串存在年月日的情况 
					if (ch == '年' || ch == '月' || ch == '日' || ch == '号') {
						tempChar = ch;
						break;
					}
				}
			
				if(tempChar=='月'){
					dateType = dateType.deleteCharAt(startIndex);  //删除占位符
					dateType = dateType.insert(startIndex, StringHelper.trimStart(sartDate[1], "0"));
					// The scan resumes after the inserted digits, so they are not searched again.
					startIndex= startIndex + StringHelper.trimStart(sartDate[1], "0").length();;
					continue;
				}else if(tempChar=='日'){
					dateType = dateType.deleteCharAt(startIndex);
					dateType = dateType.insert(startIndex, StringHelper.trimStart(sartDate[2], "0"));
					startIndex= startIndex + StringHelper.trimStart(sartDate[2], "0").length();;
					continue;
				}else{
					dateType = dateType.deleteCharAt(startIndex);
					dateType = dateType.insert(startIndex, StringHelper.trimStart(sartDate[0], "0"));
					startIndex= startIndex + StringHelper.trimStart(sartDate[0], "0").length();
					continue;
				}
			}else if(startIndex == dateType.length()-1){
				// A placeholder as the last character gets the year untrimmed, so "截至X" gives
				// "截至2019".
				dateType = dateType.deleteCharAt(startIndex);
				dateType = dateType.insert(startIndex, sartDate[0]);
				startIndex= startIndex + StringHelper.trimStart(sartDate[0], "0").length();;
				continue;
			}
		}else{
			break;
		}
		
	}
		
		if(dateType!=null){
			int index1;
			String subX, subY;
			String msubX = null;
			// 全年的写法替换为“年度”
			subX = "年1月—12月";
			index1 = dateType.indexOf(subX);
			if (index1 != -1)		
				msubX = subX;
			else {
				subY = "年1-12月";
				index1 = dateType.indexOf(subY);				
				if (index1 != -1){
					msubX = subY;
				}else {
					subX = "年1－12月";
					index1 = dateType.indexOf(subX);
					if (index1 != -1)
					msubX = subX;
					else{
						subY = "年1—12月";
						index1 = dateType.indexOf(subY);
						if (index1 != -1)
							msubX = subY;
					}
				}
			}
			if (index1 != -1)
			dateType = new StringBuilder(dateType.toString().substring(0,
					index1) + "年度"
					+ dateType.toString().substring(index1 + msubX.length()));
			// 1月至1月的写法替换为“1月”
			subX = "年1月—1月";
			index1 = dateType.indexOf(subX);
			if (index1 != -1)		
				msubX = subX;
			else {
				subX = "年1－1月";
				index1 = dateType.indexOf(subX);
				if (index1 != -1){
					msubX = subX;
				}else {
					subX = "年1-1月";
					index1 = dateType.indexOf(subX);
					if (index1 != -1)
						msubX = subX;
				}
			}
			
			if (index1 != -1) 
				dateType = new StringBuilder(dateType.toString().substring(0, index1)
					+ "年1月"	+ dateType.toString().substring(index1 + msubX.length()));	
		}
		return dateType.toString();
	}

	private static String resolvePeriodDate(String value,
			XmtTemplate template) {
		// The value is a period-date key in the template. An unknown key gives "", which splits
		// into no parts, so the title cannot be built; empty input is returned as is.
		if (!StringUtils.isEmpty(value)) {
			XmtPeriodDate pd = template.getPeriodDate(value);
			if (pd != null) {
				value = pd.getValue();
			} else {
				value = "";
			}
		}
		return value;
	}
	
	public static String formatPeriodTitle(MapInfo mapInfo) {
		// Needs the owner document and its template; otherwise the error is logged and null
		// returned.
		if(mapInfo == null || mapInfo.getOwnerDocument() == null || mapInfo.getOwnerDocument().getTemplate() == null) {
			logger.error("参数不能为空");
			return null;
		}
		
		return formatPeriodTitle(mapInfo, mapInfo.getOwnerDocument(), mapInfo.getOwnerDocument().getTemplate());
	}
	
	/**
	 *  Tag信息中的code属性值的标准格式为: 周期代码@标题格式<br>
	 *  标题格式中X、Y分别表示期初、期末日期，时点周期使用X
	 * @param mapInfo
	 * @param mapping
	 * @param template
	 * @return
	 */
	public static String formatPeriodTitle(IMapInfo mapInfo, DocumentMapping mapping, XmtTemplate template) {
		if(mapInfo == null || mapping == null || template == null) {
			logger.error("参数不能为空");
			return null;
		}
		String code = mapInfo.getKeyCode(KeyActionType.PeriodTitle);
		if (code == null || code.length() <= 0) {
			return null;
		}
		
		// The code has the form "period@title". A code without '@' is logged and skipped.
		int pos = code.indexOf('@');
		if (pos == -1) {
			logger.error("模板信息代码格式不正确，请确认: " + code +
					" tag=" + mapInfo.getName());
			return null;
		}
		
		String periodCode = code.substring(0, pos);
		// Only the second '@'-separated piece is used as the title, so "P1@X年X月X日" uses "X年X月X日"
		// for period P1.
		String[] codeParts = StringUtils.split(code, '@');
		XmtPeriod p = template.getPeriod(periodCode);
		if (p == null) {
			return null;
		}

		// An instant period fills only X placeholders.
		if (!StringUtils.isEmpty(p.instant)) {
			String value = resolvePeriodDate(p.instant, template);
			String[] dateParts = StringUtils.split(value, '-');
			if (dateParts.length == 3) {
				StringBuilder builder = new StringBuilder(
						codeParts[1].trim());
				return formatPeriodTitle(builder, dateParts, "X");
			}
		} else if (!StringUtils.isEmpty(p.startDate) && !StringUtils.isEmpty(p.endDate)) {
			String s1 = resolvePeriodDate(p.startDate, template);
			String s2 = resolvePeriodDate(p.endDate, template);

			String[] startParts = StringUtils.split(s1, '-');
			String[] endParts = StringUtils.split(s2, '-');
			// X代表期初日期,Y代表期末日期
			if (startParts.length == 3 && endParts.length == 3) {
				StringBuilder builder = new StringBuilder(
						codeParts[1].trim());
				// Start and end fill X and then Y in two passes. "X年X-Y月" with 2019-01-01 to
				// 2019-09-30 gives "2019年1-9月", and with an end of 2019-12-31 the result becomes
				// "2019年度".
				String titlePrefix = formatPeriodTitle(builder, startParts, "X");
				return formatPeriodTitle(new StringBuilder(titlePrefix), endParts, "Y");
			}
		}

		// Periods whose dates do not resolve to three parts give no title.
		return null;
	}
}
