/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api.util.time;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;

/** An xs:time. */
public class Time extends DateTimeBase
{
	private static final long serialVersionUID = 1L;

	Time(LocalDateTime value, ZoneOffset zone)
	{
		super(value, zone);
	}

	/** Parses hh:mm:ss[.fff] with an optional time zone. */
	public static Time parseTime(String s) throws DateTimeException
	{
		if (s == null)
			throw new DateTimeException("null time");
		s = s.trim();
		int[] tz = new int[3];
		int end = parseTimeZone(s, 0, tz);
		try
		{
			LocalTime t = LocalTime.parse(s.substring(0, end));
			return new Time(LocalDate.of(1972, 12, 31).atTime(t), zone(tz));
		}
		catch (RuntimeException e)
		{
			throw new DateTimeException("invalid time: " + s);
		}
	}

	static String text(LocalTime t)
	{
		String s = t.toString();
		return s.length() == 5 ? s + ":00" : s;
	}

	@Override
	DateTimeBase make(LocalDateTime v, ZoneOffset zone)
	{
		return new Time(LocalDate.of(1972, 12, 31).atTime(v.toLocalTime()), zone);
	}

	@Override
	public String toString()
	{
		return text(time()) + zoneText(zone);
	}
}
