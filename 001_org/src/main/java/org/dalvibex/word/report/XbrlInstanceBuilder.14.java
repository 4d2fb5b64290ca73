package org.dalvibex.word.report;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.ConceptType;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdColumn;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdRange;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.AxisValue;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ExtendDirection;
import org.dalvibex.word.template.mapping.IItemRegion;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapAxisTuple;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItem;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.template.mapping.TupleCheckType;
import org.dalvibex.word.template.mapping.TupleUsage;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.XdmHelper;

import system.io.IOHelper;
import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

public class XbrlInstanceBuilder extends XbrlBuilderBase {

    private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);

    private XbrlUsage usage;

    private Map<ITuple, Fact> tupleFacts = new HashMap<ITuple, Fact>();
    private Map<TupleTable, TupleTable> pendingTuples = new LinkedHashMap<TupleTable, TupleTable>();
    private HashSet<TupleTable> _bFlushedTuples = new HashSet<TupleTable>();
    private TupleCountValidator tupleCountValidator;

    static class ControlRowPair {
        ControlRowPair(WdContentControl cc2, WdRow row2) {
            this.control = cc2;
            this.row = row2;
        }

        // 标签
        private final WdContentControl control;

        WdContentControl getControl() {
            return control;
        }

        private final WdRow row;

        WdRow getRow2() {
            return row;
        }
    }

    static class TupleTable {
        private final VirtualTuple tuple;
        private final WdTable table;

        VirtualTuple getTuple() {
            return tuple;
        }

        WdTable getTable() {
            return table;
        }

        TupleTable(VirtualTuple tuple, WdTable table) {
            this.tuple = tuple;
            this.table = table;
        }

        @Override
        public int hashCode() {
            // Keys match only when they hold the very same tuple and table instances (see equals).
            // A null table adds 0 to the hash.
            return this.tuple.hashCode() * 31 + (this.table != null ? this.table.hashCode() : 0);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof TupleTable) {
                TupleTable tt = (TupleTable) obj;
                if (tt.table == this.table && tt.tuple == this.tuple)
                    return true;
            }
            return false;
        }

    }

    private void flushPendingTuples(DocumentMapping mapping, XdmElement instanceParent) {
        if (this.pendingTuples.size() == 0)
            return;
        // The pending map is copied and cleared before building, so tuples queued while this loop
        // runs are not iterated here. They stay in pendingTuples for the next flush and do not
        // disturb this iteration.
        Map<TupleTable, TupleTable> map = new LinkedHashMap<TupleTable, TupleTable>(pendingTuples);
        pendingTuples.clear();

        for (Map.Entry<TupleTable, TupleTable> entry : map.entrySet()) {
            // _bFlushedTuples makes each tuple/table pair build at most once across all flushes,
            // even if it is queued again later.
            if (this._bFlushedTuples.contains(entry.getKey()))
                continue;
            this._bFlushedTuples.add(entry.getKey());
            buildTupleFacts(entry.getKey().getTuple(), entry.getKey().getTable(), mapping, instanceParent);
        }
    }

    private void buildTupleFacts(VirtualTuple tuple, WdTable table, DocumentMapping mapping, XdmElement parent) {
        // Only tuples that extend to the right are built here, giving one tuple fact per table
        // column. Other orientations produce nothing.
        if (tuple.getOrientation() != ExtendDirection.Right) {
            return;
        }
        // The matrix is normalized first so the column count, logic rows and cell indexes below
        // line up.
        table.normalizeMatrix();
        XdmElement node = (parent == null) ? this.instance : parent;

        XbrlConcept concept = null;
        int columns = table.getColumnCount();
        int rows = table.getLogicRows().size();
        for (int col = 0; col < columns; col++) {

            Fact tupleFact = null;

            for (int row = 0; row < rows; row++) {
                WdLogicRow logicRow = table.getLogicRows().get(row);

                // A row with fewer cells than the current column index has no cell for that column
                // and is skipped.
                if (col >= logicRow.getCells().size())
                    continue;
                WdLogicCell logicCell = logicRow.getCells().get(col);
                IWordControl cc3 = logicCell.getTargetControl();

                if (cc3 == null)
                    continue;
                String key = cc3.getTag();

                // A cell spanning several columns holds one tag per column, so the tag is taken
                // for the current column.
                if (logicCell.getGridSpanCount() > 1)
                    key = logicCell.getControlTag(col); // 跨列单元格按列号重新获取tag
                IMapInfo info = mapping.getMapping(key);
                if (info != null) {
                    MapItemType map = (info instanceof MapItemType) ? (MapItemType) info : null;

                    // A cell belongs to this tuple when its parent concept equals either the
                    // template tuple id or the tuple's concept name.
                    if (map != null && !StringUtils.isEmpty(map.getParentConcept())
                            && (StringUtils.equals(map.getParentConcept(), tuple.getId()) // 按原来的模板编号
                            || StringUtils.equals(map.getParentConcept(), tuple.getTupleConcept()))) { // 按展开的Tuple的概念
                        // qname赋值
                        String tcn = tuple.getTupleConcept();
                        concept = this._dts.getConcept(tcn);
                        // A missing tuple concept stops the whole table, not just this column.
                        if (concept == null) {
                            reportMissingElement(tcn, info.getName());
                            return;
                        }
                        QName tupleName = concept.getQName();
                        WdColumn column = table.getColumn(col);
                        // A tuple fact already bound to the column is reused. Otherwise a new one
                        // is created with ids counting up, e.g. counter 4 gives "T5", and it is
                        // registered on the table so later rows of the same column find it.
                        if (column != null)
                            tupleFact = column.GetTuple(tupleName);
                        if (tupleFact == null) {
                            tupleFact = this.instance.createFact(tupleName);
                            tupleFact.setId("T" + (++counter)); //$NON-NLS-1$
                            tupleFact.setTag(tuple.getId());
                            node.appendChild(tupleFact);
                            table.addTupleInfo(col, tupleFact);
                        }
                        else if (tupleFact.getParent() == null)
                            node.appendChild(tupleFact);

                        // 从单元格实例取得元素
                        buildFact(cc3.getRange(), map, mapping, tupleFact, cc3);

                    }
                }
            }

            // 可以扩展,取出扩展的子级
            if (tupleFact != null) {
                String scope = this.getExtendBuilder().getExtendNamespaceURI();
                List<XbrlConcept> expands = null;

                // Extension children are collected only when the tuple itself is outside the
                // extension namespace. Each distinct concept is listed once.
                boolean bScoped = tupleFact.getNamespaceURI().equals(scope);
                if (!bScoped) {
                    XdmNode tupleChild = tupleFact.firstChild();
                    while (tupleChild != null) {
                        Fact fact = (tupleChild instanceof Fact) ? (Fact) tupleChild : null;
                        if (fact != null && tupleChild.getNamespaceURI().equals(scope)) {
                            XbrlConcept xc = fact.getConcept();
                            if (expands == null) {
                                expands = new ArrayList<XbrlConcept>();
                                expands.add(xc);
                            }
                            else {
                                if (!expands.contains(xc))
                                    expands.add(xc);
                            }
                        }
                        tupleChild = tupleChild.getNextSibling();
                    }
                }
                // The tuple fact is wrapped in a new extension tuple appended to the same node.
                // Extension children are then moved from the tuple fact up into the wrapper,
                // beside it.
                if (expands != null && expands.size() > 0) {
                    XbrlConcept newTuple = this.getExtendBuilder().BuildTuple(concept, expands);
                    Fact subTuple = this.instance.createFact(newTuple.getQName());
                    subTuple.setId("T" + (++counter)); //$NON-NLS-1$
                    node.appendChild(subTuple);

                    // 将元素移到新的子级
                    subTuple.appendChild(tupleFact);
                    XdmNode oldChild = tupleFact.firstChild();
                    while (oldChild != null) {
                        XdmNode tupleChild = oldChild;
                        // The next sibling is read before the child is moved, because moving it
                        // changes its sibling links.
                        oldChild = oldChild.getNextSibling();

                        Fact fact = (tupleChild instanceof Fact) ? (Fact) tupleChild : null;
                        if (fact != null && tupleChild.getNamespaceURI().equals(scope)) {
                            FactLocation loc = this.factLocations.get(fact);
                            // The fact's creation location is saved before it is moved to the
                            // wrapper.
                            if (loc != null)
                                loc.SaveCreateLocation();
                            subTuple.appendChild(fact);
                        }
                    }

                }
                // 添加Tuple约束
                VirtualTuple tupleInfo = tuple;
                if (!StringUtils.isEmpty(tupleInfo.getCatalogConcept()))
                    createTupleFacts(tupleInfo, tupleFact, mapping);
                if(tupleInfo.getCheckType() != TupleCheckType.None)
                    tupleCountValidator.add(tupleInfo, tupleFact);
                addFact(tupleFact);


                // When there is no tuple key, or the merge does not keep the fact, any fact
                // recorded for this tuple in tupleFacts is detached and its entry dropped. The
                // entry stays if that fact has no parent.
                boolean bSave = false;
                TupleKey key = getTupleKey(tupleInfo);
                if (key != null) {
                    // 验证合并
                    XbrlHelper.normalizeTuple(tupleFact);
                    bSave = mergeTuple(tupleFact, key);
                }
                if (!bSave) {
                    Fact f1 = tupleFacts.get(tupleInfo);
                    if (f1 != null) {
                        XdmElement f1p = f1.getParent();
                        if (f1p != null) {
                            f1p.removeChild(f1);
                            tupleFacts.remove(tupleInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the stored image file name, or an empty string when there is no control, a
     * placeholder is showing, there is no drawing or blip, the image is unknown, currentKey is
     * empty, or writing fails. Only the first drawing is used.
     */
    private String saveDrawingImage(IWordControl cc) {
        if (cc == null)
            return StringUtils.EMPTY;
        XdmElement image = null;
        XdmElement root = null;
        if (cc instanceof WdContentControl) {
            WdContentControl ctl = (WdContentControl) cc;
            if (ctl == null || ctl.isShowingPlcHdr())
                return StringUtils.EMPTY;
            root = XdmHelper.element(ctl, "sdtContent");
        }
        else {
            root = cc.getDom();
        }
        List<XdmElement> images = XdmHelper.descendants(root, WordDocument.drawing);
        image = (images.size() > 0) ? images.get(0) : null;
        if (image == null)
            return StringUtils.EMPTY;
        XdmElement blipFillNode = XdmHelper.element(XdmHelper.descendantAny(image, WordDocument.picPic), new String[] { "blipFill", "blip" });

        if (blipFillNode == null)
            return StringUtils.EMPTY;

        String embed = blipFillNode.getAttributeValue(WordDocument.embed);
        system.util.Pair pair = _activeDocument.getImage(embed);
        if (pair == null || StringUtils.isEmpty(currentKey))
            return StringUtils.EMPTY;

        int n = ((String) pair.key).lastIndexOf("/");
        String fileName = ((String) pair.key).substring(n + 1);
        try {
            // The image is stored beside currentKey. For example, key "a/b/doc.xml" and image
            // "media/image1.png" store "image1.png" under "a/b". A backslash is tried when there
            // is no slash; with neither, the whole key is the folder.
            String path = currentKey;
            n = path.lastIndexOf('/');
            if (n != -1)
                path = path.substring(0, n);
            else {
                n = path.lastIndexOf("\\");
                if (n != -1)
                    path = path.substring(0, n);
            }
            getStorage().putEntry(StorageGate.makePath(path, fileName), IOHelper.toBytes((InputStream) pair.value));
            return fileName;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return StringUtils.EMPTY;
    }

    /**
     * 应用区域的概念或计数
     */
    private void applyRegionMapping(
            IMapInfo info,
            DocumentMapping mapping,
            WdRange pRange, IWordControl cc) {
        if (info instanceof IItemRegion && (info.getMapType() == MapType.Section || info.getMapType() == MapType.Region)) {
            IItemRegion region = (IItemRegion) info;
            if (region != null) {
                // The regionItem attribute marks the control, so its concept fact is created only
                // once. The count branch runs when the region has no concept or the control is
                // already marked.
                if (!StringUtils.isEmpty(region.getConcept()) && StringUtils.isEmpty(cc.getDom().getAttributeValue("regionItem"))) // 有概念的加到事实中(表格项目)
                {
                    cc.getDom().setAttribute("regionItem", "true"); // 标记
                    // 构建一个创建事实的伪映射基
                    MapItem dummy = new MapItem(mapping);
                    dummy.setName(info.getName());
                    dummy.setConcept(region.getConcept());
                    dummy.setPeriodRef(region.getPeriodRef());

                    MapInfo mi = (info instanceof MapInfo) ? (MapInfo) info : null;
                    if (mi != null) {
                        String type = mi.getKeyCode(KeyActionType.SectionContentType);
                        // The content type "text" is matched after trimming and ignoring case.
                        if (type != null && StringUtils.equals(type.trim().toLowerCase(), "text")) {
                            dummy.setControlType(ControlType.Text);
                        }
                        dummy.setOtherKeyActionsRaw(mi.getOtherKeyActionsRaw());
                    }

                    int cp = region.getContentPriority();
                    // A priority of 0 means none is set, so no ContentPriority action is added.
                    if (cp != 0) {
                        dummy.setKeyCode(Integer.toString(cp));
                        dummy.setKeyAction(KeyActionType.ContentPriority);
                    }

                    if (region.getAxisValues() != null) {
                        for (AxisValue axisValue : region.getAxisValues())
                            dummy.addAxisValue(axisValue);
                    }

                    // 模拟单元格,创建事实
                    createFactFromRange(pRange, dummy, mapping, cc);
                }
                else {
                    if (!StringUtils.isEmpty(region.getCountConcept())) {
                        applyRegionCount(region, cc);
                    }
                }
            }
        }
    }

    private void applyRegionCount(IItemRegion region, IWordControl cc) {
        // 应用概念
        XbrlConcept concept = this._dts.getConcept(region.getCountConcept());
        if (concept == null) {
            logger.warn("concept not found: " + region.getCountConcept());
            return;
        }

        // 从实例中构建事实
        QName qname = concept.getQName();
        // The first existing fact of the count concept is reused. A new fact is created and
        // registered only when none exists.
        List<Fact> factList = this.factsByName.get(qname);
        Fact fact = null;
        if (factList != null && factList.size() > 0) {
            fact = factList.get(0);
        }
        else {
            fact = this.instance.createFact(qname);
            this.instance.appendChild(fact);
            this.addFact(fact);
        }
        boolean boolExpected = concept.isTypeOf(ConceptType.BooleanItem);

        // A boolean count that is already true stays true and is not recounted.
        if (boolExpected) {
            String content = fact.getInnerText();
            if (XmlBoolean.valueOf(content))
                return;
        }
        // For booleans the count stops at the first filled control.
        int count = countFilledControls(region, cc, 0, boolExpected);

        if (boolExpected)
            fact.setInnerText((count > 0) ? "true" : "false");
        else
            fact.setInnerText(Integer.toString(Int32.parse(fact.getInnerText(), 0) + count));
    }


    /**
     * Adds to the running count one for each control, by child name, whose trimmed text is
     * non-empty. Only items without select options are counted. Every control sharing the name
     * counts. With onlyOne it returns as soon as the count passes zero.
     */
    private int countFilledControls(IMapInfo info, IWordControl cc,
                                    int count, boolean onlyOne) {
        if (info.getChildren() != null && info.getChildren().size() > 0) {
            for (Object child : info.getChildren())
            {
                IMapInfo childInfo = (IMapInfo) child;
                List<IWordControl> ccList = _activeDocument.getContentControlsFromName(childInfo.getName());
                if (ccList == null || ccList.size() == 0)
                    continue;
                if (childInfo instanceof MapItemType) {
                    MapItemType map = (MapItemType) childInfo;
                    // 文档中出现了两个同名标签的内容控件
                    if (map != null && StringUtils.isEmpty(map.getSelectOptions())) {
                        for (IWordControl cc2 : ccList) {
                            String v = cc2.getInnerText();
                            v = CLRString.trim(v);
                            if (StringUtils.isEmpty(v))
                                continue;
                            count++;
                            if (onlyOne)
                                return count;
                        }
                    }
                }

                if (childInfo.getChildren() != null
                        && childInfo.getChildren().size() > 0) {
                    for (IWordControl child2 : ccList) {
                        count = countFilledControls(childInfo, child2, count,
                                onlyOne);
                        if (onlyOne && count > 0)
                            return count;
                    }
                }
            }
        }
        return count;
    }

    @Override
    public XbrlUsage getXbrlUsage() {
        // A usage set on this builder takes precedence over the process context. The result is
        // null when neither is present.
        if (this.usage != null)
            return this.usage;
        return (this.processContext != null) ? this.processContext
                .getXbrlUsage() : null;
    }


    private void checkSectionOptions(WdRange pRange, MapSection section) {
        String keyword = section.getSelectionKeyCheck();
        String[] keywords = StringUtils.split(keyword, '|');
        String text = null;

        // The whole section text is checked for the SECTION_CONTENT_ALL flag, for sections with
        // regions, or when the title contains "报表". Otherwise only the text of the section's
        // top-level tables is checked, and a section without tables is not checked at all.
        if (section.hasKeyCode(KeyActionType.Dummy, "SECTION_CONTENT_ALL")
                || section.containsRegion()
                || StringUtils.contains(section.getTitle(), "报表")) // 从整个段落取
            text = pRange.getInnerText();
        else {
            XdmElement root = pRange.getActiveElement();
            List<XdmElement> tables = XdmHelper.getTypedChildren(root,
                    WordDocument.tbl);
            for (XdmElement table : tables) {
                if (text == null)
                    text = "";
                text += table.getInnerText();
                continue;
            }
        }
        if (text == null)
            return;

        // 任意一个验证成功提前结束
        MsgLevel level = section.hasKeyCode(KeyActionType.Dummy, "SECTION_LEVEL_ERR") ? MsgLevel.Error : MsgLevel.Note;
        List<XbrlMessage> ary = null;
        // 每一条关键字中间用&符号连接
        for (String item : keywords) {
            String[] items;
            List<String> missed = new ArrayList<String>();
            List<String> except = new ArrayList<String>();
            boolean bSuccess = true;
            items = StringUtils.split(item.trim(), "&");
            for (String keywordsItem : items) {
                // 是否包含关键字
                boolean bContain = !keywordsItem.startsWith("!");

                String keywordProcessed = (bContain == true) ? keywordsItem
                        : keywordsItem.substring(1);
                if (text.contains(keywordProcessed) != bContain) {
                    bSuccess = false;
                    if (bContain)
                        missed.add(keywordProcessed);
                    else
                        except.add(keywordProcessed);
                }
            }
            // The first passing alternative ends the check with no messages. Messages are sent
            // only when every alternative fails, one per alternative.
            if (bSuccess) {
                return;
            }
            if (missed != null || except != null) {
                StringBuilder notices = new StringBuilder();
                notices.append(String.format("选项-%s：", getSectionOptionGroupTitle(section)));
                notices.append(String.format("选了%s，" ,section.getOptionText()));
                if (except != null && except.size() > 0) {
                    notices.append("包含关键字");
                    for (int i = 0; i < except.size(); i++) {
                        if (i != 0)
                            notices.append("、");
                        notices.append("“").append(except.get(i)).append("”");
                    }
                    notices.append("，");
                }
                if (missed != null && missed.size() > 0) {
                    notices.append("不包含关键字");
                    for (int i = 0; i < missed.size(); i++) {
                        if (i != 0)
                            notices.append("、");
                        notices.append("“").append(missed.get(i)).append("”");
                    }
                    notices.append("，");
                }
                notices.append("请确认选项是否正确。");

                String brief = notices.toString();
                XbrlMessage m = new XbrlMessage("OpenXML", brief, level, null);
                if (ary == null)
                    ary = new ArrayList<XbrlMessage>();
                ary.add(m);
            }
        }

        if (ary != null) {
            for(XbrlMessage x:ary){
                sendMessage(x,false);
            }
        }
    }

    /**
     * 创建元组事实
     */
    private void buildAxisTuple(IWordControl cc,
                                MapAxisTuple map, DocumentMapping mapping, XdmElement parent) {
        // A mapping that is null or has no children only logs at debug level and builds nothing.
        if (map == null || map.getChildren() == null
                || map.getChildren().size() == 0)
        {
            logger.debug("tuple映射为空：" + map);
            return;
        }
        else {
            if (map.getUsage() == TupleUsage.Paragraph
                    || map.getUsage() == TupleUsage.Table) {
                buildTupleChildren(cc, map, mapping, parent);
            }
            else {
                buildTupleChildren(cc, map, mapping, parent);
            }
        }
    }


}
