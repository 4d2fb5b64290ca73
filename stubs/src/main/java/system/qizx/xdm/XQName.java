/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xdm;

import system.qizx.api.QName;

/** A qualified name that keeps the prefix it was written with. */
public class XQName extends QName
{
	private static final long serialVersionUID = 1L;

	private final String namespaceURI;
	private final String localPart;
	private final String prefix;

	public XQName(String namespaceURI, String localPart, String prefix)
	{
		this.namespaceURI = namespaceURI == null ? "" : namespaceURI.intern();
		this.localPart = localPart == null ? "" : localPart.intern();
		this.prefix = prefix == null ? "" : prefix.intern();
	}

	public static QName get(String namespaceURI, String localPart, String prefix)
	{
		return new XQName(namespaceURI, localPart, prefix);
	}

	@Override
	public String getNamespaceURI()
	{
		return namespaceURI;
	}

	@Override
	public String getLocalPart()
	{
		return localPart;
	}

	@Override
	public String getPrefix()
	{
		return prefix;
	}
}
