/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery;

/** A sequence type: an item type with an occurrence ("" exactly one, "?" optional, "*" any). */
public class XQType implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	public static final XQItemType ANY = new XQItemType("item()");
	public static final XQItemType ANY_ATOMIC_TYPE = new XQItemType("xs:anyAtomicType");
	public static final XQItemType ELEMENT = new XQItemType("element()");
	public static final XQItemType DATE = new XQItemType("xs:date");
	public static final XQItemType DATE_TIME = new XQItemType("xs:dateTime");
	public static final XQItemType TIME = new XQItemType("xs:time");

	final String itemType;
	final String occurrence;

	XQType(String itemType, String occurrence)
	{
		this.itemType = itemType;
		this.occurrence = occurrence;
	}

	/** The type as written in XQuery, e.g. element()? */
	@Override
	public String toString()
	{
		return itemType + occurrence;
	}
}
