/*
 * Renders the XML of a Word table, content control or cell as HTML markup. Each static entry point
 * makes a fresh instance, gives it a control, a cell or a table, and reads the one html buffer
 * that the recursive append methods share. appendElement chooses by local name: tables go to
 * appendTable and paragraphs to appendParagraph, field and text values are escaped and appended,
 * and any other element is walked through to its children. appendTable normalizes the table, then
 * writes a td for each logical cell and turns merged cells into colspan and rowspan.
 */
package org.dalvibex.word.tagging;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class OpenXml2Html {
    private WdContentControl control;
    private XdmElement cell;

    public static String ToHtml(WdContentControl control) {
        OpenXml2Html xml2Html = new OpenXml2Html();
        xml2Html.control = control;
        return xml2Html.buildHtml();
    }

    public static String ToHtml(WdCell cell) {
        OpenXml2Html xml2Html = new OpenXml2Html();
        xml2Html.cell = cell;
        return xml2Html.buildHtml();
    }

    /**
     * Shared by all append methods and never cleared, so an instance renders a single source.
     */
    private StringBuilder html = new StringBuilder();

    private String buildHtml() {
        String text = null;
        if (control != null) {
            // Root moves from the control to its sdtContent child and then to a tc inside that;
            // for example sdt > sdtContent > tc > p renders the tc's paragraphs, while sdt >
            // sdtContent > p renders the paragraph itself.
            XdmElement root = control, content = XdmHelper.element(control, "sdtContent");
            if (content != null) {
                root = content;
            }
            if (root != null && "sdtContent".equals(root.getLocalName())) {
                XdmElement cell = XdmHelper.element(root, "tc");
                if (cell != null) {
                    root = cell;
                }
            }
            // Only element children are rendered; text or other nodes directly under the root are
            // skipped.
            for (XdmNode node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.isElement()) {
                    appendElement((XdmElement) node);
                }
            }
            text = html.toString();
        } else {
            // Reached only when control is null, so cell must be set for getFirstChild to work.
            XdmElement root = this.cell;
            for (XdmNode node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.isElement()) {
                    appendElement((XdmElement) node);
                }
            }
            text = html.toString();
        }
        return text;
    }

    /**
     * Goes straight to appendTable and skips the root selection in buildHtml.
     */
    public static String TableToHtml(WdTable table) {
        OpenXml2Html xml2Html = new OpenXml2Html();
        xml2Html.appendTable(table);
        return xml2Html.html.toString();
    }

    private void appendElement(XdmElement e) {
        String local = e.getLocalName();
        if ("tbl".equals(local)) {
            appendTable(e);
        } else if ("p".equals(local)) {
            // A p element that is not a WdParagraph produces no output, and neither do its
            // children.
            if (e instanceof WdParagraph) {
                appendParagraph((WdParagraph) e);
            }
        } else if ("fldChar".equals(local)) {
            // Writes the field value stored on the fldChar element, escaped; a missing or empty
            // value adds nothing.
            String value = e.getAttributeValue(WdFldChar.QNAME_FLD_VALUE);
            if (!StringUtils.isEmpty(value)) {
                html.append(StringEscapeUtils.escapeHtml4(value));
            }
        } else if ("t".equals(local)) {
            String text = StringEscapeUtils.escapeHtml4(e.getInnerText());
            boolean space = false;
            // Spaces become &nbsp; after escaping, so the entity is not escaped again and the
            // browser keeps consecutive spaces.
            if ("preserve".equals(e.getAttributeValue(WordDocument.xmlSpace))) {
                space = true;
                // For example "a  b" becomes "a&nbsp;&nbsp;b"; without preserve the spaces are
                // appended unchanged.
                text = StringUtils.replace(text, " ", "&nbsp;");
            }
            html.append(text);
        } else {
            // Elements such as runs write no markup of their own, and only their content reaches
            // the output.
            appendChildren(e);
        }
    }

    private void appendChildren(XdmElement e) {
        for (XdmNode node = e.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.isElement()) {
                appendElement((XdmElement) node);
            }
        }
    }

    private void appendParagraph(WdParagraph p) {
        html.append("<p  style=\"margin:0cm");
        String align = p.getTextAlign();
        // The alignment is escaped before it goes into the style attribute; for center the opening
        // tag reads <p  style="margin:0cm;text-align:center">.
        if (align != "left") {
            html.append(";text-align:").append(StringEscapeUtils.escapeHtml4(align)).append("\"");
        } else {
            html.append("\"");
        }
        html.append(">");
        appendChildren(p);
        html.append("</p>");
    }

    // 以下为表格生成
    private void appendTable(XdmElement e) {
        if (!(e instanceof WdTable)) {
            appendChildren(e);
            return;
        }

        WdTable table = (WdTable) e;

        table.NormalizeMatrix();

        html.append("<table");
        html.append(" style=\"margin-left:5pt; border-collapse:collapse;mso-border-alt:solid windowtext .5pt; mso-padding-alt:0cm 5.4pt 0cm 5.4pt\"");
        html.append(" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" width=\"620\"");
        html.append(" >");

        // Both indices start at -1 and are incremented first, so they hold the zero-based position
        // of the current row and cell that IsPrimaryCell checks.
        int rowIndex = -1;
        for (WdLogicRow xRow : table.getLogicRows()) {
            rowIndex++;
            html.append("<tr>");
            int cellIndex = -1;
            for (WdLogicCell xCell : xRow.getCells()) {
                cellIndex++;
                WdCell xTd = xCell.getPrimaryCell();
                boolean mergeCell = xCell.isMergeCell();
                // A merged cell is listed at each position it covers but written only where
                // IsPrimaryCell holds; a cell spanning 2 columns and 3 rows becomes one td with
                // colspan="2" rowspan="3".
                if (mergeCell) {
                    if (!xCell.IsPrimaryCell(rowIndex, cellIndex)) {
                        continue;
                    }
                }

                html.append("<td ");
                if (mergeCell) {
                    int gridSpanCount = xTd.getGridSpanCount();
                    //colspan
                    if (gridSpanCount > 1) {
                        html.append(" colspan=\"").append(gridSpanCount).append("\"");
                    }
                    int rowSpan = xCell.getRowSpan();
                    //rowSpan
                    if (rowSpan > 1) {
                        html.append(" rowspan=\"").append(rowSpan).append("\"");
                    }
                }
                // Vertical alignment defaults to top, and Word's center is renamed to middle,
                // which is then written without a valign attribute.
                String align = "top";
                XdmElement tcPr = XdmHelper.element(xTd, "tcPr");
                XdmElement vAlign = tcPr != null ? XdmHelper.element(tcPr, "vAlign") : null;
                if (vAlign != null) {
                    align = vAlign.getAttributeValue(WordDocument.val);
                    if ("center".equals(align)) {
                        align = "middle";
                    }
                }
                if (align != "middle") {
                    html.append(" valign=\"").append(StringEscapeUtils.escapeHtml4(align)).append("\"");
                }
                html.append(">");
                // 获取段落数量，如果不是1个就自己处理输出段落
                List<WdParagraph> cps = XdmHelper.GetTypedChildren(xTd, "p");
                // Zero or several paragraphs are each wrapped in their own p. A single paragraph
                // whose align is left is written without a wrapper, and its children go straight
                // into the td.
                if (cps.size() != 1) {
                    for (WdParagraph p : cps) {
                        appendParagraph(p);
                    }
                } else {
                    if (cps.get(0).getTextAlign() == "left") {
                        appendChildren(cps.get(0));
                    } else {
                        appendParagraph(cps.get(0));
                    }
                }

                html.append("</td>");
            }
            html.append("</tr>");
        }
        html.append("</table>");
    }
}
