/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery.fn;

/** The doc() function; the XPath engine provides it, so nothing is left here. */
public final class Document
{
	private Document()
	{
	}
}
