/*
 * Enumerates the special checks applied to items, each with an int code read through value(): None
 * is 0 and OptNonEmpty is 1.
 */
package org.dalvibex.word.template.mapping;

/** 特殊检测 */
public enum SpecialCheck {
    /** 无 */
    None(0),
    /** 选填选项,但选择后,则必须填写","相邻的内容项目 */
    OptNonEmpty(1),
    ;

    private int _value;

    SpecialCheck(int value) {
        this._value = value;
    }

    public int value() {
        return this._value;
    }
}
