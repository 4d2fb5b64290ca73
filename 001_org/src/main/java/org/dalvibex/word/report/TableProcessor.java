/*
 * Copies blocks of Word table rows so that repeated report data can be written into them, then
 * clears the copied controls or gives them new tags. For grouped tables, setRowGroupTupleInfo
 * walks the group type of each row and attaches one fact to every row of each start-to-detail
 * block. addGroupRowsTuple first settles which group row is active and then calls copyGroupRows,
 * which duplicates that whole block directly after its last row. For serial rows, addSerialRows
 * calls fillReferencedRows when the context has a value and fillSerialRows when it does not; both
 * clone a source row act.level times beside a reference row. The DocumentMapping decides which
 * content controls are cleared, retagged, merged vertically or given default values.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.gbicc.xbrl.core.Fact;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtOption;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.GroupRowType;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.TaggingType;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * The only field is the static logger, so all working state comes from the GroupContext or
 * ActiveContext and the WdTable passed into each call.
 */
public class TableProcessor {
    private static final Logger logger = LoggerFactory.getLogger(TableProcessor.class);

    // 按分组设置行的Tuple信息，返回分组数量
    public int setRowGroupTupleInfo(GroupContext act, WdTable table) {
        // With no group row in the context, no table work is done and zero groups are reported.
        IGroupRow row = act.groupRow;
        if (row == null)
            return 0;
        Object groupKey = row.getRowGroupKey();

        // Axis表格需要重新初始化逻辑表格
        if (act.merged && act.mapping != null && act.mapping.getTaggingType() == TaggingType.Axis) {
            // For a merged Axis table the table is reset and its logic table is built again from
            // the mapping of the table's parent content control, so that the row types read below
            // match the table as it now stands.
            table.reset();
            table.getLogicTable().initAxisLogicTable(act.mapping,
                    act.mapping.getMapping(XdmHelper.getParentContentControl(table)));
        }

        // One group type per row for this group key; the loops below index it by row position.
        GroupRowType[] groupTypes = table.getRowTypes(row.getRowGroupKey(), act.mapping);

        // last is the last row of a run of start rows and end is the last row of the detail or end
        // rows after it. groupIndex starts at -1 so that the first block found gets fact 0.
        int rowIndex = 0, last = -1, end = -1, theFirstGroupRow = 2;
        int groupIndex = -1;

        // 按分组来设置Entity
        for (; rowIndex < table.getLogicRows().size(); rowIndex++) {
            WdLogicRow lcRow = table.getLogicRows().get(rowIndex);

            // Each start row opens a block that runs over further start rows and then over
            // trailing detail or end rows. With types [Other, Start, Detail, Detail, Start,
            // Detail], block 0 covers rows 1 to 3 and block 1 covers rows 4 to 5, so 2 is
            // returned.
            if (isStartRow(groupTypes[rowIndex])) {
                last = rowIndex;
                // 多行Tuple开始行处理
                for (int k = rowIndex + 1; k < table.getRows().size(); k++) {
                    if (isStartRow(groupTypes[k]))
                        last = k;
                    else
                        break;
                }

                // 向下包含多个连续的明细行
                end = last;
                for (int k = last + 1; k < table.getRows().size(); k++) {
                    if (isEndRow(groupTypes[k]))
                        end = k;
                    else
                        break;
                }

                // Blocks map to facts by position. When there are fewer facts than blocks, or no
                // fact list at all, the extra blocks are given a null entity but still receive
                // tuple info.
                groupIndex++;
                Fact entity = null;
                if (act.facts != null)
                    entity = groupIndex < act.facts.size() ? act.facts.get(groupIndex) : null;
                // Every physical row from the opening start row through end receives the same
                // entity.
                for (int k = rowIndex; k <= end; k++) {
                    WdRow rw = table.getRows().get(k);
                    rw.addTupleInfo(entity);
                }
                // Jumping to end means the loop's increment resumes right after the block, so no
                // row is counted in two groups.
                rowIndex = end;
            }
        }

        // groupIndex is zero-based, so adding one gives the number of blocks found, and 0 when
        // there are none.
        return groupIndex + 1;
    }

    /**
     * Fixed and repeating detail rows and fixed end rows all count as trailing rows of a group
     * block; both block-extension loops rely on this test.
     */
    public static boolean isEndRow(GroupRowType type) {

        if (type == GroupRowType.DetailRowFix || type == GroupRowType.DetailRowMore
                || type == GroupRowType.EndRowFix)
            return true;

        return false;
    }

    /**
     * Fixed and repeating start rows open a group block. No type passes both this test and
     * isEndRow.
     */
    public static boolean isStartRow(GroupRowType type) {

        if (type == GroupRowType.StartRowFix || type == GroupRowType.StartRowMore)
            return true;
        return false;
    }

    /**
     * Settles which group row the context points at, copies that group's row block with
     * copyGroupRows, and then drops invalid bookmarks. A DataModelException is logged and reported
     * as false.
     */
    public boolean addGroupRowsTuple(GroupContext act, WdTable table) {
        // Axis tables get their logic table built from the parent control's mapping before any
        // logic row is read.
        if (act.mapping != null && act.mapping.getTaggingType() == TaggingType.Axis) {
            table.getLogicTable().initAxisLogicTable(act.mapping,
                    act.mapping.getMapping(XdmHelper.getParentContentControl(table)));
        }

        // With no group row given, the row at act.count is searched first for a control mapped to
        // an item that has a row group key.
        if (act.groupRow == null) {
            // act.count 为从1开始的行号
            int rowIndex = act.count - 1;
            // A count past the last logic row skips resolution. groupRow then stays null, and
            // copyGroupRows returns false.
            if (rowIndex < table.getLogicRows().size()) {
                table.getLogicTable().initAxisLogicTable(act.mapping, null);
                WdLogicRow lRow = table.getLogicRows().get(rowIndex);
                boolean explicitMatch = false;
                MapItemType lastItem = null;
                // The first cell, left to right, whose control maps to an item with a non-empty
                // row group key becomes the group row; the remaining cells are not examined.
                for (WdLogicCell lrc : lRow.getCells()) {
                    WdCell b = lrc.getPrimaryCell();
                    IWordControl cc = b.getTargetControl();
                    if (cc == null)
                        continue;
                    MapItemType node = act.mapping.getItem(cc.getTag());
                    if (node == null || StringUtils.isEmpty(node.getRowGroupKey()))
                        continue;
                    act.groupRow = node;
                    explicitMatch = true;
                    break;
                }

                // Fallback: the first grouped item found anywhere in the table fixes the key.
                // Every later primary cell with that key replaces the candidate, so the last such
                // primary cell in reading order wins. If the first item's cell is not primary,
                // only the key is taken from it.
                if (!explicitMatch) {
                    // 在整个表格中查找与第一个行分组键相同的主单元格
                    int majorRow = -1, thisrw = -1;
                    WdLogicCell corner = null;
                    String thisGroup = null;
                    MapItemType lastItem1 = null;
                    for (WdLogicRow pRow : table.getLogicRows()) {
                        thisrw++;
                        int thiscl = -1;
                        for (WdLogicCell lcell : pRow.getCells()) {
                            thiscl++;
                            IWordControl control = lcell.getPrimaryCell().getTargetControl();
                            if (control == null)
                                continue;
                            MapItemType item = act.mapping.getItem(control.getTag());
                            if (item == null || StringUtils.isEmpty(item.getRowGroupKey()))
                                continue;
                            if (thisGroup == null) {
                                thisGroup = item.getRowGroupKey();
                                if (lcell.IsPrimaryCell(thisrw, thiscl)) {
                                    majorRow = table.getLogicRows().indexOf(pRow);
                                    corner = lcell;
                                    lastItem1 = item;
                                }
                            } else if (StringUtils.equals(thisGroup, item.getRowGroupKey())) {
                                if (lcell.IsPrimaryCell(thisrw, thiscl)) {
                                    majorRow = table.getLogicRows().indexOf(pRow);
                                    corner = lcell;
                                    lastItem1 = item;
                                }
                            }
                        }
                    }

                    // The candidate is accepted only if its logic cell contains one of the
                    // physical cells in that row. act.count then becomes the one-based row number,
                    // for example 4 for majorRow 3, and the group row is that cell's item.
                    if (majorRow != -1 && corner != null && majorRow <= table.getRows().size()) {
                        WdRow dRow = table.getRows().get(majorRow);
                        int ceindx = -1;
                        for (WdCell dCell : dRow.getCells()) {
                            ceindx++;
                            if (corner.Contains(dCell)) {
                                act.count = majorRow + 1;
                                act.groupRow = lastItem1;
                                break;
                            }
                        }
                    }
                }
            }
        }

        boolean add = false;
        try {

            // Bookmark cleanup runs only after a copy that did not throw.
            add = copyGroupRows(act, table);
            table.removeInvalidBookmarks();
        } catch (DataModelException e) {
            logger.warn("addGroupRow -1", e);
        }

        return add;
    }

    /**
     * 根据分组信息复制一组行
     */
    private boolean copyGroupRows(GroupContext act, WdTable table) throws DataModelException {
        DocumentMapping mapping = act.mapping;
        IGroupRow row = act.groupRow;
        // Without a group row there is nothing to copy, and the table is left unchanged.
        if (row == null)
            return false;
        Object groupKey = row.getRowGroupKey();
        // rowIndex is 0-based. An out-of-range count returns false and leaves the table unchanged.
        int rowIndex = act.count - 1;
        if (rowIndex < 0 || rowIndex >= table.getRows().size())
            return false;

        try {
            // This prefers the group mapping of a control in row rowIndex that has the same row group
            // key, so the row type reflects that row. The scan stops early at a control mapped to
            // the given item itself. Any failure here is only logged, and the given item is kept.
            IMapInfo mapNode = (IMapInfo) row;
            // The cast is unchecked, so the group row must also be an IMapInfo for this scan to
            // run.
            if (mapNode != null) {
                for (WdLogicCell lc : table.getLogicRows().get(rowIndex).getCells()) {
                    IWordControl acntrol = lc.getPrimaryCell().getTargetControl();
                    if (acntrol == null)
                        continue;
                    IMapInfo targetNode = act.mapping.getMapping(acntrol.getTag());
                    if (targetNode == null)
                        continue;
                    // The comparison is by object identity, so only the very same mapping instance
                    // ends the scan early.
                    if (mapNode == targetNode)
                        break;

                    IGroupRow groupRow = targetNode instanceof IGroupRow ? (IGroupRow) targetNode : null;
                    if (groupRow != null && Objects.equals(groupRow.getRowGroupKey(), row.getRowGroupKey())) {
                        row = groupRow;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Fix activeRow.GroupRowType", e);
        }

        // The type comes from the group row after the scan, which may be the one found in row
        // rowIndex rather than the one passed in.
        GroupRowType type = row.getGroupRowType();
        int start = -1, ending = -1;
        if (type == GroupRowType.StartRowFix || type == GroupRowType.StartRowMore)
            start = rowIndex;
        if (type == GroupRowType.DetailRowMore || type == GroupRowType.DetailRowFix)
            ending = rowIndex;

        // Row types are read for the key of the chosen group row, and the block limits below are
        // found from them.
        GroupRowType[] groupTypes = table.getRowTypes(row.getRowGroupKey(), act.mapping);

        // 找到明细行的片段开始和结束行
        int begin = -1;
        int end = -1;
        // For a start row, begin extends upward over start rows, last extends downward over start
        // rows, and end then extends over the detail or end rows that follow. For example, with
        // types [Other, Start, Start, Detail, Detail, Other] and rowIndex 2, begin is 1 and end is 4.
        if (isStartRow(type)) {
            // 当前行为分组开始行
            begin = rowIndex;
            end = rowIndex;
            // Walking upward stops at the first row that is not a start row, so begin is the top
            // of the run of start rows.
            for (int i = rowIndex - 1; i > -1; i--) {
                if (isStartRow(groupTypes[i]))
                    begin = i;
                else
                    break;
            }

            int last = rowIndex;
            for (int i = rowIndex + 1; i < table.getRows().size(); i++) {
                if (isStartRow(groupTypes[i]))
                    last = i;
                else
                    break;
            }

            end = last;
            for (int i = last + 1; i < table.getRows().size(); i++) {
                if (isEndRow(groupTypes[i]))
                    end = i;
                else
                    break;
            }
        } else if (isEndRow(type)) {
            // For a detail or end row, end extends downward over end rows, then begin extends
            // upward over end rows and then over start rows. With the same types and rowIndex 3, end is
            // 4 and begin is 1.
            end = rowIndex;
            for (int i = rowIndex + 1; i < table.getRows().size(); i++) {
                if (isEndRow(groupTypes[i]))
                    end = i;
                else
                    break;
            }

            int last = rowIndex;
            for (int i = rowIndex - 1; i > -1; i--) {
                if (isEndRow(groupTypes[i]))
                    last = i;
                else
                    break;
            }

            // begin first reaches the top of the run of detail or end rows and then keeps rising
            // over the start rows directly above it.
            begin = last;
            for (int i = last - 1; i > -1; i--) {
                if (isStartRow(groupTypes[i]))
                    begin = i;
                else
                    break;
            }
        } else
            return false;

        // A block of a single row, such as a start row with no detail or end row below it, gives
        // begin equal to end. A warning is logged and nothing is copied.
        if (begin >= end) {
            logger.warn("\u884c\u7ec4\u4fe1\u606f\u83b7\u53d6\u9519\u8bef\uff1a" + begin + ":" + end);
            return false;
        }

        // Copies are imported into the table's own document, so they can be inserted next to the
        // source rows.
        XdmDocument doc = table.getOwnerDocument();

        // New rows go right after the last row of the block, under the parent of that row's move
        // target.
        WdRow targetRow = table.getRows().get(end);
        XdmElement parent = targetRow.getMoveTarget().getParent();

        // 如果在末尾了
        if (end == table.getRows().size() - 1) {
            // When the block ends at the table's last row there is no next sibling to insert
            // before, so the copies are appended to the parent in source order.
            for (int i = begin; i <= end; i++) {
                XdmElement el = (XdmElement) doc.importNode(table.getRows().get(i).getMoveTarget(), true);
                parent.appendChild(el);
                resetCopiedRowControls(el, table.getRows().get(i).getMoveTarget(), act);
            }
            return true;
        }
        // The sibling is taken once, before any insertion, and every copy goes in front of it,
        // which keeps the source order. With rows A, B, C and block A to B, the result is A, B,
        // A', B', C.
        XdmNode nextRow = targetRow.getMoveTarget().getNextSibling();

        for (int i = begin; i <= end; i++) {
            // A deep import copies the whole row, and resetCopiedRowControls then clears it,
            // pairing its cells with those of the source row.
            XdmElement el = (XdmElement) doc.importNode(table.getRows().get(i).getMoveTarget(), true);
            parent.insertBefore(el, nextRow);
            resetCopiedRowControls(el, table.getRows().get(i).getMoveTarget(), act);
        }

        return true;

    }

    /**
     * Clears a copied group row. It handles a content control that wraps the row, and then each
     * cell of the row, pairing copied cells with template cells by position.
     */
    private void resetCopiedRowControls(XdmElement copied, XdmElement sourceElement, GroupContext act) {
        DocumentMapping mapping = act.mapping;
        // A copied wrapper control loses its id. It is locked and its content and color are
        // cleared unless a mapping exists and does not know its source tag.
        if (copied instanceof WdContentControl) {
            WdContentControl sdt = (WdContentControl) copied;
            sdt.setId(null);
            MapItemType item = mapping == null ? null : mapping.getItem(sdt.getSourceTag());
            if (mapping != null && item == null)
                ;
            else {
                sdt.lockControl(true);
                sdt.clearContent(true);
                sdt.clearColor("");
            }
        }

        XdmElement trElement = copied;
        // The copy may be a content control that wraps the row, in which case its first tr child
        // is used; with no row found, nothing more is cleared.
        if (!"tr".equals(copied.getLocalName())) {
            List<XdmElement> trs = XdmHelper.GetTypedChildren(copied, WordDocument.tr);
            trElement = trs.size() > 0 ? trs.get(0) : null;
        }
        WdRow format = trElement instanceof WdRow ? (WdRow) trElement : null;
        if (format == null)
            return;
        // Template cells come from the source row, or from the source content control when the
        // source is not a row; with no template cells the method returns.
        WdRow sourceRow = sourceElement instanceof WdRow ? (WdRow) sourceElement : null;
        List<WdCell> templateCells = null;
        if (sourceRow == null) {
            WdContentControl sdt = sourceElement instanceof WdContentControl ? (WdContentControl) sourceElement : null;
            if (sdt != null)
                templateCells = sdt.getCells();
        } else
            templateCells = sourceRow.getCells();

        if (templateCells == null || templateCells.size() <= 0)
            return;

        // Cells are paired by index i. Template cells without a target control are skipped, so
        // their copied cells keep their content.
        for (int i = 0; i < templateCells.size(); i++) {
            IWordControl cell = templateCells.get(i).getTargetControl();
            if (cell == null)
                continue;
            WdCell tCell = format.getCells().get(i);
            MapItemType item = mapping.getItem(cell.getTag());
            // In a tuple cell, child controls are deduplicated by tag. Any later control that
            // repeats a tag already seen is removed from the copy, and the child controls under
            // each first occurrence get the full-width space text.
            if (mapping.getTuple(cell.getTag()) != null) {
                List<String> tags = new ArrayList<String>();
                List<IWordControl> contentList = XdmHelper.getChildControls(tCell);
                if (contentList.size() > 0) {
                    for (IWordControl child : contentList) {
                        if (child == null)
                            continue;
                        if (tags.size() > 0 && tags.contains(child.getTag())) {
                            if (child.getDom() instanceof WdContentControl) {
                                WdContentControl tmp = (WdContentControl) child.getDom();
                                ((IWordControl) tmp).getParent().removeChild(tmp);
                            }
                            continue;
                        }
                        tags.add(child.getTag());
                        List<IWordControl> children = XdmHelper.getChildControls(child.getDom());
                        if (children != null && children.size() > 0) {
                            for (IWordControl child1 : children) {
                                if (child1 == null)
                                    continue;
                                child1.setText("　　");
                            }
                        }
                    }
                }
            }

            // Mapped cells that are not captions are emptied, through their content control if
            // they have one and directly otherwise. Caption cells keep their text.
            if (item != null && !item.isCaption()) {
                if (tCell.getContentControl() != null) {
                    tCell.getContentControl().clearContent(true);
                    tCell.getContentControl().clearColor("");
                } else {
                    tCell.setText("");
                    tCell.clearColor("");
                }
            }
        }

    }

    /**
     * 复制行到指定的位置
     * 
     * @param act 模板配置信息
     * @param table 要插入的表格
     */
    public boolean addSerialRows(ActiveContext act, WdTable table) {
        // A null context or table is rejected before any work, and table.reset is not called.
        if (act == null || table == null)
            return false;

        boolean add = false;
        // hasValue chooses cloning from a referenced row. Otherwise the new rows are built with
        // per-column mapping. A DataModelException in either case is logged and counts as no rows
        // added.
        if (act.hasValue) {
            try {
                add = fillReferencedRows(act.rowIndex, table, act);
            } catch (DataModelException e) {
                logger.error("_addRowsOffline", e);
            }
        } else {
            try {
                add = fillSerialRows(act.rowIndex, table, act);
            } catch (DataModelException e) {
                logger.error("_addRowsOfflineNoRef", e);
            }
        }

        // 移除插入的无效书签
        table.removeInvalidBookmarks();
        // The table is reset even when no row was added, so later reads see the current row lists.
        table.reset();

        return add;
    }

    /**
     * Builds a mapping for each column of the new row from the cell addresses in the mapping, then
     * inserts act.level copies of the source row beside it, with their controls retagged.
     */
    private boolean fillSerialRows(int index, WdTable table, ActiveContext act) throws DataModelException {
        // An index past the last row returns false before anything is read.
        if (index >= table.getRows().size())
            return false;

        DocumentMapping mapping = act.mapping;
        XdmDocument doc = table.getOwnerDocument();
        WordDocument tableDoc = (WordDocument) doc;
        // The physical row and the logic row at the same index describe the same source row; the
        // logic row supplies column positions and merge information.
        WdRow row = table.getRows().get(index);
        WdLogicRow lRow = table.getLogicRows().get(index);

        // 在TupleRow，重复行可以不存在于表格中
        WdRow simple = null;
        // One slot per logic cell of the source row. Slot r holds the mapping for column r of the
        // new rows, or null where none was found.
        IMapInfo[] mapItem = new IMapInfo[lRow.getCells().size()];
        switch (act.extendMode) {
        case SerialRow:
        case VirtualTupleRow:
            IMapInfo mapInfo = act.mapInfo;
            if (mapInfo == null)
                return false;
            // If a control named after the map info already exists, its owning row becomes the
            // template, and the column mapping below is skipped.
            IWordControl cc = tableDoc.getContentControlFromName(act.mapInfo.getName());
            if (cc != null)
                simple = cc.getOwnerRow();
            if (simple == null) {
                String srow = null;
                int count = 0;
                // 查找同类行的单元格映射信息
                List<IMapInfo> mapInfos = findSiblingCellInfos(act.mapInfo);
                // 首先找到横向上在同一行的单元格信息
                for (int r = 0; r < mapItem.length; r++) {
                    // For each column r, rows are scanned top-down for a primary cell whose
                    // control maps to an info with a cell address. The first row that yields a
                    // match ends the scan for that column.
                    for (int j = 0; j < table.getLogicRows().size(); j++) {
                        WdLogicRow cRow = table.getLogicRows().get(j);
                        if (cRow == null || cRow.getCells().size() <= r)
                            continue;
                        WdLogicCell cell = cRow.getCells().get(r);
                        if (cell.IsPrimaryCell(j, r) && cell.getPrimaryCell().getContentControl() != null) {
                            MapInfo mapInfo1 = mapping.getInfo(cell.getPrimaryCell().getContentControl().getSourceTag());
                            if (mapInfo1 == null || StringUtils.isEmpty(mapInfo1.getCellAddress()))
                                continue;

                            // oriRow is the address up to and including the first R, and oriCol
                            // runs from the first C through the first S. For an address of the
                            // form aRbCcS, oriRow is aR and oriCol is CcS.
                            String oriRow = mapInfo1.getCellAddress().substring(0,
                                    mapInfo1.getCellAddress().indexOf("R") + 1);
                            int begin = mapInfo1.getCellAddress().indexOf("C");
                            int endIndex = mapInfo1.getCellAddress().indexOf("S") + 1;
                            String oriCol = mapInfo1.getCellAddress().substring(begin, endIndex);

                            // The first sibling whose address starts with oriRow and contains
                            // oriCol fills the slot. srow keeps the last matched address for the
                            // first-column fallback.
                            for (IMapInfo item : mapInfos) {
                                MapInfo info = item instanceof MapInfo ? (MapInfo) item : null;
                                String add = info != null ? info.getCellAddress() : "";
                                if (add.startsWith(oriRow) && add.contains(oriCol)) {
                                    srow = add;
                                    mapItem[r] = info;
                                    break;
                                }
                            }
                        }

                        if (mapItem[r] != null) {
                            // count is the number of columns that got a mapping.
                            count++;
                            break;
                        }
                    }
                }

                // When no column could be mapped, a warning is logged and false is returned before
                // any row is inserted.
                if (count == 0) {
                    logger.warn("\u65e0\u6cd5\u660e\u786e\u65b0\u589e\u884c\u7684\u5355\u5143\u683c\u6620\u5c04\u4fe1\u606f");
                    return false;
                }

                // 如果第一列没有找到，则重新查找
                if (mapItem[0] == null && srow != null) {
                    // When column 0 is still unmapped, a sibling with the same row prefix and the
                    // column text C0S is looked for instead.
                    String oriRow = srow.substring(0, srow.indexOf("R") + 1);
                    // 查找第一列单元格
                    String oriCol = "C0S";
                    for (IMapInfo item : mapInfos) {
                        MapInfo info = item instanceof MapInfo ? (MapInfo) item : null;
                        String add = info != null ? info.getCellAddress() : "";
                        if (add.startsWith(oriRow) && add.contains(oriCol)) {
                            mapItem[0] = info;
                            break;
                        }
                    }
                }
            }
            break;

        case TupleRow:
            // Tuple rows do the same column matching, but against the children of the parent map
            // info rather than against siblings of act.mapInfo, and they never use an existing
            // template row.
            if (act.parentMapInfo == null)
                return false;

            String srow = null;
            int count = 0;
            // 首先找到横向上在同一行的单元格信息
            for (int r = 0; r < mapItem.length; r++) {
                for (int j = 0; j < table.getLogicRows().size(); j++) {
                    WdLogicRow cRow = table.getLogicRows().get(j);
                    if (cRow == null || cRow.getCells().size() <= r)
                        continue;
                    WdLogicCell cell = cRow.getCells().get(r);
                    if (cell.IsPrimaryCell(j, r) && cell.getPrimaryCell().getContentControl() != null) {
                        MapInfo mapInfo1 = mapping
                                .getInfo(cell.getPrimaryCell().getContentControl().getSourceTag());
                        if (mapInfo1 == null || StringUtils.isEmpty(mapInfo1.getCellAddress()))
                            continue;

                        String oriRow = mapInfo1.getCellAddress().substring(0,
                                mapInfo1.getCellAddress().indexOf("R") + 1);
                        int begin = mapInfo1.getCellAddress().indexOf("C");
                        int endIndex = mapInfo1.getCellAddress().indexOf("S") + 1;
                        String oriCol = mapInfo1.getCellAddress().substring(begin, endIndex);

                        for (IMapInfo item : act.parentMapInfo.getChildren()) {
                            MapInfo info = item instanceof MapInfo ? (MapInfo) item : null;
                            String add = info != null ? info.getCellAddress() : "";
                            if (add.startsWith(oriRow) && add.contains(oriCol)) {
                                srow = add;
                                mapItem[r] = info;
                                break;
                            }
                        }
                    }

                    if (mapItem[r] != null) {
                        count++;
                        break;
                    }
                }
            }

            if (count == 0) {
                logger.warn("\u65e0\u6cd5\u660e\u786e\u65b0\u589e\u884c\u7684\u5355\u5143\u683c\u6620\u5c04\u4fe1\u606f");
                return false;
            }

            // 如果第一列没有找到，则重新查找
            if (mapItem[0] == null && srow != null) {
                String oriRow = srow.substring(0, srow.indexOf("R") + 1);
                // 查找第一列单元格
                String oriCol = "C0S";
                for (IMapInfo item : act.parentMapInfo.getChildren()) {
                    MapInfo info = item instanceof MapInfo ? (MapInfo) item : null;
                    String add = info != null ? info.getCellAddress() : "";
                    if (add.startsWith(oriRow) && add.contains(oriCol)) {
                        mapItem[0] = info;
                        break;
                    }
                }
            }

            break;

        default:
            return false;
        }

        // 查找占位符文档部件的GUID
        String summaryId = null;
        // The first non-empty placeholder document-part GUID among controls mapped to a
        // placeholder or an item, in row and cell order, is given to any content control created
        // for the new rows.
        for (WdRow wrow : table.getRows()) {
            for (WdCell cell : wrow.getCells()) {
                WdContentControl sdt = cell.getContentControl();
                if (sdt == null)
                    continue;
                IMapInfo item = mapping.getMapping(sdt.getSourceTag());
                if (!(item instanceof MapPlaceholder) && !(item instanceof MapItemType))
                    continue;

                String value = sdt.getPlaceholderDocPartGuid();
                if (!StringUtils.isEmpty(value)) {
                    summaryId = value;
                    break;
                }
            }

            if (summaryId != null)
                break;
        }

        // 明细行和汇总行都可能成为重复的行对象
        XdmElement rEl = row.getMoveTarget();
        // Copies are inserted among the siblings of the source row's move target, which may be a
        // wrapping control rather than the row itself.
        XdmElement body = rEl.getParent();

        EmptyReportHolder state = act.state;
        int rCol = act.rowIndex;

        // act.level is the number of copies made; zero inserts nothing but still resets the table.
        int seqNum = act.level;
        int start = 0;

        this.markRowPlacement(row, state, start, rCol);

        for (int i = 0; i < seqNum; i++) {
            // The existing template row is copied when one was found, otherwise the source row.
            XdmElement neu = simple != null ? (XdmElement) doc.importNode(simple, true)
                    : (XdmElement) doc.importNode(row, true);
            switch (act.extendMode) {
            case SerialRow:
                // no break
            case VirtualTupleRow:
                if (act.mapInfo == null)
                    break;
                WdRow neuRow = neu instanceof WdRow ? (WdRow) neu : null;
                if (neuRow == null)
                    break;
                // The copy is cleared before retagging, so defaults and locks are applied to the
                // old tags first.
                clearCopiedRowContent(neuRow, act);
                if (simple == null) {
                    // Unmapped primary columns lose their control and text. Mapped primary columns
                    // are either wrapped in a new locked control or have their existing control
                    // cleared, retagged, retitled and, if numeric, right-aligned. Columns whose
                    // logic cell is not primary in the source row, such as merged continuations,
                    // are skipped.
                    for (int l = 0; l < mapItem.length; l++) {
                        IMapInfo info = mapItem[l];
                        MapItemType item = info instanceof MapItemType ? (MapItemType) info : null;
                        if (info == null) {
                            WdLogicCell cell = lRow.getCells().get(l);
                            if (!cell.IsPrimaryCell(index, l))
                                continue;
                            // The copied cell is found by the primary cell's physical column
                            // index, since logic and physical column positions can differ in
                            // merged rows.
                            WdCell copied = neuRow.getCells().get(cell.getPrimaryCell().getColumnIndex());
                            if (copied.getContentControl() == null)
                                continue;
                            copied.removeCellControl();
                            copied.setText("");
                            continue;
                        }

                        // 不是源行不处理
                        if (!lRow.getCells().get(l).IsPrimaryCell(index, l))
                            continue;

                        WdCell cell = neuRow.getCells().get(l);
                        WdContentControl scc = cell.getContentControl();
                        // Cell中没有内容控件
                        if (scc == null) {
                            // 为单元格创建内容控件
                            WdContentControl scc1 = tableDoc.createContentControl(info.getName());
                            scc1.lockControl(true);
                            // The new control is inserted before the cell first and the cell is
                            // then moved into its sdtContent, so the control takes the cell's
                            // place in the row.
                            cell.getParent().insertBefore(scc1, cell);
                            XdmHelper.element(scc1, "sdtContent").appendChild(cell);
                            scc1.setPlaceholderDocPartGuid(summaryId);
                            continue;
                        }

                        // 清除复制单元格中的所有文档内容
                        XdmHelper.clearContents(cell, mapping);

                        // 直接修改tag信息
                        scc.setTag(info.getName());
                        scc.setTitle(info.getCaption());

                        // 数值型设置向右对齐
                        if (item != null && item.getXbrlConcept() != null && item.getXbrlConcept().isNumeric()) {
                            cell.setAlign("right");
                        }
                    }
                }
                break;

            case TupleRow:
                if (act.parentMapInfo == null)
                    break;
                // Each tuple copy is wrapped in a new locked control named after the parent map
                // info. neu is then switched to that wrapper, so the wrapper is what gets
                // inserted.
                WdContentControl sdt1 = tableDoc.createContentControl(act.parentMapInfo.getName());
                sdt1.lockControl(true);
                sdt1.element(WordDocument.sdtContent).appendChild(neu);

                WdRow neuRow1 = neu instanceof WdRow ? (WdRow) neu : null;
                if (neuRow1 == null)
                    break;

                neu = sdt1;// 插入sdt

                clearCopiedRowContent(neuRow1, act);
                for (int l = 0; l < mapItem.length; l++) {
                    IMapInfo info = mapItem[l];
                    MapItemType item = info instanceof MapItemType ? (MapItemType) info : null;
                    if (info == null) {
                        WdLogicCell cell = lRow.getCells().get(l);
                        if (!cell.IsPrimaryCell(index, l))
                            continue;
                        WdCell copied = neuRow1.getCells().get(cell.getPrimaryCell().getColumnIndex());
                        if (copied.getContentControl() == null)
                            continue;
                        copied.removeCellControl();
                        copied.setText("");
                        continue;
                    }

                    // 不是源行不处理
                    if (!lRow.getCells().get(l).IsPrimaryCell(index, l))
                        continue;

                    WdCell cell = neuRow1.getCells().get(l);
                    WdContentControl scc = cell.getContentControl();
                    // Cell中没有内容控件
                    if (scc == null) {
                        // 为单元格创建内容控件
                        WdContentControl scc1 = tableDoc.createContentControl(info.getName());
                        scc1.lockControl(true);
                        cell.getParent().insertBefore(scc1, cell);
                        XdmHelper.element(scc1, "sdtContent").appendChild(cell);
                        scc1.setPlaceholderDocPartGuid(summaryId);
                        continue;
                    }

                    // 清除复制单元格中的所有文档内容
                    XdmHelper.clearContents(cell, mapping);

                    // 直接修改tag信息
                    scc.setTag(info.getName());
                    scc.setTitle(info.getCaption());

                    // 数值型设置向右对齐
                    if (item != null && item.getXbrlConcept() != null && item.getXbrlConcept().isNumeric()) {
                        cell.setAlign("right");
                    }
                }
                break;
            default:
                return false;
            }

            // The second clear covers the whole inserted node, including any tuple wrapper, and
            // applies default values to the new tags.
            this.clearCopiedRowContent(neu, act);

            // Repeated copies each go directly after the source, so they end in reverse order.
            // With two copies c0 and c1, repeated gives row, c1, c0, and otherwise c0, c1, row.
            if (act.repeated)
                body.insertAfter(neu, rEl);
            else
                body.insertBefore(neu, rEl);

            this.markRowPlacement(neu, state, seqNum - i, rCol);
        }

        // The table is reset so that its row lists include the inserted copies.
        table.reset();

        return true;
    }

    /**
     * Collects the infos under the same parent whose address starts with this info's address up to
     * and including the first C; if the address has no C the prefix is empty and every sibling
     * with an address matches. The given info is added last if it is not already present.
     */
    private List<IMapInfo> findSiblingCellInfos(IMapInfo mapInfo) {
        List<IMapInfo> lst = new ArrayList<IMapInfo>();
        MapInfo info = mapInfo instanceof MapInfo ? (MapInfo) mapInfo : null;
        if (info != null && info.getCellAddress() != null) {
            String oriRow = info.getCellAddress().substring(0, info.getCellAddress().indexOf("C") + 1);
            IMapInfo parent = info.getParent();
            if (parent != null) {
                for (IMapInfo item : parent.getChildren()) {
                    MapInfo info1 = item instanceof MapInfo ? (MapInfo) item : null;
                    if (info1 == null || info1.getCellAddress() == null)
                        continue;
                    if (info1.getCellAddress().startsWith(oriRow))
                        lst.add(info1);
                }
            }
        }

        if (mapInfo != null && !lst.contains(mapInfo))
            lst.add(mapInfo);
        return lst;
    }

    /**
     * Picks a source row for the group, clones it act.level times next to the row at index, then
     * sets vertical merges when the item spans other rows.
     */
    private boolean fillReferencedRows(int index, WdTable table, ActiveContext act) throws DataModelException {
        if (index >= table.getRows().size())
            return false;

        WdRow row = table.getRows().get(index);

        // 查找同父组
        WdRow sameParentRow = null;
        // Only tuple rows search for a row of the same parent group: first the row at index, then
        // the nearest row below, then the nearest row above. In every other case the row at index
        // is the source.
        switch (act.extendMode) {
        case TupleRow:
            if (act.parentMapInfo == null)
                break;

            // 当前行标签信息属于父组，则直接用该行Dom作为源行。
            WdContentControl ccTable = row.getRowControl();
            IMapInfo parentMap = ccTable == null ? null : act.mapping.getMapping(ccTable.getSourceTag());
            if (parentMap == act.parentMapInfo)
                sameParentRow = row;

            // 在下方寻找同一父组的行
            if (sameParentRow == null) {
                for (int k = index + 1; k < table.getRows().size(); k++) {
                    WdRow temp = table.getRows().get(k);
                    if (temp != null) {
                        ccTable = temp.getRowControl();
                        parentMap = ccTable == null ? null : act.mapping.getMapping(ccTable.getSourceTag());
                    } else
                        parentMap = null;
                    // Parent maps are compared by identity, so only a control mapped to the same
                    // map info object counts as the same group.
                    if (parentMap != act.parentMapInfo)
                        continue;
                    sameParentRow = temp;
                    break;
                }

                // 在上方寻找同一父组的行
                if (sameParentRow == null) {
                    for (int k = index - 1; k > -1; k--) {
                        WdRow temp = table.getRows().get(k);
                        if (temp != null) {
                            ccTable = temp.getRowControl();
                            parentMap = ccTable == null ? null : act.mapping.getMapping(ccTable.getSourceTag());
                        } else
                            parentMap = null;
                        if (parentMap != act.parentMapInfo)
                            continue;
                        sameParentRow = temp;
                        break;
                    }
                }
            }
            break;
        default:
            break;
        }

        if (sameParentRow == null)
            sameParentRow = row;
        // A row that starts a vertical merge is swapped for the row after it, so copies continue
        // the merge instead of restarting it.
        WdRow source = resolveMergeStartRow(sameParentRow);
        // Copies are always placed relative to the row at index, even when the template row came
        // from elsewhere in the table.
        XdmElement refEl = row.getMoveTarget();

        XdmElement body = refEl.getParent();
        XdmDocument doc = table.getOwnerDocument();
        XdmElement trRow = source.getMoveTarget();
        DocumentMapping mapping = act.mapping;

        EmptyReportHolder state = act.state;
        int rCol = act.rowIndex;

        int seqNum = act.level;
        int start = 0;

        // When visible, the template row itself is cleared in the document before copying, so
        // every copy starts empty; otherwise each copy is cleared after it is inserted.
        if (act.visible) {
            clearCopiedRowContent(trRow, act);
        }

        this.markRowPlacement(trRow, state, start, rCol);

        for (int i = 0; i < seqNum; i++) {
            // Only the first copy is flagged, which cloneRowForRowSpan uses to choose where a
            // vertical merge restarts.
            XdmElement neu = cloneRowForRowSpan(doc, trRow, i == 0, act);

            if (act.repeated)
                body.insertAfter(neu, refEl);
            else
                body.insertBefore(neu, refEl);

            if (!act.visible)
                this.clearCopiedRowContent(neu, act);

            this.markRowPlacement(neu, state, seqNum - i, rCol);
        }

        // 设置单元格合并属性
        updateVerticalMerge(doc, trRow, act);

        table.reset();
        return true;
    }

    /**
     * For an item that spans other rows, the copy is made from the row, or from the first row
     * inside a wrapping element, and every cell mapped to an item that does not span rows gets a
     * vertical merge flag. Restart is set only on the first copy and only when copies go before
     * the reference row.
     */
    private XdmElement cloneRowForRowSpan(XdmDocument doc, XdmElement source, boolean first, ActiveContext act)
            throws DataModelException {
        XdmElement neu = null;
        MapItemType node = act.itemType;
        // Items without row spanning are copied as a plain deep import of the source element.
        if (node != null && node.isOtherRowSpan()) {
            neu = source instanceof WdRow ? (XdmElement) doc.importNode(source, true)
                    : (XdmElement) doc.importNode(XdmHelper.getFirstTypeChild(source, WordDocument.tr), true);

            List<XdmElement> lst = XdmHelper.descendants(neu, WordDocument.tc);
            for (XdmElement el : lst) {
                WdCell cell = (WdCell) el;
                WdContentControl scc = cell.getContentControl();
                if (scc == null)
                    continue;
                MapItemType item1 = act.mapping.getItem(scc.getTag());
                if (item1 == null || item1.isOtherRowSpan())
                    continue;
                setCellVerticalMerge(doc, cell, act.repeated ? false : first);
            }
        } else {
            neu = (XdmElement) doc.importNode(source, true);
        }

        return neu;
    }

    private void markRowPlacement(XdmElement row, EmptyReportHolder state, int index, int pos) {
    }

    /** 若行以纵向合并起始，返回其下一行 **/
    private WdRow resolveMergeStartRow(WdRow rw) {
        XdmElement vm = XdmHelper.getFirstTypeChild(rw, WordDocument.vMerge);
        if (vm != null && "restart".equals(vm.getAttributeValue(WordDocument.val))
                && rw.getNextRow() != null) {
            // 纵向合并的起始行，改用下一行
            rw = rw.getNextRow();
        }

        return rw;
    }

    /**
     * Sets the template row's merge flag to act.repeated. Without repeat the order is c0, c1, row,
     * so c0 restarts and the rest continue. With repeat the order is row, c1, c0, so the row
     * restarts and the copies continue.
     */
    private void updateVerticalMerge(XdmDocument doc, XdmElement newRow, ActiveContext act) {
        MapItemType node = act.itemType;
        if (node == null || !node.isOtherRowSpan())
            return;

        List<XdmElement> lst = XdmHelper.descendants(newRow, WordDocument.tc);
        for (XdmElement el : lst) {
            WdCell cell = (WdCell) el;
            WdContentControl scc = cell.getContentControl();
            if (scc == null)
                continue;
            MapItemType item1 = act.mapping.getItem(scc.getTag());
            if (item1 == null || item1.isOtherRowSpan())
                continue;
            setCellVerticalMerge(doc, cell, act.repeated);
        }
    }

    /**
     * Restart true starts a new vertical merge at this cell, and false continues the one above.
     */
    private void setCellVerticalMerge(XdmDocument doc, WdCell cell, boolean restart) {
        cell.setVerticalMerge(restart);
    }

    /**
     * Clears a copied row or wrapper control. Every descendant control loses its id and is locked;
     * those whose tag the mapping knows are then emptied and given a default value when one is
     * configured.
     */
    private void clearCopiedRowContent(XdmElement copied, ActiveContext act) {
        DocumentMapping mapping = act.mapping;
        if (copied instanceof WdContentControl) {
            WdContentControl sdt = (WdContentControl) copied;
            sdt.setId(null);
            MapItemType item = mapping == null ? null : mapping.getItem(sdt.getSourceTag());
            // A mapping that does not know the tag leaves the control's content as it is; with no
            // mapping at all, content is always cleared.
            if (mapping != null && item == null)
                ;
            else {
                sdt.lockControl(true);
                sdt.clearContent(true);
                sdt.clearColor("");
            }
        }

        List<XdmElement> lst = XdmHelper.descendants(copied, WordDocument.sdt);
        for (XdmElement el : lst) {
            WdContentControl sdt = (WdContentControl) el;
            sdt.setId(null);
            sdt.lockControl(true);
            MapItemType item = mapping == null ? null : mapping.getItem(sdt.getSourceTag());
            // Controls unknown to the mapping stay locked but keep their content, and get no
            // default value.
            if (mapping != null && item == null)
                continue;
            sdt.clearContent(true);
            sdt.clearColor("");

            if (item != null && !StringUtils.isEmpty(item.getDefaultValue()))
                this.applyDefaultValue(act, sdt, item);
        }
    }

    /**
     * The ActiveContext is passed in as a MappingContext, so only its template is used here.
     * Nothing is written unless the item has a default value, a non-empty switch and the context
     * has a template.
     */
    private void applyDefaultValue(MappingContext act, IWordControl sdt, MapItemType item) {
        if (item == null || sdt == null || act == null || StringUtils.isEmpty(item.getDefaultValue())
                || StringUtils.isEmpty(item.isSetDefaultValue()) || act.template == null)
            return;
        try {
            XmtTemplate template = act.template;
            // The switch is either the literal true or the key of a template value read as a
            // boolean, which counts as false when it is not set.
            boolean set = "true".equals(item.isSetDefaultValue());
            if (!set && !template.getKeyValueAsBoolean(item.isSetDefaultValue(), false))
                return;

            String value = item.getDefaultValue();
            // When the item has select options, the default value is replaced by the text of the
            // first option whose value equals it; with no match the raw value is written.
            if (!StringUtils.isEmpty(item.getSelectOptions())) {
                XmtSelect select = template.getOptions().getSelectById(item.getSelectOptions());
                if (select != null) {
                    for (XmtOption option : select.getOptions()) {
                        if (StringUtils.equals(option.getValue(), value)) {
                            value = option.getText();
                            break;
                        }
                    }
                }
            }

            sdt.setText(value);
        } catch (Exception ex) {
            logger.error("set default value", ex);
        }
    }
}
