/*
 * Turns an HTML fragment bound to a Word content control or table cell into WordprocessingML
 * elements and splices them into that control or cell. The static parse methods return early when
 * the value has no angle brackets, bind a new converter to the control or cell, run the instance
 * parse and then insertParseResult. The instance parse uses jsoup. Bodies of text and
 * attribute-free p, div and br come back as plain text. Anything else is regrouped by
 * wrapLooseContent and walked by convertChildren, which dispatches to the table, row, cell,
 * paragraph, text, line-break and image converters, all sharing currentContainer, the ParseContext
 * parent pointer and the styleHierarchy stack pushed and popped in step with the jsoup tree.
 */
package org.dalvibex.word.tagging.html;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.util.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.ParseResult;
import org.dalvibex.word.tagging.SdtPosition;
import org.dalvibex.word.tagging.StylesDocument;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdElement;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdR;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdStyle;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.utils.XdmHelper;
import org.xml.sax.InputSource;

import system.io.FastByteArrayInputStream;
import system.io.IOHelper;
import system.lang.CLRString;
import system.lang.Decimal;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.XdmNodeType;
import system.qizx.util.basic.PathUtil;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.ext.http.HttpRestException;
import system.xmlmind.util.Base64;

public class HtmlJsoupConverter {
	private static final Logger logger = LoggerFactory.getLogger(HtmlJsoupConverter.class);
	private WordDocument wordDocument;

	/**
	 * Characters always treated as whitespace, checked before Character.isWhitespace; the list
	 * matters for U+00A0, which Character.isWhitespace rejects as a no-break space, so a no-break
	 * space inside a value is still removed by trim.
	 */
	final static char[] whitespaceChars = { '\u3000', ' ', '\t', '\n', '\r', '\u00A0' };

	/**
	 * Lower-case tag names whose opening tag makes isHtmlContent report a string as HTML; the set
	 * mixes block and inline tags, so "<span>" or "<b>" is enough, while an unlisted tag such as
	 * "<font>" on its own is not.
	 */
	final static Set<String> blockTags = new HashSet<String>();
	/**
	 * The only element tags isPlainContent accepts; a body built from text plus these tags is
	 * flattened to plain text instead of Word markup.
	 */
	final static HashSet<String> breakTags = new HashSet<String>();
	static {
		String[] sp = new String[] { "a", "b", "blockquote", "br", "caption", "cite", "code", "col", "colgroup", "dd",
				"div", "dl", "dt", "em", "h1", "h2", "h3", "h4", "h5", "h6", "i", "img", "li", "ol", "p", "pre",
				"q", "small", "span", "strike", "strong", "sub", "sup", "table", "tbody", "td", "tfoot", "th",
				"thead", "tr", "u", "ul" };
		for (String string : sp) {
			blockTags.add(string);
		}
		breakTags.add("p");
		breakTags.add("div");
		breakTags.add("br");
	}

	/**
	 * Order of checks matters: characters strictly between '0' and '9', '-' and '.' return false
	 * before any lookup, then the explicit list catches the full-width and no-break spaces, and
	 * Character.isWhitespace covers the remaining Unicode spaces and control whitespace such as
	 * form feed.
	 */
	public static boolean isWhitespace(char c) {
		if (c > '0' && c < '9')
			return false;

		if (c == '-' || c == '.')
			return false;

		for (int i = 0; i < whitespaceChars.length; i++) {
			if (c == whitespaceChars[i])
				return true;
		}

		if (Character.isWhitespace(c))
			return true;

		return false;
	}

	/**
	 * 删除字符串中所有的空白字符
	 */
	public static String trim(String source) {
		// Walking from the end means deleteCharAt only shifts characters already examined, so no
		// index is skipped; for "a b" followed by a newline the result is "ab". A null source
		// throws from the StringBuilder constructor.
		StringBuilder sb = new StringBuilder(source);
		int len = sb.length();

		// 从末尾开始向前遍历，删除空白字符
		for (int i = len - 1; i > -1; i--) {
			char c = sb.charAt(i);
			if (isWhitespace(c)) {
				sb.deleteCharAt(i);
			}
		}
		return sb.toString();
	}

	/**
	 * The document may be null when the static parse finds an owner that is not a WordDocument;
	 * paragraph, run, table and element creation all go through this field.
	 */
	public HtmlJsoupConverter(WordDocument mainPart) {
		this.wordDocument = mainPart;
		this.uriObjects = new HashMap<URI, Object>();
	}

	private HashMap<URI, Object> uriObjects;

	private List<XdmElement> elements;
	private ArrayList<XdmElement> elementList;
	private XdmElement currentContainer;
	private int startRow = 1;
	private int startCol = 1;
	private int lastIndex = -1;
	/**
	 * When set, convertImage reads val-attribute images through resolveEntity instead of opening
	 * the computed path on the file system, and a null InputSource skips the image.
	 */
	private XbrlUrlResolver uriResolver;
	
	public void setXmlUrlResolver(XbrlUrlResolver res) {
		this.uriResolver = res;
	}
	
	public XbrlUrlResolver getXmlUrlResolver() {
		return this.uriResolver;
	}

	/**
	 * The static parse entry points set one of contentControl and cell; parse,
	 * applyResultProperties and the insert methods choose their target by which of the two is
	 * non-null.
	 */
	private WdContentControl contentControl;
	private WdCell cell;
	/**
	 * Style stack built over the jsoup body in parse; convertChildren and convertRow push each
	 * element or primary cell and pop it in finally, and applyFontStyle and convertCell read the
	 * effective bold, italic, colour, font, size and background from it.
	 */
	private HtmlStyleHierarchy styleHierarchy;
	/**
	 * Children of the source paragraph's pPr captured by loadParagraphContext; null means no
	 * source properties were found, which makes applyResultProperties do nothing.
	 */
	private XdmElement[] pPrChildren;
	/**
	 * True when the source paragraph has an outline level other than -1 or a non-empty numId; only
	 * then can applyResultProperties strip numbering from follow-on paragraphs.
	 */
	private boolean hasNumbering;
	private WdParagraph sourceParagraph;
	/**
	 * Wrapper body created in parse for inline conversion, so the paragraph used as
	 * currentContainer has a parent.
	 */
	private XdmElement body;

	/**
	 * Scans from the end and returns true as soon as both '<' and '>' have been seen, in either
	 * order; "a>b<" and "<b>" both qualify, while "a<b" and null do not.
	 */
	public static boolean containsLtGt(String html) {
		if (html == null)
			return false;

		boolean lt = false, gt = false;
		for (int i = html.length() - 1; i > -1; i--) {
			char c = html.charAt(i);
			if ('<' == c) {
				lt = true;
				if (gt)
					return true;
			} else if ('>' == c) {
				gt = true;
				if (lt)
					return true;
			}
		}

		return false;
	}

	/**
	 * A null return means the value has no '<'/'>' pair or is not HTML, so the caller keeps it as
	 * text. The instance path is copied onto the owner document because convertImage resolves
	 * relative image paths against it. Results already marked processed, such as an HTML value
	 * whose text is blank, are not inserted. Any RuntimeException is printed and turned into an
	 * empty ParseResult.
	 */
	public static ParseResult parse(WdContentControl contentControl, String value, XbrlUrlResolver resolver) {
		try {
			if (!containsLtGt(value)) {
				return null;
			}

			WordDocument doc = null;
			if (contentControl.getOwnerDocument() instanceof WordDocument) {
				doc = contentControl.getOwnerDocument();
			}
			HtmlJsoupConverter converter = new HtmlJsoupConverter(doc);
			if (doc != null) {
				WordDocument wordDoc = doc;
				wordDoc.setInstancePath(contentControl.getInstancePath());
			}
			converter.contentControl = contentControl;
			converter.setXmlUrlResolver(resolver);
			ParseResult result = converter.parse(value);
			if (result != null && result.getIsHtml() && !result.getProcessed()) {
				converter.insertParseResult(result);
			}
			return result;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return new ParseResult();
		}
	}

	/**
	 * Cell variant of the entry point: the document's instance path is left as it is, and
	 * insertion happens for every HTML result without checking processed. Failures are logged
	 * through LoggingService and return an empty ParseResult.
	 */
	public static ParseResult parse(WdCell cell, String value, XbrlUrlResolver resolver) {
		try {
			if (!containsLtGt(value)) {
				return null;
			}

			WordDocument doc = null;
			if (cell.getOwnerDocument() instanceof WordDocument) {
				doc = cell.getOwnerDocument();
			}
			HtmlJsoupConverter converter = new HtmlJsoupConverter(doc);
			converter.cell = cell;
			converter.setXmlUrlResolver(resolver);
			ParseResult result = converter.parse(value);
			if (result != null && result.getIsHtml()) {
				converter.insertParseResult(result);
			}
			return result;
		} catch (RuntimeException e) {
			LoggingService.Error(e);
			return new ParseResult();
		}
	}

	/**
	 * The source paragraph is the first typed w:p child of the control or cell, falling back to
	 * the nearest p ancestor for an inline control. Without a paragraph or without its pPr the
	 * method returns early, leaving pPrChildren, sourceParagraph and hasNumbering unset.
	 * sourceParagraph is only kept when the found element is a WdParagraph.
	 */
	private void loadParagraphContext() {
		WdElement element = contentControl != null ? contentControl : cell;
		if (element == null)
			return;
		XdmElement paragraph = null;
		List<XdmElement> list = XdmHelper.getTypedChildren(element, WordDocument.p);
		if (!list.isEmpty()) {
			paragraph = list.get(0);
		} else {
			paragraph = XdmHelper.getAncestorElement(element, "p");
		}

		if (paragraph == null)
			return;

		XdmElement pPr = XdmHelper.element(paragraph, "pPr");
		if (pPr == null)
			return;

		pPrChildren = pPr.elements();
		if (paragraph instanceof WdParagraph) {
			sourceParagraph = (WdParagraph) paragraph;
			hasNumbering = sourceParagraph.getOutlineLevel() != -1 || !StringUtils.isEmpty(sourceParagraph.getNumId());
		}
	}

	/**
	 * Merges the captured source pPr into the element's pPr, creating and prepending an empty pPr
	 * when absent. Source children missing from the target are imported and appended; when the
	 * target already has one, only ind and spacing are replaced, by inserting the imported copy
	 * after it and then removing the old one so position is kept, and other existing children win.
	 * Import errors are swallowed per child. pPrChildren must be non-null.
	 */
	private void applyParagraphProperties(XdmElement element) {
		XdmElement pPr = element.element(WordDocument.pPr);
		if (pPr == null) {
			pPr = wordDocument.createElement("w", "pPr",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			element.prependChild(pPr);
		}
		for (XdmElement child : pPrChildren) {
			XdmElement find = pPr.element(child.getNodeName());
			if (find == null) {
				try {
					pPr.appendChild((XdmElement) wordDocument.importNode(child, true));
				} catch (Exception ex) {
				}
			} else {
				String localName = find.getLocalName();
				if ("ind".contentEquals(localName) || "spacing".equals(localName)) {
					try {
						pPr.insertAfter((XdmElement) wordDocument.importNode(child, true), find);
						pPr.removeChild(find);
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	/**
	 * flag is true only when the source paragraph is numbered, the result has more than one
	 * element and the control or cell does not keep its numbering style. Example: three
	 * WdParagraphs from a numbered source get index 0, 1 and 2, so the first keeps its list number
	 * and the other two lose it. Tables are left alone; for any other element, its typed p
	 * children outside an sdt receive the source properties.
	 */
	private void applyResultProperties(ParseResult result) {
		if (pPrChildren == null)
			return;

		boolean flag = hasNumbering && result.getValue().size() > 1;
		if (flag) {
			if (contentControl != null) {
				flag = contentControl.isKeepNumStyle() ? false : true;
			} else if (cell != null) {
				flag = cell.isKeepNumStyle() ? false : true;
			}
		}
		int index = -1;
		for (XdmElement child : result.getValue()) {
			if (child instanceof WdParagraph) {
				applyParagraphProperties(child);
				index++;
				if (index != 0) {
					if (flag && child instanceof WdParagraph) {
						((WdParagraph) child).removeOutlineListNum();
					}
				}
			} else if (child instanceof WdTable) {

			} else {
				List<XdmElement> paragraphs = XdmHelper.getTypedChildren(child, WordDocument.p);
				for (XdmElement para : paragraphs) {
					if (XdmHelper.getAncestorElement(para, "sdt") != null) {
						continue;
					}
					applyParagraphProperties(para);
				}
			}
		}
	}

	/**
	 * Returns null for values without both '<' and '>' or that isHtmlContent rejects. For HTML,
	 * the text modified="true" is removed before jsoup parsing, and a parse failure returns a
	 * result flagged as HTML with no value.
	 */
	public final ParseResult parse(String value) {
		ParseResult result = new ParseResult();
		String html = value;

		this.elementList = new ArrayList<XdmElement>();
		this.elements = new ArrayList<XdmElement>();

		if (!html.contains("<") || !html.contains(">")) {
			result.setPlainText(html);
			return null;
		}

		boolean isHtml = isHtmlContent(html);
		if (isHtml) {
			result.setIsHtml(true);
			this.currentContainer = null;
			Document dom = null;
			try {
				html = StringUtils.replace(html, " modified=\"true\"", "");
				dom = Jsoup.parse(html);
			} catch (Throwable ex) {
				ex.printStackTrace();
				return result;
			}
			// Bodies of attribute-free p, div and br with text become plain text with leading and
			// trailing CR and LF stripped. A blank result comes back marked processed so the
			// static parse skips insertion; otherwise isHtml is reset to false and the text is
			// handed back.
			if (isPlainContent(dom.body())) {
				StringBuilder sb = new StringBuilder();
				appendPlainText(dom.body(), sb);
				while (sb.length() > 0) {
					char c = sb.charAt(sb.length() - 1);
					if (c == '\r' | c == '\n') {
						sb.deleteCharAt(sb.length() - 1);
						continue;
					} else {
						break;
					}
				}
				while (sb.length() > 0) {
					char c = sb.charAt(0);
					if (c == '\r' | c == '\n') {
						sb.deleteCharAt(0);
						continue;
					} else {
						break;
					}
				}
				if (StringUtils.isEmpty(sb.toString())) {
					result.setProcessed(true);
					return result;
				}

				result.setIsHtml(false);
				result.setPlainText(sb.toString());
				return result;
			}

			// Must run before wrapLooseContent and applyLeadingText, which read sourceParagraph
			// and pPrChildren.
			loadParagraphContext();
			SdtPosition sPos = SdtPosition.InBody;
			if (contentControl != null) {
				sPos = detectPosition(contentControl);
			}

			ParseContext context = new ParseContext();
			if (contentControl != null) {
				// For a control inside a paragraph, the walk finds the nearest p ancestor, moves
				// that paragraph's first sdt child in front of it and removes the paragraph when
				// no w:r child is left, so the control stands at block level before conversion.
				if (isHtml && sPos == SdtPosition.InParagraph) {
					XdmElement curParagraph = ((IWordControl) contentControl).getParent();
					while (curParagraph != null && curParagraph.getLocalName() != "p") {
						curParagraph = curParagraph.getParent();
					}
					if (curParagraph != null) {
						XdmNode xmlNode = curParagraph.firstChild();
						XdmElement sdt = null;
						while (xmlNode != null) {
							if (xmlNode.getNodeType() == XdmNodeType.Element
									&& "sdt".equals(xmlNode.getLocalName().toLowerCase())) {
								sdt = (XdmElement) xmlNode;
								break;
							}
							xmlNode = xmlNode.nextSibling();
						}

						if (sdt != null) {
							if (curParagraph.getParent() != null) {
								curParagraph.getParent().insertBefore(sdt, curParagraph);
								if (curParagraph.element(WordDocument.r) == null)
									curParagraph.getParent().removeChild(curParagraph);
							}
						}
					}
				}
				// Position is detected again here, after the possible move above, and copied with
				// the inline flag into the result.
				context.setControlPosition(detectPosition(contentControl));
				result.setControlPosition(context.getControlPosition());
				result.setInParagraph(context.getInParagraph());
			} else if (cell != null) {
				// A cell target is always converted in block mode at the OuterCell position.
				context.setControlPosition(SdtPosition.OuterCell);
				context.setInParagraph(false);
				result.setControlPosition(context.getControlPosition());
				result.setInParagraph(context.getInParagraph());
			}

			this.body = null;
			// Inline mode builds into a paragraph wrapped in a fresh body so it has a parent;
			// block mode builds directly into a fresh body.
			if (context.getInParagraph()) {
				this.body = wordDocument.createBody();
				this.currentContainer = wordDocument.createParagraph();
				this.body.appendChild(this.currentContainer);
			} else {
				this.currentContainer = wordDocument.createBody();
			}
			// wrapLooseContent may replace currentContainer with a new paragraph or body and
			// switch the context to InBody, so the position is copied back and the parent pointer
			// is set only afterwards.
			wrapLooseContent(dom, sPos, context);
			result.setControlPosition(context.getControlPosition());
			context.setParentOpenXml(this.currentContainer);
			// Created on the jsoup body before conversion because every text run and table cell
			// reads its styles from it.
			this.styleHierarchy = new HtmlStyleHierarchy(dom.body());
			convertChildren(dom.body(), context);
			applyLeadingText(context);
			// In inline mode, runs that ended up without content are removed from the container.
			if (context.getInParagraph()) {
				for (XdmElement child : this.currentContainer.elements()) {
					if (child instanceof WdR) {
						WdR run = (WdR) child;
						if (run.isEmptyContent()) {
							this.currentContainer.removeChild(run);
						}
					}
				}
			}
			// Nested paragraphs and tables are hoisted and empty rows dropped before the
			// container's child elements become the result value.
			fixNestedParagraphs(this.currentContainer);
			result.setValue(Arrays.asList(this.currentContainer.elements()));
			return result;
		}
		result.setPlainText(html);

		return null;
	}

	/**
	 * Used after wrapLooseContent split a paragraph: the text the original paragraph held besides
	 * the control is trimmed and prefixed to the first new paragraph, which also gets the source
	 * pPr when it has none and the source's first run rPr on every run lacking one. start then
	 * becomes 1 so that paragraph skips the loop below, where every later top-level paragraph gets
	 * first-line chars 200 and a copy of the source spacing prepended to its pPr. Without leading
	 * text or a source paragraph, all paragraphs go through the loop.
	 */
	private void applyLeadingText(ParseContext context) {
		// 最前面的插入的段落，应参考对齐方式
		int start = 0;
		List<?> paragraphs = XdmHelper.getTopVisualElements(this.currentContainer);
		if (!paragraphs.isEmpty() && paragraphs.get(0) instanceof WdParagraph && sourceParagraph != null
				&& !StringUtils.isEmpty(CLRString.trim(leadingText))) {
			WdParagraph first = (WdParagraph) paragraphs.get(0);
			first.setText(CLRString.trim(leadingText) + first.getInnerText2());
			// 复制段落格式
			XdmElement spPr = XdmHelper.element(sourceParagraph, "pPr");
			XdmElement tpPr = XdmHelper.element(first, "pPr");
			if (spPr != null && tpPr == null) {
				try {
					first.prependChild((XdmElement) wordDocument.importNode(spPr, true));
				} catch (DataModelException e) {
					e.printStackTrace();
				}
			}

			// 复制第一个文字rPr
			XdmElement spRpr = XdmHelper.element(sourceParagraph, new String[] { "r", "rPr" });
			if (spRpr != null) {
				for (XdmElement trun : XdmHelper.getTypedChildren(first, WordDocument.run)) {
					if (XdmHelper.element(trun, "rPr") == null) {
						try {
							trun.prependChild((XdmElement) wordDocument.importNode(spRpr, true));
						} catch (DataModelException e) {
							e.printStackTrace();
						}
					}
				}
			}
			start = 1;
		}
		XdmElement spacing = null;
		if (sourceParagraph != null) {
			// 复制段前段后格式
			spacing = XdmHelper.element(sourceParagraph, new String[] { "pPr", "spacing" });
		}
		for (int i = start; i < paragraphs.size(); i++) {
			if (paragraphs.get(i) instanceof WdParagraph) {
				WdParagraph paragraph = (WdParagraph) paragraphs.get(i);
				paragraph.setFirstLineChars(200);

				// 段前段后
				if (spacing != null) {
					XdmElement ppr = paragraph.getPPr(true);
					try {
						ppr.prependChild((XdmElement) wordDocument.importNode(spacing, true));
					} catch (DataModelException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns the value unchanged unless it is HTML per isHtmlContent, parses without error and
	 * its body holds only text, p, div and br; attributes on top-level elements are tolerated
	 * here. Example: "<p>a</p><br>b" flattens to "\r\na\r\nb" and, with leading line breaks
	 * stripped, returns "a\r\nb".
	 */
	public final String tryPlainText(String value) {
		String html = value;
		if (StringUtils.isEmpty(html))
			return html;

		if (!html.contains("<") || !html.contains(">"))
			return html;

		boolean isHtml = isHtmlContent(html);
		if (!isHtml)
			return html;

		Document dom = null;
		try {
			dom = Jsoup.parse(html);
		} catch (Throwable ex) {
			ex.printStackTrace();
			return html;
		}

		if (!isPlainContent(dom.body(), false))
			return html;

		StringBuilder sb = new StringBuilder();
		appendPlainText(dom.body(), sb);
		while (sb.length() > 0) {
			char c = sb.charAt(sb.length() - 1);
			if (c == '\r' | c == '\n') {
				sb.deleteCharAt(sb.length() - 1);
				continue;
			} else {
				break;
			}
		}
		while (sb.length() > 0) {
			char c = sb.charAt(0);
			if (c == '\r' | c == '\n') {
				sb.deleteCharAt(0);
				continue;
			} else {
				break;
			}
		}
		return sb.toString();
	}

	static boolean isPlainContent(Node node) {
		return isPlainContent(node, true);
	}

	/**
	 * Text nodes pass, and comments and other non-element nodes are ignored; an element fails when
	 * its tag is not p, div or br, or, with valueIsPlainContent, when it has any attribute. A node
	 * with no children is plain.
	 */
	static boolean isPlainContent(Node node, boolean valueIsPlainContent) {
		int childrenSize = node.childNodeSize();
		for (int i = 0; i < childrenSize; i++) {
			Node childNode = node.childNode(i);
			if (childNode instanceof TextNode) {

			} else if (childNode instanceof Element) {
				Element element = (Element) childNode;
				String tag = element.tagName();
				if (tag.length() > 0 && !breakTags.contains(tag)) {
					return false;
				}

				if (valueIsPlainContent && !element.attributes().isEmpty()) {
					return false;
				}

				// The recursion uses the one-argument overload, so nested elements are always
				// checked for attributes even when the top level was called with false.
				if (!isPlainContent(element))
					return false;
			}
		}

		return true;
	}

	/**
	 * Rebuilds text with CRLF line breaks: br adds CRLF, p and div add CRLF before recursing into
	 * their content, and any other element contributes its jsoup text() in one piece. Example:
	 * "x<br>y" gives "x\r\ny", and "<p>a</p><p>b</p>" gives "\r\na\r\nb".
	 */
	static void appendPlainText(Node node, StringBuilder sb) {
		int childrenSize = node.childNodeSize();
		for (int i = 0; i < childrenSize; i++) {
			Node childNode = node.childNode(i);
			if (childNode instanceof TextNode) {
				sb.append(((TextNode) childNode).text());
			} else if (childNode instanceof Element) {
				Element element = (Element) childNode;
				String tag = element.tagName();
				if ("br".equals(tag)) {
					sb.append("\r\n");
				} else if ("p".equals(tag) || "div".equals(tag)) {
					// <p>内容前换行
					sb.append("\r\n");
					appendPlainText(element, sb);
				} else {
					sb.append(element.text());
				}
			}
		}
	}

	/**
	 * Text of the split source paragraph other than the control's own text, recorded by
	 * wrapLooseContent and prefixed by applyLeadingText.
	 */
	private String leadingText;

	/**
	 * Regroups the top-level body children so each becomes a block. The list is a snapshot because
	 * re-appending a jsoup node moves it to the end of the body, which keeps the original order.
	 * Content without any top-level p, div or br is left as is, and a body container is given a
	 * new paragraph that becomes currentContainer. The return value is always null.
	 */
	private String wrapLooseContent(Document dom, SdtPosition controlPosition, ParseContext context) {
		ArrayList<Node> nodeList = new ArrayList<Node>();
		Element bodyNode = dom.body();
		if (bodyNode == null) {
			return null;
		}

		int len = bodyNode.childNodeSize();
		for (int i = 0; i < len; i++) {
			nodeList.add(bodyNode.childNode(i));
		}

		boolean plainText = false;
		boolean block = false;
		boolean containedBreak = false;
		boolean otherElems = false;
		for (int i = 0, j = nodeList.size(); i < j; i++) {
			Node childNode = nodeList.get(i);
			// 只处理文本段落<br><p>..
			// 如果正文只有一段文字加标签P或DIV也走此方法
			if (childNode instanceof TextNode) {
				plainText = true;
			} else if (childNode instanceof Element) {
				String tag = ((Element) childNode).tagName();
				if ("div".equals(tag) || "p".equals(tag)) {
					block = true;
				} else if ("br".equals(tag)) {
					containedBreak = true;
				} else {
					otherElems = true;
				}
			}
		}
		if (!block && !containedBreak) {
			// 不含DIV、P、BR时，直接放入一个段落
			if (this.currentContainer.getLocalName().equals("body")) {
				WdParagraph p = wordDocument.createParagraph();
				this.currentContainer.appendChild(p);
				this.currentContainer = p;
			}

			return null;
		}

		// p, div and table are re-appended as their own blocks; consecutive text and inline
		// elements are gathered into a new p; a br ends the current group, and a br with no open
		// group adds an empty p; other nodes are re-appended unchanged. Example: "a<br><br>b"
		// yields <p>a</p>, an empty <p> and <p>b</p>, so paraCount is 3.
		int paraCount = 0;
		Element currentParagraph = null;
		for (Node node : nodeList) {
			if (node instanceof Element) {
				String nodeName = node.nodeName();
				if ("p".equalsIgnoreCase(nodeName) || "div".equalsIgnoreCase(nodeName)
						|| "table".equalsIgnoreCase(nodeName)) {
					currentParagraph = null;
					bodyNode.appendChild(node);
					paraCount++;
				} else if ("br".equalsIgnoreCase(nodeName)) {
					if (currentParagraph == null) {
						// 处理3 <br>4这里应该需要创建空段落
						bodyNode.appendChild(dom.createElement("p"));
						paraCount++;
					}
					currentParagraph = null;
				} else if (currentParagraph == null) {
					currentParagraph = dom.createElement("p");
					bodyNode.appendChild(currentParagraph);
					currentParagraph.appendChild(node);
					paraCount++;
				} else {
					currentParagraph.appendChild(node);
				}
			} else if (node instanceof TextNode) {
				if (currentParagraph == null) {
					currentParagraph = dom.createElement("p");
					bodyNode.appendChild(currentParagraph);
					currentParagraph.appendChild(node);
					paraCount++;
				} else {
					currentParagraph.appendChild(node);
				}
			} else {
				bodyNode.appendChild(node);
			}
		}
		// 处理:段落内插入HTML P>1,原始位置若位于原段落中，则拆分
		if (paraCount > 1 && (this.currentContainer instanceof WdParagraph)
				&& (controlPosition == SdtPosition.InBodyParagraph || controlPosition == SdtPosition.InParagraph)) {

			// More than one block for a control sitting inside a paragraph splits that paragraph:
			// conversion switches to a fresh body at InBody, leadingText becomes the paragraph's
			// text with the control's text removed, a comment marks the control's old place, the
			// control moves before the paragraph and the paragraph moves into the emptied control
			// content. Example: paragraph text "Revenue X" with control text "X" leaves "Revenue "
			// as leading text. This only happens when the parent is a p.
			XdmElement sdtElement = this.contentControl.getContent();
			XdmElement parent = ((IWordControl) this.contentControl).getParent();

			String text = this.contentControl.toText(false);
			String leadingText = "";
			if (parent != null && "p".equals(parent.getLocalName())) {
				this.currentContainer = this.wordDocument.createBody();
				context.setControlPosition(SdtPosition.InBody);
				context.setInParagraph(false);
				context.setParentOpenXml(this.currentContainer);

				leadingText = parent.getInnerText();
				if (!StringUtils.isEmpty(text)) {
					leadingText = StringUtils.replace(leadingText, text, "");
				}

				this.leadingText = leadingText;

				parent.insertBefore(this.wordDocument.createComment("控件所在位置"), this.contentControl);
				parent.getParent().insertBefore(this.contentControl, parent);
				sdtElement.removeAll();
				sdtElement.appendChild(parent);
			}
		}

		return null;
	}

	/**
	 * Hand-rolled tag scan: each '<' not among the last two characters starts a tag name read
	 * until a space or '>', and the lower-cased name is looked up in blockTags; closing tags are
	 * skipped up to their '>'. Examples: "x <P class=y>" is HTML, "a<b" is not because the '<'
	 * sits too near the end, and "1 < 2" reads an empty name. A null value is not HTML.
	 */
	public static boolean isHtmlContent(String value) {
		String html = value;
		if (html == null)
			return false;

		StringBuilder sb = new StringBuilder();
		int pos = 0;
		String str = "";
		loop: {
			for (char ch = 32; pos < html.length();) {
				ch = html.charAt(pos++);
				if (ch != '<' || pos >= html.length() - 1)
					continue;
				ch = html.charAt(pos++);
				if (ch == '/') {
					char ch1 = html.charAt(pos++);
					for (; pos < html.length() && ch1 != '>';) {
						ch1 = html.charAt(pos++);
					}

					continue;
				}
				for (; pos < html.length() && ch != ' ' && ch != ' ' && ch != '>';) {
					sb.append(ch);
					ch = html.charAt(pos++);
				}

				str = sb.toString().toLowerCase();
				if (blockTags.contains(str))
					return true;
				sb.setLength(0);

			}
		}
		return false;
	}

	/**
	 * For every descendant paragraph the children are scanned from last to first and each p or
	 * table child is inserted right after the paragraph; going backwards keeps their order.
	 * Example: p[r, p1, p2] becomes p[r], p1, p2. A paragraph left with no child node after
	 * hoisting is removed. The descendant lists are taken before any move, and rows with no
	 * children are removed afterwards.
	 */
	private void fixNestedParagraphs(XdmElement dom) {
		List<XdmElement> parainParas = XdmHelper.descendants(dom, WordDocument.p);
		for (XdmElement child : parainParas) {
			boolean fixSelf = false;
			XdmNode cnode = child.getLastChild();
			while (cnode != null) {
				XdmNode node = cnode;
				cnode = cnode.getPreviousSibling();
				if (node.isElement()) {
					String localName = node.getLocalName();
					if ("p".equals(localName) || "table".equals(localName)) {
						child.getParent().insertAfter(node, child);
						fixSelf = true;
					}
				}
			}

			if (fixSelf && child.firstChild() == null) {
				child.getParent().removeChild(child);
			}
		}

		// 移除空TR
		List<XdmElement> trs = XdmHelper.descendants(dom, WordDocument.tr);
		for (XdmElement tr : trs) {
			if (tr.firstChild() == null) {
				tr.getParent().removeChild(tr);
			}
		}
	}

	/**
	 * Cached id of the document's table-grid style, filled by resolveTableStyleId.
	 */
	private String tableStyleId;

	/**
	 * Only a style found in the owner's styles document is cached; cell-based conversions, a
	 * missing styles document or a missing grid style fall back to "a1" on every call.
	 */
	private String resolveTableStyleId() {
		if (this.tableStyleId != null)
			return this.tableStyleId;

		if (contentControl == null)
			return "a1";
		
		StylesDocument stylesDoc = this.contentControl.getOwnerDocument().getStylesDocument();
		if (stylesDoc == null) {
			return "a1";
		}

		WdStyle gridStyle = stylesDoc.getTableGridStyle();
		if (gridStyle != null) {
			this.tableStyleId = gridStyle.getStyleId();
			return tableStyleId;
		}
		return "a1";
	}

	/**
	 * The active table and inline flag are saved and restored in finally so nested tables and
	 * exceptions leave the outer context intact; tables are always built in block mode. A w:tbl
	 * cannot live in a w:p, so under a paragraph the table goes to the paragraph's parent. tblW
	 * 5000 of type pct is full width, as pct counts fiftieths of a percent. An empty paragraph
	 * then becomes the parent so later content lands below the table; under a p it is nested and
	 * hoisted after conversion.
	 */
	private void convertTable(Node table, ParseContext context) {
		HtmlTable htmlTable = new HtmlTable(table);
		HtmlTable parentTable = context.getActiveTable();
		context.setActiveTable(htmlTable);
		boolean pushInParagraph = context.getInParagraph();
		try {
			context.setInParagraph(false);
			htmlTable.NormalizeMatrix();

			WdTable wtable = wordDocument.createTable();
			XdmElement parent = context.getParentOpenXml();
			if ("p".equals(parent.getLocalName().toLowerCase())) {
				// 表格外层存在P
				if (parent.getParent() != null) {
					parent.getParent().appendChild(wtable);
				} else {
					parent.appendChild(wtable);
				}
			} else {
				parent.appendChild(wtable);
			}

			// 赋值表格基础属性
			XdmElement tblPr = wordDocument.createElement("w", "tblPr",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			XdmElement tblStyle = wordDocument.createElement("w", "tblStyle",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			tblStyle.setAttribute(WordDocument.val, resolveTableStyleId());
			tblPr.appendChild(tblStyle);

			XdmElement tblW = wordDocument.createElement("w", "tblW",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			tblW.setAttribute(WordDocument.w, "5000");
			tblW.setAttribute(WordDocument.type, "pct");
			tblPr.appendChild(tblW);
			wtable.appendChild(tblPr);

			// Each logical row starts with the table as parent because convertCell leaves the
			// pointer on the last cell.
			for (HtmlLogicRow row : htmlTable.getLogicRows()) {
				context.setParentOpenXml(wtable);
				convertRow(row, context);
			}
			WdParagraph emptyParagraph = wordDocument.createParagraph();
			parent.appendChild(emptyParagraph);
			context.setParentOpenXml(emptyParagraph);
		} finally {
			context.setActiveTable(parentTable);
			context.setInParagraph(pushInParagraph);
		}
	}

	/**
	 * Inline mode emits a run holding w:br. In block mode a new paragraph becomes the parent:
	 * beside the current paragraph (inside it when that paragraph has no parent, to be hoisted
	 * later), or inside a body; under any other parent, such as a cell, the break adds nothing.
	 */
	private void convertLineBreak(Node lineBreak, ParseContext context) {
		XdmElement parent = context.getParentOpenXml();
		if (context.getInParagraph()) {
			XdmElement run = wordDocument.createRun();
			run.appendChild(wordDocument.createElement("w", "br",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main"));
			parent.appendChild(run);
		} else {
			String tagName = parent.getLocalName();
			if (tagName.equals("p")) {
				WdParagraph paragraph = wordDocument.createParagraph();
				if (parent.getParent() != null) {
					parent.getParent().appendChild(paragraph);
				} else {
					parent.appendChild(paragraph);
				}
				context.setParentOpenXml(paragraph);
			} else if (tagName.equals("body")) {
				WdParagraph paragraph = wordDocument.createParagraph();
				parent.appendChild(paragraph);
				context.setParentOpenXml(paragraph);
			}
		}
	}

	/**
	 * An empty value gives "" and one without '%' is returned as is. Otherwise each '%' with at
	 * least three characters after it, whose third following character is not '%', gets its two
	 * following characters and an extra '%' appended, and the result goes to URLDecoder with
	 * charset "utf16"; for example "%41b" becomes "%41%b" before decoding. Only
	 * UnsupportedEncodingException falls back to the original value; other decoding errors reach
	 * the caller.
	 */
	private String decodePercent(String value) {
		if (StringUtils.isEmpty(value))
			return "";

		StringBuffer stringBuilder = new StringBuffer();
		if (value.contains("%")) {
			char[] chars = value.toCharArray();
			int len = chars.length;
			for (int index = 0; index < chars.length; index++) {
				stringBuilder.append(chars[index]);
				if (chars[index] == '%' && index + 3 < len) {
					if (chars[index + 3] != '%') {
						stringBuilder.append(chars[index + 1]);
						stringBuilder.append(chars[index + 2]);
						stringBuilder.append('%');
						index += 2;
					}
				}
			}
			try {
				return URLDecoder.decode(stringBuilder.toString(), "utf16");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return value;
			}
		}
		return value;
	}

	/**
	 * Images come from the val attribute, a path relative to the instance folder, or else from src
	 * as a data URI or remote URL; with neither, nothing happens. width and height lose any "px"
	 * and default to "1", and 1 is read later as using the image's own size. Any Throwable below
	 * is logged; nothing is inserted when it occurs before the run is attached near the end.
	 */
	private void convertImage(Node imgNode, ParseContext context) {
		XdmElement parent = context.getParentOpenXml();
		String attr = imgNode.attr("val");
		String alternate = imgNode.attr("src");
		if (StringUtils.isEmpty(attr) && StringUtils.isEmpty(alternate)) {
			return;
		}

		String attribute = imgNode.attr("width");
		String str = imgNode.attr("height");
		long cx = Int32.parse(!StringUtils.isEmpty(attribute) ? StringUtils.replace(attribute, "px", "") : "1", 1);
		long cy = Int32.parse(!StringUtils.isEmpty(str) ? StringUtils.replace(str, "px", "") : "1", 1);

		String mediaRootPath = "";
		String imageName = "";
		String relId = "";
		InputStream stream = null;

		try {
			// The val path must stay relative with no '..' both after decodePercent and after a
			// further UTF-8 decoding, otherwise the image is skipped with a warning. The part name
			// and relationship id derive from the raw attribute, so the same val maps to the same
			// media part. Example: "pic%201.png" gives imageName "pic201.png" and relId
			// "rIDpic201png".
			if (!StringUtils.isEmpty(attr)) {
				String decodedAttr = this.decodePercent(attr);
				if (!isRelativeInsideBase(decodedAttr)
						|| !isRelativeInsideBase(URLDecoder.decode(decodedAttr, "UTF-8"))) {
					logger.warn("image path outside instance folder: " + attr);
					return;
				}
				imageName = StringUtils.replace(attr, "%", "");
				relId = "rID" + imageName.replace(".", "");

				// The instance folder is the instance path up to its last '/', with "file:/"
				// removed, joined by PathUtil.makePath with the decoded val and URL-decoded once
				// more. Example: "file:/d/x/inst.xml" and "img/a.png" are joined from "d/x" and
				// "img/a.png".
				String instanceUrl = this.wordDocument.getInstancePath();
				int lastIndex = instanceUrl.lastIndexOf("/");
				instanceUrl = instanceUrl.substring(0, lastIndex);

				instanceUrl = instanceUrl.replace("file:/", "");
				String absPath = PathUtil.makePath(instanceUrl, decodedAttr);

				absPath = URLDecoder.decode(absPath, "UTF-8");
				if (uriResolver != null) {
					InputSource source = uriResolver.resolveEntity(null, null, absPath);
					if (source == null) {
						return;
					}

					stream = source.getByteStream();
				} else {
					File file = new File(absPath);
					if (!file.exists()) {
						return;
					}

					// 读入内存，后面需要reset后重新读取
					try (InputStream fileStream = new FileInputStream(file)) {
						stream = new FastByteArrayInputStream(IOHelper.toBytes(fileStream));
					}
				}
			}
			String pic_subPath;
			// src is only consulted when val produced no stream. For a data URI the bytes after
			// "base64," are decoded and the extension is the text between the first '/' and
			// "base64," up to ';', so "data:image/png;base64,..." yields "png" and the name
			// "img<id>.png"; without "base64," nothing is read. Remote images are always named
			// with ".png", and both kinds get a fresh relationship id.
			if (stream == null && !StringUtils.isEmpty(alternate)) {
				if (alternate.startsWith("data:image/")) {
					int imgIndex = alternate.indexOf("base64,");
					if (imgIndex > -1) {
						String imgBase64Str = alternate.substring(imgIndex + 7).trim();
						stream = new FastByteArrayInputStream(Base64.decode(imgBase64Str));
						pic_subPath = StringUtils.substringBefore(alternate.substring(alternate.indexOf("/") + 1, imgIndex), ";");
						relId = newImageRelId();
						imageName = "img" + relId + "." + pic_subPath;
					}
				} else {
					stream = fetchRemoteImage(alternate);
					if (stream != null) {
						relId = newImageRelId();
						imageName = "img" + relId + ".png";
					}
				}
			}

			if (stream == null)
				return;

			// ImageIO.read consumes the stream to learn the pixel size; a null image, as for
			// formats ImageIO cannot read, skips insertion, and reset rewinds the buffered bytes
			// for the copy into the package further down.
			BufferedImage bufferedImage = ImageIO.read(stream);
			if (bufferedImage == null)
				return;

			stream.reset();

			// Sizes are in EMUs at 9525 per pixel. Without width and height, an 800x400 image
			// exceeds the 590-pixel limit, so width is capped at 5619750 and height becomes
			// 5619750*400/800 = 2809875; a 300x200 image gives 2857500 by 1905000; width="100px"
			// gives 952500. The cap only applies when width is absent, and then it also replaces
			// any given height.
			long emuHeight;
			if (cy == 1L) {
				emuHeight = bufferedImage.getHeight() * 9525L;
			} else {
				emuHeight = cy * 9525L;
			}

			long emuWidth;
			if (cx == 1L) {
				if (bufferedImage.getWidth() > 590) {
					int maxCx = 5619750; // 590 * 9525
					emuWidth = maxCx;
					emuHeight = emuWidth * bufferedImage.getHeight() / bufferedImage.getWidth();
				} else {
					emuWidth = bufferedImage.getWidth() * 9525L;
				}
			} else {
				emuWidth = cx * 9525L;
			}

			// Drawings must sit in a run inside a paragraph, so a bare w:p is appended when the
			// parent is anything else, such as a body or cell.
			XdmElement pElement = parent;
			if (!"p".equals(parent.getLocalName())) {
				pElement = wordDocument.createElement("w", "p",
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				parent.appendChild(pElement);
			}

			XdmElement runElement = wordDocument.createElement("w", "r",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			XdmElement drawingElement = wordDocument.createElement("w", "drawing",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			runElement.appendChild(drawingElement);

			// Inline drawing: extent and xfrm ext carry the same computed size, docPr and cNvPr
			// use the fixed id and name "1", and the blip's r:embed points at relId, which the
			// relationship added below must match.
			XdmElement inlineElement = wordDocument.createElement("wp", "inline",
					"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			drawingElement.appendChild(inlineElement);

			// extent width
			XdmElement extentElement = wordDocument.createElement("wp", "extent",
					"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			extentElement.setAttribute("cx", String.valueOf(emuWidth));
			extentElement.setAttribute("cy", String.valueOf(emuHeight));
			inlineElement.appendChild(extentElement);

			// extentEffect
			XdmElement effectExtentElement = wordDocument.createElement("wp", "effectExtent",
					"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			effectExtentElement.setAttribute("l", "0");
			effectExtentElement.setAttribute("t", "0");
			effectExtentElement.setAttribute("r", "0");
			effectExtentElement.setAttribute("b", "0");
			inlineElement.appendChild(effectExtentElement);

			// docPr
			XdmElement docPrElement = wordDocument.createElement("wp", "docPr",
					"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			docPrElement.setAttribute("id", "1");
			docPrElement.setAttribute("name", "1");
			inlineElement.appendChild(docPrElement);

			// cNvGraphicFramePr
			XdmElement cNvGraphicFramePrElement = wordDocument.createElement("wp", "cNvGraphicFramePr",
					"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			inlineElement.appendChild(cNvGraphicFramePrElement);

			// graphicFrameLocks
			XdmElement graphicFrameLocksElement = wordDocument.createElement("a", "graphicFrameLocks",
					"http://schemas.openxmlformats.org/drawingml/2006/main");
			graphicFrameLocksElement.setAttribute("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");
			graphicFrameLocksElement.setAttribute("noChangeAspect", "1");
			cNvGraphicFramePrElement.appendChild(graphicFrameLocksElement);
			// graphic
			XdmElement graphicElement = wordDocument.createElement("a", "graphic",
					"http://schemas.openxmlformats.org/drawingml/2006/main");
			graphicElement.setAttribute("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");
			inlineElement.appendChild(graphicElement);

			// graphicData
			XdmElement graphicDataElement = wordDocument.createElement("a", "graphicData",
					"http://schemas.openxmlformats.org/drawingml/2006/main");
			graphicDataElement.setAttribute("uri", "http://schemas.openxmlformats.org/drawingml/2006/picture");
			graphicElement.appendChild(graphicDataElement);

			// pic
			XdmElement picElement = wordDocument.createElement("pic", "pic",
					"http://schemas.openxmlformats.org/drawingml/2006/picture");
			picElement.setAttribute("xmlns:pic", "http://schemas.openxmlformats.org/drawingml/2006/picture");
			graphicDataElement.appendChild(picElement);

			// nvPicPr
			XdmElement nvPicPrElement = wordDocument.createElement("pic", "nvPicPr",
					"http://schemas.openxmlformats.org/drawingml/2006/picture");
			picElement.appendChild(nvPicPrElement);

			// cNvPr
			XdmElement cNvPrElement = wordDocument.createElement("pic", "cNvPr",
					"http://schemas.openxmlformats.org/drawingml/2006/picture");
			cNvPrElement.setAttribute("id", "1");
			cNvPrElement.setAttribute("name", "1");
			nvPicPrElement.appendChild(cNvPrElement);

			// cNvPicPr
			XdmElement cNvPicPrElement = wordDocument.createElement("pic", "cNvPicPr",
					"http://schemas.openxmlformats.org/drawingml/2006/picture");
			nvPicPrElement.appendChild(cNvPicPrElement);

			// picLocks
			XdmElement picLocksElement = wordDocument.createElement("a", "picLocks",
					"http://schemas.openxmlformats.org/drawingml/2006/main");
			picLocksElement.setAttribute("noChangeAspect", "1");
			picLocksElement.setAttribute("noChangeArrowheads", "1");
			cNvPicPrElement.appendChild(picLocksElement);

			// blipFill
			XdmElement blipFillElement = wordDocument.createElement("pic", "blipFill",
					"http://schemas.openxmlformats.org/drawingml/2006/picture");
			picElement.appendChild(blipFillElement);

			// spPr
			XdmElement spPrElement = wordDocument.createElement("pic", "spPr",
					"http://schemas.openxmlformats.org/drawingml/2006/picture");
			spPrElement.setAttribute("bwMode", "auto");
			picElement.appendChild(spPrElement);

			// xfrm
			XdmElement xfrmElement = wordDocument.createElement("a", "xfrm",
					"http://schemas.openxmlformats.org/drawingml/2006/main");
			spPrElement.appendChild(xfrmElement);

			// off
			XdmElement offElement = wordDocument.createElement("a", "off",
					"http://schemas.openxmlformats.org/drawingml/2006/main");
			offElement.setAttribute("x", "0");
			offElement.setAttribute("y", "0");
			xfrmElement.appendChild(offElement);

			// ext
			XdmElement extElement = wordDocument.createElement("a", "ext",
					"http://schemas.openxmlformats.org/drawingml/2006/main");
			extElement.setAttribute("cx", String.valueOf(emuWidth));
			extElement.setAttribute("cy", String.valueOf(emuHeight));
			xfrmElement.appendChild(extElement);

			// prstGeom
			XdmElement prstGeomElement = wordDocument.createElement("a", "prstGeom",
					"http://schemas.openxmlformats.org/drawingml/2006/main");
			prstGeomElement.setAttribute("prst", "rect");
			spPrElement.appendChild(prstGeomElement);

			// avLst
			XdmElement avLstElement = wordDocument.createElement("a", "avLst",
					"http://schemas.openxmlformats.org/drawingml/2006/main");
			prstGeomElement.appendChild(avLstElement);

			// noFill
			XdmElement noFillElement = wordDocument.createElement("a", "noFill",
					"http://schemas.openxmlformats.org/drawingml/2006/main");
			spPrElement.appendChild(noFillElement);

			// ln
			XdmElement lineElement = wordDocument.createElement("a", "ln",
					"http://schemas.openxmlformats.org/drawingml/2006/main");
			spPrElement.appendChild(lineElement);

			// noFill
			noFillElement = wordDocument.createElement("a", "noFill",
					"http://schemas.openxmlformats.org/drawingml/2006/main");
			lineElement.appendChild(noFillElement);

			// blip
			XdmElement blipElement = wordDocument.createElement("a", "blip",
					"http://schemas.openxmlformats.org/drawingml/2006/main");
			blipElement.setAttribute("embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships",
					relId);
			blipElement.setAttribute("cstate", "print");
			blipFillElement.appendChild(blipElement);

			// stretch
			XdmElement stretchElement = wordDocument.createElement("a", "stretch",
					"http://schemas.openxmlformats.org/drawingml/2006/main");
			XdmElement fillRectElement = wordDocument.createElement("a", "fillRect",
					"http://schemas.openxmlformats.org/drawingml/2006/main");
			stretchElement.appendChild(fillRectElement);
			blipFillElement.appendChild(stretchElement);

			// The run is attached before the media bytes are copied and the part created, so an
			// exception in those steps is logged with the drawing already in place.
			pElement.appendChild(runElement);

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			IOUtils.copy(stream, outputStream);

			// The part is created only when no part of that name exists and is always declared as
			// image/jpeg; the relationship is likewise added once per relId, so repeated val
			// images share one part and one relationship.
			PackagePartName picPartName = PackagingURIHelper
					.createPartName(new URI("/word/media/" + imageName));
			if (wordDocument.getPackage().getPart(picPartName) == null) {
				wordDocument.getPackage().createPart(picPartName, "image/jpeg", outputStream);
			}

			if (wordDocument.getDocumentPart().getRelationship(relId) == null) {
				String imageContentType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";
				wordDocument.getDocumentPart().addRelationship(picPartName, TargetMode.INTERNAL, imageContentType,
						relId);
			}

		} catch (Throwable ex) {
			logger.error("process html image to openxml", ex);
		}
	}

	/**
	 * Counts up from the current time in milliseconds until no relationship of the document part
	 * has that id; if id N is taken, N+1 is tried, and so on.
	 */
	private String newImageRelId() {
		long id = System.currentTimeMillis();
		while (wordDocument.getDocumentPart().getRelationship(Long.toString(id)) != null) {
			id++;
		}
		return Long.toString(id);
	}

	/**
	 * Empty paths pass. After backslashes become '/', a leading '/', any ':' (drive letters or URL
	 * schemes) or any segment that trims to ".." fails. Examples: "img/a.png" passes, while
	 * "..\a.png" and "C:/a.png" fail.
	 */
	private static boolean isRelativeInsideBase(String relativePath) {
		if (StringUtils.isEmpty(relativePath))
			return true;
		String path = relativePath.replace('\\', '/');
		if (path.startsWith("/") || path.contains(":"))
			return false;
		for (String segment : path.split("/")) {
			if ("..".equals(segment.trim()))
				return false;
		}
		return true;
	}

	/**
	 * A client is built per call and closed with the response in finally. Pool wait, connect and
	 * read time out after 1.5, 5 and 6 seconds. A missing entity or a 404 raises
	 * HttpRestException, which, like any other exception here, is logged and yields null; other
	 * status codes still return their body. The body is buffered into memory so convertImage can
	 * reset it.
	 */
	private InputStream fetchRemoteImage(String alternate) {
		// Every host, redirects included, is resolved here; local and private network addresses are refused.
		CloseableHttpClient httpClient = HttpClients.custom().setDnsResolver(host -> {
			InetAddress[] addresses = SystemDefaultDnsResolver.INSTANCE.resolve(host);
			for (InetAddress address : addresses) {
				// The IPv6 test masks the first byte with 0xfe so both the 0xfc and 0xfd prefixes
				// match, e.g. 0xfd & 0xfe = 0xfc, covering the fc00::/7 unique local range.
				if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
						|| address.isSiteLocalAddress()
						|| (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc))
					throw new UnknownHostException("image host not public: " + host);
			}
			return addresses;
		}).build();
		CloseableHttpResponse response = null;
		InputStream imageStream = null;
		try {
			HttpRequestBase request = new HttpGet(alternate);

			RequestConfig.Builder requestBuilder = RequestConfig.custom();
			// 设置连接超时
			requestBuilder.setConnectionRequestTimeout(1500);
			requestBuilder.setConnectTimeout(5000);
			requestBuilder.setSocketTimeout(6000);

			request.setConfig(requestBuilder.build());
			response = httpClient.execute(request);

			HttpEntity entity = response.getEntity();
			if (entity == null) {
				throw new HttpRestException("获取远程图片无结果" + alternate);
			}
			if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() == 404) {
				logger.error(response.getStatusLine().getStatusCode() + " " + alternate);
				throw new HttpRestException(
						"获取远程图片, 返回代码：" + alternate + response.getStatusLine().getStatusCode());
			}

			imageStream = new FastByteArrayInputStream(IOHelper.toBytes(entity.getContent()));

		} catch (Exception ex) {
			logger.error("get remote image", ex);
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
				}
			}
			if (httpClient != null)
				try {
					httpClient.close();
				} catch (IOException e1) {
				}
		}
		return imageStream;
	}

	/**
	 * Creates one w:tr per logical row and converts each logical cell with the row as parent. The
	 * cell's primary HTML cell is pushed on styleHierarchy so its background and fonts apply, and
	 * popped in finally. cellChildIdx counts every logical cell, including positions covered by a
	 * span, and is passed with the row index to IsLeftCell and IsTopCell.
	 */
	private void convertRow(HtmlLogicRow row, ParseContext context) {
		XdmElement parent = context.getParentOpenXml();
		HtmlTable pushActiveTable = context.getActiveTable();
		try {
			WdRow trElement = wordDocument.createRow();

			parent.appendChild(trElement);
			int cellChildIdx = -1;
			for (HtmlLogicCell cell : row.getCells()) {
				context.setParentOpenXml(trElement);
				styleHierarchy.push((Element) cell.getPrimaryCell());
				try {
					cellChildIdx++;
					convertCell(row, cell, cellChildIdx, context);
				} finally {
					styleHierarchy.pop();
				}
			}
		} finally {
			context.setActiveTable(pushActiveTable);
		}
	}

	/**
	 * Only the left-most position of a logical cell emits a w:tc, so colspan="3" gives one cell
	 * with gridSpan 3. For rowspan, the top position gets vMerge restart plus the content, and
	 * each lower position gets an empty vMerge with no value, which continues the merge. valign
	 * defaults to middle, written as center; top writes nothing. A background from styleHierarchy
	 * becomes a w:shd fill.
	 */
	private void convertCell(HtmlLogicRow row, HtmlLogicCell parentCell, int cellIndex, ParseContext context) {
		if (parentCell == null)
			return;

		int rowIndex = row.getRowIndex();
		if (!parentCell.IsLeftCell(rowIndex, cellIndex, row))
			return;

		Element cell = (Element) parentCell.getPrimaryCell();
		String attribute = cell.attr("colspan");
		String str2 = cell.attr("rowspan");
		int colSpan = Int32.parse(attribute.length() > 0 ? attribute : "1", 1);
		int rowSpan = Int32.parse(str2.length() > 0 ? str2 : "1", 1);
		WdCell tcElement = wordDocument.createCell();
		context.getParentOpenXml().appendChild(tcElement);

		String str3 = cell.attr("valign");
		if (StringUtils.isEmpty(str3)) {
			str3 = "middle";
		}

		if (!"top".equals(str3)) {
			if ("middle".equals(str3)) {
				str3 = "center";
			}
			XdmElement vAlign = wordDocument.createElement("w", "vAlign",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			vAlign.setAttribute(WordDocument.val, str3);
			XdmElement tcPr = tcElement.element(WordDocument.tcPr);
			if (tcPr == null) {
				tcPr = wordDocument.createElement("w", "tcPr",
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				tcElement.appendChild(tcPr);
			}
			tcPr.appendChild(vAlign);
		}

		String backgroundColor = styleHierarchy.getBackground();
		if (!StringUtils.isEmpty(backgroundColor)) {
			XdmElement backgroundElement = wordDocument.createElement("w", "shd",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			backgroundElement.setAttribute(WordDocument.fill, backgroundColor);
			XdmElement tcPr = tcElement.element(WordDocument.tcPr);
			if (tcPr == null) {
				tcPr = wordDocument.createElement("w", "tcPr",
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				tcElement.appendChild(tcPr);
			}
			tcPr.appendChild(backgroundElement);
		}

		WdParagraph paragraph = wordDocument.createParagraph();
		if (colSpan > 1) {
			XdmElement gridSpan = wordDocument.createElement("w", "gridSpan",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			gridSpan.setAttribute(WordDocument.val, String.valueOf(colSpan));
			tcElement.getTcPr().appendChild(gridSpan);
		}
		if (rowSpan > 1) {
			if (parentCell.IsTopCell(rowIndex, cellIndex, row)) {
				XdmElement vMerge = wordDocument.createElement("w", "vMerge",
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				vMerge.setAttribute(WordDocument.val, "restart");
				tcElement.getTcPr().appendChild(vMerge);
				context.setParentOpenXml(tcElement);

				// Whitespace-only text between cell tags is dropped first; otherwise convertText
				// would open paragraphs holding only the source indentation.
				removeBlankTextNodes(cell);
				convertChildren(parentCell.getPrimaryCell(), context);
			} else {
				XdmElement vMerge = wordDocument.createElement("w", "vMerge",
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				tcElement.getTcPr().prependChild(vMerge);
			}
		} else {
			context.setParentOpenXml(tcElement);

			removeBlankTextNodes(cell);
			convertChildren(parentCell.getPrimaryCell(), context);
		}
		// A w:tc must end with a w:p, so the spare paragraph is appended when conversion left a
		// table, nothing, or other content last.
		if (!endsWithParagraph(tcElement)) {
			tcElement.appendChild(paragraph);
		}
	}

	/**
	 * Only direct children are checked, from last to first so removal does not shift unvisited
	 * indices; a child counts as blank when CLRString.trim leaves nothing.
	 */
	private void removeBlankTextNodes(Node node) {
		for (int i = node.childNodeSize() - 1; i > -1; i--) {

			Node childNode = node.childNode(i);
			if (childNode instanceof TextNode && CLRString.trim(((TextNode) childNode).text()).length() == 0) {
				childNode.remove();
			}
		}
	}

	/**
	 * False for a null cell, a cell without element children, or one whose last element is not
	 * named p.
	 */
	private boolean endsWithParagraph(XdmElement cell) {
		boolean result = false;
		if (cell != null) {
			XdmElement[] childElements = cell.elements();
			if (childElements.length == 0)
				return false;

			if ("p".equals(childElements[childElements.length - 1].getLocalName()))

				result = true;
		}
		return result;
	}

	/**
	 * The current paragraph is reused only when the parent is already a w:p and this element has
	 * no previous sibling node, so the first block does not leave an empty paragraph; otherwise a
	 * new paragraph opens beside the parent paragraph, or inside a non-paragraph parent.
	 * Whitespace text between tags also counts as a previous sibling. Example: "<p>a</p><p>b</p>"
	 * under a paragraph fills it with a and opens a new paragraph for b. Alignment and first-line
	 * indent are applied after the children, to the first p child when the target is a body.
	 */
	private void convertParagraph(Element paragraph, ParseContext context) {
		XdmElement parent = context.getParentOpenXml();
		XdmElement currentParagraph = null;
		boolean parentIsParagraph = "p".equals(parent.getLocalName().toLowerCase());

		if (!parentIsParagraph || paragraph.previousSibling() != null) {
			currentParagraph = wordDocument.createParagraph();
			context.setParentOpenXml(currentParagraph);

			if (parentIsParagraph && parent.getParent() != null) {
				parent.getParent().appendChild(currentParagraph);
			} else {
				parent.appendChild(currentParagraph);
			}
		} else {
			currentParagraph = parent;
		}

		String align = getTextAlign(paragraph);
		String indent = getTextIndent(paragraph);

		convertChildren(paragraph, context);
		if (!StringUtils.isEmpty(align)) {
			XdmElement candidate = currentParagraph;
			if ("body".equals(currentParagraph.getLocalName())) {
				candidate = XdmHelper.element(currentParagraph, "p");
				if (candidate == null) {
					candidate = currentParagraph;
				}
			}
			XdmElement pPr = XdmHelper.element(candidate, "pPr");
			if (pPr == null) {
				pPr = wordDocument.createElement("w", "pPr",
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				candidate.prependChild(pPr);
			}
			XdmElement jc = XdmHelper.element(pPr, "jc");
			if (jc == null) {
				jc = wordDocument.createElement("w", "jc", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				pPr.appendChild(jc);
			}
			jc.setAttribute(WordDocument.val, align);
		}
		if (!StringUtils.isEmpty(indent)) {
			XdmElement candidate = currentParagraph;
			if ("body".equals(currentParagraph.getLocalName())) {
				candidate = XdmHelper.element(currentParagraph, "p");
				if (candidate == null) {
					candidate = currentParagraph;
				}
			}
			XdmElement pPr = XdmHelper.element(candidate, "pPr");
			if (pPr == null) {
				pPr = wordDocument.createElement("w", "pPr",
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				candidate.prependChild(pPr);
			}
			XdmElement ind = XdmHelper.element(pPr, "ind");
			if (ind == null) {
				ind = wordDocument.createElement("w", "ind", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				pPr.appendChild(ind);
			}
			ind.setAttribute(WordDocument.firstLine, indent);
		}
	}

	/**
	 * An align attribute is returned verbatim. Otherwise the inline text-align value maps justify
	 * to both, left to start, right or end to right and center or middle to center; anything else
	 * is printed and gives null. The value is trimmed only when a ';' follows it.
	 */
	private String getTextAlign(Element paragraph) {
		String align = paragraph.attr("align");
		if (align != null && align.length() > 0)
			return align;

		String inlineStyle = paragraph.attr("style");
		if (inlineStyle != null && inlineStyle.length() > 0) {
			String tmpStyle = inlineStyle;
			int pos = tmpStyle.indexOf("text-align:");
			if (pos != -1) {
				tmpStyle = tmpStyle.substring(pos + "text-align:".length());
				pos = tmpStyle.indexOf(";");
				if (pos != -1) {
					tmpStyle = tmpStyle.substring(0, pos).trim();
				}

				if ("justify".equals(tmpStyle))
					return "both";
				if ("left".equals(tmpStyle))
					return "start";
				if ("end".equals(tmpStyle) || "right".equals(tmpStyle))
					return "right";
				if ("center".equals(tmpStyle) || "middle".equals(tmpStyle))
					return "center";

				System.out.println("HtmlConverter.align (not convert) = " + tmpStyle);
			}
		}
		return null;
	}

	/**
	 * A text-indent attribute is returned verbatim. From the style, pt values scale by 210 per
	 * 14pt with a ceiling of "420" from 28pt up, and px values are multiplied by 4/3 first with no
	 * ceiling; results are truncated. Examples: 21pt gives 315, 30pt gives 420, 21px gives 420 and
	 * 42px gives 840. Other units give null.
	 */
	private String getTextIndent(Element paragraph) {
		String indent = paragraph.attr("text-indent");
		if (indent != null && indent.length() > 0)
			return indent;

		String inlineStyle = paragraph.attr("style");
		if (inlineStyle != null && inlineStyle.length() > 0) {
			String tmpStyle = inlineStyle;
			int pos = tmpStyle.indexOf("text-indent:");
			if (pos != -1) {
				tmpStyle = tmpStyle.substring(pos + "text-indent:".length());
				pos = tmpStyle.indexOf(";");
				if (pos != -1) {
					tmpStyle = tmpStyle.substring(0, pos).trim();
				}
				Decimal format = null;

				if (tmpStyle.endsWith("pt")) {
					format = Decimal.parse(StringUtils.replace(tmpStyle, "pt", ""));
					if (format.doubleValue() >= 28)
						return "420";
					return Integer.toString((int) (format.doubleValue() / 14.0 * 210));
				}
				if (tmpStyle.endsWith("px")) {
					format = Decimal.parse(StringUtils.replace(tmpStyle, "px", ""));
					if (format != null) {
						return Integer.toString((int) (format.doubleValue() * 4.0 / 3.0 / 14.0 * 210));
					}
				}
			}
		}
		return null;
	}

	/**
	 * A text node that is empty or just "\n" adds nothing. In inline mode each text node becomes
	 * its own run under the parent, with HTML entities unescaped and no-break spaces turned into
	 * plain spaces; xml:space="preserve" keeps spaces Word would otherwise trim. In block mode,
	 * text under a body, a cell or a parentless paragraph opens a new paragraph and makes it the
	 * parent, so later inline siblings join it; under a p a new run is added, under an r the text
	 * joins it, and under any other parent the text is dropped.
	 */
	private void convertText(TextNode text, ParseContext context) {
		XdmElement paragraph = null, run = null;
		XdmElement parent = context.getParentOpenXml();
		String value = text.text();

		if (value.equals("\n") || StringUtils.isEmpty(value))
			return;

		if (context.getInParagraph()) {
			run = wordDocument.createRun();

			String str = StringEscapeUtils.unescapeHtml4(value).replaceAll("\u00A0", " ");
			XdmElement wText = wordDocument.createText(str);
			if (str.contains(" "))
				wText.setAttribute(WordDocument.xmlSpace, "preserve");

			run.appendChild(wText);
			parent.appendChild(run);
			applyFontStyle(run);
			return;
		}

		parent = context.getParentOpenXml();
		String tagName = parent.getLocalName();
		if (tagName.equals("body") || tagName.equals("tc")
				|| tagName.equals("p") && parent.parent() == null) {
			paragraph = wordDocument.createParagraph();
			context.setParentOpenXml(paragraph);
			parent.appendChild(paragraph);

			tagName = "p";
			parent = paragraph;
		}

		if (tagName.equals("p")) {
			run = wordDocument.createRun();
			parent.appendChild(run);
		}
		if (tagName.equals("r")) {
			run = parent;
		}

		if (run != null) {
			String str = StringEscapeUtils.unescapeHtml4(value).replaceAll("\u00A0", " ");
			XdmElement wText = wordDocument.createText(str);
			if (str.contains(" "))
				wText.setAttribute(WordDocument.xmlSpace, "preserve");

			run.appendChild(wText);
			applyFontStyle(run);
		}
	}

	/**
	 * rPr is prepended because it must be the first child of a run.
	 */
	private XdmElement getOrCreateRunProperties(XdmElement run) {
		XdmElement runProperties = run.element(WordDocument.rPr);
		if (runProperties == null) {
			runProperties = wordDocument.createElement("w", "rPr",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			run.prependChild(runProperties);
		}
		return runProperties;
	}

	/**
	 * Each property is prepended, so the final order is the reverse of the checks: bold, italic,
	 * colour, font and size give rPr children szCs, sz, rFonts, color, i, b. rPr is only created
	 * when at least one property applies. The font name is written to both the eastAsia and ascii
	 * slots with an eastAsia hint.
	 */
	private void applyFontStyle(XdmElement run) {
		XdmElement runProperties = null;

		if (styleHierarchy.isBold()) {
			runProperties = getOrCreateRunProperties(run);
			XdmElement boldElement = wordDocument.createElement("w", "b",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			boldElement.setAttribute(WordDocument.val, "1");
			runProperties.prependChild(boldElement);
		}

		if (styleHierarchy.isItalic()) {
			if (runProperties == null)
				runProperties = getOrCreateRunProperties(run);

			XdmElement italicElement = wordDocument.createElement("w", "i",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			runProperties.prependChild(italicElement);
		}

		String color = styleHierarchy.getColor();
		if (!StringUtils.isEmpty(color)) {
			if (runProperties == null) {
				runProperties = getOrCreateRunProperties(run);
			}

			if (color != null) {
				XdmElement colorElement = wordDocument.createElement("w", "color",
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				colorElement.setAttribute(WordDocument.val, color);

				runProperties.prependChild(colorElement);
			}
		}

		String fontName = styleHierarchy.getFontName();
		if (!StringUtils.isEmpty(fontName)) {
			if (runProperties == null) {
				runProperties = getOrCreateRunProperties(run);
			}
			XdmElement fontElement = wordDocument.createElement("w", "rFonts",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			fontElement.setAttribute(WordDocument.eastAsia, fontName);
			fontElement.setAttribute(WordDocument.ascii, fontName);
			fontElement.setAttribute(WordDocument.hint, "eastAsia");
			runProperties.prependChild(fontElement);
		}

		String fontSize = styleHierarchy.getFontSize();
		if (!StringUtils.isEmpty(fontSize)) {
			if (runProperties == null) {
				runProperties = getOrCreateRunProperties(run);
			}
			XdmElement szElement = wordDocument.createElement("w", "sz",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			szElement.setAttribute(WordDocument.val, fontSize);
			runProperties.prependChild(szElement);

			szElement = wordDocument.createElement("w", "szCs",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			szElement.setAttribute(WordDocument.val, fontSize);
			runProperties.prependChild(szElement);
		}
	}

	/**
	 * pushTag is the parent at entry, and every child starts from it; pushTag2 is where the
	 * previous sibling left the pointer. Text and inline elements resume in pushTag2 when it is a
	 * paragraph, so content after a br lands in the paragraph the break opened, while text right
	 * after a div or p gets a fresh paragraph instead of joining that block. Comments and Document
	 * nodes are skipped before any push; every element is pushed on styleHierarchy and popped in
	 * finally, so del content is dropped without unbalancing the stack.
	 */
	private void convertChildren(Node node, ParseContext context) {
		XdmElement pushTag = context.getParentOpenXml();
		List<Node> children = node.childNodes();
		int size = children != null ? children.size() : 0;
		for (int i = 0; i < size; i++) {
			Node localChildren = children.get(i);
			XdmElement pushTag2 = context.getParentOpenXml();
			context.setParentOpenXml(pushTag);

			if (localChildren instanceof Comment)
				continue;

			if (localChildren instanceof Document)
				continue;

			if (localChildren instanceof TextNode) {
				// 合并TD/P存在Text而缺少WDP
				// 直接处于TD中紧接着DIV、P内容，需要新建段落
				if (i > 0) {
					Node prev = children.get(i - 1);
					String prevName = prev instanceof Element ? ((Element) prev).tagName() : null;
					if ("div".equals(prevName) || "p".equals(prevName)) {
						WdParagraph wdparagraph = wordDocument.createParagraph();
						context.setParentOpenXml(wdparagraph);
						pushTag.appendChild(wdparagraph);
					} else if (pushTag2 instanceof WdParagraph) {
						context.setParentOpenXml(pushTag2);
					}
				}
				convertText((TextNode) localChildren, context);
				continue;
			}

			Element element = localChildren instanceof Element ? (Element) localChildren : null;
			if (element != null) {
				styleHierarchy.push(element);
			}
			try {
				String tagName = element != null ? element.tagName() : null;
				if (tagName != null) {
					if ("table".equals(tagName)) {
						convertTable(localChildren, context);
					} else if ("br".equals(tagName)) {
						convertLineBreak(localChildren, context);
					} else if ("img".equals(tagName)) {
						convertImage(localChildren, context);
					} else if ("div".equals(tagName) || "p".equals(tagName)) {
						convertParagraph(element, context);
					} else if ("del".equals(tagName)) {
						continue;
					} else {
						if (pushTag2 instanceof WdParagraph) {
							context.setParentOpenXml(pushTag2);
						}
						convertChildren(localChildren, context);
					}
				} else {
					if (pushTag2 instanceof WdParagraph) {
						context.setParentOpenXml(pushTag2);
					}
					convertChildren(localChildren, context);
				}
			} finally {
				if (element != null) {
					styleHierarchy.pop();
				}
			}
		}
	}

	/**
	 * Walks ancestors and reports true at the first tc; reaching body, sdtContent or a non-element
	 * ancestor ends the search with false.
	 */
	private boolean isInTableCell(XdmElement curParagraph) {
		XdmElement parent = curParagraph.getParent();
		while (parent != null && parent.getNodeType() == XdmNodeType.Element) {
			String name = parent.getLocalName();
			if ("tc".equals(name)) {
				return true;
			} else if ("body".equals(name)) {
				break;
			} else if ("sdtContent".equals(name)) {
				break;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * A null control gives None and a cell target gives OuterCell. Otherwise the walk starts from
	 * the parent of the converter's own contentControl and stops at the owner document: the first
	 * body gives InBody; the first p gives InCellParagraph when it is inside a cell and is the
	 * only p among its siblings, InBodyParagraph when its parent is the body, else InParagraph; tr
	 * gives OuterCell and tc gives InCell. No match gives None.
	 */
	private SdtPosition detectPosition(WdContentControl ctrl) {
		if (ctrl == null)
			return SdtPosition.None;

		if (cell != null)
			return SdtPosition.OuterCell;

		XdmElement curParagraph = ((IWordControl) contentControl).getParent();
		WordDocument mainPart = this.contentControl.getOwnerDocument();

		while ((curParagraph != null && curParagraph != mainPart)) {
			String name = curParagraph.getLocalName();
			if ("body".equals(name)) {
				return SdtPosition.InBody;
			} else if ("p".equals(name)) {
				List<XdmElement> brotherParagraphs = XdmHelper.GetTypedChildren(curParagraph.getParent(), "p");
				if (isInTableCell(curParagraph) && brotherParagraphs != null && brotherParagraphs.size() == 1) {
					return SdtPosition.InCellParagraph;
				} else if ("body".equals(curParagraph.getParent().getLocalName())) {
					return SdtPosition.InBodyParagraph;
				} else {
					return SdtPosition.InParagraph;
				}
			} else if ("tr".equals(name)) {
				return SdtPosition.OuterCell;
			} else if ("tc".equals(name)) {
				return SdtPosition.InCell;
			}
			curParagraph = curParagraph.getParent();
		}
		return SdtPosition.None;
	}

	/**
	 * Position None means the control could not be placed, so nothing is inserted. Otherwise the
	 * inline flag picks the run-level or block-level insert, and a processed result marks the
	 * control or cell with from-html="1".
	 */
	private void insertParseResult(ParseResult result) {
		if ((contentControl != null ? detectPosition(contentControl) : result.getControlPosition()) == SdtPosition.None) {
			logger.warn("未检测出内容控件位置类型：" + (contentControl != null ? contentControl.getTag() : ""));
			return;
		}

		if (result.getInParagraph()) {
			insertInlineResult(result);
		} else {
			insertBlockResult(result);
		}

		if (result.getProcessed()) {
			if (contentControl != null) {
				contentControl.setAttribute("from-html", "1");
			} else if (cell != null) {
				cell.setAttribute("from-html", "1");
			}
		}
	}

	/**
	 * Source paragraph properties are applied before anything moves. A cell target gets the
	 * elements appended after its existing content, without clearing it. OuterCell refills the tc
	 * inside the control content and counts as processed only when that tc exists. InBodyParagraph
	 * lifts the control out of its paragraph.
	 */
	private void insertBlockResult(ParseResult result) {
		applyResultProperties(result);
		if (this.cell != null) {
			XdmElement target = this.cell;
			if (result.getValue() != null) {
				for (XdmElement element : result.getValue()) {
					target.appendChild(element);
				}
				target.setAttribute("from-html", "1");
			}
			result.setProcessed(true);
			return;
		}

		switch (result.getControlPosition()) {
		case OuterCell: {
			XdmElement tc = XdmHelper.element(contentControl.getContent(), "tc");
			if (tc != null) {
				tc.removeAll();
				if (result.getValue() != null) {
					for (XdmElement element : result.getValue()) {
						tc.appendChild(element);
					}
				}
				result.setProcessed(true);
			}
			break;
		}
		case InBodyParagraph:
			insertIntoBodyParagraph(result);
			break;
		// Other positions clear the control content. runCount counts only runs before the first
		// block; when every element is a run, they go into a paragraph: the control's first
		// paragraph stripped of child elements other than rPr, else the source paragraph emptied,
		// else a new one. An empty value also takes this branch, leaving one paragraph. Blocks
		// mixed with runs are only logged and appended as they are.
		default: {
			XdmElement content = contentControl.getContent();
			WdParagraph firstParagraph = (WdParagraph) XdmHelper.getFirstTypeChild(content, WordDocument.p);
			content.removeAll();
			boolean hasBlock = false;
			int runCount = 0;
			for (XdmElement element : result.getValue()) {
				if (element instanceof WdParagraph || element instanceof WdTable) {
					hasBlock = true;
					break;
				}
				if ("r".equals(element.getLocalName())) {
					runCount++;
				}
			}
			if (runCount == result.getValue().size()) {
				// 全部为run时，放入原段落（保留rPr）
				if (firstParagraph != null) {
					XdmNode nextSibling;
					for (XdmNode child = firstParagraph.getFirstChild(); child != null; child = nextSibling) {
						nextSibling = child.getNextSibling();
						if (child.isElement() && !child.getLocalName().equals("rPr")) {
							firstParagraph.removeChild(child);
						}
					}
				} else if (sourceParagraph != null) {
					firstParagraph = sourceParagraph;
					firstParagraph.removeContent();
				} else {
					firstParagraph = wordDocument.createParagraph();
				}
				content.appendChild(firstParagraph);
				content = firstParagraph;
			} else if (hasBlock && runCount > 0) {
				logger.error("Html2OpenXml content 有错误：" + runCount + "@" + result.getValue().size());
			}
			if (result.getValue() != null) {
				for (XdmElement element : result.getValue()) {
					content.appendChild(element);
				}
			}
			result.setProcessed(true);
			break;
		}
		}
	}

	/**
	 * The control must sit directly in a w:p, otherwise a warning is logged and nothing changes.
	 * The control moves in front of that paragraph, its content is replaced by the result, and the
	 * first p element gets the children of the original paragraph's pPr in place of its own
	 * properties; the original paragraph stays after the control. Example: for [tbl, p, p] only
	 * the first p reaches index 0.
	 */
	private void insertIntoBodyParagraph(ParseResult result) {
		XdmElement parent = ((IWordControl) contentControl).getParent();
		if (!"p".equals(parent.getLocalName())) {
			LoggingService.warn("w:sdt/::parent != w:p" + contentControl.getTag());
			return;
		}
		parent.getParent().insertBefore(contentControl, parent);
		XdmElement content = contentControl.getContent();
		content.removeAll();
		if (result.getValue() != null) {
			int index = -1;
			for (XdmElement element : result.getValue()) {
				// 第一个段落沿用原段落属性
				if ("p".equals(element.getLocalName()) && ++index == 0 && element instanceof WdParagraph) {
					XdmElement property = ((WdParagraph) element).getProperty();
					XdmElement pPr = XdmHelper.propertyElement(parent, "pPr");
					if (property != null && pPr != null) {
						property.removeAll();
						for (XdmElement child : pPr.elements()) {
							property.appendChild(child);
						}
					}
				}
				content.appendChild(element);
			}
		}
		result.setProcessed(true);
	}

	/**
	 * processed is set first, so even a null value counts as handled. A cell gets the source
	 * properties and the elements appended after its content; a control's content is cleared and
	 * refilled with the elements.
	 */
	private void insertInlineResult(ParseResult result) {
		result.setProcessed(true);
		if (this.cell != null) {
			XdmElement target = this.cell;
			if (result.getValue() != null) {
				applyResultProperties(result);
				for (XdmElement element : result.getValue()) {
					target.appendChild(element);
				}
			}
			return;
		}

		XdmElement content = contentControl.getContent();
		content.removeAll();
		if (result.getValue() != null) {
			for (XdmElement element : result.getValue()) {
				content.appendChild(element);
			}
		}
	}
}
