/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xdm;

import java.util.List;

import system.qizx.api.EvaluationException;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.Node;

/** A sequence of nodes with a cursor that starts before the first node. */
public class NodeSequenceBase implements ItemSequence
{
	private final List<? extends Node> nodes;
	private int position = -1;

	public NodeSequenceBase(List<? extends Node> nodes)
	{
		this.nodes = nodes;
	}

	/** The nodes of the sequence. */
	public Node[] toArray()
	{
		return nodes.toArray(new Node[0]);
	}

	/** Moves to the next node; false at the end. */
	public boolean next() throws EvaluationException
	{
		if (position < nodes.size())
			position++;
		return position < nodes.size();
	}

	@Override
	public boolean moveToNextItem() throws EvaluationException
	{
		return next();
	}

	@Override
	public Item getCurrentItem()
	{
		return position >= 0 && position < nodes.size() ? nodes.get(position) : null;
	}

	@Override
	public void moveTo(long pos)
	{
		position = (int) Math.min(pos, nodes.size()) - 1;
	}

	@Override
	public boolean isNode()
	{
		return getCurrentItem() != null;
	}

	@Override
	public Node getNode()
	{
		return (Node) getCurrentItem();
	}

	@Override
	public String getString() throws EvaluationException
	{
		Node n = getNode();
		return n == null ? null : n.getString();
	}
}
