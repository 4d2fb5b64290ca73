/*
 * Models one row of a logical mapping table, keeping its cells in a RowCells keyed by column index
 * and pointing back to the owning MapLogicTable. Cells are created only through addCell, which
 * derives the column from the mapping's cell address and links the new cell to this row. Row-level
 * queries either step through columns 0 to getColumnCount minus 1 or iterate over the stored
 * cells, delegating each test to MapLogicCell. isTotalRowOf reaches a second row through the owner
 * table and compares this row's rule expressions with that row's tags.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.log4j.Logger;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.utils.StringHelper;

import system.lang.MutableInteger;

public class MapLogicRow {

    /**
     * Column-indexed cell store; entrySet yields Integer column keys mapped to cells.
     */
    final RowCells cells;
    static final Logger logger = Logger.getLogger(MapLogicRow.class);
    final int rowIndex;
    private final MapLogicTable ownerTable;

    public MapLogicTable getOwnerTable() {
        return ownerTable;
    }

    public Collection<MapLogicCell> getCells() {
        return cells.values();
    }

    public boolean isEmpty(){
        if(cells == null || cells.isEmpty()) return true;
        else return false;
    }


    /**
     * Fills and returns the caller's set, creating one when null, so results from several rows can
     * be merged.
     */
    public Set<String> getRowTags(Set<String> rowTags){
       if(rowTags == null) rowTags = new HashSet<String>();


        //添加当前行中的各单元格的标签
        MapLogicCell cell;
        for(int i=0,n=getColumnCount();i<n;i++){
            cell = getCell(i);
            if(cell == null) continue;

            cell.findTags(rowTags);
        }

       return rowTags;
    }

    /**
     * 判断当前行的首个单元格是否为序列项
     */

    public boolean isSerialRow() {
        MapLogicCell cell = getCell(0);
        if(cell != null && cell.isSerialConcept()) return true;
        return false;
    }

    /**
     * 判断当前行中是否包括有指定名称的项目
     * @param concept  指定名称的标签
     * @return 如果包含返回true，如果不包含返回false
     */

    public boolean hasConceptItem(String concept){
        MapLogicCell cell;

        for(int i=0,n=getColumnCount();i<n;i++) {

            cell = getCell(i);
            if(cell == null) continue;

            if(cell.hasConceptItem(concept)) return true;

        }

        return false;
    }

    public MapLogicRow( int id, MapLogicTable table){
        rowIndex = id;
        cells = new RowCells(this);
        ownerTable = table;
    }

    public void findMapping(Set<IMapInfo> tags){
        MapLogicCell cell;
        int n = getColumnCount();

        for(int i=0;i<n;i++){
            cell = getCell(i);
            if(cell == null) continue;

            cell.findMapping(tags);
        }
    }


    /**
     * 判断是否为标题行
     */

    public boolean isTitleRow() {
        int n = getColumnCount();

        boolean result = false;
        MapLogicCell cell;
        for(int i=0;i<n;i++){
            cell = getCell(i);
            if(cell == null) continue;

            //如果为项目项，返回false
            if(cell.isCommonItemCell()) return false;
            if(!result && cell.isTitleCell()) result = true;
        }

        return result;
    }

    /**
     * Checks only the active mapping's name in each cell; extra mappings are ignored.
     */
    public boolean isTitleRow(Set<String> tags){
        int n = getColumnCount();

        MapLogicCell cell;
        for(int i=0;i<n;i++){
            cell = getCell(i);
            if(cell == null) continue;

            if(cell.activeMapping != null && tags.contains(cell.activeMapping.name)) return true;
        }

        return false;
    }

    public MapLogicCell getCell(int col){
        return cells.get(col);
    }

    /**
     * Tuple mappings are rejected with null; row and column are set on the cell before RowCells
     * receives it.
     */
    MapLogicCell addCell(MapInfo mapping, WordDocument document) {
        if(mapping instanceof MapTuple) return null;

        int colIndex = StringHelper.getColumnIndexFromCellAddress(mapping.getCellAddress());
        MapLogicCell cell = new MapLogicCell(mapping);
        cell.row = this;
        cell.columnIndex = colIndex;

        cells.addCell(colIndex, cell, document);
        return cell;
    }

    public int getRowIndex(){
        return rowIndex;
    }
    /**
     * Computes the column the same way addCell does, so the mapping is removed from the column it
     * was placed in.
     */
    void removeCell(MapInfo mapping) {
        if(mapping instanceof MapTuple ) return;

        int colIndex = StringHelper.getColumnIndexFromCellAddress(mapping.getCellAddress());
        cells.removeCell(colIndex, mapping);
    }

    /**
     * Steps across the requested columns, letting each placeholder column report its width and
     * skipping the columns it covers. With colIndex 2 and colSpan 3, a width of 2 at column 2
     * jumps to column 4, and a width of 1 there totals 3, so the result is true. Any column
     * failing the check gives false, and the total width must equal colSpan exactly.
     */
    public boolean isPlaceholderTagging(int colIndex, int colSpan){
        int n = colIndex + colSpan, coln = 0;

        for(int i=colIndex;i<n;i++){
            if(this.cells != null) {
                MutableInteger cols = new MutableInteger();
                if(!cells.isPlaceholderTagging(i, cols)) return false;
                coln += cols.intValue();
                if(cols.intValue() > 1) {
                    i += cols.intValue() - 1;
                }
            }
        }

        return (coln == colSpan);
    }

    /**
     * Returns the furthest column any cell reaches, key plus colspan, with a floor of 1. Cells at
     * column 0 with span 1 and column 2 with span 3 give 5; an empty row gives 1.
     */
    public int getColumnCount() {
        MapLogicCell cell;
        int newValue;
        int max = 1;
        for(Map.Entry<Integer, MapLogicCell> entry : cells.entrySet()){
            cell = entry.getValue();
            newValue = entry.getKey() + cell.getColspan();
            if(newValue > max) max = newValue;
        }

        return max;
    }

    public MapInfo getCellMapping(int iCol) {
        if(cells != null) return cells.getCellMapping(iCol);

        return null;
    }

    /**
     * Returns the tuple parent of the first stored cell whose active mapping has one, in RowCells
     * iteration order.
     */
    public ITuple getRowMapping(){
        if(this.cells != null) {
            for (MapLogicCell c : cells.values()) {
                if (c.activeMapping == null) continue;

                if (c.activeMapping.getParent() instanceof ITuple) {
                    return (ITuple) c.activeMapping.getParent();
                }
            }
        }

        return null;
    }

    /**
     * 行的列表格式
     */

    private String listFormat;
    /**
     * Computed once from the first cell's pure text and cached; with no cell at column 0 it caches
     * an empty string, and setting null forces a recompute on the next call.
     */
    public String getListFormat() {
        if(listFormat == null) {
            MapLogicCell cell = getCell(0);
            if(cell != null) {
                listFormat = StringHelper.getListFormat(cell.getPureText());
            }
            else {
                listFormat = "";
            }
        }

        return listFormat;
    }

    public void setListFormat(String value){
        listFormat = value;
    }

    public boolean isRowGroup(){
        for(MapLogicCell cell : cells.values()) {
            if(cell.isRowGroup()) {
                return true;
            }
        }

        return false;
    }

    /**
     * This row counts as a total row when a complex rule expression on one of its items references
     * a tag of the other row with '$'. A missing row or one without tags gives false.
     */
    public boolean isTotalRowOf(int subRowIndex) {
        Set<String> subRowTags = new HashSet<String>();
        Set<IMapInfo> totalTags = new HashSet<IMapInfo>();

        findMapping(totalTags);
        MapLogicRow subRow = ownerTable.getRow(subRowIndex);
        if(subRow != null) {
            subRowTags = subRow.getRowTags(subRowTags);
        }

        if(subRowTags.isEmpty()) return false;

        for(IMapInfo tag : totalTags) {
            if(tag instanceof MapItemType) {
                for(ComplexRule rule : ((MapItemType) tag).getComplexRules()) {
                    String expression = rule.getExpression();
                    if(StringUtils.isEmpty(expression)) continue;
                    if(subRowTags.isEmpty()) continue;

                    if(hasDetailReference(expression, subRowTags)) return true;
                }
            }

        }

        return false;
    }

    /**
     * Uses the same first-occurrence test as MapLogicCell.isDetailOfExpr: the character before the
     * first match must be '$'.
     */
    private boolean hasDetailReference(String expression, Set<String> subRowTags) {

        int index;
        for(String tag : subRowTags) {
            index = expression.indexOf(tag);
            if(index > 0 && expression.charAt(index-1) == '$') return true;
        }

        return false;
    }

    public String getRowGroupKey(){
        String groupKey;
        for(MapLogicCell cell : cells.values()) {
            groupKey = cell.getRowGroupKey();
            if(!StringUtils.isEmpty(groupKey)) {
                return groupKey;
            }
        }

        return null;
    }

    /**
     * Finds the column holding the title, then returns the mapping of the next occupied column.
     * With occupied columns 0, 3 and 5 and the title at 3, the mapping at column 5 is returned; a
     * title at 5 gives null. If several cells contain the title, the last one seen in iteration is
     * used.
     */
    public MapInfo getDataMappingAfterTitle(MapInfo title){
        if(title == null) return null;

        int index = -1;
        List<Integer> colIndices = new ArrayList<Integer>();
        for(Map.Entry<Integer, MapLogicCell> entry : cells.entrySet()) {
            if(entry.getValue().containsTag(title.getName())) {
                index = entry.getKey();
            }
            colIndices.add(entry.getKey());
        }

        if(index != -1) {
            Collections.sort(colIndices);

            //查询index在列集合中的位置
            int i = colIndices.indexOf(index);
            if(i != -1 && i < colIndices.size()-1) {
                return getCellMapping(colIndices.get(i+1));
            }
        }

        return null;
    }

    public MapPlaceholder getCellPlaceholder(int iCol){
        MapInfo mapping = getCellMapping(iCol);
        return mapping instanceof MapPlaceholder ? (MapPlaceholder)mapping : null;
    }

    public MapItemType getCellItem(int iCol) {
        MapInfo mapping = getCellMapping(iCol);
        return mapping instanceof MapItemType ? (MapItemType)mapping : null;
    }

    /**
     * Compares only the cells in column iCol of both rows; a missing cell on either side gives
     * false.
     */
    public boolean isDetailOf(MapLogicRow row, int iCol, MutableBoolean plusItem) {
        MapLogicCell firstCell = getCell(iCol);
        if(firstCell == null) return false;

        MapLogicCell secondCell = row.getCell(iCol);
        if(secondCell == null) return false;

        return firstCell.isDetailOf(secondCell, plusItem);
    }

    /**
     * Returns the first active item whose XBRL concept is monetary; failing that, the last active
     * item seen with a non-empty mulRef, or null.
     */
    public MapItemType getMonetaryItem(){
        MapItemType monetary = null;
        for(MapLogicCell cell : cells.values()) {

            if(cell.getActiveMapping() instanceof MapItemType) {
                MapItemType item = (MapItemType)cell.getActiveMapping();
                if(item.getXbrlConcept() != null && item.getXbrlConcept().isMonetaryItem()) {
                    return item;
                }
                else if(!StringUtils.isEmpty(item.getMulRef())) {
                    monetary = item;
                }
            }
        }

        return monetary;
    }

    public static final MapLogicRow[] EMPTY_ARRAY = new MapLogicRow[0];
    /**
     * Shared fixed-size list from Arrays.asList, so adding to it throws
     * UnsupportedOperationException.
     */
    public static final List<MapLogicRow> EMPTY = Arrays.asList(EMPTY_ARRAY);
}
