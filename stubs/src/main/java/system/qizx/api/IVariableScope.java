/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api;

import system.qizx.xquery.op.GlobalVariable;

/** A namespace context that also declares the variables expressions may use. */
public interface IVariableScope
{
	/** The declaration of a variable the scope knows, or null. */
	GlobalVariable lookupVariable(QName name);
}
