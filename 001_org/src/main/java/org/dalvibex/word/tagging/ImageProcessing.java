/*
 * Image-handling modes, each with an int code. Every constant registers itself in a static map
 * while it is being constructed, so forValue can turn a code back into its constant.
 */
package org.dalvibex.word.tagging;

import java.util.HashMap;

public enum ImageProcessing {
    Ignore(0),
    AutomaticDownload(1),
    ManualProvisioning(2);

    private ImageProcessing(int value) {
        intValue = value;
        // Enum constants are built before static field initializers run. Because of this, the
        // registry is created lazily here; an initializer on the field would replace the map after
        // the constants had registered.
        getRegistry().put(intValue, this);
    }

    public int getValue() {
        return intValue;
    }

    private int intValue;
    private static java.util.HashMap<Integer, ImageProcessing> registry;

    private static synchronized HashMap<Integer, ImageProcessing> getRegistry() {
        if (registry == null) {
            registry = new java.util.HashMap<Integer, ImageProcessing>();
        }
        return registry;
    }

    /**
     * A code not used by any constant returns null.
     */
    public static ImageProcessing forValue(int value) {
        return getRegistry().get(value);
    }
}
