/*
 * Declares operations to update a database schema and check its version.
 */
package org.dalvibex.common.impl.db;

public interface SchemaManager {

    String schemaUpdate();

    void schemaCheckVersion();

}
