/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery.dt;

/** An atomic item of type a wrapped Java object. */
public class SingleWrappedObject extends SingleItem
{
	final Object value;

	public SingleWrappedObject(Object value)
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
		return String.valueOf(value);
	}
}
