/*
 * Describes a row range in a table, marked by a field and anchored by an optional title cell. The
 * range is kept as fromIndex and toIndex, which default to -1 and Integer.MAX_VALUE, plus a
 * separate end index. setTitleCell derives fromIndex from the title cell's links, and getRowIndex
 * prefers the title cell's own row. The natural ordering uses fromIndex, while DEFAULT_CMP orders
 * by getRowIndex.
 */
package org.dalvibex.word.tagging.core;

import java.util.Comparator;

/**
 * 特定字段标记的行区域。
 */
public class RowRegion implements Comparable<RowRegion> {
    static class RowIndexComparator implements Comparator {

        public int compareRowIndex(RowRegion x, RowRegion y) {
            // Orders by getRowIndex, so regions with a title cell sort by that cell's row rather
            // than by fromIndex.
            return x.getRowIndex() - y.getRowIndex();
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareRowIndex((RowRegion) o1, (RowRegion) o2);
        }
    }

    public int getFromIndex() {
        return fromIndex;
    }

    public void setFromIndex(int fromIndex) {
        this.fromIndex = fromIndex;
    }

    public int getToIndex() {
        return toIndex;
    }

    public void setToIndex(int toIndex) {
        this.toIndex = toIndex;
    }

    //当前行所在单信息，类似于"3. 标题"的信息。
    public TableCell getTitleCell() {
        return titleCell;
    }

    public void setTitleCell(TableCell titleCell) {
        this.titleCell = titleCell;
        // The title cell must not be null. fromIndex is taken from the links only when they
        // identify one cell: a single link gives its row, and several links give the first link's
        // row when every other link is null or points to the same cell. Otherwise, or when links
        // is null or empty, fromIndex keeps its value.
        if (titleCell.links != null) {
            if (titleCell.links.length == 1) {
                fromIndex = titleCell.links[0].row;
            } else if (titleCell.links.length > 1) {
                CellBinding link = titleCell.links[0];
                for (int i = 1; i < titleCell.links.length; i++) {
                    if (titleCell.links[i] == null || titleCell.links[i].cell == link.cell) {
                    } else {
                        link = null;
                        break;
                    }
                }
                if (link != null) {
                    fromIndex = link.row;
                }
            }
        }
    }

    //返回开始行索引。
    public int getRowIndex() {
        return titleCell != null ? titleCell.rowIndex : fromIndex;
    }

    private TableCell titleCell;

    private int fromIndex = -1;
    private int toIndex = Integer.MAX_VALUE;

    /**
     * The template's end row, kept apart from toIndex; it defaults to Integer.MAX_VALUE and is
     * changed only through setEndRowIndex.
     */
    private int endIndex = Integer.MAX_VALUE;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Shows the link range [fromIndex,toIndex) and then the template range
        // [getRowIndex,endIndex); this needs a title cell.
        sb.append(titleCell.getDisplayText()).append("[");
        sb.append(fromIndex).append(",").append(toIndex).append(")");

        sb.append(" Template @[");
        sb.append(getRowIndex()).append(",").append(this.getEndRowIndex()).append(")");
        return sb.toString();
    }

    @Override
    public int compareTo(RowRegion o) {
        // Natural order uses fromIndex alone, so it can differ from DEFAULT_CMP whenever a title
        // cell's row differs from fromIndex.
        return fromIndex - o.fromIndex;
    }

    public static Comparator<RowRegion> DEFAULT_CMP = new RowIndexComparator();

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    private boolean valid = true;

    public int getEndRowIndex() {
        return endIndex;
    }

    public void setEndRowIndex(int endRowIndex) {
        endIndex = endRowIndex;
    }

    private String listFormat;
    private int indent;

    public String getListFormat() {
        return listFormat;
    }

    public void setListFormat(String format) {
        this.listFormat = format;
    }

    public int getIndent() {
        return indent;
    }

    public void setIndent(int value) {
        indent = value;
    }
}
