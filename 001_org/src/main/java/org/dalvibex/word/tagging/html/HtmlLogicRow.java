/*
 * Holds one row of the logical table grid, where each index is a column. The same HtmlLogicCell
 * can fill several slots and several rows when it spans. The owning HtmlTable fills rows through
 * setItem while normalizing, and gaps stay null until a later cell claims them.
 */
package org.dalvibex.word.tagging.html;

import java.util.ArrayList;
import java.util.List;

public class HtmlLogicRow
{
    private List<HtmlLogicCell> cells = new ArrayList<HtmlLogicCell>();

    public final List<HtmlLogicCell> getCells()
    {
        return this.cells;
    }

    private HtmlTable table;

    public final HtmlTable getTable()
    {
        return table;
    }

    public HtmlLogicRow(HtmlTable table)
    {
        this.table = table;
    }

    /**
     * Normalizing first makes sure the table's row list exists. The index is this row's position
     * in that list.
     */
    public final int getRowIndex()
    {
        table.NormalizeMatrix();
        return table.getLogicRows().indexOf(this);
    }

    public final boolean getContainsMergedCell()
    {
        for (HtmlLogicCell cell : cells)
            if (cell.getIsMergeCell())
                return true;
        return false;
    }

    public final boolean getContainsVMergeCell()
    {
        for (HtmlLogicCell cell : cells)
            if (cell.getIsVMerge())
                return true;
        return false;
    }

    public final HtmlLogicCell getItem(int index)
    {
        // An out-of-range index gives null instead of throwing, just as an unfilled gap does.
        if (index > -1 && index < cells.size())
            return cells.get(index);
        else{
            return null;
        }
    }

    public final void setItem(int index, HtmlLogicCell value)
    {

        // pad with empty slots so that the index exists
        if (index >= cells.size()){
          for(int i=getCells().size(); i<=index;i++){
              cells.add(null);
          }
        }

        cells.set(index, value);
    }

    public final void RemoveCellAt(int index)
    {
        cells.remove(index);
    }
}
