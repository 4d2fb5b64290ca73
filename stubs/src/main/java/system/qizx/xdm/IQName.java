/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xdm;

import java.util.concurrent.ConcurrentHashMap;

import system.qizx.api.QName;

/**
 * Interned qualified name: one instance per (namespace, local part), so names compare with ==.
 * The namespace and local strings are interned too.
 */
public final class IQName extends QName
{
	private static final long serialVersionUID = 1L;
	/** The intern table, in a class of its own so that QName.Empty can be made while QName initialises. */
	private static final class Table
	{
		static final ConcurrentHashMap<String, ConcurrentHashMap<String, IQName>> names = new ConcurrentHashMap<>();
	}

	private final String namespaceURI;
	private final String localPart;

	private IQName(String namespaceURI, String localPart)
	{
		this.namespaceURI = namespaceURI;
		this.localPart = localPart;
	}

	public static IQName get(String namespaceURI, String localPart)
	{
		String ns = namespaceURI == null ? "" : namespaceURI;
		String local = localPart == null ? "" : localPart;
		return Table.names.computeIfAbsent(ns, k -> new ConcurrentHashMap<>())
				.computeIfAbsent(local, k -> new IQName(ns.intern(), k.intern()));
	}

	/** The interned name of any QName. */
	public static IQName get(QName name)
	{
		return name instanceof IQName ? (IQName) name : get(name.getNamespaceURI(), name.getLocalPart());
	}

	/** A name in no namespace. */
	public static IQName get(String localPart)
	{
		return get("", localPart);
	}

	/** Same as get(namespaceURI, localPart), with the arguments the other way round. */
	public static IQName getQName(String localPart, String namespaceURI)
	{
		return get(namespaceURI, localPart);
	}

	/** Same as get(namespaceURI, localPart), with the arguments the other way round. */
	public static IQName create(String localPart, String namespaceURI)
	{
		return get(namespaceURI, localPart);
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

	private Object readResolve()
	{
		return get(namespaceURI, localPart);
	}
}
