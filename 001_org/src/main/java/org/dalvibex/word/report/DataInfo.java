/*
 * Holds per-value state: whether the value applies, whether it has a format error, and a percent
 * bit kept in an int bit field.
 */
package org.dalvibex.word.report;

public class DataInfo
{
	//标志位
	private int flags;

	/**
	 * A new instance reads as not applicable until reset sets applicable to true; reset also
	 * clears the percent bit and the format error.
	 */
	public void reset()
	{
		flags = 0;
		this.applicable = true;
		this.formatError = false;
	}

	private boolean applicable;

	public boolean isApp()
	{
		return this.applicable;
	}

	public void setApplicable(boolean value)
	{
		applicable = value;
	}

	//是否是百分比
	public void setPercent()
	{
		// Percent is bit 0x1 of flags, and only reset clears it.
		flags |= 0x1;
	}

	public boolean isPercent()
	{
		if ((flags & 0x1) == 0x1)
		{
			return true;
		}
		return false;
	}

	private boolean formatError;

	/**
	 * 格式错误
	 */
	public boolean isFormatError()
	{
		return this.formatError;
	}

	public void setFormatError(boolean value)
	{
		this.formatError = value;
	}
}
