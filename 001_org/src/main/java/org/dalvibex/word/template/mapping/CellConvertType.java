/*
 * Defines table-cleanup options as bit flags that can be combined in one int; each constructor
 * registers its code in a lookup map for parseValue, and contains tests a combined int for a flag.
 */
package org.dalvibex.word.template.mapping;

/**
 * 单元格转换类型
 */
public enum CellConvertType
{
    /**
     * 默认，不处理
     */
    Default(0), //
    /**
     * 删除空行
     */
    RemoveEmptyRow(1), //
    /**
     * 删除空列
     */
    RemoveEmptyCol(2), //
    /**
     * 删除空行列（表格中区域为空）
     */
    RemoveEmptyRowCol(3), //
    /**
     * 删除空表格（包括单元格内容和表格边线）
     */
    RemoveEmptyTable(4), //
    /**
     * 删除空区域
     */
    RemoveEmptyRegion(8), //
    /**
     * 删除空行单元格
     */
    RemoveLineEmptyCell(16);

    private int intValue;
    private static java.util.HashMap<Integer, CellConvertType> valueMap;

    private CellConvertType(int value)
    {
        intValue = value;
        CellConvertType.getValueMap().put(value, this);
    }

    public int getValue()
    {
        return intValue;
    }

    /**
     * Only exact codes map, so a combination such as 5 yields Default.
     */
    public static CellConvertType parseValue(int value)
    {
        var v = getValueMap().get(value);
        return v == null ? Default : v;
    }

    // 延迟创建：枚举常量的构造早于静态初始化块执行
    private static synchronized java.util.HashMap<Integer, CellConvertType> getValueMap()
    {
        if (valueMap == null)
        {
            valueMap = new java.util.HashMap<Integer, CellConvertType>();
        }
        return valueMap;
    }

    public static boolean contains(int intValue, CellConvertType v)
    {
        // Needs every bit of the flag: contains(3, RemoveEmptyCol) gives 3 & 2 = 2, true; Default
        // always matches.
        if (v != null && (intValue & v.intValue) == v.intValue)
        {
            return true;
        }
        return false;
    }
}
