/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api;

/** An item of an XQuery sequence: a node or an atomic value. */
public interface Item
{
	/** The node this item is; an error when the item is atomic. */
	Node getNode() throws EvaluationException;

	/** The string value of the item. */
	String getString() throws EvaluationException;

	/** True when the item is a node. */
	boolean isNode();
}
