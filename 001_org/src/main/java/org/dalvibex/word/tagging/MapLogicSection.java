/*
 * Groups a section's leaf mappings into logical tables keyed by the table id parsed from each
 * leaf's cell address. Construction flattens all descendants, skips composite nodes and leaves
 * without an address, creates one MapLogicTable per id on first sight (linked back to this
 * section) and indexes each cell into it. Afterwards placeholders may be cleared per table, and id
 * -1 is reported and dropped.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.utils.StringHelper;

/**
 * 一个逻辑区域，映射一个section中的所有tag对应word模板中的表格，一个section可能对应多个表格
 */
public class MapLogicSection
{
    private final MapSection section;

    /**
     * Package-level shortcut that always clears spanned placeholders and disables precaching.
     */
    MapLogicSection(MapSection section, WordDocument wd, WdLogicTable logicWordTable)
    {
        this.section = section;
        fillTables(section, wd, logicWordTable, true,false);
    }

    public MapLogicSection(MapSection section, WordDocument wd, WdLogicTable logicWordTable, boolean clearupSpann, boolean Precache)
    {
        this.section = section;
        fillTables(section, wd, logicWordTable, clearupSpann,Precache);
    }

    private void fillTables(MapSection section, WordDocument wd, WdLogicTable logicWordTable, boolean clearupSpann, boolean precache) {
        if (section.getChildren() == null) return;
        List<IMapInfo> maps = flattenChildren(section); //获得所有子孙的map info
        for (IMapInfo im : maps)
        {
            // Composite nodes are skipped here because their descendants already appear in the
            // flattened list.
            MapInfo mp     = im instanceof MapInfo ? (MapInfo) im : null; //如果可以转换为mapinfo，就是叶子,否则是复合节点
            if (mp == null || StringUtils.isEmpty(mp.getCellAddress())) continue;
            MapLogicTable table = null;
            int id = StringHelper.getTableIDFromCellAddress(mp.getCellAddress());
            // Reusing an existing table keeps every leaf addressed to the same table id inside one
            // MapLogicTable.
            if(logicTables.containsKey(id))
            {
                table = logicTables.get(id);
            }
            else {
                table = new MapLogicTable(id, logicWordTable, precache);
                table.logicSection = this;
                logicTables.put(id, table);
            }
            table.indexCell(mp, wd);
        }

        if(clearupSpann)
        for (MapLogicTable logicTable : logicTables.values().toArray(new MapLogicTable[0]))
        {
            logicTable.clearSpannedPlaceholders();
        }
        // 表号为 -1 的逻辑表表示映射有误，报告后移除
        if(logicTables.containsKey(-1)){
            System.err.println("映射逻辑表含有错误信息："+section.getTitle() + " TAG: "+ section.getName());
            logicTables.remove(-1);
        }


    }

    /**
     * Pre-order walk: each child is followed by its own descendants, so children A(with B) and C
     * give A, B, C; returns an empty list when there are no children.
     */
    List<IMapInfo> flattenChildren(IMapInfo parent)
    {
        List<IMapInfo> list = new ArrayList<IMapInfo>();
        if (parent.getChildren() != null)
        {
            for (IMapInfo child : parent.getChildren())
            {
                list.add(child);
                if (child.getChildren() != null) list.addAll(flattenChildren(child));
            }
            return list;
        }
        return list;
    }

    /**
     * Field initializers run before the constructor body, so this map exists when fillTables runs.
     */
    Map<Integer, MapLogicTable> logicTables = new HashMap<Integer, MapLogicTable>();
    
    /**
     * 所有相关表格
     */
    public Map<Integer, MapLogicTable> getLogicTables()
    {
        return logicTables;
    }

    public int getTableCount()
    {
        return logicTables.size();
    }

    /**
     * 替换只有一个表格且只有一个元素时，需要返回这个mapinfo
     */
    public MapInfo getSingleCellMapping()
    {
        // Only a section with one table whose first row holds exactly one cell yields a mapping;
        // otherwise null.
        if (getTableCount() != 1) return null;
        for (MapLogicTable table : logicTables.values())
        {
            if (table.getRowCount() != 1) continue;
            MapLogicRow row = table.getRow(0);
            if (row == null || row.cells.size() != 1) continue;
            for (MapLogicCell c : row.cells.values())
                if (c != null && c.activeMapping != null) return c.activeMapping;
        }
        return null;
    }

    /** 区域中的原始映射信息
     */
        public MapSection getSection() {
        return section;
    }

}
