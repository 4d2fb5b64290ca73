package org.dalvibex.word.tagging;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.xml.stream.XMLStreamReader;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlMessage;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.dalvibex.word.report.ValidateResult;
import org.dalvibex.word.template.XPathDateSpan;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.utils.WordUtils;
import org.dalvibex.word.utils.XdmHelper;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

/**
 * DOC文档对象
 */
public class WordDocument extends XdmDocument implements IWordDocument {
    private static final Logger logger = Logger.getLogger(WordDocument.class);
    /**
     * 文档中隐藏的关联Map对象
     */
    private Map<String, Object> tagControls;
    // 章节文件的自定义XML内容
    private XdmElement sectionCustumContainer;
    // 表格的主轴数据存在丢失的信息
    private Map<String, WdTable> tableLostAxisCellInfos;
    // 表格的GridCol列信息错误
    private Map<String, WdTable> tableGridColWrong;

    public static final QName instrText = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "instrText");
    /**
     * &lt;w:document&gt;
     */
    public final static QName document = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "document");
    /**
     * &lt;w:r&gt;
     */
    public final static QName run = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r");
    /**
     * &lt;w:p&gt;
     */
    public final static QName p = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "p");
    /**
     * <w14:name w14:val="Pr001_ApprovalReportToBoard_表格1_默认值_前一年度_yyyy-12-31"/>
     */
    public final static QName name = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "name");
    /**
     * <w:date w:fullDate="2012-03-29T00:00:00Z">
     */
    public final static QName date = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "date");
    /**
     * 公式，默认值或简单日期标签定义。
     */
    public final static QName value = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "value");
    /**
     * <w:fldChar w:fldCharType="End"/>
     */
    public final static QName fldCharType = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fldCharType");
    private List<WdContentControl> controls = new ArrayList<WdContentControl>();

    /**
     * Pairs each begin field char with its matching end field char, starting after index. Nested
     * begin chars become child fields and are also added to _startFldCharElements. Returns the
     * index of the matching end, or -1 if none appears before size.
     */
    private int linkFldCharRange(int index, WdCompiledFldChar wcfc, int size) {
        for (int j = index + 1; j < size; j++) {
            WdFldChar wfc = _fldCharElements.get(j);
            String type = wfc.getFldCharType();
            if ("begin".equals(type)) {
                WdCompiledFldChar childField = new WdCompiledFldChar(wfc);
                _startFldCharElements.add(childField);
                wcfc.addChildField(childField);
                int p = linkFldCharRange(j, childField, size);
                // Scanning resumes after the child's end. If the child has no end, scanning
                // continues right after the child's begin.
                if (p != -1) {
                    j = p;
                }
            } else if ("end".equals(type)) {
                wcfc.setEndFldChar(wfc);
                return j;
            }
        }
        return -1;
    }

    /**
     * 获取要加载的文件的文档信息，并判断是否为一个XBRL Word文档
     *
     * @param input - 要加载的文件流或路径。
     * @return 文档信息
     */
    public static DocumentInfo getDocumentInfo(InputSource input) {
        DocumentInfo docInfo = new DocumentInfo();
        try {
            // Needs either a system id or a byte stream. The byte stream is preferred and the path
            // is the fallback.
            if (input == null || (StringUtils.isEmpty(input.getSystemId()) && input.getByteStream() == null)) {
                throw new Exception("输入参数为空.");
            }
            InputStream stream = input.getByteStream();
            if (stream == null)
                stream = IOHelper.toInputStream(new File(WordUtils.toLocalPath(input.getSystemId())));
            if (stream == null)
                throw new Exception("输入参数错误，文件未找到.");

            OPCPackage pkg = null;
            try {
                pkg = OPCPackage.open(stream);
            } catch (Exception ex) {
                throw new Exception("错误的文件格式，不是DOCX格式.");
            }
            PackagePart document = null;
            // next() throws if the package has no officeDocument relationship. The outer catch
            // then returns the DocumentInfo with its defaults.
            PackageRelationship r = (PackageRelationship) pkg.getRelationshipsByType(
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument").iterator()
                    .next();
            if (r != null) {
                URI uri = PackagingURIHelper.resolvePartUri(new URI("/"), r.getTargetURI());
                document = pkg.getPart(PackagingURIHelper.createPartName(uri));
                if (document == null) {
                    docInfo.setException("未找到Word文档中document.xml文件.");
                    return docInfo;
                }
                // Counts customXml parts whose first element in the mapping or template namespace
                // is found. Reading of a part stops at that element.
                int count = 0;
                for (PackageRelationship r2 : document
                        .getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml")) {
                    URI uri2 = PackagingURIHelper.resolvePartUri(uri, r2.getTargetURI());
                    PackagePart pp = pkg.getPart(PackagingURIHelper.createPartName(uri2));
                    InputStream is2 = pp.getInputStream();
                    try {
                        XMLStreamReader reader = WordUtils.createReader(is2);
                        boolean go = true;
                        while (reader.hasNext() && go) {
                            int eventType = reader.next();
                            switch (eventType) {
                                case XMLStreamReader.START_ELEMENT: {
                                    String namespace = reader.getName().getNamespaceURI();
                                    if ("http://mapping.word.org/2012/mapping".equals(namespace)
                                            || "http://mapping.word.org/2012/template".equals(namespace)) {
                                        if ("http://mapping.word.org/2012/template".equals(namespace)) {
                                            // Rewinds the part stream so the whole template part
                                            // can be loaded as a document. This relies on the
                                            // stream supporting reset.
                                            is2.reset();
                                            XmtTemplate template = new XmtTemplate(null);
                                            XdmDocument doc = new XdmDocument();
                                            doc.load(is2);
                                            template.load(doc.getDocumentElement());
                                            docInfo.setReportType(template.getReportType());
                                            docInfo.setCompanyCode(template.getInstance().getContexts().company);
                                            docInfo.setReportEndDate(template.getInstance().getContexts().getReportEndDate());
                                            docInfo.setRegulator(template.getRegulator());
                                        }
                                        ++count;
                                        go = false;
                                    }
                                    break;
                                }
                            }
                        }
                    } finally {
                        is2.close();
                    }
                    // Two matching parts are enough, so the remaining customXml parts are not
                    // read.
                    if (count >= 2)
                        break;
                }
                boolean hasControls = WordUtils.containControls(document);
                // A document is an XBRL report only with at least two matching customXml parts and
                // content controls in document.xml.
                if (count >= 2 && hasControls) {
                    docInfo.setXbrlReport(true);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            // The caller's byte stream is always closed, so an InputSource cannot be reused after
            // this call.
            if (input != null) {
                InputStream stream = input.getByteStream();
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return docInfo;
    }

    /**
     * Goes through getDocumentInfo, which closes the input's byte stream.
     */
    public static boolean isXbrlReport(InputSource input) {
        DocumentInfo info = getDocumentInfo(input);
        if (info != null && info.isXbrlReport()) {
            return true;
        }
        return false;
    }

    /**
     * Maps each placeholder comment to the paragraph it replaced inside a content control.
     */
    private Map<XdmComment, XdmNode> _commentPhs;

    private List<WdFldChar> _fldCharElements = new ArrayList<WdFldChar>();
    private List<WdSectPr> _sectPrElements = new ArrayList<WdSectPr>();
    private boolean _sectPrInitialized;
    private List<WdCompiledFldChar> _startFldCharElements;
    private ExtendedProperties _extendedProperties;
    private List<TopVisualElement> _topVisualElements;
    private boolean _isXbrlReport;
    private OPCPackage m_package;

    public ExtendedProperties getExtendedProperties() {
        // Loaded once and cached, even if loading failed partway. Needs m_package to be set. Each
        // child element of the properties root is stored by local name with its text.
        if (_extendedProperties == null) {
            _extendedProperties = new ExtendedProperties();
            try {
                for (PackageRelationship r : m_package
                        .getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties")) {
                    URI uri = PackagingURIHelper.resolvePartUri(new URI("/"), r.getTargetURI());
                    PackagePart pp = m_package.getPart(PackagingURIHelper.createPartName(uri));
                    XdmDocument doc = new XdmDocument();
                    doc.load(pp.getInputStream());
                    XdmElement ele = doc.getDocumentElement();
                    for (XdmNode cc = ele.getFirstChild(); cc != null; cc = cc.getNextSibling()) {
                        if (cc.isElement())
                            _extendedProperties.put(cc.getLocalName(), cc.getInnerText());
                    }
                }
            } catch (Throwable ex) {
                logger.error("load extendedProperties", ex);
            }
        }
        return _extendedProperties;
    }

    /**
     * 根据指定的映射重新初始化表格逻辑模型数据
     *
     * @param table   - 目标表格
     * @param mapping - 映射对象
     */
    public void remapTable(WdTable table, DocumentMapping mapping) {
        // A no-op until tagControls exists.
        if (tagControls == null)
            return;
        // Reset before the logic table is rebuilt, so stale axis data is not kept.
        table.reset();
        table.getLogicTable().initAxisLogicTable(mapping == null ? getMapping() : mapping);
        Iterator<WdLogicRow> itor2 = table.getLogicRows().iterator();
        while (itor2.hasNext()) {
            WdLogicRow row2 = itor2.next();
            // The cell control is preferred, with the content control as fallback. Cells with
            // neither are skipped.
            for (WdLogicCell c2 : row2.getCells()) {
                IWordControl c = c2.getPrimaryCell().getCellControl();
                if (c == null) {
                    c = c2.getPrimaryCell().getContentControl();
                    if (c == null)
                        continue;
                }
                cacheControl(c);
            }
        }
    }

    /**
     * The list is a shared scratch buffer for the recursion. Attributes are collected first and
     * removed after the attribute scan, so the array being iterated is not modified.
     */
    public void removeGbiccAttributes() {
        List<XdmAttribute> gbiccAttr = new ArrayList<XdmAttribute>();
        // 清理掉模版属性
        stripGbiccAttributes(getDocumentElement(), gbiccAttr);
        // The namespace declaration is dropped only after all attributes in it are stripped.
        getDocumentElement().removeAttributeNode("xmlns:gbicc");
    }

    private void stripGbiccAttributes(XdmElement ele, List<XdmAttribute> list) {
        Node[] attrs = null;
        try {
            attrs = ele.getAttributes();
            for (Node attribute : attrs) {
                if (attribute instanceof XdmAttribute) {
                    XdmAttribute attr = (XdmAttribute) attribute;
                    if ("http://www.vendor.example".equals(attr.getNamespaceURI()))
                        list.add(attr);
                }
            }
        } catch (DataModelException e) {
            e.printStackTrace();
        }
        if (!list.isEmpty()) {
            for (XdmAttribute attr : list) {
                ele.removeAttributeNode(attr);
            }
            // Cleared before descending so each element removes only its own attributes.
            list.clear();
        }
        for (XdmNode child = ele.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.isElement() && child instanceof XdmElement)
                stripGbiccAttributes((XdmElement) child, list);
        }
    }

    private void restoreControlParagraphs() {
        // Skipped once controls have been removed. Otherwise a placeholder comment in sdtContent
        // is swapped back for its stored paragraph.
        if (_controlRemoved)
            return;
        if (controls.size() == 0 || _commentPhs == null)
            return;
        // One failure is logged and ends the loop, leaving the later entries unrestored.
        try {
            Iterator<Map.Entry<XdmComment, XdmNode>> itor = _commentPhs.entrySet().iterator();
            while (itor.hasNext()) {
                Map.Entry<XdmComment, XdmNode> en = itor.next();
                XdmComment key = en.getKey();
                XdmElement comp = key.getParent();
                if (comp == null || !comp.getLocalName().equals("sdtContent"))
                    continue;
                XdmNode value = en.getValue();
                // Only detached paragraphs are restored, so a paragraph already placed in the tree
                // is not moved.
                if (value.getParent() != null || !(value instanceof WdParagraph))
                    continue;
                WdParagraph paragraph = (WdParagraph) value;
                if (comp.element(p) != null)
                    continue;// 控件内容中已有段落
                comp.removeChild(key);// 替换占位注释节点
                comp.appendChild(paragraph);
            }
        } catch (Throwable ex) {
            logger.error("restore control paragraph content", ex);
        }
    }

    public boolean hasTOC() {
        List<TopVisualElement> tops = XdmHelper.getTopVisualElements(this.getDocumentElement());
        for (TopVisualElement elem : tops) {
            if (elem instanceof WdParagraph) {
                WdParagraph paragraph = (WdParagraph) elem;
                // Looks only at runs directly inside top-level paragraphs. Any instrText
                // containing "TOC" counts.
                for (Node node : paragraph.elements(run)) {
                    XdmElement run2 = (XdmElement) node;
                    XdmElement instr = run2.element(instrText);
                    if (null != instr && instr.getInnerText().contains("TOC")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean validateDiscDate(ValidateResult result) {
        // With no template or no disclosure date there is nothing to check, so the result is true.
        if (this.getTemplate() == null)
            return true;
        String discDate = this.getTemplate().getDiscloureDate();
        if (StringUtils.isEmpty(discDate))
            return true;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sdf.parse(discDate);
            String now = sdf.format(new Date());
            Date now2 = sdf.parse(now);
            // Both sides are day-precision values, since today is formatted and reparsed to
            // midnight. A disclosure date of today or earlier passes.
            if (date.getTime() <= now2.getTime())
                return true;
            // 判断是否为当前日期的下一天
            if (sdf.format(XPathDateSpan.calcDate(XPathDateSpan.PlusP1D, now, now).toJavaDate()).equals(discDate))
                return true;
            Calendar cal = Calendar.getInstance();
            cal.setTime(now2);
            int week = cal.get(Calendar.DAY_OF_WEEK);
            // On a Friday, adding 72 hours gives Monday, so a Monday disclosure is also accepted.
            if (week == Calendar.FRIDAY) {
                cal.add(Calendar.HOUR, 72);
                if (sdf.format(cal.getTime()).equals(discDate))
                    return true;
            }
            result.addError(new XbrlMessage("COMMON", "可能是提前预校验的报告，注意不要泄漏：" + discDate, MsgLevel.Error, null), null);
            return false;
        } catch (ParseException e) {
            // An unparseable setting is reported as an error and the method returns false.
            result.addError(new XbrlMessage("COMMON", "公告披露日期设置格式错误：" + discDate, MsgLevel.Error, null), null);
        }
        return false;
    }

    public boolean isRetagged() {
        // True as soon as any table has a retagged attribute that reads as true.
        for (WdTable table : getTables()) {
            if (XmlBoolean.valueOf(table.getAttributeValue("retagged")))
                return true;
        }
        return false;
    }

    /**
     *
     * @return 返回章节控件表格的自定义XML内容容器
     */
    public XdmElement getSectionCustumContainer() {
        return sectionCustumContainer;
    }

    /**
     *
     * @param sectionCustumContainer - 章节控件表格的自定义XML内容容器
     */
    public void setSectionCustumContainer(XdmElement sectionCustumContainer) {
        this.sectionCustumContainer = sectionCustumContainer;
    }

    private List<WordDocument> _sectionCustomDocuments;

    /**
     * 添加自定义章节文档对象
     *
     * @param child
     */
    public void addSectionCustomDocument(WordDocument child) {
        if (_sectionCustomDocuments == null)
            _sectionCustomDocuments = new ArrayList<WordDocument>();
        // Null is ignored, and duplicates are detected with contains.
        if (child != null && !_sectionCustomDocuments.contains(child))
            _sectionCustomDocuments.add(child);
    }

    public List<TopVisualElement> getTopVisualElements() {
        // Cached. Call resetTopVisualElements after the body structure changes.
        if (_topVisualElements == null)
            _topVisualElements = XdmHelper.getTopVisualElements(getDocumentElement());
        return _topVisualElements;
    }

    public void resetTopVisualElements() {
        _topVisualElements = null;
    }

    /**
     * 按映射移除各内容控件中针对WPS的占位符显示标记
     *
     * @param mapping - 映射对象，为空时使用文档自身的映射
     */
    public void removeShowingPlcHdr4Wps(DocumentMapping mapping) {
        // A null mapping means the document's own mapping. An exception is logged and the
        // remaining controls are skipped.
        try {
            DocumentMapping docMap = mapping;
            if (mapping == null)
                docMap = this.getMapping();
            for (WdContentControl cc : getContentControls()) {
                cc.removeShowingPlcHdr4Wps(docMap);
            }
        } catch (Exception e) {
            logger.error("Remove ShowingPlcHdr for Wps", e);
        }
    }

    /**
     * 获取文档的节属性(sectPr)列表，并为各顶层元素设置所属的节
     *
     * @param tops - 顶层可视元素，为空时使用文档自身的顶层元素
     * @return 节属性列表
     */
    public List<WdSectPr> getSections(List<TopVisualElement> tops) {
        // Computed once. Later calls return the cached list and ignore tops.
        if (_sectPrInitialized)
            return _sectPrElements;
        if (tops == null || tops.isEmpty())
            tops = this.getTopVisualElements();

        WdSectPr lastSectPr = null;
        Map<WdParagraph, WdSectPr> paragraphSectPrMap = new HashMap<WdParagraph, WdSectPr>();
        for (WdSectPr sectPr : _sectPrElements) {
            XdmElement parent = XdmHelper.getParent(sectPr, "p", "body");
            WdParagraph para = parent instanceof WdParagraph ? (WdParagraph) parent : null;
            if (para != null)
                paragraphSectPrMap.put(para, sectPr);
        }

        // Needs at least one sectPr; an empty list makes get(-1) throw. The last sectPr is taken
        // as the section of everything after the last paragraph-level sectPr.
        lastSectPr = _sectPrElements.get(_sectPrElements.size() - 1); // 最后章节

        // Walks backwards because a sectPr inside a paragraph closes its section. That paragraph
        // and the elements before it, up to the previous such paragraph, belong to it.
        for (int i = tops.size() - 1; i > -1; i--) {
            TopVisualElement topElem = tops.get(i);
            WdParagraph para = topElem.isParagraph() ? (WdParagraph) topElem : null;

            if (para != null) {
                WdSectPr newSectPr = paragraphSectPrMap.get(para);
                if (newSectPr != null) {
                    lastSectPr = newSectPr;
                }
            }
            topElem.setWithinSection(lastSectPr);
        }

        _sectPrInitialized = true;
        return _sectPrElements;
    }

    private boolean _controlRemoved;

    /**
     * @return the tableLostAxisCellInfos
     */
    public Map<String, WdTable> getTableLostAxisCellInfos() {
        return tableLostAxisCellInfos;
    }

    /**
     * @return the tableGridColWrong
     */
    public Map<String, WdTable> getTableGridColWrong() {
        return tableGridColWrong;
    }

    public boolean isXbrlReport() {
        return _isXbrlReport;
    }

    public boolean isCustomized(WdContentControl sectionControl) {
        XdmDocument customizeDocument = getCustomizeDocument();
        if (customizeDocument != null) {
            if (sectionControl == null) {
                return false;
            }
            try {

                MapSection sesion = getMapping().getSesion(sectionControl.getSourceTag());
                if (sesion == null) {
                    return false;
                }

                // The primary section name is preferred and falls back to the mapping's own name.
                // Custom sections may be stored under either name.
                String sesionName = !StringUtils.isEmpty(sesion.getPrimarySection()) ? sesion.getPrimarySection() : sesion.name;
                String sesionName_ = sesion.name;

                XdmElement root = customizeDocument.getDocumentElement();
                XdmElement sys = null;
                if (root != null) {
                    String sessionid = null;
                    String scid_ = null;
                    if (sectionControl != null) {
                        // The control id must be a decimal int. A non-numeric id throws
                        // NumberFormatException, which the catch below turns into a false result.
                        int scid = Integer.parseInt(sectionControl.getId());
                        if (scid < 0) {
                            // A negative id is written as its unsigned 32-bit value, so it can
                            // match an id attribute stored unsigned. Because & binds before |, -1
                            // gives 0x7FFFFFFF | 0x80000000 = 4294967295. Ids of zero or above are
                            // used as they are.
                            scid_ = String.valueOf(0x80000000L | Integer.MAX_VALUE & scid);
                        } else {
                            scid_ = String.valueOf(scid);
                        }
                        sessionid = sectionControl.getVersionId();
                    }

                    XdmElement section = null;
                    List<XdmElement> customizedSessions = new ArrayList<>();
                    for (XdmNode child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (child.isElement()) {
                            XdmElement chld = (XdmElement) child;
                            String atr = chld.getAttributeValue("name");
                            if (("section".equals(chld.getLocalName())
                                    && (StringUtils.equals(atr, sesionName_) || StringUtils.equals(atr, sesionName)))) {
                                customizedSessions.add(chld);
                            }
                        }
                    }

                    // The first matching section in document order wins. A section with no id
                    // attribute matches any control, even if a later section carries this
                    // control's version id or numeric id. After that, the version id is tried
                    // before the numeric id.
                    for (XdmElement customizedSession : customizedSessions) {
                        String id_attr = customizedSession.getAttributeValue("id");
                        if (StringUtils.isEmpty(id_attr)) {
                            section = customizedSession;
                            break;
                        } else if (!StringUtils.isEmpty(sessionid) && StringUtils.equals(sessionid, id_attr)) {
                            section = customizedSession;
                            break;
                        } else if (!StringUtils.isEmpty(scid_) && StringUtils.equals(scid_, id_attr)) {
                            section = customizedSession;
                            break;
                        }
                    }

                    // If the matched section has no sys child, sys stays the section itself and
                    // the method still returns true.
                    if (section != null) {
                        sys = section;

                        if (sesion != null && sys != null && section.getLocalName().equals("section")) {
                            for(XdmElement ele : section.elements()) {
                                if ("sys".equals(ele.getLocalName())) {
                                    sys = ele;
                                    break;
                                }
                            }
                        }
                    }
                    // Fallback used only when no section matched by id. It looks by the mapping's
                    // own name, then by the primary section name, and ignores ids. It counts only
                    // sections that have a sys child.
                    if (sys == null) {
                        // 按章节名称查找
                        for (XdmNode child = root.getFirstChild(); child != null; child = child.nextSibling()) {
                            if (child.isElement()) {
                                XdmElement sysEle = (XdmElement) child;
                                if ("section".equals(sysEle.getNodeName().getLocalPart())
                                        && sesionName_.equals(sysEle.getAttributeValue("name"))) {
                                    for(XdmElement ele : sysEle.elements()) {
                                        if ("sys".equals(ele.getLocalName())) {
                                            sys = ele;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (sys == null) {
                        for (XdmNode child = root.getFirstChild(); child != null; child = child.nextSibling()) {
                            if (child.isElement()) {
                                XdmElement sysEle = (XdmElement) child;
                                if ("section".equals(sysEle.getNodeName().getLocalPart())
                                        && sesionName.equals(sysEle.getAttributeValue("name"))) {
                                    for(XdmElement ele : sysEle.elements()) {
                                        if ("sys".equals(ele.getLocalName())) {
                                            sys = ele;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return sys != null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }
}
