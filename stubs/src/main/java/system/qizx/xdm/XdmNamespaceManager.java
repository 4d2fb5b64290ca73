/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xdm;

import system.qizx.api.Node;
import system.qizx.util.NamespaceContext;
import system.xml.XmlNameTable;

/**
 * Namespace mappings for XPath: the mappings added, then the namespaces in scope at the focus
 * node (when there is one).
 */
public class XdmNamespaceManager extends NamespaceContext implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private final Node focus;

	public XdmNamespaceManager(XmlNameTable nameTable)
	{
		this.focus = null;
	}

	public XdmNamespaceManager(Node focus)
	{
		this.focus = focus;
	}

	/** The node whose in-scope namespaces complete the mappings, or null. */
	public Node getFocusNode()
	{
		return focus;
	}

	@Override
	public String getNamespaceURI(String prefix)
	{
		String uri = super.getNamespaceURI(prefix);
		if (uri == null && focus instanceof XdmNode)
		{
			XdmNode<?> n = (XdmNode<?>) focus;
			uri = n.getNamespaceUri(prefix);
		}
		return uri;
	}

	@Override
	public String getPrefix(String namespaceURI)
	{
		String p = super.getPrefix(namespaceURI);
		if (p == null && focus instanceof XdmNode)
			p = ((XdmNode<?>) focus).getNamespacePrefix(namespaceURI);
		return p;
	}
}
