/*
 * One logical cell of an HTML table grid. It keeps the primary td node and the list of (row,
 * column) grid slots the cell covers. HtmlTable.NormalizeMatrix fills that list through AddCell:
 * the primary slot comes first, then the remaining slots column by column and row by row within
 * each column. The merge and span queries are all derived from this list, so their answers depend
 * on that insertion order.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;

import org.w3c.dom.Node;

import system.lang.Int32;

public class HtmlLogicCell {
    public HtmlLogicCell(Node cell) {
        this.primaryCell = cell;
    }

    private ArrayList<CellPlacement> placements;

    private Node primaryCell;

    public final Node getPrimaryCell() {
        return primaryCell;
    }

    /**
     * A cell is merged when it covers more than one slot. A cell with no placements reports false.
     */
    public final boolean getIsMergeCell() {
        if (placements != null && placements.size() > 1) {
            return true;
        }
        return false;
    }

    /**
     * The merge is horizontal if any placement's column differs from the first placement's column.
     */
    public final boolean getIsHMerge() {
        if (this.placements != null && this.placements.size() > 1) {
            int col = this.placements.get(0).getCol();
            for (int i = 1; i < this.placements.size(); i++) {
                if (col != this.placements.get(i).getCol()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * The merge is vertical if any placement's row differs from the first placement's row.
     */
    public final boolean getIsVMerge() {
        if (placements != null && placements.size() > 1) {
            int row0 = placements.get(0).getRow();
            for (int i = 1; i < placements.size(); i++) {
                if (row0 != placements.get(i).getRow()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns the highest row minus the first placement's row, plus 1. This assumes the first
     * placement is the top row, which AddCell order guarantees. For example, rows 2, 3 and 4 give
     * 4 - 2 + 1 = 3.
     */
    public final int getRowSpan() {
        if (placements != null && placements.size() > 1) {
            int row0 = placements.get(0).getRow();

            int rowN = row0;
            int i;

            for (i = 1; i < placements.size(); i++) {
                if (rowN < placements.get(i).getRow()) {
                    rowN = placements.get(i).getRow();
                }

            }

            return rowN - row0 + 1;
        } else {
            return 1;
        }
    }

    /**
     * Uses the first placement found in the given row and returns true only if its column is
     * cellIndex. For example, with slots (1,2) and (1,3), column 2 is left and column 3 is not. A
     * row the cell doesn't occupy, or no placements at all, gives true.
     */
    public final boolean IsLeftCell(int logicRowIndex, int cellIndex, HtmlLogicRow row) {
        if (placements != null) {
            for (CellPlacement p : placements) {
                if (p.getRow() == logicRowIndex) {
                    if (p.getCol() == cellIndex) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }

    //判断指定的行列位置是否为当前Cell的主Cell.
    public final boolean IsPrimaryCell(int rowIndex, int cellIndex) {
        if (placements != null && placements.size() > 0) {
            CellPlacement p1 = placements.get(0);
            if (p1.getRow() == rowIndex && p1.getCol() == cellIndex) {
                return true;
            } else {
                return false;
            }
        }
        return true;

    }

    /**
     * Works like IsLeftCell with rows and columns swapped: it uses the first placement found in
     * the given column.
     */
    public final boolean IsTopCell(int logicRowIndex, int cellIndex, HtmlLogicRow row) {
        if (placements != null) {
            for (CellPlacement p : placements) {
                if (p.getCol() == cellIndex) {
                    if (p.getRow() == logicRowIndex) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Takes the column of the last placement in the given row, in list order. If the cell has no
     * placement in that row, the index stays -1 and the result is false for any real column.
     */
    public final boolean IsLastCell(int logicRowIndex, int cellIndex, HtmlLogicRow row) {
        if (placements != null) {

            int lastCellIndex = -1;
            for (CellPlacement p : placements) {
                if (p.getRow() == logicRowIndex) {
                    lastCellIndex = p.getCol();
                }
            }
            if (lastCellIndex == cellIndex) {
                return true;
            } else {
                return false;
            }
        }
        return true;

    }

    /**
     * Reads the "colSpan" attribute of the primary node. When the attribute is absent, the value
     * is "0", so the result is 0 rather than 1.
     */
    public final int getGridSpanCount() {

        String gridSpan0 = "0";
        Node colspan = primaryCell.getAttributes().getNamedItem("colSpan");
        if (colspan != null) {
            gridSpan0 = colspan.getNodeValue();
        }

        return Int32.parse(gridSpan0, 0);
    }

    /**
     * Placements are appended in call order and the list is created on first use. Span and edge
     * queries rely on the first call being the primary slot.
     */
    public final void AddCell(int rowIndex, int cellIndex, Node cell) {
        if (placements == null) {
            placements = new ArrayList<CellPlacement>();
        }

        CellPlacement p = new CellPlacement();
        p.setRow(rowIndex);
        p.setCol(cellIndex);
        p.setCell(cell);
        placements.add(p);
    }

    /**
     * Records one grid slot covered by the cell, together with the DOM node given for it.
     */
    private static class CellPlacement {
        public final int getRow() {
            return row;
        }

        public final void setRow(int value) {
            row = value;
        }

        private int row;

        public final int getCol() {
            return col;
        }

        public final void setCol(int value) {
            col = value;
        }

        private int col;

        public final void setCell(Node value) {
            cell = value;
        }

        private Node cell;
    }
}
