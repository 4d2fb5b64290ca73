/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xdm;

import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Node;
import system.qizx.api.XdmNodeType;

/** Base of the data-model nodes: the navigation every node offers. */
public abstract class BasicNode implements Node, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	public abstract BasicNode firstChild();

	public abstract BasicNode nextSibling() throws DataModelException;

	public abstract BasicNode getFirstChild();

	public abstract BasicNode getNextSibling();

	public abstract XdmNodeType getNodeType();

	public boolean isElement()
	{
		return getNodeNature() == ELEMENT;
	}

	public boolean isNode()
	{
		return true;
	}

	public Node getNode()
	{
		return this;
	}

	public String getString() throws EvaluationException
	{
		try
		{
			return getStringValue();
		}
		catch (DataModelException e)
		{
			throw new EvaluationException(e.getMessage(), e);
		}
	}
}
