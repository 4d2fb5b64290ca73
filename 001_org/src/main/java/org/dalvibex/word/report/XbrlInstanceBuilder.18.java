package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.gbicc.xbrl.core.Arc;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.FootnoteLink;
import net.gbicc.xbrl.core.Loc;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.MapLogicCell;
import org.dalvibex.word.tagging.MapLogicRow;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdRange;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.template.XmtParameter;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IAnchorControl;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MandatoryType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.TableLockType;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Xbrl实例文档构建器
 */
public class XbrlInstanceBuilder extends XbrlBuilderBase {
    private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);
    String baseName;
    boolean addTagAttribute;
    private ValidateResult validateResult3;
    private SectionCustomInfo sectionCustomInfo;
    private boolean foreignDocument;
    private TupleCountValidator tupleCountValidator;
    private FootnoteLink footnoteLink = null;
    Map<String, List<String>> conceptNames = new HashMap<String, List<String>>();
    RetaggingContext retaggingContext = new RetaggingContext();
    private Map<Fact, XdmElement> factElements = new HashMap<Fact, XdmElement>();
    private List<SectionInstance> compareTasks = new ArrayList<SectionInstance>();

    static class ControlRow {
        private final WdContentControl control;
        private final WdRow row;

        WdContentControl getControl() {
            return control;
        }

        WdRow getRow() {
            return row;
        }

        ControlRow(WdContentControl control1, WdRow row1) {
            control = control1;
            row = row1;
        }
    }

    static class TupleTable {
        private final VirtualTuple tuple;

        VirtualTuple getTuple() {
            return tuple;
        }

        private final WdTable table;

        WdTable getTable() {
            return table;
        }

        TupleTable(VirtualTuple tuple1, WdTable table1) {
            tuple = tuple1;
            table = table1;
        }

        /**
         * equals compares tuple and table by reference. hashCode dereferences tuple, so tuple must
         * not be null, while table may be.
         */
        @Override
        public int hashCode() {
            return tuple.hashCode() * 31 + (table != null ? table.hashCode() : 0);
        }

        @Override
        public boolean equals(Object v) {
            if (v instanceof TupleTable) {
                TupleTable other = (TupleTable) v;
                if (other.table == table && other.tuple == tuple)
                    return true;
                return false;
            }
            return false;
        }
    }

    static final class ElementSpan {
        int rowIndex;
        int columnIndex;
        XdmElement element;
    }
    
    /**
     * Decides whether the row mapped to type is a total row in a numbered list. An empty list
     * format on cell's text means the cell itself is unnumbered, and the answer comes from the
     * numbering of the neighbouring rows.
     */
    private boolean isListTotalRow(MapItemType type, WdCell cell, WdTable table) {
        String listFormat = StringHelper.getListFormat(cell.getInnerText());

        if (StringUtils.isEmpty(listFormat)) {
            Set<String> set = new HashSet<String>();
            set.add(type.getName());

            MapLogicTable mapTable = table.getMapTable();
            if (mapTable != null) {
                MapLogicRow rowByTag = table.getMapTable().getRowByTag(type.getName());
                if (rowByTag != null) {
                    int rowIndex = rowByTag.getRowIndex();
                    MapLogicRow row = mapTable.getRow(rowIndex - 1);
                    MapLogicCell cell1 = row != null ? row.getCell(0) : null;
                    if ((cell1 != null) && !StringUtils.isEmpty(row.getListFormat())) {
                        // Walks up from the row above this one to the first row whose list format
                        // differs. If that row is a total row of this one, the tags of the rows in
                        // between join the set, so they are checked in the Word table too.
                        for (int i = rowIndex - 1; i > -1; i--) {
                            MapLogicRow row1 = mapTable.getRow(i);
                            if (row1 != null) {
                                if (!StringUtils.equals(row.getListFormat(), row1.getListFormat())) {
                                    if (row1.isTotalRowOf(rowIndex)) {
                                        for (int i1 = i + 1; i1 < rowIndex; i1++) {
                                            MapLogicCell cell2 = mapTable.getCell(i1, 0);
                                            if (cell2 != null && cell2.getActiveMapping() != null) {
                                                set.add(cell2.getActiveMapping().getName());
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            //不知是否是合计行:

            int i = -1;
            // Only the first Word row that targets a tag in the set and carries a list format
            // decides the result, because every path after the checks returns.
            for (WdRow row : table.getRows()) {
                i++;
                WdCell cell1 = row.getCell(0);
                IWordControl targetControl = cell1.getTargetControl();
                if ((targetControl == null) || (!set.contains(targetControl.getSourceTag())))
                    continue;
                String s = cell1.getInnerText().trim();
                if (StringUtils.isEmpty(s))
                    continue;
                String listFormat1 = StringHelper.getListFormat(s);
                if (StringUtils.isEmpty(listFormat1))
                    continue;
                if (i == 0)
                    return false;

                //向上查找列表
                int i1 = i;
                // The upward scan stops before row 0. If it finds no change of format, i1 stays at
                // i rather than extending to row 1. The downward scan keeps i2 at i in the same
                // way when it reaches the end.
                for (int i2 = i - 1; i2 > 0; i2--) {
                    if (!StringUtils.equals(table.getLogicTable().getListFormat(i2), listFormat1)) {
                        i1 = i2 + 1;
                        break;
                    }
                }

                //向下查找列表
                int i2 = i;
                int size = table.getRows().size();
                for (int i3 = i + 1; i3 < size; i3++) {
                    if (!StringUtils.equals(table.getLogicTable().getListFormat(i3), listFormat1)) {
                        i2 = i3 - 1;
                        break;
                    }
                }

                // The row just above the contiguous list, i1 - 1, must be a total of rows i1 to
                // i2.
                if (table.isTotalRow(i1 - 1, i1, i2))
                    return true;
                return false;
            }
            return false;
        } else {
            boolean flag = false;
            boolean flag1 = false;
            for (WdRow row : table.getRows()) {
                WdCell cell1 = row.getCell(0);
                IWordControl targetControl = cell1.getTargetControl();
                if (targetControl == null)
                    continue;
                if (!StringUtils.equals(targetControl.getSourceTag(), type.getName()))
                    continue;
                String s = cell1.getInnerText().trim();
                if (StringUtils.isEmpty(s))
                    continue;
                String listFormat1 = StringHelper.getListFormat(s);
                if (StringUtils.isEmpty(listFormat1))
                    continue;
                if (StringUtils.equals(listFormat1, listFormat)) {
                    flag = true;
                } else
                    flag1 = true;
            }

            // No sibling with the same tag shares this cell's numbering, but at least one has a
            // different numbering, so this cell is taken as a total over them.
            if (!flag && flag1)
                return true;
            if (!flag && !flag1 && table.getMapTable() != null) {

                int indent = type.getIndent();

                MapLogicTable mapTable = table.getMapTable();
                MapLogicRow rowByTag = mapTable.getRowByTag(type.getName());
                if (rowByTag == null)
                    return false;
                int rowIndex = rowByTag.getRowIndex();
                if (rowIndex <= 0)
                    return false;
                for (int i = rowIndex - 1; i > -1; i--) {
                    MapLogicRow row = mapTable.getRow(i);
                    if (row != null) {
                        MapLogicCell cell1 = row.getCell(0);
                        if (cell1 == null)
                            return false;
                        MapInfo activeMapping = cell1.getActiveMapping();
                        if (activeMapping == null)
                            return false;
                        IAnchorControl control = activeMapping instanceof IAnchorControl ? (IAnchorControl) activeMapping : null;
                        if (control == null)
                            return false;

                        // Indents within 50 of each other count as one level. With 100 and 140 the
                        // difference is 40, so they are peers. With 300 and 100 they are not, and
                        // since 100 < 300 the walk goes on upward instead of returning false.
                        boolean flag2 = Math.abs(control.getIndent() - indent) <= 50;
                        if (!flag2 && control.getIndent() >= indent) {
                            return false;
                        }
                        boolean flag3 = false;
                        for (WdRow row1 : table.getRows()) {
                            WdCell cell2 = row1.getCell(0);
                            IWordControl targetControl = cell2.getTargetControl();
                            if (targetControl == null)
                                continue;
                            if (StringUtils.equals(targetControl.getSourceTag(), control.getName())) {
                                flag3 = true;
                                String s = cell2.getInnerText().trim();
                                if (StringUtils.isEmpty(s))
                                    continue;
                                String listFormat1 = StringHelper.getListFormat(s);
                                if (StringUtils.isEmpty(listFormat1))
                                    continue;
                                if (StringUtils.equals(listFormat1, listFormat)) {
                                    flag = true;
                                } else
                                    flag1 = true;
                            }
                        }

                        // A row above at indent 50 or less, with this row at 200 or more and the
                        // row above absent from the Word table, counts as a total.
                        if ((control.getIndent() <= 50) && (indent >= 200) && !flag3)
                            return true;
                        // When the row above is present, this is a total only if the two are peers
                        // and that row's numbering differs from this cell's and never matches it.
                        // flag and flag1 carry over from the Word-table scan and from earlier rows
                        // walked.
                        if (flag3) {
                            if (!flag2)
                                return false;
                            if (flag)
                                return false;
                            if (!flag1)
                                return false;
                            return true;
                        }
                    }
                }

                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * Errors while merging footnote links are logged and not rethrown.
     */
    private void processFootnotes() {
        try {
            mergeFootnoteLinks();

        } catch (Exception e1) {
            LoggingService.Error(e1);
        }
    }

    private void mergeFootnoteLinks() {
        if (footnoteLink == null)
            return;

        List<Arc> updateArcs = null;

        for (Map.Entry<Fact, XdmElement> entry : factElements.entrySet()) {
            if (entry.getKey().getParent() != null)
                continue;

            Fact fact = null;
            XdmElement element = entry.getValue();
            for (Map.Entry<Fact, XdmElement> entry1 : factElements.entrySet()) {
                if (entry1.getKey().getParent() != element)
                    continue;
                if (!entry.getKey().getNodeName().equals(entry1.getKey().getNodeName()))
                    continue;
                if (entry.getKey().XdtEqual(entry1.getKey())) {
                    fact = entry1.getKey();
                    break;
                }
            }
            String s = "#" + entry.getKey().getId();

            if (fact != null) {
                Loc loc = null;
                // The next sibling is read before removeChild, so the walk can go on from a
                // detached node. Only the first loc whose href is "#" plus the fact id is removed.
                for (XdmNode xdmNode3 = footnoteLink.getFirstChild(); xdmNode3 != null; ) {
                    XdmNode nextSibling = xdmNode3.getNextSibling();
                    if ((xdmNode3 instanceof Loc)) {
                        Loc loc1 = ((Loc) xdmNode3);
                        if (StringUtils.equals(loc1.getHref(), s)) {
                            footnoteLink.removeChild(loc1);
                            loc = loc1;
                            break;
                        }
                    }
                    xdmNode3 = nextSibling;
                }


                if (loc != null) {
                    Arc arc = null;
                    String id = entry.getKey().getId();
                    for (XdmNode xdmNode3 = footnoteLink.getFirstChild(); xdmNode3 != null; ) {
                        XdmNode nextSibling = xdmNode3.getNextSibling();
                        if ((xdmNode3 instanceof Arc)) {
                            Arc arc1 = ((Arc) xdmNode3);
                            // This compares the arc's from attribute with the fact id, not with
                            // the removed loc's label, so an arc is retargeted only when its from
                            // value equals the fact id. Only the first matching arc is changed.
                            if ((arc1 != null) && StringUtils.equals(arc1.getFrom(), id)) {
                                arc1.setFrom(fact.getId());
                                arc = arc1;
                                break;
                            }
                        }
                        xdmNode3 = nextSibling;
                    }

                    if (arc != null) {
                        if (updateArcs == null)
                            updateArcs = new ArrayList<Arc>();

                        updateArcs.add(arc);
                    }
                }
            } else {
                //不是重复的事实
                Loc loc = null;
                for (XdmNode xdmNode3 = footnoteLink.getFirstChild(); xdmNode3 != null; ) {
                    XdmNode nextSibling = xdmNode3.getNextSibling();
                    if ((xdmNode3 instanceof Loc)) {
                        Loc loc1 = ((Loc) xdmNode3);
                        if (StringUtils.equals(loc1.getHref(), s)) {
                            footnoteLink.removeChild(loc1);
                            loc = loc1;
                            break;
                        }
                    }
                    xdmNode3 = nextSibling;
                }
                if (loc != null) {

                    String label = loc.getLabel();
                    // This branch handles a fact with no duplicate. Its loc and the first arc
                    // whose from equals that loc's label are both taken out of the footnote link.
                    for (XdmNode xdmNode3 = footnoteLink.getFirstChild(); xdmNode3 != null; ) {
                        XdmNode nextSibling = xdmNode3.getNextSibling();
                        if ((xdmNode3 instanceof Arc)) {
                            Arc arc1 = ((Arc) xdmNode3);
                            if ((arc1 != null) && StringUtils.equals(arc1.getFrom(), label)) {
                                footnoteLink.removeChild(arc1);
                                break;
                            }
                        }
                        xdmNode3 = nextSibling;
                    }
                }
            }
        }

        // Retargeting can leave several arcs with the same from, to and arcrole. The first one in
        // document order is kept and later copies are removed.
        if (updateArcs != null) {
            for (Arc arc : updateArcs) {
                Arc arc1 = null;
                for (XdmElement node : XdmHelper.getTypedChildren(footnoteLink, QNameConstants.footnoteArc)) {
                    Arc arc2 = (Arc) node;
                    if (StringUtils.equals(arc2.getFrom(), arc.getFrom())
                            && StringUtils.equals(arc2.getTo(), arc.getTo())
                            && StringUtils.equals(arc2.getArcrole(), arc.getArcrole())) {
                        if (arc1 == null)
                            arc1 = arc2;
                        else {
                            footnoteLink.removeChild(arc2);
                        }
                    }
                }
            }
        }
    }

    /**
     * The section is built by a SchemaRefInstanceBuilder on the same report and instance, and its
     * result is queued in compareTasks. Any Throwable is printed and swallowed. foreignDocument is
     * cleared on every path.
     */
    void addSectionRange(WdRange range, MapSection section, DocumentMapping mapping) {
        try {
            SchemaRefInstanceBuilder builder = new SchemaRefInstanceBuilder(_report, instance);
            builder.copyStateFrom(this);
            builder.addSectionRange(range, section, mapping, builder.instance);

            SectionInstance sectionInstance = new SectionInstance();
            sectionInstance.instance = builder.instance;
            sectionInstance.section = section;
            this.compareTasks.add(sectionInstance);
        } catch (Throwable e1) {
            e1.printStackTrace();
        } finally {
            this.foreignDocument = false;
        }

    }

    private void validateDynamicOcc(WdRange range, MapSection section, DocumentMapping mapping) {
        int flag1 = 0;
        StringBuilder builder=new StringBuilder();
        for (MapItemType type : section.getDynamicOccValues()) {
            List<WdContentControl> controls = range.GetContentControls(type.getName());
            if (controls != null) {
                Set<String> set = new HashSet<String>();
                for (IWordControl wdContentControl : controls) {
                    String s = wdContentControl.getInnerText().trim();
                    if (!StringUtils.isEmpty(s))
                        set.add(s);
                }
                // flag1 becomes 1 once any type has a non-empty value and never returns to 0. The
                // collected messages are logged only when no type had any value.
                flag1 = flag1 != 0 || set.size() > 0 ? 1 : 0;
                if (set.size() > 1) {
                    builder.append("动态OCC冲突：" + type.toString() + set.size() + "个不同取值.");
                    builder.append("\n\r");
                }
                else if(set.size()==0){
                    builder.append("动态OCC缺失： " + type.toString() + set.size() + "个不同取值.");
                    builder.append("\n\r");
                }

                // 取第一个非空值作为参数，设置后结束
                for (String s : set) {
                    if (StringUtils.isEmpty(type.getConcept()))
                        continue;
                    setParameter(type.getConcept(), (Object) s);
                    return;
                }
            }
        }
        if(flag1==0)
            logger.error(builder.toString());

    }

    /**
     * Mapping, report, groupsById and the other references are shared with the source builder. The
     * new builder then loads the mapping and prepares against its own instance.
     */
    void copyStateFrom(XbrlInstanceBuilder builder) {
        this.validateResult3 = builder.validateResult3;
        _activeDocument = builder._activeDocument;
        addTagAttribute = builder.addTagAttribute;
        qnameDefaultCurrency = builder.qnameDefaultCurrency;
        groupsById = builder.groupsById;
        forceReload = builder.forceReload;
        baseName = builder.baseName;
        _report = builder._report;
        setDefaultIdentifier(builder.getDefaultIdentifier());
        setDefaultScheme(builder.getDefaultScheme());
        setPeriodStartDate(builder.getPeriodStartDate());
        setPeriodEndDate(builder.getPeriodEndDate());
        setDefaultCurrencyCode(builder.monenyCode);

        mapping = builder.mapping;

        extendBuilder = builder.getExtendBuilder();
        tupleCountValidator = new TupleCountValidator(this);

        // The namespace attributes are set on the instance before loadMapping and prepare run.
        if (addTagAttribute) {
            instance.setAttribute("xmlns:gbc", "http://www.gbicc.net");
        }
        instance.setAttribute("xmlns:w", "http://www.i-moss.net/word/layout");

        loadMapping(mapping);
        prepare();

        sectionCustomInfo = new SectionCustomInfo(mapping, serverContext, this);
        // A failure while building the serial item context is printed and swallowed, so the rest
        // of the copied state stays in place.
        try {
            serialContext = new SerialItemContext(_activeDocument, this);
            serialContext.prepareHotfix(_template);
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Adds one to the table count of the type's true section without adding a value.
     */
    private void countTrueSection(MapItemType type) {
        MapSection trueSection = type.getTrueSection();
        if (trueSection != null) {
            addCount(trueSection.getName(), 0, 1, null);
        }
    }

    /**
     * rowIndex accumulates countDelta, the number of values, and columnIndex accumulates
     * tableDelta, the table or row count. element is replaced only by a non-null argument, so the
     * latest one given wins.
     */
    private void addCount(String name, int countDelta, int tableDelta, XdmElement element) {
        if (cellMap == null)
            cellMap = new HashMap<String, ElementSpan>();

        ElementSpan span = cellMap.get(name);
        if (span == null) {
            ElementSpan newSpan = new ElementSpan();
            newSpan.rowIndex = countDelta;
            newSpan.columnIndex = tableDelta;
            cellMap.put(name, newSpan);
            if (element != null)
                newSpan.element = element;
        } else {
            span.rowIndex += countDelta;
            span.columnIndex += tableDelta;
            if (element != null) {
                span.element = element;
            }
        }
    }

    private Map<String, ElementSpan> cellMap;

    @Override
    void initialize() {
        if (cellMap == null)
            cellMap = new HashMap<String, ElementSpan>();

        // A section that counted values but no table rows is treated as having as many table rows
        // as values. For example, rowIndex 3 with columnIndex 0 becomes columnIndex 3.
        for (ElementSpan c1 : cellMap.values()) {
            if ((c1.columnIndex == 0) && (c1.rowIndex > 0)) {
                c1.columnIndex = c1.rowIndex;
            }
        }

        for (IMapInfo mapInfo : mapping.getMapItems()) {
            if (!(mapInfo instanceof MapSection))
                continue;
            MapSection section = (MapSection) mapInfo;
            if (!section.getEffectivemandatory().isCheck())
                continue;

            if(section.isNoExport())
                continue;

            //存在：有一个数值
            boolean flag = false;
            // A section is satisfied if it recorded at least one value or has no value items at
            // all.
            ElementSpan c1 = cellMap.get(mapInfo.getName());
            if (c1 != null && c1.rowIndex > 0)
                flag = true;
            if (!flag) {
                if (!section.hasValueItem(true)) {
                    flag = true;
                }
            }

            //存在：表格中， 有数据行或者值
            boolean flag1 = (c1 != null) && (c1.columnIndex > 0);

            String primarySection = section.getPrimarySection();
            // With no values and no table, a section tied to a primary section is still satisfied
            // if any option of that primary has values or a repeat-count parameter of "0". Braces
            // are stripped before the parameter is looked up.
            if (!flag && !StringUtils.isEmpty(primarySection) && !flag1) {
                List<String> options = mapping.getSectionOptions(primarySection);
                if (options != null) {
                    for (String s : mapping.getSectionOptions(primarySection)) {
                        ElementSpan c2 = cellMap.get(s);
                        if (c2 != null && c2.rowIndex > 0) {
                            flag = true;
                            break;
                        }

                        MapSection sesion = mapping.getSesion(s);
                        if (sesion != null) {
                            if (!StringUtils.isEmpty(sesion.getRepeatCount())) {
                                String s1 = sesion.getRepeatCount();
                                s1 = StringUtils.replace(s1, "{", "");
                                s1 = StringUtils.replace(s1, "}", "");
                                s1 = s1.trim();
                                XmtParameter parameter = _template.getParameter(s1);
                                if (parameter != null && StringUtils.equals("0", parameter.getValue())) {
                                    flag = true;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    System.out.println("primary not found options:" + primarySection);
                }

                // Table rows recorded by a different option also satisfy the section.
                if (!flag && options != null) {
                    boolean f3 = false;
                    for (String s : mapping.getSectionOptions(primarySection)) {
                        ElementSpan c2 = cellMap.get(s);
                        if (c2 == c1 || c2 == null || c2.columnIndex <= 0)
                            continue;
                        f3 = true;
                        break;
                    }
                    if (f3) {
                        flag = true;
                    }
                }


                if (!flag && options != null) {
                    for (String s : mapping.getSectionOptions(primarySection)) {
                        IMapInfo optionSect1 = mapping.getMapping(s);
                        if ((optionSect1 instanceof MapSection) && (optionSect1 != section)) {
                            MapSection mapSection = (MapSection) optionSect1;
                            if ((mapSection.getChildren() != null) && (mapSection.getChildren().size() != 0)) {
                                if (!flag) {
                                    if (StringUtils.equals(primarySection, s)) {
                                        String optionRepeatCount = mapSection.getRepeatCount();
                                        optionRepeatCount = StringUtils.replace(optionRepeatCount, "{", "");
                                        optionRepeatCount = StringUtils.replace(optionRepeatCount, "}", "");
                                        optionRepeatCount = CLRString.trimAll(optionRepeatCount);

                                        XmtParameter parameter = StringUtils.isEmpty(optionRepeatCount) ? null : _template.getParameter(optionRepeatCount);
                                        if (parameter != null) {
                                            int n1 = Int32.parse(parameter.getValue(),1);
                                            if (n1 == 0) {
                                                flag = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Any other option section with no children satisfies this
                                // section.
                                flag = true;
                                break;
                            }
                        }
                    }
                }
            }

            // With a merge display option tag, the section is skipped without a message unless
            // exactly one control of that name exists.
            if (!flag && !StringUtils.isEmpty(section.getMergeDisplayOptionTag())) {
                List<WdContentControl> contentControls = _activeDocument.getContentControlsFromName(section.getMergeDisplayOptionTag());
                if ((contentControls == null) || (contentControls.size() == 0))
                    continue;

                if (contentControls.size() != 1) {
                    continue;
                }
            }

            if (flag == false) {
                //是否需要删除？
                if (!shouldRemoveSection(c1, section)) {
                    //标题中没有定义项目的，就不验证了
                    boolean flag3 = false;
                    // Items whose concept contains DanWei or BiZhong, and ConstText or KeepRow
                    // cells, do not count. A section holding only such items gets no message.
                    for (MapItemType type : section.getAllTypedInfo(MapItemType.class)) {
                        String concept = type.getConcept();
                        if (concept != null && (concept.contains("DanWei") || concept.contains("BiZhong")))
                            continue;
                        switch (type.getCellType()) {
                            case ConstText:
                            case KeepRow:
                                continue;
                        }
                        flag3 = true;
                        break;
                    }


                    if (flag3 && !StringUtils.isEmpty(section.getTitle()) && !section.hasKeyAction(KeyActionType.DefaultHidden)) {
                        // In an unlocked table, items with cell addresses none of which resolve
                        // under the recorded element are skipped. This applies only when the
                        // section has no MapItemType lacking a cell address.
                        if (section.getLockTable() == TableLockType.Unlock && c1 != null) {
                            XdmElement element = c1.element;
                            if (element != null) {
                                boolean flag2 = false, flag5 = false, flag6 = false;
                                List contents = section.getAllTypedInfo(MapInfo.class);
                                for (int i = 0; i < contents.size(); i++) {
                                    MapInfo mapInfo2 = (MapInfo) contents.get(i);
                                    if (!StringUtils.isEmpty(mapInfo2.getCellAddress())) {
                                        flag2 = true;
                                        WdContentControl control = _activeDocument.getContentControlFromName(mapInfo2.getName(), element);
                                        if (control != null) {
                                            flag5 = true;
                                            break;
                                        }
                                    } else {
                                        if (mapInfo2 instanceof MapItemType)
                                            flag6 = true;
                                    }
                                }
                                if (flag2 && !flag5 && !flag6)
                                    continue;
                            }
                        }


                        // A section whose mandatory type is True reports an error, and any other
                        // checked section reports a warning.
                        MsgLevel level = section.getMandatory() == MandatoryType.True ? MsgLevel.Error : MsgLevel.Warning;
                        String s = "请填写章节“" + section.getTitle() + "”中的内容";
                        XbrlMessage message = new XbrlMessage("MUST", s, level, null);
                        sendMessage(message, false);
                    }
                }
            }
        }
    }

}
