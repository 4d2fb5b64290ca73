package org.dalvibex.word.utils;

import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlSchema;

import system.xml.schema.XmlSchema;

/**
 * XBRL Extension Helper
 * 
 */

public class XbrlExtHelper {

    /**
     * Get XML Schema from XBRL Taxonomy Set by namespace.
     */
    public static XbrlSchema getSchema(TaxonomySet set , String namespace){
        XmlSchema[] schemas = set.getSchemas(namespace);
        // Only the first schema for the namespace is checked; null unless it is an XbrlSchema.
        if(schemas ==null || schemas.length <=0 || !(schemas[0] instanceof XbrlSchema))
            return null;
        return (XbrlSchema) schemas[0];
    }
}
