/*
 * Says how a radius is measured: as an absolute value, as a ratio of the current row or column, or
 * scaled to a reference cell's size.
 */
package org.dalvibex.word.template.mapping;

public enum RadiusType {
	/**
	 * 绝对值
	 */
	Absolute(0),
	/**
	 * 当前单位（行或列）的比例值
	 */
	Proportional(1),

	/**
	 * 以参考单元格的大小为参考值的比例值
	 */
	ScaleRef(2);

    private int _value;

    RadiusType(int value)
    {
        _value = value;
    }
    /**
     * Maps 0, 1 and 2 to their constants; any other number, such as 5, gives Absolute.
     */
    public static RadiusType parse(int value)
    {
        if (value == 0) return Absolute;
        if (value == 1) return Proportional;
        if (value == 2) return ScaleRef;
        return Absolute;
    }
    public int value()
    {
        return _value;
    }
}
