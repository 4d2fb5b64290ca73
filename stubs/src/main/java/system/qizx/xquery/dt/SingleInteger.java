/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery.dt;

/** An atomic item of type xs:integer. */
public class SingleInteger extends SingleItem
{
	final long value;

	public SingleInteger(long value)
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
		return Long.toString(value);
	}
}
