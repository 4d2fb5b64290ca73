/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api;

public class CompilationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CompilationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
