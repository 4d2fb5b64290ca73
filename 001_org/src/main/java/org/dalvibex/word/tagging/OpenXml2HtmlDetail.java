/*
 * Renders one Word XML element, usually a content control, as an HTML fragment. toHtml picks the
 * element to render, can wrap the output in a gray span, and hands it to renderElement.
 * renderElement and renderChildren then recurse through the tree, sending tables, paragraphs, text
 * runs and nested content controls to their own renderers. All output goes into the single html
 * builder and is never cleared, so a second toHtml call returns the first result followed by the
 * second.
 */
package org.dalvibex.word.tagging;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class OpenXml2HtmlDetail {
	private XdmElement content;
	private boolean lookupHeader;	
	private boolean hiddenSystemContent; // 为系统模板内容添加特殊底色。
	/**
	 * Source tags whose content controls and table cells get a yellow background; when null,
	 * nothing is highlighted.
	 */
	private Set<String> keyContentTags;

	public OpenXml2HtmlDetail(XdmElement content) {
		this.content = content;
	}

	public Set<String> getKeyContentTags() {
		return keyContentTags;
	}

	public void setKeyContentTags(Set<String> keyContentTags) {
		this.keyContentTags = keyContentTags;
	}

	public boolean isHiddenSystemContent() {
		return hiddenSystemContent;
	}

	public void setHiddenSystemContent(boolean hiddenSystemContent) {
		this.hiddenSystemContent = hiddenSystemContent;
	}

	public boolean isLookupHeader() {
		return lookupHeader;
	}

	public void setLookupHeader(boolean lookupHeader) {
		this.lookupHeader = lookupHeader;
	}

	private StringBuilder html = new StringBuilder();

	public String toHtml() {
		// Descend into the sdtContent child if there is one, and then into its tc child; an sdt
		// holding sdtContent holding tc therefore renders only the cell's children.
		XdmElement entiy = content;
		XdmElement xe = XdmHelper.element(content, "sdtContent");
		if (xe != null)
			entiy = xe;
		if (entiy != null && "sdtContent".equals(entiy.getLocalName())) {
			XdmElement cell = XdmHelper.element(entiy, "tc");
			if (cell != null)
				entiy = cell;
		}
		if (isHiddenSystemContent()) {
			html.append("<span style='background-color:lightGray;'>以下为系统模板内容：<br>");
		}
		renderElement(entiy);
		if (isHiddenSystemContent()) {
			html.append("</span>");
		}
		return html.toString();
	}

	/**
	 * Each tag is handled by exactly one branch. A "p" that is not a WdParagraph is dropped
	 * together with its children, while unknown tags are transparent and only their children
	 * render.
	 */
	private void renderElement(XdmElement element) {
		if (element == null)
			return;
		String tag = element.getLocalName();
		if ("tbl".equals(tag)) {
			renderTable(element);
		} else if ("p".equals(tag)) {
			if (element instanceof WdParagraph)
				renderParagraph((WdParagraph) element);
		} else if ("t".equals(tag)) {
			// Spaces become &nbsp; after escaping, so the inserted entities are not escaped again:
			// "a  b" becomes "a&nbsp;&nbsp;b".
			String txt = escapeHtml(element.getInnerText());

			boolean preserved = false;
			if ("preserve".equals(element.getAttributeValue(WordDocument.xmlSpace))) {
				preserved = true;
				txt = StringUtils.replace(txt, " ", "&nbsp;");
			}
			html.append(txt);
		} else if ("sdt".equals(tag) && element instanceof WdContentControl) {					
			WdContentControl sdt = (WdContentControl) element;
			// Controls inside a table cell are left out here because renderTable colors the whole
			// td through the cell's target control.
			if(!sdt.inCell() && keyContentTags != null && keyContentTags.contains(sdt.getSourceTag())) {
				html.append("<span style=\"background-color:yellow;\">");
				renderChildren(element);
				html.append("</span>");
			} else
				renderChildren(element);
		} else {
			renderChildren(element);
		}
	}

	private void renderChildren(XdmElement element) {
		XdmNode nd = element.getFirstChild();
		while (nd != null) {
			if (nd.isElement()) {
				XdmElement child = (XdmElement) nd;
				renderElement(child);
			}
			nd = nd.getNextSibling();
		}
	}

	/**
	 * margin:0cm is always written, and text-align only when the alignment is not "left"; "center"
	 * gives style="margin:0cm;text-align:center".
	 */
	private void renderParagraph(WdParagraph p) {
		html.append("<p  style=\"margin:0cm");

		String align = p.getTextAlign();
		if (!"left".equals(align)) {
			html.append(";text-align:").append(escapeHtml(align)).append("\"");
		} else {
			html.append("\"");
		}		
		
		html.append(">");
		renderChildren(p);
		html.append("</p>");
	}

	private void renderTable(XdmElement element) {
		if (!(element instanceof WdTable)) {
			renderChildren(element);
			return;
		}
		WdTable table = (WdTable) element;
		// The matrix is normalized before getLogicRows is read, so rows and cells below come from
		// the normalized grid.
		table.NormalizeMatrix();

		html.append("<table");

		html.append(
				" style=\"margin-left:5pt; border-collapse:collapse;mso-border-alt:solid windowtext .5pt; mso-padding-alt:0cm 5.4pt 0cm 5.4pt;");
		if (this.isHiddenSystemContent()) {
			html.append("background-color:lightGray;");
		}
		html.append("\" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" width=\"620\"");

		html.append(" >");
		// irow and icol start at -1 and are incremented first, so IsPrimaryCell gets zero-based
		// positions.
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
				// Merged cells other than the primary are skipped; the primary's colspan and
				// rowspan cover them, so a 2x2 merge gives one td with colspan="2" rowspan="2".
				if (merged && !cell.IsPrimaryCell(irow, icol))
					continue;
				html.append("<td ");
				if(keyContentTags!=null) {
					IWordControl control = cell.getTargetControl();
					if(control!=null && keyContentTags.contains(control.getSourceTag())) {
						html.append("style=\"background-color:yellow;\" ");
					}
				}
				if (merged) {
					int span = primaryCell.getGridSpanCount();
					if (span > 1)
						html.append(" colspan=\"").append(span).append("\"");
					span = cell.getRowSpan();
					if (span > 1)
						html.append(" rowspan=\"").append(span).append("\"");
				}
				// The default is top. Word's "center" becomes HTML "middle", which is left out as
				// the browser default, so only top, bottom or other values get a valign.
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

				// A single left-aligned paragraph is rendered without a p wrapper so the cell
				// holds bare inline content. Any other count gets one p per paragraph, and zero
				// paragraphs give an empty td.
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
	 * Null passes through. Only & < > " and ' are replaced, so a<"b" becomes a&lt;&quot;b&quot;.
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
