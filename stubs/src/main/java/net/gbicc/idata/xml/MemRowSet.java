/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.idata.xml;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.beanutils.RowSetDynaClass;

/**
 * The rows of a query result held in memory, one DynaBean per row; column names are lower case.
 */
public class MemRowSet extends RowSetDynaClass {
	private static final long serialVersionUID = 1L;

	public MemRowSet(ResultSet resultSet) throws SQLException {
		super(resultSet, true);
	}

	/**
	 * The number of rows.
	 */
	public int size() {
		return rows.size();
	}
}
