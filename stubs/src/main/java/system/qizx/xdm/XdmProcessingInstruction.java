/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xdm;

import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;

/** A processing instruction: target and data. */
public class XdmProcessingInstruction extends XdmNode<XdmProcessingInstruction>
{
	private static final long serialVersionUID = 1L;

	final String target;
	String data;

	public XdmProcessingInstruction(String target, String data, XdmDocument ownerDocument)
	{
		super(ownerDocument);
		this.target = target;
		this.data = data == null ? "" : data;
	}

	@Override
	public int getNodeNature()
	{
		return PROCESSING_INSTRUCTION;
	}

	@Override
	public XdmNodeType getNodeType()
	{
		return XdmNodeType.ProcessingInstruction;
	}

	@Override
	public QName getNodeName()
	{
		return IQName.get("", target);
	}

	@Override
	public String getLocalName()
	{
		return target;
	}

	@Override
	public String getStringValue()
	{
		return data;
	}

	@Override
	public void setInnerText(String text)
	{
		this.data = text == null ? "" : text;
	}

	@Override
	XdmNode<?> copy(XdmDocument owner, boolean deep)
	{
		return new XdmProcessingInstruction(target, data, owner);
	}
}
