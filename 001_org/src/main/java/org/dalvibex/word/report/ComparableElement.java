/*
 * Wraps an XDM element with an arbitrary tag and orders such wrappers by their place in the
 * document tree. compareTo walks both elements' ancestor chains from the root down and compares
 * each level's index among element siblings. getLevelPosition computes that index once and caches
 * it both in a field and in a "__pos" attribute written onto every sibling. Ancestor lists and
 * positions are cached on first use and are not refreshed if the tree changes afterwards.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;

import system.lang.Int32;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class ComparableElement implements Comparable<ComparableElement>
{
	private XdmElement element;

	public XdmElement getActiveElement()
	{
		return this.element;
	}

	/**
	 * Returns the element itself when it is a control; otherwise a WdCell's target control;
	 * otherwise null.
	 */
	public IWordControl getActiveControl()
	{
		if (this.element instanceof IWordControl)
		{
			return (IWordControl) this.element;
		}

		IWordControl cc = null;
		if (this.element instanceof WdCell)
		{
			cc = ((WdCell) this.element).getTargetControl();
		}
		return cc;
	}

	public void setActiveElement(XdmElement value)
	{
		this.element = value;
	}

	private Object tag;

	public Object getTag()
	{
		return tag;
	}

	public void setTag(Object value)
	{
		tag = value;
	}

	private XdmDocument ownerDocument;

	public ComparableElement(XdmElement element, Object tag)
	{
		this.element = element;
		this.tag = tag;
		// The element must be non-null; its owner document is captured once here.
		this.ownerDocument = element.getOwnerDocument();
	}

	private int levelPosition = -1;
	private List<ComparableElement> ancestors;

	/**
	 * 层位置
	 */
	public int getLevelPosition()
	{
		// -1 means not yet computed; a stored "__pos" attribute, read through Int32.parse, is used
		// before rescanning siblings.
		if (levelPosition == -1)
		{
			String stemp = this.element.getAttributeValue("__pos");
			if (!StringUtils.isEmpty(stemp))
			{
				levelPosition = Int32.parse(stemp, 0);
			}

			if (levelPosition == -1)
			{
				XdmElement current = this.element;
				XdmElement parent = this.element.getParent();

				if (parent != null)
				{
					int pos = -1;
					// Numbers only element children of the parent from 0, skipping text nodes, and
					// stores each index as "__pos" so sibling wrappers reuse it; e.g. children
					// text, a, text, b give a=0 and b=1.
					for (XdmNode nodeTemp = parent.firstChild(); nodeTemp != null; nodeTemp = nodeTemp.getNextSibling())
					{
						if (nodeTemp.isElement())
						{
							pos++;
							((XdmElement) nodeTemp).setAttribute("__pos", Integer.toString(pos));

							if (nodeTemp == current)
							{
								levelPosition = pos;
							}
						}
					}
				}
				else
				{
					// An element with no parent is at position 0.
					levelPosition = 0;
				}
			}
		}
		return levelPosition;
	}

	/**
	 * 祖先
	 */
	List<ComparableElement> getAncestors()
	{
		// Collected from the nearest parent upward, then reversed so index i holds the ancestor at
		// depth i, with the root at 0; each ancestor is wrapped with a null tag.
		if (ancestors == null)
		{
			ancestors = new ArrayList<ComparableElement>();
			XdmElement current = this.element;
			while (current != null)
			{
				current = current.getParent();
				if (current != null)
				{
					ancestors.add(new ComparableElement(current, null));
				}
			}
			Collections.reverse(ancestors);
		}
		return ancestors;
	}

	@Override
	public int compareTo(ComparableElement other)
	{
		List<ComparableElement> list1 = this.getAncestors();
		List<ComparableElement> list2 = other.getAncestors();

		int len = Math.min(list1.size(), list2.size());
		// The first shared depth whose two ancestors have different sibling indexes decides the
		// order.
		for (int i = 0; i < len; i++)
		{
			int pos = list1.get(i).getLevelPosition() - list2.get(i).getLevelPosition();
			if (pos != 0)
			{
				return pos;
			}
		}
		// This element sits at the depth where the other chain continues; an equal index places it
		// on the other's ancestor path, so it sorts first with -1.
		if (list1.size() < list2.size())
		{
			int pos = this.getLevelPosition() - list2.get(len).getLevelPosition();
			return pos != 0 ? pos : -1;
		}
		// Mirror case: here the other element is the shallower one and wins a tie with 1.
		if (list1.size() > list2.size())
		{
			int pos = list1.get(len).getLevelPosition() - other.getLevelPosition();
			return pos != 0 ? pos : 1;
		}
		// Same depth and same path: the elements' own indexes decide, e.g. positions 3 and 1 give
		// 2, so this sorts after.
		return this.getLevelPosition() - other.getLevelPosition();
	}
}
