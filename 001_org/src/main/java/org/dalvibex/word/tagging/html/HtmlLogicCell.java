/*
 * Records which slots of the logical table grid one HTML cell covers, so a table with rowspan and
 * colspan can be walked slot by slot. HtmlTable.NormalizeMatrix builds the cell from its td node
 * and then calls AddCell once for each covered slot, starting with the top-left one. The query
 * methods compare a requested row and column against that ordered list of positions. The merge
 * flags and the row span come from how far the recorded rows and columns spread, while the grid
 * span is read straight from the node's colspan attribute.
 */
package org.dalvibex.word.tagging.html;

import java.util.ArrayList;

import org.jsoup.nodes.Node;

import system.lang.Int32;

public class HtmlLogicCell
{
    private Node primaryCell;
    /**
     * Covered slots in the order they were added. The list stays null until the first AddCell, and
     * every query treats null as a single unmerged slot.
     */
    private ArrayList<CellPosition> positions;

    public HtmlLogicCell(Node cell)
    {
        primaryCell = cell;
    }

    public final Node getPrimaryCell()
    {
        return primaryCell;
    }

    /**
     * A cell counts as merged when it covers more than one slot, in either direction.
     */
    public final boolean getIsMergeCell()
    {
        if (positions != null && positions.size() > 1)
            return true;
        else
            return false;
    }

    /**
     * True as soon as any recorded slot lies in a different column from the first one, meaning the
     * cell spans horizontally.
     */
    public final boolean getIsHMerge()
    {
        if (positions != null && positions.size() > 1)
        {

            int ci = positions.get(0).getCol();
            for (int i = 1; i < positions.size(); i++)
                if (ci != positions.get(i).getCol())
                    return true;
            return false;
        }
        else
            return false;
    }

    /**
     * Applies the same test as getIsHMerge to rows: a rowspan above one puts slots on several
     * rows.
     */
    public final boolean getIsVMerge()
    {
        if (positions != null && positions.size() > 1)
        {
            int ri = positions.get(0).getRow();
            for (int i = 1; i < positions.size(); i++)
                if (ri != positions.get(i).getRow())
                    return true;
            return false;
        }
        else
            return false;

    }

    /**
     * The span runs from the first slot's row to the largest recorded row. With slots on rows 2, 3
     * and 4 it returns 4 - 2 + 1 = 3.
     */
    public final int getRowSpan()
    {
        if (positions != null && positions.size() > 1)
        {
            int ri = positions.get(0).getRow();
            int r2 = ri;
            for (int i = 1; i < positions.size(); i++)
                if (r2 < positions.get(i).getRow())
                    r2 = positions.get(i).getRow();
            return r2 - ri + 1;
        }
        else
            return 1;
    }

    /**
     * Answers from the first slot it finds on the given row. NormalizeMatrix records slots column
     * by column, so that slot is the leftmost one, and only its column returns true. A row with no
     * slot of this cell, or a cell with no slots, also returns true.
     */
    public final boolean IsLeftCell(int logicRowIndex, int colIndex, HtmlLogicRow logicRow)
    {
        if (positions != null)
        {

            for (CellPosition pos : positions)
                if (pos.getRow() == logicRowIndex)
                {
                    if (pos.getCol() == colIndex)
                        return true;
                    else
                        return false;
                }
            return true;
        }
        else
            return true;
    }

    public final boolean IsPrimaryCell(int logicRowIndex, int colIndex)
    {
        if (positions != null && positions.size() > 0)
        {

            CellPosition pos = positions.get(0);
            if (pos.getRow() == logicRowIndex && pos.getCol() == colIndex)
                return true;
            else
                return false;
        }
        else
            return true;
    }

    /**
     * Works like IsLeftCell but by column. Slots in a column are recorded top row first, so only
     * the first slot found in colIndex counts as the top. A column without slots returns true.
     */
    public final boolean IsTopCell(int logicRowIndex, int colIndex, HtmlLogicRow logicRow)
    {
        if (positions != null)
        {
            for (CellPosition pos : positions)
                if (pos.getCol() == colIndex)
                {
                    if (pos.getRow() == logicRowIndex)
                        return true;
                    else
                        return false;
                }
            return true;
        }
        else
            return true;
    }

    /**
     * Keeps the column of the last slot recorded on the row, which is the rightmost one. If the
     * row has no slot, newCol stays -1 and the answer is false.
     */
    public final boolean IsLastCell(int logicRowIndex, int colIndex, HtmlLogicRow logicRow)
    {
        if (positions != null)
        {
            int newCol = -1;
            for (CellPosition pos : positions)
                if (pos.getRow() == logicRowIndex)
                    newCol = pos.getCol();

            if (newCol == colIndex)
                return true;
            else
                return false;
        }
        else
            return true;
    }

    /**
     * Reads colspan from the primary node instead of counting slots. A missing attribute gives 0,
     * not 1.
     */
    public final int getGridSpanCount()
    {
        String span = primaryCell.attr("colspan");
        if (span.length() == 0)
            span = "0";
        return Int32.parse(span, 0);
    }

    public final void AddCell(int logicRow, int logicCol, Node cell)
    {
        if (positions == null)
            positions = new ArrayList<CellPosition>();
        CellPosition pos = new CellPosition();
        pos.setRow(logicRow);
        pos.setCol(logicCol);
        pos.setNode(cell);
        positions.add(pos);
    }

    /**
     * Row, column and node of one covered slot in the logical grid.
     */
    private static class CellPosition
    {
        private int row;

        public final int getRow()
        {
            return row;
        }

        public final void setRow(int value)
        {
            row = value;
        }

        private int col;

        public final int getCol()
        {
            return col;
        }

        public final void setCol(int value)
        {
            col = value;
        }

        private Node node;

        public final void setNode(Node value)
        {
            node = value;
        }
    }
}
