/*
 * Turns an opened Word document into tabbed HTML form pages and JSON sidecar files in an output
 * folder. Both toHtmlPages overloads set the document and output path, clear the page table and
 * call wordToHtml. wordToHtml writes the head and content.html, loads the outline and feeds each
 * body element to convertElement; convertChildren hands children back to convertElement. A page
 * placeholder control triggers enterPageControl, which writes the HTML gathered so far through
 * saveHtmlPage. saveOutputs then writes the mapping, template, page and image info files. Shared
 * fields carry context through the recursion: currentPageId, currentPage, pendingMapInfos,
 * tableCellColumns, hasControl and inHyperlink.
 */
package org.dalvibex.word.tagging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.dalvibex.html.HtmlDocument;
import org.dalvibex.html.HtmlElement;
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
import org.dalvibex.word.template.mapping.MapItem;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.template.mapping.Precondition;
import org.dalvibex.word.template.mapping.UsageType;
import org.dalvibex.word.utils.JSonHelper;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.lang.CLRString;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.util.Pair;

public class OpenXml2Form extends OpenXml2Page {

	/**
	 * A '|'-separated list of script URLs, one script tag each. A non-empty value in template.ini
	 * replaces whatever the setter stored.
	 */
	private String wordHtmlJs;
	/**
	 * A '|'-separated list of stylesheet URLs, one link tag each. A non-empty value in
	 * template.ini overrides it, the same way as the script list.
	 */
	private String wordHtmlCss;
	/**
	 * When non-empty, adds an attachment tab whose click passes this value to openAttachmentPage.
	 */
	private String attachmentPage;

	protected boolean singlePage;

	@Override
	public void setWordHtmlJs(String wordHtmlJs) {
		this.wordHtmlJs = wordHtmlJs;
	}

	@Override
	public void setWordHtmlCss(String wordHtmlCss) {
		this.wordHtmlCss = wordHtmlCss;
	}

	@Override
	public void setAttachmentPage(String attachmentPage) {
		this.attachmentPage = attachmentPage;
	}

	/**
	 * Both are set by either toHtmlPages overload before wordToHtml runs. Every file this class
	 * writes goes under _outPath.
	 */
	protected WordDocument _document;
	protected String _outPath;

	/**
	 * Maps a 1-based index, in the order pgSz elements appear in the body, to that element's
	 * orient value. wordToHtml reads index 1 for the first frame and addPage reads each later
	 * index. A missing orient attribute is stored as null, which the readers treat as portrait.
	 */
	private HashMap<Integer, String> sectionOrientations = new HashMap<>();
	/**
	 * Serves as the pgSz counter in collectStyleProperties, then is reset to 1 so addPage can
	 * number the pages that follow section breaks. The value -1 makes addPage refuse to start a
	 * page.
	 */
	private Integer pageIndex = 1;
	private boolean landscape = true;
	/**
	 * The number of logical cells in the table row being converted, or 0 outside tables.
	 * convertContentControl and convertParagraph choose their markup by it. convertTable saves and
	 * restores it, so an inner table does not leak its count into the outer row.
	 */
	private int tableCellColumns = 0;
	/**
	 * Passed to JSonHelper.fromObjectWithTrim when each page's .map file is written.
	 */
	private String ignoreKey;

	@Override
	public void setIgnoreKey(String val) {
		this.ignoreKey = val;
	}

	/**
	 * Reads the package from the source's byte stream and opens it with every WdOpenOption. It
	 * resets page state, converts, and saves the sidecar files under the base name "Normal". Any
	 * exception is printed and swallowed, so the caller gets no failure signal. The finally block
	 * reverts the package, which closes it without writing changes back.
	 */
	@Override
	public void toHtmlPages(InputSource inputSource, String outPath) {
		OPCPackage opcPackage = null;
		try {
			opcPackage = OPCPackage.open(inputSource.getByteStream());
			WdOpenOption option = WdOpenOption.All;
			WordDocument document = new WordDocument(opcPackage).open(inputSource.getSystemId(), opcPackage, option);
			_document = document;
			documentMapping3 = document.getMapping();
			_outPath = outPath;
			pageInfos2.clear();
			currentPage = null;
			wordToHtml();
			saveOutputs("Normal");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (opcPackage != null)
				opcPackage.revert();
		}
	}

	/**
	 * Keeps only the text after the last '/', or after the last '\\' when there is no '/'. For
	 * example, "docs/report" becomes "report". It then writes six files named from that base:
	 * _root.map (preconditions only), .tpl (template JSON), _tpl.xml (the template's own save),
	 * .page (page id to dependent map names), .pageinfo and .imginfo.
	 */
	private void saveOutputs(String outName) throws UnsupportedEncodingException, IOException {
		int p = outName.lastIndexOf("/");
		if (p == -1)
			p = outName.lastIndexOf("\\");
		if (p != -1)
			outName = outName.substring(p + 1);
		// The reduced mapping carries only the preconditions. A null precondition list leaves it
		// empty.
		DocumentMappingReduced mapReduced = new DocumentMappingReduced();
		List<Precondition> pres = _document.getMapping().getPreconditions();
		if (pres != null) {
			for (Precondition pre : pres)
				mapReduced.addPrecondition(pre);
		}
		IOHelper.saveAsFile(JSonHelper.fromObject(mapReduced).getBytes("UTF-8"),
				_outPath + File.separator + outName + "_root.map");
		IOHelper.saveAsFile(JSonHelper.fromObject(_document.getTemplate()).getBytes("UTF-8"),
				_outPath + File.separator + outName + ".tpl");
		_document.getTemplate().save(_outPath + File.separator + outName + "_tpl.xml");
		IOHelper.saveAsFile(JSonHelper.fromObject(this.pageNames).getBytes("UTF-8"),
				_outPath + File.separator + outName + ".page");
		IOHelper.saveAsFile(JSonHelper.fromObject(pageInfos2).getBytes("UTF-8"),
				_outPath + File.separator + outName + ".pageinfo");
		IOHelper.saveAsFile(JSonHelper.fromObject(imageInfos2).getBytes("UTF-8"),
				_outPath + File.separator + outName + ".imginfo");
	}

	@Override
	public XmtTemplate getTemplate() {
		return this._document.getTemplate();
	}

	/**
	 * Same flow as the stream overload, but the caller owns the document, so nothing is opened or
	 * reverted here. This overload does not reset currentPage. The directory part is stripped here
	 * as well as again in saveOutputs.
	 */
	@Override
	public void toHtmlPages(WordDocument doc, String outPath, String fileNameNoExt) {
		int p = fileNameNoExt.lastIndexOf("/");
		if (p == -1)
			p = fileNameNoExt.lastIndexOf("\\");
		if (p != -1)
			fileNameNoExt = fileNameNoExt.substring(p + 1);
		try {
			pageInfos2.clear();
			_document = doc;
			documentMapping3 = doc.getMapping();
			_outPath = outPath;
			wordToHtml();
			saveOutputs(fileNameNoExt);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The single HTML tree that every page is built in. outputDocument is the same object, passed
	 * as the owner of new elements, and _html is its root. The frame fields below point into this
	 * tree.
	 */
	private HtmlDocument htmlDocument = new HtmlDocument();
	private HtmlDocument outputDocument = this.htmlDocument;
	protected HtmlElement _html = this.htmlDocument.initRoot();
	private HtmlElement bodyElement;
	private HtmlElement tabElement;
	private HtmlElement contentElement;
	/**
	 * A scratch buffer reused for styles and classes. Each user clears it and reads the result
	 * before calling anything that clears it again.
	 */
	private StringBuilder styleBuilder = new StringBuilder();
	private String outlineJson;

	/**
	 * Returns the same outline JSON as getOutlineJson, or an empty string before any conversion
	 * has run.
	 */
	@Override
	public String getOutlineHtml() {
		return outlineJson != null ? outlineJson.toString() : "";
	}

	/**
	 * Starts as "page0". enterPageControl replaces it with each page control's source tag. It
	 * names the .html, .map and .all files of the page being gathered and is stamped on outline
	 * nodes and image info.
	 */
	private String currentPageId = "page0";

	@Override
	public String getOutlineJson() {
		return this.outlineJson.toString();
	}

	/**
	 * Reads firstLine as an integer and divides by 15. For example, 420 gives 28 px. The division
	 * is integer, so 430 also gives 28. A missing attribute or a read error gives 0.
	 */
	private int getIndentPixels(XdmElement pElement) {
		try {
			XdmNode node = pElement.getAttribute(WordDocument.firstLine);
			if (node == null)
				return 0;
			long value = node.getInteger();
			return Math.round(value / 15);
		} catch (DataModelException e) {
			return 0;
		} catch (EvaluationException e) {
			return 0;
		}
	}

	/**
	 * Maps each paragraph that heads an outline node to that node, so conversion can record which
	 * page file holds each heading. It is filled in wordToHtml before the body is converted.
	 */
	private Map<WdParagraph, OutlineNode> paragraphOutlineNodes2;

	private OutlineTree outlineTree2;
	private Map<String, XmtSelect> selectsByName = new HashMap<>();

	/**
	 * HTML p and a elements found by saveDrawingImage once the whole body is converted. They are
	 * detached just before the last page is saved.
	 */
	private List<XdmElement> pendingElements = new ArrayList<>();

	/**
	 * Keyed by page id. It starts with "page0", and enterPageControl adds one entry per page
	 * placeholder.
	 */
	private Map<String, PageInfo> pageInfos2 = new HashMap<>();
	/**
	 * Keyed by map item name. savePictureInfo fills it and saveOutputs writes it as .imginfo.
	 */
	private Map<String, ImageInfo> imageInfos2 = new ImageInfoCollection();
	/**
	 * The PageInfo of the page being built. It is flagged to build images when a chart picture
	 * control is found.
	 */
	private PageInfo currentPage;
	private DocumentMapping documentMapping3;

	@Override
	public OutlineTree getOutline() {
		return this.outlineTree2;
	}

	/**
	 * Builds the whole HTML in this order: head and content.html, outline, page frame and tabs,
	 * body conversion, then the last page and outline.html. Returns the serialized tree.
	 */
	@Override
	protected String wordToHtml() throws IOException {

		// Only a template.ini in the output folder is consulted, and only non-empty values replace
		// the current script and stylesheet lists.
		String iniFile = this._outPath + File.separator + "template.ini";
		if (new File(iniFile).exists()) {
			IniReader reader = new IniReader(iniFile);
			String value = reader.getValue("editor", "cloud.editor.js.href");
			if (!StringUtils.isEmpty(value))
				this.wordHtmlJs = value;
			value = reader.getValue("wordHtmlCss", "audit.html.word.css");
			if (!StringUtils.isEmpty(value))
				this.wordHtmlCss = value;
		}
		// Head content: a UTF-8 meta tag, a title and inline scripts.
		HtmlElement headerElement = this._html.appendElement("head");
		HtmlElement element = headerElement.appendElement("meta");
		element.setAttribute("http-equiv", "Content-Type");
		element.setAttribute("content", "text/html; charset=utf-8");
		headerElement.appendElement("title").appendText("HE");

		// 级联菜单
		XmtTemplate template = documentMapping3.getTemplate();
		// Uses the mapping's template first and falls back to the document's own template.
		if (template == null) {
			template = this.getTemplate();
		}
		if (template != null) {
			// Each cascade select adds one entry to a global selectSource object, keyed by select
			// name. For example, selectSource["name"] = followed by the select's options2Json()
			// output.
			List<XmtSelect> cascdeSelects = template.getOptions().getCascadeSelects();
			if (cascdeSelects != null && cascdeSelects.size() > 0) {
				HtmlElement script = headerElement.appendElement("script");
				script.attr("type", "text/javascript");
				StringBuilder scriptBuilder = new StringBuilder();
				// The "selectSource || {}" form keeps entries that an earlier script already
				// defined instead of replacing the object.
				scriptBuilder.append("var selectSource = selectSource || {};");
				for (XmtSelect select : cascdeSelects) {
					scriptBuilder.append("selectSource[\"").append(select.getName()).append("\"] = ");
					scriptBuilder.append(select.options2Json()).append(";");
				}
				script.setInnerText(scriptBuilder.toString());
			}
		}

		HtmlElement script = headerElement.appendElement("script");
		script.attr("type", "text/javascript");
		StringBuilder scriptBuilder = new StringBuilder();
		// pageLenth is the number of menu sections. This call also caches the section list for
		// getSectionIndex.
		scriptBuilder.append(
				" var pageLenth = " + this.sectionList().size() + ";var currentPage = 1 ; ");
		scriptBuilder.append(" function initTab() { selectTab(currentPage); } ");
		script.setInnerText(scriptBuilder.toString());

		if (!StringUtils.isEmpty(this.wordHtmlJs)) {
			// For example, "a.js|b.js" gives two script tags, in that order.
			String[] splits = StringUtils.split(this.wordHtmlJs, "|");
			for (String s : splits) {
				element = headerElement.appendElement("script");
				element.attr("type", "text/javascript");
				element.attr("src", s);
			}
		}
		if (!StringUtils.isEmpty(this.wordHtmlCss)) {
			String[] splits = StringUtils.split(this.wordHtmlCss, "|");
			for (String s : splits) {
				element = headerElement.appendElement("link");
				element.attr("type", "text/css").attr("rel", "stylesheet");
				element.attr("href", s);
			}
		}
		// The anchor_scroll marker is added before the first save and removed after it, so only
		// content.html contains it.
		this.bodyElement = this._html.appendElement("body");
		HtmlElement markPageElement = this.bodyElement.appendElement("a");
		markPageElement.attr("id", "anchor_scroll");

		// Saved before any body content is converted, so content.html holds only the head and the
		// marker anchor. Later pages are serialized after the head is removed.
		ByteArrayOutputStream ost = new ByteArrayOutputStream();
		this._html.getOwnerDocument().save(ost);
		StringBuilder builder = new StringBuilder(ost.toString("UTF-8"));
		// 去一多余空格去掉
		int p = -1;
		// The serializer escapes the "&nbsp;" text appended elsewhere into "&amp;nbsp;". Deleting
		// the four characters after '&' turns each back into "&nbsp;". The scan runs backwards, so
		// deletions never shift positions still to be searched. A match cannot start within five
		// characters before the previous one, so resuming at p - 5 misses nothing.
		p = builder.lastIndexOf("&amp;nbsp;", builder.length() - 1);
		while (p != -1) {
			builder.delete(p + 1, p + 5);
			p = builder.lastIndexOf("&amp;nbsp;", p - 5);
		}
		// The XHTML 1.0 Transitional doctype is prefixed to content.html only. Page files get no
		// doctype.
		IOHelper.saveAsFile(("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">"
				+ builder.toString()).getBytes("UTF-8"), this._outPath + File.separator + "content.html");
		// Removing these here keeps the head and marker out of every page saved later from the
		// same tree.
		this._html.removeChild(headerElement);
		this.bodyElement.removeChild(markPageElement);

		// 创建大纲
		this.outlineTree2 = new OutlineTree();
		// With paragraph caching on, each outline node's tag holds its WdParagraph. The
		// paragraph-to-node map below depends on this.
		this.outlineTree2.setCacheWdParagraph(true);
		this.outlineTree2.loadOutline(this._document);
		List<OutlineNode> outlineList = this.outlineTree2.getOutlineList();

		// 去一些在导航的智能标签
		DocumentMapping dMap = _document.getMapping();
		// Drops outline nodes whose parent section tag maps to a SmartTag MapSection. Those
		// sections get no HTML in convertContentControl either.
		boolean hasRemove = false;
		for (OutlineNode node : outlineList) {
			String tag = node.getParentSectionTag();
			if (StringUtils.isEmpty(tag))
				continue;
			IMapInfo info = dMap.getMapping(tag);
			if (info instanceof MapSection) {
				MapSection map = (MapSection) info;
				if (map != null && map.getUsage() == UsageType.SmartTag) {
					node.getParentNode().removeChild(node);
					hasRemove = true;
					continue;
				}
			}

		}
		// The list is fetched again after removals, so the later loops see only nodes still in the
		// tree.
		if (hasRemove)
			outlineList = this.outlineTree2.getOutlineList();

		// The first page, "page0", is registered before conversion. The outline must have at least
		// one node, because its first node is assigned this page.
		PageInfo pageInfo = new PageInfo();
		pageInfo.setPageId(this.currentPageId);
		this.currentPage = pageInfo;
		this.pageInfos2.put(pageInfo.getPageId(), pageInfo);
		outlineList.get(0).setPageId(this.currentPageId);
		// 段落找到对应的 大纲节点
		this.paragraphOutlineNodes2 = new HashMap<>();
		for (OutlineNode node : outlineList) {
			if (node.getTag() instanceof WdParagraph) {
				WdParagraph tag = (WdParagraph) node.getTag();
				this.paragraphOutlineNodes2.put(tag, node);
			}
		}

		// Conversion starts at the document element when there is one, otherwise at the document
		// node itself.
		XdmElement root = this._document;
		XdmElement body = this._document.getDocumentElement();
		if (body != null)
			root = body;

		// 收集样式，主要是页面样式
		this.collectStyleProperties(root, this.sectionOrientations);

		// 生成框架
		this.tabElement = this.bodyElement.appendElement("div").attr("id", "Tab");

		// 左边部分(菜单列表)
		PageContent tabMenuElement = new PageContent(this.htmlDocument);
		// The left menu box holds one li tab per section, plus an optional attachment tab.
		tabMenuElement.attr("class", "Menubox");

		this.tabElement.appendChild(tabMenuElement);
		HtmlElement menuElement = tabMenuElement.appendElement("ul");

		// Tab numbers are 1-based and match the ids getSectionIndex gives section divs, so
		// selectTab(N) can pair tab_N with the div whose id is N.
		int index = 1;
		// 文档章节菜单
		for (MapSection section : this.sectionList()) {
			HtmlElement li = menuElement.appendElement("li");
			if (index == 1) {
				li.setAttribute("class", "hover");
			}
			li.appendText(section.getTitle());
			// Titles longer than 240/23 characters get 240 px, all others 135 px. For example, a
			// 4-character title gives 92, so 135 px, and an 11-character title gives 253, so 240
			// px.
			int len = section.getTitle().length() * 23;
			len = len > 240 ? 240 : 135;
			li.setAttribute("style", "width:" + len + "px");
			li.setAttribute("id", "tab_" + index);
			li.setAttribute("onClick", "selectTab(" + index + ")");
			index += 1;
		}

		if (!StringUtils.isEmpty(this.attachmentPage)) {
			HtmlElement li = menuElement.appendElement("li");
			if (index == 1) {
				li.setAttribute("class", "hover");
			}
			li.appendText("附件列表");
			// The attachment tab has the fixed id tab_999. It is marked hover only when there are
			// no section tabs.
			li.setAttribute("id", "tab_" + 999);
			li.setAttribute("style", "width:135px");
			li.setAttribute("onClick", "openAttachmentPage('" + this.attachmentPage + "')");
		}
		// 生成右侧框架
		if ("landscape".equals(sectionOrientations.get(1))) {
			// A landscape first page, from the first pgSz, widens the frame to 1100 px and the
			// content box to 960 px. Otherwise no width is set.
			tabElement.attr("style", "width:1100px");
			PageContent rightSide = new PageContent(this.htmlDocument);
			rightSide.attr("class", "Contentbox");
			this.contentElement = rightSide;
			this.tabElement.appendChild(contentElement);
			contentElement.attr("style", "width:960px");
			this.landscape = true;
		} else {
			PageContent rightSide = new PageContent(this.htmlDocument);
			rightSide.attr("class", "Contentbox");
			this.contentElement = rightSide;
			this.tabElement.appendChild(contentElement);
			this.landscape = false;
		}

		this.pageIndex = 1;
		HtmlElement divMark = this.contentElement;

		// Each call returns the container for the next sibling. After a section-break paragraph
		// this becomes the fresh PageContent from addPage, so later content goes to the new page.
		for (XdmNode node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.isElement()) {
				divMark = this.convertElement((XdmElement) node, divMark);
			}
		}

		// Scans the finished tree for p and a elements whose parent is a div. The loop that
		// follows detaches them before the last page is written.
		for (XdmNode node = this._html.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.isElement()) {
				this.saveDrawingImage((XdmElement) node);
			}
		}
		// An element can be collected twice, once as a sibling and once on its own visit. The
		// parent check skips any that are already detached.
		for (XdmElement element2 : this.pendingElements) {
			if (element2.parent() != null) {
				element2.getParent().removeChild(element2);
			}
		}
		this.pendingElements.clear();
		// The HTML left after the last page control, or the whole body if there was none, is saved
		// under the current page id.
		saveHtmlPage(this.currentPageId, this.htmlDocument);

		// 去掉末尾的“文档结束”节点
		OutlineNodeCollection nodes = this.outlineTree2.getRootNode().getNodes();
		// A trailing root outline node whose text is "文档结束" (end of document) is left out of the
		// navigation outline.
		if (nodes.size() > 0 && StringUtils.equals("文档结束", nodes.get(nodes.size() - 1).getText()))
			nodes.remove(nodes.size() - 1);

		this.outlineJson = JSonHelper.fromObject(nodes);

		// The outline JSON is written to a file named outline.html and also kept for
		// getOutlineJson.
		IOHelper.saveAsFile(outlineJson.getBytes("UTF-8"), _outPath + File.separator + "outline.html");

		return this._html.toString();
	}

	/**
	 * Collects p and a elements whose parent is a div. It checks the element itself and each
	 * following sibling, then recurses into the element's children. Since the top-level loop also
	 * visits those siblings, some elements are added more than once.
	 */
	private void saveDrawingImage(XdmElement element2) {
		if (element2 == null || !element2.isElement())
			return;
		XdmElement parent2 = element2.getParent();
		if (StringUtils.equals("div", parent2 != null ? parent2.getLocalName() : "")
				&& (StringUtils.equals("p", element2.getLocalName())
						|| StringUtils.equals("a", element2.getLocalName()))) {
			this.pendingElements.add(element2);
		}

		for (XdmNode node = element2.getNextSibling(); node != null; node = node.getNextSibling()) {
			if (!node.isElement())
				continue;
			XdmElement element = (XdmElement) node;
			if (StringUtils.equals("div", parent2 != null ? parent2.getLocalName() : "")) {
				if (StringUtils.equals("p", element.getLocalName())
						|| StringUtils.equals("a", element.getLocalName())) {
					this.pendingElements.add(element);
				}
			}
		}
		for (XdmNode node = element2.getFirstChild(); node != null; node = node.getNextSibling())
			if (node.isElement())
				this.saveDrawingImage((XdmElement) node);
	}

	/**
	 * Walks the tree depth-first in document order. Each pgSz stores its orient value under
	 * pageIndex and then increments it, so the first pgSz gets key 1 on a fresh instance.
	 */
	private void collectStyleProperties(XdmElement e, HashMap<Integer, String> map) {
		for (XdmNode child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.isElement()) {
				if ("pgSz".equals(child.getLocalName())) {
					String orient = child.getAttributeValue(WordDocument.orient);
					map.put(this.pageIndex, orient);
					this.pageIndex += 1;
				}
				this.collectStyleProperties((XdmElement) child, map);
			}
		}
	}

	/**
	 * Finds a pic:pic descendant, then its blipFill/blip child, and loads the image by the blip's
	 * embed relationship id. The file name is the part of the image key after the last '/'. For
	 * example, "media/image1.png" is saved as images/image1.png. Returns "" when there is no
	 * picture, no image, no output path, or the write fails.
	 */
	private String saveDrawingImage2(XdmElement element) {
		if (element == null)
			return "";

		XdmElement pic = XdmHelper.Element(XdmHelper.descendantAny(element, WordDocument.picPic),
				new String[] { "blipFill", "blip" });
		if (pic == null)
			return "";

		String embed = pic.getAttributeValue(WordDocument.embed);
		Pair<String, InputStream> img = this._document.getImage(embed);
		if (img != null && !StringUtils.isEmpty(this._outPath)) {
			int p = img.key.lastIndexOf("/");
			String imgName = img.key.substring(p + 1);

			try {
				// The images folder is joined with a literal backslash, not File.separator.
				IOHelper.saveAsFile(img.value,
						StorageGate.makePath(this._outPath + "\\" + "images", imgName));
				return imgName;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Dispatches on the element's local name. The returned element is where following siblings
	 * should go. Only the "p" branch changes it, and only to the PageContent that addPage creates
	 * after a section break.
	 */
	private HtmlElement convertElement(XdmElement element, HtmlElement parent) throws IOException {
		String localName = element.getLocalName();
		if ("tbl".equals(localName)) {
			this.convertTable(element, parent);
		} else if ("p".equals(localName)) {
			if (element instanceof WdParagraph) {
				HtmlElement temp = this.convertParagraph((WdParagraph) element, parent);
				if (temp != null)
					parent = temp;
			}
		} else if ("r".equals(localName)) {
			// Inside a hyperlink, runs whose rPr has webHidden are skipped. Outside hyperlinks
			// every run is converted.
			if (!this.inHyperlink || XdmHelper.element(element, "rPr", "webHidden") == null)
				this.convertChildren(element, parent);
		} else if ("pPr".equals(localName)) {
			// A listString attribute on paragraph properties becomes a leading span with the list
			// text and a trailing space, plus the numbering attributes copied from the paragraph.
			String str = element.getAttributeValue(WordDocument.listString);
			if (!StringUtils.isEmpty(str)) {
				HtmlElement xhtmlElement = parent.appendElement("span");
				xhtmlElement.appendText(str + " ");
				xhtmlElement.setAttribute("numId", element.getAttributeValue(IQName.get("http://www.gbicc.net", "numId")));
				xhtmlElement.setAttribute("numText", element.getAttributeValue(IQName.get("http://www.gbicc.net", "numText")));
				xhtmlElement.setAttribute("numFmt", element.getAttributeValue(IQName.get("http://www.gbicc.net", "numFmt")));
				xhtmlElement.setAttribute("numVal", element.getAttributeValue(IQName.get("http://www.gbicc.net", "numVal")));
			}
			this.convertChildren(element, parent);
		} else if ("drawing".equals(localName)) {
			String file = this.saveDrawingImage2(element);
			// save pic object file
			if (!StringUtils.isEmpty(file))
				parent.appendElement("img").attr("src", "images/" + file);
		} else if ("hyperlink".equals(localName)) {
			this.convertHyperlink(element, parent);
		} else if ("bookmarkStart".equals(localName)) {
			this.convertBookmark(element, parent);
		} else if ("t".equals(localName)) {
			String text = element.getInnerText();
			boolean spanFlag = false;
			// With xml:space="preserve", spaces are replaced by "&nbsp;" text so they survive in
			// HTML. The entity is restored when the page is saved.
			if ("preserve".equals(element.getAttributeValue(WordDocument.xmlSpace))) {
				// spanFlag is set for preserved text and read nowhere else.
				spanFlag = true;
				text = StringUtils.replace(text, " ", "&nbsp;");
			}
			// The style comes from the first element child of the enclosing run. When the run has
			// no rPr, that element is this t itself, which has no element children, so only the
			// margin is emitted.
			HtmlElement span = parent.appendElement("span", this.outputDocument);
			this.styleBuilder.setLength(0);
			this.styleBuilder.append("margin:0cm;");
			XdmElement rPr = XdmHelper.firstElement(element.getParent());
			if (rPr != null)
				this.appendRunStyles(rPr, styleBuilder);

			span.attr("style", styleBuilder.toString());
			span.appendText(text);
		} else if ("sdt".equals(localName)) {
			int flag = 0;
			// Every sdt element is assumed to be a WdContentControl. It is matched to the mapping
			// by its tag.
			WdContentControl ctrl = (WdContentControl) element;
			IMapInfo info = this._document.getMapping().getMapping(ctrl.getTag());
			if (info != null) {
				if ("t334".equals(info.getName()))
					flag = 2;
				switch (info.getMapType()) {
				// A placeholder becomes a span tagged with g-map, and the control's children go
				// inside it.
				case Placeholder: {
					HtmlElement elementX1 = parent.appendElement("span");
					elementX1.attr("g-map", info.getName());
					this.convertChildren(element, elementX1);
					MapPlaceholder mapPlaceholder = (MapPlaceholder) info;
					// A page placeholder opens a new page: a PageInfo is registered and made
					// current, and enterPageControl writes the previous page. Any other
					// placeholder is only recorded for the current page's .map.
					if (mapPlaceholder.isPage()) {
						PageInfo pageInfo = new PageInfo(mapPlaceholder);
						this.pageInfos2.put(pageInfo.getPageId(), pageInfo);
						this.currentPage = pageInfo;
						this.enterPageControl(ctrl, info, elementX1);
					} else {
						this.pendingMapInfos.add(info);
					}
					// Context buttons are added last, so they follow the placeholder's converted
					// content.
					if (!StringUtils.isEmpty(mapPlaceholder.getCtxButton()))
						this.appendContextButtons(mapPlaceholder, elementX1);
					break;
				}
				// Sections and every other map type go to convertContentControl. A section then
				// also gets the option documents of sections that name it as their primary.
				case Section:
				default: {
					this.convertContentControl(ctrl, info, parent);
					if (info instanceof MapSection) {
						this.appendSectionDocuments((MapSection) info, parent);
					}
					break;
				}
				}
			} else {
				// A control with no mapping entry adds no wrapper. Its children are converted in
				// place.
				this.convertChildren(element, parent);
			}
		} else if ("br".equals(localName)) {
			parent.appendElement("br", this.outputDocument);
		} else {
			this.convertChildren(element, parent);
		}
		return parent;
	}

	/**
	 * ctxButton holds '|'-separated "action:label" entries. For example, "save:Save|help:Help"
	 * gives two spans, and the first calls parent.onCtxButton(this, 'save:Save'). Entries with
	 * fewer than two ':' parts are skipped. Quotes are removed from each entry so it cannot break
	 * the quoted onclick argument.
	 */
	private void appendContextButtons(MapPlaceholder mapPlaceholder, HtmlElement xhtmlElement) {
		String contextBtns = mapPlaceholder.getCtxButton();
		String[] splits = StringUtils.split(contextBtns, '|');
		HtmlElement element = xhtmlElement;
		// When the container is not a p, buttons go into its first p child if one exists, so they
		// sit on the same line as the placeholder text.
		if (!"p".equals(xhtmlElement.getLocalName())) {
			List<XdmElement> pList = XdmHelper.GetTypedChildren(xhtmlElement, "p");
			if (pList.size() > 0)
				element = (HtmlElement) pList.get(0);
		}
		if (element == null)
			element = xhtmlElement;
		for (String s : splits) {
			String[] parts = StringUtils.split(s, ':');
			if (parts.length < 2)
				continue;
			HtmlElement span = element.appendElement("span");
			span.setInnerText(parts[1]);
			span.attr("action", parts[0]);
			span.attr("class", "help_link");
			contextBtns = StringUtils.replace(StringUtils.replace(s, "\"", ""), "'", "");
			span.attr("onclick", "parent.onCtxButton(this, '" + contextBtns + "');");
		}
	}

	@Override
	public Map<String, PageInfo> getPageInfo() {
		return this.pageInfos2;
	}

	/**
	 * Returns the nearest WdParagraph ancestor of the control. Failing that, it returns the first
	 * child paragraph of the control that has an outline node. Otherwise it returns null.
	 */
	private WdParagraph findParentParagraph(WdContentControl ctrl) {
		WdParagraph paragraph = null;
		XdmElement p = ((IWordControl) ctrl).getParent();
		while (p != null) {
			if (p instanceof WdParagraph) {
				paragraph = (WdParagraph) p;
				break;
			}
			p = p.getParent();
		}
		if (paragraph == null) {
			for (XdmElement element : XdmHelper.GetTypedChildren(ctrl, "p")) {
				if (element instanceof WdParagraph) {
					WdParagraph findParagraph = (WdParagraph) element;
					OutlineNode node = paragraphOutlineNodes2.get(findParagraph);
					if (node != null)
						return findParagraph;
				}
			}
		}
		return paragraph;
	}

	/**
	 * Climbs from the span to the ancestor whose parent is a PageContent, meaning the top-level
	 * block on the page. Returns null when the span is not under any PageContent.
	 */
	private XdmElement findPageContentChild(HtmlElement span) {
		XdmElement e = span;
		while (e != null) {
			if (e.getParent() instanceof PageContent)
				return e;
			e = e.getParent();
		}
		return null;
	}

	/**
	 * Switches to the control's page and writes everything gathered so far as the previous page.
	 * The order matters. The block holding the control is detached first so it is not written with
	 * the old page. The control's outermost map info is removed from the pending list so it goes
	 * into the new page's .map. After the save, the frame is rebuilt with only that block, and the
	 * info is added back.
	 */
	private void enterPageControl(WdContentControl ctrl, IMapInfo info, HtmlElement span)
			throws IOException {
		String beginPageId = this.currentPageId;
		this.currentPageId = ctrl.getSourceTag();

		// The outline node of the heading paragraph gets the new page id, so navigation opens the
		// right page file.
		WdParagraph paragraph = this.findParentParagraph(ctrl);
		if (paragraph != null) {
			OutlineNode node = this.paragraphOutlineNodes2.get(paragraph);
			if (node != null)
				node.setPageId(this.currentPageId);
		}

		XdmElement contentChild = null;
		XdmElement contentElement = null;
		XdmElement bodyMark = null;

		XdmElement childOfContent = this.findPageContentChild(span);
		IMapInfo pendingInfo = null;

		// When the span has no PageContent ancestor, nothing is detached or reset, and the new
		// page keeps all earlier content.
		if (childOfContent != null) {
			contentChild = childOfContent;
			contentElement = childOfContent.getParent();
			bodyMark = contentElement.getParent();
			contentElement.removeChild(childOfContent);
		}
		// Stops at the outermost ancestor of info, the one whose parent is null or the owning
		// document.
		for (pendingInfo = info; pendingInfo != null; pendingInfo = pendingInfo.getParent()) {
			if (pendingInfo.getParent() == null || pendingInfo.getParent() == pendingInfo.getOwnerDocument())
				break;
		}
		if (pendingInfo != null)
			this.pendingMapInfos.remove(pendingInfo);

		this.saveHtmlPage(beginPageId, this.outputDocument);
		// Body and content box are cleared and refilled with the frame div and the detached block.
		// The menu inside the frame stays, while earlier w_page divs and earlier content are
		// dropped.
		if (bodyMark != null) {
			contentElement.removeAll();
			contentElement.appendChild(contentChild);
			this.bodyElement.removeAll();
			this.bodyElement.appendChild(bodyMark);
		}
		if (pendingInfo != null)
			this.pendingMapInfos.add(pendingInfo);
	}

	/**
	 * Page id to the names of all map infos that were pending when that page was saved. Written as
	 * the .page file.
	 */
	private Map<String, Set<String>> pageNames = new HashMap<>();
	/**
	 * Map infos met since the last page save. saveHtmlPage writes them into the page's .map and
	 * .all files and then clears the list.
	 */
	private List<IMapInfo> pendingMapInfos = new ArrayList<>();
	private List<MapSection> sectionList;
	/**
	 * Set by item-type controls. convertTable resets it for each cell to decide whether the cell
	 * gets the "cs" class.
	 */
	private boolean hasControl;
	/**
	 * Counters that give each radio group (n1, n2, …) and each checkbox group (x1, x2, …) a
	 * document-wide unique name.
	 */
	private int radioCount = 0;
	private int checkboxCount = 0;
	/**
	 * When set, table-cell items become input or textarea elements and comboboxes become bare
	 * select elements.
	 */
	private boolean standardControl = false;
	/**
	 * Caches one TupleKey per tuple, so key items can be recognized when their controls are
	 * converted.
	 */
	private Map<ITuple, TupleKey> tupleKeys = new HashMap<>();
	private boolean inHyperlink;

	/**
	 * Serializes the tree and restores nbsp entities the same way as content.html. It writes
	 * <pageId>.html, then the page's .map, its .all bundle and its entry in pageNames.
	 */
	private void saveHtmlPage(String pageId, HtmlDocument sourceDocument) throws IOException {
		ByteArrayOutputStream ost = new ByteArrayOutputStream();
		HtmlDocument htmlDoc = sourceDocument != null ? sourceDocument : this.htmlDocument;
		htmlDoc.save(ost);
		StringBuilder builder = new StringBuilder(ost.toString("UTF-8"));
		// 去一多余空格去掉
		int p = -1;
		p = builder.lastIndexOf("&amp;nbsp;", builder.length() - 1);
		while (p != -1) {
			builder.delete(p + 1, p + 5);
			p = builder.lastIndexOf("&amp;nbsp;", p - 5);
		}
		IOHelper.saveAsFile(builder.toString().getBytes("UTF-8"),
				(this._outPath + File.separator + pageId + ".html"));

		List<IMapInfo> mapList = new ArrayList<>();
		Set<String> depend = new HashSet<>();
		// Every pending name counts as a dependency of the page. Only top-level infos (no parent,
		// or the owning document as parent) go into the .map list, without duplicates.
		for (IMapInfo info : this.pendingMapInfos) {
			depend.add(info.getName());
			if (info.getParent() != null && info.getParent() != info.getOwnerDocument()) {
				continue;
			}
			if (!mapList.contains(info))
				mapList.add(info);
		}

		this.pageNames.put(pageId, depend);

		// The trimmed JSON of the top-level infos is written alone as <pageId>.map and embedded in
		// the .all file.
		String str = JSonHelper.fromObjectWithTrim(mapList, ignoreKey);
		IOHelper.saveAsFile(str.getBytes("UTF-8"), this._outPath + File.separator + pageId + ".map");

		Map<String, Object> allValue = new HashMap<>();
		allValue.put("html", builder.toString());
		Map<String, String> map = new HashMap<>();
		for (IMapInfo info : mapList)
			collectItemValues(map, info);

		// The .all file is built by hand: {"isSuccess": true,"ref":{...},"map":[...], followed by
		// the JSON of allValue with its leading '{' cut off, so its "html" entry finishes the same
		// object.
		IOHelper.saveAsFile(
				("{\"isSuccess\": true,\"ref\":" + JSonHelper.fromObject(map) + ",\"map\":" + str + ","
						+ JSonHelper.fromObject(allValue).substring(1)).getBytes("UTF-8"),
				this._outPath + File.separator + pageId + ".all");

		// Clearing here means the next page's .map starts empty, except for what enterPageControl
		// adds back.
		this.pendingMapInfos.clear();
	}

	/**
	 * Maps each direct MapItem child with a concept to its name, with ':' in the concept replaced
	 * by '_'. For example, "a:b" becomes key "a_b". Tuples with a concept are searched
	 * recursively. Items without a concept and other types are skipped. A repeated key keeps the
	 * last name.
	 */
	private void collectItemValues(Map<String, String> map, IMapInfo info) {
		if (info.getChildren() == null)
			return;
		for (IMapInfo info2 : info.getChildren()) {
			if (info2 instanceof MapItem && StringUtils.isNotEmpty(((MapItem) info2).getConcept())) {
				MapItem item = ((MapItem) info2);
				map.put(item.getConcept().replace(":", "_"), item.getName());
			} else if (info2 instanceof MapTuple && StringUtils.isNotEmpty(((MapTuple) info2).getConcept())) {
				this.collectItemValues(map, info2);
			}
		}
	}

	/**
	 * Records an image entry under the item's name for the current page. Chart details (data,
	 * path, size) are filled only when pieData is set.
	 */
	private void savePictureInfo(WdContentControl ctrl, MapItemType mapItem) {
		ImageInfo ii = new ImageInfo();
		ii.setPageId(this.currentPageId);
		if (!StringUtils.isEmpty(mapItem.getPieData())) {
			ii.setPilot("pie");
			StringBuilder parentNames = new StringBuilder();
			// Ancestor names are joined root-first with '/', stopping at the DocumentMapping. For
			// example, an item under T2 under T1 gives "T1/T2".
			IMapInfo pm = mapItem.getParent();
			while (pm != null) {
				if (pm instanceof DocumentMapping)
					break;
				if (parentNames.length() > 0)
					parentNames.insert(0, "/");
				parentNames.insert(0, pm.getName());
				pm = pm.getParent();
			}
			ii.setControlPath(parentNames.toString());
			// Each '|' entry of the form "key:label" is stored as is. Any other entry is taken as
			// a control name and labeled with that control's title, or with the name when the
			// title is empty. Names with no matching control are reported on stderr and skipped.
			String[] splits = StringUtils.split(mapItem.getPieData(), '|');
			for (String str : splits) {
				String[] parts = StringUtils.split(str, ':');
				if (parts.length == 2) {
					ii.getData().put(parts[0], parts[1]);
				} else {
					IMapInfo iInfo = this.documentMapping3.getMapping(str);
					IWordControl ctrlRef = this._document.getContentControlFromName(str);
					if (ctrlRef != null) {
						String labelRef = ctrlRef.getTitle();
						if (StringUtils.isEmpty(labelRef))
							labelRef = str;
						ii.getData().put(str, labelRef);
					} else {
						System.err.println("picture.pieData lost ref control :" + str);
					}

				}

			}
			XdmElement pExtent = XdmHelper.Element(ctrl,
					new String[] { "sdtContent", "p", "r", "drawing", "inline", "extent" });
			// Extent values are EMUs, 914400 to the inch, converted at 96 px per inch. For
			// example, cx 1828800 gives 192 px.
			if (pExtent != null) {
				String width = pExtent.getAttributeValue("cx");
				if (!StringUtils.isEmpty(width))
					ii.setWidth((int) (Double.valueOf(width) * 96 / 914400));
				width = pExtent.getAttributeValue("cy");
				if (!StringUtils.isEmpty(width))
					ii.setHeight((int) (Double.valueOf(width) * 96 / 914400));
			}
		}
		imageInfos2.put(mapItem.getName(), ii);
	}

	/**
	 * Returns the 1-based position of the section in the cached sorted list. When the section is
	 * absent it returns the list size, so 0 for an empty list.
	 */
	private int getSectionIndex(MapSection info) {
		if (this.sectionList == null)
			this.sectionList = this.sectionList();
		int i = 0;
		for (MapSection section : this.sectionList) {
			i += 1;
			if (section.equals(info))
				return i;
		}
		return i;
	}

	/**
	 * Collects mapping sections that have children, keyed by helpId when set, otherwise by name.
	 * It sorts the keys as strings, so "s10" comes before "s2", and a repeated key keeps the last
	 * section seen. The result is cached, and later calls return the same list.
	 */
	private List<MapSection> sectionList() {
		if (this.sectionList != null)
			return this.sectionList;

		Map<String, MapSection> mapByKey = new HashMap<>();

		Map<String, IMapInfo> allMap = this._document.getMapping().getAllMapping();
		for (IMapInfo info : allMap.values()) {
			if (info instanceof MapSection) {
				MapSection section = (MapSection) info;
				if (section == null)
					continue;
				if (section.getChildren().isEmpty())
					continue;
				String fileName = section.getName();
				if (StringUtils.isNotEmpty(section.getHelpId()))
					fileName = section.getHelpId();
				mapByKey.put(fileName, section);
			}
		}

		String[] array = new String[mapByKey.keySet().size()];
		mapByKey.keySet().toArray(array);
		Arrays.sort(array);
		List<MapSection> sectionList = new ArrayList<MapSection>();
		for (String name : array)
			sectionList.add(mapByKey.get(name));
		this.sectionList = sectionList;
		return sectionList;
	}

	/**
	 * Only for a section with a primarySection value. It finds every other section whose
	 * primarySection equals this section's name, and converts each one from options/<name>.docx
	 * into a div inside the container. A missing file is logged and skipped.
	 */
	private void appendSectionDocuments(MapSection mapSection, HtmlElement xhtmlContainer) {
		if (StringUtils.isEmpty(mapSection.getPrimarySection()))
			return;
		List<MapSection> sections = new ArrayList<>();
		DocumentMapping dmapping = mapSection.getOwnerDocument();
		Map<String, IMapInfo> mapInfos = dmapping.getAllMapping();
		for (IMapInfo info : mapInfos.values()) {
			if (!(info instanceof MapSection))
				continue;
			MapSection section = (MapSection) info;
			if (section == mapSection)
				continue;
			if (StringUtils.equals(mapSection.getName(), section.getPrimarySection())) {
				if (!sections.contains(section))
					sections.add(section);
			}
		}

		for (MapSection sec : sections) {
			// The option section is added to the pending list before its file is checked, so it is
			// recorded for the page even when the file is missing.
			this.pendingMapInfos.add(sec);
			File file = new File(
					this._outPath + File.separator + "options" + File.separator + sec.name + ".docx");
			if (!file.exists()) {
				LoggingService.warn("Section选项文件不存在：" + file.getName());
				continue;
			}
			InputSource source = new InputSource();
			source.setSystemId(file.getName());
			InputStream docStream = IOHelper.toInputStream(file);
			source.setByteStream(docStream);
			WordDocument doc = null;
			try {
				doc = new WordDocument().open(source, WdOpenOption.All);
				XdmElement root = doc;
				XdmElement body = doc.getDocumentElement();
				if (body != null)
					root = body;
				HtmlElement divMark = null;
				String display = "display: block;";
				int index = 0;
				// The div carries the same id, tablename and name attributes as section divs from
				// convertContentControl, so the tab script treats it like a section.
				divMark = xhtmlContainer.appendElement("div", this.outputDocument);
				divMark.attr("g-map", sec.getName());
				divMark.attr("style", display);
				index = this.getSectionIndex(sec);
				divMark.attr("id", index + "");
				divMark.attr("tablename", sec.getTitle());
				divMark.attr("name", sec.getName());
				// The container returned by each conversion is reused, so the step buttons land in
				// whatever container the last element left.
				for (XdmNode node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
					if (node.isElement())
						divMark = this.convertElement((XdmElement) node, divMark);
				}
				// Unlike the section divs in convertContentControl, the last-step test here
				// compares the section index with the number of option sections found by this
				// call.
				int size = sections != null ? sections.size() : 0;
				if (index != 1) {
					HtmlElement button = divMark.appendElement("button");
					button.attr("onClick", "lastStep(" + index + ")");
					button.attr("style", "width: 180px;").appendText("上一步");
				}
				if (index != size) {
					HtmlElement button2 = divMark.appendElement("button");
					button2.attr("onClick", "nextStep(" + index + ")");
					button2.attr("style", "width: 180px;").appendText("下一步");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// The document and its stream are closed even when conversion throws. Close errors
				// are only printed.
				try {
					if (doc != null)
						doc.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				IOUtils.closeQuietly(docStream);
			}
		}

	}

	/**
	 * Walks all descendants, including the inside of controls. Each control whose source tag maps
	 * to an item type records its trimmed text under the item name. Empty text and the "(空)"
	 * (empty) placeholder are skipped.
	 */
	private void collectControlValues(XdmNode node, Map<String, String> map) {
		for (XdmNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.isElement()) {
				if (child instanceof WdContentControl) {
					WdContentControl ctrl = ((WdContentControl) child);
					IMapInfo info = this.documentMapping3.getMapping(ctrl.getSourceTag());
					if (info != null && info instanceof MapItemType) {
						String text = CLRString.trim(ctrl.getInnerText());
						if (!StringUtils.isEmpty(text) && !"(空)".equals(text))
							map.put(info.getName(), text);
					}
				}
				this.collectControlValues(child, map);
			}
		}
	}

	@Override
	public void setStandardControl(boolean standardControl) {
		this.standardControl = standardControl;
	}

	/**
	 * Special sections first store their item values in <name>.ctrl_text, written only when at
	 * least one value is found. SmartTag sections stop there, with no HTML and no pending entry.
	 * Every other info is recorded for the current page and converted by map type.
	 */
	private void convertContentControl(WdContentControl ctrl, IMapInfo info, HtmlElement xhtmlContainer)
			throws IOException {
		if (info instanceof MapSection) {
			MapSection section = (MapSection) info;
			if (section.getSpecial() != 0) {
				// 特殊部分，保存原始内容
				String fullName = StorageGate.makePath(this._outPath, info.getName() + ".ctrl_text");
				Map<String, String> valueMap = new HashMap<>();
				this.collectControlValues(ctrl, valueMap);
				if (valueMap.size() > 0) {
					IOHelper.saveAsFile(JSonHelper.fromObject(valueMap).getBytes("UTF-8"), fullName);
				}
			}
			if (section.getUsage() == UsageType.SmartTag)
				return;
		}
		this.pendingMapInfos.add(info);
		switch (info.getMapType()) {
		case Measure:
		case Item:
		case Dimension:
		case Multiple: {
			// Marks the enclosing table cell as holding an input control.
			this.hasControl = true;
			MapItemType mapItem = (MapItemType) info;
			ControlType controlType = mapItem.getControlType();
			StringBuilder classNames = new StringBuilder();
			// A picture becomes an img tagged with g-map, wrapped in a p styled from the control's
			// first paragraph when it has one. Chart pictures (pieData set) flag the page for
			// image building and record their image info. Plain pictures get the alt text "单击添加图片"
			// (click to add a picture).
			if (controlType == ControlType.Picture) {
				List<XdmElement> pList = XdmHelper.GetTypedChildren(ctrl, "p");
				if (pList.size() > 0) {
					HtmlElement pParent = xhtmlContainer.appendElement("p", this.outputDocument);
					classNames.setLength(0);
					this.appendRunStyles((XdmElement) pList.get(0), classNames);
					pParent.setAttribute("style", classNames.toString());
					xhtmlContainer = pParent;
				}
				HtmlElement element = xhtmlContainer.appendElement("img", this.outputDocument);
				element.attr("g-map", info.getName());
				if (!StringUtils.isEmpty(mapItem.getPieData())) {
					this.currentPage.setBuildImage(true);
					this.savePictureInfo(ctrl, mapItem);
				} else {
					element.attr("alt", "单击添加图片");
				}
				break;
			}

			// The control's current text is handed to setDefaultHtmlScale for Multiple items.
			if (info.getMapType() == MapType.Multiple)
				((MapItemType) info).setDefaultHtmlScale(ctrl.getInnerText());

			TupleKey tupleKey = null;
			if (mapItem.getParent() instanceof ITuple) {
				// 是元组中的成员，看是否元组的主属性
				ITuple tuple = (ITuple) mapItem.getParent();
				tupleKey = this.tupleKeys.get(tuple);
				if (tupleKey != null && tupleKey.isKeyItem(mapItem.getConcept())) {
					mapItem.setWordText(StringHelper.trimWhitespace(ctrl.getInnerText()));
				}
			}

			String text = ctrl.getInnerText();
			// Prompt text containing "单击此处" (click here) is cleared in the control itself as well
			// as in the output.
			if (StringUtils.contains(text, "单击此处")) {
				ctrl.setText("");
				text = "";

			}

			// Text that is blank after trimming and removing ideographic spaces (U+3000) is
			// emptied, and styles come from the control's sdtPr/rPr. Otherwise they come from the
			// first rPr inside sdtContent.
			if (StringUtils.isEmpty(text.trim().replace("\u3000", ""))) {
				text = "";
				XdmElement sdtPr = XdmHelper.element(ctrl, "sdtPr");
				if (sdtPr != null) {
					XdmElement elemRPr = XdmHelper.element(sdtPr, "rPr");
					if (elemRPr != null)
						this.appendRunStyles(elemRPr, classNames);
				}
			} else {
				XdmElement sdtContent = XdmHelper.element(ctrl, "sdtContent");
				if (sdtContent != null) {
					XdmElement elemRPr = XdmHelper.descendantAny(sdtContent, WordDocument.rPr);
					if (elemRPr != null)
						appendRunStyles(elemRPr, classNames);
				}
			}

			if (controlType == ControlType.Combobox) {
				HtmlElement seleConatiner = null;
				// A non-Multiple combobox without standardControl is wrapped in a span that holds
				// g-map. Otherwise the select carries g-map itself, with class "input".
				if (info.getMapType() != MapType.Multiple && !standardControl) {
					seleConatiner = xhtmlContainer.appendElement("span", outputDocument);
					seleConatiner.attr("g-map", info.getName());
					seleConatiner = seleConatiner.appendElement("select", this.outputDocument);
				} else {
					seleConatiner = xhtmlContainer.appendElement("select", this.outputDocument);
					seleConatiner.attr("g-map", info.getName());
					seleConatiner.setAttribute("class", "input");
				}
				XmtSelect select = this._document.getTemplate().getOptions()
						.getSelectById(mapItem.getSelectOptions());
				// Options come from the template select whose id is the item's selectOptions
				// value. When none is marked default, an empty-valued option is put first and
				// selected, so the form starts blank. An unknown id leaves the select empty.
				if (select != null) {
					boolean defaultSet = false;
					for (XmtOption option : select.getOptions()) {
						HtmlElement optionElement = seleConatiner.appendElement("option", this.outputDocument)
								.attr("value", option.getValue());
						if (option.isDefault()) {
							defaultSet = true;
							optionElement.attr("selected", "true");
						}

						optionElement.appendText(option.getText());

					}
					if (!defaultSet) {
						HtmlElement optionElement = outputDocument.createHtmlElement("option");
						seleConatiner.insertBefore(optionElement, seleConatiner.firstChild());
						optionElement.attr("value", "");
						optionElement.attr("selected", "true");
					}
				}
				break;
			} else if (controlType == ControlType.Radio) {
				HtmlElement xhtmlElement = xhtmlContainer.appendElement("span", this.outputDocument);
				xhtmlElement.attr("g-map", info.getName());
				XdmElement sdtContent = XdmHelper.element(ctrl, "sdtContent");
				if (sdtContent != null) {
					XdmElement elemRPr = XdmHelper.descendantAny(sdtContent, WordDocument.rPr);
					if (elemRPr != null)
						appendRunStyles(elemRPr, classNames);
				}
				xhtmlElement.setAttribute("style", classNames.toString());
				this.radioCount += 1;
				String radioName = "n" + String.valueOf(this.radioCount);
				xhtmlElement.attr("radio", radioName);

				XmtSelect select = this._document.getTemplate().getOptions()
						.getSelectById(mapItem.getSelectOptions());
				if (select != null) {
					for (XmtOption option : select.getOptions()) {
						HtmlElement optionElement = xhtmlElement.appendElement("input", this.outputDocument)
								.attr("type", "radio").attr("name", radioName).attr("value", option.getValue());
						if (option.isDefault())
							optionElement.attr("checked", "true");
						xhtmlElement.appendText(option.getText());
					}
				}
				break;
			} else if (controlType == ControlType.CustomCheckbox) {
				// Replaces the container's whole style attribute with left alignment.
				xhtmlContainer.attr("style", "text-align: left !important;");
				HtmlElement xhtmlElement = xhtmlContainer.appendElement("span", this.outputDocument);
				XdmElement sdtContent = XdmHelper.element(ctrl, "sdtContent");
				if (sdtContent != null) {
					XdmElement elemRPr = XdmHelper.descendantAny(sdtContent, WordDocument.rPr);
					if (elemRPr != null)
						appendRunStyles(elemRPr, classNames);
				}
				xhtmlElement.setAttribute("style", classNames.toString());
				// Each option becomes a labelled checkbox carrying g-map and the shared group
				// name, followed by a br.
				this.checkboxCount++;
				String name = "x" + String.valueOf(this.checkboxCount);
				xhtmlElement.attr("checkbox", name);
				XmtSelect select = this._document.getTemplate().getOptions()
						.getSelectById(mapItem.getSelectOptions());
				if (select != null) {
					for (XmtOption option : select.getOptions()) {
						HtmlElement labelEle = xhtmlElement.appendElement("label", this.outputDocument);
						labelEle.addClass("input");
						HtmlElement optionElement = labelEle.appendElement("input", this.outputDocument)
								.attr("g-map", info.getName()).attr("type", "checkbox").attr("name", name)
								.attr("value", option.getValue());
						if (option.isDefault())
							optionElement.attr("checked", "true");
						labelEle.appendText(" " + option.getText());
						xhtmlElement.appendElement("br");
					}
				}
				break;
			}
			// Inside a table cell, plain items become span elements, CellText and TextArea become
			// div elements, and so does any item in a one-column row whose control holds
			// paragraphs. standardControl overrides this with textarea for TextArea and input for
			// everything else.
			if (this.tableCellColumns > 0) {
				String pType = "span";
				if (controlType == ControlType.CellText || controlType == ControlType.TextArea) {
					pType = "div";
				}
				if (this.tableCellColumns == 1) {
					List<XdmElement> pList = XdmHelper.GetTypedChildren(ctrl, "p");
					if (pList.size() > 0) {
						pType = "div";
					}
				}
				if (this.standardControl)
					pType = (controlType == ControlType.TextArea ? "textarea" : "input");
				HtmlElement pParent = xhtmlContainer.appendElement(pType, this.outputDocument);
				pParent.attr("g-map", info.getName());
				// A textarea makes its parent cell span three columns.
				if (pType == "textarea")
					pParent.getParent().setAttribute("colSpan", "3");

				if (this.standardControl) {
					pParent.setAttribute("class", "input");
					// Standard inputs get the text as their value unless it is empty or
					// "(空)"/"（空）" (empty, in ASCII or full-width brackets). Other elements show
					// the text as content. Collected run styles are not applied in this branch.
					if (!StringUtils.isEmpty(text) && !"(空)".equals(text) && !"（空）".equals(text)) {
						pParent.setAttribute("value", text);
					}
				} else {
					pParent.appendText(text);
				}
			} else {
				// Outside tables, a div is used when the control holds paragraphs or is a
				// TextArea, otherwise a span. When paragraphs exist, the first paragraph's styles
				// replace those collected earlier.
				List<XdmElement> pList = XdmHelper.GetTypedChildren(ctrl, "p");
				String pType = pList.size() > 0 || controlType == ControlType.TextArea ? "div" : "span";
				HtmlElement pParent = xhtmlContainer.appendElement(pType, this.outputDocument);
				pParent.attr("g-map", info.getName());
				pParent.appendText(text);
				if (pList.size() > 0) {
					classNames.setLength(0);
					this.appendRunStyles((XdmElement) pList.get(0), classNames);
				}
				pParent.setAttribute("style", classNames.toString());
			}
			break;
		}
		case Tuple:
		case AxisTuple: {
			ITuple tuple = ((ITuple) info);
			// Builds and caches the tuple's key before its member items are converted, so their
			// key items can be recognized.
			if (!StringUtils.isEmpty(tuple.getPrimaryConcept())) {
				this.getTupleKey(tuple);
			}

			// 段落中有默认行的元组按段落转换，其余按默认方式处理
			if (tuple.getDefaultRows() > 0 && xhtmlContainer.getLocalName().toLowerCase().intern() == "p") {
				HtmlElement pParent = xhtmlContainer;
				pParent.attr("g-map", info.getName());
				this.convertChildren(ctrl, pParent);
				break;
			}
		}
		default:
			// Sections become block div elements with id, tablename and name attributes. Other
			// infos become a span. Children are converted inside either one.
			String pType = info instanceof MapSection ? "div" : "span";

			HtmlElement ciElementElement = xhtmlContainer.appendElement(pType, this.outputDocument);
			ciElementElement.attr("g-map", info.getName());
			int index = 0;
			if (info instanceof MapSection) {
				ciElementElement.attr("style", "display: block;");
				index = this.getSectionIndex((MapSection) info);
				ciElementElement.attr("id", index + "");
				ciElementElement.attr("tablename", ((MapSection) info).getTitle());
				ciElementElement.attr("name", info.getName());
			}

			this.convertChildren(ctrl, ciElementElement);

			// Step buttons link sections in sorted order. With 3 sections, index 1 gets only next,
			// index 2 gets both, and index 3 gets only previous. The nbsp text is restored to an
			// entity when the page is saved.
			if (info instanceof MapSection) {
				int size = this.sectionList != null ? this.sectionList.size() : 0;
				if (index != 1) {
					HtmlElement button = ciElementElement.appendElement("button");
					button.attr("onClick", "lastStep(" + index + ")");
					button.attr("style", "width: 180px;").appendText("上一步");
					ciElementElement.appendText("&nbsp;&nbsp;&nbsp;");
				}
				if (index != size) {
					HtmlElement button2 = ciElementElement.appendElement("button");
					button2.attr("onClick", "nextStep(" + index + ")");
					button2.attr("style", "width: 180px;").appendText("下一步");
				}

			}
			break;
		}
	}

	/**
	 * Returns null when the tuple has no primary concept. Otherwise it parses the key once per
	 * tuple and reuses it.
	 */
	private TupleKey getTupleKey(ITuple map) {
		if (StringUtils.isEmpty(map.getPrimaryConcept()))
			return null;
		TupleKey key = this.tupleKeys.get(map);
		if (key == null) {
			key = TupleKey.parse(map, null);
			this.tupleKeys.put(map, key);
		}
		return key;
	}

	/**
	 * Called at a section break. Appends a new w_page div with its own content box to the body,
	 * sized by the orientation of the next pgSz. For example, the first break reads index 2.
	 * Returns the new content box, which becomes the container for following siblings.
	 */
	private HtmlElement addPage()
	{
		// With pageIndex at -1 it returns null, and convertElement then keeps its current
		// container.
		if (this.pageIndex == -1)
			return null;
		this.pageIndex = this.pageIndex + 1;
		this.tabElement = this.bodyElement.appendElement("div").attr("class", "w_page");
		if ("landscape".equals(this.sectionOrientations.get(this.pageIndex))) {
			tabElement.attr("style", "width:1100px");
			contentElement = this.outputDocument.createPageContent();
			this.tabElement.appendChild(contentElement);
			contentElement.attr("style", "width:960px");
			this.landscape = true;
		} else {
			contentElement = this.outputDocument.createPageContent();
			this.tabElement.appendChild(contentElement);
			this.landscape = false;
		}
		return this.contentElement;
	}

	/**
	 * Inside the link, runs check the flag to skip webHidden text. The finally block resets it
	 * even when conversion throws.
	 */
	private void convertHyperlink(XdmElement element, HtmlElement xhtmlElement) throws IOException {
		HtmlElement anchor = xhtmlElement.appendElement("a", this.outputDocument);
		anchor.attr("href", "#" + element.getAttributeValue(WordDocument.anchor));
		this.inHyperlink = true;
		try {
			this.convertChildren(element, anchor);
		} finally {
			this.inHyperlink = false;
		}
	}

	/**
	 * A bookmark becomes a named anchor with class a_mark. The nbsp text keeps the anchor from
	 * being empty, and the entity is restored when the page is saved.
	 */
	private void convertBookmark(XdmElement element, HtmlElement xhtmlElement) throws IOException {
		HtmlElement mark = xhtmlElement.appendElement("a", this.outputDocument);
		String name = element.getAttributeValue(WordDocument.name);
		mark.attr("name", name);
		mark.attr("class", "a_mark");
		mark.appendText("&nbsp;");

		this.convertChildren(element, mark);
	}

	/**
	 * Turns run or paragraph property elements into CSS declarations, recursing into nested rPr,
	 * pPr and sdtPr. Each element's val is read first. If that read throws, value keeps the
	 * previous element's val.
	 */
	private StringBuilder appendRunStyles(XdmElement rPr, StringBuilder builder)
	{
		String key = "";
		String value = "";
		// When a cs element is present, font size comes from szCs instead of sz.
		boolean isLargeSize = XdmHelper.childrenAny(rPr, WordDocument.cs) != null;
		XdmNode node = rPr.getFirstChild();
		while (node != null) {
			if (node.isElement()) {
				key = node.getLocalName();
				try {
					value = node.getAttributeValue(WordDocument.val);
				} catch (Exception e) {
				}
				// jc values are copied straight into text-align.
				if ("jc".equals(key)) {
					builder.append("text-align:").append(value).append("; ");
				} else if ("rFonts".equals(key)) {
					String ascii = node.getAttributeValue(WordDocument.ascii);
					if (!StringUtils.isEmpty(ascii))
						builder.append("font-family:").append(ascii).append("; ");
				} else if ("sz".equals(key)) {
					// Sizes are in half-points. For example, sz 21 gives 10.5pt. The sz rule is
					// marked !important, the szCs rule is not.
					if (!isLargeSize)
						builder.append("font-size:").append(Integer.parseInt(value) / 2.0).append("pt !important; ");
				} else if ("szCs".equals(key)) {
					if (isLargeSize)
						builder.append("font-size:").append(Integer.parseInt(value) / 2.0).append("pt; ");
				} else if ("ind".equals(key)) {
					builder.append("text-indent:").append(this.getIndentPixels((XdmElement) node)).append("px;");
				} else if ("b".equals(key)) {
					builder.append("font-weight:bold; ");
				} else if ("color".equals(key)) {
					// The color value is written as a hex color. For example, FF0000 gives
					// #FF0000.
					builder.append("color:#").append(value).append("; ");
				} else if ("highlight".equals(key))
					builder.append("background:").append(value).append("; ");
				else if ("spacing".equals(key)) {
					// Line-based spacing is multiplied by 0.156. For example, beforeLines 100
					// gives margin-top 15.6pt. A missing or unreadable value is ignored.
					try {
						String before = node.getAttributeValue(WordDocument.beforeLines);
						if (!StringUtils.isEmpty(before))
							builder.append("margin-top:").append(Integer.parseInt(before) * 0.156).append("pt; ");
					} catch (Exception ex) {
					}
					try {
						String after = node.getAttributeValue(WordDocument.afterLines);
						if (!StringUtils.isEmpty(after))
							builder.append("margin-bottom:").append(Integer.parseInt(after) * 0.156).append("pt; ");
					} catch (Exception ex) {
					}
				} else if ("rPr".equals(key) || "pPr".equals(key) || "sdtPr".equals(key)) {
					this.appendRunStyles((XdmElement) node, builder);
				}
			}
			node = node.getNextSibling();
		}

		return builder;
	}

	/**
	 * Converts each child element in order. When a child returns a PageContent, because a section
	 * break started a new page, later siblings go into it. The last container is returned so
	 * callers can continue there.
	 */
	private HtmlElement convertChildren(XdmElement element, HtmlElement parent)
			throws IOException {
		for (XdmNode child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.isElement()) {
				HtmlElement temp = this.convertElement((XdmElement) child, parent);
				if (temp instanceof PageContent)
					parent = temp;
			}
		}
		return parent;
	}

	/**
	 * Section-break paragraphs emit no p and start a new page through addPage. Any other paragraph
	 * becomes a p with inline styles from indent, font and alignment, and with s_ classes from its
	 * styles.
	 */
	private HtmlElement convertParagraph(WdParagraph paragraph, HtmlElement xhtmlContainer)
			throws IOException {
		// A paragraph with a pid gets an anchor named "book_<pid>" before it, as a scroll target.
		String guid = paragraph.getAttributeValue(WordDocument.pid);
		if (!StringUtils.isEmpty(guid)) {
			HtmlElement mark = xhtmlContainer.appendElement("a");
			mark.attr("name", "book_" + guid);
			mark.attr("class", "a_mark");
			mark.appendText("&nbsp;");
		}
		// The outline node records the page id current at this point, so a heading after a page
		// control points to the new page.
		OutlineNode outNode = this.paragraphOutlineNodes2.get(paragraph);
		if (outNode != null) {
			outNode.setPageId(this.currentPageId);
		}

		XdmElement elementSectPr = XdmHelper.element(paragraph.getProperty(), "sectPr");
		if (elementSectPr != null)
			return this.addPage();

		String style = null;
		HtmlElement pParent = xhtmlContainer.appendElement("p", this.outputDocument);
		style = "";
		// Indent comes from an ind element in the paragraph's first child, using the same
		// twip-to-pixel rounding as getIndentPixels.
		XdmElement indNode = XdmHelper.element(paragraph.firstChild(), "ind");
		if (indNode != null) {
			style = "text-indent:" + this.getIndentPixels(indNode) + "px;";
		}

		String font = "";
		XdmElement elementFont = XdmHelper.Element(paragraph,
				new String[] { "pPr", "rPr", "rFonts" });
		if (elementFont != null) {
			font = elementFont.getAttributeValue(WordDocument.ascii);
			if (!StringUtils.isEmpty(font)) {
				style = style + "font-family:" + font + ";";
			}
		}

		String textAlign = paragraph.getTextAlign();
		XdmHelper.firstElement(paragraph.getParent());
		// Left alignment is not written, since it is the default.
		if (!"left".equals(textAlign))
			style = style + "text-align:" + textAlign + ";";

		if (!StringUtils.isEmpty(style))
			pParent.attr("style", style);
		this.styleBuilder.setLength(0);
		this.appendStyleClasses(paragraph, this.styleBuilder);
		if (this.styleBuilder.length() > 0)
			pParent.attr("class", this.styleBuilder.toString());
		HtmlElement parent = this.convertChildren(paragraph, pParent);
		// Outside tables, an empty paragraph gets zero margin and a nbsp, so the blank line still
		// takes space in the HTML.
		if (this.tableCellColumns == 0 && pParent.firstChild() == null) {
			pParent.attr("style", "margin:0px");
			pParent.appendText("&nbsp;");
		}
		// Returns the new PageContent when the children started a page, so following siblings move
		// there. Otherwise it returns the original container, never the p.
		return parent instanceof PageContent ? parent : xhtmlContainer;
	}

	/**
	 * Collects pStyle and rStyle values as "s_<val> " classes, recursing into pPr, rPr, r and
	 * sdtPr. For example, pStyle Heading1 gives "s_Heading1 ". Because runs are searched too,
	 * character styles join the paragraph's class list.
	 */
	private void appendStyleClasses(XdmElement parapgraph, StringBuilder classesBuilder) {
		String key = "";
		String value = "";
		XdmNode node = parapgraph.getFirstChild();
		while (node != null) {
			if (node.isElement()) {
				key = node.getLocalName();
				try {
					value = node.getAttributeValue(WordDocument.val);
				} catch (Exception ex) {
				}
				if ("pStyle".equals(key) || "rStyle".equals(key)) {
					classesBuilder.append("s_").append(value).append(" ");
				} else if ("rPr".equals(key) || "pPr".equals(key) || "r".equals(key) || "sdtPr".equals(key)) {
					this.appendStyleClasses((XdmElement) node, classesBuilder);
				}
			}
			node = node.getNextSibling();
		}
	}

	/**
	 * For each primary cell whose content control passes the isDecedantOf(cell, ctrl) check,
	 * rearranges nodes so the control ends up as the cell's last child. The cell's other children,
	 * all except tcPr, move into the control's content.
	 */
	private void relocateCellControls(WdTable table) {
		for (WdLogicRow logicRow : table.getLogicRows()) {
			WdLogicCell logicCell = null;
			for (WdLogicCell lc : logicRow.getCells()) {
				logicCell = lc;
				WdCell cell = logicCell.getPrimaryCell();
				WdContentControl ctrl = cell.getContentControl();
				if (ctrl != null) {
					if (XdmHelper.isDecedantOf(cell, ctrl)) {
						XdmElement parent = ((IWordControl) ctrl).getParent();
						parent.insertAfter(cell, ctrl);
						XdmElement content = ctrl.getContent();
						XdmNode next = null;
						// next is read before the node moves, because appendChild takes the node
						// out of the cell's child list.
						for (XdmNode node = cell.getFirstChild(); node != null; node = next) {
							next = node.getNextSibling();
							if(node.getLocalName().equals("tcPr"))
								continue;
							content.appendChild(node);
						}
						cell.appendChild(ctrl);
					}
				}
			}
		}
	}

	/**
	 * Anything that is not a WdTable is converted as plain children. A table is normalized and its
	 * cell controls relocated before any HTML is made.
	 */
	private void convertTable(XdmElement element, HtmlElement xhtmlContainer) throws IOException{
		if (!(element instanceof WdTable)) {
			this.convertChildren(element, xhtmlContainer);
			return;
		}
		WdTable table = (WdTable) element;
		// 表格未修正前，禁止继续处理
		table.NormalizeMatrix();
		this.relocateCellControls(table);
		HtmlElement xhtmlTable = xhtmlContainer.appendElement("table", this.outputDocument);
		// A table with any row wrapped in a content control gets class dataTable, otherwise
		// infoTable.
		xhtmlTable.attr("class", isDataTable(table) ? "dataTable" : "infoTable").attr("border", "0");
		String value = "";
		int tabW = 0;
		XdmElement elementTableW = XdmHelper.descendantAny(table, WordDocument.tblW);
		if (elementTableW != null) {
			value = elementTableW.getAttributeValue(WordDocument.w);
			tabW = Integer.parseInt(value);
		}
		// The outer row's column count and control flag are saved here, so a table nested in a
		// cell restores them for the enclosing cell.
		int outerColumns = this.tableCellColumns;
		boolean outerHasControl = this.hasControl;
		int rowIndex = -1;
		for (WdLogicRow logicRow : table.getLogicRows()) {
			++rowIndex;

			HtmlElement xhtmlRow = xhtmlTable.appendElement("tr", this.outputDocument);
			// The physical row is looked up by the logical row's index, so the two lists are
			// expected to line up one to one.
			WdRow wdRow = (WdRow) table.getRows().get(rowIndex);
			// A row wrapped by a content control, seen as the row's grandparent, records its
			// mapping for the page, caches a tuple key when the mapping is a tuple, and tags the
			// tr with the control's tag.
			if (wdRow.getParent().getParent() instanceof WdContentControl) {
				WdContentControl elementSdtRow = (WdContentControl) wdRow.getParent().getParent();
				IMapInfo m = this._document.getMapping().getMapping(elementSdtRow.getTag());
				if (m != null) {
					this.pendingMapInfos.add(m);
					if (m instanceof ITuple)
						this.getTupleKey((ITuple) m);
				}

				xhtmlRow.attr("g-map", elementSdtRow.getTag());
			}
			int colIndex = -1;
			this.tableCellColumns = logicRow.getCells().size();
			for (WdLogicCell logicCell : logicRow.getCells()) {
				++colIndex;
				WdCell cell = logicCell.getPrimaryCell();
				HtmlElement xhtmlCell;
				// Merged positions other than the merge's primary cell produce no td. No colspan
				// or rowspan is written.
				if(logicCell.isMergeCell() && !logicCell.IsPrimaryCell(rowIndex, colIndex))
					continue;
				xhtmlCell = xhtmlRow.appendElement("td", this.outputDocument);

				this.hasControl = false;
				for (XdmNode child = cell.getFirstChild(); child != null; child = child.getNextSibling())
					if (child.isElement())
						this.convertElement((XdmElement) child, xhtmlCell);

				// Cells whose conversion met no item control get class "cs".
				if (this.hasControl == false)
					xhtmlCell.attr("class", "cs");
			}
			this.tableCellColumns = outerColumns;
		}
		this.hasControl = outerHasControl;
	}

	/**
	 * True as soon as any row's grandparent is a WdContentControl. A table with no rows returns
	 * false.
	 */
	private boolean isDataTable(WdTable table) {
		boolean hasControl = false;
		int rowIndex = -1;
		for (WdLogicRow logicRow : table.getLogicRows()) {
			++rowIndex;

			WdRow wdRow = (WdRow) table.getRows().get(rowIndex);
			if (wdRow.getParent().getParent() instanceof WdContentControl) {
				hasControl = true;
				break;
			}
		}
		return hasControl;
	}
}
