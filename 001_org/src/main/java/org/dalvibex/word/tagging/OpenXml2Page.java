/*
 * Converts a Word OpenXML document into a set of HTML page files, plus JSON side files that record
 * which template mappings each page holds. toHtmlPages stores the document and output folder, then
 * wordToHtml writes a content.html shell, loads the outline tree and walks the body;
 * convertElement sends each WordprocessingML element to the table, paragraph, run, drawing,
 * hyperlink, bookmark, text or content-control converter, which appends to an HtmlDocument.
 * Page-switch placeholders and section breaks cut this stream: enterPageControl saves the finished
 * page through saveHtmlPage, and newPage opens a fresh page div. The converters share mutable
 * instance state (current page id, scenario, pending mappings, row cell count, item-content flag
 * and one reused style buffer), so the walk must run in document order. saveOutputs runs last: it
 * compares the new page tags with earlier .page files to flag changed pages, then writes the
 * template, page and image summaries.
 */
package org.dalvibex.word.tagging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.dalvibex.html.HtmlDocument;
import org.dalvibex.html.HtmlElement;
import org.dalvibex.html.HtmlPageTags;
import org.dalvibex.html.ImageInfo;
import org.dalvibex.html.ImageInfoCollection;
import org.dalvibex.html.PageContent;
import org.dalvibex.html.PageInfo;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.report.TupleKey;
import org.dalvibex.word.template.XmtOption;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.DocumentMappingReduced;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.template.mapping.Precondition;
import org.dalvibex.word.template.mapping.UsageType;
import org.dalvibex.word.utils.JSonHelper;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.io.Path;
import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.util.Pair;

/**
 * 将OpenXmlPackage格式的word文档转换为标注后的Html页面<br>
 * 而且将映射关系保持<br>
 * word string --> html page
 */
public class OpenXml2Page {
	/**
	 * wordToHtml replaces this with the editor script href from template.ini when that value is
	 * non-empty; each entry becomes its own script tag with a timestamp query.
	 */
	private String wordHtmlJs; // word html 引用的js，多个以|分隔
	/**
	 * Stylesheet hrefs separated by '|'; a non-empty value from the wordHtmlCss section of
	 * template.ini overrides it in wordToHtml.
	 */
	private String wordHtmlCss;
	private String attachmentPage; // 辅助说明附件

	protected boolean singlePage;
	
	protected WordDocument _document;
	protected String _outPath;
	/**
	 * Maps a 1-based section number to the orient attribute of each pgSz, in document order;
	 * newPage looks up the next number, and only the value "landscape" changes the layout.
	 */
	private HashMap<Integer, String> pageOrientations = new HashMap<Integer, String>();
	/**
	 * collectPageOrientations advances this counter while collecting, and wordToHtml resets it to
	 * 1 before the body walk; each newPage call then increments it to reach the next section's
	 * orientation, and newPage returns null while it is -1.
	 */
	private Integer sectionIndex = 1;
	/**
	 * Tracks the orientation of the page being filled; convertTable reads it to give tables a
	 * width of 960 on landscape pages and 620 otherwise.
	 */
	private boolean landscapePage = true;
	/**
	 * Holds the number of logical cells in the table row being converted, and 0 outside tables;
	 * text controls pick span or div from it, and empty paragraphs get a filler only when it is 0.
	 */
	private int rowCellCount = 0;

	/**
	 * Passed to JSonHelper.fromObjectWithTrim when each page's .map file is written.
	 */
	private String ignoreKey;

	/**
	 * Maps each page id to the ordered set of mapping names met on that page; saveHtmlPage fills
	 * it, saveOutputs writes it as .page, and findChangedPages compares it with earlier runs.
	 */
	private Map<String, Set<String>> pageTagsMap = new HtmlPageTags();

	// 页面组织
	private HtmlDocument htmlDocument = new HtmlDocument();
	/**
	 * Most converters create their elements in this document; it starts as htmlDocument, and
	 * saveHtmlPage serializes it whenever a page is cut.
	 */
	private HtmlDocument currentDocument = htmlDocument;

	protected HtmlElement _html = htmlDocument.initRoot();
	/**
	 * Created in wordToHtml; enterPageControl empties it and re-attaches only the page structure
	 * that carries into the new page.
	 */
	private HtmlElement bodyElement;

	/**
	 * The current page's outer div and its content container; newPage replaces both when a section
	 * break starts another page.
	 */
	private HtmlElement pageDivElement;
	private HtmlElement pageContentElement;

	/**
	 * One buffer reused by writeStyleCss, text spans and convertParagraph; each user clears it
	 * with setLength(0) and copies it out with toString before calling code that could reuse it.
	 */
	private StringBuilder styleBuilder = new StringBuilder();

	/**
	 * 目录树的json
	 */
	private String outlineHtml;
	/**
	 * The id of the page being filled: it starts as page0 and becomes the source tag of each
	 * page-switch control, and it names the page's .html, .map and .all files.
	 */
	private String currentPageId = "page0";
	
	/**
	 * 导出情景
	 */
	private String scenarioName;
	/**
	 * enterPageControl sets this pair from an ExportScenario key code of the form "name:value";
	 * paragraphs stamp it onto their outline nodes until a BookmarkEnd code matching
	 * bookmarkStartCode clears it.
	 */
	private String scenarioValue;

	/**
	 * Holds the BookmarkStart key code of the last page-switch control; convertContentControl
	 * compares BookmarkEnd codes against it to end the current scenario.
	 */
	private String bookmarkStartCode;

	/**
	 * Built in wordToHtml from the outline list, so that convertParagraph and enterPageControl can
	 * stamp page id and scenario onto the outline node of a paragraph they meet.
	 */
	private Map<WdParagraph, OutlineNode> paragraphOutlineNodes;
	private OutlineTree _outline;

	private Map<String, XmtSelect> selectCache = new HashMap<String, XmtSelect>();

	/**
	 * Maps each page id to its PageInfo; it is cleared at the start of each conversion and written
	 * as .pageinfo, after markChangedPages has set the changed flags.
	 */
	private Map<String, PageInfo> pageInfos = new HashMap<String, PageInfo>();

	/**
	 * Maps each picture mapping name to the chart data collected by savePictureInfo; it is written
	 * as .imginfo.
	 */
	private Map<String, ImageInfo> imageInfos = new ImageInfoCollection();

	/**
	 * The PageInfo of the page being filled; Picture controls that carry pie data mark it with
	 * setBuildImage(true).
	 */
	private PageInfo currentPageInfo;

	private DocumentMapping documentMapping;

	/**
	 * Holds the mapping entries met since the last page was saved; saveHtmlPage writes them to
	 * that page's map files and then clears the list.
	 */
	private List<IMapInfo> pendingMappings = new ArrayList<IMapInfo>();

	/**
	 * Item-type controls set this flag; convertTable clears it before each cell and gives class
	 * "th" to cells where it stayed false.
	 */
	private boolean hasItemContent;

	/**
	 * A running counter that gives each radio or checkbox group a distinct name, n1, n2 and so on,
	 * across the whole conversion.
	 */
	private int checkboxCount = 0;

	/**
	 * 是否生成标准表单控件
	 */
	private boolean standardControl = false;

	/**
	 * Caches one parsed TupleKey per tuple mapping, filled through getTupleKey; item controls
	 * inside a tuple look it up to see whether they are key items.
	 */
	private Map<ITuple, TupleKey> tupleKeys = new HashMap<ITuple, TupleKey>();

	/**
	 * Set only while the children of a hyperlink are converted; runs whose rPr holds webHidden are
	 * skipped while it is true.
	 */
	private boolean inHyperlink;

	public void setWordHtmlJs(String val) {
		wordHtmlJs = val;
	}

	public void setWordHtmlCss(String val) {
		wordHtmlCss = val;
	}

	public void setAttachmentPage(String val) {
		attachmentPage = val;
	}

	public void setIgnoreKey(String val) {
		ignoreKey = val;
	}

	/**
	 * Opens the package from the byte stream of the source, builds a WordDocument with all open
	 * options, resets page state, converts it, and saves the summary files under the base name
	 * "Normal".
	 */
	public void toHtmlPages(InputSource inputSource, String outPath) {
		try {
			OPCPackage opcp = OPCPackage.open(inputSource.getByteStream());
			WdOpenOption option = WdOpenOption.All;
			WordDocument document = new WordDocument(opcp).open(inputSource.getSystemId(), opcp, option);
			_document = document;
			documentMapping = document.getMapping();
			_outPath = outPath;
			pageInfos.clear();
			currentPageInfo = null;
			wordToHtml();

			//输出
			saveOutputs("Normal");
		} catch (Exception ex) {
			// Failures in opening, converting or saving end up here and are only printed, so the
			// caller sees no error, and files written before the failure stay on disk.
			ex.printStackTrace();
		}
	}

	/**
	 * Writes the document-level outputs after every page has been saved: root map, template (as
	 * JSON and XML), page tags, page infos and image infos, each named from the base name.
	 */
	private void saveOutputs(String fileNameNoExt)
			throws UnsupportedEncodingException, IOException {
		// Keeps only the last path segment, trying '/' first and '\' only when there is no '/';
		// for example "out/reports/Normal" becomes "Normal".
		int cIndex = fileNameNoExt.lastIndexOf("/");
		if (cIndex == -1)
			cIndex = fileNameNoExt.lastIndexOf("\\");
		if (cIndex != -1) {
			fileNameNoExt = fileNameNoExt.substring(cIndex + 1);
		}
        //root映射文件只保存必要的项目
		DocumentMappingReduced simpleMap = new DocumentMappingReduced();
		// Only the preconditions go into the reduced root map; a null list yields a root map with
		// none.
		List<Precondition> preconds = _document.getMapping().getPreconditions();
		if (preconds != null){
		for(Precondition pre : preconds){
			simpleMap.addPrecondition(pre);
		}
		}
		// UTF-8 JSON of the reduced mapping, saved as <name>_root.map.
		String json = JSonHelper.fromObject(simpleMap);
		IOHelper.saveAsFile(json.getBytes("UTF-8"), _outPath + File.separator
				+ fileNameNoExt + "_root.map");
		// The template is saved twice: as JSON in <name>.tpl and through its own save method as
		// <name>_tpl.xml.
		json = JSonHelper.fromObject(_document.getTemplate());
		IOHelper.saveAsFile(json.getBytes("UTF-8"), _outPath + File.separator
				+ fileNameNoExt + ".tpl");
		_document.getTemplate().save(_outPath + File.separator + fileNameNoExt + "_tpl.xml");

		// This call must come before the writes below: it reads the previous <name>.page before
		// that file is overwritten, and it sets changed flags on pageInfos before they are
		// serialized.
		markChangedPages(fileNameNoExt);
		// The tags are written both unversioned and with the mapping version as a suffix;
		// findChangedPages loads the suffixed copies for the versions listed in mapping.his.
		String pagejson = JSonHelper.fromObject(this.pageTagsMap);
		IOHelper.saveAsFile(pagejson.getBytes("UTF-8"), _outPath
				+ File.separator + fileNameNoExt + ".page");
		IOHelper.saveAsFile(pagejson.getBytes("UTF-8"), _outPath
				+ File.separator + fileNameNoExt + ".page." + this.documentMapping.getVersion());

		// Page infos follow the same pattern: one plain copy and one copy suffixed with the
		// mapping version.
		String pageInfstrs = JSonHelper.fromObject(this.pageInfos);
		IOHelper.saveAsFile(pageInfstrs.getBytes("UTF-8"), _outPath
				+ File.separator + fileNameNoExt + ".pageinfo");
		IOHelper.saveAsFile(pageInfstrs.getBytes("UTF-8"), _outPath
				+ File.separator + fileNameNoExt + ".pageinfo." + this.documentMapping.getVersion());

		IOHelper.saveAsFile(JSonHelper.fromObject(this.imageInfos)
				.getBytes("UTF-8"), _outPath + File.separator + fileNameNoExt
				+ ".imginfo");
	}

	/**
	 * 标记发生变动的页面
	 * @param fileName
	 * @return
	 */
	private boolean markChangedPages(String fileName){
		// Returns true when any page differs from a stored history snapshot, and flags each
		// changed page that has a PageInfo; keys without one are ignored.
		boolean changed = false;
		Set<String> changedPages = null;
		try {
			changedPages = findChangedPages(fileName);
			if(changedPages != null){
				for(String key: changedPages){
					PageInfo pageInfo = pageInfos.get(key);
					if(pageInfo != null){
						pageInfo.setPageChanged(true);
					}
				}
			}
		} catch (IOException e) {
			// A failure while reading history leaves changedPages null, so no page is flagged and
			// the result is false.
			e.printStackTrace();
		}
		
		// The result is true only when at least one page key was found changed.
		if(changedPages == null || changedPages.isEmpty()){
			changed = false;
		}else{
			changed = true;
		}
		return changed;
	}
	
	/**
	 * 寻找发生变动的页面
	 * 由于系统中的文件名称通常使用模板名称，因此直接使用文件名称查找版本信息
	 * 文件名称：{fileName}.page
	 * @param fileName
	 * @return 发生变动的页位置标记
	 * @throws IOException 
	 */
	private Set<String> findChangedPages(String fileName) throws IOException {
		// The document type is the section name looked up in mapping.his, so each template type
		// keeps its own version list.
		String docType = _document.getTemplate().getDocType().toString();
		List<HtmlPageTags> lastPageTags = new ArrayList<HtmlPageTags>();
		String iniFile = StorageGate.makePath(_outPath, "mapping.his");

		if(new File(iniFile).exists()){
			IniReader ini = new IniReader(iniFile);
			String hisVersions = ini.getValue(docType, "versions");
			// defaultString turns a missing entry into "", so split yields no versions; for
			// versions "1|2" the files <name>.page.1 and <name>.page.2 are loaded when they exist.
			for(String ver: StringUtils.split(StringUtils.defaultString(hisVersions),'|')){
				String historyFilePath = Path.combine(_outPath, fileName+ ".page." + ver);// 原状态文件
				if(new File(historyFilePath).exists()){
					HtmlPageTags lastPageTag = (HtmlPageTags) JSonHelper.parseWithJackson(
							IOHelper.toString(new FileInputStream(historyFilePath)), HtmlPageTags.class);
					lastPageTags.add(lastPageTag);
				}
			}
		}

		// The unversioned .page still holds the previous run's tags, because saveOutputs
		// overwrites it only after this method returns.
		String historyFilePath = Path.combine(_outPath, fileName+ ".page");// 原状态文件
		if(new File(historyFilePath).exists()){
			HtmlPageTags lastPageTag = (HtmlPageTags) JSonHelper.parseWithJackson(
					IOHelper.toString(new FileInputStream(historyFilePath)), HtmlPageTags.class);
			lastPageTags.add(lastPageTag);
		}
		Set<String> changedPageList = new HashSet<String>();
		
		// Each snapshot is checked on its own, and the results are merged into one set.
		for(HtmlPageTags lastPageTag:lastPageTags){
			// When the page counts differ, every current page whose key the snapshot lacks counts
			// as changed.
			if(lastPageTag.size() != this.pageTagsMap.size()){
				for(Map.Entry<String, Set<String>> entry: this.pageTagsMap.entrySet()){
					String pageKey = entry.getKey();
					if(!lastPageTag.containsKey(pageKey)){
						changedPageList.add(pageKey);
					}
				}
			}
			
			// An old page counts as changed when it no longer exists, or when one of its old tags
			// is missing from it but now sits on another page; for example, old page1 {A,B} and
			// new page1 {A}, page2 {B} flag page1. Tags that vanished everywhere flag nothing.
			for(Map.Entry<String, Set<String>> entry : lastPageTag.entrySet()){
				String pageKey = entry.getKey();
				Set<String> tagSet = entry.getValue();
				Set<String> newTagSet = this.pageTagsMap.get(pageKey);
				if(newTagSet == null){
					changedPageList.add(pageKey);
				}else{
					for(String tag: tagSet){
						if(newTagSet.contains(tag)){
							continue;
						}
						
						for(Set<String> tmpTagSet: this.pageTagsMap.values()){
							if(tmpTagSet != newTagSet && tmpTagSet.contains(tag)){
								changedPageList.add(pageKey);
							}
						}
					}
				}
			}//end for
		}//end history version loop
		
		return changedPageList;
	}

	public XmtTemplate getTemplate() {
		return _document.getTemplate();
	}

	/**
	 * Converts an already opened document; the name is cut to its last path segment here, and
	 * saveOutputs repeats that step without changing it further.
	 */
	public void toHtmlPages(WordDocument document, String outPath,
			String fileNameNoExt) {
		// 提取filename
		int cIndex = fileNameNoExt.lastIndexOf("/");
		if (cIndex == -1)
			cIndex = fileNameNoExt.lastIndexOf("\\");
		if (cIndex != -1) {
			fileNameNoExt = fileNameNoExt.substring(cIndex + 1);
		}
		try {
			pageInfos.clear();
			_document = document;
			documentMapping = document.getMapping();
			_outPath = outPath;
			wordToHtml();
			saveOutputs(fileNameNoExt);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns "" before any conversion has produced the outline JSON.
	 */
	public String getOutlineHtml() {
		return outlineHtml != null ? outlineHtml.toString() : "";
	}

	/**
	 * Call only after a conversion has set outlineHtml; it returns the same JSON as
	 * getOutlineHtml.
	 */
	public String getOutlineJson() {
		return outlineHtml.toString();
	}

	/**
	 * Turns every document style into a CSS rule named "s_"+styleId and turns the default style
	 * into the "body" rule; with no document it returns an empty map.
	 */
	private HashMap<String, StyleInfo> buildStyleInfos() {
		HashMap<String, StyleInfo> styleMap = new HashMap<String, StyleInfo>();

		if (_document == null)
			return styleMap;

		StylesDocument stylesDoc = _document.getStylesDocument();
		Iterator<WdStyle> itr = stylesDoc.getStyles().iterator();
		while (itr.hasNext()) {
			WdStyle style = itr.next();
			StyleInfo siInfo = new StyleInfo();

			siInfo.setName("s_" + style.getStyleId());
			HashMap<String, String> mapCollector = new HashMap<String, String>();
			collectStyleProperties(style, mapCollector);
			// A link entry names another style, stored as its class name ("s_"+value) so
			// writeStyleCss can merge that rule's declarations; the bare "link" key is then
			// removed so it never reaches the CSS text.
			if (mapCollector.get("link") != null)
				 siInfo.setLinkStyle("s_" + mapCollector.get("link"));

			mapCollector.remove("link");
			siInfo.setContent(mapCollector);
			styleMap.put(siInfo.getName(), siInfo);
		}

		WdStyle defaultStyle = stylesDoc.getDefaultStyle();
		if (defaultStyle != null) {
			StyleInfo siInfo = new StyleInfo();
			siInfo.setName("body");
			HashMap<String, String> mapCollector = new HashMap<String, String>();
			collectStyleProperties(defaultStyle, mapCollector);
			siInfo.setContent(mapCollector);
			styleMap.put(siInfo.getName(), siInfo);
		}
		return styleMap;
	}

	/**
	 * Gives the indent in CSS pixels from the firstLine attribute, or else from left, divided by
	 * 15 (twips to pixels at 96 dpi); for example 420 gives 28, and a missing or unreadable
	 * attribute gives 0.
	 */
	private int getIndentPixels(XdmElement pElement) {
		try {
			XdmNode fl = pElement.getAttribute(WordDocument.firstLine);
			if (fl != null)
				return Math.round(fl.getInteger() / 15);

			fl = pElement.getAttribute(IQName.get(
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main", "left"));
			if (fl == null)
				return 0;
			else
				return Math.round(fl.getInteger() / 15);
		} catch (DataModelException e) {
		} catch (EvaluationException e) {
		}

		return 0;
	}

	// keys: text-align, font-size, font-family, text-indent, font-weight, color, background, link
	private void collectStyleProperties(XdmElement style,
			HashMap<String, String> list) {
		// Keys carry their trailing colon ("color:#" even carries the hash) so writeStyleCss can
		// join key and value directly. Nested rPr, pPr and sdtPr are searched recursively, and a
		// later element of the same kind overwrites an earlier one in the map.
		String nodeName = "";
		String nodeVal = "";
		for (XdmNode node = style.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.isElement() == false)
				continue;
			nodeName = node.getLocalName();
			try {
				nodeVal = node.getAttributeValue(WordDocument.val);
			} catch (Exception ex) {
			}

			if ("jc".equals(nodeName)) {
				list.put("text-align:", nodeVal);
			} else if ("rFonts".equals(nodeName)) {
				String fontFamily = node
						.getAttributeValue(WordDocument.ascii);
				if (!StringUtils.isEmpty(fontFamily))
					list.put("font-family:", fontFamily);
			} else if ("sz".equals(nodeName)) {
				// Word sizes are in half-points: sz 21 becomes "10.5pt !important".
				double fontSize = Integer.parseInt(nodeVal) / 2d;
				list.put("font-size:", fontSize + "pt !important");
			} else if ("ind".equals(nodeName)) {
				list.put("text-indent:",
						getIndentPixels((XdmElement) node) + "px");
			} else if ("b".equals(nodeName)) {
				list.put("font-weight:", "bold");
			} else if ("color".equals(nodeName)) {
				list.put("color:#", nodeVal);
			} else if ("highlight".equals(nodeName)) {
				list.put("background:", nodeVal);
			} else if ("link".equals(nodeName)) {
				list.put("link", nodeVal);
			} else if ("rPr".equals(nodeName) || "pPr".equals(nodeName)
					|| "sdtPr".equals(nodeName)) {
				collectStyleProperties((XdmElement) node, list);
			}
		}
	}

	/**
	 * Rebuilds the whole style element: fixed page, table and help-link rules first, then one rule
	 * per collected style. Every name except body gets a class dot, and the declarations of a
	 * linked style are appended after the style's own.
	 */
	private void writeStyleCss(HtmlElement element,
			HashMap<String, StyleInfo> styleMap) {
		StringBuilder styleCss = styleBuilder;
		styleCss.setLength(0);
		styleCss.append(".help_link { text-align:center; border-color: blue;");
		styleCss.append(" width:56px; border:1px;  border-style: solid;  padding: 2px;font-size:10pt;");
		styleCss.append("font-family: 'STHeitiSC-Light', 'Heiti SC Light', 'Heiti SC';");
		styleCss.append("font-weight: 200;  color:  #3399ff;  line-height: normal;  margin-left: 1px;  margin-right: 0;  cursor: pointer;");
		styleCss.append("} .help_active {background-color: #0099FF !important; color: white !important;}");

		styleCss.append(".w_page{background:#fff;width:800px;box-shadow:2px 2px 10px #909090;padding:50px 0px;margin:15px auto;min-height:480px} .w_page_content{margin:0px auto; width:620px;} body{background:#6c90c0;font-size:10.5pt;}");
		styleCss.append(" table{max-width:960px;} table p{margin:0px;} img{max-width:620px} a{color:#000;text-decoration: none;} a:hover{color:#000;} ul {list-style-type: none;  margin-left: -28px;} ul li{  white-space: nowrap;} ");

		if (styleMap != null && styleMap.size() > 0) {
			// HashMap iteration order is not defined, so the order of the generated rules can
			// differ between runs.
			for (String key : styleMap.keySet()) {
				StyleInfo styleInfo = styleMap.get(key);
				if (!"body".equals(styleInfo.getName()))
					styleCss.append(".");
				styleCss.append(styleInfo.getName()).append("{");
				HashMap<String, String> cssContent = styleInfo.getContent();
				if (cssContent != null && cssContent.size() > 0) {
					for (String cssKey : cssContent.keySet())
						styleCss.append(cssKey).append(cssContent.get(cssKey))
								.append("; ");

					// merge link style
					StyleInfo linkStyle = styleMap.get(styleInfo.getLinkStyle());
					if (linkStyle != null && linkStyle.getContent() != null) {
						HashMap<String, String> linkContents = linkStyle.getContent();
						for (String cssKey : linkContents.keySet())
							styleCss.append(cssKey)
									.append(linkContents.get(cssKey))
									.append("; ");
					}
				}
				styleCss.append("} ");
			}
		}
		element.setInnerText(styleCss.toString());
	}

	/**
	 * 由wordToHtml生成的目录树
	 * 
	 * @return
	 */
	public OutlineTree getOutline() {
		return _outline;
	}

	protected String wordToHtml() throws IOException {
		// An optional template.ini in the output folder can override the script and stylesheet
		// lists before the head is built.
		String propFile = _outPath + File.separator + "template.ini";
		if (new File(propFile).exists()) {
			IniReader ini = new IniReader(propFile);
			String jsUrl = ini.getValue("editor", "cloud.editor.js.href");
			if (!StringUtils.isEmpty(jsUrl))
				wordHtmlJs = jsUrl;
			String cssUrl = ini.getValue("wordHtmlCss", "audit.html.word.css");
			if (!StringUtils.isEmpty(cssUrl))
				wordHtmlCss = cssUrl;
		}
		// The head is built only for the content.html snapshot below; afterwards it is removed, so
		// the per-page files hold body markup only.
		HtmlElement head = _html.appendElement("head");

		HtmlElement meta = head.appendElement("meta");
		meta.setAttribute("http-equiv", "Content-Type");
		meta.setAttribute("content", "text/html; charset=utf-8");
		head.appendElement("title").appendText("HE");
		
		
		//外部样式
		HtmlElement links = head.appendElement("link");
		links.attr("rel","stylesheet");
		links.attr("type","text/css");
		links.attr("href","word-html.css");

		HtmlElement styles = head.appendElement("style");
		styles.attr("type", "text/css");
		writeStyleCss(styles, buildStyleInfos());

		// cascade selects
		XmtTemplate tpl = documentMapping.getTemplate();
		// Falls back to the document's own template when the mapping carries none.
		if(tpl==null)
		{
			tpl = this.getTemplate();
		}
		if (tpl != null) {
			List<XmtSelect> cascades = tpl.getOptions()
					.getCascadeSelects();
			// Each cascade select is published twice in the shared selectSource object, under both
			// its name and its id; "selectSource || {}" keeps entries that another script has
			// already defined.
			if (cascades != null && cascades.size() > 0) {
				HtmlElement link = head.appendElement("script");
				link.attr("type", "text/javascript");
				StringBuilder sb = new StringBuilder();
				sb.append("var selectSource = selectSource || {};");
				for (XmtSelect select : cascades) {
					sb.append("selectSource[\"").append(select.getName())
							.append("\"] = ");
					sb.append(select.options2Json()).append(";");
					sb.append("selectSource[\"").append(select.getId())
							.append("\"] = ");
					sb.append(select.options2Json()).append(";");
				}
				link.setInnerText(sb.toString());
			}
		}
		// Each script href gets a wdt timestamp so browsers reload it: "a.js" becomes
		// "a.js?wdt=<millis>", and "a.js?v=1" becomes "a.js?v=1&wdt=<millis>".
		if (!StringUtils.isEmpty(this.wordHtmlJs)) {
			String[] jss = StringUtils.split(wordHtmlJs, "|");
			for (String js : jss) {
				String newjs;
				if (js.contains("?"))
					newjs = js + "&wdt=" + System.currentTimeMillis();
				else
					newjs = js + "?wdt=" + System.currentTimeMillis();
				HtmlElement link = head.appendElement("script");
				link.attr("type", "text/javascript");
				link.attr("src", newjs);
			}
		}

		if (!StringUtils.isEmpty(wordHtmlCss)) {
			String[] csss = StringUtils.split(wordHtmlCss, "|");
			for (String css : csss) {
				String newcss;
				if (css.contains("?"))
					newcss = css + "&wdt=" + System.currentTimeMillis();
				else
					newcss = css + "?wdt=" + System.currentTimeMillis();
				HtmlElement link = head.appendElement("link");
				link.attr("type", "text/css").attr("rel", "stylesheet");
				link.attr("href", newcss);
			}
		}

		// The body records the template version, so pages can be matched to the mapping they were
		// built with.
		bodyElement = _html.appendElement("body");
		bodyElement.setAttribute("version", this.documentMapping.getVersion()
				.toPlainString());// 模板版本
		HtmlElement anchor = bodyElement.appendElement("a");
		anchor.attr("id", "anchor_scroll");

		// 删除多余nbsp
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		_html.getOwnerDocument().save(output);
		StringBuilder htmlString = new StringBuilder(
				output.toString("UTF-8"));
		// The saved markup escapes every "&nbsp;" written as text into "&amp;nbsp;". Deleting the
		// four characters after '&' ("amp;") turns it back into a real entity. For example,
		// "a&amp;nbsp;b" becomes "a&nbsp;b". Scanning runs backwards so the deletions never shift
		// positions still to be visited.
		int idx = htmlString.lastIndexOf("&amp;nbsp;", htmlString.length() - 1);
		while (idx != -1) {
			htmlString.delete(idx + 1, idx + 5);
			idx = htmlString.lastIndexOf("&amp;nbsp;", idx - 5);
		}
		// Only content.html gets the XHTML doctype; the page files from saveHtmlPage are written
		// without one.
		String nohead = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">"
				+ htmlString.toString();
		IOHelper.saveAsFile(nohead.getBytes("UTF-8"), _outPath
				+ File.separator + "content.html");
		// Removing head and anchor leaves the body empty, so the first page file starts with page
		// content only.
		_html.removeChild(head);
		bodyElement.removeChild(anchor);

		// Outline paragraphs are cached so that the node tags below are the same WdParagraph
		// objects met during the body walk.
		_outline = new OutlineTree();
		_outline.setCacheWdParagraph(true);
		_outline.loadOutline(_document);
		List<OutlineNode> list = _outline.getOutlineList();

		// Outline nodes whose parent section maps to a SmartTag section are taken out of the tree;
		// the list is re-read only when something was removed.
		DocumentMapping docMapping = _document.getMapping();
		boolean hasSmartTag = false;
		Iterator<OutlineNode> itrNode = list.iterator();
		while (itrNode.hasNext()) {
			OutlineNode oNode = itrNode.next();
			String tag = oNode.getParentSectionTag();
			if (StringUtils.isEmpty(tag))
				continue;

			IMapInfo imap = docMapping.getMapping(tag);
			if (!(imap instanceof MapSection))
				continue;

			MapSection mapSection = (MapSection) imap;
			if (mapSection == null
					|| mapSection.getUsage() != UsageType.SmartTag)
				continue;

			oNode.getParentNode().removeChild(oNode);
			hasSmartTag = true;
		}
		if (hasSmartTag)
			list = _outline.getOutlineList();

		// The first page, page0, is registered before the walk, and the first outline node is
		// assigned to it.
		PageInfo pageInfo = new PageInfo();
		pageInfo.setPageId(currentPageId);
		currentPageInfo = pageInfo;
		pageInfos.put(pageInfo.getPageId(), pageInfo);
		(list.get(0)).setPageId(currentPageId);

		// Each outline node backed by a paragraph is indexed so the converters can find it by
		// paragraph.
		paragraphOutlineNodes = new HashMap<WdParagraph, OutlineNode>();
		itrNode = list.iterator();
		while (itrNode.hasNext()) {
			OutlineNode node = itrNode.next();
			if (node.getTag() instanceof WdParagraph) {
				WdParagraph p = (WdParagraph) node.getTag();
				paragraphOutlineNodes.put(p, node);
			}
		}

		// 获得文档主体元素
		XdmElement documentNode = _document;
		// Walks the document element when there is one, and otherwise the document itself.
		XdmElement documentElement = _document.getDocumentElement();
		if (documentElement != null) {
			documentNode = documentElement;
		}
		// 收集各节的页面方向
		this.collectPageOrientations(documentNode, pageOrientations);
		// The first page div follows the orientation of section 1: landscape widens the div to
		// 1100px and its content to 960px, and portrait keeps the 800/620 sizes from the
		// stylesheet.
		pageDivElement = bodyElement.appendElement("div").attr("class", "w_page");
		if ("landscape".equals(pageOrientations.get(1))) {
			pageDivElement.attr("style", "width:1100px");
			pageContentElement = htmlDocument.createPageContent();
			pageDivElement.appendChild(pageContentElement);
			pageContentElement.attr("style", "width:960px");
			landscapePage = true;
		} else {
			pageContentElement = htmlDocument.createPageContent();
			pageDivElement.appendChild(pageContentElement);
			landscapePage = false;
		}

		// With the counter back at 1, the first newPage call increments it to 2 and reads the
		// second section's orientation.
		sectionIndex = 1;
		HtmlElement pageContent = pageContentElement;
		// Each returned element becomes the base for the next top-level node, so after a section
		// break the following nodes land in the new page content.
		for (XdmNode node = documentNode.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (!node.isElement())
				continue;
			pageContent = convertElement((XdmElement) node, pageContent);
		}
		
		// Whatever remains after the last page switch is saved under the current page id, with its
		// pending mappings.
		saveHtmlPage(currentPageId, htmlDocument);
		
		// 去除末尾的“文档结束”节点
		OutlineNodeCollection rootNodes = _outline.getRootNode().getNodes();
		// A trailing root outline node whose text equals the end-of-document marker literal is
		// dropped before the outline is serialized.
		if(rootNodes.size() > 0 && StringUtils.equals("文档结束", rootNodes.get(rootNodes.size() - 1).getText()))
			rootNodes.remove(rootNodes.size() - 1);

		// The outline JSON is kept for getOutlineHtml and getOutlineJson and is also saved as
		// outline.html.
		outlineHtml = JSonHelper.fromObject(rootNodes);
		IOHelper.saveAsFile(outlineHtml.getBytes("UTF-8"), _outPath
				+ File.separator + "outline.html");
		return _html.toString();
	}

	/**
	 * Walks the tree depth first and numbers each pgSz in document order; for example, a portrait
	 * section followed by a landscape one gives key 2 the value "landscape".
	 */
	private void collectPageOrientations(XdmElement docElement, HashMap<Integer, String> pageOrientations) {
		for (XdmNode node = docElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!node.isElement())
				continue;
			if ("pgSz".equals(node.getLocalName())) {
				String orient = node.getAttributeValue(WordDocument.orient);
				pageOrientations.put(sectionIndex, orient);
				sectionIndex++;
			}
			collectPageOrientations((XdmElement) node, pageOrientations);
		}
	}

	/**
	 * Saves the image embedded in a drawing under <outPath>/images and returns its file name; it
	 * returns "" when the picture, blip, image or output path is missing, or when writing fails.
	 */
	private String saveDrawingImage(XdmElement drawing) {
		if (drawing == null)
			return "";

		XdmElement picRoot = XdmHelper.descendantAny(drawing, WordDocument.picPic);
		XdmElement blip = XdmHelper.Element(picRoot, "blipFill", "blip");
		if (blip == null)
			return "";

		String imageRid = blip.getAttributeValue(WordDocument.embed);
		Pair imageInfo = _document.getImage(imageRid);
		if (imageInfo == null || StringUtils.isEmpty(this._outPath))
			return "";

		// Only the last segment of the part name is kept: "/word/media/image1.png" is saved as
		// images/image1.png.
		String imageKey = (String) imageInfo.key;
		int fIndex = imageKey.lastIndexOf("/");
		String imgRelPath = imageKey.substring(fIndex + 1);
		try {
			String fullPath = StorageGate.makePath(StorageGate.makePath(this._outPath, "images"), imgRelPath);
				IOHelper.saveAsFile((InputStream) imageInfo.value, fullPath);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}

		return imgRelPath;
	}

	/**
	 * Converts one element into pbase. A paragraph returns what convertParagraph produced, which
	 * is the new page content after a section break; every other element returns pbase. Unknown
	 * elements pass their children through unchanged.
	 */
	private HtmlElement convertElement(XdmElement node, HtmlElement pbase) throws IOException {
		String eleName = node.getLocalName();
		if ("tbl".equals(eleName)) {
			convertTable(node, pbase);
		} else if ("p".equals(eleName)) {
			// A p element that is not a WdParagraph is dropped together with its content.
			if (!(node instanceof WdParagraph))
				return pbase;
			HtmlElement converted = this.convertParagraph((WdParagraph) node, pbase);
			if (converted != null)
				return converted;
			else
				return pbase;
		} else if ("r".equals(eleName)) {
			// Inside a hyperlink, a run marked webHidden is not rendered at all.
			if (this.inHyperlink && XdmHelper.element(node, "rPr", "webHidden") != null)
				return pbase;

			convertChildren(node, pbase);
		} else if ("pPr".equals(eleName)) {
			// list bullet, should add span for it.
			String listString = node.getAttributeValue(WordDocument.listString);
			if(!StringUtils.isEmpty(listString)){
				HtmlElement listItem = pbase.appendElement("span");
				listItem.appendText(listString + " ");
				//保留源word文档的numbering.xml属性记录
				//numId,numFmt,numVal,numText
				listItem.setAttribute("numId", node.getAttributeValue(IQName.get("http://www.gbicc.net", "numId")));
				listItem.setAttribute("numText", node.getAttributeValue(IQName.get("http://www.gbicc.net", "numText")));
				listItem.setAttribute("numFmt", node.getAttributeValue(IQName.get("http://www.gbicc.net", "numFmt")));
				listItem.setAttribute("numVal", node.getAttributeValue(IQName.get("http://www.gbicc.net", "numVal")));
				
				StringBuilder sbStyles = new StringBuilder();
				this.appendRunStyles(node, sbStyles);
				listItem.setAttribute("style", sbStyles.toString());
			}
			
			convertChildren(node, pbase);
		} else if ("drawing".equals(eleName)) {
			// A drawing whose image cannot be saved produces no img element.
			String imgRelPath = saveDrawingImage(node);
			if (StringUtils.isEmpty(imgRelPath))
				return pbase;

			HtmlElement imgElement = pbase.appendElement("img");
			int imageWidth = 0;
			int imageHeight = 0;
			// Only the first extent found among the grandchildren is used; the outer loop stops
			// once a non-zero width has been read.
			for (XdmNode node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
				if (node2.isElement() == false)
					continue;
				for (XdmNode node3 = node2.getFirstChild(); node3 != null; node3 = node3.getNextSibling()) {
					if (!node3.isElement() || !node3.getLocalName().equals("extent"))
						continue;

					XdmElement extentElement = (XdmElement) node3;
					imageWidth = Int32.parse(extentElement.getAttributeValue("cx"), 0);
					imageHeight = Int32.parse(extentElement.getAttributeValue("cy"), 0);
					break;
				}

				if (imageWidth != 0)
					break;
			}
			// Extents are EMUs, with 914400 per inch, so at 96 px per inch cx 1828800 becomes 192
			// pixels; without an extent the img has no size attributes.
			if (imageWidth != 0) {
				imageWidth = (int) (imageWidth * 96.0 / 914400.0);
				imageHeight = (int) (imageHeight * 96.0 / 914400.0);
				imgElement.setAttribute("width", Integer.toString(imageWidth));
				imgElement.setAttribute("height", Integer.toString(imageHeight));
			}
			imgElement.attr("src", "images/" + imgRelPath);
			return pbase;
		} else if ("hyperlink".equals(eleName)) {
			convertHyperlink(node, pbase);
		} else if ("bookmarkStart".equals(eleName)) {
			convertBookmark(node, pbase);
		} else if ("t".equals(eleName)) {
			String texts = node.getInnerText();
			boolean keepSpace = false;
			// With xml:space="preserve", spaces become "&nbsp;", which saveHtmlPage later repairs
			// from its escaped form.
			if ("preserve".equals(node.getAttributeValue(WordDocument.xmlSpace))) {
				keepSpace = true;
				texts = StringUtils.replace(texts, " ", "&nbsp;"); // keep space in html
			}
			// Run styles come from the first element child of the text's parent, which is the
			// run's rPr when the run starts with one; margin:0cm always comes first.
			HtmlElement span = pbase.appendElement("span", currentDocument);

			StringBuilder sb = this.styleBuilder;
			sb.setLength(0);
			sb.append("margin:0cm;");

			XdmElement firstChild = XdmHelper.firstElement(node.getParent());
			if (firstChild != null) {
				appendRunStyles(firstChild, sb);
			}

			span.attr("style", sb.toString());
			span.appendText(texts);
		} else if ("sdt".equals(eleName)) {
			// A control with no mapping is rendered as plain content.
			WdContentControl sdt = (WdContentControl) node;
			IMapInfo mapInfo = this._document.getMapping().getMapping(sdt.getTag());
			if (mapInfo == null) {
				convertChildren(node, pbase); // ignore control infomation
				return pbase;
			}

			switch (mapInfo.getMapType()) {
			// A placeholder becomes a span tagged with g-map; its children are converted before
			// any page switch, so they move with the span into the new page.
			case Placeholder:
				HtmlElement span = pbase.appendElement("span");
				span.attr("g-map", mapInfo.getName());
				convertChildren(node, span);
				MapPlaceholder phInfo = (MapPlaceholder) mapInfo;
				// A page placeholder registers its own PageInfo, makes it current, and cuts the
				// page; any other placeholder just waits in pendingMappings for the current page's
				// map.
				if (phInfo.isPage()) {
					// 页开关
					PageInfo pageInfo = new PageInfo(phInfo);
					pageInfos.put(pageInfo.getPageId(), pageInfo);
					currentPageInfo = pageInfo;
					enterPageControl(sdt,mapInfo,span);
				} else {
					pendingMappings.add(mapInfo);
				}
				if (!StringUtils.isEmpty(phInfo.getCtxButton())) {
					appendContextButtons(phInfo, span);
				}
				break;
			// Every other mapping type goes to convertContentControl; sections then also pull in
			// their option documents.
			default:
				convertContentControl(sdt, mapInfo, pbase);
				if (mapInfo instanceof MapSection)
					appendSectionDocuments((MapSection) mapInfo, pbase);
				break;
			}

		} else if ("br".equals(eleName)) {
			pbase.appendElement("br", currentDocument);
		} else {
			convertChildren(node, pbase);
		}

		return pbase;
	}

	/**
	 * Turns ctxButton entries such as "add:Add row|del:Remove" into help_link spans labelled with
	 * the text after the first ':'; entries without ':' are skipped. Buttons go into the first p
	 * child of the container, or into the container itself.
	 */
	private void appendContextButtons(MapPlaceholder phInfo, HtmlElement p) {
		String[] btns = StringUtils.split(phInfo.getCtxButton(), '|');
		HtmlElement contaner = p;
		if (!"p".equals(p.getLocalName())) {
			List<XdmElement> children = XdmHelper.GetTypedChildren(p, "p");
			if (children.size() > 0) {
				contaner = (HtmlElement) children.get(0);
			}
		}
		if (contaner == null)
			contaner = p;
		for (String btn : btns) {
			String[] btnSrcs = StringUtils.split(btn, ':');
			if (btnSrcs.length < 2)
				continue;
			HtmlElement btnElement = contaner.appendElement("span");
			btnElement.setInnerText(btnSrcs[1]);
			btnElement.attr("action", btnSrcs[0]);
			btnElement.attr("class", "help_link");
			// Quotes are removed from the entry so it cannot end the single-quoted string inside
			// onclick; "add:Add row" gives parent.onCtxButton(this, 'add:Add row').
			String newBtn = StringUtils.replace(
					StringUtils.replace(btn, "\"", ""), "'", "");
			btnElement.attr("onclick", "parent.onCtxButton(this, '" + newBtn
					+ "');");
		}
	}

	public Map<String, PageInfo> getPageInfo() {
		return pageInfos;
	}

	/**
	 * Looks for the nearest ancestor paragraph first; failing that, it takes the first child
	 * paragraph that has an outline node, and it returns null when neither exists.
	 */
	private WdParagraph findParentParagraph(WdContentControl sdt) {
		XdmElement pNode = ((IWordControl) sdt).getParent();
		while (pNode != null) {
			if (pNode instanceof WdParagraph)
				return (WdParagraph) pNode;
			pNode = pNode.getParent();
		}
		// search children
		List<XdmElement> children = XdmHelper.GetTypedChildren(sdt, "p");
		for (XdmElement c : children) {
			if (c instanceof WdParagraph) {
				WdParagraph wp = (WdParagraph) c;
				OutlineNode node = paragraphOutlineNodes.get(wp);
				if (node != null)
					return wp;
			}
		}
		return null;
	}

	/**
	 * 获得当前元素的pageContent子元素代表
	 * 
	 * @param node
	 * @return
	 */
	private XdmElement findPageContentChild(HtmlElement node) {
		// Climbs from node to the ancestor whose parent is a PageContent, and returns null when
		// there is no such ancestor.
		XdmElement pChild = node;
		while (pChild != null) {
			if (pChild.getParent() instanceof PageContent)
				break;
			pChild = pChild.getParent();
		}
		return pChild;
	}

	/**
	 * Cuts the current page at a page-switch control. It updates page id, scenario and outline,
	 * detaches the block holding the control, saves the previous page without it, then rebuilds
	 * the body so that block starts the new page.
	 */
	private void enterPageControl(WdContentControl sdt,IMapInfo mapInfo, HtmlElement p)
			throws IOException {
		String prePageId = this.currentPageId;
		this.currentPageId = sdt.getSourceTag();
		this.scenarioName = null;
		this.scenarioValue = null;
		bookmarkStartCode = mapInfo != null ? mapInfo.getKeyCode(KeyActionType.BookmarkStart)
				: null;

		if (mapInfo != null
				&& mapInfo.hasKeyAction(KeyActionType.ExportScenario)) {
			String keyCode = mapInfo
					.getKeyCode(KeyActionType.ExportScenario);
			// The key code is split at the first ':' and both parts are trimmed: "mode : full"
			// gives name "mode" and value "full"; a code without ':' leaves the scenario empty.
			int splitIdx = keyCode != null ? keyCode.indexOf(":") : -1;
			if (splitIdx != -1 && keyCode != null) {
				scenarioName = keyCode.substring(0, splitIdx).trim();
				scenarioValue = keyCode.substring(splitIdx + 1).trim();
				PageInfo pageInfo = pageInfos.get(this.currentPageId);
				if (pageInfo != null) {
					pageInfo.setScenarioName(scenarioName);
					pageInfo.setScenarioValue(scenarioValue);
				}
			}
		}
		
		// 当遇到页标识则更新目录树中的标识号
		WdParagraph pmark = findParentParagraph(sdt);
		if (pmark != null) {
			OutlineNode node = (OutlineNode) paragraphOutlineNodes.get(pmark);
			if (node != null) {
				node.setPageId(currentPageId);
				node.setScenarioName(scenarioName);
				node.setScenarioValue(scenarioValue);
			}
		}

		// 如果父元素包含pageContent，则退出该容器
		XdmElement tbase = null;
		XdmElement tpContent = null;
		XdmElement pChild = findPageContentChild(p);
		if (pChild != null) {
			tpContent = pChild.getParent();
			tbase = tpContent.getParent();
			tpContent.removeChild(pChild);
		}

		// 查找顶层映射节点
		IMapInfo mtop = mapInfo;
		while (mtop != null) {
			if (mtop.getParent() == null)
				break;
			mtop = mtop.getParent();
		}
		if (mtop != null) {
			this.pendingMappings.remove(mtop);
		}

		this.saveHtmlPage(prePageId, currentDocument);// 保存上一个页面

		// The body is reduced to the same page div, whose content now holds only the detached
		// block; when p has no PageContent ancestor, the body is left as it is.
		if (tbase != null) {
			tpContent.removeAll();
			tpContent.appendChild(pChild);
			bodyElement.removeAll();
			bodyElement.appendChild(tbase);
		}

		if (mtop != null)
			this.pendingMappings.add(mtop);
	}

	/**
	 * Serializes the given document (or htmlDocument when it is null) to <pageId>.html, writes the
	 * page's root mappings to <pageId>.map, combines both into <pageId>.all, records the page's
	 * mapping names, and clears pendingMappings.
	 */
	private void saveHtmlPage(String pageId, HtmlDocument p) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		if (p != null)
			p.save(output);
		else
			htmlDocument.save(output);

		// 删除多余nbsp
		StringBuilder htmlString = new StringBuilder(
				output.toString("UTF-8"));
		// This is the same "&amp;nbsp;" repair as the head snapshot. Text nodes filled with
		// "&nbsp;" (empty paragraphs, bookmarks, preserved spaces) depend on it to render as
		// spaces.
		int idx = htmlString.lastIndexOf("&amp;nbsp;", htmlString.length() - 1);
		while (idx != -1) {
			htmlString.delete(idx + 1, idx + 5);
			idx = htmlString.lastIndexOf("&amp;nbsp;", idx - 5);
		}
		String pageHtml = htmlString.toString();
		IOHelper.saveAsFile(pageHtml.getBytes("UTF-8"), _outPath
				+ File.separator + pageId + ".html");

		List<IMapInfo> tmpList = new ArrayList<IMapInfo>();
		Set<String> mapList = new LinkedHashSet<String>();
		// Every pending name is recorded, in first-seen order, for the change comparison, but only
		// mappings with no parent, or whose parent is the owner document, are written to the map,
		// each once.
		for (IMapInfo mapInfo : this.pendingMappings) {
			mapList.add(mapInfo.getName());
			if (mapInfo.getParent() != null
					&& mapInfo.getParent() != mapInfo.getOwnerDocument())
				continue;
			if (tmpList.contains(mapInfo))
				continue;
			tmpList.add(mapInfo);
		}
		pageTagsMap.put(pageId, mapList);
		String tmp = JSonHelper.fromObjectWithTrim(tmpList, ignoreKey);
		IOHelper.saveAsFile(tmp.getBytes("UTF-8"),
				_outPath + File.separator + pageId + ".map");

		Map<String, String> htmlMap = new HashMap<String, String>();
		htmlMap.put("html", pageHtml);
		// The html JSON object loses its opening brace and is appended after the map, giving
		// {"isSuccess": true,"map":[...],"html":"..."}.
		tmp = "{\"isSuccess\": true,\"map\":" + tmp + ","
				+ JSonHelper.fromObject(htmlMap).substring(1);
		IOHelper.saveAsFile(tmp.getBytes("UTF-8"),
				_outPath + File.separator + pageId + ".all");

		this.pendingMappings.clear();
	}

	/**
	 * 缓存图表项目或者类型的绑定数据列表，以页面元素为主
	 * 
	 * @param sdt
	 * @param mapInfo
	 */
	private void savePictureInfo(WdContentControl sdt, MapItemType mapInfo) {
		// Records chart data for a picture control under its mapping name, tagged with the current
		// page; without pie data only the page id is stored.
		ImageInfo imgInfo = new ImageInfo();
		imgInfo.setPageId(currentPageId);

		// load data
		if (!StringUtils.isEmpty(mapInfo.getPieData())) {
			imgInfo.setPilot("pie");
			// pie data list
			StringBuilder sb = new StringBuilder();
			// The control path joins the ancestor names from the root down with '/', stopping at
			// the DocumentMapping: parents Report then Sales give "Report/Sales".
			IMapInfo iter = mapInfo.getParent();
			while (iter != null && !(iter instanceof DocumentMapping)) {
				if (sb.length() > 0)
					sb.insert(0, "/");
				sb.insert(0, iter.getName());
				iter = iter.getParent();
			}
			imgInfo.setControlPath(sb.toString());

			// A "key:label" entry is stored as it is; a bare control name is labelled with that
			// control's title, or with the name itself when the title is empty; unknown names are
			// reported on stderr and skipped.
			String[] dataRefs = StringUtils
					.split(mapInfo.getPieData(), '|');
			for (String ref : dataRefs) {
				String[] values = StringUtils.split(ref, ':');
				if (values.length == 2) {
					imgInfo.getData().put(values[0], values[1]);
					continue;
				}

				this.documentMapping.getMapping(ref);
				IWordControl ctrl = _document.getContentControlFromName(ref);
				if (ctrl != null) {
					String pieText = ctrl.getTitle();
					if(StringUtils.isEmpty(pieText))
						pieText = ref;
					imgInfo.getData().put(ref, pieText);
				} else {
					System.err.println("picture.pieData lost ref control :" + ref);
				}
			}

			// element
			XdmElement extentNode = XdmHelper.Element(sdt, "sdtContent", "p",
					"r", "drawing", "inline", "extent");
			if (extentNode != null) {
				String cx = extentNode.getAttributeValue("cx");
				if (!StringUtils.isEmpty(cx))
					imgInfo.setWidth((int) (Double.valueOf(cx) * 96.0 / 914400.0));
				String cy = extentNode.getAttributeValue("cy");
				if (!StringUtils.isEmpty(cy))
					imgInfo.setHeight((int) (Double.valueOf(cy) * 96.0 / 914400.0));
			}
		}

		this.imageInfos.put(mapInfo.getName(), imgInfo);
	}

	/**
	 * Finds every section whose primarySection is this section's name and appends each one's
	 * options/<name>.docx, converted, as a g-map div under parentBase. Each option section is
	 * added to pendingMappings, even when its file is missing.
	 */
	private void appendSectionDocuments(MapSection sectionMap,
			HtmlElement parentBase) {
		if (StringUtils.isEmpty(sectionMap.getPrimarySection()))
			return;
		List<MapSection> options = new ArrayList<MapSection>();
		// 部分加载选项目录
		Map<String, IMapInfo> mapInfos = sectionMap.getOwnerDocument()
				.getAllMapping();
		for (IMapInfo iMap : mapInfos.values()) {
			if (!(iMap instanceof MapSection))
				continue;
			MapSection checkSection = (MapSection) iMap;
			if (checkSection != sectionMap
					&& StringUtils.equals(sectionMap.getName(),
							checkSection.getPrimarySection())) {
				// The same option section is never attached twice.
				if (!options.contains(checkSection))
					options.add(checkSection);
			}
		}
		// 附加文档到父段落
		for (MapSection section : options) {
			this.pendingMappings.add(section);
			File sectionFile = new File(_outPath + File.separator + "options"
					+ File.separator + section.name + ".docx");
			if (!sectionFile.exists()) {
				LoggingService.warn("Section选项文件不存在："
						+ sectionFile.getName());
				continue;
			}
			InputSource is = new InputSource();
			is.setSystemId(sectionFile.getName());
			is.setByteStream(IOHelper.toInputStream(sectionFile));
			WordDocument doc = null;
			try {
				doc = new WordDocument().open(is,
						WdOpenOption.All);
				// 获得文档主体元素
				XdmElement docBody = doc;
				XdmElement el = doc.getDocumentElement();
				if (el != null) {
					docBody = el;
				}
				HtmlElement pbase = parentBase.appendElement("div", currentDocument);
				pbase.attr("g-map", section.getName());
				for (XdmNode node = docBody.getFirstChild(); node != null; node = node
						.getNextSibling()) {
					if (!node.isElement())
						continue;
					// The base is reassigned, so a section break in an option document moves its
					// remaining content into the new page content.
					pbase = convertElement((XdmElement) node, pbase);
				}
			} catch (Exception ex) {
				// A failure skips the rest of that option document only; the loop continues, and
				// the document is closed in finally.
				ex.printStackTrace();
			} finally {
				if (doc != null) {
					try {
						doc.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 收集节点下各项目控件的文本值
	 * 
	 * @param pbase
	 * @param values
	 */
	private void collectControlValues(XdmNode pbase,
			Map<String, String> values) {

		// Walks the subtree depth first, recording the trimmed text of every control mapped to an
		// item, except empty text and the empty-marker literal; nested controls are visited too,
		// and a repeated name keeps the last value.
		XdmNode checkp = pbase.getFirstChild();
		while (checkp != null) {
			if (checkp.isElement()) {
				if (checkp instanceof WdContentControl) {
					WdContentControl sdt = (WdContentControl) checkp;
					IMapInfo mapInfo = this.documentMapping.getMapping(sdt
							.getSourceTag());
					if (mapInfo != null && mapInfo instanceof MapItemType) {
						String innerText = CLRString.trim(sdt.getInnerText());
						if (!StringUtils.isEmpty(innerText)
								&& !"(空)".equals(innerText))
							values.put(mapInfo.getName(), innerText);
					}
				}
				collectControlValues(checkp, values);
			}
			checkp = checkp.getNextSibling();
		}
	}

	public void setStandardControl(boolean value) {
		this.standardControl = value;
	}

	/**
	 * Renders one mapped control into p and adds its mapping to pendingMappings. Item types become
	 * inputs, selects, radio or checkbox groups, images or text spans; tuples may tag the
	 * enclosing paragraph; everything else becomes a g-map span or div wrapping the converted
	 * content.
	 */
	private void convertContentControl(WdContentControl sdt, IMapInfo mapInfo,
			HtmlElement p) throws IOException {
		// special section MapSection
		if (mapInfo instanceof MapSection) {
			MapSection section = (MapSection) mapInfo;
			// Special sections save the values of their item controls as <name>.ctrl_text, and
			// only when at least one value was found.
			if (section.getSpecial() != 0) {
				String txtFile = StorageGate.makePath(_outPath, mapInfo.getName() + ".ctrl_text");
				Map<String, String> values = new HashMap<String, String>();
				collectControlValues(sdt, values);
				if (values.size() > 0) {
					IOHelper.saveAsFile(JSonHelper.fromObject(values)
							.getBytes("UTF-8"), txtFile);
				}
			}

			// SmartTag不生成HTML结构
			if (section.getUsage() == UsageType.SmartTag) {
				// SmartTag sections produce no HTML and are not added to any page's mappings.
				return;
			}
		}

		pendingMappings.add(mapInfo);

		MapItemType mapItemInfo = null;
		switch (mapInfo.getMapType()) {
		case Item:
		case Dimension:
		case Multiple:
		case Measure:
			hasItemContent = true;
			mapItemInfo = (MapItemType) mapInfo;
			ControlType ctType = mapItemInfo.getControlType();
			StringBuilder sb = new StringBuilder();
			// A picture whose control holds paragraphs gets a new p carrying the first paragraph's
			// run styles, with the img inside it; with pie data the page is marked for image
			// building.
			if (ctType == ControlType.Picture) {
				List<XdmElement> children = XdmHelper.GetTypedChildren(sdt, "p");
				if (children.size() > 0) {
					p = p.appendElement("p", currentDocument);
					sb.setLength(0);
					appendRunStyles(children.get(0), sb);
					p.setAttribute("style", sb.toString());
				}
				HtmlElement img = p.appendElement("img", currentDocument);
				img.attr("g-map", mapInfo.getName());
				if (!StringUtils.isEmpty(mapItemInfo.getPieData())) {
					this.currentPageInfo.setBuildImage(true);
					savePictureInfo(sdt, mapItemInfo);
				} else {
					img.attr("alt", "单击添加图片");
				}
				break;
			}
			if (mapInfo.getMapType() == MapType.Multiple) {
				((MapItemType) mapInfo)
						.setDefaultHtmlScale(sdt.getInnerText());
			}
			// For an item inside a tuple whose key lists it as a key item, the whitespace-trimmed
			// Word text is kept on the mapping.
			if (mapItemInfo.getParent() instanceof ITuple) {
				ITuple tuple = (ITuple) mapItemInfo.getParent();
				TupleKey tKey = this.tupleKeys.get(tuple);
				if (tKey != null
						&& tKey.isKeyItem(mapItemInfo.getConcept()))
					mapItemInfo.setWordText(StringHelper.trimWhitespace(sdt
							.getInnerText()));
			}
			String innerText = sdt.getInnerText();
			// Text containing the prompt literal is cleared, both in the control and in the
			// output.
			if (StringUtils.contains(innerText, "单击此处")) {
				sdt.setText("");
				innerText = "";
			}
			// Text that is blank after removing ideographic spaces (U+3000) shows as empty; its
			// styles then come from sdtPr/rPr, while non-blank text takes the first rPr inside
			// sdtContent.
			if (StringUtils.isEmpty(innerText.trim().replace("　", ""))) {
				// 空白html展示
				innerText = "";
				XdmElement child = XdmHelper.element(sdt, "sdtPr");
				if (child != null)
					child = XdmHelper.element(child, "rPr");
				if (child != null)
					appendRunStyles(child, sb);
			} else {
				XdmElement ele = XdmHelper.element(sdt, "sdtContent");
				if (ele != null) {
					ele = XdmHelper.descendantAny(ele, WordDocument.rPr);
					if (ele != null) {
						appendRunStyles(ele, sb);
					}
				}

			}
			if (ctType == ControlType.Combobox
					|| ctType == ControlType.MultipleCombobox) {

				HtmlElement select;
				// 生成select对象
				if (ctType == ControlType.MultipleCombobox) {
					HtmlElement eTmp = p.appendElement("span", currentDocument);
					eTmp.attr("g-map", mapInfo.getName());
					select = eTmp.appendElement("select", currentDocument);
					select.attr("multiple", "multiple");
				} else if (mapInfo.getMapType() == MapType.Multiple
						|| standardControl) {
					select = p.appendElement("select", currentDocument);
					select.attr("g-map", mapInfo.getName());
				} else {
					HtmlElement eTmp = p.appendElement("span", currentDocument);
					eTmp.attr("g-map", mapInfo.getName());
					select = eTmp.appendElement("select", currentDocument);
				}
				select.setAttribute("style", sb.toString());
				HtmlElement option;
				XmtSelect selectDef = this._document.getTemplate()
						.getOptions()
						.getSelectById(mapItemInfo.getSelectOptions());
				if (selectDef != null) {
					boolean hasSelected = false;
					for (XmtOption op : selectDef.getOptions()) {
						option = select.appendElement("option", currentDocument);
						option.attr("value", op.getValue());
						if (op.isDefault()) {
							hasSelected = true;
							option.attr("selected", "true");
						}
						option.appendText(op.getText());
					}
					// With no default option, an empty option is inserted first and selected, so
					// the select starts with no value.
					if (!hasSelected) {
						HtmlElement empty = currentDocument.createHtmlElement("option");
						select.insertBefore(empty, select.firstChild());
						empty.attr("value", "");
						empty.attr("selected", "true");
					}
				}
			} else if (ctType == ControlType.CustomCheckbox) {
				HtmlElement checkbox = p.appendElement("span", currentDocument);
				checkbox.attr("g-map", mapInfo.getName());
				XdmElement ele = XdmHelper.element(sdt, "sdtContent");
				if (ele != null) {
					ele = XdmHelper.descendantAny(ele, WordDocument.rPr);
					if (ele != null) {
						appendRunStyles(ele, sb);
					}
				}
				checkbox.setAttribute("style", sb.toString());
				checkboxCount++;

				String id = new StringBuilder("n").append(String.valueOf(checkboxCount))
						.toString();
				checkbox.attr("radio", id);
				XmtSelect selectDef = this._document.getTemplate()
						.getOptions()
						.getSelectById(mapItemInfo.getSelectOptions());
				boolean first = true;
				if (selectDef != null) {
					for (XmtOption op : selectDef.getOptions()) {
						if (!first
								&& mapItemInfo.getKeyAction() == KeyActionType.Dummy) {
							if ("br".equals(mapItemInfo.getKeyCode())) {
								checkbox.appendElement("br");
							}
						} else {
							first = false;
						}
						HtmlElement input = checkbox.appendElement("input", currentDocument);
						input.attr("type", "radio");
						input.attr("name", id);
						input.attr("value", op.getValue());
						if (op.isDefault())
							input.attr("checked", "true");
						checkbox.appendText(op.getText());
					}
				}
			} else if (ctType == ControlType.SingleCheckbox
					|| ctType == ControlType.CustomMultiCheck) {
				HtmlElement checkbox = p.appendElement("span", currentDocument);
				checkbox.attr("g-map", mapInfo.getName());
				XdmElement ele = XdmHelper.element(sdt, "sdtContent");
				if (ele != null) {
					ele = XdmHelper.descendantAny(ele, WordDocument.rPr);
					if (ele != null) {
						appendRunStyles(ele, sb);
					}
				}
				checkbox.setAttribute("style", sb.toString());
				checkboxCount++;

				String id = new StringBuilder("n").append(String.valueOf(checkboxCount))
						.toString();
				checkbox.attr("checkbox", id);
				XmtSelect selectDef = this._document.getTemplate()
						.getOptions()
						.getSelectById(mapItemInfo.getSelectOptions());
				boolean first = true;
				if (selectDef != null) {
					for (XmtOption op : selectDef.getOptions()) {
						if (!first
								&& mapItemInfo.getKeyAction() == KeyActionType.Dummy) {
							if ("br".equals(mapItemInfo.getKeyCode())) {
								checkbox.appendElement("br");
							}
						} else {
							first = false;
						}
						HtmlElement input = checkbox.appendElement("input", currentDocument);
						input.attr("type", "checkbox");
						input.attr("name", id);
						input.attr("value", op.getValue());
						if (op.isDefault())
							input.attr("checked", "true");
						checkbox.appendText(op.getText());
					}
				}
			} else {
				// 文本类控件
				HtmlElement samp;
				// Inside a table row: span by default, and div for CellText or TextArea, or for a
				// single-cell row whose control holds paragraphs; standardControl instead emits
				// textarea or input and puts the text in the value attribute.
				if (rowCellCount > 0) {

					String sampName = "span";
					if (ctType == ControlType.CellText
							|| ctType == ControlType.TextArea) {
						sampName = "div";
					}
					if (rowCellCount == 1
							&& XdmHelper.GetTypedChildren(sdt, "p").size() > 0) {
						sampName = "div";
					}

					if (standardControl)
						sampName = ctType == ControlType.TextArea ? "textarea"
								: "input";

					samp = p.appendElement(sampName, currentDocument);
					samp.attr("g-map", mapInfo.getName());
					if (ctType == ControlType.Hidden) {
						sb.append("display:none;");
					}
					samp.setAttribute("style", sb.toString());
					if (standardControl) {
						samp.setAttribute("value", innerText);
					} else
						samp.appendText(innerText);
				} else {

					// Outside tables, a control holding paragraphs (or a TextArea) becomes a div;
					// the style is rebuilt from the first paragraph when there is one.
					List<XdmElement> children = XdmHelper.GetTypedChildren(sdt, "p");
					String sampName = "span";
					if (children.size() > 0 || ctType == ControlType.TextArea) {
						sampName = "div";
					}
					switch (sdt.getControlType()) {
					// A date control with paragraphs converts its first paragraph and puts a span
					// inside the result, so the date stays inline.
					case wdContentControlDate:
						if ("div".equals(sampName)
								&& children.get(0) instanceof WdParagraph) {
							p = convertParagraph((WdParagraph) children.get(0),
									p);
						}
						sampName = "span";
						break;
					default:
						break;
					}

					samp = p.appendElement(sampName, currentDocument);
					samp.attr("g-map", mapInfo.getName());
					samp.appendText(innerText);
					if (children.size() > 0) {
						sb.setLength(0);
						appendRunStyles(children.get(0), sb);
					}

					// 隐藏控件
					if (ctType == ControlType.Hidden) {
						sb.append("display:none;");
					}

					String styleString = sb.toString();
					// A TextArea div placed directly in a Word paragraph drops inherited bold.
					if ("div".equals(sampName)
							&& ctType == ControlType.TextArea
							&& sdt.getParent() instanceof WdParagraph) {
						// 删除字体加粗
						styleString = StringUtils.replace(styleString,
								"font-weight:bold;", "");
					}
					samp.setAttribute("style", styleString);
				}
			}
			break;
		// A tuple with a primary concept has its key parsed up front; with default rows and a p
		// base, the mapping tags that paragraph. Otherwise the case falls through to the generic
		// wrapper.
		case Tuple:
		case AxisTuple:
			ITuple mapTuple = (ITuple) mapInfo;
			if (!StringUtils.isEmpty(mapTuple.getPrimaryConcept())) {
				getTupleKey(mapTuple);
			}
			if (mapTuple.getDefaultRows() > 0
					&& p.getLocalName().toLowerCase().intern() == "p") {
				p.attr("g-map", mapInfo.getName());
				convertChildren(sdt, p);
				break;
			}
		default:
			HtmlElement eTmp = p.appendElement(
					mapInfo instanceof MapSection ? "div" : "span",
					currentDocument);
			eTmp.attr("g-map", mapInfo.getName());
			convertChildren(sdt, eTmp);
			break;
		}

		// clear scenario name/value.
		String endKeyCode = mapInfo.getKeyCode(KeyActionType.BookmarkEnd);
		if (!StringUtils.isEmpty(endKeyCode)
				&& endKeyCode.equals(bookmarkStartCode)) {
			scenarioName = null;
			scenarioValue = null;
		}
	}

	/**
	 * Returns null for tuples without a primary concept; otherwise it parses the key once and
	 * serves later calls from tupleKeys.
	 */
	private TupleKey getTupleKey(ITuple mapTuple) {
		if(StringUtils.isEmpty(mapTuple.getPrimaryConcept()))
			return null;
		
		TupleKey key = tupleKeys.get(mapTuple);
		if (key == null) {
			key = TupleKey.parse(mapTuple, null);

			tupleKeys.put(mapTuple, key);
		}

		return key;
	}

	/**
	 * Starts the next section's page div and content under the body and returns the content as the
	 * new base; for example, if section 2 is landscape, the second page gets widths 1100 and 960.
	 */
	private HtmlElement newPage() {
		if (sectionIndex == -1)
			return null;
		sectionIndex++;
		pageDivElement = bodyElement.appendElement("div").attr("class", "w_page");
		if ("landscape".equals(pageOrientations.get(sectionIndex))) {
			pageDivElement.attr("style", "width:1100px");

			pageContentElement = currentDocument.createPageContent();
			pageDivElement.appendChild(pageContentElement);

			pageContentElement.attr("style", "width:960px");

			landscapePage = true;
		} else {
			pageContentElement = currentDocument.createPageContent();
			pageDivElement.appendChild(pageContentElement);

			landscapePage = false;
		}

		return pageContentElement;
	}

	/**
	 * Links to the internal anchor named by the hyperlink; the flag is reset in finally, so an
	 * exception cannot leave runs suppressed.
	 */
	private void convertHyperlink(XdmElement node, HtmlElement pbase)
			throws IOException {
		HtmlElement e = pbase.appendElement("a", currentDocument).attr(
				"href",
				"#" + node.getAttributeValue(WordDocument.anchor));
		this.inHyperlink = true;
		try {
			convertChildren(node, e);
		} finally {
			this.inHyperlink = false;
		}
	}

	/**
	 * Emits a named anchor with a non-breaking-space text so the target has content to scroll to.
	 */
	private void convertBookmark(XdmElement node, HtmlElement pbase)
			throws IOException {
		HtmlElement e = pbase.appendElement("a", currentDocument).attr(
				"name", node.getAttributeValue(WordDocument.name));
		e.attr("class", "a_mark");
		e.appendText("&nbsp;");
		convertChildren(node, e);
	}

	/**
	 * Appends inline CSS for run and paragraph properties, recursing into rPr, pPr and sdtPr. When
	 * a cs element is present, szCs sets the size; otherwise sz does, so sz 24 gives
	 * "font-size:12.0pt !important; ".
	 */
	private StringBuilder appendRunStyles(XdmElement runProp, StringBuilder sb) {

		String nodeName = "";
		String nodeVal = "";
		boolean isCs = XdmHelper.childrenAny(runProp, WordDocument.cs) != null;
		for (XdmNode node = runProp.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.isElement() == false)
				continue;
			nodeName = node.getLocalName();
			try {
				nodeVal = node.getAttributeValue(WordDocument.val);
			} catch (Exception ex) {
			}

			if ("jc".equals(nodeName)) {
				sb.append("text-align:").append(nodeVal).append("; ");
			} else if ("rFonts".equals(nodeName)) {
				String fontFamily = node
						.getAttributeValue(WordDocument.ascii);
				if (!StringUtils.isEmpty(fontFamily))
					sb.append("font-family:").append(fontFamily).append("; ");
			} else if ("sz".equals(nodeName)) {
				if (isCs == false) {
					double fontSize = Integer.parseInt(nodeVal) / 2d;
					sb.append("font-size:").append(fontSize).append("pt !important; ");
				}
			} else if ("szCs".equals(nodeName)) {
				if (isCs) {
					double fontSize = Integer.parseInt(nodeVal) / 2d;
					sb.append("font-size:").append(fontSize).append("pt; ");
				}
			} else if ("ind".equals(nodeName)) {
				sb.append("text-indent:").append(getIndentPixels((XdmElement) node))
						.append("px;");
			} else if ("b".equals(nodeName)) {
				sb.append("font-weight:bold; ");
			} else if ("color".equals(nodeName)) {
				sb.append("color:#").append(nodeVal).append("; ");
			} else if ("highlight".equals(nodeName)) {
				sb.append("background:").append(nodeVal).append("; ");
			} else if ("spacing".equals(nodeName)) {
				// 处理段落间距
				try {
					String spacingVal = node.getAttributeValue(WordDocument.beforeLines);
					if (!StringUtils.isEmpty(spacingVal)) {
						// beforeLines and afterLines are multiplied by 0.156: a value of 100 gives
						// margin-top:15.6pt.
						double bSpaceutts = Integer.parseInt(spacingVal) * 0.156d;
						sb.append("margin-top:").append(bSpaceutts).append("pt; ");
					}
				} catch (Exception ex) {
				}
				try {
					String spacingVal = node.getAttributeValue(WordDocument.afterLines);
					if (!StringUtils.isEmpty(spacingVal)) {
						double bSpaceutts = Integer.parseInt(spacingVal) * 0.156d;
						sb.append("margin-bottom:").append(bSpaceutts).append("pt; ");
					}
				} catch (Exception ex) {
				}
			} else if ("rPr".equals(nodeName) || "pPr".equals(nodeName)
					|| "sdtPr".equals(nodeName)) {
				appendRunStyles((XdmElement) node, sb);
			}
		}
		return sb;
	}

	/**
	 * Converts each element child into pbase; only a PageContent result (from a section break)
	 * replaces the base for the following siblings, and the last base is returned.
	 */
	private HtmlElement convertChildren(XdmElement parent, HtmlElement pbase)
			throws IOException {
		for (XdmNode node = parent.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.isElement() == false)
				continue;
			HtmlElement ele = convertElement((XdmElement) node, pbase);
			if(ele instanceof PageContent)
				pbase = ele;
		}
		return pbase;
	}

	private HtmlElement convertParagraph(WdParagraph p, HtmlElement pbase)
			throws IOException {
		// A paragraph id gets an anchor named "book_"+pid ahead of the paragraph.
		String pid = p.getAttributeValue(WordDocument.pid);
		if (!StringUtils.isEmpty(pid)) {
			HtmlElement a = pbase.appendElement("a").attr("name",
					"book_" + pid);
			a.attr("class", "a_mark");
			a.appendText("&nbsp;");
		}

		// 当遇到页标识则更新目录树中的标识号
		OutlineNode node = (OutlineNode) this.paragraphOutlineNodes
				.get(p);
		if (node != null) {
			node.setPageId(currentPageId);
			node.setScenarioName(scenarioName);
			node.setScenarioValue(scenarioValue);
		}

		// 分节符则新建页面
		XdmElement pPr = p.getProperty();
		// A paragraph holding sectPr is not rendered; it opens the next page, and its page content
		// is returned as the new base.
		if (XdmHelper.element(pPr, "sectPr") != null) {
			return newPage();
		}

		HtmlElement e2 = pbase.appendElement("p", currentDocument);
		// 段落缩进及字体
		String pStyle = "";
		// Indent is read from the paragraph's first child element, normally its pPr.
		XdmElement ind = XdmHelper.element(p.firstChild(), "ind");
		if (ind != null)
			pStyle = "text-indent:" + getIndentPixels(ind) + "px;";

		XdmElement font = XdmHelper.Element(p, "pPr", "rPr", "rFonts");
		if (font != null) {
			String fontStyle = font.getAttributeValue(WordDocument.ascii);
			if (!StringUtils.isEmpty(fontStyle)) {
				pStyle += "font-family:" + fontStyle + ";";
			}
		}
		// 文字对齐属性
		String textAlign = p.getTextAlign();
		XdmElement firstChild = XdmHelper.firstElement(p.getParent());
		// Left alignment is the default and is omitted; "center" adds text-align:center;.
		if (!"left".equals(textAlign))
			pStyle += "text-align:" + textAlign + ";";
		if (!StringUtils.isEmpty(pStyle))
			e2.attr("style", pStyle);
		// 段落样式
		StringBuilder sb = styleBuilder;
		sb.setLength(0);
		// pStyle and rStyle values become class names such as "s_Heading1", matching the rules
		// from buildStyleInfos.
		appendStyleClasses(p, sb);
		if (sb.length() > 0)
			e2.attr("class", sb.toString());

		HtmlElement converted = convertChildren(p, e2);
		// An empty paragraph outside tables gets a non-breaking space and margin:0px in place of
		// its computed style, so it still takes up a line; inside cells it stays empty.
		if (rowCellCount == 0 && e2.firstChild() == null) {
			e2.attr("style", "margin:0px");
			e2.appendText("&nbsp;");
		}
		// Returns the p element itself, unless a child produced a new page content.
		return converted;
	}

	/**
	 * Collects "s_"+val for every pStyle and rStyle, searching rPr, pPr, runs and sdtPr
	 * recursively.
	 */
	private void appendStyleClasses(XdmElement parent, StringBuilder sb) {

		String nodeName = "";
		String sValue = "";
		for (XdmNode node = parent.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.isElement() == false)
				continue;
			nodeName = node.getLocalName();
			try {
				sValue = node.getAttributeValue(WordDocument.val);
			} catch (Exception ex) {

			}
			if ("pStyle".equals(nodeName) || "rStyle".equals(nodeName)) {
				sb.append("s_").append(sValue).append(" ");
			} else if ("rPr".equals(nodeName) || "pPr".equals(nodeName)
					|| "r".equals(nodeName) || "sdtPr".equals(nodeName))
				appendStyleClasses((XdmElement) node, sb);
		}
	}

	/**
	 * 将单元格中的content control DOM元素移动到td中
	 * @param table
	 */
	private void relocateCellControls(WdTable table) {
		// When a cell lies inside its content control, the nesting is inverted: the cell is placed
		// beside the control, its children except tcPr move into the control's content, and the
		// control goes into the cell.
		Iterator<WdLogicRow> itrR = table.getLogicRows().iterator();
		while (itrR.hasNext()) {
			WdLogicRow row = itrR.next();
			Iterator<WdLogicCell> itrC = row.getCells().iterator();
			while (itrC.hasNext()) {
				WdLogicCell c = itrC.next();
				WdCell cell = c.getPrimaryCell();
				// 将单元格内容移入其内容控件，再把控件放入单元格
				WdContentControl ctrl = cell.getContentControl();
				if(ctrl != null && XdmHelper.isDecedantOf(cell, ctrl)){
					((IWordControl) ctrl).getParent().insertAfter(cell, ctrl);
					XdmElement content = ctrl.getContent();
					XdmNode checkNode = null;
					XdmNode node = cell.getFirstChild();
					while (node != null) {
						// The next sibling is taken before the move, because appendChild detaches
						// the node from the cell.
						checkNode = node.getNextSibling();
						if(!node.getLocalName().equals("tcPr"))
							content.appendChild(node);
						node = checkNode;
					}
					cell.appendChild(ctrl);
				}
			}
		}
	}

	/**
	 * Renders a WdTable as an HTML table after normalizing its matrix. Each row may carry a row
	 * mapping, merged cells become colspan and rowspan, and cell widths become percentages of the
	 * table width; anything that is not a WdTable just has its children converted.
	 */
	private void convertTable(XdmElement node, HtmlElement pbase)
			throws IOException {
		if (node instanceof WdTable == false) {
			convertChildren(node, pbase);
			return;
		}

		WdTable table = (WdTable) node;
		table.normalizeMatrix();

		this.relocateCellControls(table);

		HtmlElement tableElement = pbase.appendElement("table", currentDocument);
		
		// table样式
		tableElement.attr("border", "1").attr("cellpadding", "2").attr("cellspacing", "0");
		if (landscapePage)
			tableElement.attr("width", "960");
		else
			tableElement.attr("width", "620");
		// 表格宽度
		int tWidth = 0;
		// The table width comes from the first tblW; when it is missing, cells get no width.
		XdmElement twNode = XdmHelper.descendantAny(table, WordDocument.tblW);
		if (twNode != null) {
			tWidth = Integer.parseInt(twNode
					.getAttributeValue(WordDocument.w));
		}
		int rowIndex = -1;
		Iterator<WdLogicRow> itrRow = table.getLogicRows().iterator();
		while (itrRow.hasNext()) {
			WdLogicRow row = itrRow.next();
			rowIndex++;
			HtmlElement tr = tableElement.appendElement("tr", currentDocument);
			// 行映射
			WdRow tRow = (WdRow) table.getRows().get(rowIndex);
			IMapInfo rowMapInfo = null;
			// A row inside a control takes that control's mapping; otherwise a vertically merged
			// cell whose primary row sits inside a control supplies it, and the last such cell
			// wins.
			if (!(tRow.getParent().getParent() instanceof WdContentControl)) {
				Iterator<WdLogicCell> itrCell = row.getCells().iterator();
				while (itrCell.hasNext()) {
					WdLogicCell cell = itrCell.next();
					if (!cell.isVMerge())
						continue;

					WdRow vRow = table.getRow(cell.getPrimaryCell()
							.getRowIndex());
					if (!(vRow.getParent().getParent() instanceof WdContentControl))
						continue;
					WdContentControl sdt = (WdContentControl) vRow
							.getParent().getParent();
					rowMapInfo = this._document.getMapping().getMapping(
							sdt.getTag());
				}
			} else {
				WdContentControl sdt = (WdContentControl) tRow.getParent()
						.getParent();
				rowMapInfo = this._document.getMapping().getMapping(sdt.getTag());
			}
			if (rowMapInfo != null) {
				pendingMappings.add(rowMapInfo);
				if (rowMapInfo instanceof ITuple) {
					ITuple mapTuple = (ITuple) rowMapInfo;
					// 初始化关键字项目
					getTupleKey(mapTuple);
				}
				tr.attr("g-map", rowMapInfo.getName());
			}
			int cellIndex = -1;
			rowCellCount = row.getCells().size();
			for (WdLogicCell cell : row.getCells()) {
				cellIndex++;
				WdCell checkCell = cell.getPrimaryCell();
				// The covered positions of a merged cell are skipped; only its primary position
				// emits a td.
				if (cell.isMergeCell()
						&& !cell.IsPrimaryCell(rowIndex, cellIndex))
					continue;

				HtmlElement tdElement = tr.appendElement("td", currentDocument);
				// 合并单元格
				if (cell.isMergeCell()) {
					int colSpan = checkCell.getGridSpanCount();
					if (colSpan > 1)
						tdElement.attr("colspan", Integer.toString(colSpan));
					int rowSpan = cell.getRowSpan();
					if (rowSpan > 1)
						tdElement.attr("rowspan", Integer.toString(rowSpan));
				}
				// 垂直对齐
				String vAlign = "middle";
				// Without tcPr the cell stays middle; tcPr without vAlign means top; "center" maps
				// to middle, and middle is never written out.
				XdmElement child = XdmHelper.element(checkCell, "tcPr");
				if (child != null) {
					child = XdmHelper.element(child, "vAlign");

					if (child != null) {
						vAlign = child.getAttributeValue(WordDocument.val);
						if ("center".equals(vAlign))
							vAlign = "middle";
					} else {
						vAlign = "top";
					}
				}
				if (!"middle".equals(vAlign)) {
					tdElement.attr("valign", vAlign);
				}
				// 单元格水平对齐
				child = XdmHelper.descendantAny(checkCell, WordDocument.jc);
				if (child != null) {
					String cellAlign = child
							.getAttributeValue(WordDocument.val);
					if ("right".equals(cellAlign))
						tdElement.attr("align", "right");
					else if ("center".equals(cellAlign))
						tdElement.attr("align", "center");
				}
				// 指定宽度
				if (tWidth > 0) {
					child = XdmHelper.descendantAny(checkCell, WordDocument.tcW);
					int cWidth = child == null ? 0 : Integer.parseInt(child
							.getAttributeValue(WordDocument.w));
					if (cWidth > 0) {
						cWidth = Math.round(cWidth * 100 / tWidth);
						tdElement.attr("width",
								Integer.toString(cWidth) + "%");
					}
				}

				// 分组标记：tuple control and rowGroup
				IContentControl contentControl = cell.getTargetControl();
				if (contentControl != null) {
					MapItemType subItem = this.documentMapping
							.getItem(contentControl.getTag());
					if (subItem != null) {
						String parentConcept = subItem.getParentConcept();
						ITuple tRowMap = (rowMapInfo instanceof ITuple) ? (ITuple) rowMapInfo
								: null;
						// A cell whose item belongs to a concept other than the row tuple's, or a
						// cell with no row tuple whose item has a virtual tuple, is tagged
						// rowGroup, and the table is marked complex.
						if (tRowMap != null
								&& !StringUtils.isEmpty(parentConcept)
								&& !StringUtils.equals(parentConcept,
										tRowMap.getConcept())) {
							tdElement.attr("rowGroup", parentConcept);
							tableElement.attr("complex", "true");
						} else if (tRowMap == null
								&& !StringUtils.isEmpty(parentConcept)) {
							ITuple tGroup = subItem
									.lookupVirtualTuple(parentConcept);
							if (tGroup != null) {
								tdElement.attr("rowGroup", parentConcept);
								tableElement.attr("complex", "true");
							}
						}
					}
				}

				// 单元格子元素
				hasItemContent = false;
				XdmNode pchild = checkCell.getFirstChild();
				while (pchild != null) {
					if (pchild.isElement())
						convertElement((XdmElement) pchild, tdElement);
					pchild = pchild.getNextSibling();
				}
				if (!hasItemContent)
					tdElement.attr("class", "th");
			}
			// The count is reset after each row, so controls outside tables see 0 again.
			rowCellCount = 0;
		}
	}

}
