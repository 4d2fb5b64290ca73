/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api;

import java.net.URL;

import net.sf.saxon.s9api.Processor;
import system.qizx.api.util.DefaultModuleResolver;

/** Makes query sessions; they share one XPath processor and base URI. */
public class XQuerySessionManager
{
	private final Processor processor = new Processor(false);
	private final String baseURI;

	public XQuerySessionManager(URL baseURL)
	{
		this.baseURI = baseURL == null ? null : baseURL.toString();
	}

	/** Sessions resolving against the resolver's base; the cache size is not used. */
	public XQuerySessionManager(DefaultModuleResolver resolver, int cacheSize)
	{
		this(resolver == null ? null : resolver.getBaseURL());
	}

	public XQuerySession createSession()
	{
		return new XQuerySession(processor, baseURI);
	}
}
