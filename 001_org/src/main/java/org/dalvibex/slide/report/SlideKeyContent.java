/*
 * Collects key values extracted from a slide document into an in-memory XML tree rooted at
 * keyRoot, derives further values from a rule file, and links each value to an HTML rendering of
 * the document region it came from. addKeyValue is called once per extracted fact. It creates the
 * tree lazily, records the fact's content control and appends one element per pick name.
 * calculateNewValues then evaluates the rule file's keyItem XQuery expressions and queryItem SQL
 * queries against that tree and appends their results. It finishes with linkFragments, which
 * renders the body-level ancestors of the recorded controls to HTML and puts an htmlRef attribute
 * on each result element. The calculated flag, which every addKeyValue call clears, and the
 * addedNodes list let the rule pass run again without duplicating the elements it appended.
 */
package org.dalvibex.slide.report;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.dalvibex.slide.tagging.SdContentControl;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.tagging.OpenXml2HtmlDetail;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.xml.sax.InputSource;

import system.qizx.api.CompilationException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Expression;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.util.basic.XMLUtil;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNamespaceManager;
import system.qizx.xdm.XdmNode;
import system.web.HttpUtility;

public class SlideKeyContent
{
    /**
     * Result tree. It is created lazily by addKeyValue with a keyRoot element as its root, and the
     * rule pass and linkFragments append to it.
     */
    private XdmDocument resultDocument;
    private String keyRuleFile;
    private XdmElement rootElement;
    /**
     * Rule entries (keyItem and queryItem) loaded by the latest calculateNewValues run. They are
     * cleared at the start of each run, and linkFragments reads them to resolve keyRef links.
     */
    private List<KeyEntry> entries = new ArrayList<KeyEntry>();
    /**
     * Elements appended to the root by the rule pass and by linkFragments, kept so that the next
     * run can remove them before it recomputes.
     */
    private List<XdmNode> addedNodes = new ArrayList<XdmNode>();
    private DocumentMapping mapping;
    /**
     * One ContentItem per item type that came with a content control. A later call for the same
     * type replaces the earlier entry. The map stays null until the first such call.
     */
    private Map<MapItemType, ContentItem> items;
    private SlideDocument activeDocument;

    public SlideDocument getActiveDocument()
    {
        // Picks a document lazily from the context's slide report. The loop overwrites on each
        // pass, so with several documents the last one wins. The field stays null when the report
        // is null or has no documents. The context must be set before this is called.
        if (activeDocument == null)
        {
            if (context.getSlideReport() != null)
            {
                for (SlideDocumentFile df : context.getSlideReport().getDocuments())
                {
                    activeDocument = df.getDocument();
                }
            }
        }
        return activeDocument;
    }

    public void setActiveDocument(SlideDocument value)
    {
        this.activeDocument = value;
    }

    private SlideProcessContext context;

    public SlideProcessContext getContext()
    {
        return context;
    }

    public void setContext(SlideProcessContext value)
    {
        this.context = value;
    }

    public String addKeyValue(MapItemType item, Fact fact, SdContentControl sdcontrol)
    {
        // Returns an error message, or null when there is nothing to report. A null or empty fact
        // value returns null before any element is written, although the item is still registered
        // in items and keyTags.
        String errorText = null;
        // A new value makes the earlier rule results stale, so the next calculateNewValues call
        // runs its rules again.
        calculated = false;

        // Creates the result tree on first use. The else branch recovers the root element when a
        // document exists but the root reference is unset.
        if (resultDocument == null)
        {
            resultDocument = new XdmDocument();
            rootElement = resultDocument.createElement("keyRoot");
            resultDocument.appendChild(rootElement);
        }
        else if (rootElement == null)
        {
            rootElement = resultDocument.getDocumentElement();
        }

        if (sdcontrol != null)
        {
            if (items == null)
            {
                items = new HashMap<MapItemType, SlideKeyContent.ContentItem>();
            }
            ContentItem citem = new ContentItem(item, fact, sdcontrol);
            items.put(item, citem);
        }

        // keyTags collects item names, not pick names, and is handed to the HTML renderer.
        keyTags.add(item.getName());

        String keyName = item.getPickName();
        // The pick name becomes an element name, so it must be a valid XML NCName. A name that
        // starts with a digit, for example, fails here, and the value is dropped with an error
        // message.
        if (XMLUtil.isNCName(keyName))
        {
            String keyValue = fact == null ? "" : fact.getInnerText();
            if (StringUtils.isEmpty(keyValue))
            {
                return null;
            }

            // Looks for an element already created under the root for this pick name.
            XdmElement keyElement = rootElement.element(IQName.get(keyName));
            if (keyElement == null)
            {
                keyElement = resultDocument.createElement(keyName);
                keyElement.setInnerText(keyValue);
                rootElement.appendChild(keyElement);
            }
            else
            {
                // A second fact for the same pick name never replaces the stored value. Equal text
                // returns null; differing text yields a message naming the item label and both
                // values.
                if (!StringUtils.equals(keyElement.getInnerText(), keyValue))
                {
                    StringBuilder builder = new StringBuilder("关键字“");
                    builder.append(item.getLabel()).append("”，提取重复：");
                    builder.append(keyElement.getInnerText()).append("、").append(keyValue);
                    errorText = builder.toString();
                }
            }
        }
        else
        {
            System.err.println("KeyContent:" + keyName + " invalid.");
            errorText = "采集数据项，元素名不符合NCName要求：" + keyName;
        }

        return errorText;
    }

    public String getKeyRuleFile()
    {
        return keyRuleFile;
    }

    public void setKeyRuleFile(String keyRuleFile)
    {
        this.keyRuleFile = keyRuleFile;
    }

    public XdmDocument getResultDocument()
    {
        return resultDocument;
    }

    public boolean hasKeyContent()
    {
        // Becomes true once addKeyValue has created the tree, even if every value was empty and
        // the root has no children.
        return resultDocument != null && resultDocument.getDocumentElement() != null;
    }

    private void linkFragments()
    {
        // Requires at least one content item and an active document; otherwise no fragments are
        // built and no htmlRef attributes are set.
        if (items == null || items.size() == 0 || getActiveDocument() == null)
            return;

        // The mapping must be set before findBodyChild runs, because resolveContentControl reads
        // it.
        this.mapping = this.getActiveDocument().getMapping();

        // 解析关键数据片段
        for (ContentItem kitem : items.values())
        {
            kitem.bodyElement = findBodyChild(kitem.control, kitem);
        }

        // Keyed by body-level element, so controls inside the same body child share one fragment.
        // Ids run h1, h2, and so on in the HashMap's iteration order of the items.
        Map<XdmElement, Fragment> fragments = new HashMap<XdmElement, Fragment>();
        int ndx = 0;
        for (ContentItem kitem : items.values())
        {
            Fragment f = fragments.get(kitem.bodyElement);
            if (f == null)
            {
                f = new Fragment();
                f.htmlId = "h" + (++ndx);
                f.systemContent = kitem.bodyElement;
                f.lookupContent = kitem.targetControl;
                fragments.put(kitem.bodyElement, f);
                kitem.fragment = f;
                // 生成HTML
                this.renderFragment(f);
            }
            else
            {
                kitem.fragment = f;
            }
        }

        // Built before the linking loop so that combined fragments created there land in the same
        // element. It is attached to the root only at the end, so the loop over root children
        // never visits it.
        XdmElement frags = resultDocument.createElement("fragments");
        for (Fragment f : fragments.values())
        {
            XdmElement htmlb = resultDocument.createElement("html");
            htmlb.setAttribute("id", f.htmlId);
            htmlb.appendChild(resultDocument.createCDataSection(f.html));
            frags.appendChild(htmlb);
        }

        // 链接:xml与html
        Map<String, KeyEntry> map = new HashMap<String, KeyEntry>();
        for (ContentItem e : items.values())
            map.put(e.getName(), e);

        for (KeyEntry e : entries)
            map.put(e.getName(), e);

        Map<String, String> refMap = null;
        // Each root child is matched to an entry by its local name. Children with no matching
        // entry, or matched entries without a ref or fragment, get no htmlRef.
        for (XdmNode node = rootElement.firstChild(); node != null; node = node.getNextSibling())
        {
            if (!node.isElement())
                continue;

            XdmElement element = (XdmElement) node;
            KeyEntry entry = map.get(node.getLocalName());
            if (entry instanceof ContentItem)
            {
                ContentItem cc = (ContentItem) entry;
                if (cc.fragment != null)
                {
                    element.setAttribute("htmlRef", cc.fragment.htmlId);
                }
            }
            else if (entry != null && !StringUtils.isEmpty(entry.getRef()))
            {
                // keyRef lists names separated by '|'. Only names of content items that have a
                // fragment contribute, and each fragment id is counted once.
                String[] itemRefs = StringUtils.split(entry.getRef(), '|');
                List<String> joinHtmlRef = new ArrayList<String>();
                for (String refName : itemRefs)
                {
                    KeyEntry refEntry = map.get(refName);
                    if (refEntry instanceof ContentItem)
                    {
                        ContentItem cc = (ContentItem) refEntry;
                        if ((cc.fragment != null) && !joinHtmlRef.contains(cc.fragment.htmlId))
                            joinHtmlRef.add(cc.fragment.htmlId);
                    }
                }

                if (joinHtmlRef.size() == 1)
                {
                    element.setAttribute("htmlRef", joinHtmlRef.get(0));
                }
                else if (joinHtmlRef.size() > 1)
                {
                    // Sorting is lexicographic, so h10 sorts before h2. Example: keyRef a|b, where
                    // a's fragment is h2 and b's is h1, gives [h1, h2] and the combined id h1h2.
                    Collections.sort(joinHtmlRef);
                    String refid = this.joinKeys(joinHtmlRef);
                    // refMap caches combined ids, so several entries that reference the same set
                    // of fragments reuse one html element.
                    if (refMap == null)
                    {
                        refMap = new HashMap<String, String>();
                    }
                    String htmls = refMap.get(refid);
                    if (htmls == null) // 连接多个html片段
                    {
                        // Concatenates the HTML of the selected fragments in sorted id order,
                        // skipping fragments that have no HTML, and stores the result as a new
                        // html element.
                        StringBuilder b = new StringBuilder();
                        for (String hid : joinHtmlRef)
                        {
                            for (Fragment fh : fragments.values())
                            {
                                if (fh.html == null)
                                    continue;
                                if (StringUtils.equals(fh.htmlId, hid))
                                    b.append(fh.html);
                            }
                        }
                        htmls = b.toString();
                        refMap.put(refid, htmls);
                        XdmElement xdmElement = resultDocument.createElement("html");
                        xdmElement.setAttribute("id", refid);
                        xdmElement.appendChild(resultDocument.createCDataSection(htmls));
                        frags.appendChild(xdmElement);
                    }

                    element.setAttribute("htmlRef", refid);
                }
            }
        }

        rootElement.appendChild(frags);
        addedNodes.add(frags);
    }

    private String joinKeys(List<String> strs)
    {
        // Concatenates the sorted fragment ids with no separator to form the combined fragment id.
        StringBuilder b = new StringBuilder();
        for (String s : strs)
        {
            b.append(s);
        }
        return b.toString();
    }

    private void renderFragment(Fragment frag)
    {
        // When a matching control was found in the active document, the HTML is that control
        // rendered with a lookup header, followed by the body element rendered with system content
        // hidden. Otherwise only the body element is rendered, with a lookup header.
        if (frag.lookupContent != null)
        {
            OpenXml2HtmlDetail htmlb = new OpenXml2HtmlDetail(frag.lookupContent);
            htmlb.setKeyContentTags(this.keyTags);
            htmlb.setLookupHeader(true);
            String h1 = htmlb.toHtml();

            htmlb = new OpenXml2HtmlDetail(frag.systemContent);
            htmlb.setKeyContentTags(this.keyTags);
            htmlb.setHiddenSystemContent(true);
            String h2 = htmlb.toHtml();
            frag.html = h1 + h2;
        }
        else
        {
            OpenXml2HtmlDetail htmlb = new OpenXml2HtmlDetail(frag.systemContent);
            htmlb.setKeyContentTags(this.keyTags);
            htmlb.setLookupHeader(true);
            frag.html = htmlb.toHtml();
        }
    }

    private void resolveContentControl(XdmElement child, ContentItem kitem)
    {
        // Sets kitem.targetControl at most once, and only for a content control owned by a
        // document other than the active one. The control's source tag is mapped to a section, and
        // the active document's control is looked up by the section's primary section name, or by
        // the section name when the primary section is empty. A missing mapping, map info or
        // section leaves the target null.
        if (kitem.targetControl == null && (child instanceof SdContentControl))
        {
            if ((child.getOwnerDocument() != this.activeDocument) && (this.activeDocument != null))
            {
                SdContentControl control = (SdContentControl) child;
                if (mapping != null)
                {
                    IMapInfo info = mapping.getMapping(control.getSourceTag());
                    if (info != null)
                    {
                        MapSection src = ((MapInfo) info).getTrueSection();
                        if (src != null)
                        {
                            String newtag = StringUtils.isEmpty(src.getPrimarySection()) ? src.getName() : src.getPrimarySection();
                            SdContentControl active = activeDocument.getContentControlFromName(newtag);
                            if (active != null)
                            {
                                kitem.targetControl = active;
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * 查找内容片段的Body子级元素
     */
    private XdmElement findBodyChild(XdmElement sdcontrol, ContentItem kitem)
    {
        // Starts at the control and climbs parents until one is named body, then returns the child
        // just below it. Along the way, content-control ancestors are tried as lookup sources
        // until a target is found. The walk expects such a body ancestor to exist.
        XdmElement child = sdcontrol;
        for (this.resolveContentControl(sdcontrol, kitem); child != null;)
        {
            XdmElement pele = child.getParent();
            if ("body".equals(pele.getLocalName()))
            {
                break;
            }
            else if (kitem.targetControl == null && (pele instanceof SdContentControl))
            {
                this.resolveContentControl(pele, kitem);
            }

            child = pele;
        }
        return child;
    }

    /**
     * Common view used by linkFragments: a name that matches a root child, and an optional
     * '|'-separated list of referenced names.
     */
    interface KeyEntry
    {
        String getRef();

        String getName();
    }

    /**
     * Rule entry whose inner text is an XQuery expression evaluated against the result root.
     */
    static class KeyItem implements KeyEntry
    {
        String keyName;
        String innerText;
        String keyRef;

        void loadFromElement(XdmElement element)
        {
            // A null element leaves every field null, so getName returns an empty string and the
            // rule is skipped.
            if (element != null)
            {
                this.keyName = element.getAttributeValue("keyName");
                this.keyRef = element.getAttributeValue("keyRef");
                this.innerText = element.getInnerText();
            }
        }

        @Override
        public String getRef()
        {
            return this.keyRef;
        }

        @Override
        public String getName()
        {
            // A missing keyName maps to the empty string.
            return this.keyName != null ? this.keyName : "";
        }
    }

    /**
     * Rule entry whose inner text is an SQL query. fallbackValue is a URL template that
     * lookupCodeValue resolves when the query yields no rows.
     */
    static class QueryItem implements KeyEntry
    {
        String keyName;
        String innerText;
        String fallbackValue;
        String keyRef;

        @Override
        public String getRef()
        {
            return keyRef;
        }

        void loadFromElement(XdmElement element)
        {
            if (element != null)
            {
                this.keyName = element.getAttributeValue("keyName");
                this.keyRef = element.getAttributeValue("keyRef");
                this.fallbackValue = element.getAttributeValue("fallbackValue");
                // Only fallbackValue is trimmed; keyRef and the query text are kept as read.
                if (this.fallbackValue != null)
                    this.fallbackValue = this.fallbackValue.trim();

                this.innerText = element.getInnerText();
            }
        }

        @Override
        public String getName()
        {
            return this.keyName != null ? this.keyName : "";
        }
    }

    /**
     * One rendered body-level region. systemContent is the body child, lookupContent is the
     * matching control in the active document (or null), htmlId is its h-number, and html is the
     * rendered markup.
     */
    class Fragment
    {
        XdmElement lookupContent;
        XdmElement systemContent;
        String htmlId;
        String html;
    }

    /**
     * Links an extracted fact to its content control. bodyElement, targetControl and fragment are
     * filled in by linkFragments.
     */
    class ContentItem implements KeyEntry
    {
        final MapItemType item;
        final Fact fact;
        final SdContentControl control;
        XdmElement bodyElement;
        XdmElement targetControl;
        Fragment fragment;

        ContentItem(MapItemType i, Fact f, SdContentControl ele)
        {
            item = i;
            fact = f;
            control = ele;
        }

        @Override
        public String getRef()
        {
            // Content items carry no refs; linkFragments links them directly through their own
            // fragment.
            return null;
        }

        @Override
        public String getName()
        {
            return this.item != null ? this.item.getPickName() : "";
        }
    }

    /**
     * Set when a rule pass starts and cleared by addKeyValue, so repeated calls recompute only
     * after new values arrive.
     */
    private boolean calculated;

    /**
     * 计算完整的关键字结果。
     */
    public void calculateNewValues()
    {
        // Without a result tree, a root or a rule file, only linkFragments runs. Otherwise it
        // clears earlier rule output, builds query parameters from the report setting, evaluates
        // every keyItem and queryItem of the rule file, and then links fragments. A context with a
        // slide report is required.
        if (this.resultDocument == null || this.rootElement == null || this.keyRuleFile == null)
        {
            linkFragments();
            return;
        }

        // 不重复计算
        if (calculated)
            return;

        // Results of an earlier run are dropped before the rules run again.
        for (XdmNode added : addedNodes)
            rootElement.removeChild(added);
        addedNodes.clear();
        entries.clear();

        // Named parameters for queryByParams: STOCK_CODE as a string and the three dates as Date
        // objects.
        Map<String, Object> codeMap = new HashMap<String, Object>();
        ReportSetting setting = context.getSlideReport().getReportSetting();
        codeMap.put("STOCK_CODE", setting.getDefaultIdentifier());

        this.stockCode = setting.getDefaultIdentifier();
        this.reportType = setting.getReportType();

        String[] parsePatterns = new String[] { "yyyy-MM-dd" };
        Date date;
        try
        {
            this.reportEndDate = setting.getReportEndDate();
            date = DateUtils.parseDate(setting.getReportEndDate(), parsePatterns);
            codeMap.put("REPORT_END_DATE", date);

            this.reportStartDate = setting.getReportStartDate();
            date = DateUtils.parseDate(setting.getReportStartDate(), parsePatterns);
            codeMap.put("REPORT_START_DATE", date);

            // The previous period end is the report end date with its year reduced by one:
            // 2023-12-31 becomes 2022-12-31. A parse failure skips the remaining date entries, but
            // the rule pass still runs.
            int endyear = Integer.parseInt(setting.getReportEndDate().substring(0, 4)) - 1;
            this.lastPeriodEndDate = endyear + setting.getReportEndDate().substring(4);

            date = DateUtils.parseDate(this.lastPeriodEndDate, parsePatterns);
            codeMap.put("LAST_PERIOD_END_DATE", date);
        }
        catch (ParseException e1)
        {
            e1.printStackTrace();
        }

        // Set before the rules are loaded, so a failure below is not retried until addKeyValue
        // clears the flag.
        calculated = true;
        XdmDocument keyRule = new XdmDocument();
        try
        {
            keyRule.load(this.keyRuleFile);
            // Relative references in the expressions resolve against the rule file's location, or
            // against the working directory when the path is empty.
            String baseUri = this.keyRuleFile;
            if (baseUri == null || baseUri.length() == 0)
            {
                baseUri = ".";
                baseUri = System.getProperty("user.dir");
                baseUri = HttpUtility.toUriString(baseUri);
            }
            else
            {
                baseUri = HttpUtility.toUriString(baseUri);
            }

            try
            {
                XdmNamespaceManager nsm = new XdmNamespaceManager(this.rootElement);
                XQuerySessionManager sessionManager = new XQuerySessionManager(new URL(baseUri));
                XQuerySession session = sessionManager.createSession();

                // Rules run in document order and each appends to the root, so a later expression
                // can read values produced by earlier rules.
                XdmNode node = keyRule.getDocumentElement().getFirstChild();
                for (; node != null; node = node.getNextSibling())
                {
                    if (!node.isElement())
                        continue;

                    String localName = node.getLocalName();
                    if ("keyItem".equals(localName))
                    {
                        KeyItem item = new KeyItem();
                        item.loadFromElement((XdmElement) node);
                        this.entries.add(item);
                        if (XMLUtil.isNCName(item.keyName) && !StringUtils.isEmpty(item.innerText))
                        {
                            try
                            {
                                // Evaluated with the result root as the context item. The trimmed
                                // string value becomes a new element named keyName. A compile or
                                // evaluation error skips only this rule; the entry stays in
                                // entries.
                                Expression qizxQuery = session.compileExpression(item.innerText, nsm);
                                qizxQuery.setCurrentItem(this.rootElement);
                                String value = qizxQuery.evaluate().getString();
                                if (value != null)
                                    value = value.trim();

                                XdmElement element = resultDocument.createElement(item.keyName);
                                element.setInnerText(value);
                                rootElement.appendChild(element);
                                addedNodes.add(element);
                            }
                            catch (CompilationException e)
                            {
                                System.err.println(item.innerText + " " + e.getMessage());
                                e.printStackTrace();
                            }
                            catch (EvaluationException e)
                            {
                                System.err.println(item.innerText + " " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                    else if ("queryItem".equals(localName))
                    {
                        QueryItem item = new QueryItem();
                        item.loadFromElement((XdmElement) node);
                        this.entries.add(item);

                        // Only text containing SELECT, in any case, is run as a query; anything
                        // else is logged and skipped.
                        if (XMLUtil.isNCName(item.keyName) && !StringUtils.isEmpty(item.innerText) && item.innerText.toUpperCase().contains("SELECT"))
                        {
                            RowSetDynaClass data = this.getContext().getDbReader().queryByParams(item.innerText, codeMap);
                            // The first column of the first row gives the value. A null cell still
                            // produces an element, with empty text.
                            if (data != null && data.getRows().size() > 0 & data.getDynaProperties().length > 0)
                            {
                                String value = "";
                                List<DynaBean> rows = data.getRows();
                                DynaProperty row = data.getDynaProperties()[0];

                                Object obj = rows.get(0).get(row.getName());
                                if (obj != null)
                                    value = obj.toString().trim();

                                XdmElement element = resultDocument.createElement(item.keyName);
                                element.setInnerText(value);
                                rootElement.appendChild(element);
                                addedNodes.add(element);
                            }
                            else if (!StringUtils.isEmpty(item.fallbackValue))
                            {
                                String value = this.lookupCodeValue(item.fallbackValue);
                                if (!StringUtils.isEmpty(value))
                                {
                                    XdmElement element = resultDocument.createElement(item.keyName);
                                    element.setInnerText(value);
                                    rootElement.appendChild(element);
                                    addedNodes.add(element);
                                }
                            }
                        }
                        else
                        {
                            System.err.println("Invalid: " + item.keyName + " " + item.innerText);
                        }
                    }
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }

            // Runs even when the session could not be created, so htmlRef attributes are still
            // set. An IOException while loading the rule file skips it.
            this.linkFragments();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The report values below are copied from the setting during calculateNewValues and
     * substituted into fallback URLs by lookupCodeValue.
     */
    private String stockCode;
    private String reportEndDate;
    /**
     * Item names of every fact passed to addKeyValue, handed to the HTML renderer.
     */
    private Set<String> keyTags = new HashSet<String>();

    private String reportStartDate;
    private String lastPeriodEndDate;
    private String reportType;

    /**
     * 根据输入的地址获取本地化代码信息。
     */
    private String lookupCodeValue(String url)
    {
        // Replaces each {…} placeholder with the stored report value. A placeholder whose value is
        // empty stays in the URL. Example: codes/{STOCK_CODE}.xml with stock code 600000 becomes
        // codes/600000.xml.
        if (url.contains("{LAST_PERIOD_END_DATE}"))
        {
            if (!StringUtils.isEmpty(this.lastPeriodEndDate))
                url = StringUtils.replace(url, "{LAST_PERIOD_END_DATE}", this.lastPeriodEndDate);
        }

        if (url.contains("{REPORT_END_DATE}"))
        {
            if (!StringUtils.isEmpty(this.reportEndDate))
                url = StringUtils.replace(url, "{REPORT_END_DATE}", this.reportEndDate);
        }
        if (url.contains("{REPORT_START_DATE}"))
        {
            if (!StringUtils.isEmpty(this.reportStartDate))
                url = StringUtils.replace(url, "{REPORT_START_DATE}", this.reportStartDate);
        }

        if (url.contains("{REPORT_TYPE}"))
        {
            if (!StringUtils.isEmpty(this.reportType))
                url = StringUtils.replace(url, "{REPORT_TYPE}", this.reportType);
        }

        if (url.contains("{STOCK_CODE}"))
        {
            if (!StringUtils.isEmpty(this.stockCode))
                url = StringUtils.replace(url, "{STOCK_CODE}", this.stockCode);
        }

        // The lookup key is the stock code. The resolved document's root children are scanned for
        // the first element whose code attribute equals it, and that element's trimmed text is
        // returned.
        String value = this.stockCode;
        XbrlUrlResolver resolver = new XbrlUrlResolver();
        resolver.setOffline(true);
        InputSource input = resolver.resolveEntity("", url, url);
        // With the resolver in offline mode, a URL that does not resolve, or resolves without a
        // byte stream, yields an empty string.
        if (input == null || input.getByteStream() == null)
            return "";

        XdmDocument doc = new XdmDocument();
        try
        {
            doc.load(input);
            XdmNode child = doc.getDocumentElement().getFirstChild();
            for (; child != null; child = child.getNextSibling())
            {
                if (!child.isElement())
                    continue;

                XdmElement element = (XdmElement) child;
                if (value.equals(element.getAttributeValue("code")))
                    return element.getInnerText().trim();
            }
        }
        catch (XMLStreamException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Parse and read errors, and the case where no element matches, also return an empty
        // string.
        return "";
    }
}
