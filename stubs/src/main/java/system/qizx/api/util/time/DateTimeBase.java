/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api.util.time;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;

/**
 * Base of the XML Schema moments (date, dateTime, time): a local date-time with an optional
 * time zone, held as java.time values.
 */
public abstract class DateTimeBase implements Comparable<DateTimeBase>, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	LocalDateTime value;
	/** The time zone, or null when the lexical form had none. */
	ZoneOffset zone;

	DateTimeBase(LocalDateTime value, ZoneOffset zone)
	{
		this.value = value;
		this.zone = zone;
	}

	/** The decimal number in s[start, end); NumberFormatException when the range is empty or a character is not a digit. */
	public static int parseInt(String s, int start, int end)
	{
		if (start >= end)
			throw new NumberFormatException("no digits");
		int v = 0;
		for (int i = start; i < end; i++)
		{
			char c = s.charAt(i);
			if (c < '0' || c > '9')
				throw new NumberFormatException("not a digit: " + s.substring(start, end));
			v = v * 10 + (c - '0');
		}
		return v;
	}

	/**
	 * Finds a time zone (Z, +hh:mm or -hh:mm) at the end of s, from ptr on. Returns where the zone
	 * starts (s.length() when there is none). tzinfo gets: [0] 1 when a zone is present, [1]
	 * signed hours, [2] signed minutes.
	 */
	public static int parseTimeZone(String s, int ptr, int[] tzinfo)
	{
		int end = s.length();
		tzinfo[0] = 0;
		tzinfo[1] = 0;
		tzinfo[2] = 0;
		if (end > ptr && s.charAt(end - 1) == 'Z')
		{
			tzinfo[0] = 1;
			return end - 1;
		}
		if (end - 6 >= ptr && (s.charAt(end - 6) == '+' || s.charAt(end - 6) == '-') && s.charAt(end - 3) == ':')
		{
			int h = -1, m = -1;
			try
			{
				h = parseInt(s, end - 5, end - 3);
				m = parseInt(s, end - 2, end);
			}
			catch (NumberFormatException e)
			{
			}
			if (h >= 0 && m >= 0)
			{
				int sign = s.charAt(end - 6) == '-' ? -1 : 1;
				tzinfo[0] = 1;
				tzinfo[1] = sign * h;
				tzinfo[2] = sign * m;
				return end - 6;
			}
		}
		return end;
	}

	/** Number of days of the month (1-12) in the year. */
	public static int lastDayOfMonth(int month, int year)
	{
		return java.time.YearMonth.of(year, month).lengthOfMonth();
	}

	static ZoneOffset zone(int[] tzinfo)
	{
		return tzinfo[0] == 0 ? null : ZoneOffset.ofHoursMinutes(tzinfo[1], tzinfo[2]);
	}

	static String zoneText(ZoneOffset zone)
	{
		if (zone == null)
			return "";
		return zone.getTotalSeconds() == 0 ? "Z" : zone.getId();
	}

	public int getYear()
	{
		return value.getYear();
	}

	public int getMonth()
	{
		return value.getMonthValue();
	}

	public int getDay()
	{
		return value.getDayOfMonth();
	}

	LocalDate date()
	{
		return value.toLocalDate();
	}

	LocalTime time()
	{
		return value.toLocalTime();
	}

	/** This moment plus the duration, as a new moment of the same kind. */
	public DateTimeBase add(Duration duration)
	{
		LocalDateTime v = value.plusMonths(duration.months).plusSeconds(duration.seconds).plusNanos(duration.nanos);
		return make(v, zone);
	}

	abstract DateTimeBase make(LocalDateTime v, ZoneOffset zone);

	/** The moment as a java.util.Date (local time zone when none is given). */
	public java.util.Date toJavaDate()
	{
		java.time.Instant i = zone != null ? value.toInstant(zone) : value.atZone(java.time.ZoneId.systemDefault()).toInstant();
		return java.util.Date.from(i);
	}

	@Override
	public int compareTo(DateTimeBase o)
	{
		return value.compareTo(o.value);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof DateTimeBase && obj.getClass() == getClass() && ((DateTimeBase) obj).value.equals(value)
				&& java.util.Objects.equals(((DateTimeBase) obj).zone, zone);
	}

	@Override
	public int hashCode()
	{
		return value.hashCode();
	}
}
