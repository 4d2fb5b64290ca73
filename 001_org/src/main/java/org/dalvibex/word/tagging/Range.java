/*
 * Describes a block of cells on an Apache POI Sheet: its start row and column, its size, its merge
 * area, reads and writes of text and value, and cell lookup with an optional missing-cell policy.
 */
package org.dalvibex.word.tagging;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public interface Range {
	int getRowIndex();

	int getColumnIndex();

	int getRowCount();

	int getColumnCount();

	Sheet getWorkSheet();

	Range getMergeArea();

	Row getRow(int rowIndex);

	String text();

	CellStyle getColumnStyle(int rc);

	boolean contains(Range range);

	void setText(String value);

	void setValue(Object value);

	Cell getCell(int rowIndex, int columnIndex);

	Cell getCell(int rowIndex, int columnIndex, Row.MissingCellPolicy missingCellPolicy);

	Object cells(int rowIndex, int colIndex);
}
