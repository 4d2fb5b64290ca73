/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery.dt;

/** An atomic item of type xs:QName. */
public class SingleQName extends SingleItem
{
	final system.qizx.api.QName value;

	public SingleQName(system.qizx.api.QName value)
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
		return value.getPrefix().length() > 0 ? value.getPrefix() + ":" + value.getLocalPart() : value.getLocalPart();
	}
}
