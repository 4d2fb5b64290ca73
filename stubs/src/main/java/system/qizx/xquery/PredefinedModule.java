/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.Processor;

/** The functions a session knows besides the standard ones: the registered libraries' functions. */
public class PredefinedModule
{
	private final Processor processor;
	private final List<FunctionPlugger> pluggers = new ArrayList<>();

	PredefinedModule(Processor processor)
	{
		this.processor = processor;
	}

	/** Adds a library's functions, once per library. */
	public void registerFunctionPlugger(FunctionPlugger plugger)
	{
		if (plugger == null || pluggers.contains(plugger))
			return;
		pluggers.add(plugger);
		plugger.plug(this);
	}

	/** Adds one function. */
	public void registerFunction(ExtensionFunction function)
	{
		processor.registerExtensionFunction(function);
	}
}
