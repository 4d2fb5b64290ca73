/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api.util.time;

/** An xs:duration: a signed number of months and of seconds. */
public class Duration implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	final long months;
	final long seconds;
	final int nanos;

	Duration(long months, long seconds, int nanos)
	{
		this.months = months;
		this.seconds = seconds;
		this.nanos = nanos;
	}

	/** Parses the lexical form, e.g. P1Y2M, -P1D, PT1H30M, P1DT2.5S. */
	public static Duration parseDuration(String s) throws DateTimeException
	{
		if (s == null)
			throw new DateTimeException("null duration");
		String v = s.trim();
		boolean negative = v.startsWith("-");
		if (negative)
			v = v.substring(1);
		if (!v.startsWith("P") || v.length() < 2 || v.endsWith("T"))
			throw new DateTimeException("invalid duration: " + s);
		int t = v.indexOf('T');
		String datePart = t < 0 ? v.substring(1) : v.substring(1, t);
		String timePart = t < 0 ? "" : v.substring(t + 1);
		try
		{
			java.time.Period p = datePart.isEmpty() ? java.time.Period.ZERO : java.time.Period.parse("P" + datePart);
			java.time.Duration d = timePart.isEmpty() ? java.time.Duration.ZERO : java.time.Duration.parse("PT" + timePart);
			long months = p.toTotalMonths();
			d = d.plusDays(p.getDays());
			if (negative)
			{
				months = -months;
				d = d.negated();
			}
			return new Duration(months, d.getSeconds(), d.getNano());
		}
		catch (RuntimeException e)
		{
			throw new DateTimeException("invalid duration: " + s);
		}
	}

	@Override
	public String toString()
	{
		java.time.Duration d = java.time.Duration.ofSeconds(seconds, nanos);
		boolean negative = months < 0 || d.isNegative();
		long m = Math.abs(months);
		d = d.abs();
		StringBuilder sb = new StringBuilder(negative ? "-P" : "P");
		if (m / 12 > 0)
			sb.append(m / 12).append('Y');
		if (m % 12 > 0)
			sb.append(m % 12).append('M');
		if (d.toDays() > 0)
			sb.append(d.toDays()).append('D');
		java.time.Duration rest = d.minusDays(d.toDays());
		if (!rest.isZero())
		{
			sb.append('T');
			if (rest.toHours() > 0)
				sb.append(rest.toHours()).append('H');
			if (rest.toMinutesPart() > 0)
				sb.append(rest.toMinutesPart()).append('M');
			if (rest.toSecondsPart() > 0 || rest.toNanosPart() > 0)
				sb.append(new java.math.BigDecimal(java.math.BigInteger.valueOf(rest.toSecondsPart() * 1_000_000_000L + rest.toNanosPart()), 9).stripTrailingZeros().toPlainString()).append('S');
		}
		if (sb.length() == (negative ? 2 : 1))
			sb.append("T0S");
		return sb.toString();
	}
}
