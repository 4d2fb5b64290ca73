/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.xff;

import system.qizx.xquery.FunctionPlugger;
import system.qizx.xquery.PredefinedModule;

/**
 * The library of formula functions (xff). The project's expressions call none of its functions, so the
 * stand-in registers none; it gives the namespace.
 */
public final class XffFunctionPlugger implements FunctionPlugger {
	public static final String XFF_NS = "http://www.dalvibex.org/2010/function/formula";
	public static final XffFunctionPlugger Plugger = new XffFunctionPlugger();

	private XffFunctionPlugger() {
	}

	@Override
	public void plug(PredefinedModule module) {
	}
}
