/*
 * A named list of WdDataRow rows; load sets the name to the JSON key the array came from.
 */
package org.dalvibex.word.common.protocol;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnore;

public class WdDataTable extends ArrayList<WdDataRow> {

	private static final long serialVersionUID = 1L;
	private String tableName;

	/**
	 * Kept out of JSON so the table serializes as a bare array.
	 */
	@JsonIgnore
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
