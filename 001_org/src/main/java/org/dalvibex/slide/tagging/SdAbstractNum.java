/*
 * Element type for an abstract numbering definition, giving cached access to its id attribute and
 * lookup of its lvl children by level.
 */
package org.dalvibex.slide.tagging;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

final class SdAbstractNum extends XdmElement
{
	private static final long serialVersionUID = 1L;
	private String abstractNumId;

	public SdAbstractNum(String prefix, String localName, String uri, XdmDocument document)
	{
		super(prefix, localName, uri, document);
	}

	String getAbstractNumId()
	{
		// The attribute is cached once found; when it is absent the cache stays null, so each call
		// reads it again and returns an empty string.
		if (abstractNumId == null)
			abstractNumId = getAttributeValue(SdNumbering.abstractNumId);

		return (abstractNumId != null) ? abstractNumId : "";
	}

	/**
	 * The first direct lvl child whose ilvl attribute equals the argument and that is an SdLvl is
	 * returned, otherwise null.
	 */
	SdLvl getLevel(String ilvl)
	{
		for (XdmNode childNode = getFirstChild(); childNode != null; childNode = childNode.getNextSibling())
		{
			if (childNode.isElement())
			{
				if (childNode.getLocalName() != "lvl")
					continue;

				if (!ilvl.equals(childNode.getAttributeValue(SdNumbering.ilvl)))
					continue;

				if (childNode instanceof SdLvl)
					return ((SdLvl) childNode);
			}
		}
		return null;
	}
}
