/*
 * Converts a Word document into a standalone HTML page and a separate outline page, or converts
 * one content control into an HTML fragment. Both ToHtml overloads set document and outPath, then
 * call buildHtml. buildHtml writes CSS classes taken from the document styles, builds the outline
 * from an OutlineTree, records the orientation of each section, and walks the body through
 * renderNode. Rendering opens a new page div when a section break changes orientation, and
 * drawings are written to outPath/images. The html and outline builders, pageIndex, inLandscape
 * and pageOrientations are shared across these methods and never reset, so one instance handles
 * one conversion.
 */
package org.dalvibex.word.tagging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.utils.XdmHelper;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.util.Pair;

public class OpenXml2SinglePage {
	private WdContentControl control;
	private WordDocument document;
	private String outPath;

	/**
	 * Maps the 1-based section number to the orient attribute of its pgSz. A missing entry, or any
	 * value other than "landscape", is treated as portrait.
	 */
	private HashMap<Integer, String> pageOrientations = new HashMap<Integer, String>();
	/**
	 * Counts sections twice: first while collectPageOrientations numbers the pgSz elements, then
	 * again from 1 as renderNode meets each sectPr.
	 */
	private Integer pageIndex = 1;
	/**
	 * Tracks the orientation of the page div that is currently open; renderTable uses it to choose
	 * a width of 960 or 620.
	 */
	private boolean inLandscape = true;// 是否为横排模板
	private ServerContext serverContext;

	public ServerContext getServerContext() {
		return serverContext;
	}

	public void setServerContext(ServerContext serverContext) {
		this.serverContext = serverContext;
	}

	/**
	 * Opens the package from the byte stream and the document with all options, using the system
	 * id as its name. Any exception is printed and "" is returned. revert in finally closes the
	 * package without saving.
	 */
	public String ToHtml(InputSource source, String outPath) {
		OPCPackage opc = null;
		try {
			opc = OPCPackage.open(source.getByteStream());
			WordDocument doc = (new WordDocument(opc)).open(source.getSystemId(), opc, WdOpenOption.All);
			this.outPath = outPath;
			document = doc;
			return this.buildHtml();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (opc != null)
				opc.revert();
		}
		return "";
	}

	/**
	 * For a document that is already open; this overload does not close it.
	 */
	public String ToHtml(WordDocument doc, String outPath) {
		try {
			this.document = doc;
			this.outPath = outPath;
			return this.buildHtml();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Empty until a ToHtml call has run buildHtml.
	 */
	public String getOutlineHtml() {
		return outline.toString();
	}

	private void buildOutline(StringBuilder builder) {
		OutlineTree tree = new OutlineTree();
		tree.loadOutline(document);
		OutlineNode rootNode = tree.getRootNode();
		appendOutlineNodes(rootNode, builder, 0);
	}

	/**
	 * Levels 0 to 2 are emitted, so the outline has at most three nested lists. A node with a
	 * paragraph id links to content.html#book_<pid>, the anchor renderParagraph writes. A node
	 * without one still gets an li and its children.
	 */
	private void appendOutlineNodes(OutlineNode node, StringBuilder buffer, int level) {
		if (level >= 3)
			return;
		List<OutlineNode> ns = node.getNodes();
		String element = "ul";
		buffer.append("<").append(element).append(">");
		for (OutlineNode n : ns) {
			String pid = n.getParagraphId();
			buffer.append("<li>");
			if (!StringUtils.isEmpty(pid)) {
				buffer.append("<a target=\"main\" href=\"content.html#book_").append(escapeHtml(pid)).append("\">")
						.append(escapeHtml(n.getText())).append("</a>");
			}
			appendOutlineNodes(n, buffer, level + 1);
			buffer.append("</li>");
		}
		buffer.append("</").append(element).append(">");
	}

	public static String ToHtml(WdContentControl control) {
		OpenXml2SinglePage instance = new OpenXml2SinglePage();
		instance.control = control;
		return instance.renderControl();
	}

	private StringBuilder html = new StringBuilder();
	private StringBuilder outline = new StringBuilder();

	public StringBuilder getOutLine() {
		return outline;
	}

	/**
	 * Keys are "s_" plus the style id, matching the class names appendParagraphClasses writes. The
	 * link property is moved out of the content map into linkStyle so appendStyles can merge the
	 * linked rule.
	 */
	private HashMap<String, StyleInfo> collectStyles() {
		HashMap<String, StyleInfo> dic = new HashMap<String, StyleInfo>();
		if (document == null)
			return dic;
		for (WdStyle style : document.getStylesDocument().getStyles()) {
			StyleInfo info = new StyleInfo();
			info.setName("s_" + style.getStyleId());
			HashMap<String, String> content = new HashMap<String, String>();
			collectStyleProperties(style, content);
			String link = content.get("link");
			if (link != null)
				info.setLinkStyle("s_" + content.get("link"));
			content.remove("link");
			info.setContent(content);

			dic.put(info.getName(), info);
		}
		return dic;
	}

	/**
	 * Keys are CSS property prefixes that already include the colon, or the '#' for color, and
	 * appendStyles joins them straight to the value. sz val 24 gives "font-size:" → "12.0pt
	 * !important". A later entry overwrites an earlier one with the same key.
	 */
	private void collectStyleProperties(XdmElement element, HashMap<String, String> diction) {
		String keyword = "";
		String keyvalue = "";
		XdmNode nd = element.getFirstChild();
		while (nd != null) {
			if (nd.isElement()) {
				XdmElement child = (XdmElement) nd;
				keyword = nd.getLocalName();
				try {
					keyvalue = nd.getAttributeValue(WordDocument.val);
				} catch (Exception e) {
				}
				if ("jc".equals(keyword)) {
					diction.put("text-align:", keyvalue);
				} else if ("rFonts".equals(keyword)) {
					diction.put("font-family:", child.getAttributeValue(WordDocument.ascii));
				} else if ("sz".equals(keyword)) {
					diction.put("font-size:", ((double) Integer.parseInt(keyvalue) / 2) + "pt !important");
				} else if ("ind".equals(keyword)) {
					diction.put("text-indent:", "15px");
				} else if ("b".equals(keyword)) {
					diction.put("font-weight:", "bold");
				} else if ("color".equals(keyword)) {
					diction.put("color:#", keyvalue);
				} else if ("highlight".equals(keyword)) {
					diction.put("background:", keyvalue);
				} else if("link".equals(keyword)) {
					diction.put("link", keyvalue);
				} else if ("rPr".equals(keyword) || "pPr".equals(keyword) || "sdtPr".equals(keyword)) {
					collectStyleProperties(child, diction);
				}
			}
			nd = nd.getNextSibling();
		}
	}

	/**
	 * Writes one rule per style, such as ".s_Title{font-size:12.0pt !important; } ". The linked
	 * style's properties are appended only when the style has properties of its own, and coming
	 * last they win in CSS. HashMap order leaves the order of rules unspecified.
	 */
	private void appendStyles(HashMap<String, StyleInfo> dic) {
		StyleInfo info;
		if (dic == null || dic.size() <= 0)
			return;
		Set<String> keys = dic.keySet();
		for (String key : keys) {
			info = dic.get(key);
			html.append(".").append(escapeHtml(info.getName())).append("{");
			HashMap<String, String> content = info.getContent();
			if (content != null && content.size() > 0) {
				Set<String> styleKeys = content.keySet();
				for (String skey : styleKeys) {
					html.append(skey).append(escapeHtml(content.get(skey))).append("; ");
				}			
				StyleInfo linkInfo = dic.get(info.getLinkStyle());
				if(linkInfo!=null && linkInfo.getContent()!=null) {				
					content = linkInfo.getContent();
					styleKeys = content.keySet();
					for (String skey : styleKeys) {
						html.append(skey).append(escapeHtml(content.get(skey))).append("; ");
					}				
				}
			}
			html.append("} ");
		}
	}

	private String buildHtml() {
		html.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
		html.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
		html.append("<head>");
		html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
		html.append("<title></title>");

		// The outline page copies the head written so far, before the main CSS is added, so both
		// pages share doctype, meta and title but get different style blocks.
		outline.append(html.toString());
		outline.append(
				"<style>table p{margin:0px;} img{max-width:620px} a{color:#000;text-decoration: none;} a:hover{color:#000;} ul {list-style-type: none;  margin-left: -28px;} ul li{  white-space: nowrap;} ");
		outline.append("</style></head><body>");

		html.append(
				"<style>.w_page{background:#fff;width:800px;box-shadow:2px 2px 10px #909090;padding:50px 0px;margin:15px auto;} .w_page_content{margin:0px auto; width:620px;} body{background:#6c90c0;} table{max-width:960px;} table p{margin:0px;} img{max-width:620px} a{color:#000;text-decoration: none;} a:hover{color:#000;} ul {list-style-type: none;  margin-left: -28px;} ul li{  white-space: nowrap;} ");
		HashMap<String, StyleInfo> styles = collectStyles();
		appendStyles(styles);
		html.append("</style></head><body>");

		outline.append("<div id=\"book_mark\" style=\"font-size:12px;margin-left:-15px;color:#000;\">");
		buildOutline(outline);
		outline.append("</div></body></html>");

		// Uses the document element when there is one, otherwise the document node itself.
		XdmElement docElem = this.document;
		XdmElement documentElement = this.document.getDocumentElement();
		if (documentElement != null) {
			docElem = documentElement;
		}

		// orientations must be known before the first page is opened
		collectPageOrientations(docElem, pageOrientations);
		// Reset because collectPageOrientations moved pageIndex past the last section; rendering
		// counts from section 1 again.
		pageIndex = 1;
		if ("landscape".equals(pageOrientations.get(1))) {
			html.append("<div class=\"w_page\" style='width:1100px;' ><div class=\"w_page_content\" style='width:960px'>");
			inLandscape = true;
		} else {
			html.append("<div class=\"w_page\" ><div class=\"w_page_content\">");
			inLandscape=false;
		}

		XdmNode nd = docElem.getFirstChild();
		while (nd != null) {
			if (nd.isElement()) {
				XdmElement child = (XdmElement) nd;
				renderNode(child);
			}
			nd = nd.getNextSibling();
		}
		html.append("</div></div></body></html>");
		return html.toString();
	}

	/**
	 * Depth-first in document order, so the n-th pgSz found belongs to section n. A portrait
	 * section and then a landscape one give {1: null, 2: "landscape"}, since a missing orient
	 * attribute stores null.
	 */
	private void collectPageOrientations(XdmElement element, HashMap<Integer, String> dic) {
		XdmNode nd = element.getFirstChild();
		while (nd != null) {
			if (nd.isElement()) {
				XdmElement child = (XdmElement) nd;
				String tag = nd.getLocalName();
				if ("pgSz".equals(tag)) {
					dic.put(pageIndex, nd.getAttributeValue(WordDocument.orient));
					pageIndex += 1;
				}
				collectPageOrientations(child, dic);
			}
			nd = nd.getNextSibling();
		}
	}

	/**
	 * Renders the sdtContent children, or the control's own children if there is none, with no
	 * head, styles or page divs.
	 */
	private String renderControl() {
		XdmElement entiy = control;
		XdmElement xe = XdmHelper.element(control, "sdtContent");
		if (xe != null)
			entiy = xe;
		XdmNode nd = entiy.getFirstChild();
		while (nd != null) {
			if (nd.isElement()) {
				XdmElement child = (XdmElement) nd;
				renderNode(child);
			}
			nd = nd.getNextSibling();
		}

		return html.toString();
	}

	/**
	 * Follows pic:pic, then blipFill/blip, to the embed relationship id and fetches that image. It
	 * saves the image under the last path segment of its part name and returns that name. It
	 * returns "" when no blip is found, outPath is empty or the write fails, and then no img tag
	 * is emitted.
	 */
	private String saveImage(XdmElement element) {
		if (element == null)
			return "";
		XdmElement xePic = XdmHelper.descendantAny(element, WordDocument.picPic);
		XdmElement xe = XdmHelper.Element(xePic, new String[] { "blipFill", "blip" });
		if (xe == null)
			return "";
		String rid = xe.getAttributeValue(WordDocument.embed);
		Pair<String, InputStream> pair = document.getImage(rid);
		if (pair != null && !StringUtils.isEmpty(outPath)) {			
			int i = pair.key.lastIndexOf("/");
			String fileName = pair.key.substring(i + 1);
			try {
				IOHelper.saveAsFile(pair.value, StorageGate.makePath(outPath + File.separator + "images", fileName));
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}
			return fileName;
		}
		return "";
	}

	private void renderNode(XdmElement nd) {
		String tag = nd.getLocalName();
		if ("tbl".equals(tag)) {
			renderTable(nd);
		} else if ("p".equals(tag)) {
			if (nd instanceof WdParagraph)
				renderParagraph((WdParagraph) nd);
		} else if ("pPr".equals(tag)) {
			// The listString attribute, such as a list number, is written as text before the rest
			// of the paragraph properties render.
			String txt = nd.getAttributeValue(WordDocument.listString);
			if (!StringUtils.isEmpty(txt)) {
				html.append(escapeHtml(txt));
			}
			renderChildren(nd);
		} else if ("drawing".equals(tag)) {
			String img = saveImage(nd);			
			if (!StringUtils.isEmpty(img)) {				
				html.append("<img src=\"images/").append(img).append("\" />");
			}
		} else if ("hyperlink".equals(tag)) {
			renderHyperlink(nd);
		} else if ("bookmarkStart".equals(tag)) {
			renderBookmark(nd);
		} else if ("sectPr".equals(tag)) {
			// Only marks a section boundary; the children of sectPr are never rendered.
			this.startNewSection();
		} else if ("t".equals(tag)) {
			String txt = escapeHtml(nd.getInnerText());

			boolean preserved = false;
			if ("preserve".equals(nd.getAttributeValue(WordDocument.xmlSpace))) {
				preserved = true;
				txt = StringUtils.replace(txt, " ", "&nbsp;");
			}
			html.append("<span style=\" margin:0cm; ");
			// Inline style comes from the first child of the run that holds this text, normally
			// its rPr, and is escaped so it can sit inside the attribute.
			XdmElement firstChild = (XdmElement) nd.getParent().getFirstChild();
			if (firstChild != null) {
				html.append(escapeHtml(buildInlineStyle(firstChild).toString()));
			}
			html.append("\"");
			html.append(">");
			html.append(txt);
			html.append("</span>");
		} else {
			renderChildren(nd);
		}
	}

	/**
	 * A sectPr ends the current section, so the orientation looked up is that of the next one.
	 * Page divs are closed and reopened only when orientation changes: going from portrait to a
	 * section with no entry returns early and keeps the current page.
	 */
	private void startNewSection() {
		pageIndex += 1;
		if (inLandscape == "landscape".equals(pageOrientations.get(pageIndex)))
			return;
		html.append("</div></div><div class=\"w_page\" ");
		if ("landscape".equals(pageOrientations.get(pageIndex))) {
			html.append(" style='width:1100px;' ><div class=\"w_page_content\" style='width:960px'>");
			inLandscape = true;
		} else {
			html.append("><div class=\"w_page_content\">");
			inLandscape = false;
		}
	}

	/**
	 * Only the internal anchor attribute is used, giving href="#<anchor>".
	 */
	private void renderHyperlink(XdmElement nd) {
		html.append("<a  href=\"#").append(escapeHtml(nd.getAttributeValue(WordDocument.anchor))).append("\" >");
		renderChildren(nd);
		html.append("</a>");
	}

	/**
	 * Writes a named anchor so that hyperlinks with a matching "#name" can jump to it.
	 */
	private void renderBookmark(XdmElement nd) {
		html.append("<a  name=\"").append(escapeHtml(nd.getAttributeValue(WordDocument.name))).append("\" >");
		renderChildren(nd);
		html.append("</a>");
	}

	/**
	 * Follows the same keyword mapping as collectStyleProperties but builds a CSS string directly.
	 * Nested rPr, pPr and sdtPr styles are appended after their parent's. With a cs child, szCs 21
	 * gives "font-size:10.5pt; " and sz is ignored.
	 */
	private StringBuffer buildInlineStyle(XdmElement nd) {
		StringBuffer inlineStyle = new StringBuffer();
		String keyword = "";
		String keyvalue = "";
		boolean isCs = XdmHelper.childrenAny(nd, WordDocument.cs) != null; // 复杂样式
		XdmNode child = nd.getFirstChild();
		while (child != null) {
			if (child.isElement()) {
				XdmElement xeChild = (XdmElement) child;
				keyword = child.getLocalName();
				try {
					keyvalue = child.getAttributeValue(WordDocument.val);
				} catch (Exception e) {
				}
				if ("jc".equals(keyword)) {
					inlineStyle.append("text-align:").append(keyvalue).append("; ");
				} else if ("rFonts".equals(keyword)) {
					inlineStyle.append("font-family:").append(xeChild.getAttributeValue(WordDocument.ascii)).append("; ");
				} else if ("sz".equals(keyword)) {// 非复杂样式以sz为准
					if (isCs == false)
						inlineStyle.append("font-size:").append(((double) Integer.parseInt(keyvalue) / 2))
								.append("pt !important; ");
				} else if ("szCs".equals(keyword)) {// 复杂样式以szCs为准
					if (isCs == true)
						inlineStyle.append("font-size:").append(((double) Integer.parseInt(keyvalue) / 2)).append("pt; ");
				} else if ("ind".equals(keyword)) {
					inlineStyle.append("text-indent:15px;");
				} else if ("b".equals(keyword)) {
					inlineStyle.append("font-weight:").append("bold").append("; ");
				} else if ("color".equals(keyword)) {
					inlineStyle.append("color:#").append(keyvalue).append("; ");
				} else if ("highlight".equals(keyword)) {
					inlineStyle.append("background:").append(keyvalue).append("; ");
				} else if ("rPr".equals(keyword) || "pPr".equals(keyword) || "sdtPr".equals(keyword)) {
					StringBuffer childStyle = buildInlineStyle(xeChild);
					inlineStyle.append(childStyle);
				}
			}
			child = child.getNextSibling();
		}
		return inlineStyle;
	}

	private void renderChildren(XdmElement element) {
		XdmNode nd = element.getFirstChild();
		while (nd != null) {
			if (nd.isElement()) {
				XdmElement child = (XdmElement) nd;
				renderNode(child);
			}
			nd = nd.getNextSibling();
		}
	}

	/**
	 * A non-empty paragraph id gets an anchor named book_<pid>, which the outline links target.
	 */
	private void renderParagraph(WdParagraph p) {
		String pid = p.getAttributeValue(WordDocument.pid);
		if (!StringUtils.isEmpty(pid)) {
			html.append("<a  name=\"book_").append(escapeHtml(pid)).append("\" ></a>");
		}

		html.append("<p  style=\" ");
		String align = p.getTextAlign();
		XdmElement firstChild = (XdmElement) p.getParent().getFirstChild();

		if (!"left".equals(align)) {
			html.append("text-align:").append(escapeHtml(align)).append("\"");
		} else {
			html.append("\"");
		}
		html.append(" class=\"");
		// Classes come from every pStyle or rStyle under pPr, rPr, r or sdtPr: pStyle Heading1
		// plus rStyle Strong give class="s_Heading1 s_Strong ".
		appendParagraphClasses(p);
		html.append("\">");

		renderChildren(p);
		html.append("</p>");
	}

	private void appendParagraphClasses(XdmElement element) {
		String keyword = "";
		String keyvalue = "";
		XdmNode nd = element.getFirstChild();
		while (nd != null) {
			if (nd.isElement()) {
				XdmElement child = (XdmElement) nd;
				keyword = nd.getLocalName();
				try {
					keyvalue = nd.getAttributeValue(WordDocument.val);
				} catch (Exception e) {
				}
				if ("pStyle".equals(keyword) || "rStyle".equals(keyword)) {
					html.append("s_").append(escapeHtml(keyvalue)).append(" ");
				} else if ("rPr".equals(keyword) || "pPr".equals(keyword) || "r".equals(keyword)
						|| "sdtPr".equals(keyword)) {
					appendParagraphClasses(child);
				}
			}
			nd = nd.getNextSibling();
		}
	}

	/**
	 * Same table layout as the fragment renderer but without highlighting. The width follows the
	 * current page orientation: 960 in landscape, 620 otherwise.
	 */
	private void renderTable(XdmElement element) {
		if (!(element instanceof WdTable)) {
			renderChildren(element);
			return;
		}
		WdTable table = (WdTable) element;
		table.NormalizeMatrix();

		html.append("<table");
		html.append(
				" style=\"margin-left:5pt; border-collapse:collapse;mso-border-alt:solid windowtext .5pt; mso-padding-alt:0cm 5.4pt 0cm 5.4pt\"");
		html.append(" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" ");
		if (inLandscape)
			html.append("width=\"960\">");
		else
			html.append("width=\"620\">");
		int irow = -1;
		for (WdLogicRow logicRow : table.getLogicRows()) {
			irow++;
			html.append("<tr>");
			int icol = -1;
			List<WdLogicCell> cells = logicRow.getCells();
			for (WdLogicCell cell : cells) {
				icol++;
				WdCell primaryCell = cell.getPrimaryCell();
				boolean merged = cell.isMergeCell();
				// Cells covered by a merge are skipped so the primary cell's colspan and rowspan
				// fill their place.
				if (merged && !cell.IsPrimaryCell(irow, icol))
					continue;
				html.append("<td ");

				if (merged) {
					int span = primaryCell.getGridSpanCount();
					if (span > 1)
						html.append(" colspan=\"").append(span).append("\"");
					span = cell.getRowSpan();
					if (span > 1)
						html.append(" rowspan=\"").append(span).append("\"");
				}
				String vA = "top";
				XdmElement xePr = XdmHelper.element(primaryCell, "tcPr");
				if (xePr != null) {
					XdmElement xeVa = XdmHelper.element(xePr, "vAlign");
					if (xeVa != null) {
						vA = xeVa.getAttributeValue(WordDocument.val);
						if ("center".equals(vA))
							vA = "middle";
					}
				}
				if (!"middle".equals(vA))
					html.append(" valign=\"").append(escapeHtml(vA)).append("\"");
				html.append(">");

				// A lone left-aligned paragraph renders inline without a p; otherwise each
				// paragraph is wrapped and gets its own anchor and classes.
				List<WdParagraph> ps = XdmHelper.GetTypedChildren(primaryCell, "p");
				if (ps.size() != 1) {
					for (WdParagraph p : ps) {
						renderParagraph(p);
					}
				} else {
					if ("left".equals(ps.get(0).getTextAlign())) {
						renderChildren(ps.get(0));
					} else {
						renderParagraph(ps.get(0));
					}
				}
				html.append("</td>");
			}
			html.append("</tr>");
		}
		html.append("</table>");
	}

	/**
	 * Null passes through unchanged; only & < > " and ' are turned into entities.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
