/*
 * Wraps one spreadsheet cell as a Range of one row by one column, so position, sheet, text and
 * value calls go straight to that cell, with text reading and value writing done by helpers
 * inherited from BaseRange.
 */
package org.dalvibex.word.utils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.dalvibex.word.tagging.Range;

/**
 * Single Cell Range
 *
 */

class CellRange extends BaseRange implements Range {

    Cell cell;

    CellRange(Cell cell) {
        this.cell = cell;
    }

    @Override
    public Object cells(int row, int col) {
        // Any row and column return this same range, since the only cell it holds is itself.
        return this;
    }

    @Override
    public int getRowIndex() {
        return cell.getRowIndex();
    }

    @Override
    public int getColumnIndex() {
        return cell.getColumnIndex();
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public Sheet getWorkSheet() {
        return cell.getSheet();
    }

    @Override
    public String text() {
        return getCellText(cell);

    }

    @Override
    public void setText(String value) {
        cell.setCellValue(value);
    }

    @Override
    public void setValue(Object value) {
        setValue(cell, value);
    }

}
