/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xdm;

import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;

/**
 * An attribute, or a namespace declaration (nature NAMESPACE: the prefix is the declared prefix,
 * the value the namespace URI). Its parent is the element that holds it.
 */
public class XdmAttribute extends XdmNode<XdmAttribute> implements Cloneable
{
	private static final long serialVersionUID = 1L;

	String prefix;
	String localName;
	String namespaceURI;
	IQName name;
	String value = "";
	boolean namespace;

	public XdmAttribute(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument)
	{
		super(ownerDocument);
		this.prefix = prefix == null ? "" : prefix.intern();
		this.localName = localName.intern();
		this.namespaceURI = namespaceURI == null ? "" : namespaceURI.intern();
		this.name = IQName.get(this.namespaceURI, this.localName);
	}

	@Override
	public int getNodeNature()
	{
		return namespace ? NAMESPACE : ATTRIBUTE;
	}

	@Override
	public XdmNodeType getNodeType()
	{
		return namespace ? XdmNodeType.Namespace : XdmNodeType.Attribute;
	}

	@Override
	public QName getNodeName()
	{
		return name;
	}

	@Override
	public String getLocalName()
	{
		return localName;
	}

	@Override
	public String getNamespaceURI()
	{
		return namespaceURI;
	}

	@Override
	public String getPrefix()
	{
		return prefix;
	}

	@Override
	public String getStringValue()
	{
		return value;
	}

	@Override
	public String getInnerText()
	{
		return value;
	}

	@Override
	public void setInnerText(String text)
	{
		this.value = text == null ? "" : text;
	}

	/** Appends to the value. */
	public void addText(String text)
	{
		if (text != null)
			value = value + text;
	}

	/** A detached copy with the same name and value. */
	@Override
	public XdmAttribute clone()
	{
		try
		{
			XdmAttribute a = (XdmAttribute) super.clone();
			a.parent = null;
			a.previous = null;
			a.next = null;
			a.order = 0;
			return a;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	XdmNode<?> copy(XdmDocument owner, boolean deep)
	{
		XdmAttribute a = clone();
		a.ownerDocument = owner;
		return a;
	}

	@Override
	public String getOuterXml()
	{
		String qn = namespace ? (prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix)
				: (prefix.length() == 0 ? localName : prefix + ":" + localName);
		return qn + "=\"" + XdmSerializer.escapeAttribute(value) + "\"";
	}
}
