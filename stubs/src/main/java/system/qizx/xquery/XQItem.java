/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery;

import system.qizx.api.EvaluationException;
import system.qizx.api.Item;
import system.qizx.api.util.time.Date;

/** An atomic item. */
public interface XQItem extends Item
{
	/** The value as an xs:date; an error when it is no date or dateTime. */
	Date getDate() throws EvaluationException;
}
