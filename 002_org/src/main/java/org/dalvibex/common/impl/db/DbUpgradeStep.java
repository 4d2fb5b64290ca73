/*
 * Defines one database upgrade action whose execute may throw any checked exception.
 */
package org.dalvibex.common.impl.db;

public interface DbUpgradeStep {

    void execute() throws Exception;
}
