/*
 * Renumbers content controls that belong to sequences defined in a document mapping.
 * updateSequence gathers LevelSequence definitions from the mapping's MapInfo children and handles
 * level 0 before level 1. For each sequence it finds the controls by map name and makes sure
 * document orders are computed. It then splits off controls inside tables and numbers the rest in
 * document order. Table controls are numbered per table by applySequenceToTable, which follows
 * table rows when they all sit in one column. Values start at 1 and grow by the sequence step,
 * formatted by the sequence's decimal format or the mapped item type.
 */
package org.dalvibex.word.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.utils.StringHelper;

public class WdSequenceUpdater {
    private WordDocument document;
    private DocumentMapping mapping;

    public WdSequenceUpdater(WordDocument document, DocumentMapping mapping) {
        this.document = document;
        this.mapping = mapping;
    }

    /**
     * A document order of 0 is read as not yet computed; one such control triggers a single full
     * recomputation, which the order-based sorts depend on.
     */
    private void updateOrdersIfNeeded(List<IWordControl> controls) {
        boolean update = false;
        for (IWordControl ctrl : controls) {
            if (ctrl.getDom().getDocumentOrder() == 0) {
                update = true;
                break;
            }
        }

        if (update) {
            document.updateOrders();
        }
    }

    /**
     * Does nothing without a document and a mapping, or when no sequence definitions are found.
     */
    public void updateSequence() {
        if (document == null || mapping == null)
            return;

        // 先解析所有的序列定义
        List<LevelSequence> seqInfos = new ArrayList<LevelSequence>();
        // Only MapInfo children can contribute sequences; getSequence receives the list and
        // returns it extended.
        for (IMapInfo _mi : mapping.getChildren()) {
            MapInfo mi = (_mi instanceof MapInfo) ? (MapInfo) _mi : null;
            if (mi != null) {
                seqInfos = mi.getSequence(seqInfos);
            }
        }

        if (seqInfos.size() == 0) {
            return;
        }

        // 按级别依次更新序列。
        for (int level : new int[] { 0, 1 }) {
            // Only levels 0 and 1 are processed, level 0 first; sequences with any other level are
            // skipped.
            for (LevelSequence sequence : seqInfos) {
                if (sequence.getLevel() != level) {
                    continue;
                }

                // 收集序列中的相关控件
                List<IWordControl> controls = new ArrayList<IWordControl>();
                // All controls for every map name of the sequence are pooled, so one sequence can
                // span several mapped names.
                for (IMapInfo mapInfo : sequence.getMapNames()) {
                    List<IWordControl> list = document.getContentControlsFromName(mapInfo.getName());
                    controls.addAll(list);
                }
                if (controls.size() == 0)
                    continue;

                // Must run before sorting, because the comparator subtracts document orders.
                updateOrdersIfNeeded(controls);

                // 收集表格中的序列控件。
                Map<WdTable, List<IWordControl>> tables = new HashMap<WdTable, List<IWordControl>>();
                // Walks backwards so that removing index i does not shift entries still to be
                // visited.
                for (int i = controls.size() - 1; i > -1; i--) {
                    IWordControl ctrl = controls.get(i);
                    WdTable table = ctrl.getOwnerTable();
                    if (table != null) {
                        List<IWordControl> list = tables.get(table);
                        if (list == null) {
                            list = new ArrayList<IWordControl>();
                            tables.put(table, list);
                        }
                        list.add(ctrl);
                        controls.remove(i);
                    }
                }

                // Only controls outside tables are numbered here; table controls go to
                // applyToTables.
                if (controls.size() > 0) {
                    // 排序。
                    Collections.sort(controls, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareDocumentOrder((IWordControl) o1, (IWordControl) o2);
                        }

                        private int compareDocumentOrder(IWordControl cc1, IWordControl cc2) {
                            // Ascending document order; ties keep their relative order since
                            // Collections.sort is stable.
                            return cc1.getDom().getDocumentOrder() - cc2.getDom().getDocumentOrder();
                        }
                    });

                    int index = -1;
                    // The first control gets 1 and each later one adds the step, e.g. step 1 gives
                    // 1, 2, 3 and step 0.5 gives 1, 1.5, 2.
                    BigDecimal n = BigDecimal.ONE; // 初始值，按BigDecimal的要求。
                    // 处理非表格内的控件
                    for (IWordControl ctrl : controls) {
                        IMapInfo _info = mapping.getMapping(ctrl.getSourceTag());
                        MapItemType mt = (_info instanceof MapItemType) ? (MapItemType) _info : null;

                        String str = null;
                        // The first control's current text is read as the sample format before it
                        // is overwritten, so the format can follow the existing value.
                        if (++index == 0) {
                            str = ctrl.toText(mt);
                            if (!StringUtils.isEmpty(str))
                                sequence.setSampleFormat(str);
                        } else {
                            n = n.add(sequence.getStepValue());
                        }

                        str = null;
                        // With no format string, the mapped item type formats the number if there
                        // is one, else plain digits are used.
                        if (StringUtils.isEmpty(sequence.getFormatString())) {
                            // 如果第一个值为货币型数据，设置格式以便生成的值满足开头的数字格式要求。
                            str = (mt != null) ? (mt.formatValue(n.toPlainString())) : n.toPlainString();
                        } else {
                            str = sequence.getDecimalFormat().format(n);
                        }

                        ctrl.setText(str);
                    }
                }

                // 更新表格控件
                applyToTables(sequence, tables);
            }
        }
    }

    private void applyToTables(LevelSequence sequence, Map<WdTable, List<IWordControl>> tables) {
        for (Map.Entry<WdTable, List<IWordControl>> entry : tables.entrySet()) {
            applySequenceToTable(entry.getKey(), entry.getValue(), sequence);
        }
    }

    // 可能需要更新的样本值。
    private void applySequenceToTable(WdTable table, List<IWordControl> list, LevelSequence sequence) {
        // Scans for the first control whose text yields a decimal format and uses it as the
        // sample; once found, the format string path takes over below.
        boolean c1 = false; // 是否已从样本值取得数字格式
        for (IWordControl ctrl : list) {
            IMapInfo _info = mapping.getMapping(ctrl.getSourceTag());
            MapItemType mt = (_info instanceof MapItemType) ? (MapItemType) _info : null;
            String str = ctrl.toText(mt);

            if (!StringUtils.isEmpty(str)) {
                String df = StringHelper.getDecimalFormatFromSample(str);
                if (!StringUtils.isEmpty(df)) {
                    c1 = true;
                    sequence.setSampleFormat(str);
                }
            }
            if (c1)
                break;
        }

        // Sorted for the multi-column path; the single-column path follows the table rows instead.
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareDocumentOrder((IWordControl) o1, (IWordControl) o2);
            }

            private int compareDocumentOrder(IWordControl cc1, IWordControl cc2) {
                return cc1.getDom().getDocumentOrder() - cc2.getDom().getDocumentOrder();
            }
        });

        Set<Integer> colIndexs = new HashSet<Integer>();
        WdLogicTable logicTable = table.getLogicTable();
        for (IWordControl ctrl : list) {
            WdCell cell = ctrl.getTargetCell();
            if (cell != null) {
                // Each control's cell is mapped to its logical column; cells not found (-1) are
                // left out of the count.
                int colIndex = logicTable.getRow(cell.getRowIndex()).getColumnIndex(cell);
                if (colIndex != -1)
                    colIndexs.add(colIndex);
            }
        }

        // 如果有多列控件，各个控件独立更新
        if (colIndexs.size() != 1) {
            // Zero or several distinct columns: the controls are numbered one by one in document
            // order, as outside tables.
            int index = -1;
            BigDecimal n = BigDecimal.ONE; // 初始值，按BigDecimal的要求。
            for (IWordControl ctrl : list) {
                IMapInfo _info = mapping.getMapping(ctrl.getSourceTag());
                MapItemType mt = (_info instanceof MapItemType) ? (MapItemType) _info : null;

                String str = null;
                if (++index == 0) {
                    str = ctrl.toText(mt);
                    if (!StringUtils.isEmpty(str))
                        sequence.setSampleFormat(str);
                } else {
                    n = n.add(sequence.getStepValue());
                }

                str = null;
                if (StringUtils.isEmpty(sequence.getFormatString())) {
                    // 如果第一个值为货币型数据，设置格式以便生成的值满足开头的数字格式要求。
                    str = (mt != null) ? (mt.formatValue(n.toPlainString())) : n.toPlainString();
                } else {
                    str = sequence.getDecimalFormat().format(n);
                }

                ctrl.setText(str);
            }

            return;
        }

        // Exactly one column: numbering walks its rows top to bottom, skipping rows whose cell has
        // no control from the list.
        int colIndex = colIndexs.iterator().next();
        int index = -1;

        BigDecimal n = BigDecimal.ONE; // 初始值，按BigDecimal的要求。

        int rows = logicTable.getRows().size();
        for (int i = 0; i < rows; i++) {
            WdLogicCell logicCell = logicTable.getCell(i, colIndex);
            IWordControl targetControl = logicCell.getTargetControl();

            // Merged cells share a logical cell, so only the primary position counts, and a merged
            // block gets one number.
            if (logicCell.IsPrimaryCell(i, colIndex)) {
                // 逻辑单元格是主单元格，合并单元格也按一个样本值处理，
                if (list.contains(targetControl)) {
                    // The first matched row keeps 1; each later matched row adds the step.
                    if (++index != 0) {
                        n = n.add(sequence.getStepValue());
                    }

                    IMapInfo mapinfo = (targetControl != null) ? mapping.getMapping(targetControl.getSourceTag()) : null;
                    MapItemType mt = (mapinfo instanceof MapItemType) ? (MapItemType) mapinfo : null;

                    String str = null;
                    // A sample format found earlier forces the sequence's decimal format even when
                    // no format string is set.
                    if (!c1 && StringUtils.isEmpty(sequence.getFormatString())) {
                        // 如果第一个值为货币型数据，设置格式以便生成的值满足开头的数字格式要求。
                        str = (mt != null) ? (mt.formatValue(n.toPlainString())) : n.toPlainString();
                    } else {
                        str = sequence.getDecimalFormat().format(n);
                    }
                    // Writes to the cell's control, or to the primary cell when there is no
                    // control.
                    if (targetControl != null) {
                        targetControl.setText(str);
                    } else {
                        logicCell.getPrimaryCell().setText(str);
                    }
                }
            }
        }
    }
}
