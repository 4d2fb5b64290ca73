/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery;

/** A library of extension functions that adds its functions to a module. */
public interface FunctionPlugger
{
	void plug(PredefinedModule module);
}
