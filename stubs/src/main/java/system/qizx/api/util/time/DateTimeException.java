/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api.util.time;

/** A date, time or duration text that does not parse. */
public class DateTimeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DateTimeException(String message)
	{
		super(message);
	}
}
