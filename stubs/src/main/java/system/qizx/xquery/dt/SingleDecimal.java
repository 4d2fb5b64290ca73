/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery.dt;

/** An atomic item of type xs:decimal. */
public class SingleDecimal extends SingleItem
{
	final java.math.BigDecimal value;

	public SingleDecimal(java.math.BigDecimal value)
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
		return value.toPlainString();
	}
}
