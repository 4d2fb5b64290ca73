package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.Pair;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.VerticalMergeType;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.GroupRowType;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.TaggingType;
import org.dalvibex.word.utils.XdmHelper;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;

/**
 * 生成报表Word文档
 *
 */
public class WordBuilder implements IBuilder {
    private static final Logger logger = LoggerFactory.getLogger(WordBuilder.class);

    private ServerContext serverContext;
    private XbrlInstance instance;
    private ContextBuilder contextBuilder;


    private String label;
    private TaxonomySet taxonomySet;

    // 索引实例中fact
    private Map<QName, List<Fact>> factsByName;
    private Collection<String> names;


    private WordDocument wordDocument2;
    private DocumentMapping documentMapping2;
    private boolean ignoreDate;


    private SortBuilderTupleRows tupleSorter;


    /**
     * equals and hashCode read both fields without null checks, so neither may be null when used
     * as a key or compared.
     */
    static class StringPair {
        private String first;
        private String second;

        public StringPair(String first, String second) {
            this.first = first;
            this.second = second;
        }

        public String getFirst() {
            return first;
        }

        public String getSecond() {
            return second;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof StringPair)) {
                return false;
            }

            StringPair pair = (StringPair) o;
            if (getFirst().equals(pair.getFirst()) && getSecond().equals(pair.getSecond())) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: equal pairs give equal hashes.
            return first.hashCode() * 13 + second.hashCode();
        }
    }

    /**
     * 全局行分组，行分组的Tuple。来源标签：row-group-tuple 所 在标签元素下面Item中。
     *
     */
    private List<String> collectRowGroupTuples(IMapInfo info, List<String> tuples) {
        if (tuples == null) {
            tuples = new ArrayList<>();
        }

        if (info.getChildren() == null) {
            return tuples;
        }

        for (IMapInfo child : info.getChildren()) {
            MapItemType item = child instanceof MapItemType ? (MapItemType) child : null;

            if (item != null) {
                // 检查当前的Item
                if (!StringUtils.isEmpty(item.getRowGroupKey())) {
                    if (!StringUtils.isEmpty(item.getRowGroupTuple())) {
                        if (!tuples.contains(item.getRowGroupTuple())) {
                            tuples.add(item.getRowGroupTuple());
                        }
                    }
                }

                if (item.getChildren() != null)
                //递归子元素
                {
                    // Recursion descends through items only; children of tuples are inspected just
                    // one level deep.
                    collectRowGroupTuples((IMapInfo) item, tuples);
                }
            } else if (child instanceof MapTuple && child.getChildren() != null) {
                MapTuple myTuple = (MapTuple) child;

                boolean hasRowGroupKey = false;

                for (IMapInfo tupleChild : myTuple.getChildren()) {
                    MapItemType childItem = tupleChild instanceof MapItemType ? (MapItemType) tupleChild : null;
                    if (childItem != null && !StringUtils.isEmpty(childItem.getRowGroupKey())) {
                        hasRowGroupKey = true;
                        break;
                    }
                }
                if (hasRowGroupKey && !tuples.contains(myTuple.getConcept())) {
                    tuples.add(myTuple.getConcept());
                }
            }
        }

        return tuples;
    }

    /**
     * 填充行分组的Tuple节点到行数据中。
     */
    private void fillMoveTargetTuples(GroupContext context, WdTable table) {
        // 判断当前表格是否有行分组 定义
        if (context.groupRow == null) {
            return;
        }

        // TupleTagName 记住已经处理过的，避免重复处理
        Fact checkTagName = null;

        //转换到Document
        DocumentMapping document = (context.mapping != null) ? context.mapping : documentMapping2;
        for (int i = 0; i < table.getRows().size(); i++) {
            WdRow row = table.getRows().get(i);
            WdContentControl myControl = row.getMoveTargetControl();
            if (myControl != null) {
                // Get Tuple, Check Tuple's exists or not yet ;
                MapTuple rowTuple = document.getTuple(myControl.getSourceTag());
                if (rowTuple != null && !StringUtils.isEmpty(rowTuple.getRowGroupKey())) {
                    IMapInfo parent = ((rowTuple.getTrueSection() != null) ? rowTuple.getTrueSection() : rowTuple.getParent());
                    MapInfo parentInfo = parent instanceof MapInfo ? (MapInfo) parent : null;
                    // 先检查RowGroupKey
                    if (parentInfo == null || !StringUtils.equals(rowTuple.getRowGroupKey(), context.groupRow.getRowGroupKey())) {
                        continue;
                    }

                    String rowGroupTuple = parentInfo.getRowGroupTuple(rowTuple.getRowGroupKey());
                    if (!StringUtils.isEmpty(rowGroupTuple)) {
                        XbrlConcept founduet = taxonomySet.getConcept(rowGroupTuple);
                        if (founduet != null) {
                            Fact foundTuple = row.getTuple(founduet.getQName());
                            if (foundTuple != null && foundTuple != checkTagName) {
                                checkTagName = foundTuple;
                                List<WdContentControl> contentControls = new ArrayList<>();
                                contentControls.add(myControl);
                                // All later rows whose group tuple is the same fact instance add
                                // their move-target controls, so the controls are filled together
                                // in table order.
                                for (int j = i + 1; j < table.getRows().size(); j++) {
                                    WdRow nextRow = table.getRows().get(j);
                                    if (foundTuple == nextRow.getTuple(founduet.getQName())) {
                                        WdContentControl nextControl = nextRow.getMoveTargetControl();
                                        if (nextControl != null) {
                                            contentControls.add(nextControl);
                                        }
                                    }
                                }


                                try {
                                    buildTupleControls(contentControls, myControl, rowTuple, document,
                                            foundTuple);
                                } catch (DataModelException e) {
                                    // A failure is printed and processing continues with the next
                                    // row.
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 将Fact填充进Tuple.
     *
     * @param controls 内容控件
     * @param control  内容控件
     * @param info     映射信息
     * @param map      填充数据的映射文档
     * @param element  数据元素
     * @throws DataModelException
     */
    private int buildTupleControls(List<WdContentControl> controls, WdContentControl control, MapTuple info,
                                   DocumentMapping map, XdmElement element) throws DataModelException {
        if (info == null || map == null) {
            logger.warn("tuple映射为空：" + info);
            return 0;
        }

        if (control == null) {
            // Without a control, only mappings whose xtype is "item" are built, through
            // buildCustomItem.
            if (!"item".equals(info.getXtype())) {
                return 0;
            }

            return buildCustomItem(info, map, element);
        }

        if (info.getConcept() == null) {
            logger.warn("tuple Concept为空：" + info);
            return 0;
        }

        XbrlConcept foundConcept = findConcept(map, info.getConcept());

        if ((foundConcept == null) || !foundConcept.isTuple()) {
            return 0;
        }

        QName qName = foundConcept.getQName();
        List<Fact> facts = null;
        // A null element or the instance itself reads from the global factsByName index. A Fact
        // reads its own child facts. Any other element leaves facts null, which the filter turns
        // into an empty list.
        if (element == null || (element instanceof XbrlInstance)) {
            facts = factsByName.get(qName);
        } else {
            if (element instanceof Fact) {
                facts = ((Fact) element).getFacts(qName);
            }
        }


        List<Fact> nodes = filterTupleFacts(facts, info, foundConcept, element);

        if (nodes == null || nodes.size() == 0) {
            return 0;
        }

        if (controls.size() == 0) {
            logger.warn("WordFactory.BuildTuple：未能找到名称为：的元素" + info.getName());
            return 0;
        }

        int iTupleCount = 0;
        XdmElement foundPElement = null;
        XdmElement adLast = null;

        for (int i = 0; i < nodes.size(); i++) {
            Fact item = nodes.get(i);
            if (!matchesTuple(item, info, map)) {
                continue;
            }

            iTupleCount++;

            // The first matching tuples reuse the existing controls one-to-one; once the controls
            // run out, a control is cloned for each further tuple.
            WdContentControl curControl = (iTupleCount - 1) < controls.size() ? controls.get(iTupleCount - 1) : null;

            //重用，重复建立
            //需要重复生成
            if (curControl == null) {
                //带Paragraph的容器，使用Paragraph作为重复单元
                MapTuple parentCC = null;
                if (curControl != null && curControl.getParentControl() != null) {
                    parentCC = map.getTuple(curControl.getParentControl().getSourceTag());
                }
                if (adLast == null) {
                    adLast = controls.get(controls.size() - 1);
                }
                // When the last control sits inside a w:p paragraph, the whole paragraph is copied
                // instead of the control. In that branch curControl stays null.
                if (adLast.getParent().getLocalName().equals("p"))
                //需要重复建立上级p节点
                {
                    XdmElement newP = adLast.getParent();

                    XdmElement n = (XdmElement) newP.getOwnerDocument().importNode(newP, true);
                    // New copies go after the last inserted element, keeping copies in the same
                    // order as the facts. reprocess() regenerates tags for the inserted nodes.
                    newP.getParent().insertAfter(n, (foundPElement != null) ? foundPElement : newP);

                    //找到新复制的SDT
                    List<XdmElement> lstn = XdmHelper.GetTypedChildren(n, "sdt");
                    adLast = (lstn.size() > 0) ? lstn.get(0) : null;
                    //重复生成Tag
                    this.wordDocument2.reprocess();
                } else {
                    curControl = (WdContentControl) adLast.getOwnerDocument().importNode(adLast, true);

                    // The copy becomes adLast, so the next clone is taken from the newest copy.
                    adLast.getParent().insertAfter(curControl, (foundPElement != null) ? foundPElement : adLast);
                    //重复生成Tag
                    this.wordDocument2.reprocess();

                    adLast = curControl;
                }

                if (curControl != null) {
                    // Cloned controls start with cleared ids and content before they are filled.
                    curControl.clearContentControlsIdAndContent(map);
                }
                if (parentCC == null) {
                    foundPElement = createRepeatedRow(info, item, curControl);
                }
            }

            if (curControl == null) {
                logger.warn("Tuple XdmElement is null, id:{0} tag:{1}" + item.getId()
                        + item.getAttributeValue(XbrlBuilderBase.gbiccTag));
                return 0;
            }

            //移动到控件
            for (IMapInfo child : info.getChildren()) {
                //子控件

                switch (child.getMapType()) {
                    case Tuple:
                        MapTuple childTuple = (MapTuple) child;
                        if (childTuple != null) {
                            // Only the first matching control is filled when several are found.
                            List<IWordControl> lst = findContentControls((XdmElement) curControl, childTuple.getName());
                            if (lst.size() == 0) {
                                logger.warn(("Tuple.Tuple Control missing:") + info.getName() + "."
                                        + child.getName() + " " + info.getConcept() + "/" + childTuple.getConcept());
                                continue;
                            } else if (lst.size() > 1) {
                                logger.warn(("Tuple.Tuple Control > 1:") + info.getName() + "."
                                        + child.getName() + " " + info.getConcept() + "/" + childTuple.getConcept());
                            }

                            try {
                                buildTuple(lst.get(0), childTuple, map, item);

                            } catch (DataModelException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case Item:
                    case Period:
                    case LimitItem:
                        MapItemType itemInfo = (MapItemType) child;
                        List<IWordControl> itemcontrols = XdmHelper.getInnerIContentControl(curControl, map,
                                itemInfo.getName());

                        // 重复项只能直接子项能够生效
                        if (StringUtils.isEmpty(itemInfo.getParentConcept())) {
                            if (itemcontrols.size() == 0) {
                                break;
                            } else if (itemcontrols.size() > 1) {
                                logger.warn(
                                        ("Tuple.Item Control count > 1:") + info.getName() + "." + child.getName()
                                                + " " + info.getConcept() + "/" + itemInfo.getConcept());
                                // When several controls match, only the first is filled.
                                fillFromExistingFacts(itemcontrols.get(0), itemInfo, map, item);
                            } else if (itemcontrols.size() == 1) {
                                if (StringUtils.isEmpty(itemInfo.getParentConcept())) {
                                    fillFromExistingFacts(itemcontrols.get(0), itemInfo, map, item);
                                } else {
                                    fillNestedItems(itemInfo, item, itemcontrols.get(0), map, 0, curControl);
                                }

                            }
                        } else {
                            if (itemcontrols.size() > 0) {
                                fillNestedItems(itemInfo, item, itemcontrols.get(0), map, 0, curControl);
                            }
                        }
                        break;
                    case Axis:
                        resolveFact((IWordControl) curControl, child, map, (XdmElement) item);
                        break;
                }
            }

            // Repeated rows are filled after all children, then the tuple is registered with the
            // sorter. The sorter is created once and shared by later calls on this builder.
            fillRepeatedRows(info, curControl, item, map);

            if (tupleSorter == null) {
                tupleSorter = new SortBuilderTupleRows(wordDocument2);
            }

            tupleSorter.collectSortTuples(info, curControl, item);

        }
        // Returns the number of filtered tuple facts, not iTupleCount.
        return nodes.size();
    }

    public boolean isIgnoreDate() {
        return ignoreDate;
    }

    public void setIgnoreDate(boolean val) {
        ignoreDate = val;
    }

    //tuple过滤（用上下文过滤）：非数字子项在事实中存在时，只保留上下文一致（或忽略日期）的tuple
    private List<Fact> filterTupleFacts(List<Fact> facts, IMapInfo info, XbrlConcept tuple,
                                        XdmElement element) {
        if (facts == null) {
            return new ArrayList<>();
        }

        if (facts.size() == 0) {
            // An empty input is returned as the same list instance, not a copy.
            return facts;
        }

        // The date check is skipped when either the builder flag or the mapping's ignore-period
        // setting is on.
        boolean ignoreDate = isIgnoreDate();
        //检查忽略时间开关
        if (!ignoreDate) {
            ignoreDate = info.isIgnorePeriod();
        }
        ITuple itp = (info instanceof ITuple) ? (ITuple) info : null;
        if (itp == null && info instanceof MapSection) {
            itp = ((MapSection) info).asTuple();
        }
        if (itp == null) {
            // Mappings that are neither tuples nor sections convertible to tuples are not
            // filtered.
            return facts;
        }

        List<Fact> ret = new ArrayList<>();

        if (facts == null || facts.size() <= 0) {
            return ret;
        }

        TaxonomySet taxonomySet = this.taxonomySet;
        List<XbrlConcept> queryList = new ArrayList<>();

        // 获取tuple下在事实中出现的所有非数字子项
        for (XbrlConcept et : tuple.getChildConcepts())

        {
            XbrlConcept child = taxonomySet.getConcept(et.getQName());
            if (child != null && !child.isNumeric() && child.isItem()) {
                boolean flag = false;
                for (Iterator<Fact> it = facts.iterator(); it.hasNext(); ) {
                    Fact fact = it.next();

                    if (fact.element(child.getQName()) != null) {
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    queryList.add(child);
                }
            }

        }

        // With no such child present, every tuple is kept.
        if (queryList.size() <= 0) {
            for (Fact fact : facts) {
                ret.add(fact);
            }
            return ret;
        }
        List<Pair<XbrlConcept, MapItemType>> infos = new ArrayList<>();
        if (itp.getChildren() != null) {
            for (IMapInfo child : itp.getChildren()) {
                MapItemType itm = (child instanceof MapItemType) ? (MapItemType) child : null;
                if (itm == null || StringUtils.isEmpty(child.getConcept())) {
                    continue;
                }
                XbrlConcept et = taxonomySet.getConcept(child.getConcept());
                if (et == null) {
                    continue;
                }
                infos.add(new Pair<XbrlConcept, MapItemType>(et, itm));
            }
        } else {
            logger.warn("tuple.children is null" + itp.getName() + " " + itp.getConcept());
        }


        for (Iterator<Fact> it = facts.iterator(); it.hasNext(); ) {
            Fact pItem = it.next();

            boolean flagItem = false;
            int hasFact = 0;
            for (Pair<XbrlConcept, MapItemType> map : infos) {
                // A child counts only if it is both queried and mapped in the tuple's children,
                // since the context id is built from its mapping.
                if (queryList.contains(map.getKey())) {
                    List<Fact> coll = (List<Fact>) pItem.getFacts(map.getKey().getQName());

                    if (coll != null && coll.size() > 0) {
                        hasFact += coll.size();
                        String contextId = getContextBuilder(documentMapping2).build(map.getKey(), map.getValue());

                        for (Iterator<Fact> item = coll.iterator(); item.hasNext(); ) {
                            Fact child = item.next();

                            if (StringUtils.equals(child.getContextRef(), contextId) || ignoreDate) {
                                flagItem = true;
                                break;
                            }
                        }

                    }
                }


                if (flagItem) {
                    break;
                }

            }
            // A tuple is kept if one queried child has a fact in the built context (or dates are
            // ignored). A tuple with no queried child facts at all is also kept.
            if (flagItem || hasFact == 0) {
                ret.add(pItem);
            }
        }

        return ret;
    }

    /**
     * 根据Item的parent-concept，用当前Tuple下嵌套的Tuple事实填充控件
     *
     * @param curTuple 当前事实数据
     */
    private void fillNestedItems(MapItemType item, Fact curTuple, IWordControl control,
                                 DocumentMapping map, int iTupleIndex, WdContentControl pControl) {

        // Only items with a parent-concept are filled from nested tuples.
        if (StringUtils.isEmpty(item.getParentConcept())) {
            return;
        }

        List<Fact> list = new ArrayList<Fact>();
        for (Fact myFact : (List<Fact>) (List) curTuple.getFacts()) {
            if (myFact.isTuple()) {
                list.add((Fact) myFact);
            }
        }

        // The control is filled from the nested tuple at iTupleIndex only when that many nested
        // tuples exist.
        if (list.size() >= iTupleIndex + 1) {
            fillFromExistingFacts(control, item, map, list.get(iTupleIndex));
        }

        if (pControl == null || pControl.getTargetRow() == null) {
            return;
        }

        {
            WdRow curTr = pControl != null ? pControl.getTargetRow() : null;
            if (curTr != null) {
                // 重复从事实中进行填充
                WdTable curTbl = curTr.getOwnerTable();
                List<XdmElement> rows = XdmHelper.GetTypedChildren(curTbl, "tr");
                int iRowIndex = rows.indexOf(curTr);
                // 从第二个Fact开始填充
                for (int i = 1; i < list.size(); i++) {
                    Fact child = list.get(i);

                    int iNextRowIndex = iRowIndex + i;
                    if (iNextRowIndex < rows.size())

                    {
                        {
                            WdRow nextRow = (WdRow) rows.get(iNextRowIndex);
                            if (nextRow.getMergeType() == VerticalMergeType.Merge) {

                                // 合并模式
                                List<IWordControl> lstControls = XdmHelper.getInnerIContentControl(nextRow, map, item.getName());
                                if (lstControls != null && lstControls.size() > 0) {
                                    fillFromExistingFacts(lstControls.get(0), item, map, child);
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * 填充节点
     *
     * @param section      单个映射节点
     * @param sectionfacts 召回的fact
     */
    private int fillSectionRows(DocumentMapping map, WdTable tbl, MapSection section, XdmElement sectionfacts) {

        //Document -》 section-》 元素
        Map<String, Integer> tupleMap = collectDefaultRows(section);

        // Maps a rowGroupId to the tuple facts of that group, in the order the tuples were met.
        Map<String, List<Fact>> tupleRowGroupList = new HashMap<>();
        TableProcessor tp = new TableProcessor();
        for (Map.Entry<String, Integer> entry : tupleMap.entrySet()) {
            XbrlConcept found = findConcept(map, entry.getKey());
            if (found == null) {
                continue;
            }
            QName myName = found.getQName();

            List<Fact> list = null;
            if ((sectionfacts == null) || (sectionfacts instanceof XbrlInstance)) {
                list = factsByName.get(myName);
            } else {

                if (sectionfacts instanceof Fact) {
                    list = ((Fact) sectionfacts).getFacts(myName);
                }
            }

            if (list == null || list.size() <= 0) {
                continue;
            }

            for (Fact tuple : list) {
                List<Fact> chils = (List<Fact>) (List) tuple.getFacts();
                if (chils == null || chils.size() <= 0) {
                    continue;
                }

                for (Fact it : chils) {
                    String rowgroup = it.getAttributeValue("rowGroupId", "http://www.gbicc.net");
                    if (StringUtils.isEmpty(rowgroup)) {
                        continue;
                    }

                    // Each tuple is filed under the rowGroupId of the first child fact that
                    // carries one. The break stops the scan after that child, so later children
                    // never move the tuple to another group.
                    if (tupleRowGroupList.size() <= 0) {
                        List<Fact> tmpFactList = new ArrayList<>();
                        tmpFactList.add(tuple);
                        tupleRowGroupList.put(rowgroup, tmpFactList);
                        break;
                    } else {

                        List<Fact> tmpFactList = tupleRowGroupList.get(rowgroup);
                        if (tmpFactList != null && !tmpFactList.contains(tuple)) {
                            tmpFactList.add(tuple);
                            tupleRowGroupList.put(rowgroup, tmpFactList);
                            break;
                        } else {
                            tmpFactList = new ArrayList<>();
                            tmpFactList.add(tuple);
                            tupleRowGroupList.put(rowgroup, tmpFactList);
                            break;
                        }
                    }


                }//for fact
            } //for list

            int tupleIndex = 0;
            int groupIndex = 0;
            int groupAddCount = 0;
            int lastGroupIndex = 0;
            int addRows = 0;


            for (WdRow row : tbl.getRows()) {
                WdContentControl myControl = null;
                if (row.getMoveTarget() instanceof WdContentControl) {
                    myControl = (WdContentControl) row.getMoveTarget();
                }

                if (myControl == null) {
                    continue;
                }

                MapTuple t = null;
                IMapInfo ii = map.getMapping(myControl.getSourceTag());
                if (ii instanceof MapTuple) t = (MapTuple) ii;
                if (t != null && StringUtils.equals(t.getConcept(), entry.getKey())) {
                    tupleIndex++;
                    // Group number is the ceiling of tupleIndex / defaultRows, counted from 1.
                    // With defaultRows 3, tuple rows 1 to 3 fall in group 1 and row 4 starts group
                    // 2. A new group triggers the row-count check below only once.
                    int iNewGroupIndex = (tupleIndex % t.getDefaultRows() != 0) ? ((tupleIndex / t.getDefaultRows()) + 1) : ((tupleIndex / t.getDefaultRows()));

                    if (groupIndex != iNewGroupIndex) {
                        groupIndex = iNewGroupIndex;
                        int iCurGroup = 0;

                        // Groups are matched by position in the iteration order of
                        // tupleRowGroupList, so the Nth entry is taken as group N.
                        for (Map.Entry<String, List<Fact>> entry2 : tupleRowGroupList.entrySet()) {
                            iCurGroup++;
                            if (iCurGroup > groupIndex)
                                break;
                            if (groupIndex != iCurGroup) {
                                continue;
                            }

                            // Extra rows for this group are its fact count minus the template's
                            // default rows. A group of 5 facts with defaultRows 3 gives 2 added
                            // rows; zero or a negative value adds nothing.
                            addRows = entry2.getValue().size() - t.getDefaultRows();
                            if (addRows > 0) {
                                break;
                            }
                        }

                        if (addRows > 0) {

                            ActiveContext ac = new ActiveContext(true);
                            // Rows with index -1 get no added rows, even when their group has more
                            // facts than default rows.
                            if (row.getRowIndex() != -1) {
                                ac.rowIndex = row.getRowIndex();
                                ac.mapping = map;
                                if (taxonomySet != null) {
                                    // The taxonomy set is written onto the shared mapping, so it
                                    // stays set after this call.
                                    ac.mapping.setTaxonomySet(taxonomySet);
                                }
                                // One serial row is added per missing row, starting from this
                                // row's index.
                                for (int i = 0; i < addRows; i++) {
                                    tp.addSerialRows(ac, tbl);
                                }
                                // Remap after inserting rows so the table's rows and controls
                                // reflect the new layout before facts are assigned.
                                this.wordDocument2.remapTable(tbl, this.documentMapping2);
                            }


                        }
                    }
                } else {
                    continue;
                }

            }

            // Runs once per tuple concept, after any rows for that concept have been added, so
            // assignment sees the expanded table.
            assignRowTupleFacts(tupleRowGroupList, entry.getKey(), tbl, map);

        } //for entry tupleMap

        // Always returns 0; the row count is not reported.
        return 0;

    }

    /**
     * 赋值tr行的tupleFacts
     */
    private int assignRowTupleFacts(Map<String, List<Fact>> tupleRowGroupList, String myName, WdTable tbl, DocumentMapping map) {
        int index = -1; //从0开始
        int tupleRowCount = 0;
        int tupleIndex = 0;
        int CurGroup = 0;
        int groupIndex = 0;
        int addRows = 0;
        int groupAddCount = 0;
        int lastGroupIndex = 0;

        //初始化
        if (map != null && map.getTaggingType() == TaggingType.Axis) {
            // For Axis tagging, the table is reset and its logic table rebuilt before rows are
            // read, so rows added earlier are visible.
            tbl.reset();
            //重新销毁就标签
            tbl.getLogicTable().initAxisLogicTable(map, map.getMapping(XdmHelper.getParentControl(tbl)));
        }

        for (WdRow row : tbl.getRows()) {
            WdContentControl myControl = null;
            if (row.getMoveTarget() instanceof WdContentControl) {
                myControl = (WdContentControl) row.getMoveTarget();
            }

            if (myControl == null) {
                continue;
            }

            MapTuple t = null;
            IMapInfo ii = map.getMapping(myControl.getSourceTag());
            if (ii instanceof MapTuple) t = (MapTuple) ii;

            if (t != null && t.getChildren() != null) {

                for (IMapInfo info : t.getChildren()) {
                    MapItemType item = null;
                    if (info instanceof MapItemType) {
                        item = (MapItemType) info;
                    }

                    if (item != null && !StringUtils.isEmpty(item.getRowGroupKey()) &&
                            item.getGroupRowType() == GroupRowType.StartRowFix)
                    //出现了新的group,
                    {
                        // A row whose tuple has a StartRowFix row-group item opens the next group
                        // (counted from 1) and restarts the tuple counter.
                        groupIndex++;
                        tupleIndex = 0; //重新归零
                        break;
                    }
                }

                if (lastGroupIndex != groupIndex)
                //出现了新的group
                {
                    lastGroupIndex = groupIndex;
                }

                // Rows of the requested concept get the tupleIndex-th fact of the groupIndex-th
                // group. For example, the third such row after the second start row takes get(2)
                // from group 2. Rows beyond the group's size are only flagged, with no fact set.
                if (StringUtils.equals(t.getConcept(), myName)) {

                    //找对应的group
                    CurGroup = 0; //从0开始
                    tupleIndex++; //从1开始
                    for (Map.Entry<String, List<Fact>> entry2 : tupleRowGroupList.entrySet()) {
                        CurGroup++;
                        if (CurGroup == groupIndex) {
                            row.setTupleFact(true);
                            if (entry2.getValue().size() >= tupleIndex) {
                                row.setTupleFact(entry2.getValue().get(tupleIndex - 1));
                                break;
                            }
                        }
                    }//for
                }
                tupleRowCount++;
            }
        } //for tbl

        // index never changes, so this always returns 0.
        return index + 1;
    }

}
