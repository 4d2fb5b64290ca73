/*
 * Collects key values picked from a tagged Word report into an in-memory XML document whose root
 * element is keyRoot, with one child element per pick name holding the picked text. addKeyValue
 * records values found in content controls and settles repeated numeric values by comparing their
 * decimal precision. calculateNewValues then loads a rule script and adds more keys from XQuery
 * expressions, SQL queries, fixed fallbacks or external lookup files. It then checks the declared
 * key infos and builds HTML fragments that link each key element to the document section it came
 * from. getWordItems and getDataResponse turn the collected elements and an XBRL instance into
 * response objects. State is shared across calls: the result document, the control entries, the
 * rule items, the tag set, the calculated flag and the report settings cached for placeholder
 * substitution.
 */
package org.dalvibex.word.report;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlMessage;
import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.db.DbReader;
import org.dalvibex.word.common.protocol.HtmlFragment;
import org.dalvibex.word.common.protocol.WdDataResponse;
import org.dalvibex.word.common.protocol.WdDataRow;
import org.dalvibex.word.common.protocol.WdDataTable;
import org.dalvibex.word.common.protocol.WordItem;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.OpenXml2HtmlDetail;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.utils.Decimal;
import org.xml.sax.InputSource;

import system.qizx.api.CompilationException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Expression;
import system.qizx.api.ItemSequence;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.util.basic.XMLUtil;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNamespaceManager;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.XQItemType;
import system.text.Html2Text;
import system.web.HttpUtility;

/**
 * 报告Word文档中采集的关键信息值。
 * 
 */
public class KeyContent {
    /**
     * Used in three ways: formula conversion when it is an XbrlBuilderBase, supplying the XBRL
     * instance for the $xbrl variable, and receiving validation messages. It may be null, and then
     * errors are printed to standard output.
     */
    private IXbrlBuilder builder;

    /**
     * Leaves builder null until setBuilder is called, so formula conversion in addKeyValue and
     * fillDataMap is skipped until then.
     */
    KeyContent() {
    }

    KeyContent(IXbrlBuilder builder) {
        this.builder = builder;
    }

    void setBuilder(IXbrlBuilder builder) {
        this.builder = builder;
    }

    private final static Logger logger = Logger.getLogger(KeyContent.class);
    /**
     * Created lazily by whichever of addKeyValue or calculateNewValues runs first; stays null
     * until then, which is what hasKeyContent tests.
     */
    private XdmDocument resultDocument;
    private String keyRuleFile; // 关键信息规则配置脚本
    private XdmElement rootElement; // resultDocument／keyRoot 根元素
    private WordDocument activeDocument;
    /**
     * Rule entries read from keyItem and queryItem elements; buildHtmlFragments indexes them by
     * key name to resolve their keyRef lists.
     */
    private List<KeySource> keyItems = new ArrayList<>();
    private WordProcessContext context;

    /**
     * Holds the latest entry per mapping item that came with a content control; findEntry searches
     * it by pick name and buildHtmlFragments renders one fragment per distinct body element found
     * among its values.
     */
    private Map<MapItemType, ValueEntry> entries;
    /**
     * Every accepted value entry, including children of tuples that never reach keyRoot.
     */
    private List<ValueEntry> valueEntries;

    public WordDocument getActiveDocument() {
        // The loop keeps overwriting, so with several report documents the last one becomes
        // active; the result is cached and the loop does not run again.
        if (activeDocument == null && context != null && context.getWordReport() != null) {
            for (DocumentFile df : context.getWordReport().getDocuments()) {
                this.activeDocument = df.getDocument();
            }
        }
        return this.activeDocument;
    }

    public void setActiveDocument(WordDocument activeDocument) {
        this.activeDocument = activeDocument;
    }

    public WordProcessContext getContext() {
        return context;
    }

    public void setContext(WordProcessContext context) {
        this.context = context;
    }

    /**
     * Matches on the pick-name string rather than on the map key itself, so two mapping items with
     * the same pick name share one entry; returns null before any control-backed value was added.
     */
    private ValueEntry findEntry(MapItemType item) {
        if (entries == null)
            return null;

        String pn = item.getPickName();
        for (Map.Entry<MapItemType, ValueEntry> en : entries.entrySet()) {
            if (StringUtils.equals(pn, en.getKey().getPickName()))
                return en.getValue();
        }
        return null;
    }

    private void addValueEntry(Fact fact, String value, MapItemType item, IWordControl cc, ValueEntry ve) {
        // The emptiness test uses the fact's own text only when no explicit value was passed, so
        // an explicit empty string is skipped even if the fact has text.
        if (StringUtils.isEmpty(value == null ? fact.getInnerText() : value))
            return;

        // A caller-supplied entry is reused so the same object sits in both entries and
        // valueEntries.
        if (ve == null)
            ve = new ValueEntry(item, fact, cc);

        if (valueEntries == null)
            valueEntries = new ArrayList<>();
        valueEntries.add(ve);
    }

    /**
     * 添加一个需要自动采集的关键字。
     * 
     * @param item
     *            关键值的映射项。
     * @param fact
     *            关键值的事实。
     * @param value
     * @param cc
     * @return 错误信息。
     */
    public String addKeyValue(MapItemType item /* 关键值的映射项 */, Fact fact /* 关键值的事实 */, String value,
            IWordControl cc) {
        // A child of a tuple is only remembered in valueEntries; it does not reset calculated, is
        // not tagged and gets no keyRoot element.
        XdmElement parent = fact.getParent();
        if (parent instanceof Fact && ((Fact) parent).isTuple()) { // 事实是一个元组的子项
            addValueEntry(fact, value, item, cc, null);
            return null;
        }
        // Clearing the flag lets calculateNewValues run its rule script again after new values
        // arrive.
        this.calculated = false;
        if (resultDocument == null) {
            resultDocument = new XdmDocument();
            rootElement = resultDocument.createElement("keyRoot");
            resultDocument.appendChild(rootElement);
        } else if (rootElement == null) {
            rootElement = resultDocument.getDocumentElement();
        }

        // An explicit value wins over the fact's text; with neither a value nor a fact the stored
        // value is an empty string.
        String pn = value != null ? value
                : ((fact == null) ? "" : fact.getInnerText());

        // A PickValueExpr formula rewrites the picked text; a null result from executeFormula
        // keeps the original text.
        String str = item.getKeyCode(KeyActionType.PickValueExpr);
        if (!StringUtils.isEmpty(str) && builder instanceof XbrlBuilderBase) {// 公式转换
            // Caches the item's owning mapping only if none is set yet; buildHtmlFragments later
            // replaces it with the active document's mapping.
            if (mapping == null)
                mapping = item.getOwnerDocument();
            String s = ((XbrlBuilderBase) builder).executeFormula(str, pn, item);
            if (s != null)
                pn = s;
        }

        // 已有取值项时，再取到的空值被忽略
        ValueEntry lastValue = findEntry(item);

        // With a control, the new entry replaces any earlier one for this item, except that an
        // empty value never displaces a value already recorded for the same pick name; that case
        // returns early without tagging or writing elements.
        if (cc != null) {
            if (entries == null)
                entries = new HashMap<>();
            ValueEntry ve = new ValueEntry(item, fact, cc);
            if (StringUtils.isEmpty(pn) && lastValue != null)// 空值处理
                return null;

            entries.put(item, ve);
            addValueEntry(fact, pn, item, cc, ve);
        } else
            addValueEntry(fact, pn, item, cc, null);

        keyContentTags.add(item.getName());// 标记gbicc-tag
        // A pick name may list several element names separated by '|', and each receives the same
        // value; for example "A|B" writes the text into both A and B.
        for (String pickName : StringUtils.split(item.getPickName(), '|')) {
            // Names must be valid NCNames to become element names; the first invalid name ends the
            // call with an error message, after any earlier names in the list were already
            // written.
            if (!XMLUtil.isNCName(pickName)) {
                System.err.println("KeyContent:" + pickName + " invalid.");
                return "采集数据项，元素名不符合NCName要求：" + pickName;
            }
            XdmElement ele = this.rootElement.element(IQName.get(pickName));
            if (ele != null) {
                // The same text seen again needs no reconciliation.
                if (StringUtils.equals(ele.getInnerText(), pn))
                    continue;

                // Codes from compareDecimals: 2 means a real conflict, 0 or 8 keep the earlier
                // text, and 1 takes the new fact's text. Only simple numeric concepts of the
                // earlier fact are compared; anything else stays at 2.
                int nv = 2;
                ValueEntry ve = lastValue;
                if (ve != null && lastValue.fact != null) {
                    XbrlConcept concept = ve.fact.getConcept();
                    if (concept != null && concept.isSimpleNumeric()) {
                        nv = compareDecimals(ve.fact, fact);
                        // Example: earlier "1234.56" with 2 decimals and new "1235" with 0
                        // decimals; if rounding the earlier value to 0 decimals gives "1235", the
                        // code is 0 and the more precise earlier text is kept.
                        if (nv == 0 || nv == 8) {
                            ele.setInnerText(ve.fact.getInnerText());
                            continue;
                        } else if (nv == 1) {
                            ele.setInnerText(fact.getInnerText());
                            continue;
                        }
                    }
                }

                // A conflict aborts the remaining pick names and returns a message built from the
                // item label, or failing that the concept's zh-CN standard label or the fact's
                // prefixed name, followed by both values.
                if (nv == 2) {
                    String label = item.getLabel();
                    if (StringUtils.isEmpty(label))// 取标准标签
                        label = fact == null || fact.getConcept() == null ? fact.getPrefixedName()
                                : XbrlHelper.getStandardLabel(fact.getOwnerDTS(), fact.getConcept(), "zh-CN");
                    StringBuilder sb = new StringBuilder("关键字“").append(label).append("”，出现不同值：");
                    sb.append(ele.getInnerText()).append("、").append(pn);
                    return sb.toString();
                }
            }
            // The title attribute carries the mapping item's string form so getWordItems can
            // expose it as the label.
            ele = this.resultDocument.createElement(pickName);
            ele.setAttribute("title", item.toString());
            ele.setInnerText(pn);
            this.rootElement.appendChild(ele);
        }
        return null;
    }

    /**
     * Compares the first fact against the second at their inferred decimals. It returns 8 when
     * both have the same precision and agree after rounding, and 0 when the first is more precise
     * and rounds to the second's exact text. It returns 1 when the second is more precise and
     * rounds to the first's exact text, and 2 otherwise.
     */
    private int compareDecimals(Fact fact, Fact fact2) {
        int dec1 = fact.inferredDecimals();
        int dec2 = fact2.inferredDecimals();
        String value2 = fact2.getInnerText();

        if (dec1 == dec2) {
            // With equal precision both sides are rounded, so texts that differ only in formatting
            // can still count as the same value.
            String s1 = Fact.getDecimalRoundedValue(fact.getInnerText(), dec2);
            String s2 = Fact.getDecimalRoundedValue(fact2.getInnerText(), dec2);
            if (StringUtils.equals(s1, s2))
                return 8;
            return 2;
        }
        if (dec1 > dec2) {
            String s1 = Fact.getDecimalRoundedValue(fact.getInnerText(), dec2);
            // Only the more precise value is rounded; the other is compared as its raw text, so
            // string equality decides.
            if (s1.equals(value2))
                return 0;
            return 2;
        }

        // Example: first "1235" with 0 decimals, second "1234.56" with 2; the second is rounded to
        // 0 decimals and, if that gives "1235", the code is 1 and the second's finer text is used.
        String s2 = Fact.getDecimalRoundedValue(value2, dec1);
        if (s2.equals(fact.getInnerText()))
            return 1;
        return 2;
    }

    /**
     * 获取关键信息规则配置脚本。
     * 
     * @return
     */
    public String getKeyRuleFile() {
        return keyRuleFile;
    }

    /**
     * 设置关键信息规则配置脚本。
     * 
     * @param keyRuleFile
     *            配置脚本文件。
     */
    public void setKeyRuleFile(String keyRuleFile) {
        this.keyRuleFile = keyRuleFile;
    }

    /**
     * 获取关键内容的文档。
     * 
     * @return
     */
    public XdmDocument getResultDocument() {
        return resultDocument;
    }

    public boolean hasKeyContent() {
        // True as soon as a result document with a root element exists, even if the root has no
        // child elements yet.
        if (resultDocument == null)
            return false;
        XdmElement root = resultDocument.getDocumentElement();
        if (root == null)
            return false;
        return true;
    }

    /**
     * Names of mapping items that supplied values; the HTML renderer puts anchors on nodes
     * carrying these tags.
     */
    private Set<String> keyContentTags = new HashSet<String>();
    /**
     * Guards calculateNewValues so its rules run once per round of addKeyValue calls.
     */
    private boolean calculated;
    /**
     * These report settings are cached by calculateNewValues and later substituted into
     * placeholders by lookupExternalValue.
     */
    private String stockCode;
    private String reportEndDate;
    private String reportStartDate;
    private String lastPeriodEndDate;
    private String reportType;
    /**
     * Read by applyTrueSection to find a control's true section; set lazily from an item or from
     * the active document.
     */
    private DocumentMapping mapping;

    private void buildHtmlFragments() {
        // Without any control-backed entries there is nothing to locate in the document, so no
        // fragments are built and htmlFragments keeps its previous value.
        if (this.entries == null || this.entries.size() == 0)
            return;
        WordDocument doc = this.getActiveDocument();
        if (doc == null)
            return;

        this.htmlFragments = new ArrayList<>();
        // Must be set before findBodySection runs, because applyTrueSection reads this mapping
        // while walking up from each control.
        this.mapping = this.getActiveDocument().getMapping();
        // 构造 Html Fragment 信息
        for (ValueEntry e : entries.values()) { // 找到所在sect
            // Each entry first gets its body-level ancestor and, where found, a true section
            // element from the main document.
            e.contentElement = this.findBodySection(e.control, e);
        }
        // Fragment ids are "h" plus a running number in the iteration order of the HashMap, which
        // is not defined, so ids can differ between runs for the same input.
        int seq = 0;
        Map<XdmElement, FragmentInfo> fragmentMap = new HashMap<>();
        for (ValueEntry e : this.entries.values()) {
            // Entries inside the same body element share one fragment, rendered once; for example
            // three values in two paragraphs yield h1 and h2.
            FragmentInfo fi = fragmentMap.get(e.contentElement);
            if (fi == null) {
                fi = new FragmentInfo();
                fi.htmlId = "h" + (++seq);
                fi.contentElement = e.contentElement;
                fi.sectionElement = e.sectionElement;
                fragmentMap.put(e.contentElement, fi);
                e.fragment = fi;
                renderFragmentHtml(fi);
                HtmlFragment hf = new HtmlFragment();
                hf.setHtmlId(fi.htmlId);
                hf.setHtml(fi.html);
                this.htmlFragments.add(hf);
            } else {
                e.fragment = fi;
            }
        }

        // Indexes key sources by name: control entries under each of their '|'-separated pick
        // names, then rule items, so a rule item with the same name replaces the control entry.
        Map<String, KeySource> keyItemMap = null;
        {
            keyItemMap = new HashMap<>();
            for (KeySource ve : entries.values()) {// 按采集名索引
                for (String pn : StringUtils.split(ve.getKeyName(), '|')) {
                    keyItemMap.put(pn, ve);
                }
            }
            for (KeySource ki : keyItems) {
                keyItemMap.put(ki.getKeyName(), ki);
            }
        }

        // 清理重复HTML段落
        Map<String, String> groupMap = null;

        // 完善元素与Html对应关系
        for (XdmNode n = this.rootElement.firstChild(); n != null; n = n.getNextSibling()) {
            if (n.isElement() == false)
                continue;
            XdmElement ele = (XdmElement) n;
            String pn = n.getLocalName();
            KeySource keySource = keyItemMap.get(pn);
            if (keySource == null) {
                System.out.println("PickName: " + pn + " not config.");
            } else if (keySource instanceof ValueEntry) {
                ValueEntry ve = (ValueEntry) keySource;
                if (ve.fragment != null)
                    ele.setAttribute("htmlRef", ve.fragment.htmlId);
            } else if (!StringUtils.isEmpty(keySource.getKeyRef())) {
                String refs[] = StringUtils.split(keySource.getKeyRef(), '|');
                List<String> htmlIds = new ArrayList<>();
                for (String r : refs) {
                    keySource = keyItemMap.get(r);
                    if (keySource instanceof ValueEntry) {
                        ValueEntry ve = (ValueEntry) keySource;
                        if (ve.fragment != null && htmlIds.contains(ve.fragment.htmlId) == false)
                            htmlIds.add(ve.fragment.htmlId);
                    }
                }
                // One distinct fragment is referenced directly; several are merged into a group
                // fragment whose id is the sorted ids joined together.
                if (htmlIds.size() == 1) {
                    ele.setAttribute("htmlRef", htmlIds.get(0));
                } else if (htmlIds.size() > 1) {
                    // Sorting is by string, so for example h2, h10 and h1 become h1, h10, h2 and
                    // the group id "h1h10h2"; the same set always gives the same group id.
                    Collections.sort(htmlIds);
                    String groupId = concatStrings(htmlIds);
                    if (groupMap == null)
                        groupMap = new HashMap<>();
                    // A group is rendered only once; later keys with the same set of references
                    // reuse its id.
                    if (groupMap.get(groupId) == null) {
                        StringBuilder html = new StringBuilder();
                        for (String htmlId : htmlIds) {
                            // The fragment holding each id is found by a linear search, and their
                            // HTML is appended in sorted id order.
                            for (FragmentInfo e : fragmentMap.values()) {
                                if (e.html != null && StringUtils.equals(e.htmlId, htmlId))
                                    html.append(e.html);
                            }
                        }
                        String sHtml = html.toString();
                        groupMap.put(groupId, sHtml);
                        HtmlFragment hf = new HtmlFragment();
                        hf.setHtmlId(groupId);
                        hf.setHtml(sHtml);
                        this.htmlFragments.add(hf);
                    }
                    ele.setAttribute("htmlRef", groupId);
                }
            }
        }
    }

    /**
     * Joins the strings with no separator, so the group id is the ids side by side.
     */
    private String concatStrings(List<String> strs) {
        StringBuilder sb = new StringBuilder();
        for (String s : strs) {
            sb.append(s);
        }
        return sb.toString();
    }

    private void renderFragmentHtml(FragmentInfo fi) {
        // With a true section, the section is rendered with header lookup and the content with
        // system content hidden, and the two HTML strings are concatenated; otherwise the content
        // alone is rendered with header lookup.
        if (fi.sectionElement != null) {
            OpenXml2HtmlDetail builder = new OpenXml2HtmlDetail(fi.sectionElement);
            builder.setKeyContentTags(this.keyContentTags); // 对 gbicc-tag 节点输出在锚点上
            builder.setLookupHeader(true);
            String sect = builder.toHtml();

            builder = new OpenXml2HtmlDetail(fi.contentElement);
            builder.setKeyContentTags(this.keyContentTags); // 对 gbicc-tag 节点输出在锚点上
            builder.setHiddenSystemContent(true);
            String content = builder.toHtml();
            fi.html = sect + content;
        } else {
            OpenXml2HtmlDetail builder = new OpenXml2HtmlDetail(fi.contentElement);
            builder.setKeyContentTags(this.keyContentTags); // 对 gbicc-tag 节点输出在锚点上
            builder.setLookupHeader(true);
            fi.html = builder.toHtml();
        }
    }

    /**
     * 找到内容控件在当前文档中对应的报表段落。
     * 
     * @param valueEntry
     */
    private void applyTrueSection(XdmElement parent, ValueEntry valueEntry) {
        // Acts only once per entry and only for content controls that belong to a document other
        // than the active one. For those, it takes the mapped true section's primary section name,
        // or its own name when that is empty, and uses the active document's control of that name
        // as the section element.
        if (valueEntry.sectionElement == null && parent instanceof WdContentControl) {
            WdContentControl cc = (WdContentControl) parent;
            if (parent.getOwnerDocument() != this.activeDocument && activeDocument != null) {
                if (mapping != null) {
                    IMapInfo m = mapping.getMapping(cc.getSourceTag());
                    if (m != null) {
                        MapSection sect = ((MapInfo) m).getTrueSection();
                        if (sect != null) {
                            String name = StringUtils.isEmpty(sect.getPrimarySection()) ? sect.getName()
                                    : sect.getPrimarySection();
                            IWordControl primCc = activeDocument.getContentControlFromName(name);
                            if (primCc != null)
                                valueEntry.sectionElement = primCc.getDom();
                        }
                    }
                }
            }
        }
    }

    /**
     * Climbs from the control's node until the parent is a "body" element and returns that
     * body-level ancestor. On the way, each enclosing Word control may supply the true section
     * until one is found. It logs an error and returns null when the top is reached without a
     * body.
     */
    private XdmElement findBodySection(IWordControl c, ValueEntry valueEntry) {
        XdmElement n = c.getDom();
        applyTrueSection(c.getDom(), valueEntry);
        while (n != null) {
            XdmElement parent = n.getParent();
            if (parent == null) {
                logger.error("find section null:   " + c.getTag());
                return null;
            }
            if ("body".equals(parent.getLocalName()))
                return n;
            if (valueEntry.sectionElement == null && parent instanceof IWordControl) {
                applyTrueSection(parent, valueEntry);
            }
            n = parent;
        }
        // Reached only when the control has no DOM node, in which case it returns null.
        return n;
    }

    /**
     * One rendered HTML fragment per body-level element, with the optional true section rendered
     * in front of it.
     */
    class FragmentInfo {
        XdmElement sectionElement;
        XdmElement contentElement;
        String htmlId;
        String html;
    }

    /**
     * Rebuilt by each buildHtmlFragments run; null until fragments were built.
     */
    private List<HtmlFragment> htmlFragments;
    /**
     * Validation rules from the last "keys" element of the rule script.
     */
    private List<KeyInfo> keyInfos;

    public List<HtmlFragment> getHtmlFragments() {
        return htmlFragments;
    }

    /**
     * 生成 WdDataResponse 结构。
     * 
     * @return
     */
    public WdDataResponse getDataResponse(ValidateResult result, XbrlInstance inst) {
        // Starts from the response already held by the validation result. Collected key values are
        // added only for codes it does not yet contain, so values already present win.
        WdDataResponse response = result.getDataResponse();
        if (response == null)
            response = new WdDataResponse();
        // 合并已采集关键字
        List<WordItem> items = this.getWordItems();
        if (items != null && items.size() > 0) {
            for (WordItem item : items) {
                String code = item.getCode();
                if (!StringUtils.isEmpty(code) && !response.containsKey(code))
                    response.put(code, item.getWordValue());
            }
        }

        // 填充基础数据
        WordDocument doc = this.getActiveDocument();
        if (doc != null) {
            XmtTemplate t = doc.getTemplate();
            // The whole XBRL instance is copied into the response only when the template uses
            // concept names as pick names.
            if (t != null && t.isConceptAsPickName() && doc.getMapping() != null) {
                fillDataMap(inst, response, doc.getMapping(), t.isConceptAsPickName());
            }
            // ReportType is always overwritten, but ReportEndDate is filled from the template only
            // when absent; both happen only for a non-empty response and a template with a report
            // type.
            if (t != null && response.size() > 0) {
                if (!StringUtils.isEmpty(t.getReportType())) {
                    response.put("ReportType", t.getReportType());
                    String templateEndDate = t.getInstance().getContexts().getReportEndDate();
                    if (!StringUtils.isEmpty(templateEndDate)) {
                        if (!response.containsKey("ReportEndDate"))
                            response.put("ReportEndDate", templateEndDate);
                    }
                }
            }
        }

        return response;
    }

    /**
     * Recursively copies fact values below a node into a key-value map. Mapped items use their
     * pick name or the concept's local name. Tuples and tuple sections become tables with one row
     * per occurrence. Unmapped facts fall back to their element name. The first value stored for a
     * key is kept.
     */
    private void fillDataMap(XdmNode node, Map<String, Object> map, DocumentMapping dm, boolean fContentAsCode) {
        for (XdmNode m = node.getFirstChild(); m != null; m = m.getNextSibling()) {
            if (m instanceof Fact) {
                Fact f = (Fact) m;
                String tag = f.getAttributeValue(WordDocument.gbiccTag);
                // Tuples without the tag attribute can still be matched through their own tag
                // object.
                if (StringUtils.isEmpty(tag) && f.isTuple()) {
                    Object t = f.getTag();
                    if (t != null)
                        tag = t.toString();
                }
                if (!StringUtils.isEmpty(tag)) {
                    IMapInfo mi = dm.getMapping(tag);
                    if (mi instanceof MapItemType) {
                        String v = f.getInnerText();
                        MapItemType item = (MapItemType) mi;
                        String key = item.getPickName();
                        // Example: concept "pre:Revenue" gives key "Revenue"; a concept without a
                        // colon is used whole, since indexOf returns -1.
                        if (StringUtils.isEmpty(key) && fContentAsCode) // TODO 如果概念在模板中有，滤除模块前缀
                        {
                            String cpt = item.getConcept();
                            String p = StringUtils.isEmpty(cpt) ? null
                                    : cpt.substring(cpt.indexOf(":") + 1);
                            if (!StringUtils.isEmpty(p))
                                key = p;
                        }

                        String str = item.getKeyCode(KeyActionType.PickValueExpr);
                        if (!StringUtils.isEmpty(str) && builder instanceof XbrlBuilderBase) {// 公式转换
                            if (this.mapping == null)
                                this.mapping = item.getOwnerDocument();
                            String s = ((XbrlBuilderBase) builder).executeFormula(str, v, item);
                            if (s != null)
                                v = s;
                        }

                        if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(v)) {
                            for (String pn : StringUtils.split(key, '|')) {
                                // A key already in the map is never overwritten, so the first
                                // occurrence in document order wins.
                                if (!map.containsKey(pn))
                                    map.put(pn, toPlainText(v, dm, null));
                            }
                        }
                        // Mapped items skip the generic handling below so they are not stored a
                        // second time under their element name.
                        continue;
                    } else if (mi instanceof MapTuple || mi instanceof MapSection) {
                        String concept = null;
                        String key = null;
                        if (mi instanceof MapTuple) {
                            MapTuple t = (MapTuple) mi;
                            concept = t.getConcept();
                            key = t.getPickName();
                        } else if (mi instanceof MapSection) {
                            MapSection s = (MapSection) mi;
                            concept = s.getTupleConcept();
                            key = s.getTuplePickName();
                        }
                        if (StringUtils.isEmpty(key) && fContentAsCode) // TODO 如果概念在模板中有，滤除模块前缀
                        {
                            String p = StringUtils.isEmpty(concept) ? null
                                    : concept.substring(concept.indexOf(":") + 1);
                            if (!StringUtils.isEmpty(p))
                                key = p;
                        }
                        // All occurrences of a tuple share one table under the key, and each adds
                        // a row filled by a recursive call; a key already holding a non-table
                        // value is logged and the tuple skipped.
                        if (!StringUtils.isEmpty(key)) {
                            Object obj = map.get(key);
                            WdDataTable dt = null;
                            if (obj == null) {
                                dt = new WdDataTable();
                                map.put(key, dt);
                            } else if (obj instanceof WdDataTable) {
                                dt = (WdDataTable) obj;
                            } else {
                                logger.error(
                                        "tuple value type conflict: " + key + " -> " + obj.getClass());
                            }
                            if (dt != null) {
                                WdDataRow row = new WdDataRow();
                                dt.add(row);
                                fillDataMap(f, row, dm, fContentAsCode);
                            }
                        }
                        continue;
                    }
                }
                // Facts with no tag, or with a tag whose mapping is of another kind, are stored
                // under their element's local name.
                if (f.isItem()) {
                    String key = m.getLocalName();
                    String v = f.getInnerText();
                    if (!StringUtils.isEmpty(key) && !map.containsKey(key) && !StringUtils.isEmpty(v)) {
                        map.put(key, toPlainText(v, dm, null));
                    }
                } else if (f.isTuple()) {
                    String key = m.getLocalName();
                    Object obj = map.get(key);
                    WdDataTable dt = null;
                    if (obj == null) {
                        dt = new WdDataTable();
                        map.put(key, dt);
                    } else if (obj instanceof WdDataTable) {
                        dt = (WdDataTable) obj;
                    } else {
                        logger.error("tuple value type conflict: " + key + " -> " + obj.getClass());
                    }
                    if (dt != null) {
                        WdDataRow row = new WdDataRow();
                        dt.add(row);
                        fillDataMap(f, row, dm, fContentAsCode);
                    }
                }
            }
        }
    }

    /**
     * HTML is reduced to text only when it contains "<p " and neither "<table " nor "<img "; for
     * example "<p class=x>A</p>" becomes text, while "<p>A</p>", which has no space after p, is
     * returned unchanged.
     */
    private String toPlainText(String html, DocumentMapping mapping, MapItemType itemType) {
        if (StringUtils.isEmpty(html))
            return html;

        if (html.contains("<")) {
            boolean fp = html.contains("<p ");
            boolean ft = html.contains("<table ");
            boolean fi = html.contains("<img ");
            if (fp && !ft && !fi) {
                return Html2Text.toText(html);
            }
        }
        return html;
    }

    /**
     * 获取采集项值列表，转换为系统的 WordItem。
     * 
     * @return 采集项的值列表。
     */
    public List<WordItem> getWordItems() {
        // One WordItem per key element with non-empty text, with priority 1. The htmlRef is
        // present only after buildHtmlFragments has run, and the label comes from the title
        // attribute.
        List<WordItem> list = new ArrayList<>();
        if (this.rootElement == null)
            return list;
        for (XdmNode n = this.rootElement.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.isElement() == false)
                continue;
            XdmElement ele = (XdmElement) n;
            String pn = n.getLocalName();
            String pv = ele.getInnerText();
            if (!StringUtils.isEmpty(pv)) {
                WordItem wi = new WordItem();
                wi.setPriority(1);
                wi.setCode(pn);
                wi.setWordValue(pv);
                wi.setHtmlRef(ele.getAttributeValue("htmlRef"));
                String title = ele.getAttributeValue("title");
                if (!StringUtils.isEmpty(title))
                    wi.setLabel(title);
                list.add(wi);
            }
        }
        return list;
    }

    /**
     * 从基础数据计算关键值。
     */
    public void calculateNewValues() {
        // Nothing to do when there is neither a rule file nor any value collected so far.
        if (StringUtils.isEmpty(keyRuleFile) && resultDocument == null)
            return;

        if (resultDocument == null) {
            resultDocument = new XdmDocument();
            rootElement = resultDocument.createElement("keyRoot");
            resultDocument.appendChild(rootElement);
        } else if (rootElement == null) {
            rootElement = resultDocument.getDocumentElement();
        }

        // The document is ensured first, so even without a context or on a repeated call a keyRoot
        // exists afterwards.
        if (calculated || this.context == null)
            return;

        // These named parameters are passed to every SQL query of a queryItem.
        Map<String, Object> params = new HashMap<>();
        ReportSetting s = this.context.getWordReport().getReportSetting();
        params.put("STOCK_CODE", s.getDefaultIdentifier());
        stockCode = s.getDefaultIdentifier();
        reportType = s.getReportType();
        String[] parsePatterns = { "yyyy-MM-dd" };

        try {
            reportEndDate = s.getReportEndDate();
            params.put("REPORT_END_DATE",
                    DateUtils.parseDate(s.getReportEndDate(), parsePatterns)); // 日期
            reportStartDate = s.getReportStartDate();
            params.put("REPORT_START_DATE",
                    DateUtils.parseDate(s.getReportStartDate(), parsePatterns));// 日期
            // The previous period end date keeps the month and day and lowers the four-digit year
            // by one, both for the SQL parameter and for the {LAST_PERIOD_END_DATE} placeholder.
            int endYear = Integer.parseInt(s.getReportEndDate().substring(0, 4));
            this.lastPeriodEndDate = Integer.toString(endYear - 1)
                    + s.getReportEndDate().substring(4);
            params.put("LAST_PERIOD_END_DATE",
                    DateUtils.parseDate(this.lastPeriodEndDate, parsePatterns));// 日期
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Set before the script is loaded, so a failed load is not retried until addKeyValue
        // clears the flag.
        calculated = true;
        XdmDocument ruleDoc = new XdmDocument();
        try {
            if (StringUtils.isEmpty(this.keyRuleFile))
                return;
            ruleDoc.load(this.keyRuleFile);
            // The rule file location serves as the base URI of the XQuery session, so relative
            // resources in expressions resolve against it.
            String systemId = this.keyRuleFile;
            if (systemId == null || systemId.length() == 0)
                systemId = System.getProperty("user.dir");
            systemId = HttpUtility.toUriString(systemId);

            try {
                XdmNamespaceManager nsm = new XdmNamespaceManager(
                        ruleDoc.getDocumentElement());
                XQuerySessionManager sessionManager = new XQuerySessionManager(
                        new URL(systemId));
                XQuerySession session = sessionManager.createSession();
                // The external $xbrl variable is declared for every session but bound only in
                // expressions whose keyRef lists "$xbrl".
                session.getContext().declareVariable(IQName.get("xbrl"),
                        XQItemType.ELEMENT.one);
                // Rule elements are processed in document order; expressions run against keyRoot,
                // so later rules see values written by earlier ones.
                for (XdmNode n = ruleDoc.getDocumentElement().getFirstChild(); n != null; n = n
                        .getNextSibling()) {
                    if (n.isElement() == false)
                        continue;
                    String t = n.getLocalName();
                    if ("keyItem".equals(t)) {
                        KeyItem ki = new KeyItem();
                        ki.readFrom((XdmElement) n);
                        this.keyItems.add(ki);

                        boolean fv = XMLUtil.isNCName(ki.keyName);
                        // A keyItem without an expression but with a fallbackValue fills its key
                        // only when the element is missing or blank, so picked values take
                        // precedence.
                        if (fv && StringUtils.isEmpty(ki.expression)
                                && !StringUtils.isEmpty(ki.fallbackValue)) {
                            XdmElement root = this.rootElement
                                    .element(IQName.get(ki.keyName));
                            if (root != null) {
                                String pv = root.getInnerText().trim();
                                if (StringUtils.isEmpty(pv)) {
                                    root.setAttribute("title", ki.title);
                                    root.setInnerText(ki.fallbackValue);
                                }
                            } else {
                                root = this.resultDocument
                                        .createElement(ki.keyName);
                                root.setAttribute("title", ki.title);
                                root.setInnerText(ki.fallbackValue);
                                this.rootElement.appendChild(root);
                            }
                        } else if (fv && !StringUtils.isEmpty(ki.expression)) {
                            try {
                                String pv = "";
                                Expression se = session
                                        .compileExpression(ki.expression, nsm);
                                se.setCurrentItem(this.rootElement);
                                String kf = ki.getKeyRef();
                                if (!StringUtils.isEmpty(kf)) {
                                    if (ArrayUtils.contains(StringUtils.split(kf, '|'), "$xbrl")) {
                                        se.bindVariable(IQName.get("xbrl"),
                                                builder.getXbrlInstance());
                                    }
                                }
                                ItemSequence seq = se.evaluate();

                                // Only the last item of the result sequence is kept; an empty
                                // sequence leaves an empty string.
                                while (seq.moveToNextItem()) {
                                    pv = seq.getString();
                                    if (pv != null)
                                        pv = pv.trim();
                                }

                                XdmElement root = this.rootElement
                                        .element(IQName.get(ki.keyName));
                                if (root != null) {
                                    root.setAttribute("title", ki.title);
                                    root.setInnerText(pv);
                                } else {
                                    root = this.resultDocument
                                            .createElement(ki.keyName);
                                    root.setAttribute("title", ki.title);
                                    root.setInnerText(pv);
                                    this.rootElement.appendChild(root);
                                }
                            } catch (CompilationException e) {
                                System.err
                                        .println(ki.expression + " " + e.getMessage());
                                e.printStackTrace();
                            } catch (EvaluationException e) {
                                System.err
                                        .println(ki.expression + " " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    } else if ("queryItem".equals(t)) {
                        QueryItem qi = new QueryItem();
                        qi.readFrom((XdmElement) n);
                        this.keyItems.add(qi);
                        // A query is run only if its upper-cased text contains SELECT and the key
                        // name is a valid NCName. The value is the first column of the first row,
                        // tried in order with query, fallbackSQL, then the external fallback file.
                        // Each success creates a new element.
                        if (XMLUtil.isNCName(qi.keyName)
                                && !StringUtils.isEmpty(qi.query)
                                && qi.query.toUpperCase().contains("SELECT")) {
                            DbReader dr = this.getContext().getDbReader();
                            RowSetDynaClass rsdc = dr != null
                                    ? dr.queryByParams(qi.query, params)
                                    : null;
                            boolean fd = false;
                            if (rsdc != null) {
                                fd = rsdc.getRows().size() > 0
                                        & rsdc.getDynaProperties().length > 0;
                                if (fd) {
                                    List<DynaBean> rows = rsdc.getRows();
                                    DynaProperty dp = rsdc.getDynaProperties()[0];
                                    Object obj = rows.get(0).get(dp.getName());
                                    String pv = obj == null ? "" : obj.toString().trim();
                                    XdmElement root = this.resultDocument
                                            .createElement(qi.keyName);
                                    root.setAttribute("title", qi.title);
                                    root.setInnerText(pv);
                                    this.rootElement.appendChild(root);
                                }
                            }

                            // Without a database reader both queries yield nothing, so the
                            // external lookup is the only remaining source.
                            if (!fd && !StringUtils.isEmpty(qi.fallbackQuery)) {
                                rsdc = dr != null ? dr.queryByParams(qi.fallbackQuery, params) : null;
                                if (rsdc != null) {
                                    fd = rsdc.getRows().size() > 0
                                            & rsdc.getDynaProperties().length > 0;
                                    if (fd) {
                                        List<DynaBean> rows = rsdc.getRows();
                                        DynaProperty dp = rsdc.getDynaProperties()[0];
                                        Object obj = rows.get(0).get(dp.getName());
                                        String pv = obj == null ? ""
                                                : obj.toString().trim();
                                        XdmElement root = this.resultDocument
                                                .createElement(qi.keyName);
                                        root.setAttribute("title", qi.title);
                                        root.setInnerText(pv);
                                        this.rootElement.appendChild(root);
                                    }
                                }
                            }

                            if (!fd && !StringUtils.isEmpty(qi.fallbackValue)) {
                                String s2 = lookupExternalValue(qi.fallbackValue);
                                if (!StringUtils.isEmpty(s2)) {
                                    XdmElement root = this.resultDocument
                                            .createElement(qi.keyName);
                                    root.setAttribute("title", qi.title);
                                    root.setInnerText(s2);
                                    this.rootElement.appendChild(root);
                                    fd = true;
                                }
                            }
                        } else {
                            System.err.println("Invalid: "+qi.keyName+" "+qi.query);
                        }
                    } else if ("keys".equals(t)) {
                        loadKeyInfos(n);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                validateKeyInfos();
            }
            // Runs after the rules so keys created by them can be linked to fragments through
            // keyRef; an IOException while loading the script skips it.
            buildHtmlFragments(); // 关键字查询后才能完成
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list on each call, so with several "keys" elements only the last one's infos
     * remain.
     */
    private void loadKeyInfos(XdmNode node) {
        keyInfos = new ArrayList<>();
        for (XdmNode n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.isElement() && "keyInfo".equals(n.getLocalName())) {
                KeyInfo ki = new KeyInfo();
                ki.readFrom((XdmElement) n);
                keyInfos.add(ki);
            }
        }
    }

    /**
     * Checks each declared key: an absent or empty value reports the plain message. A boolean
     * accepts only true, false, 1 or 0, and a number must parse as a decimal. A string with an
     * enum list must be one of the listed values.
     */
    private void validateKeyInfos() {
        if (this.keyInfos == null || rootElement == null)
            return;
        for (KeyInfo ki : this.keyInfos) {
            XdmElement e = findChildElement(ki.keyName);
            String pv = e != null ? e.getInnerText() : "";
            if (StringUtils.isEmpty(pv)) {
                reportError(ki.message);
            } else if ("boolean".equals(ki.dataType)) {// TODO 更精确的处理
                if (!("true".equals(pv) || "false".equals(pv) || "1".equals(pv)
                        || "0".equals(pv))) {
                    reportError(ki.message + ", 值无效: " + pv);
                }
            } else if ("number".equals(ki.dataType)) {// TODO 更精确的处理
                java.math.BigDecimal d = Decimal.parse(pv);
                if (d == null) {
                    reportError(ki.message + ", 值无效: " + pv);
                }
            } else if ("string".equals(ki.dataType) && ki.enumValues != null && !ArrayUtils.contains(ki.enumValues, pv)) {
                String newValue = pv;
                if (ki.fixes != null && StringUtils.isEmpty(ki.fixes.get(pv))) {

                }

                if (!ArrayUtils.contains(ki.enumValues, pv)) {
                    reportError(ki.message + ", 值无效: " + pv);
                }
            }
        }
    }

    /**
     * Reports through the builder at error level with the REPORT catalog, or prints the text when
     * there is no builder.
     */
    private void reportError(String msg) {
        XbrlMessage m = new XbrlMessage();
        m.setCatalog("REPORT");
        m.setMessage(msg);
        m.setLevel(MsgLevel.Error);
        if (this.builder != null)
            this.builder.sendMessage(m, false);
        else
            System.out.println(msg);
    }

    /**
     * Returns the first direct child of keyRoot with this local name, ignoring namespaces; null if
     * none.
     */
    private XdmElement findChildElement(String localName) {
        for (XdmNode c = rootElement.getFirstChild(); c != null; c = c
                .getNextSibling()) {
            if (c.isElement() && localName.equals(c.getLocalName()))
                return (XdmElement) c;
        }
        return null;
    }

    /**
     * Fills placeholders in the fallback location from the cached report settings; placeholders
     * whose setting is empty stay as they are.
     */
    private String lookupExternalValue(String fallbackValue) {
        String uri = fallbackValue;
        if (uri.contains("{LAST_PERIOD_END_DATE}") && !StringUtils.isEmpty(this.lastPeriodEndDate))
            uri = StringUtils.replace(uri, "{LAST_PERIOD_END_DATE}", this.lastPeriodEndDate);
        if (uri.contains("{REPORT_END_DATE}") && !StringUtils.isEmpty(this.reportEndDate))
            uri = StringUtils.replace(uri, "{REPORT_END_DATE}", this.reportEndDate);
        if (uri.contains("{REPORT_START_DATE}")
                && !StringUtils.isEmpty(this.reportStartDate))
            uri = StringUtils.replace(uri, "{REPORT_START_DATE}",
                    this.reportStartDate);
        if (uri.contains("{REPORT_TYPE}") && !StringUtils.isEmpty(this.reportType))
            uri = StringUtils.replace(uri, "{REPORT_TYPE}", this.reportType);
        if (uri.contains("{STOCK_CODE}") && !StringUtils.isEmpty(this.stockCode))
            uri = StringUtils.replace(uri, "{STOCK_CODE}", this.stockCode);
        String code = this.stockCode;

        XbrlUrlResolver resolver = new XbrlUrlResolver();
        resolver.setOffline(true);
        // The resolver is set offline before resolving the location, and a missing source or
        // stream gives an empty result.
        InputSource source = resolver.resolveEntity("", uri, uri);
        if (source != null && source.getByteStream() != null) {
            XdmDocument d = new XdmDocument();
            try {
                d.load(source);
                // The first top-level child whose code attribute equals the stock code supplies
                // the trimmed value; with no match, a null stock code or a load error the result
                // is an empty string.
                for (XdmNode n = d.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n.isElement()) {
                        XdmElement ele = (XdmElement) n;
                        if (code != null && code.equals(ele.getAttributeValue("code"))) {
                            return ele.getInnerText().trim();
                        }
                    }
                }
                return "";
            } catch (XMLStreamException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Links a picked value to its mapping item, fact and content control. The content element,
     * true section and fragment are filled in later by buildHtmlFragments.
     */
    class ValueEntry implements KeySource {
        final MapItemType itemType;
        final Fact fact;
        final IWordControl control;
        XdmElement contentElement;
        XdmElement sectionElement;
        FragmentInfo fragment;

        ValueEntry(MapItemType t, Fact f, IWordControl c) {
            itemType = t;
            fact = f;
            control = c;
        }

        /**
         * Control entries never reference other keys; only rule items carry keyRef lists.
         */
        @Override
        public String getKeyRef() {
            return null;
        }

        @Override
        public String getKeyName() {
            return this.itemType != null ? this.itemType.getPickName() : "";
        }
    }

    /**
     * Common view used by buildHtmlFragments to look up key sources by name; a name and a keyRef
     * may each hold several names separated by '|'.
     */
    interface KeySource {
        String getKeyRef();

        String getKeyName();
    }

    /**
     * A keyItem rule: the element text is an XQuery expression and the attributes give key name,
     * title, references and a fixed fallback.
     */
    static class KeyItem implements KeySource {
        String keyName;
        String expression;
        String keyRef;
        String title;
        String fallbackValue;

        void readFrom(XdmElement ele) {
            if (ele != null) {
                keyName = ele.getAttributeValue("keyName");
                keyRef = ele.getAttributeValue("keyRef");
                expression = ele.getInnerText().trim();
                title = ele.getAttributeValue("title");
                fallbackValue = ele.getAttributeValue("fallbackValue");
            }
        }

        @Override
        public String getKeyRef() {
            return keyRef;
        }

        @Override
        public String getKeyName() {
            return keyName != null ? keyName : "";
        }
    }

    /**
     * A keyInfo validation rule: the data type is lower-cased so any letter case matches. The
     * enums attribute is split on '|', and the fix attribute is parsed into a value-to-value map.
     */
    static class KeyInfo {
        String keyName;
        String dataType;
        String title;
        String message;
        String enums;
        String[] enumValues;
        Map<String, String> fixes;

        void readFrom(XdmElement ele) {
            if (ele != null) {
                keyName = ele.getAttributeValue("keyName");
                dataType = ele.getAttributeValue("dataType");
                if (dataType != null)
                    dataType = dataType.toLowerCase();
                title = ele.getAttributeValue("title");
                message = ele.getAttributeValue("message");
                enums = ele.getAttributeValue("enums");
                if (!StringUtils.isEmpty(enums))
                    enumValues = StringUtils.split(enums, '|');
                String txt = ele.getAttributeValue("fix");
                if (!StringUtils.isEmpty(txt)) {
                    for (String s1 : StringUtils.split(txt, '|')) {
                        // Example: fix "Y=true|N=false" gives Y to true and N to false; a pair
                        // such as "x" or "a=" splits into one part and is printed as a
                        // configuration error.
                        String[] ss = StringUtils.split(s1, '=');
                        if (ss.length == 2) {
                            if (fixes == null)
                                fixes = new HashMap<>();
                            fixes.put(ss[0], ss[1]);
                        } else {
                            System.out.println("配置错误: " + txt);
                        }
                    }
                }
            }
        }
    }

    /**
     * A queryItem rule: the element text is the SQL query, fallbackSQL gives a second query and
     * fallbackValue a lookup location with placeholders.
     */
    static class QueryItem implements KeySource {
        String keyName; // 对应模板元素名
        String query;
        String fallbackValue;
        String keyRef;
        String fallbackQuery;
        String title;

        @Override
        public String getKeyRef() {
            return keyRef;
        }

        void readFrom(XdmElement e) {
            if (e != null) {
                keyName = e.getAttributeValue("keyName");
                keyRef = e.getAttributeValue("keyRef");
                title = e.getAttributeValue("title");
                fallbackValue = e.getAttributeValue("fallbackValue");
                if (fallbackValue != null)
                    fallbackValue = fallbackValue.trim();
                fallbackQuery = e.getAttributeValue("fallbackSQL");
                if (!StringUtils.isEmpty(fallbackQuery))
                    fallbackQuery = fallbackQuery.trim();
                query = e.getInnerText().trim();
            }
        }

        @Override
        public String getKeyName() {
            return keyName != null ? keyName : "";
        }
    }
}
