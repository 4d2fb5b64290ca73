package org.dalvibex.word.template.mapping;

import java.util.HashMap;

public enum HAlign {
    /**
     * Represents no explicit horizontal alignment.
     */
    None(0),
    /**
     * Represents left horizontal alignment.
     */
    Left(1),
    /**
     * Represents center horizontal alignment.
     */
    Center(2),
    /**
     * Represents right horizontal alignment.
     */
    Right(3),
    /**
     * Represents a horizontal alignment relative to the reference rectangle.
     */
    Offset(4);

    private int intValue;
    /**
     * Must have no initializer: static fields initialize after the enum constants, so one would
     * replace the map the constructors already filled.
     */
    private static HashMap<Integer, HAlign> mappings;

    private synchronized static HashMap<Integer, HAlign> getMappings() {
        if (mappings == null) {
            mappings = new HashMap<Integer, HAlign>();
        }
        return mappings;
    }

    private HAlign(int value) {
        intValue = value;
        HAlign.getMappings().put(value, this);
    }

    public int getValue() {
        return intValue;
    }

    public static HAlign forValue(int value) {
        // Unknown values give null, not None.
        return getMappings().get(value);
    }
}
