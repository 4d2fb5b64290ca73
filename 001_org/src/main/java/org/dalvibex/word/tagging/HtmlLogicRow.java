/*
 * One row of the logical table grid. It is a list of HtmlLogicCell slots indexed by grid column. A
 * merged cell appears in every slot it covers, and null marks a slot not yet filled. HtmlTable
 * creates the rows and fills them.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.List;

public class HtmlLogicRow {
    private List<HtmlLogicCell> cells;

    public final List<HtmlLogicCell> getCells() {
        return cells;
    }

    private HtmlTable table;

    public final HtmlTable getTable() {
        return table;
    }

    public HtmlLogicRow(HtmlTable table) {
        cells = new ArrayList<HtmlLogicCell>();
        this.table = table;
    }

    /**
     * Forces the grid to be built, then finds this row by position in the table's row list. The
     * result is -1 if the row is not in that list.
     */
    public final int getRowIndex() {

        table.NormalizeMatrix();

        return table.getLogicRows().indexOf(this);
    }

    public final boolean getContainsMergedCell() {
        for (HtmlLogicCell c : cells) {
            if (c != null && c.getIsMergeCell()) {
                return true;
            }
        }

        return false;
    }

    public final boolean getContainsVMergeCell() {
        for (HtmlLogicCell c : cells) {
            if (c != null && c.getIsVMerge()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null instead of throwing for an out-of-range index.
     */
    public final HtmlLogicCell getItem(int index) {
        if (index > -1 && index < cells.size()) {
            return cells.get(index);
        }
        return null;
    }

    /**
     * Pads the list with nulls so slots can be written out of order. For example, with a size of
     * 2, setItem(4, x) adds nulls at 2, 3 and 4, then sets slot 4.
     */
    public final void setItem(int index, HtmlLogicCell value) {
        if (index >= cells.size()) {
            for (int i = getCells().size(); i <= index; i++) {
                cells.add(null);
            }
        }
        cells.set(index, value);
    }

    /**
     * Removing a slot shifts the later cells left, but the column numbers stored in their
     * placements stay the same.
     */
    public final void RemoveCellAt(int colIndex) {
        cells.remove(colIndex);
    }
}
