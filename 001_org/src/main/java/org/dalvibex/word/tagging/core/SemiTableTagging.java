/*
 * Checks a re-tagged Word table against the tags an earlier pass stored on its cells and rows.
 * Matches are coloured green and counted; mismatches are highlighted, counted as misses, printed
 * and given a comment showing the old placeholder text. process first builds the mapped logic
 * table from the section and table id of a mapped cell control. It then walks each row's first
 * cell, finds a placeholder by the cell's text, wraps the cell as an anchor and compares the
 * placeholder name with the stored old tag. Finally checkTuples walks the rows again, tracking the
 * tuple whose header placeholders appear in the latest tagged row, and wraps and compares the
 * untagged rows after it.
 */
package org.dalvibex.word.tagging.core;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.MapLogicRow;
import org.dalvibex.word.tagging.MapLogicSection;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.VerticalMergeType;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdCellControl;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.utils.StringHelper;

import system.lang.CLRString;

@Deprecated
public class SemiTableTagging {
    private DocumentMapping mapping;

    private TagResult r;

    private WdTable table;

    private MapLogicTable lt;

    /**
     * -1 means no table id is known; findSection overwrites this field for every MapInfo cell it
     * inspects.
     */
    private int tableId = -1;

    private MapSection section;

    public SemiTableTagging(WdTable tab, DocumentMapping mapping) {
        this.mapping = mapping;
        this.table = tab;
    }

    /**
     * Returns at the first mapped cell that yields both a section and a table id. If none does, it
     * returns whatever section the last inspected MapInfo left, possibly alongside a tableId of
     * -1, and null if no cell maps to a MapInfo.
     */
    MapSection findSection(WdTable table) {
        for (WdRow row : table.getRows()) {
            for (WdCell cell : row.getCells()) {
                IWordControl control = cell.getTargetControl();
                if (control != null) {
                    IMapInfo mi = mapping.getMapping(control.getTag());
                    if (mi instanceof MapInfo) {
                        MapInfo mapInfo = (MapInfo) mi;
                        tableId = StringHelper.getTableIDFromCellAddress(mapInfo.getCellAddress());
                        section = mapInfo.getTrueSection();
                        if (section != null && tableId != -1) {
                            return section;
                        }
                    }
                }
            }
        }
        return section;
    }

    private MapLogicTable buildLogicTable() {
        MapSection mapSection = findSection(table);
        if (mapSection == null) {
            return null;
        }

        WdLogicTable lt = new WdLogicTable(table);
        lt.normalizeMatrix();

        MapLogicSection mls = new MapLogicSection(mapSection, table.getOwnerDocument(), lt, false, true);
        // A table made of a single logic cell, in a section that holds one table, is tagged
        // directly with the section's single-cell mapping. Returning null then makes process stop
        // without row checks.
        if (lt.getLogicRows().size() == 1 && lt.getLogicRows().get(0).getCells().size() == 1) {
            if (mls.getTableCount() == 1) {
                MapInfo mi = mls.getSingleCellMapping();
                if (mi != null) {
                    // 这个列表区是在事实区的左列。
                    WdCell cell = lt.getLogicRows().get(0).getCell(0).getPrimaryCell();
                    WdCellControl cc = cell.wrapCellControl(mi);
                    cc.setTag(mi.getName());
                    cc.setMapInfo(mi);
                    return null;
                }
            }
        }

        // A table id missing from the section's logic tables, including -1, leaves nothing to
        // check.
        if(mls.getLogicTables().containsKey(this.tableId) ==false)
        {
            //无法定位表格
            return null;
        }
        this.lt=mls.getLogicTables().get(this.tableId);
        return this.lt;
    }

    /**
     * Looks only at column 0 of each logic row and returns the first MapPlaceholder whose word
     * text equals the given text exactly, with no trimming. Null rows are skipped, and null is
     * returned when nothing matches.
     */
    private IMapInfo findPlaceholder(MapLogicTable lt,String wordText)
    {
        for(int k=0,rows=lt.getRowCount();k<rows;k++)
        {
            MapLogicRow row=lt.getRow(k);
            if(row==null)
            {
                continue;
            }
            MapInfo cm=row.getCellMapping(0);
            if(cm!=null && cm instanceof MapPlaceholder)
            {
                MapPlaceholder mph=(MapPlaceholder)cm;
                if(wordText.equals(mph.getWordText()))
                {
                    return mph;
                }
            }
        }
        return null;
    }


    private void highlightCell(WdCell cell)
    {
        cell.highlight(true);
    }

    private void highlightGreen(WdCell cell)
    {
        cell.highlight("green");
    }

    public void process(TagResult result) {
        this.r = result;
        MapLogicTable lt = buildLogicTable();

        if (lt == null) {
            return;
        }

        for (WdRow row : table.getRows()) {
            if (row.getCells().size() == 0) {
                continue;
            }

            WdCell cell = row.getCell(0);

            // 已经标记过的不再处理。
            if (cell.getTargetControl() != null) {
                continue;
            }

            // This attribute holds the tag that SemiTaggingMock.removeLineItemControls stripped
            // from the cell; it is null when no tag was recorded.
            String oldTag = cell.getAttributeValue(WordDocument.gbiccOldTag);
            String wordText = null;

            IMapInfo mi = mapping.getMapping(oldTag);
            if (mi != null && mi instanceof MapPlaceholder) {
                wordText = ((MapPlaceholder)mi).getWordText();
            }

            //
            // 判断源表格中占位文字是否相同（内容）。
            //
            String newWordText = cell.getInnerText();
            // A blank cell is skipped when it continues a vertical merge or when its old tag maps
            // to nothing. Otherwise the template had a placeholder here that the report left
            // empty, so the cell is reported as a miss.
            if (StringUtils.isEmpty(newWordText)) {
                if (cell.getVerticalMergeType() == VerticalMergeType.Merge) {
                    continue;
                }

                if (mi == null) {
                    // 一定是你没有标注表格的错误。不管。
                    continue;
                }

                highlightCell(cell);
                result.addMiss(mi.getName());
                System.out.println("ERR: (报告)" + newWordText + "---" + "(模板) " + oldTag + " " + wordText);
                cell.createComment("[" + result.getMissCount() + "]原标记：" + wordText);
                continue;
            }


            // The cell is wrapped as an anchor as soon as a placeholder matches, before the name
            // is compared, so a wrapped cell can still be reported below.
            IMapInfo cellMi = findPlaceholder(lt,newWordText);
            if(cellMi!=null)
            {//打定位标签
               WdCellControl cc = cell.wrapCellControl(cellMi);
               cc.setAnchor(true);
            }
            // With no match the tag is "", which equals only an old tag of "". For example, text
            // with no placeholder and an old tag of "A1" gives "" against "A1", so the cell is
            // reported as a miss.
            String cellTag = cellMi != null ? cellMi.getName() : "";
            //
            // 判断内容是否相同。
            //
            if (!cellTag.equals(oldTag)) {
                highlightCell(cell);
                System.out.println("ERR: (报告)" + newWordText + " " + cellTag + " ---" + "(模板) " + oldTag + " "+ wordText);
                result.addMiss(oldTag);
                cell.createComment("[" + result.getMissCount() + "]原标记：" + wordText);
                continue;
            }
            // Only a non-empty matching name counts as found; an empty name reaches this point
            // only when the old tag was "".
            if (!StringUtils.isEmpty(cellTag)) {
                this.highlightGreen(cell);
                result.findCount++;
            }

        }//for

        checkTuples(lt);
    }

    /**
     * The current tuple carries over from row to row. It is replaced only by a row whose tagged
     * cells hold placeholders, and it becomes null when those placeholders match no tuple header.
     * Rows with a row-level control and rows without cells are skipped and do not change it.
     */
    private void checkTuples(MapLogicTable lt) {
        SemiTupleCollection tuples = lt.findSemiTupleRows();
        if(tuples ==null)
        {
            return;
        }
        SemiTupleContext current=null;

        Set<IMapInfo> findValues = new HashSet<>();
        int rows=table.getRows().size();
        for (int i = 0; i < rows; i++) {
            WdRow row = table.getRow(i);
            if(row.getMoveTargetControl()!=null)
            {
                continue;
            }
            if(row.getCells().size()==0)
            {//空行
                continue;
            }

            findValues.clear();
            boolean found=false;
            for(WdCell cell:row.getCells())
            {
                IWordControl tc=cell.getTargetControl();
                if(tc==null)
                {
                    continue;
                }
                found=true;
                IMapInfo mi=this.mapping.getMapping(tc.getTag());
                if(mi instanceof MapPlaceholder)
                {
                    findValues.add(mi);
                }
            }

            // A row with controls but no placeholders keeps the previous tuple.
            if(findValues.isEmpty()==false)
            {
                current=this.findTupleContext(tuples,findValues);
            }
            // Any target control in a row, placeholder or not, exempts that row from the tuple
            // comparison.
            if(found==false)
            {//本行没有标签
               // The loop picks the rightmost cell whose trimmed text is non-blank and that does
               // not continue a vertical merge. For cells "Name", "", "" it picks cell 0; if every
               // cell is blank it keeps the last cell.
               WdCell lastCell=row.getCell(row.getCells().size()-1);//默认采用最后一个单元格
                //从最后单元格开始查找第一个不空，不合并的单元格。
                 for(int k=row.getCells().size()-1;k>-1;k--)
                 {
                     WdCell cell=row.getCell(k);
                     if(StringUtils.isEmpty(CLRString.trim(cell.getInnerText()))==false && cell.getVerticalMergeType()!=VerticalMergeType.Merge)
                     {
                         lastCell=cell;
                         break;
                     }
                  }

                 if(current!=null) {//需要披露集合信
                     // The row is wrapped in the tuple's control, titled with the tuple's label,
                     // before the comparison, so it stays wrapped even when reported.
                     row.wrapControl(current.getTuple()).setTitle(current.getTuple().getLabel());

                     // 标签比较
                     String oldTag = row.getAttributeValue(WordDocument.gbiccOldTag);
                     // The tuple's name is the expected tag and is compared with the old tag that
                     // removeLineItemControls saved on the row.
                     String tag = current != null ? current.getTuple().getName() : "";
                     IMapInfo mi = this.mapping.getMapping(oldTag);
                     String restag = current != null ? current.getTuple().toString() : "";
                     String wordText = mi != null ? mi.toString() : "";
                     if (!tag.equals(oldTag)) {
                         this.highlightCell(lastCell);
                         // 标注错误
                         System.out.println("ERR: (报告T)" + restag + " " + tag +
                                 " ---" + "(模板T) " + oldTag + " " + wordText);
                         r.missTupleCount++;
                         lastCell.createComment("原标记：" + wordText);
                         continue;
                     }
                     if (!StringUtils.isEmpty(tag)) {
                         this.highlightGreen(lastCell);
                         r.findTupleCount++;
                     }
                 }
                 else
                 {

                     //
                     //此处需要再尝试找一次，不能光根据标签查找。
                     String oldTag = row.getAttributeValue(WordDocument.gbiccOldTag);
                     // With no current tuple the expected tag is "", so only a row whose stored
                     // old tag is exactly "" passes without being reported; a null old tag is
                     // reported.
                     String tag = "";
                     IMapInfo mi = this.mapping.getMapping(oldTag);
                     String restag = "";
                     String wordText = mi != null ? mi.toString() : "";
                     if (!tag.equals(oldTag)) {
                         this.highlightCell(lastCell);
                         // 标注错误
                         System.out.println("ERR: (报告T)" + restag + " " + tag +
                                 " ---" + "(模板T) " + oldTag + " " + wordText);
                         r.missTupleCount++;
                         lastCell.createComment("原标记：" + wordText);
                         continue;
                     }
                     if (!StringUtils.isEmpty(tag)) {
                         this.highlightGreen(lastCell);
                         r.findTupleCount++;
                     }
                 }
            }//无标签

        }

    }

    /**
     * Returns the first tuple in list order that shares at least one header cell with the found
     * placeholders, so headers {A, B} and found {B, C} match on B. Membership relies on the equals
     * and hashCode of the IMapInfo objects, and null is returned when no tuple shares a header.
     */
    private SemiTupleContext findTupleContext(List<SemiTupleContext> items,Set<IMapInfo> findValues)
    {
        for(SemiTupleContext s:items)
        {
            int find=0;
            for(IMapInfo mi:s.getHeaderCells())
            {
                if(findValues.contains(mi))
                {
                    find++;
                }
            }
            if(find>0)
            {
                return s;
            }
        }

        return null;
    }
}
