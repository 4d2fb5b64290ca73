/*
 * Shared behaviour for Range implementations, built only on getWorkSheet, getRowIndex,
 * getColumnIndex, getRowCount and getColumnCount. Row and column arguments are offsets from the
 * range's top-left cell. cells and both getCell methods create any missing row on the sheet, and
 * cells and the two-argument getCell also create the missing cell. The class also finds the merged
 * region around the top-left cell, turns cell contents into text, writes typed values, and tests
 * containment. The comparison helpers treat -1 as larger than every other value.
 */
package org.dalvibex.word.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.dalvibex.word.tagging.Range;

public abstract class BaseRange implements Range {

	/**
	 * -1 acts as infinity: lt(-1, x) is false for every x, and lt(x, -1) is true for every x other
	 * than -1.
	 */
	protected static boolean lt(int a, int b) {
		if (a == -1) {
			return false;
		} else if (b == -1) {
			return true;
		} else {
			return a < b;
		}
	}

	@Override
	public Row getRow(int row) {
		// Unlike cells and getCell, this returns null for a missing row and does not create it.
		return this.getWorkSheet().getRow(this.getRowIndex() + row);
	}

	@Override
	public Range getMergeArea() {
		Sheet sheet = this.getWorkSheet();
		int count = sheet.getNumMergedRegions();
		// The first merged region that covers the top-left cell wins. Its missing corner rows and
		// cells are created, so MergedRange always receives real cells, and this changes the
		// sheet.
		for (int i = 0; i < count; i++) {
			CellRangeAddress range = sheet.getMergedRegion(i);
			if (range.getFirstRow() <= this.getRowIndex() && this.getRowIndex() <= range.getLastRow()
					&& range.getFirstColumn() <= this.getColumnIndex()
					&& this.getColumnIndex() <= range.getLastColumn()) {
				Row row = sheet.getRow(range.getFirstRow());
				if (row == null) {
					row = sheet.createRow(range.getFirstRow());
				}
				Cell cellStart = row.getCell(range.getFirstColumn());
				if (cellStart == null) {
					cellStart = row.createCell(range.getFirstColumn());
				}
				Row row2 = row;
				if (range.getFirstRow() != range.getLastRow()) {
					row2 = sheet.getRow(range.getLastRow());
					if (row2 == null) {
						row2 = sheet.createRow(range.getLastRow());
					}
				}
				Cell cellEnd = row2.getCell(range.getLastColumn());
				if (cellEnd == null) {
					cellEnd = row2.createCell(range.getLastColumn());
				}

				return new MergedRange(cellStart, cellEnd);
			}
		}

		// A range whose top-left cell is not merged is its own merge area.
		return this;
	}

	@Override
	public CellStyle getColumnStyle(int colIndex) {
		return this.getWorkSheet().getColumnStyle(this.getColumnIndex() + colIndex);
	}

	@Override
	public Object cells(int rowIndex, int columnIndex) {
		Sheet sheet = this.getWorkSheet();

		Row row = sheet.getRow(this.getRowIndex() + rowIndex);
		if (row == null) {
			row = sheet.createRow(this.getRowIndex() + rowIndex);
		}
		Cell cell = row.getCell(this.getColumnIndex() + columnIndex);
		if (cell == null) {
			cell = row.createCell(this.getColumnIndex() + columnIndex);
		}

		// Wrapping the cell and taking its merge area means a cell inside a merged block returns
		// the whole block.
		return new CellRange(cell).getMergeArea();
	}

	@Override
	public Cell getCell(int rowIndex, int columnIndex) {
		Sheet sheet = this.getWorkSheet();

		Row row = sheet.getRow(this.getRowIndex() + rowIndex);
		if (row == null) {
			row = sheet.createRow(this.getRowIndex() + rowIndex);
		}
		Cell cell = row.getCell(this.getColumnIndex() + columnIndex);
		if (cell == null) {
			cell = row.createCell(this.getColumnIndex() + columnIndex);
		}

		return cell;
	}

	@Override
	public Cell getCell(int rowIndex, int columnIndex, Row.MissingCellPolicy policy) {
		Sheet sheet = this.getWorkSheet();

		Row row = sheet.getRow(this.getRowIndex() + rowIndex);
		if (row == null) {
			row = sheet.createRow(this.getRowIndex() + rowIndex);
		}
		// The row is created, but whether a missing cell is created or returned as null depends on
		// the policy.
		return row.getCell(this.getColumnIndex() + columnIndex, policy);
	}

	public static String toString(double d) {
		// Infinity and NaN give "".
		if (Double.isInfinite(d) || Double.isNaN(d))
			return "";

		String s = Double.toString(d);
		// Double.toString switches to exponent form for large and small magnitudes: 1.0E10 becomes
		// "10000000000" here.
		if (s.contains("e") || s.contains("E")) {
			s = new BigDecimal(d).toPlainString();
		}
		int n = s.indexOf('.');
		// Only when more than four characters follow the point is the value rounded to six decimal
		// places.
		if (n != -1 && s.length() - n > 5) {
			s = new BigDecimal(s).setScale(6, RoundingMode.HALF_UP).toPlainString();
			if (s.charAt(s.length() - 1) != '0') {
				return s;
			}

			StringBuilder sb = new StringBuilder(s);
			// Trailing zeros are removed, and then the point if nothing follows it: 0.1000001
			// rounds to "0.100000" and becomes "0.1".
			for (int i = s.length() - 1; i > -1; i--) {
				char ch = sb.charAt(i);
				if (ch == '.') {
					sb.deleteCharAt(i);
					break;
				} else if (ch == '0') {
					sb.deleteCharAt(i);
				} else {
					break;
				}
			}

			return sb.toString();
		}

		return s;
	}

	/**
	 * String and blank cells go to the default branch; error cells give "".
	 */
	public String getCellText(Cell cell) {
		if (cell == null)
			return "";

		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_BOOLEAN:
			return Boolean.toString(cell.getBooleanCellValue());
		case Cell.CELL_TYPE_NUMERIC:
			// Numbers go through toString above, so a value such as 0.1234567 is shown as
			// "0.123457".
			return toString(cell.getNumericCellValue());
		case Cell.CELL_TYPE_FORMULA:
			switch (cell.getCachedFormulaResultType()) {
			case Cell.CELL_TYPE_BOOLEAN:
				return Boolean.toString(cell.getBooleanCellValue());
			case Cell.CELL_TYPE_NUMERIC:
				return toString(cell.getNumericCellValue());
			case Cell.CELL_TYPE_STRING:
				return cell.getStringCellValue();
			case Cell.CELL_TYPE_BLANK:
				return "";
			default:
				return "";
			}
		case Cell.CELL_TYPE_ERROR:
			return "";
		default:
			return cell.getStringCellValue();
		}
	}

	public String getText(DataFormatter formatter, FormulaEvaluator eval) {
		// getCell creates the top-left cell if it is missing.
		Cell cell = this.getCell(0, 0);
		int type = cell.getCellType();
		if (type == Cell.CELL_TYPE_FORMULA) {
			type = cell.getCachedFormulaResultType();
		}
		// Strings, whether stored or cached from a formula, are returned as is, without the
		// formatter.
		if (type == Cell.CELL_TYPE_STRING) {
			return cell.getRichStringCellValue().getString();
		}

		String sValue = null;
		if (type == Cell.CELL_TYPE_NUMERIC) {
			try {
				sValue = formatter.formatCellValue(cell, eval);
			} catch (Exception e) {
				// If the formatter fails, the raw double is printed instead, for example "1.5".
				sValue = String.valueOf(cell.getNumericCellValue());
			}
		} else if (type == Cell.CELL_TYPE_BOOLEAN) {
			// Booleans give "TRUE" or "FALSE"; blank and error cells fall through and return null.
			sValue = String.valueOf(cell.getBooleanCellValue()).toUpperCase();
		}
		return sValue;
	}

	protected static boolean le(int a, int b) {
		if (a == b)
			return true;
		if (lt(a, b)) {
			return true;
		}
		return false;
	}

	protected static boolean gt(int a, int b) {
		return lt(b, a);
	}

	protected static boolean ge(int a, int b) {
		// ge(5, -1) is false and ge(-1, 5) is true, since -1 ranks above everything.
		return !lt(a, b);
	}

	public int getLastColumn() {
		// A range starting at column 2 with 3 columns ends at column 4.
		return this.getColumnIndex() + this.getColumnCount() - 1;
	}

	public void setValue(Cell cell, Object value) {
		if (cell == null)
			return;

		if (value == null) {
			// A null value only blanks the cell, because none of the branches below matches null.
			cell.setCellType(Cell.CELL_TYPE_BLANK);
		}

		// Types not listed, such as Integer, are stored as text through toString: Integer 5
		// becomes the string "5".
		if (value instanceof Double) {
			cell.setCellValue((Double) value);
		} else if (value instanceof Boolean) {
			cell.setCellValue((Boolean) value);
		} else if (value instanceof Date) {
			cell.setCellValue((Date) value);
		} else if (value instanceof String) {
			cell.setCellValue((String) value);
		} else if (value instanceof Calendar) {
			cell.setCellValue((Calendar) value);
		} else if (value instanceof RichTextString) {
			cell.setCellValue((RichTextString) value);
		} else if (value != null) {
			cell.setCellValue(value.toString());
		}
	}

	/**
	 * 判断是否包含整个Range
	 */
	@Override
	public boolean contains(Range range) {
		// Rows 2 to 5 and columns 1 to 3 contain a range of rows 3 to 4 and columns 1 to 2. All
		// four edges are compared inclusively through the -1-aware helpers.
		int thisStart = this.getRowIndex();
		int thisEnd = this.getRowIndex() + this.getRowCount() - 1;
		int thisLeft = this.getColumnIndex();

		int rangeStart = range.getRowIndex();
		int rangeEnd = range.getRowIndex() + range.getRowCount() - 1;
		int rangeLeft = range.getColumnIndex();
		int rangeRight = range.getColumnIndex() + range.getColumnCount() - 1;

		if (BaseRange.le(thisStart, rangeStart) && BaseRange.ge(thisEnd, rangeEnd)
				&& BaseRange.le(thisLeft, rangeLeft) && BaseRange.ge(this.getLastColumn(), rangeRight)) {
			return true;
		}

		return false;
	}
}
