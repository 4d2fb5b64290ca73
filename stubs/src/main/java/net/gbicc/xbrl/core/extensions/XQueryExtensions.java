/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.extensions;

import system.qizx.api.EvaluationException;
import system.qizx.api.Expression;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;

/**
 * Helpers over compiled expressions and their results.
 */
public final class XQueryExtensions {
	private XQueryExtensions() {
	}

	/**
	 * The free variables of an expression.
	 */
	public static Iterable<QName> GetVariables(Expression expression) {
		return expression.getVariableNames();
	}

	/**
	 * The effective boolean value of a result: false for null or an empty sequence, true when it
	 * starts with a node; for one atomic value, false for "false", zero, NaN and "".
	 */
	public static boolean IsEffectiveBoolean(Object result) {
		if (result == null)
			return false;
		if (result instanceof Boolean)
			return (Boolean) result;
		try {
			Item item = (Item) (result instanceof Item ? result : null);
			if (item == null)
				return !result.toString().isEmpty();
			if (item instanceof ItemSequence) {
				ItemSequence seq = (ItemSequence) item;
				seq.moveTo(0);
				if (!seq.moveToNextItem())
					return false;
				item = seq.getCurrentItem();
			}
			if (item.isNode())
				return true;
			String s = item.getString();
			if (s == null || s.isEmpty() || "false".equals(s))
				return false;
			try {
				double d = Double.parseDouble(s);
				return d != 0 && !Double.isNaN(d);
			} catch (NumberFormatException e) {
				return true;
			}
		} catch (EvaluationException e) {
			return false;
		}
	}
}
