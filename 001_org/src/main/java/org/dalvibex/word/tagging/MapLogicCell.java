/*
 * Models one cell of a logical table built from template mappings: it holds the active mapping,
 * chosen once in the constructor, plus optional extra mappings attached later through addMapping.
 * Nearly every query checks the active mapping first and then the extra mappings in the order they
 * were added, returning on the first match. Row and column spans are read from the suffix of the
 * active mapping's cell address. The row and columnIndex fields are filled in by
 * MapLogicRow.addCell right after construction, so getRowIndex and findLogicRow rely on that call
 * having happened.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.dalvibex.word.report.IGroupRow;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;

import system.lang.Int32;

public class MapLogicCell {
    /**
     * Fixed at construction; it may be the given mapping or its parent placeholder, and it is null
     * when the constructor receives null.
     */
    final MapInfo activeMapping;
    /**
     * Owning row, assigned by MapLogicRow.addCell after the constructor returns; it is null until
     * then.
     */
    MapLogicRow row;
    int columnIndex;

    /**
     * Extra mappings sharing this cell; it stays null until addMapping adds the first one, so
     * every reader checks for null.
     */
    private List<MapInfo> otherInfo;

    /**
     * The parent placeholder is promoted to active mapping only when the mapping is a placeholder
     * whose parent is also a placeholder, the child has textAfter, textBefore or IgnoreContent,
     * and the parent has non-empty word text; in every other case the given mapping is used.
     */
    MapLogicCell(MapInfo mapping) {


        MapInfo activeObject = mapping;

        if(mapping instanceof MapPlaceholder) {

            MapPlaceholder placeHolder = (MapPlaceholder)mapping;
            if(!(placeHolder.getParent() instanceof MapPlaceholder)) {
                activeObject = mapping;
            }
            else if(!StringUtils.isEmpty(placeHolder.getUnhandlerAttribute("textAfter")) ||
                                   !StringUtils.isEmpty(placeHolder.getUnhandlerAttribute("textBefore")) ||
                                   placeHolder.containsKeyAction(KeyActionType.IgnoreContent))
            {
                //如果该占位符的父节点也是占位符，且设置了前后文本或忽略内容，则使用父节点的样式标签
                MapPlaceholder parent = (MapPlaceholder) placeHolder.getParent();
                if(StringUtils.isEmpty(parent.getWordText())) {
                    activeObject = mapping;
                }
                else {
                    activeObject = parent;
                    // The promoted parent inherits the child's cell address when it has none, so
                    // that span parsing and column lookup on the active mapping still find an
                    // address.
                    if(StringUtils.isEmpty(parent.getCellAddress())) {
                        parent.setCellAddress(mapping.getCellAddress());
                    }
                }

            }
            else{
                 activeObject = mapping;
            }
        }
        else {
            activeObject = mapping;
        }


        activeMapping = activeObject;

    }

    public int getRowIndex() {
        return row.getRowIndex();
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    /**
     * Reads the number before the underscore after the last 'S' in the address, so a suffix of
     * S2_3 gives a rowspan of 2; an empty address, no 'S', or the S1_1 shortcut gives 1.
     */
    public int getRowspan() {
        if(activeMapping == null) return 1;
        String addr = activeMapping.getCellAddress();
        if(addr == null || addr.length() == 0) return 1;
        if(addr.endsWith("S1_1")) return 1;

        int index = addr.lastIndexOf('S');
        if(index != -1) {
            String addr2 = addr.substring(index+1);
            String[] spans = StringUtils.split(addr2,'_');

            // The second argument 1 is handed to Int32.parse along with the text before the
            // underscore.
            return Int32.parse(spans[0],1);
        }
        else {
            return 1;
        }
    }

    /**
     * Uses the same suffix as getRowspan but reads the part after the underscore, so S2_3 gives 3,
     * while S4 has no underscore, yields one part, and gives 1.
     */
    public int getColspan() {
        if(activeMapping == null) return 1;
        String addr = activeMapping.getCellAddress();
        if(addr == null || addr.length() == 0) return 1;
        if(addr.endsWith("S1_1")) return 1;

        int index = addr.lastIndexOf('S');
        if(index != -1) {
            String addr2 = addr.substring(index+1);
            String[] spans = StringUtils.split(addr2,'_');

            if(spans.length == 2)
                return Int32.parse(spans[1],1);
            else
                return 1;
        }
        else {
            return 1;
        }
    }

    /**
     * Counts the active mapping as one even when it is null, plus every extra mapping.
     */
    public final int size(){
        return (otherInfo == null
                ? 1
                : (1 + otherInfo.size()));
    }

    public List<MapInfo> getOtherInfo(){
        return otherInfo;
    }

    /**
     * Matches on mapping names with StringUtils.equals, so a null tag matches a mapping whose name
     * is null.
     */
    public boolean containsTag(String tag){

        if(activeMapping != null && StringUtils.equals(tag,activeMapping.getName())) return true;
        if(otherInfo != null) {
            String name;
            for (IMapInfo enumerate : otherInfo){
                name = enumerate.getName();

                if(StringUtils.equals(name, tag)) return true;
            }

            return false;
        }
        else
            return false;
    }

    /**
     * Skips null entries, the active mapping itself and entries already present (by
     * List.contains), so repeated calls do not duplicate mappings.
     */
    public void addMapping(List<MapInfo> list) {
        if (list == null) return;

        for (MapInfo map : list) {
            if (map == null || map == activeMapping) continue;

            if (otherInfo == null) otherInfo = new ArrayList<MapInfo>();
            if (otherInfo.contains(map)) continue;
            otherInfo.add(map);
        }
    }

    /**
     * Adds names into the caller's set instead of returning a new one, letting
     * MapLogicRow.getRowTags gather the names of a whole row into one set.
     */
    public void findTags(Set<String> tags) {
        if(tags == null) return;

        if(activeMapping != null)
            tags.add(activeMapping.getName());
        if(otherInfo != null) {
            for(MapInfo mapping : otherInfo) {
                if(mapping == null) continue;
                tags.add(mapping.getName());
            }
        }
    }

    /**
     * Same collection as findTags, but it adds the mapping objects themselves.
     */
    public void findMapping(Set<IMapInfo> tags) {
        if(tags == null) return;

        if(activeMapping != null)
            tags.add(activeMapping);
        if(otherInfo != null) {
            for(MapInfo mapping : otherInfo) {
                if(mapping == null) continue;
                tags.add(mapping);
            }
        }
    }

    public boolean isItemCell() {
        if(activeMapping instanceof MapItemType) return true;
        else if (otherInfo == null) {
            return false;
        }
        else {

            for(MapInfo info : otherInfo) {
                if(info instanceof MapItemType) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * 判断是否为不是主标题和行标题的普通项目单元格
     *
     * @return 普通单元格返回true，主标题和行标题返回false
     */

    public boolean isCommonItemCell() {
        if (activeMapping instanceof MapItemType) {
            MapItemType mapType = (MapItemType) activeMapping;
            if (mapType.isCaption() || mapType.isSerialConcept()) {
                //包含行标题和主标题的单元格不算普通单元格
            } else {
                return true;
            }
        }

        if (otherInfo == null) {
            return false;
        }
        else {

            for (MapInfo info : otherInfo) {
                if (info instanceof MapItemType) {
                    MapItemType mapType = (MapItemType) info;
                    if (mapType.isCaption() || mapType.isSerialConcept()) {
                        //包含行标题和主标题的单元格不算普通单元格
                    } else {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /***
     * 判断该单元格是否为标题
     * 占位符和标题项是标题，普通的Item项不是标题
     */

    public boolean isTitleCell() {
        if (activeMapping instanceof MapPlaceholder) {
            return true;
        }

        MapItemType activeItem = activeMapping instanceof MapItemType ? (MapItemType) activeMapping : null;
        if (activeItem != null && activeItem.isCaption()) {
            return true;
        }

        if (otherInfo == null) {
            return false;
        } else {

            for (MapInfo info : otherInfo) {
                if (info instanceof MapItemType) {
                    if (((MapItemType) info).isCaption()) return true;
                }
                else if (info instanceof MapPlaceholder) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Returns a new list with the active mapping always at index 0, even if null, followed by the
     * extra mappings.
     */
    public List<MapInfo> getAllMapping() {


        List<MapInfo> mappings = new ArrayList<MapInfo>();
        mappings.add(activeMapping);
        if (otherInfo == null) {
            return mappings;
        } else {
            for (MapInfo info : otherInfo) {
                mappings.add(info);
            }

            return mappings;
        }
    }

    public MapInfo getActiveMapping() {
        return activeMapping;
    }

    /**
     * Looks only at the active mapping; the extra mappings are never consulted, and other mapping
     * kinds give null.
     */
    public String getPureText() {
        if(activeMapping instanceof MapPlaceholder) {
            return ((MapPlaceholder)activeMapping).getWordText();
        }
        else if(activeMapping instanceof MapItemType) {
            return ((MapItemType)activeMapping).getWordText();
        }
        else
            return null;
    }

    /**
     * Returns null when the cell has no active mapping or its row, the owner table or the Word
     * table is missing.
     */
    WdLogicRow findLogicRow() {
        if(activeMapping == null
                || row == null
                || row.getOwnerTable() == null
                || row.getOwnerTable().getWordTable() == null)
            return null;
        else {

            // Control tags the active mapping associates with its row; a Word row matches when any
            // of its tags appears in this list.
            List<String> rowControls = activeMapping.findRowControls();
            //查找当前Word对象中的行对象
            for(WdLogicRow r : row.getOwnerTable().getWordTable().getLogicRows()) {

                //先判断各单元格的控件
                for(WdLogicCell cell : r.getCells()) {
                    IWordControl control = cell.getPrimaryCell().getTargetControl();
                    if(control == null) continue;

                    if(rowControls.contains(control.getTag())) {
                        return r;
                    }
                }

                //再判断行控件
                IWordControl rowControl = r.getRowControl();
                if(rowControl != null && rowControls.contains(rowControl.getTag())) {
                    return r;
                }
            }

            //没找到，返回null;
            return null;
        }
    }

    /**
     * 判断是否需要保留控件
     * @return 需要保留返回true，否则返回false
     */

    public boolean isPreserveControl() {

        // A placeholder as active mapping always keeps its control, before any item-specific
        // checks run.
        if(activeMapping instanceof MapPlaceholder) return true;

        if(activeMapping.isPreserveControl()) return true;

        MapItemType activeItem = (activeMapping instanceof MapItemType) ? (MapItemType)activeMapping : null;
        if(activeItem != null) {
            //无单元格地址、标题项、设置了控件类型或有绑定
            if (StringUtils.isEmpty(activeItem.getCellAddress())
                    || activeItem.getIsCaption()
                    || activeItem.getControlType() != ControlType.Default
                    || activeItem.isBinding())
                return true;
        }

        return false;
    }

    /**
     * Returns the first non-empty group key, searching the active mapping first and then the extra
     * mappings by index; null when none has one.
     */
    public String getRowGroupKey(){
        if(activeMapping instanceof IGroupRow) {
            IGroupRow group = (IGroupRow)activeMapping;
            if(!StringUtils.isEmpty(group.getRowGroupKey())) {
                return group.getRowGroupKey();
            }
        }

        if(otherInfo != null) {
            for(int i=0;i<otherInfo.size();i++){
                if(otherInfo.get(i) instanceof IGroupRow) {
                    IGroupRow group = (IGroupRow)otherInfo.get(i);
                    if(!StringUtils.isEmpty(group.getRowGroupKey())) {
                        return group.getRowGroupKey();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Uses the same test as getRowGroupKey, only answering whether such a key exists.
     */
    public boolean isRowGroup() {
        if(activeMapping instanceof IGroupRow) {
            IGroupRow group = (IGroupRow)activeMapping;
            if(!StringUtils.isEmpty(group.getRowGroupKey())) {
                return true;
            }
        }

        if(otherInfo != null) {
            for(int i=0;i<otherInfo.size();i++){
                if(otherInfo.get(i) instanceof IGroupRow) {
                    IGroupRow group = (IGroupRow)otherInfo.get(i);
                    if(!StringUtils.isEmpty(group.getRowGroupKey())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Compares concepts with StringUtils.equals, so a null concept matches an item with no
     * concept; containsConcept applies the same test.
     */
    public boolean hasConceptItem(String concept) {
        MapItemType activeItem = activeMapping instanceof MapItemType ? (MapItemType)activeMapping : null;
        if(activeItem != null && StringUtils.equals(concept,activeItem.getConcept())) return true;

        if (otherInfo == null) {
            return false;
        }
        else {
            activeItem = null;
            for(MapInfo info : otherInfo) {
                activeItem = info instanceof MapItemType ? (MapItemType)info : null;
                if(activeItem != null && StringUtils.equals(concept,activeItem.getConcept())) return true;
            }

            return false;
        }
    }

    public boolean isSerialConcept() {
        MapItemType activeItem = activeMapping instanceof MapItemType ? (MapItemType)activeMapping : null;
        if(activeItem != null && activeItem.isSerialConcept()) return true;

        if (otherInfo == null) {
            return false;
        }
        else {
            activeItem = null;
            for(MapInfo info : otherInfo) {
                activeItem = info instanceof MapItemType ? (MapItemType)info : null;
                if(activeItem != null && activeItem.isSerialConcept()) return true;
            }

            return false;
        }
    }

    /**
     * Returns the first serial-concept item, the active one taking precedence, or null when none
     * is found.
     */
    public MapItemType getSerialConcept(){
        MapItemType activeItem = activeMapping instanceof MapItemType ? (MapItemType)activeMapping : null;
        if(activeItem != null && activeItem.isSerialConcept()) return activeItem;

        if (otherInfo == null) {
            return null;
        }
        else {
            activeItem = null;
            for(MapInfo info : otherInfo) {
                activeItem = info instanceof MapItemType ? (MapItemType)info : null;
                if(activeItem != null && activeItem.isSerialConcept()) return activeItem;
            }

            return null;
        }
    }

    /**
     * 判断当前单元格是否为表达式中的明细数据
     *
     * @param expr 表达式字符串
     * @return 如果为明细数据返回true，不是返回false
     */

    public boolean isDetailOfExpr(String expr){
        if(expr.contains("$" + activeMapping.getName())) return true;

        if (otherInfo == null) {
            return false;
        }
        else {
            for(IMapInfo info : otherInfo) {
                if(expr.contains("$" + info.getName())) return true;
            }

            return false;
        }
    }

    /**
     * Looks only at the first occurrence of tag, so for x+$Tag the index is 3 and charAt(2) is
     * '$', giving true; a tag found at index 0 has no room for '$' and gives false.
     */
    public static boolean isDetailOfExpr(String expr, String tag) {
        int index = expr.indexOf(tag);
        if(index > 0 && expr.charAt(index-1) == '$') return true;
        else
            return false;
    }

    /**
     * Returns the active mapping when it is a placeholder, otherwise the first placeholder among
     * the extra mappings, or null.
     */
    public MapPlaceholder getPlaceholder(){
        MapPlaceholder temp = activeMapping instanceof MapPlaceholder ? (MapPlaceholder)activeMapping : null;
        if(temp != null) return temp;

        if (otherInfo == null) {
            return null;
        }
        else {
            temp = null;
            for(MapInfo info : otherInfo) {
                temp = info instanceof MapPlaceholder ? (MapPlaceholder)info : null;
                if(temp != null) return temp;
            }

            return null;
        }
    }

    public boolean hasVerticalRule() {
        MapItemType activeItem = activeMapping instanceof MapItemType ? (MapItemType)activeMapping : null;
        if(activeItem != null && activeItem.hasVerticalRule()) return true;

        if (otherInfo == null) {
            return false;
        }
        else {
            activeItem = null;
            for(IMapInfo info : otherInfo) {
                activeItem = info instanceof MapItemType ? (MapItemType)info : null;
                if(activeItem != null && activeItem.hasVerticalRule()) return true;
            }

            return false;
        }
    }

    /**
     * The same MutableBoolean is passed to every MapItemType.hasDetailItem call, and the search
     * stops at the first item that reports true.
     */
    public boolean hasDetailItem(String ignoreTag, MutableBoolean plusItem) {
        MapItemType temp = activeMapping instanceof MapItemType ? (MapItemType)activeMapping : null;
        if(temp != null && temp.hasDetailItem(ignoreTag,plusItem)) return true;

        if (otherInfo == null) {
            return false;
        }
        else {
            temp = null;

            for (IMapInfo info : otherInfo) {
                temp = info instanceof MapItemType ? (MapItemType) info : null;
                if (temp != null && temp.hasDetailItem(ignoreTag, plusItem)) return true;
            }

            return false;
        }
    }

    /**
     * For each item in this cell, asks c whether it has a detail item for that item's name; true
     * on the first such answer.
     */
    public boolean isDetailOf(MapLogicCell c, MutableBoolean plusItem){
        if(c == null) return false;
        MapItemType temp = activeMapping instanceof MapItemType ? (MapItemType)activeMapping : null;

        if(temp != null && c.hasDetailItem(temp.getName(), plusItem)) return true;

        if (otherInfo == null) {
            return false;
        }
        else {
            temp = null;
            for(IMapInfo info : otherInfo) {
                temp = info instanceof MapItemType ? (MapItemType)info : null;
                if(temp != null && c.hasDetailItem(temp.getName(),plusItem)) return true;
            }

            return false;
        }

    }

    public boolean containsConcept(String concept) {
        MapItemType temp = activeMapping instanceof MapItemType ? (MapItemType)activeMapping : null;

        if(temp != null && StringUtils.equals(temp.getConcept(), concept)) return true;

        if (otherInfo == null) {
            return false;
        }
        else {
            temp = null;
            for(IMapInfo info : otherInfo) {
                temp = info instanceof MapItemType ? (MapItemType)info : null;
                if(temp != null && StringUtils.equals(temp.getConcept(), concept)) return true;
            }

            return false;
        }
    }
}
