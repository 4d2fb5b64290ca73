/*
 * Range spanning the rectangle between two corner cells; text and value are read from and written
 * to the first cell only, and position and sheet also come from it.
 */
package org.dalvibex.word.utils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.dalvibex.word.tagging.Range;

/**
 * 多格单元格
 */
public class MergedRange extends BaseRange implements Range {
    private Cell first;
    private Cell last;

    /**
     * Row and column counts are inclusive, so first at row 2 and last at row 4 give 3 rows; if
     * last lies above or left of first, the count is zero or negative.
     */
    MergedRange(Cell first, Cell last){
        this.first = first;
        this.last = last;
    }

    @Override
    public String text() {
        return getCellText(first);
    }

    @Override
    public void setText(String value){
        first.setCellValue(value);
    }

    @Override
    public int getRowIndex() {
        return first.getRowIndex();
    }

    @Override
    public int getColumnIndex() {
        return first.getColumnIndex();
    }

    @Override
    public int getRowCount() {
        return last.getRowIndex() - first.getRowIndex()  + 1;
    }

    @Override
    public int getColumnCount() {
        return last.getColumnIndex() - first.getColumnIndex()  + 1;
    }

    @Override
    public Sheet getWorkSheet() {
        return first.getSheet();
    }

    /**
     * 设置当前范围指示的数据值
     *
     * @param value 值
     */
    @Override
    public void setValue(Object value) {
        setValue(first, value);
    }


}
