/*
 * Lock types with integer codes 0 to 2, and a parser that turns code text into a constant.
 */
package org.dalvibex.word.template.mapping;

public enum SectionLockType {
    /**
     * Inherited
     *
     */
    Inherited(0),

    /**
     * Optional
     *
     */
    Optional(1),

    /**
     * Required, forced
     *
     */
    Required(2);

    private int _value;

    private SectionLockType(int v) {
        _value = v;
    }

    public int value() {
        return _value;
    }

    /**
     * Matches only the exact strings "0", "1" and "2". Null, " 1" or "Required" all fall back to
     * Inherited, the same result as "0".
     */
    public static SectionLockType parse(String value) {
        if ("0".equals(value)) {
            return Inherited;
        }
        else if ("1".equals(value)) {
            return Optional;
        }
        else if ("2".equals(value)) {
            return Required;
        }
        return Inherited;
    }
}
