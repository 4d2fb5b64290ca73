/*
 * Holds one page of query results: rows as field-name-to-value maps, plus page and row counts that
 * are set separately and never derived from the list size.
 */
package org.dalvibex.word.common.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class TableData {

	private Integer pageCount;
	private Integer rowCount;

	// 字段列表,  field name:field value
	private List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

	/**
	 * Null rows are ignored; the map is stored by reference, so changes made to it afterwards show
	 * in this table.
	 */
	public void addRow(Map<String, Object> row) {
		if(row == null) {
			return;
		}
		rows.add(row);
	}

	public void addAll(List<Map<String, Object>> rows) {
		if(rows == null) {
			return;
		}
		this.rows.addAll(rows);
	}

	@JsonProperty("LIST")
	public List<Map<String, Object>> getList() {
		// An empty table returns the shared immutable empty list, so rows must be added through
		// addRow or addAll, never through the returned list.
		return (rows == null || rows.isEmpty()) ? Collections.EMPTY_LIST : rows;
	}

	@JsonProperty("PAGE_COUNT")
	public Integer getPageCount() {
		return pageCount;
	}

	public void setPageCount(Integer pageCount) {
		this.pageCount = pageCount;
	}

	@JsonProperty("ROW_COUNT")
	public Integer getRowCount() {
		return rowCount;
	}

	public void setRowCount(Integer rowCount) {
		this.rowCount = rowCount;
	}

}
