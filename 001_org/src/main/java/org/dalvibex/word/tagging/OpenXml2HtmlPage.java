package org.dalvibex.word.tagging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.log4j.Logger;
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
import org.dalvibex.word.report.SectionCustomInfo;
import org.dalvibex.word.report.TemplateHelper;
import org.dalvibex.word.report.ValidateResult;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.AxisValue;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DefaultKeyAction;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.DocumentMappingReduced;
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
import org.dalvibex.word.template.mapping.Precondition;
import org.dalvibex.word.template.mapping.UsageType;
import org.dalvibex.word.utils.DrawingHelper;
import org.dalvibex.word.utils.EMFConvertor;
import org.dalvibex.word.utils.JSonHelper;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.WordInputSource;
import org.dalvibex.word.utils.XdmHelper;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.lang.CLRString;
import system.lang.GenericMutable;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.util.Pair;
import system.web.HttpUtility;
import system.xml.XmlBoolean;

/**
 * 转换Word文档为网页，含「文档结构图」
 */
public class OpenXml2HtmlPage extends OpenXml2HtmlBase
{

	private static final Logger logger = Logger.getLogger(OpenXml2HtmlPage.class);
	/**
	 * Appended as plain text, so it becomes a real entity only after a save routine strips the
	 * escaped ampersand; savePageWithNav also compares page text against it when dropping an empty
	 * trailing page.
	 */
	public static final String nbsp = "&" + "nbsp" + ";";
	public static final String ensp = "&" + "ensp" + ";";
	/**
	 * When false, no g-map or g-id attributes are written on spans, divs or table rows;
	 * toHtmlPages only ever switches it off, from WITH_MAPPING_TAG=false.
	 */
	private boolean withMappingTag = true;//给html挂上g-map注解属性
	/**
	 * When false, renderParagraph stops passing outline-level 0 to 3 headings to the
	 * OutlineTagger; toHtmlPages switches it off from OUTPUT_CHAPTER_HELP=false.
	 */
	private boolean outputChapterHelp = true;//输出章节的帮助

	/**
	 * Set only by toHtml; when non-null, wordToHtml walks this element instead of the document
	 * body and disables the outline tagger.
	 */
	private XdmElement domRoot;

	/**
	 * Supplies the error tags that saveValidateResult maps to pages; when it is null or has no
	 * error tags, no validation file is written.
	 */
	private ValidateResult validateResult;

	public ValidateResult getValidateResult()
	{
		return validateResult;
	}

	public void setValidateResult(ValidateResult validateResult)
	{
		this.validateResult = validateResult;
	}

	/**
	 * Inverts pageMappingNames into page id to the error tags found on that page. With pages
	 * {page0: {A, B}, page3: {C}} and errors [B, C, D], the map is {page0: {B}, page3: {C}}; D,
	 * which was rendered on no page, is dropped, and a tag used on two pages is listed under both.
	 * The page map is stored on the result's root before serializing, so the JSON file carries it.
	 */
	private void saveValidateResult() throws UnsupportedEncodingException, IOException
	{
		ValidateResult vr = validateResult;
		if (vr == null || vr.getErrorTags() == null || vr.getErrorTags().size() <= 0)
			return;

		Map<String, Set<String>> pm = pageMappingNames;
		Map<String, Set<String>> map = new HashMap<>();
		for (String errorTag : vr.getErrorTags())
		{
			for (Entry<String, Set<String>> item : pm.entrySet())
			{
				if (item.getValue().contains(errorTag))
				{
					String pageName = item.getKey();
					Set<String> pageErrorTags = map.get(pageName);
					if (pageErrorTags == null)
					{
						pageErrorTags = new HashSet<String>();
						map.put(pageName, pageErrorTags);
					}
					pageErrorTags.add(errorTag);
				}
			}
		}

		vr.getRoot().setErrorPages(map);
		IOHelper.saveAsFile(vr.toJson3Class().getBytes("UTF-8"), StorageGate.makePath(_outPath, "xbrl_validate.json"));
	}

	/**
	 * In single-page mode every save goes to singleHtmlName, page placeholders and numbered
	 * level-0 headings start no pages, and no chapter footers, outline.json or .page file are
	 * written.
	 */
	protected boolean singlePage;
	private String singleHtmlName = "static.html";
	private ReportAttachment attachment;
	private String imageBaseUrl = ""; //图片的url地址前缀

	public boolean isSinglePage()
	{
		return singlePage;
	}

	/**
	 * An empty name falls back to static.html and a null base URL to the empty string, so the
	 * image URL prefix never contributes the text "null".
	 */
	public void setSinglePage(boolean singlePage, String singleHtmlName, ReportAttachment attach, String imageBaseUrl)
	{
		this.singlePage = singlePage;
		if (StringUtils.isEmpty(singleHtmlName))
		{
			this.singleHtmlName = "static.html";
		}
		else
		{
			this.singleHtmlName = singleHtmlName;
		}
		this.attachment = attach;
		this.imageBaseUrl = imageBaseUrl == null ? "" : imageBaseUrl;
	}

	protected String _outPath; //输出路径
	/**
	 * Maps a section number, counted from the pgSz elements in document order, to that pgSz's
	 * orient value; only "landscape" is tested, and any other value gives a portrait-width page.
	 */
	private HashMap<Integer, String> pageOrientations = new HashMap<Integer, String>();
	/**
	 * Number of the section whose page is currently open: collectPageOrientations advances it
	 * while counting, wordToHtml resets it to 1, and each startNextPage increments it before
	 * looking up the orientation.
	 */
	private Integer sectionIndex = 1;
	/**
	 * Orientation of the open page; renderTable reads it to give tables a width of 960 instead of
	 * 620.
	 */
	private boolean landscape = true;
	/**
	 * Set from SINGLE_PAGE_EMBED_CSS; it inlines the bundled stylesheet through writeDefaultCss,
	 * keeps the head in the page output, and gives tables collapsed borders plus their s_ style
	 * class.
	 */
	private boolean embedCss = false;
	/**
	 * Cell count of the table row being rendered, and 0 outside tables; renderParagraph pads empty
	 * paragraphs with a non-breaking space only when it is 0.
	 */
	private int cellsPerRow = 0;

	private XmtTemplate template;
	/**
	 * Cleared by CHANGE_OUTPUT_PATH_FOR_VERSION=false, so the InputSource overload of toHtmlPages
	 * skips resolveVersionPath; the WordDocument overload calls it regardless.
	 */
	private boolean changeOutputPathForVersion = true;
	/**
	 * When set, overrides the body background in the embedded stylesheet.
	 */
	private String backgroundColor;

	/**
	 * 将word文档转换为html网页。
	 *
	 * @param ctx         服务器上下文
	 * @param inputSource word文档数据源
	 * @param outPath     输出路径
	 * @return 是否成功
	 */
	public boolean toHtmlPages(ServerContext ctx, InputSource inputSource, String outPath)
	{
		// Properties are read only from a WordInputSource. The boolean flags here are only moved
		// away from their defaults, so an instance reused with other properties keeps the earlier
		// settings.
		if (inputSource instanceof WordInputSource)
		{
			WordInputSource wordInput = (WordInputSource) inputSource;
			if (XmlBoolean.valueOf(wordInput.getProperty("SINGLE_PAGE_EMBED_CSS")))
			{
				// Embedding the CSS also clears the external stylesheet name, so the page does not
				// link word-html.css as well.
				embedCss = true;
				wordHtmlCss = "";
			}
			Object objWithMappingTag = wordInput.getProperty("WITH_MAPPING_TAG");
			if (objWithMappingTag != null && objWithMappingTag.toString().toLowerCase().equals("false"))
			{
				this.withMappingTag = false;
			}
			Object objOutputChapterHelp = wordInput.getProperty("OUTPUT_CHAPTER_HELP");
			if (objOutputChapterHelp != null && objOutputChapterHelp.toString().toLowerCase().equals("false"))
			{
				this.outputChapterHelp = false;
			}

			Object obj = wordInput.getProperty("IMAGE_SUB_DIRECTORY");
			if (obj != null)
			{
				this.setImageSubPath(obj.toString());
			}
			if ("false".equals(wordInput.getProperty("CHANGE_OUTPUT_PATH_FOR_VERSION")))
			{
				this.changeOutputPathForVersion = false;
			}
			if (wordInput.getProperty("HTML_BACKGROUND_COLOR") != null)
			{
				this.backgroundColor = wordInput.getProperty("HTML_BACKGROUND_COLOR").toString();
			}

		}
		try
		{
			// The document comes from the first source that yields one: a WordDocument already
			// held by the input (with all its parts reloaded), then the byte stream, then the
			// system id resolved to a local file. If none yields a document, the method returns
			// false.
			WordDocument doc = null;
			if (inputSource instanceof WordInputSource)
			{
				WordInputSource wordInput = (WordInputSource) inputSource;
				if (wordInput.getWordDocument() != null)
				{
					doc = wordInput.getWordDocument();
					doc.loadParts(WdOpenOption.All);
				}
			}
			if (doc == null && inputSource.getByteStream() != null)
			{
				OPCPackage pkg = OPCPackage.open(inputSource.getByteStream());
				WdOpenOption option = WdOpenOption.All;//html输出时，装载所有模块。
				WordDocument wdDoc = new WordDocument(pkg);
				doc = wdDoc.open(inputSource.getSystemId(), pkg, option);
			}
			if (doc == null && !StringUtils.isEmpty(inputSource.getSystemId()))
			{
				String localPath = HttpUtility.toLocalPath(inputSource.getSystemId());
				File f = new File(localPath);
				if (f.exists())
				{
					OPCPackage pkg = OPCPackage.open(f);
					WdOpenOption option = WdOpenOption.All;//html输出时，装载所有模块。
					WordDocument wdDoc = new WordDocument(pkg);
					doc = wdDoc.open(inputSource.getSystemId(), pkg, option);
				}
				else
				{
					System.out.println("NOT FOUND: " + f.getCanonicalPath());
				}
			}
			if (doc == null)
				return false;
			// Revisions are accepted before anything is read, so the conversion sees the document
			// in its accepted state.
			doc.acceptRevisions();

			_document = doc;
			mapping = doc.getMapping();
			template = doc.getTemplate();
			TemplateHelper th = new TemplateHelper(ctx, _document);
			// completeMapping fills the mapping from the template before any control lookup
			// happens; it is skipped when the document has no mapping.
			if (mapping != null)
			{
				th.completeMapping(mapping, _document.getTemplate());
			}

			// The output directory may move into a subdirectory named after a disclosure date, so
			// _outPath must be assigned only after this step.
			if (changeOutputPathForVersion)
				outPath = resolveVersionPath(_document, outPath);

			this._outPath = outPath;
			// Page infos and the current page info from an earlier run are reset before conversion
			// starts.
			this.pageInfos.clear();
			this.currentPageInfo = null;
			wordToHtml();
			// Multi-page output also writes Normal.page, which holds each page's mapping names.
			if (!singlePage)
				savePageMappings("Normal");
			return true;
		}
		catch (Exception ex)
		{
			// Any failure, such as an unreadable package or a conversion error, is printed and
			// reported as false.
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Only the file-name part of pageName is kept, so "a/b/report" writes report.page in _outPath.
	 * The file holds pageMappingNames as JSON, page id to mapping names, as filled by
	 * savePageWithNav; saveValidateResult then reuses the same map.
	 */
	private void savePageMappings(String pageName) throws UnsupportedEncodingException, IOException
	{
		int idx = pageName.lastIndexOf("/");
		if (idx == -1)
		{
			idx = pageName.lastIndexOf("\\");
		}
		if (idx != -1)
			pageName = pageName.substring(idx + 1);

		DocumentMappingReduced reducedMapping = new DocumentMappingReduced();
		List<Precondition> preconditions = _document.getMapping().getPreconditions();
		if (preconditions != null)
		{
			for (Precondition precondition : preconditions)
			{
				reducedMapping.addPrecondition(precondition);
			}
		}

		String json = JSonHelper.fromObject(pageMappingNames);
		IOHelper.saveAsFile(json.getBytes("UTF-8"), this._outPath + File.separator + pageName + ".page");

		saveValidateResult();
	}

	/**
	 * Reads from _document, so it is only usable after a conversion has set that field.
	 */
	public XmtTemplate getTemplate()
	{
		return _document.getTemplate();
	}

	/**
	 * 将word文档转换为html网页。
	 *
	 * @param ctx      服务器上下文
	 * @param document WordDocument对象
	 * @param outPath  输出路径
	 * @param pageName 页面名称（不带路径、扩展名）
	 */
	public void toHtmlPages(ServerContext ctx, WordDocument document, String outPath, String pageName)
	{
		// Unlike the InputSource overload, this one always completes the mapping and always
		// resolves the version path, does not reset currentPageInfo, and only prints exceptions,
		// so the caller cannot tell whether the conversion failed.
		int idx = pageName.lastIndexOf("/");
		if (idx == -1)
		{
			idx = pageName.lastIndexOf("\\");
		}
		if (idx != -1)
			pageName = pageName.substring(idx + 1);
		try
		{
			pageInfos.clear();
			_document = document;
			mapping = document.getMapping();
			TemplateHelper th = new TemplateHelper(ctx, _document);
			th.completeMapping(mapping, _document.getTemplate());
			outPath = resolveVersionPath(_document, outPath);

			this._outPath = outPath;
			wordToHtml();
			if (!singlePage)
				savePageMappings(pageName);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * 将word文档转换为html字符串，文档数据为dom对象。
	 *
	 * @param document 传入的文档数据，是XdmElement对象。
	 * @return 返回html字符串。
	 */
	public String toHtml(XdmElement document)
	{
		// Preview path: forces single-page mode and sets domRoot, so only the given element is
		// converted and the outline tagger is disabled. Returns the whole HTML tree serialized as
		// UTF-8; returns an empty string when the element is not owned by a WordDocument, and null
		// when conversion throws. A page file is also written through saveSinglePage if an earlier
		// toHtmlPages call set _outPath.
		if (document != null && document.getOwnerDocument() instanceof WordDocument)
		{
			_document = (WordDocument) document.getOwnerDocument();
			try
			{
				pageInfos.clear();
				mapping = _document.getMapping();
				// singlePage is not restored after this call, so later toHtmlPages calls on the
				// same instance also run in single-page mode.
				singlePage = true;
				domRoot = document;
				wordToHtml();

				ByteArrayOutputStream os = new ByteArrayOutputStream();
				this._html.getOwnerDocument().save(os);
				return new String(os.toByteArray(), CLRString.UTF8);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return null;
			}
		}
		return "";
	}

	/**
	 * Both outline getters return the same JSON that is written to outline.json; it stays empty
	 * unless a multi-page conversion with an output path has run.
	 */
	public String getOutlineHtml()
	{
		return outlineJson != null ? outlineJson.toString() : "";
	}

	public String getOutlineJson()
	{
		return outlineJson != null ? outlineJson.toString() : "";
	}

	/**
	 * Builds CSS rules from the document's style part: one entry per Word style, named
	 * s_<styleId>, and a body entry from the default style with word-wrapping rules and 宋体 as the
	 * fallback font. Without a document the map is empty.
	 */
	private HashMap<String, StyleInfo> collectStyles()
	{
		HashMap<String, StyleInfo> styles = new HashMap<String, StyleInfo>();
		if (_document != null)
		{
			StylesDocument sd = _document.getStylesDocument();
			Iterable<WdStyle> styleList = sd.getStyles();
			for (WdStyle s : styleList)
			{
				StyleInfo si = new StyleInfo();
				// The s_ prefix matches the class names that collectStyleClasses writes from
				// pStyle values.
				si.setName("s_" + s.getStyleId());
				StyleMap sm = new StyleMap();
				processStyle(s, sm);
				// processStyle reports a linked style under the pseudo-property "link"; it is
				// moved into linkStyle and removed, so it never appears as a CSS declaration.
				if (sm.get("link") != null)
				{
					si.setLinkStyle("s_" + sm.get("link"));
				}
				sm.remove("link");
				si.setContent(sm);
				styles.put(si.getName(), si);
			}

			WdStyle dsb = sd.getDefaultStyle();
			if (dsb != null)
			{
				StyleInfo defSi = new StyleInfo();
				defSi.setName("body");
				StyleMap defSm = new StyleMap();
				processStyle(dsb, defSm);
                // Keys carry their trailing colon because writeStyleSheet joins key and value
                // directly, e.g. "font-family:" + "宋体" gives "font-family:宋体".
                if(!defSm.containsKey("font-family:"))
                {
                    defSm.put("font-family:", "宋体");
                }				
				// These rules let long unbroken text wrap instead of widening the page.
				defSm.put("WORD-WRAP:", "break-word");
				defSm.put("TABLE-LAYOUT:", "fixed");
				defSm.put("word-break:", "break-all");
				defSi.setContent(defSm);
				styles.put(defSi.getName(), defSi);
			}

			return styles;
		}
		return styles;
	}

	/**
	 * Scratch builder shared by writeStyleSheet, writeDefaultCss, the text branches of
	 * convertElement and renderParagraph. Each use resets it first, so its content must be copied
	 * out with toString before any nested call that may reset it again.
	 */
	private StringBuilder styleBuffer = new StringBuilder();

	/**
	 * Writes one rule per collected style in HashMap order: "body{...}" for the default style and
	 * ".s_x{...}" for the others, each declaration written as key + value + "; ". A linked style's
	 * declarations follow the style's own inside the same rule, so for a repeated property the
	 * linked value wins by CSS order. A style with no declarations of its own gets an empty rule,
	 * even if it links another style.
	 */
	private void writeStyleSheet(HtmlElement styleElement, Map<String, StyleInfo> styles)
	{
		StringBuilder sb = styleBuffer;
		sb.setLength(0);
		if (styles != null && styles.size() > 0)
		{
			Iterator<String> it = styles.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				StyleInfo sti = styles.get(key);
				if (!"body".equals(sti.getName()))
					sb.append(".");
				sb.append(sti.getName()).append("{");
				HashMap<String, String> content = sti.getContent();
				if (content != null && content.size() > 0)
				{
					Iterator<String> cit = content.keySet().iterator();
					while (cit.hasNext())
					{
						String ckey = cit.next();
						sb.append(ckey).append(content.get(ckey)).append("; ");
					}

					StyleInfo sti1 = styles.get(sti.getLinkStyle());
					if (sti1 != null && sti1.getContent() != null)
					{
						content = sti1.getContent();
						cit = content.keySet().iterator();
						while (cit.hasNext())
						{
							String ckey = cit.next();
							sb.append(ckey).append(content.get(ckey)).append("; ");
						}
					}
				}
				sb.append("} ");
			}
		}
		styleElement.setInnerText(sb.toString());
	}

	private String outlineJson;
	/**
	 * Id of the page being filled, which is also its file name without .html. It starts at page0,
	 * the cover, and changes in switchToChapterPage and startPageFromParagraph.
	 */
	private String currentPageId = "page0"; //当前页面ID

	public OutlineTree getOutline()
	{
		return outlineTree;
	}

	private String wordHtmlCss = "word-html.css"; // css路径默认是word-html.css
	/**
	 * True for any non-empty value given to setWordHtmlCss, including "no". When it is false and
	 * the CSS is not embedded, wordToHtml strips the head from the page output.
	 */
	private boolean hasCustomCss; //是否包含自定义css文件

	public String getWordHtmlCss()
	{
		return wordHtmlCss;
	}

	/**
	 * "no" gives no stylesheet link but still counts as custom CSS, so the head with its inline
	 * styles is kept; empty gives the default word-html.css; any other value is used as a
	 * "|"-separated list of stylesheet URLs.
	 */
	public void setWordHtmlCss(String wordHtmlCss)
	{
		hasCustomCss = !StringUtils.isEmpty(wordHtmlCss);
		if ("no".equals(wordHtmlCss))
			this.wordHtmlCss = "";
		else if (StringUtils.isEmpty(wordHtmlCss))
			this.wordHtmlCss = "word-html.css";
		else
			this.wordHtmlCss = wordHtmlCss;
	}

	private String wordHtmlJs; // js脚本，多个以|分隔
	public void setWordHtmlJs(String wordHtmlJs)
	{
		this.wordHtmlJs = wordHtmlJs;
	}


	/**
	 * Passed to the OutlineTagger; renderParagraph separately limits tagging to levels 0 to 3.
	 */
	private final int maxOutlineLevel = 4;

	/**
	 * word文档转化为html方法
	 * @return
	 * @throws IOException
	 */
	protected String wordToHtml() throws IOException
	{

		//设置header部分
		HtmlElement headElement = _html.appendElement("head");
		// The head gets a UTF-8 meta, the Word styles as inline CSS, the optional embedded default
		// CSS, and one script or stylesheet element per "|"-separated entry, e.g. "a.css|b.css"
		// gives two link elements.
		HtmlElement metaElement = headElement.appendElement("meta");
		metaElement.setAttribute("http-equiv", "Content-Type");
		metaElement.setAttribute("content", "text/html; charset=utf-8");
		headElement.appendElement("title").appendText("HTML");
		HtmlElement styleElement = headElement.appendElement("style");
		styleElement.attr("type", "text/css");
		HashMap<String, StyleInfo> styles = collectStyles();
		writeStyleSheet(styleElement, styles);
		// writeDefaultCss appends to the style element after writeStyleSheet has set its text, so
		// the Word style rules come first.
		if (embedCss)
		{
			writeDefaultCss(styleElement, styles);
		}
		if (!StringUtils.isEmpty(wordHtmlJs))
		{
			String[] files = StringUtils.split(wordHtmlJs, "|");
			for (String hrefRef : files)
			{
				HtmlElement linkElement = headElement.appendElement("script");
				linkElement.attr("type", "text/javascript");
				linkElement.attr("src", hrefRef);
			}
		}
		//设置css部分
		if (!StringUtils.isEmpty(wordHtmlCss))
		{
			String[] files = StringUtils.split(wordHtmlCss, "|");
			for (String hrefRef : files)
			{
				HtmlElement linkElement = headElement.appendElement("link");
				linkElement.attr("type", "text/css").attr("rel", "stylesheet");
				linkElement.attr("href", hrefRef);
			}
		}

		//body元素
		bodyElement = _html.appendElement("body");
		HtmlElement anchorElement = bodyElement.appendElement("a");
		anchorElement.attr("id", "anchor_scroll");

        // This serialization happens before any page content exists, so content.html holds only
        // the shell: the head, the styles and the anchor_scroll element.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        this._html.getOwnerDocument().save(out);
		StringBuilder sb = new StringBuilder(out.toString("UTF-8"));
		String nbspEntity = null;
		nbspEntity = "&amp;nbsp;"; //先严格区分大小写
		// Search backwards so that each deletion only shifts text after the current hit, leaving
		// earlier offsets valid. Text nodes hold the entity as literal characters, so saving
		// escapes "&" and "&nbsp;" arrives as "&amp;nbsp;"; removing the four characters "amp;"
		// after the "&" turns it back into the real entity.
		int idx = sb.lastIndexOf(nbspEntity, sb.length() - 1);
		while (idx != -1)
		{
			sb.delete(idx + 1, idx + 5); //删除“amp;”。
			idx = sb.lastIndexOf(nbspEntity, idx - 5);
		}
		nbspEntity = "&amp;ensp;"; //先严格区分大小写
		idx = sb.lastIndexOf(nbspEntity, sb.length() - 1);
		while (idx != -1)
		{
			sb.delete(idx + 1, idx + 5); //删除“amp;”。
			idx = sb.lastIndexOf(nbspEntity, idx - 5);
		}

		if (!singlePage)
		{
			String content = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">" + sb.toString();
			IOHelper.saveAsFile(content.getBytes("UTF-8"), _outPath + File.separator + "content.html");
		}

		//未指定自定义css且非嵌入css时，移除header与定位锚点。
		if (!hasCustomCss && !embedCss)
		{
			// The removal comes after content.html is written, so the shell keeps its head while
			// every page file saved later has none.
			_html.removeChild(headElement);
			bodyElement.removeChild(anchorElement);
		}

		//文档结构图
		//输出到html的文档结构，移除"提升"模式的Section节点
		outlineTree = new OutlineTree();
		// The outline is loaded from the document and normalized before any page id is assigned to
		// its nodes.
		outlineTree.setCacheWdParagraph(true);
		outlineTree.loadOutline(_document);
		outlineTree.normalizeOutline();
		List<OutlineNode> outlineNodes = outlineTree.getOutlineList();
		boolean modified = false;
		DocumentMapping mapping = _document.getMapping();
		// Outline entries inside a section mapped with SmartTag usage are removed, matching
		// renderContentControl, which renders nothing for such sections. The list is fetched again
		// afterwards because it was taken before the removals.
		for (OutlineNode node : outlineNodes)
		{
			String parentId = node.getParentSectionTag();
			if (!StringUtils.isEmpty(parentId))
			{
				IMapInfo mi = mapping.getMapping(parentId);
				if (mi instanceof MapSection)
				{
					MapSection section = (MapSection) mi;
					if (section != null)
					{
						if (section.getUsage() == UsageType.SmartTag)
						{
							node.getParentNode().removeChild(node);
							modified = true;
						}
					}
				}
			}
		}

		if (modified)
			outlineNodes = outlineTree.getOutlineList();
		// 当前页面信息
		PageInfo pageInfo = new PageInfo();

		// page0 is always the first page id; savePageWithNav gives that page the cover footer.
		pageInfo.setPageId(currentPageId);
		pageIds.add(currentPageId);
		this.currentPageInfo = pageInfo;
		this.pageInfos.put(pageInfo.getPageId(), pageInfo);

		//将页面加入目录表，目录的页面属性以此为准。
		OutlineNode firstNode = outlineNodes.get(0);
		// The first outline entry points to page0; every later entry gets its page id when its
		// paragraph is rendered.
		firstNode.setPageId(currentPageId);

		// Lets renderParagraph, findParagraph and findOutlineNode map a Word paragraph to its
		// outline entry; as a HashMap, it has no document order.
		paragraphNodes = new HashMap<>();
		for (OutlineNode node : outlineNodes)
		{
			if (node.getTag() instanceof WdParagraph)
			{
				WdParagraph p = (WdParagraph) node.getTag();
				paragraphNodes.put(p, node);
			}
		}

		// In preview mode the tagger is disabled, so headings carry no help or rule markup.
		outlineHelper = new OutlineTagger(maxOutlineLevel, paragraphNodes);
		if (domRoot != null)
			outlineHelper.setEnabled(false);

		// Conversion starts at the document element when there is one, otherwise at the document
		// node itself; in a preview, the given element replaces both.
		XdmElement docRoot = _document;
		XdmElement documentElement = _document.getDocumentElement();
		if (documentElement != null)
			docRoot = documentElement;

		if (domRoot != null)
		{
			//处理预览类型。
            docRoot = domRoot;
		}

		// 循环收取所有的页面方向信息，供后面生成对应样式的页面。
		collectPageOrientations(docRoot, pageOrientations);

		// 生成第一页
		currentPageDiv = bodyElement.appendElement("div").attr("class", "w_page");
		// Section 1's orientation decides the first page's width: landscape pages are 1100px wide
		// with 960px of content, which matches the 960 table width used while landscape is true.
		if ("landscape".equals(pageOrientations.get(1)))
		{
			currentPageDiv.attr("style", "width:1100px");
			currentPageDiv.attr("sectId", "1");
			currentPageContent = htmlDocument.createPageContent();
			currentPageDiv.appendChild(currentPageContent);
			currentPageContent.attr("style", "width:960px");
			landscape = true;
		}
		else
		{
			currentPageDiv.attr("sectId", "1");
			currentPageContent = htmlDocument.createPageContent();
			currentPageDiv.appendChild(currentPageContent);
			landscape = false;
		}
		// Reset after collectPageOrientations has advanced it, so the first section break opens
		// section 2.
		sectionIndex = 1;
		StoryLinkState state = new StoryLinkState();
		HtmlElement lastElement = this.currentPageContent;
        // Only element children are converted; convertElement's return value becomes the parent
        // for the next sibling, so a page switch inside one child carries over to the following
        // ones.
        for (XdmNode curr = docRoot.getFirstChild(); curr != null; curr = curr.getNextSibling())
		{
			if(curr.isElement()){

			    XdmElement el = (XdmElement)curr;
				lastElement = convertElement(el, lastElement, state);
			}
		}
        
		// The final save passes afterSections = true, which gives the last page a footer without a
		// next-chapter link.
		savePageWithNav(currentPageId, htmlDocument, true);


		// outline.json is written only for multi-page output with a path, after a last root node
		// whose text is 文档结束 is dropped; the page ids assigned during rendering are part of the
		// nodes serialized here.
		if (!singlePage && _outPath != null)
		{
			OutlineNodeCollection nodes = outlineTree.getRootNode().getNodes();
			if (nodes.size() > 0 && StringUtils.equals("文档结束", nodes.get(nodes.size() - 1).getText()))
				nodes.remove(nodes.size() - 1);
			outlineJson = JSonHelper.fromObject(nodes);
			IOHelper.saveAsFile(outlineJson.getBytes("UTF-8"), this._outPath + File.separator + "outline.json");

		}
		return _html.toString();
	}

	/**
	 * Builds the embedded stylesheet: the bundled word-html.css with the default Word style's
	 * properties spliced in right after ".w_page {", then a body rule, then a p/li/div.MsoNormal
	 * rule holding the Normal paragraph style. The body background is HTML_BACKGROUND_COLOR if
	 * set, otherwise lightgray unless the collected body style already has a background; font-size
	 * falls back to 10.5pt. Without a collected body style, a fixed rule with 宋体, a blue-gray
	 * background and 10.5pt is written instead.
	 */
	private void writeDefaultCss(HtmlElement styleElement, Map<String, StyleInfo> styles)
	{
		if (this._document == null)
			return;

		StringBuilder sb = styleBuffer;
		sb.setLength(0);
		InputStream is = OpenXml2Inline.class.getResourceAsStream("/org/dalvibex/word/report/word-html.css");
		String defaultCss = IOHelper.toString(is);
		StylesDocument sd = _document.getStylesDocument();
		WdStyle defStyle = sd.getDefaultStyle();
		if (defStyle != null)
		{
			StyleMap sm = new StyleMap();
			processDefaultStyle(defStyle, sm);
			StringBuilder sb2 = new StringBuilder();
			if (sm.size() > 0)
			{
				for (Entry<String, String> item : sm.entrySet())
				{
					sb2.append(" ").append(item.getKey()).append(" ").append(item.getValue()).append(";").append("\n");
				}
			}
			defaultCss = StringUtils.replace(defaultCss, ".w_page {", ".w_page {\n" + sb2.toString());
		}
		sb.append(defaultCss);
		if (styles != null && styles.get("body") != null)
		{
			StyleInfo bodyStyle = styles.get("body");
			sb.append("body {\n");
			for (Entry<String, String> item : bodyStyle.getContent().entrySet())
			{
				sb.append(" ").append(item.getKey()).append(item.getValue()).append(";\n");
			}
			if (!StringUtils.isEmpty(backgroundColor))
			{
				sb.append(" background-color:").append(backgroundColor).append(";\n");
			}
			else if (!bodyStyle.getContent().containsKey("background:"))
			{
				sb.append(" background-color:lightgray;\n");
			}
			if (!bodyStyle.getContent().containsKey("font-size:"))
			{
				sb.append(" font-size:10.5pt;\n");
			}

			sb.append("}\n");
		}
		else
		{
			sb.append("body {\n");
			sb.append("\tfont-family: '宋体';\n");
			sb.append("  background:#6c90c0;\n");
			sb.append("  font-size:10.5pt;\n");
			sb.append("}\n");
		}

		sb.append("\n").append("/* Style Definitions */").append("\n");
		sb.append("p.MsoNormal, li.MsoNormal, div.MsoNormal {").append("\n");
		sb.append(" mso-style-unhide:no;").append("\n");
		sb.append(" mso-style-qformat:yes;").append("\n");
		sb.append(" mso-style-parent:\"\";").append("\n");
		sb.append(" margin:0cm;").append("\n");
		sb.append(" margin-bottom:.0001pt;").append("\n");
		sb.append(" mso-pagination:widow-orphan;").append("\n");
		Iterable<WdStyle> styleList = sd.getStyles();
		for (WdStyle s : styleList)
		{
			// Only paragraph styles named Normal contribute; if several match, all of them are
			// appended into the one rule.
			if (s.getStyleType() == StyleType.Paragraph && "Normal".equals(s.getStyleName()))
			{
				HashMap<String, String> sm = new HashMap<>();
				processStyle(s, sm);
				if (sm != null && sm.size() > 0)
				{
					Iterator<String> it = sm.keySet().iterator();
					while (it.hasNext())
					{
						String key = it.next();
						sb.append(key).append(sm.get(key)).append(";").append("\n");
					}
				}
			}

		}
		sb.append("}\n");

		styleElement.appendText(sb.toString());
	}

	/**
	 * 汉字数字，下标即对应的数值
	 */
	private static final char[] chineseDigits = new char[]{
			'O', '一' , '二' , '三', '四', '五', '六', '七', '八', '九', '十'
	};

	/**
	 * Depth-first walk in document order: each pgSz element, at any depth, stores its orient
	 * attribute under the current sectionIndex and advances it. With a portrait pgSz followed by a
	 * landscape one and sectionIndex starting at 1, the map becomes {1: its orient value or null,
	 * 2: "landscape"}.
	 */
	private void collectPageOrientations(XdmElement parent, HashMap<Integer, String> pageOrientations)
	{
		for (XdmNode i = parent.getFirstChild(); i != null; i = i.getNextSibling())
		{
			if (i.isElement())
			{
				if ("pgSz".equals(i.getLocalName()))
				{
					pageOrientations.put(sectionIndex, i.getAttributeValue(WordDocument.orient));
					sectionIndex = sectionIndex + 1;
				}
				collectPageOrientations((XdmElement) i, pageOrientations);
			}

		}
	}

	/**
	 * Writes the drawing's image file and returns its name relative to the image subdirectory, or
	 * an empty string when there is no picture, no image part or no output path.
	 */
	private String saveImage(XdmElement drawing)
	{
		if (drawing == null)
			return "";

		// Looks for a pic:pic descendant and its blipFill/blip child, whose embed attribute is the
		// relationship id of the image part.
		XdmElement picRoot = XdmHelper.Element(XdmHelper.descendantAny(drawing, WordDocument.picPic), //
				new String[]{"blipFill",//
						"blip"});

		if (picRoot == null)
		{
			//判断图表的情况
			XdmElement chartRoot = XdmHelper.Element(drawing, new
					String[]{"inline",//
					"graphic",
					"graphicData",
					"chart"});

			if (chartRoot != null)
				return chartImageSource(drawing);

			return "";
		}
		String embed = picRoot.getAttributeValue(WordDocument.embed);

		Pair pair = _document.getImage(embed);
		// No file is written without an output path, so a toHtml preview run before any
		// toHtmlPages call shows no images.
		if (pair == null || StringUtils.isEmpty(_outPath))
		{
			return "";
		}

		// pair.key is the part path and pair.value its stream; only the last path segment names
		// the output file, e.g. a key ending in /image3.emf writes image3.emf.
		int idx = ((String) pair.key).lastIndexOf("/");
		String fileName = ((String) pair.key).substring(idx + 1);
		try
		{
			// An EMF image is written out, converted with EMFConvertor, and the PNG name is
			// returned on success, e.g. image3.emf gives image3.png; if conversion fails, the code
			// goes on to the normal save and returns the EMF name.
			if (StringUtils.endsWithIgnoreCase(fileName, ".emf"))
			{
				String emfFilePath = StorageGate.makePath(StorageGate.makePath(_outPath, this.getImageSubPath()), fileName);
				String pngName = StringUtils.substring(fileName, 0, fileName.length() - 4) + ".png";
				String outputPath = StorageGate.makePath(StorageGate.makePath(_outPath, this.getImageSubPath()), pngName);
				IOHelper.saveAsFile((InputStream) pair.value, emfFilePath);

				EMFConvertor convertor = new EMFConvertor();
				boolean suc = convertor.saveAsPng(emfFilePath, outputPath);
				if (suc)
				{
					return pngName;
				}

			}
			IOHelper.saveAsFile((InputStream) pair.value, StorageGate.makePath(StorageGate.makePath(_outPath, this.getImageSubPath()), fileName));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return "";
		}

		return fileName;
	}

	private String chartImageSource(XdmElement drawing)
	{
		if (drawing == null)
			return "";

		XdmElement chartRoot = XdmHelper.Element(drawing, new
				String[]{"inline",//
				"graphic",
				"graphicData",
				"chart"});

		if (chartRoot == null)
			return "";

		return "";
	}

	private boolean inHyperlink;

	private Map<XdmNode, String> sectionMarkers = new HashMap<>();

	/**
	 * Dispatches on the element's local name and returns the element that later siblings should be
	 * appended to. That is the given parent, or for a paragraph whatever renderParagraph returns,
	 * which can be a new page's content area. Unknown elements are transparent: their children are
	 * rendered into the same parent.
	 */
	private HtmlElement convertElement(XdmElement el, HtmlElement parentElement, StoryLinkState linkState) throws IOException
	{
		HtmlElement currentElement = parentElement;
		String tagName = el.getLocalName();
		if ("tbl".equals(tagName))
		{ //表格
			// _inTable is reset in finally, so an exception inside the table does not leave it
			// set.
			_inTable = true;
			try
			{
				renderTable(el, parentElement, linkState);
			}
			finally
			{
				_inTable = false;
			}
		}
		else if ("p".equals(tagName))
		{ //段落
			if (el instanceof WdParagraph)
			{
				HtmlElement e = renderParagraph((WdParagraph) el, parentElement, linkState);
				if (e != null)
					currentElement = e;
			}
		}
		else if ("r".equals(tagName))
		{ //运行
			currentElement = parentElement;
			if (inHyperlink && XdmHelper.element(el, "rPr", "webHidden") != null)
			{
				//隐藏属性不再作为链接的一部分显示
			}
			else
			{
				renderChildren(el, currentElement, linkState);
			}
		}
		else if ("pPr".equals(tagName))
		{ //段落
			// listString holds the rendered list number. It is emitted before the paragraph's
			// children, inside a span styled from the list's run properties when the paragraph
			// provides them, and is followed by a literal non-breaking-space entity.
			String listString = el.getAttributeValue(WordDocument.listString);
			if (!StringUtils.isEmpty(listString))
			{
				boolean set = false;
				XdmElement p = el.getParent();
				if (p instanceof WdParagraph)
				{
					XdmElement[] rPrs = ((WdParagraph) p).getListRunPr();
					if (rPrs != null)
					{
						set = true;
						HtmlElement be = currentElement.appendElement("span");
						StyleMap sm = new StyleMap();
						for (XdmElement rPr : rPrs)
						{
							if (rPr != null)
								processStyle(rPr, sm);
						}
						if (sm.size() > 0)
						{
							StringBuilder sb = new StringBuilder();
							for (String key : sm.keySet())
							{
								sb.append(key).append(sm.get(key)).append(";");
							}
							be.addStyle(sb.toString());
						}
						be.appendText(listString + nbsp);

					}
				}
				if (!set)
				{
					currentElement.appendText(listString + nbsp);
				}
			}
			renderChildren(el, currentElement, linkState);
		}
		else if ("drawing".equals(tagName))
		{//图片处理
			String src = saveImage(el); //输出图片路径并获取相对页面的本地路径。
			if (!StringUtils.isEmpty(src))
			{
				HtmlElement img = currentElement.appendElement("img");
				// The image subdirectory gets a trailing slash, so base "" + "images" +
				// "image3.png" becomes "images/image3.png".
				String subdir = this.getImageSubPath();
				if (!StringUtils.isEmpty(subdir) && !subdir.endsWith("/"))
				{
					subdir += "/";
				}
				img.attr("src", this.imageBaseUrl + subdir + src);

				MutableInt mi = new MutableInt();
				// Offset alignment becomes a left margin in pixels taken from mi; any other value
				// except None centers the nearest block ancestor of the img.
				HAlign align = DrawingHelper.testHAlign(el, mi);
				if (align != HAlign.None)
				{
					if (align == HAlign.Offset)
					{
						img.addStyle("margin-left", Integer.toString(mi.intValue()) + "px;");
					}
					else
					{
						HtmlElement pe = img.getAncestorBlockElement();
						if (pe != null)
						{
							pe.addStyle("text-align", "center");
						}
					}
				}

				setImgSize(el, img);
			}
		}
		else if ("hyperlink".equals(tagName))
		{
			renderHyperlink(el, currentElement, linkState);
		}
		else if ("bookmarkStart".equals(tagName))
		{
			renderBookmark(el, currentElement, linkState);
		}
		else if ("t".equals(tagName))
		{
			String tempT = el.getInnerText();
			boolean preserve = false;
			if ("preserve".equals(el.getAttributeValue(WordDocument.xmlSpace)))
			{
				preserve = true;
				// Each space becomes the literal text "&ensp;". It is serialized as "&amp;ensp;"
				// and only becomes a real entity when the save routines strip "amp;", so writing
				// the page by any other path shows the escaped text.
				tempT = StringUtils.replace(tempT, " ", ensp);
			}

			HtmlElement currEl = currentElement.appendElement("span", pageDocument);
			styleBuffer.setLength(0);
			// The run's first child decides where the style comes from: an rPr is styled directly,
			// otherwise processTextStyleNode works from the t element; a run with no child
			// elements gives an empty style attribute.
			XdmElement pNode = XdmHelper.firstElement(el.getParent());
			if (pNode != null)
			{
				if (pNode.getLocalName().equals("rPr"))
				{
					processStyleNode(pNode, styleBuffer, tempT);
				}
				else
				{
					processTextStyleNode(el, styleBuffer, tempT);
				}
			}
			currEl.attr("style", styleBuffer.toString());
			currEl.appendText(tempT);
		}
		else if ("instrText".equals(tagName))
		{
			// Field codes are cleaned before display: "=" formulas with a "\* " switch, TOC fields
			// and codes ending in "\* MERGEFORMAT " are blanked, MACROBUTTON and SnrToggleCheckbox
			// are removed, and one of two leading spaces is cut. E.g. " MACROBUTTON
			// SnrToggleCheckbox x" becomes four spaces plus x, then three spaces plus x.
			String tempT = el.getInnerText();
			if (tempT.startsWith("="))
			{
				if (tempT.contains("\\* "))
				{
					tempT = "";
				}
			}
			else if (tempT.startsWith(" TOC"))
			{
				tempT = "";
			}
			else if (tempT.endsWith("\\* MERGEFORMAT "))
			{
				tempT = "";
			}
			tempT = StringUtils.replace(tempT, "MACROBUTTON", ""); //处理宏效果
			tempT = StringUtils.replace(tempT, "SnrToggleCheckbox", "");
			if (tempT.startsWith("  "))
			{  //仅移除一个空格
				tempT = tempT.substring(1);
			}

			boolean preserve = false;
			if ("preserve".equals(el.getAttributeValue(WordDocument.xmlSpace)))
			{
				preserve = true;
				tempT = StringUtils.replace(tempT, " ", ensp);
			}
			HtmlElement currEl = currentElement.appendElement("span", pageDocument);
			styleBuffer.setLength(0);
			XdmElement pNode = XdmHelper.firstElement(el.getParent());
			if (pNode != null)
				processStyleNode(pNode, styleBuffer, tempT);
			currEl.attr("style", styleBuffer.toString());
			currEl.appendText(tempT);
		}
		else if ("sdt".equals(tagName))
		{
			// The element is cast to WdContentControl without a check, and its mapping is looked
			// up by tag; an unmapped control is rendered transparently.
			WdContentControl contentControl = (WdContentControl) el;

			IMapInfo mi = this._document.getMapping().getMapping(contentControl.getTag());
			if (mi != null)
			{
				switch (mi.getMapType())
				{
					case Placeholder:
						HtmlElement span = currentElement.appendElement("span");
						if (withMappingTag)
						{
							span.attr("g-map", mi.getName());
							span.attr("g-id", contentControl.getId());
						}
						renderChildren(el, span, linkState);
						MapPlaceholder placeholder = (MapPlaceholder) mi;
						// A page placeholder starts a new chapter page only in multi-page mode.
						// Its span has already been rendered, so switchToChapterPage can carry it
						// into the new page; in single-page mode, or for an ordinary placeholder,
						// the mapping is only counted for the current page.
						if (!singlePage && placeholder.isPage())
						{
							PageInfo pi = new PageInfo(placeholder);
							pageInfos.put(pi.getPageId(), pi);
							currentPageInfo = pi;
							switchToChapterPage(contentControl, mi, span);
						}
						else
						{
							usedMappings.add(mi);
						}
						break;
					default:
						// Other mapping types go through renderContentControl; section mappings
						// additionally get their option documents rendered after the control.
						renderContentControl(contentControl, mi, currentElement, linkState);
						if (mi instanceof MapSection)
						{  //章节SmartTag
							renderSectionOptions((MapSection) mi, currentElement, linkState);
						}
						break;
				}
			}
			else
			{//处理内容控件未映射的情况
				renderChildren(el, currentElement, linkState);
			}
		}
		else if ("br".equals(tagName))
		{
			currentElement.appendElement("br", pageDocument);
		}
		else
		{
			renderChildren(el, currentElement, linkState);
		}

		return currentElement;
	}

	/**
	 * One HtmlDocument backs all output: pages are produced by trimming and saving this same tree,
	 * not by building separate documents.
	 */
	private HtmlDocument htmlDocument = new HtmlDocument();

	protected HtmlElement _html = htmlDocument.initRoot();

	private HtmlElement bodyElement;//body元素对象
	private HtmlElement currentPageDiv;//当前页独立div
	private HtmlElement currentPageContent;//当前页内容区的父div
	/**
	 * Where new elements are created; it is the same object as htmlDocument.
	 */
	private HtmlDocument pageDocument = htmlDocument;//数据装载到目前页的dom中
	//当前独立生成的文档结构处理对象。
	private OutlineTagger outlineHelper;

	private OutlineTree outlineTree;

	private Map<WdParagraph, OutlineNode> paragraphNodes;


	/**
	 * Every page id handed out so far; startPageFromParagraph checks it to keep ids unique.
	 */
	private List<String> pageIds = new ArrayList<>();

	/**
	 * Page id to the names of the mappings rendered on that page; filled by savePageWithNav and
	 * written to the .page file and, per error tag, to xbrl_validate.json.
	 */
	private Map<String, Set<String>> pageMappingNames = new HashMap<>();

	/**
	 * Set when a section break sits in a paragraph nested below body; renderChildren consumes it
	 * at the next direct child of a body element.
	 */
	private boolean pendingBodySection = false;

	/**
	 * Entry for flushPendingSections: the element where a new logical page should begin, and the
	 * section number that gives its orientation.
	 */
	class PendingSection
	{
		HtmlElement element; //当前元素
		int sectionId;
	}

	/**
	 * Drained by flushPendingSections at every page save.
	 */
	private List<PendingSection> pendingSections = new ArrayList<>();

	/**
	 * 当前页面信息
	 */
	private Map<String, PageInfo> pageInfos = new HashMap<>();

	private Map<String, ImageInfo> imageInfos = new ImageInfoCollection();

	public Map<String, PageInfo> getPageInfo()
	{
		return pageInfos;
	}

	private DocumentMapping normalMapping;

	/**
	 * Heading text of the chapter being filled; used in chapter footers and as the title of
	 * landscape page content, and set from the list number of the heading that started the page.
	 */
	private String currentSectionTitle; //当前章节标题

	/**
	 * Mappings rendered since the last page save; savePageWithNav and saveSinglePage clear it, so
	 * each page records only its own mappings.
	 */
	private List<IMapInfo> usedMappings = new ArrayList<>();
	private boolean controlActive;
	private int sectionCounter = 0;
	/**
	 * Created by renderCustomSection on first use from the mapping current at that time, then
	 * reused.
	 */
	private SectionCustomInfo sectionCustomInfo;
	/**
	 * Filled on first use by findOutlineNode with the item names that may match headings by
	 * containment.
	 */
	private Set<String> specialItemNames;
	private PageInfo currentPageInfo; //当前Mapping对象所在的页面。
	private DocumentMapping mapping; //当前文档的映射
	/**
	 * Last statement bookmark code handed out; codes start at 1 and pair an anchor stmt_N in a
	 * table with a heading that links to #stmt_N.
	 */
	private int stmtBookmarkCounter;

	/**
	 * Flags passed down through nested rendering: storyLinkEnabled turns publication numbers in
	 * paragraphs into story links, and annotationEnabled makes tables and item cells link to note
	 * headings. keyActionStates remembers, for each entered mapping, whether that mapping itself
	 * enables annotation.
	 */
	static class StoryLinkState
	{ //临时状态
		boolean storyLinkEnabled;
		boolean annotationEnabled;

		private Map<IMapInfo, Boolean> keyActionStates = new HashMap<>();

		/**
		 * Returns the old value, so the caller can restore it in a finally block after rendering a
		 * control.
		 */
		boolean swapStoryLink(boolean newValue)
		{
			boolean old = this.storyLinkEnabled;
			this.storyLinkEnabled = newValue;
			return old;
		}

		/**
		 * Records whether mi has LinkToAnnotation and turns annotation on if it does; when
		 * annotation is off and mi does not enable it, nothing is recorded. Trace: entering A
		 * (with the action) and then B (without) gives annotationEnabled true and {A: true, B:
		 * false}.
		 */
		boolean enterMapping(IMapInfo mi)
		{
			boolean newValue = mi.hasKeyAction(KeyActionType.LinkToAnnotation);
			if (!annotationEnabled && !newValue)
			{
				return false;
			}
			boolean old = annotationEnabled;
			annotationEnabled = annotationEnabled || newValue;
			keyActionStates.put(mi, newValue);
			return old;
		}

		/**
		 * Continuing the trace: exiting B leaves A's true entry, so annotation stays on; exiting A
		 * empties the map and turns annotation off.
		 */
		boolean exitMapping(IMapInfo mi)
		{
			if (annotationEnabled)
			{
				keyActionStates.remove(mi);
				for (Boolean b : keyActionStates.values())
				{
					if (b)
						return true;
				}
				annotationEnabled = false;
			}
			return false;
		}
	}

	/**
	 * Finds the paragraph whose outline entry should get the new page id: the nearest WdParagraph
	 * ancestor of the control, otherwise the first paragraph returned by
	 * XdmHelper.GetTypedChildren that has an outline entry, otherwise null.
	 */
	private WdParagraph findParagraph(WdContentControl cc)
	{
		for (XdmElement parent = ((IWordControl) cc).getParent(); parent != null; parent = parent.getParent())
		{
			if (parent instanceof WdParagraph)
				return (WdParagraph) parent;
		}
		for (XdmElement child : XdmHelper.GetTypedChildren(cc, "p"))
		{
			if (child instanceof WdParagraph)
			{
				WdParagraph wp = (WdParagraph) child;
				if (paragraphNodes.get(wp) != null)
					return wp;
			}
		}
		return null;
	}

	/**
	 * 查找当前元素所在的页内容区的直接子元素
	 */
	private XdmElement findPageChild(HtmlElement currentElement)
	{
		// Walks up from currentElement to the ancestor whose parent is a PageContent, which is the
		// top-level element of the content area holding it; returns null when no ancestor sits
		// directly in a content area.
		for (XdmElement curr = currentElement; curr != null; curr = curr.getParent())
		{
			if (curr.getParent() instanceof PageContent)
				return curr;
		}
		return null;
	}

	/**
	 * Starts a new page for a page placeholder. The page id becomes the control's source tag, and
	 * the outline entry of the control's paragraph gets that id. The top-level element holding the
	 * placeholder span is detached before the old page is saved. The tree is then cut down so the
	 * body holds only the open page div, and its content area holds only that element.
	 */
	private void switchToChapterPage(WdContentControl cc, IMapInfo mi, HtmlElement currentElement) throws IOException
	{
		String oldPageId = currentPageId;
		currentPageId = cc.getSourceTag();
		pageIds.add(currentPageId);
		WdParagraph wp = this.findParagraph(cc);
		if (wp != null)
		{
			OutlineNode node = this.paragraphNodes.get(wp);
			if (node != null)
				node.setPageId(currentPageId);
		}

		XdmElement body = null;
		XdmElement pageContent = null;
		XdmElement pageDiv = findPageChild(currentElement);
		if (pageDiv != null)
		{//结束当前节
			pageContent = pageDiv.getParent();
			body = pageContent.getParent();
			pageContent.removeChild(pageDiv);
		}
		// The old page is saved after its last element has been detached, so the chapter's first
		// element appears only on the new page.
		savePage(oldPageId, this.pageDocument);
		if (body != null)
		{
			pageContent.removeAll();
			pageContent.appendChild(pageDiv);//只剩下这一个元素，可以装入底层结构中。
			bodyElement.removeAll();
			bodyElement.appendChild(body);//只剩下这一个元素，可以装入底层结构中。
		}

		// The root of the mapping tree is counted after the save, so it lands in the new page's
		// mapping list.
		IMapInfo rootMapping = mi;
		while (rootMapping != null && rootMapping.getParent() != null)
		{
			rootMapping = rootMapping.getParent();
		}
		if (rootMapping != null)
			usedMappings.add(rootMapping);

	}

	/**
	 * When set, startPageFromParagraph checks for page placeholders against this mapping instead
	 * of the document's own.
	 */
	public void setNormalMapping(DocumentMapping mapping)
	{
		normalMapping = mapping;
	}

	/**
	 * Turns a Chinese or Arabic list number into a digit string by scanning right to left. Arabic
	 * digits and 百, 千, 万, 亿 stay; chineseDigits characters become their index digit; anything else
	 * is deleted. 十 becomes 1 with none of 一 to 九 before it, disappears when such a digit precedes
	 * it and a digit follows it, and otherwise becomes 0. Traces: 第三节 gives "3", 十二 gives "12", 二十
	 * gives "20", 二十三 gives "23"; a lone 十 gives "1", which is corrected to "10" at the end.
	 */
	public static String tryParseInt(String value)
	{
		if (StringUtils.isEmpty(value))
			return "";

		String orgValue = value;
		StringBuilder sb = new StringBuilder(value);
		for (int i = sb.length() - 1; i > -1; i--)
		{
			char ch = sb.charAt(i);
			int idx = ArrayUtils.indexOf(chineseDigits, ch);
			if (ch == '十')
			{
				int prevIdx = i > 0 ? ArrayUtils.indexOf(chineseDigits, sb.charAt(i - 1)) : -1;
				boolean hasTens = prevIdx > 0 && prevIdx < 10;
				boolean hasUnits = i + 1 < sb.length() && Character.isDigit(sb.charAt(i + 1));
				if (!hasTens)
					sb.setCharAt(i, '1');
				else if (hasUnits)
					sb.delete(i, i + 1);
				else
					sb.setCharAt(i, '0');
			}
			else if (ch == '百' || ch == '千' || ch == '万' || ch == '亿' || Character.isDigit(ch))
				continue;
			else if (idx != -1)
			{
				sb.setCharAt(i, (char) ('0' + idx));
			}
			else
			{
				sb.delete(i, i + 1);
			}
		}

		value = sb.toString();
		if ("1".equals(value) && orgValue.contains("十"))
		{
			value = "10";
		}
		return value;
	}

	/**
	 * In multi-page mode, a level-0 paragraph with a pid starts a new chapter page named from its
	 * list number. The exception is a paragraph that contains, or sits inside, a content control
	 * mapped to a page placeholder, because that control switches pages itself. normalMapping,
	 * when set, is used for these checks. A list number with no digits left after tryParseInt
	 * starts no page.
	 */
	private HtmlElement startPageFromParagraph(WdParagraph p, HtmlElement currentElement) throws IOException
	{
		if (singlePage)
			return null;

		if (StringUtils.isEmpty(p.getAttributeValue(WordDocument.pid)))
			return null;

		if (p.getOutlineLevel() != 0)
			return null;

		DocumentMapping mapping = this.normalMapping;
		if (mapping == null)
		{
			mapping = this.mapping;
		}

		//如果该段落包含开启新页的内容控件，则不在此开启新页。
		List<XdmElement> list = XdmHelper.GetTypedChildren(p, WordDocument.sdt);
		for (XdmElement item : list)
		{
			XdmElement child = item;
			WdContentControl cc = (WdContentControl) child;
			IMapInfo mi = //
					mapping.getMapping(cc.getSourceTag());
			if (mi == null)
				continue;
			if (mi instanceof MapPlaceholder)
			{
				if (((MapPlaceholder) mi).isPage())
					return null;
			}
		}

		XdmElement currentNode = p.getParent();
		while (currentNode != null)
		{
			if (currentNode instanceof WdContentControl)
			{
				IMapInfo mi = mapping.getMapping(((WdContentControl) currentNode).getSourceTag());
				if (mi != null && mi instanceof MapPlaceholder)
				{
					MapPlaceholder ph = (MapPlaceholder) mi;
					if (ph.isPage())
					{
						//如果上级已经判断是开启新页的情况，则这里不重复判断
						return null;
					}
				}
			}
			currentNode = currentNode.getParent();
		}

		// 1、判断编号是否含有数字
		String listStr = p.getRange().getListFormat().getListString();
		// 2、判断编号是否满足继续提取数字
		String tmpStr = tryParseInt(listStr);
		if (StringUtils.isEmpty(tmpStr))
			return null;

		// Ids are "page" plus the parsed number, e.g. 第三节 gives page3. A repeated id gets "@" and
		// the current count of ids, so a second page3 after page0 and page3 becomes page3@2.
		String newPageId = "page" + tmpStr;
		if (pageIds.contains(newPageId))
		{
			newPageId += ("@" + pageIds.size());
		}
		String oldPageId = currentPageId;
		currentPageId = newPageId;

		pageIds.add(currentPageId);
		OutlineNode node = this.paragraphNodes.get(p);
		if (node != null)
		{
			node.setPageId(currentPageId);
		}

		// 3、结束当前页
		XdmElement body = null;
		XdmElement pageContent = null;
		XdmElement pageDiv = findPageChild(currentElement);
		if (pageDiv != null)
		{
			//结束当前页
			pageContent = pageDiv.getParent();
			body = pageContent.getParent();
			pageContent.removeChild(pageDiv);
		}
		// If the open content area is still empty, its page div is dropped when the content area
		// is that div's only child, so no blank page is saved.
		if (currentElement instanceof PageContent && currentElement.firstChild() == null)
		{ //上一个页面是空页面的情况，强行去掉。
			body = currentElement.getParent(); //.w_page_content上级结点
			if (body.firstChild().equals(body.getLastChild()))
			{ //只有1个后代
				body.getParent().removeChild(body);
			}
		}

		savePage(oldPageId, pageDocument);
		// The title changes after the old page is saved, so that page's footer shows its own
		// title.
		currentSectionTitle = listStr;//切换到新currentPageId时更新当前标题

		// 6、避免目录出现嵌套
		if (currentElement instanceof PageContent)
		{
			// When the heading sits directly in the content area, the area is emptied and its page
			// div becomes the body's only child, so the new page starts blank.
			removeAllChildren(currentElement);
			XdmElement parent = currentElement.getParent();
			bodyElement.removeAll();
			bodyElement.appendChild(parent);//只剩下这一个元素，可以装入底层结构中。
		}
		else
		{
			if (body != null)
			{
				if (pageContent != null)
				{
					pageContent.removeAll();
					pageContent.appendChild(pageDiv);//只剩下这一个元素，可以装入底层结构中。
				}
				bodyElement.removeAll();
				bodyElement.appendChild(body);//只剩下这一个元素，可以装入底层结构中。
			}
		}

		// Always returns null; the caller keeps appending to the same content area, which now
		// belongs to the new page.
		return null;
	}

	/**
	 * Reads firstChild again after each removal, because removing a child shifts the remaining
	 * ones.
	 */
	private void removeAllChildren(XdmElement xElement)
	{
		XdmNode xNode = xElement.firstChild();
		while (xNode != null)
		{
			xElement.removeChild(xNode);
			xNode = xElement.firstChild();
		}
	}

	/**
	 * Writes the whole tree to singleHtmlName in _outPath, with the same entity fix-up as the page
	 * saves, and writes nothing when _outPath is null. In single-page mode pageMappingNames is
	 * never filled; usedMappings is only cleared.
	 */
	private void saveSinglePage(HtmlDocument doc) throws IOException
	{
		if (_outPath == null)
			return;

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		if (doc == null)
			doc = htmlDocument;

		// The attachment is added to the open content area right before saving, after all
		// converted content.
		if (attachment != null && currentPageContent != null)
		{
			attachment.addToDoc(currentPageContent);
		}


		doc.save(os);
		StringBuilder sb = new StringBuilder(os.toString("UTF-8"));
		String nbspEntity = null;
		nbspEntity = "&amp;nbsp;"; //先严格区分大小写
		int idx = sb.lastIndexOf(nbspEntity, sb.length() - 1);
		while (idx != -1)
		{
			sb.delete(idx + 1, idx + 5); //删除“amp;”。
			idx = sb.lastIndexOf(nbspEntity, idx - 5);
		}
		nbspEntity = "&amp;ensp;"; //先严格区分大小写
		idx = sb.lastIndexOf(nbspEntity, sb.length() - 1);
		while (idx != -1)
		{
			sb.delete(idx + 1, idx + 5); //删除“amp;”。
			idx = sb.lastIndexOf(nbspEntity, idx - 5);
		}

		IOHelper.saveAsFile(sb.toString().getBytes("UTF-8"), this._outPath + File.separator + this.singleHtmlName);
		usedMappings.clear();//避免多次输出的情况，仅在SINGLE MODE尝试清空
	}

	/**
	 * Saves an intermediate page, whose footer gets a next-chapter link.
	 */
	private void savePage(String pageName, HtmlDocument doc) throws IOException
	{
		savePageWithNav(pageName, doc, false);
	}

	/**
	 * For each pending entry, opens a new w_page after the page div that holds the entry's
	 * element, and moves later children of that content area into it: those after the element when
	 * it is a direct child, otherwise those after its top-level ancestor. Landscape sections get
	 * the wide style and a sectId. If the page that was split was the current one, the new page
	 * becomes current. The list is emptied afterwards.
	 */
	private void flushPendingSections()
	{
		if (pendingSections.size() == 0)
			return;

		for (PendingSection ps : pendingSections)
		{
			XdmElement targetElement = ps.element;

			XdmElement currNode = targetElement;
			XdmElement wpage_content = null; //当前节的父节点
			XdmElement wpage_anchor = null; //内容div所在的页div
			XdmElement sibling = null;
			while (currNode != null)
			{
				XdmElement parent = currNode.getParent();
				if ("w_page_content".equals(parent.getAttributeValue("class")))
				{
					wpage_content = parent; //内容div
					wpage_anchor = wpage_content.getParent();
					sibling = currNode;
					break;
				}
				currNode = parent;
			}

			//开启新的逻辑Page
			HtmlElement pageDiv = bodyElement.appendElement("div").attr("class", "w_page");
			HtmlElement pageContentEl = pageDocument.createPageContent();
			pageDiv.appendChild(pageContentEl);

			Integer sectId = ps.sectionId;
			if ("landscape".equals(pageOrientations.get(sectId)))
			{
				pageDiv.attr("style", "width:1100px");
				pageContentEl.attr("style", "width:960px");
				pageDiv.attr("sectId", Integer.toString(sectId));
			}

			if (wpage_anchor != null)
			{
				wpage_anchor.getParent().insertAfter(pageDiv, wpage_anchor);
				//将后续节点保留到新的Page下
			}
			if (wpage_anchor == currentPageDiv)
			{//可能连续出现的情况，如开启新页后立刻标识新节，无内容在内。
				currentPageDiv = pageDiv;
				currentPageContent = pageContentEl;
			}
			if (wpage_content != null)
			{
				if (sibling == targetElement)
				{//设置开始节点
					XdmNode child = wpage_content.getFirstChild();
					XdmNode sib = null;
					boolean findTarget = false;
					while (true)
					{
						if (child == null)
							break;
						sib = child.getNextSibling();
						if (child == targetElement)
						{
							findTarget = true;
						}
						else if (findTarget)
						{
							pageContentEl.appendChild(child);
						}
						child = sib;
					}
				}
				else
				{
					XdmNode child = wpage_content.getFirstChild();
					XdmNode sib = null;
					boolean find = false;
					for (; ; )
					{
						if (child == null)
							break;
						sib = child.getNextSibling();
						if (child == sibling)
						{
							find = true;//不含本节点
						}
						else if (find)
						{
							pageContentEl.appendChild(child);
						}
						child = sib;
					}
				}
			}
		}
		pendingSections.clear();
	}

	/**
	 * Writes pageName.html from the current tree. It first drops a trailing page whose content
	 * area is empty, or holds one element with empty or entity-only text. It then appends a
	 * right-aligned footer to the last page's content area, with links calling
	 * parent.gotoPrevChapter and parent.gotoNextChapter. After saving, it stores the used mapping
	 * names under pageName and clears usedMappings; in single-page mode it hands off to
	 * saveSinglePage instead.
	 */
	private void savePageWithNav(String pageName, HtmlDocument doc, boolean afterSections) throws IOException
	{
		flushPendingSections();
		if (this.singlePage)
		{
			saveSinglePage(doc);
			return;
		}
		if (doc == null)
			doc = htmlDocument;

		HtmlElement bodyEl = (HtmlElement) XdmHelper.element(doc.getDocumentElement(), "body");
		if (!singlePage)
		{
			// A trailing page div is dropped if its content area has no element children, or has
			// exactly one whose text is empty or is only the literal "&nbsp;" or "&ensp;" entity
			// text.
			XdmNode lastW_Page = bodyEl.getLastChild();
			if (lastW_Page != null && lastW_Page instanceof XdmElement)
			{
				XdmNode pageContent = ((XdmElement) lastW_Page).getLastChild();
				if (pageContent != null && pageContent instanceof XdmElement)
				{
					XdmElement pageContentEl = (XdmElement) pageContent;
					XdmElement[] dess = pageContentEl.elements();
					//最后一个页面是空页面形式
					if ("w_page_content".equals(pageContentEl.getAttributeValue("class")))
					{

						if (dess.length == 0)
						{
							bodyEl.removeChild(lastW_Page);
						}
						else if (dess.length == 1)
						{
							String innerTxt = pageContentEl.getInnerText();
							if (StringUtils.isEmpty(innerTxt) || nbsp.equals(innerTxt) || ensp.equals(innerTxt))
							{
								bodyEl.removeChild(lastW_Page);
							}
						}
					}
				}
			}
		}
		HtmlElement lastElement = bodyEl;
		HtmlElement currentPageEl = null;
		for(XdmNode child = bodyEl.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if(child.isElement() && child instanceof HtmlElement)
			{
				HtmlElement childEl =(HtmlElement)child;
				if("w_page".equals(childEl.getAttributeValue("class")))
				{
					currentPageEl = childEl;
				}
				lastElement = childEl;
			}
		}
		if (lastElement instanceof HtmlElement)
		{
			for(XdmNode child = lastElement.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if(child.isElement() && child instanceof HtmlElement)
				{
					HtmlElement childEl =(HtmlElement)child;
					if("w_page_content".equals(childEl.getAttributeValue("class")))
					{
						currentPageEl = childEl;
						break;
					}
					lastElement = childEl;
				}
			}
		}
		HtmlElement currentElement = currentPageEl == null ? lastElement : currentPageEl;

		// 章节页脚导航
		if (!singlePage)
		{
			HtmlElement chapter_footer = currentElement.appendElement("div").attr("class", "chapter_footer");
			chapter_footer.attr("style", "text-align: right");
			// page0 is the cover: the label 封面 and a next link only. The last page (afterSections)
			// gets a previous link and a title span; every other page gets previous, title and
			// next.
			if ("page0".equals(pageName))
			{
				chapter_footer.appendElement("span").setInnerText("封面");
				chapter_footer.appendElement("a").attr("class", "chapter_link").attr("href", "javascript:parent.gotoNextChapter();").setInnerText("下一章");
			}
			else
			{
				if (afterSections)
				{
					chapter_footer.appendElement("a").attr("class", "chapter_link").attr("href", "javascript:parent.gotoPrevChapter();").setInnerText("上一章");
					HtmlElement span = chapter_footer.appendElement("span").attr("class", "chapter_text").attr("href", "javascript:parent.gotoNextChapter();");
					String title = currentSectionTitle;
					// A title ending in 节 has every 节 replaced by 章, e.g. 第三节 becomes 第三章.
					if (title != null && StringUtils.endsWith(title, "节"))
					{
						title = StringUtils.replace(title, "节", "章");
					}
					span.setInnerText(title);
				}
				else
				{
					chapter_footer.appendElement("a").attr("class", "chapter_link").attr("href", "javascript:parent.gotoPrevChapter();").setInnerText("上一章");
					HtmlElement span = chapter_footer.appendElement("span").attr("class", "chapter_text");
					String title = currentSectionTitle;
					if (title != null && StringUtils.endsWith(title, "节"))
					{
						title = StringUtils.replace(title, "节", "章");
					}
					span.setInnerText(title);
					chapter_footer.appendElement("a").attr("class", "chapter_link").attr("href", "javascript:parent.gotoNextChapter();").setInnerText("下一章");
				}
			}
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		doc.save(os);
		StringBuilder sb = new StringBuilder(os.toString("UTF-8"));
		String nbspEntity = null;
		nbspEntity = "&amp;nbsp;"; //先严格区分大小写
		int idx = sb.lastIndexOf(nbspEntity, sb.length() - 1);
		while (idx != -1)
		{
			sb.delete(idx + 1, idx + 5); //删除“amp;”。
			idx = sb.lastIndexOf(nbspEntity, idx - 5);
		}
		nbspEntity = "&amp;ensp;"; //先严格区分大小写
		idx = sb.lastIndexOf(nbspEntity, sb.length() - 1);
		while (idx != -1)
		{
			sb.delete(idx + 1, idx + 5); //删除“amp;”。
			idx = sb.lastIndexOf(nbspEntity, idx - 5);
		}

		// Hex character references for "&" followed by nbsp; or ensp; are also turned into the
		// real entities.
		nbspEntity = "&#x26;nbsp;";
		int idxNbsp = sb.lastIndexOf(nbspEntity, sb.length() - 1);
		int nbspLength = nbspEntity.length();
		while (idxNbsp != -1)
		{
			sb.replace(idxNbsp, idxNbsp + nbspLength, "&nbsp;");
			idxNbsp = sb.lastIndexOf(nbspEntity, idxNbsp - 5);
		}
		nbspEntity = "&#x26;ensp;";
		idxNbsp = sb.lastIndexOf(nbspEntity, sb.length() - 1);
		nbspLength = nbspEntity.length();
		while (idxNbsp != -1)
		{
			sb.replace(idxNbsp, idxNbsp + nbspLength, "&ensp;");
			idxNbsp = sb.lastIndexOf(nbspEntity, idxNbsp - 5);
		}


		IOHelper.saveAsFile(sb.toString().getBytes("UTF-8"), this._outPath + File.separator + pageName + ".html");

		List<IMapInfo> usedMappingsPage = new ArrayList<>();
		Set<String> pageMappingNamesPage = new HashSet<>();
		// Each used mapping contributes its name, and the set drops duplicates.
		for (IMapInfo mapInfo : usedMappings)
		{
			pageMappingNamesPage.add(mapInfo.getName());
			if (mapInfo.getParent() == null
					|| mapInfo.getParent() == mapInfo.getOwnerDocument())
			{
				if (!usedMappingsPage.contains(mapInfo))
				{
					usedMappingsPage.add(mapInfo);
				}
			}
		}
		pageMappingNames.put(pageName, pageMappingNamesPage);
		usedMappings.clear();
	}

	/**
	 * Acts only on a section that itself names a primary section. Every other section whose
	 * primary section equals this one's name is an option, and each is rendered from its own
	 * option document into a div tagged with the option's name, after the control. Every option is
	 * counted as used before its file is checked.
	 */
	private void renderSectionOptions(MapSection mi, HtmlElement currentElement, StoryLinkState linkState)
	{
		if (StringUtils.isEmpty(mi.getPrimarySection()))
			return;

		List<MapSection> options = new ArrayList<>();
		for (IMapInfo info : mi.getOwnerDocument().getAllMapping().values())
		{
			if (info instanceof MapSection)
			{
				MapSection section = (MapSection) info;
				if (section != mi
						&& StringUtils.equals(mi.getName(), section.getPrimarySection())
						&& !options.contains(section))
				{
					options.add(section);
				}
			}
		}
		for (MapSection section : options)
		{
			usedMappings.add(section);
			// Option documents are read from options/<name>.docx under _outPath; a missing file
			// logs a warning and is skipped.
			File optionFile = new File(_outPath + File.separator + "options" + File.separator + section.name + ".docx");
			if (!optionFile.exists())
			{
				LoggingService.warn("Section选项文件不存在：" + optionFile.getName());
				continue;
			}

			InputSource is = new InputSource();
			is.setSystemId(optionFile.getName());
			InputStream optionStream = IOHelper.toInputStream(optionFile);
			is.setByteStream(optionStream);

			WordDocument doc = null;
			try
			{
				doc = new WordDocument();
				WdOpenOption option = WdOpenOption.All;
				doc = doc.open(is, option);
				XdmElement docRoot = doc;
				XdmElement bodyElement = doc.getDocumentElement();
				if (bodyElement != null)
					docRoot = bodyElement;

				HtmlElement currentElement2 = currentElement.appendElement("div", pageDocument);
				if (withMappingTag)
					currentElement2.attr("g-map", section.getName());
				for (XdmNode child = docRoot.getFirstChild(); child != null; child = child.getNextSibling())
				{
					if (child.isElement())
						currentElement2 = this.convertElement((XdmElement) child, currentElement2, linkState);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				try
				{
					if (doc != null)
						doc.close();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				IOUtils.closeQuietly(optionStream);
			}
		}
	}

	/**
	 * Registers the mapping's help id, help text, warning index code and section rules with the
	 * outline tagger, counts the mapping as used on this page, then renders by map type. Item-like
	 * types become span or div wrappers with optional story and annotation links; Tuple is
	 * rendered in place or like Section/Region; Section and Region become wrappers that may show
	 * custom content; everything else becomes a plain wrapper carrying g-map and g-id.
	 */
	private void renderContentControl(WdContentControl cc, IMapInfo mi, HtmlElement currentElement, StoryLinkState linkState) throws IOException
	{
		if (mi instanceof IObjectWithHelp)
		{
			IObjectWithHelp ohp = (IObjectWithHelp) mi;
			if (!StringUtils.isEmpty(ohp.getHelpId()))
			{
				outlineHelper.addHelpId(ohp.getHelpId());
			}
			if (!StringUtils.isEmpty(ohp.getHelpText()))
			{
				outlineHelper.addHelpText(ohp.getHelpText());
			}
		}
		if (mi instanceof IKeyAction)
		{
			IKeyAction keyAction = (IKeyAction) mi;
			if (keyAction.getKeyAction() == KeyActionType.LinkToWarnIndex)
			{
				// The primary key action wins; otherwise the first LinkToWarnIndex among the other
				// actions is used.
				outlineHelper.addWarnIndex(keyAction.getKeyCode());
			}
			else
			{
				DefaultKeyAction[] actions = keyAction.getOtherActions();
				if (actions != null)
				{
					for (DefaultKeyAction s : actions)
					{
						if (s.getKeyAction() == KeyActionType.LinkToWarnIndex)
						{
							outlineHelper.addWarnIndex(s.getKeyCode());
							break;
						}
					}
				}
			}
		}
		if (mi instanceof MapSection)
		{
			MapSection section = (MapSection) mi;
			// SmartTag sections render nothing, neither the control nor its children, and are not
			// counted as used.
			if (section.getUsage() == UsageType.SmartTag)
				return;

			if (!StringUtils.isEmpty(section.getRules()))
			{
				outlineHelper.addRules(section.getRules());
			}

		}

		usedMappings.add(mi);

		String newClass = null;
		switch (mi.getMapType())
		{
			case Item:
			case Multiple:
			case Measure:
				controlActive = true;
				ControlType ct = ((MapItemType) mi).getControlType();
				StringBuilder sb = new StringBuilder();
				// A picture control is wrapped in a p styled like its first paragraph, and its
				// children are rendered inside.
				if (ct == ControlType.Picture)
				{
					List<XdmElement> ps = XdmHelper.GetTypedChildren(cc, "p");
					if (ps.size() > 0)
					{
						HtmlElement div = currentElement.appendElement("p", pageDocument);
						sb.setLength(0);
						processStyleNode(ps.get(0), sb, "");
						div.setAttribute("style", sb.toString());
						currentElement = div;
					}
					renderChildren(cc, currentElement, linkState);
					break;
				}
				// A Multiple item stores the template's displayed text as its default HTML scale.
				if (mi.getMapType() == MapType.Multiple)
				{
					//将模板的默认缩放比例保存到数值项映射对象
					((MapItemType) mi).setDefaultHtmlScale(cc.getInnerText());
				}

				String contentText = cc.getInnerText();
				String placeHolderText = "";
				List<XdmElement> ps = XdmHelper.GetTypedChildren(cc, "p");
				// Content that is empty after trimming and removing U+3000 ideographic spaces
				// counts as blank: its text is cleared, and the placeholder run style from
				// sdtPr/rPr goes into sb, which is applied to the wrapper after rendering.
				if (StringUtils.isEmpty(contentText.trim().replace("\u3000", "")))
				{//空白单元格处理
					contentText = "";
					XdmElement sdtPr = XdmHelper.element(cc, "sdtPr");
					if (sdtPr != null)
					{
						XdmElement rPr = XdmHelper.element(sdtPr, "rPr");
						if (rPr != null)
						{
							processStyleNode(rPr, sb, placeHolderText); //先处理占位符格式样式
						}
					}
				} //处理文字型占位符
				else if (ps.size() <= 1 && cc.isShowingPlcHdr())
				{//判断单段落（排除换行）
					XdmElement sdtPr = XdmHelper.element(cc, "sdtPr");
					if (sdtPr != null)
					{
						XdmElement rPr = XdmHelper.element(sdtPr, "rPr");
						if (rPr != null)
						{
							processStyleNode(rPr, sb, placeHolderText); //先处理占位符格式样式
						}
					}
				}
				// A custom checkbox is rendered as a tagged span holding the control's children.
				if (ct == ControlType.CustomCheckbox)
				{
					if (StringUtils.isEmpty(contentText))
					{
						String checkboxText = cc.instrText();
						checkboxText = StringUtils.replace(checkboxText, "MACROBUTTON  SnrToggleCheckbox", "");
					}

					HtmlElement span = currentElement.appendElement("span", pageDocument);
					if (withMappingTag)
					{
						span.attr("g-map", mi.getName());
						span.attr("g-id", cc.getId());
					}
					renderChildren(cc, span, linkState);
					break;
				}

				// A control holding paragraphs, or a TextArea control, gets a div; inline content
				// gets a span.
				boolean multiLine = ps.size() > 0;
				HtmlElement currentElement2 = currentElement.appendElement(!multiLine && ct != ControlType.TextArea ? "span" : "div", pageDocument);
				if (withMappingTag)
				{
					currentElement2.attr("g-map", mi.getName());
					currentElement2.attr("g-id", cc.getId());
				}
				// Story-link and annotation state are entered here and restored in finally, so
				// they apply only to this control's content.
				boolean oldState = linkState.swapStoryLink(mi.hasKeyAction(KeyActionType.LinkToStory));
				boolean oldState2 = linkState.enterMapping(mi);
				try
				{
					if (multiLine)
					{
						if (ps.size() == 1)
						{
							// Only single-paragraph or inline content goes through
							// renderFuZhuLink; multi-paragraph content is rendered plainly.
							if (linkState.annotationEnabled || linkState.storyLinkEnabled)
								renderFuZhuLink(mi, cc, currentElement2, contentText, linkState);  //不支持多行
							else
								renderChildren(cc, currentElement2, linkState);
						}
						else
						{
							renderChildren(cc, currentElement2, linkState);
						}
					}
					else
					{
						if (linkState.annotationEnabled || linkState.storyLinkEnabled)
							renderFuZhuLink(mi, cc, currentElement2, contentText, linkState);
						else
							renderChildren(cc, currentElement2, linkState);
					}
				}
				finally
				{
					linkState.swapStoryLink(oldState);
					linkState.exitMapping(mi);
				}

				//应用sdtPr中的样式
				if (sb.length() > 0)
				{
					currentElement2.setAttribute("style", sb.toString());
				}
				break;
			// A tuple with default rows that is rendered inside a p tags that p directly;
			// otherwise it falls through to the Section/Region handling.
			case Tuple:
				//支持在“正文”中转换xbrl:tuple为输入框
				if (((MapTuple) mi).getDefaultRows() > 0
						&& currentElement.getLocalName().toLowerCase().intern() == "p")
				{
					// intern() returns the canonical instance of the string, so == against the
					// literal "p" works as a value comparison.
					currentElement2 = currentElement;
					if (withMappingTag)
					{
						currentElement2.attr("g-map", mi.getName());
						currentElement2.attr("g-id", cc.getId());
					}
					renderChildren(cc, currentElement2, linkState);
					break;
				}
				//else: do not break; fall through to the Section/Region branch

			case Section:
			case Region:
				// Sections become a div and regions a span.
				boolean oldState3 = linkState.enterMapping(mi);
				try
				{
					currentElement2 = currentElement.appendElement(!(mi instanceof MapSection) ? "span" : "div", pageDocument);
					if (withMappingTag)
					{
						currentElement2.attr("g-map", mi.getName());
						currentElement2.attr("g-id", cc.getId());
					}
					// When annotation linking is active, tables inside the control are scanned
					// first, so their rows get bookmark codes before anything is rendered.
					if (linkState.annotationEnabled)
						this.assignTableStatementMarks(cc, linkState);
					renderChildren(cc, currentElement2, linkState);
					if (mi instanceof MapSection)
					{  //章节SmartTag
						this.renderCustomSection((MapSection) mi, cc, currentElement, linkState);
					}
				}
				finally
				{
					linkState.exitMapping(mi);
				}
				break;
			default:
				currentElement2 = currentElement.appendElement(!(mi instanceof MapSection) ? "span" : "div", pageDocument);
				if (withMappingTag)
				{
					currentElement2.attr("g-map", mi.getName());
					currentElement2.attr("g-id", cc.getId());
				}
				renderChildren(cc, currentElement2, linkState);
				break;
		}
	}

	/**
	 * For a section with a primary section, SectionCustomInfo picks the active option and its
	 * range, which replaces mi for tagging; for other sections it looks up system-filled content.
	 * When a different range is found, it is rendered below the control in a gray div headed by a
	 * fixed banner, through a temporary xbody element that holds deep-imported copies of the
	 * active element's children.
	 */
	private void renderCustomSection(MapSection mi, WdContentControl cc, HtmlElement currentElement, StoryLinkState linkState)
	{
		if (this.sectionCustomInfo == null)
			this.sectionCustomInfo = new SectionCustomInfo(this.mapping, null, null);
		WdRange range = cc.getRange();
		GenericMutable gm = new GenericMutable();
		if (!StringUtils.isEmpty(mi.getPrimarySection()))
		{	//Section选项
			net.gbicc.xbrl.core.Pair p = this.sectionCustomInfo.getActiveOption(//
					cc.getRange(), mi, this._document, gm);
			if (p != null && p.getKey() != null && p.getValue() != null)
			{
				mi = (MapSection) p.getValue();
				range = (WdRange) p.getKey();
			}
		}
		else
		{	//自定义段落
			WdRange newRange = this.sectionCustomInfo.getSystemContent(//
					range, mi, this._document, gm);
			if (newRange != null)
			{
				range = newRange;
			}
		}

		// Ranges are compared by reference, so any range object other than the control's own
		// counts as different content.
		if (range != null && cc.getRange() != range) //选项文本不一样
		{
			HtmlElement currentElement2 = currentElement.appendElement("div", pageDocument);
			if (withMappingTag)
			{
				currentElement2.attr("g-map", mi.getName());
				currentElement2.attr("g-id", cc.getId());
			}
			currentElement2.attr("style", "background-color: lightgray;");
			HtmlElement spanTag = currentElement2.appendElement("div", pageDocument);
			spanTag.setInnerText("↑Word中对外披露格式，↓系统模板所填内容");
			spanTag.attr("style", "background-color: gray;color:white;");

			if (linkState.annotationEnabled)
				this.assignTableStatementMarks(range.getActiveElement(), linkState);

			try
			{
				XdmDocument newDoc = range.getActiveElement().getOwnerDocument();
				XdmElement newXbody = newDoc.createElement("xbody");
				XdmNode newNode = newDoc.importNode(range.getActiveElement(), true);
				while (newNode.firstChild() != null)
				{
					newXbody.appendChild(newNode.firstChild());
				}
				this.renderChildren(newXbody, currentElement2, linkState);
			}
			catch (Exception ex)
			{
				logger.error("build custom section", ex);
			}
		}
	}

	/**
	 * Finds the outline heading for a statement item name. Exact pure-text matches are collected,
	 * skipping headings whose parent mentions 会计政策. If none match and the name is one of four
	 * listed items, headings containing it are taken, using the parent instead when it also
	 * contains the name. One match wins; among several, the first whose parent mentions 合并 (merge)
	 * or 母公司 (not merge) wins. Otherwise the last match is used, and without merge it must sit
	 * under a 母公司 heading or null is returned. First and last follow paragraphNodes order.
	 */
	private OutlineNode findOutlineNode(String itemName, WdCell itemCell, boolean merge)
	{
		itemName = StringHelper.getPureText(itemName).trim();
		List<OutlineNode> nodes = new ArrayList<>();
		for (OutlineNode node : this.paragraphNodes.values())
		{
			if (node.getParentNode().getPureText().contains("会计政策"))
				continue;
			if (StringUtils.equals(node.getPureText(), itemName))
			{
				nodes.add(node);
			}
		}
		if (nodes.size() == 0)
		{
			if (this.specialItemNames == null)
			{
				this.specialItemNames = new HashSet<>();
				this.specialItemNames.add("营业收入");
				this.specialItemNames.add("营业成本");
				this.specialItemNames.add("递延所得税负债");
				this.specialItemNames.add("递延所得税资产");
			}
			if (this.specialItemNames.contains(itemName))
			{
				for (OutlineNode node : this.paragraphNodes.values())
				{
					if (node.getParentNode().getPureText().contains("会计政策"))
						continue;
					if (node.getPureText().contains(itemName))
					{
						if (node.getParentNode().getPureText().contains(itemName))
							nodes.add(node.getParentNode());
						else
							nodes.add(node);
					}
				}
			}
		}
		if (nodes.size() == 1)
			return nodes.get(0);
		if (nodes.size() > 0)
		{
			for (OutlineNode node : nodes)
			{
				OutlineNode parent = node.getParentNode();
				if (parent != null)
				{
					if (merge)
					{
						if (parent.getPureText().contains("合并"))
							return node;
					}
					else
					{
						if (parent.getPureText().contains("母公司"))
							return node;
					}
				}
			}
		}
		if (nodes.size() > 0)
		{
			OutlineNode last = nodes.get(nodes.size() - 1);
			if (!merge)
			{	//最后一个为母公司，可用
				OutlineNode parent = last.getParentNode();
				return (parent != null && parent.getPureText().contains("母公司")) ? last : null;
			}
			else
			{
				return last;
			}
		}

		return null;
	}

	/**
	 * For an item mapping whose concept contains FuZhu, finds the named control's table row, takes
	 * the row's first-cell text as the item name, and links the content to that item's note
	 * heading. The output is an anchor stmt_<code>, with the code taken from stmtBookmarkCounter
	 * if the heading has none, and a link to #book_<paragraph id> wrapping the rendered children.
	 * In every other case the children are rendered unchanged.
	 */
	private void renderFuZhuLink(IMapInfo mi, XdmElement currentElement, HtmlElement currentElement2, String contentText, StoryLinkState linkState) throws IOException
	{
		if (!StringUtils.isEmpty(contentText) && mi != null && mi instanceof MapItemType)
		{
			MapItemType itemMapping = (MapItemType) mi;
			if (itemMapping.getConcept() != null && itemMapping.getConcept().contains("FuZhu"))
			{
				IWordControl subControl = _document.getContentControlFromName(itemMapping.getName());
				if (subControl != null)
				{
					WdTable subTable = subControl.getOwnerTable();
					if (subTable != null)
					{
						WdCell vertCell = subControl.getTargetCell();
						String itemName = vertCell.getRow().getCellAt(0).getInnerText().trim();
						// Merge mode comes from the table's seperate attribute, set by
						// assignTableStatementMarks: any value other than "1" looks for the
						// heading under 合并.
						OutlineNode targetNode = this.findOutlineNode(itemName, vertCell, !"1".equals(subTable.getAttributeValue("seperate")));
						if (targetNode != null)
						{
							int code = targetNode.getStmtBookmark();
							if (code < 1)
							{
								code = ++stmtBookmarkCounter;
								targetNode.setStmtBookmark(code);
							}
							HtmlElement aEl = currentElement2.appendElement("a");
							aEl.attr("name", "stmt_" + code);
							aEl = currentElement2.appendElement("a");
							aEl.attr("href", "#book_" + targetNode.getParagraphId());

							renderChildren(currentElement, aEl, linkState);
							return;
						}
					}
				}
			}
		}
		renderChildren(currentElement, currentElement2, linkState);
	}

	/**
	 * Appends a new w_page for the next section and makes it current; its width comes from
	 * pageOrientations, and landscape content areas also carry the current section title. Returns
	 * the new content area, which callers pass upward so later content lands there; returns null
	 * when sectionIndex is -1.
	 */
	private HtmlElement startNextPage()
	{
		if (sectionIndex == -1)
			return null;

		sectionIndex++;
		currentPageDiv = bodyElement.appendElement("div").attr("class", "w_page");
		currentPageDiv.attr("sectId", Integer.toString(sectionIndex));
		if ("landscape".equals(pageOrientations.get(sectionIndex)))
		{
			currentPageDiv.attr("style", "width:1100px");
			currentPageContent = pageDocument.createPageContent();
			currentPageContent.setAttribute("title", this.currentSectionTitle);
			currentPageDiv.appendChild(currentPageContent);
			currentPageContent.attr("style", "width:960px");
			landscape = true;
		}
		else
		{
			currentPageContent = pageDocument.createPageContent();
			currentPageDiv.appendChild(currentPageContent);
			landscape = false;
		}

		return currentPageContent;
	}

	/**
	 * 开始一个新的逻辑页
	 *
	 * @param targetElement
	 */
	private HtmlElement startNextPageElement(HtmlElement targetElement)
	{

		// Opens the next section's page with the same steps as startNextPage, appending it at body
		// level.
		if (sectionIndex == -1)
			return null;

		sectionIndex++;
		currentPageDiv = bodyElement.appendElement("div").attr("class", "w_page");
		currentPageDiv.attr("sectId", Integer.toString(sectionIndex));
		if ("landscape".equals(pageOrientations.get(sectionIndex)))
		{
			currentPageDiv.attr("style", "width:1100px");
			currentPageContent = pageDocument.createPageContent();
			currentPageContent.setAttribute("title", this.currentSectionTitle);
			currentPageDiv.appendChild(currentPageContent);
			currentPageContent.attr("style", "width:960px");
			landscape = true;
		}
		else
		{
			currentPageContent = pageDocument.createPageContent();
			currentPageDiv.appendChild(currentPageContent);
			landscape = false;
		}

		return currentPageContent;
	}

	/**
	 * Internal hyperlinks become links to #<anchor>, pairing with the named a elements that
	 * renderBookmark writes. inHyperlink is set while the children render, so webHidden runs are
	 * skipped inside the link, and it is reset in finally.
	 */
	private void renderHyperlink(XdmElement hyperlink, HtmlElement currentElement, StoryLinkState linkState) throws IOException
	{

		String target = hyperlink.getAttributeValue(WordDocument.anchor);

		HtmlElement currentElement2 = currentElement.appendElement("a", pageDocument);
		currentElement2.attr("href", "#" + target);
		inHyperlink = true;
		try
		{
			renderChildren(hyperlink, currentElement2, linkState);
		}
		finally
		{
			inHyperlink = false;
		}
	}

	/**
	 * Each bookmarkStart becomes an a element named after the bookmark, which hyperlink anchors
	 * point to.
	 */
	private void renderBookmark(XdmElement bookmarkStart, HtmlElement currentElement, StoryLinkState state) throws IOException
	{

		String name = bookmarkStart.getAttributeValue(WordDocument.name);

		HtmlElement currentElement2 = currentElement.appendElement("a", pageDocument);
		currentElement2.attr("name", name);

		renderChildren(bookmarkStart, currentElement2, state);
	}

	/**
	 * Prepares statement tables inside parent for note links, once per table because of the
	 * linkToAnnotation attribute. A table counts as having a 母公司 column if any of its first 13
	 * content controls maps to an item with that occRef axis value; this is stored as seperate "1"
	 * or "0". Each row whose first-cell text is neither 项目 nor empty is matched to a heading.
	 * Matched cells are marked item="1", and the heading gets a bookmark code, so headings
	 * rendered afterwards link back.
	 */
	private void assignTableStatementMarks(XdmElement parent, StoryLinkState linkState)
	{
		List<XdmElement> tables = XdmHelper.GetTypedChildren(parent, "tbl");
		for (XdmElement el : tables)
		{
			if (!(el instanceof WdTable))
				continue;

			WdTable table = (WdTable) el;
			if (!StringUtils.isEmpty(table.getAttributeValue("linkToAnnotation")))
				continue;//处理过了

			table.setAttribute("linkToAnnotation", "true");//仅需处理一次

			boolean merged = false;
			int checkedItems = 0;
			List<XdmElement> ccChildren = XdmHelper.GetTypedChildren(table, "sdt");
			for (XdmElement child : ccChildren)
			{
				if (!(child instanceof WdContentControl))
					continue;
				WdContentControl cc = (WdContentControl) child;
				IMapInfo mi = mapping.getMapping(cc.getSourceTag());
				if (mi instanceof MapItemType)
				{
					MapItemType mit = (MapItemType) mi;
					if (mit.getAxisValues() != null)
					{
						for (AxisValue av : mit.getAxisValues())
						{
							if ("母公司".equals(av.occRef))
							{
								merged = true;
								break;
							}
						}
						if (merged)
							break;
					}
				}
				checkedItems++;
				if (checkedItems > 12)
					break;
			}

			table.setAttribute("seperate", merged ? "1" : "0");
			for (WdRow tr : table.getRows())
			{
				WdCell firstCell = tr.getCellAt(0);
				String itemName = StringHelper.getPureText(firstCell.getInnerText().trim());
				if ("项目".equals(itemName) || StringUtils.isEmpty(itemName))
					continue;

				// Merge mode is the opposite of having a 母公司 column.
				OutlineNode node = this.findOutlineNode(itemName, firstCell, !merged);
				if (node != null)
				{
					firstCell.setAttribute("item", "1");
					if (node.getStmtBookmark() < 1)
					{
						node.setStmtBookmark(++stmtBookmarkCounter);
					}
				}
			}
		}

	}

	/**
	 * Renders element children in order and returns where later siblings should go. Under a body
	 * element, each child goes into the current page's content area rather than the passed
	 * element, so pages opened by earlier children take effect. Under other parents, a PageContent
	 * returned by a child becomes the target. A pending section break is resolved at the first
	 * child of a body element: if that child has a pPr/sectPr not seen before, the next page
	 * opens.
	 */
	private HtmlElement renderChildren(XdmElement parent, HtmlElement currentElement, StoryLinkState linkState) throws IOException
	{
		HtmlElement currentElement2 = currentElement;
		boolean parentIsBodyXmlTag = "body".equals(parent.getLocalName());

        for (XdmNode curr = parent.getFirstChild(); curr != null; curr = curr.getNextSibling())
		{
			if (curr.isElement())
			{
				if (pendingBodySection && parentIsBodyXmlTag)
				{
					pendingBodySection = false;
					XdmElement pPr = XdmHelper.element(curr, "pPr", "sectPr");
					if (pPr != null)
					{ //延后创建当前页，内容挂到当前页下
						if (!this.sectionMarkers.containsKey(pPr))
						{
							this.sectionMarkers.put(pPr, "body.child");
							currentElement2 = startNextPage();
						}
					}
				}
				if (parentIsBodyXmlTag)
					currentElement2 = currentPageContent;

				HtmlElement e = convertElement((XdmElement) curr, currentElement2, linkState);
				if (e instanceof PageContent)
					currentElement2 = e;
			}
		}
		return currentElement2;
	}

	/**
	 * Renders a Word paragraph as a p. With a pid it may start a chapter page, and it gets a
	 * book_<pid> anchor, the target of table links; its outline entry gets the current page id. A
	 * section break in its pPr opens the next page either at once (directly under body) or after
	 * rendering (when nested). Returns the element later siblings should use, which is a new
	 * page's content area after a section break.
	 */
	private HtmlElement renderParagraph(WdParagraph parent, HtmlElement currentElement, StoryLinkState linkState) throws IOException
	{
		String pid = parent.getAttributeValue(WordDocument.pid);
		if (!StringUtils.isEmpty(pid))
		{
			HtmlElement e = startPageFromParagraph(parent, currentElement);
			if (e != null)
				currentElement = e;
			HtmlElement aE = currentElement.appendElement("a");
			aE.attr("name", "book_" + pid);
			aE.appendText("");
		}
		OutlineNode node = this.paragraphNodes.get(parent);
		if (node != null)
		{
			node.setPageId(this.currentPageId);
		}

		//处理分节
		boolean delaySection = false;
		XdmElement pPr = parent.getProperty();
		XdmElement sectPr = XdmHelper.element(pPr, "sectPr");
		if (sectPr != null)
		{
			if (!"body".equals(parent.getParent().getLocalName()))
			{ // 判断当前元素是否在body节点下，如果不是则延后开启新页动作。
				delaySection = true;
				pendingBodySection = true;
			}
			else
			{
				if (!this.sectionMarkers.containsKey(sectPr))
				{
					// A section break directly under body opens the next page at once, and the
					// paragraph carrying it is not rendered; the marker stops the same sectPr from
					// opening a second page.
					this.sectionMarkers.put(sectPr, "ph");
					return startNextPage();
				}
			}
		}

		HtmlElement host = currentElement;
		HtmlElement currentElement2 = currentElement.appendElement("p", pageDocument);
		// A heading that has a bookmark code wraps its content in a link back to the matching
		// stmt_ anchor in the statement table.
		if (node != null && node.getStmtBookmark() > 0)
		{
			currentElement2 = currentElement2.appendElement("a", pageDocument);
			currentElement2.attr("href", "#stmt_" + node.getStmtBookmark());
			currentElement2.addClass("headerLink");
		}

		// Levels 0 to 3 are treated as headings: the tagger receives them, plus help ids, help
		// text, warning index codes and rules from the mapping of the section that contains the
		// heading.
		int outlineLevel = parent.getOutlineLevel();
		if (outlineLevel >= 0 && outlineLevel <= 3)
		{

			if (outputChapterHelp)
				outlineHelper.tagOutline(outlineLevel, currentElement2, parent);


			if (node != null)
			{
				String sectionTag = node.getParentSectionTag();
				if (!StringUtils.isEmpty(sectionTag))
				{
					IMapInfo mi = mapping.getMapping(sectionTag);
					if (mi != null && mi instanceof IObjectWithHelp)
					{
						IObjectWithHelp ohp = (IObjectWithHelp) mi;
						if (!StringUtils.isEmpty(ohp.getHelpId()))
							outlineHelper.addHelpId(ohp.getHelpId());
						if (!StringUtils.isEmpty(ohp.getHelpText()))
							outlineHelper.addHelpText(ohp.getHelpText());
					}
					if (mi != null && mi instanceof IKeyAction)
					{
						IKeyAction keyAction = (IKeyAction) mi;
						if (keyAction.getKeyAction() == KeyActionType.LinkToWarnIndex)
						{
							outlineHelper.addWarnIndex(keyAction.getKeyCode());
						}
						else
						{
							DefaultKeyAction[] actions = keyAction.getOtherActions();
							if (actions != null)
							{
								for (DefaultKeyAction s : actions)
								{
									if (s.getKeyAction() == KeyActionType.LinkToWarnIndex)
									{
										outlineHelper.addWarnIndex(s.getKeyCode());
										break;
									}
								}
							}
						}
					}
					if (mi != null && mi instanceof MapSection)
					{
						MapSection section = (MapSection) mi;
						if (!StringUtils.isEmpty(section.getRules()))
						{
							outlineHelper.addRules(section.getRules());
						}
					}

				}
			}

		}

		styleBuffer.setLength(0);
		// Paragraph properties become inline style, and pStyle names become s_ classes; with no
		// style class the paragraph gets MsoNormal, which the embedded stylesheet defines.
		processParagraphStyle(pPr, styleBuffer);
		if (styleBuffer.length() > 0)
		{
			currentElement2.addStyle(styleBuffer.toString());
		}

		styleBuffer.setLength(0);
		collectStyleClasses(parent, styleBuffer);
		if (styleBuffer.length() > 0)
		{
			currentElement2.addClass(styleBuffer.toString());
		}
		else
		{
			currentElement2.addClass("MsoNormal");
		}


		HtmlElement el = currentElement2;
		// Story-link mode renders the paragraph's plain text instead of its runs. Each match of
		// four digits, a hyphen and three digits becomes a blue link calling parent.linkToStory
		// with the company, the text before the match passed through DataFixer.fixDateValue, and
		// the number. E.g. "见公告1234-567号" gives the text 见公告, a link 1234-567 and the text 号.
		if (linkState.storyLinkEnabled)
		{
			String text = parent.getInnerText();
			Pattern regexPattern = Pattern.compile("\\d{4}-\\d{3}");
			Matcher regexMatcher = regexPattern.matcher(text);

			int index = 0;
			int end = 0;
			while (index < text.length() && regexMatcher.find(index))
			{
				int start = regexMatcher.start();
				end = regexMatcher.end();
				String txt = text.substring(index, start);
				if (start != index)
					currentElement2.appendText(txt);
				String publicationNumber = text.substring(start, end);

				HtmlElement anchor = currentElement2.appendElement("a").text(publicationNumber);
				anchor.attr("href", "javascript:void(0)");
				anchor.attr("style", "color:blue;text-decoration:underline;");
				String companyName = this.template.getInstance().getContexts().company;
				txt = DataFixer.fixDateValue(txt);
				anchor.attr("onclick", "parent.linkToStory('" + StringEscapeUtils.escapeEcmaScript(companyName) + "','"
						+ StringEscapeUtils.escapeEcmaScript(txt) + "','" + publicationNumber + "')");
				index = end;
			}
			if (end < text.length())
				currentElement2.appendText(text.substring(end));
		}
		else
		{
			if (linkState.storyLinkEnabled)
			{
				String text = parent.getInnerText();
				Pattern regexPattern = Pattern.compile("\\d{4}-\\d{3}");
				Matcher regexMatcher = regexPattern.matcher(text);

				int index = 0;
				int end = 0;
				while (regexMatcher.find(index))
				{
					int start = regexMatcher.start();
					end = regexMatcher.end();
					String txt = text.substring(index, start);
					if (start != index)
						currentElement2.appendText(txt);
					String publicationNumber = text.substring(start, end);

					HtmlElement anchor = currentElement2.appendElement("a").text(publicationNumber);
					anchor.attr("href", "javascript:void(0)");
					anchor.attr("style", "color:blue;text-decoration:underline;");
					String companyName = this.template.getInstance().getContexts().company;
					txt = DataFixer.fixDateValue(txt);
					anchor.attr("onclick", "parent.linkToStory('" + StringEscapeUtils.escapeEcmaScript(companyName) + "','"
							+ StringEscapeUtils.escapeEcmaScript(txt) + "','" + publicationNumber + "')");
					index = end + 1;
				}
				if (end < text.length())
					currentElement2.appendText(text.substring(end));
			}
			else
			{
				el = renderChildren(parent, currentElement2, linkState);
			}
		}

		// Outside tables an empty p gets a non-breaking space and zero margin so it is not empty;
		// inside a row cellsPerRow is non-zero, and renderTable handles empty cells.
		if (cellsPerRow == 0 && currentElement2.firstChild() == null)
		{
			currentElement2.addStyle("margin:0px");
			currentElement2.appendText(nbsp);
		}

		//处理delay开启page的情况
		if (delaySection && !this.sectionMarkers.containsKey(sectPr))
		{
			// A section break in nested content opens the next page after this paragraph has been
			// rendered, so the paragraph stays on the old page.
			this.sectionMarkers.put(sectPr, "sectInPh");
			return startNextPageElement(host);
		}

		return el;
	}

	/**
	 * 收集相关的s_xxx样式定义
	 */
	private void collectStyleClasses(XdmElement parent, StringBuilder sb)
	{
		// Appends "s_<val> " for each pStyle among the element's direct children, or found
		// recursively under rPr, pPr, r and sdtPr children, e.g. a pPr with pStyle Heading1 gives
		// "s_Heading1 ", which matches a rule from collectStyles.
		String styleTag = "";
		String styleVal = "";
		for (XdmNode child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.isElement())
			{
				styleTag = child.getLocalName();
				try
				{
					styleVal = ((XdmElement) child).getAttributeValue(WordDocument.val);
				}
				catch (Exception ignored)
				{
				}
                if ("pStyle".equals(styleTag))
				{ //段落样式
				    sb.append("s_").append(styleVal).append(" ");
				}
				else if ("rPr".equals(styleTag) || "pPr".equals(styleTag) || "r".equals(styleTag) || "sdtPr".equals(styleTag))
				{ //运行属性
				    collectStyleClasses((XdmElement) child, sb);
				}
			}
		}
	}

	/**
	 * 仅用于合并单元格内部含有内容控件的情况。
	 * @param table
	 */
	private void moveMergedControls(WdTable table)
	{
		// For each logical cell whose primary cell and content control XdmHelper.isDecedantOf
		// reports as nested, and whose control has a parent, moves every child of the cell except
		// tcPr into the control's content, then appends the control to the cell.
		List<WdLogicRow> rows = table.getLogicRows();
		for (WdLogicRow row : rows)
		{
			for (WdLogicCell cell : row.getCells())
			{
				WdCell pc = cell.getPrimaryCell();
				WdContentControl cc = pc.getContentControl();
				//不处理单元格即控件的情况
				if (cc != null && XdmHelper.isDecedantOf(pc,cc) && ((IWordControl) cc).getParent() != null)
				{
					((IWordControl) cc).getParent().insertAfter(pc, cc);

					XdmElement ccContent = cc.getContent();
					XdmNode child = pc.getFirstChild();
					XdmNode sib = null;
					while (child != null)
					{
						sib = child.getNextSibling();
						if (!child.getLocalName().equals("tcPr"))
						{
							ccContent.appendChild(child);
						}
						child = sib;
					}
					pc.appendChild((XdmNode) cc);
				}
			}
		}
	}

    /**
     * 渲染表格内容
     * @param table		表格对象
     * @param currentElement	当前准备附加的元素节点，通常是其父级元素。
     * @param state		渲染状态
     * @throws IOException
     */
    private void renderTable(XdmElement table, HtmlElement currentElement, StoryLinkState state) throws IOException
    {
        // Renders a WdTable as an HTML table; other tbl elements are rendered transparently.
        // NormalizeMatrix and moveMergedControls run first, so logical rows line up with physical
        // rows and control-wrapped content is kept whole. Rows wrapped in a content control are
        // tagged and counted as used, and merged cells are emitted once, at their primary
        // position, with colspan and rowspan.
        if (!(table instanceof WdTable))
        {
            renderChildren(table, currentElement, state);
            return;
        }

        WdTable table2 = (WdTable) table;

        // seperate is set by assignTableStatementMarks; "1" means the table has a 母公司 column, so
        // item lookups use non-merge mode.
        boolean withSub = "1".equals(table2.getAttributeValue("seperate"));
        //NormalizeMatrix保证行逻辑对应关系
        table2.NormalizeMatrix();
        //移动主单元格内部的内容控件
        moveMergedControls(table2);

        HtmlElement updateEl = currentElement.appendElement("table", pageDocument);
        if (embedCss)
        {
            updateEl.attr("style", "border-collapse:collapse;border:solid windowtext .5pt;");
            updateEl.attr("border", "1").attr("cellpadding", "0").attr("cellspacing", "0");
            if (!StringUtils.isEmpty(table2.getTableStyle()))
                updateEl.addClass("s_" + table2.getTableStyle());
        }
        else
        {
            updateEl.attr("border", "1").attr("cellpadding", "2").attr("cellspacing", "0");
        }
        int tableWidth = 0;
        if (landscape)
            updateEl.attr("width", "960");
        else
            updateEl.attr("width", "620");

        // tblW's w value is the table width. Without it, the grid column widths are summed and
        // used for first-row cells only. E.g. grid widths 2000 and 6000 give 25% and 75%; a tcW of
        // 3000 in a 9000-wide table gives 3000*100/9000 = 33 by integer division, written as
        // "33%". A non-numeric grid value resets the total to 0, so no widths are set.
        XdmElement tblW = (XdmElement) XdmHelper.descendantAny(table2, WordDocument.tblW);
        if (tblW != null)
        {
            try
            {
                tableWidth = Integer.parseInt(tblW.getAttributeValue(WordDocument.w));
            }
            catch (Exception ignored)
            {
            }
        }

        // 取第一行的网格宽度
        int gridTotalWidth = 0;
        List<Integer> gridWidths = null;
        if (tableWidth == 0)
        {
            XdmElement tblGrid = XdmHelper.childrenAny(table2, WordDocument.tblGrid);
            if (tblGrid != null)
            {
                gridWidths = new ArrayList<Integer>();
                try
                {
                    for (XdmNode curr = tblGrid.firstChild(); curr != null; curr = curr.nextSibling())
                        if (curr.isElement() && WordDocument.gridCol.getLocalPart().equals(curr.getLocalName()))
                        {
                            gridWidths.add(Integer.parseInt(curr.getAttributeValue(WordDocument.w)));
                            gridTotalWidth += gridWidths.get(gridWidths.size() - 1);
                        }
                }
                catch (Exception ignored)
                {
                    gridTotalWidth = 0;
                }
            }
        }

        int rowIndex = -1;
        for (WdLogicRow row : table2.getLogicRows())
        {
            rowIndex++;
            HtmlElement row2 = updateEl.appendElement("tr", pageDocument);

            // Logical and physical rows are matched by index; the tr is appended before the
            // deletion check, so a deleted row yields an empty tr.
            WdRow tr = table2.getRows().get(rowIndex);
            if (tr.isDel())
            {
                continue;//跳过被删除的行。
            }

            //判断行是否被包入内容控件，控件类型非Table类型。
            if (tr.getParent() != null && tr.getParent().getParent() instanceof WdContentControl)
            {
                WdContentControl cc = (WdContentControl) tr.getParent().getParent();
                IMapInfo mi = _document.getMapping().getMapping(cc.getTag());
                if (mi != null)
                    usedMappings.add(mi);

                //Mapping标记
                if (withMappingTag)
                {
                    row2.attr("g-map", cc.getTag());
                    row2.attr("g-id", cc.getId());
                }
            }

            HtmlElement cell2;
            int colIndex = -1;
            // Set for the row's duration, so empty paragraphs inside cells are not padded by
            // renderParagraph.
            cellsPerRow = row.getCells().size();
            for (WdLogicCell cell : row.getCells())
            {
                colIndex++;
                WdCell wc = cell.getPrimaryCell();
                boolean merged = cell.isMergeCell();
                WdContentControl cCell = null;
                if (merged)
                {
                    // Positions covered by a merged cell's span are skipped, so each merged cell
                    // is emitted only once.
                    if (!cell.IsPrimaryCell(rowIndex, colIndex))
                        continue;
                }

                cell2 = row2.appendElement("td", pageDocument);
                if (merged)
                {
                    int colspan = wc.getGridSpanCount();
                    if (colspan > 1)
                        cell2.attr("colspan", Integer.toString(colspan));
                    int rowspan = cell.getRowSpan();
                    if (rowspan > 1)
                        cell2.attr("rowspan", Integer.toString(rowspan));
                }

                // Without tcPr the cell keeps the HTML default, middle, with no attribute; a tcPr
                // without vAlign gives top, and Word's center maps to middle.
                String valign = "middle";
                XdmElement tcPr = XdmHelper.element(wc, "tcPr");
                if (tcPr != null)
                {
                    XdmElement valignElement = XdmHelper.element(tcPr, "vAlign");
                    if (valignElement != null)
                    {
                        valign = valignElement.getAttributeValue(WordDocument.val);
                        if ("center".equals(valign))
                            valign = "middle";
                    }
                    else
                    {
                        valign = "top"; // 默认是top，不应该是居中。
                    }
                }
                if (!"middle".equals(valign))
                    cell2.attr("valign", valign);

                XdmElement horiAlign = (XdmElement) XdmHelper.descendantAny(wc, WordDocument.jc);
                if (horiAlign != null)
                {
                    String val = horiAlign.getAttributeValue(WordDocument.val);
                    if ("right".equals(val))
                        cell2.attr("align", "right");
                    else if ("center".equals(val))
                        cell2.attr("align", "center");
                }
                if (tableWidth > 0)
                {
					//calculate cell width for percent
                    tcPr = (XdmElement) XdmHelper.descendantAny(wc, WordDocument.tcW);
                    if (tcPr != null)
                    {
                        int width = Integer.parseInt(tcPr.getAttributeValue(WordDocument.w));
                        if (width > 0)
                            cell2.attr("width", Integer.toString(Math.round(width * 100 / tableWidth)) + "%");
                    }
                }
                else if (gridTotalWidth > 0 && rowIndex == 0 && colIndex < gridWidths.size())
                {
					//calculate cell width for percent
					cell2.attr("width", Integer.toString(Math.round(gridWidths.get(colIndex) * 100 / gridTotalWidth)) + "%");
                }

                controlActive = false;

                // While annotation is on, cells marked item="1" by assignTableStatementMarks wrap
                // their content in a link to the heading's book_ anchor and carry the stmt_ anchor
                // that the heading links back to.
                HtmlElement currCell = cell2;
                //处理项目注释
                if (state.annotationEnabled && "1".equals(wc.getAttributeValue("item")))
                {
                    OutlineNode node = this.findOutlineNode(wc.getInnerText().trim(), wc, !withSub);
                    if (node != null)
                    {
                        wc.setAttribute("item", "1");
                        int code = node.getStmtBookmark();
                        if (code < 1)
                        {
                            code = ++stmtBookmarkCounter;
                            node.setStmtBookmark(code);
                        }
                        HtmlElement aEl = cell2.appendElement("a");
                        aEl.attr("name", "stmt_" + code);
                        aEl = cell2.appendElement("a");
                        aEl.attr("href", "#book_" + node.getParagraphId());
                        aEl.attr("style", "color:blue;text-decoration:none;");

                        currCell = aEl;
                    }

                }
                for (XdmNode child = wc.getFirstChild(); child != null; child = child.getNextSibling())
                    if (child.isElement())
                        convertElement((XdmElement) child, currCell, state);

                // A blank first-column cell gets a non-breaking space in its innermost element, so
                // it is not empty.
                if (colIndex == 0 && currCell != null && StringUtils.isEmpty(CLRString.trim(currCell.getInnerText())))
                {
                    currCell = (HtmlElement) this.getInnerElement(currCell);
                    currCell.appendText(nbsp); //处理空表格内容
                }
            }

            // Reset after each row, so paragraphs outside the table are padded again when empty.
            cellsPerRow = 0;
        }
    }

	/**
	 * version.json in the output directory records the active disclosure date string and earlier
	 * revised ones, and strings are compared with compareTo. With no date on the template, or one
	 * equal to the active date, path is used as is; with no active date yet, the template date
	 * becomes active and path is used. When the active value sorts first, path is copied into a
	 * subdirectory named by it, the new date becomes active and output overwrites path. When it
	 * sorts last, the template date is recorded as revised and output goes to a subdirectory named
	 * by it.
	 */
	private String resolveVersionPath(WordDocument doc, String path)
	{
		String discloureDate = doc.getTemplate() != null ? doc.getTemplate().getDiscloureDate() : "";
		if (StringUtils.isEmpty(discloureDate))
			return path;

		OpenXmlVersion vi = OpenXmlVersion.load(StorageGate.makePath(path, "version.json"));
		String version = vi.getActiveDate();
		if (StringUtils.isEmpty(version))
		{
			vi.setActiveDate(discloureDate);
			vi.save();
			return path; //当前目录作为版本目录
		}

		//输出新的版本号
		int r = version.compareTo(discloureDate);
		if (r == 0)
		{
			return path;
		}
		else if (r < 0)
		{
			String targetDir = StorageGate.makePath(path, version);
			try
			{
				FileUtils.copyDirectory(new File(path), new File(targetDir));

				vi.setActiveDate(discloureDate);
				vi.addRevisedDate(version);
				vi.save();
				return path;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return path;
			}
		}
		else
		{
			vi.setActiveDate(version);
			vi.addRevisedDate(discloureDate);
			vi.save();

			return StorageGate.makePath(path, discloureDate);
		}
	}

}
