/*
 * Mutable record of one check of a control value against a cell value, with the fact, message
 * level, rich-format flag and mapping result.
 */
package org.dalvibex.word.report;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.MsgLevel;

import org.dalvibex.word.template.mapping.MapItemType;

public class ContentOutControlInfo
{
	public boolean IsDiff;
	public String ControlValue;
	public String CellValue;
	public Fact TargetFact;
	public MsgLevel Level;
	public boolean IsRichFormat;
	public MapItemType Mapping;

	/**
	 * Resets for reuse; Mapping is kept, and Level returns to Warning rather than null.
	 */
	public void Clear()
	{
		ControlValue = null;
		CellValue = null;
		TargetFact = null;
		IsDiff = false;
		Level = MsgLevel.Warning;
		IsRichFormat = false;
	}

	/**
	 * 科目映射结果
	 */
	public MapItemType getMapping()
	{
		return Mapping;
	}

	public void setMapping(MapItemType map)
	{
		Mapping = map;
	}
}
