/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api.util.time;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/** An xs:date. Months count from 1. */
public class Date extends DateTimeBase
{
	private static final long serialVersionUID = 1L;

	public Date(int year, int month, int day) throws DateTimeException
	{
		super(of(year, month, day), null);
	}

	private static LocalDateTime of(int year, int month, int day) throws DateTimeException
	{
		try
		{
			return LocalDate.of(year, month, day).atStartOfDay();
		}
		catch (java.time.DateTimeException e)
		{
			throw new DateTimeException(e.getMessage());
		}
	}

	Date(LocalDateTime value, ZoneOffset zone)
	{
		super(value.toLocalDate().atStartOfDay(), zone);
	}

	/** Parses yyyy-mm-dd with an optional time zone. */
	public static Date parseDate(String s) throws DateTimeException
	{
		if (s == null)
			throw new DateTimeException("null date");
		s = s.trim();
		int[] tz = new int[3];
		int end = parseTimeZone(s, 0, tz);
		try
		{
			LocalDate d = LocalDate.parse(s.substring(0, end));
			return new Date(d.atStartOfDay(), zone(tz));
		}
		catch (RuntimeException e)
		{
			throw new DateTimeException("invalid date: " + s);
		}
	}

	@Override
	DateTimeBase make(LocalDateTime v, ZoneOffset zone)
	{
		return new Date(v, zone);
	}

	/** The number of the last day of this month. */
	public int getLastDay()
	{
		return date().lengthOfMonth();
	}

	public boolean isLastDay()
	{
		return getDay() == getLastDay();
	}

	/** The first day of this month. */
	public Date getFirstDate()
	{
		return new Date(date().withDayOfMonth(1).atStartOfDay(), zone);
	}

	/** The last day of this month. */
	public Date getLastDate()
	{
		return new Date(date().withDayOfMonth(getLastDay()).atStartOfDay(), zone);
	}

	/** Moves this date by a number of months (the day is cut to the month's length). */
	public void addMonths(int months)
	{
		value = value.plusMonths(months);
	}

	@Override
	public String toString()
	{
		return date().toString() + zoneText(zone);
	}
}
