/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery;

import java.util.ArrayList;
import java.util.List;

import system.qizx.api.EvaluationException;
import system.qizx.api.Item;
import system.qizx.api.Node;

/** A sequence of items held in a list, with a cursor that starts before the first item. */
public class ResultSequence implements XQValue
{
	final List<Item> items = new ArrayList<>();
	private int position = -1;

	public ResultSequence()
	{
	}

	public ResultSequence(Item item)
	{
		addItem(item);
	}

	public static ResultSequence valueOf(Item item)
	{
		return new ResultSequence(item);
	}

	/** Adds an item at the end; a sequence is added item by item. */
	public void addItem(Item item)
	{
		if (item instanceof ResultSequence)
			items.addAll(((ResultSequence) item).items);
		else if (item != null)
			items.add(item);
	}

	public long countItems() throws EvaluationException
	{
		return items.size();
	}

	/** Puts the cursor back before the first item. */
	public void reset() throws EvaluationException
	{
		position = -1;
	}

	@Override
	public boolean moveToNextItem()
	{
		if (position < items.size())
			position++;
		return position < items.size();
	}

	@Override
	public Item getCurrentItem()
	{
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public void moveTo(long pos)
	{
		position = (int) Math.max(-1, Math.min(pos, items.size()) - 1);
	}

	@Override
	public boolean isNode()
	{
		Item i = getCurrentItem();
		return i != null && i.isNode();
	}

	@Override
	public Node getNode() throws EvaluationException
	{
		Item i = getCurrentItem();
		if (i == null)
			throw new EvaluationException("no current item");
		return i.getNode();
	}

	@Override
	public String getString() throws EvaluationException
	{
		Item i = getCurrentItem();
		if (i == null)
			throw new EvaluationException("no current item");
		return i.getString();
	}

	/** The string values of the items, separated by spaces. */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (Item i : items)
		{
			if (sb.length() > 0)
				sb.append(' ');
			try
			{
				sb.append(i.getString());
			}
			catch (EvaluationException e)
			{
				sb.append(i);
			}
		}
		return sb.toString();
	}
}
