/*
 * Ways of generating template table content, with int codes and a parser from text.
 */
package org.dalvibex.word.template.mapping;

/** 模板表格内容的生成方式 */
public enum TaggingType {
    /** 默认，通过映射关系自动定位生成 */
    Default(0),

    /** 按轴扩展生成 */
    Axis(1),

    ;

    private int _value;

    TaggingType(int value) {
        this._value = value;
    }

    public int value() {
        return this._value;
    }

    /**
     * 解析文本为生成方式
     * 
     * @param text 文本
     * @return 生成方式
     */
    public static TaggingType parse(String text) {
        // Null gives Default. Otherwise the text is trimmed, and "Axis" in any case or "1" gives
        // Axis, so " axis " parses as Axis and anything else as Default.
        if (text == null) {
            return Default;
        }
        text = text.trim();
        if ("Axis".equalsIgnoreCase(text) || "1".equals(text)) {
            return Axis;
        }
        return Default;
    }
}
