/*
 * Section statuses whose codes are powers of two, with an int overload of valueOf that maps a code
 * back to a constant.
 */
package org.dalvibex.word.template.mapping;

public enum SectionStatus {
    None(0), RemoveByUser(1), RemoveFromSystemTemplate(2), CustomContent(4), SystemContent(8);
    private int _value;

    /**
     * Maps only a single listed code back to its constant. Any other number returns None, as 0
     * does; combinations such as 3 = 1 + 2 also return None.
     */
    public static SectionStatus valueOf(int n) {
        switch (n) {
            case 1:
                return RemoveByUser;
            case 2:
                return RemoveFromSystemTemplate;
            case 4:
                return CustomContent;
            case 8:
                return SystemContent;
            default:
                return None;
        }
    }

    public int value() {
        return _value;
    }

    private SectionStatus(int value) {
        this._value = value;
    }
}
