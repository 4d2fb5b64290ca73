/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xdm;

import system.qizx.api.XdmNodeType;

/** A comment node. */
public class XdmComment extends XdmNode<XdmComment>
{
	private static final long serialVersionUID = 1L;

	String text;

	public XdmComment(String text, XdmDocument ownerDocument)
	{
		super(ownerDocument);
		this.text = text == null ? "" : text;
	}

	@Override
	public int getNodeNature()
	{
		return COMMENT;
	}

	@Override
	public XdmNodeType getNodeType()
	{
		return XdmNodeType.Comment;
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

	@Override
	XdmNode<?> copy(XdmDocument owner, boolean deep)
	{
		return new XdmComment(text, owner);
	}
}
