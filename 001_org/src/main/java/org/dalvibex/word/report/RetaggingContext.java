/*
 * Decides, table by table, whether a tagged Word document needs retagging, and collects cells
 * found on the way. init binds the document, the instance builder, the mapping and a template, and
 * reads whether the mapping supports retagging; most entry points return early when it does not.
 * patchRetaggedTables and parseTotalRow run patchTaggingRows on rooted tables, which runs a chain
 * of header, label and total-row checks and asks the builder to retag a table when a check fails.
 * Sum items recorded through addSumItem are tested later by flushSumItems for column totals; the
 * cells they find, like those from checkTotalRow, go into one shared set read through getCells.
 */
package org.dalvibex.word.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.Pair;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.VerticalMergeType;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdRange;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.tagging.core.AxisSmartTagging;
import org.dalvibex.word.tagging.core.FinaItemChangeReasonTagging;
import org.dalvibex.word.tagging.core.MatchType;
import org.dalvibex.word.tagging.core.StringCache;
import org.dalvibex.word.tagging.core.SynonymData;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.SectionStatus;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.CLRString;
import system.lang.Decimal;
import system.lang.MutableString;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.xml.XmlBoolean;
import system.xmlmind.util.ArrayUtil;

/**
 * Most methods read the document, mapping, builder and template that init sets, so init runs
 * first.
 */
public class RetaggingContext {

    //~ Static fields ------------------------------------------------------------------------------------------------
    private static final Logger LOG = Logger.getLogger(RetaggingContext.class);

    //~ Instance fields ----------------------------------------------------------------------------------------------
    private HashSet<WdCell> cells = new HashSet<>();
    /**
     * Created lazily by addSumItem; each pair holds a mapped item and its non-empty fact list,
     * read in insertion order by flushSumItems.
     */
    private List<Pair<MapItemType, List<Fact>>> sumItems;
    private WordDocument document;
    /**
     * Set only in init from mapping.supportRetagging(); stays false when the document or its
     * mapping is null.
     */
    private boolean retaggingEnabled;
    private DocumentMapping mapping;
    private XbrlInstanceBuilder builder;
    /**
     * Read by the guideline-date check in patchTaggingRows and passed to isTextChanged for synonym
     * matching.
     */
    private XmtTemplate template;

    //~ Methods ------------------------------------------------------------------------------------------------------
    void init(WordDocument document, XbrlInstanceBuilder builder) {
        this.document = document;
        this.builder = builder;
        // With no document or no mapping, mapping, template and retaggingEnabled keep their
        // earlier values, which are null and false on a new instance.
        if (document != null && document.getMapping() != null) {
            this.mapping = document.getMapping();
            this.retaggingEnabled = mapping != null ? mapping.supportRetagging() : false;
            this.template = mapping != null ? mapping.getTemplate() : null;
            // The mapping may carry no template; the document's own template is the fallback.
            if (template == null) {
                this.template = document.getTemplate();
            }
        }
    }

    /**
     * The guard skips recording only when retagging is off and a document is bound; before init
     * binds a document, items are still accepted.
     */
    public void addSumItem(MapItemType item, List<Fact> facts) {
        if (!retaggingEnabled && document != null) {
            return;
        }

        // The list is created before the argument check, so even a call with null or empty facts
        // leaves sumItems non-null.
        if (sumItems == null) {
            sumItems = new ArrayList<Pair<MapItemType, List<Fact>>>();
        }

        // Pairs with a null item or a null or empty fact list are dropped.
        if (item != null && facts != null && facts.size() > 0) {
            Pair pair = new Pair(item, facts);
            sumItems.add(pair);
        }
    }

    /**
     * Each pair is processed on its own, so one failure is logged and the rest still run. The list
     * is not cleared, so calling this again processes the same pairs again and adds the same cells
     * to the set.
     */
    void flushSumItems() {
        if (sumItems != null) {
            for (Pair<MapItemType, List<Fact>> pair : sumItems) {
                try {
                    processSumItem(pair);
                } catch (Throwable e) {
                    LOG.error("parse sum item", e);
                }
            }
        }
    }

    /**
     * Works in two passes over one copy of the table list: the first strips markers from tables
     * retagged earlier, the second patches each rooted table that holds controls or can be
     * recovered from the mapping.
     */
    void patchRetaggedTables() {
        if (!retaggingEnabled || document == null) {
            return;
        }

        // clear attributes left over from the last tagging
        List<WdTable> list = new ArrayList<>(document.getTables());
        // Iterating a copy keeps both loops unaffected if patching changes the document's table
        // list.
        for (WdTable table : list) {
            if (table.isRooted() && table.isRetagged()) {
                table.removeAttributeNode("retagged");
                table.removeAttributeNode("retaggingTitle");

                // Only the first cell of each row is cleaned; the other cells keep their
                // attributes.
                for (WdRow row : table.getRows()) {
                    WdCell cell = row.getCell(0);
                    if (cell != null) {
                        try {
                            for (Node node : cell.getAttributes()) {
                                if (!(node instanceof XdmAttribute)) {
                                    continue;
                                }

                                XdmAttribute xmlAttr = (XdmAttribute) node;
                                // Namespace declarations are skipped so the cleanup never removes
                                // a prefix binding.
                                if ("xmlns".equals(xmlAttr.getPrefix()) || "xmlns".equals(xmlAttr.getLocalName())) {
                                    continue;
                                }

                                String prefix = xmlAttr.getPrefix();
                                // The name is interned so the == tests below compare against the
                                // literals by content; without intern, equal but distinct strings
                                // would fail them.
                                String localName = xmlAttr.getLocalName().intern();
                                if (localName == "confirmed" || localName == "dynamicRow" || localName == "matchType"
                                        || localName == "textChanged" || localName == "matchSource") {
                                    cell.removeAttributeNode(xmlAttr);
                                } else if (localName == "msg" || localName == "currency") {
                                    if ("w".equals(prefix)) {
                                        cell.removeAttributeNode(xmlAttr);
                                    }
                                }
                            }
                        } catch (DataModelException e) {
                            // A data-model failure stops cleaning only this cell; the other rows
                            // are still processed.
                            LOG.error("clear last tagging attributes", e);
                        }
                    }
                }
            }
        }

        for (WdTable table : list) {
            if (table.isRooted()) {
                // containsControl is tested first, so tryRecover runs only for tables that hold no
                // control.
                if (table.containsControl() || table.tryRecover(mapping)) {
                    try {
                        patchTaggingRows(table);
                    } catch (Throwable e) {
                        LOG.error("patch tagging table", e);
                    } finally {
                        // Being in finally, date formats are found and cells parsed even when
                        // patching threw.
                        table.findDateFormats(mapping);
                        if (builder.isParseTableRequired()) {
                            table.parseCells(mapping);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same patch step as the second pass of patchRetaggedTables, but for every rooted table and
     * without the containsControl or tryRecover filter.
     */
    public void parseTotalRow(WdRange domRange) {
        if (!retaggingEnabled || document == null) {
            return;
        }

        if (domRange == null) {
            return;
        }

        XdmDocument ownerDocument = domRange.getActiveElement().getOwnerDocument();
        // This local shadows the field: the tables come from the document owning the range's
        // active element, while patchTaggingRows still reads the field for getTopVisualElements
        // and cacheCellControls.
        WordDocument document = ownerDocument instanceof WordDocument ? (WordDocument) ownerDocument : null;
        if (document == null) {
            return;
        }

        List<WdTable> list = new ArrayList<>(document.getTables());
        for (WdTable table : list) {
            if (!table.isRooted()) {
                continue;
            }
            try {
                patchTaggingRows(table);
            } catch (Throwable e) {
                LOG.error("patch tagging table", e);
            } finally {
                table.findDateFormats(mapping);
                if (builder.isParseTableRequired()) {
                    table.parseCells(mapping);
                }
            }
        }
    }

    // 额外补充标注
    public void patchTaggingRows(WdTable tab) {
        // Runs a chain of checks that each may set retag: column spans, row groups, total rows, a
        // change-analysis table, header gaps, a section-wrapped table, serial concepts, empty
        // tables, first-column labels and duplicate header tags. retaggingTable can be called at
        // several points, and the section-wrapped path returns without the later checks.
        if (!retaggingEnabled && document != null) {
            return;
        }

        if (tab == null) {
            return;
        }

        // A table already carrying retagged=true is left alone, so the several callers do not
        // retag it twice.
        if (XmlBoolean.valueOf(tab.getAttributeValue("retagged"))) {
            return;
        }
        StringCache cache = null;
        // b records that a header cell was wrapped in a control, so finally refreshes the
        // cell-control cache; retag collects the outcome of the checks.
        boolean b = false, retag = false;
        try {
            // When normalizing column spans changed the table, its layout, axis state and
            // cell-control cache are rebuilt, and b0 later starts retag as true.
            boolean b0 = tab.normalizeColSpan(mapping);
            if (b0) {
                tab.reset(true);
                tab.setAxisInitialized(false);
                tab.getOwnerDocument().cacheCellControls(tab, null, true);
            }

            MapSection section = tab.getTrueSection(mapping);
            // Stops when no section is mapped, and for sections that require tagging unless the
            // spans were just normalized.
            if (section == null || (section.isTaggingRequired() && !b0)) {
                return;
            }

            // 检查合并单元格行组
            if (section.containsRowGroup()) {
                WdCell cell = tab.getCell(0, 0);
                WdCell cell2 = tab.getCell(1, 0);
                // With fewer than two first-column cells the row-group check is skipped and
                // processing goes on.
                if ((cell == null || cell2 == null)) {

                } else if (cell2.isVMergeCell()) {
                    boolean bConcept = false;
                    for (MapItemType mapItem : mapping
                            .getConceptItems("clcid-cgi:BaoGaoQiNeiLvXingChiXuDuDaoZhiZeDeBaoJianJiGouMingCheng")) {
                        if (mapItem.isDescedantsOf(section)) {
                            bConcept = true;
                        }
                    }

                    if (!bConcept) {
                        return;
                    }
                }
            }

            // 检查合计行
            if (section.hasTotalCell()) {
                // checkTotalRow only adds cells to the shared set; it never sets retag.
                checkTotalRow(tab);
            }

            // 补充特定表格
            if (template != null && StringUtils.equals("2020-12-31", template.getGuidelineDate())
                    && section.getTitle().contains("利润表及现金流量表相关科目变动分析表")) {
                boolean hasComments = false;

                MapPlaceholder mapChange = FinaItemChangeReasonTagging.getChangePlaceholder(section);
                if (mapChange != null) {
                    for (WdCell cell : tab.getRow(0).getCells()) {
                        String text = cell.getInnerText();
                        if (!text.contains("说明") && !text.contains("变动原因")) {
                            continue;
                        }

                        if (cell.getContentControl() == null) {
                            hasComments = true;
                            cell.wrapContentControl(mapChange.getName(), null);
                            b = true;
                            // Only one cell is wrapped; b makes finally refresh the cache.
                            break;
                        }
                    }
                }

                // When no header column got the placeholder, the paragraphs right after the table
                // are searched for a reason note; if one is found, change reasons are tagged in
                // those paragraphs.
                if (!hasComments && StringUtils.contains(section.getTitle(), "利润表及现金流量表相关科目变动分析表")) {
                    List list = document.getTopVisualElements();
                    int index = list.indexOf(tab);
                    if (index != -1) {
                        // The scan stops at the first top-level element that is not a paragraph,
                        // so only paragraphs directly after the table count.
                        for (int j = index + 1; j < list.size(); j++) {
                            WdParagraph para = list.get(j) instanceof WdParagraph ? (WdParagraph) list.get(j) : null;
                            if (para == null) {
                                break;
                            }

                            if (para.getInnerText().contains("原因说明")) {
                                hasComments = true;
                                break;
                            }
                        }
                    }

                    if (hasComments && index != -1) {
                        new AxisSmartTagging(builder.getServerContext()).tagParagraphChangeReason(tab, document);
                    }
                }
            }

            // 表体更新
            retag = b0;
            // The header scan looks only at rows 0 and 1. hasControl carries over from row 0 to
            // row 1: if row 0 holds a placeholder control and row 1 has a cell with no control,
            // retag is set. If row 0 has an empty first cell and a placeholder control in the
            // second cell, the test after the row sets it.
            boolean hasControl = false;
            boolean containsRetaggControls = false;
            for (int i = 0, len = tab.getRows().size(); i < len; i++) {
                if (i < 2) {
                    boolean hasGap = false;
                    for (WdCell cell : tab.getRow(i).getCells()) {
                        IWordControl control = cell.getTargetControl();
                        if (control == null) {
                            hasGap = true;
                            // hasGap is already true here, so a gap after any placeholder control
                            // in this or the previous row ends the scan at once.
                            if (hasControl && hasGap) {
                                retag = true;
                                break;
                            }
                        } else if (mapping.getMapping(control.getTag()) instanceof MapPlaceholder) {
                            hasControl = true;
                        }
                    }

                    if (hasGap && hasControl) {
                        retag = true;
                        break;
                    }
                }
            }

            // With no placeholder control in the header, in the builder's active document, and
            // with a section owning exactly one map table, the table's enclosing controls are
            // walked upward. Every path out of this block returns, so no later check runs for such
            // a table.
            if (!hasControl && tab.getOwnerDocument() == builder._activeDocument
                    && section.getMapTables().size() == 1) {
                XdmElement parent = tab.getParent();
                while (parent != null) {
                    if (!(parent instanceof WdContentControl)) {
                        parent = parent.getParent();
                        continue;
                    }
                    WdContentControl sdt = (WdContentControl) parent;
                    IMapInfo map = mapping.getMapping(sdt.getSourceTag());
                    // An enclosing control mapped to an item ends processing; controls mapped to
                    // neither an item nor a section are passed over.
                    if (map instanceof MapItemType) {
                        return;
                    }

                    if (map instanceof MapSection) {
                    } else {
                        parent = parent.getParent();
                        continue;
                    }

                    // Only a section control wrapping exactly one table is handled; with several
                    // tables the method returns.
                    boolean repaired = XdmHelper.getTypedChildren(sdt, WordDocument.tbl).size() == 1;
                    if (!repaired) {
                        return;
                    }

                    boolean isTaggingRequired = true;
                    if (section.getSectionStatus() == SectionStatus.CustomContent
                            || section.getSectionStatus() == SectionStatus.SystemContent) {
                        WordDocument doc = tab.getOwnerDocument();
                        if (doc != null && doc.isXbrlReport()) {
                            boolean b2 = doc.isCustomized(sdt);
                            if (b2) {
                                isTaggingRequired = false;
                                // This break leaves the ancestor walk and reaches the return after
                                // it, so a customized custom or system section in an XBRL report
                                // is not retagged.
                                break;
                            }
                        }
                    }

                    if (isTaggingRequired) {
                        // The id is the single map-table key, '@', then the section name; for a
                        // key printing as T1 and section S it is "T1@S".
                        tab.setAttrTabId(section.getMapTables().keySet().iterator().next().toString() + '@'
                                + section.getName());
                        containsRetaggControls = true;
                        if (containsRetaggControls && cache == null) {
                            // One StringCache is shared by every retaggingTable and isTextChanged
                            // call in this method.
                            cache = new StringCache();
                        }
                        if (containsRetaggControls && builder.retaggingTable(tab, true, null, cache)) {
                            LOG.info(tab.getAttributeValue("retaggingTitle"));
                        }
                    }
                    return;
                }

                return;
            }

            // Serial-concept sections are always retagged; otherwise a table the validator reports
            // as empty also is.
            if (section.containsSerialConcepts()) {
                retag = true;
            }
            if (!retag && builder != null
                    && builder.getValidator().checkEmptyTable(tab, new OpenXmlValidator.CheckState(section, true))) {
                retag = true;
            }

            if (!retag) {
                // First-column checks for tuple-row or serial sections: one row that fails stops
                // the scan and triggers the retag.
                if (section.containsTupleRow() || section.containsSerialConcepts()) {
                    if (builder != null) {
                        for (WdRow row : tab.getRows()) {
                            WdCell cell = row.getCell(0);
                            WdContentControl cc = null;
                            IMapInfo mapCell = null;

                            WdContentControl control = row.getRowControl();
                            // With no row control, a non-empty first cell that has no content
                            // control, or whose control maps under a tuple, sets retag.
                            if (control == null) {
                                // 排除意外标注了外层单元格
                                if (cell != null) {
                                    // Only unmerged cells and cells that start a vertical merge
                                    // are examined; cells that continue a merge are skipped.
                                    switch (cell.getVerticalMergeType()) {
                                        case None:
                                        case Restart:
                                            String v = CLRString.trimAll(cell.getInnerText());
                                            if (!StringUtils.isEmpty(v)) {
                                                cc = cell.getContentControl();
                                                if (cc == null) {
                                                    retag = true;
                                                    // This break leaves only the switch; the retag test
                                                    // at the end of the row body stops the loop.
                                                    break;
                                                }

                                                mapCell = mapping.getMapping(cc.getSourceTag());
                                                if (mapCell != null && mapCell.getParent() instanceof MapTuple) {
                                                    retag = true;
                                                }
                                            }
                                            break;
                                    }
                                }
                            } else {
                                // With a row control, the row needs retagging when the first
                                // cell's control maps to an item that is not a descendant of the
                                // row control's mapping.
                                if (cell != null) {
                                    switch (cell.getVerticalMergeType()) {
                                        case None:
                                        case Restart:
                                            String v = CLRString.trimAll(cell.getInnerText());
                                            if (!StringUtils.isEmpty(v)) {
                                                cc = cell.getContentControl();
                                                if (cc != null) {
                                                    IMapInfo map = mapping.getMapping(cc.getSourceTag());
                                                    if (map instanceof MapInfo) {
                                                        mapCell = (MapInfo) map;
                                                        IMapInfo info = mapping
                                                                .getMapping(control.getSourceTag());
                                                        if (info != null && !((MapInfo) map).isDescedantsOf(info)) {
                                                            retag = true;
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                    }
                                }
                            }

                            if (cache == null) {
                                cache = new StringCache();
                            }
                            // An unconfirmed control whose label no longer matches its placeholder
                            // text is marked textChanged on the cell and forces retagging.
                            if (!retag && cc != null && !cc.isConfirmed() && mapCell != null
                                    && isTextChanged(cell, mapCell, cc, cache, template)) {
                                cell.setAttribute("textChanged", "true");
                                retag = true;
                            }

                            if (retag) {
                                break;
                            }
                        }
                        if (retag && cache == null) {
                            cache = new StringCache();
                        }
                        if (retag && builder.retaggingTable(tab, true, null, cache)) {
                            LOG.info(tab.getAttributeValue("retaggingTitle"));
                        }

                        // When still nothing is flagged, rows with a row control are checked: a
                        // first-cell label, raw or as pure text, that is a line item of the logic
                        // table, or a total, subtotal, closing or opening balance label, forces
                        // retagging.
                        if (!retag && !XmlBoolean.valueOf(tab.getAttributeValue("retagged"))
                                && tab.getMapTable() != null) {
                            MapLogicTable lt = tab.getMapTable();
                            for (WdRow row : tab.getRows()) {
                                WdCell cell = row.getCell(0);
                                String v = CLRString.trimAll(cell.getInnerText());

                                // 已经标注了外层单元格
                                if (row.getRowControl() != null) {
                                    switch (cell.getVerticalMergeType()) {
                                        case None:
                                        case Restart:
                                            String itemLabel = v;
                                            if (lt.getLineItems().containsKey(itemLabel)) {
                                                retag = true;
                                            }
                                            itemLabel = StringHelper.getPureTextQuick(v);
                                            // The pure-text lookup is repeated only when
                                            // getPureTextQuick returned a different object from v.
                                            if (itemLabel != null && itemLabel != v
                                                    && lt.getLineItems().containsKey(itemLabel)) {
                                                retag = true;
                                            }

                                            // 有标注了重复的外层行
                                            if (!retag && (itemLabel.equals("合计") || itemLabel.equals("小计")
                                                    || itemLabel.equals("期末余额") || itemLabel.contains("期初余额"))) {
                                                retag = true;
                                            }
                                    }

                                    if (retag) {
                                        break;
                                    }
                                }

                                // Applies to every row: && binds tighter than ||, so a label
                                // starting with 减 that contains 准备, or any label containing 损失,
                                // forces retagging.
                                if (!retag && (v.startsWith("减") && v.contains("准备") || v.contains("损失"))) {
                                    retag = true;
                                    break;
                                }
                            }
                            if (retag && cache == null) {
                                cache = new StringCache();
                            }
                            if (retag && builder.retaggingTable(tab, true, null, cache)) {
                                LOG.info(tab.getAttributeValue("retaggingTitle") + " #"
                                        + System.identityHashCode(tab));
                            }
                        }

                        // When still nothing is flagged, more than one semi-tuple row group in the
                        // logic table triggers a retag.
                        if (!retag && tab.getMapTable() != null) {
                            // 标注了多组外层行
                            List seriesRules = tab.getMapTable().findSemiTupleRows();
                            if (retag && cache == null) {
                                cache = new StringCache();
                            }
                            if (seriesRules != null && seriesRules.size() > 1) {
                                if (builder.retaggingTable(tab, true, null, cache)) {
                                    LOG.info(tab.getAttributeValue("retaggingTitle"));
                                }
                            }
                        }
                    }
                }
                // 是否总表需要重新标注
                else if (!retag && !section.containsTupleRow()) {
                    if (builder != null) {
                        for (WdRow row : tab.getRows()) {
                            WdCell cell = row.getCell(0);
                            WdContentControl cc = cell.getContentControl();
                            IMapInfo info = cc != null ? mapping.getMapping(cc.getSourceTag()) : null;

                            if (cache == null) {
                                cache = new StringCache();
                            }

                            // 总表修复单元格语义
                            if (info != null && StringUtils.isEmpty(info.getCellAddress())) {
                                retag = true;
                                break;
                            }

                            // 检查标准模板项目是否有变化
                            if (info instanceof MapInfo && ((MapInfo) info).isStatementItem(false)) {
                                retag = true;
                                break;
                            }

                            if (cc != null && !cc.isConfirmed() && info != null
                                    && isTextChanged(cell, info, cc, cache, template)) {
                                cell.setAttribute("textChanged", "true");
                                retag = true;
                                break;
                            }
                        }
                    }
                }
            }

            // Two header target controls with the same source tag make the set smaller than len;
            // source tags A, B, A give len 3 and set size 2, so retag.
            if (!retag && !tab.isRetagged()) {
                WdRow row = tab.getRow(0);
                if (row != null) {
                    Set<String> sets = new HashSet<String>();
                    int len = 0;
                    for (WdCell cell : row.getCells()) {
                        IWordControl sdt = cell.getTargetControl();
                        if (sdt != null) {
                            String tag = sdt.getSourceTag();
                            len++;
                            sets.add(tag);
                        }
                    }
                    if (sets.size() != len) {
                        retag = true;
                    }
                }
            }

            if (retag && cache == null) {
                cache = new StringCache();
            }
            // A single retag point for the checks from the header scan on; the table title is
            // logged when retaggingTable returns true.
            if (retag && builder.retaggingTable(tab, true, null, cache)) {
                LOG.info(tab.getAttributeValue("retaggingTitle"));
            }

            // Sections that support extended rows always go through autoTagTable, whether or not
            // the table was retagged just above.
            if (section.supportExtendRow()) {
                // 结构性文本匹配
                autoTagTable(section, tab);
            }
        } catch (Throwable e) {
            LOG.error("patch tagging rows:", e);
        } finally {
            // The cache is refreshed only when a header control was added and the table was not
            // then retagged.
            if (b) {
                if (!XmlBoolean.valueOf(tab.getAttributeValue("retagged"))) {
                    document.cacheCellControls(tab, null, true);
                }
            }
        }
    }

    // 检查项目变化
    public static boolean isTextChanged(WdCell cell, IMapInfo info, IWordControl sdt, StringCache cache,
            XmtTemplate template) {
        // Serial-concept items whose control text mentions a closing or opening balance always
        // count as changed. Non-placeholders never count, and neither do placeholders with dummy,
        // hidden or period actions, empty word text, a concept, children, or a combo box or date
        // picker. The rest count as changed when neither a synonym match nor equal trimmed pure
        // texts hold.
        String source = sdt.text();
        String txt = CLRString.trimAll(StringHelper.getPureText(source));
        MapItemType mapItem = info instanceof MapItemType ? (MapItemType) info : null;
        // This test comes before the placeholder filter, so it applies to any item, placeholder or
        // not.
        if (mapItem != null && mapItem.isSerialConcept()) {
            if (source.contains("期末余额") || source.contains("期初余额")) {
                // 注意处理期初、期末余额关系
                return true;
            }
        }

        if (!(info instanceof MapPlaceholder) || (info.hasKeyAction(KeyActionType.Dummy)
                || info.hasKeyAction(KeyActionType.RemoveInPDF) || info.hasKeyAction(KeyActionType.EmptyContentHidden))) {
            return false;
        }

        if (info.hasKeyAction(KeyActionType.PeriodControl) || info.hasKeyAction(KeyActionType.PeriodTitle)) {
            return false;
        }
        MapPlaceholder mp = (MapPlaceholder) info;
        String txtTag = CLRString.trimAll(StringHelper.getPureText(mp.getWordText()));

        if (StringUtils.isEmpty(txtTag)) {
            return false;
        }

        if (!StringUtils.isEmpty(mp.getConcept())) {
            return false;
        }

        if (!(mp.getChildren() == null || mp.getChildren().size() <= 0)) {
            return false;
        }

        if (mp.getControlType() == ControlType.Combobox || mp.getControlType() == ControlType.DatePicker) {
            return false;
        }

        // A null cache gives a fresh one, used only for this call.
        if (cache == null) {
            cache = new StringCache();
        }

        // 检查item是否有变化
        MapSection trueSec = mp.getTrueSection();
        // The true section's name scopes the synonym data; it is null when the placeholder has no
        // section.
        String scheme = trueSec != null ? trueSec.getName() : null;
        SynonymData sm0 = new SynonymData(source, cache, scheme);
        SynonymData sm1 = new SynonymData(txtTag, cache, scheme);

        // Synonyms are built from the raw control text and the trimmed placeholder text; a match
        // keeps the tagging as it is.
        if (sm0.isMatch4Keep(sm1, template)) {
            return false;
        }

        // Without a synonym match, any difference between the trimmed pure texts means changed;
        // equal texts mean unchanged.
        if (!StringUtils.equals(txt, txtTag)) {
            return true;
        }

        return false;
    }

    // matchType属性处理, 为空时默认通过
    public static boolean passMatchType(String matchType, WdCell cell, IMapInfo mapItem, IMapInfo matchItem) {
        // An empty match type passes at once; any other needs both items to be present.
        if (StringUtils.isEmpty(matchType)) {
            return true;
        }

        if (mapItem == null || matchItem == null) {
            return false;
        }

        // valueOf throws IllegalArgumentException for a name that is not in MatchType, and the
        // exception reaches the caller.
        MatchType type = MatchType.valueOf(matchType);
        switch (type) {
            case NormalizedText:
                return true;

            // Passes only when both items are placeholders and the cell text is not more similar
            // to the mapped item's word text than to the matched item's. Similarities 0.9 against
            // 0.8 fail; 0.8 against 0.9, or equal values, pass. Non-placeholders and the other
            // types fall through to false.
            case PrimarySimilar90:
            case Similar80:
            case Similar90:
                MapPlaceholder placetag0 = mapItem instanceof MapPlaceholder ? (MapPlaceholder) mapItem : null;
                MapPlaceholder placetag1 = matchItem instanceof MapPlaceholder ? (MapPlaceholder) matchItem : null;
                if (placetag0 != null && placetag1 != null) {
                    String ss0 = cell.getInnerText();
                    String ss1 = placetag0.getWordText();
                    String ss2 = placetag1.getWordText();
                    double d0 = SynonymData.getSimilarity(ss0, ss1);
                    double d1 = SynonymData.getSimilarity(ss0, ss2);
                    if (d0 > d1) {
                        return false;
                    }

                    // The log line is written only on Windows hosts.
                    if (SystemUtils.IS_OS_WINDOWS) {
                        LOG.info("check itemChanged for: " + ss0 + " " + matchType);
                    }
                    return true;
                }
        }

        return false;
    }

    // 根据文本匹配标注内容列
    static class CellEntry {
        /**
         * One first-column row for autoTagTable: its row and cell, the tag of its target control,
         * or null, its primary text, and whether it already needs retagging.
         */
        WdRow row;
        WdCell cell;
        String tag;
        String text;
        boolean needsRetag;
    }

    private void autoTagTable(MapSection section, WdTable table) {
        // 禁用自动标注
        if (XmlBoolean.valueOf(table.getAttributeValue("disableAutoTag"))) {
            return;
        }

        // 重新标注
        Set<WdCell> tagged = new HashSet<>();
        // A work buffer reused by primaryText for every row.
        MutableString str = new MutableString();
        Map<String, CellEntry[]> tagEntrys = new HashMap<>();
        Map<String, CellEntry[]> textEntrys = new HashMap<>();

        boolean bRetag = false;
        // Indexes first-column cells twice, by control tag and by primary text; continuation cells
        // of a vertical merge and cells with empty primary text are left out.
        for (WdRow row : table.getRows()) {
            WdCell cell = row.getCell(0);
            if (cell == null || cell.getVerticalMergeType() == VerticalMergeType.Merge) {
                continue;
            }

            IWordControl sdt = cell.getTargetControl();
            String tagName = sdt != null ? sdt.getTag() : null;
            String text = primaryText(cell.getInnerText(), str);
            if (StringUtils.isEmpty(text)) {
                continue;
            }

            CellEntry entry = new CellEntry();
            entry.row = row;
            entry.tag = tagName;
            entry.text = text;
            entry.cell = cell;

            // A row with a row-level control, or a first cell with no control or with a source tag
            // that has no mapping, needs retagging.
            if (row.getRowControl() != null) {
                bRetag = true;
                entry.needsRetag = true;
                tagged.add(cell);
            } else if (sdt == null || mapping.getMapping(sdt.getSourceTag()) == null) {
                bRetag = true;
                entry.needsRetag = true;
                tagged.add(cell);
            }

            // Cells without a tag go only into the text index.
            if (!StringUtils.isEmpty(tagName)) {
                CellEntry[] entries = tagEntrys.get(tagName);
                if (entries == null) {
                    tagEntrys.put(tagName, new CellEntry[] { entry });
                } else {
                    tagEntrys.put(tagName, ArrayUtil.append(entries, entry));
                }
            }

            CellEntry[] entries = textEntrys.get(text);
            if (entries == null) {
                textEntrys.put(text, new CellEntry[] { entry });
            } else {
                textEntrys.put(text, ArrayUtil.append(entries, entry));
            }
        }

        Set<Map.Entry<String, CellEntry[]>> entrySet = tagEntrys.entrySet();
        for (Map.Entry<String, CellEntry[]> me : entrySet) {
            // Every cell that shares a control tag with another row is marked.
            if (me.getValue().length > 1) {
                // 标签名重复
                for (CellEntry en : me.getValue()) {
                    tagged.add(en.cell);
                }
            }
        }

        entrySet = textEntrys.entrySet();
        for (Map.Entry<String, CellEntry[]> me : entrySet) {
            // For a text shared by several rows, all of them are marked if any one lacks a tag or
            // needs retagging. Two rows with the same text, both tagged and mapped, are left alone
            // by this step.
            if (me.getValue().length == 1) {
                continue;
            }

            boolean hasTag = true;
            for (CellEntry en : me.getValue()) {
                if (StringUtils.isEmpty(en.tag)) {
                    hasTag = false;
                } else if (en.needsRetag) {
                    hasTag = false;
                }
            }
            if (!hasTag) {
                for (CellEntry en : me.getValue()) {
                    tagged.add(en.cell);
                }
            }
        }

        if (!tagged.isEmpty() || bRetag) {
            // The marked cells are passed as the set to retag, without a string cache.
            if (builder.retaggingTable(table, true, tagged, null)) {
                LOG.info(table.getAttributeValue("retaggingTitle"));
            }
        }
    }

    // 取纯文本的主干部分
    private String primaryText(String text, MutableString str) {
        // Turns the text into pure text, then takes its primary part, using str as the work
        // buffer.
        return StringHelper.getPrimaryText(StringHelper.getPureText(text), str);
    }

    private void checkTotalRow(WdTable table) {
        // For tables of at least 3 rows, the last row is checked, and for at least 5, the third
        // from last too. A row whose first cell reads 合计, and whose row control has the same tag
        // as the row above, adds that first cell to the shared set. With 6 rows, rows 5 and 3 are
        // compared with rows 4 and 2.
        try {
            int n = table.getRows().size();

            // 检查合计行被生成了属性
            if (n >= 3) {
                WdRow row = table.getRow(n - 1);
                if (row == null || row.getRowControl() == null) {

                } else if ("合计".equals(CLRString.trimAll(row.getCell(0).getInnerText()))) {
                    WdRow prevRow = table.getRow(n - 2);
                    WdContentControl cc = prevRow != null ? prevRow.getRowControl() : null;
                    if (cc != null && StringUtils.equals(cc.getTag(), row.getRowControl().getTag())) {
                        addCell(row.getCell(0));
                    }
                }
            }

            // 是否修改了合计拓展
            if (n - 3 > 1) {
                WdRow row = table.getRow(n - 3);
                if (row == null || row.getRowControl() == null) {

                } else if ("合计".equals(CLRString.trimAll(row.getCell(0).getInnerText()))) {
                    WdRow prevRow = table.getRow(n - 4);
                    WdContentControl cc = prevRow != null ? prevRow.getRowControl() : null;
                    if (cc != null && StringUtils.equals(cc.getTag(), row.getRowControl().getTag())) {
                        addCell(row.getCell(0));
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure is logged and leaves the cells added so far in place.
            LOG.error("parse total row", e);
        }
    }

    // 检查合计拓展
    private void processSumItem(Pair<MapItemType, List<Fact>> pair) {
        // Each table that holds a control named after the item is visited once; every fact-tagged
        // cell in it is tried as a column total. If no cell is found, facts whose other-tags
        // attribute mentions the item name lead to the tables of those tags instead.
        boolean checked = false;
        List<WdTable> tables = new ArrayList<WdTable>();
        for (IWordControl control : document.getContentControlsFromName(pair.getKey().getName())) {
            WdTable t = control.getOwnerTable();
            if (t == null || tables.contains(t)) {
                continue;
            }

            tables.add(t);
            for (WdCell cell : collectCells(t, pair.getValue())) {
                checked = true;
                fillSumCells(cell, t);
            }
        }

        if (!checked) {
            for (Fact fact : pair.getValue()) {
                String tag2s = fact.getAttributeValue(WordDocument.gbcOtherTags);
                // contains is a substring test, so an other-tags value holding a longer name that
                // includes the item name also qualifies.
                if (StringUtils.isEmpty(tag2s) || !tag2s.contains(pair.getKey().getName())) {
                    continue;
                }

                // Other tags are split on '|'; StringUtils.split drops empty tokens.
                String[] list = StringUtils.split(tag2s, '|');
                for (String tag : list) {
                    for (IWordControl control : document.getContentControlsFromName(tag)) {
                        WdTable t = control.getOwnerTable();
                        if (t == null || tables.contains(t)) {
                            continue;
                        }

                        tables.add(t);
                        boolean b = true;
                        for (WdCell cell : collectCells(t, pair.getValue())) {
                            checked = true;
                            fillSumCells(cell, t);
                        }
                    }
                }
            }
        }
    }

    private boolean fillSumCells(WdCell source, WdTable table) {
        // Treats source as the total of its logical column. Every number above it is summed; when
        // the sum equals the total, the cells above go into the shared set. For 10, an empty cell
        // and 15 above 25, the sum is 25, so all three cells are added.
        if (table == null || source == null) {
            return false;
        }

        // When the source text does not parse as a Decimal, nothing is added.
        Decimal sourceValue = Decimal.parse(StringHelper.trimNumber(source.getInnerText()));
        if (sourceValue == null) {
            return false;
        }

        BigDecimal sum = BigDecimal.ZERO;
        WdLogicTable logicTable = table.getLogicTable();
        // The source's row index selects the logical row; the position within that row is the
        // column.
        int ix = source.getRowIndex();

        WdLogicRow row = logicTable.getLogicRows().get(ix);
        int iy = -1;
        for (int i = 0; i < row.getCells().size(); i++) {
            WdLogicCell cell = row.get(i);
            if (cell == null) {
                continue;
            }

            // iy ends as the last column whose logical cell holds the source; a source spanning
            // several columns sums each of them into the same total.
            if (cell.Contains(source)) {
                iy = i;
                // sum the cells above in this column
                for (int j = ix - 1; j > -1; j--) {
                    WdLogicCell dest = logicTable.getCell(j, i);
                    String value = dest != null ? StringHelper.trimNumber(dest.getPureText()) : "";
                    if (StringUtils.isEmpty(value)) {

                    } else {
                        Decimal digit = Decimal.parse(value);
                        if (digit != null) {
                            sum = sum.add(digit);
                        }
                    }
                }
            }
        }

        // compareTo ignores scale, so 25 and 25.00 match; no matching column or any other sum
        // means nothing is added.
        if (sum.compareTo(sourceValue) != 0 || iy == -1) {
            return false;
        }

        // fill cells
        for (int j = ix - 1; j > -1; j--) {
            WdLogicCell dest = logicTable.getCell(j, iy);
            String value = dest != null ? StringHelper.trimNumber(dest.getPureText()) : "";
            // Empty cells above the total are added too; positions with no logical cell are
            // skipped, and non-empty text that does not parse is not added.
            if (StringUtils.isEmpty(value) || dest == null) {
                if (dest != null)
                    addCell(dest.getPrimaryCell());
            } else {
                Decimal digit = Decimal.parse(value);
                if (digit != null) {
                    addCell(dest.getPrimaryCell());
                }
            }
        }
        return true;
    }

    private List<WdCell> collectCells(WdTable table, List<Fact> facts) {
        // Collects, in first-seen order and without duplicates, the target cells in this table of
        // every control named by a fact's main tag or its '|'-separated other tags. Facts without
        // other tags give only main-tag cells.
        List<WdCell> cells = new ArrayList<WdCell>();
        for (Fact f : facts) {
            String tag = f.getAttributeValue(WordDocument.gbiccTag);
            for (IWordControl sdt : document.getContentControlsFromName(tag)) {
                if (sdt.getOwnerTable() != table) {
                    continue;
                }
                WdCell cell = sdt.getTargetCell();
                if (cell != null && !cells.contains(cell)) {
                    cells.add(cell);
                }
            }

            String tag2s = f.getAttributeValue(WordDocument.gbcOtherTags);

            if (StringUtils.isEmpty(tag2s)) {
                continue;
            }

            String[] list = StringUtils.split(tag2s, '|');
            for (String tag2 : list) {
                for (IWordControl sdt : document.getContentControlsFromName(tag2)) {
                    if (sdt.getOwnerTable() != table) {
                        continue;
                    }
                    WdCell cell = sdt.getTargetCell();
                    if (cell != null && !cells.contains(cell)) {
                        cells.add(cell);
                    }
                }
            }
        }

        return cells;
    }

    public void addCell(WdCell cell) {
        // The same guard as addSumItem: cells are dropped only when retagging is off and a
        // document is bound.
        if (!retaggingEnabled && document != null) {
            return;
        }

        if (cell == null) {
            return;
        }

        // The set ignores a cell that is already present.
        cells.add(cell);
    }

    /**
     * Returns the live set, so later additions are visible to the caller and the caller's changes
     * reach this context.
     */
    public Set<WdCell> getCells() {
        return cells;
    }
}
