/* Stand-in for the outside library system.data.gc (not served by any registry): only the members this project calls. */
package system.data.gc;

import java.sql.Connection;

/**
 * Gives data processors the database connections they name.
 */
public interface ConnectionPool {
	/**
	 * The connection registered under jdbcRef, or null.
	 */
	Connection getConnection(String jdbcRef);
}
