/*
 * Pairs a referenced Word control with a start date held as text, both set and read through plain
 * accessors.
 */
package org.dalvibex.word.report;

import org.dalvibex.word.tagging.IWordControl;

public class DateRefControl
{
	private IWordControl refControl;

	public IWordControl getRefControl()
	{
		return refControl;
	}

	public void setRefControl(IWordControl refControl)
	{
		this.refControl = refControl;
	}

	private String startDate;

	public String getStartDate()
	{
		return startDate;
	}

	public void setStartDate(String startDate)
	{
		this.startDate = startDate;
	}
}
