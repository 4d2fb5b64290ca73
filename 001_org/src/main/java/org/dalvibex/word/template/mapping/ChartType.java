/*
 * Gives each chart kind a fixed integer code and converts codes back through a switch in the int
 * overload of valueOf, which sits beside the enum's built-in valueOf(String).
 */
package org.dalvibex.word.template.mapping;

/**
 * 图表类型枚举
 */
public enum ChartType {
    None(0),
    /**
     * 柱形图
     */
    Pillar(1),
    /**
     * 折线图
     */
    Line(2),
    /**
     * 饼图
     */
    Pie(3),
    /**
     * 面积图
     */
    Area(4),
    /**
     * 簇形图
     */
    Group(5),
    /**
     * 堆积图
     */
    Heap(6),
    /**
     * 百分比堆积
     */
    PectntHeap(7),
    /**
     * Excel图表
     */
    ExcelChart(8);

    /**
     * The code returned by getValue; it matches the switch cases in valueOf, so adding a constant
     * needs a new case there too.
     */
    private int _value;

    /**
     * 返回枚举实例类型的值
     *
     * @return 整数，表示枚举实例对应的图表类型值。
     */
    public int getValue()
    {
        return _value;
    }

    ChartType(int value)
    {
        _value = value;
    }

    /**
     * 类型转换，未知的值返回 None
     */
    public static ChartType valueOf(int value)
    {
        switch (value)
        {
            case 0:
            {
                return None;
            }
            case 1:
            {
                return Pillar;
            }
            case 2:
            {
                return Line;
            }
            case 3:
            {
                return Pie;
            }
            case 4:
            {
                return Area;
            }
            case 5:
            {
                return Group;
            }
            case 6:
            {
                return Heap;
            }
            case 7:
            {
                return PectntHeap;
            }
            case 8:
            {
                return ExcelChart;
            }
        }
        // Codes outside 0 to 8, such as -1 or 9, fall through the switch and map to None.
        return None;

    }
}
