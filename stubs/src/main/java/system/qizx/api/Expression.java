/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import system.qizx.xquery.SaxonBridge;

/** A compiled expression with its context item and variable values. */
public class Expression
{
	private final Object compiled;
	private final List<QName> freeVariables;
	private final Map<QName, Item> bindings = new LinkedHashMap<>();
	private Item currentItem;

	/** Made by the session: the compiled form and the variables it refers to. */
	public Expression(Object compiled, List<QName> freeVariables)
	{
		this.compiled = compiled;
		this.freeVariables = freeVariables;
	}

	/** The context item (null for none). */
	public void setCurrentItem(Item item)
	{
		this.currentItem = item;
	}

	/** Gives a variable its value (an item or a sequence). */
	public void bindVariable(QName name, Item value)
	{
		bindings.put(name, value);
	}

	/** The variables the expression refers to without declaring them. */
	public List<QName> getVariableNames()
	{
		return new ArrayList<>(freeVariables);
	}

	public ItemSequence evaluate() throws EvaluationException
	{
		return SaxonBridge.evaluate(compiled, currentItem, bindings);
	}
}
