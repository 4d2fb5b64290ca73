/*
 * Defines the hotfix kinds and a lookup from integer code to constant.
 */
package org.dalvibex.word.template.mapping;

import java.util.HashMap;

public enum HotfixType {
    None(0),
    // 设置行为元组，但是内容控件由应用程序生成。
    TupleRowNoControl(1);

    private int intValue;
    private static HashMap<Integer, HotfixType> mappings;

    /**
     * The map is created lazily inside the constructor calls because enum constants are built
     * before any later static initialiser runs. An initialiser on the field would replace the
     * filled map with an empty one.
     */
    private synchronized static HashMap<Integer, HotfixType> getMappings() {
        if (mappings == null) {
            mappings = new HashMap<Integer, HotfixType>();
        }
        return mappings;
    }

    private HotfixType(int value) {
        intValue = value;
        HotfixType.getMappings().put(value, this);
    }

    public int getValue() {
        return intValue;
    }

    /**
     * Returns null for a code that no constant registered.
     */
    public static HotfixType forValue(int value) {
        return getMappings().get(value);
    }
}
