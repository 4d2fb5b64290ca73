/*
 * Enumerates how values are turned into text: comma grouping, fixed decimal counts, percentage
 * change, integers and time formats.
 */
package org.dalvibex.word.template.mapping;

/**
 * 转换文本格式。
 */
public enum FormatStyle {
    Auto,
    Comma,                    // 将数字用逗号格式化。
    Comma2Decimals,            // 将数字用逗号格式化，保留两位小数。
    PercentChange,
    Nothing,
    NoComma,
    TimeHhmm,
    Time,
    NoComma2Decimals,        // 保留两位小数，不用逗号格式化。

    Integer,
    CommaInteger,
    Comma4Decimals,
    Max6Decimals,
    Max7Decimals
}
