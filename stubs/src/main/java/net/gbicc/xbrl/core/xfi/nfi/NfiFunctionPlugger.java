/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.xfi.nfi;

import system.qizx.xquery.FunctionPlugger;
import system.qizx.xquery.PredefinedModule;

/**
 * The library of numeric functions (nfi). The project's expressions call none of its functions, so the
 * stand-in registers none; it gives the namespace.
 */
public final class NfiFunctionPlugger implements FunctionPlugger {
	public static final String NFI_NS = "http://www.dalvibex.org/2014/function/numeric";
	public static final NfiFunctionPlugger Plugger = new NfiFunctionPlugger();

	private NfiFunctionPlugger() {
	}

	@Override
	public void plug(PredefinedModule module) {
	}
}
