package org.dalvibex.word.template.mapping;

import java.util.HashMap;

/**
 * Values are in blue-green-red byte order, so red is 0xFF and blue 0xFF0000.
 */
public enum PlaceholderColor { 

    wdColorBlack(0x0),

    wdColorBlue(0xFF0000),

    wdColorGreen(0x8000),

    wdColorIndigo(0x993333),

    wdColorRed(0xFF),

    wdColorYellow(0xFFFF);

    private static synchronized HashMap<Integer, PlaceholderColor> lookupTable() {
        if (valueLookup == null) {
            // lazily initialize
            valueLookup = new HashMap<Integer, PlaceholderColor>();
        }
        return valueLookup;
    }

    /**
     * Each constant registers itself while the enum class is still initialising.
     */
    PlaceholderColor(int val) {
        intValue = val;
        PlaceholderColor.lookupTable().put(val, this);
    }

    public int getValue() {
        return intValue;
    }
    private int intValue;

    /** 
     * Converts an int value to the corresponding enumeration value.
     * @param integerValue Int value of this enumeration
     * @return the matching enumeration value, or null if there is none
     */
    public static PlaceholderColor forValue(int integerValue) {
        return lookupTable().get(integerValue);
    }
    
    /**
     * Must stay without an initializer: one would run after the constants and wipe their entries.
     */
    private static HashMap<Integer, PlaceholderColor> valueLookup;
}
