/*
 * Wraps a JDBC connection for database work and lets callers bind a connection to the current
 * thread, so sessions created there pick it up. setConnection must run on the same thread before
 * construction for that fallback to find it; a session keeps the connection it captured, even if
 * the thread's binding changes later.
 */
package org.dalvibex.common.impl.db;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbSqlSession {

    private static ThreadLocal<Connection> threadLocalConnection = new ThreadLocal<Connection>();

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public static Connection getThreadLocalConnection() {
        return threadLocalConnection.get();
    }

    public static void setConnection(Connection conn) {
        threadLocalConnection.set(conn);
    }

    private Connection connection;
    private String databaseType;

    /**
     * A null argument falls back to the thread-bound connection, which may itself be null.
     */
    public DbSqlSession(Connection conn) {
        if (conn != null) {
            this.connection = conn;
        } else {
            this.connection = getThreadLocalConnection();
        }
    }

    public DbSqlSession() {
        connection = getThreadLocalConnection();
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public boolean isMysql(){
        return "mysql".equals(this.getDatabaseType());
    }

    public Connection getConnection() {
        return this.connection;
    }

    public boolean isOracle() {
        return this.getDatabaseType() != null && this.getDatabaseType().contains("oracle");
    }

    public boolean isTablePrefixIsSchema() {
        return false;
    }

    public String getDatabaseTablePrefix() {
        return "";
    }

}
