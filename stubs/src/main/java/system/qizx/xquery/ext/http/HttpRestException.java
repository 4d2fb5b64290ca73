/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery.ext.http;

/** A failed HTTP request. */
public class HttpRestException extends Exception
{
	private static final long serialVersionUID = 1L;

	public HttpRestException(String message)
	{
		super(message);
	}
}
