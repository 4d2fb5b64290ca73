/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.extensions;

import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/** Small helpers on names and elements. */
public final class XmlHelper
{
	private XmlHelper()
	{
	}

	/** Splits "p:local" into prefix and local name; without a colon the prefix is "". */
	public static void split(String name, PrefixLocalName result)
	{
		if (name == null)
		{
			result.prefix = "";
			result.localName = "";
			return;
		}
		int i = name.indexOf(':');
		result.prefix = i < 0 ? "" : name.substring(0, i);
		result.localName = i < 0 ? name : name.substring(i + 1);
	}

	/** The first child element with this local name, or null. */
	public static XdmElement element(XdmElement parent, String localName)
	{
		if (parent == null)
			return null;
		for (XdmNode n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof XdmElement && n.getLocalName().equals(localName))
				return (XdmElement) n;
		}
		return null;
	}

	/**
	 * Drops the namespace declarations of the element and its descendants that repeat a binding
	 * already in scope above them.
	 */
	public static void removeRedundantNamespaceDecl(XdmElement element)
	{
		if (element == null)
			return;
		XdmElement parent = element.getParent();
		for (XdmAttribute ns : element.getNamespaceDeclarations())
		{
			if (parent != null && ns.getStringValue().equals(parent.getNamespaceUri(ns.getPrefix())))
				element.removeNamespace(ns.getPrefix());
		}
		for (XdmElement child : element.elements())
			removeRedundantNamespaceDecl(child);
	}
}
