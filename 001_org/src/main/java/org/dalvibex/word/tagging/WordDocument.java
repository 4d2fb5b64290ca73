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

/**
 * A WordprocessingML main document held as an XDM tree, together with the OPC package it came
 * from, its related parts, and the tagging state built over it.
 */
public class WordDocument extends XdmDocument implements IWordDocument
{
	/**
	 * Option key names kept as plain strings; compare them verbatim.
	 */
	public static final String disableAutoTag = "disableAutoTag";
	public static final String patchTagged = "patchTagged";
	public static final String ignoreCheck = "ignoreCheck";
	private static final Logger logger = Logger.getLogger(WordDocument.class);

	/**
	 * Names in the gbicc namespace mark tagging data added to the Word XML; they are distinct from
	 * any w: name with the same local part.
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
	 * Namespace and relationship-type URIs must match the package XML exactly, character for
	 * character, or lookups find nothing.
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
	/**
	 * Relationship type strings for header, footer and extended-properties parts, compared against
	 * relationship types in the package.
	 */
	public static final String headerRelationType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/header";
	public static final String footerRelationtype = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer";
	public static final String extendedPropertiesRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties";
	private List<WdTable> _tables = new ArrayList<WdTable>();

	/**
	 * Returns the live list held by this document, not a copy, so caller changes alter the
	 * document's table set.
	 */
	public List<WdTable> getTables()
	{
		return _tables;
	}

	/**
	 * Returns the live control list itself; additions or removals by the caller are seen by this
	 * document.
	 */
	public List<WdContentControl> getContentControls()
	{
		return this.controls;
	}

	private String instancePath;

	/**
	 * Never returns null: a null path is replaced by the empty string and kept, so later calls see
	 * the same value.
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
	 * rId and id are equal names (r:id); either can be used.
	 */
	public static final QName rId = IQName.get(rURI, "id");
	public static final QName val = IQName.get(w_NSURI, "val");
	/**
	 * wQName and w are the same name (w:w), as are run and r (w:r) and name and w_name (w:name).
	 */
	public static final QName wQName = IQName.get(w_NSURI, "w");
	public static final QName hint = IQName.get(w_NSURI, "hint");
	public static final QName type = IQName.get(w_NSURI, "type");
	public static final QName styleId = IQName.get(w_NSURI, "styleId");
	public static final QName style = IQName.get(w_NSURI, "style");

	private OPCPackage m_package;

	public OPCPackage getPackage()
	{
		return m_package;
	}

	/**
	 * Both constructors must size the name array to TagIndex.count before any element name is
	 * looked up by tag index. This one leaves the package null, so getPackage and
	 * getOpenXmlPackage return null until a package is set elsewhere.
	 */
	public WordDocument()
	{
		super.initNameArray(TagIndex.count);
	}

	public WordDocument(OPCPackage pkg)
	{
		super.initNameArray(TagIndex.count);
		m_package = pkg;
	}

	public List<WdHeaderReference> getHeaders()
	{
		return headers;
	}

	private Map<String, Object> idControls;

	private Map<String, Object> tagControls;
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
	 * This name has an empty namespace, matching an attribute written without a prefix; a w: or r:
	 * qualified descr would not match it.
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
	/**
	 * The standard xml:space attribute, which controls whether whitespace in text elements is
	 * kept.
	 */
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
	/**
	 * Chart names use the DrawingML chart namespace, not the main DrawingML namespace in aURI.
	 */
	public static final QName chart = IQName.get(xmlnsChart, "chart");
	public static final QName externalData = IQName.get(xmlnsChart, "externalData");

	private List<WdHeaderReference> headers;
	private List<WdParagraph> _listParagraphs;
	private int _paragraphId;
	private List<WdContentControl> _newControls = null;
	private boolean _loggingNewControl = false;

	private Map<XdmNode, XdmComment> _phComments;
	private Map<XdmComment, XdmNode> _commentPhs;
	private Map<WdContentControl, List<WdParagraph>> _phControls;
	private List<XdmElement> _delElements = new ArrayList<XdmElement>();
	private List<XdmElement> _insElements = new ArrayList<XdmElement>();
	private List<WdFldChar> _fldCharElements = new ArrayList<WdFldChar>();
	private List<WdSectPr> _sectPrElements = new ArrayList<WdSectPr>();

	private boolean _sectPrInitialized;
	private List<WdCompiledFldChar> _startFldCharElements;
	private CommentsDocument _commentsDocument;
	private ExtendedProperties _extendedProperties;
	private List<TopVisualElement> _topVisualElements;
	private List<WdContentControl> controls = new ArrayList<WdContentControl>();
	private WdOpenOption _options;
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

	/**
	 * Same field as getPackage; the two getters always return the same object.
	 */
	public OPCPackage getOpenXmlPackage()
	{
		return m_package;
	}

	private PackagePart _documentPart;
	private PackagePart _bindingPart;
	private PackagePart _mappingPart;
	private PackagePart _templatePart;
	private PackagePart _commentsPart;

	private Map<String, PackagePart> _imageParts;
	private DocumentMapping _mapping;
	private XdmDocument _customizeContentDoc;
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
	 * while reading is printed, not thrown. The method then returns this document without opening
	 * anything, so callers cannot tell a failed open from a skipped one.
	 */
	public WordDocument open(InputSource input, WdOpenOption options) throws Exception
	{
		String systemId = input.getSystemId();
		InputStream byteStream = input.getByteStream();
		OPCPackage opcp = null;
		if (byteStream != null)
		{
			try
			{
				opcp = OPCPackage.open(byteStream);
			}
			catch (InvalidFormatException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// With no byte stream, the system id must name a file on disk. A missing file is the
			// one failure here that reaches the caller, as FileNotFoundException.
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
					e.printStackTrace();
				}
			}
		}

		// Only a package that actually opened is handed to the three-argument open; otherwise this
		// document is left as it was.
		if (opcp != null)
			return open(systemId, opcp, options);
		return this;
	}

	/**
	 * Writes the main document XML back into its package part. It does so only when the document
	 * was opened with the MainDocument option and a document part is set; in every other case it
	 * returns without writing and without error.
	 */
	public void saveParts() throws IOException
	{
		if (_options != null && _options.contains(WdOpenOption.MainDocument) && _documentPart != null)
		{
			// This must run before save so the serialized XML contains the restored control
			// paragraphs rather than the in-memory working layout.
			this.restoreControlParagraphs();
			this.save(_documentPart.getOutputStream());
		}
	}

	public URI getDocumentUri()
	{
		return _documentUri;
	}

	private URI _documentUri;
	private WordDocument _glossary;
}
