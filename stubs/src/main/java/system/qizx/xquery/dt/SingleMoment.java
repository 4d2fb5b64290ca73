/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery.dt;

import system.qizx.api.EvaluationException;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTimeBase;
import system.qizx.api.util.time.DateTimeException;
import system.qizx.xquery.XQType;

/** An atomic item of type xs:date, xs:dateTime or xs:time. */
public class SingleMoment extends SingleItem
{
	final DateTimeBase value;
	final XQType type;

	public SingleMoment(DateTimeBase value, XQType type)
	{
		this.value = value;
		this.type = type;
	}

	/** An xs:date item. */
	public static SingleMoment date(Date date)
	{
		return new SingleMoment(date, XQType.DATE);
	}

	@Override
	public Object getObject()
	{
		return value;
	}

	@Override
	public String getString()
	{
		return value.toString();
	}

	@Override
	public Date getDate() throws EvaluationException
	{
		if (value instanceof Date)
			return (Date) value;
		try
		{
			String s = value.toString();
			int t = s.indexOf('T');
			if (t < 0)
				throw new EvaluationException("not a date: " + s);
			return Date.parseDate(s.substring(0, t));
		}
		catch (DateTimeException e)
		{
			throw new EvaluationException(e.getMessage(), e);
		}
	}
}
