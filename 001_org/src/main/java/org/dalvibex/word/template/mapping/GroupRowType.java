/*
 * Lists the row grouping kinds with their integer codes. Start, detail and end rows are either
 * fixed or extensible. There are also plain item and title rows.
 */
package org.dalvibex.word.template.mapping;

// 行属性分组设置
public enum GroupRowType {
    None(0),

    /** 固定行，且起始行。 */
    StartRowFix(1),

    /** 可增行，且起始行。 */
    StartRowMore(2),

    /** 可增行，且明细行。 */
    DetailRowMore(3),

    /** 固定行，且明细行。 */
    DetailRowFix(4),

    /** 固定行，且结束行。 */
    EndRowFix(5),

    /** 普通行，且数据填报行。 */
    NormalItemRow(256),

    /** 普通行，且标题行。 */
    NormalTitleRow(512);

    private int _value;

    private GroupRowType(int value) {
        _value = value;
    }

    /**
     * Only codes 0 to 5 map to their constants. Any other code, including 256 and 512, returns
     * None. As a result, NormalItemRow and NormalTitleRow do not come back through value() then
     * valueOf(int).
     */
    public static GroupRowType valueOf(int val) {
        switch (val) {
            case 1:
                return StartRowFix;
            case 2:
                return StartRowMore;

            case 3:
                return DetailRowMore;

            case 4:
                return DetailRowFix;

            case 5:
                return EndRowFix;
            case 0:
                return None;
        }
        return None;
    }

    public int value() {
        return _value;
    }

}
