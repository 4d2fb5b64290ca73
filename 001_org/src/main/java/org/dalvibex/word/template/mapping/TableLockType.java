/*
 * Lock modes for a table with int codes 0 to 4; parse maps the text of a code, or the text "true",
 * to a constant.
 */
package org.dalvibex.word.template.mapping;

/**
 * 锁的类型
 */
public enum TableLockType {
    /** 从父节点继承。 */
    Inherited(0),

    /** 无锁定. */
    Unlock(1),

    /**
     * 完全锁定. 相当于 Locked
     */
    Locked(2),

    /** 锁定列,可修改行(用户可自由增加行及对行内容修改). */
    LockColumn(3),

    /** 锁定行,可修改列(用户可自由增加行及对行内容修改). */
    LockRow(4),    ;

    private int _value;

    TableLockType(int v) {
        this._value = v;
    }

    public int value() {
        return this._value;
    }

    /**
     * "true" maps to Locked. "0", null, "false" and any unknown text all give Inherited.
     */
    public static TableLockType parse(String value) {
        if ("true".equals(value)) {
            return TableLockType.Locked;
        } else if ("0".equals(value)) {
            return TableLockType.Inherited;
        } else if ("1".equals(value)) {
            return TableLockType.Unlock;
        } else if ("2".equals(value)) {
            return TableLockType.Locked;
        } else if ("3".equals(value)) {
            return TableLockType.LockColumn;
        } else if ("4".equals(value)) {
            return TableLockType.LockRow;
        } else {
            return TableLockType.Inherited;
        }
    }
}
