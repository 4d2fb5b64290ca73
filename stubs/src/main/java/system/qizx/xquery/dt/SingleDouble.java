/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery.dt;

/** An atomic item of type xs:double. */
public class SingleDouble extends SingleItem
{
	final double value;

	public SingleDouble(double value)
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
		return SingleFloat.text(value);
	}
}
