/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api;

public class DataModelException extends Exception
{
	private static final long serialVersionUID = 1L;
}
