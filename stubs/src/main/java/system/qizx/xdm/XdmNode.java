/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xdm;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Node;
import system.qizx.api.QName;

/**
 * A node of the mutable tree: owner document, parent and siblings. Elements and documents hold
 * children; the leaf kinds answer the child methods with nothing.
 *
 * @param <T> the node's own kind
 */
public abstract class XdmNode<T> extends BasicNode
{
	private static final long serialVersionUID = 1L;

	XdmDocument ownerDocument;
	XdmElement parent;
	XdmNode<?> previous;
	XdmNode<?> next;
	/** Position in document order set by XdmDocument.updateOrders; 0 until then. */
	int order;

	protected XdmNode(XdmDocument ownerDocument)
	{
		this.ownerDocument = ownerDocument;
	}

	public XdmDocument getOwnerDocument()
	{
		return ownerDocument;
	}

	public XdmElement getParent()
	{
		return parent;
	}

	public XdmElement parent()
	{
		return parent;
	}

	@Override
	public XdmNode getNextSibling()
	{
		return next;
	}

	@Override
	public XdmNode nextSibling()
	{
		return next;
	}

	public XdmNode getPreviousSibling()
	{
		return previous;
	}

	@Override
	public XdmNode getFirstChild()
	{
		return null;
	}

	@Override
	public XdmNode firstChild()
	{
		return getFirstChild();
	}

	@Override
	public XdmNode getNextNode()
	{
		XdmNode first = getFirstChild();
		if (first != null)
			return first;
		for (XdmNode<?> n = this; n != null; n = n.parent)
		{
			if (n.next != null)
				return n.next;
		}
		return null;
	}

	/** True when the node hangs (through its parents) under a document. */
	public boolean isRooted()
	{
		XdmNode<?> n = this;
		while (n.parent != null)
			n = n.parent;
		return n instanceof XdmDocument;
	}

	/** True when node is this node or one of its descendants. */
	public boolean contains(XdmNode node)
	{
		for (XdmNode<?> n = node; n != null; n = n.parent)
		{
			if (n == this)
				return true;
		}
		return false;
	}

	public int getDocumentOrder()
	{
		return order;
	}

	public int docPosition()
	{
		return order;
	}

	/** Compares document positions set by XdmDocument.updateOrders. */
	public int documentOrderCompareTo(XdmNode other)
	{
		return Integer.compare(order, other.order);
	}

	@Override
	public QName getNodeName()
	{
		return null;
	}

	@Override
	public String getLocalName()
	{
		return null;
	}

	public String getNamespaceURI()
	{
		return null;
	}

	public String getPrefix()
	{
		return null;
	}

	@Override
	public String getBaseURI()
	{
		return ownerDocument == null ? null : ownerDocument.getBaseURI();
	}

	@Override
	public String getNamespaceUri(String prefix)
	{
		return parent == null ? null : parent.getNamespaceUri(prefix);
	}

	@Override
	public String getNamespacePrefix(String namespaceURI)
	{
		return parent == null ? null : parent.getNamespacePrefix(namespaceURI);
	}

	/** The text of the node (the concatenated text of all descendants for containers). */
	public String getInnerText()
	{
		try
		{
			return getStringValue();
		}
		catch (DataModelException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void setInnerText(String text)
	{
		throw new UnsupportedOperationException("setInnerText on " + getNodeType());
	}

	/** The string value as an integer. */
	public long getInteger() throws EvaluationException, DataModelException
	{
		String s = getStringValue();
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (NumberFormatException e)
		{
			throw new EvaluationException("not an integer: " + s, e);
		}
	}

	@Override
	public String getAttributeValue(QName name)
	{
		return null;
	}

	/** The attributes of an element; empty for other nodes. */
	public Node[] getAttributes() throws DataModelException
	{
		return new Node[0];
	}

	public <N extends Node> List<N> elements(QName name)
	{
		return Collections.emptyList();
	}

	public XdmNode appendChild(XdmNode child)
	{
		throw new UnsupportedOperationException("appendChild on " + getNodeType());
	}

	public XdmNode prependChild(XdmNode child)
	{
		throw new UnsupportedOperationException("prependChild on " + getNodeType());
	}

	public void removeChild(XdmNode child)
	{
		throw new UnsupportedOperationException("removeChild on " + getNodeType());
	}

	public String getInnerXml() throws IOException
	{
		try
		{
			return XdmSerializer.escapeText(getStringValue());
		}
		catch (DataModelException e)
		{
			throw new IOException(e);
		}
	}

	public String getOuterXml()
	{
		return XdmSerializer.toXml(this, true);
	}

	@Override
	public String toString()
	{
		return getOuterXml();
	}

	/** A copy of this node, not attached anywhere; the owner stays the same. */
	abstract XdmNode<?> copy(XdmDocument owner, boolean deep);
}
