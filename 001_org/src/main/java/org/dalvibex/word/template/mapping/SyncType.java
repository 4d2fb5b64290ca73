/*
 * Bit flags for how data in a second or later copy of a table follows the original. Combined
 * constants OR the single bits together, e.g. Mapping is 1|2 = 3 and All is 3|4 = 7. contains and
 * isSyncChildren test whether every bit of the given flag is set.
 */
package org.dalvibex.word.template.mapping;

/**
 * 数据表第二或更多副本中数据与原版的同步模式
 */
public enum SyncType {
    /** 无需同步 */
    None(0),
    /** 同步助记符 */
    HelpId(1),
    /** 同步其它非助记符项目 */
    NonHelpOther(1 << 1),
    /** 同步映射对象 */
    Mapping(HelpId.value() | NonHelpOther.value()),
    /** 同步公式 */
    Formula(1 << 2),
    /** 保留原来的公式 */
    KeepOldFormula(1 << 3),
    /** 同步子表 */
    SyncChildren(1 << 4),
    /** 同步全部内容 */
    All(Mapping.value() | Formula.value()),
    /** 同步全部内容及子表 */
    AllSyncChildren(Mapping.value() | Formula.value() | SyncChildren.value() | HelpId.value()),
    ;

    public int value() {
        return this._value;
    }

    public boolean contains(SyncType option) {
        // True only when all bits of option are present, so All.contains(Mapping) is true because
        // 7 & 3 = 3. Any value contains None, while None contains only None.
        if ((this._value & option._value) == option._value) {
            return true;
        }
        return false;
    }

    /**
     * 是否要同步子表
     *
     * @return 是否同步子表
     */
    public boolean isSyncChildren() {
        if ((this._value & SyncChildren._value) == SyncChildren._value) {
            return true;
        }
        return false;
    }

    private int _value;

    SyncType(int value) {
        this._value = value;
    }
}
