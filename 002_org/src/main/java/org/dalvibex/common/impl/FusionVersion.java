/*
 * Represents a version as one main string plus accepted alternative spellings, and tests incoming
 * strings against both. matches checks the main string first and then the alternatives list;
 * equals and hashCode both combine the two fields, so equal objects hash alike.
 */
package org.dalvibex.common.impl;

import java.util.Collections;
import java.util.List;

public class FusionVersion {
    protected String mainVersion;
    protected List<String> alternativeVersionStrings;

    /**
     * The single-string form lists the version as its own sole alternative, so new
     * FusionVersion("6.1") matches only "6.1".
     */
    public FusionVersion(String version) {
        this.mainVersion = version;
        this.alternativeVersionStrings = Collections.singletonList(version);
    }

    public FusionVersion(String mainVersion, List<String> alternativeVersionStrings) {
        this.mainVersion = mainVersion;
        this.alternativeVersionStrings = alternativeVersionStrings;
    }

    public String getMainVersion() {
        return mainVersion;
    }


    /**
     * Example: main "6.1" with alternatives ["6.1.0", "6.1.1"] matches "6.1.1" through the list;
     * an empty list leaves only the main string.
     */
    public boolean matches(String version) {
        if (version.equals(mainVersion)) {
            return true;
        } else if (!alternativeVersionStrings.isEmpty()) {
            return alternativeVersionStrings.contains(version);
        } else {
            return false;
        }
    }

    public int hashCode() {
        int result = 0;
        result = 31 * result + (mainVersion != null ? mainVersion.hashCode() : 0);
        result = 31 * result + (alternativeVersionStrings != null ? alternativeVersionStrings.hashCode() : 0);
        return result;
    }

    public boolean equals(Object o) {
        if(! (o instanceof FusionVersion)) {
            return false;
        } else {
            FusionVersion toBeComparedFV = (FusionVersion) o;

            if(!this.mainVersion.equals(toBeComparedFV.mainVersion)) {
                return false;
            } else if (this.alternativeVersionStrings != null) {
                return this.alternativeVersionStrings.equals(toBeComparedFV.alternativeVersionStrings);
            } else {
                if (toBeComparedFV.alternativeVersionStrings != null) {
                    return false;
                } else
                    return true;
            }
        }
    }
}
