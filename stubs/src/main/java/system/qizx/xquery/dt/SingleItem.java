/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery.dt;

import system.qizx.api.EvaluationException;
import system.qizx.api.Item;
import system.qizx.api.Node;
import system.qizx.api.util.time.Date;
import system.qizx.xquery.XQItem;

/** Base of the atomic items: one value with its string form. */
public abstract class SingleItem implements XQItem
{
	/** The value as a Java object (String, BigDecimal, Long, ...). */
	public abstract Object getObject();

	@Override
	public String getString()
	{
		return String.valueOf(getObject());
	}

	@Override
	public boolean isNode()
	{
		return false;
	}

	@Override
	public Node getNode() throws EvaluationException
	{
		throw new EvaluationException("not a node: " + getString());
	}

	@Override
	public Date getDate() throws EvaluationException
	{
		throw new EvaluationException("not a date: " + getString());
	}

	@Override
	public String toString()
	{
		return getString();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == getClass() && java.util.Objects.equals(((SingleItem) obj).getObject(), getObject());
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hashCode(getObject());
	}

}
