package org.dalvibex.word.tagging;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.xml.sax.InputSource;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import java.net.URISyntaxException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.template.mapping.IMapInfo;
import system.qizx.api.CompilationException;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.xdm.BasicNode;
import system.qizx.xdm.XdmAttribute;
import java.util.HashMap;
import org.apache.commons.lang3.ArrayUtils;
import org.dalvibex.word.template.mapping.TaggingType;
import org.dalvibex.word.utils.XdmHelper;
import system.xmlmind.util.ArrayUtil;
import com.ctc.wstx.stax.WstxOutputFactory;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.UUID;
import javax.xml.stream.XMLStreamWriter;
import net.gbicc.xbrl.core.Fact;
import org.apache.poi.openxml4j.exceptions.InvalidOperationException;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.common.protocol.ValidateResultType;
import org.dalvibex.word.template.mapping.IControlRegion;
import system.io.IOHelper;
import system.lang.CLRString;
import system.qizx.api.Node;
import system.qizx.api.XdmNodeType;
import system.util.Pair;
import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.Stack;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.codehaus.stax2.XMLStreamReader2;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlMessage;
import org.dalvibex.word.report.ValidateResult;
import org.dalvibex.word.report.ReportConstants;
import org.dalvibex.word.template.XPathDateSpan;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.utils.WordUtils;
import system.xml.XmlBoolean;
import java.util.Arrays;
import java.util.Collections;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.RepeatType;
import org.dalvibex.word.utils.OrderedList;
import org.dalvibex.word.utils.StringHelper;

public class WordDocument extends XdmDocument implements IWordDocument
{
	/**
	 * Attribute names that acceptRevisions(XdmNode) sets to "true" on the enclosing w:tc when
	 * hidden text holds the matching marker phrase; that method writes the same names as string
	 * literals rather than through these constants.
	 */
	public static final String disableAutoTag = "disableAutoTag";
	public static final String patchTagged = "patchTagged";
	public static final String ignoreCheck = "ignoreCheck";
	private static final Logger logger = Logger.getLogger(WordDocument.class);

	/**
	 * Qualified names in the custom tagging namespace, built once so that every caller shares the
	 * same name instances.
	 */
	public static final QName gbiccOldTag = IQName.get("http://www.gbicc.net", "otag");
	public static final QName gbiccAnchor = IQName.get("http://www.gbicc.net", "anchor");
	public static final QName gbiccTag = IQName.get("http://www.gbicc.net", "tag");
	public static final QName gbiccPriority = IQName.get("http://www.gbicc.net", "priority");
	public static final QName gbiccFootnote = IQName.get("http://www.gbicc.net", "footnote");
	public static final QName gbiccEmptyAbove = IQName.get("http://www.gbicc.net", "emptyAbove");

	public static final QName gbcOthr = IQName.get("http://www.gbicc.net", "othr");
	public static final QName gbcAxis = IQName.get("http://www.gbicc.net", "axis");
	public static final QName gbcAddr = IQName.get("http://www.gbicc.net", "addr");

	/**
	 * Namespace and relationship-type URIs of the package format, kept as constants for building
	 * qualified names and for finding related parts by relationship type.
	 */
	public static final String w_NSURI = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	public static final String pic_URI = "http://schemas.openxmlformats.org/drawingml/2006/picture";
	public static final String rURI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	public static final String ds_URI = "http://schemas.openxmlformats.org/officeDocument/2006/customXml";
	public static final String bURI = "http://mapping.word.org/2012/binding";
	public static final String imageURI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";
	public static final String wpURI = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";
	public static final String aURI = "http://schemas.openxmlformats.org/drawingml/2006/main";
	public static final String hyperlinkURI = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink";
	public static final String xmlnsChart = "http://schemas.openxmlformats.org/drawingml/2006/chart";
	public static final String headerRelationType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/header";
	public static final String footerRelationtype = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer";
	public static final String extendedPropertiesRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties";
	/**
	 * Every w:tbl built through createElement is added here in creation order, which for a parsed
	 * document is reading order. mergeSiblingTable takes merged tables out again, and
	 * cacheCellControls() walks this list to link each table to the one before it. Tables made by
	 * createTable bypass createElement and are not added.
	 */
	private List<WdTable> _tables = new ArrayList<WdTable>();

	public List<WdTable> getTables()
	{
		return _tables;
	}

	/**
	 * Returns the live list, not a copy. clearRemovedControls(boolean) swaps in a new list object,
	 * so a reference held across that call keeps the old entries and no longer follows the
	 * document.
	 */
	public List<WdContentControl> getContentControls()
	{
		return this.controls;
	}

	private String instancePath;

	/**
	 * An unset or empty path is replaced by the empty string and stored, so this getter never
	 * returns null.
	 */
	public String getInstancePath()
	{
		if (StringUtils.isEmpty(instancePath))
			instancePath = "";
		return instancePath;
	}

	public void setInstancePath(String instancePath)
	{
		this.instancePath = instancePath;
	}

	/**
	 * Shared attribute and element names in the relationship and Word namespaces, used when
	 * reading attributes and selecting children.
	 */
	public static final QName rId = IQName.get(rURI, "id");
	public static final QName val = IQName.get(w_NSURI, "val");
	public static final QName wQName = IQName.get(w_NSURI, "w");
	public static final QName hint = IQName.get(w_NSURI, "hint");
	public static final QName type = IQName.get(w_NSURI, "type");
	public static final QName styleId = IQName.get(w_NSURI, "styleId");
	public static final QName style = IQName.get(w_NSURI, "style");

	/**
	 * The open package; set by the package constructor or by open(String, OPCPackage,
	 * WdOpenOption), and used to resolve every related part.
	 */
	private OPCPackage m_package;

	public OPCPackage getPackage()
	{
		return m_package;
	}

	/**
	 * Both constructors size the base class's name array with TagIndex.count, the same size as
	 * sampleElements, so each tag index used by createElement has a slot.
	 */
	public WordDocument()
	{
		super.initNameArray(TagIndex.count);
	}

	/**
	 * Stores the package but loads nothing; loadParts or an open overload must run before the tree
	 * or any companion part is available.
	 */
	public WordDocument(OPCPackage pkg)
	{
		super.initNameArray(TagIndex.count);
		m_package = pkg;
	}

	/**
	 * Stays null until the reader builds the first w:headerReference through createElement.
	 */
	public List<WdHeaderReference> getHeaders()
	{
		return headers;
	}

	/**
	 * Tag and id lookup caches built by getContentControl. Each value is either a single control
	 * or an array of the controls that share the key; null means the cache has not been built, and
	 * the next lookup builds it.
	 */
	private Map<String, Object> idControls;

	private Map<String, Object> tagControls;
	/**
	 * _realControls is a tag index over WdContentControl objects only, built by
	 * getRealContentControl and cleared only by clearControlCache. tableLostAxisCellInfos maps
	 * anchor tags reported lost during axis setup to their table.
	 */
	private Map<String, Object> _realControls;
	private XdmElement sectionCustumContainer;
	private Map<String, WdTable> tableLostAxisCellInfos;
	private Map<String, WdTable> tableGridColWrong;

	public static final QName instrText = IQName.get(w_NSURI, "instrText");
	public static final QName document = IQName.get(w_NSURI, "document");
	public static final QName picPic = IQName.get(pic_URI, "pic");
	public static final QName picBlipFill = IQName.get(pic_URI, "blipFill");
	public static final QName drawing = IQName.get(w_NSURI, "drawing");
	public static final QName color = IQName.get(w_NSURI, "color");
	public static final QName fill = IQName.get(w_NSURI, "fill");
	public static final QName embed = IQName.get(rURI, "embed");
	public static final QName tbl = IQName.get(w_NSURI, "tbl");
	public static final QName t = IQName.get(w_NSURI, "t");
	public static final QName run = IQName.get(w_NSURI, "r");
	public static final QName w = IQName.get(w_NSURI, "w");
	public static final QName gbiccDec = IQName.get("http://www.gbicc.net", "dec");
	public static final QName gbiccSourceText = IQName.get("http://www.gbicc.net", "sourceText");
	/**
	 * descr has no namespace, unlike the Word names around it.
	 */
	public static final QName descr = IQName.get("", "descr");
	public static final QName id = IQName.get(rURI, "id");
	public static final QName hyperlink = IQName.get(w_NSURI, "hyperlink");
	public static final QName link = IQName.get(rURI, "link");
	public static final QName blip = IQName.get(aURI, "blip");
	public static final QName docPr = IQName.get(wpURI, "docPr");
	public static final QName wp = IQName.get(w_NSURI, "wp");
	public static final QName mapref = IQName.get(bURI, "mapRef");
	public static final QName image = IQName.get(bURI, "image");
	public static final QName keepNext = IQName.get(w_NSURI, "keepNext");
	public static final QName dsSchemaRef = IQName.get(ds_URI, "schemaRef");
	public static final QName dsUri = IQName.get(ds_URI, "uri");
	public static final QName item = IQName.get(bURI, "item");
	public static final QName extention = IQName.get(bURI, "extension");
	public static final QName tc = IQName.get(w_NSURI, "tc");
	public static final QName tcPr = IQName.get(w_NSURI, "tcPr");
	public static final QName tcBorders = IQName.get(w_NSURI, "tcBorders");
	public static final QName vMerge = IQName.get(w_NSURI, "vMerge");
	public static final QName gridSpan = IQName.get(w_NSURI, "gridSpan");
	public static final QName u = IQName.get(w_NSURI, "u");
	public static final QName body = IQName.get(w_NSURI, "body");
	public static final QName rPr = IQName.get(w_NSURI, "rPr");
	public static final QName r = IQName.get(w_NSURI, "r");
	public static final QName sz = IQName.get(w_NSURI, "sz");
	public static final QName br = IQName.get(w_NSURI, "br");
	public static final QName del = IQName.get(w_NSURI, "del");
	public static final QName wId = IQName.get(w_NSURI, "id");
	public static final QName p = IQName.get(w_NSURI, "p");
	public static final QName sdtContent = IQName.get(w_NSURI, "sdtContent");
	public static final QName sdt = IQName.get(w_NSURI, "sdt");
	public static final QName gbcId = IQName.get("http://www.gbicc.net", "id");
	public static final QName gbcDel = IQName.get("http://www.gbicc.net", "del");
	public static final QName gbcOtherTags = IQName.get("http://www.gbicc.net", "otherTags");
	public static final QName gbcScaleRef = IQName.get("http://www.gbicc.net", "scaleRef");
	public static final QName xmlSpace = IQName.get("http://www.w3.org/XML/1998/namespace", "space");
	public static final QName anchor = IQName.get(w_NSURI, "anchor");
	public static final QName ascii = IQName.get(w_NSURI, "ascii");
	public static final QName eastAsia = IQName.get(w_NSURI, "eastAsia");
	public static final QName eastAsiaTheme = IQName.get(w_NSURI, "eastAsiaTheme");
	public static final QName jc = IQName.get(w_NSURI, "jc");
	public static final QName pPr = IQName.get(w_NSURI, "pPr");
	public static final QName ind = IQName.get(w_NSURI, "ind");
	public static final QName tblPr = IQName.get(w_NSURI, "tblPr");
	public static final QName numPr = IQName.get(w_NSURI, "numPr");
	public static final QName ilvl = IQName.get(w_NSURI, "ilvl");
	public static final QName numId = IQName.get(w_NSURI, "numId");
	public static final QName pStyle = IQName.get(w_NSURI, "pStyle");
	public static final QName docDefaults = IQName.get(w_NSURI, "docDefaults");
	public static final QName rPrDefault = IQName.get(w_NSURI, "rPrDefault");
	public static final QName qFormat = IQName.get(w_NSURI, "qFormat");
	public static final QName rStyle = IQName.get(w_NSURI, "rStyle");
	public static final QName tblStyle = IQName.get(w_NSURI, "tblStyle");
	public static final QName name = IQName.get(w_NSURI, "name");
	public static final QName listString = IQName.get("http://www.gbicc.net", "listString");
	public static final QName pid = IQName.get("http://www.gbicc.net", "pid");

	public static final QName orient = IQName.get(w_NSURI, "orient");
	public static final QName dataBinding = IQName.get(w_NSURI, "dataBinding");
	public static final QName author = IQName.get(w_NSURI, "author");
	public static final QName date = IQName.get(w_NSURI, "date");
	public static final QName vanish = IQName.get(w_NSURI, "vanish");
	public static final QName displayText = IQName.get(w_NSURI, "displayText");
	public static final QName value = IQName.get(w_NSURI, "value");
	public static final QName tblW = IQName.get(w_NSURI, "tblW");
	public static final QName tcW = IQName.get(w_NSURI, "tcW");
	public static final QName beforeLines = IQName.get(w_NSURI, "beforeLines");
	public static final QName before = IQName.get(w_NSURI, "before");
	public static final QName afterLines = IQName.get(w_NSURI, "afterLines");
	public static final QName after = IQName.get(w_NSURI, "after");
	public static final QName line = IQName.get(w_NSURI, "line");
	public static final QName lineRule = IQName.get(w_NSURI, "lineRule");
	public static final QName cs = IQName.get(w_NSURI, "cs");
	public static final QName firstLine = IQName.get(w_NSURI, "firstLine");
	public static final QName firstLineChars = IQName.get(w_NSURI, "firstLineChars");
	public static final QName trackRevisions = IQName.get(w_NSURI, "trackRevisions");
	public static final QName rFonts = IQName.get(w_NSURI, "rFonts");
	public static final QName sectPr = IQName.get(w_NSURI, "sectPr");
	public static final QName headerReference = IQName.get(w_NSURI, "headerReference");
	public static final QName footerReference = IQName.get(w_NSURI, "footerReference");
	public static final QName outlineLvl = IQName.get(w_NSURI, "outlineLvl");
	public static final QName abstractNum = IQName.get(w_NSURI, "abstractNum");
	public static final QName abstractNumId = IQName.get(w_NSURI, "abstractNumId");
	public static final QName num = IQName.get(w_NSURI, "num");
	public static final QName basedOn = IQName.get(w_NSURI, "basedOn");
	/**
	 * The w_ prefix keeps these apart from constants of the same local name; w_link is in the Word
	 * namespace, while link above is in the relationship namespace.
	 */
	public static final QName w_link = IQName.get(w_NSURI, "link");
	public static final QName w_next = IQName.get(w_NSURI, "next");
	public static final QName w_name = IQName.get(w_NSURI, "name");
	public static final QName nsid = IQName.get(w_NSURI, "nsid");
	public static final QName tblGrid = IQName.get(w_NSURI, "tblGrid");
	public static final QName gridCol = IQName.get(w_NSURI, "gridCol");
	public static final QName tr = IQName.get(w_NSURI, "tr");
	public static final QName trPr = IQName.get(w_NSURI, "trPr");
	public static final QName trHeight = IQName.get(w_NSURI, "trHeight");
	public static final QName bookmarkStart = IQName.get(w_NSURI, "bookmarkStart");
	public static final QName bookmarkEnd = IQName.get(w_NSURI, "bookmarkEnd");
	public static final QName xfrm = IQName.get(aURI, "xfrm");
	public static final QName ext = IQName.get(aURI, "ext");
	public static final QName extent = IQName.get(wpURI, "extent");
	public static final QName fldCharType = IQName.get(w_NSURI, "fldCharType");
	public static final QName fldChar = IQName.get(w_NSURI, "fldChar");
	public static final QName wPict = IQName.get(w_NSURI, "pict");
	public static final QName chart = IQName.get(xmlnsChart, "chart");
	public static final QName externalData = IQName.get(xmlnsChart, "externalData");

	/**
	 * headers collects w:headerReference elements as they are read; _listParagraphs is the
	 * outline-level paragraph list built lazily by getListParagraphs.
	 */
	private List<WdHeaderReference> headers;
	private List<WdParagraph> _listParagraphs;
	/**
	 * Counter behind getNextParagraphId; it starts at zero and only grows.
	 */
	private int _paragraphId;
	/**
	 * _newControls receives each content control created while _loggingNewControl is true.
	 * setLoggingNewControl(true) creates the list first, so createElement can add to it.
	 */
	private List<WdContentControl> _newControls = null;
	private boolean _loggingNewControl = false;

	/**
	 * Placeholder bookkeeping made by createCommentPlaceholder: each target node to its PH
	 * comment, the reverse map, and each content control to the paragraphs parked behind
	 * placeholders. All three maps are created together on first use.
	 */
	private Map<XdmNode, XdmComment> _phComments;
	private Map<XdmComment, XdmNode> _commentPhs;
	private Map<WdContentControl, List<WdParagraph>> _phControls;
	/**
	 * Revision, field and section-property elements recorded by createElement in creation order.
	 * acceptRevisions, getRevisions, compileFields and getSections read these lists instead of
	 * walking the tree again.
	 */
	private List<XdmElement> _delElements = new ArrayList<XdmElement>();
	private List<XdmElement> _insElements = new ArrayList<XdmElement>();
	private List<WdFldChar> _fldCharElements = new ArrayList<WdFldChar>();
	private List<WdSectPr> _sectPrElements = new ArrayList<WdSectPr>();

	/**
	 * Set once getSections has assigned sections; later calls return the stored list without
	 * recomputing, even after the tree has changed.
	 */
	private boolean _sectPrInitialized;
	private List<WdCompiledFldChar> _startFldCharElements;
	private CommentsDocument _commentsDocument;
	private ExtendedProperties _extendedProperties;
	private List<TopVisualElement> _topVisualElements;
	/**
	 * Every content control made by createElement or by createContentControl(IMapInfo), in
	 * creation order. The tag and id caches are built from this list, and _parsedControlSize
	 * records how much of it they have absorbed.
	 */
	private List<WdContentControl> controls = new ArrayList<WdContentControl>();
	/**
	 * Options given to open; saveParts writes the main part only when they include MainDocument.
	 */
	private WdOpenOption _options;
	/**
	 * Set when a custom XML part whose schema reference names the mapping schema is loaded; a
	 * mapping recognised only by its root element name does not set it.
	 */
	private boolean _isXbrlReport;
	private String _sourceFileName;

	public PackagePart getDocumentPart()
	{
		return _documentPart;
	}

	public void setDocumentPart(PackagePart value)
	{
		_documentPart = value;
	}

	public OPCPackage getOpenXmlPackage()
	{
		return m_package;
	}

	/**
	 * Package parts behind the main tree and the companion documents. saveParts2 writes each
	 * companion back only when both the document and its part are known.
	 */
	private PackagePart _documentPart;
	private PackagePart _bindingPart;
	private PackagePart _mappingPart;
	private PackagePart _templatePart;
	private PackagePart _commentsPart;

	/**
	 * Image parts by key; getImageParts creates an empty map on first use.
	 */
	private Map<String, PackagePart> _imageParts;
	private DocumentMapping _mapping;
	/**
	 * Section customisation XML, loaded by openParts when CustomizeContent is requested or by
	 * getCustomizeContentDoc, which creates the part when none exists.
	 */
	private XdmDocument _customizeContentDoc;
	/**
	 * Extra documents searched by getContentControlsFromName(String) only when this document has
	 * no control with the requested name.
	 */
	private List<WordDocument> _sectionCustomDocuments;
	private XmtTemplate _template;
	private BindingDocument _bindingDoc;
	private StylesDocument _stylesDocument;

	@Override
	public DocumentMapping getMapping()
	{
		return _mapping;
	}

	@Override
	public XmtTemplate getTemplate()
	{
		return _template;
	}

	public void setTemplate(XmtTemplate template)
	{
		_template = template;
	}

	public void setMapping(DocumentMapping mapping)
	{
		_mapping = mapping;
	}

	public BindingDocument getBindingDocument()
	{
		return _bindingDoc;
	}

	/**
	 * Opens a Word package from an InputSource. A byte stream, when present, wins over the system
	 * id. The system id is still passed on with the package either way. A format or I/O error
	 * while reading is thrown to the caller.
	 */
	public WordDocument open(InputSource input, WdOpenOption options) throws Exception
	{
		// Both catch blocks rethrow unchanged, so a format or I/O error from reading reaches the
		// caller as it was thrown.
		String systemId = input.getSystemId();
		InputStream byteStream = input.getByteStream();
		OPCPackage opcp = null;
		// A byte stream takes precedence; the system id is then used only as the name passed on to
		// the package overload.
		if (byteStream != null)
		{
			try
			{
				opcp = OPCPackage.open(byteStream);
			}
			catch (InvalidFormatException e)
			{
				throw e;
			}
			catch (IOException e)
			{
				throw e;
			}
		}
		else
		{
			// With no byte stream, the system id must name a file on disk. A missing file reaches
			// the caller as FileNotFoundException.
			if (!(new File(systemId)).exists())
				throw new FileNotFoundException(input.getSystemId());
			else
			{
				try
				{
					opcp = OPCPackage.open(new File(systemId));
				}
				catch (InvalidFormatException e)
				{
					throw e;
				}
			}
		}

		// The system id becomes the base URI and source file name even when the package was read
		// from the byte stream.
		if (opcp != null)
			return open(systemId, opcp, options);
		return this;
	}

	/**
	 * Writes only the main part, and only when the open options included MainDocument and the part
	 * is known. Placeholder paragraphs are put back into emptied content controls before saving.
	 * Companion parts are not written here; savePackage does that.
	 */
	public void saveParts() throws IOException
	{
		if (_options != null && _options.contains(WdOpenOption.MainDocument) && _documentPart != null)
		{
			this.restoreControlParagraphs();
			this.save(_documentPart.getOutputStream());
		}
	}

	public URI getDocumentUri()
	{
		return _documentUri;
	}

	private URI _documentUri;
	/**
	 * Glossary document loaded by openParts; its doc parts supply placeholder text to
	 * getPlaceholder.
	 */
	private WordDocument _glossary;

	/** Recursively collects the paragraphs that carry an outline level. */
	private void collectListParagraphs(XdmElement element)
	{
		try
		{
			for (BasicNode child = element.getFirstChild(); child != null; child = child.nextSibling())
			{
				WdParagraph paragraph = null;
				if (child instanceof WdParagraph)
				{
					paragraph = (WdParagraph) child;
				}
				if (paragraph != null)
				{
					// Outline levels -1 and -2 both mean no level; any other value, including 0,
					// keeps the paragraph.
					int outlineLevel = paragraph.getOutlineLevel(this);
					if (outlineLevel != -2 && outlineLevel != -1)
					{
						_listParagraphs.add(paragraph);
					}
				}
				// Recursion enters every element, including a paragraph just collected, so
				// paragraphs nested in tables or controls are also found, in document order.
				if (child.isElement())
				{
					collectListParagraphs((XdmElement) child);
				}
			}
		}
		catch (DataModelException e)
		{
			// A data-model error ends the walk at this level and is only logged; the list keeps
			// whatever was collected before the failure.
			LoggingService.Error(e);
		}
	}

	/**
	 * Pre-increment, so the first id returned is 1; the counter is never reset.
	 */
	public int getNextParagraphId()
	{
		return ++_paragraphId;
	}

	/**
	 * true discards the cached list so that the next line rebuilds it from the current tree.
	 */
	public List<WdParagraph> getListParagraphs(boolean newList)
	{
		if (newList)
		{
			_listParagraphs = null;
		}
		return getListParagraphs();
	}

	/**
	 * Built once on first call; later edits to the tree are not reflected until
	 * getListParagraphs(true) is called.
	 */
	public List<WdParagraph> getListParagraphs()
	{
		if (_listParagraphs == null)
		{
			_listParagraphs = new ArrayList<WdParagraph>();
			collectListParagraphs(getDocumentElement());
		}
		return _listParagraphs;
	}

	private PackagePart _stylesPart = null;
	private PackagePart _numberingPart = null;
	private PackagePart _settingsPart = null;
	/**
	 * Holds the failure from the last loadParts or getSettings call, read through
	 * getLastException.
	 */
	private Exception lastException;
	private NumberingDocument _numberingDoc;
	private SettingsDocument _settingDocument;

	/**
	 * Reloads from the stored package with reload set, so every requested part is read again. Any
	 * failure is printed, stored for getLastException and reported as false instead of being
	 * thrown.
	 */
	public boolean loadParts(WdOpenOption options)
	{
		try
		{
			openParts(options, m_package, true);
			return true;
		}
		catch (Exception e)
		{
			lastException = e;
			e.printStackTrace();
			return false;
		}
	}

	public Exception getLastException()
	{
		return lastException;
	}

	/** Loads the main document and the parts related to it that the options ask for.
	 * @param option parts to load
	 * @param opcp the package
	 * @param reload whether parts already loaded are read again */
	private void openParts(WdOpenOption option, OPCPackage opcp, boolean reload) throws InvalidFormatException,
			XMLStreamException, IOException, URISyntaxException, CompilationException, EvaluationException,
			DataModelException
	{
		// stylesLoaded and numberingLoaded record whether this call read those parts, so the
		// preparation steps after the finally block run only for documents loaded just now.
		String sourceFileName = _sourceFileName;
		boolean stylesLoaded = false;
		boolean numberingLoaded = false;
		try
		{
			// A package without an officeDocument relationship makes next() throw
			// NoSuchElementException, which leaves this method after the finally block has run.
			PackageRelationship relationship = opcp.getRelationshipsByType(
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument").iterator().next();
			if (relationship != null)
			{
				PackagePart part = _documentPart;
				if (_documentPart == null || reload)
				{
					// The target is resolved against the package root; for example a relationship
					// target word/document.xml gives /word/document.xml. That URI also becomes the
					// base for resolving every relationship of the main part.
					_documentUri = PackagingURIHelper.resolvePartUri(new URI("/"), relationship.getTargetURI());
					part = opcp.getPart(PackagingURIHelper.createPartName(_documentUri));
					_documentPart = part;
					// The main XML is parsed only into an empty tree and only when MainDocument is
					// requested, so reloading never appends a second copy of the body.
					if (firstChild() == null && (option.option() & WdOpenOption.MainDocument.option())
							== WdOpenOption.MainDocument.option())
					{
						load(sourceFileName, part.getInputStream());
					}
				}
				// The glossary is loaded once. Only the first glossaryDocument relationship is
				// used, and its content lives in a separate WordDocument.
				if (option.contains(WdOpenOption.GlossaryDocument) && _glossary == null)
				{
					PackageRelationshipCollection relationships = part.getRelationshipsByType(
							"http://schemas.openxmlformats.org/officeDocument/2006/relationships/glossaryDocument");
					PackageRelationship glossaryRelationship = relationships.size() > 0
							? relationships.getRelationship(0) : null;
					if (glossaryRelationship != null)
					{
						PackagePart glossaryPart = opcp.getPart(PackagingURIHelper.createPartName(
								PackagingURIHelper.resolvePartUri(_documentUri, glossaryRelationship.getTargetURI())));
						WordDocument glossary = new WordDocument();
						glossary.load(glossaryPart.getInputStream());
						_glossary = glossary;
					}
				}
				// Numbering is read only while no numbering document exists; the first numbering
				// relationship wins, and the document takes the source file name as base URI.
				if (option.contains(WdOpenOption.Numbering) && _numberingDoc == null && (_numberingPart == null || reload))
				{
					PackageRelationshipCollection relationships = part.getRelationshipsByType(
							"http://schemas.openxmlformats.org/officeDocument/2006/relationships/numbering");
					PackageRelationship numberingRelationship = relationships.size() > 0
							? relationships.getRelationship(0) : null;
					if (numberingRelationship != null)
					{
						_numberingPart = opcp.getPart(PackagingURIHelper.createPartName(
								PackagingURIHelper.resolvePartUri(_documentUri, numberingRelationship.getTargetURI())));
						_numberingDoc = new NumberingDocument();
						_numberingDoc.setBaseURI(sourceFileName);
						_numberingDoc.load(_numberingPart.getInputStream());
						numberingLoaded = true;
					}
				}
				// The first styles relationship is loaded into a StylesDocument whose base URI is
				// the source file name.
				if (option.contains(WdOpenOption.Sytles) && _stylesDocument == null && (_numberingPart == null || reload))
				{
					PackageRelationshipCollection relationships = part.getRelationshipsByType(
							"http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles");
					PackageRelationship stylesRelationship = relationships.size() > 0
							? relationships.getRelationship(0) : null;
					if (stylesRelationship != null)
					{
						_stylesPart = opcp.getPart(PackagingURIHelper.createPartName(
								PackagingURIHelper.resolvePartUri(_documentUri, stylesRelationship.getTargetURI())));
						_stylesDocument = new StylesDocument();
						_stylesDocument.setBaseURI(sourceFileName);
						_stylesDocument.load(_stylesPart.getInputStream());
						stylesLoaded = true;
					}
				}
				// Custom XML is read only while no mapping exists. Each customXml part is
				// classified by the schema references in its customXmlProps part, and when none of
				// the known schemas matches, by the local name of its root element.
				if (option.isLoadCustomXml() && _mapping == null)
				{
					for (PackageRelationship customXmlRelationship : part.getRelationshipsByType(
							"http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml"))
					{
						URI uri = PackagingURIHelper.resolvePartUri(_documentUri, customXmlRelationship.getTargetURI());
						PackagePart customXmlPart = opcp.getPart(PackagingURIHelper.createPartName(uri));
						// A custom XML part may have several props relationships; each one is
						// classified on its own, and continue moves on to the next of them.
						for (PackageRelationship propsRelationship : customXmlPart.getRelationshipsByType(
								"http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps"))
						{
							PackagePart propsPart = opcp.getPart(PackagingURIHelper.createPartName(
									PackagingURIHelper.resolvePartUri(uri, propsRelationship.getTargetURI())));
							XdmDocument propsDoc = new XdmDocument();
							propsDoc.setBaseURI(sourceFileName);
							propsDoc.load(propsPart.getInputStream());
							ItemSequence sequence = propsDoc.selectItems(".//ds:schemaRef",
									XdmConstants.XmlNamespaceResolver);
							// the last schema reference decides the kind of the custom XML part
							String schemaUri = null;
							while (sequence.moveToNextItem())
							{
								if (!sequence.isNode())
								{
									continue;
								}
								schemaUri = ((XdmElement) sequence.getNode()).getAttributeValue(XdmConstants.dsUri);
							}
							// The binding part is stored as well as its document, so saveParts2
							// can write the binding back to the same part.
							if ("http://mapping.word.org/2012/binding".equals(schemaUri) && (_bindingPart == null || reload))
							{
								_bindingPart = customXmlPart;
								_bindingDoc = new BindingDocument();
								_bindingDoc.setBaseURI(sourceFileName);
								_bindingDoc.load(customXmlPart.getInputStream());
							}
							else
							{
								if ("http://mapping.word.org/2012/mapping".equals(schemaUri) && (_mappingPart == null || reload))
								{
									_mappingPart = customXmlPart;
									DocumentMapping mapping = new DocumentMapping();
									XdmDocument mappingDoc = new XdmDocument();
									mappingDoc.load(customXmlPart.getInputStream());
									mapping.load(mappingDoc);
									_mapping = mapping;
									// Only this schema-reference route marks the document as a
									// report; the root-name route for mapping below does not.
									_isXbrlReport = true;
									continue;
								}
								if ("http://mapping.word.org/2012/template".equals(schemaUri) && (_templatePart == null || reload))
								{
									_templatePart = customXmlPart;
									_template = new XmtTemplate(null);
									XdmDocument templateDoc = new XdmDocument();
									templateDoc.load(customXmlPart.getInputStream());
									_template.load(templateDoc.getDocumentElement());
									continue;
								}
								// Customisation content is kept only when CustomizeContent was
								// requested; otherwise the part falls through to root-name
								// classification, whose sections case needs the same option.
								if ("http://mapping.word.org/2014/section/customize".equals(schemaUri)
										&& option.contains(WdOpenOption.CustomizeContent)
										&& (_customizeContentDoc == null || reload))
								{
									_customizeContentDoc = new XdmDocument();
									_customizeContentDoc.load(customXmlPart.getInputStream());
									continue;
								}
								// no known schema reference: decide by the root element name
								try
								{
									// The part is parsed again here. A parse or load error is
									// printed and that part skipped, so one unreadable custom part
									// does not stop the others.
									XdmDocument customDoc = new XdmDocument();
									customDoc.load(customXmlPart.getInputStream());
									String rootName = customDoc.getDocumentElement().getLocalName().intern();
									if ("binding".equals(rootName) && (_bindingPart == null || reload))
									{
										_bindingPart = customXmlPart;
										_bindingDoc = new BindingDocument();
										_bindingDoc.setBaseURI(sourceFileName);
										_bindingDoc.load(customXmlPart.getInputStream());
										continue;
									}
									if ("mapping".equals(rootName) && (_mappingPart == null || reload))
									{
										_mappingPart = customXmlPart;
										DocumentMapping mapping = new DocumentMapping();
										mapping.load(customDoc);
										_mapping = mapping;
										continue;
									}
									if ("template".equals(rootName) && (_templatePart == null || reload))
									{
										_templatePart = customXmlPart;
										_template = new XmtTemplate(null);
										_template.load(customDoc.getDocumentElement());
										continue;
									}
									if ("sections".equals(rootName) && option.contains(WdOpenOption.CustomizeContent)
											&& (_customizeContentDoc == null || reload))
									{
										_customizeContentDoc = customDoc;
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
		finally
		{
			// The compatibility fixer and the update pass run even when loading threw, before the
			// exception leaves this method.
			new WdCompatibleFixer(this).fix();
			new WdDocumentUpdate().update(this);
		}
		// Styles are prepared after the fix-up passes, and only when this call loaded them and
		// their root is a WdStyles.
		if (_stylesDocument != null && _stylesDocument.getDocumentElement() instanceof WdStyles && stylesLoaded)
		{
			((WdStyles) _stylesDocument.getDocumentElement()).Prepare();
		}
		// Numbering preparation runs last, after the main tree and styles are in place, and
		// receives this document.
		if (_numberingDoc != null && _numberingDoc.getDocumentElement() instanceof WdNumbering && numberingLoaded)
		{
			WdNumbering numbering = (WdNumbering) _numberingDoc.getDocumentElement();
			numbering.prepare();
			numbering.processOpenXml(this);
		}
	}

	/**
	 * Records the file name as base URI and source name, stores the options and package, then
	 * loads every requested part with reload set. Every open overload in this class ends here.
	 */
	public WordDocument open(String docxFileName, OPCPackage wdPackage, WdOpenOption options) throws Exception,
			IOException
	{
		setBaseURI(docxFileName);
		_sourceFileName = docxFileName;
		_options = options;
		m_package = wdPackage;
		openParts(options, wdPackage, true);
		return this;
	}

	/**
	 * True only when elements() of the control's DOM yields exactly one element and that element
	 * is a table; a table followed by any other element gives false.
	 */
	public final boolean IsTableSection(IWordControl cc)
	{
		XdmElement[] elements = cc.getDom().elements();
		if (elements.length == 1 && elements[0] instanceof WdTable)
		{
			return true;
		}
		return false;
	}

	/** 添加一个新的元素时的事件
	 * @param prefix
	 * @param localName
	 * @param uri
	 * @return */
	
	@Override
	public XdmElement createElement(String prefix, String localName, String uri) 
	{
		// The namespace and most local names are compared with == against literals, so these
		// branches match only when the reader hands over the same interned string instances;
		// anything else falls through to a plain WdElement at the end.
		if (uri == "http://schemas.openxmlformats.org/wordprocessingml/2006/main")
		{
			if (localName == "r")
			{
				// The first w:r builds a WdR kept in slot 2 of sampleElements; every later run is
				// a clone of that prototype, which saves constructing each element from scratch.
				// Paragraphs, rows, cells and run properties below use their own slots the same
				// way.
				XdmElement sample = sampleElements[2];
				if (sample == null)
				{
					sample = new WdR(prefix, localName, uri,this);
					sampleElements[2] = sample;
				}
				return sample.clone();
			}
			else if (localName == "tc")
			{
				XdmElement sample = sampleElements[4];
				if (sample == null)
				{
					sample = new WdCell(prefix, localName, uri,this);
					sampleElements[4] = sample;
				}
				return sample.clone();
			}
			else if (localName == "p")
			{
				XdmElement sample = sampleElements[1];
				if (sample == null)
				{
					sample = new WdParagraph(prefix, localName, uri,this);
					sampleElements[1] = sample;
				}
				return sample.clone();
			}
			else if (localName == "tr")
			{
				XdmElement sample = sampleElements[3];
				if (sample == null)
				{
					sample = new WdRow(prefix, localName, uri,this);
					sampleElements[3] = sample;
				}
				return sample.clone();
			}
			else if (localName == "tbl")
			{
                // Tables are not cloned from a prototype; each is created anew and recorded in
                // _tables for getTables and axis caching.
                WdTable wtbl = new WdTable(prefix, localName, uri,this);
	            _tables.add(wtbl);
				return wtbl;
			}
			else if (localName == "sdt")
			{				
				// Each control is added to controls and, while logging is on, to _newControls too.
				WdContentControl control=new WdContentControl(prefix, localName, uri,this);
				this.controls.add(control);
				if(this._loggingNewControl)
				{
					_newControls.add(control);
				}
				return control;
			}
			else if (localName == "style")
			{
				return new WdStyle(prefix, localName, uri,this);
			}
			else if (localName == "headerReference")
			{
				// The header list is created with the first reference and keeps every reference in
				// reading order.
				WdHeaderReference header= new WdHeaderReference(prefix, localName, uri,this);
				if(headers==null)
					headers=new ArrayList<WdHeaderReference>();
				headers.add(header);
				return header;
			}
			else if ("docPart".equals(localName))
			{
				// docPart is compared with equals, so it matches whatever string instance the
				// reader supplies; doc parts collected here are what getPlaceholder searches on a
				// glossary document.
				WdDocPart docPart= new WdDocPart(prefix, localName, uri,this);
				this._docParts.add(docPart);
				return docPart;
			}
			else if (localName == "tblGrid")
			{
				return new WdTblGrid(prefix, localName, uri, this);
			}
			else if (localName == "numPr")
			{
				// numPr elements are cloned from slot 6, and each clone is also kept in numPrs.
				XdmElement sample = sampleElements[6];
				if (sample == null)
				{
					sample= new WdElement(prefix, localName, uri,this,6);
					sampleElements[6] =sample;
				}
				XdmElement element= (XdmElement)sample.clone();
				numPrs.add(element);
				return element;
			}
			else if (localName == "rPr")
			{
				XdmElement sample = sampleElements[7];
				if (sample == null)
				{
					sample = new WdRPr(prefix, localName, uri,this);
					sampleElements[7] = sample;
				}
				return sample.clone();
			}
			else if (localName == "gridCol")
			{
				return new WdGridCol(prefix, localName, uri,this);
			}
			else if (localName == "del"||localName == "cellDel"||localName == "moveFrom")
			{
			    // Deletions, cell deletions and moved-from content all become WdDel and go into
			    // _delElements, which acceptRevisions walks; the three insertion kinds below
			    // mirror this into _insElements.
			    WdDel del = new WdDel(prefix, localName, uri, this);
		        this._delElements.add(del);
		        return del;
			}
            else if (localName == "ins" || localName == "cellIns" || localName == "moveTo")
            {
                WdIns del = new WdIns(prefix, localName, uri, this);
                this._insElements.add(del);
                return del;
            }
            else if (localName == "fldChar" )
            {
                // Field characters are kept in reading order, which compileFields relies on to
                // pair each begin with its end.
                WdFldChar wfc = new WdFldChar(prefix, localName, uri, this);
                this._fldCharElements.add(wfc);
                return wfc;
            }
            else if (localName == "sectPr")
            {
                // Each sectPr is appended as read, so the body-level one, which sits at the end of
                // a standard body, ends up last; getSections uses that last entry as the section
                // for trailing content.
                WdSectPr wfc = new WdSectPr(prefix, localName, uri, this);
                this._sectPrElements.add(wfc);
                return wfc;
            }			
			
			// Other Word names with a TagIndex slot share the clone-from-prototype scheme; -1
			// means no slot, and such names get a fresh WdElement.
			int index=TagIndex.indexOf(localName);
			if(index!=-1)
			{
				XdmElement sample = sampleElements[index];
				if (sample == null)
				{
					sample= new WdElement(prefix, localName, uri,this,index);
					sampleElements[index] =sample;
				}
				return (XdmElement)sample.clone();
			}		
		}
		return new WdElement(prefix, localName, uri,this);		
	}	

	/**
	 * numPr elements in creation order, filled by createElement.
	 */
	List<XdmElement> numPrs = new ArrayList<XdmElement>();

	// prototype elements per tag index, cloned for each new element
	private final XdmElement[] sampleElements = new XdmElement[TagIndex.count]; 

	/**
	 * Prototype attributes filled by readElement, indexed 0 val, 1 ascii, 2 eastAsia, 3 hAnsi and
	 * 5 cs; the remaining slots stay null.
	 */
	private final XdmAttribute[] sampleAttributes = new XdmAttribute[20];
	
	/**
	 * Doc parts gathered by createElement; getPlaceholder reads this list on the glossary
	 * document.
	 */
	private List<WdDocPart> _docParts = new ArrayList<WdDocPart>();

	/**
	 * How many entries of controls the tag and id caches have absorbed; reprocess caches only
	 * controls from this index onward.
	 */
	private int _parsedControlSize;

	/**
	 * A null base URI is stored as the empty string before the stream is parsed through a reader
	 * from XmlReaderFactory.
	 */
	public void load(String baseUri,InputStream inStream)throws XMLStreamException
	{
		if(baseUri==null)
			baseUri="";
		setBaseURI(baseUri);
		XmlReaderFactory factory = new XmlReaderFactory();
		XMLStreamReader reader = factory.createXMLStreamReader(inStream);
		
		load(reader);
	}

	/**
	 * Same as the two-argument form, but the base URI is left unchanged.
	 */
	@Override
	public void load(InputStream inStream) throws XMLStreamException {
		XmlReaderFactory factory = new XmlReaderFactory();
		XMLStreamReader reader = factory.createXMLStreamReader(inStream);		
		load(reader);
	}
	
	public WdContentControl createContentControl()
	{
		return createContentControl("");
	}

	/**
	 * Builds w:sdt holding w:sdtPr with a w:tag, followed by an empty w:sdtContent; a null tag
	 * value becomes an empty val. The control is made with new, not createElement, so it is
	 * neither in controls nor in the caches until the caller inserts and registers it.
	 */
	public WdContentControl createContentControl(String tagVal)
	{
		WdContentControl cc = new WdContentControl("w","sdt", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",this);
		
		XdmElement sdtPr = createElement("w", "sdtPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		cc.appendChild(sdtPr);
		
		XdmElement tag = new XdmElement("w", "tag", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",this);
		tag.setAttribute(val,tagVal!=null?tagVal:"");
		sdtPr.appendChild(tag);
		XdmElement sdtContent= createElement("w", "sdtContent", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		cc.appendChild(sdtContent);
		return cc;
	}

	/**
	 * Unlike the tag-only overload, this adds the control to controls, but not to the tag or id
	 * caches. A non-null mapInfo gives w:alias with its caption and w:tag with its name; null
	 * leaves sdtPr empty.
	 */
	public WdContentControl createContentControl(IMapInfo mapInfo)
	{
		WdContentControl cc = new WdContentControl("w","sdt", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",this);
		
		XdmElement sdtPr = createElement("w", "sdtPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		cc.appendChild(sdtPr);
		
		if(mapInfo!=null)
		{
			XdmElement exp = new XdmElement("w", "alias", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",this);
			exp.setAttribute(val,mapInfo.getCaption());
			sdtPr.appendChild(exp);
			
			XdmElement tag = new XdmElement("w", "tag", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",this);
			tag.setAttribute(val,mapInfo.getName());
			sdtPr.appendChild(tag);
		}
		
		XdmElement sdtContent= createElement("w", "sdtContent", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		cc.appendChild(sdtContent);
		
		this.controls.add(cc);
		return cc;
	}

	/**
	 * Dropping all three maps makes the next lookup rebuild them from controls.
	 */
	public void clearControlCache()
	{
		tagControls = null;
		idControls = null;
		_realControls = null;
	}

	/**
	 * The first lookup builds both caches through getContentControl; when several controls share
	 * the tag, the first cached one is returned.
	 */
	public IWordControl getContentControlFromName(String name)
	{
		if (tagControls == null)
		{
			// builds the tag and id caches
			getContentControl(name, "");
		}
		Object item = tagControls.get(name);
		if (item != null)
		{
			if (item instanceof IWordControl)
			{
				return (IWordControl) item;
			}
			if (item instanceof IWordControl[])
			{
				IWordControl[] found = (IWordControl[]) item;
				return found.length > 0 ? found[0] : null;
			}
		}
		return null;
	}

	/**
	 * Returns the first control under the tag whose class is assignable to clz; a single cached
	 * control of another class gives null.
	 */
	public <T extends IWordControl> T getTypedControlFromName(String name, Class<T> clz)
	{
		if (tagControls == null)
		{
			getContentControl(name, "");
		}
		Object item = tagControls.get(name);
		if (item != null)
		{
			if (item instanceof IWordControl)
			{
				if (clz.isAssignableFrom(item.getClass()))
				{
					return (T) item;
				}
			}
			else if (item instanceof IWordControl[])
			{
				for (IWordControl control : (IWordControl[]) item)
				{
					if (clz.isAssignableFrom(control.getClass()))
					{
						return (T) control;
					}
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Only the tag and id maps are dropped; _realControls remains until clearControlCache.
	 */
	public void resetCache()
	{
		tagControls = null;
		idControls = null;
	}

	/**
	 * Walks backwards so that removing by index does not shift entries still to be checked.
	 * Detached controls leave the list but keep their cache entries.
	 */
	public void clearRemovedControls()
	{
		for (int i = controls.size() - 1; i > -1; i--)
		{
			if (!controls.get(i).isRooted())
			{
				controls.remove(i);
			}
		}
	}

	/**
	 * Adds matches to the caller's list instead of returning a new one; each cached control is
	 * kept only when isLogicDecedantOf(container) accepts it.
	 */
	public void getContentControlsFromName(String name, XdmElement container, List<IWordControl> controls)
	{
		// a container from another word document is searched in that document
		if (container != null && container.getOwnerDocument() != this
				&& container.getOwnerDocument() instanceof WordDocument)
		{
			((WordDocument) container.getOwnerDocument()).getContentControlsFromName(name, container, controls);
			return;
		}
		if (tagControls == null)
		{
			getContentControl(name, "");
		}
		Object item = tagControls.get(name);
		if (item != null)
		{
			if (item instanceof IWordControl)
			{
				IWordControl control = (IWordControl) item;
				if (control.isLogicDecedantOf(container))
				{
					controls.add(control);
				}
			}
			else if (item instanceof IWordControl[])
			{
				for (IWordControl control : (IWordControl[]) item)
				{
					if (control.isLogicDecedantOf(container))
					{
						controls.add(control);
					}
				}
			}
		}
	}
	
	public void addNewTagControls(WdContentControl cc)
	{
		addNewTagControls(cc, true);
	}

	
	/**
	 * document 结束时自动保存到 docx 文档（默认值为 false）
	 */
	private boolean _autoSaveBeforeClose = false;

	/**
	 * 新加入内容控件时缓存
	 * 
	 * @param cc
	 * @param init 是否自动初始化缓存
	 */
	public void addNewTagControls(WdContentControl cc, boolean init) {
		// Null controls and controls without a tag are ignored.
		if (cc == null)
			return;
		String tag = cc.getTag();
		if (tag == null)
			return;

		// With init false and no cache yet, nothing is recorded now; a cache built later contains
		// only controls that are in the controls list.
		if (tagControls == null) {
			if (!init)
				return;
			// 强制初始化
			this.getContentControl("", "");
		}
		// An entry goes from absent to a single control to an array, and the same control is never
		// added twice: adding A then A leaves A alone, while adding A then B stores [A, B].
		Object o = tagControls.get(tag);
		if (o == null)
			tagControls.put(tag, cc);
		else if (o instanceof IWordControl) {
			if ((o != cc))
				tagControls.put(tag, new IWordControl[] { (IWordControl) o, cc });
		} else {
			IWordControl[] ctrs = (IWordControl[]) o;
			if (!ArrayUtils.contains(ctrs, cc))
				tagControls.put(tag, (IWordControl[]) ArrayUtil.append(ctrs, cc));
		}

		// A tag of the form name@suffix is also filed under the part before the last '@'; for
		// example a@b@c is also stored under a@b, so a lookup by the shorter name finds the
		// control.
		int pos = tag.lastIndexOf('@');
		if (pos != -1) {
			String parent = tag.substring(0, pos);
			o = tagControls.get(parent);
			if (o == null)
				tagControls.put(parent, cc);
			else if (o instanceof IWordControl) {
				if ((o != cc))
					tagControls.put(parent, new IWordControl[] { (IWordControl) o, cc });
			} else {
				IWordControl[] ctrs = (IWordControl[]) o;
				if (!ArrayUtils.contains(ctrs, cc))
					tagControls.put(parent, (IWordControl[]) ArrayUtil.append(ctrs, cc));
			}
		}

		// Nested content controls are registered as well, through the one-argument overload, which
		// builds the cache if it is still missing.
		for (XdmElement descendant : XdmHelper.descendants(cc, sdt)) {
			if (descendant instanceof WdContentControl) {
				this.addNewTagControls((WdContentControl) descendant);
			}
		}
	}

	/**
	 * An empty name gives an empty list; a control is kept only when it passes both the container
	 * test and the type test.
	 */
	public <T extends IWordControl> List<T> getTypedControlsFromName(String name, XdmElement container,
			Class<T> classOfT) {
		List<T> result = new ArrayList<>();
		if (StringUtils.isEmpty(name))
			return result;
		Object o = null;
		if (this.tagControls == null) {
			// 初始化缓存
			this.getContentControl(name, "");
		}
		o = tagControls.get(name);
		if (o != null) {
			if (o instanceof IWordControl) {
				IWordControl wc = (IWordControl) o;
				if (wc.isLogicDecedantOf(container) && classOfT.isAssignableFrom(wc.getClass()))
					result.add((T) wc);
			} else if (o instanceof IWordControl[]) {
				IWordControl[] ccs = (IWordControl[]) o;
				for (IWordControl wc : ccs) {
					if (wc.isLogicDecedantOf(container) && classOfT.isAssignableFrom(wc.getClass()))
						result.add((T) wc);
				}
				return result;
			}
		}
		return result;
	}

	/**
	 * When the container belongs to another WordDocument, that document answers, because it holds
	 * the caches for its own controls.
	 */
	public IWordControl getContentControlFromName(String name, XdmElement container) {
		if (container != null && container.getOwnerDocument() != this
				&& container.getOwnerDocument() instanceof WordDocument) {
			// container 属于其他文档时，由该文档查询
			return ((WordDocument) container.getOwnerDocument()).getContentControlFromName(name, container);
		}

		if (StringUtils.isEmpty(name))
			return null;
		Object o = null;
		if (this.tagControls == null) {
			// 初始化缓存
			this.getContentControl(name, "");
		}
		o = tagControls.get(name);
		if (o != null) {
			if (o instanceof IWordControl) {
				IWordControl wc = (IWordControl) o;
				if (wc.isLogicDecedantOf(container))
					return wc;
			} else if (o instanceof IWordControl[]) {
				IWordControl[] ccs = (IWordControl[]) o;
				for (IWordControl wc : ccs) {
					if (wc.isLogicDecedantOf(container))
						return wc;
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * 获得逻辑上满足要求的内容控件
	 * 
	 * @param name
	 * @param container
	 * @return
	 */
	public List<IWordControl> getContentControlsFromName(String name, XdmElement container) {
		// Same delegation rule as the single-result overload; an empty name gives an empty list.
		if (container != null && container.getOwnerDocument() != this
				&& container.getOwnerDocument() instanceof WordDocument) {
			// container 属于其他文档时，由该文档查询
			return ((WordDocument) container.getOwnerDocument()).getContentControlsFromName(name, container);
		}
		List<IWordControl> result = new ArrayList<>();
		if (StringUtils.isEmpty(name))
			return result;
		Object o = null;
		if (this.tagControls == null) {
			// 初始化缓存
			this.getContentControl(name, "");
		}
		o = tagControls.get(name);
		if (o != null) {
			if (o instanceof IWordControl) {
				IWordControl wc = (IWordControl) o;
				if (wc.isLogicDecedantOf(container))
					result.add(wc);
			} else if (o instanceof IWordControl[]) {
				IWordControl[] ccs = (IWordControl[]) o;
				// With more than 100 controls under one tag, the container's subtree is searched
				// directly through XdmHelper instead of testing the ancestry of every cached
				// control.
				if (ccs.length > 100 && container != null)
					return XdmHelper.getWordControls(container, name);
				for (IWordControl wc : ccs) {
					if (wc.isLogicDecedantOf(container))
						result.add(wc);
				}
				return result;
			}
		}
		return result;
	}

	/**
	 * Same search as getContentControlsFromName(name, container), but it stops at the first match
	 * and returns a boolean.
	 */
	public boolean constainsControl(String name, XdmElement container) {
		if (container != null && container.getOwnerDocument() != this
				&& container.getOwnerDocument() instanceof WordDocument) {
			// container 属于其他文档时，由该文档查询
			return ((WordDocument) container.getOwnerDocument()).constainsControl(name, container);
		}
		if (StringUtils.isEmpty(name))
			return false;
		Object o = null;
		if (this.tagControls == null) {
			// 初始化缓存
			this.getContentControl(name, "");
		}
		o = tagControls.get(name);
		if (o != null) {
			if (o instanceof IWordControl) {
				IWordControl wc = (IWordControl) o;
				if (wc.isLogicDecedantOf(container))
					return true;
			} else if (o instanceof IWordControl[]) {
				IWordControl[] ccs = (IWordControl[]) o;
				if (ccs.length > 100 && container != null)
					return !XdmHelper.getWordControls(container, name).isEmpty();
				for (IWordControl wc : ccs) {
					if (wc.isLogicDecedantOf(container))
						return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Unlike constainsControl, this neither delegates to another document nor takes the
	 * large-array shortcut; every cached control under the name is tested against the container.
	 */
	public boolean containsContentControl(String name, XdmElement container) {
		if (StringUtils.isEmpty(name))
			return false;
		Object o = null;
		if (this.tagControls == null) {
			// 初始化缓存
			this.getContentControl(name, "");
		}
		o = tagControls.get(name);
		if (o != null) {
			if (o instanceof IWordControl) {
				IWordControl wc = (IWordControl) o;
				if (wc.isLogicDecedantOf(container))
					return true;
			} else if (o instanceof IWordControl[]) {
				IWordControl[] ccs = (IWordControl[]) o;
				for (IWordControl wc : ccs) {
					if (wc.isLogicDecedantOf(container))
						return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * 通过唯一名称来获取相应的内容控件
	 * 
	 * @param name
	 * @return
	 * @see WdContentControl
	 */
	public List<IWordControl> getContentControlsFromName(String name) {
		// Returns every cached control with the name, with no container filter.
		List<IWordControl> result = new ArrayList<>();
		if (StringUtils.isEmpty(name))
			return result;
		Object o = null;
		if (this.tagControls == null) {
			// 初始化缓存
			this.getContentControl(name, "");
		}
		o = tagControls.get(name);
		if (o != null) {
			if (o instanceof IWordControl) {
				IWordControl wc = (IWordControl) o;
				result.add(wc);
			} else if (o instanceof IWordControl[]) {
				IWordControl[] ccs = (IWordControl[]) o;
				for (IWordControl wc : ccs) {
					result.add(wc);
				}
			}
		}
		// The section custom documents are asked only when this document has no control with the
		// name, and the first non-empty answer is returned.
		if (result.isEmpty() && _sectionCustomDocuments != null) {
			for (WordDocument document : _sectionCustomDocuments) {
				List<IWordControl> ctrs = document.getContentControlsFromName(name);
				if (!ctrs.isEmpty())
					return ctrs;
			}
		}
		return result;
	}

	/**
	 * No container filter; keeps the cached controls whose class fits classOfT.
	 */
	public <T extends IWordControl> List<T> getTypedControlsFromName(String name, Class<T> classOfT) {
		List<T> result = new ArrayList<>();
		if (StringUtils.isEmpty(name))
			return result;
		Object o = null;
		if (this.tagControls == null) {
			// 初始化缓存
			this.getContentControl(name, "");
		}
		o = tagControls.get(name);
		if (o != null) {
			if (o instanceof IWordControl) {
				IWordControl wc = (IWordControl) o;
				if (classOfT.isAssignableFrom(wc.getClass()))
					result.add((T) wc);
			} else if (o instanceof IWordControl[]) {
				IWordControl[] ccs = (IWordControl[]) o;
				for (IWordControl wc : ccs) {
					if (classOfT.isAssignableFrom(wc.getClass()))
						result.add((T) wc);
				}
				return result;
			}
		}
		return result;
	}

	/**
	 * 通过 id,tag 缓存控件，提高查询效率
	 * 
	 * @param cc
	 */
	public void cacheControl(IWordControl cc) {
		// Does nothing until getContentControl has built the maps. Id entries are recorded only
		// for WdContentControl instances. Unlike addNewTagControls, a control already under the
		// key is appended again without a duplicate check.
		if (this.idControls == null)
			return;
		String id = cc.getId();
		String tag = cc.getTag();
		if (StringUtils.isEmpty(id) == false && cc instanceof WdContentControl) {
			WdContentControl wc = (WdContentControl) cc;

			Object o = this.idControls.get(id);
			if (o == null)
				this.idControls.put(id, cc);
			else {
				if (o instanceof WdContentControl) {
					this.idControls.put(id, new WdContentControl[] { (WdContentControl) o, wc });
				} else {
					WdContentControl[] all = (WdContentControl[]) o;
					all = (WdContentControl[]) ArrayUtil.append(all, wc, WdContentControl.class);
					this.idControls.put(id, all);
				}
			}
		}

		if (StringUtils.isEmpty(tag) == false) {
			Object o = this.tagControls.get(tag);
			if (o == null)
				this.tagControls.put(tag, cc);
			else {
				if (o instanceof IWordControl)
					this.tagControls.put(tag, new IWordControl[] { (IWordControl) o, cc });
				else {
					IWordControl[] all = (IWordControl[]) o;
					all = (IWordControl[]) ArrayUtil.append(all, cc, IWordControl.class);
					this.tagControls.put(tag, all);
				}
			}
		}
	}

	/**
	 * 清除 controls 中不存在于 doc 中的元素
	 * 
	 * @param checkRoot
	 */
	public void clearRemovedControls(boolean checkRoot) {
		// freshCache records whether the maps exist, so that dropped controls are also taken out
		// of them.
		boolean freshCache = this.tagControls != null;

		List<WdContentControl> all = new ArrayList<>(this.controls.size());
		for (WdContentControl cc : this.controls) {
			if (cc == null)
				continue;
			// A control not flagged removed is kept. A flagged one is kept only when checkRoot is
			// true and it is still attached to the tree; otherwise it leaves both the list and the
			// caches.
			if (cc.isRemoved() == false) {
				all.add(cc);
			} else {
				if (checkRoot) {
					if (cc.isRooted())
						all.add(cc);
					else if (freshCache)
						this.removeControlCache(cc);
				} else {
					if (freshCache)
						this.removeControlCache(cc);
				}
			}
		}
		// Replaces the list object rather than editing it, so a list obtained earlier from
		// getContentControls keeps the old entries.
		this.controls = all;
	}

	/**
	 * Arrays shrink as controls leave: two or more remaining stay an array, one remaining is
	 * stored as a single control, and none removes the key. Under the tag, a single entry is
	 * removed only if it is this control; under the id, a single entry is removed whatever it is.
	 */
	public void removeControlCache(IWordControl cc) {
		if (cc == null)
			return;
		String tag = cc.getTag();
		String id = cc.getId();
		if (StringUtils.isEmpty(id) == false && cc instanceof WdContentControl && this.idControls != null) {
			WdContentControl wc = (WdContentControl) cc;

			Object o = this.idControls.get(id);
			if (o != null) {
				if (o instanceof WdContentControl) {
					this.idControls.remove(id);
				} else {
					WdContentControl[] all = (WdContentControl[]) o;
					all = (WdContentControl[]) ArrayUtil.remove(all, wc);

					if (all.length > 1)
						this.idControls.put(id, all);
					else if (all.length == 0)
						this.idControls.remove(id);
					else
						this.idControls.put(id, all[0]);
				}
			}
		}
		if (StringUtils.isEmpty(tag) == false && this.tagControls != null) {
			Object o = this.tagControls.get(tag);
			if (o != null) {
				if (o instanceof IWordControl) {
					if (cc == o) {
						this.tagControls.remove(tag);
					}
				} else {
					IWordControl[] all = (IWordControl[]) o;
					all = (IWordControl[]) ArrayUtil.remove(all, cc);
					if (all.length > 1)
						this.tagControls.put(tag, all);
					else if (all.length == 0)
						this.tagControls.remove(tag);
					else
						this.tagControls.put(tag, all[0]);
				}
			}
		}
	}

	/**
	 * 注意
	 * <p>
	 * 请首先填写 tag，如果没有 tag，则填写 id
	 * 
	 * @param tag
	 * @param id
	 * @return
	 */
	@Override
	public IContentControl getContentControl(String tag, String id) {
		// The caches are built on the first call from every entry of controls and, for axis
		// tagging, from table cell controls. _parsedControlSize records how many controls were
		// seen, so reprocess can add later ones.
		if (this.idControls == null) {
			this._parsedControlSize = this.controls.size();

			// 建立缓存
			this.idControls = new HashMap<>();
			this.tagControls = new HashMap<>();

			for (WdContentControl wc : this.controls) {
				cacheControl(wc);
			}
			if (this._mapping != null && this._mapping.getTaggingType() == TaggingType.Axis) {
				this.cacheCellControls();
			}
		}
		// The tag lookup comes first, and the id is consulted only when no control has the tag; an
		// array entry yields its first element.
		if (tag != null) {
			Object o = this.tagControls.get(tag);
			if (o != null) {
				if (o instanceof IContentControl)
					return (IContentControl) o;
				else {
					IContentControl[] ccs = (IContentControl[]) o;
					return ccs[0];
				}
			}
		}
		if (id != null) {
			Object o = this.idControls.get(id);
			if (o != null) {
				if (o instanceof WdContentControl)
					return (WdContentControl) o;
				else {
					WdContentControl[] ccs = (WdContentControl[]) o;
					return ccs[0];
				}
			}
		}
		return null;
	}

	/**
	 * 删除某单个表格的所有单元控件的缓存
	 * 
	 * @param table
	 * @param checkCC
	 *            检查单元内的内容控件是否需要单独删除
	 */
	public void removeCellControls(WdTable table, boolean checkCC) {
		// Cells of an axis-initialised table carry cell controls, which are dropped from the
		// cache; content controls inside cells are dropped as well when checkCC is true.
		if (table.isAxisInitialized()) {
			// 存在换表打印单元控件
			for (WdRow r : table.getRows()) {
				for (WdCell c : r.getCells()) {
					WdCellControl cc = c.getCellControl();
					if (cc == null) {
						// 有可能是单元格内容控件( checkCC=true 时检查)
						if (checkCC) {
							WdContentControl wc = c.getContentControl();
							if (wc != null)
								removeControlCache(wc);
						}
						continue;
					}
					this.removeControlCache(cc);
				}
			}
		} else {
			// 尚未初始化换表打印时，仅在 checkCC=true 时清除单元格内控件的缓存
			if (checkCC) {
				for (WdRow r : table.getRows()) {
					for (WdCell c : r.getCells()) {
						WdContentControl cc = c.getContentControl();
						if (cc != null)
							removeControlCache(cc);
						else {
							WdCellControl cellCc = c.getCellControl();
							if (cellCc != null) {
								removeControlCache(cellCc);
								// 移除单元格控件
								c.setCellControl(null);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds one table's cell-control cache entries: old entries are removed, the logic table is
	 * linked to the previous table's logic table, axis data is rebuilt from the mapping of the
	 * control that encloses the table, and each logical cell's control is filed again. Does
	 * nothing before the caches exist.
	 */
	public void cacheCellControls(WdTable table, WdTable previousTable, boolean checkCC) {
		if (this.tagControls == null)
			// 缓存尚未建立
			return;
		this.removeCellControls(table, checkCC);
		table.getLogicTable()
				.setPreviousTable(previousTable != null ? previousTable.getLogicTable() : null);
		try {
			// An axis setup failure is printed with the table text and does not stop caching; the
			// table is then left without its axis flag.
			table.getLogicTable().initAxisLogicTable(this._mapping, this._mapping.getMapping(XdmHelper.getParentControl(table)));
			table.setAxisInitialized(true);
			WdLogicTable logicTable = table.getLogicTable();
			// Lost anchor tags are recorded only when the full pass has created the map and only
			// for tables still in the tree.
			if (this.tableLostAxisCellInfos != null && table.isRooted() && logicTable.lostAnchorTags != null
					&& !logicTable.lostAnchorTags.isEmpty()) {
				for (String tag : logicTable.lostAnchorTags.values()) {
					this.tableLostAxisCellInfos.put(tag, table);
				}
			}
		} catch (Throwable e) {
			System.out.println(table.getInnerText());
			e.printStackTrace();
		}

		for (WdLogicRow r : table.getLogicRows()) {
			for (WdLogicCell c : r.getCells()) {
				if (c == null)
					continue;

				// Each logical cell contributes its primary cell's control, filed under the
				// control's source tag rather than its tag.
				WdCellControl cc = c.getPrimaryCell().getCellControl();
				if (cc == null) {
					// 有可能是单元格内容控件(checkCC=true 时检查)
					if (checkCC) {
						WdContentControl wc = c.getPrimaryCell().getContentControl();
						if (wc != null)
							cacheControl(wc);
					}
					continue;
				}
				String tag = cc.getSourceTag();
				Object o = this.tagControls.get(tag);
				if (o == null)
					this.tagControls.put(tag, cc);
				else {
					if (o instanceof IWordControl) {
						// A repeat of the single cached control is not duplicated, while the array
						// branch appends without checking.
						if (o != cc)
							this.tagControls.put(tag, new IWordControl[] { (IWordControl) o, cc });
					} else {
						IWordControl[] all = (IWordControl[]) o;
						all = (IWordControl[]) ArrayUtil.append(all, cc, IWordControl.class);
						this.tagControls.put(tag, all);
					}
				}
			}
		}
	}

	/**
	 * 为所有表格建立换表打印单元控件缓存
	 */
	public void cacheCellControls() {
		// Runs once per document; the flag set at the end stops later calls until
		// setAxisInitialized(false) is called.
		if (this.isAxisInitialized())
			return;
		// 仅 Axis 标注方式下处理
		if (_mapping == null || this._mapping.getTaggingType() != TaggingType.Axis)
			return;

		if (this.tableLostAxisCellInfos == null)
			this.tableLostAxisCellInfos = new HashMap<>();
		this.tableLostAxisCellInfos.clear();

		List<WdTable> tables = this.getTables();
		WdTable previousTable = null;

		// Tables are processed in creation order, each linked to the one before; a table is reset
		// once the next has been built from it, and the last one after the loop.
		for (XdmElement ele : tables) {
			if (!(ele instanceof WdTable))
				continue;
			WdTable table = (WdTable) ele;
			cacheCellControls(table, previousTable, false);

			// 重置上一个表格
			if (previousTable != null)
				previousTable.reset();
			previousTable = table;
		}

		if (previousTable != null)
			previousTable.reset();

		this.setAxisInitialized(true);
	}

	/**
	 * Placeholder text by name; a miss is cached as an empty WdPlaceholderText, so each name is
	 * searched in the glossary at most once.
	 */
	private Map<String, WdPlaceholderText> cachedPlaceholder = new HashMap<>();
	private PackagePart _customSectionsPart;
	private PackagePart _sysCustomSectionsPart;
	private URI _customSectionUri;

	/**
	 * 按名称获取占位符文本
	 * 
	 * @param name
	 * @return
	 */
	public WdPlaceholderText getPlaceholder(String name) {
		WdPlaceholderText text = cachedPlaceholder.get(name);
		if (text == null) {
			if (this._glossary != null && this._glossary._docParts != null) {
				for (WdDocPart e : this._glossary._docParts) {
					if (name.equals(e.getPlaceholderName())) {
						text = e.getPlaceholderText();
						cachedPlaceholder.put(name, text);
						break;
					}
				}
			}
			if (text == null) {
				text = new WdPlaceholderText();
				cachedPlaceholder.put(name, text);
			}
		}
		return text;
	}

	/**
	 * The package is closed only after setAutoSaveBeforeClose(true); otherwise nothing happens and
	 * the package stays open.
	 */
	public void close() {
		if (this.m_package != null && this._autoSaveBeforeClose) {
			try {
				this.m_package.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取自定义xml部件的文档
	 * 
	 * @return
	 */
	public XdmDocument getCustomizeDocument() {
		// 自定义部件尚未初始化时先加载
		if(this._customSectionUri == null) {
			try {
				// Loads through the main part; when no customisation part exists, one is created
				// in the package, so this getter can add parts.
				this.getCustomizeContentDoc(this._documentPart);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return this._customizeContentDoc;
	}

    /**
     * Header and footer documents paired with their parts, loaded on the first getHeaderDocuments
     * or getFooterDocuments call and written back by saveParts2.
     */
    private List<Pair<PackagePart, WordDocument>> _headerDocuments;
    private List<Pair<PackagePart, WordDocument>> _footerDocuments;

    private XdmDocument getCustomizeContentDoc(final PackagePart packagePart) throws InvalidFormatException,
            XMLStreamException, IOException, URISyntaxException {
        // Once the document is set it is returned without searching. Otherwise each customXml
        // part's props are scanned for an item carrying the customisation schema URI, and the
        // found flag breaks out of all three loops at the first match.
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
                    if (found) {
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            // With no match, a customisation part with an empty sections root is created and
            // linked from the given part, together with a props part naming the schema, so later
            // searches find it.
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
                // A random item id is generated each time this props part is created.
                writer.writeAttribute(dsNS, "itemID", UUID.randomUUID().toString());
                writer.writeStartElement("ds", "schemaRefs", dsNS);
                writer.writeStartElement("ds", "schemaRef", dsNS);
                writer.writeAttribute(dsNS, "uri", "http://mapping.word.org/2014/section/customize");
                writer.writeEndElement();
                writer.writeEndElement();
                writer.writeEndElement();
                writer.writeEndDocument();
                writer.flush();
                writer.close();
            }

        }
        // Null when no document was obtained or it has no root element.
        return (_customizeContentDoc != null) && (_customizeContentDoc.getDocumentElement() != null) ? _customizeContentDoc : null;
    }


    /**
     * UTF-8 writer over a buffer; nothing reaches the stream until the writer is flushed or
     * closed.
     */
    XMLStreamWriter createWriter(final OutputStream outStream) throws IOException, XMLStreamException {
        return new WstxOutputFactory().createXMLStreamWriter(new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8")));
    }


    /**
     * Opens the file with default options; any failure surfaces as ValidateException with
     * FILE_FORMAT_ERROR.
     */
    public static WordDocument create(final String fileName) throws ValidateException {
        WordDocument doc = new WordDocument();
        doc.open(fileName);
        return doc;
    }


    public WordDocument open(final String docxFileName) throws ValidateException {
        open(docxFileName, false);
        return this;
    }


    /**
     * Read-only adds the ReadOnly bit to the default options; the package itself is opened the
     * same way in both cases.
     */
    public WordDocument open(final String docxFileName, final boolean isReadOnly) throws ValidateException {
        WdOpenOption option = WdOpenOption.Default;
        if (isReadOnly) {
            option = WdOpenOption.getWdOpenOption(option.option() | WdOpenOption.ReadOnly.option());
        }
        open(docxFileName, option);
        return this;
    }

    /**
     * Any failure, such as a missing file or a bad format, prints the file name and message to
     * standard error and is rethrown as ValidateException with FILE_FORMAT_ERROR and the cause
     * attached.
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

    /**
     * Opens a new document with exactly the options given.
     */
    public static WordDocument OpenReadOnly(final String docxFileName,
                                            final WdOpenOption options) throws ValidateException {
        WordDocument doc = new WordDocument();
        doc.open(docxFileName, options);
        return doc;
    }

    public final boolean removeContentInTable(final IWordControl cc, final int insertAction) {
        return false;
    }

    /**
     * Replaces the control with a new paragraph holding one run of the converted text. With empty
     * text nothing changes, yet true is still returned, and a control without a parent is left in
     * place; only an InvalidOperationException gives false.
     */
    public final boolean replaceContentInDocument(final IWordControl cc, final IControlRegion recognizeResult) {
        try {
            boolean canHandle = !StringUtils.isEmpty(recognizeResult.getConvertText());

            if (canHandle) {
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

    /**
     * The factory methods below build nodes owned by this document but not attached to it.
     * createParagraph, createBody, createTable, createRow and createCell bypass createElement, so
     * a table built here is not in _tables.
     */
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

    /**
     * These go through createElement, so the prototypes and the bookkeeping lists apply.
     */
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

    /**
     * Removes the control together with its content; true only when it had a parent. The control
     * stays in controls and in the caches.
     */
    public final boolean removeContentInDocument(final IWordControl cc) {
        XdmElement parent = cc.getParent();
        if (parent != null) {
            parent.removeChild(cc.getDom());
            return true;
        }
        return false;
    }

    /**
     * Resolves a relationship id of the main part to its target part. For example rId5 targeting
     * media/image1.png resolves to /word/media/image1.png, and the pair holds the raw target
     * media/image1.png with a fresh input stream. Any missing piece, or an error, gives null.
     */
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

            imgPart = m_package.getPart(PackagingURIHelper.createPartName(uri));
            if (imgPart == null)
                return null;

            return new Pair<String, InputStream>(fileName, imgPart.getInputStream());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    /**
     * Set by removeControlsOnly; it makes restoreControlParagraphs skip its work, since the
     * controls it would restore into are gone.
     */
    private boolean _controlRemoved;
    static final String extendedPropertiesType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties";
    static final String attachedTemplateType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/attachedTemplate";
    static final String settingsType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/settings";
    private List<Fact> hiddenFacts;


    public boolean isAutoSaveBeforeClose() {
        return _autoSaveBeforeClose;
    }

    /**
     * Loads the first styles relationship on demand when open did not; a failure is logged and
     * null returned, so the load is tried again on the next call.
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
                        _stylesPart = m_package.getPart(PackagingURIHelper.createPartName(itemURI));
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
     * Removes the part from the package, then the first main-part relationship whose target URI
     * equals the part name's URI exactly.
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
     * Writes the main tree and each companion that has both a document and a part: template,
     * mapping and binding always; styles, numbering, settings and comments only when marked
     * modified; headers and footers always. Placeholder paragraphs are restored first.
     */
    private void saveParts2() throws IOException {
        if (m_package == null)
            return;
        restoreControlParagraphs();
        if (_documentPart != null) {
            OutputStream stream = _documentPart.getOutputStream();
            super.save(stream);
            stream.flush();
        }
        if (_templatePart != null && _template != null) {
            // A template write error is printed and ignored, so the remaining parts are still
            // written.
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
     * Part write errors from saveParts2 and errors from the package save propagate.
     */
    public void savePackage(OutputStream stream) throws IOException {
        // Nothing is written when no package is open.
        if (m_package != null) {
            saveParts2();
            try {
                m_package.save(stream);
            } catch (IOException e) {
                throw e;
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
                            m_package.flush();
                            m_package.close();
                        }
                    }
                }
            } catch (IOException e) {
                throw e;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Created empty on first use, so callers always receive a map.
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
     * Unwraps every content control: its content is moved to where the control was, underlines are
     * removed from controls that show a placeholder or hold blank text, and the sdt is deleted. An
     * error is logged and ends the loop; controls is cleared only when every control was
     * processed.
     */
    public void removeControlsOnly() {
        try {
            this._controlRemoved = true;
            XdmElement top;
            for (WdContentControl cc : this.controls) {
                top = ((IWordControl) cc).getParent();
                XdmElement content = cc.element(sdtContent);
                if (content != null && top != null) {
                    //Remove empty placeHolder.
                    String text = cc.getInnerText();
                    // A control whose trimmed text is the empty marker is blanked first, so the
                    // checks below treat it as empty.
                    if ("（空）".equals(text.trim())) {
                        cc.setText("");
                        text = "";
                    }

                    boolean tag = cc.isShowingPlcHdr();
                    // Placeholder controls, blank controls and controls holding only "-" lose
                    // their underlines.
                    if (tag || StringUtils.isEmpty(CLRString.trim(text)) || "-".equals(text)) {
                        //remove underline elements.
                        for (Object child : XdmHelper.getTypedChildren(cc, u)) {
                            XdmElement underElem = (XdmElement) child;
                            underElem.getParent().removeChild(underElem);
                        }

                        //Remove placeholder.if placeholder modified, then value must not empty.
                        if (tag && cc.isRichTextOrTextControl() && !StringUtils.isEmpty(text) && CLRString.trim(text).length() == 0) {
                            // Reached only for whitespace-only placeholder text in a text or rich
                            // text control; that text is cleared only when no field instruction
                            // text sits inside the control.
                            if (XdmHelper.getTypedChildren(cc, instrText).size() == 0) {
                                cc.setText(""); //replace placeholder.
                            }
                        }
                    }

                    XdmNode next = cc; //children are moved in front of the content control itself.
                    XdmNode contentChild = content.firstChild();
                    boolean firstChild = true;
                    while (contentChild != null) {
                        // Only the first element child of the content may be merged; later
                        // children, and text nodes, are moved in front of the insertion point
                        // unchanged.
                        if (firstChild && contentChild.getNodeType() == XdmNodeType.Element) {
                            firstChild = false;
                            // Paragraph into paragraph: only the w:r children of the first content
                            // paragraph move into the enclosing paragraph, and the rest of it,
                            // such as its properties, is dropped. Insertion then continues after
                            // that paragraph in its own parent, so later content follows it at
                            // block level.
                            if (((contentChild instanceof WdParagraph) && (top instanceof WdParagraph))) {
                                //进行段落合并处理。
                                for (Node p : (List<Node>) (List) contentChild.elements(r)) {
                                    top.appendChild((XdmNode) p);
                                }
                                content.removeChild(contentChild);
                                next = top.getNextSibling();
                                top = top.getParent();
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
                    // The parent is fetched again because the merge branch moved top up a level.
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
     * Clears the template, mapping and binding part references, deletes every customXml part whose
     * props name one of the four template schemas along with its props part and relationships, and
     * then normalises template references. The in-memory mapping, template and binding objects are
     * kept, but saveParts2 no longer writes them.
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
                    // Only the first matching props relationship of each custom part is acted on.
                    // A failure to remove the custom part is printed, and its props part is still
                    // removed.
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

    /**
     * 检查引用了Word模版xml
     */
    private boolean hasMappingSchemaRef(InputStream stream) throws XMLStreamException {
        // Scans for schemaRef elements and stops at the first whose ds:uri is one of the four
        // template schemas.
        XMLStreamReader reader = this.createReader(stream);
        while (reader.hasNext()) {
            switch (reader.next()) {
                case XMLStreamReader.START_ELEMENT:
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

    /**
     * Copies app.xml through StAX, replacing a specific report template name inside Template with
     * Normal.dotm, and writes the copy back only when a replacement happened. In the settings
     * parts, an external attachedTemplate relationship ending in either of two report template
     * names is replaced by one pointing at Normal.dotm.
     */
    private void normalizeTemplateReferences(OPCPackage opcp, PackagePart part) throws InvalidFormatException, XMLStreamException, IOException {
        List<PackagePart> tmp = opcp.getPartsByRelationshipType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties");
        if (tmp.size() > 0) {
            for (PackagePart pp : tmp) {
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
                                if (reader.getLocalName().equals("Template"))
                                    tagFound = true;
                                String prefix = reader.getPrefix();
                                String ns = reader.getNamespaceURI();
                                if (ns == null || ns.length() == 0)
                                    writer.writeStartElement(reader.getLocalName());
                                else
                                    writer.writeStartElement(prefix, reader.getLocalName(), ns);
                                if (reader.getNamespaceCount() > 0) {
                                    int count = reader.getNamespaceCount();
                                    for (int z = 0; z < count; z++)
                                        writer.writeNamespace(reader.getNamespacePrefix(z), reader.getNamespaceURI(z));
                                }
                                int count = reader.getAttributeCount();
                                // Attributes are copied from last to first, so they come out in
                                // reverse order.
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
                                // isEndElement is false at a START_ELEMENT event, so each element
                                // is closed by its own END_ELEMENT event.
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
                                // The replacement applies only to text directly inside Template,
                                // and only when a whole text node matches exactly.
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
                    // The unmodified copy is discarded, so the part bytes stay as they were.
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
            PackagePart relpart = opcp.getPart(PackagingURIHelper.createPartName(PackagingURIHelper.resolvePartUri(part.getPartName().getURI(), rel.getTargetURI())));
            if (relpart != null) {
                PackageRelationshipCollection rels2 = relpart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/attachedTemplate");
                for (PackageRelationship apr : rels2) {
                    if (apr.getTargetMode() == TargetMode.EXTERNAL) {
                        String tmp2 = apr.getTargetURI().toString();
                        if (tmp2.endsWith("SSEReport.dotm")) {
                            URI uri = URI.create(tmp2.replaceFirst("SSEReport.dotm", "Normal.dotm"));
                            relpart.removeRelationship(apr.getId());
                            // The new relationship keeps the old id, so references to that id stay
                            // valid.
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
     * Also removes vanished content and recompiles fields.
     */
    public void acceptRevisions() {
        this.acceptRevisions(true);
    }

    /**
     * Accepts the recorded deletions: a deleted-row mark removes its whole row, a deletion inside
     * a paragraph or control content removes the del element, a cellDel removes its cell, and
     * moveFrom follows the paragraph rules. Insertion marks are left in place. The compatibility
     * fixer runs at the end even after an error.
     */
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
                            if ("trPr".equals(nn2)) {// 删除行
                                // When getMoveTarget returns an element other than the row, that
                                // element is removed as well once it holds no rows.
                                XdmElement p3 = XdmHelper.getAncestorElement(e, "tr");
                                WdRow row = (p3 instanceof WdRow) ? (WdRow) p3 : null;
                                if (row != null) {
                                    XdmElement moveElement = row.getMoveTarget();
                                    XdmElement p = row.getParent();
                                    if (p != null) {
                                        tables.add(row.getOwnerTable());
                                        p.removeChild(row);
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
                            // Deleted content inside a paragraph or control content goes with its
                            // del wrapper.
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
                            // A moveFrom inside a paragraph or control content is removed; one
                            // inside paragraph run properties removes its whole paragraph.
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
                // Tables are reset after all removals; a table is listed once for each removed row
                // or cell.
                if (!tables.isEmpty()) {
                    for (WdTable t : tables) {
                        if (t != null)
                            t.reset();
                    }
                }
            }
            // Hidden content is removed by the recursive overload, then fields are recompiled over
            // the changed tree.
            if (removeVanish) {
                this.acceptRevisions(this.getDocumentElement());
                this.compileFields();
            }
        } catch (Throwable ex) {
            logger.error("acceptRevisions", ex);
        } finally {
            new WdCompatibleFixer(this).fix();
        }
    }

    /**
     * Fetches the next sibling before possibly removing the current node, so removal does not
     * break the walk. Hidden paragraphs are kept and searched, hidden content controls that still
     * have visible content are kept without being searched, and other hidden nodes are removed.
     */
    void acceptRevisions(XdmNode owner) {
        List<WdContentControl> list = null;
        for (XdmNode node = owner.getFirstChild(); node != null; ) {
            XdmNode n = node;
            node = node.getNextSibling();
            if (n instanceof Vanishable) {
                Vanishable vs = (Vanishable) n;
                if (vs.isVanish()) {
                    XdmElement eleOwner = (XdmElement) owner;
                    // 缓存该单元格需要用到的数据, 待删除隐藏文本后，计算在前缓存该值，否则修改后会丢失
                    try {
                        String vtext = n.getStringValue();
                        if (vtext == null) {
                            vtext = "";
                        } else {
                            vtext = CLRString.trim(vtext);
                        }
                        // Markers are checked in this node's text and in the text accumulated on
                        // the owner, so a phrase split across two hidden runs, each holding half
                        // of it, still flags the cell.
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
                    if (n instanceof WdContentControl && !((WdContentControl) n).isAllVanishContent())
                        continue;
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

    /**
     * Collects HTML from the nodes after the wrapper: tables without content controls are
     * converted whole, w:t elements contribute their text, and the walk stops at a table
     * containing controls or at a content control whose text lacks a fixed phrase. An error is
     * logged and the text gathered so far returned.
     */
    public String getTextOfTableRange(XdmElement wrapper) {
        StringBuilder htmlText = new StringBuilder();
        XdmElement tempNext = this.getNextActualNode(wrapper, false);
        try {
            while (tempNext != null && !(tempNext instanceof WdContentControl && !tempNext.getInnerText().contains("变动原因"))) {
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
                    // Only w:t contributes text; other elements are stepped into.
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
        // Levels 0 to 8 count as headings; other values mean an ordinary paragraph.
        if (element instanceof WdParagraph) {
            WdParagraph para = (WdParagraph) element;
            int t = para.getOutlineLevel();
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
        // Depth-first step: the first child when asked and it is an element, otherwise the next
        // sibling, otherwise the nearest ancestor's next sibling. A non-element next sibling is
        // not stepped over; the search climbs to the parent instead.
        if (xNode == null)
            return null;
        if (isVisitChild && xNode.getFirstChild() != null && xNode.getFirstChild() instanceof XdmElement) {
            return (XdmElement) xNode.getFirstChild();
        }
        XdmNode node = xNode.nextSibling();
        if (node != null && node instanceof XdmElement)
            return (XdmElement) node;
        XdmElement e = xNode.getParent();
        while (e != null) {
            if (e.nextSibling() != null && e.nextSibling() instanceof XdmElement)
                return (XdmElement) e.nextSibling();
            e = e.getParent();
        } // end e
        return null;
    }

    /**
     * Returns the immediate next node when it is a table or paragraph; otherwise walks
     * depth-first, entering children, until one is found, or returns null.
     */
    public XdmElement getNextTableOrParagraph(XdmElement wrapper) {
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

    /**
     * Within the same body child, returns the visual element before the wrapper's; when the
     * wrapper's is the first there, returns the last visual element of the nearest earlier body
     * child that has one.
     */
    public XdmElement getPreviousTableOrParagraph(XdmElement wrapper) {
        XdmElement child = XdmHelper.getBodyChildElement(wrapper);
        XdmElement veleOwner = XdmHelper.getParentOrSelfVisualElement(wrapper);
        if (veleOwner == null)
            return null;
        List<XdmElement> elements = XdmHelper.getChildOrSelfVisualElement(child);
        int idx = elements.indexOf(veleOwner);
        if (idx == 0) {
            XdmNode prev = child.getPreviousSibling();
            while (prev != null) {
                List<XdmElement> tvEles = XdmHelper.getChildOrSelfVisualElement(prev);
                if (tvEles.size() > 0) {
                    return tvEles.get(tvEles.size() - 1);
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

    /**
     * Brings the caches up to date with controls added since they were built. With no element, new
     * controls that are removed or detached are flagged removed and then purged; with an element,
     * only new controls inside it are cached, and the counter still moves to the end, so the
     * others are not picked up later.
     */
    public void reprocess(XdmElement xnode) {
        if (this._parsedControlSize != this.controls.size()) {
            if (this.idControls != null) {
                boolean hasRemoved = false;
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
                if (hasRemoved) {
                    this.clearRemovedControls(false);
                    this._parsedControlSize = this.controls.size();
                } else
                    this._parsedControlSize = this.controls.size();
            } else {
                // The caches were never built, so this builds them from the whole list; the "__"
                // tag only triggers the build.
                this.getContentControl("__", null);
            }
        }
    } // end reprocess

    private List<WdParagraph> paras = null;

    /**
     * Gathers paragraphs depth-first but does not enter tables, so paragraphs in cells are not
     * listed.
     */
    private void collectParagraphs(XdmNode xtemp) {
        for (XdmNode node = xtemp.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof WdParagraph) {
                WdParagraph p = (WdParagraph) node;
                this.paras.add(p);
            }

            if (!(node instanceof WdTable) && node.firstChild() != null) {
                this.collectParagraphs(node);
            }
        } // end for
    }

    /**
     * 在整个Word文档中获取指定元素所在的章节标题
     */
    public String getChapter(XdmElement xnode) {
        // The paragraph list is built once from the body, so later edits are not seen. The search
        // starts at the element's own paragraph and walks backwards to the first with level 0 to
        // 8, so a heading returns its own text; a paragraph that is not in the list gives an empty
        // string.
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
    private XdmDocument _themeDocument;
    private boolean modified;

	
	/**
	 * Reports whether the tag cache holds any entry; false when the cache has not been built.
	 */
	public boolean containsControl()
	{
		if(tagControls != null && tagControls.size() > 0)
			return true;
		else
			return false;
	}
	
	public boolean isAxisInitialized(){ return axisInitialized; }
	public void setAxisInitialized(boolean value){ axisInitialized = value; }
	
	/**
	 * A separate tag index over WdContentControl objects only, built once and dropped only by
	 * clearControlCache; cell controls from axis tagging are not in it. Building it also sets
	 * _parsedControlSize to the current count, which affects what reprocess adds.
	 */
	public WdContentControl getRealContentControl(String tag)
	{
		if (_realControls == null){
			
    		_parsedControlSize = controls.size();
    		
    		_realControls = new HashMap<String,Object>();
			
			for(WdContentControl control : controls) {
				String id = control.getTag();
				if(StringUtils.isEmpty(id)) continue;
				Object tmp = _realControls.get(id);
				if(tmp == null) _realControls.put(id, control);
				else if(tmp instanceof WdContentControl) 
				{
					WdContentControl[] array = new WdContentControl[2];
					array[0] = (WdContentControl)tmp;
					array[1] = control;
					_realControls.put(id, array);
				}
				else
				{
					IWordControl[] array = (IWordControl[])ArrayUtil.append((WdContentControl[])tmp, control, WdContentControl.class);
					_realControls.put(id, array);
				}
			}
		}
			
		Object tmp = _realControls.get(tag);
		if(tmp != null)
		{
			if (tmp instanceof WdContentControl)
				return (WdContentControl)tmp;
			else
			{
				WdContentControl[] controls = (WdContentControl[])tmp;
				return controls[0];
			}
		}
		return null;
	}
	
	/**
	 * Maps an in-memory document back to its package part: this document, a loaded header or
	 * footer, or the styles document; anything else gives null.
	 */
	public PackagePart getPart(XdmDocument doc)
	{
		if (doc == this)
			return _documentPart;
		if (_headerDocuments != null)
		{
			for(Pair<PackagePart, WordDocument> pair : _headerDocuments)
			{
				if (pair.value == doc)
					return pair.key;
			}
		}
		if (_footerDocuments != null)
		{
			for(Pair<PackagePart, WordDocument> pair : _footerDocuments)
			{
				if (pair.value == doc)
					return pair.key;
			}
		}
		if (doc == this._stylesDocument)
			return this._stylesPart;
		return null;
	}
	
	/** 
	 * To get header documents of document. 
	 */
	public List<WordDocument> getHeaderDocuments(){
		
		// Loads every header part once and caches the pairs. A failure part-way is logged and
		// leaves the headers read so far, and later calls return that same partial set from the
		// cache.
		List<WordDocument> headers = new ArrayList<WordDocument>();
		
		if(_headerDocuments == null) {
			_headerDocuments = new ArrayList<Pair<PackagePart, WordDocument>>();
			
			try
			{
					PackageRelationshipCollection headerRels = _documentPart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/header");
					for(PackageRelationship rel : headerRels)
					{
						if(rel != null) {
							URI target = PackagingURIHelper.resolvePartUri(_documentUri, rel.getTargetURI());
							PackagePartName pName = PackagingURIHelper.createPartName(target);
							PackagePart part = m_package.getPart(pName);
							if (part != null)
							{
								WordDocument header = new WordDocument();
								// Each header takes its own part name as base URI.
								header.setBaseURI(part.getPartName().getURI().toASCIIString());
								header.load(part.getInputStream());
								headers.add(header);
								_headerDocuments.add(new Pair<PackagePart, WordDocument>(part, header));
							}
						}
					}
			}
			catch(Throwable e)
			{
				logger.error("loadHeaderDocument", e);
			}
		}
		else
		{
			for(Pair<PackagePart, WordDocument> pair : _headerDocuments)
			{
				headers.add(pair.value);
			}
		}
		return headers;
	}
	
	/** 
	 * To get footer documents of document. 
	 */
	public List<WordDocument> getFooterDocuments(){
		
		List<WordDocument> footers = new ArrayList<WordDocument>();
		
		if(_footerDocuments == null) {
			_footerDocuments = new ArrayList<Pair<PackagePart, WordDocument>>();
			
			try
			{
					PackageRelationshipCollection footerRels = _documentPart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer");
					for(PackageRelationship rel : footerRels)
					{
						URI target = PackagingURIHelper.resolvePartUri(_documentUri, rel.getTargetURI());
						PackagePartName pName = PackagingURIHelper.createPartName(target);
						PackagePart part = m_package.getPart(pName);
						if (part != null)
						{
							WordDocument footer = new WordDocument();
							// Unlike headers, footers take the main document's base URI.
							footer.setBaseURI(getBaseURI());
							footer.load(part.getInputStream());
							footers.add(footer);
							_footerDocuments.add(new Pair<PackagePart, WordDocument>(part, footer));
						}
					}
			}
			catch(Throwable e)
			{
				logger.error("loadFooterDocument", e);
			}
		}
		else
		{
			for(Pair<PackagePart, WordDocument> pair : _footerDocuments)
			{
				footers.add(pair.value);
			}
		}
		return footers;
	}
	
	@Override
	protected void readChildren2(XMLStreamReader reader, Stack<XdmNode> stack) throws XMLStreamException
	{
			// Overrides the base reading loop. With a Stax2 reader, sdtEndPr elements and run
			// properties directly inside sdtPr are skipped whole, so they never enter the tree and
			// are absent when the part is saved.
			boolean xsr2 = reader instanceof XMLStreamReader2;
			XMLStreamReader2 staxr2 = xsr2 ?(XMLStreamReader2) reader : null;
			String qname = null;
			
			if (xsr2)
			{
				XdmNode parent = stack.peek();
				while (reader.hasNext())
				{
					int type = reader.next();
					switch (type)
					{
						case XMLStreamReader.START_ELEMENT: {
								qname = reader.getLocalName();
								if("sdtEndPr" == qname) {
									staxr2.skipElement();
									continue;
								}
								else if("rPr" == qname && parent.getLocalName() == "sdtPr") {
									staxr2.skipElement();
									continue;
								}
							XdmElement current = readElement(reader, parent);
							    parent.appendChild(current);
							    parent = current;
							    stack.push(parent);
							    break;
						}
						// The stack's top is always the current parent; each end tag pops it and
						// the enclosing element becomes the parent again.
						case XMLStreamReader.END_ELEMENT: {
							stack.pop();
							parent = stack.peek();
							break;
						}
						case XMLStreamReader.CHARACTERS:
						case XMLStreamReader.SPACE: {
							if (reader.getEventType() == XMLStreamReader.CDATA)
								parent.appendChild(createCDataSection(reader.getText()));
							else
								parent.appendChild(createTextNode(reader.getText()));
							break;
						}
						case XMLStreamReader.CDATA: {
							parent.appendChild(createCDataSection(reader.getText()));
							break;
						}
						case XMLStreamReader.COMMENT: {
							parent.appendChild(createComment(reader.getText()));
							break;
						}
						case XMLStreamReader.PROCESSING_INSTRUCTION: {
							parent.appendChild(createProcessingInstruction(reader.getPITarget(),
									reader.getPIData()));
							break;
						}
						// This path ignores the document-end event and reads until the reader has
						// no more events, whereas the plain reader path below returns at
						// END_DOCUMENT.
						case XMLStreamReader.START_DOCUMENT:
						case XMLStreamReader.END_DOCUMENT: {
							break;
						}
						default: {
							System.out.println("default: " + reader.getEventType());
							break;
						}
					}
				}
			}
			else
			{
				XdmNode parent = stack.peek();
				while (reader.hasNext())
				{
					int type = reader.next();
					switch (type)
					{
						case XMLStreamReader.START_ELEMENT: {
							XdmElement current = readElement(reader, parent);
							parent.appendChild(current);
							parent = current;
							stack.push(parent);
							break;
						}
						case XMLStreamReader.END_ELEMENT: {
							stack.pop();
							parent = stack.peek();
							break;
						}
						case XMLStreamReader.CHARACTERS:
						case XMLStreamReader.SPACE: {
							if (reader.getEventType() == XMLStreamReader.CDATA)
								parent.appendChild(createCDataSection(reader.getText()));
							else
								parent.appendChild(createTextNode(reader.getText()));
							break;
						}
						case XMLStreamReader.CDATA: {
							parent.appendChild(createCDataSection(reader.getText()));
							break;
						}
						case XMLStreamReader.COMMENT: {
							parent.appendChild(createComment(reader.getText()));
							break;
						}
						case XMLStreamReader.PROCESSING_INSTRUCTION: {
							parent.appendChild(createProcessingInstruction(reader.getPITarget(),
									reader.getPIData()));
							break;
						}
						case XMLStreamReader.START_DOCUMENT: {
							break;
						}
						case XMLStreamReader.END_DOCUMENT: {
							return;
						}
						default: {
							System.out.println("default: " + reader.getEventType());
							break;
						}
					}
				}
			}
	}
	
	/**
	 * Creates the element through createElement so the typed Word classes and prototypes apply,
	 * then copies namespace declarations and attributes onto it.
	 */
	private XdmElement readElement(XMLStreamReader reader, XdmNode parent)
	{
		XdmElement current = null;
		// Performance consideration: createElement skip a lot of checks
		try {
			current = this.createElement(reader.getPrefix(),
					reader.getLocalName(), reader.getNamespaceURI());
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		}

		if (reader.getNamespaceCount() > 0)
		{
			int nsNum = reader.getNamespaceCount();
			for (int i = 0; i < nsNum; i++)
			{
				current.addNamespace(this.createNSAttribute(reader.getNamespacePrefix(i),
						reader.getNamespaceURI(i)));
			}
		}

		// Attributes are read from last to first and each one is prepended, so the element ends up
		// with them in their original order.
		for (int i = reader.getAttributeCount() - 1; i > -1; i--)
		{
			XdmAttribute attr = null;
			String val = reader.getAttributeNamespace(i);
			// Only Word-namespace attributes go through the prototype table and
			// prependCommonAttribute; the namespace is compared by identity with the literal.
			if (val == "http://schemas.openxmlformats.org/wordprocessingml/2006/main")
			{
				val = reader.getAttributeLocalName(i);
				int index = -1;
				if ("val" == val)
				{
					index = 0;
				}
				else if ("ascii" == val)
				{
					index = 1;
				}
				else if ("eastAsia" == val)
				{
					index = 2;
				}
				else if ("hAnsi" == val)
				{
					index = 3;
				}
				else if ("cs" == val)
				{
					index = 5;
				}
				else if ("rsidR" == val || "rsidRDefault" == val
						|| "rsidTr" == val)
					/**删除掉这些属性，但不影响文档内容*/
					continue;

				// Indexes match sampleAttributes; each clone of the prototype then gets this
				// attribute's value.
				if (index != -1)
				{
					// Performance consideration: improve cloning performance by
					// using sampling approach
					attr = sampleAttributes[index];
					if (attr == null)
					{
						sampleAttributes[index] = attr = (XdmAttribute) this
								.createAttribute(reader.getAttributePrefix(i),
										val, reader.getAttributeNamespace(i));
					}
					attr = attr.clone();
				}
				else
				{
					attr = (XdmAttribute) this.createAttribute(reader.getAttributePrefix(i),
							val, reader.getAttributeNamespace(i));
				}
				attr.addText(reader.getAttributeValue(i));
				try {
					current.prependCommonAttribute(attr);
				} catch (DataModelException e) {
					e.printStackTrace();
				}
			}
			else
			{
				attr = this.createAttribute(reader.getAttributePrefix(i),
						reader.getAttributeLocalName(i),
						reader.getAttributeNamespace(i));

				attr.addText(reader.getAttributeValue(i));
				try {
					current.prependAttribute(attr);
				} catch (DataModelException e) {
					e.printStackTrace();
				}
			}
		}

		return current;
	}
	
	/**
	 * The theme part is loaded on first request from the first theme relationship; with no such
	 * relationship the field stays null and the lookup runs again next time.
	 */
	public XdmDocument getThemeDocument()
	{
		if (_themeDocument == null)
		{
			try
			{
				PackageRelationshipCollection themeRels = _documentPart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme");
				PackageRelationship themeRel = themeRels.size() > 0 ? themeRels.getRelationship(0) : null;
				if(themeRel != null) {
					URI target = PackagingURIHelper.resolvePartUri(_documentUri, themeRel.getTargetURI());
					PackagePartName pName = PackagingURIHelper.createPartName(target);
					PackagePart part = m_package.getPart(pName);
					
					XdmDocument doc = new XdmDocument();
					doc.setBaseURI(_sourceFileName);
					doc.load(part.getInputStream());
					_themeDocument = doc;
				}
			}
			catch(Throwable e)
			{
				e.printStackTrace();
				logger.error("load theme document",e);
			}
		}
		return _themeDocument;
	}
	
	/**
	 * Both style lookups load the styles part on demand through getStylesDocument.
	 */
	public WdStyle getStyleByName(String name)
	{
		StylesDocument styleDoc = getStylesDocument();
		if (styleDoc != null)
			return styleDoc.getStyleByName(name);
		return null;
	}

	public WdStyle getStyleById(String id)
	{
		StylesDocument styleDoc = getStylesDocument();
		if (styleDoc != null)
			return styleDoc.getStyleById(id);
		return null;
	}
	public List<WdContentControl> getNewControls()
	{
		return _newControls;
	}
	public boolean isLoggingNewControl()
	{
		return _loggingNewControl;
	}
	/**
	 * Turning logging on makes sure the list exists; turning it off keeps the list and what it
	 * holds.
	 */
	public void setLoggingNewControl(boolean value)
	{
		_loggingNewControl = value;
		if(value)
		{
			if(_newControls == null)
				_newControls = new ArrayList<WdContentControl>();
		}
	}
	
	/**
	 * True only when the tag maps to more than one control and at least one of them has a document
	 * node among its ancestors; a tag held by a single control gives false.
	 */
	public boolean existsControl(String tagName)
	{		
		if(tagControls==null)
			getContentControl(tagName,"");		
		Object objCnt = tagControls.get(tagName);
		if(objCnt==null || !(objCnt instanceof IWordControl[]))
			return false;
		else
		{
			IContentControl[] cntAry = (IContentControl[])objCnt;
			for(IContentControl control : cntAry)
			{
				if(control instanceof XdmElement)
				{
					XdmElement elem = (XdmElement)control;
					XdmNode currentNode = elem.getParent();					
					while (currentNode!= null)
					{
						if(currentNode.getNodeType() == XdmNodeType.Document)
							return true;
						currentNode = currentNode.getParent();
					}
				}
			}
			return false;
		}
	}

	/**
	 * Inserts a PH comment before the target and records the pairing both ways. For a paragraph,
	 * the pairing is also filed under every content control inside it or, when there is none,
	 * under the nearest enclosing control, for restoreControlParagraphs and
	 * getRemovedControlParagraphs. A target without a parent is ignored.
	 */
	public void createCommentPlaceholder(XdmNode target)
	{
		XdmElement parent = target.getParent();
		if (parent != null)
		{
			XdmComment xcomment = this.createComment("PH");
			parent.insertBefore(xcomment, target);
			if (_phComments == null)
			{
				_phComments = new HashMap<XdmNode, XdmComment>();
				_commentPhs = new HashMap<XdmComment, XdmNode>();
				_phControls = new HashMap<WdContentControl, List<WdParagraph>>();
			}
			_phComments.put(target, xcomment);
			_commentPhs.put(xcomment, target);
			if (target.isElement())
			{
				if (target instanceof WdParagraph)
				{
					List<WdContentControl> list = null;
					List<XdmElement> cclist = XdmHelper.descendants((XdmElement)target, sdt);
					if (cclist != null && cclist.size() != 0)
					{
						for (XdmElement cc : cclist)
						{
							if (cc instanceof WdContentControl)
							{
								if (list == null)
									list = new ArrayList<WdContentControl>();
								list.add((WdContentControl)cc);
							}
						}
					}
					else // parent control
					{
						XdmElement parentElem = (XdmElement)target;
						while (parentElem != null && !(parentElem instanceof WdContentControl))
							parentElem = parentElem.getParent();
						if (parentElem instanceof WdContentControl)
						{
							if (list == null)
								list = new ArrayList<WdContentControl>();
							list.add((WdContentControl)parentElem);
						}
					}
					if (list != null && list.size() > 0)
					{
						for (WdContentControl cc : list)
						{
							List<WdParagraph> wplist = _phControls.get(cc);
							if (wplist == null)
							{
								wplist = new ArrayList<WdParagraph>();
								_phControls.put(cc, wplist);
							}
							wplist.add((WdParagraph)target);
						}
					}
				}
			}
		}
	}
	
	public List<WdParagraph> getRemovedControlParagraphs(WdContentControl cc)
	{
		if (cc != null && _phControls != null)
			return _phControls.get(cc);
		return null;
	}
	
	public XdmComment getCommentPlaceholder(XdmNode target)
	{
		if (target != null && _phComments != null)
			return _phComments.get(target);
		return null;
	}

	/**
	 * A CommentsDocument returns itself. Otherwise the first comments relationship is loaded once;
	 * while _commentsPart stays null, as when there is no such relationship, each call searches
	 * again.
	 */
	public CommentsDocument getCommentsDocument()
	{
		if (this instanceof CommentsDocument)
			return (CommentsDocument)this;
		if (_commentsPart == null && _documentPart != null && m_package != null)
		{
			try
			{
				PackageRelationshipCollection commentsRels = _documentPart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
				for(PackageRelationship rel : commentsRels)
				{
					if (rel == null)	continue;
					URI target = PackagingURIHelper.resolvePartUri(_documentUri, rel.getTargetURI());
					PackagePartName pName = PackagingURIHelper.createPartName(target);
					PackagePart commentPart = m_package.getPart(pName);
					_commentsPart = commentPart;
					_commentsDocument = new CommentsDocument();
					_commentsDocument.setBaseURI(_sourceFileName);
					_commentsDocument.load(commentPart.getInputStream());
					break;
				}
			}
			catch (InvalidFormatException e)
			{
				e.printStackTrace();
			}
			catch (XMLStreamException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return _commentsDocument;
	}
	
	public WdComment getCommentById(String commentId)
	{
		CommentsDocument doc = getCommentsDocument();
		if (doc != null)
			return doc.getCommentById(commentId);
		return null;
	}
	
	/**
	 * Creates a comments part next to the main part, so /word/document.xml gives
	 * /word/comments.xml, links it and starts an empty comments root. The new document is not
	 * marked modified here, so saveParts2 writes it only after something sets its modified flag.
	 */
	public CommentsDocument createCommentsDocument()
	{
		CommentsDocument doc = getCommentsDocument();
		if (doc == null)
		{
			try
			{
				// build comment relationship
				URI relUri = new URI("comments.xml");
				URI partUri = PackagingURIHelper.resolvePartUri(this._documentUri, relUri);
				this._documentPart.addRelationship(partUri, TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
				PackagePartName partName = PackagingURIHelper.createPartName(partUri);
				// create document part
				_commentsPart = m_package.createPart(partName, "application/vnd.openxmlformats-officedocument.wordprocessingml.comments+xml");
				_commentsDocument = new CommentsDocument();
				_commentsDocument.appendChild(_commentsDocument.createComments());
			}
			catch (Exception e)
			{
				logger.error("create comment document", e);
			}
		}
		return this.getCommentsDocument();
	}
	
	public boolean isModidifed()
	{
		return modified;
	}
	
	public void setModified(boolean v)
	{
		modified = v;
	}
	
	/**
	 * Loaded once from the first settings relationship; an error is logged, kept as the last
	 * exception, and null returned.
	 */
	public SettingsDocument getSettings()
	{
		if (_settingDocument == null)
		{
			try
			{
				PackageRelationshipCollection settingRels = _documentPart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/settings");
				PackageRelationship settingRel = settingRels.size() > 0 ? settingRels.getRelationship(0) : null;
				if (settingRel != null)
				{
					URI target = PackagingURIHelper.resolvePartUri(_documentUri, settingRel.getTargetURI());
					PackagePartName pName = PackagingURIHelper.createPartName(target);
					this._settingsPart = m_package.getPart(pName);
					this._settingDocument = new SettingsDocument();
					this._settingDocument.setBaseURI(this.getBaseURI());
					this._settingDocument.load(this._settingsPart.getInputStream());
				}
			}
			catch(Exception e)
			{
				logger.error("getSettingsDocument()", e);
				lastException = e;
			}
		}
		return this._settingDocument;
	}
		
	/**
	 * Get all revisions
	 */
	public List<XdmElement> getRevisions()
	{
		// Insertions first, then deletions, each in creation order, in a new list on every call.
		List<XdmElement> list = new ArrayList<XdmElement>(_insElements.size() + _delElements.size());
		list.addAll(_insElements);
		list.addAll(_delElements);
		return list;
	}
	
	/**
	 * Pairs field begin and end marks into WdCompiledFldChar ranges, with inner fields as
	 * children, then compiles each range with a reset context. Document order is refreshed first
	 * when the first mark has no position yet. Errors are printed and leave whatever was built.
	 */
	public void compileFields()
	{
		try {
			if (_fldCharElements.size() > 0)
			{
				if (_fldCharElements.get(0).getDocumentOrder() <= 0)
					updateOrders();
			}
			_startFldCharElements = new ArrayList<WdCompiledFldChar>(_fldCharElements.size() / 2);
			int size = _fldCharElements.size();
			WdFldChar wfc;
			for (int i = 0; i < size; i++)
			{
				wfc = _fldCharElements.get(i);
				if ("begin".equals(wfc.getFldCharType()))
				{
					WdCompiledFldChar sBegin = new WdCompiledFldChar(wfc);
					_startFldCharElements.add(sBegin);
					// start field, to find the correct end field
					int next = linkFldCharRange(i, sBegin, size);
					// Scanning resumes at the outer field's end. For begin(0) begin(1) end(2)
					// end(3), the inner begin is linked to end 2, the outer to end 3, and the loop
					// continues after index 3.
					if (next != -1)
					{
						i = next;
					}
				}
			}
			FieldCompileContext context = new FieldCompileContext();
			// Nested fields were also added to this list, so each is compiled on its own as well
			// as through its parent.
			for (WdCompiledFldChar sBegin : _startFldCharElements)
			{
				context.reset();
				sBegin.compile(this, context);
			}
		} catch (Throwable e) {
            e.printStackTrace();
		}
	}

	/*
	 * DOC文档对象
	 */

    private int linkFldCharRange(int index, WdCompiledFldChar wcfc, int size) {
        // Returns the index of the matching end, or -1 when the marks run out; marks of other
        // types, such as separate, are passed over.
        for (int j = index + 1; j < size; j++) {
            WdFldChar wfc = _fldCharElements.get(j);
            String type = wfc.getFldCharType();
            if ("begin".equals(type)) {
                WdCompiledFldChar childField = new WdCompiledFldChar(wfc);
                _startFldCharElements.add(childField);
                wcfc.addChildField(childField);
                int p = linkFldCharRange(j, childField, size);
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
        // Reads the package without building a WordDocument. It counts as a report only when at
        // least two custom XML parts contain an element in the mapping or template namespaces and
        // the main part contains controls; template details are copied in. Errors are printed and
        // give a default result, and a caller-supplied byte stream is closed at the end.
        DocumentInfo docInfo = new DocumentInfo();
        try {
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
            PackageRelationship r = pkg.getRelationshipsByType(
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument").iterator()
                    .next();
            if (r != null) {
                URI uri = PackagingURIHelper.resolvePartUri(new URI("/"), r.getTargetURI());
                document = pkg.getPart(PackagingURIHelper.createPartName(uri));
                if (document == null) {
                    docInfo.setException("未找到Word文档中document.xml文件.");
                    return docInfo;
                }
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
                                            // reset() rewinds the part stream so the template part
                                            // can be parsed from the start.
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
                    // Scanning stops once two matching parts have been found.
                    if (count >= 2)
                        break;
                }
                boolean hasControls = WordUtils.containControls(document);
                if (count >= 2 && hasControls) {
                    docInfo.setXbrlReport(true);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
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
     * True only when the document information marks a report.
     */
    public static boolean isXbrlReport(InputSource input) {
        DocumentInfo info = getDocumentInfo(input);
        if (info != null && info.isXbrlReport()) {
            return true;
        }
        return false;
    }

    /**
     * Flattens each child of the extended-properties root into a name-to-text entry; built once,
     * and a load error leaves whatever was read so far.
     */
    public ExtendedProperties getExtendedProperties() {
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
        // Does nothing before the caches exist; a null mapping means the document's own. Entries
        // go in through cacheControl, which adds without removing any earlier entries for the same
        // controls.
        if (tagControls == null)
            return;
        table.reset();
        table.getLogicTable().initAxisLogicTable(mapping == null ? getMapping() : mapping);
        Iterator<WdLogicRow> itor2 = table.getLogicRows().iterator();
        while (itor2.hasNext()) {
            WdLogicRow row2 = itor2.next();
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
     * Removes every attribute in the custom namespace from the whole tree, then the root's
     * declaration of that namespace prefix.
     */
    public void removeGbiccAttributes() {
        List<XdmAttribute> gbiccAttr = new ArrayList<XdmAttribute>();
        // 清理掉模版属性
        stripGbiccAttributes(getDocumentElement(), gbiccAttr);
        getDocumentElement().removeAttributeNode("xmlns:gbicc");
    }

    /**
     * Attributes are collected before any is removed, so the array being walked is not changed
     * during the loop; the list is shared across the recursion as scratch space and emptied after
     * each element.
     */
    private void stripGbiccAttributes(XdmElement ele, List<XdmAttribute> list) {
        Node[] attrs = null;
        try {
            attrs = ele.getAttributes();
            for (Node attribute : attrs) {
                if (attribute instanceof XdmAttribute) {
                    XdmAttribute attr = (XdmAttribute) attribute;
                    if (ReportConstants.GbiccNamespaceURI.equals(attr.getNamespaceURI()))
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
            list.clear();
        }
        for (XdmNode child = ele.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.isElement() && child instanceof XdmElement)
                stripGbiccAttributes((XdmElement) child, list);
        }
    }

    /**
     * Puts each placeholder paragraph back into the sdtContent holding its PH comment, replacing
     * the comment, but only when the paragraph is detached and the content has no paragraph of its
     * own. Skipped after removeControlsOnly or when no placeholder was recorded.
     */
    private void restoreControlParagraphs() {
        if (_controlRemoved)
            return;
        if (controls.size() == 0 || _commentPhs == null)
            return;
        try {
            Iterator<Map.Entry<XdmComment, XdmNode>> itor = _commentPhs.entrySet().iterator();
            while (itor.hasNext()) {
                Map.Entry<XdmComment, XdmNode> en = itor.next();
                XdmComment key = en.getKey();
                XdmElement comp = key.getParent();
                if (comp == null || !comp.getLocalName().equals("sdtContent"))
                    continue;
                XdmNode value = en.getValue();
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

    /**
     * True when a run of a top-level paragraph has field instruction text containing TOC; only the
     * first w:instrText of each run is examined.
     */
    public boolean hasTOC() {
        List<TopVisualElement> tops = XdmHelper.getTopVisualElements(this.getDocumentElement());
        for (TopVisualElement elem : tops) {
            if (elem instanceof WdParagraph) {
                WdParagraph paragraph = (WdParagraph) elem;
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

    /**
     * Accepts a disclosure date of today or earlier, tomorrow, or, when checking on a Friday, the
     * day three days ahead; any later date is reported as an error, as is a date not in yyyy-MM-dd
     * form. On a Friday, a date three days ahead passes while four days ahead fails.
     */
    public boolean validateDiscDate(ValidateResult result) {
        if (this.getTemplate() == null)
            return true;
        String discDate = this.getTemplate().getDiscloureDate();
        if (StringUtils.isEmpty(discDate))
            return true;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sdf.parse(discDate);
            // Today is formatted and parsed again to drop the time of day, so the comparison is by
            // calendar day.
            String now = sdf.format(new Date());
            Date now2 = sdf.parse(now);
            if (date.getTime() <= now2.getTime())
                return true;
            // 判断是否为当前日期的下一天
            if (sdf.format(XPathDateSpan.calcDate(XPathDateSpan.PlusP1D, now, now).toJavaDate()).equals(discDate))
                return true;
            Calendar cal = Calendar.getInstance();
            cal.setTime(now2);
            int week = cal.get(Calendar.DAY_OF_WEEK);
            if (week == Calendar.FRIDAY) {
                cal.add(Calendar.HOUR, 72);
                if (sdf.format(cal.getTime()).equals(discDate))
                    return true;
            }
            result.addError(new XbrlMessage("COMMON", "可能是提前预校验的报告，注意不要泄漏：" + discDate, MsgLevel.Error, null), null);
            return false;
        } catch (ParseException e) {
            result.addError(new XbrlMessage("COMMON", "公告披露日期设置格式错误：" + discDate, MsgLevel.Error, null), null);
        }
        return false;
    }

    /**
     * True when any table created through createElement has a retagged attribute that parses as
     * true.
     */
    public boolean isRetagged() {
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

    /**
     * 添加自定义章节文档对象
     *
     * @param child
     */
    public void addSectionCustomDocument(WordDocument child) {
        // Null and duplicates are ignored.
        if (_sectionCustomDocuments == null)
            _sectionCustomDocuments = new ArrayList<WordDocument>();
        if (child != null && !_sectionCustomDocuments.contains(child))
            _sectionCustomDocuments.add(child);
    }

    /**
     * Cached until resetTopVisualElements; mergeSiblingTable edits this cached list directly.
     */
    public List<TopVisualElement> getTopVisualElements() {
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
        // A null mapping means the document's own; an error ends the loop and is logged.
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
        // Walks the top elements from the end, starting with the last sectPr read. A paragraph
        // carrying a sectPr starts the section that applies to it and to the elements before it.
        // For tops P1, P2 with sectPr A, T3 and body sectPr B: T3 gets B, while P2 and P1 get A.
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

        lastSectPr = _sectPrElements.get(_sectPrElements.size() - 1); // 最后章节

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

    /**
     * Finds the section mapping for the control's source tag, then a section element named after
     * it whose id is absent, equals the control's version id, or equals its numeric id read as
     * unsigned; that section, or its sys child, counts. Failing that, a section found by either
     * name that holds a sys child counts.
     */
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

                String sesionName = !StringUtils.isEmpty(sesion.getPrimarySection()) ? sesion.getPrimarySection() : sesion.name;
                String sesionName_ = sesion.name;

                XdmElement root = customizeDocument.getDocumentElement();
                XdmElement sys = null;
                if (root != null) {
                    String sessionid = null;
                    String scid_ = null;
                    if (sectionControl != null) {
                        // A negative id is read as unsigned 32-bit: -1 becomes 4294967295. A
                        // non-numeric id throws, is printed, and the method returns false.
                        int scid = Integer.parseInt(sectionControl.getId());
                        if (scid < 0) {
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

	/*
	 * Word文档。
	 */

	public void bugfixSectionControl(MapSection section, WordDocument templatedoc) {
        // Wraps runs of top-level elements that hold this section's placeholder controls, and are
        // not inside another section control, into new section content controls. For repeatable
        // sections a new run also starts whenever placeholder order goes backwards, so each
        // repetition gets its own wrapper.
        if (section == null)
            return;
        OrderedList sectionList = section.findMiniPlaceholder(null);
        if (sectionList.size() == 0)
            return;
        // Positions must be valid before elements are sorted by document order.
        if (getDocumentElement().docPosition()==0)
            updateOrders(); // 确保文档顺序和内部位置是合适的
        if(section.getRepeatable() == RepeatType.Section)
        {
            List<TopVisualElement> list = new ArrayList<TopVisualElement>();
            Map<TopVisualElement,IMapInfo> lastChilds = new HashMap<TopVisualElement,IMapInfo>();
            int count = sectionList.size();
            for (int ic = 0; ic < count; ic++)
            {
                IMapInfo map = (IMapInfo)sectionList.get(ic);
                List<IWordControl> ctrlList = getContentControlsFromName(map.getName());
                if (ctrlList == null || ctrlList.size() == 0)
                    continue;

                for (IWordControl cc : ctrlList)
                {
                    // 跳过未挂接到文档上的控件
                    if (!cc.getDom().isRooted())
                        continue;
                    TopVisualElement parent = XdmHelper.getParentTopVisualElement(cc.getDom());
                    if (parent == null)
                    {
                        List<TopVisualElement> childlist1 = XdmHelper.getTopVisualElements(cc.getDom());
                        for (TopVisualElement element1 : childlist1)
                        {
                            if (((XdmElement)element1).getParent() != null)
                            {
                                if (list != null && !list.contains(element1))
                                {
                                    list.add(element1);
                                    lastChilds.put(element1, map);
                                }
                            }
                        }
                    }
                    else if ((parent instanceof XdmElement) && ((XdmElement)parent).getParent() != null)
                    {
                        if (list != null && !list.contains(parent))
                        {
                            list.add(parent);
                            lastChilds.put(parent, map);
                        }
                    }
                }

            }
            if (list.size() == 0) return;
            if (((XdmElement)list.get(0)).docPosition()<=0) updateOrders();     // 排序前确保位置有效
            Collections.sort(list);
            // infolist holds, for each sorted element, its placeholder's index in the section
            // list, so a drop marks the next repetition. Indexes 0,1,2,0,1 give one wrapper around
            // the first three elements and one around the last two.
            int[] infolist = new int[list.size()];
            for (int i = 0; i < list.size(); i++)
                infolist[i] = sectionList.indexOf(lastChilds.get(list.get(i)));
            int count2 = list.size();
            for (int i = 0; i < count2; i++)
            {
                TopVisualElement parent = list.get(i);
                int lastord = infolist[i];
                XdmElement ele = parent instanceof XdmElement ? (XdmElement)parent : null;
                if (ele != null)
                {
                    IMapInfo p = getMapping().getMapping(XdmHelper.getTopContentControl(ele));
                    MapSection p2 = p instanceof MapSection ? (MapSection)p : null;
                    if (p2 == null)
                    {
                        // A last element with nothing after it is wrapped alone.
                        if (i + 1 == count2)
                        {
                            wrapElementsInSection(section, list, i, i, templatedoc, true);    //add block controls for repeat section
                        }
                        for (int i2 = i + 1; i2 < count2; i2++)
                        {
                            XdmElement top2 = list.get(i2) instanceof XdmElement ? (XdmElement)list.get(i2): null;
                            int ord = infolist[i2];
                            if (top2 != null)
                            {
                                p = getMapping().getMapping(XdmHelper.getTopContentControl(top2));
                                MapSection map2 = p instanceof MapSection ? (MapSection)p : null;
                                if (map2 == null && ord > lastord)
                                {
                                    if (i2 == count2 - 1)
                                        wrapElementsInSection(section, list, i, i2, templatedoc, true);    //add block controls for repeat section
                                    lastord = ord;
                                }
                                else
                                {
                                    //有其他section控件或者后面的控件都在section之前，采用wrapelement方式完成；
                                    if (map2 != null)
                                    {
                                        // Another section control ends the run before it; i jumps
                                        // to it, and the outer loop's increment moves past it.
                                        wrapElementsInSection(section, list, i, i2 - 1, templatedoc, true);
                                        i = i2;
                                        break;
                                    }
                                    else if (ord <= lastord)
                                    {
                                        wrapElementsInSection(section, list, i, i2 - 1, templatedoc, true);
                                        i = i2 - 1;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Without repetition, elements are grouped until another section control appears; a
            // one-element list is wrapped alone.
            List<TopVisualElement> list = new ArrayList<TopVisualElement>();
            int count = sectionList.size();
            for (int ic = 0; ic < count; ic++)
            {
                IMapInfo map = (IMapInfo)sectionList.get(ic);
                List<IWordControl> ctrlList = getContentControlsFromName(map.getName());
                if (ctrlList == null || ctrlList.size() == 0)
                    continue;

                for (IWordControl cc : ctrlList)
                {
                    // 跳过未挂接到文档上的控件
                    if (!cc.getDom().isRooted())
                        continue;
                    TopVisualElement parent = XdmHelper.getParentTopVisualElement(cc.getDom());
                    if (parent == null)
                    {
                        List<TopVisualElement> childlist1 = XdmHelper.getTopVisualElements((XdmNode)cc, null);
                        for (TopVisualElement element1 : childlist1)
                        {
                            if (element1 instanceof XdmElement && ((XdmElement)element1).getParent() != null)
                            {
                                if (list != null && !list.contains(element1))
                                {
                                    list.add(element1);
                                }
                            }
                        }
                    }
                    else if (parent != null && parent instanceof XdmElement && ((XdmElement)parent).getParent() != null)
                    {
                        if (list != null && !list.contains(parent))
                            list.add(parent);
                    }
                }

            }
            Collections.sort(list);
            int count2 = list.size();

            for (int i = 0; i < count2; i++)
            {
                TopVisualElement parent = list.get(i);
                XdmElement ele = parent instanceof XdmElement ? (XdmElement)parent : null;
                if (ele != null)
                {
                    IMapInfo p = getMapping().getMapping(XdmHelper.getTopContentControl(ele));
                    MapSection p2 = p instanceof MapSection ? (MapSection)p : null;
                    if (p2 == null)
                    {
                        if (count2 == 1)
                        {
                            wrapElementsInSection(section, list, i, i, templatedoc, true);    //add block controls for repeat section
                        }
                        for (int i2 = i + 1; i2 < count2; i2++)
                        {
                            XdmElement top2 = list.get(i2) instanceof XdmElement ? (XdmElement)list.get(i2): null;
                            if (top2 != null)
                            {
                                p = getMapping().getMapping(XdmHelper.getTopContentControl(top2));
                                MapSection map = p instanceof MapSection ? (MapSection)p : null;
                                if (map != null)
                                {
                                    wrapElementsInSection(section, list, i, i2 - 1, templatedoc, true);
                                    i = i2;
                                    break;
                                }
                                if (i2 == count2 - 1)
                                    wrapElementsInSection(section, list, i, i2, templatedoc, true);    //add block controls for repeat section
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * 缓存控件。
	 * 
	 * @param ctrl 控件。
	 */
	public void addControlCache(IContentControl ctrl) {
		// Does nothing before the tag cache exists; unlike cacheControl, no id entry is recorded.
		if (tagControls == null)
			return;
		String key = ctrl.getTag();
		Object val = tagControls.get(key);
		// A tag maps to one control or to an array of controls; a single control is kept as the
		// first entry. A control already present is not added again. A new control goes into a
		// fresh, longer IWordControl array, so the stored array is replaced rather than changed.
		IContentControl[] list = val instanceof IContentControl[] ? (IContentControl[])val : val instanceof IContentControl ? new IContentControl[] { (IContentControl)val } : null;
		if (list == null || !Arrays.asList(list).contains(ctrl)) {
		    IContentControl[] mlist;
		    if (list == null) 
		        mlist = new IWordControl[] { (IWordControl)ctrl };
		    else {
		        List facelist = new ArrayList(Arrays.asList(list));
		        facelist.add(ctrl);
		        mlist = (IContentControl[])facelist.toArray(new IWordControl[facelist.size()]);
		    }
		    tagControls.put(key, mlist);
		}
	}

	/**
	 * Maps the list range to positions among the document's top-level elements. With processtmpdoc
	 * set, the range is split at elements whose controls belong to another section, and each part
	 * holding section content is wrapped by a non-splitting recursive call. Otherwise the start
	 * may move back to take in an introductory paragraph before the covered body children move
	 * into a new cached control.
	 */
	private void wrapElementsInSection(MapSection section, List<TopVisualElement> list, int indexOfBodyTop, int indexOfBodyEnd, WordDocument templatedoc,boolean processtmpdoc) {
		List<TopVisualElement> bodyTops = this.getTopVisualElements();
		int start = bodyTops.indexOf(list.get(indexOfBodyTop));
		// loc is the end's position searched from start onward: start 4 with the end found three
		// places later gives loc 7. A missing end gives start - 1 and returns below.
		int loc = bodyTops.subList((start == -1) ? 0 : start, bodyTops.size()).indexOf(list.get(indexOfBodyEnd)) + start;
		if (loc < start || start == -1) return;

		if (processtmpdoc)
		{
			// 按是否属于本Section拆分区间，分别包装属于本Section的连续部分
			int rangeStart = start;
			int lastInSection = start;
			boolean hasSectionItem = false;
			DocumentMapping ownerDocument = section.getOwnerDocument();
			for (int i = start; i <= loc; i++)
			{
				WdContentControl cc = XdmHelper.getParentOrChildControl(bodyTops.get(i) instanceof XdmElement ? (XdmElement)bodyTops.get(i) : null);
				if (cc == null)
					continue;
				IMapInfo mapping = ownerDocument.getMapping(cc.getTag());
				MapInfo info = mapping instanceof MapInfo ? (MapInfo)mapping : null;
				boolean inSection = info != null && info.getTrueSection() == section;
				if (inSection)
				{
					lastInSection = i;
					hasSectionItem = hasSectionItem || inSection;
				}
				// An element outside the section closes the current run, which is cut back to the
				// last in-section element when that lies after the run start, and wrapped if it
				// held section content.
				if ((info == null || !inSection) && i != loc)
				{
					int from = rangeStart;
					int to = i - 1;
					if (to > lastInSection && lastInSection > rangeStart)
						to = lastInSection;
					if (to >= from && hasSectionItem)
					{
						wrapElementsInSection(section, bodyTops, from, to, templatedoc, false);
						hasSectionItem = false;
					}
					rangeStart = i + 1;
				}
			}
			// 已拆分包装，不再整体包装；最后一段若含本Section内容，同样包装
			if (rangeStart != start)
			{
				if (rangeStart <= loc && hasSectionItem)
					wrapElementsInSection(section, bodyTops, rangeStart, loc, templatedoc, false);
				return;
			}
		}

		boolean foundTemplateCtrl = false;
		if (templatedoc != null)
		{
			IWordControl ctrl = templatedoc.getContentControlFromName(section.getName());
			if(ctrl != null)
			{
				foundTemplateCtrl = true;
				boolean isNeedReset = false;
				// 模板中首个非空段落若无子节点，则向前查找文本相同的段落作为起点
				List<TopVisualElement> childs = XdmHelper.getTopVisualElements(ctrl instanceof XdmNode ? (XdmNode)ctrl : null, null);
				for(int ci=0;ci<childs.size();ci++)
				{
					TopVisualElement child = childs.get(ci); 
					WdParagraph p = child instanceof WdParagraph?(WdParagraph)child:null;
					if(p == null || !StringUtils.isEmpty(StringHelper.trimAll(p.getInnerText()))) 
					{
						if(p != null && p.getFirstChild() == null)
						{
							// Looks back over at most six preceding top elements, stopping at
							// anything that is not a paragraph or is a paragraph with a control.
							for (int i = start - 1,cnt=0; i > -1 && cnt++ <= 5; i--)
                            {
                                WdParagraph prev = bodyTops.get(i) instanceof WdParagraph?(WdParagraph)bodyTops.get(i):null;
                                if (prev == null || prev.isWithControl()) break;
                                if (StringUtils.equals(prev.getInnerText2(), p.getInnerText2()))
                                { 
                                    start = i;
                                    isNeedReset = true;
                                    break;
                                }
                            }
                            if (!isNeedReset) continue;
						}
                        break;
					}
				}
			}
		}

		if (!foundTemplateCtrl && !StringUtils.isEmpty(section.getSelectionKeyCheck()))
		{
			// 向前查找包含选择关键字的段落作为起点
			int keyTop = start;
			// The selection key is split on | and &; keys starting with ! are ignored. Each key
			// moves the start back to the nearest of up to five paragraphs before the current
			// start that contain it.
			String[] keys = StringUtils.split(section.getSelectionKeyCheck(), "|&");
			for (String key : keys)
			{
				if (key.startsWith("!") || StringUtils.isEmpty(key))
					continue;
				int limit = keyTop - 6;
				for (int i = keyTop - 1; i > limit && i > -1; i--)
				{
					TopVisualElement p = bodyTops.get(i);
					WdParagraph pp = p instanceof WdParagraph?(WdParagraph)p:null;
					if (pp == null || pp.isWithControl())
						break;
					if (pp.getInnerText2().contains(key))
					{
						keyTop = i;
						break;
					}
				}
			}
			if (keyTop != start)
				start = keyTop;
		}

		XdmElement body = bodyTops.get(start) instanceof XdmElement ?(XdmElement)bodyTops.get(start) : null;
		List<XdmElement> col = new ArrayList<XdmElement>();
		// The wrapper is inserted in the parent of the first body child; later body children are
		// gathered once each and appended in order.
		XdmElement ele = XdmHelper.getBodyChildElement(body);
		XdmElement par = ele.getParent();
		if (par == null) return;
		col.add(ele);

		for (int i = start + 1; i <= loc; i++) {
			XdmElement out = bodyTops.get(i) instanceof XdmElement ? (XdmElement)bodyTops.get(i):null;
			if (out != null) {
				XdmElement child = XdmHelper.getBodyChildElement(out);
				if (!col.contains(child))
					col.add(child);
			}
		}
		
		// The control takes the section's caption and name through createContentControl(IMapInfo),
		// which also adds it to controls.
		WdContentControl c = createContentControl(section);
		par.insertBefore(c, ele);
		XdmElement ex = c.getContent();
		ex.appendChild(ele);
		
		//append other elements
		for (int i = 1; i < col.size(); i++) {
			XdmElement item = col.get(i);
			if (item != null)
				ex.appendChild(item);
		}
		//cache control
		cacheControl(c);
	}

	/**
	 * 创建映射和模板部件。
	 * 
	 * @throws InvalidFormatException 
	 * @throws URISyntaxException 
	 * @throws IOException 
	 */
	public void createTemplate() throws IOException, URISyntaxException, InvalidFormatException {
		// Creates empty mapping and template objects when missing. An existing part is overwritten
		// with an empty root; a missing one is created under /customXml, linked from the main part
		// and given a props part naming its schema.
		if (_mapping == null || _template == null) {
			if (_mapping == null) {
				// mapping
				if (_mappingPart != null) {
					_mappingPart.getOutputStream().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><m:mapping xmlns:m=\"http://mapping.word.org/2012/mapping\" />".getBytes(CLRString.UTF8));
					_mapping = new DocumentMapping();
				} else {
					URI uri = new URI("/customXml/mapping.xml");
					_mappingPart = m_package.createPart(PackagingURIHelper.createPartName(uri), "application/xml");
					_documentPart.addRelationship(uri, TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
					_mappingPart.getOutputStream().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><m:mapping xmlns:m=\"http://mapping.word.org/2012/mapping\" />".getBytes(CLRString.UTF8));
					URI propPart = new URI("/customXml/mappingProps.xml");
					_mappingPart.addRelationship(propPart, TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps");
					PackagePart part = m_package.createPart(PackagingURIHelper.createPartName(propPart), "application/vnd.openxmlformats-officedocument.customXmlProperties+xml");
					StringBuilder xml = new StringBuilder();
					xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					xml.append("<ds:datastoreItem ds:itemID=\"{5108520E-A666-4294-99DC-B0B92D0D8397}\" xmlns:ds=\"");
					xml.append("http://schemas.openxmlformats.org/officeDocument/2006/customXml").append("\">");
					xml.append("<ds:schemaRefs>");
					xml.append("<ds:schemaRef ds:uri=\"http://mapping.word.org/2012/mapping\"/>");
					xml.append("</ds:schemaRefs>");
					xml.append("</ds:datastoreItem>");
					OutputStream stream = part.getOutputStream();
					try {
						stream.write(xml.toString().getBytes(CLRString.UTF8));
						stream.flush();
					} finally {
						stream.close();
					}

					_mapping = new DocumentMapping();
				}
			}

			// template
			if (_template == null) {
				if (_templatePart != null) {
					_templatePart.getOutputStream().write("<t:template xmlns:t=\"http://mapping.word.org/2012/template\" />".getBytes(CLRString.UTF8));
					_template = new XmtTemplate(null);
				} else {
					URI uri = new URI("/customXml/template.xml");
					_templatePart = m_package.createPart(PackagingURIHelper.createPartName(uri), "application/xml");
					_documentPart.addRelationship(uri, TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
					_templatePart.getOutputStream().write("<t:template xmlns:t=\"http://mapping.word.org/2012/template\" />".getBytes(CLRString.UTF8));
					URI libtPart = new URI("/customXml/templateProps.xml");
					_templatePart.addRelationship(libtPart, TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps");
					PackagePart part = m_package.createPart(PackagingURIHelper.createPartName(libtPart), "application/vnd.openxmlformats-officedocument.customXmlProperties+xml");
					StringBuilder xml = new StringBuilder();
					xml.append("<ds:datastoreItem ds:itemID=\"{88C0ED0B-D1B1-4ADB-AA7F-50BE1454A527}\" xmlns:ds=\"");
					xml.append("http://schemas.openxmlformats.org/officeDocument/2006/customXml").append("\">");
					xml.append("<ds:schemaRefs>");
					xml.append("<ds:schemaRef ds:uri=\"http://mapping.word.org/2012/template\"/>");
					xml.append("</ds:schemaRefs>");
					xml.append("</ds:datastoreItem>");
					OutputStream stream = part.getOutputStream();
					try {
						stream.write(xml.toString().getBytes(CLRString.UTF8));
						stream.flush();
					} finally {
						stream.close();
					}

					_template = new XmtTemplate(null);
				}
			}
		}
	}

	/**
	 * 合并紧邻的同结构的表格。
	 */
	public void mergeSiblingTable() {
		// Works on a copy of the top-level list. A table absorbs later tables of equal column
		// count while only section paragraphs or paragraphs without runs lie between. Merging
		// stops at a total label in the first cell of the last row or a header label in the next
		// table's first row; the paragraphs between are removed and the merge point recorded.
		List<TopVisualElement> list = new ArrayList<TopVisualElement>(this.getTopVisualElements());
		int count = list.size();
		for (int i = 0; i < count; i++) {
			WdTable table1;
			TopVisualElement top = list.get(i);
			if (top instanceof WdTable) {
				table1 = (WdTable)top;
				for (int i2 = i + 1; i2 < count; i2++) {
					WdTable table2;
					TopVisualElement top2 = list.get(i2);
					if (top2 instanceof WdTable) {
						table2 = (WdTable)top2;
					} else {
						// The loop stops at a paragraph that is not a section paragraph and has
						// runs; other paragraphs are stepped over.
						if (!(((WdParagraph)top2).isSection() || !((WdParagraph)top2).containsRun())) {
							break;
						}
						continue;
					}

					if (table1.getColumnCount() != table2.getColumnCount()) {
						break;
					}
					
					WdCell cell = table1.getCell(table1.getRows().size()-1,0);
					//第一列合计在末行则不合并
					if(cell != null && "合计".equals(CLRString.trimAll(cell.getInnerText()))) {
						break;
					}

					// 后一表格首行为表头时不合并
					boolean isMerged = false;
					for (WdCell c : table2.getRow(0).getCells()) {
						String text = CLRString.trimAll(c.getInnerText());
						if ("项目".equals(text) || "期初余额".equals(text) || "期末余额".equals(text)) {
							isMerged = true;
							break;
						}
					}
					if(isMerged) {
						break;
					}

					// index is the first table's last row before merging, so a 5-row table records
					// 4 for addMergeIndex.
					int index = table1.getRows().size() - 1;
					// 逐行复制
					for (WdRow row : table2.getRows()) {
						table1.appendChild(row);
					}
					
					for(int idp=i+1;idp<i2;idp++) {
						if(!(list.get(idp) instanceof WdParagraph)) continue;
						WdParagraph cp = (WdParagraph) list.get(idp);
						cp.getParent().removeChild(cp);
					}
					
					table1.reset();
					// No break follows, so the inner loop keeps testing later tables against the
					// enlarged first table; i tracks the last merged table so the outer loop
					// resumes after it.
					i=i2;
					
					this.getTopVisualElements().remove(table2);
					this.getTables().remove(table2);
					
					table2.getParent().removeChild(table2);
					
					table1.addMergeIndex(index);
				}
			}
		}
	}
}
