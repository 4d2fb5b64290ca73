/*
 * String map of document extended properties, with typed accessors for the "Pages", "Application"
 * and "AppVersion" keys.
 */
package org.dalvibex.word.tagging;

import java.util.HashMap;

import system.lang.Int32;

public class ExtendedProperties extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    /**
     * Passes 0 to Int32.parse as the fallback value for a missing or unreadable page count.
     */
    public int getPages() {
        String value = this.get("Pages");
        return Int32.parse(value, 0);
    }

    public String getApplication() {
        return this.get("Application");
    }

    public String getAppVersion() {
        return this.get("AppVersion");
    }
}
