/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api;

/**
 * A qualified name: namespace URI and local part, with an optional prefix that takes no part in
 * equality.
 */
public abstract class QName implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	/** The name with empty namespace and empty local part. */
	public static final QName Empty = system.qizx.xdm.IQName.get("", "");

	public abstract String getNamespaceURI();

	public abstract String getLocalPart();

	/** The prefix this name was written with, or the empty string. */
	public String getPrefix()
	{
		return "";
	}

	public boolean isEmpty()
	{
		return getLocalPart().length() == 0 && getNamespaceURI().length() == 0;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof QName))
			return false;
		QName other = (QName) obj;
		return getLocalPart().equals(other.getLocalPart()) && getNamespaceURI().equals(other.getNamespaceURI());
	}

	@Override
	public int hashCode()
	{
		return getNamespaceURI().hashCode() * 31 + getLocalPart().hashCode();
	}

	/** Clark notation: {uri}local, or the local part alone when there is no namespace. */
	@Override
	public String toString()
	{
		String ns = getNamespaceURI();
		return ns.length() == 0 ? getLocalPart() : "{" + ns + "}" + getLocalPart();
	}
}
