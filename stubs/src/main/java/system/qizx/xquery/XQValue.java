/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery;

import system.qizx.api.ItemSequence;

/** A value: a sequence of items. */
public interface XQValue extends ItemSequence
{
	/** The empty sequence. */
	XQValue empty = new ResultSequence();
}
