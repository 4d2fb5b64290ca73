package org.dalvibex.word.tagging;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.Fact;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.InvalidOperationException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.common.protocol.ValidateResultType;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IControlRegion;
import org.dalvibex.word.utils.XdmHelper;

import system.io.IOHelper;
import system.lang.CLRString;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.util.Pair;

public class WordDocument extends XdmDocument implements IWordDocument {
    private static final Logger logger = Logger.getLogger(WordDocument.class);
    /**
     * Names in the WordprocessingML main namespace used to find elements in the document tree.
     */
    public static final QName instrText = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "instrText");
    public static final QName document = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "document");

    public static final QName u = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "u");
    public static final QName r = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r");
    public static final QName sdtContent = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sdtContent");
    public static final QName value = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "value");

    private List<WdContentControl> controls = new ArrayList<>();
    private CommentsDocument _commentsDocument;

    private org.apache.poi.openxml4j.opc.OPCPackage m_package;
    private PackagePart _documentPart;
    private PackagePart _bindingPart;
    private PackagePart _mappingPart;
    private PackagePart _templatePart;
    private PackagePart _commentsPart;
    private Map<String, PackagePart> _imageParts;

    private DocumentMapping _mapping;
    private XdmDocument _customizeContentDoc;

    private XmtTemplate _template;
    private BindingDocument _bindingDoc;
    private StylesDocument _stylesDocument;

    private URI _documentUri;

    private PackagePart _stylesPart = null;
    private PackagePart _numberingPart = null;
    private PackagePart _settingsPart = null;
    private NumberingDocument _numberingDoc;
    private SettingsDocument _settingDocument;
    private PackagePart _customSectionsPart;
    private URI _customSectionUri;
    /**
     * Header and footer parts with their parsed documents, written back on every save.
     */
    private List<Pair<PackagePart, WordDocument>> _headerDocuments;
    private List<Pair<PackagePart, WordDocument>> _footerDocuments;

    /**
     * Finds the custom XML part whose properties part lists the section schema URI, once, and
     * caches it. When no such part exists, a sections part and its properties part are created at
     * fixed names and related to packagePart. Returns null if the loaded document has no root
     * element.
     */
    private XdmDocument getCustomizeContentDoc(final PackagePart packagePart) throws InvalidFormatException,
            XMLStreamException, IOException, URISyntaxException {
        if (_customizeContentDoc == null) {
            boolean found = false;
            Iterator<PackageRelationship> it = packagePart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml").iterator();
            while (it.hasNext()) {
                PackageRelationship rel = it.next();
                URI targetUri = rel.getTargetURI();
                URI itemURI = PackagingURIHelper.resolvePartUri(this._documentUri, targetUri);
                PackagePart customXmlPart = m_package.getPart(PackagingURIHelper.createPartName(itemURI));
                Iterator<PackageRelationship> iterator = customXmlPart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps").iterator();
                while (iterator.hasNext()) {
                    PackageRelationship rel2 = iterator.next();
                    URI uri2 = rel2.getTargetURI();
                    uri2 = PackagingURIHelper.resolvePartUri(itemURI, uri2);
                    PackagePart part2 = m_package.getPart(PackagingURIHelper.createPartName(uri2));
                    XdmDocument doc = new XdmDocument();
                    doc.load(part2.getInputStream());
                    XdmElement rootElem = doc.getDocumentElement();
                    for (XdmElement itemElem : rootElem.elements()) {
                        // Each child of the properties root is checked for the ds uri attribute.
                        String itemUri = itemElem.getAttributeValue(XdmConstants.dsUri);
                        if (StringUtils.equals(itemUri, "http://mapping.word.org/2014/section/customize")) {
                            _customSectionsPart = customXmlPart;
                            _customSectionUri = itemURI;
                            _customizeContentDoc = new XdmDocument();
                            _customizeContentDoc.load(customXmlPart.getInputStream());
                            found = true;
                            break;
                        }
                    }
                    // The found flag carries the break out of all three nested loops, so the first
                    // match wins.
                    if (found) {
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            if (!found) {
                _customSectionUri = new URI("/customXml/customSection.xml");
                //create custom section part.
                _customSectionsPart = m_package.createPart(PackagingURIHelper.createPartName(_customSectionUri), "application/xml");
                packagePart.addRelationship(_customSectionUri, TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
                String namespace = "http://mapping.word.org/2014/section/customize";
                _customizeContentDoc = new XdmDocument();
                XdmElement root = _customizeContentDoc.createElement("sc", "sections", namespace);
                root.setAttribute("xmlns:sc", namespace); //define root namespace.
                _customizeContentDoc.appendChild(root);
                // The new part holds only an empty sc:sections root until it is written again.
                _customizeContentDoc.save(this._customSectionsPart.getOutputStream());
                //properties part:
                //<ds:schemaRef ds:uri="http://mapping.word.org/2014/section/customize"/>
                URI uri = new URI("/customXml/customSectionProp.xml");
                PackagePart part = m_package.createPart(PackagingURIHelper.createPartName(uri), "application/vnd.openxmlformats-officedocument.customXmlProperties+xml");
                _customSectionsPart.addRelationship(uri, TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps");
                XMLStreamWriter writer = createWriter(part.getOutputStream());
                writer.writeStartDocument();
                String dsNS = "http://schemas.openxmlformats.org/officeDocument/2006/customXml";
                writer.writeStartElement("ds", "datastoreItem", dsNS);
                writer.writeNamespace("ds", dsNS);
                // A new random itemID is generated each time the properties part is created.
                writer.writeAttribute(dsNS, "itemID", UUID.randomUUID().toString());
                writer.writeStartElement("ds", "schemaRefs", dsNS);
                writer.writeStartElement("ds", "schemaRef", dsNS);
                writer.writeAttribute(dsNS, "uri", "http://mapping.word.org/2014/section/customize");
                writer.writeEndElement();
                writer.writeEndElement();
                writer.writeEndElement();
                writer.writeEndDocument();
                // The writer buffers, so it must be flushed and closed before the part is read.
                writer.flush();
                writer.close();
            }

        }
        return (_customizeContentDoc != null) && (_customizeContentDoc.getDocumentElement() != null) ? _customizeContentDoc : null;
    }


    /**
     * Writes UTF-8 through a buffer. Callers must flush or close the writer, or output may be
     * lost.
     */
    XMLStreamWriter createWriter(final OutputStream outStream) throws IOException, XMLStreamException {
        return new WstxOutputFactory().createXMLStreamWriter(new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8")));
    }


    public static WordDocument create(final String fileName) throws ValidateException {
        WordDocument doc = new WordDocument();
        doc.open(fileName);
        return doc;
    }


    public WordDocument open(final String docxFileName) throws ValidateException {
        open(docxFileName, false);
        return this;
    }


    public WordDocument open(final String docxFileName, final boolean isReadOnly) throws ValidateException {
        WdOpenOption option = WdOpenOption.Default;
        if (isReadOnly) {
            // Read-only is OR-ed into the default option bits.
            option = WdOpenOption.getWdOpenOption(option.option() | WdOpenOption.ReadOnly.option());
        }
        open(docxFileName, option);
        return this;
    }

    /**
     * Any failure, including an unreadable or non-OPC file, is reported as FILE_FORMAT_ERROR after
     * the file name and message are printed to stderr.
     */
    public final WordDocument open(final String docxFileName, final WdOpenOption options) throws ValidateException {
        Object opcPackage = null;
        try {
            opcPackage = OPCPackage.open(IOHelper.toInputStream(new File(docxFileName)));
            open(docxFileName, (OPCPackage) opcPackage, options);
        } catch (Exception ex) {
            System.err.println(docxFileName);
            System.err.println(ex.getMessage());
            throw new ValidateException(ValidateResultType.FILE_FORMAT_ERROR, ex);
        }

        return this;
    }

    public static WordDocument OpenReadOnly(final String docxFileName,
                                            final WdOpenOption options) throws ValidateException {
        WordDocument doc = new WordDocument();
        doc.open(docxFileName, options);
        return doc;
    }

    @Override
    public final boolean removeContentInTable(final IWordControl cc, final int insertAction) {
        // Never removes anything and always reports false.
        return false;
    }

    @Override
    public final boolean replaceContentInDocument(final IWordControl cc, final IControlRegion recognizeResult) {
        try {
            // Empty converted text changes nothing but still returns true. So does a control
            // without a parent.
            boolean canHandle = !StringUtils.isEmpty(recognizeResult.getConvertText());

            if (canHandle) {
                // The replacement is a new w:p holding one w:r with one w:t.
                WdParagraph p = createParagraph();
                XdmNode rNode = p.appendChild(createRun());

                XdmElement r = rNode instanceof XdmElement ? (XdmElement) rNode : null;
                if (r != null) {
                    r.appendChild(createText(recognizeResult.getConvertText()));
                }

                XdmElement q = cc.getParent();
                if (q != null) {
                    q.replaceChild(p, cc.getDom());
                }
            }
            return true;
        } catch (InvalidOperationException e) {
            LoggingService.Error(e);
            return false;
        }

    }

    public WdParagraph createParagraph() {
        return new WdParagraph("w", "p", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", this);
    }


    public WdElement createBody() {
        return new WdElement("w", "body", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", this);
    }

    public WdTable createTable() {
        return new WdTable("w", "tbl", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", this);
    }


    public WdRow createRow() {
        return new WdRow("w", "tr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", this);
    }


    public WdCell createCell() {
        return new WdCell("w", "tc", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", this);
    }

    public XdmElement createWdElement(String local) {
        return createElement("w", local, "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    }

    public XdmElement createRun() {
        return createElement("w", "r", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    }

    public XdmElement createText(String text) {
        XdmElement t = createElement("w", "t", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
        t.setInnerText(text);
        return t;
    }

    @Override
    public final boolean removeContentInDocument(final IWordControl cc) {
        XdmElement parent = cc.getParent();
        if (parent != null) {
            parent.removeChild(cc.getDom());
            return true;
        }
        return false;
    }

    /**
     * Returns null on missing package state, an empty id, an unknown relationship, a missing
     * target part or any error. The returned name is the relationship target as written, not the
     * resolved part name. The caller owns the stream.
     */
    @Override
    public Pair<String, InputStream> getImage(final String rid) {
        PackagePart imgPart = null;

        if (_documentPart == null)
            return null;
        if (StringUtils.isEmpty(rid))
            return null;
        if (_documentUri == null || m_package == null)
            return null;

        PackageRelationship relationship = _documentPart.getRelationship(rid);

        if (relationship == null)
            return null;
        String fileName = relationship.getTargetURI().toString();
        try {
            URI uri = PackagingURIHelper.resolvePartUri(_documentUri, relationship.getTargetURI());

            imgPart = (PackagePart) m_package.getPart(PackagingURIHelper.createPartName(uri));
            if (imgPart == null)
                return null;

            return new Pair<String, InputStream>(fileName, imgPart.getInputStream());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


    private boolean _autoSaveBeforeClose = false;
    private boolean _controlRemoved;
    static final String extendedPropertiesType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties";
    static final String attachedTemplateType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/attachedTemplate";
    static final String settingsType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/settings";
    private List<Fact> hiddenFacts;


    public boolean isAutoSaveBeforeClose() {
        return _autoSaveBeforeClose;
    }

    /**
     * Loaded on first use from the first styles relationship of the main document part.
     */
    public StylesDocument getStylesDocument() {
        if (_stylesDocument == null) {
            if (_documentPart != null && m_package != null) {
                try {
                    PackageRelationshipCollection relationshipsByType = _documentPart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles");
                    PackageRelationship styleRel = relationshipsByType.size() > 0 ? relationshipsByType.getRelationship(0) : (PackageRelationship) null;
                    if (styleRel != null) {
                        URI targetUri = styleRel.getTargetURI();
                        URI sourceUri = this._documentUri;
                        URI itemURI = PackagingURIHelper.resolvePartUri(sourceUri, targetUri);
                        _stylesPart = (PackagePart) m_package.getPart(PackagingURIHelper.createPartName(itemURI));
                        _stylesDocument = new StylesDocument();
                        this._stylesDocument.setBaseURI(this.getBaseURI());
                        _stylesDocument.load(_stylesPart.getInputStream());
                    }
                } catch (Throwable e) {
                    logger.error("reload styles.xml exception: ", e);
                }

            }
        }
        return _stylesDocument;
    }


    /**
     * Removes the part, then removes only the first relationship of the main document part whose
     * target URI equals the part name.
     */
    public void removePart(PackagePart part) {
        if (part == null || m_package == null) {
            return;
        }

        URI uri = part.getPartName().getURI();
        m_package.removePart(part);
        //remove relationship.
        if (_documentPart != null) {
            try {
                for (PackageRelationship rel : _documentPart.getRelationships()) {
                    if (rel.getTargetURI() != null && rel.getTargetURI().equals(uri)) {
                        _documentPart.removeRelationship(rel.getId());
                        break;
                    }
                }
            } catch (Throwable e) {
                logger.error("removePart: ", e);
            }

        }
    }


    public void setStylesDocument(StylesDocument stylesDocument) {
        this._stylesDocument = stylesDocument;
    }


    public NumberingDocument getNumberingDoc() {
        return _numberingDoc;
    }

    public void setNumberingDocument(NumberingDocument numberingDoc) {
        this._numberingDoc = numberingDoc;
    }

    public void setAutoSaveBeforeClose(final boolean value) {
        _autoSaveBeforeClose = value;
    }


    /**
     * Writes the in-memory documents back into their parts. Document, template, mapping and
     * binding are written whenever present. Styles, numbering, settings and comments are written
     * only when modified. Header and footer documents are always written. Only template failures
     * are swallowed.
     */
    private void saveParts2() throws IOException {
        if (m_package == null)
            return;
        // Control paragraphs are restored before the main document is serialized, so the saved XML
        // reflects them.
        restoreControlParagraphs();
        if (_documentPart != null) {
            OutputStream stream = _documentPart.getOutputStream();
            // These streams are flushed, not closed.
            super.save(stream);
            stream.flush();
        }
        if (_templatePart != null && _template != null) {
            try {
                OutputStream stream = _templatePart.getOutputStream();
                _template.save(stream);
                stream.flush();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        if (_mappingPart != null && _mapping != null) {
            OutputStream stream = _mappingPart.getOutputStream();
            _mapping.save(stream);
            stream.flush();
        }
        if (_bindingPart != null && _bindingDoc != null) {
            OutputStream stream = _bindingPart.getOutputStream();
            _bindingDoc.save(stream);
            stream.flush();
        }

        if (_stylesDocument != null && _stylesDocument.isModified() && _stylesPart != null) {
            OutputStream stream = _stylesPart.getOutputStream();
            _stylesDocument.save(stream);
            stream.close();
        }
        if (_numberingDoc != null && _numberingDoc.isModified() && _numberingPart != null) {
            OutputStream stream = _numberingPart.getOutputStream();
            _numberingDoc.save(stream);
            stream.close();
        }

        if (_settingDocument != null && _settingDocument.isModified() && _settingsPart != null) {
            OutputStream stream = _settingsPart.getOutputStream();
            _settingDocument.save(stream);
            stream.close();
        }

        if (this._commentsDocument != null && this._commentsDocument.isModidifed() && this._commentsPart != null) {
            OutputStream stream = this._commentsPart.getOutputStream();
            this._commentsDocument.save(stream);
            stream.close();
        }

        // Each pair is a part and the document parsed from it.
        if (_headerDocuments != null) {
            for (Pair<PackagePart, WordDocument> pair : _headerDocuments) {
                OutputStream stream = pair.key.getOutputStream();
                pair.value.save(stream);
                stream.close();
            }
        }
        if (_footerDocuments != null) {
            for (Pair<PackagePart, WordDocument> pair : _footerDocuments) {
                OutputStream stream = pair.key.getOutputStream();
                pair.value.save(stream);
                stream.close();
            }
        }
    }

    /**
     * Part write errors from saveParts2 propagate. Errors from the package save are only printed.
     */
    public void savePackage(OutputStream stream) throws IOException {
        if (m_package != null) {
            saveParts2();
            try {
                m_package.save(stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void savePackage(String filename) throws IOException {
        if (m_package != null) {
            saveParts2();
            try {
                if (!filename.startsWith("http://")) {
                    if (filename.startsWith("file:")) {
                        m_package.save(new File(new URI(filename)));
                    } else {
                        File parentFile = new File(filename).getAbsoluteFile().getParentFile();
                        if (parentFile != null && parentFile.exists()) {
                            m_package.save(new File(filename));
                        } else {
                            // When the target folder does not exist, the package is flushed and
                            // closed instead of being written to filename.
                            m_package.flush();
                            m_package.close();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Never returns null. An empty map is created on first call.
     */
    public Map<String, PackagePart> getImageParts() {
        if (_imageParts == null)
            _imageParts = new HashMap<>();
        return _imageParts;
    }

    public void setImageParts(Map<String, PackagePart> imageParts) {
        this._imageParts = imageParts;
    }

    /**
     * Unwraps every tracked content control. The children of its w:sdtContent are moved to where
     * the control stood, the control element is removed, and then the control list is emptied.
     */
    public void removeControlsOnly() {
        try {
            // The flag is set before the loop. An exception stops the loop part way and is only
            // logged, and in that case the control list is not cleared.
            this._controlRemoved = true;
            XdmElement top;
            for (WdContentControl cc : this.controls) {
                top = ((IWordControl) cc).getParent();
                XdmElement content = cc.element(sdtContent);
                if (content != null && top != null) {
                    //Remove empty placeHolder.
                    String text = cc.getInnerText();
                    // The "（空）" marker counts as empty. It is cleared here and then handled as
                    // blank text below.
                    if ("（空）".equals(text.trim())) {
                        cc.setText("");
                        text = "";
                    }

                    boolean tag = cc.isShowingPlcHdr();
                    // A control showing its placeholder, or holding blank text or a lone "-",
                    // loses its w:u underline elements.
                    if (tag || StringUtils.isEmpty(CLRString.trim(text)) || "-".equals(text)) {
                        //remove underline elements.
                        for (Object child : XdmHelper.getTypedChildren(cc, u)) {
                            XdmElement underElem = (XdmElement) child;
                            underElem.getParent().removeChild(underElem);
                        }

                        //Remove placeholder.if placeholder modified, then value must not empty.
                        if (tag && cc.isRichTextOrTextControl() && !StringUtils.isEmpty(text) && CLRString.trim(text).length() == 0) {
                            if (XdmHelper.getTypedChildren(cc, instrText).size() == 0) {
                                cc.setText(""); //replace placeholder.
                            }
                        }
                    }

                    // Insertion point: children go in front of this node, or at the end of top
                    // once it is null.
                    XdmNode next = cc; //children are moved in front of the content control itself.
                    XdmNode contentChild = content.firstChild();
                    boolean firstChild = true;
                    // Each move takes the node out of sdtContent, so the loop always restarts from
                    // content.firstChild() and ends once sdtContent is empty.
                    while (contentChild != null) {
                        if (firstChild && contentChild.getNodeType() == XdmNodeType.Element) {
                            firstChild = false;
                            // When the first element inside the control is a paragraph and the
                            // control itself sits in a paragraph, only that inner paragraph's w:r
                            // runs are appended to the enclosing paragraph, and its other children
                            // are removed along with it. Later children then go after the
                            // enclosing paragraph, one level up.
                            if (((contentChild instanceof WdParagraph) && (top instanceof WdParagraph))) {
                                //进行段落合并处理。
                                for (Node p : (List<Node>) (List) contentChild.elements(r)) {
                                    top.appendChild((XdmNode) p);
                                }
                                content.removeChild(contentChild);
                                next = top.getNextSibling();
                                top = top.getParent();
                                // The control's cached range is cleared after every move, since
                                // the nodes it covers have changed.
                                cc.getRange().clearCache();
                                contentChild = content.firstChild();
                                continue;
                            } else { //not a paragraph.
                                top.insertBefore(contentChild, next);//move to before ContentControl element.
                                cc.getRange().clearCache();
                            }
                        } else { //not first child or not a element.
                            if (next == null) {
                                top.appendChild(contentChild);
                            } else {
                                top.insertBefore(contentChild, next);
                            }
                            
                            cc.getRange().clearCache();
                        }
                        contentChild = content.firstChild();
                    }
                    // Read the parent again, because the paragraph merge above may have moved top
                    // up to the grandparent.
                    top = ((IWordControl) cc).getParent();
                    top.removeChild(cc);

                    //a table cell left empty gets an empty paragraph.
                    if (top.getLocalName().equals("tc")) {
                        if (top.firstChild() == null) {
                            top.appendChild(this.createParagraph());
                        }
                    }
                }
            }

            this.controls.clear();
        } catch (Throwable e) {
            logger.error("remove controls:", e);
        }
    }


    /**
     * Detaches the template, mapping and binding parts so later saves skip them. Then deletes
     * every custom XML part whose properties list the mapping schema, together with its
     * relationships.
     */
    public void removeCustomParts() throws XMLStreamException, IOException, InvalidFormatException, URISyntaxException {
        URI officeDocumentUri = new URI("/");
        PackagePart documentPart = null;
        this._templatePart = null;
        this._mappingPart = null;
        this._bindingPart = null;

        OPCPackage p = this.m_package;
        PackageRelationship relationship =
                p.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument").iterator().next();
        if (relationship != null) {
            URI partUri = relationship.getTargetURI();
            officeDocumentUri = PackagingURIHelper.resolvePartUri(officeDocumentUri, partUri);
            documentPart = p.getPart(PackagingURIHelper.createPartName(officeDocumentUri));
            Iterator<PackageRelationship> relationships = documentPart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml")
                    .iterator();
            while (relationships.hasNext()) {
                PackageRelationship rel = relationships.next();
                URI targetUri = rel.getTargetURI();
                URI itemURI = PackagingURIHelper.resolvePartUri(officeDocumentUri, targetUri);
                PackagePart customXmlPart = p.getPart(PackagingURIHelper.createPartName(itemURI));

                Iterator<PackageRelationship> iterator = customXmlPart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps").iterator();
                while (iterator.hasNext()) {
                    PackageRelationship rel2 = iterator.next();
                    PackagePart props = p.getPart(PackagingURIHelper.createPartName(PackagingURIHelper.resolvePartUri(itemURI, rel2.getTargetURI())));
                    // Only the first matching properties part of each custom part is handled. If
                    // removing the custom part fails, the error is printed and the remaining
                    // removals still run.
                    if (hasMappingSchemaRef(props.getInputStream())) {
                        //remove relation
                        documentPart.removeRelationship(rel.getId());
                        //remove custom
                        try {
                            p.removePart(customXmlPart);
                        } catch (Exception ex) {
                            System.out.println(ex.getMessage());
                        }
                        customXmlPart.removeRelationship(rel2.getId());
                        p.removePart(props);
                        break;
                    }
                }
            }
        }
        this.normalizeTemplateReferences(p, documentPart);
    }
}
