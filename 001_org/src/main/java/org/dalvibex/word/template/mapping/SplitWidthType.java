/*
 * Lists how a splitter's width is allotted, each with an int code, and maps codes back to
 * constants through forValue.
 */
package org.dalvibex.word.template.mapping;

import java.util.HashMap;

/**
 * 分隔符的宽度类型
 *
 */
public enum SplitWidthType {
    /**
     * 分隔符的宽度独立，各个相邻的列宽度独立，不会将 split 两边平分
     */
    None(0),

    /**
     * 分隔符宽度根据当前列与相邻列平分减小差值
     */
    Column(1),

    /**
     * 分隔符宽度整个表格的宽度平分
     */
    Table(2),
    ;


    /**
     * Each constant registers itself in the map as it is created; the map is built lazily because
     * an enum's static fields are initialised only after its constants.
     */
    SplitWidthType(int value) {
        this.intValue = value;
        getValueMap().put(value, this);
    }

    private int intValue;

    public int getValue() {
        return this.intValue;
    }

    private static HashMap<Integer, SplitWidthType> valueMap;

    private synchronized static HashMap<Integer, SplitWidthType> getValueMap() {
        if (valueMap == null) {
            valueMap = new HashMap<Integer, SplitWidthType>();
        }

        return valueMap;
    }

    /**
     * Returns null for a code that has no constant, e.g. 3.
     */
    public static SplitWidthType forValue(int value) {
        return getValueMap().get(value);
    }
}
