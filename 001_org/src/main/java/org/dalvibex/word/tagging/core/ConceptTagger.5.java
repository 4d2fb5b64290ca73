package org.dalvibex.word.tagging.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.template.custom.CustomItem;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ExtendConcept;
import org.dalvibex.word.template.mapping.IExtendRegion;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItem;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.template.mapping.RowModel;
import org.dalvibex.word.utils.StringHelper;

import system.lang.CLRString;

/**
 * Tags the cells of one table with concepts: narrows each cell's links using custom lookup items,
 * picks the best custom item for a row, and wraps extra rows as retagged tuples modelled on a
 * nearby mapped row.
 */
class ConceptTagger {
    private static final Logger logger = LoggerFactory.getLogger(ConceptTagger.class);

    TableRow[] rows;
    final int columnCount;

    private DataMatrix matrix;
    
    private DataTable dataTable;
    
    private MapLogicTable mapTable;

    private String label2;

    private WdLogicTable logicTable;

    String label;

    private final AxisTagContext axisContext;

    private List<RowRegion> rowRegions;

    final StringCache cache;

    /**
     * Narrows tableCell.links in place. The exclude keywords run first, then the look-up rules,
     * then the look-down rules. The method returns as soon as links becomes null, meaning every
     * link has been removed, and the later steps are then skipped.
     */
    private void applyLookupItems(TableCell tableCell, int i, List<CustomItem> lookupItems) {
        if ("取得子公司及其他营业单位支付的现金净额".equals(tableCell.text)) {
            int a = 2;
        }

        List<CustomItem> lookDownItems = null;
        List<CustomItem> lookUpItems = null;
        // Walks the items in reverse, so both collected lists hold the items in reverse order.
        for (int j = lookupItems.size() - 1; j > -1; j--) {
            CustomItem item = lookupItems.get(j);
            if (item.isLookDown()) {
                if (lookDownItems == null) {
                    lookDownItems = new ArrayList<>();
                }
                lookDownItems.add(item);
            }
            if (item.isLookUp()) {
                if (lookUpItems == null) {
                    lookUpItems = new ArrayList<>();
                }
                lookUpItems.add(item);
            }
            if (!StringUtils.isEmpty(item.getExclude())) {
                String[] exclude = StringUtils.split(item.getExclude(), '|');
                for (String exc : exclude) {
                    if (tableCell.links == null) {
                        return;
                    }
                    for (int k = tableCell.links.length - 1; k > -1; k--) {
                        CellBinding targetField = tableCell.links[k];
                        WdLogicCell logicCell = this.logicTable.getCell(targetField.row, targetField.column);
                        String text = logicCell != null ? logicCell.getPureText() : null;
                        // A trailing full-width or ASCII colon is dropped before comparing, so
                        // "X：", "X:" and "X" all match the keyword "X".
                        if (null != text && (text.endsWith("：") || text.endsWith(":"))) {
                            text = text.substring(0, text.length() - 1).trim();
                        }
                        if (exc.equals(text)) { // 行首有需排除的关键字，则移除
                            tableCell.removeLink(targetField);
                            if (tableCell.links == null) {
                                return;
                            }
                        }
                    }
                }
            }
        }

        List<String> parents = new ArrayList<>();
        List<String> nonParents = new ArrayList<>();

        if (lookUpItems != null && !lookUpItems.isEmpty()) {
            for (CustomItem item : lookUpItems) {
                if (!StringUtils.isEmpty(item.getParentConcept())) {
                    parents.add(item.getParentConcept());
                }
                if (!StringUtils.isEmpty(item.getNonParentConcept())) {
                    nonParents.add(item.getNonParentConcept());
                }
            }

            List<CellBinding> sameLinks = new ArrayList<>();
            boolean hasFound = false;
            // For each link, scans upward in the same column until a text matches a parent or a
            // non-parent label. Texts that match neither, and empty ones, are passed over.
            for (int j = tableCell.links.length - 1; j > -1; j--) {
                CellBinding targetField = tableCell.links[j];
                for (int k = targetField.row - 1; k > -1; k--) {
                    WdLogicCell logicCell = this.logicTable.getCell(k, targetField.column);
                    String txt = logicCell != null ? logicCell.getPureText() : null;
                    if (null != txt && (txt.endsWith("：") || txt.endsWith(":"))) {
                        txt = txt.substring(0, txt.length() - 1).trim();
                    }

                    if (StringUtils.isEmpty(txt)) {
                        continue;
                    }
                    if (parents.contains(txt)) {
                        sameLinks.add(targetField);
                        hasFound = true;
                        break;
                    }
                    // A non-parent match settles the search for this link but does not keep the
                    // link.
                    if (nonParents.contains(txt)) {
                        hasFound = true;
                        break;
                    }
                }
            }

            // Links are pruned only when some link reached a decision and not every link was
            // confirmed. Example: with 3 links, where one finds a parent, one a non-parent and one
            // nothing, only the first survives. If only non-parents were found, every link is
            // removed.
            if (hasFound && sameLinks.size() < tableCell.links.length) {
                // The for-each reads the array captured at loop start, so removeLink may replace
                // tableCell.links without disturbing this loop.
                for (CellBinding targetField : tableCell.links) {
                    if (!sameLinks.contains(targetField)) {
                        tableCell.removeLink(targetField);
                    }
                }
            }

            if (tableCell.links == null) {
                return;
            }
        }

        if (lookDownItems != null && !lookDownItems.isEmpty() && tableCell.links != null) {
            // Reuses the lists, now filled from the down-parent fields.
            parents.clear();
            nonParents.clear();
            for (CustomItem item : lookDownItems) {
                if (!StringUtils.isEmpty(item.getDownParentConcept())) {
                    parents.add(item.getDownParentConcept());
                }
                if (!StringUtils.isEmpty(item.getNonDownParentConcept())) {
                    nonParents.add(item.getNonDownParentConcept());
                }
            }

            List<CellBinding> sameLinks = new ArrayList<>();
            boolean hasFound = false;
            for (int j = tableCell.links.length - 1; j > -1; j--) {
                CellBinding targetField = tableCell.links[j];
                // Same rule as the upward pass, but scanning the rows below the link.
                for (int k = targetField.row + 1; k < this.matrix.rows.length; k++) {
                    WdLogicCell logicCell = this.logicTable.getCell(k, targetField.column);
                    String txt = logicCell != null ? logicCell.getPureText() : null;
                    if (null != txt && (txt.endsWith("：") || txt.endsWith(":"))) {
                        txt = txt.substring(0, txt.length() - 1).trim();
                    }

                    if (StringUtils.isEmpty(txt)) {
                        continue;
                    }

                    if (parents.contains(txt)) {
                        sameLinks.add(targetField);
                        hasFound = true;
                        break;
                    }
                    if (nonParents.contains(txt)) {
                        hasFound = true;
                        break;
                    }
                }
            }
            if (hasFound && sameLinks.size() < tableCell.links.length) {
                for (CellBinding targetField : tableCell.links) {
                    if (!sameLinks.contains(targetField)) {
                        tableCell.removeLink(targetField);
                    }
                }
            }
        }
    }

    /**
     * Chooses one custom item for the row. A parent label found above wins first, then a
     * down-parent label found below. Otherwise the highest-scoring remaining item is used. Only
     * texts contained in parentConcepts are compared, so every parent and non-parent label the
     * items use must be in that list.
     */
    private CustomItem findMatchingItem(TagRow tagRow, CustomItem[] items, List<String> parentConcepts) {
        int index = tagRow.getFirstIndex();

        boolean hasFound = false;
        CustomItem hitItem = null;
        CustomItem hitItemDown = null;
        List<CustomItem> lookupItems = new ArrayList<>(items.length);
        List<CustomItem> nonHits = new ArrayList<>(items.length);
        List<CustomItem> lookdownItems = null;
        for (CustomItem item : items) {
            if (item.isLookUp()) {
                lookupItems.add(item);
            }
            if (item.isLookDown()) {
                if (lookdownItems == null) {
                    lookdownItems = new ArrayList<>(items.length);
                }
                lookdownItems.add(item);
            }
        }

        // 向上搜索
        if (!lookupItems.isEmpty()) {
            // Scans column 0 upward from the row just above the row's first index. It stops at the
            // first parent hit, or once every look-up item has been ruled out.
            for (int i = index - 1; i > -1; i--) {
                CellBinding tableField = this.matrix.getCell(i, 0);
                String text = StringHelper.getPrimaryText(tableField != null ? tableField.text : "", null);
                if (StringUtils.isEmpty(text)) {
                    continue;
                }
                if (!StringUtils.isEmpty(text) && parentConcepts.contains(text)) {
                    for (int j = lookupItems.size() - 1; j > -1; j--) {
                        CustomItem item = lookupItems.get(j);
                        if (StringUtils.equals(text, item.getParentConcept())) {
                            hasFound = true;
                            hitItem = item;
                            break;
                        }
                        // An item whose non-parent label appears above is dropped for good and
                        // recorded in nonHits. Removing by index is safe here because j counts
                        // down.
                        if (StringUtils.equals(text, item.getNonParentConcept())) {
                            lookupItems.remove(j);
                            nonHits.add(item);
                        }
                    }
                }
                if (hasFound || lookupItems.isEmpty()) {
                    break;
                }
            }
        }

        // 向下搜索
        if (lookdownItems != null && !lookdownItems.isEmpty()) {

            // An item can be both look-up and look-down. Once ruled out above, it is also kept out
            // of the downward search.
            if (!nonHits.isEmpty()) {
                for (int j = lookdownItems.size() - 1; j > -1; j--) {
                    CustomItem item = lookdownItems.get(j);
                    if (nonHits.contains(item)) {
                        lookdownItems.remove(j);
                    }
                }
            }

            boolean hasFound2 = false;
            for (int i = index + 1; i < this.matrix.rows.length; i++) {
                CellBinding tableField = this.matrix.getCell(i, 0);
                String text = StringHelper.getPrimaryText(tableField != null ? tableField.text : "", null);
                if (StringUtils.isEmpty(text)) {
                    continue;
                }
                if (!StringUtils.isEmpty(text) && parentConcepts.contains(text)) {
                    for (int j = lookdownItems.size() - 1; j > -1; j--) {
                        CustomItem item = lookdownItems.get(j);
                        if (StringUtils.equals(text, item.getDownParentConcept())) {
                            hasFound2 = true;
                            hitItemDown = item;
                            break;
                        }
                        if (StringUtils.equals(text, item.getNonDownParentConcept())) {
                            lookdownItems.remove(j);
                            nonHits.add(item);
                        }
                    }
                }
                if (hasFound2 || lookdownItems.isEmpty()) {
                    break;
                }
            }
        }

        // Fallback by score. nonHits now also holds the items ruled out below, so they are removed
        // from the look-up list here.
        if (hitItem == null && hitItemDown == null) {
            // 向上搜索未命中任何条件科目
            if (!nonHits.isEmpty()) {
                for (int j = lookupItems.size() - 1; j > -1; j--) {
                    CustomItem item = lookupItems.get(j);
                    if (nonHits.contains(item)) {
                        lookupItems.remove(j);
                    }
                }
            }

            CustomItem maxScoreItem = null;
            BigDecimal maxScore = null;
            // Strict ">" over a reversed walk means the later item in the list wins ties. Example:
            // scores [1, 2, 2] pick index 2. Scores must be non-null whenever more than one item
            // remains.
            for (int j = lookupItems.size() - 1; j > -1; j--) {
                CustomItem item = lookupItems.get(j);
                if (maxScoreItem == null) {
                    maxScoreItem = item;
                    maxScore = item.getScore();
                } else if (item.getScore().compareTo(maxScore) > 0) {
                    maxScoreItem = item;
                    maxScore = item.getScore();
                }
            }
            if (maxScoreItem != null) {
                hitItem = maxScoreItem;
            }

            // 向下搜索未命中任何条件科目
            if (lookdownItems != null && !lookdownItems.isEmpty()) {
                CustomItem maxScoreItem2 = null;
                BigDecimal maxScore2 = null;
                for (int j = lookdownItems.size() - 1; j > -1; j--) {
                    CustomItem item = lookdownItems.get(j);
                    if (maxScoreItem2 == null) {
                        maxScoreItem2 = item;
                        maxScore2 = item.getScore();
                    } else if (item.getScore().compareTo(maxScore2) > 0) {
                        maxScoreItem2 = item;
                        maxScore2 = item.getScore();
                    }
                }
                if (maxScoreItem2 != null) {
                    hitItemDown = maxScoreItem2;
                }
            }
        }

        // Both can be set, for example when the fallback fills each side. The upward item is
        // returned, and the clash is logged for checking.
        if (hitItem != null && hitItemDown != null) {
            logger.error("需检查：" + tagRow.toString() + " 找到2个匹配科目： (1)" + hitItem + " (2)" + hitItemDown);
        }

        return hitItem != null ? hitItem : hitItemDown;
    }

    /**
     * Turns the row into a new retagged tuple whose columns copy the mappings of an anchor row.
     * The anchor is the nearest row above, or failing that below, that has no active row control
     * and has a cell whose control tag maps to an item. Row 0 is never used as an anchor. Without
     * an anchor, nothing is changed.
     */
    private void wrapTupleRow(TagRow tagRow, RowModel rowMap, IExtendRegion container) {
        int index = tagRow.cells[0].row;
        WdLogicRow logicRow = this.logicTable.getRow(index);

        if (logicRow == null) {
            return;
        }

        DocumentMapping mapping = this.axisContext.mapping;
        WdLogicRow anchorRow = null;
        for (int i = index - 1; i > 0; i--) {
            WdLogicRow temp = this.logicTable.getRow(i);
            // Rows already wrapped by a row control are not used as templates.
            if (temp.getActiveRowControl() == null) {
                for (WdLogicCell tempCell : temp.getCells()) {
                    if (tempCell.getTargetControl() == null) {
                        continue;
                    }
                    if (mapping.getItem(tempCell.getTargetControl().getTag()) != null) {
                        anchorRow = temp;
                        break;
                    }
                }
                if (anchorRow != null) {
                    break;
                }
            }
        }
        if (anchorRow == null) {
            for (int i = index + 1; i < this.logicTable.getRows().size(); i++) {
                WdLogicRow temp = this.logicTable.getRow(i);
                if (temp.getActiveRowControl() == null) {
                    for (WdLogicCell tempCell : temp.getCells()) {
                        if (tempCell.getTargetControl() == null) {
                            continue;
                        }
                        if (mapping.getItem(tempCell.getTargetControl().getTag()) != null) {
                            anchorRow = temp;
                            break;
                        }
                    }
                    if (anchorRow != null) {
                        break;
                    }
                }
            }
        }

        if (anchorRow == null) {
            return;
        }
        // The tuple is appended to the container and cached before any child is built. If a later
        // step throws, the exception is logged and the partly built tuple stays in place.
        try {
            WdRow row = this.dataTable.table.getRow(index);

            MapTuple tuple = new MapTuple(mapping);
            tuple.setRetagged(true);
            tuple.setXtype("item");
            tuple.setName(StringHelper.getNewTag(null, MapType.Tuple));

            ExtendConcept concept = new ExtendConcept();
            concept.setShortLabel(logicRow.getCellText(0));
            // Example: with tuple prefix "A", first cell "B" and suffix "C", the standard label is
            // "ABC".
            concept.setStandardLabel(rowMap.getTuplePrefix() + logicRow.getCellText(0) + rowMap.getTupleSuffix());

            tuple.setExtendConcept(concept);
            tuple.setLabelDirect(concept.getStandardLabel());

            container.appendChild(tuple);
            this.axisContext.mapping.cacheMap(tuple);

            row.wrapControl(tuple);

            // 不出现在task中的项目称为重标记项目(retagged）
            for (int i = 0; i < logicRow.getCells().size(); i++) {
                // Columns are paired by index with the anchor row. A column missing on either side
                // is skipped.
                WdLogicCell demo = anchorRow.get(i);
                WdLogicCell temp = logicRow.get(i);
                if (demo != null && temp != null) {
                    IWordControl demoControl = demo.getTargetControl();
                    // Column 0 becomes the caption item with LabelConcept, and it is also recorded
                    // on the tag row's first cell.
                    if (i == 0) {
                        MapItemType item = new MapItem(mapping);
                        item.setRetagged(true);
                        item.setCaption(true);
                        item.setConcept(rowMap.LabelConcept);

                        item.setName(StringHelper.getNewTag(null, MapType.Item));

                        temp.getPrimaryCell().wrapControl(item); // 标签
                        tuple.appendChild(item);
                        this.axisContext.mapping.cacheMap(item);

                        tagRow.getCell(0).addMapping(item);

                        // The location item is attached to the tuple only. It wraps no cell, and
                        // its name is marked with a "VIRTUAL_" prefix.
                        if (!StringUtils.isEmpty(rowMap.LocationConcept)) {
                            item = new MapItem(mapping);
                            item.setConcept(rowMap.LocationConcept);
                            item.setName("VIRTUAL_" + StringHelper.getNewTag(null, MapType.Item));
                            tuple.appendChild(item);
                            this.axisContext.mapping.cacheMap(item);
                        }

                    } else {
                        if (demoControl == null) {
                            continue;
                        }
                        IMapInfo temp2 = mapping.getMapping(demoControl.getTag());
                        MapItemType demoMapping = temp2 instanceof MapItemType ? (MapItemType) temp2 : null;

                        // 看是否为附注
                        if (demoMapping == null) {
                            continue;
                        }

                        // By operator precedence, this reads as (concept contains ":FuZhu") or
                        // (the mapping's text contains "附注").
                        boolean isNotes = (demoMapping.getConcept() != null
                                && (demoMapping.getConcept().contains(":FuZhu"))
                                || demoMapping.toString().contains("附注"));

                        if (isNotes) {
                            // 添加附注项目
                            if (!StringUtils.isEmpty(CLRString.trimAll(temp.getCellText()))) {
                                // The clone starts from the anchor's mapping. The cell address,
                                // pick name, rules, resolved concept, label and alias are cleared
                                // so that it does not stay bound to the anchor's cell.
                                MapItemType noteItem = (MapItemType) demoMapping.clone();
                                noteItem.setRetagged(true);
                                noteItem.setCellAddressDirect(null);
                                noteItem.setPickName(null);
                                noteItem.setComplexRules(null);
                                noteItem.setName(StringHelper.getNewTag(null, MapType.Item));

                                noteItem.setXbrlConcept(null);
                                noteItem.setLabelDirect(null);
                                noteItem.setAliasConcept(null);

                                ExtendConcept subNoteConcept = new ExtendConcept();
                                subNoteConcept.setShortLabel("附注_" + logicRow.getCellText(0));
                                subNoteConcept.setStandardLabel(
                                        "附注_" + rowMap.ConceptPrefix + logicRow.getCellText(0));

                                subNoteConcept.setReferenceConcept(demoMapping.getConcept());
                                noteItem.setExtendConcept(subNoteConcept);

                                // Notes take the anchor's period but not its unit.
                                noteItem.setPeriodRef(demoMapping.getPeriodRef());
                                tuple.appendChild(noteItem);
                                this.axisContext.mapping.cacheMap(noteItem);

                                temp.getPrimaryCell().wrapControl(noteItem);
                            }
                        } else {
                            Boolean isMonetary = null;
                            if (demoMapping.getXbrlConcept() != null) {
                                isMonetary = demoMapping.getXbrlConcept().isSimpleNumeric();
                            }

                            // Value columns are copied when the anchor's concept is numeric, or
                            // when its resolved concept is unknown. Anchor columns with a
                            // non-numeric concept are skipped.
                            if (!StringUtils.isEmpty(demoMapping.getConcept())
                                    && (isMonetary == null || isMonetary)) {
                                MapItemType item = (MapItemType) demoMapping.clone();
                                item.setRetagged(true);
                                item.setCellAddressDirect(null);
                                item.setPickName(null);
                                item.setComplexRules(null);
                                item.setName(StringHelper.getNewTag(null, MapType.Item));

                                item.setXbrlConcept(null);
                                item.setLabelDirect(null);
                                item.setAliasConcept(null);

                                ExtendConcept exConcept = new ExtendConcept();
                                exConcept.setShortLabel(logicRow.getCellText(0));
                                exConcept.setStandardLabel(rowMap.ConceptPrefix + logicRow.getCellText(0));

                                exConcept.setReferenceConcept(demoMapping.getConcept());
                                item.setExtendConcept(exConcept);

                                item.setPeriodRef(demoMapping.getPeriodRef());
                                item.setUnitRef(demoMapping.getUnitRef());
                                tuple.appendChild(item);
                                this.axisContext.mapping.cacheMap(item);

                                temp.getPrimaryCell().wrapControl(item);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            logger.error("添加自定义系统科目（tuple）出错：", e);
        }
    }
}
