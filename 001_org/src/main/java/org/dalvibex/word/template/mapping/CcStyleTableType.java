/*
 * Maps each table-scope choice to a fixed integer code and back; every constructor registers its
 * constant in a shared lookup map, which forValue reads to turn a stored code into a constant.
 */
package org.dalvibex.word.template.mapping;

public enum CcStyleTableType
{
    /**
     * 全部
     */
    All(0), //
    /**
     * 表格内
     */
    WithInTable(1), //
    /**
     * 表格外
     */
    WithOutTable(2);

    private int intValue;
    private static java.util.HashMap<Integer, CcStyleTableType> valueMap;

    private CcStyleTableType(int value)
    {
        intValue = value;
        CcStyleTableType.getValueMap().put(value, this);
    }

    public int getValue()
    {
        return intValue;
    }

    /**
     * Returns null for a code with no constant, such as 3, instead of a default.
     */
    public static CcStyleTableType forValue(int value)
    {
        return getValueMap().get(value);
    }

    // 延迟创建：枚举常量的构造早于静态初始化块执行
    private static synchronized java.util.HashMap<Integer, CcStyleTableType> getValueMap()
    {
        if (valueMap == null)
        {
            valueMap = new java.util.HashMap<Integer, CcStyleTableType>();
        }
        return valueMap;
    }
}
