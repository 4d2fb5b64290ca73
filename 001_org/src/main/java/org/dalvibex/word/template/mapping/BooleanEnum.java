/*
 * Three-state flag stored as ordinals 0 to 2; forValue throws for any other integer.
 */
package org.dalvibex.word.template.mapping;

/**
 * 功能：三态逻辑
 */
public enum BooleanEnum {
    None,
    True,
    False;

    public int getValue()
    {
        return this.ordinal();
    }

    public static BooleanEnum forValue(int value)
    {
        return values()[value];
    }
}
