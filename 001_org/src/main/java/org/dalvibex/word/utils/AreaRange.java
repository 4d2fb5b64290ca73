/*
 * A Range over an AreaReference. Every read and write goes to the area's first cell on the sheet
 * named by that cell. Row and column counts come from the first and last cells, and the
 * row-relative access, merging and containment logic is inherited from BaseRange. Neither a
 * missing row nor a missing cell is created here, so reads give null or "" and writes are dropped.
 */
package org.dalvibex.word.utils;

import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.dalvibex.word.tagging.Range;

public class AreaRange extends BaseRange implements Range {
	AreaReference area;
	Workbook workbook;

	public AreaRange(Workbook workbook, AreaReference area) {
		this.workbook = workbook;
		this.area = area;
	}

	public String getRichStringCellValue() {
		// The sheet is looked up by the sheet name stored in the area's first cell.
		Sheet sheet = this.workbook.getSheet(this.area.getFirstCell().getSheetName());
		// A missing first row is treated like a missing cell.
		Row row = sheet.getRow(this.area.getFirstCell().getRow());
		Cell cell = row == null ? null : row.getCell(this.area.getFirstCell().getCol());
		if (cell == null)
			return null;

		// Numbers are formatted by BigDecimal, unlike text(), which uses BaseRange.toString and
		// rounds to six decimal places.
		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_BOOLEAN:
			return Boolean.toString(cell.getBooleanCellValue());
		case Cell.CELL_TYPE_NUMERIC:
			// BigDecimal.valueOf(double) uses the shortest decimal form, so 0.1 prints as 0.1.
			return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
		case Cell.CELL_TYPE_STRING:
			return cell.getRichStringCellValue().toString();
		case Cell.CELL_TYPE_FORMULA:
			switch (cell.getCachedFormulaResultType()) {
			case Cell.CELL_TYPE_BOOLEAN:
				return Boolean.toString(cell.getBooleanCellValue());
			// For a cached number, 100.0 gives "100": stripTrailingZeros yields 1E+2, and
			// toPlainString removes the exponent.
			case Cell.CELL_TYPE_NUMERIC:
				return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
			case Cell.CELL_TYPE_STRING:
				return cell.getStringCellValue();
			case Cell.CELL_TYPE_BLANK:
			case Cell.CELL_TYPE_ERROR:
				return "";
			default:
				return "";
			}
		case Cell.CELL_TYPE_ERROR:
			return "";
		}

		// Cell types the switch does not handle, such as blank, fall through to here.
		return cell.getStringCellValue();
	}

	@Override
	public String text() {
		Sheet sheet = this.workbook.getSheet(this.area.getFirstCell().getSheetName());
		Row row = sheet.getRow(this.area.getFirstCell().getRow());
		Cell cell = row == null ? null : row.getCell(this.area.getFirstCell().getCol());
		// getCellText returns "" for a missing row or cell.
		return getCellText(cell);
	}

	@Override
	public void setText(String value) {
		Sheet sheet = this.workbook.getSheet(this.area.getFirstCell().getSheetName());
		Row row = sheet.getRow(this.area.getFirstCell().getRow());
		Cell cell = row == null ? null : row.getCell(this.area.getFirstCell().getCol());
		// A missing row or cell is not created, so the write is dropped.
		if (cell != null) {
			cell.setCellValue(value);
		}
	}

	@Override
	public void setValue(Object value) {
		Sheet sheet = this.workbook.getSheet(this.area.getFirstCell().getSheetName());
		Row row = sheet.getRow(this.area.getFirstCell().getRow());
		Cell cell = row == null ? null : row.getCell(this.area.getFirstCell().getCol());
		// BaseRange.setValue returns at once for a null cell, so nothing is written when the row
		// or cell is missing.
		setValue(cell, value);
	}

	@Override
	public int getRowIndex() {
		return this.area.getFirstCell().getRow();
	}

	@Override
	public int getColumnIndex() {
		return this.area.getFirstCell().getCol();
	}

	@Override
	public int getRowCount() {
		// Both bounds are inclusive: A1:C4 gives 4 rows and 3 columns.
		return (this.area.getLastCell().getRow() - this.area.getFirstCell().getRow()) + 1;
	}

	@Override
	public int getColumnCount() {
		return (this.area.getLastCell().getCol() - this.area.getFirstCell().getCol()) + 1;
	}

	@Override
	public Sheet getWorkSheet() {
		return this.workbook.getSheet(this.area.getFirstCell().getSheetName());
	}
}
