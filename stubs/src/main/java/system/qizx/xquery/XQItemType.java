/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery;

/** An item type; one and opt are the sequence types "exactly one" and "zero or one" of it. */
public class XQItemType extends XQType
{
	private static final long serialVersionUID = 1L;

	public final XQType one;
	public final XQType opt;

	XQItemType(String name)
	{
		super(name, "");
		this.one = this;
		this.opt = new XQType(name, "?");
	}
}
