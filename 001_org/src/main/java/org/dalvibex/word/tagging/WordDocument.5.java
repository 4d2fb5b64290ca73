package org.dalvibex.word.tagging;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.Fact;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.util.Pair;
import system.xmlmind.util.ArrayUtil;

public class WordDocument extends XdmDocument implements IWordDocument {
    private static final Logger logger = Logger.getLogger(WordDocument.class);
    /**
     * Each value is either a single control or an array of controls sharing the same id.
     */
    private Map<String, Object> idControls;
    /**
     * Each value is either a single control or an array of controls sharing the same tag.
     */
    private Map<String, Object> tagControls;
    public static final QName document = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "document");
    public static final QName id = IQName.get("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id");
    public static final QName body = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "body");
    public static final QName sdt = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sdt");
    /**
     * 所有标签, 包含已删除的
     */
    private List<WdContentControl> controls = new ArrayList<>();

    /**
     * Revision records (del, cellDel, moveFrom) consumed by acceptRevisions.
     */
    private List<XdmElement> _delElements = new ArrayList<>();
    /**
     * Number of entries in controls already indexed into idControls and tagControls.
     */
    private int _parsedControlSize;

    /**
     * 检查引用了Word模版xml
     */
    private boolean hasMappingSchemaRef(InputStream stream) throws XMLStreamException {
        XMLStreamReader reader = this.createReader(stream);
        while (reader.hasNext()) {
            switch (reader.next()) {
                case XMLStreamReader.START_ELEMENT:
                    // Returns on the first schemaRef that points to one of the mapping namespaces,
                    // without reading the rest of the stream.
                    if ("schemaRef".equals(reader.getLocalName())) {
                        String uri = reader.getAttributeValue("http://schemas.openxmlformats.org/officeDocument/2006/customXml", "uri");
                        // 包含模版链接
                        if ("http://mapping.word.org/2012/binding".equals(uri)
                                || "http://mapping.word.org/2012/mapping".equals(uri)
                                || "http://mapping.word.org/2012/template".equals(uri)
                                || "http://mapping.word.org/2014/section/customize".equals(uri)) {
                            return true;
                        }
                    }
                    break;
            }
        }
        return false;
    }

    private XMLStreamReader createReader(InputStream stream) throws XMLStreamException {
        return new XmlReaderFactory().createXMLStreamReader(stream);
    }

    private void normalizeTemplateReferences(OPCPackage opcp, PackagePart part) throws InvalidFormatException, XMLStreamException, IOException {
        List<PackagePart> tmp = opcp.getPartsByRelationshipType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties");
        if (tmp.size() > 0) {
            for (PackagePart pp : tmp) {
                // Only the part named /docProps/app.xml is rewritten, compared case-insensitively.
                if (pp.getPartName().getName().equalsIgnoreCase("/docProps/app.xml")) {
                    ByteArrayOutputStream memStream = new ByteArrayOutputStream();
                    XMLStreamWriter writer = this.createWriter(memStream);
                    writer.writeStartDocument();
                    XMLStreamReader reader = this.createReader(pp.getInputStream());
                    boolean tagFound = false;
                    boolean modified = false;
                    while (reader.hasNext()) {
                        switch (reader.next()) {
                            case XMLStreamReader.START_ELEMENT:
                                // tagFound is true only between the Template start and end tags,
                                // so only text inside Template is replaced.
                                if (reader.getLocalName().equals("Template"))
                                    tagFound = true;
                                String prefix = reader.getPrefix();
                                String ns = reader.getNamespaceURI();
                                if (ns == null || ns.length() == 0)
                                    writer.writeStartElement(reader.getLocalName());
                                else
                                    writer.writeStartElement(prefix, reader.getLocalName(), ns);
                                // Namespace declarations are re-emitted so the prefixes used by
                                // the copied elements stay bound.
                                if (reader.getNamespaceCount() > 0) {
                                    int count = reader.getNamespaceCount();
                                    for (int z = 0; z < count; z++)
                                        writer.writeNamespace(reader.getNamespacePrefix(z), reader.getNamespaceURI(z));
                                }
                                int count = reader.getAttributeCount();
                                // Attributes are copied from last to first, so their order in the
                                // rewritten part is reversed.
                                for (int z = count - 1; z > -1; z--) {
                                    String apr = reader.getAttributePrefix(z);
                                    String ans = reader.getAttributeNamespace(z);
                                    String aval = reader.getAttributeValue(z);
                                    String aln = reader.getAttributeLocalName(z);
                                    if (ans == null || ans.length() == 0)
                                        writer.writeAttribute(aln, aval);
                                    else if (apr == null || apr.length() == 0)
                                        writer.writeAttribute(ans, aln, aval);
                                    else
                                        writer.writeAttribute(apr, ans, aln, aval);
                                }
                                if (reader.isEndElement())
                                    writer.writeEndElement();
                                break;
                            case XMLStreamReader.END_ELEMENT:
                                if (reader.getLocalName().equals("Template"))
                                    tagFound = false;
                                writer.writeEndElement();
                                break;
                            case XMLStreamReader.COMMENT:
                                writer.writeComment(reader.getText());
                                break;
                            case XMLStreamReader.CHARACTERS:
                            case XMLStreamReader.SPACE:
                                String text = reader.getText();
                                // The text must equal "SSEReport.dotm" exactly. A longer value or
                                // a different case is copied unchanged.
                                if (tagFound && "SSEReport.dotm".equals(text)) {
                                    text = "Normal.dotm";
                                    modified = true;
                                }
                                if (reader.getEventType() == XMLStreamReader.CDATA)
                                    writer.writeCData(text);
                                else
                                    writer.writeCharacters(text);
                                break;
                            case XMLStreamReader.START_DOCUMENT:
                            case XMLStreamReader.END_DOCUMENT:
                                break;
                            case XMLStreamReader.CDATA:
                                writer.writeCData(reader.getText());
                                break;
                            default:
                                System.out.println("default: " + reader.getEventType());
                                break;
                        }
                    }
                    writer.writeEndDocument();
                    writer.flush();
                    writer.close();
                    // app.xml is overwritten only when a replacement happened. Otherwise the
                    // rebuilt copy is discarded.
                    if (modified) {
                        OutputStream outStream = pp.getOutputStream();
                        outStream.write(memStream.toByteArray());
                        outStream.flush();
                    }
                }
            }
        }
        PackageRelationshipCollection rels = part.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/settings");
        for (PackageRelationship rel : rels) {
            // The settings target is resolved relative to the main document part's URI.
            PackagePart relpart = opcp.getPart(PackagingURIHelper.createPartName(PackagingURIHelper.resolvePartUri(part.getPartName().getURI(), rel.getTargetURI())));
            if (relpart != null) {
                PackageRelationshipCollection rels2 = relpart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/attachedTemplate");
                for (PackageRelationship apr : rels2) {
                    // Only external template links are rewritten. Internal targets are left
                    // untouched.
                    if (apr.getTargetMode() == TargetMode.EXTERNAL) {
                        String tmp2 = apr.getTargetURI().toString();
                        if (tmp2.endsWith("SSEReport.dotm")) {
                            // Only the template file name changes. For example, "x/SSEReport.dotm"
                            // becomes "x/Normal.dotm".
                            URI uri = URI.create(tmp2.replaceFirst("SSEReport.dotm", "Normal.dotm"));
                            // The old relationship is removed before adding, because the
                            // replacement reuses the same id. This keeps references to that id
                            // valid.
                            relpart.removeRelationship(apr.getId());
                            relpart.addRelationship(uri, TargetMode.EXTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/attachedTemplate", apr.getId());
                        } else if (tmp2.endsWith("CoReport.dotm")) {
                            URI uri = URI.create(tmp2.replaceFirst("CoReport.dotm", "Normal.dotm"));
                            relpart.removeRelationship(apr.getId());
                            relpart.addRelationship(uri, TargetMode.EXTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/attachedTemplate", apr.getId());
                        }
                    } // end if template
                } // end for att
            }
        } // end for rel
    } // end method

    /**
     * Accepts revisions and also removes hidden content.
     */
    public void acceptRevisions() {
        this.acceptRevisions(true);
    }

    public void acceptRevisions(boolean removeVanish) {
        try {
            if (this._delElements != null && this._delElements.size() > 0) {
                List<WdTable> tables = new ArrayList<>();
                for (XdmElement e : this._delElements) {
                    String nn = e.getLocalName();
                    if ("del".equals(nn)) {
                        XdmElement p2 = e.getParent();
                        if (p2 != null) {
                            String nn2 = p2.getLocalName();
                            // A del under trPr marks a deleted table row. The whole row is
                            // removed, and the loop moves on to the next record.
                            if ("trPr".equals(nn2)) {// 删除行
                                XdmElement p3 = XdmHelper.getAncestorElement(e, "tr");
                                WdRow row = (p3 instanceof WdRow) ? (WdRow) p3 : null;
                                if (row != null) {
                                    XdmElement moveElement = row.getMoveTarget();
                                    XdmElement p = row.getParent();
                                    if (p != null) {
                                        // The owner table is recorded while the row is still
                                        // attached, and it is reset after all records are
                                        // processed.
                                        tables.add(row.getOwnerTable());
                                        p.removeChild(row);
                                        // When the row belongs to a distinct move element, that
                                        // element is removed too once it holds no tr children.
                                        if (moveElement != row) {
                                            List<WdRow> rows = XdmHelper.GetTypedChildren(moveElement, "tr");
                                            if (rows.size() == 0) {
                                                p = moveElement.getParent();
                                                if (p != null)
                                                    p.removeChild(moveElement);
                                            }
                                        }
                                    }
                                }
                                continue;
                            }
                            // A del or moveFrom directly inside p or sdtContent removes only that
                            // wrapper. The paragraph stays.
                            if ("p".equals(nn2) || "sdtContent".equals(nn2)) {// del删除p，moveFrom删除p
                                p2.removeChild(e);
                            } else if ("rPr".equals(nn2) && p2.getParent() != null && "pPr".equals(p2.getParent().getLocalName())) {// 删除p
                                XdmElement pp = XdmHelper.getAncestorElement(e, "p");
                                if (pp != null)
                                    pp = null;
                                if (pp != null && pp.getParent() != null)
                                    pp.getParent().removeChild(pp);
                            }
                        }
                    } else if ("cellDel".equals(nn)) {
                        XdmElement p3 = XdmHelper.getAncestorElement(e, "tc");
                        WdCell cell = (p3 instanceof WdCell) ? (WdCell) p3 : null;
                        if (cell != null) {
                            XdmElement p = cell.getParent();
                            if (p != null) {
                                tables.add(cell.getOwnerTable());
                                XdmElement moveElement = cell.getMoveTarget();
                                p.removeChild(cell);
                                // Same rule as for rows: an empty move element is removed after
                                // its last cell goes.
                                if (moveElement != cell) {
                                    List<WdCell> cells = XdmHelper.GetTypedChildren(moveElement, "tc");
                                    if (cells.size() == 0) {
                                        p = moveElement.getParent();
                                        if (p != null)
                                            p.removeChild(moveElement);
                                    }
                                }
                            }
                        }
                    } else if ("moveFrom".equals(nn)) {
                        XdmElement p2 = e.getParent();
                        if (p2 != null) {
                            String nn2 = p2.getLocalName();
                            if ("p".equals(nn2) || "sdtContent".equals(nn2)) {// del删除p，moveFrom删除p
                                p2.removeChild(e);
                            } else if ("rPr".equals(nn2) && p2.getParent() != null && "pPr".equals(p2.getParent().getLocalName())) {// 删除p
                                XdmElement pp = XdmHelper.getAncestorElement(e, "p");
                                if (pp != null && pp.getParent() != null)
                                    pp.getParent().removeChild(pp);
                            }
                        }
                    }
                }
                // A table may appear several times or be null. Every non-null entry is reset.
                if (!tables.isEmpty()) {
                    for (WdTable t : tables) {
                        if (t != null)
                            t.reset();
                    }
                }
            }
            // With removeVanish false, hidden content is kept and fields are not recompiled.
            if (removeVanish) {
                this.acceptRevisions(this.getDocumentElement());
                this.compileFields();
            }
        } catch (Throwable ex) {
            logger.error("acceptRevisions", ex);
        } finally {
            // The compatibility fixer runs even when accepting revisions throws.
            new WdCompatibleFixer(this).fix();
        }
    }

    void acceptRevisions(XdmNode owner) {
        List<WdContentControl> list = null;
        // The next sibling is taken before the current node can be removed, so removing a hidden
        // child does not cut the walk short.
        for (XdmNode node = owner.getFirstChild(); node != null; ) {
            XdmNode n = node;
            node = node.getNextSibling();
            if (n instanceof Vanishable) {
                Vanishable vs = (Vanishable) n;
                if (vs.isVanish()) {
                    XdmElement eleOwner = (XdmElement) owner;
                    // 缓存该单元格需要用到的数据, 待删除隐藏文本后，计算在前缓存该值，否则修改后会丢失
                    try {
                        // The hidden text is read before the node is removed. Once it is removed,
                        // the markers and vanishText can no longer be computed.
                        String vtext = n.getStringValue();
                        if (vtext == null) {
                            vtext = "";
                        } else {
                            vtext = CLRString.trim(vtext);
                        }
                        if (vtext.contains("忽略校验")) {
                            XdmElement ecell = XdmHelper.getAncestorElement(eleOwner, "tc");
                            if (ecell != null) {
                                ecell.setAttribute("ignoreCheck", "true");
                            }
                        }
                        if (vtext.contains("禁用自动标记")) {
                            XdmElement ecell = XdmHelper.getAncestorElement(eleOwner, "tc");
                            if (ecell != null) {
                                ecell.setAttribute("disableAutoTag", "true");
                            }
                        }
                        String oldText = eleOwner.getAttributeValue("vanishText");
                        if (oldText == null) {
                            oldText = "";
                        }
                        String myText = oldText + vtext;
                        eleOwner.setAttribute("vanishText", myText);
                        // The accumulated text is checked as well as the current run, because a
                        // marker can be split across hidden runs. For example, hidden "忽略"
                        // followed by hidden "校验" builds vanishText "忽略校验", which sets ignoreCheck
                        // on the cell.
                        if (myText.contains("忽略校验")) {
                            XdmElement ecell = XdmHelper.getAncestorElement(eleOwner, "tc");
                            if (ecell != null) {
                                ecell.setAttribute("ignoreCheck", "true");
                            }
                        }
                        if (myText.contains("禁用自动标记")) {
                            XdmElement ecell = XdmHelper.getAncestorElement(eleOwner, "tc");
                            if (ecell != null) {
                                ecell.setAttribute("disableAutoTag", "true");
                            }
                        }
                    } catch (Throwable ex) {
                        logger.error("cache ignoreCheck info", ex);
                    }
                    // A vanished content control whose content is not all hidden is neither
                    // removed nor descended into.
                    if (n instanceof WdContentControl && !((WdContentControl) n).isAllVanishContent())
                        continue;
                    // Hidden paragraphs are kept and fall through to the recursion below. Only
                    // their hidden children are removed.
                    if (!(n instanceof WdParagraph)) {// 段落也可能隐藏（此时段落内容为空）
                        eleOwner.removeChild(n);
                        continue;
                    }
                }
            }
            if (n.isElement()) {
                this.acceptRevisions(n);
            }
        }
    }

    public List<Fact> getHiddenFacts() {
        return hiddenFacts;
    }

    public void setHiddenFacts(List<Fact> hiddenFacts) {
        this.hiddenFacts = hiddenFacts;
    }

    private List<Fact> hiddenFacts; // 隐藏的fact

    public String getTextOfTableRange(XdmElement wrapper) {
        StringBuilder htmlText = new StringBuilder();
        XdmElement tempNext = this.getNextActualNode(wrapper, false);
        try {
            // The walk stops at the first content control whose text does not contain "变动原因", or
            // at the end of the document.
            while (tempNext != null && !(tempNext instanceof WdContentControl && !tempNext.getInnerText().contains("变动原因"))) {
                // A table containing sdt ends the range. A table without one is converted to HTML,
                // and the walk then skips its children.
                if ("tbl".equals(tempNext.getLocalName())) {// 如果包含sdt，则下节点在word显示时会有问题
                    if (XdmHelper.descendants(tempNext, sdt).size() == 0) {
                        htmlText.append(OpenXml2Html.TableToHtml((WdTable) tempNext));
                        tempNext = this.getNextActualNode(tempNext, false);
                    } else {
                        break;
                    }
                } else if ("p".equals(tempNext.getLocalName())) // ([1]根据DOM，段落里面可能会包含表格和小文本框)
                {
                    // 有大纲等级的段落不进入子节点
                    tempNext = this.getNextActualNode(tempNext, !isOutlineParagraph(tempNext));
                } else {
                    // Only text of t elements is collected. Other elements are entered for their
                    // children.
                    if ("t".equals(tempNext.getLocalName()))
                        htmlText.append(tempNext.getInnerText());
                    tempNext = this.getNextActualNode(tempNext, true);
                }
            } // end while

        } catch (Throwable ex) {
            logger.error("getTextOfTableRange", ex);
        }
        return htmlText.toString();
    }

    /**
     * 判断是否是段落且有大纲等级.
     */
    private boolean isOutlineParagraph(XdmElement element) {
        if (element instanceof WdParagraph) {
            WdParagraph para = (WdParagraph) element;
            int t = para.getOutlineLevel();
            // Outline levels 0 through 8 mark a heading. Any other value means an ordinary
            // paragraph.
            if (t >= 0 && t <= 8) {
                return true;
            }
        }
        return false;
    }

    /**
     * 跳转到下一条node; isVisitChild为true时先进入首个子元素
     */
    public XdmElement getNextActualNode(XdmElement xNode, boolean isVisitChild) {
        if (xNode == null)
            return null;
        // A child is entered only when the first child is itself an element.
        if (isVisitChild && xNode.getFirstChild() != null && xNode.getFirstChild() instanceof XdmElement) {
            return (XdmElement) xNode.getFirstChild();
        }
        XdmNode node = xNode.nextSibling();
        // Only the immediate sibling is checked. If it is not an element, the walk climbs to the
        // nearest ancestor that has an element sibling.
        if (node != null && node instanceof XdmElement)
            return (XdmElement) node;
        XdmElement e = xNode.getParent();
        while (e != null) {
            if (e.nextSibling() != null && e.nextSibling() instanceof XdmElement)
                return (XdmElement) e.nextSibling();
            e = e.getParent();
        } // end e
        // Null means the end of the document was reached.
        return null;
    }

    public XdmElement getNextTableOrParagraph(XdmElement wrapper) {
        // The first step does not enter the wrapper's children, but later steps descend
        // depth-first.
        XdmElement nextTable = getNextActualNode(wrapper, false);
        if (!(nextTable instanceof WdTable) && !(nextTable instanceof WdParagraph)) {
            nextTable = getNextActualNode(nextTable, true);
        } else {
            return nextTable;
        }

        while (nextTable != null) {
            if (nextTable instanceof WdTable || nextTable instanceof WdParagraph)
                return nextTable;
            nextTable = getNextActualNode(nextTable, true);
        }
        return null;
    }

    public XdmElement getPreviousTableOrParagraph(XdmElement wrapper) {
        XdmElement child = XdmHelper.getBodyChildElement(wrapper);
        XdmElement veleOwner = XdmHelper.getParentOrSelfVisualElement(wrapper);
        if (veleOwner == null)
            return null;
        List<XdmElement> elements = XdmHelper.getChildOrSelfVisualElement(child);
        int idx = elements.indexOf(veleOwner);
        // When the owner is the first visual element of its body child, the answer is the last
        // visual element of the nearest earlier body child that has any.
        if (idx == 0) {
            XdmNode prev = child.getPreviousSibling();
            while (prev != null) {
                List<XdmElement> tvEles = XdmHelper.getChildOrSelfVisualElement(prev);
                if (tvEles.size() > 0) {
                    XdmElement lastV = tvEles.get(tvEles.size() - 1);
                    return lastV;
                }
                prev = prev.getPreviousSibling();
            }
        } else if (idx > 0)
            return elements.get(idx - 1);
        else if (idx == -1)
            return null;
        return null;
    }

    /**
     * 重新计算空版标签
     */
    public void reprocess() {
        this.reprocess(null);
    }

    public void reprocess(XdmElement xnode) {
        if (this._parsedControlSize != this.controls.size()) {
            if (this.idControls != null) {
                boolean hasRemoved = false;
                // Only controls appended since the last pass are indexed. _parsedControlSize still
                // advances past controls skipped because they lie outside xnode, so they are not
                // revisited later.
                for (int i = this._parsedControlSize; i < this.controls.size(); i++) {
                    WdContentControl control = this.controls.get(i);
                    if (xnode == null) {
                        if (control.isRemoved() || !control.isRooted()) {
                            control.setRemoved(true);
                            hasRemoved = true;
                            continue;
                        }
                    } else {
                        if (!XdmHelper.isDecedantOf(control, xnode))
                            continue;
                    }
                    String id = control.getId();
                    String tag = control.getTag();
                    if (!StringUtils.isEmpty(id)) {
                        // The first control for an id is stored as-is. Later ones turn the entry
                        // into an array: two controls give a WdContentControl[2], and a third is
                        // appended to give length 3.
                        Object old = this.idControls.get(id);
                        if (old == null)
                            this.idControls.put(id, control);
                        else {
                            if (old instanceof WdContentControl) {
                                this.idControls.put(id, new WdContentControl[]{(WdContentControl) old, control});
                            } else {// array
                                WdContentControl[] a = (WdContentControl[]) old;
                                WdContentControl[] a2 = (WdContentControl[]) ArrayUtil.append(a, control, WdContentControl.class);
                                this.idControls.put(id, a2);
                            }
                        }
                    }
                    if (!StringUtils.isEmpty(tag)) {
                        Object old = this.tagControls.get(tag);
                        if (old == null) {
                            this.tagControls.put(tag, control);
                        } else {
                            // Tag entries follow the same single-or-array rule as ids, typed as
                            // IWordControl.
                            if (old instanceof IWordControl) {
                                this.tagControls.put(tag, new IWordControl[]{(IWordControl) old, control});
                            } else {// array
                                IWordControl[] a = (IWordControl[]) old;
                                IWordControl[] a2 = (IWordControl[]) ArrayUtil.append(a, control, IWordControl.class);
                                this.tagControls.put(tag, a2);
                            }
                        }
                    }
                } // end for i
                // clearRemovedControls may shrink the list, so the size is read only after it
                // returns.
                if (hasRemoved) {
                    this.clearRemovedControls(false);
                    this._parsedControlSize = this.controls.size();
                } else
                    this._parsedControlSize = this.controls.size();
            } else {
                // When the maps have not been built yet, the work is handed to getContentControl
                // instead.
                this.getContentControl("__", null);
            }
        }
    } // end reprocess

    private List<WdParagraph> paras = null;

    private void collectParagraphs(XdmNode xtemp) {
        for (XdmNode node = xtemp.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof WdParagraph) {
                WdParagraph p = (WdParagraph) node;
                this.paras.add(p);
            }

            // Tables are not descended into, so paragraphs inside table cells are not in the list.
            // getChapter returns "" for them.
            if (!(node instanceof WdTable) && node.firstChild() != null) {
                this.collectParagraphs(node);
            }
        } // end for
    }

    /**
     * 在整个Word文档中获取指定元素所在的章节标题
     */
    public String getChapter(XdmElement xnode) {
        // The paragraph list is built on the first call and never rebuilt. Later edits to the
        // document are not reflected.
        if (this.paras == null) {
            this.paras = new LinkedList<>();
            XdmElement docu = (XdmElement) this.element(document);
            XdmElement body = (XdmElement) docu.element(WordDocument.body);
            this.collectParagraphs(body);
        }
        WdParagraph p = XdmHelper.getParagraph(xnode);
        if (p == null)
            return "";
        int idx = this.paras.indexOf(p);
        if (idx != -1) {
            // The search starts at the paragraph itself, so a heading paragraph returns its own
            // header text.
            for (int i = idx; i > -1; i--) {
                WdParagraph p2 = this.paras.get(i);
                int outlvl = p2.getOutlineLevel();
                if (outlvl >= 0 && outlvl <= 8)
                    return p2.getHeaderText();
            }
        }
        return "";
    }

    private boolean axisInitialized;

    private List<Pair<PackagePart, WordDocument>> _headerDocuments;
    private List<Pair<PackagePart, WordDocument>> _footerDocuments;
    private XdmDocument _themeDocument;
    private boolean modified;

}
