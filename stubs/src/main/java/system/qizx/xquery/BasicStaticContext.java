/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.saxon.s9api.Processor;
import system.qizx.api.QName;

/** What expressions of a session compile against: base URI, declared variables, functions. */
public class BasicStaticContext
{
	final Processor processor;
	final String baseURI;
	final Map<QName, XQType> variables = new LinkedHashMap<>();
	private final PredefinedModule module;

	BasicStaticContext(Processor processor, String baseURI)
	{
		this.processor = processor;
		this.baseURI = baseURI;
		this.module = new PredefinedModule(processor);
	}

	public PredefinedModule getPredefinedModule()
	{
		return module;
	}

	/** Declares a variable that expressions of the session may use. */
	public void declareVariable(QName name, XQType type)
	{
		variables.put(name, type);
	}
}
