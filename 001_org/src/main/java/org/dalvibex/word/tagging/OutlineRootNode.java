/*
 * Acts as the root of an outline tree, keeping its own reference to the owning tree. When written,
 * it emits no element of its own, only its children's content.
 */
package org.dalvibex.word.tagging;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 表示大纲树的根节点，它是大纲树节点的容器节点。
 
*/
public class OutlineRootNode extends OutlineNode
{
	/** 
	 获取大纲树。

	*/
	@Override
	public OutlineTree getOwnerTree()
	{
		return ownerTree;
	}
	private OutlineTree ownerTree;
	/** 
	 设置大纲树
	 @param value 大纲树
	*/
	@Override
	public void setOwnerTree(OutlineTree value)
	{
		ownerTree = value;
	}

	@Override
	public void writeContent(XMLStreamWriter writer) throws XMLStreamException
	{
		if (hasChildren())
		{
			// Children are written in list order, and each one writes its own content.
			for (OutlineNode node : getNodes())
			{
				node.writeContent(writer);
			}
		}
		else
		{
			return;
		}
	}
}
