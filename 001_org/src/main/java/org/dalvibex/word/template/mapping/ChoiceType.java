/*
 * A three-state switch whose Inherited state defers to the parent; valueOf turns a stored integer
 * code back into a constant.
 */
package org.dalvibex.word.template.mapping;

/**
 * 类型
 */
public enum ChoiceType {
    /**
     * 从属于父级
     */
    Inherited(0),
    /**
     * 真
     */
    True(1),
    /**
     * 假
     */
    False(2);
    private int _value;

    public int value() {
        return _value;
    }

    ChoiceType(int value) {
        _value = value;
    }

    public static ChoiceType valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return Inherited;
            case 1:
                return True;
            case 2:
                return False;
            // Unknown codes, such as 3, are treated as Inherited.
            default:
                return Inherited;
        }
    }
}
