/*
 * Names the ways a template date can be derived from a reference date, and computes them. Callers
 * turn a stored name into a constant with tryParse, then pass it to calcDate. calcDate parses the
 * reference date string and switches on the constant. It builds the result with the Date type's
 * year, month and day arithmetic, with Calendar for week bounds, with a quarter table, or with a
 * compiled XQuery expression for Custom. A case that yields no date falls back to the parsed
 * reference date. Exceptions inside calcDate are logged or printed rather than thrown.
 */
package org.dalvibex.word.template;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Calendar;

import net.gbicc.xbrl.core.DateUnionElement;
import net.gbicc.xbrl.core.LogWatch;
import net.gbicc.xbrl.core.xff.XffFunctionPlugger;
import net.gbicc.xbrl.core.xfi.XfiFunctionPlugger;

import org.apache.commons.lang3.StringUtils;

import system.componentModel.Description;
import system.lang.Int32;
import system.qizx.api.Expression;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTimeException;
import system.qizx.xquery.BasicStaticContext;
import system.qizx.xquery.XQItem;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleMoment;

/**
 ** 时间计算方法
 **/
public enum XPathDateSpan {
	/**
	 ** 默认值，使用原时间
	 */
	@Description("")
	@XPathAttribute("")
	Default,
	/**
	 ** 年初
	 */
	@Description("年初")
	@XPathAttribute("xs:date(fn:concat(fn:string(fn:year-from-date(.)) , '-01-01'))")
	P0Y0101,
	/**
	 ** 第一季度末
	 */
	@Description("第一季度末")
	@XPathAttribute("xs:date(fn:concat(fn:string(fn:year-from-date(.)) , '-03-31'))")
	P0Y0331,
	/**
	 ** 年中
	 */
	@Description("年中")
	@XPathAttribute("xs:date(fn:concat(fn:string(fn:year-from-date(.)) , '-06-30'))")
	P0Y0630,
	/**
	 ** 第三季度初
	 */
	@Description("第三季度初")
	@XPathAttribute("xs:date(fn:concat(fn:string(fn:year-from-date(.)) , '-07-01'))")
	P0Y0701,
	/**
	 ** 第三季度末
	 */
	@Description("第三季度末")
	@XPathAttribute("xs:date(fn:concat(fn:string(fn:year-from-date(.)) , '-09-30'))")
	P0Y0930,
	/**
	 ** 年末
	 */
	@Description("年末")
	@XPathAttribute("xs:date(fn:concat(fn:string(fn:year-from-date(.)) , '-12-31'))")
	P0Y1231,

	/**
	 * 上年初
	 */
	@Description("上年初")
	@XPathAttribute("xs:date(fn:concat(fn:string(fn:year-from-date(.) - 1) , '-01-01'))")
	MinusP1Y0101,
	/**
	 * 上年末
	 */
	@Description("上年末")
	@XPathAttribute("xs:date(fn:concat(fn:string(fn:year-from-date(.) - 1) , '-12-31'))")
	MinusP1Y1231,

	/**
	 * 减1天
	 */
	@Description("减1天")
	@XPathAttribute(". - xs:dayTimeDuration('P1D')")
	MinusP1D,
	/**
	 * 加1天
	 */
	@Description("加1天")
	@XPathAttribute(". + xs:dayTimeDuration('P1D')")
	PlusP1D,
	/**
	 * 减1年
	 */
	@Description("减1年")
    @XPathAttribute(". - xs:yearMonthDuration('P1Y')")
	MinusP1Y,
	/**
	 * 加1年
	 */
	@Description("加1年")
	@XPathAttribute(". + xs:yearMonthDuration('P1Y')")
	PlusP1Y,

	/**
	 * 减2年
	 */
	@Description("减2年")
	@XPathAttribute(". - xs:yearMonthDuration('P2Y')")
	MinusP2Y,
	/**
	 * 加2年
	 */
	@Description("加2年")
	@XPathAttribute(". + xs:yearMonthDuration('P2Y')")
	PlusP2Y,

	/**
	 * 上月初
	 */
	@Description("上月初")
	MinusP1M0101,
	/**
	 * 上月末
	 */
	@Description("上月末")
	MinusP1M1231,
	/**
	 * 上年同期初
	 */
	@Description("上年同期初")
	MinusP1P0101,
	/**
	 * 上年同期末
	 */
	@Description("上年同期末")
	MinusP1P1231,

	/**
	 * 本周初（星期一）
	 */
	@Description("本周初")
	P0W01,
	/**
	 * 本周末（星期天）
	 */
	@Description("本周末")
	P0W07,
	/**
	 * 上周初（星期一）
	 */
	@Description("上周初")
	MinusP1W01,
	/**
	 * 上周末（星期天）
	 */
	@Description("上周末")
	MinusP1W07,

	/**
	 * 本月初
	 */
	@Description("本月初")
	P0M01,
	/**
	 * 本月末
	 */
	@Description("本月末")
	P0M31,

	/**
	 * 本季度初
	 */
	@Description("本季度初")
	P0Q01,
	/**
	 * 本季度末
	 */
	@Description("本季度末")
	P0Q31,
	/**
	 * 上季度初
	 */
	@Description("上季度初")
	MinusP1Q01,
	/**
	 * 上季度末
	 */
	@Description("上季度末")
	MinusP1Q31,
	/**
	 * 下季度初
	 */
	@Description("下季度初")
	PlusP1Q01,
	/**
	 * 下季度末
	 */
	@Description("下季度末")
	PlusP1Q31,

	/**
	 * 固定日期
	 */
	@Description("固定日期")
	Fix,
	
	/**
	 * 最近一期年报期末
	 * 如果时间参考的日期是年报期末，则该日期就是年报期末。
	 * 如果不是，取截止时间的上一个年报期末。
	 */
	@Description("最近一期年报期末")
	LatestYearEnd,
	
	/**
	 ** 自定义计算方法，使用自定义的计算表达式
	 */
	@Description("自定义")
	Custom,

	Error;

	/**
	 * Null or empty input gives Default; otherwise names match case-insensitively, so "p0y1231"
	 * gives P0Y1231.
	 */
	public static XPathDateSpan tryParse(String value) {
		if (StringUtils.isEmpty(value))
			return Default;
		XPathDateSpan[] enumConstants = XPathDateSpan.class.getEnumConstants();
		for (XPathDateSpan ms : enumConstants) {
			if (ms.name().equalsIgnoreCase(value))
				return ms;
		}
		// Reached only when no constant matched even ignoring case, so Enum.valueOf throws
		// IllegalArgumentException here instead of returning a value.
		return Enum.valueOf(XPathDateSpan.class, value);
	}

	/**
	 * Shortcut with a placeholder name for messages and an empty custom expression, so Custom
	 * called through this entry only prints that no expression is set and returns the parsed
	 * dateRef.
	 */
	public static Date calcDate(XPathDateSpan method, String startDate, String dateRef) {
		return calcDate("DUMMY", method, startDate,dateRef, "");
	}

	/**计算时间方法
	 * @param name 用于提示错误信息
	 * @param method
	 * @param startDate
	 * @param dateRef 基准时间
	 * @param customXpath
	 * @return
	 */
	public static Date calcDate(String name, XPathDateSpan method, String startDate, String dateRef, String customXpath) {

		// Declared outside the try so the outer catch can still return it: null when dateRef
		// itself fails to parse, otherwise the parsed reference date.
		Date date = null;
		try {
			date = Date.parseDate(dateRef);
			// Read once from dateRef before the switch; the year-shift cases use it to keep a
			// month-end date at month end.
			boolean lastDay=date.isLastDay();
			Date resultDate = null;
			switch (method) {
			case Default:
				resultDate = date;
				break;
			case P0Y0101:
				resultDate = new Date(date.getYear(), 1, 1);
				break;
			case P0Y0331:
				resultDate = new Date(date.getYear(), 3, 31);
				break;
			case P0Y0630:
				resultDate = new Date(date.getYear(), 6, 30);
				break;
			case P0Y0701:
				resultDate = new Date(date.getYear(), 7, 1);
				break;
			case P0Y0930:
				resultDate = new Date(date.getYear(), 9, 30);
				break;
			case P0Y1231:
				resultDate = new Date(date.getYear(), 12, 31);
				break;
			case MinusP1Y0101:
				resultDate = new Date(date.getYear() - 1, 1, 1);
				break;
			case MinusP1Y1231:
				resultDate = new Date(date.getYear() - 1, 12, 31);
				break;
			case MinusP1D:
				resultDate = (Date)date.add(DateUnionElement.MinusP1D);
				break;
			case PlusP1D:
                resultDate = (Date)date.add(DateUnionElement.P1D);
				break;
			// Keeps month and day and moves only the year; a month-end dateRef gives the month end
			// of the target year. For example, 2024-02-29 gives 2023-02-28. The next three cases
			// follow the same rule.
			case MinusP1Y:
				if (lastDay)
					resultDate = new Date(date.getYear()-1,date.getMonth(),1).getLastDate();
				else
					resultDate = new Date(date.getYear()-1,date.getMonth(),date.getDay());
				break;
			case PlusP1Y:
				if (lastDay)
					resultDate = new Date(date.getYear()+1,date.getMonth(),1).getLastDate();
				else
					resultDate = new Date(date.getYear()+1,date.getMonth(),date.getDay());
				break;
			case MinusP2Y:
				if (lastDay)
					resultDate = new Date(date.getYear()-2,date.getMonth(),1).getLastDate();
				else
					resultDate = new Date(date.getYear()-2,date.getMonth(),date.getDay());
				break;
			case PlusP2Y:
				if (lastDay)
					resultDate = new Date(date.getYear()+2,date.getMonth(),1).getLastDate();
				else 
					resultDate = new Date(date.getYear()+2,date.getMonth(),date.getDay());
				break;
			case MinusP1M0101:
				// The first of the month minus one day lands in the previous month, and taking
				// that month's first day gives 2024-02-01 for 2024-03-15 (via 2024-03-01 and
				// 2024-02-29).
				resultDate = ((Date)date.getFirstDate().add(DateUnionElement.MinusP1D)).getFirstDate();
				break;
			case MinusP1M1231:
				// Same steps without the last one, so 2024-03-15 gives 2024-02-29, the previous
				// month's last day.
				resultDate = (Date)date.getFirstDate().add(DateUnionElement.MinusP1D);
				break;
			case MinusP1P0101:
				// 去年同期初，(起始日期是月末，就取上年同月的月末)
				date = Date.parseDate(startDate);
				if (date.isLastDay())
					resultDate = new Date(date.getYear()-1, date.getMonth(), 1).getLastDate();
				else
					resultDate = new Date(date.getYear()-1, date.getMonth(), date.getDay());
				break;
			case MinusP1P1231:
				// 去年同期末，当前时间是月末，就取上年同月的月末
				if (lastDay)
					resultDate = new Date(date.getYear()-1, date.getMonth(), 1).getLastDate();
				else
					resultDate = new Date(date.getYear()-1, date.getMonth(), date.getDay());
				break;
			case P0W01:
				// Calendar.getInstance uses the default time zone and locale; each week case
				// builds a fresh calendar because the helpers move the calendar they are given.
				Calendar cal = Calendar.getInstance();
				cal.setTime(date.toJavaDate());
				resultDate = getMondayOfWeek(cal);
				break;
			case P0W07:
				Calendar cal2 = Calendar.getInstance();
				cal2.setTime(date.toJavaDate());
				resultDate = getSundayOfThisWeek(cal2);
				break;
			case MinusP1W01:
				Calendar cal3 = Calendar.getInstance();
				cal3.setTime(date.toJavaDate());
				// Stepping back seven days first puts the calendar in the previous week, so the
				// helper returns that week's Monday.
				cal3.add(Calendar.DATE, -7);
				resultDate = getMondayOfWeek(cal3);
				break;
			case MinusP1W07:
				Calendar cal4 = Calendar.getInstance();
				cal4.setTime(date.toJavaDate());
				cal4.add(Calendar.DATE, -7);
				resultDate = getSundayOfThisWeek(cal4);
				break;
			case P0M01:
				resultDate = new Date(date.getYear(), date.getMonth(), 1);
				break;
			case P0M31:
				resultDate = new Date(date.getYear(), date.getMonth(), date.getLastDay());
				break;
			case P0Q01:
			case P0Q31:
			case MinusP1Q01:
			case MinusP1Q31:
			case PlusP1Q01:
			case PlusP1Q31:
				// All six quarter cases share one lookup keyed by the reference month.
				resultDate = calcQuarterSpanDate(method,date);
				break;
			case Fix:
				// dateRef has already parsed at the top of the method by this point, so Fix
				// returns the same date as Default.
				if (!StringUtils.isEmpty(dateRef))
					try {
						resultDate = Date.parseDate(dateRef);
					} catch (Exception e) {
						System.out.println("Fix Date dateRef must be a valid date："+dateRef);
					}
				break;
			case LatestYearEnd:
				if (!StringUtils.isEmpty(dateRef))
					try {
						// Works on the string rather than the parsed date: a year-end reference is
						// kept, and anything else becomes 31 December of the year before, so
						// 2024-06-30 gives 2023-12-31.
						if (dateRef.endsWith("-12-31"))
							resultDate = Date.parseDate(dateRef);
						else{
							// The year is taken from the first four characters, so dateRef must
							// start with a four-digit year.
							int year = Int32.parse(dateRef.substring(0,4), 0);
							resultDate = Date.parseDate(String.valueOf(year-1)+"-12-31");
						}
							
					} catch (Exception e) {
						System.out.println("LatestYearEnd dateRef must be a valid date："+dateRef);
					}
				else{
					System.out.println("LatestYearEnd must config dateRef, " + name);
				}
				break;
			case Custom:
				if (StringUtils.isEmpty(customXpath))
					System.out.println("自定义计算方法，没有设置计算表达式：" + name);
				else
					try {
						// A new session is built on every call, so the function libraries are
						// registered again each time.
						XQuerySession session = createQuerySession();
						Expression eval = session.compileExpression(customXpath);
						// The reference date is the context item, typed as xs:date, so an
						// expression such as ". + xs:dayTimeDuration('P1D')" works on it directly.
						eval.setCurrentItem(new SingleMoment(date, XQItemType.DATE));
						ItemSequence result = eval.evaluate();
						// Only the first item is used; an empty result or an item that is not an
						// XQItem leaves resultDate null, which then falls back to the reference
						// date below.
						if (result.moveToNextItem()) {// 获取第一个值
							Item item = result.getCurrentItem();
							if (item instanceof XQItem)
							    resultDate = ((XQItem) item).getDate();
						}
					} catch (Exception e) {
						LogWatch.error(e);
					}
				break;
			// Error computes nothing and returns the reference date through the fallback.
			case Error:
				break;
			default:
				// Reached only by a constant that has no case above.
				System.out.println("未实行时间计算方法：" + method);
				break;
			}
			// Shared fallback for every case that leaves resultDate null, such as Error, a failed
			// Fix or LatestYearEnd, or a Custom expression with no date result.
			if (resultDate == null) {
				resultDate = date;
			}
			return resultDate;
		} catch (Exception e) {
			LogWatch.error(e);
		}
		// Reached only after an exception; the value is null if dateRef did not parse.
		return date;
	}

	/**
	 ** 计算季度相关日期。
	 *
	 * @param span
	 * @param date
	 * @return
	 */
	private static Date calcQuarterSpanDate(XPathDateSpan span, Date date) {
		// The outer switch picks the quarter from the reference month and the inner one picks the
		// bound. The previous quarter of Q1 and the next quarter of Q4 cross the year, so
		// 2024-02-10 with MinusP1Q01 gives 2023-10-01.
		try {
			switch (date.getMonth()) {
			case 1:
			case 2:
			case 3:
				switch (span) {
				case P0Q01:
					return new Date(date.getYear(), 1, 1);
				case P0Q31:
					return new Date(date.getYear(), 3, 31);
				case MinusP1Q01:
					return new Date(date.getYear() - 1, 10, 1);
				case MinusP1Q31:
					return new Date(date.getYear() - 1, 12, 31);
				case PlusP1Q01:
					return new Date(date.getYear(), 4, 1);
				case PlusP1Q31:
					return new Date(date.getYear(), 6, 30);
				default:
					return date;
				}
			case 4:
			case 5:
			case 6:
				switch (span) {
				case P0Q01:
					return new Date(date.getYear(), 4, 1);
				case P0Q31:
					return new Date(date.getYear(), 6, 30);
				case MinusP1Q01:
					return new Date(date.getYear(), 1, 1);
				case MinusP1Q31:
					return new Date(date.getYear(), 3, 31);
				case PlusP1Q01:
					return new Date(date.getYear(), 7, 1);
				case PlusP1Q31:
					return new Date(date.getYear(), 9, 30);
				default:
					return date;
				}
			case 7:
			case 8:
			case 9:
				switch (span) {
				case P0Q01:
					return new Date(date.getYear(), 7, 1);
				case P0Q31:
					return new Date(date.getYear(), 9, 30);
				case MinusP1Q01:
					return new Date(date.getYear(), 4, 1);
				case MinusP1Q31:
					return new Date(date.getYear(), 6, 30);
				case PlusP1Q01:
					return new Date(date.getYear(), 10, 1);
				case PlusP1Q31:
					return new Date(date.getYear(), 12, 31);
				default:
					return date;
				}
			case 10:
			case 11:
			case 12:
				switch (span) {
				case P0Q01:
					return new Date(date.getYear(), 10, 1);
				case P0Q31:
					return new Date(date.getYear(), 12, 31);
				case MinusP1Q01:
					return new Date(date.getYear(), 7, 1);
				case MinusP1Q31:
					return new Date(date.getYear(), 9, 30);
				case PlusP1Q01:
					return new Date(date.getYear() + 1, 1, 1);
				case PlusP1Q31:
					return new Date(date.getYear() + 1, 3, 31);
				default:
					return date;
				}
			default:
				// Months outside 1 to 12, and span values that are not quarter cases, return the
				// input date unchanged.
				return date;
			}
		} catch (DateTimeException e) {
			// A failed date construction prints the stack trace and returns the input date.
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * 获取当前日期属于的周的周一日期
	 * @param cl
	 * @return
	 * @throws DateTimeException 
	 */
	private static Date getMondayOfWeek(Calendar cl) throws DateTimeException {
		// 获得当前日期是一个星期的第几天，按中国的习惯星期一为第一天，星期天为第七天
		int day_of_week = cl.get(Calendar.DAY_OF_WEEK) - 1;
		// Calendar numbers Sunday 1 to Saturday 7, so after subtracting one Sunday is 0; mapping
		// it to 7 makes Monday 1 and Sunday 7.
		if (day_of_week == 0) {
			day_of_week = 7;
		}
		// Moves back to Monday: Wednesday is 3, so the calendar goes back 2 days; Sunday is 7, so
		// it goes back 6. The calendar passed in is itself changed.
		cl.add(Calendar.DATE, -day_of_week + 1);
		int year = cl.get(Calendar.YEAR);
		int month = cl.get(Calendar.MONTH);
		int day = cl.get(Calendar.DATE);
		// java的月份从0开始，这里加一处理
		return new Date(year, month + 1, day);
	}

	/**
	 * 获取当前时间所在周的周日日期
	 * @param cl
	 * @return
	 * @throws DateTimeException 
	 */
	public static Date getSundayOfThisWeek(Calendar cl) throws DateTimeException {
		int day_of_week = cl.get(Calendar.DAY_OF_WEEK) - 1;
		if (day_of_week == 0) {
			day_of_week = 7;
		}
		// Moves forward by 7 minus the weekday number: Wednesday moves 4 days ahead and Sunday
		// stays put. Like the Monday helper, it changes the calendar passed in.
		cl.add(Calendar.DATE, -day_of_week + 7);
		int year = cl.get(Calendar.YEAR);
		int month = cl.get(Calendar.MONTH);
		int day = cl.get(Calendar.DATE);
		// java的月份从0开始，这里加一处理
		return new Date(year, month + 1, day);
	}
	
	private static XQuerySession createQuerySession() throws MalformedURLException{
		// The session manager is rooted at the URL of the working directory.
		XQuerySession s = new XQuerySessionManager(new File(".").getAbsoluteFile().toURL()).createSession();
		BasicStaticContext ctx = ( s.getContext() instanceof BasicStaticContext)?
	               ( BasicStaticContext) s.getContext(): null;
		// The two function pluggers are registered only when the context is a BasicStaticContext;
		// otherwise the session runs without them.
		if(ctx!=null){
			ctx.getPredefinedModule().registerFunctionPlugger (XfiFunctionPlugger.Plugger);
			ctx.getPredefinedModule().registerFunctionPlugger (XffFunctionPlugger.Plugger);
		}
		
		return s;
	}

	public static void main(String[] args) throws Exception {
		
	    Calendar today = Calendar.getInstance();
	    
	    // getMondayOfWeek leaves today on Monday, so the Sunday call that follows still finds this
	    // week's Sunday, and the seven-day step then lands on last week's Sunday.
	    Date monday=getMondayOfWeek(today);
	    System.out.println(monday);
	    Date sundayOfThisWeek=getSundayOfThisWeek(today);
	    System.out.println(sundayOfThisWeek);
        
        today.add(Calendar.DATE, -7);
        
        monday=getMondayOfWeek(today);
        System.out.println(monday);
        sundayOfThisWeek=getSundayOfThisWeek(today);
        System.out.println(sundayOfThisWeek);
	}

}
