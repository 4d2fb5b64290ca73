/*
 * Holds the child nodes of one outline node. Every node added through Add or addChild gets this
 * collection's owner as its parent, and that owner is null when the no-argument constructor is
 * used.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;

/** 
 大纲节点集合
*/
public class OutlineNodeCollection extends ArrayList<OutlineNode>
{
	private static final long serialVersionUID = 1L;

	private OutlineNode _parent;
	/** 
	 构造函数
	*/
	public OutlineNodeCollection()
	{
	}
	/** 
	 构造函数

	*/
	public OutlineNodeCollection(OutlineNode parent)
	{
		_parent = parent;
	}

	/** 
	 添加一个节点
	
	*/
	public final OutlineNode Add(String title)
	{
		OutlineNode node = new OutlineNode();
		node.setText(title);
		node.setParentNode(_parent);
		super.add(node);
		return node;
	}
	/** 
	 添加大纲子节点，可能只是移动位置。
	 
	 @param child 子节点
	*/
	public final OutlineNode addChild(OutlineNode child)
	{
		//如果此节点已经拥有父亲，首先从原父亲中删除。
		if (child.getParentNode() != null)
		{
			// The node is detached from its previous parent first, so that it sits in only one
			// parent's list.
			child.getParentNode().removeChild(child);
		}
		//设置新的父亲，唯一的父亲。这是防错机制。
		child.setParentNode(_parent);
		//添加到集合
		super.add(child);
		//返回此节点。
		return child;
	}
}
