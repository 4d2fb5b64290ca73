/*
 * Orders check severities from Ignore to Fatal and parses a configured text into one; tryParse
 * accepts a digit, a boolean word or the constant name, case-insensitively.
 */
package org.dalvibex.word.template.mapping;

/**
 * 校验级别
 */
public enum CheckLevel {
    /**
     * 忽略错误
     */
    Ignore(0),
    /**
     * 警告
     */
    Warning(1),
    /**
     * 标准错误
     */
    Error(2),
    /**
     * 致命错误
     */
    Fatal(3);

    private int _value;

    public int intValue() {
        return _value;
    }

    CheckLevel(int value) {
        _value = value;
    }

    public static CheckLevel tryParse(String value) {
        // A missing or empty setting defaults to Warning, as any unrecognized text does at the
        // end.
        if (value == null || value.length() == 0) {
            return Warning;
        }
        // 'false' means Ignore while 'true' maps to Warning.
        if (value.equalsIgnoreCase("0") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("Ignore")) {
            return Ignore;
        } else if (value.equalsIgnoreCase("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("Warning")) {
            return Warning;
        } else if (value.equalsIgnoreCase("2") || value.equalsIgnoreCase("Error")) {
            return Error;
        } else if (value.equalsIgnoreCase("3") || value.equalsIgnoreCase("Fatal")) {
            return Fatal;
        } else {
            return Warning;
        }

    }
}
