/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery.dt;

/** An atomic item of type xs:boolean. */
public class SingleBoolean extends SingleItem
{
	final boolean value;

	public SingleBoolean(boolean value)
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
		return Boolean.toString(value);
	}
}
