/*
 * Section custom states with integer codes 0 to 6, read through value(); the enum has no lookup
 * from a code back to a constant.
 */
package org.dalvibex.word.template.mapping;

/**
 Section custom type

 */
public enum SectionCustomType {
    /**
     Unspecified state
     **/
    None(0),

    /**
     No custom
     **/
    NoCustom(1),

    /**
     Not exported
     **/
    NoExport(2),

    /**
     * Codes 3, 5 and 6 equal sums of the single states, e.g. NoCustomNoExport 3 = NoCustom 1 +
     * NoExport 2.
     */
    NoCustomNoExport(3),

    CmpData(4),

    NoCustomCmpData(5),

    NoExportCmpData(6);

    SectionCustomType(int value) {
        this._value = value;
    }

    private int _value;

    public int value() {
        return this._value;
    }
}
