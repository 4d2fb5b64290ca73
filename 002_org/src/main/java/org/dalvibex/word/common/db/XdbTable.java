/*
 * Pairs a table name with its rows. getRows returns the list itself, so rows are added and read
 * through that same list.
 */
package org.dalvibex.word.common.db;

import java.util.ArrayList;
import java.util.List;

public class XdbTable {
	private List<IRow> rows = new ArrayList<IRow>();
	private String tableName;
	
	public List<IRow> getRows() { return this.rows; }
	
	public String getTableName() { return this.tableName; }
	
	public void setTableName(String name) { this.tableName = name; }
}
