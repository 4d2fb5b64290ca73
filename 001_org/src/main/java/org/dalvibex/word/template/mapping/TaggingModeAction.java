/*
 * Actions taken on content controls during tag placement, with int codes; parse accepts either the
 * numeric code or the constant name.
 */
package org.dalvibex.word.template.mapping;

/** 内容控件标签定位时的状态 */
public enum TaggingModeAction {
    Inherited(0),
    /** 保留原来的处理方式 */
    HoldControl(1),
    /** 移除原来的内容控件 */
    NoControl(2),
    ;

    public int value() {
        return this._value;
    }

    private final int _value;

    TaggingModeAction(int value) {
        this._value = value;
    }

    /**
     * Matching is exact and case-sensitive; anything else, including null and "0", gives
     * Inherited.
     */
    public static TaggingModeAction parse(String value) {
        if ("1".equals(value) || "HoldControl".equals(value)) {
            return TaggingModeAction.HoldControl;
        } else if ("2".equals(value) || "NoControl".equals(value)) {
            return TaggingModeAction.NoControl;
        } else {
            return TaggingModeAction.Inherited;
        }
    }
}
