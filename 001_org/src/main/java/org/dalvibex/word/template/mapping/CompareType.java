/*
 * A three-state compare marker where Default defers to the parent cell; value() gives each state's
 * integer code.
 */
package org.dalvibex.word.template.mapping;

/**
 * 【对比】标记
 */
public enum CompareType {
    /**
     * 从属于父级单元格
     */
    Default(0),
    /**
     * 对比
     */
    Compare(1),
    /**
     * 不对比
     */
    NotCompare(2);

    private int _value;

    public int value() {
        return _value;
    }

    CompareType(int value) {
        _value = value;
    }
}
