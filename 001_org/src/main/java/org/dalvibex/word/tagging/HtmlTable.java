/*
 * Wraps an HTML table element and builds a logical grid from it on demand. Each tr becomes an
 * HtmlLogicRow. Each td is placed at its row's first free slot and copied into every slot its
 * colspan and rowspan cover, so spans from earlier rows reserve slots in later ones. getLogicRows
 * builds the grid the first time it is asked for it, then reuses the cached result.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import system.lang.Int32;

public class HtmlTable {

    private Element htmlTable;
    private List<HtmlLogicRow> logicRows;
    private NodeList rows;

    public HtmlTable(Node tab) {
        htmlTable = (Element) tab;
    }

    public Element getHtmlTable() {
        return htmlTable;
    }

    public final List<HtmlLogicRow> getLogicRows() {
        if (logicRows == null) {
            NormalizeMatrix();
        }

        return logicRows;
    }

    public final NodeList getRows() {
        if (rows == null) {
            // getElementsByTagName searches all descendants, so rows of nested tables are included
            // in the row list.
            rows = htmlTable.getElementsByTagName("tr");
        }
        return rows;
    }

    public final void NormalizeMatrix() {
        // The grid is built only once; later calls return immediately.
        if (logicRows != null) {
            return;
        }

        logicRows = new ArrayList<HtmlLogicRow>(getRows().getLength());
        NodeList rs = getRows();

        // All rows are created up front so a cell with a rowspan can write into rows that have not
        // been processed yet.
        for (int rnn = 0; rnn < getRows().getLength(); rnn++) {
            HtmlLogicRow lr = new HtmlLogicRow(this);
            logicRows.add(lr);
        }

        int ri = 0;
        int ril = rs.getLength();
        while (ri < ril) {
            Element r = (Element) rs.item(ri);
            HtmlLogicRow row = logicRows.get(ri);

            NodeList cs = r.getElementsByTagName("td");
            int ci = 0;
            int cil = cs.getLength();
            while (ci < cil) {
                Element cell = (Element) cs.item(ci);
                Node colspanNode = cell.getAttributes().getNamedItem("colspan");
                Node rowspanNode = cell.getAttributes().getNamedItem("rowspan");
                String colspan = colspanNode != null ? colspanNode.getNodeValue() : "1";
                String rowspan = rowspanNode != null ? rowspanNode.getNodeValue() : "1";
                // A missing or unreadable span falls back to 1.
                int gridSpan = Int32.parse(colspan, 1);
                int rowSpan = Int32.parse(rowspan, 1);

                HtmlLogicCell logicCell = new HtmlLogicCell(cell);

                int offset = 0;

                List<HtmlLogicCell> tempCells = row.getCells();
                // The offset is the number of leading filled slots, i.e. the first free column.
                // For example, if row 0 has a td with rowspan=2 at column 0, row 1's slot 0 is
                // already taken, so row 1's first td goes to column 1.
                for (int i = 0; i < tempCells.size(); i++) {
                    if (tempCells.get(i) == null) {
                        break;
                    }
                    offset++;
                }

                for (int gi = 0; gi < gridSpan; gi++) {
                    // The rowspan is clamped so that spans running past the last tr are ignored.
                    for (int ggi = 0; ggi < rowSpan && ri + ggi < logicRows.size(); ggi++) {
                        if (gi == 0 && ggi == 0) {
                            logicCell = new HtmlLogicCell(cell);
                            row.setItem(offset + gi, logicCell);
                            logicCell.AddCell(ri, offset + gi, cell);
                        } else {
                            //设置合并单元格中的剩余空单元格为相同
                            getLogicRows().get(ri + ggi).setItem(offset + gi, logicCell);
                            // Covered slots point to the same logical cell, and their placement
                            // records the primary td node.
                            logicCell.AddCell(ri + ggi, offset + gi, logicCell.getPrimaryCell());
                        }
                    }
                }
                ci++;
            }

            ri++;
        }
    }
}
