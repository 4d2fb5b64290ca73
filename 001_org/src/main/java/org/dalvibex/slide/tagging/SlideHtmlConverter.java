/*
 * Turns an HTML fragment into DrawingML paragraphs: collect walks the jsoup tree into a list of
 * lines, each a list of segments carrying their own bold, italic and underline flags, and Parse
 * then swaps the control's old a:p children for one a:p per line. Templates come only from the
 * first old paragraph. The segments' text, with lines joined by '\n', becomes the result's plain
 * text.
 */
package org.dalvibex.slide.tagging;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.tagging.ParseResult;
import org.dalvibex.word.tagging.html.HtmlJsoupConverter;
import org.dalvibex.word.utils.XdmHelper;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 把 HTML 文本写入幻灯片控件（p:txBody）：块元素和 br 分段为 a:p，文本为 a:r/a:t，b/strong、i/em、u
 * 变为 a:rPr 的 b、i、u 属性。原有第一个段落的 a:pPr 和第一个文字块的 a:rPr 作为格式模板保留。图片不写入。
 */
public class SlideHtmlConverter {
	static final String drawingNS = "http://schemas.openxmlformats.org/drawingml/2006/main";

	/**
	 * Each of these tags ends the current line before and after its content. td and th are not
	 * listed, so cells stay on one line.
	 */
	private static final String[] blockTags = { "p", "div", "li", "h1", "h2", "h3", "h4", "h5", "h6", "tr",
			"table", "ul", "ol", "blockquote", "pre", "dd", "dt" };

	/** 一段相同格式的文字。 */
	private static class Segment {
		String text;
		boolean bold, italic, underline;
	}

	/**
	 * Returns null for text without tags, so the caller writes it as plain text. Otherwise the
	 * result is HTML; it is processed when the paragraphs were written into the control's
	 * txBody.
	 */
	public static ParseResult Parse(SdContentControl control, String value, XbrlUrlResolver resolver) {
		if (!HtmlJsoupConverter.containsLtGt(value))
			return null;
		ParseResult result = new ParseResult();
		result.setIsHtml(true);
		XdmElement txBody = XdmHelper.element(control, "txBody");
		// Without a txBody the result is marked HTML but not processed.
		if (txBody == null)
			return result;
		try {
			List<List<Segment>> lines = new ArrayList<List<Segment>>();
			// The list starts with one empty line, so collect always has a last line to append to.
			lines.add(new ArrayList<Segment>());
			collect(Jsoup.parseBodyFragment(value).body(), false, false, false, lines);
			// Closing block tags leave a trailing empty line, so "<p>a</p>" gives [[a],[]], which
			// trims to [[a]]. One line is always kept, so at least one a:p is written.
			while (lines.size() > 1 && lines.get(lines.size() - 1).isEmpty())
				lines.remove(lines.size() - 1);

			XdmDocument doc = (XdmDocument) control.getOwnerDocument();
			XdmElement pPr = null, rPr = null;
			List<XdmNode> oldParagraphs = new ArrayList<XdmNode>();
			for (XdmNode n = txBody.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!n.isElement() || !"p".equals(n.getLocalName()))
					continue;
				if (oldParagraphs.isEmpty()) {
					pPr = XdmHelper.element(n, "pPr");
					XdmElement r = XdmHelper.element(n, "r");
					rPr = r != null ? XdmHelper.element(r, "rPr") : null;
				}
				oldParagraphs.add(n);
			}
			// Removal waits until the sibling walk is done.
			for (XdmNode n : oldParagraphs)
				txBody.removeChild(n);

			StringBuilder plain = new StringBuilder();
			for (List<Segment> line : lines) {
				// Testing plain rather than the line index means leading lines without text add no
				// newline: [[],[a]] gives "a". An empty line in the middle still adds one.
				if (plain.length() > 0)
					plain.append('\n');
				XdmElement p = (XdmElement) doc.createElement("a", "p", drawingNS);
				txBody.appendChild(p);
				if (pPr != null)
					p.appendChild(doc.importNode(pPr, true));
				for (Segment seg : line) {
					plain.append(seg.text);
					XdmElement r = (XdmElement) doc.createElement("a", "r", drawingNS);
					p.appendChild(r);
					// Each run gets its own copy of the template, so flags set on one run do not
					// reach another. Attributes are only added, never cleared.
					XdmElement props = rPr != null ? (XdmElement) doc.importNode(rPr, true)
							: (XdmElement) doc.createElement("a", "rPr", drawingNS);
					r.appendChild(props);
					if (seg.bold)
						props.setAttribute("b", "1");
					if (seg.italic)
						props.setAttribute("i", "1");
					if (seg.underline)
						props.setAttribute("u", "sng");
					XdmElement t = (XdmElement) doc.createElement("a", "t", drawingNS);
					r.appendChild(t);
					t.setInnerText(seg.text);
				}
			}
			result.setPlainText(plain.toString());
			result.setProcessed(true);
		} catch (DataModelException | RuntimeException e) {
			LoggingService.Error(e);
		}
		return result;
	}

	private static void collect(Element parent, boolean bold, boolean italic, boolean underline,
			List<List<Segment>> lines) {
		for (Node node : parent.childNodes()) {
			// Re-read on each child, because br, block tags and the recursion may have appended a
			// new line.
			List<Segment> line = lines.get(lines.size() - 1);
			if (node instanceof TextNode) {
				String text = ((TextNode) node).text();
				// Whitespace is stripped only at the start of a line. Text after a segment keeps
				// its spaces.
				if (line.isEmpty())
					text = StringUtils.stripStart(text, null);
				if (text.isEmpty())
					continue;
				Segment seg = new Segment();
				seg.text = text;
				seg.bold = bold;
				seg.italic = italic;
				seg.underline = underline;
				line.add(seg);
			} else if (node instanceof Element) {
				Element e = (Element) node;
				String tag = e.normalName();
				if ("br".equals(tag)) {
					lines.add(new ArrayList<Segment>());
					continue;
				}
				if ("img".equals(tag) || "script".equals(tag) || "style".equals(tag))
					continue;
				boolean block = false;
				for (String b : blockTags) {
					if (b.equals(tag)) {
						block = true;
						break;
					}
				}
				// A new line starts only when the current one has text, so "<div><p>a</p></div>"
				// still gives a single line.
				if (block && !line.isEmpty())
					lines.add(new ArrayList<Segment>());
				// Cells after the first in a line get a tab segment with no formatting.
				if (("td".equals(tag) || "th".equals(tag)) && !line.isEmpty()) {
					Segment tab = new Segment();
					tab.text = "\t";
					line.add(tab);
				}
				// Flags only accumulate down the tree, and headings h1 to h6 count as bold.
				collect(e, bold || "b".equals(tag) || "strong".equals(tag) || tag.matches("h[1-6]"),
						italic || "i".equals(tag) || "em".equals(tag), underline || "u".equals(tag), lines);
				if (block && !lines.get(lines.size() - 1).isEmpty())
					lines.add(new ArrayList<Segment>());
			}
		}
	}
}
