/*
 * Builds a logical row-by-column grid for one HTML table element, expanding rowspan and colspan so
 * each covered slot points to the HtmlLogicCell of the td that owns it. Rows are gathered once,
 * leaving out rows of nested tables. NormalizeMatrix runs once, on first demand from getLogicRows
 * or HtmlLogicRow.getRowIndex, and both results are cached on the instance. Each cell also learns
 * through AddCell which slots it covers, and HtmlLogicCell uses that list to answer merge and edge
 * questions.
 */
package org.dalvibex.word.tagging.html;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

import system.lang.Int32;

public class HtmlTable {
    // HTML clamps colspan to this value
    private static final int MAX_COLSPAN = 1000;

    private Element htmlTable;

    /**
     * The node must be an Element; anything else fails the cast here.
     */
    public HtmlTable(Node tab) {
        htmlTable = (Element) tab;
    }

    public Element getHtmlTable() {
        return htmlTable;
    }

    private List<HtmlLogicRow> logicRows;


    public final List<HtmlLogicRow> getLogicRows() {
        if (logicRows == null)
            this.NormalizeMatrix();
        return logicRows;
    }

    private Elements rows;

    /**
     * Collects the tr elements of this table, not those of nested tables. The result is cached
     * after the first call.
     */
    public final Elements getRows() {
        if (rows == null) {
            rows = new Elements();
            for (Element tr : htmlTable.getElementsByTag("tr")) {
                if (closestTable(tr) == htmlTable)
                    rows.add(tr);
            }
        }
        return rows;
    }

    /**
     * Returns the nearest table ancestor, or null when there is none.
     */
    private static Element closestTable(Element e) {
        Element p = e.parent();
        while (p != null && !p.tagName().equalsIgnoreCase("table"))
            p = p.parent();
        return p;
    }


    public final void NormalizeMatrix() {
        // The matrix is built only once, and later calls return at once.
        if (logicRows != null)
            return;

        Elements rows = this.getRows();
        // One empty logical row is created for each tr up front, so rowspans can place cells into
        // rows the loop has not reached yet.
        logicRows = new ArrayList<HtmlLogicRow>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            HtmlLogicRow row = new HtmlLogicRow(this);
            logicRows.add(row);
        }

        int rcount = rows.size();

        for (int ri = 0; ri < rcount; ri++) {
            Element tr = rows.get(ri);
            HtmlLogicRow lrow = logicRows.get(ri);

            Elements tds = new Elements();
            // Only direct td children count; any other child tag is ignored.
            for (Element child : tr.children()) {
                if (child.tagName().equalsIgnoreCase("td"))
                    tds.add(child);
            }

            int colCount = tds.size();
            for (int colIndex = 0; colIndex < colCount; colIndex++) {
                Element tdItem = tds.get(colIndex);
                String span = tdItem.attr("colspan");
                String vspan = tdItem.attr("rowspan");

                // A missing colspan or rowspan counts as 1.
                int colspan = Int32.parse((!StringUtils.isEmpty(span)) ? span : "1", 1);
                int rowspan = Int32.parse((!StringUtils.isEmpty(vspan)) ? vspan : "1", 1);
                if (colspan > MAX_COLSPAN)
                    colspan = MAX_COLSPAN;
                // A rowspan that reaches past the last row is cut to the rows that remain. With 3
                // rows, a cell on row 1 with rowspan 5 covers rows 1 and 2.
                if (rowspan > rcount - ri)
                    rowspan = rcount - ri;

                HtmlLogicCell lcell = new HtmlLogicCell(tdItem);

                // 当前列号
                int ici = 0;

                List<HtmlLogicCell> cellCol = lrow.getCells();
                // The cell starts at the first null slot in this row. Slots before it are already
                // taken by earlier tds or by rowspans from rows above. Example: if row 0 placed a
                // rowspan cell in column 0, row 1 begins as [cell], and its first td starts at
                // column 1.
                for (int p = 0; p < cellCol.size(); p++) {
                    if (cellCol.get(p) == null) {
                        break;
                    } else {
                        ici++;
                    }
                }

                // Places slots column by column, then row by row, so the top-left slot is placed
                // and recorded first. HtmlLogicCell relies on this order for its primary, left,
                // top and last checks.
                for (int cs = 0; cs < colspan; cs++) {
                    for (int r = 0; r < rowspan; r++) {
                        if (cs == 0 && r == 0) {
                            lcell = new HtmlLogicCell(tdItem);
                            lrow.setItem(ici + cs, lcell);
                            lcell.AddCell(ri, ici + cs, tdItem);
                        } else {
                            // Slots in lower rows share the same HtmlLogicCell. Because logicRows
                            // is already assigned, getLogicRows returns that list here instead of
                            // normalizing again.
                            this.getLogicRows().get(ri + r).setItem(ici + cs, lcell);
                            lcell.AddCell(ri + r, ici + cs, lcell.getPrimaryCell());
                        }
                    }
                }
            }


        }
    }
}
