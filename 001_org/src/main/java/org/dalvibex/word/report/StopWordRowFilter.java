/*
 * Decides whether a Word table row holds a tuple's data. The constructor walks the tuple's mapping
 * tree once, gathering stop words from the tuple and its descendant items and tuples, along with
 * the names of all descendants. In isCandidateRow, the first cell bound to a mapped item decides
 * by name. A row with no such cell is rejected only when a cell's text equals a stop word.
 */
package org.dalvibex.word.report;

import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapTuple;

import system.lang.CLRString;

/**
 * 按停用词过滤行
 *
 */
class StopWordRowFilter
{
    /**
     * Includes form feed and the ideographic space U+3000, which the trim in isCandidateRow does
     * not remove.
     */
    public static final char[] whitespaces = { '\t', '\n', (char) 0xc, '\r', '\u0020', '\u3000' };

    private HashSet<String> childNames = new HashSet<String>();
    private HashSet<String> stopWords = new HashSet<String>();
    private DocumentMapping mapping;

    StopWordRowFilter(MapTuple tuple)
    {
        this.mapping = tuple.getOwnerDocument();
        collectStopWords(tuple);
    }

    private void collectStopWords(IMapInfo info)
    {
        if (info instanceof MapItemType)
        {
            MapItemType item = (MapItemType) info;
            if (item != null && !StringUtils.isEmpty(item.getStopWordsAsString()))
            {
                for (String s : item.getStopWords())
                {
                    stopWords.add(s);
                }
            }
        }

        if (info instanceof MapTuple)
        {
            MapTuple tuple = (MapTuple) info;
            if (tuple != null && !StringUtils.isEmpty(tuple.getStopWordsAsString()))
            {
                for (String s : tuple.getStopWords())
                {
                    stopWords.add(s);
                }
            }
        }
        // Every child's name is recorded at every depth, but recursion goes only into children
        // that have children of their own.
        for (IMapInfo child : info.getChildren())
        {
            childNames.add(child.getName());
            if (child.getChildren() != null && child.getChildren().size() > 0)
                collectStopWords(child);
        }
    }

    boolean isCandidateRow(WdLogicRow row)
    {
        for (WdLogicCell cell : row.getCells())
        {
            IWordControl control = cell.getTargetControl();
            if (control == null)
                continue;
            String tag = control.getTag();
            if (StringUtils.isEmpty(tag))
                continue;

            IMapInfo mi = this.mapping.getMapping(tag);
            if (!(mi instanceof MapItemType))
                continue;

            MapItemType item = (MapItemType) mi;
            // An item whose extended concept has a standard label is passed over and does not
            // decide the row.
            if (item != null && item.getExtendConcept() != null)
            {
                if (!StringUtils.isEmpty(item.getExtendConcept().getStandardLabel()))
                    continue;
            }

            // Returns on the first qualifying cell: true only if its tag is one of the collected
            // descendant names.
            return childNames.contains(tag);
        }

        // Reached only when no cell is bound to a deciding item; with no stop words, such a row is
        // accepted.
        if (stopWords.size() > 0)
        {
            for (WdLogicCell cell : row.getCells())
            {
                String text = cell.getPrimaryCell().getInnerText().trim();
                // All listed whitespace is removed, inner characters included, so "停 用" is
                // compared as "停用".
                if (CLRString.indexOfAny(text, whitespaces) != -1)
                {
                    for (char c : whitespaces)
                    {
                        text = StringUtils.remove(text, c);
                    }
                }

                // The match is on the whole cell text, not a substring of it.
                if (text.length() > 0 && stopWords.contains(text))
                    return false;
            }
        }

        return true;
    }
}
