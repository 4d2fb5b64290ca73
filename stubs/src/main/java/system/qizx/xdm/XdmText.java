/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xdm;

import system.qizx.api.XdmNodeType;

/** A text node; a CDATA section is a text node written back as CDATA. */
public class XdmText extends XdmNode<XdmText>
{
	private static final long serialVersionUID = 1L;

	String text;
	boolean cdata;

	public XdmText(String text, XdmDocument ownerDocument)
	{
		super(ownerDocument);
		this.text = text == null ? "" : text;
	}

	@Override
	public int getNodeNature()
	{
		return TEXT;
	}

	@Override
	public XdmNodeType getNodeType()
	{
		return XdmNodeType.Text;
	}

	@Override
	public String getStringValue()
	{
		return text;
	}

	@Override
	public void setInnerText(String text)
	{
		this.text = text == null ? "" : text;
	}

	/** Appends to the text of this node. */
	public void addText(String value)
	{
		if (value != null)
			text = text + value;
	}

	@Override
	XdmNode<?> copy(XdmDocument owner, boolean deep)
	{
		XdmText t = new XdmText(text, owner);
		t.cdata = cdata;
		return t;
	}
}
