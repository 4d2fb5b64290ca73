/*
 * Wraps an Office Open XML presentation package as a document tree. Opening reads every slide part
 * into a Slide keyed by name. As the open options allow, it also reads a glossary, numbering and
 * styles part reached through the first slide's relationships, and any custom XML parts whose item
 * properties name a binding, mapping, template or section-customize schema. The first slide part
 * serves as the document part, and its URI is the base for resolving relationship targets.
 * Content-control lookups fan out over the loaded slides and route edits back to the slide that
 * owns the control. Saving writes slides and loaded sub-documents into their parts before the
 * package itself is saved.
 */
package org.dalvibex.slide.tagging;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartCollection;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.common.protocol.ValidateResultType;
import org.dalvibex.word.tagging.BindingDocument;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.IWordDocument;
import org.dalvibex.word.tagging.NumberingDocument;
import org.dalvibex.word.tagging.WdDocPart;
import org.dalvibex.word.tagging.WdNumbering;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.tagging.WdPlaceholderText;
import org.dalvibex.word.tagging.XdmConstants;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IControlRegion;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.qizx.api.CompilationException;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.util.Pair;

/**
 * Presentation (.pptx) document.
 * Each slide is loaded from its own package part.
 */
public class SlideDocument extends XdmDocument implements IWordDocument {

	/**
	 * Qualified names in the tagging namespace (this one, pid and gbcId) mark tags; tagVal and
	 * tagId further down carry no namespace and so match plain name and id attributes.
	 */
	public static final QName gbiccTag = IQName.get(
			"http://www.tagging.example", "tag");
	public static final String p_NSURI = "http://schemas.openxmlformats.org/presentationml/2006/main";
	public static final String pic_URI = "http://schemas.openxmlformats.org/drawingml/2006/picture";
	public static final String rURI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	public static final String ds_URI = "http://schemas.openxmlformats.org/officeDocument/2006/customXml";
	public static final String bURI = "http://mapping.word.org/2012/binding";
	/**
	 * Relationship type URIs are formed by appending a segment to the relationships namespace; the
	 * image type, for example, is rURI followed by /image.
	 */
	public static final String imageURI = rURI + "/image";
	public static final String wpURI = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";
	public static final String aURI = "http://schemas.openxmlformats.org/drawingml/2006/main";
	public static final String hyperlinkURI = rURI + "/hyperlink";
	/**
	 * These three package-private relationship types are read by the template rewrite at the end
	 * of removeCustomParts to find the app properties part, the settings parts and their
	 * attached-template links.
	 */
	static final String extendedPropertiesType = rURI + "/extended-properties";
	static final String attachedTemplateType = rURI + "/attachedTemplate";
	static final String settingsType = rURI + "/settings";

	/**
	 * Shape-tree element names live in the presentation namespace, while p, r, t, blip, ext, xfrm
	 * and tr below use the DrawingML main namespace; each QName matches only in its own namespace.
	 */
	public static QName cSld = IQName.get(p_NSURI, "cSld");
	public static QName spTree = IQName.get(p_NSURI, "spTree");
	public static QName sp = IQName.get(p_NSURI, "sp");
	public static QName nvSpPr = IQName.get(p_NSURI, "nvSpPr");

	public static QName cNvPr = IQName.get(p_NSURI, "cNvPr");
	public static QName txBody = IQName.get(p_NSURI, "txBody");

	public static QName p = IQName.get(aURI, "p");
	public static QName r = IQName.get(aURI, "r");
	public static QName t = IQName.get(aURI, "t");
	public static QName rPr = IQName.get(p_NSURI, "rPr");
	public static QName instrText = IQName.get(p_NSURI, "instrText");
	public static QName picPic = IQName.get(p_NSURI, "pic");
	public static QName picBlipFill = IQName.get(p_NSURI, "blipFill");
	public static QName blip = IQName.get(aURI, "blip");
	public static QName embed = IQName.get(rURI, "embed");

	public static QName numPr = IQName.get(p_NSURI, "numPr");
	public static QName ilvl = IQName.get(p_NSURI, "ilvl");
	public static QName numId = IQName.get(p_NSURI, "numId");

	public static QName pStyle = IQName.get(p_NSURI, "pStyle");
	public static QName rStyle = IQName.get(p_NSURI, "rStyle");
	public static QName sectPr = IQName.get(p_NSURI, "sectPr");

	public static final QName val = IQName.get(p_NSURI, "val");

	public static QName tr = IQName.get(aURI, "tr");
	public static QName del = IQName.get(p_NSURI, "del");

	public static QName sdt = IQName.get(p_NSURI, "sdt");
	public static QName tcPr = IQName.get(p_NSURI, "tcPr");
	public static QName vMerge = IQName.get(p_NSURI, "vMerge");
	public static QName w = IQName.get(p_NSURI, "w");

	public static final QName type = IQName.get(p_NSURI, "type");
	public static QName color = IQName.get(p_NSURI, "color");
	/**
	 * xml:space attribute name, bound to the fixed XML namespace rather than to a document
	 * namespace.
	 */
	public static QName xmlSpace = IQName.get("http://www.w3.org/XML/1998/namespace", "space");
	public static QName pPr = IQName.get(p_NSURI, "pPr");
	public static QName rFonts = IQName.get(p_NSURI, "rFonts");
	public static QName pid = IQName.get("http://www.tagging.example", "pid");
	public static QName drawing = IQName.get(p_NSURI, "drawing");
	/**
	 * Local name is extension, in the binding namespace bURI.
	 */
	public static QName extention = IQName.get(bURI, "extension");

	public static final QName style = IQName.get(p_NSURI, "style");

	public static QName name = IQName.get(p_NSURI, "name");
	public static QName sdtContent = IQName.get(p_NSURI, "sdtContent");

	public static final QName styleId = IQName.get(p_NSURI, "styleId");
	public static QName basedOn = IQName.get(p_NSURI, "basedOn");
	public static QName w_link = IQName.get(p_NSURI, "link");
	public static QName w_next = IQName.get(p_NSURI, "next");
	public static QName w_name = IQName.get(p_NSURI, "name");
	public static QName outlineLvl = IQName.get(p_NSURI, "outlineLvl");

	public static QName abstractNum = IQName.get(p_NSURI, "abstractNum");
	public static QName abstractNumId = IQName.get(p_NSURI, "abstractNumId");
	public static QName num = IQName.get(p_NSURI, "num");

	public static QName footerReference = IQName.get(p_NSURI,
			"footerReference");
	public static QName hyperlink = IQName.get(p_NSURI, "hyperlink");
	public static QName bookmarkStart = IQName.get(p_NSURI, "bookmarkStart");
	public static QName bookmarkEnd = IQName.get(p_NSURI, "bookmarkEnd");
	public static QName headerReference = IQName.get(p_NSURI,
			"headerReference");
	public static QName extent = IQName.get(wpURI, "extent");
	public static QName tbl = IQName.get(p_NSURI, "tbl");
	public static QName ext = IQName.get(aURI, "ext");
	public static QName xfrm = IQName.get(aURI, "xfrm");

	public static QName dataBinding = IQName.get(p_NSURI, "dataBinding");

	public static QName gbcId = IQName.get("http://www.tagging.example", "id");

	public static QName body = IQName.get(p_NSURI, "body");

	public static QName tagVal = IQName.get("name");
	public static QName tagId = IQName.get("id");

	/**
	 * Package that backs this document, set by the constructor or by open; savePackage writes
	 * nothing while it is null.
	 */
	private OPCPackage m_package;

	/**
	 * Creates a document with no package; open or load supplies content later.
	 */
	public SlideDocument() {
		super();
	}

	/**
	 * Keeps the given package but loads no parts, so slides and sub-documents stay null until
	 * loadParts runs.
	 */
	public SlideDocument(OPCPackage pkg) {
		super();

		this.m_package = pkg;
	}

	/**
	 * The Numbering Definitions part is the root container for formatting and
	 * style information for numbered lists in the main document.
	 */
	private PackagePart _numberingPart = null;
	/**
	 * The Style Definitions part is the root container for all of the style
	 * definitions for a document.
	 */
	private PackagePart _stylesPart = null;

	/**
	 * Glossary document loaded by loadParts when the GlossaryDocument option is set;
	 * getPlaceholder searches its doc parts.
	 */
	private SlideDocument _glossary;// 词汇表文件
	private SlideStylesDocument _stylesDocument;

	/**
	 * First slide part found by content type; its URI becomes the base for resolving glossary,
	 * numbering, styles and image targets.
	 */
	private PackagePart _documentPart;// 文档部分

	private PackagePart _bindingPart;

	private PackagePart _mappingPart;

	private PackagePart _templatePart;

	/**
	 * All slide parts in the order the package returned them; saveParts writes each back, and
	 * getImage and getCustomizeDocument iterate them.
	 */
	private List<PackagePart> _packageParts;

	private PackagePartCollection packagePartCollection;
	/**
	 * Slides keyed by the name each Slide reports, rebuilt from scratch on every loadParts call
	 * that finds slide parts.
	 */
	private Map<String, Slide> slides;

	private BindingDocument _bindingDoc;
	private DocumentMapping _mapping;
	private XmtTemplate _template;

	private XdmDocument _customizeContentDoc;

	/**
	 * Counter behind getNextParagraphId; starts at zero for each instance.
	 */
	private int _paragraphId;

	/**
	 * Doc parts that getPlaceholder reads through the glossary document's own field.
	 */
	private List<WdDocPart> _docParts = new ArrayList<WdDocPart>();

	private String instancePath;

	private boolean _autoSaveBeforeClose = false;

	/**
	 * Set once the customize section part has been found or created; getCustomizeDocument stops
	 * calling the lookup after that.
	 */
	private URI _customSectionUri;

	private PackagePart _customSectionsPart;

	/**
	 * Slide tables handed out by getTables as the live list.
	 */
	private List<SdTable> _tables = new ArrayList<SdTable>();

	/**
	 * Document Part get<br>
	 * 得到文本部分
	 */
	public PackagePart getDocumentPart() {
		return _documentPart;
	}

	/**
	 * Document Part set<br>
	 */
	public void setDocumentPart(PackagePart value) {

		_documentPart = value;
	}

	/**
	 * 得到包部分集合
	 * 
	 * @return
	 */
	public PackagePartCollection getPackagePartCollection() {

		return packagePartCollection;
	}

	/**
	 * Document Parts
	 * 
	 * @return
	 */
	public Map<String, Slide> getSlides() {

		return this.slides;
	}

	/**
	 * Get AutoSave Before Close flag <br>
	 * Set it if need auto-save before close the document<br>
	 * default is false
	 * 
	 * @return
	 */
	public boolean isAutoSaveBeforeClose() {

		return _autoSaveBeforeClose;
	}

	/**
	 * Set AutoSave Before Close flag
	 * 
	 * @param value
	 */
	public void setAutoSaveBeforeClose(boolean value) {

		this._autoSaveBeforeClose = value;
	}

	/**
	 * 保存文件完整路径信息<br>
	 * for auto save
	 * 
	 * @return
	 */
	public String getInstancePath() {
		// A null or empty path is normalised to an empty string and stored, so callers never get
		// null back.
		if (StringUtils.isEmpty(instancePath)) {
			instancePath = "";
		}
		return instancePath;
	}

	/**
	 * 保存文件完整路径信息<br>
	 * 
	 * @param instancePath
	 */
	public void setInstancePath(String instancePath) {
		this.instancePath = instancePath;
	}

	/**
	 * Office Open XML Package<br>
	 * get<br>
	 * 返回内部应用的Office Open XML Package 对象
	 * 
	 * @return Package
	 */
	public OPCPackage getPackage() {

		return this.m_package;
	}

	public OPCPackage getOpenXmlPackage() {
		return this.m_package;
	}

	/**
	 * Document BaseUri
	 * 
	 * @return
	 */
	public URI getDocumentUri() {

		// URI of the first slide part, null until loadParts finds a slide.
		return this._documentUri;
	}

	/**
	 * XBRL Mapping Document
	 * 
	 * @return
	 */
	@Override
	public DocumentMapping getMapping() {

		return this._mapping;
	}

	/**
	 * XBRL Mapping Document
	 * 
	 * @param value
	 */
	public void setMapping(DocumentMapping value) {

		_mapping = value;
	}

	/**
	 * XBRL Mapping Template
	 * 
	 * @return
	 */
	@Override
	public XmtTemplate getTemplate() {

		return this._template;
	}

	/**
	 * Template 映射
	 * 
	 * @param value
	 */
	public void setTemplate(XmtTemplate value) {

		_template = value;
	}

	/**
	 * Styles Document<br>
	 * get<br>
	 * 样式定义文档
	 * 
	 * @return StylesDocument
	 */
	public SlideStylesDocument getStylesDocument() {
		return _stylesDocument;
	}

	/**
	 * 样式定义文档
	 * 
	 * @param stylesDocument
	 */
	public void setStylesDocument(SlideStylesDocument stylesDocument) {
		this._stylesDocument = stylesDocument;
	}

	/**
	 * Numbering Definitions Document<br>
	 * get<br>
	 * 编号信息
	 * 
	 * @return NumberingDocument
	 */
	public NumberingDocument getNumberingDoc() {

		return _numberingDoc;
	}

	/**
	 * Base URI for relationship targets: the URI of the first slide part.
	 */
	private URI _documentUri;

	private NumberingDocument _numberingDoc;

	/**
	 * Options from the last open call; loadParts takes its option argument directly.
	 */
	private WdOpenOption _options;

	/**
	 * File name or system id given to open, used as the base URI of the numbering, styles and
	 * custom property documents loaded by loadParts.
	 */
	private String _sourceFileName;

	/**
	 * Xbrl Binding Document
	 * 
	 * @return
	 */
	public BindingDocument getBindingDocument() {

		return this._bindingDoc;
	}

	/**
	 * Slide Tables
	 * 
	 * @return
	 */
	List<SdTable> getTables() {

		// Returns the live list, so changes made by callers show up in this document.
		return this._tables;
	}

	/**
	 * 设置baseUri并通过InputStream加载文档
	 * 
	 * @param baseUri
	 * @param is
	 */
	public void load(String baseUri, InputStream is) throws XMLStreamException {
		// A null base URI is replaced by an empty string before it is stored.
		baseUri = baseUri == null ? "" : baseUri;
		this.setBaseURI(baseUri);

		// Parses the stream through an SdInputFactory reader into this document's own node tree;
		// no package is opened.
		this.load(new SdInputFactory().createXMLStreamReader(is));
	}

	/**
	 * 从InputStream加载数据为XdmDocument文档数据节点
	 */
	@Override
	public void load(InputStream is) throws XMLStreamException {
		// Same parse as the two-argument load, but the current base URI is left unchanged.
		this.load(new SdInputFactory().createXMLStreamReader(is));
	}

	/**
	 * 通过文件名称进行文档 Document 对象创建
	 * 
	 * @param fileName
	 *            Office Open Xml Document fileName
	 * @return
	 * @throws ValidateException
	 */
	public static SlideDocument create(String fileName)
			throws ValidateException {
		// Opens fileName with the default, writable options; any failure surfaces as the
		// ValidateException thrown by open.
		SlideDocument result = new SlideDocument();
		result.open(fileName);
		return result;
	}

	/**
	 * 通过文件名称进行只读打开方式创建文档 Document 对象
	 * 
	 * @param fileName
	 *            Office Open Xml Document fileName
	 * @param options
	 *            打开方式
	 * @return
	 * @throws ValidateException
	 */
	public static SlideDocument OpenReadOnly(String fileName,
			WdOpenOption options) throws ValidateException {
		// Opens with the caller's options exactly as given.
		SlideDocument result = new SlideDocument();
		result.open(fileName, options);
		return result;
	}

	/**
	 * 通过文件名称进行文档打开
	 * 
	 * @param fileName
	 *            Office Open Xml Document fileName
	 * @return
	 */
	public SlideDocument open(String fileName) throws ValidateException {
		// Delegates with isReadOnly false, so the default options are used.
		return open(fileName, false);
	}

	/**
	 * 通过文件名称和只读标志进行文档打开
	 * 
	 * @param fileName
	 *            Office Open Xml Document fileName
	 * @param isReadOnly
	 *            是否以只读方式进行打开
	 */
	public SlideDocument open(String fileName, boolean isReadOnly)
			throws ValidateException {
		WdOpenOption options = WdOpenOption.Default;
		if (isReadOnly) {
			// Options are bit flags: the default and read-only bit values are ORed and mapped back
			// to a WdOpenOption.
			options = WdOpenOption.getWdOpenOption(options.option()
					| WdOpenOption.ReadOnly.option());
		}
		return open(fileName, options);
	}

	/**
	 * 通过文件和打开方式进行文档打开
	 * 
	 * @param fileName
	 *            Office Open Xml Document fileName
	 * @param options
	 *            打开方式
	 * @return
	 * @throws ValidateException
	 */
	public final SlideDocument open(String fileName, WdOpenOption options)
			throws ValidateException {
		OPCPackage openXmlPackage = null;
		try
		{
			// The package is opened from an input stream over the file rather than from the path
			// itself.
			File file = new File(fileName);
			InputStream input = IOHelper.toInputStream(file);
			openXmlPackage = OPCPackage.open(input);
			return open(fileName, openXmlPackage, options);

		} catch (Exception e) {
			// Any failure, including one thrown while loading parts, prints the file name and
			// message to standard error and is rethrown as a FILE_FORMAT_ERROR ValidateException
			// carrying the cause.
			System.err.println(fileName);
			System.err.println(e.getMessage());
			throw new ValidateException(ValidateResultType.FILE_FORMAT_ERROR, e);
		}

	}

	/**
	 * 通过文件名称、PackagePart和打开方式进行文档打开
	 * 
	 * @param fileName
	 *            Office Open Xml Document fileName 可以是URI和物理文件对应
	 * @param wdPackage
	 *            Office Open Xml Document PackagePart
	 * @param option
	 *            打开方式
	 * @return
	 */
	public SlideDocument open(String fileName, OPCPackage wdPackage,
			WdOpenOption option) throws Exception, IOException {
		// The file name doubles as this document's base URI and as _sourceFileName, which
		// loadParts uses as the base for the sub-documents it loads.
		this.setBaseURI(fileName);
		this._sourceFileName = fileName;
		this._options = option;
		this.m_package = wdPackage;

		// isReset true makes loadParts reload each optional part even if an earlier open on this
		// instance already loaded one.
		loadParts(option, wdPackage, true);

		return this;
	}

	/**
	 * 通过InputSource和打开方式进行文档打开
	 * 
	 * @param input
	 *            Office Open Xml Document 输入源
	 * @param option
	 *            打开方式
	 * @return
	 */
	public SlideDocument open(InputSource input, WdOpenOption option)
			throws Exception {
		// The system id names the package when no byte stream is set, and is passed on as the base
		// URI either way.
		String systemId = input.getSystemId();

		OPCPackage openXmlPackage = null;
		InputStream inputStream = input.getByteStream();
		// A byte stream takes precedence; only when it is null is the system id treated as a file
		// path, which must exist or FileNotFoundException is thrown.
		if (inputStream != null) {
			try {
				openXmlPackage = OPCPackage.open(inputStream);
			} catch (InvalidFormatException e) {
				throw e;
			} catch (IOException e) {

				throw e;
			}
		} else {

			File file = new File(systemId);
			if (!file.exists()) {
				throw new FileNotFoundException(input.getSystemId());
			}

			try {
				openXmlPackage = OPCPackage.open(file);
			} catch (InvalidFormatException e) {
				throw e;
			}
		}

		// The four-argument open both records the package and loads its parts; this is returned
		// either way.
		if (openXmlPackage != null) {
			open(systemId, openXmlPackage, option);
		}

		return this;
	}

	private void loadParts(WdOpenOption option, OPCPackage wdPackage,
			boolean isReset) throws InvalidFormatException, XMLStreamException,
			IOException, URISyntaxException, CompilationException,
			EvaluationException, DataModelException {
		// 加载主文档
		String baseUri = _sourceFileName;

		boolean isLoadStyles = false;
		boolean isLoadNumbering = false;

		// Only parts with the slide content type become slides; if none exist, slides,
		// _documentPart and packagePartCollection keep their earlier values (null on a fresh
		// instance), and the relationship-based loads below are skipped while _documentPart is
		// null.
		List<PackagePart> parts = wdPackage
				.getPartsByContentType(SlideConstants.slideContentType);
		_packageParts = parts;

		if (parts != null && parts.size() > 0) {

			// The first slide part acts as the document part whose relationships lead to glossary,
			// numbering and styles.
			_documentPart = parts.get(0);
			_documentUri = _documentPart.getPartName().getURI();

			slides = new HashMap<String, Slide>();
			packagePartCollection = new PackagePartCollection();
			for (PackagePart part : parts) {
				packagePartCollection.put(part.getPartName(), part);

				Slide sl = new Slide(this, part);
				// Try-with-resources closes each slide's stream once the slide has parsed it.
				try (InputStream in = part.getInputStream()) {
					sl.load(in);
				}

				String partName = sl.getSlideName();
				// saveParts looks a slide up by its part name string, so the name a Slide reports
				// must equal that part name for the save to find it.
				slides.put(partName, sl);
			}

		}

		PackagePart documentPart = _documentPart;
		if (documentPart != null) {
			// 加载词汇表文件
			if (option.contains(WdOpenOption.GlossaryDocument)
					&& (_glossary == null || isReset)) {
				PackageRelationshipCollection glossaryRelas = documentPart
						.getRelationshipsByType(SlideConstants.glossaryDocumentRelationshipType);
				// Only the first glossary relationship is used; an empty collection leaves the
				// glossary as it was.
				PackageRelationship glossaryRel = glossaryRelas.size() > 0 ? glossaryRelas
						.getRelationship(0) : null;

				if (glossaryRel != null) {
					// The target is resolved against the first slide's URI to get an absolute part
					// name, which is then looked up in the package.
					PackagePart glossaryPart = wdPackage
							.getPart(PackagingURIHelper
									.createPartName(PackagingURIHelper
											.resolvePartUri(this._documentUri,
													glossaryRel
															.getTargetURI())));

					SlideDocument wd = new SlideDocument();
					// The glossary part is parsed as a plain XML tree into a fresh SlideDocument
					// that has no package of its own.
					wd.load(glossaryPart.getInputStream());
					_glossary = wd;
				}
			}

			// 加载编号信息
			if (option.contains(WdOpenOption.Numbering)
					&& (_numberingPart == null || isReset)) {

				PackageRelationshipCollection numberingRelas = documentPart
						.getRelationshipsByType(SlideConstants.numberingRelationshipType);
				PackageRelationship numberingRel = numberingRelas.size() > 0 ? numberingRelas
						.getRelationship(0) : null;

				if (numberingRel != null) {

					// As for the glossary, only the first numbering relationship counts, and its
					// target is made absolute against the first slide's URI.
					URI targetUri = numberingRel.getTargetURI();

					URI resolvedUri = PackagingURIHelper.resolvePartUri(
							this._documentUri, targetUri);

					PackagePartName partName = PackagingURIHelper
							.createPartName(resolvedUri);// 创建TargetURI与绝对地址的映射关系

					_numberingPart = wdPackage.getPart(partName);

					_numberingDoc = new NumberingDocument();
					_numberingDoc.setBaseURI(baseUri);
					_numberingDoc.load(_numberingPart.getInputStream());

					// Records that numbering was read in this call, so the prepare step at the end
					// runs.
					isLoadNumbering = true;
				}

			}
			// 加载样式信息
			if (option.contains(WdOpenOption.Sytles)
					&& (_numberingPart == null || isReset)) {

				// Styles come from the first styles relationship of the first slide part, resolved
				// the same way as numbering.
				PackageRelationshipCollection stylesRelas = documentPart
						.getRelationshipsByType(SlideConstants.stylesRelationshipType);

				PackageRelationship stylesRel = stylesRelas.size() > 0 ? stylesRelas
						.getRelationship(0) : null;
				if (stylesRel != null) {
					_stylesPart = wdPackage
							.getPart(PackagingURIHelper
									.createPartName(PackagingURIHelper
											.resolvePartUri(this._documentUri,
													stylesRel.getTargetURI())));

					_stylesDocument = new SlideStylesDocument();
					_stylesDocument.setBaseURI(baseUri);
					_stylesDocument.load(_stylesPart.getInputStream());

					// Records that styles were loaded in this call, so SdStyles.Prepare runs below
					// only for this load.
					isLoadStyles = true;
				}

			}

			// Custom XML parts are found by content type across the whole package, not through
			// slide relationships; each one's item-properties parts decide what kind of data it
			// holds.
			if (option.isLoadCustomXml()) {
				List<PackagePart> xmlParts = wdPackage
						.getPartsByContentType(SlideConstants.customXmlContentType);
				for (PackagePart xmlPart : xmlParts) {
					// An empty base URI is used when resolving each props relationship target
					// here.
					URI xmlPartUri = new URI("");
					for (PackageRelationship xmlPartRel : xmlPart
							.getRelationshipsByType(SlideConstants.customXmlPropsRelationshipType)) {

						PackagePartName xmlPropsName = PackagingURIHelper
								.createPartName(PackagingURIHelper
										.resolvePartUri(xmlPartUri,
												xmlPartRel.getTargetURI()));

						PackagePart xmlPropsPart = wdPackage
								.getPart(xmlPropsName);

						XdmDocument customPropDoc = new XdmDocument();
						customPropDoc.setBaseURI(baseUri);
						customPropDoc.load(xmlPropsPart.getInputStream());

						// Every ds:schemaRef below the props root is checked; its ds uri attribute
						// decides whether the custom part is binding, mapping, template or
						// customize content.
						ItemSequence refs = customPropDoc.selectItems(
								".//ds:schemaRef", XdmConstants.XmlNamespaceResolver);
						while (refs.moveToNextItem()) {
							if (refs.isNode()) {
								XdmElement el = (XdmElement) refs.getNode();
								String uri = el
										.getAttributeValue(XdmConstants.dsUri);
								// With isReset true each matching part replaces the one loaded
								// before it, so the last binding part found is kept; break then
								// stops checking further schemaRefs of this props document.
								if ("http://mapping.presentation.org/2012/binding"
										.equals(uri)) {
									if (this._bindingPart == null || isReset) {
										this._bindingPart = xmlPart;

										_bindingDoc = new BindingDocument();
										_bindingDoc.setBaseURI(baseUri);
										_bindingDoc.load(xmlPart
												.getInputStream());
										break;
									}
								} else if ("http://mapping.presentation.org/2012/mapping"
										.equals(uri)) {
									if (this._mappingPart == null || isReset) {
										this._mappingPart = xmlPart;

										// The mapping is first parsed into a generic XML tree, and
										// DocumentMapping then reads its model from that tree.
										DocumentMapping mapping = new DocumentMapping();

										XdmDocument mappingDoc = new XdmDocument();
										mappingDoc.load(xmlPart
												.getInputStream());

										mapping.load(mappingDoc);

										this._mapping = mapping;
										break;
									}
								} else if ("http://mapping.presentation.org/2012/template"
										.equals(uri)) {
									if (this._templatePart == null || isReset) {
										this._templatePart = xmlPart;
										// The template is built from the custom part's document
										// element; continue moves on to the next schemaRef.
										_template = new XmtTemplate(null);
										XdmDocument templateDoc = new XdmDocument();
										templateDoc.load(xmlPart
												.getInputStream());

										_template.load(templateDoc
												.getDocumentElement());
										continue;
									}
								} else if ("http://mapping.presentation.org/2014/section/customize"
										.equals(uri)) {
									// Customize content is kept only when the CustomizeContent
									// option is also set; otherwise this part is passed over here,
									// and getCustomizeDocument may find it later.
									if (option
											.contains(WdOpenOption.CustomizeContent)
											&& (_customizeContentDoc == null || isReset)) {
										_customizeContentDoc = new XdmDocument();
										_customizeContentDoc.load(xmlPart
												.getInputStream());

										continue;
									}
								}

							}
						}
					}

				}
			}

		}

		// 准备样式
		if (_stylesDocument != null
				&& _stylesDocument.getDocumentElement() instanceof SdStyles) {
			// Styles are prepared only when the root is an SdStyles and styles were loaded in this
			// call, so a call that skipped loading them does not prepare them again.
			if (isLoadStyles) {
				SdStyles styles = (SdStyles) _stylesDocument
						.getDocumentElement();
				styles.Prepare();
			}

		}
		// 处理编号
		if (_numberingDoc != null
				&& _numberingDoc.getDocumentElement() instanceof WdNumbering) {
			// Numbering is prepared and then applied to this document through processOpenXml; this
			// runs after the slides above have been loaded.
			if (isLoadNumbering) {
				SdNumbering numbering = (SdNumbering) _numberingDoc
						.getDocumentElement();
				numbering.prepare();

				numbering.processOpenXml(this);
			}

		}

	}

	/**
	 * Get WdPlaceholderText by Placeholder Name
	 * 
	 * @param name
	 *            Placeholder Name
	 * @return
	 */
	public WdPlaceholderText getPlaceholder(String name) {

		// Returns the placeholder text of the first glossary doc part whose placeholder name
		// equals name, or a new empty WdPlaceholderText when there is no glossary or no match, so
		// the result is never null.
		WdPlaceholderText result = null;
		if (_glossary != null && _glossary._docParts != null) {
			for (WdDocPart docPart : _glossary._docParts) {
				if (name.equals(docPart.getPlaceholderName())) {
					result = docPart.getPlaceholderText();
					break;
				}
			}
		}
		if (result == null) {
			result = new WdPlaceholderText();
		}
		return result;
	}

	/**
	 * Closes the package when auto-save before close is set.
	 */
	public void close() {

		// With no package or with auto-save off, close does nothing; an IOException from closing
		// is printed, not rethrown.
		if (this.m_package != null) {
			if (_autoSaveBeforeClose) {
				try {
					this.m_package.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 保存修改后的各个部分
	 */
	private void saveParts() throws IOException {
		// Without a package nothing is written, and in-memory changes stay only in the loaded
		// objects.
		if (m_package == null) {
			return;
		}
		if (_packageParts != null && _packageParts.size() > 0) {
			// Each slide part's content is replaced with its in-memory Slide, found through the
			// part name string.
			for (PackagePart part : _packageParts) {
				OutputStream stream = part.getOutputStream();
				Slide sl = slides.get(part.getPartName().getName());
				sl.save(stream);
				stream.flush();
			}
		}

		// Template, mapping and binding are written whenever both the part and the object exist,
		// whether or not they changed; removeCustomParts clears these part fields so the steps are
		// skipped after removal.
		if (_templatePart != null && _template != null) {
			OutputStream stream = _templatePart.getOutputStream();
			_template.save(stream);
			stream.flush();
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

		// 保存样式
		if (this._stylesDocument != null && this._stylesDocument.isModified()) {
			// Styles and numbering are written only when modified and only if their part was found
			// during loading; these streams are closed rather than just flushed.
			if (_stylesPart != null) {
				OutputStream stream = _stylesPart.getOutputStream();
				_stylesDocument.save(stream);
				stream.close();
			}

		}

		// 保存编号信息
		if (_numberingDoc != null && _numberingDoc.isModified()) {
			if (_numberingPart != null) {
				OutputStream outputStream = _numberingPart.getOutputStream();
				_numberingDoc.save(outputStream);
				outputStream.close();
			}
		}
	}

	/**
	 * Office Open Xml Package Save 操作<br>
	 * 将文件保存到指定输出流
	 * 
	 * @throws IOException
	 */
	public void savePackage(OutputStream output) throws IOException {
		// Parts are written into the package first, so the saved package holds the in-memory
		// changes; with no package nothing is saved.
		if (m_package != null) {
			saveParts();
			try {
				m_package.save(output);
			} catch (IOException e) {
				throw e;
			}
		}

	}

	/**
	 * Office Open Xml Package Save 操作<br>
	 * 将文件保存到指定文件位置
	 * 
	 * @throws IOException
	 */
	public void savePackage(String fileName) throws IOException {
		if (m_package != null) {
			saveParts();
			try {
				if (fileName.startsWith("http://")) {

				} else if (fileName.startsWith("file:")) {
					URI uri;
					uri = new URI(fileName);
					m_package.save(new File(uri));
				} else if (new File(fileName).getAbsoluteFile().getParentFile().exists()) {
					m_package.save(new File(fileName));
				} else {
					throw new FileNotFoundException(fileName);
				}

			} catch (IOException e) {
				throw e;
			} catch (URISyntaxException e) {

				// A malformed file: URI is printed and swallowed, so the caller sees neither an
				// error nor a file.
				e.printStackTrace();
			}
		}

	}

	public int getNextParagraphId() {

		// Pre-increment: the first call returns 1, the next 2, and so on for the life of this
		// instance.
		return ++this._paragraphId;
	}

	/**
	 * 对于拥有Mapping的文档， 移除全部相关的Custom文件信息
	 * 
	 * @throws XMLStreamException
	 * @throws URISyntaxException
	 * @throws InvalidFormatException
	 * @throws IOException
	 */
	public void removeCustomParts() throws XMLStreamException, IOException,
			InvalidFormatException, URISyntaxException {
		OPCPackage pkg = m_package;

		// Clearing these part references keeps saveParts from writing template, mapping or binding
		// content into parts that are removed below.
		this._templatePart = null;
		this._mappingPart = null;
		this._bindingPart = null;

		PackagePart documentPart = null;
		// The first slide part is looked up again from the package; without one no custom part is
		// removed, but the app properties rewrite at the end still runs.
		List<PackagePart> documentParts = pkg
				.getPartsByContentType(SlideConstants.slideContentType);
		if (documentParts != null && documentParts.size() > 0) {
			documentPart = documentParts.get(0);
		}

		if (documentPart != null) {
			List<PackagePart> customXmlParts = pkg
					.getPartsByContentType(SlideConstants.customXmlContentType);

			// Each custom XML part is removed together with its own item-properties part when that
			// part names a mapping schema; the break moves on to the next custom XML part.
			for (PackagePart customXmlPart : customXmlParts) {
				// 存在Itemindex文件
				for (PackageRelationship dsItemRel : customXmlPart
						.getRelationshipsByType(SlideConstants.customXmlPropsRelationshipType)) {
					// Here the props target is resolved against the custom part's own URI.
					PackagePart dsItemPart = pkg.getPart(PackagingURIHelper
							.createPartName(PackagingURIHelper.resolvePartUri(
									customXmlPart.getPartName().getURI(),
									dsItemRel.getTargetURI())));
					if (dsItemPart == null) {
						continue;
					}
					// The stream is closed in finally even when the scan throws.
					InputStream dsItemStream = dsItemPart.getInputStream();
					boolean isMapping;
					try {
						isMapping = hasMappingSchemaRef(dsItemStream);
					} finally {
						dsItemStream.close();
					}
					if (isMapping) {
						pkg.removePart(customXmlPart);
						pkg.removePart(dsItemPart);
						break;
					}
				}
			}

		}

		// Template references are rewritten after the custom parts are gone; this runs whether or
		// not any part was removed.
		fixAttachedTemplate(pkg, documentPart);
	}

	/**
	 * Returns true at the first schemaRef whose ds uri attribute is one of the four
	 * mapping.presentation.org namespaces, false when the stream ends without one. Only the local name
	 * schemaRef is compared, not its namespace.
	 */
	private boolean hasMappingSchemaRef(InputStream input)
			throws XMLStreamException {
		XMLStreamReader reader = this.createStreamReader(input);
		try {
			while (reader.hasNext()) {
				int event = reader.next();
				switch (event) {
				case XMLStreamReader.START_ELEMENT:
					if ("schemaRef".equals(reader.getLocalName())) {
						String uri = reader.getAttributeValue(SlideConstants.ds_URI,
								"uri");
						if ("http://mapping.presentation.org/2012/binding".equals(uri)) {
							return true;
						}
						if ("http://mapping.presentation.org/2012/mapping".equals(uri)) {
							return true;
						}
						if ("http://mapping.presentation.org/2012/template".equals(uri)) {
							return true;
						}

						if ("http://mapping.presentation.org/2014/section/customize".equals(uri)) {
							return true;
						}
					}
					break;
				}
			}
			return false;
		} finally {
			// The reader is closed on every path, including the early returns.
			reader.close();
		}

	}

	private XMLStreamReader createStreamReader(InputStream input)
			throws XMLStreamException {

		// A new SdInputFactory is created on each call.
		return new SdInputFactory().createXMLStreamReader(input);

	}

	// removeCustomParts内部调用的方法
	private void fixAttachedTemplate(OPCPackage pkg, PackagePart doc)
			throws InvalidFormatException, XMLStreamException, IOException {
		// attachedTemplate fix
		List<PackagePart> partsByRelationshipType = pkg
				.getPartsByRelationshipType(extendedPropertiesType);
		// Of the parts reached by the extended-properties relationship, only the one named
		// /docProps/app.xml, compared without case, is rewritten.
		if (partsByRelationshipType.size() > 0) {
			for (PackagePart partsByRelationship : partsByRelationshipType) {
				if (partsByRelationship.getPartName().getName()
						.equalsIgnoreCase("/docProps/app.xml")) {

					// The part is copied event by event through a StAX reader into an in-memory
					// UTF-8 buffer; the buffer replaces the part only if a change was made.
					ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
					XMLStreamWriter writer = this.createWriter(byteOut);
					writer.writeStartDocument();

					XMLStreamReader reader = this
							.createStreamReader(partsByRelationship
									.getInputStream());
					// Stays -1 unless a Template text event matched, so an unchanged part is never
					// written back.
					int modified = -1;
					// True between the start and end tags of any element whose local name is
					// Template, regardless of namespace.
					boolean inTemplate = false;
					while (reader.hasNext()) {
						int eventType = reader.next();
						String text;
						switch (eventType) {
						case XMLStreamReader.START_ELEMENT:
							if (reader.getLocalName().equals("Template")) {
								inTemplate = true;
							}

							String prefix = reader.getPrefix();
							String namespaceURI = reader.getNamespaceURI();
							// Elements without a namespace are written by local name only; others
							// keep their prefix and namespace.
							if (namespaceURI == null
									|| namespaceURI.length() == 0) {
								writer.writeStartElement(reader.getLocalName());
							} else {
								writer.writeStartElement(prefix,
										reader.getLocalName(), namespaceURI);
							}

							// Namespace declarations on the element are copied one by one, so
							// prefixes stay bound in the output.
							if (reader.getNamespaceCount() > 0) {
								int namespaceCount = reader.getNamespaceCount();
								for (int i = 0; i < namespaceCount; i++) {
									String nsPrefix = reader
											.getNamespacePrefix(i);
									String nsUri = reader
											.getNamespaceURI(i);
									writer.writeNamespace(nsPrefix, nsUri);
								}

							}

							// Attributes are copied from last to first, so their order in the
							// output is reversed; attributes in a namespace keep their prefix when
							// they have one.
							for (int i = reader.getAttributeCount() - 1; i > -1; i--) {
								String prefix1 = reader.getAttributePrefix(i);
								String namespaceURI1 = reader
										.getAttributeNamespace(i);
								text = reader.getAttributeValue(i);
								String localName = reader
										.getAttributeLocalName(i);

								if (namespaceURI1 == null
										|| namespaceURI1.length() == 0) {
									writer.writeAttribute(localName, text);
								} else {
									if (prefix1 == null
											|| prefix1.length() == 0) {
										writer.writeAttribute(namespaceURI1,
												localName, text);
									} else {
										writer.writeAttribute(prefix1,
												namespaceURI1, localName, text);
									}
								}

							}
							if (reader.isEndElement()) {
								writer.writeEndElement();
							}

							break;
						case XMLStreamReader.END_ELEMENT:
							if (reader.getLocalName().equals("Template")) {
								inTemplate = false;
							}
							writer.writeEndElement();
							break;
						case XMLStreamReader.CHARACTERS:
						case XMLStreamReader.SPACE:

							text = reader.getText();
							// Inside Template, a text event equal to the matched template file
							// name is swapped for the replacement name, and the part is marked
							// modified; the whole text event must match.
							if (inTemplate) {
								if ("SSEReport.dotm".equals(text)) {
									text = "Normal.dotm";
									modified = 0;
								}
							}
							if (reader.getEventType() == XMLStreamReader.CDATA) {
								writer.writeCData(text);
							} else {
								writer.writeCharacters(text);
							}

							break;
						case XMLStreamReader.COMMENT:
							writer.writeComment(reader.getText());
							break;
						// Start and end document events are skipped because the writer emits its
						// own document start and end.
						case XMLStreamReader.START_DOCUMENT:
						case XMLStreamReader.END_DOCUMENT:
							// ignore
							break;
						case XMLStreamReader.CDATA:
							writer.writeCData(reader.getText());
							break;
						// Other event types, such as processing instructions, are not copied;
						// their type number is printed to standard output.
						default:
							System.out.println("default: "
									+ reader.getEventType());
						}

					}
					// Closing the writer flushes its buffered output into byteOut before the bytes
					// are taken.
					writer.writeEndDocument();
					writer.flush();
					writer.close();

					// Writing the buffer through getOutputStream replaces the part's content.
					if (modified > -1) {// modified
						OutputStream out = partsByRelationship
								.getOutputStream();
						out.write(byteOut.toByteArray());
						out.flush();
					}
				}

			}

		}

		// settings :<w:attachedTemplate
		// r:id="rId1" xmlns:r=
		// "http://schemas.openxmlformats.org/officeDocument/2006/relationships"/>
		if (doc == null) {
			// With no document part there are no settings relationships to follow.
			return;
		}
		// Settings parts are reached through the document part's settings relationships, resolved
		// against its URI.
		PackageRelationshipCollection settingsRelas = doc
				.getRelationshipsByType(settingsType);
		for (PackageRelationship rel : settingsRelas) {
			PackagePartName settingsName = PackagingURIHelper
					.createPartName(PackagingURIHelper.resolvePartUri(doc
							.getPartName().getURI(), rel.getTargetURI()));

			PackagePart settingsPart = pkg.getPart(settingsName);
			if (settingsPart != null) {

				PackageRelationshipCollection templateRels = settingsPart
						.getRelationshipsByType(attachedTemplateType);
				for (PackageRelationship template : templateRels) {
					// Only external attached-template links are changed; internal targets are
					// skipped.
					if (template.getTargetMode() != TargetMode.EXTERNAL) {
						continue;
					}

					String target = template.getTargetURI().toString();
					// A target ending in the matched file name has the first occurrence of that
					// name replaced. The relationship is removed and then added again under the
					// same id; removing it first frees the id, so references to it still resolve.
					if (target.endsWith("SSEReport.dotm")) {
						String new_target = target.replaceFirst(
								"SSEReport.dotm", "Normal.dotm");

						URI targetUri = URI.create(new_target);

						settingsPart.removeRelationship(template.getId());
						settingsPart.addRelationship(targetUri,
								TargetMode.EXTERNAL, attachedTemplateType,
								template.getId());
					}
				}

			}

		}
	}

	XMLStreamWriter createWriter(OutputStream output) throws IOException,
			XMLStreamException {
		// A new Woodstox factory is created per call; the writer wraps a buffered UTF-8 writer, so
		// output reaches the stream only after flush or close.
		WstxOutputFactory factory = new WstxOutputFactory();
		XMLStreamWriter writer = factory
				.createXMLStreamWriter(
						new BufferedWriter(new OutputStreamWriter(output,
								"UTF-8")));
		return writer;
	}

	/**
	 * Searches slide parts in order for a relationship with this id and returns the first whose
	 * target resolves to an existing package part. The pair's first value is the relationship's
	 * target URI as a string, and its second is an open stream the caller must close. Returns null
	 * when nothing matches or id is empty.
	 */
	public Pair<String, InputStream> getImage(String id) {

		for (PackagePart part : _packageParts) {
			InputStream imgFileInStream = null;

			if (part == null || StringUtils.isEmpty(id) || _documentUri == null
					|| m_package == null) {
				continue;
			}

			PackageRelationship imgRel = part.getRelationship(id);

			if (imgRel == null) {
				continue;
			}

			URI imagePartUri = imgRel.getTargetURI();

			String mimeType = imagePartUri.toString();

			try {
				// The target is resolved against the first slide's URI for every slide part.
				URI imgUri = PackagingURIHelper.resolvePartUri(_documentUri,
						imagePartUri);
				PackagePartName imgName = PackagingURIHelper
						.createPartName(imgUri);
				PackagePart img = m_package.getPart(imgName);

				if (img == null) {
					continue;
				}
				imgFileInStream = img.getInputStream();

				return new Pair<String, InputStream>(mimeType, imgFileInStream);
			} catch (Exception e) {
				// A failure on one part is printed, and the search continues with the next part.
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * 找到Document Part 下的自定义章节，找不到时创建<br>
	 * 
	 * @return
	 */
	public XdmDocument getCustomizeDocument() {
		// Once a call sets _customSectionUri, the remaining parts are skipped, so the first part
		// whose call completes is the one searched or given the new section; an exception is
		// printed and the next part is tried. Returns whichever customize document is held, which
		// may be null.
		for (PackagePart part : this._packageParts) {
			if (this._customSectionUri == null) {

				try {
					getOrCreateCustomizeDocument(part);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return _customizeContentDoc;
	}

	private XdmDocument getOrCreateCustomizeDocument(PackagePart part)
			throws InvalidFormatException, XMLStreamException, IOException,
			URISyntaxException {
		// Nothing is searched or created when a customize document is already held, for example
		// one loaded during open.
		if (_customizeContentDoc == null) {
			boolean isFound = false;
			// Search path: slide part, then custom XML part, then its props part, matching a child
			// of the props root whose ds uri names the customize schema.
			for (PackageRelationship customRel : part
					.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml")) {
				URI customUri = PackagingURIHelper.resolvePartUri(
						this._documentUri, customRel.getTargetURI());
				PackagePart customPart = m_package.getPart(PackagingURIHelper
						.createPartName(customUri));

				for (PackageRelationship propsRel : customPart
						.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps")) {
					URI propsUri = PackagingURIHelper.resolvePartUri(customUri,
							propsRel.getTargetURI());
					PackagePart propsPart = m_package
							.getPart(PackagingURIHelper
									.createPartName(propsUri));

					// get mapping dataStoredItem document
					XdmDocument propsDoc = new XdmDocument();
					propsDoc.load(propsPart.getInputStream());

					for (XdmElement refEle : propsDoc.getDocumentElement()
							.elements()) {
						if (StringUtils
								.equals(refEle
										.getAttributeValue(XdmConstants.dsUri),
										"http://mapping.presentation.org/2014/section/customize")) {
							this._customSectionsPart = customPart;
							_customSectionUri = customUri;
							_customizeContentDoc = new XdmDocument();
							_customizeContentDoc.load(customPart
									.getInputStream());

							// isFound ends both enclosing loops once a match is stored.
							isFound = true;
							break;
						}
					}

					if (isFound) {
						break;
					}
				}
				if (isFound) {
					break;
				}
			}

			if (isFound == false) {
				// Creation path: a custom part with a fixed name holding an empty sc:sections
				// root, a customXml relationship from the slide part, and a props part whose
				// single schemaRef names the customize schema so later lookups can match it.
				_customSectionUri = new URI("/customXml/customSection.xml");
				_customSectionsPart = m_package.createPart(
						PackagingURIHelper.createPartName(_customSectionUri),
						"application/xml");

				part.addRelationship(_customSectionUri, TargetMode.INTERNAL,
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");

				String ns_uri = "http://mapping.presentation.org/2014/section/customize";
				this._customizeContentDoc = new XdmDocument();
				XdmElement sections = _customizeContentDoc.createElement("sc",
						"sections", ns_uri);
				sections.setAttribute("xmlns:sc", ns_uri);
				_customizeContentDoc.appendChild(sections);

				// The empty sections document is written into the new part at once.
				_customizeContentDoc.save(_customSectionsPart.getOutputStream());

				URI propsUri = new URI("/customXml/customSectionProp.xml");
				PackagePart customPropPart = m_package.createPart(
						PackagingURIHelper.createPartName(propsUri),
						"application/vnd.openxmlformats-officedocument.customXmlProperties+xml");

				_customSectionsPart.addRelationship(propsUri,
						TargetMode.INTERNAL,
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps");

				XMLStreamWriter writer = createWriter(customPropPart
						.getOutputStream());
				writer.writeStartDocument();

				String nsDs = ds_URI;
				String prefix = "ds";

				writer.writeStartElement(prefix, "datastoreItem", nsDs);
				writer.writeNamespace(prefix, nsDs);
				// itemID is a fresh random UUID on each creation.
				writer.writeAttribute(nsDs, "itemID",
						UUID.randomUUID().toString());

				writer.writeStartElement(prefix, "schemaRefs", nsDs);
				writer.writeStartElement(prefix, "schemaRef", nsDs);
				writer.writeAttribute(nsDs, "uri", "http://mapping.presentation.org/2014/section/customize");
				writer.writeEndElement();
				writer.writeEndElement();
				writer.writeEndElement();
				writer.writeEndDocument();
				writer.flush();
			}
		}
		// Returns null when no document exists or it has no root element.
		return _customizeContentDoc == null
				|| _customizeContentDoc.getDocumentElement() == null ? null
				: _customizeContentDoc;
	}

	/**
	 * 通过标签和内容dom节点得到内容控件的数据节点
	 */
	@Override
	public IContentControl getContentControl(String tagPattern, String id) {
		// Slides are held in a HashMap, so the order in which slides are asked, and therefore
		// which match is returned when several slides match, is not fixed.
		IContentControl result = null;
		if (this.slides != null) {

			for (Slide s : this.slides.values()) {
				result = s.getContentControl(tagPattern, id);
				if (result != null) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 通过内容控件的title(alias)得到内容控件的数据节点
	 * 
	 * @param alias
	 * @return
	 */
	public SdContentControl getContentControlFromName(String alias) {
		if (this.slides != null) {

			for (Slide s : this.slides.values()) {
				SdContentControl result = s.getContentControlFromName(alias);
				if (result != null) {
					// The owning slide is recorded on the control so replaceContentInDocument and
					// addNewTagControls can route back to it.
					result.setSlide(s);
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * 通过内容控件的title(alias)得到内容控件的数据节点集合
	 * 
	 * @param alias
	 * @return 内容控件的数据节点集合
	 */
	public List<SdContentControl> getContentControlsFromName(String alias) {
		// Collects matches from every slide; the list is empty when no slides are loaded.
		List<SdContentControl> result = new ArrayList<SdContentControl>();
		if (this.slides != null) {

			for (Slide s : this.slides.values()) {
				result.addAll(s.getContentControlsFromName(alias));
			}
			return result;
		}
		return result;
	}

	/**
	 * 通过节点的title属性值在 content加载全部包含该标题的内容控件的浅拷贝
	 * 此方法在替换全部待个title内容的时候使用
	 */
	public List<SdContentControl> getContentControlsFromName(String alias,
			XdmElement element) {
		// Same collection as above, but passes element through to each slide's lookup.
		List<SdContentControl> result = new ArrayList<SdContentControl>();
		if (this.slides != null) {

			for (Slide s : this.slides.values()) {
				result.addAll(s.getContentControlsFromName(alias, element));
			}
			return result;
		}
		return result;
	}

	public boolean replaceContentInDocument(SdContentControl oldCellRange, // 是复制的单元格区域
			IControlRegion target // 遍历部分
	) {
		// Returns false without acting when the control is null or has no owning slide; otherwise
		// the owning slide performs the replacement and reports the result.
		boolean result = false;
		if (oldCellRange != null && oldCellRange.getSlide() != null) {
			result = oldCellRange.getSlide().replaceContentInDocument(
					oldCellRange, target);
		}
		return result;
	}

	public void addNewTagControls(SdContentControl cc) {
		// Controls without an owning slide are ignored silently.
		if (cc != null) {
			Slide parent = cc.getSlide();
			if (parent != null) {
				parent.addNewTagControls(cc);
			}
		}
	}

}
