/*
 * Kinds of processing, each with a numeric code and a default-pooled flag.
 */
package org.dalvibex.word.common.processor;

public enum ProcessType {
    /**
     * Codes do not follow declaration order: CancelXbrl2Db is last but has value 2, so value()
     * differs from ordinal().
     */
    Word2Xbrl(0),Xbrl2Db(1),Xbrl2Word(3),Word2Html(4), Page2Xbrl(5),HtmlValidate(6),
    Word2Pdf(7),
    ImportFile(8,true),
    DirectFile(9),
    DirectProxy(10),
    CancelXbrl2Db(2);

    private int     _value;
    private boolean pooled;

    ProcessType(int v) {
        this._value = v;
    }

    public boolean defaultPool(){
        return pooled;
    }

    ProcessType(int v, boolean pooled) {
        this._value = v;
        this.pooled = pooled;
    }

    public int value() {
        return _value;
    }

    /**
     * Counts the constants whose pooled flag is set. With the constants declared here only
     * ImportFile has it, giving 1.
     */
    public static int poolKeyCount(){
        int i = 0;
        for (ProcessType t: ProcessType.values()) {
            i += t.defaultPool() ? 1:0;
        }
        return i;
    }

}
