/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api.util;

import java.net.URL;

/** Resolves module and document locations against a base URL. */
public class DefaultModuleResolver
{
	private final URL baseURL;

	public DefaultModuleResolver(URL baseURL)
	{
		this.baseURL = baseURL;
	}

	public URL getBaseURL()
	{
		return baseURL;
	}
}
