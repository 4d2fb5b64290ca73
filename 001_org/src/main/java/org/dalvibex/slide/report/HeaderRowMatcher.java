package org.dalvibex.slide.report;

import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.slide.tagging.SdContentControl;
import org.dalvibex.slide.tagging.SdLogicCell;
import org.dalvibex.slide.tagging.SdLogicRow;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapTuple;

import system.lang.CLRString;

class HeaderRowMatcher
{
	HeaderRowMatcher(MapTuple tuple)
	{
		mapping = tuple.getOwnerDocument();
		collectStopWords(tuple);
	}

	private void collectStopWords(IMapInfo tuple)
	{
		if (tuple instanceof MapItemType)
		{
			MapItemType item = (MapItemType) tuple;
			if (item != null && !StringUtils.isEmpty(item.getStopWordsAsString()))
			{
				for (String sw : item.getStopWords())
					stopWords.add(sw);
			}
		}

		if (tuple instanceof MapTuple)
		{
			MapTuple mt = (MapTuple) tuple;
			if (mt != null && !StringUtils.isEmpty(mt.getStopWordsAsString()))
			{
				for (String sw : mt.getStopWords())
					stopWords.add(sw);
			}
		}

		for (IMapInfo child : tuple.getChildren())
		{
			mapNames.add(child.getName());
			if (child.getChildren() != null && child.getChildren().size() > 0)
				collectStopWords(child);
		}
	}

	boolean isHeaderRow(SdLogicRow row)
	{
		for (SdLogicCell cell : row.getCells())
		{
			SdContentControl sdt = cell.getContentControl();
			if (sdt == null)
				continue;

			String tag = sdt.getTag();
			if (StringUtils.isEmpty(tag))
				continue;

			IMapInfo map = this.mapping.getMapping(tag);
			if (map instanceof MapItemType)
			{
				MapItemType item = (MapItemType) map;
				if (item == null || item.getExtendConcept() == null
						|| StringUtils.isEmpty(item.getExtendConcept().getStandardLabel()))
				{
					return mapNames.contains(tag);
				}
			}
		}

		if (stopWords.size() > 0)
		{
			for (SdLogicCell cell : row.getCells())
			{
				String text = cell.getPrimaryCell().getInnerText().trim();
				if (CLRString.indexOfAny(text, whitespaceChars) != -1)
				{
					for (char spaceChar : whitespaceChars)
					{
						text = StringUtils.remove(text, spaceChar);
					}
				}

				if (text.length() > 0 && stopWords.contains(text))
					return false;
			}
		}
		return true;
	}

	public static final char[] whitespaceChars = new char[]
	{ '\u0009', '\n', '\u000c', '\r', '\u0020', '\u3000' };

	private DocumentMapping mapping;

	private HashSet<String> mapNames = new HashSet<String>();
	private HashSet<String> stopWords = new HashSet<String>();
}
