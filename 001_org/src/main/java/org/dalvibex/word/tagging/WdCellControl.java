/*
 * Adapts one Word table cell to the IWordControl interface, so a mapped cell can be read, written
 * and tagged in the same way as a content control. The constructors link the cell and this control
 * in both directions and store the mapping name on the cell as the xtag attribute; removeControl
 * undoes both links. Reads go through a WdRange that is created on first use. buildText joins the
 * cell's paragraphs with their list strings, or pulls field names out of MACROBUTTON field text,
 * and toHtml switches to HTML conversion when isRichFormat finds tables, drawings or several
 * non-blank paragraphs. Writes go through setText(String, XbrlUrlResolver), which first offers the
 * value to HtmlJsoupConverter and then either fills one paragraph per line or puts the text into
 * the first text node. Boolean state is kept in one flags bitfield, while the anchor, processed
 * and dateFormat markers are stored as attributes on the cell.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.tagging.html.HtmlJsoupConverter;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.utils.RefObject;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.DataModelException;
import system.qizx.xdm.BasicNode;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class WdCellControl implements Comparable<IWordControl>,
		IWordControl {
	/**
	 * Set only through setRetagged and reported by isRetagged; nothing else in this class reads
	 * it.
	 */
	private boolean retagged;
	private WdCell primaryCell;

	private IMapInfo mapInfo;

	private String tag;
	private boolean blank;
	/**
	 * Created on first use by getRange and kept afterwards; the setText methods clear its cache
	 * before they change the cell, so later reads see the new content.
	 */
	private WdRange range;
	private Fact targetFact;

	/**
	 * Each flag below uses its own bit, so every setter changes only its own bit and leaves the
	 * others untouched.
	 */
	private static int mergeCellFlag = 0x1000;
	private static int allFlags = 0xF;
	private static int defaultFlags = 0x8000;
	private static int logicRemovedFlag = 0x0002;
	private static int antonymNegatedFlag = 0x0008;
	private static int logicControlFlag = 0x0004;

	/**
	 * The default bit 0x8000 is separate from all the bits tested by the accessors, so a new
	 * control reports false for every flag.
	 */
	private int flags = defaultFlags;

	/**
	 * Binds the cell to this control without writing an xtag attribute or setting mapInfo.
	 */
	WdCellControl(WdCell cell) {
		cell.setCellControl(this);
		primaryCell = cell;
	}

	public WdCellControl(WdCell cell, IMapInfo mapItem) {
		cell.setCellControl(this);
		primaryCell = cell;
		mapInfo = mapItem;

		// removeControl removes this xtag attribute again.
		cell.setAttribute("xtag", mapItem.getName());
	}

	public WdCell getPrimaryCell() {
		return primaryCell;
	}

	public void setPrimaryCell(WdCell value) {
		primaryCell = value;
	}

	public IMapInfo getMapInfo() {
		return mapInfo;
	}

	public void setMapInfo(IMapInfo value) {
		mapInfo = value;
	}

	public void setTag(String value) {
		tag = value;
	}

	public void setText(String value) {
		if (range != null)
			range.clearCache();
		// Unlike setText(String, XbrlUrlResolver), this writes the value directly to the cell,
		// with no HTML parsing and no line splitting.
		primaryCell.setText(value);
	}

	/**
	 * A cell control has no placeholder, so a mapped, non-caption control gets empty cell text.
	 */
	@Override
	public void clearContent(DocumentMapping mapping, boolean isInTable) {
		if (mapInfo instanceof MapItemType && !((MapItemType) mapInfo).getIsCaption())
			setText("");
	}

	public void setTextMultiLines(String value) {
		if (range != null)
			range.clearCache();
		primaryCell.setText(value);
	}

	public String getInnerText() {
		return primaryCell.getInnerText();
	}

	public WdCell getTargetCell() {
		return primaryCell;
	}

	public WdCell getParentCell() {
		return primaryCell;
	}

	public WdContentControlType getControlType() {
		return WdContentControlType.wdContentControlRichText;
	}

	public WdPlaceholderText getPlaceholderText() {
		return null;
	}

	public int getParaLength() {
		return 0;
	}

	public boolean isBlank() {
		return blank;
	}

	public void setBlank(boolean value) {
		blank = value;
	}

	public XdmElement getTargetXdmElement() {
		return primaryCell;
	}

	@Override
	public WdRange getRange() {
		if (range == null)
			range = new WdRange(primaryCell);
		return range;
	}

	@Override
	public WdTable getOwnerTable() {
		return primaryCell.getOwnerTable();
	}

	@Override
	public boolean isShowingPlcHdr() {
		return false;
	}

	public String toHtml() {
		// Falls back to plain text unless the cell holds a table, a drawing or more than one
		// non-blank paragraph.
		if (isRichFormat())
			return org.dalvibex.word.tagging.OpenXml2Html.ToHtml(getParentCell());

		return toText();
	}

	public String toText() {
		return buildText(true);
	}

	private String buildText(boolean hasListString) {
		WdRange range = getRange();
		// When the range has list paragraphs, every paragraph is joined, not only the list ones,
		// and each list paragraph gets its list string as a prefix when hasListString is true.
		if (range.getListParagraphs().size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (WdParagraph p : range.getParagraphs()) {
				WdListFormat lf = p.getRange().getListFormat();
				String text = p.getRange().getText();
				if (sb.length() != 0) {
					// The separator is chosen so that each paragraph break ends up as exactly
					// "\r\n". For example, "a\r" followed by "b" gives "a\r\nb", and "a" followed
					// by "b" gives the same result.
					if (sb.charAt(sb.length() - 1) == '\r')
						sb.append("\n");
					else
						sb.append("\r\n");
				}

				if (hasListString && lf != null && !StringUtils.isEmpty(lf.getListString()))
					sb.append(lf.getListString());
				sb.append(text);
			}

			return sb.toString();
		}

		String text = range.getText();
		// Either of these two fixed strings as the whole cell text counts as no value.
		if ("单击输入".equals(text) || "请选择".equals(text))
			return "";

		// A cheap check of the first two characters guards the trim and the prefix test. Only
		// texts longer than 32 characters are treated as possible field code.
		if (text.length() > 32 && (text.charAt(0) == 77 || text.charAt(1) == 77)) {
			String trimmed = text.trim();

			if (trimmed.startsWith("MACROBUTTON")) {
				String actual = null;
				String[] blocks = org.apache.commons.lang3.StringUtils
						.splitByWholeSeparator(trimmed, "MACROBUTTON");

				for (String block : blocks) {
					// Each occurrence of character 0x221A begins a name that runs up to the next
					// space, or to the end of the block when no space follows. For example, a mark
					// at index 2 with a space at index 6 gives substring(3, 6). The next search
					// starts at that space.
					int index = block.indexOf(0x221A);
					while (index != -1) {
						int index2 = block.indexOf(" ", index + 1);
						String fieldName = null;
						if (index2 > index) {
							fieldName = block.substring(index + 1, index2);
							fieldName = fieldName.trim();
						} else {
							fieldName = block.substring(index + 1);
						}

						if (actual == null) {
							actual = fieldName;
						} else {
							// Names are joined with two spaces; extractText joins them with a tab
							// instead.
							actual = actual + "  " + fieldName;
						}

						if (index2 != -1)
							index = block.indexOf(0x221A, index2);
						else
							break;
					}
				}

				// When the field text has no 0x221A mark, the result is an empty string, not the
				// raw field code.
				return actual == null ? "" : actual;
			}
		}

		List<WdParagraph> lines = range.getParagraphs();
		if (lines.size() > 0) {
			return text;
		}

		return text;

	}

	public String toText(boolean hasListString) {
		return buildText(hasListString);
	}

	public String toText(MapItemType item) {
		if (item != null
				&& (item.getControlType() == ControlType.ConfirmCheckbox
						|| item.getControlType() == ControlType.CustomCheckbox || item
						.getControlType() == ControlType.SingleCheckbox)) {
			// Checkbox controls skip the list and paragraph joining and read the trimmed range
			// text through extractText.
			return extractText(getRange());
		}

		String text = toText();
		if (item != null) {
			switch (item.getControlType()) {
			case Input:
			case CellInput:
				// For input controls, each entry of WdContentControl.spcialTexts is replaced with
				// the matching entry of emptyTexts.
				text = StringUtils.replaceEach(text,
						WdContentControl.spcialTexts, WdContentControl.emptyTexts);
				break;
			}

		}

		return text;
	}

	/**
	 * Works like the non-list path of buildText, but it trims first, joins names with a tab, and
	 * turns each "\r" into "\r\n" when the range has paragraphs.
	 */
	private String extractText(WdRange range) {
		String text = range.getText().trim();
		if ("单击输入".equals(text))
			return "";
		if ("请选择".equals(text))
			return "";

		if (text.length() > 32 && (text.charAt(0) == 77 || text.charAt(1) == 77)) {
			text = text.trim();

			if (text.startsWith("MACROBUTTON")) {
				String actual = null;
				String[] blocks = org.apache.commons.lang3.StringUtils
						.splitByWholeSeparator(text, "MACROBUTTON");

				for (String block : blocks) {
					int index = block.indexOf(0x221A);
					while (index != -1) {
						// The search starts two characters past the mark, so a space directly
						// after the mark does not end the name.
						int index2 = block.indexOf(" ", index + 2);
						String fieldName = null;
						if (index2 > index) {
							fieldName = block.substring(index + 1, index2);
							fieldName = fieldName.trim();
						} else {
							fieldName = block.substring(index + 1);
						}

						if (actual == null) {
							actual = fieldName;
						} else {
							actual = actual + "\t" + fieldName;
						}

						if (index2 != -1)
							index = block.indexOf(0x221A, index2);
						else
							break;
					}
				}

				return actual == null ? "" : actual;
			}
		}

		if (range.getParagraphs().size() > 0)
			return text.replace("\r", "\r\n");
		return text;
	}

	public String toText(MapItemType item, boolean hasListString) {
		return toText();
	}

	public String value(String text) {
		return text;
	}

	public boolean isLogicControl() {
		// Each of these flag accessors tests or changes a single bit of flags with a mask.
		if ((flags & logicControlFlag) == logicControlFlag) {
			return true;
		}
		return false;
	}

	public void setLogicControl(boolean value) {
		if (value) {
			flags |= logicControlFlag;
		} else {
			flags &= ~logicControlFlag;
		}
	}

	public boolean isLogicRemoved() {
		if ((flags & logicRemovedFlag) == logicRemovedFlag) {
			return true;
		}
		return false;
	}

	public void setLogicRemoved(boolean value) {
		if (value) {
			flags |= logicRemovedFlag;
		} else {
			flags &= ~logicRemovedFlag;
		}
	}

	public boolean isMergeCell() {
		if ((flags & mergeCellFlag) == mergeCellFlag) {
			return true;
		}
		return false;
	}

	public void setMergeCell(boolean value) {
		if (value) {
			flags |= mergeCellFlag;
		} else {
			flags &= ~mergeCellFlag;
		}
	}

	@Override
	public boolean isAntonymNegated() {
		if ((flags & antonymNegatedFlag) == antonymNegatedFlag) {
			return true;
		}
		return false;
	}

	@Override
	public void setAntonymNegated(boolean value) {
		if (value) {
			flags |= antonymNegatedFlag;
		} else {
			flags &= ~antonymNegatedFlag;
		}
	}

	/**
	 * Looks for top among the primary cell's ancestors first, then falls back to the cell's
	 * vertical-merge logic.
	 */
	public boolean isLogicDecedantOf(XdmElement top) {
		if (getPrimaryCell() == null)
			return false;

		XdmElement ele = getPrimaryCell().getParent();
		while (ele != null) {
			if (ele == top)
				return true;

			ele = ele.getParent();
		}

		// getParentCell returns the primary cell itself. When that cell is part of a vertical
		// merge, it decides the ancestry through its own isLogicDecedantOf with false as the
		// second argument.
		WdCell row = getParentCell();
		if (row != null
				&& row.getVerticalMergeType() != VerticalMergeType.None) {
			return row.isLogicDecedantOf(top, false);
		}

		return false;
	}

	@Override
	public String text() {
		return toText(true);
	}

	@Override
	public String getTag() {
		// An explicit non-empty tag takes priority over the mapping name; with neither set, the
		// result is an empty string.
		if (tag != null && tag.length() != 0)
			return tag;
		return mapInfo == null ? "" : mapInfo.getName();
	}

	public String getId() {
		return "";
	}

	@Override
	public WdContentControl getParentControl() {
		// Returns the nearest content control among the cell's ancestors, or null if there is
		// none.
		XdmElement ele = this.getDom().getParent();
		while (ele != null) {
			if (ele instanceof WdContentControl)
				return (WdContentControl) ele;

			ele = ele.getParent();
		}

		return null;
	}

	public IContentControl findContentControl(String tagName) {
		// Any error or exception raised by the search is printed and turned into null.
		try {
			return getContentControl(tagName);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return null;
	}

	public WdContentControl getContentControl(String tagName)
			throws DataModelException {
		if (StringUtils.isEmpty(tagName))
			return null;

		// Depth-first search in document order that returns the first content control whose tag
		// equals tagName. A content control with a different tag is not searched inside.
		BasicNode child = getDom().getFirstChild();
		while (child != null) {
			if (child.isElement()) {
				if (child instanceof WdContentControl) {
					WdContentControl cc = (WdContentControl) child;
					if (tagName.equals(cc.getTag())) {
						return cc;
					}
				} else {
					WdContentControl result = getContentControl(child, tagName);
					if (result != null)
						return result;
				}
			}
			child = child.nextSibling();
		}

		return null;
	}

	/**
	 * Same search as the other overload, starting from any node, and it returns null for a null
	 * parent.
	 */
	public WdContentControl getContentControl(BasicNode parent, String tagName)
			throws DataModelException {
		if (StringUtils.isEmpty(tagName) || parent == null) {
			return null;
		}

		BasicNode child = parent.firstChild();
		while (child != null) {
			if (child.isElement()) {
				if (child instanceof WdContentControl) {
					WdContentControl cc = (WdContentControl) child;
					if (tagName.equals(cc.getTag())) {
						return cc;
					}
				} else {
					WdContentControl result = getContentControl(child, tagName);
					if (result != null)
						return result;
				}
			}
			child = child.nextSibling();
		}

		return null;
	}

	public String toPureText() {
		return text();
	}

	@Override
	public int getContentType(boolean incChild) {
		// 1: text content, 2: combo content, 8: nested controls, 0: none
		switch (getControlType()) {
		case wdContentControlRichText:
			List<XdmElement> children = XdmHelper.getTypedChildren(getDom(),
					WordDocument.sdt);
			// With incChild, the child results are combined with OR, and the loop stops once bit 1
			// is set. For example, children giving 2 and then 1 produce 3. Every sdt child is cast
			// to WdContentControl.
			if (children.size() > 0) {
				if (incChild) {
					int result = 0;
					for (XdmElement child : children) {
						WdContentControl cc = (WdContentControl) child;
						result |= cc.getContentType(incChild);

						if ((result & 1) == 1)
							break;
					}
					return result;
				} else {
					// Without incChild, the presence of any nested sdt element is enough to report
					// nested controls.
					return 8;
				}
			}

			if (!StringUtils.isEmpty(toPureText())) {
				return 1;
			}
			break;

		case wdContentControlCheckBox:
		case wdContentControlDate:
		case wdContentControlText:
			if (!StringUtils.isEmpty(toPureText())) {
				return 1;
			}
			break;

		case wdContentControlComboBox:
		case wdContentControlDropdownList:
			if (!StringUtils.isEmpty(toPureText())) {
				return 2;
			}
			break;
		}

		return 0;
	}

	public String getSourceTag() {
		return getTag();
	}

	public XdmDocument getOwnerDocument() {
		return primaryCell.getOwnerDocument();
	}

	@Override
	public XdmElement getDom() {
		return primaryCell;
	}

	@Override
	public boolean isRichFormat() {
		int pCount = 0;
		// Direct children are checked here, and containsRichContent applies the same test at every
		// deeper level. Paragraph counts are kept per level, not added up across levels.
		XdmNode child = getDom().getFirstChild();
		while (child != null) {
			if (child.isElement()) {
				String localName = child.getLocalName();
				if ("tbl".equals(localName))
					return true;

				if ("drawing".equals(localName))
					return true;

				// The counter stops at 3, since only whether it goes above 1 matters, and that
				// also limits how many paragraph texts get built. For example, two non-blank
				// paragraphs give true, while one non-blank and one blank paragraph give false.
				if (pCount < 3 && "p".equals(localName)) {
					String tmp = child.getInnerText().trim();
					if (!StringUtils.isEmpty(tmp))
						pCount++;
				}
			}

			if (containsRichContent(child))
				return true;

			child = child.getNextSibling();
		}

		return pCount > 1;
	}

	/**
	 * Recursive form of the isRichFormat test, applied to the children of node.
	 */
	boolean containsRichContent(XdmNode node) {
		int pCount = 0;
		XdmNode child = node.getFirstChild();
		while (child != null) {
			if (child.isElement()) {
				String localName = child.getLocalName();
				if ("tbl".equals(localName))
					return true;

				if ("drawing".equals(localName))
					return true;

				if (pCount < 3 && "p".equals(localName)) {
					String tmp = child.getInnerText().trim();
					if (!StringUtils.isEmpty(tmp))
						pCount++;
				}
			}

			if (containsRichContent(child))
				return true;

			child = child.getNextSibling();
		}

		return pCount > 1;
	}

	public String getPlaceholderTextValue() {
		return "";
	}

	public void setTargetFact(Fact value) {
		targetFact = value;
	}

	public Fact getTargetFact() {
		return targetFact;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public boolean isDecedantOf(XdmElement top) {
		XdmElement ele = this.getDom().getParent();
		while (ele != null) {
			if (ele == top) {
				return true;
			}
			ele = ele.getParent();
		}

		return false;
	}

	@Override
	public WdParagraph findParagraph() {
		XdmElement ele = this.getDom().getParent();
		// Prefers a paragraph that directly contains the cell, then the first paragraph child of
		// the cell.
		if (ele instanceof WdParagraph)
			return (WdParagraph) ele;

		List<XdmElement> children = XdmHelper.GetTypedChildren(getDom(), "p");
		for (XdmElement e : children) {
			if (e instanceof WdParagraph)
				return (WdParagraph) e;
		}

		return null;
	}

	@Override
	public WdRow getOwnerRow() {
		XdmElement ele = getDom().getParent();
		while (ele != null) {
			if (ele instanceof WdRow) {
				WdRow row = (WdRow) ele;
				if (row != null)
					return row;
			}

			ele = ele.getParent();
		}

		return null;
	}

	/**
	 * If HtmlJsoupConverter already wrote processed HTML, nothing else is done. If it yields plain
	 * text, that text replaces the input. Multi-line text goes to setParagraphs, and everything
	 * else goes into the first text node.
	 */
	@Override
	public void setText(String htmlCode, XbrlUrlResolver urlResolver) {
		if (range != null)
			range.clearCache();
		// The converter may write the HTML into the cell itself, in which case it reports the
		// result as processed and nothing more is needed here.
		ParseResult pr = HtmlJsoupConverter.parse(getTargetCell(), htmlCode,
				urlResolver);
		if (pr != null) {
			if (pr.getIsHtml() && pr.getProcessed())
				return;

			if (pr.getIsHtml() == false
					&& !StringUtils.isEmpty(pr.getPlainText())) {
				// When the input turns out not to be HTML, the converter's plain text replaces it.
				htmlCode = StringUtils.replace(pr.getPlainText(), "&nbsp;", " ");
			}
		}

		XdmNode emptyP = null;
		boolean setted = false;
		if (pr != null && pr.getIsHtml() && pr.getProcessed()) {
			return;
		}

		htmlCode = StringUtils.replace(htmlCode, "&nbsp;", " ");
		if (StringUtils.containsAny(htmlCode, lineBreaks)) {
			// Splits on "\r\n" and keeps empty tokens, so blank lines stay as empty paragraphs.
			// When that gives one piece, it splits on "\n". For example, "a\nb" gives ["a", "b"].
			// Text with only a bare "\r" stays as one piece and goes to the single-node path.
			String[] pcodes = StringUtils.splitPreserveAllTokens(htmlCode,
					"\r\n");
			if (pcodes.length == 1)
				pcodes = StringUtils.splitPreserveAllTokens(htmlCode, "\n");
			if (pcodes.length > 1) {
				setted = setParagraphs(pcodes, urlResolver);
			}
		}

		if (!setted) {
			RefObject refObj = new RefObject(false, null);
			// The whole text goes into the first text node found, and later text nodes are
			// emptied. If no text node is found, the first p or r element reached (innermost
			// first) is recorded as emptyP.
			setTextInNode(this.getDom(), htmlCode, refObj);
			setted = refObj.isSetted();
			emptyP = refObj.getEmptyP();
			refObj.setSetted(false);
		}

		if (!setted && emptyP != null) {
			// No text node exists, so a new run and text element are created under the recorded
			// element to hold the value.
			XdmElement run = emptyP.getOwnerDocument().createElement("w:r",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			emptyP.appendChild(run);

			XdmElement t = emptyP.getOwnerDocument().createElement("w:t",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			run.appendChild(t);
			t.setInnerText(htmlCode);

			setted = true;
		}

		// With non-blank text, run properties are removed from the related runs, so the written
		// text does not keep the formatting of the old content.
		if (!StringUtils.isEmpty(htmlCode.trim())) {
			List<XdmElement> rs = getRelatedRuns();
			for (XdmElement r : rs) {
				XdmElement rpr = XdmHelper.element(r, "rPr");
				if (rpr != null) {
					r.removeChild(rpr);
				}
			}
		}
	}

	private boolean setParagraphs(String[] values, XbrlUrlResolver urlResolver) {
		XdmElement target = this.getDom();
		// Reuses the existing paragraphs one per value, removes the ones left over, and copies the
		// first paragraph for each extra value. For example, 2 paragraphs and 3 values give a
		// third paragraph copied from the first, and 3 paragraphs and 2 values remove the third.
		// The method always returns true.
		List<XdmElement> children = target.elements(WordDocument.p);
		if (children.size() == 0) {
			// Ensures there is at least one paragraph to fill and to copy from.
			XdmElement p = getOwnerDocument().createElement("w", "p",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			target.appendChild(p);
			children.add(p);
		}

		for (int i = 0; i < children.size(); i++) {
			XdmElement p = children.get(i);
			if (i < values.length) {
				String value = values[i];
				setRunText(p, value);
			} else {
				XdmElement parent = (XdmElement) p.getParent();
				parent.removeChild(p);
			}
		}

		if (children.size() < values.length) {
			for (int i = children.size(); i < values.length; i++) {
				String value = values[i];
				try {
					XdmElement p = (XdmElement) getOwnerDocument().importNode(
							children.get(0), true);
					setRunText(p, value);
					target.appendChild(p);
				} catch (DataModelException e) {
					e.printStackTrace();
				}
				// 新增段落
			}
		}

		return true;
	}

	private void setRunText(XdmElement p, String value) {
		// Writes into the first text element of the first run, creating either one if it is
		// missing.
		XdmElement r = p.element(WordDocument.r);

		if (r == null) {
			r = p.getOwnerDocument().createElement("w:r",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			p.appendChild(r);
		}

		XdmElement t = r.element(WordDocument.t);
		if (t == null) {
			t = p.getOwnerDocument().createElement("w:t",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			r.appendChild(t);
		}

		t.setInnerText(value);
		// xml:space="preserve" keeps leading and trailing spaces in the written value.
		t.setAttribute(WordDocument.xmlSpace, "preserve");
	}

	private void setTextInNode(XdmNode node, String text, RefObject setted) {
		XdmNode child = node.firstChild();
		while (child != null) {
			if (child.isElement()) {
				String localName = child.getLocalName();

				if (localName.equals("p") || localName.equals("r")) {
					setTextInNode(child, text, setted);
					if (setted.getEmptyP() == null && !setted.isSetted()) {
						setted.setEmptyP(child instanceof XdmNode ? child
								: null);
					}
				} else if (localName.equals("pPr") || localName.equals("spacing")
						|| localName.equals("jc") || localName.equals("rPr")
						|| localName.equals("instrText")
						|| localName.equals("sdtPr")
						|| localName.equals("sdtEndPr")
						|| localName.equals("tcPr")) {
					// / 忽略
				} else {
					setTextInNode(child, text, setted);
				}
			} else {
				// Non-element nodes are treated as text: the first one gets the whole text, and
				// each later one is emptied so the old content does not remain.
				if (!setted.isSetted()) {
					child.setInnerText(text);
					setted.setSetted(true);
				} else {
					child.setInnerText("");
				}
			}
			child = child.nextSibling();
		}
	}

	/**
	 * Collects runs at three depths only: runs directly under the cell, runs in its paragraph
	 * children, and runs in paragraphs of its tc children. Deeper runs are not included.
	 */
	public final List<XdmElement> getRelatedRuns() {
		List<XdmElement> result = new ArrayList<XdmElement>();
		XdmNode child = this.getDom().getFirstChild();
		while (child != null) {
			if (child.isElement()) {
				String localName = child.getLocalName();
				if (localName.equals("r")) {
					result.add((XdmElement) child);

				} else if (localName.equals("p")) {
					XdmNode pChild = child.getFirstChild();
					while (pChild != null) {
						if (pChild.isElement()) {
							localName = pChild.getLocalName();
							if ("r".equals(localName)) {
								result.add((XdmElement) pChild);
							}
						}
						pChild = pChild.getNextSibling();
					}

				} else if (localName.equals("tc")) {
					XdmNode pChild = child.getFirstChild();
					while (pChild != null) {
						if (pChild.isElement()) {
							localName = pChild.getLocalName();
							if ("p".equals(localName)) {
								XdmNode rChild = pChild.getFirstChild();
								while (rChild != null) {
									if (rChild.isElement()) {
										localName = rChild.getLocalName();
										if ("r".equals(localName)) {
											result.add((XdmElement) rChild);
										}
									}
									rChild = rChild.getNextSibling();
								}
							}
						}

						pChild = pChild.getNextSibling();
					}
				}
			}
			child = child.getNextSibling();
		}

		return result;

	}

	@Override
	public WdRow getTargetRow() {
		List<XdmElement> trs = XdmHelper.GetTypedChildren(getDom(), "tr");
		// When the cell holds more than one row, the error is logged and the first row is used.
		if (trs != null && trs.size() > 0) {
			if (trs.size() > 1) {
				LoggingService
						.Error("ContentControl  contain  more rows: " + getId());
			}
			return (WdRow) trs.get(0);
		}

		WdCell cell = getTargetCell();
		if (cell != null) {
			return cell.getRow();
		}

		return null;
	}

	@Override
	public void delSpace(int tableCol) {
	}

	@Override
	public void setProcessed(boolean b) {
		primaryCell.setAttribute("processed", b ? "true" : "false");
	}

	@Override
	public XdmElement getParent() {
		return primaryCell.getParent();
	}

	@Override
	public void removeControl(boolean processed) {
		primaryCell.setCellControl(null);
		primaryCell.removeAttributeNode("xtag");
	}

	@Override
	public void moveIntoCell() {
	}

	@Override
	public String getInstancePath() {
		return null;
	}

	@Override
	public void setInstancePath(String instancePath) {

	}

	@Override
	public boolean isNegatedLabel() {
		// The cell's own setting wins. If it has none, the row's swap-sign setting is used, and if
		// that is also unset, the owning table's negated setting decides.
		Boolean result = primaryCell.isNegatedLabel();
		if (result != null)
			return result.booleanValue();

		WdRow row = getOwnerRow();
		result = row.isSwapSign();
		if (result != null)
			return result.booleanValue();
		
		WdTable table = row.getOwnerTable();
		if(table != null && table.isNegated())
			return true;
		
		return false;
	}

	@JsonIgnore
	public boolean isAnchor() {
		// The anchor is stored as the attribute value "1", and clearing it removes the attribute
		// completely.
		return "1".equals(primaryCell.getAttributeValue(
				WordDocument.gbiccAnchor));
	}

	public void setAnchor(boolean val) {
		if (val) {
			primaryCell.setAttribute(WordDocument.gbiccAnchor, "1");
		} else {
			primaryCell
					.removeAttributeNode(WordDocument.gbiccAnchor);
		}
	}

	@Override
	public boolean isRetagged() {
		return retagged;
	}

	public void setRetagged(boolean val) {
		this.retagged = val;
	}

	@Override
	public boolean isRemoved() {
		// Checked in order: a control still attached directly to the cell is not removed, a cell
		// now bound to a different control means removed, and a logically removed control counts
		// as removed once the cell no longer resolves to it.
		if (primaryCell != null && primaryCell.getCellControlDirect() == this)
			return false;

		if (primaryCell != null && primaryCell.getCellControl() != null
				&& primaryCell.getCellControl() != this) {
			return true;
		}

		if (isLogicRemoved()) {
			if (primaryCell == null || primaryCell.getCellControl() != this) {
				return true;
			}
		}

		return false;
	}

	@Override
	public int compareTo(IWordControl o) {
		// Orders controls by the document position of their cells, so sorting follows the order in
		// which they appear in the document.
		return this.getDom().getDocumentOrder() - o.getDom().getDocumentOrder();
	}

	@Override
	public String getDateFormat() {
		return primaryCell.getAttributeValue("dateFormat");
	}

	@Override
	public void setDateFormat(String fmt) {
		// A null or empty format removes the attribute instead of storing an empty value.
		if (!StringUtils.isEmpty(fmt)) {
			primaryCell.setAttribute("dateFormat", fmt);
		} else {
			primaryCell.removeAttributeNode("dateFormat");
		}
	}

	/**
	 * setText(String, XbrlUrlResolver) uses these characters to decide whether to try splitting
	 * the value into paragraphs.
	 */
	private static final char[] lineBreaks = new char[] { '\r', '\n' };
}
