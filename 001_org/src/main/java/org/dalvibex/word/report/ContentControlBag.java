/*
 * Holds what is bound to one Word content control: the control, its XBRL fact, its text value and
 * its mapping information, all set and read through plain accessors.
 */
package org.dalvibex.word.report;

import net.gbicc.xbrl.core.Fact;

import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.template.mapping.MapInfo;

import system.qizx.xdm.XdmElement;

/**
 * 内容控件绑定信息
 */
public class ContentControlBag
{
	private IWordControl control;

	public final IWordControl getContentControl()
	{
		return control;
	}

	public final void setContentControl(IWordControl value)
	{
		this.control = value;
	}

	/**
	 * Null when no control is set; otherwise the control's DOM element.
	 */
	public XdmElement getDomControl()
	{
		return this.control != null ? this.control.getDom() : null;
	}

	private Fact fact;

	public final Fact getFact()
	{
		return fact;
	}

	public final void setFact(Fact value)
	{
		fact = value;
	}

	private String value;

	public final String getValue()
	{
		// An unset or null value reads as an empty string, so callers need no null check.
		if (this.value == null)
		{
			return "";
		}
		return this.value;
	}

	public final void setValue(String value)
	{
		this.value = value;
	}

	private MapInfo mapping;

	/**
	 * 映射信息
	 */
	public final MapInfo getMapping()
	{
		return mapping;
	}

	public final void setMapping(MapInfo value)
	{
		mapping = value;
	}
}
