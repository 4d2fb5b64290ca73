/*
 * Two modes, Default and RemoveRowControl, with int codes 0 and 1 exposed through value(); there
 * is no lookup from code back to constant.
 */
package org.dalvibex.word.tagging;

public enum KeepColumnControlType {
    /**
     * 默认
     */
    Default(0),

    RemoveRowControl(1);

    KeepColumnControlType(int value) {
        _value = value;
    }

    private int _value;

    public int value() {
        return _value;
    }
}
