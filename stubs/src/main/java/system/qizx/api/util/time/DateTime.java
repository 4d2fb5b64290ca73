/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api.util.time;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/** An xs:dateTime. */
public class DateTime extends DateTimeBase
{
	private static final long serialVersionUID = 1L;

	/** The moment of a java.util.Date, in the time zone that is offset minutes from UTC. */
	public DateTime(java.util.Date date, int offsetMinutes)
	{
		this(LocalDateTime.ofInstant(date.toInstant(), ZoneOffset.ofTotalSeconds(offsetMinutes * 60)), ZoneOffset.ofTotalSeconds(offsetMinutes * 60));
	}

	DateTime(LocalDateTime value, ZoneOffset zone)
	{
		super(value, zone);
	}

	/** Parses yyyy-mm-ddThh:mm:ss[.fff] with an optional time zone. */
	public static DateTime parseDateTime(String s) throws DateTimeException
	{
		if (s == null)
			throw new DateTimeException("null dateTime");
		s = s.trim();
		int[] tz = new int[3];
		int end = parseTimeZone(s, 0, tz);
		try
		{
			String v = s.substring(0, end);
			boolean midnight24 = v.endsWith("T24:00:00");
			if (midnight24)
				v = v.substring(0, v.length() - 8) + "00:00:00";
			LocalDateTime d = LocalDateTime.parse(v);
			return new DateTime(midnight24 ? d.plusDays(1) : d, zone(tz));
		}
		catch (RuntimeException e)
		{
			throw new DateTimeException("invalid dateTime: " + s);
		}
	}

	public static boolean isLeapYear(int year)
	{
		return java.time.Year.isLeap(year);
	}

	@Override
	DateTimeBase make(LocalDateTime v, ZoneOffset zone)
	{
		return new DateTime(v, zone);
	}

	@Override
	public String toString()
	{
		return value.toLocalDate() + "T" + Time.text(value.toLocalTime()) + zoneText(zone);
	}
}
