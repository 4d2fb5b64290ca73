/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api;

import net.sf.saxon.s9api.Processor;
import system.qizx.util.NamespaceContext;
import system.qizx.xquery.BasicStaticContext;
import system.qizx.xquery.SaxonBridge;

/** A session: compiles expressions against its static context. */
public class XQuerySession
{
	private final BasicStaticContext context;

	XQuerySession(Processor processor, String baseURI)
	{
		this.context = SaxonBridge.newStaticContext(processor, baseURI);
	}

	public BasicStaticContext getContext()
	{
		return context;
	}

	public Expression compileExpression(String expression) throws CompilationException
	{
		return compileExpression(expression, null);
	}

	/** Compiles with the namespaces of the context. */
	public Expression compileExpression(String expression, NamespaceContext namespaces) throws CompilationException
	{
		return SaxonBridge.compile(context, expression, namespaces);
	}
}
