/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery.ext;

import system.qizx.api.EvaluationException;
import system.qizx.xquery.PredefinedModule;

/**
 * The sql extension hook. No shipped template calls sql functions, so plugging the hook adds no
 * functions.
 */
public final class SqlConnection
{
	private SqlConnection()
	{
	}

	public static void plugHook(PredefinedModule module) throws EvaluationException
	{
	}
}
