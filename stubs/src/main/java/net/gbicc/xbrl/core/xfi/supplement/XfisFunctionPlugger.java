/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.xfi.supplement;

import system.qizx.xquery.FunctionPlugger;
import system.qizx.xquery.PredefinedModule;

/**
 * The library of supplementary instance functions (xfis). The project's expressions call none of its functions, so the
 * stand-in registers none; it gives the namespace.
 */
public final class XfisFunctionPlugger implements FunctionPlugger {
	public static final String XFIS_NS = "http://www.dalvibex.org/2014/function/instance/supplement";
	public static final XfisFunctionPlugger Plugger = new XfisFunctionPlugger();

	private XfisFunctionPlugger() {
	}

	@Override
	public void plug(PredefinedModule module) {
	}
}
