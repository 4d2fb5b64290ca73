package org.dalvibex.word.report;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.ProcessContext;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.VerticalMergeType;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.ConvertType;
import org.dalvibex.word.template.mapping.DefaultKeyAction;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ExtendDirection;
import org.dalvibex.word.template.mapping.ForEach;
import org.dalvibex.word.template.mapping.GroupRowType;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapMeasure;
import org.dalvibex.word.template.mapping.MapMultiple;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.XdmHelper;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Fills the content controls of a Word document from XBRL facts, following a document mapping.
 */
public class WordBuilder implements IBuilder {

    private static final Logger logger = LoggerFactory.getLogger(WordBuilder.class);

    // 上下文对象
    private ServerContext serverContext;

    // 实例对象
    private XbrlInstance instance;

    // 实例对象
    private XbrlInstance dataInstance;

    // 相关对象-上下文构建器
    private ContextBuilder contextBuilder;

    // 相关对象-单位构建器
    private UnitBuilder unitBuilder;

    private String label;

    private WordReportBuilder reportBuilder;

    /**
     * When true, items without a fact get 0 written into their SetValue3 control.
     */
    private boolean fillMissing;

    /**
     * Index of facts by QName, used for top-level tuple lookup.
     */
    private Map<QName, List<Fact>> factsByName;

    private Collection<String> names;

    private ProcessContext processContext;

    private String outputPath;

    // region 公共属性

    private boolean buildNew = false;

    /**
     * 文档对象
     */
    private WordDocument wordDocument2;

    /**
     * 报告模板映射对象
     */
    private DocumentMapping documentMapping2;

    /**
     * Collects every region that has an applicable control, across all buildRegion calls.
     */
    private List<ContentControlBag> contentControlBags = new ArrayList<ContentControlBag>();

    /**
     * Stays null until initSymbolReplacements runs.
     */
    private Map<String, String> nameMap = null;

    /**
     * A pair of strings usable as a map key. Both parts must be non-null, because equals and
     * hashCode dereference them.
     */
    static class StringPair {
        private String first;
        private String second;

        public StringPair(String s1, String s2) {
            first = s1;
            second = s2;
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

            StringPair sp = (StringPair) o;
            if (!getFirst().equals(sp.getFirst()) || !getSecond().equals(sp.getSecond())) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // For example, first.hashCode()*13 + second.hashCode(). Equal pairs always hash
            // equally, and int overflow just wraps.
            return first.hashCode() * 13 + second.hashCode();
        }
    }

    /**
     * 对含有分组行项目的tuple，按concept记录其默认行数
     */
    private Map<String, Integer> collectDefaultRows(IMapInfo mapInfo) {
        Map<String, Integer> table = new HashMap<String, Integer>();
        // A missing mapping or missing children gives an empty map, never null.
        if (mapInfo == null || mapInfo.getChildren() == null) {
            return table;
        }
        // Only direct MapTuple children are examined. A tuple qualifies when some child item has a
        // non-empty row group key and a group row type other than StartRowFix.
        for (IMapInfo i : mapInfo.getChildren()) {
            MapTuple tuple = null;
            if (i instanceof MapTuple) {
                tuple = (MapTuple) i;
            } else {
                continue;
            }
            if (tuple.getChildren() == null) {
                continue;
            }

            boolean hasGroupRow = false;
            for (IMapInfo j : tuple.getChildren()) {
                MapItemType item = null;
                if (j instanceof MapItemType) {
                    item = (MapItemType) j;
                }

                if (item == null || StringUtils.isEmpty(item.getRowGroupKey())) {
                    continue;
                }

                if (item.getGroupRowType() == GroupRowType.StartRowFix
                    || item.getGroupRowType() == GroupRowType.StartRowFix) {
                    continue;
                }
                hasGroupRow = true;
                break;
            }

            if (!hasGroupRow) {
                continue; // skip this tuple
            }

            // keep the first default rows per concept
            if (table.size() == 0) {
                table.put(tuple.getConcept(), tuple.getDefaultRows());
            } else {
                Integer rows = table.get(tuple.getConcept());
                if (rows == null) {
                    table.put(tuple.getConcept(), tuple.getDefaultRows());
                }
            }
        }

        return table;
    }

    private void fillSectionDefault(IWordControl cc, MapSection ms, DocumentMapping dmap, XdmElement fact) {
    }

    private void fillSectionOther(IWordControl cc, MapSection ms, DocumentMapping dmap, XdmElement fact) {
    }

    private void fillSectionFinal(IWordControl cc, MapSection ms, DocumentMapping dmap, XdmElement fact) {
    }

    private void fillSectionVirtualTuple(IWordControl cc, MapSection ms, DocumentMapping dmap, XdmElement fact,
                                         VirtualTuple v) {
    }

    // endregion

    // region 遍历填充报告 buildRegion 填充数据报表

    /**
     * 遍历映射部分
     */
    private int buildRegion(IWordControl cc, MapRegion mareo, DocumentMapping dmap, XdmElement fact) {
        // 若设置了附加的条件控件，则加入正文判断已赋值部分的集合中
        if (!StringUtils.isEmpty(mareo.getApplicableCtrl())) {
            // The region is registered with its control before its children are checked, so a
            // region without children is still recorded.
            ContentControlBag ccb = new ContentControlBag();
            ccb.setMapping(mareo);
            ccb.setContentControl(cc);
            contentControlBags.add(ccb);
        }

        if (mareo == null || mareo.getChildren() == null) {
            // -1 marks a region without children, as distinct from 0 controls filled.
            return -1;
        }

        wordDocument2.IsTableSection(cc);

        int filledCount = 0;
        int childrenCount = mareo.getChildren().size();
        for (int i = 0; i < childrenCount; i++) {
            IMapInfo ma = mareo.getChildren().get(i);
            String sourceTag = ma.getName();
            IWordControl childCC = null;

            try {
                // The lookup is limited to the region's own DOM. With several matches the first is
                // used and a warning logged. A lookup exception is logged and the child is treated
                // as not found.
                List<IWordControl> childCCArray = wordDocument2.getContentControlsFromName(sourceTag, cc.getDom());
                if (childCCArray.isEmpty()) {
                    childCC = null;
                } else if (childCCArray.size() == 1) {
                    childCC = childCCArray.get(0);
                } else {
                    childCC = childCCArray.get(0);
                    logger.warn("find more controls " + childCCArray.size() + " " + sourceTag);
                }
            } catch (RuntimeException e) {
                logger.error(sourceTag);
                logger.error(e.getMessage());
            }

            // With no control for the child, only tuples are still attempted, with a null row. All
            // other entries are skipped.
            if (childCC == null) {
                // try for tuple
                MapTuple t = ma instanceof MapTuple ? (MapTuple) ma : null;
                if (t != null) {
                    try {
                        filledCount += buildTuple(null, t, dmap, instance);
                    } catch (DataModelException e) {
                        e.printStackTrace();
                    }
                }
                continue;
            }

            switch (ma.getMapType()) {
                case Item:
                case Summary:
                case Amount:
                    MapItemType mi = ma instanceof MapItemType ? (MapItemType) ma : null;
                    if (mi != null) {
                        Fact mif = resolveFact(childCC, mi, dmap, fact);
                        // A resolved fact counts as one filled control.
                        int iResult = mif != null ? 1 : 0;
                        // With fillMissing set and no fact found, charts are still built. A
                        // SetValue3 action is then filled with 0: the item's own action, else the
                        // first matching one among its other actions.
                        if (fillMissing && mif == null) {
                            if (mi.getChartInfos() != null && mi.getChartInfos().length > 0) {
                                reportBuilder.buildChart(childCC, mi);
                            }
                            if (mi.getKeyAction() == KeyActionType.SetValue3) {
                                reportBuilder.fillControl(childCC, mi, mi, 0); // 控制类型的空填充为0
                                // This break leaves the switch, so processChartInfos is not run
                                // and nothing is counted for this item.
                                break;
                            } else {
                                for (DefaultKeyAction da : mi.getOtherActions()) {
                                    if (da.getKeyAction() == KeyActionType.SetValue3) {
                                        reportBuilder.fillControl(childCC, mi, da, 0);
                                        break;
                                    }
                                }
                            }
                        }
                        if (mi instanceof MapMultiple || mi instanceof MapMeasure) {
                            iResult = 0; // ignore multi-value and measure items
                        }
                        // Infos数据赋值
                        processChartInfos(childCC, mi, dmap);
                        filledCount += iResult;
                    }
                    break;
                case Tuple:
                    MapTuple t = ma instanceof MapTuple ? (MapTuple) ma : null;
                    if (t != null) {
                        try {
                            filledCount += buildTuple(childCC, t, dmap, instance);
                        } catch (DataModelException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case ForEach:
                    ForEach fe = ma instanceof ForEach ? (ForEach) ma : null;
                    if (fe != null) {
                        buildForEach(childCC, fe, dmap, instance);
                    }
                    break;
                case Section:
                    MapSection s = ma instanceof MapSection ? (MapSection) ma : null;
                    filledCount += this.fillSection(childCC, s, dmap, instance);
                    // When building into an existing document, a section or region whose DOM
                    // isFullyFilled reports true is handled by its rule. NoConvert removes it;
                    // ConvertDefinedText replaces it. Other rules leave it in place.
                    if (!buildNew) {
                        if (s != null) {
                            if (s.getConvertSummaryRule() == ConvertType.NoConvert) {
                                if (this.isFullyFilled(childCC.getDom())) {
                                    wordDocument2.removeContentInDocument(childCC);
                                }
                            } else if (s.getConvertSummaryRule() == ConvertType.ConvertDefinedText) {
                                if (this.isFullyFilled(childCC.getDom())) {
                                    wordDocument2.replaceContentInDocument(childCC, s);
                                }
                            }
                        }
                    }
                    break;
                case Region:
                    MapRegion r = ma instanceof MapRegion ? (MapRegion) ma : null;
                    filledCount += buildRegion(childCC, r, dmap, instance);
                    if (!buildNew) {
                        if (r != null) {
                            if (r.getConvertSummaryRule() == ConvertType.NoConvert) {
                                if (this.isFullyFilled(childCC.getDom())) {
                                    wordDocument2.removeContentInDocument(childCC);
                                }
                            } else if (r.getConvertSummaryRule() == ConvertType.ConvertDefinedText) {
                                if (this.isFullyFilled(childCC.getDom())) {
                                    wordDocument2.replaceContentInDocument(childCC, r);
                                }
                            }
                        }
                    }
                    break;
            }
        }

        // Virtual tuples run after all children are filled, and only downward ones are built. A
        // failure is logged for that tuple alone, and the rest still run.
        if (cc != null && mareo != null && mareo.getTupleRef().size() > 0) {
            for (VirtualTuple vt : mareo.getTupleRef()) {
                if (vt.getOrientation() == ExtendDirection.Down)
                    try {
                        buildVirtualTuple(cc.getDom(), vt, dmap, instance);
                    } catch (Throwable e) {
                        logger.error("build table virtual tuple row", e);
                    }
            }
        }

        return filledCount;
    }

    private void buildForEach(IWordControl cc, ForEach fe, DocumentMapping dmap, XdmElement fact) {
        if (fe != null && fe.getChildren() != null) {
            return;
        }
    }

    /**
     * 列表中的Tuple填充
     */
    private int buildTuple(IWordControl row, MapTuple mapTuple, DocumentMapping dmap, XdmElement fact)
        throws DataModelException {
        if (mapTuple == null || dmap == null) {
            LoggingService.debug("tuple映射为空：" + mapTuple);
            return 0;
        }

        // Without a row control, only tuples whose xtype is "item" are built. getXtype() must then
        // be non-null. Every other tuple yields 0.
        if (row == null) {
            if (mapTuple.getXtype().equals("item"))
            {
                return buildCustomItem(mapTuple, dmap, fact);
            } else {
                return 0;
            }
        }

        if (!StringUtils.isEmpty(mapTuple.getRowGroupKey())) {
            int i = buildTupleRows(row, mapTuple, dmap, fact);
            return i;
        }

        if (mapTuple.getConcept() == null) {
            LoggingService.debug("tuple Concept为空：" + mapTuple);
            return 0;
        }

        // 找到tuple的元素
        XbrlConcept concept = this.findConcept(dmap, mapTuple.getConcept());
        if (concept == null || !concept.isTuple()) {
            return 0;
        }

        QName tupleName = concept.getQName();
        List<Fact> items = null;
        // At the top level, the tuple facts come from the prebuilt name index. Inside a parent
        // tuple fact, they come from that fact's own children.
        if (fact == null || fact instanceof XbrlInstance) {
            items = (List<Fact>) factsByName.get(tupleName);
        } else if (fact instanceof Fact) {
            items = ((Fact) fact).getFacts(tupleName);
        }
        if (items == null || items.isEmpty()) {
            return 0;
        }

        // 寻找同名的content control
        List<WdContentControl> sdts = findContentControls(row.getParent(), mapTuple.getName());
        if (sdts.isEmpty()) {
            logger.error(String.format("WordBuilder.BuildTuple：未能找到名称为：%1$s的元素", mapTuple.getName()));
            return 0; // 没有找到content control
        }

        // 循环赋值
        int fillCount = 0;
        // bindCC advances only for facts that pass matchesTuple, so skipped facts never use up a
        // row. With 3 matching facts and 2 existing rows, the third fact gets a cloned row.
        int bindCC = -1; // 占用的cc
        XdmElement previousCC = null;
        XdmElement referenceCC = null;
        for (int i = 0; i < items.size(); i++) {
            Fact tf = items.get(i);
            if (!this.matchesTuple(tf, mapTuple, dmap)) {
                continue;
            }

            bindCC++; // 下一个
            WdContentControl cc = sdts.size() > bindCC ? sdts.get(bindCC) : null;
            if (cc == null) {
                // 构件不够，找模板行克隆并插入
                if (referenceCC == null) {
                    // The clone source starts as the last existing control. After that, each new
                    // clone becomes the source for the next one. Every clone is inserted after the
                    // row just produced by createRepeatedRow, so the rows keep the order of the
                    // facts.
                    referenceCC = sdts.get(sdts.size() - 1);
                }
                XdmNode cloneNode = referenceCC.getOwnerDocument().importNode(referenceCC, true);
                cc = cloneNode instanceof WdContentControl ? (WdContentControl) cloneNode : null;
                referenceCC.getParent().insertAfter(cc, previousCC != null ? previousCC : referenceCC);
                referenceCC = cc;

                if (cc != null) {
                    // 新插入行的控件，清除id信息，清除绑定项
                    cc.clearContentControlsIdAndContent(dmap);
                    cc.clearEmptyPLable(cc.getDom());
                    for (XdmElement te : XdmHelper.getTypedChildren(cc, WordDocument.tc)) {
                        if (te instanceof WdCell) { // 行内单元格克隆的合并相关设置复原
                            WdCell wc = (WdCell) te;
                            WdContentControl actCC = wc.getContentControl();
                            IMapInfo atp = documentMapping2.getMapping(actCC != null ? actCC.getSourceTag() : null);
                            MapInfo ai = atp instanceof MapInfo ? (MapInfo) atp : null;
                            // For cells configured with VMERGE_SAME_CELLS, the cloned row starts a
                            // fresh vertical merge instead of copying the merge state of its
                            // source cell.
                            if (ai != null && ai.hasKeyCode(KeyActionType.Dummy, "VMERGE_SAME_CELLS"))
                                wc.setVerticalMergeType(VerticalMergeType.Restart);
                        }
                    }
                }
            }
            previousCC = createRepeatedRow(mapTuple, tf, cc);
            // If a clone is not a WdContentControl, the whole tuple returns 0 and the count
            // gathered so far is discarded.
            if (cc == null) {
                logger.error(String.format("Tuple XdmElement is null, id:%1$s tag:%2$s", tf.getId(),
                    tf.getAttribute(XbrlBuilderBase.gbiccTag)));
                return 0;
            }
            cc.setTargetFact(tf); // 模板展开的控件，绑定的fact信息

            // 遍历子节点赋值。
            for (IMapInfo mb : mapTuple.getChildren()) {
                switch (mb.getMapType()) {
                    // 替换值
                    case Item:
                    case Amount:
                    case Summary:
                        MapItemType mi = mb instanceof MapItemType ? (MapItemType) mb : null;
                        if (mi == null) {
                            // An Item, Amount or Summary entry that is not a MapItemType is a
                            // mapping error and stops the build.
                            throw new IllegalArgumentException("mapItem");
                        }
                        List<WdContentControl> ccArray = cc.getContentControls(cc, mi.getName());
                        // An item without a parent concept needs exactly one matching control.
                        // With zero or several, it is logged and skipped. Only these items add to
                        // fillCount; items filled through a parent concept are not counted.
                        if (StringUtils.isEmpty(mi.getParentConcept())) {
                            if (ccArray.size() == 0) {
                                logger.error(
                                    "Tuple.Item Control missing:" + mapTuple.getName() + "." + mb.getName() + " "
                                        + mapTuple.getConcept() + "/" + mi.getConcept());
                                continue;
                            } else if (ccArray.size() > 1) {
                                logger.error("Tuple.Item Control count > 1:" + mapTuple.getName() + "." + mb.getName()
                                    + " " + mapTuple.getConcept() + "/" + mi.getConcept());
                                continue;
                            } else if (ccArray.size() == 1) {
                                if (StringUtils.isEmpty(mi.getParentConcept())) {
                                    fillCount += fillFromExistingFacts(ccArray.get(0), mi, dmap, tf) ? 1 : 0;
                                } else {
                                    fillTupleItem(mi, tf, ccArray.get(0), dmap, 0);
                                }
                            }
                        } else {
                            if (ccArray.size() > 0) {
                                fillTupleItem(mi, tf, ccArray.get(0), dmap, 0);
                            }
                        }
                        break;
                    case Tuple:
                        MapTuple mt = mb instanceof MapTuple ? (MapTuple) mb : null;
                        if (mt == null) {
                            break;
                        }
                        WdContentControl subCC = null;
                        ccArray = cc.getContentControls(cc, mt.getName());
                        if (ccArray.isEmpty()) {
                            logger.error(
                                "Tuple.Tuple Control missing:" + mapTuple.getName() + "." + mb.getName() + " "
                                    + mapTuple.getConcept() + "/" + mt.getConcept());
                            continue;
                        } else if (ccArray.size() > 1) {
                            logger.error("Tuple.Tuple Control count > 1:" + mapTuple.getName() + "." + mb.getName()
                                + " " + mapTuple.getConcept() + "/" + mt.getConcept());
                        }
                        // When several controls match, the first one is used. The nested tuple is
                        // built with the current tuple fact as its parent, and its count is added
                        // here.
                        subCC = ccArray.get(0);
                        fillCount += buildTuple(subCC, mt, dmap, tf);
                        break;
                    case Placeholder:
                        MapPlaceholder mph = mb instanceof MapPlaceholder ? (MapPlaceholder) mb : null;
                        if (mph != null) {
                            ccArray = cc.getContentControls(cc, mph.getName());
                            if (ccArray != null && ccArray.size() > 0) {
                                // A placeholder fills every control with its name, not just the
                                // first.
                                for (WdContentControl mpcc : ccArray) {
                                    fillControl(mpcc, mph, dmap, tf);
                                }
                            }
                        }
                        break;
                }
            }
            // 填充循环行
            fillRepeatedRows(mapTuple, cc, tf, dmap);
        }
        return fillCount;
    }

    // endregion

    // region 表格赋值后的单位、附注等标记内容处理

    private void applyOutputRangeValue(IMapInfo ai, List<IWordControl> ccKids) {
        if (ccKids == null || ai == null) {
            return;
        }

        // ai must be a MapInfo; the cast throws for any other IMapInfo.
        String text = ((MapInfo) ai).getKeyCode(KeyActionType.OutputRangeValue);
        if (StringUtils.isEmpty(text)) {
            return; // 配置了配对数据才处理
        }
        // StringUtils.split drops empty tokens, so "a||b" yields two tags, not three. Each tag
        // binds to the first child control with that source tag.
        String[] tags = StringUtils.split(text, '|');
        IWordControl[] bindCCs = new IWordControl[tags.length];
        for (int i = 0; i < tags.length; i++) {
            for (IWordControl look : ccKids) {
                if (StringUtils.equals(look.getSourceTag(), tags[i])) {
                    bindCCs[i] = look;
                    break;
                }
            }
        }
        // A single unmatched tag aborts the whole pairing, so no control is changed.
        for (IWordControl cc : bindCCs) {
            if (cc == null) {
                logger.error("config error OutputRangeValue:  " + ai.getName());
                return;
            }
        }

        // Only a pairing of 5 or 6 tags is processed; other lengths leave every control untouched.
        // The comparison symbol in control [1] is always flipped first through nameMap, before any
        // values are read.
        if (bindCCs.length == 5 || bindCCs.length == 6) {
            IWordControl cc = bindCCs[1];
            if (cc != null) {
                initSymbolReplacements();
                String tt = cc.getInnerText();
                if (StringUtils.isNotBlank(tt)) {
                    cc.setText(nameMap.get(tt) == null ? tt : nameMap.get(tt));
                }
            }
            String[] tvs = new String[5];
            boolean bSplit = false;
            boolean bMake = false;
            for (int i = 0; i < 5; i++) {
                cc = bindCCs[i];
                if (cc == null) {
                    tvs[i] = null;
                } else {
                    if (i == 3) {
                        bSplit = isEmptyControl(cc);
                    } else if (i == 4) {
                        bMake = isEmptyControl(cc);
                    }
                    tvs[i] = cc.getInnerText();
                }
            }
            // [3]和[4]皆为空时，倒序输出各值并对换比较符号
            if (bSplit && bMake) {
                initSymbolReplacements();
                for (int i = 0; i < 5; i++) {
                    cc = bindCCs[i];
                    String tv = tvs[4 - i];
                    cc.setText(nameMap.get(tv) == null ? tv : nameMap.get(tv));
                }
            }

            // A non-empty sixth control is a suffix. Its text is cleared and appended to controls
            // [0] and [4], but only to those that are not empty.
            if (bindCCs.length == 6) {
                IWordControl testCC = bindCCs[5];
                if (!isEmptyControl(testCC)) {
                    String tt = testCC.getInnerText();
                    testCC.setText("");
                    cc = bindCCs[0];
                    if (!isEmptyControl(cc)) {
                        cc.setText(cc.getInnerText().concat(tt));
                    }
                    cc = bindCCs[4];
                    if (!isEmptyControl(cc)) {
                        cc.setText(cc.getInnerText().concat(tt));
                    }
                }
            }
        }
    }

    /**
     * Built once, on first use. Each symbol maps to its reverse, so applying the map twice
     * restores the original.
     */
    private void initSymbolReplacements() {
        if (nameMap == null) {
            nameMap = new HashMap<String, String>();
            nameMap.put("<", ">");
            nameMap.put(">", "<");
            nameMap.put("≥", "≤");
            nameMap.put("≤", "≥");
            nameMap.put(">=", "<=");
            nameMap.put("<=", ">=");
        }
    }

    // endregion

}
