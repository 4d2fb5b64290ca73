/*
 * Lists the axis kinds, each with a fixed numeric code.
 */
package org.dalvibex.word.template.mapping;

/**
 * 功能：	坐标轴的类型
 */
public enum AxisType {
    Inherited(0), XYAxis(1), Column(2), Placeholder(3);

    private int _value;

    AxisType(int v) {
        _value = v;
    }

    public int value() {
        return _value;
    }

    /**
     * Accepts either the constant name or its code, so "2" and "Column" both give Column. Null and
     * any other text, including lower-case names, fall back to Inherited.
     */
    public static AxisType tryParse(String value)
    {
        if ("Column".equals(value) || "2".equals(value))
        {
            return AxisType.Column;
        }
        else if ("Placeholder".equals(value) || "3".equals(value))
        {
            return AxisType.Placeholder;
        }
        else if ("XYAxis".equals(value) || "1".equals(value))
        {
            return AxisType.XYAxis;
        }
        else if ("Inherited".equals(value) || "0".equals(value))
        {
            return AxisType.Inherited;
        }
        return AxisType.Inherited;
    }
}
