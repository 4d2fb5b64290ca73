/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery.dt;

/** An atomic item of type xs:float. */
public class SingleFloat extends SingleItem
{
	final float value;

	public SingleFloat(float value)
	{
		this.value = value;
	}

	@Override
	public Object getObject()
	{
		return value;
	}

	@Override
	public String getString()
	{
		return text(value);
	}

	/** XPath's string form of a number: integral values without ".0". */
	static String text(double v)
	{
		if (Double.isNaN(v))
			return "NaN";
		if (Double.isInfinite(v))
			return v > 0 ? "INF" : "-INF";
		if (v == Math.rint(v) && Math.abs(v) < 1e15)
			return Long.toString((long) v);
		return java.math.BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
	}
}
