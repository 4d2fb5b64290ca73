/*
 * Renders a content control's XML subtree as an HTML fragment string. ToHtml makes a fresh
 * converter for each call, and buildHtml picks the starting element. convertElement then walks
 * element children depth first: tables go to convertTable, paragraphs to convertParagraph, and
 * text runs straight to the shared output buffer. Any other element only passes through to its
 * children, and non-element nodes are skipped at every level.
 */
package org.dalvibex.slide.tagging;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class SlideOpenXml2Html {

	private SdContentControl control;

	/**
	 * Accumulates the whole fragment during one walk and is never cleared, which is why ToHtml
	 * builds a new instance each time.
	 */
	private StringBuilder output = new StringBuilder();

	public static String ToHtml(SdContentControl control) {
		SlideOpenXml2Html html = new SlideOpenXml2Html();
		html.control = control;
		return html.buildHtml();
	}

	private String buildHtml() {

		// Starts at the control itself and moves to its sdtContent child if present. From an
		// sdtContent element it moves on to its tc child, so a control wrapping a table cell
		// renders just that cell's contents.
		XdmElement root = this.control;
		XdmElement element = XdmHelper.element(this.control, "sdtContent");
		if (element != null) {
			root = element;
		}

		if (root != null && "sdtContent".equals(root.getLocalName())) {
			XdmElement tc = XdmHelper.element(root, "tc");
			if (tc != null) {
				root = tc;
			}
		}

		if (root != null) {
			XdmNode child = root.getFirstChild();
			while (child != null) {
				if (child.isElement()) {
					convertElement((XdmElement) child);
				}
				child = child.getNextSibling();
			}
		}
		return output.toString();
	}

	private void convertElement(XdmElement element) {
		String localName = element.getLocalName();

		if ("tbl".equals(localName)) {
			convertTable(element);
		} else if ("p".equals(localName)) {
			// A p element that is not an SdParagraph produces no output at all, not even for its
			// children.
			if (element instanceof SdParagraph) {
				this.convertParagraph((SdParagraph) element);
			}
		} else if ("t".equals(localName)) {
			String text = element.getInnerText();
			// escape markup characters so document text cannot inject HTML
			text = StringUtils.replaceEach(text, new String[] { "&", "<", ">", "\"" },
					new String[] { "&amp;", "&lt;", "&gt;", "&quot;" });
			// Spaces become &nbsp; only after escaping, so the '&' added here is not escaped
			// again.
			if ("preserve".equals(element.getAttributeValue(SlideDocument.xmlSpace))) {
				text = StringUtils.replace(text, " ", "&nbsp;");
			}
			this.output.append(text);
		} else {
			convertChildren(element);
		}
	}

	/**
	 * Makes the same four replacements as text runs, e.g. a"b becomes a&quot;b, so the value
	 * cannot close the attribute quote.
	 */
	private static String escapeAttribute(String value) {
		return StringUtils.replaceEach(value, new String[] { "&", "<", ">", "\"" },
				new String[] { "&amp;", "&lt;", "&gt;", "&quot;" });
	}

	private void convertChildren(XdmElement element) {
		XdmNode child = element.getFirstChild();
		while (child != null) {
			if (child.isElement()) {
				convertElement((XdmElement) child);
			}
			child = child.getNextSibling();
		}
	}

	private void convertParagraph(SdParagraph p) {
		this.output.append("<p  style=\"margin:0cm");
		String align = p.getTextAlign();
		if (align != "left") {
			this.output.append(";text-align:").append(escapeAttribute(align)).append("\"");
		} else {
			this.output.append("\"");
		}
		this.output.append(">");
		this.convertChildren(p);
		this.output.append("</p>");
	}

	private void convertTable(XdmElement element) {
		if (!(element instanceof SdTable)) {
			convertChildren(element);
			return;
		}
		SdTable table = (SdTable) element;
		// NormalizeMatrix runs before getLogicRows is read, so the rows iterated below come from
		// the normalized table.
		table.NormalizeMatrix();

		output.append("<table");
		output.append(" style=\"margin-left:5pt; border-collapse:collapse;mso-border-alt:solid windowtext .5pt; mso-padding-alt:0cm 5.4pt 0cm 5.4pt\"");
		output.append(" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" width=\"620\"");
		output.append(" >");
		// Both indexes start at -1 and increment at the top of their loops, which gives 0-based
		// positions for IsPrimaryCell.
		int rowIndex = -1;

		for (SdLogicRow tr : table.getLogicRows()) {
			rowIndex++;
			output.append("<tr>");
			int colIndex = -1;
			for (SdLogicCell lc : tr.getCells()) {
				colIndex++;
				SdCell cell = lc.getPrimaryCell();
				boolean isMerge = lc.isMergeCell();
				// Covered positions of a merged cell are skipped. For example, a cell spanning two
				// columns and two rows is emitted once, at its primary position, with colspan="2"
				// rowspan="2".
				if (isMerge && lc.IsPrimaryCell(rowIndex, colIndex) == false) {
					continue;
				}
				output.append("<td ");
				if (isMerge) {
					int span = cell.getGridSpanCount();
					if (span > 1) {
						output.append(" colspan=\"").append(span).append("\"");
					}
					int rowspan = lc.getRowSpan();
					if (rowspan > 1) {
						output.append(" rowspan=\"").append(rowspan).append("\"");
					}
				}
				// Defaults to top, and an OOXML center becomes HTML middle. Middle is not written
				// because it is the default vertical alignment of a td.
				String align = "top";
				XdmElement tcPr = XdmHelper.element(cell, "tcPr");
				if (tcPr != null) {
					XdmElement vAlign = XdmHelper.element(tcPr, "vAlign");
					if (vAlign != null) {
						align = vAlign.getAttributeValue(SlideDocument.val);
						if ("center".equals(align)) {
							align = "middle";
						}
					}
				}
				
				if (align != "middle") output.append(" valign=\"").append(escapeAttribute(align)).append("\"");
				
				output.append(">");
				// A cell with exactly one left-aligned paragraph gets its text without a p
				// wrapper. With zero paragraphs the cell stays empty, and with several, each gets
				// its own p.
				List<SdParagraph> p = XdmHelper.GetTypedChildren(cell, "p");
				if (p.size() != 1) {
					for (SdParagraph sdParagraph : p) {
						convertParagraph(sdParagraph);
					}
				} else {
					if (p.get(0).getTextAlign() == "left") {
						convertChildren(p.get(0));
					} else {
						convertParagraph(p.get(0));
					}
				}
				output.append("</td>");
			}
			output.append("</tr>");
		}
		output.append("</table>");
	}
}
