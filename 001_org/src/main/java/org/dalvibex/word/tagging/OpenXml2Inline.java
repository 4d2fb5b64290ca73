/*
 * Turns a Word document, together with its content-control mapping and an optional XBRL instance,
 * into Inline XBRL XHTML. In multi-page mode it writes one .xhtml file per chapter page plus
 * outline.json; in single-page mode it writes one static HTML file. toHtmlPages opens or reuses
 * the WordDocument, completes its mapping and calls wordToHtml. wordToHtml builds the head, the
 * CSS and the hidden ix:header, loads the outline tree, then walks the body through convertNode,
 * convertChildren, convertParagraph, convertTable and convertControl. All of these share one
 * HtmlDocument whose body is cut back to the current page div each time savePageWithFooter writes
 * a finished page. setSinglePage, setStorage, setXbrlInstance and setTocNavPane are read during
 * wordToHtml, so they must be called before toHtmlPages.
 */
package org.dalvibex.word.tagging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gbicc.xbrl.core.Context;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.SchemaRef;
import net.gbicc.xbrl.core.Unit;
import net.gbicc.xbrl.core.XbrlInstance;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.dalvibex.html.HtmlDocument;
import org.dalvibex.html.HtmlElement;
import org.dalvibex.html.ImageInfo;
import org.dalvibex.html.ImageInfoCollection;
import org.dalvibex.html.PageContent;
import org.dalvibex.html.PageInfo;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.report.DataFixer;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.report.ReportAttachment;
import org.dalvibex.word.report.TemplateHelper;
import org.dalvibex.word.report.XbrlStorage;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.AxisValue;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DefaultKeyAction;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.HAlign;
import org.dalvibex.word.template.mapping.IKeyAction;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.IObjectWithHelp;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.template.mapping.UsageType;
import org.dalvibex.word.utils.DrawingHelper;
import org.dalvibex.word.utils.EMFConvertor;
import org.dalvibex.word.utils.JSonHelper;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.WdMeasure;
import org.dalvibex.word.utils.WordInputSource;
import org.dalvibex.word.utils.XdmHelper;
import org.xml.sax.InputSource;

import system.io.FastByteArrayInputStream;
import system.io.IOHelper;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.util.Pair;

/**
 * Keeps all conversion state in instance fields, such as the current page, page ids, mapped infos
 * and the shared text buffer. An instance therefore holds the result of one conversion, and the
 * fields are not reset between runs except where toHtmlPages clears them.
 */
public class OpenXml2Inline extends OpenXml2HtmlBase {
	
	/**
	 * Namespace URI that the ix: prefix is bound to. convertControl compares an element's
	 * namespace with this same literal to decide whether the inline span can be unwrapped.
	 */
	public static final String ix_NamespaceURI = "http://www.dalvibex.org/2013/inlineXBRL";
	/**
	 * Literal entity text. savePageWithFooter compares page text against it when deciding whether
	 * a trailing page is empty.
	 */
	public static final String htmlNBSP = "&nbsp;";
	/**
	 * Numeric-entity forms of special characters, appended as text. The serializer escapes their
	 * ampersand, and the cleanup loops in wordToHtml, flushDocument and savePageWithFooter turn
	 * "&amp;#160;" back into "&#160;".
	 */
	public static final String nbsp = "&#160;";
	public static final String quot  = "&#34;";
	public static final String amp   = "&#38;";
	public static final String lt    = "&#60;";
	public static final String gt    = "&#62;";
	/**
	 * When true, toc.css is prepended to the styles, and flushDocument replaces a marker comment
	 * in the body with a nav list built from the outline.
	 */
	private boolean tocNavPane;
	public static final String ensp = "&ensp;";
	
	public boolean isTocNavPane() {
		return tocNavPane;
	}

	public void setTocNavPane(boolean tocNavPane) {
		this.tocNavPane = tocNavPane;
	}

	/**
	 * Optional output sink. When set, every page, image and JSON file goes through putEntry
	 * instead of being written to the file system under _outPath.
	 */
	private XbrlStorage storage;

	public XbrlStorage getStorage() {
		return storage;
	}

	public void setStorage(XbrlStorage storage) {
		this.storage = storage;
	}

	public XbrlInstance getXbrlInstance() {
		return xbrlInstance;
	}

	/**
	 * Besides storing the instance, gives every tuple fact that has no id a generated one, because
	 * convertTable and convertControl write parent.getId() into tupleRef attributes. The counter
	 * runs across all fact lists in a single call, so the first id-less tuple becomes ixt_1, the
	 * next ixt_2, and so on.
	 */
	public void setXbrlInstance(XbrlInstance xbrlInstance) {
		this.xbrlInstance = xbrlInstance;
		
		if( xbrlInstance == null )
		  	return;
		
		// 给所有复合数据项事实添加ID
		int ixtCount = 0;
		// getAllFacts(true) returns a map whose values are lists of facts; each list is cast and
		// scanned.
		for (Object item : xbrlInstance.getAllFacts(true).values()) {
			for (Fact fact : (List<Fact>) item) {
				// Facts that already have an id keep it, and only tuples are numbered. Plain item
				// facts are referenced by contextRef and name, not by id.
				if( fact.isTuple() &&StringUtils.isEmpty(fact.getId())){
					fact.setId("ixt_" + (++ixtCount));
				}
			}
		}
	}
  
	private XbrlInstance xbrlInstance;
	
    /**
     * Single-page mode switches off page splitting, footers and outline.json; savePageWithFooter
     * then delegates to flushDocument, which writes htmlFileName.
     */
    protected boolean singlePage;
    private String htmlFileName;
    private ReportAttachment reportAttachment;
  
  
	public boolean isSinglePage() {
		return singlePage;
	}

	/**
	 * An empty or null file name falls back to static.html. The attachment, if given, is appended
	 * to the current page content when flushDocument writes the single file.
	 */
	public void setSinglePage(boolean singlePage,
			String htmlFileName, ReportAttachment reportAttachment) {
		this.singlePage = singlePage;
		if( StringUtils.isEmpty(htmlFileName) ){
			this.htmlFileName = "static.html";
		}else{
			this.htmlFileName = htmlFileName;
		}
		this.reportAttachment = reportAttachment;
	}

	/**
	 * Entry point for an input stream. A WordInputSource that already carries a loaded
	 * WordDocument is reused after loading all its parts; otherwise the stream is opened as an OPC
	 * package. Any exception, including an I/O failure while writing pages, is printed and
	 * swallowed, so a caller sees no error and may find partial output.
	 */
	public void toHtmlPages(ServerContext ctx, InputSource is,
			String outPath){
    	try {
			WordDocument doc = null;
			// The local byte stream is not read in this case; the already parsed document is used
			// directly.
			if( is instanceof WordInputSource ){ //本地已经装载好的WordInputSource可直接使用
				WordInputSource wis = (WordInputSource)is; 
				if( wis.getWordDocument() != null ){
					doc = wis.getWordDocument();
					doc.loadParts( WdOpenOption.All );  //装载所有的parts
				}
			}
			
			if( doc == null ){ //重新装载word
		        OPCPackage pkg = OPCPackage.open(is.getByteStream());
		        WdOpenOption option = WdOpenOption.All;
		        doc = new WordDocument(pkg).open(is.getSystemId(), pkg, option);
			}
			//执行修订,将全部接受变更
			doc.acceptRevisions();
	        // Revisions are accepted before anything else reads the document, so inserted and
	        // deleted text is already resolved when the mapping and the outline tree are built.
	        this._document = doc;

	        this.mapping = doc.getMapping();
	        this.template = doc.getTemplate();
	        //补充图形及其附加类型的映射
	        TemplateHelper helper = new TemplateHelper(ctx, this._document);
	        // completeMapping adds mappings for drawings and their related types to the same
	        // DocumentMapping object that later lookups in convertNode and convertControl use.
	        helper.completeMapping(this.mapping, this._document.getTemplate());
	        
	        _outPath = outPath;
	        // Page bookkeeping from an earlier run is dropped here. pageIds, mappedInfos and the
	        // HTML document fields are not reset, so a second run on the same instance starts from
	        // their old contents.
	        this.pageInfos.clear();
	        this.currentPage = null;
	        wordToHtml();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	private XmtTemplate template;
	/**
	 * Reads the template from the current document rather than returning the template field, which
	 * is filled only by the stream overload or lazily in convertParagraph.
	 */
	public XmtTemplate getTemplate(){
		return this._document.getTemplate();
	}
	
    /**
     * Overload for an already opened document. Unlike the stream version it does not accept
     * revisions, does not reset currentPage and does not set the template field.
     */
    public void toHtmlPages(ServerContext ctx, WordDocument doc, String outPath ){
    	try {
    		this.pageInfos.clear();
    		this._document = doc;
    		this._document = doc;

    	        this.mapping = doc.getMapping();
    	        
    	        //补充图形及其附加类型的映射
    	        TemplateHelper helper = new TemplateHelper(ctx, this._document);
    	        helper.completeMapping(this.mapping, this._document.getTemplate());
    	        
    	        _outPath = outPath;
    	        wordToHtml();

		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Empty until wordToHtml has run in multi-page mode without storage, because only that path
	 * fills the outline page.
	 */
	public String getOutlineHtml() {
		return this.outlineHtml != null ? this.outlineHtml.toString() : "";
	}
	
	/**
	 * outlineJson is assigned only by wordToHtml in multi-page mode.
	 */
	public String getOutlineJson(){
		return this.outlineJson.toString();
	}

	/**
	 * Output folder. Page files, content.html, outline.json, the images subfolder and the options
	 * subfolder for section option files are all resolved against it.
	 */
	protected String _outPath;

  // Record orientation of all pages
  private HashMap<Integer, String> pageOrientations = new HashMap<Integer, String>();
  /**
   * Doubles as a counter: collectPageOrientations uses it to number pgSz elements, and afterwards
   * it holds the section index of the page div being filled. A value of -1 stops startNewPage and
   * startNewPageAt from creating pages.
   */
  private Integer pageIndex = 1;
  /**
   * Chooses the table width in convertTable: 1000px for landscape sections, 620 otherwise.
   */
  private boolean landscape = true;

  // Current Row cell count
  private int rowCellCount = 0;

  // Page ids already written
  private List<String> pageIds = new ArrayList<String>();
  /**
   * Maps each saved page id to the names of all mapping infos converted on that page, as collected
   * from mappedInfos by savePageWithFooter.
   */
  private Map<String, Set<String>> pageSectionNames = new HashMap<String, Set<String>>();

	// Nest Word document model
  private HtmlDocument document = new HtmlDocument();
	/**
	 * The same object as document. Elements are created through pageDocument so that they belong
	 * to the document that is serialized for each page.
	 */
	private HtmlDocument pageDocument = document;

  // Main XHTML tag
  protected HtmlElement _html = document.initRoot();
  /**
   * Each page start calls removeAll on this element and re-adds only the carried-over page div, so
   * the body holds just the page being built.
   */
  private HtmlElement bodyElement; //<BODY> tag
  /**
   * Outer w_page div of the section being filled. applyPendingSplits moves this pointer when it
   * splits the current div.
   */
  private HtmlElement currentPageDiv; //current "div"
  /**
   * Target for body-level content: convertChildren redirects every body child of the Word document
   * here, so a new page only needs to replace this field.
   */
  private HtmlElement currentPageContent; //current displayed <DIV class='w_page_content'>
  /**
   * Shared scratch buffer for style text. Each user resets it with setLength(0) and reads it
   * before any call that could reuse it.
   */
  private StringBuilder textBuffer = new StringBuilder();
  /**
   * Stand-alone outline page that loads a zTree with the outline JSON and opens
   * page_id.xhtml#book_paragraphId in the parent's main frame.
   */
  StringBuilder outlineHtml = new StringBuilder();//HTML for wordOutlineTree
  private String outlineJson;//JSON for wordOutlineTree
  /**
   * The first page is always page0. savePageWithFooter labels page0 as the cover and gives it only
   * a next-chapter link.
   */
  private String currentPageId = "page0"; //current page ID
  
  /**
   * Number of outline levels handed to OutlineTagger; convertParagraph tags only paragraphs with
   * outline level 0 to 3.
   */
  private final int outlineDepth = 4;  //目录级数

  /**
   * Receives help ids, help texts, warn indexes and rules from mapped controls and section
   * headings. wordToHtml creates it disabled.
   */
  private OutlineTagger outlineTagger;
  
  //Paragraphs with outline information:
  private Map<WdParagraph, OutlineNode> paragraphNodes;
  
  // Outline Tree
  private OutlineTree outlineTree;
  
  //special section made page
  private boolean sectionPending = false; 
  
  //page defer split data
  private List<PendingSplit> pendingSplits = new ArrayList<PendingSplit>();
  
  /**
   * Keyed by page id. toHtmlPages clears it, wordToHtml adds page0, and a page placeholder control
   * adds its own PageInfo.
   */
  private Map<String, PageInfo> pageInfos = new HashMap<String, PageInfo>();
  
  private Map<String,ImageInfo> images = new ImageInfoCollection();
  
  //Current page info
  private PageInfo currentPage;

  // Document mapping
  DocumentMapping mapping; //当前使用的标签
  //普通版的标签
  DocumentMapping normalMapping; 
  
  /**
   * The index of each character is its digit value, with the capital letter O at 0 standing for
   * zero and 十 at 10. tryParseInt relies on these positions.
   */
  private static final char[] chineseNumerals = "O一二三四五六七八九十".toCharArray();
  
  //页面标题
  private String currentSectionTitle;

	/**
	 * Infos converted since the last page save. savePageWithFooter copies their names into
	 * pageSectionNames and then clears the list, and flushDocument clears it as well.
	 */
	private List<IMapInfo> mappedInfos = new ArrayList<IMapInfo>(); //not duplicated
	private boolean itemMapped;
	/**
	 * Not touched by the methods shown; page numbering uses pageIds and pageIndex instead.
	 */
	private int pageCounter = 0;
	
  /**
   * Built lazily on the first failed lookup in findOutlineNode. For these four names a contains
   * match is accepted when no heading text equals the item exactly.
   */
  private Set<String> specialItemNames; // 营业收入； 营业成本； 递延所得税负债、资产： 如果找不到完全匹配的，可以宽松一级
  /**
   * Last statement bookmark number handed out. Numbers start at 1 and produce the anchor names
   * stmt_1, stmt_2 and so on, shared by table cells and their annotation headings.
   */
  private int stmtBookmarkCount;

  //add by zhqliu
  private boolean inHyperlink;

  /**
   * Records which sectPr elements have already started a page, and from where ("ph", "sectInPh" or
   * "body.child"), so that a section break seen by both convertParagraph and convertChildren opens
   * only one page.
   */
  private Map<XdmNode, String> sectionMarkers = new java.util.HashMap<XdmNode, String>();
  /**
   * URIs already declared on the root element; the first fact seen with a URI decides the prefix
   * used.
   */
  private HashSet<String> declaredNamespaces = new HashSet<String>();

  /**
   * Collect the styles of the word document as HTML style classes
   */
  private HashMap<String, StyleInfo> collectStyles(){
	  // A missing document yields an empty map, and appendStyleDefinitions then writes an empty
	  // style block.
	  HashMap<String, StyleInfo> styles = new HashMap<String, StyleInfo>();
	  if( _document == null ){
		  return styles;
	  }
	  StylesDocument stylesDocument = _document.getStylesDocument();
	  for (WdStyle style : stylesDocument.getStyles()) {
		  StyleInfo info = new StyleInfo();
		  info.setWdStyle(style);
		  info.setStyleType(style.getStyleType());
		  // Inspection hook for one style id; it has no effect on the result.
		  if( "a0".equals(style.getStyleId()) ){
			  int debug = 2;
		  }
		  // Class names are "s_" plus the style id, the same form collectStyleClasses and
		  // convertTable use on elements, so the CSS selectors match.
		  info.setName("s_" + style.getStyleId());
		  StyleMap styleMap = new StyleMap();
		  processStyle(style, styleMap);
		  // A "link" entry names a linked style. It is kept as a class reference and removed so it
		  // is not written out as a CSS property.
		  if( styleMap.get("link") != null ){
			  info.setLinkStyle("s_" + (String)styleMap.get("link"));
		  }
		  styleMap.remove("link");
		  info.setContent(styleMap);
		  styles.put(info.getName(), info);
	  }
	  // The document defaults become a separate "body" entry that appendBaseStyles turns into the
	  // body rule. This happens only when the default style has run properties.
	  WdStyle defaultStyle = stylesDocument.getDefaultStyle();
	  if( defaultStyle != null && defaultStyle.element(WordDocument.rPr) != null ){
		  StyleInfo info = new StyleInfo();
		  info.setWdStyle(defaultStyle);
		  info.setName("body");
		  StyleMap styleMap = new StyleMap();
		  processStyle(defaultStyle.element(WordDocument.rPr), styleMap);
		  // Keys produced by processStyle carry their trailing colon, so the check for a missing
		  // font family uses "font-family:".
		  if( !styleMap.containsKey("font-family:") ){
			  styleMap.put("font-family:", "宋体");
		  }
		  info.setContent(styleMap);
		  styles.put(info.getName(), info);
	  }
	  return styles;
  }

  /**
   * Append the base css (resources, body and MsoNormal definitions)
   */
  private void appendBaseStyles(HtmlElement styleElement, Map<String, StyleInfo> styles){
	  if( _document == null ){
		  return;
	  }
	  // Reuses the shared textBuffer. appendStyleDefinitions has already copied its text into the
	  // style element, so resetting the buffer here does not lose it.
	  StringBuilder buffer = this.textBuffer;
	  buffer.setLength(0);
	  // Both CSS resources are read from the classpath next to the report package; toc.css is
	  // included only for the navigation-pane layout.
	  if( tocNavPane ){
		  InputStream in = OpenXml2Inline.class.getResourceAsStream("/org/dalvibex/word/report/toc.css");
		  buffer.append(IOHelper.toString(in));
		  try {
			  in.close();
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
	  }
	  InputStream in = OpenXml2Inline.class.getResourceAsStream("/org/dalvibex/word/report/word-html.css");
	  buffer.append(IOHelper.toString(in));
	  try {
		  in.close();
	  } catch (IOException e) {
		  e.printStackTrace();
	  }
	  // Only the "body" style collected from the document defaults is used. When it is missing, a
	  // fixed body rule with a font, a blue background and 10.5pt is written instead.
	  if( styles != null && styles.get("body") != null ){
		  StyleInfo info = styles.get("body");
		  buffer.append("body {\n");
		  for (Object item : info.getContent().entrySet()) {
			  Map.Entry entry = (Map.Entry)item;
			  buffer.append(" ").append((String)entry.getKey()).append((String)entry.getValue()).append(";\n");
		  }
		  // These checks look up keys without a trailing colon, while the stored keys carry one. A
		  // default is therefore added for each property whose colon-less key is absent from the
		  // map.
		  if( !info.getContent().containsKey("background-color") ){
			  buffer.append(" background-color:lightgray;\n");
		  }
		  if( !info.getContent().containsKey("font-size") ){
			  buffer.append(" font-size:10.5pt;\n");
		  }
		  buffer.append("}\n");
	  }else{
		  buffer.append("body {\n");
		  buffer.append("\tfont-family: '宋体';\n");
		  buffer.append("  background:#6c90c0;\n");
		  buffer.append("  font-size:10.5pt;\n");
		  buffer.append("}\n");
	  }
	  // The MsoNormal rule is the default class that convertParagraph puts on every paragraph. The
	  // properties of the paragraph style named Normal are appended inside it.
	  buffer.append("\n/* Style Definitions */\n");
	  buffer.append("p.MsoNormal, li.MsoNormal, div.MsoNormal {\n");
	  buffer.append(" mso-style-unhide:no;\n");
	  buffer.append(" mso-style-qformat:yes;\n");
	  buffer.append(" mso-style-parent:\"\";\n");
	  buffer.append(" margin:0cm;\n");
	  buffer.append(" margin-bottom:.0001pt;\n");
	  buffer.append(" mso-pagination:widow-orphan;\n");
	  for (WdStyle style : _document.getStylesDocument().getStyles()) {
		  if( style.getStyleType() == StyleType.Paragraph && "Normal".equals(style.getStyleName()) ){
			  StyleMap styleMap = new StyleMap();
			  processStyle(style, styleMap);
			  if( styleMap != null && styleMap.size() > 0 ){
				  for (Object key : styleMap.keySet()) {
					  buffer.append((String)key).append((String)styleMap.get(key)).append(";\n");
				  }
			  }
		  }
	  }
	  buffer.append("}\n");
	  // Appends to the text set by appendStyleDefinitions. wordToHtml must call that method first,
	  // because setInnerText would replace anything written earlier.
	  styleElement.appendText(buffer.toString());
  }

  /**
   * Write the collected style classes into the style element
   */
  private void appendStyleDefinitions(HtmlElement styleElement, Map<String, StyleInfo> styles){
	  // The buffer is filled, then copied into the style element at the end, before any other user
	  // can reset it.
	  StringBuilder buffer = this.textBuffer;
	  buffer.setLength(0);
	  if( styles != null && styles.size() > 0 ){
		  for (String name : styles.keySet()) {
			  StyleInfo info = styles.get(name);
			  // For example, a table style with id TableGrid gives the selector
			  // "table.s_TableGrid", a paragraph style with id 1 gives ".s_1", and the defaults
			  // give the bare "body".
			  if( !"body".equals(info.getName()) ){
				  if( info.getStyleType() == StyleType.Table ){
					  buffer.append("table");
				  }
				  buffer.append(".");
			  }
			  buffer.append(info.getName()).append("{\n");
			  HashMap content = info.getContent();
			  if( content != null && content.size() > 0 ){
				  for (Object key : content.keySet()) {
					  buffer.append((String)key).append((String)content.get(key)).append(";\n");
				  }
				  // Properties of the linked style are copied into the same rule, but only when
				  // the style has content of its own.
				  StyleInfo linkInfo = styles.get(info.getLinkStyle());
				  if( linkInfo != null && linkInfo.getContent() != null ){
					  HashMap linkContent = linkInfo.getContent();
					  for (Object key : linkContent.keySet()) {
						  buffer.append((String)key).append((String)linkContent.get(key)).append(";\n");
					  }
				  }
			  }
			  buffer.append("}\n");
			  // Table styles get a second rule for their cells, "table.s_X  td", which carries the
			  // cell padding when the Word style defines one.
			  if( info.getStyleType() == StyleType.Table && info.getWdStyle() != null ){
				  String htmlCellPadding = info.getWdStyle().getHtmlCellPadding();
				  if( info.getStyleType() == StyleType.Table ){
					  buffer.append("table");
				  }
				  buffer.append(".");
				  buffer.append(info.getName()).append("  td {\n");
				  if( !StringUtils.isEmpty(htmlCellPadding) ){
					  buffer.append("padding: ").append(htmlCellPadding).append(";\n");
				  }
				  buffer.append("}\n");
			  }
		  }
	  }
	  // Replaces any existing text in the style element, so this call must come before
	  // appendBaseStyles.
	  styleElement.setInnerText(buffer.toString());
  }

  /**
   * Null until wordToHtml has loaded the outline.
   */
  public OutlineTree getOutline() {
	  return outlineTree;
  }

  /**
   * Runs the whole conversion in a fixed order. First the head, CSS and hidden header are built,
   * and content.html is written from that shell. Then the outline and the page orientations are
   * loaded, every body element is converted, the last page is saved, and finally the outline is
   * written. The returned string is the serialized root of whatever remains in the shared
   * document.
   */
  protected String wordToHtml() throws IOException {
	  this.document.setOutputIndent(true);
	  // Namespace declarations go on the root element. Fact namespaces are added later through
	  // declareNamespace as they are first used.
	  _html.setAttribute("xmlns:ix", "http://www.dalvibex.org/2013/inlineXBRL");
	  _html.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
	  _html.setAttribute("xmlns:iso4217", "http://www.dalvibex.org/2003/iso4217");
	  _html.setAttribute("xmlns:link", "http://www.dalvibex.org/2003/linkbase");
	  _html.setAttribute("xmlns:xbrli", "http://www.dalvibex.org/2003/instance");
	  _html.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
	  _html.setAttribute("version", "-//XBRL International//DTD XHTML Inline XBRL 1.1//EN");
	  HtmlElement head = _html.appendElement("head");
	  HtmlElement meta = head.appendElement("meta");
	  meta.setAttribute("http-equiv", "Content-Type");
	  meta.setAttribute("content", "text/html; charset=utf-8");
	  head.appendElement("title").appendText(StringUtils.isEmpty(title) ? "报告名称" : title);
	  HtmlElement styleElement = head.appendElement("style");
	  styleElement.attr("type", "text/css");
	  // The styles are collected once and passed to both writers; the definitions must be written
	  // before the base styles.
	  HashMap<String, StyleInfo> styles = collectStyles();
	  appendStyleDefinitions(styleElement, styles);
	  appendBaseStyles(styleElement, styles);
	  bodyElement = _html.appendElement("body");
	  appendHeader(bodyElement);
	  // The anchor exists only in the content.html shell written below, and is removed from the
	  // body right after.
	  HtmlElement scrollAnchor = bodyElement.appendElement("a");
	  scrollAnchor.attr("id", "anchor_scroll");
	  ByteArrayOutputStream out = new ByteArrayOutputStream();
	  // At this point the body holds only the hidden header and the scroll anchor. content.html is
	  // a shell that carries the styles and the XBRL header but no page content.
	  _html.getOwnerDocument().save(out);
	  StringBuilder content = new StringBuilder(out.toString("UTF-8"));

	  //除去多余的转义: &amp;nbsp; -> &nbsp;
	  int  idx = content.lastIndexOf("&amp;nbsp;",content.length()-1);
	  // The serializer escapes entity text added as plain text, for example "&nbsp;" becomes
	  // "&amp;nbsp;". Deleting the four characters after the ampersand ("amp;") restores "&nbsp;".
	  // The search runs from the end toward the start, so each deletion only shifts text that has
	  // already been scanned.
	  while(idx != -1){
		  content.delete(idx+1, idx+5);
	  	  idx = content.lastIndexOf("&amp;nbsp;",idx-5);
	  }
	  //&ensp;
	  idx = content.lastIndexOf("&amp;ensp;",content.length()-1);
	  while(idx != -1){
		  content.delete(idx+1, idx+5);
	  	idx = content.lastIndexOf("&amp;ensp;",idx-5);
	  }
	  // &#160;
	  idx = content.lastIndexOf("&amp;#160;",content.length()-1);
	  while(idx != -1){
		  content.delete(idx+1, idx+5);
	  	idx = content.lastIndexOf("&amp;#160;",idx-5);
	  }

	  // The doctype is added as a string prefix because the HtmlDocument serialization does not
	  // write one.
	  if( !singlePage ){
		  String docType = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">";
		  if( this.getStorage() != null ){
			  this.getStorage().putEntry(_outPath + File.separator + "content.html", (docType + content.toString()).getBytes("UTF-8"));
		  }else{
			  IOHelper.saveAsFile((docType + content.toString()).getBytes("UTF-8"), _outPath + File.separator + "content.html");
		  }
	  }
	  bodyElement.removeChild(scrollAnchor);

	  // Paragraph elements are cached on the outline nodes, which makes node.getTag() a
	  // WdParagraph that can be used as the key in paragraphNodes.
	  outlineTree = new OutlineTree();
	  outlineTree.setCacheWdParagraph(true);
	  outlineTree.loadOutline(_document);
	  outlineTree.normalizeOutline();
	  List<OutlineNode> outlineList = outlineTree.getOutlineList();
	  DocumentMapping docMapping = _document.getMapping();
	  // When any node is removed, the flat list is fetched again so later loops do not see the
	  // detached nodes.
	  boolean removed = false;
	  //去除智能标签所在的目录节点
	  for (OutlineNode node : outlineList) {
		  // Headings that lie inside a section mapped as a SmartTag are removed from the outline.
		  // convertControl also skips the content of such sections.
		  String parentSectionTag = node.getParentSectionTag();
		  if( !StringUtils.isEmpty(parentSectionTag) ){
			  IMapInfo info = docMapping.getMapping(parentSectionTag);
			  if( info instanceof MapSection ){
				  MapSection section = (MapSection)info;
				  if( section != null && section.getUsage() == UsageType.SmartTag ){
					  node.getParentNode().removeChild(node);
					  removed = true;
				  }
			  }
		  }
	  }
	  // The list is read again after removal; the loop above iterates the list taken before any
	  // removal.
	  if( removed ){
		  outlineList = outlineTree.getOutlineList();
	  }
	  // page0 is registered before any content is converted, so headings that appear before the
	  // first chapter get page0 as their page id.
	  PageInfo pageInfo = new PageInfo();
	  pageInfo.setPageId(currentPageId);
	  pageIds.add(currentPageId);
	  currentPage = pageInfo;
	  pageInfos.put(pageInfo.getPageId(), pageInfo);
	  // This requires the outline to have at least one node.
	  outlineList.get(0).setPageId(currentPageId);
	  // Maps each heading paragraph to its outline node. convertParagraph and
	  // startPageFromParagraph use it to stamp page ids, and findOutlineNode scans its values.
	  paragraphNodes = new HashMap<WdParagraph, OutlineNode>();
	  for (OutlineNode node : outlineList) {
		  if( node.getTag() instanceof WdParagraph ){
			  WdParagraph tag = (WdParagraph)node.getTag();
			  paragraphNodes.put(tag, node);
		  }
	  }
	  // The tagger starts disabled.
	  outlineTagger = new OutlineTagger(outlineDepth, paragraphNodes);
	  outlineTagger.setEnabled(false);
	  // Conversion starts from the document element when there is one, otherwise from the document
	  // node.
	  XdmElement root = _document;
	  XdmElement documentElement = _document.getDocumentElement();
	  if( documentElement != null ){
		  root = documentElement;
	  }
	  // This advances pageIndex once per pgSz element, so the index is set back to 1 below before
	  // the pages are numbered.
	  collectPageOrientations(root, pageOrientations);
	  // Section 1 gets its orientation from the first pgSz. Landscape pages use a 1180px div with
	  // a 1000px content box.
	  currentPageDiv = bodyElement.appendElement("div").attr("class", "w_page");
	  if( "landscape".equals(pageOrientations.get(1)) ){
		  currentPageDiv.attr("style", "width:1180px");
		  currentPageDiv.attr("sectId", "1");
		  currentPageContent = this.document.createPageContent();
		  currentPageDiv.appendChild(currentPageContent);
		  currentPageContent.attr("style", "width:1000px");
		  landscape = true;
	  }else{
		  currentPageDiv.attr("sectId", "1");
		  currentPageContent = this.document.createPageContent();
		  currentPageDiv.appendChild(currentPageContent);
		  landscape = false;
	  }
	  this.pageIndex = 1;
	  // One state object is threaded through the whole recursion, so link flags set by an
	  // enclosing control are seen by all nested content.
	  KeyActionState keyState = new KeyActionState();
	  HtmlElement container = currentPageContent;
	  // The container returned for one child becomes the container for the next, so a section
	  // break that opens a new page redirects all following siblings.
	  for (XdmNode child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
		  if( child.isElement() ){
			  container = convertNode((XdmElement)child, container, keyState);
		  }
	  }
	  // The final page is saved with aheadParagraph true, so its footer has a previous-chapter
	  // link and the title but no next-chapter link.
	  savePageWithFooter(currentPageId, this.document, true);
	  if( !singlePage ){
		  OutlineNodeCollection nodes = outlineTree.getRootNode().getNodes();
		  // A trailing root heading whose text is "文档结束" is left out of the outline JSON.
		  if( nodes.size() > 0 && StringUtils.equals("文档结束", nodes.get(nodes.size() - 1).getText()) ){
			  nodes.remove(nodes.size() - 1);
		  }
		  outlineJson = JSonHelper.fromObject(nodes);
		  String jsonPath = _outPath + File.separator + "outline.json";
		  // The outline HTML page is built only when writing to the file system. With storage set,
		  // only outline.json is produced.
		  if( this.getStorage() != null ){
			  this.getStorage().putEntry(jsonPath, outlineJson.getBytes("UTF-8"));
		  }else{
			  IOHelper.saveAsFile(outlineJson.getBytes("UTF-8"), jsonPath);
			  outlineHtml.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
			  outlineHtml.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
			  outlineHtml.append("<head>");
			  outlineHtml.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
			  if( !StringUtils.isEmpty(title) ){
				  outlineHtml.append("<title>" + title + "</title>");
			  }else{
				  outlineHtml.append("<title></title>");
			  }
			  outlineHtml.append("<link type=\"text/css\" rel=\"stylesheet\" href=\"css/zTreeStyle.css\" >");
			  outlineHtml.append("<script type=\"text/javascript\" src=\"js/jquery.js\"></script>");
			  outlineHtml.append("<script type=\"text/javascript\" src=\"js/jquery.ztree.all-3.5.min.js\"></script>");
			  outlineHtml.append("<script type=\"text/javascript\">");
			  outlineHtml.append("function openContentPage(page_id,book_id){window.parent.main.location.href=page_id+'.xhtml#book_'+book_id;  }");
			  outlineHtml.append("var setting = {  view: {  dblClickExpand: false,  showLine: false,  selectedMulti: false,  showIcon: false  },    data: {  key: {  children : \"nodes\",  title: \"text\",  name: \"text\",             },  simpleData : {  enable : true  }    },  callback : {  beforeClick : function(treeId, treeNode, c) {openContentPage(treeNode.pageId,treeNode.paragraphId);  }  }  };");
			  outlineHtml.append("var outline = ").append(getOutlineJson()).append(" ;");
			  outlineHtml.append("$().ready(  function() {  var t = $(\"#treeDemo\");   t = $.fn.zTree.init(t, setting,outline);  }  );");
			  outlineHtml.append("</script>");
			  outlineHtml.append("</head><body>");
			  outlineHtml.append("<div id=\"content\" style=\"font-size:12px;color:#000;\">");
			  outlineHtml.append("<ul id=\"treeDemo\" class=\"ztree\" style=\"word-wrap: none\"></ul>");
			  outlineHtml.append("</div></body></html>");
		  }
	  }
	  // In multi-page mode the pages have already been written; the returned text is the last
	  // page's document.
	  return _html.toString();
  }

  /**
   * Append the hidden ix:header with schema references, contexts and units
   */
  private void appendHeader(HtmlElement body){
	  // The header is wrapped in a div with display:none, so the XBRL header data is present in
	  // the markup but not rendered.
	  HtmlElement hidden = body.appendElement("div", pageDocument);
	  hidden.attr("style", "display: none");
	  HtmlElement header = hidden.appendInlineElement("header", pageDocument);
	  HtmlElement references = header.appendInlineElement("references", pageDocument);
	  HtmlElement resources = header.appendInlineElement("resources", pageDocument);
	  // Without an instance, empty references and resources elements are still emitted.
	  if( xbrlInstance == null ){
		  return;
	  }
	  // Only the top-level children of the instance are examined. Schema references go to
	  // ix:references, and contexts and units go to ix:resources, each as a deep copy imported
	  // into the page document.
	  for (XdmNode child = xbrlInstance.getFirstChild(); child != null; child = child.getNextSibling()) {
		  if( child.isElement() ){
			  XdmElement element = (XdmElement)child;
			  if( (Object)element instanceof SchemaRef ){
				  try {
					  references.appendChild(pageDocument.importNode(element, true));
				  } catch (DataModelException e) {
					  e.printStackTrace();
				  }
			  }else if( element instanceof Context ){
				  try {
					  resources.appendChild(pageDocument.importNode(element, true));
				  } catch (DataModelException e) {
					  e.printStackTrace();
				  }
			  }else if( element instanceof Unit ){
				  try {
					  resources.appendChild(pageDocument.importNode(element, true));
				  } catch (DataModelException e) {
					  e.printStackTrace();
				  }
			  }
		  }
	  }
  }
	
	/**
	 * Finds the annotation heading for a statement row title. The match is compared on pure text,
	 * and headings under a parent whose text contains "会计政策" are ignored. The flag is true for
	 * values of consolidated tables; convertItemWithLink and convertTable pass the negation of the
	 * table's seperate="1" mark, and assignStatementBookmarks passes !parentCompany. Returns null
	 * when no heading fits.
	 */
	private OutlineNode findOutlineNode(String title, WdCell cell, boolean seperateValue){
		String text = StringHelper.getPureText(title).trim();
		List<OutlineNode> nodes = new ArrayList<OutlineNode>();
		for (OutlineNode node : this.paragraphNodes.values()) {
			if( node.getParentNode().getPureText().contains("会计政策"))
				continue;
			if( StringUtils.equals(node.getPureText(), text) ){
				nodes.add(node);
			}
		}

		//特例；某几项特殊，如果找不到，就降级一下，找包含
		if( nodes.size() == 0 ){
			// The contains fallback is used only when the exact pass found nothing and the text is
			// one of the four special names. When the parent heading also contains the name, the
			// parent is taken instead of the child.
			if( specialItemNames == null ){
				specialItemNames = new HashSet<String>();
				specialItemNames.add("营业收入");
				specialItemNames.add("营业成本");
				specialItemNames.add("递延所得税负债");
				specialItemNames.add("递延所得税资产");
				
			}
			if( specialItemNames.contains(text) ){
				for (OutlineNode node : this.paragraphNodes.values()) {
					if( node.getParentNode().getPureText().contains("会计政策"))
						continue;
					if( node.getPureText().contains(text) ){if(node.getParentNode().getPureText().contains(text)){nodes.add(node.getParentNode());}else{nodes.add(node);}
					}
				}
			}
		}
		
		// A single candidate is returned without checking its parent.
		if( nodes != null && nodes.size() == 1 ){
			return nodes.get(0);  //唯一，就是它了
		}else{
			// With several candidates, the first one whose parent heading contains "合并"
			// (consolidated) or "母公司" (parent company), chosen by the flag, wins.
			String keyword = seperateValue?"合并":"母公司";
			
			if(nodes != null && nodes.size()>0){
				for (OutlineNode node : nodes) {
					OutlineNode parentNode = node.getParentNode();
					if( parentNode != null ){
						if(seperateValue){
							if(parentNode.getPureText().contains(keyword)){
								return node;
								} 
						}else{
							if(parentNode.getPureText().contains(keyword)){
								return node;
							} 
						}
					}
				}
			}
			
			if( nodes!= null && nodes.size()>0 ){
				// Otherwise the last candidate is used. For consolidated values it is returned
				// directly; for parent-company values it is returned only if its parent contains
				// the keyword.
				OutlineNode curNode = nodes.get(nodes.size()-1); //始终使用最后的那个
				//不是合并的数值项，只向上找一级
				if( seperateValue ){
					return curNode;
				}else{
					OutlineNode parentNode1 = curNode.getParentNode();
					if( parentNode1 != null && parentNode1.getPureText().contains(keyword) ){
						return curNode;
					} 
				}
			}
		}
		return null;
	}
	
	/**
	 * Wraps the converted content in a link to the matching annotation heading, and places a
	 * statement bookmark in front of it. Every case that cannot produce a link falls back to plain
	 * conversion into the same container, so no content is lost.
	 */
	private void convertItemWithLink(IMapInfo item, XdmElement controlDom, HtmlElement container, String itemText, KeyActionState keyState )throws IOException{
		if( StringUtils.isEmpty(itemText) || item == null || !(item instanceof MapItemType) ){
			convertChildren(controlDom, container, keyState);
			return;
		}
		
		MapItemType mii = ((MapItemType)item);
		// Only items whose concept name contains "FuZhu" get links.
		if( mii.getConcept() == null || !mii.getConcept().contains("FuZhu") ){
			convertChildren(controlDom, container, keyState);
			return;
		}
		
		IWordControl ctrl = this._document.getContentControlFromName(mii.getName());
		if( ctrl == null ){
			convertChildren(controlDom, container, keyState);
			return;
		}
		WdTable table = ctrl.getOwnerTable();
		if( table == null ){
			convertChildren(controlDom, container, keyState);
			return;
		}
		
		// The row's first cell holds the row title, for example an item name such as 营业收入, which
		// is matched against the heading texts.
		WdCell cell = ctrl.getTargetCell();
		//行标题单元格
		WdCell titleCell = cell.getRow().getCellAt(0);
		String title = titleCell.getInnerText().trim();
		// The seperate attribute is written by assignStatementBookmarks before the table is
		// converted; a table without the attribute counts as consolidated.
		boolean mergedCell = !"1".equals(table.getAttributeValue("seperate"));
		OutlineNode node = this.findOutlineNode(title, cell, mergedCell);
		if( node != null ){
			// A heading keeps its bookmark number once it has one, so several cells that link to
			// the same heading share one stmt_n anchor, and convertParagraph links the heading
			// back to that anchor.
			int sb = node.getStmtBookmark();
			if (sb < 1) {
				sb = ++this.stmtBookmarkCount;
				node.setStmtBookmark(sb);
			}
	        //本身添加书签
			container.appendElement("a").attr("name", "stmt_"+ sb);
			
			//添加一个超链接
			HtmlElement link = container.appendElement("a").attr("href", "#book_" + node.getParagraphId());
			link.attr("style", "color:blue;text-decoration:underline;");
			convertChildren(controlDom, link, keyState);
		}else{
			convertChildren(controlDom, container, keyState);
		}
	}
	/**
	 * Appends to the caller's builder. The outline tree must already be loaded by wordToHtml.
	 */
	public void getWordOutlineTree(StringBuilder word_tree) {
  	appendNavList(this.outlineTree.getRootNode(), word_tree, 0);
	}
	
  /**
   * Writes nested ul/li markup for at most three levels, depth 0 to 2. Each link targets the main
   * frame and opens page.xhtml#book_paragraphId. Nodes without a page id get an empty li, but
   * their children are still written.
   */
  private void appendNavList(OutlineNode parent, StringBuilder word_outline_tree, int depth){
	  if (depth >= 3) { //目录结构最多 3 层，最顶层 id ＝ 0
	    return;
	  }
  	
	  List<OutlineNode> children = parent.getNodes();
	  
	  word_outline_tree.append("<ul>");
	  for (OutlineNode node : children ) {
	    //输出关键字
	  	String id  = node.getParagraphId();
	  	// The page id is filled during conversion by convertParagraph, startPageFromParagraph and
	  	// startNamedPage, so this list is only complete after wordToHtml has run.
	  	String page  = node.getPageId();

		  word_outline_tree.append("<li>");
	  	if( !StringUtils.isEmpty( page)){
		  	//超链接
		  	word_outline_tree.append("<a target=\"main\" href=\"" + page + ".xhtml#book_" + id + "\">").append(StringEscapeUtils.escapeHtml4(node.getText())).append("</a>");
	  	}
	  	//递归构造子节点
			appendNavList(node,word_outline_tree, depth + 1);
		  word_outline_tree.append("</li>");
	  }
	  word_outline_tree.append("</ul>");
  }

  /**
   * Same three-level depth limit as appendNavList, but the links are in-page "#book_id" anchors
   * for the single-file navigation pane, and the text is escaped as XML 1.0. The top-level ul gets
   * a small left padding.
   */
  private void appendTocList(OutlineNode parent, StringBuilder buffer, int depth){
	  if (depth >= 3) { //目录结构最多 3 层，最顶层 id ＝ 0
	    return;
	  }
  	
	  List<OutlineNode> children = parent.getNodes();
	  
	  buffer.append("<ul class=\"toc\"");
	  if (depth==0)
	  	buffer.append(" style=\"padding-left:2px;\">");
	  else
		  buffer.append(">");
	  for (OutlineNode node : children ) {
	    //输出关键字
	  	String id  = node.getParagraphId();
		  buffer.append("<li>");
		  
	  	// A node without a paragraph id still gets a "#" link when it has children, so the branch
	  	// stays visible; a childless node without an id gets an empty li.
	  	if( !StringUtils.isEmpty( id)){
		  	//超链接
		  	buffer.append("<a href=\"" + "#book_" + id + "\">").append(StringEscapeUtils.escapeXml10(node.getText())).append("</a>");
	  	}else{
	  		if( node.getNodes().size()> 0 ){
	  		  	buffer.append("<a href=\"" + "#" + "\">").append(StringEscapeUtils.escapeXml10(node.getText())).append("</a>");
	  		}
	  	}
	  	//递归构造子节点
			appendTocList(node, buffer, depth + 1);
		  buffer.append("</li>");
	  }
	  buffer.append("</ul>");
  }
  
  /**
   * Collect orientation of every page
   * @param element
   */
  private void collectPageOrientations(XdmElement element, HashMap<Integer, String> orientations){
    // Numbers pgSz elements depth first in document order, starting from the current pageIndex.
    // With pageIndex at 1, the first section's size element gets key 1, and so on. A missing
    // orient attribute is stored as is and later treated as portrait, because only "landscape" is
    // compared.
    for (XdmNode node = element.getFirstChild();node != null ;node = node.getNextSibling() ) {
      if (node.isElement()) {
				
			  if ("pgSz".equals(node.getLocalName())) {
			    String orientation = node.getAttributeValue(WordDocument.orient);
			    orientations.put(pageIndex, orientation);
			    pageIndex++;
			  }
				
        // Every element is searched, including pgSz elements themselves and any nested content.
        collectPageOrientations((XdmElement) node, orientations);
      }
    }
  }
  
  /**
   * Save image file from OpenXml img tag and return the new HTML image file name
   * @param drawing
   * @return
   */
  private String saveImage(XdmElement drawing){
  	
  	// Returns "" when there is no drawing, no picture blip, no image for the embed id, no output
  	// path, or an I/O failure. convertNode then emits no img element.
  	if( drawing == null )
  		return "";
  	
  	// The blip's embed attribute is the relationship id that _document.getImage resolves to a pair
  	// of part path (key) and data stream (value).
  	XdmElement picPic = XdmHelper.descendantAny(drawing,WordDocument.picPic);
  	XdmElement blipElement = XdmHelper.Element(picPic, "blipFill","blip");
  	if( blipElement == null )
  		return "";
  	
  	String embed = blipElement.getAttributeValue(WordDocument.embed);
    String imageName;
    Pair img = _document.getImage(embed);
    if (img != null && !StringUtils.isEmpty(_outPath)) {
      // Only the last path segment is kept, so "word/media/image1.png" is saved as
      // images/image1.png. Images from different parts with the same file name overwrite each
      // other.
      int index = ((String) img.key).lastIndexOf("/");
      imageName = ((String) img.key).substring(index + 1);
      try {
	        byte[] bytes = IOHelper.toBytes((InputStream) img.value);
	      	// 将emf格式的文件转为png格式
	        if (StringUtils.endsWithIgnoreCase(imageName, ".emf")) {
              // EMF images are written to the images folder first because the converter reads from
              // that path. When the PNG conversion succeeds, the PNG name is returned and the raw
              // bytes are not written a second time.
              String emfFileName = StorageGate.makePath(StorageGate.makePath(_outPath, "images"), imageName);
	          String newPngName = StringUtils.substring(imageName, 0, imageName.length() - 4) + ".png";
	          String saveImageName = StorageGate.makePath(StorageGate.makePath(_outPath, "images"), newPngName);
	          if (this.getStorage() != null) {
	            this.getStorage().putEntry(emfFileName, bytes);
	          } else {
	            IOHelper.saveAsFile(bytes, emfFileName);
	          }
	          // When conversion fails, processing continues and the EMF bytes are saved under
	          // their own name below.
	          boolean flag = new EMFConvertor().saveAsPng(emfFileName, saveImageName);
	          if (flag) {
	            return newPngName;
	          }
	        }
	        // Any failure in probing the image is printed and ignored; the image is still saved
	        // under its original name.
	        try {
	          system.image.ImageInfo imgInfo = new system.image.ImageInfo();
	          imgInfo.setInput(new FastByteArrayInputStream(bytes));
	          if (imgInfo.check()) {
	        	  // The DPI values are stored on the drawing element, where later code can read
	        	  // them.
	        	  drawing.setAttribute("horizontalResolution", Double.toString(imgInfo.getPhysicalWidthDpi()));
	        	  drawing.setAttribute("verticalResolution", Double.toString(imgInfo.getPhysicalHeightDpi()));
	            // 如果图片中实际保存的不是当前扩展名，需要修改一下扩展名
	            if (imgInfo.getFormat() == 0) {
	              if (!imageName.endsWith(".jpeg") && !imageName.endsWith(".jpg")) {
	                imageName = FilenameUtils.removeExtension(imageName) + ".jpg";
	              }
	            } else if (imgInfo.getFormat() == 2) {
	              if (!imageName.endsWith(".png")) {
	                imageName = FilenameUtils.removeExtension(imageName) + ".png";
	              }
	            }
	          }
	        } catch (Throwable e) {
	          e.printStackTrace();
	        }
	        // The bytes are written under the possibly renamed file name, so the extension matches
	        // the detected format: format code 0 gets .jpg and code 2 gets .png.
	        if (this.getStorage() != null) {
	          this.getStorage().putEntry(StorageGate.makePath(StorageGate.makePath(_outPath, "images"), imageName), bytes);
	        } else {
	          IOHelper.saveAsFile(bytes, StorageGate.makePath(StorageGate.makePath(_outPath, "images"), imageName));
	        }
	        return imageName;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return "";
  }
  
  // Recursively convert WordDocument-model into XHTML-model
  private HtmlElement convertNode(XdmElement element, HtmlElement container, KeyActionState keyState )throws IOException{

    // 根据标签类型进行分类处理
    String tagName = element.getLocalName();

    // Table: <TABLE>
    if ("tbl".equals(tagName)) {
        // convertTable always returns nothing here, so the container stays the same after a table.
        convertTable(element, container, keyState);
    }
    // Paragraph: <P>
    else if ("p".equals(tagName) ) {
    	
      // Only WdParagraph instances are converted; any other element named "p" is skipped together
      // with its content.
      if( element instanceof WdParagraph ){
        // convertParagraph returns a different container when a section break opened a new page.
        // The new container is passed back so the caller's following siblings go to the new page.
        HtmlElement result = convertParagraph((WdParagraph)element, container, keyState);
        if( result != null ){
        	container = result;
        }
      }
    }
    // Run: <SPAN>
    else if ("r".equals(tagName)) {
    	
    	// Runs inside a hyperlink that carry the webHidden property are dropped entirely;
    	// inHyperlink is set only while convertHyperlink converts its children.
    	if( inHyperlink && XdmHelper.element(element, "rPr", "webHidden") != null ){
    		//超链接中隐藏的文本不输出
    	}else{
    		convertChildren(element, container, keyState);
    	}
    }
    else if ("pPr".equals(tagName)) {
    	  //列表信息
    	  String listFormatText = element.getAttributeValue(WordDocument.listString); 
    	  // The list label computed for the paragraph, such as "1." or "（一）", is written before
    	  // the content because Word numbering does not exist as text in the XML.
    	  if( !StringUtils.isEmpty(listFormatText) ){
    		  boolean listFormatProcessed = false;
    		  XdmElement xel = element.getParent();
    		  if( xel instanceof WdParagraph ){
    			  // The label span gets the combined run properties of the list level. Later
    			  // entries in the array overwrite earlier keys in the style map.
    			  XdmElement[] listRunPr = ((WdParagraph)xel).getListRunPr();
    			  if( listRunPr != null ){
    				  HtmlElement span = container.appendElement("span");
    				  Map<String,String> itemStyle = new StyleMap();
    				  for (XdmElement rPr : listRunPr) {
							if( rPr != null){
    	    				  processStyle(rPr, itemStyle);
    					  }
						}
    	    		  if( itemStyle.size() > 0 ){
    	    			  StringBuilder styleText = new StringBuilder();
    	    			  for (String styleName : itemStyle.keySet()) {
    	    				  styleText.append(styleName).append(itemStyle.get(styleName)).append(";");
    	    			  }
    	    			  span.addStyle( styleText.toString());
    	    		  }
    	    		  // The label is separated from the text by a non-breaking space entity, which
    	    		  // the serializer cleanup turns back into "&#160;".
    	    		  span.appendText(listFormatText + nbsp); 
    	    		  listFormatProcessed = true;
    				  	
    			  }
    		  }
    		  if( !listFormatProcessed ){
    			  container.appendText(listFormatText + nbsp); 	  
    		  }
    	  }
    	  // Children of pPr are converted too, so a sectPr or other element inside the properties
    	  // passes through convertNode.
    	  convertChildren(element, container, keyState);
    }
    // 附件流
    else if ("drawing".equals(tagName)) {
        String imgSrc = saveImage(element);
        if (!StringUtils.isEmpty(imgSrc)){
        	HtmlElement img = container.appendElement("img");
        	img.attr("src", "images/" + imgSrc );
            
            //图像位置：根据情况设置为居中或者缩进
            MutableInt offset = new MutableInt();
            // testHAlign returns the horizontal placement and, for HAlign.Offset, writes the pixel
            // offset into the MutableInt. Any other non-None value centers the nearest block
            // ancestor instead of the image.
            HAlign halign = DrawingHelper.testHAlign(element, offset);

            if (halign != HAlign.None) {
              if (halign == HAlign.Offset) {
              	img.addStyle("margin-left", Integer.toString( offset.intValue()) + "px;");//添加一定的左外边距
              } else {
	            HtmlElement ele = img.getAncestorBlockElement();
	            if(ele!=null)
	            	ele.addStyle("text-align", "center");
              }
            }
          //保存原始的图像尺寸设置：
    	  	setImgSize(element, img);
          
        }
    }
    else if("hyperlink".equals(tagName)){
    	convertHyperlink( element, container, keyState);
    }
    else if("bookmarkStart".equals(tagName)){
    	convertBookmark(element, container, keyState);
    }
    // Text: <SPAN>
    else if ("t".equals(tagName)) {
    	// Each w:t becomes its own span, styled from the rPr of its parent run.
    	String text_value = element.getInnerText();
    	// Both branches append the same text; the preserve flag does not change the output.
    	boolean spaceReserved = "preserve".equals(element.getAttributeValue(WordDocument.xmlSpace));
		  HtmlElement span = container.appendElement("span", this.pageDocument );
		  textBuffer.setLength(0);
		  // The rPr is looked up on the parent run element.
		  XdmElement styleNode = element.getParent().element(WordDocument.rPr);
		  if (styleNode != null) {
			  // processStyleNode writes into the shared textBuffer. The buffer is read right
			  // after, before any recursive call could reuse it.
			  processStyleNode(styleNode, textBuffer, text_value);
		  }
	    if (textBuffer.length() != 0) {
	    	span.attr("style", textBuffer.toString());
	    }
		  if(spaceReserved)
			  span.appendText(text_value);
		  else
			  span.appendText(text_value);

    }
    else if("instrText".equals(tagName)){
    	// Field codes are emitted as visible text except for two kinds. Formula fields (starting
    	// with "=" and containing a "\* " switch) and TOC fields are blanked, and the checkbox
    	// macro name is removed.
    	String text = element.getInnerText();
    	//复选框（例如附注）和目录
    	if( text.startsWith("=") &&  text.contains("\\* ")){
    		text = "";
    	}else if( text.contains("TOC")){
    		text = "";
    	}
    	text = StringUtils.replace( text, "MACROBUTTON  SnrToggleCheckbox", "");
	    // Text beginning with two spaces loses one of them, so "  X" becomes " X".
	    if( text.startsWith("  ") ){
	    	text =  text.substring(1);
	    }
    	boolean spaceReserved = "preserve".equals(element.getAttributeValue(WordDocument.xmlSpace));
		HtmlElement span = container.appendElement("span", this.pageDocument );
		textBuffer.setLength(0);
	    // The style source is the first element child of the parent run, which in a normal run is
	    // its rPr.
	    XdmElement styleNode = XdmHelper.firstElement(element.getParent());
	    if( styleNode != null ){
	    	processStyleNode( styleNode, textBuffer, text);
	    }
	    // The style attribute is set even when empty.
	    span.attr("style", textBuffer.toString());
	    span.appendText(text);  	
    }
    else if("sdt".equals(tagName)){
      // Every element named sdt is cast to WdContentControl; the mapping key is the control's tag.
      WdContentControl sdt = (WdContentControl)element;
      
      // Controls without a mapping entry are converted transparently, with no wrapper element.
      IMapInfo info = _document.getMapping().getMapping( sdt.getTag() );

      if( info != null ){
        // Placeholders become plain spans carrying g-map and g-id. Every other map type goes to
        // convertControl, which emits inline XBRL or section wrappers.
        switch( info.getMapType() ){
          case Placeholder:
            HtmlElement span = container.appendElement("span");
            span.attr("g-map", info.getName());
            span.attr("g-id", sdt.getId());
        	convertChildren(element, span, keyState);
            
            MapPlaceholder mp = (MapPlaceholder)info;
          // A page placeholder in multi-page mode starts a new named page. Its span is already
          // filled, so startNamedPage can move the subtree holding it into the new page.
          if( !singlePage && mp.isPage() ){
              //开始新的页面
              PageInfo page = new PageInfo(mp);
              this.pageInfos.put(page.getPageId(), page);
              currentPage = page;
            this.startNamedPage(sdt,info, span);
          }
			  else {
			  		// Non-page placeholders are recorded for the current page, while page
			  		// placeholders record their root mapping through startNamedPage.
			  		this.mappedInfos.add(info);
			  }
          break;
          default:
            this.convertControl(sdt, info, container, keyState);
            //Section
            if( info instanceof MapSection ){
              // A section may have alternative option sections stored as separate .docx files;
              // they are converted right after it, into the same container.
              this.appendSectionOptions( (MapSection)info, container, keyState);
            }
          break;
        }
      }else{
    		convertChildren(element, container, keyState);
      }

    }
        else if ("br".equals(tagName)) {
    	container.appendElement("br",this.pageDocument );
    }
    // Other: <SPAN>
    else {
    	convertChildren(element, container, keyState);
    }
    // Except for the paragraph case, the caller's container is returned unchanged.
    return container;
  }
  
  public Map<String, PageInfo> getPageInfo() {
		return this.pageInfos;
	}

  /**
   * Find the paragraph containing the control, or the first outline paragraph inside it
   */
  private WdParagraph findControlParagraph(WdContentControl control){
	  // Nearest enclosing paragraph first. For a block-level control, the first "p" element in it
	  // that is an outline heading is used instead, so that heading can get the new page id.
	  for (XdmElement parent = ((IWordControl)control).getParent(); parent != null; parent = parent.getParent()) {
		  if( parent instanceof WdParagraph ){
			  return (WdParagraph)parent;
		  }
	  }
	  for (XdmElement element : XdmHelper.GetTypedChildren(control, "p")) {
		  if( element instanceof WdParagraph ){
			  WdParagraph paragraph = (WdParagraph)element;
			  if( this.paragraphNodes.get(paragraph) != null ){
				  return paragraph;
			  }
		  }
	  }
	  return null;
  }

  /**
   * Find the ancestor (or self) that is a direct child of a page content element
   */
  private XdmElement findPageChild(HtmlElement element){
	  // Returns the ancestor, or the element itself, whose parent is a page content div. This is
	  // the top-level block on the page that contains the element. Null means the element is not
	  // inside any page content.
	  for (XdmElement node = element; node != null; node = node.getParent()) {
		  if( node.getParent() instanceof PageContent ){
			  return node;
		  }
	  }
	  return null;
  }

  /**
   * Opens a page named after the control's source tag. The finished page must not contain the
   * block that holds the placeholder. So that block is detached, the previous page is saved, and
   * then the body is reduced to the page div that contains only that block, which then continues
   * as the new page.
   */
  private void startNamedPage(WdContentControl control, IMapInfo info, HtmlElement container) throws IOException{
	  String lastPageId = this.currentPageId;
	  // Named pages use the source tag as their id, which pageFilePath then requires to be a plain
	  // file name.
	  this.currentPageId = control.getSourceTag();
	  this.pageIds.add(this.currentPageId);
	  // The heading that holds or sits inside the placeholder gets the new page id, so outline
	  // links open the new page.
	  WdParagraph paragraph = findControlParagraph(control);
	  if( paragraph != null ){
		  OutlineNode node = this.paragraphNodes.get(paragraph);
		  if( node != null ){
			  node.setPageId(this.currentPageId);
		  }
	  }
	  XdmElement itemControlNode = null;
	  XdmElement mappingNodeParent = null;
	  // The block is removed before saving, so it does not appear at the end of the previous page.
	  XdmElement mappingNode = this.findPageChild(container);
	  if( mappingNode != null ){
		  mappingNodeParent = mappingNode.getParent();
		  itemControlNode = mappingNodeParent.getParent();
		  mappingNodeParent.removeChild(mappingNode);
	  }
	  // Saving also clears mappedInfos, so anything added after this call belongs to the new page.
	  this.savePage(lastPageId, pageDocument);
	  // The page content div is emptied except for the detached block, and the body is reduced to
	  // the page div; later content continues inside it.
	  if( itemControlNode != null ){
		  mappingNodeParent.removeAll();
		  mappingNodeParent.appendChild(mappingNode);
		  this.bodyElement.removeAll();
		  this.bodyElement.appendChild(itemControlNode);
	  }
	  //记录顶层映射
	  IMapInfo rootInfo;
	  // Climbs the info's parents to the topmost one. That root is what the new page records in
	  // mappedInfos.
	  for (rootInfo = info; rootInfo != null && rootInfo.getParent() != null; rootInfo = rootInfo.getParent()) {
	  }
	  if( rootInfo != null ){
		  this.mappedInfos.add(rootInfo);
	  }
  }
  
  /**
   * Converts one mapped content control. First it feeds help ids, warn indexes and rules to the
   * outline tagger, then it emits markup by map type. Items become ix:nonNumeric or ix:nonFraction
   * elements, tuples and sections become g-map wrappers, and the key-action flags are pushed and
   * popped around the content.
   */
  private void convertControl(IWordControl control, IMapInfo item, HtmlElement container, KeyActionState keyState )throws IOException{
	  
	  // Help ids and texts are forwarded for every mapped control, before the SmartTag check
	  // below.
	  if( item instanceof IObjectWithHelp ){
		  IObjectWithHelp i1 = (IObjectWithHelp)item;
		  if( !StringUtils.isEmpty(i1.getHelpId()) )
			  this.outlineTagger.addHelpId( i1.getHelpId() );
		  if( !StringUtils.isEmpty(i1.getHelpText()) )
			  this.outlineTagger.addHelpText( i1.getHelpText() );
	  }
	  
    // A LinkToWarnIndex key action registers its code. When the main action is different, only the
    // first matching entry among the other actions is used.
    if( item instanceof IKeyAction ){
      IKeyAction ik = (IKeyAction)item;
      if( ik.getKeyAction() == KeyActionType.LinkToWarnIndex ){
        this.outlineTagger.addWarnIndex(ik.getKeyCode());
        }
      else{
        DefaultKeyAction[] keyActions = ik.getOtherActions();
        if( keyActions != null){
          for (DefaultKeyAction defaultKeyAction : keyActions) {
            if( defaultKeyAction.getKeyAction() == KeyActionType.LinkToWarnIndex ){
              this.outlineTagger.addWarnIndex(defaultKeyAction.getKeyCode());
              break;
            }
          }
        }
      }
    }
    if( item instanceof MapSection ){
    	MapSection s1 = (MapSection)item;
	    
    	// Content of sections used as SmartTags is neither recorded nor emitted, which matches
    	// their removal from the outline in wordToHtml.
    	if( s1.getUsage() == UsageType.SmartTag )
    		return;
    	
      if( !StringUtils.isEmpty( s1.getRules() ) ){
        this.outlineTagger.addRules(s1.getRules());
      }
    }
    
    // mappedInfos keeps every converted control, so savePageWithFooter can list the section names
    // per page.
    this.mappedInfos.add(item);

    MapItemType mapItem;
    HtmlElement span;
      switch( item.getMapType() ){
      case Item:
      case Multiple:
      case Measure: {
    	  
      // Set for every item-like control and reset in convertTable before each cell.
      itemMapped = true;

        mapItem = (MapItemType)item;
        ControlType ct = mapItem.getControlType();
        StringBuilder styleBuffer = new StringBuilder();
        //INSERT PICTURE
      if( ct == ControlType.Picture ){
        	// A picture item is placed in a p element styled from the first paragraph of the
        	// control, so the image keeps that paragraph's look. No inline XBRL element is created
        	// for it.
        	List<XdmElement> paragraphs = XdmHelper.GetTypedChildren( control.getDom(),"p");
        	if( paragraphs.size() >  0 ){
        		span = container.appendElement("p", this.pageDocument );
        		styleBuffer.setLength(0);
        		this.processStyleNode( paragraphs.get(0), styleBuffer, "");
            span.setAttribute("style", styleBuffer.toString()); //根据初始的文本获得样式,界面上看到与word一致.
        		container = span;
        		}
        	convertChildren(control.getDom(), container, keyState);
        	break;
        }
        // The current text of a Multiple control is stored on the mapping as its default scale
        // value.
        if( item.getMapType() == MapType.Multiple ){
          ((MapItemType)item).setDefaultHtmlScale( control.getInnerText() );//存储MultipleItem的值
        }
        //Normal
        String innerText=control.getInnerText();
        
        List<XdmElement> paragraphs = XdmHelper.GetTypedChildren( control.getDom(),"p");
        // Empty means nothing but whitespace or ideographic spaces (U+3000). The text is then
        // cleared, and the style for the placeholder comes from the run properties in sdtPr.
        if( StringUtils.isEmpty(innerText.trim().replace("\u3000","")) ){
          innerText = "";
          
          XdmElement spdt = XdmHelper.element(control.getDom(), "sdtPr");
          
          XdmElement rPr = null;
          if(spdt!=null)
              rPr = XdmHelper.element(spdt, "rPr");
          
          if(rPr!=null)
        	  processStyleNode(rPr, styleBuffer, "");
          
          }
        else if( paragraphs.size() <= 1 && control.isShowingPlcHdr() ){

            // A control that still shows its placeholder text and has at most one paragraph takes
            // its style from sdtPr/rPr as well.
            XdmElement spdt = XdmHelper.element(control.getDom(), "sdtPr");
            
            XdmElement rPr = null;
            if(spdt!=null)
                rPr = XdmHelper.element(spdt, "rPr");
            
            if(rPr!=null)
          	  processStyleNode(rPr, styleBuffer, "");
          }

      		
        // A custom checkbox is emitted as a plain span. The macro name is stripped from the field
        // text, but that text is not used for the output, which comes from the control's converted
        // children.
        if( ct == ControlType.CustomCheckbox && control instanceof WdContentControl ){
          if( StringUtils.isEmpty(innerText) ){
            innerText = StringUtils.replace(((WdContentControl)control).instrText(), "MACROBUTTON  SnrToggleCheckbox", "");
            }
            span = container.appendElement("span",this.pageDocument );
            span.attr("g-map", item.getName());
            span.attr("g-id", control.getId());
            convertChildren(control.getDom(),span, keyState);
            
          }else{
            // Numeric facts become ix:nonFraction, non-numeric or unknown facts become
            // ix:nonNumeric. The element name comes from the concept of the target fact, falling
            // back to nonNumeric when there is no fact.
            boolean hasParagraph = paragraphs.size() > 0;
            String tagName = "nonNumeric";
    		    
            Fact targetFact = control.getTargetFact();
            if( targetFact != null && targetFact.getConcept() != null ){
            	if(targetFact.getConcept().isNonNumeric()){
                    tagName = "nonNumeric";
            	}else if( targetFact.getConcept().isSimpleNumeric()){//简单数值：直接输出
                    tagName = "nonFraction";
            	}
            		
            }

            //添加标签
            span = container.appendInlineElement(tagName,this.pageDocument );
            // The name is the mapped concept as written in the mapping, and the contextRef,
            // decimals and unitRef are copied from the target fact when one exists.
            span.attr("name", mapItem.getConcept());
            if( targetFact != null ){
            	// The fact's namespace is declared on the root element before the prefixed name is
            	// used.
            	declareFactNamespace(targetFact);
            	//文档目标事实
            	span.attr("contextRef", targetFact.getContextRef());
            	span.attr("decimals", targetFact.getDecimals());
            	span.attr("unitRef", targetFact.getUnitRef());
            	// Items inside a tuple reference the tuple's id, which setXbrlInstance generates
            	// when missing, and their 1-based position among the tuple's child nodes.
            	if( targetFact.getParent() instanceof Fact ){
            		Fact parent = (Fact)targetFact.getParent();
            		span.attr("tupleRef", parent.getId());
            		span.attr("order", Integer.toString(indexOfChildFact(parent, targetFact)));
            	}
            }
				            
            // The story-link flag is set from this item only, replacing the outer value, and
            // restored in the finally block. The annotation flag is pushed for this item and
            // popped afterwards.
            boolean tmp = keyState.exchangeInlineFlag(item.hasKeyAction(KeyActionType.LinkToStory));
            //保留标签
            keyState.pushKeyAction(item);
            try{
            	//CONVERT
              if( hasParagraph ){
              	// With link flags active, convertItemWithLink may wrap the content in an
              	// annotation link. Multi-paragraph controls are always converted plainly.
              	if( paragraphs.size() == 1 ){
              		if( keyState.linkToAnnotation || keyState.linkToStory ){
                        convertItemWithLink(item, control.getDom(), span, innerText, keyState);
              			}else{
                        convertChildren(control.getDom(), span, keyState);
              			}
              		}else{
                      convertChildren(control.getDom(), span, keyState);
              		}
              	
              	}else{
              		if( keyState.linkToAnnotation || keyState.linkToStory ){
              			convertItemWithLink(item, control.getDom(), span, innerText, keyState);
              		}else{
              			convertChildren(control.getDom(), span, keyState);
              		}
              }
            }finally{
              // Restoring in finally keeps the flags consistent for later siblings even when
              // conversion throws.
              keyState.exchangeInlineFlag(tmp);
              keyState.popKeyAction(item);
            }
            // The placeholder style is applied to the inline element after conversion and replaces
            // any style attribute set on it earlier.
            if( styleBuffer.length() > 0){
            	span.setAttribute("style", styleBuffer.toString());
            }
            // Only elements created in the ix namespace are unwrapped; appendInlineElement is
            // expected to give them that namespace.
            if ("http://www.dalvibex.org/2013/inlineXBRL".equals(span.getNamespaceURI())){
            	//内联元素合并
            	unwrapSingleSpan(span);
            }
          }
    	break;
      }
      case Tuple:
    	  
    	// A tuple with default rows placed directly in a paragraph does not get its own wrapper.
    	// Its g-map and g-id go on the paragraph, and the content is converted into it.
    	if( ((MapTuple)item).getDefaultRows() > 0 && container.getLocalName().toLowerCase().intern() == "p" ){
    	  span = container;
        span.attr("g-map", item.getName());
        span.attr("g-id", control.getId());
        convertChildren(control.getDom(), span, keyState);
    	  break;
    	}
    	// fall through
      case Section:
      // Sections become divs and regions or tuples become spans. The annotation flag pushed here
      // is visible to every nested control and table.
      case Region:
            keyState.pushKeyAction(item);
          try{
       	   	span = container.appendElement( item instanceof MapSection ? "div":"span",this.pageDocument) ;
            span.attr("g-map", item.getName());
            span.attr("g-id", control.getId());
            //添加附注链接的书签
            if( keyState.linkToAnnotation){
                // Tables are marked with their bookmarks and seperate flag before they are
                // converted, because convertTable reads those marks when it builds the cells.
                assignStatementBookmarks( control.getDom(), keyState);
            }
            convertChildren(control.getDom(), span, keyState);
          }finally{
             keyState.popKeyAction(item);
          }
    	   break;
      // Any other map type gets a plain wrapper and no key-action handling.
      default:
       	   span = container.appendElement( item instanceof MapSection ? "div":"span",this.pageDocument) ;
            span.attr("g-map", item.getName());
            span.attr("g-id", control.getId());
       	   convertChildren(control.getDom(), span, keyState);
    	   break;
    }
  }

  /**
   * 1-based position of the child among the root's child nodes, 0 if not found
   */
  private int indexOfChildFact(Fact root, Fact child){
	  // The count includes every child node, so text or whitespace nodes between facts raise the
	  // position. Zero means the child was not found.
	  int idx = 0;
	  for (XdmNode elementNode = root.getFirstChild(); elementNode != null; elementNode = elementNode.getNextSibling()) {
		  idx++;
		  if( elementNode == child )
			  return idx;
	  }
	  return 0;
  }
  
  /**
   * Loads and converts the option sections that point to this section through their
   * primarySection. Each one is read from options/<name>.docx under the output path and appended
   * as a separate div with g-map. Sections whose file is missing are logged and skipped.
   */
  private void appendSectionOptions(MapSection info, HtmlElement container, KeyActionState keyState){
    if( StringUtils.isEmpty( info.getPrimarySection() ) ){
      return;
    }
    // The list avoids duplicates, because the same MapSection can appear under more than one key
    // in the mapping.
    List<MapSection> sections = new ArrayList<MapSection>();
      for (IMapInfo mi : info.getOwnerDocument().getAllMapping().values()) {
        if( mi instanceof MapSection ){
          MapSection member = (MapSection)mi;
          if( member != info && StringUtils.equals(info.getName(), member.getPrimarySection()) && !sections.contains(member) ){
            sections.add(member);
          }
        }
      }
    
      for (MapSection ms : sections) {
        this.mappedInfos.add(ms);
        // ms.name is used as a file name directly under the options folder.
        File file = new File(this._outPath + File.separator + "options" + File.separator + ms.name + ".docx");
        if( !file.exists() ){
          LoggingService.warn( "Section选项文件不存在：" + file.getName() );
          continue;
        }else{
          InputSource fs = new InputSource();
          fs.setSystemId(file.getName());
          InputStream fileStream = IOHelper.toInputStream(file);
          fs.setByteStream(fileStream);
          WordDocument doc = null;
          try {
            // Any error while opening or converting one option file is printed, and processing
            // continues with the next file.
            doc = new WordDocument().open(fs, WdOpenOption.All);// 全部装载
            XdmElement root = doc;
            XdmElement documentElement = doc.getDocumentElement();
            if( documentElement != null ){
              root = documentElement;
            }
            HtmlElement span = container.appendElement("div",this.pageDocument);
            span.attr("g-map", ms.getName());
            // The first child goes into a fresh div; later children follow the container returned
            // by convertNode, as in the main body loop.
            for (XdmNode child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
              if( child.isElement() ) {
                span = convertNode( (XdmElement)child, span, keyState);//递归转换
              }
            }
          }
          catch (Exception err) {
            err.printStackTrace();
          }
          finally {
            // The document and its stream are closed even after a failure, so option files are not
            // left open.
            try {
              if( doc != null ){
                doc.close();
              }
              fileStream.close();
            } catch (Exception closeErr) {
              closeErr.printStackTrace();
            }
          }
        }
      }
  }
  
  /**
   * When set, startPageFromParagraph checks page placeholders against this mapping instead of the
   * current one.
   */
  public void setNormalMapping(DocumentMapping nmap){
      this.normalMapping = nmap;
  }
  
  /**
   * Turns a list label into the digit string used in page ids. Characters are read right to left.
   * A digit is kept. '十' counts as tens. 百, 千, 万 and 亿 are kept unchanged, so the result is not
   * always numeric. Any other character is replaced by its position in chineseNumerals, and
   * characters not found there are dropped. Examples: "第三章" gives "3", "十二" gives "12" and
   * "二十一" gives "21". Null or empty input gives "".
   */
  public static String tryParseInt(String format) {
  		// The untouched input is kept for the single-十 check after the loop.
  		String f2 = format;
      if( StringUtils.isEmpty(format) ){
        return ""; //空串不处理
      }
      StringBuilder builder = new StringBuilder(format);
      // Walking from right to left means a deletion only shifts characters that were already
      // handled, so the index of the next character to read stays valid.
      for (int i = builder.length() - 1; i> -1; i--) {
        char ch = builder.charAt(i);
        int v1 = ArrayUtils.indexOf(chineseNumerals, ch);
        // A leading "十" is written as "1"; after a digit it is dropped when units follow, else
        // written as "0". A lone "十" comes out as "1", and the check after the loop repairs that.
        if( ch == '十' ){
          int prev = i > 0 ? ArrayUtils.indexOf(chineseNumerals, builder.charAt(i - 1)) : -1;
          // prev is 0 for the character O, -1 when there is no preceding character or it is not a
          // numeral, and 10 when it is another 十. In all these cases 十 stands for ten and becomes
          // "1".
          if( prev <= 0 || prev >= 10 ){
            builder.setCharAt(i, '1');
          }else if( i + 1 < builder.length() && Character.isDigit(builder.charAt(i + 1)) ){
            builder.delete(i, i + 1);
          }else{
            builder.setCharAt(i, '0');
          }
        }
        else if( ch == '百' || ch=='千' || ch=='万' || ch=='亿'){
          continue;
        }
        else if ( Character.isDigit(ch) ) {
          continue;
        }
        else if( v1 != -1 ){
          builder.setCharAt(i, (char)('0' + v1));
        }
        else{
          builder.delete(i,i+1);
          }
        }
      String result = builder.toString();
      // A lone 十 ends up as "1" after the loop, so it is corrected to "10". Text like "第十" gives
      // the same "10", because the non-numerals around it are deleted.
      if( "1".equals(result) && f2.contains("十") ){
          return "10"; 
      }
      return result;
  }
  
  /**
   * Starts a numbered chapter page at a level-0 heading whose list label gives a number. The page
   * before it is saved, and the body is reduced to the page div that continues with this heading.
   * The method returns null in every path, so convertParagraph keeps using its current container.
   */
  private HtmlElement startPageFromParagraph(WdParagraph p, HtmlElement currentContainer) throws IOException{

	  // No pages are split in single-page mode, and a paragraph without a pid is never a page
	  // start.
	  if( this.singlePage )
		  return null;
	  String pid = p.getAttributeValue(WordDocument.pid);
    if( StringUtils.isEmpty(pid) ){
      return null;
    }
    //只能是章的级别
    if( p.getOutlineLevel() != 0 ){
      return null;
    }
    // Placeholder checks use the normal mapping when one was supplied, otherwise the current
    // mapping.
    DocumentMapping map23 = this.normalMapping == null ? this.mapping : this.normalMapping;
    // A heading that contains a page placeholder stays on the previous page, because
    // startNamedPage will start the page when it reaches the control.
    List<XdmElement> sdts = XdmHelper.GetTypedChildren(p, WordDocument.sdt);
    for(XdmElement node : sdts ){
      IMapInfo mp = map23.getMapping( ((WdContentControl)node).getSourceTag());
      if( mp != null && mp instanceof MapPlaceholder ){
        if( ((MapPlaceholder)mp).isPage() ){
          return null;  //这种情况强制出现在上一 页面
        }
      }
    }
    
    //处于分页占位符控件中的段落不另起一页
	for (XdmElement parentEl = p.getParent(); parentEl != null; parentEl = parentEl.getParent()) {
		// The same rule applies when the heading sits anywhere inside a page placeholder control.
		if( parentEl instanceof WdContentControl ){
			IMapInfo minfo = map23.getMapping(((WdContentControl)parentEl).getSourceTag());
			if( minfo != null && minfo instanceof MapPlaceholder && ((MapPlaceholder)minfo).isPage() ){
				return null;
			}
		}
	}

    //开始一个新页
    String titleText = p.getRange().getListFormat().getListString(); //list项目，不是内容本身
    
    String pageId;
    // The list label, not the heading text, gives the number, so a label "第三章" leads to page id
    // "page3". A label that yields no digits means no new page.
    String numberPart = tryParseInt( titleText);
    //数字为列表编号
    if( StringUtils.isEmpty( numberPart) ){
        return null;
    }else{
      pageId = "page" +numberPart;
    }
		// A repeated number is made unique with the current count of page ids. For example, a
		// second "page3" while five ids exist becomes "page3@5".
		if( this.pageIds.contains(pageId) ){
	      pageId += ("@" + this.pageIds.size());
	    }
		
	    String lastPageId = this.currentPageId;
	    // The id is switched before saving, while the previous id is saved under lastPageId.
	    this.currentPageId = pageId;
	    this.pageIds.add(this.currentPageId);
	    //1. 更新当前页面
	    OutlineNode node = this.paragraphNodes.get(p);
	    if( node != null ){
	        node.setPageId(this.currentPageId);
	    }
	    
	    //save this page
	    XdmElement mappingNode = null;
	    XdmElement mappingNodeParent = null;
	    XdmElement itemControlNode = null;
	    // The top-level block that holds the current container is detached, so it moves to the new
	    // page together with the heading.
	    mappingNode = this.findPageChild( currentContainer );
	    
	    if( mappingNode != null ){
	      mappingNodeParent = mappingNode.getParent();
	      itemControlNode = mappingNodeParent.getParent();
	      mappingNodeParent.removeChild(mappingNode);
	    }
	    //移走pageContent
	    if( (currentContainer instanceof PageContent) 
	    		&& currentContainer.firstChild() == null 
	    	){
	      // When the heading starts on an empty page content, that content's page div is removed
	      // before saving if the div has no other child, so the saved page does not end with an
	      // empty div.
	      itemControlNode = currentContainer.getParent();
	      //移走最后添加的divPage
	      if( itemControlNode.firstChild().equals(itemControlNode.getLastChild()) )
	      	itemControlNode.getParent().removeChild(itemControlNode);
	      }
    	
		// The page is saved before currentSectionTitle changes, so its footer still shows the old
		// chapter title.
		this.savePage( lastPageId , (HtmlDocument)pageDocument); //保存原来的页
		
		// The raw list label becomes the title shown in the footer of the new page.
		currentSectionTitle = titleText;//保留原文名称
	      
	    // An empty page content is cleared and its div becomes the only child of the body.
	    // Otherwise the detached block is put back, alone, into its content div, and that div's
	    // parent becomes the only child of the body.
	    if( (currentContainer instanceof PageContent) ){
	      clearChildren(currentContainer);
	      
	      itemControlNode = currentContainer.getParent();
	      this.bodyElement.removeAll();
	      this.bodyElement.appendChild(itemControlNode);
	      
	    }else if( itemControlNode != null ){
	      if( mappingNodeParent != null ){
	        mappingNodeParent.removeAll();//if there is child
	        mappingNodeParent.appendChild(mappingNode);
	      }

	      this.bodyElement.removeAll();
	      this.bodyElement.appendChild(itemControlNode);
	    }
		
		// Returning null keeps the caller's container, which still belongs to the carried-over
		// div.
		return null;
  }
  
  /**
   * Reads the first child again after each removal, so the loop never holds a reference to a node
   * that has been detached.
   */
  private void clearChildren(XdmElement element){
    XdmNode childNode = element.firstChild();
    while( childNode != null ){
      element.removeChild(childNode);
      childNode = element.firstChild();
    }
  }

  /**
   * Writes the single-file output. It adds the report attachment to the current page content,
   * optionally replaces a TOC marker with the navigation list, restores entities and writes
   * htmlFileName. mappedInfos is cleared at the end.
   */
  private void flushDocument(HtmlDocument currentDocument) throws IOException{
	  
	  ByteArrayOutputStream out = new ByteArrayOutputStream();
	  
	  // A null document means the main shared document.
	  if( currentDocument == null ){
		  currentDocument = this.document;
	  }
	  
	  // 报表附件处理
	  if (this.reportAttachment != null&&this.currentPageContent!=null) {
		  // The attachment is added to the current page content at every flush, so each flush adds
		  // it again.
		  this.reportAttachment.addToDoc(this.currentPageContent);
	  }
	  
	  // The comment marker is serialized as "<!--==TOC==-->" and replaced with the nav markup as
	  // text, because the list HTML is built as a string and not as elements.
	  if(tocNavPane){
		  XdmComment cmt = _html.getOwnerDocument().createComment("==TOC==");
		  ((HtmlElement)XdmHelper.element(this._html, "body")).appendChild(cmt);
	  }
	  
	  currentDocument.save(out);
	  StringBuilder content = new StringBuilder(out.toString("UTF-8"));

	  if(tocNavPane){
		  StringBuilder ab = new StringBuilder();
		  ab.append("<nav id=\"toc\"><h2>导航</h2>");
		  appendTocList(outlineTree.getRootNode(), ab, 0);
		  ab.append("</nav>");
		  
		  String marker = "<!--==TOC==-->";
		  
		  // Only the last marker is replaced.
		  int idx = content.lastIndexOf(marker);
		  if( idx > -1 ){
			  content.replace(idx, idx + marker.length(), ab.toString());
		  }
	  }
	  
	  //除去多余的转义: &amp;nbsp; -> &nbsp;
	  int  idx = content.lastIndexOf("&amp;nbsp;",content.length()-1);
	  // Same entity cleanup as in wordToHtml: deleting "amp;" after each ampersand turns
	  // "&amp;nbsp;", "&amp;ensp;" and "&amp;#160;" back into entities.
	  while(idx != -1){
		  content.delete(idx+1, idx+5);
	  	  idx = content.lastIndexOf("&amp;nbsp;",idx-5);
	  }
	  //&ensp;
	  idx = content.lastIndexOf("&amp;ensp;",content.length()-1);
	  while(idx != -1){
		  content.delete(idx+1, idx+5);
	  	idx = content.lastIndexOf("&amp;ensp;",idx-5);
	  }
	  // &#160;
	  idx = content.lastIndexOf("&amp;#160;",content.length()-1);
	  while(idx != -1){
		  content.delete(idx+1, idx+5);
	  	idx = content.lastIndexOf("&amp;#160;",idx-5);
	  }
	  
	  // htmlFileName is static.html unless setSinglePage supplied another name.
	  if( this.getStorage() != null ){
	  	this.getStorage().putEntry( _outPath + File.separator +this.htmlFileName ,content.toString().getBytes("UTF-8"));
	  }else{
		  IOHelper.saveAsFile(content.toString().getBytes("UTF-8"), _outPath + File.separator + this.htmlFileName);
	  }
	  
      // 清除映射信息
	  this.mappedInfos.clear();
  }
  
	/**
	 * Saves a page that is followed by more content, so its footer carries both previous and next
	 * links.
	 */
	private void savePage(String pageId, HtmlDocument currentDocument) throws IOException{
	    savePageWithFooter(pageId, currentDocument, false);
	}

	/**
	 * Path of the page file inside the output folder; the page id must be a plain file name
	 */
	private String pageFilePath(String pageId) throws IOException{
		// FilenameUtils.getName drops any directory part, so the comparison fails for ids with "/"
		// or "\". For example, "page3" maps to <outPath>/page3.xhtml, while "a/page3" throws an
		// IOException.
		String fileName = pageId + ".xhtml";
		if( !fileName.equals(FilenameUtils.getName(fileName)) ){
			throw new IOException("Invalid page id: " + pageId);
		}
		return _outPath + File.separator + fileName;
	}
	/**
	 * Carries out deferred page splits. For each entry it finds the page content that holds the
	 * element, inserts a new w_page div after that page, and moves every top-level block that
	 * follows the split point into the new div. The list is cleared afterwards.
	 */
	private void applyPendingSplits(){
		if( this.pendingSplits.size() == 0 )
			return;
		// The new div is styled by the section index stored with the split, using the same
		// orientation map as startNewPage.
		for (PendingSplit ps : this.pendingSplits) {
			XdmElement fromNode = ps.element;
			XdmElement currentDiv = null;
			XdmElement currentContent = null;
			XdmElement fromNodeCandidate = null;

			// Climbs until the parent is a w_page_content div. fromNodeCandidate is then the
			// top-level block on the page that holds the split element.
			XdmElement node1 = fromNode;
			XdmElement node2;
			while( node1 != null ){
				node2 = node1.getParent(); //指向Div
				if( "w_page_content".equals(node2.getAttributeValue("class")) ){
					fromNodeCandidate = node1;
					currentContent = node2;
					currentDiv = currentContent.getParent();
					break;
				}
				node1 = node2;
				node2 = null;
			}				
			
			// The new section div is created in the body and then placed directly after the div
			// being split.
			HtmlElement sectionDiv = this.bodyElement.appendElement("div");
			HtmlElement sectionContent = pageDocument.createPageContent();
			

			sectionDiv.appendChild(sectionContent);
			sectionDiv.attr("class", "w_page");
			// Only a landscape orientation sets the width and the sectId; other orientations get
			// an unstyled page div.
			Integer sectIndex = ps.index;
	
			String orientation = this.pageOrientations.get(sectIndex);
			//1.设置分区节点
			if( "landscape".equals(orientation)){
				//修改当前节点为横向页面
				sectionDiv.attr("style", "width:1180px");
				sectionContent.attr("style", "width:1000px");
				sectionDiv.attr("sectId", Integer.toString(sectIndex.intValue()));
			}
			//2.修改文档节点排列
			if( currentDiv != null ){
				currentDiv.getParent().insertAfter(sectionDiv, currentDiv );
			}
          
			// When the current page is split, later content must go to the new part, so the
			// current div and content pointers move to it.
			if( currentDiv == this.currentPageDiv ){
				this.currentPageDiv = sectionDiv;
				this.currentPageContent = sectionContent;
			}
			
			//移动各元素至新节点
			if( currentContent != null ){
				// The block that holds the split point stays on the old page; only the blocks
				// after it move. The next sibling is read before each move because appendChild
				// detaches the node.
				if( fromNodeCandidate == fromNode ){
					XdmNode childNode = currentContent.getFirstChild();
					boolean shared = false;
					while (childNode != null) {
						XdmNode nextNode = childNode.getNextSibling();
						if( childNode == fromNode ){
							shared = true;
						}else{
							if( shared ){
								sectionContent.appendChild(childNode);
							}
						}
						childNode = nextNode;
					}
				}else{
					XdmNode childNode = currentContent.getFirstChild();
					boolean shared = false;
					while (childNode != null) {
						XdmNode nextNode = childNode.getNextSibling();
						if( childNode == fromNodeCandidate ){
							shared = true;
						}else{
							if( shared ){
								sectionContent.appendChild(childNode);
							}
						}
						childNode = nextNode;
					}
				}

			}

		}
		// Cleared so the same splits are not applied again when the next page is saved.
		this.pendingSplits.clear();
	}
	
	/**
	 * Saves one page file. It applies the pending splits, removes a trailing empty page div, and
	 * appends a chapter footer with navigation links. It then writes <pageId>.xhtml and records
	 * the page's mapped names. In single-page mode everything goes to flushDocument instead.
	 * aheadParagraph is true only for the last page, which gets no next-chapter link.
	 */
	private void savePageWithFooter(String pageId, HtmlDocument currentDocument, boolean aheadParagraph) throws IOException{
		
		this.applyPendingSplits();
		
		if( this.singlePage ){
			this.flushDocument(currentDocument);
			return;
		}
	  if( currentDocument == null ){
	      currentDocument = this.document;
	  }
	  
	  //加页脚
	  if( !this.singlePage ){
	   	HtmlElement plainElement;
	   	
	   	//1.删除空页元素
	   	HtmlElement body = (HtmlElement)  XdmHelper.element(currentDocument.getDocumentElement(),"body");
   		// Only the last child of the body is checked. A page div whose content is empty, or holds
   		// one element whose text is empty, "&nbsp;" or "&ensp;", is removed before the footer is
   		// added.
   		XdmNode node2 = body.getLastChild();
   		// Text nodes such as line breaks are children too, so a trailing text node stops the
   		// check.
   		if( node2 != null && node2 instanceof XdmElement ){ //注意换行符也是XdmNode
   			XdmNode node3 = ((XdmElement)node2).getLastChild();
   			if( node3 != null && node3 instanceof XdmElement){
   				XdmElement mapElement = (XdmElement)node3;
	   			XdmElement[] eles = mapElement.elements();
		   		if( "w_page_content".equals(mapElement.getAttributeValue("class")) ){
			   		if( eles.length == 0 ){
			   			//删除此节点
			   			body.removeChild(node2);
			   		}
			   		else if( eles.length == 1 ){
			   		  String text = mapElement.getInnerText();
			   		  if(StringUtils.isEmpty(text) || htmlNBSP.equals(text) || ensp.equals(text) ){
			   			//删除此节点
				   	  body.removeChild(node2);
			   		  }
			   		}
		   		}
	   	}
   		}
	   	
	   	//进一步分析
	   	plainElement = body;
	   	
	   	// Takes the last w_page div among the body's children; plainElement ends as the last
	   	// element child of the body.
	   	HtmlElement pageContentElement = null;
	   	for (XdmNode xmlNode = body.getFirstChild(); xmlNode != null; xmlNode = xmlNode.getNextSibling()) {
	   		if( xmlNode.isElement() && xmlNode instanceof HtmlElement ){
	   			HtmlElement eleNode = (HtmlElement)xmlNode;
	   			if( "w_page".equals(eleNode.getAttributeValue("class")) ){
	   				pageContentElement = eleNode;
	   			}
	   			plainElement = eleNode;
	   		}
	   	}
	   	
	   	// Inside the last element, the first w_page_content child gets the footer. When there is
	   	// none, the footer goes into the deepest last element found, or into the last page div.
	   	if( plainElement instanceof HtmlElement ){
	   		//向下查找页面内容节点
	   		for (XdmNode xmlNode = plainElement.getFirstChild(); xmlNode != null; xmlNode = xmlNode.getNextSibling()) {
	   			if( xmlNode.isElement() && xmlNode instanceof HtmlElement ){
	   				HtmlElement eleNode = (HtmlElement)xmlNode;
	   				if( "w_page_content".equals(eleNode.getAttributeValue("class")) ){
	   					pageContentElement = eleNode;
	   					break;
	   				}
	   				plainElement = eleNode;
	   			}
	   		}
	   	}

		   	if( pageContentElement == null ){
		   		pageContentElement = plainElement;
		   	}
		   	HtmlElement footerElement = pageContentElement.appendElement("div");
		   	footerElement.attr("class","chapter_footer");
		   	footerElement.attr("style","text-align: right");
		   	//Page
		   	int index = Int32.parse(StringUtils.replace(pageId, "page", ""), 0);
		   	// The digits after "page" give the chapter number, with 0 passed as the fallback, and
		   	// negative values are clamped to 0. For "page3" the links point to page2.xhtml and
		   	// page4.xhtml. They are computed from the number, not from the list of saved ids.
		   	if(index < 0) 
		   		index = 0;
		   	int prevPage = index -1;
		   	int nextPage = index + 1;
		   	String prevRef = "javascript:window.parent.main.location.href='page"+prevPage+".xhtml';";
		   	String nextRef = "javascript:window.parent.main.location.href='page"+nextPage+".xhtml';";

		   	// page0 is the cover: it shows "封面" and a next-chapter link only.
		   	if( "page0".equals(pageId) ){
		   		//第一章
		   		HtmlElement as1 = footerElement.appendElement("span");
		   		
			    as1.setInnerText("封面");
			   	HtmlElement as2 = footerElement.appendElement("a");
		       	as2.attr("class", "chapter_link");
		       	as2.attr("href", nextRef);
			    as2.setInnerText("下一章");
		   	}
		   	else {
		   		if( aheadParagraph ){
		   			HtmlElement previousLink = footerElement.appendElement("a");
		   			previousLink.attr("class", "chapter_link");
		   			previousLink.attr("href", prevRef);
		   			previousLink.setInnerText("上一章");
		   			
		   			HtmlElement as2 = footerElement.appendElement("span");
		   			as2.attr("class","chapter_text");
		   			as2.attr("href", prevRef);
		   			String current_section_title = currentSectionTitle;
		   			// A title ending in 节 is shown with 章 instead. StringUtils.replace changes
		   			// every 节 in the title, not just the last one.
		   			if( current_section_title != null && StringUtils.endsWith(current_section_title,"节") ){
		   				current_section_title = StringUtils.replace(current_section_title,"节","章");
		   			}
		   			as2.setInnerText(current_section_title);
		   			  
		       	}else{
		   			HtmlElement previousLink = footerElement.appendElement("a");
		   			previousLink.attr("class", "chapter_link");
		   			previousLink.attr("href", prevRef);
		   			previousLink.setInnerText("上一章");
		   			HtmlElement as2 = footerElement.appendElement("span");
		   			as2.attr("class","chapter_text");
		   			String current_section_title = currentSectionTitle;
		   			if( current_section_title != null && StringUtils.endsWith(current_section_title,"节") ){
		   				current_section_title = StringUtils.replace(current_section_title,"节","章");
		   			}
		   			as2.setInnerText(current_section_title);
		   			
		   			HtmlElement nextLink = footerElement.appendElement("a");
		   	       	nextLink.attr("class", "chapter_link");
		   	      	nextLink.attr("href", nextRef);
		   	      	nextLink.setInnerText("下一章");
		   		}
		   	}
	 	}
	  
	  ByteArrayOutputStream out = new ByteArrayOutputStream();
	  currentDocument.save(out);
	  StringBuilder content = new StringBuilder(out.toString("UTF-8"));

	  //除去多余的转义: &amp;nbsp; -> &nbsp;
	  int  idx = content.lastIndexOf("&amp;nbsp;",content.length()-1);
	  while(idx != -1){
		  content.delete(idx+1, idx+5);
	  	  idx = content.lastIndexOf("&amp;nbsp;",idx-5);
	  }
	  //&ensp;
	  idx = content.lastIndexOf("&amp;ensp;",content.length()-1);
	  while(idx != -1){
		  content.delete(idx+1, idx+5);
	  	idx = content.lastIndexOf("&amp;ensp;",idx-5);
	  }
	  // &#160;
	  idx = content.lastIndexOf("&amp;#160;",content.length()-1);
	  while(idx != -1){
		  content.delete(idx+1, idx+5);
	  	idx = content.lastIndexOf("&amp;#160;",idx-5);
	  }
	  
	  // pageFilePath rejects ids that are not plain file names before anything is written.
	  String pagePath = pageFilePath(pageId);
	  if( this.getStorage() != null ){
	  	this.getStorage().putEntry(pagePath,content.toString().getBytes("UTF-8"));
	  }else{
		IOHelper.saveAsFile(content.toString().getBytes("UTF-8"), pagePath);
	  }
    	
		List<IMapInfo> items = new ArrayList<IMapInfo>(); 
		Set<String> sectionNames = new HashSet<String>();
		// Every converted info adds its name to the page's set, and duplicates collapse in the
		// set.
		for (IMapInfo info : this.mappedInfos){
			sectionNames.add(info.getName());
			//去除多余项目
			if( (info.getParent() == null || info.getParent() == info.getOwnerDocument()) && !items.contains(info) )
				items.add((IMapInfo)info);
		}
		this.pageSectionNames.put(pageId, sectionNames);
		// Cleared so the next page only lists its own infos. startNamedPage adds its root info
		// after this point so that it belongs to the new page.
		this.mappedInfos.clear();
	}
	
  /**
   * Mark the first-column cells of tables that link to annotation outline nodes
   */
  private void assignStatementBookmarks(XdmElement element, KeyActionState keyState){
	  // Tables already carrying a linkToAnnotation attribute are skipped, so nested sections do
	  // not process the same table twice.
	  for (XdmElement child : XdmHelper.GetTypedChildren(element, "tbl")) {
		  if( !(child instanceof WdTable) ){
			  continue;
		  }
		  WdTable table = (WdTable)child;
		  if( !StringUtils.isEmpty(table.getAttributeValue("linkToAnnotation")) ){
			  continue;
		  }
		  table.setAttribute("linkToAnnotation", "true");
		  // A table counts as a parent-company statement when one of its first content controls
		  // maps to an item with an axis value whose occRef is "母公司". The scan stops at the first
		  // hit, or after the 13th mapped control, because checkedCount must exceed 12.
		  boolean parentCompany = false;
		  int checkedCount = 0;
		  for (XdmElement sdtElement : XdmHelper.GetTypedChildren(table, "sdt")) {
			  if( !(sdtElement instanceof WdContentControl) ){
				  continue;
			  }
			  WdContentControl control = (WdContentControl)sdtElement;
			  IMapInfo info = this.mapping.getMapping(control.getSourceTag());
			  if( info instanceof MapItemType ){
				  MapItemType type = (MapItemType)info;
				  if( type.getAxisValues() != null ){
					  Iterator iterator = type.getAxisValues().iterator();
					  while( iterator.hasNext() ){
						  if( "母公司".equals(((AxisValue)iterator.next()).occRef) ){
							  parentCompany = true;
							  break;
						  }
					  }
				  }
			  }
			  if( parentCompany || ++checkedCount > 12 ){
				  break;
			  }
		  }
		  // "1" marks a parent-company (separate) table; convertTable and convertItemWithLink read
		  // it to choose the keyword findOutlineNode uses.
		  table.setAttribute("seperate", parentCompany ? "1" : "0");
		  for (WdRow row : table.getRows()) {
			  WdCell cell = row.getCellAt(0);
			  String pureText = StringHelper.getPureText(cell.getInnerText().trim());
			  // Header cells with the text "项目" and empty cells are skipped. Other first-column
			  // cells that find a heading are marked item="1", and convertTable adds their links.
			  // The heading gets its bookmark number here, so convertParagraph can link back to
			  // the statement.
			  if( !"项目".equals(pureText) && !StringUtils.isEmpty(pureText) ){
				  OutlineNode node = this.findOutlineNode(pureText, cell, !parentCompany);
				  if( node != null ){
					  cell.setAttribute("item", "1");
					  if( node.getStmtBookmark() < 1 ){
						  node.setStmtBookmark(++stmtBookmarkCount);
					  }
				  }
			  }
		  }
	  }
  }

  /**
   * Converts one paragraph into a p element. It may start a chapter page or a section page, stamps
   * the current page id on its outline node, and links headings back to their statement bookmark.
   * With the story-link flag set, announcement codes in the text become links. Returns the
   * container to use for the following siblings.
   */
  private HtmlElement convertParagraph(WdParagraph paragraph, HtmlElement container, KeyActionState keyState) throws IOException{
	  String pid = paragraph.getAttributeValue(WordDocument.pid);
	  if( !StringUtils.isEmpty(pid) ){
		  // startPageFromParagraph returns null in every path, so the container is kept. The
		  // book_<pid> anchor that outline links target is always added.
		  HtmlElement pageContainer = startPageFromParagraph(paragraph, container);
		  if( pageContainer != null ){
			  container = pageContainer;
		  }
		  container.appendElement("a").attr("name", "book_" + pid).appendText("");
	  }
	  // Runs after any page start, so the heading gets the id of the page it actually lands on.
	  OutlineNode node = this.paragraphNodes.get(paragraph);
	  if( node != null ){
		  node.setPageId(this.currentPageId);
	  }
	  boolean sectionInParagraph = false;
	  XdmElement property = paragraph.getProperty();
	  // A section break inside a nested paragraph, such as in a table cell or content control,
	  // opens the new page only after this paragraph has been rendered. sectionPending also lets
	  // convertChildren react at the next body-level element.
	  XdmElement sectPr = XdmHelper.element(property, "sectPr");
	  if( sectPr != null ){
		  if( !"body".equals(paragraph.getParent().getLocalName()) ){
			  sectionInParagraph = true;
			  this.sectionPending = true;
		  }else if( !this.sectionMarkers.containsKey(sectPr) ){
			  // A section break on a paragraph directly in the body starts the new page
			  // immediately, and this paragraph itself is not rendered. The marker stops the same
			  // sectPr from opening a second page.
			  this.sectionMarkers.put(sectPr, "ph");
			  return this.startNewPage();
		  }
	  }
	  HtmlElement para = container.appendElement("p", this.pageDocument);
	  para.addClass("MsoNormal");
	  // A heading whose node received a statement bookmark wraps its text in a link to stmt_n, the
	  // anchor placed in the statement table.
	  if( node != null && node.getStmtBookmark() > 0 ){
		  HtmlElement headerLink = para.appendElement("a", this.pageDocument).attr("href", "#stmt_" + node.getStmtBookmark());
		  headerLink.addClass("headerLink");
		  para = headerLink;
	  }
	  int outlineLevel = paragraph.getOutlineLevel();
	  if( outlineLevel >= 0 && outlineLevel <= 3 ){
		  // Headings of outline level 0 to 3 are tagged. The help, warn-index and rule data of the
		  // enclosing mapped section are then added, as convertControl does for controls.
		  this.outlineTagger.tagOutline(outlineLevel, para, paragraph);
		  if( node != null ){
			  String parentSectionTag = node.getParentSectionTag();
			  if( !StringUtils.isEmpty(parentSectionTag) ){
				  IMapInfo info = this.mapping.getMapping(parentSectionTag);
				  if( info != null && info instanceof IObjectWithHelp ){
					  IObjectWithHelp help = (IObjectWithHelp)info;
					  if( !StringUtils.isEmpty(help.getHelpId()) )
						  this.outlineTagger.addHelpId(help.getHelpId());
					  if( !StringUtils.isEmpty(help.getHelpText()) )
						  this.outlineTagger.addHelpText(help.getHelpText());
				  }
				  if( info != null && info instanceof IKeyAction ){
					  IKeyAction ik = (IKeyAction)info;
					  if( ik.getKeyAction() == KeyActionType.LinkToWarnIndex ){
						  this.outlineTagger.addWarnIndex(ik.getKeyCode());
					  }else{
						  DefaultKeyAction[] keyActions = ik.getOtherActions();
						  if( keyActions != null ){
							  for (DefaultKeyAction defaultKeyAction : keyActions) {
								  if( defaultKeyAction.getKeyAction() == KeyActionType.LinkToWarnIndex ){
									  this.outlineTagger.addWarnIndex(defaultKeyAction.getKeyCode());
									  break;
								  }
							  }
						  }
					  }
				  }
				  if( info != null && info instanceof MapSection ){
					  MapSection section = (MapSection)info;
					  if( !StringUtils.isEmpty(section.getRules()) ){
						  this.outlineTagger.addRules(section.getRules());
					  }
				  }
			  }
		  }
	  }
	  textBuffer.setLength(0);
	  // Direct paragraph properties become inline style. Named paragraph styles become s_ classes,
	  // which replace MsoNormal so the Word style rules apply.
	  processParagraphStyle(property, textBuffer);
	  if( textBuffer.length() > 0 ){
		  para.addStyle(textBuffer.toString());
	  }
	  textBuffer.setLength(0);
	  collectStyleClasses(paragraph, textBuffer);
	  if( textBuffer.length() > 0 ){
		  para.removeClass("MsoNormal");
		  para.addClass(textBuffer.toString());
	  }
	  HtmlElement result = para;
	  // In story-link mode only the plain inner text is emitted and the runs are not converted, so
	  // run formatting is lost. Each code of the form 4 digits, hyphen, 3 digits becomes a link.
	  // For example, "见公告2016-035号" yields the text "见公告", a link "2016-035", and the text "号".
	  if( keyState.linkToStory ){
		  //文本中的公告编号转为链接
		  String innerText = paragraph.getInnerText();
		  Matcher matcher = Pattern.compile("\\d{4}-\\d{3}").matcher(innerText);
		  int end = 0;
		  // Each search starts at the end of the previous code, and the text between codes is
		  // appended as plain text.
		  for (int from = 0; from < innerText.length() && matcher.find(from); from = end) {
			  int start = matcher.start();
			  end = matcher.end();
			  String before = innerText.substring(from, start);
			  if( start != from ){
				  para.appendText(before);
			  }
			  String code = innerText.substring(start, end);
			  HtmlElement link = para.appendElement("a").text(code).attr("href", "javascript:void(0)")
					  .attr("style", "color:blue;text-decoration:underline;");
			  // The template is taken lazily from the mapping when it was not set by toHtmlPages.
			  if( this.template == null && this.mapping != null ){
				  this.template = this.mapping.getTemplate();
			  }
			  if( this.template != null ){
				  String company = this.template.getInstance().getContexts().company;
				  // The text before the code is passed to DataFixer.fixDateValue, and the result
				  // becomes the date argument. Company and date are escaped for JavaScript, while
				  // the code contains only digits and a hyphen.
				  String date = DataFixer.fixDateValue(before);
				  link.attr("onclick", "parent.linkToStory('" + StringEscapeUtils.escapeEcmaScript(company) + "','"
						  + StringEscapeUtils.escapeEcmaScript(date) + "','" + code + "')");
			  }
		  }
		  if( end < innerText.length() ){
			  para.appendText(innerText.substring(end));
		  }
	  }else if( keyState.linkToStory ){
		  String innerText = paragraph.getInnerText();
		  Matcher matcher = Pattern.compile("\\d{4}-\\d{3}").matcher(innerText);
		  int end = 0;
		  for (int from = 0; matcher.find(from); from = end + 1) {
			  int start = matcher.start();
			  end = matcher.end();
			  String before = innerText.substring(from, start);
			  if( start != from ){
				  para.appendText(before);
			  }
			  String code = innerText.substring(start, end);
			  HtmlElement link = para.appendElement("a").text(code).attr("href", "javascript:void(0)")
					  .attr("style", "color:blue;text-decoration:underline;");
			  String company = this.template.getInstance().getContexts().company;
			  String date = DataFixer.fixDateValue(before);
			  link.attr("onclick", "parent.linkToStory('" + company + "','" + date + "','" + code + "')");
		  }
		  if( end < innerText.length() ){
			  para.appendText(innerText.substring(end));
		  }
	  }else{
		  // Only this branch can return a container other than the paragraph, which happens when a
		  // nested section break opens a page.
		  result = convertChildren(paragraph, para, keyState);
	  }
	  // An empty paragraph gets a non-breaking space so it keeps its line height.
	  if( para.firstChild() == null ){
		  para.appendText(nbsp);
	  }
	  // A section break inside a nested paragraph opens a new page after the paragraph, unless
	  // convertChildren already handled this sectPr.
	  if( sectionInParagraph && !this.sectionMarkers.containsKey(sectPr) ){
		  this.sectionMarkers.put(sectPr, "sectInPh");
		  return this.startNewPageAt(container);
	  }
	  return result;
  }

  /**
   * Collect the paragraph style classes (s_styleId) of the element
   */
  private void collectStyleClasses(XdmElement element, StringBuilder builder){
	  // Only pStyle values become classes. For example, pStyle val "2" appends "s_2 " with a
	  // trailing space. The search goes through rPr, pPr, run and sdtPr children.
	  String styleValue = "";
	  for (XdmNode child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
		  if( child.isElement() ){
			  String localName = child.getLocalName();
			  // Elements without a val attribute keep the previous value, but that value is only
			  // used for pStyle elements.
			  try {
				  styleValue = child.getAttributeValue(WordDocument.val);
			  } catch (Exception e) {
			  }
			  if( "pStyle".equals(localName) ){
				  builder.append("s_").append(styleValue).append(" ");
			  }else if( "rPr".equals(localName) || "pPr".equals(localName) || "r".equals(localName)
					  || "sdtPr".equals(localName) ){
				  collectStyleClasses((XdmElement)child, builder);
			  }
		  }
	  }
  }

  /**
   * Move content controls that wrap a cell into the cell
   */
  private void moveControlsIntoCells(WdTable table){
	  // Word can place a content control around a whole cell. To keep the td structure, the cell
	  // is moved out and put next to the control, and its content except tcPr is moved into the
	  // control. The control is then placed inside the cell, so the cell ends up containing the
	  // control.
	  for (WdLogicRow row : table.getLogicRows()) {
		  for (WdLogicCell cell : row.getCells()) {
			  WdCell primaryCell = cell.getPrimaryCell();
			  WdContentControl contentControl = primaryCell.getContentControl();
			  if( contentControl != null && XdmHelper.isDecedantOf(primaryCell, contentControl) ){
				  ((IWordControl)contentControl).getParent().insertAfter(primaryCell, contentControl);
				  // The next sibling is read before each move, because appendChild detaches the
				  // child from the cell.
				  XdmElement content = contentControl.getContent();
				  XdmNode nextSibling;
				  for (XdmNode child = primaryCell.getFirstChild(); child != null; child = nextSibling) {
					  nextSibling = child.getNextSibling();
					  if( !child.getLocalName().equals("tcPr") ){
						  content.appendChild(child);
					  }
				  }
				  primaryCell.appendChild(contentControl);
			  }
		  }
	  }
  }

  /**
   * Declares the prefix on the root element only once per URI; later facts with the same URI and
   * another prefix are not declared again.
   */
  private void declareNamespace(String prefix, String namespaceURI){
	  if( !declaredNamespaces.contains(namespaceURI) ){
		  this.document.getDocumentElement().setAttribute("xmlns:" + prefix, namespaceURI);
		  declaredNamespaces.add(namespaceURI);
	  }
  }

  private void declareFactNamespace(Fact fact){
	  declareNamespace(fact.getPrefix(), fact.getNamespaceURI());
  }
	
  /**
   * Converts a Word table into an HTML table. First an ix:tuple element is emitted for each
   * distinct tuple fact referenced by the rows, then the rows and cells are written with spans,
   * alignment, widths and inline XBRL wrappers for mapped cells. Elements that are not WdTable are
   * converted as plain children.
   */
  private void convertTable(XdmElement node, HtmlElement oldContainer, KeyActionState keyState)throws IOException{
	if( !(node instanceof WdTable) ){
		this.convertChildren(node, oldContainer, keyState);
		return;
	}
	  
	WdTable table = (WdTable)node;
	// Reads the seperate mark written by assignStatementBookmarks; without it the table counts as
	// consolidated.
	boolean isMergedTable = !"1".equals(table.getAttributeValue("seperate")); //表格数值属于合并
	
	// The matrix is normalized and the controls are moved into cells before anything is read, so
	// logic rows, merged cells and cell controls reflect the final structure.
	table.NormalizeMatrix();
	this.moveControlsIntoCells(table);
		
		// Each tuple is emitted once, even when several rows refer to it, and before the table in
		// the same container.
		Set<Fact> tuples = new HashSet<Fact>();
		for (WdRow row : table.getRows()) {
			TupleMeta[] metas = row.getTupleInformations();
			if( metas == null )
				continue;
			
			for( TupleMeta meta : metas ){
				if( meta.TupleFact  ==  null )
					continue;
				Fact fact = meta.TupleFact;
				if( !tuples.contains(fact) ){
					tuples.add(fact);
				}else{
					continue;
				}

				// 处理 tuple
			  HtmlElement span = oldContainer.appendInlineElement("tuple",this.pageDocument );
			  // The tuple id comes from setXbrlInstance when it was missing, so items can
			  // reference it through tupleRef.
			  span.attr("name", fact.getPrefixedName());
			  span.attr("id", fact.getId());
			  declareFactNamespace(fact);
			  	if( fact.getParent() instanceof Fact ){
              		Fact parent = (Fact)fact.getParent();
              		span.attr("tupleRef", parent.getId());
              		span.attr("order", Integer.toString(indexOfChildFact(parent, fact)));
			  	}
			}
		}
		
		HtmlElement tbl = oldContainer.appendElement("table",this.pageDocument );
		tbl.attr("style","border-collapse:collapse;border:solid windowtext .5pt;");
		tbl.attr("border", "1");
		tbl.attr("cellpadding", "0");
		tbl.attr("cellspacing", "0");
		//添加表格的样式
		String tableStyle = table.getTableStyle();
		if (!StringUtils.isEmpty(tableStyle)) {
			tbl.addClass("s_" + tableStyle);
		}
		
		// The fixed width follows the orientation of the section currently being filled.
		if( landscape ){
			tbl.attr("width", "1000px");
		}else{
			tbl.attr("width", "620");
		}

		
		// Cell widths use percentages of the total width. An example with tblW 9000 and a cell tcW
		// of 3000: integer math gives 3000*100/9000 = 33, written as "33%". A tblW that fails to
		// parse leaves the total at 0.
		int totalWidth = 0;
		XdmElement tmp =  XdmHelper.descendantAny(table, WordDocument.tblW);
		if( tmp != null ){
			try{
				totalWidth  = Integer.parseInt(tmp.getAttributeValue(WordDocument.w));
			}catch(Exception ex){
				;
			}
		}
		
		int gridTotalWidth = 0;
		List<Integer> widthList = null;
		if(totalWidth == 0){
			// Without a table width, the tblGrid column widths are summed. Any parse failure sets
			// the grid total to 0, so no grid widths are used.
			tmp = XdmHelper.childrenAny(table, WordDocument.tblGrid);
			if( tmp!=null ){
				widthList = new ArrayList<Integer>();
				try
				{
					for (XdmNode gridNode = tmp.firstChild(); gridNode != null; gridNode = gridNode.nextSibling()) {
					    if( gridNode.isElement() && WordDocument.gridCol.getLocalPart().equals(gridNode.getLocalName()) ){
					    	widthList.add(Integer.valueOf(Integer.parseInt(gridNode.getAttributeValue(WordDocument.w))));
					    	gridTotalWidth += widthList.get(widthList.size()-1).intValue();
					    }
					}
				}catch(Exception ex){
					gridTotalWidth = 0;
				}
			}
		}

		// rowIdx advances for every logic row, including deleted ones, so it keeps pointing at the
		// matching WdRow.
		int rowIdx = -1;
		for(WdLogicRow row : table.getLogicRows()){
			 rowIdx++;
			 HtmlElement tr = tbl.appendElement("tr",this.pageDocument );
			WdRow wdRow = (WdRow)table.getRows().get(rowIdx);
			
			if( wdRow.isDel() ){
                  continue;
            }

			// A row height given in twips is converted to points; a value of 0 or one that does
			// not parse is ignored.
			tmp =  XdmHelper.element(wdRow, new QName[]{WordDocument.trPr,WordDocument.trHeight});
			if( tmp != null ){
				int dimention = Int32.parse(tmp.getAttributeValue(WordDocument.val), 0);
				if( dimention != 0){
					tr.attr("style", "height:" + WdMeasure.twipsToPoint(dimention) + "pt;");
				}
			}
			
			// A row that sits inside a repeating-row content control carries that control's tag
			// and id, and its mapping is recorded for the page.
			if( wdRow.getParent().getParent() instanceof WdContentControl ){
				WdContentControl rowSdt = (WdContentControl)wdRow.getParent().getParent();

        IMapInfo info = this._document.getMapping().getMapping(rowSdt.getTag() );
        if( info != null ){
            this.mappedInfos.add(info);
        }
	 				 
				tr.attr("g-map", rowSdt.getTag());
				tr.attr("g-id", rowSdt.getId());
			}
	  		
			int colIdx = -1;
			this.rowCellCount = row.getCells().size();
			for(WdLogicCell column : row.getCells() ){
				++colIdx;

				WdCell myCell = column.getPrimaryCell();
				boolean isMergeCell = column.isMergeCell();
				// Positions covered by a merged cell other than its primary position are skipped,
				// so each merged cell produces one td with colspan and rowspan.
				if( isMergeCell && !column.IsPrimaryCell(rowIdx, colIdx) ) {
					continue;
				}
				HtmlElement td;
				//1.非合并单元格
				if( !isMergeCell ){
					td =  tr.appendElement("td",this.pageDocument);
				}
				//2.合并单元格
				else {
					td =  tr.appendElement("td",this.pageDocument );
					int GridSpan = myCell.getGridSpanCount();
					if( GridSpan > 1 ){
						td.attr("colspan", Integer.toString(GridSpan));
					}
					
					int rowSpans = column.getRowSpan();
					if( rowSpans > 1 ){
						td.attr("rowspan", Integer.toString(rowSpans));
					}
				}
				
				// Without tcPr a cell stays middle-aligned and emits no valign. With tcPr but no
				// vAlign it becomes top. Word's "center" becomes "middle".
				String cellVAlign = "middle";
				//垂直对齐，默认居中
				XdmElement tcPr = XdmHelper.element(myCell, "tcPr");
				if( tcPr != null ){
					XdmElement vAlignEle = XdmHelper.element(tcPr, "vAlign");
					
					if( vAlignEle != null ){
						cellVAlign = vAlignEle.getAttributeValue(WordDocument.val);
						if( "center".equals(cellVAlign) ){
							cellVAlign = "middle";
						}
					}else{
						cellVAlign = "top";
					}
				}
			
				if( !"middle".equals(cellVAlign) ){
					td.attr("valign", cellVAlign );
				}
				//如果有居中或者右对齐属性，则文本框中内容同样要居中或者右对齐
				XdmElement pEle = XdmHelper.descendantAny(myCell, WordDocument.jc);
				// The first jc found anywhere in the cell decides the alignment; only right and
				// center are copied.
				if (pEle != null) {
					String align = pEle.getAttributeValue(WordDocument.val);
					if ("right".equals(align)) {
						td.attr("align", "right");
					} else if ("center".equals(align)) {
						td.attr("align", "center");
					}
				}
					int gridSpanCount = myCell.getGridSpanCount();
					if(gridSpanCount <= 0) gridSpanCount = 1;
					// 单元格宽度	
					if(totalWidth > 0){
						// With a table width, each cell's tcW gives its share.
						pEle = XdmHelper.descendantAny( myCell, WordDocument.tcW);
						if( pEle!=null){
							int cellWidth = Integer.parseInt(pEle.getAttributeValue(WordDocument.w));
							if( cellWidth > 0 ){
								//百分比属性格式
								td.attr("width", Integer.toString(Math.round(cellWidth*100/totalWidth) )+"%");
							}
						}
					}else if(gridTotalWidth > 0 && rowIdx == 0
							 && colIdx < widthList.size() ){
		            	// With only grid widths, the first row sets them. For example, columns of
		            	// 2000 and 6000 twips (total 8000) give 25% and 75%, multiplied by the
		            	// cell's grid span.
		            	td.attr("width", Integer.toString(Math.round(widthList.get(colIdx).intValue()*100/gridTotalWidth)*gridSpanCount )+"%");
					  }	
		            HtmlElement sdt;
		            // A cell control with a target fact wraps the cell content in ix:nonNumeric or
		            // ix:nonFraction, chosen the same way as in convertControl; otherwise the
		            // content goes straight into the td.
		            WdCellControl cctrl = column.getPrimaryCell().getCellControl();
		            if( cctrl!= null && cctrl.getTargetFact() != null)
		            {
                      String tagName = "nonNumeric";
                      Fact targetFact = cctrl.getTargetFact();
                      if( targetFact != null && targetFact.getConcept() != null ){
                  		  if(targetFact.getConcept().isNonNumeric()){
                              tagName = "nonNumeric";
                      	  }else if( targetFact.getConcept().isSimpleNumeric()){//简单数值：直接输出
                              tagName = "nonFraction";
                      	  }
                      }

                      sdt =  td.appendInlineElement(tagName,this.pageDocument);

              		//添加事实标签           	
                      if( targetFact != null ){
                    	  sdt.attr("name", targetFact.getPrefixedName());
                    	  declareFactNamespace(targetFact);
                    	//文档目标事实
                    	  sdt.attr("contextRef", targetFact.getContextRef());
                    	  sdt.attr("decimals", targetFact.getDecimals());
                    	  sdt.attr("unitRef", targetFact.getUnitRef());
                    	  if( targetFact.getParent() instanceof Fact ){
                      		Fact parent = (Fact)targetFact.getParent();
                      		sdt.attr("tupleRef", parent.getId());
                      		sdt.attr("order", Integer.toString(indexOfChildFact(parent, targetFact)));
                    	  }
                      }
            }
				else
            {
		  			sdt = td;
          }

				// itemMapped is reset before each cell's content is converted.
				this.itemMapped = false;
				if( keyState.linkToAnnotation ){
					//为第一单元格附加链接
					if( "1".equals(myCell.getAttributeValue("item"))){
						// Cells marked item="1" by assignStatementBookmarks get a stmt_n anchor
						// and a link to the annotation heading. The cell content is then converted
						// inside the link.
						WdCell potentialCell = myCell;
						OutlineNode itemNode = this.findOutlineNode(potentialCell.getInnerText().trim(), potentialCell, isMergedTable );
						if( itemNode != null ){
							potentialCell.setAttribute("item", "1");
							int sb = itemNode.getStmtBookmark();
							if( sb < 1){
								sb = ++stmtBookmarkCount;
								itemNode.setStmtBookmark(sb);
							}
							//本身添加一书签
							sdt.appendElement("a").attr("name", "stmt_" + sb);
							
							//添加超链接
							HtmlElement dlink = sdt.appendElement("a").attr("href", "#book_"+itemNode.getParagraphId());
							dlink.attr("style", "color:blue;text-decoration:underline;");	
								sdt = dlink;
						}	
						
					}
				} 
        		// Every element child of the cell is converted into the chosen wrapper, so a
        		// section break inside a cell does not change the table's container.
        		for (XdmNode child = myCell.getFirstChild(); child != null; child = child.getNextSibling()) {
        			if( child.isElement() ){
        				convertNode((XdmElement)child, sdt, keyState);
        			}
        		}
        		
			}
			this.rowCellCount = 0;
		}
	}

  /**
   * Move a single wrapped span outside the inline XBRL element
   */
  private void unwrapSingleSpan(HtmlElement element){
	  
	  // Swaps the nesting so that styling spans sit outside the inline XBRL element and the
	  // element wraps only text. Two shapes are handled. The first is ix > element > span, which
	  // becomes element > span > ix. The second is ix > span with no element children, which
	  // becomes span > ix. Any other shape is left unchanged.
	  XdmElement[] children =  element.elements();
	  if( children.length == 1 ){ //html节点
		  // Only an ix element with exactly one element child is changed.
		  XdmElement[] grands = children[0].elements();
		  
		  if( grands.length == 1 && grands[0].getLocalName().equals("span")){
			  //向上移动	
			  element.getParent().insertBefore(children[0], element);
			  //移动元素
			  while(grands[0].getLastChild() != null ){
				  // The span's nodes are moved into the ix element, and then the ix element itself
				  // is moved into the emptied span.
				  element.appendChild(grands[0].getLastChild());  
			  }
			  grands[0].appendChild(element);
			  
		  }else if( grands.length == 0 && children[0].getLocalName().equals("span")){
			  // The wrapper span takes the ix element's place in the parent and then receives the
			  // ix element with the span's former content.
			  XdmElement span = children[0];
			  //向上移动	
			  element.getParent().insertBefore(span, element);
			  //移动元素
			  while( span.getLastChild()!=null ) {
				  element.appendChild(span.getLastChild());  
			  }
			  span.appendChild(element);
		  }
	  }
  }
  
  /**
   * Converts each element child. For the body of the main document it keeps every child in the
   * current page content, and it opens a page when a pending nested section break is found.
   * Returns the container that the caller's following siblings should use, changing it only when a
   * child returned a page content.
   */
  private HtmlElement convertChildren(XdmElement node, HtmlElement oldContainer, KeyActionState keyState)throws IOException {
	  
    // Body handling applies only to the element named body; other children keep the container
    // passed in.
    boolean isBody = "body".equals(node.getLocalName());
    
    for (XdmNode xmlNode = node.getFirstChild(); xmlNode != null; xmlNode = xmlNode.getNextSibling()) {
      if (xmlNode.isElement()) {
        
    	  //分区控制
    	  if( this.sectionPending && isBody ){
    		  // The pending flag is cleared at the next body child whether or not that child has
    		  // its own sectPr, so only a body child that carries an unhandled section break opens
    		  // a page here.
    		  this.sectionPending = false;
    		  XdmElement pp = XdmHelper.element(xmlNode, "pPr","sectPr");
    		  if( pp != null && !this.sectionMarkers.containsKey(pp) ){
        			  this.sectionMarkers.put(pp, "body.child"); //标记 
    				  oldContainer = this.startNewPage();
    		  }
    	  }
        
        // Content of option documents, which are not descendants of the main document, keeps the
        // container given by appendSectionOptions.
        if (isBody && XdmHelper.isDecedantOf(node, this._document)) {
          //将段落加入页面容器
          oldContainer = this.currentPageContent;
        }
        
        // A returned PageContent means a page was started, and later siblings go to it.
        HtmlElement newContainer = convertNode((XdmElement)xmlNode, oldContainer, keyState);
        if( newContainer instanceof PageContent){
        	oldContainer = (HtmlElement)newContainer;
        }
      }
    }
	
    return oldContainer;
  }
  
  private HtmlElement startNewPage() {
	// -1 in pageIndex disables new pages; the next section's orientation is looked up by the
	// incremented index.
	if( this.pageIndex.intValue() == -1 ) return null;
	this.pageIndex ++;
	currentPageDiv = bodyElement.appendElement("div").attr("class", "w_page");
	currentPageDiv.attr("sectId", Integer.toString(this.pageIndex.intValue()));
	//处理页面方向
	String pageOrientation = this.pageOrientations.get(this.pageIndex);
	
	//将该页面的标题放到内部页面的Title内部
	if( "landscape".equals(pageOrientation)) {
	    currentPageDiv.attr("style", "width:1180px");
	    currentPageContent = pageDocument.createPageContent();
	    // Landscape content also gets the current chapter title as its title attribute.
	    currentPageContent.setAttribute("title", this.currentSectionTitle);
	    currentPageDiv.appendChild(currentPageContent);
	    currentPageContent.attr("style", "width:1000px");
	    landscape = true;
	  }
	else {
		currentPageContent = pageDocument.createPageContent();
        currentPageDiv.appendChild(currentPageContent);
	    landscape = false;
	  }
	return this.currentPageContent;
	  
  }
  //pSection的处理
  private HtmlElement startNewPageAt(HtmlElement currentContainer) {
	  
	// Same steps as startNewPage; the container argument does not affect the result.
	if( this.pageIndex.intValue() == -1 ) return null;
    
	this.pageIndex ++;
	currentPageDiv = bodyElement.appendElement("div").attr("class", "w_page");
	currentPageDiv.attr("sectId", Integer.toString(this.pageIndex.intValue()));
	//处理页面方向
	String pageOrientation = this.pageOrientations.get(this.pageIndex);
	
	//将该页面的标题放到内部页面的Title内部
	if( "landscape".equals(pageOrientation)) {
	    currentPageDiv.attr("style", "width:1180px");
	    currentPageContent = pageDocument.createPageContent();
	    currentPageContent.setAttribute("title", this.currentSectionTitle);
	    currentPageDiv.appendChild(currentPageContent);
	    currentPageContent.attr("style", "width:1000px");
	    landscape = true;
	  }
	else {
		currentPageContent = pageDocument.createPageContent();
        currentPageDiv.appendChild(currentPageContent);
	    landscape = false;
	  }
	return this.currentPageContent;
	  
  }
  
  
  /**
   * Only internal anchors are carried over; the link points to "#" plus the anchor attribute. The
   * flag lets convertNode drop webHidden runs while the link's children are converted.
   */
  private void convertHyperlink(XdmElement node, HtmlElement oldContainer, KeyActionState keyState)throws IOException{
      HtmlElement child = oldContainer.appendElement("a",this.pageDocument).attr("href", "#"+node.getAttributeValue(WordDocument.anchor));
      inHyperlink=true;
      try{
        convertChildren(node, child, keyState);
      }finally{
    	// The flag is reset in finally, so an exception does not leave later runs marked as being
    	// inside a hyperlink.
    	inHyperlink=false;
      }
  }
  
  /**
   * Each bookmark start becomes a named anchor, and any children of the bookmark element are
   * converted into it.
   */
  private void convertBookmark(XdmElement node, HtmlElement oldContainer, KeyActionState keyState)throws IOException{
      HtmlElement a = oldContainer.appendElement("a",this.pageDocument).attr("name",node.getAttributeValue(WordDocument.name));
      convertChildren(node, a, keyState);
  }
  
	/**
	 * The title is used for the head title and the outline page; when it is empty the head falls
	 * back to "报告名称".
	 */
	public void setTitle(String title){
		this.title = title;
	}
	private String title;
  
  //分页
  class PendingSplit{
	  /**
	   * Element at which a page is split; applyPendingSplits moves the top-level blocks after it
	   * onto a new page div.
	   */
	  HtmlElement element;
	  /**
	   * Section index used to look up the orientation of the new part in pageOrientations.
	   */
	  int index;
  }

  //关键动作状态：链接到公告、链接到附注
  static class KeyActionState{
	  /**
	   * When true, announcement codes in paragraphs become story links. Only convertControl sets
	   * it, from the current item's key actions, and restores it afterwards.
	   */
	  boolean linkToStory;
	  /**
	   * When true, statement tables and items get bookmarks and links to annotation headings. It
	   * stays on while any pushed info still has the LinkToAnnotation action.
	   */
	  boolean linkToAnnotation;
	  /**
	   * Infos pushed while the annotation flag was active or was being set, each with whether it
	   * carries the action itself.
	   */
	  private Map<IMapInfo, Boolean> keyActions = new HashMap<IMapInfo, Boolean>();

	  /**
	   * Swaps in a new value and returns the old one, so the caller can restore it in a finally
	   * block.
	   */
	  boolean exchangeInlineFlag(boolean value){
		  boolean old = linkToStory;
		  linkToStory = value;
		  return old;
	  }

	  /**
	   * An info is recorded only while the flag is on or when the info turns it on; otherwise
	   * nothing is stored and false is returned. For example, pushing section A that has the
	   * action gives {A:true}, and then pushing item B without it gives {A:true, B:false}.
	   */
	  boolean pushKeyAction(IMapInfo info){
		  boolean hasKeyAction = info.hasKeyAction(KeyActionType.LinkToAnnotation);
		  if( !linkToAnnotation && !hasKeyAction ){
			  return false;
		  }
		  boolean old = linkToAnnotation;
		  linkToAnnotation = linkToAnnotation || hasKeyAction;
		  keyActions.put(info, hasKeyAction);
		  return old;
	  }

	  /**
	   * Removes the info and keeps the flag on if any remaining info has the action. Continuing
	   * the example, popping B leaves A, so the flag stays on; popping A empties the map, and the
	   * flag turns off.
	   */
	  boolean popKeyAction(IMapInfo info){
		  if( linkToAnnotation ){
			  keyActions.remove(info);
			  for (Boolean value : keyActions.values()) {
				  if( value ){
					  return true;
				  }
			  }
			  // No remaining info carries the action, so the flag turns off even if infos without
			  // the action are still in the map.
			  linkToAnnotation = false;
			  return false;
		  }
		  return false;
	  }
  }
  
}
