/*
 * Finds the note text that follows a Word table and groups it into entries keyed by their note
 * marks. findNotes locates the table among the cached top-level elements and reads the list format
 * of the nearest numbered paragraph above it; findListFormatBefore, which does this, also sets
 * outlineLevel. collectNoteItems then gathers the paragraphs and tables that follow. When that
 * yields nothing, findNotes tries a later table, up to four tiers deep, or falls back to
 * findNotesInCells. A NoteGroup splits multi-line headers, builds one NoteEntry per mark and
 * filters mixed mark styles, and NoteEntry renders an entry as text or HTML.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.gbicc.xbrl.core.Footnote;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.merge.WdOutlineLevel;
import org.dalvibex.word.tagging.OpenXml2Html;
import org.dalvibex.word.tagging.TopVisualElement;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.Node;
import system.qizx.xdm.XdmElement;

/**
 * Instance state is bound to one WordDocument. Every search made through the same instance shares
 * the cached top-level element list and the outlineLevel written by findListFormatBefore.
 */
public class TableHelper {
	private WordDocument document;
	/**
	 * Top-level visual elements of the document. getTopElements fills this on first use and never
	 * refreshes it, so elements added later are absent; findNotes then builds a fresh list from
	 * the table's owner document when the table is missing.
	 */
	private List<TopVisualElement> topElements;
	/**
	 * Outline level of the paragraph whose list format findListFormatBefore last returned, or -1
	 * when it found none. findNotes reads it straight after that call, so the two must stay in
	 * that order.
	 */
	private int outlineLevel;

	/**
	 * 获取表格后面的说明文档
	 */
	public static String getCommentAfterTable(WdTable table, DocumentMapping mapping) {
		// Gathers text runs, paragraph breaks and nested tables after the table into one string. A
		// mapped content control whose caption contains "说明" contributes its whole inner text and
		// ends the walk.
		StringBuilder sb = new StringBuilder();
		IMapInfo mi = null;
		int index = 0;
		int i = 0;
		try {
			Node node = table.getNextSibling();
			// The test i++ <= 100 lets i run from 0 to 100, so at most 101 nodes are visited.
			// After the first hop, stepping uses getNextNode rather than getNextSibling.
			while (node != null && i++ <= 100) {
				if (node.isElement()) {
					XdmElement ele = (XdmElement) node;
					String name = ele.getLocalName();
					if (name.equals("sdt")) {
						// The third sdt element met ends the walk, so at most two content controls
						// are examined.
						index ++;
						if (index > 2)
							break;

						if (ele instanceof WdContentControl) {
							mi = mapping.getMapping(((WdContentControl)ele).getSourceTag());
							// Section mappings are passed over. Only an item mapping whose caption
							// contains "说明" is taken.
							if (mi instanceof MapSection) {
								//片段，跳过
							}
							else if (mi instanceof MapItemType){
								String caption = ((MapItemType)mi).getCaption();
								if (caption != null && caption.contains("说明")) {
									// Separators "\n\r" are added only once text exists, so the
									// result never begins with one.
									if (sb.length() > 0)
										sb.append("\n\r");
									sb.append(ele.getInnerText());
									break;
								}
							}
						}
					}
					else if (name.equals("p")) {
						//段落
						if (sb.length() > 0)
							sb.append("\n\r");
					}
					else if (name.equals("t")) {
						//文本
						sb.append(ele.getInnerText());
					}
					else if (name.equals("tbl")) {
						//表格
						if (sb.length() > 0)
							sb.append("\n\r");
						if (ele instanceof WdTable) {
							// Nested tables are rendered as HTML inside the otherwise plain text.
							sb.append(OpenXml2Html.TableToHtml((WdTable)ele));
						}
					}
					node = node.getNextNode();
				}
				else {
					node = node.getNextNode();
				}
			}
		}
		catch (Throwable e) {
			// Any failure is printed and swallowed, so the caller still receives whatever text was
			// gathered before it.
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Removes the pPr (paragraph properties) child from every paragraph found under any tc cell of
	 * the given element, so those paragraphs lose their own formatting. Paragraphs outside cells
	 * keep theirs.
	 */
	public static void removeTableCellStyle(XdmElement xe) {
		List<XdmElement> cells = XdmHelper.descendants(xe, WordDocument.tc);
		for (XdmElement ele : cells) {
			List<XdmElement> ps = XdmHelper.descendants(ele, WordDocument.p);
			for (XdmElement p : ps) {
				XdmElement pPr = XdmHelper.element(p, "pPr");
				if (pPr != null)
					p.removeChild(pPr);
			}
		}
	}
	/**
	 * The element list is not built here; getTopElements builds it on first use.
	 */
	TableHelper(WordDocument thisDoc) {
		this.document = thisDoc;
	}

	/**
	 * Computed once per instance from the whole document; later calls return the same list object.
	 */
	List<TopVisualElement> getTopElements() {
		if (topElements == null) {
			topElements = XdmHelper.getTopVisualElements(document);
		}
		return topElements;
	}

	/**
	 * Walks backwards from the element before index and returns the list format of the first
	 * paragraph that has one. It skips non-paragraphs, empty paragraphs and lines containing "适用",
	 * "单位" or "币种". As a side effect it sets outlineLevel to that paragraph's level, or leaves -1
	 * when no match is found. For elements [p0, p1 containing "单位", table] and index 2, p1 is
	 * skipped and p0's format, if any, is returned.
	 */
	String findListFormatBefore(int index, List<TopVisualElement> elements) {
		TopVisualElement tve = null;
		WdParagraph p = null;
		String s;
		String lf;
		outlineLevel = -1;

		for (int i = index - 1; i > -1; i--) {
			tve = elements.get(i);
			if (tve instanceof WdParagraph) {
				p = (WdParagraph) tve;
				s = p.getText();
				if (StringUtils.isEmpty(s) || s.contains("适用") || s.contains("单位") || s.contains("币种"))
					continue;

				lf = StringHelper.getListFormat(s);
				if (StringUtils.isEmpty(lf) == false) {
					outlineLevel = p.getOutlineLevel();
					return lf;
				}
			}
		}
		return null;
	}

	/**
	 * True as soon as any collected paragraph's text begins with "注" or has it as its second
	 * character, which covers forms like "[注1]", "(注1)" and "【注1】". Tables are ignored, and a null
	 * list gives false.
	 */
	private boolean hasNoteMarker(List<ContentItem> items) {
		if (items == null)
			return false;
		for (ContentItem ci : items) {
			WdParagraph p = (ci.element instanceof WdParagraph) ? (WdParagraph)ci.element : null;
			if (p != null) {
				String s = p.getInnerText();
				if (s.startsWith("注") || (s.length() > 1 && s.charAt(1) == '注'))
					return true;
			}
		}
		return false;
	}
	/**
	 * Scans forward from the element after the table, collecting paragraphs and tables as
	 * ContentItems until a stop rule fires. Returns null when nothing non-blank was collected.
	 * paraList records content controls known to contain notes; a paragraph inside any other
	 * mapped control ends the scan. firstNote is used only to recognise such a control by its
	 * text.
	 */
	List<ContentItem> collectNoteItems(String formatBefore, int tableIndex, List<TopVisualElement> elements, String firstNote) {
		// targetTag is the tag of the top-level content control holding the table. It is empty
		// when the table sits outside any control, and the boundary test below is then skipped.
		WdContentControl target = XdmHelper.getTopContentControl((XdmElement)elements.get(tableIndex));
		String targetTag = (target != null) ? target.getSourceTag() : "";

		List<ContentItem> result = null;
		WdParagraph p = null;

		WdTable t = null;
		String s, s2, s4, s5;
		int i;
		int cmLevel = -1;
		int l;	//大纲级别
		boolean b = false;
		WdParagraph p2;
		DocumentMapping mapping = document.getMapping();
		MapItemType mi;

		WdContentControl cm2;
		List<WdContentControl> paraList = null;
		for(i = tableIndex + 1; i <  elements.size(); i ++) {
			if (StringUtils.isEmpty(targetTag) == false) {
				//判断是否到达另外一个主控件之内的
				WdContentControl tempCm = XdmHelper.getTopContentControl((XdmElement)elements.get(i));
				// Entering a different top-level control ends the scan only once a note marker has
				// been collected. Even then it stops only if no note-holding control is recorded
				// yet, or if the element has no parent content control.
				if (tempCm != null && StringUtils.isEmpty(targetTag) == false && StringUtils.equals(targetTag, tempCm.getSourceTag()) == false) {
					cm2 = XdmHelper.getParentContentControl((XdmElement)elements.get(i));
					if (hasNoteMarker(result)) {
						if (paraList == null || (cm2 == null && paraList.contains(cm2) == false))
							break;
					}
				}
			}

			p = (elements.get(i) instanceof WdParagraph) ? (WdParagraph)elements.get(i) : null;
			if (p != null) {
				//检查是否包含控件，包含，则退出
				if (XdmHelper.containsControl(p))
					break;

				//检查是否到达了**适用的注释**之中
				s = CLRString.trim(p.getHeaderText());
				// s2 stays null unless the header is empty or contains "√". Only then does it
				// receive the paragraph's field-code text (its instrText runs, whitespace
				// removed), which drives both the "适用" branch here and the stop at the s2 check
				// further down.
				s2 = null;
				if (StringUtils.isEmpty(s) || s.contains("√")) {
					s4 = "";
					for (XdmElement instrText : XdmHelper.getTypedChildren(p, WordDocument.instrText)) {
						s4 += instrText.getInnerText();
					}
					s2 = CLRString.trimAll(s4);
					// A field mentioning "适用" before any note was seen starts a lookahead through
					// the directly following paragraphs for one that begins with a note prefix.
					// The lookahead gives up at the first non-paragraph, or at a paragraph with
					// the same list format as the heading before the table. Without such a note,
					// the last collected item is dropped and the scan ends.
					if (s2.length() > 0 && s2.contains("适用")) {
						if (hasNoteMarker(result) == false) {
							b = false;
							int i3;
							for(i3 = i + 1; i3 <  elements.size(); i3 ++) {
								p2 = (elements.get(i3) instanceof WdParagraph) ? (WdParagraph)elements.get(i3) : null;
								if (p2 == null)
									break;

								s5 = p2.getInnerText().trim();
								if(StringUtils.isEmpty(s5) == false) {
									if (s5.startsWith("注") || s5.startsWith("[注") || s5.startsWith("(注") || s5.startsWith("【注")) {
										b = true;
										// The outer loop's increment then lands on the note
										// paragraph at i3. Its control is recorded so the
										// mapped-control check below lets it through.
										i = i3 - 1;
										cm2 = p2.getParentControl();
										if (cm2 != null) {
											if (paraList == null)
												paraList = new ArrayList<WdContentControl>();
											paraList.add(cm2);
										}
										break;
									}
									else {
										//如果遇到格式串，则退出
										s5 = StringHelper.getListFormat(p2.getText());
										if (StringUtils.isEmpty(formatBefore) == false && StringUtils.equals(s5, formatBefore) == true)
											break;
									}
								}
							}
							// Resumes the outer loop, so nothing from the field paragraph up to
							// the note paragraph is collected.
							if (b == true)
								continue;
						}
						if (result != null && result.size() > 0) {
							result.remove(result.size() - 1);
						}
						break;
					}
				}

				cm2 = p.getParentControl();
				// mi is non-null only when the paragraph lies in a content control whose tag has a
				// mapping item.
				mi = (mapping != null && cm2 != null) ? mapping.getItem(cm2.getTag()) : null;

				// b marks a header that begins with one of the four note prefixes. It is reused
				// below to whitelist the control and to set cmLevel.
				b = s.startsWith("注");
				if (b == false) {
					b = s.startsWith("[注");
				}
				if (b == false) {
					b = s.startsWith("(注");
				}
				if (b == false) {
					b = s.startsWith("【注");
				}
				if (b == false && mi != null) {
					//如果找到所在控件的注释，则继续查找
					if (paraList == null || (cm2 != null && paraList.contains(cm2) == false)) {
						// Searches the control's own top-level elements for a paragraph that
						// starts with "注" or contains firstNote, or for a table whose cell (0,0)
						// contains "注". A hit adds the control to paraList, so the next check does
						// not stop on it.
						int i3;
						WdTable t3;
						WdCell wc;
						List<TopVisualElement> eles = XdmHelper.getTopVisualElements(cm2);
						for ( i3 = 0; i3 < eles.size(); i3++) {
							p2 = (eles.get(i3) instanceof WdParagraph) ? (WdParagraph)eles.get(i3) : null;
							if (p2 != null) {
								s5 = p2.getText().trim();
								if (s5.startsWith("注") || (StringUtils.isEmpty(firstNote) == false && s5.contains(firstNote))) {
									if (paraList == null)
										paraList = new ArrayList<WdContentControl>();
									if (paraList.contains(cm2) == false)
										paraList.add(cm2);
									break;
								}
							}
							else {
								t3 = eles.get(i3) instanceof WdTable ? (WdTable)eles.get(i3) : null;
								wc = (t3 != null) ? t3.getCell(0, 0) : null;
								if (wc != null) {
									if (wc.getInnerText().contains("注")) {
										if (paraList == null)
											paraList = new ArrayList<WdContentControl>();
										if (paraList.contains(cm2) == false)
											paraList.add(cm2);
										break;
									}
								}
							}
						}
					}
				}

				// A note-prefixed paragraph always whitelists its own control.
				if (b && cm2 != null) {
					if (paraList == null)
						paraList = new ArrayList<WdContentControl>();
					if (paraList.contains(cm2) == false)
						paraList.add(cm2);
				}

				// Stops at a mapped control that is not in paraList. Also stops at a header under
				// 15 characters that contains "适用", "单位" or "币种".
				if ((mi != null && (paraList == null || paraList.contains(cm2) == false)) ||
					(s.length() < 15 && (s.contains("适用") || s.contains("单位") || s.contains("币种")  )))
					break;

				// Reaching here with s2 set means the field text did not mention "适用", since that
				// case either continued or broke above.
				if (StringUtils.isEmpty(s2) == false){
					//段落包含域代码，去掉最后一项并退出
					if (result != null && result.size() > 0) {
						result.remove(result.size() - 1);
					}
					break;
				}

				// A paragraph with the same list format as the heading before the table counts as
				// the next sibling heading. It ends the scan when it is 60 characters or shorter
				// or has a real outline level, unless isNumberedSequence shows the collected notes
				// continue past it.
				l = p.getOutlineLevel();
				s2 = StringHelper.getListFormat(s);
				if (StringUtils.isEmpty(formatBefore) == false && StringUtils.equals(s2, formatBefore) == true
						&& (s.length() <= 60 || (l != -1 && l != WdOutlineLevel.wdOutlineLevelBodyText.level())) //如有大纲级别
						&& isNumberedSequence(i, result, elements) == false)
					break;

				// 大纲级别检查
				if (l > 0 && l != WdOutlineLevel.wdOutlineLevelBodyText.level()) {
					// A note header with an outline level sets cmLevel. Any other heading ends the
					// scan when no note level is known or its level is higher, that is a smaller
					// number, unless the notes form a numbered sequence. With cmLevel 3, a heading
					// at level 2 stops the scan while one at level 4 is collected.
					if (b)
						cmLevel = l;
					else if (cmLevel == -1 || l < cmLevel) {
						if (!isNumberedSequence(i, result, elements)) {
							break;
						}
					}
				}
				if (result == null)
					result = new ArrayList<ContentItem>();
				result.add(new ContentItem(p));
			}
			else {
				// Tables are collected whole, unless they contain a control, which ends the scan.
				t = (elements.get(i) instanceof WdTable) ? (WdTable)elements.get(i) : null;
				if (t != null) {
					if (XdmHelper.containsControl(t))
						break;
					if (result == null)
						result = new ArrayList<ContentItem>();
					result.add(new ContentItem(t));
				}
			}
		}

		// An all-blank result becomes null. Otherwise trailing blank items are trimmed, so [note,
		// blank, blank] leaves [note]; blank items in the middle are kept.
		boolean isBlank = true;
		if (result != null) {
			for (ContentItem ci : result) {
				if (ci.isBlank() == false) {
					isBlank = false;
					break;
				}
			}
			if (isBlank) {
				result = null;
			}
			else {
				for (int j = result.size() - 1; j > -1; j--) {
					if (result.get(j).isBlank())
						result.remove(j);
					else
						break;
				}

				if (result.isEmpty())
					result = null;
			}
		}
		return result;
	}

	/**
	 * Takes the first non-empty collected header; the prefix is its text before the first
	 * character getNumberType recognises, and mode is that character's type. It then finds the
	 * first later paragraph (after startIndex, stopping at any non-paragraph) whose header starts
	 * with that prefix. It reports whether the character after the prefix has the same type: from
	 * "注1：x", with '1' recognised, a later "注2：y" gives true.
	 */
	private boolean isNumberedSequence(int startIndex, List<ContentItem> result, List<TopVisualElement> elements) {
		String prefix = null, mode = null, s = null;
		int i, j; TopVisualElement tve; WdParagraph p;

		// An empty result, a result starting with a table, or a table before the first non-empty
		// header all give false.
		if (result != null && result.isEmpty() == false && result.get(0).element instanceof WdParagraph) {
			for (i = 0; i < result.size(); i++) {
				if ((result.get(i).element instanceof WdParagraph) == false)
					return false;
				s = ((WdParagraph)result.get(i).element).getHeaderText();
				s = CLRString.trim(s);
				if (StringUtils.isEmpty(s)) {
					continue;
				}
				for (j = 0; j < s.length(); j++) {
					mode = StringHelper.getNumberType(s.charAt(j));
					if (StringUtils.isEmpty(mode) == false) {
						prefix = s.substring(0, j);
						break;
					}
				}
				break;
			}
		}
		else return false;

		// A header that begins directly with its number has an empty prefix, so it never counts as
		// a sequence.
		if (StringUtils.isEmpty(prefix) || StringUtils.isEmpty(mode))
			return false;

		for (j = startIndex + 1; j < elements.size(); j++) {
			tve = elements.get(j);
			p = (tve instanceof WdParagraph) ? (WdParagraph)tve : null;
			if (p == null)
				break;

			s = p.getHeaderText();
			s = CLRString.trim(s);

			if (s.startsWith(prefix) && s.length() > prefix.length()) {
				return mode.equals(StringHelper.getNumberType(s.charAt(prefix.length())));
			}
		}
		return false;
	}

	/**
	 * 找注释
	 */
	public NoteGroup parseNotes(WdTable tab, IMapInfo info, String firstKey, String firstKeyStyle) {
		// Starts at tier 0 with no inherited outline level. firstKey is used only by the cell
		// fallback; firstKeyStyle is used by note collection and grouping.
		return findNotes(tab, info, 0, null, firstKey, firstKeyStyle);
	}

	/**
	 * tier counts how many tables have been passed while looking for notes. level carries the
	 * heading outline level to use instead of the one found before this table.
	 */
	private NoteGroup findNotes(WdTable table, IMapInfo mi, int tier, Integer level, String firstMark, String firstMarkWord) {
		if (table == null)
			return null;
		List<TopVisualElement> elements = getTopElements();
		int tableIndex = elements.indexOf(table), i2;
		// When the cached list lacks the table, the owner document's list is built for this call
		// only and the cache is left as it is.
		if (tableIndex == -1) {
			elements = XdmHelper.getTopVisualElements(table.getOwnerDocument());
			tableIndex = elements.indexOf(table);
		}
		if (tableIndex == -1)
			return null;
		String formatBefore = findListFormatBefore(tableIndex, elements);

		// Must follow findListFormatBefore, which sets outlineLevel; a level passed in from tier 0
		// overrides it.
		int nLevel = (level != null) ? level : outlineLevel;	//表格标题的大纲级别

		List<ContentItem> items = collectNoteItems(formatBefore, tableIndex, elements, firstMarkWord);
		NoteGroup ng;
		// With no notes after this table and a mapping given, the next table is tried up to tier
		// 4, so at most four further tables are visited. When the heading has an outline level, a
		// paragraph at a higher level (a smaller positive number) ends the search for that table.
		if ((items == null || items.size() == 0) && mi != null && tier < 4) {
			//在当前表格中找不到，并且下面还跟着一个表格，则在该表格中找
			WdTable nextTable = null;
			boolean b = nLevel > 0 && nLevel != WdOutlineLevel.wdOutlineLevelBodyText.level();

			//以大纲级别的方式去寻找后面的表格
			TopVisualElement tve;
			for (i2 = tableIndex + 1; i2 < elements.size(); i2++) {
				tve = elements.get(i2);
				WdParagraph p = (tve instanceof WdParagraph) ? (WdParagraph)tve : null;
				if (p != null) {
					if (b) {
						//遇到更高的大纲级别，则认为下面已经没有表格了
						int nl = p.getOutlineLevel();
						if (nl > 0 && nl < nLevel) {
							break;
						}
					}
				}
				if (tve instanceof WdTable) {
					//如果找到表格，退出
					nextTable = (WdTable)tve;
					break;
				}
			}

			if (nextTable != null) {
				// Only tier 0 forwards its heading level. From tier 1 on, null is passed, so
				// deeper tables use the level found before themselves. An empty group from the
				// recursion is ignored, and this table's own result is used.
				ng = findNotes(nextTable, mi, tier + 1, (tier == 0 ? nLevel : null) , firstMark, firstMarkWord);
				if (ng != null && ng.getNotes().isEmpty() == false)
					return ng;
			}
		}

		// Grouping uses the list format of firstMarkWord as the required number format and no
		// number type. At tier 0 an empty grouping falls back to the cell search; deeper tiers
		// return the group even when empty, and their caller discards it.
		if (items != null && items.isEmpty() == false) {
			ng =  new NoteGroup(table, items);
			ng.groupNotes(null, StringHelper.getListFormat(firstMarkWord));
			if (tier == 0) {
				if (ng.getNotes().isEmpty())
					return findNotesInCells(table, mi, tier, level, firstMark);
			}
			return ng;
		}
		else {
			ng = findNotesInCells(table, mi, tier, level, firstMark);
			if (ng != null && ng.getNotes().isEmpty() == false)
				return ng;
		}
		return null;
	}

	/**
	 * 直接在单元格中寻找注释，找不到时再按注释符号在表格后的段落中寻找
	 */
	private NoteGroup findNotesInCells(WdTable table, IMapInfo mi, int tier, Integer level, String firstMark) {
		//直接在表格内找?
		if (tier == 0 && mi instanceof MapInfo) {
			//只在表格末尾的几行内寻找以“注”开头的段落
			List<TopVisualElement> elements = getTopElements();
			// Works only at tier 0 with a MapInfo mapping; other calls return null. It tries three
			// strategies in turn: note paragraphs in the table's last rows, paragraphs after the
			// table opened by firstMark, and paragraphs numbered in firstMark's number type.
			int tableIndex = elements.indexOf(table), i3;
			if (tableIndex == -1) {
				elements = XdmHelper.getTopVisualElements(table.getOwnerDocument());
				tableIndex = elements.indexOf(table);
			}
			List<ContentItem> result = null;
			TopVisualElement tve;
			boolean b = false;
			String s, mode = null;
 			// cellIndex0 is the row of the mapped cell; -1 disables the row scan.
 			int cellIndex0 = StringHelper.getRowIndexFromCellAddress(((MapInfo)mi).getCellAddress());
 			int maxRow = table.getRows().size() - 1;
			// Examines at most three rows, from the second-to-last upwards and always below the
			// mapped row. With 10 rows (maxRow 9), rows 8, 7 and 6 are tried; with the mapped row
			// at 7, only row 8 is.
			for (i3 = maxRow - 1; i3 > cellIndex0; i3 --) {
				if (i3 <= maxRow - 4 || cellIndex0 == -1)
					break;
				for (WdCell wc : table.getRow(i3).getCells()) {
					for (XdmElement p : XdmHelper.getTypedChildren(wc, WordDocument.p)) {
						tve = (p instanceof WdParagraph) ? (WdParagraph)p : null;
						if (tve == null)
							continue;
						s = ((WdParagraph)tve).getText();
						// A paragraph that starts with "注" and is longer than four characters
						// opens the notes. Every later paragraph of that cell joins them, and the
						// scan stops after that cell.
						if (s.startsWith("注") && s.length() > 4) {
							b = true;
							if (result == null)
								result = new ArrayList<ContentItem>();
							result.add(new ContentItem((WdParagraph)tve));
							continue;
						}
						if (b) {
							result.add(new ContentItem((WdParagraph)tve));
						}
					}
					if (b)
						break;
				}
				if (b)
					break;
			}
			// If grouping yields no notes, the state is reset so the next strategies start empty.
			if (result != null && result.isEmpty() == false) {
				NoteGroup ng = new NoteGroup(table, result);
				ng.groupNotes(null, null);
				if (ng.getNotes().isEmpty() == false) {
					return ng;
				}
				result = null;
				b = false;
			}

			// This strategy needs a firstMark that neither starts with "注" nor starts with a
			// numbering character.
			if (StringUtils.isEmpty(firstMark) == false &&
				firstMark.startsWith("注") == false && StringUtils.isEmpty(StringHelper.getNumberType(firstMark.charAt(0)))) {
				//寻找注释，假定下面按顺序
				String mark = null;
				String markFormat = null;
				// Checks only the nine elements after the table, stopping at the first
				// non-paragraph. mark becomes a matching header's text up to its first numbering
				// character after index 0. markFormat becomes the list format of the nearest
				// non-empty paragraph between the table and that header, and a later match in the
				// window overwrites mark.
				for (i3 = tableIndex + 1; i3 < tableIndex + 10; i3++) {
					if(i3 >= elements.size())
						break;
					tve = elements.get(i3);
					WdParagraph p = (tve instanceof WdParagraph) ? (WdParagraph)tve : null;
					if (p == null) {
						break;
					}
					String s2 = CLRString.trim(p.getHeaderText());
					if (s2.startsWith(firstMark)) {
						for (int i2 = 1; i2 < s2.length(); i2++) {
							mode = StringHelper.getNumberType(s2.charAt(i2));
							if (StringUtils.isEmpty(mode) == false) {
								mark = s2.substring(0, i2);
								//寻找前面段落的格式
								for (int i4 = i3 - 1; i4 > tableIndex; i4 --) {
									WdParagraph p2 = (elements.get(i4) instanceof WdParagraph) ? (WdParagraph)elements.get(i4) : null;
									if (p2 == null)
										break;
									s2 = CLRString.trim(p2.getHeaderText());
									if (StringUtils.isEmpty(s2) == false) {
										markFormat = StringHelper.getListFormat(s2);
										break;
									}
								}
								break;
							}
						}
					}
				}

				if (StringUtils.isEmpty(mark) == false) {
					b = false;
					// Collects from the table onwards until the first non-paragraph. A header
					// starting with mark opens a run and the following paragraphs join it. An
					// empty paragraph, or one with markFormat's list format, closes the run
					// without being collected.
					for (i3 = tableIndex + 1; i3 < elements.size(); i3++) {
						tve = elements.get(i3);
						WdParagraph p = (tve instanceof WdParagraph) ? (WdParagraph)tve : null;
						if (p == null) {
							break;
						}
						String s2 = CLRString.trim(p.getHeaderText());

						if (s2.isEmpty() ||
								( StringUtils.isEmpty(markFormat) == false && markFormat.equals(StringHelper.getListFormat(s2)))
							) {
							//如果段落头吻合（空段落、格式相同）
							b = false;
							continue;
						}

						if (s2.startsWith(mark)) {
							b = true;
							if (result == null)
								result = new ArrayList<ContentItem>();
							result.add(new ContentItem(p));
						}
						else if (b) {
							if (result == null)
								result = new ArrayList<ContentItem>();
							result.add(new ContentItem(p));
						}
					}
					if (result != null && result.isEmpty() == false) {
						NoteGroup ng = new NoteGroup(table, result);
						ng.groupNotes(null, null);
						return ng;
					}
				}
			}

			// Last resort: firstMark's own number type (mode3) marks note headers, judged from
			// their first one or two characters depending on firstMark's length.
			if (b == false && (result == null || result.isEmpty()) && StringUtils.isEmpty(firstMark) == false) {
				//没有找到，在之前文字段落中找注释的格式，如果存在，则在后面的段落中查找
				String format = findListFormatBefore(tableIndex, elements);
				String mode3 = StringHelper.getNumberType(firstMark);
				String firstMark100 = null;	//标准
				String format2 = null;	//标准格式
				int i5;
 				boolean b10 = true;
				if (StringUtils.isEmpty(mode3) == false) {
					b = false;
					for (i5 = tableIndex + 1; i5 < elements.size(); i5 ++) {
						tve = elements.get(i5);
						WdParagraph p = (tve instanceof WdParagraph) ? (WdParagraph)tve : null;
						if (p == null)
							break;
						String s3 = p.getHeaderText().trim();
						// After the first note, a paragraph that has the pre-table heading format
						// and does not start with the first note's prefix (firstMark100) ends the
						// search.
						if (b && StringUtils.isEmpty(format) == false && format.equals(StringHelper.getListFormat(s3))
							&& b10 == false && StringUtils.isEmpty(firstMark100) == false
							&& s3.startsWith(firstMark100) == false) {
							break;
						}

						// The first matching header fixes firstMark100, its text before the first
						// numbering character, and format2, its list format. buildNotes later
						// requires format2 of every numbered header that has no "注".
						if(s3.length() > 2 && mode3.equals(StringHelper.getNumberType(s3.substring(0, Math.min(2, firstMark.length()))))) {
							b = true;
							if (result == null)
								result = new ArrayList<ContentItem>();
							result.add(new ContentItem(p));
							if (b10) {
								b10 = false;
								for (int i6 = 0; i6 < s3.length(); i6 ++) {
									if(StringUtils.isEmpty(StringHelper.getNumberType(s3.charAt(i6))) == false) {
										firstMark100 = s3.substring(0, i6);
										break;
									}
								}
								format2 = StringHelper.getListFormat(s3);
							}
						}
					    else if (b) {
					    	if (result == null)
								result = new ArrayList<ContentItem>();
							result.add(new ContentItem(p));
						}
					}
					if (result != null && result.isEmpty() == false) {
						NoteGroup ng = new NoteGroup(table, result);
						ng.groupNotes(mode3, format2);
						return ng;
					}
				}
			}
		}
		return null;
	}

	/**
	 * One note: its mark (key), its table, and the paragraphs and tables that make it up, in
	 * insertion order. The rendered text is cached and cleared whenever addElement or clear
	 * changes the list; footnote is only stored here.
	 */
	static class NoteEntry {
		private final WdTable table;
		private String key;	//注释符号
		private List<XdmElement> elements= new ArrayList<XdmElement>();
		private String cachedText;
		private Footnote footnote;

		public List<XdmElement> getElements() {
			return elements;
		}
		public Footnote getFootnote() {
			return footnote;
		}
		public void setFootnote(Footnote footnote) {
			this.footnote = footnote;
		}
		NoteEntry(String key, WdTable thisTable) {
			this.key = key;
			this.table = thisTable;
		}
		public String getKey() {
			return key;
		}
		/**
		 * Null and already-present elements are ignored, so an element never appears twice.
		 */
		public void addElement(XdmElement para) {
			if (para == null || elements.contains(para))
				return;
			elements.add(para);
			cachedText = null;
		}
		public void clear() {
			elements.clear();
			cachedText = null;
		}
		public boolean containsTable() {
			for (int i = 0; i < elements.size(); i ++) {
				if ((elements.get(i) instanceof WdTable))
					return true;
			}
			return false;
		}
		/**
		 * 取得文本
		 */
		public String getText() {
			// The first paragraph loses its note marker before joining; paragraphs are separated
			// by "\r\n" and the result is cached until the element list changes.
			if (cachedText == null) {
				//不包含表格时返回纯文本，否则返回html
				boolean isSimple;
				isSimple = (this.containsTable() == false);	//text
				WdParagraph p;
				StringBuilder sb = new StringBuilder();
				String text, s;
				int i, j;
				WdTable t;
				for (i = 0; i < elements.size(); i ++) {
					p = (elements.get(i) instanceof WdParagraph) ? (WdParagraph)elements.get(i) : null;
					if (p != null) {
						text = p.getInnerText();
						if(i == 0) {
							//去掉[注1]
							s = text;
							// A bracketed marker is cut up to and including its closing bracket,
							// so "[注1]x" leaves "x". Without a closing bracket the text is kept
							// whole.
							if (s.startsWith("(注")) {
								j = s.indexOf(')');
								if (j != -1)
									text = s.substring(j + 1);
							}
							else if (s.startsWith("[注")) {
								j = s.indexOf(']');
								if (j != -1)
									text = s.substring(j + 1);
							}
							else if (s.startsWith("【注")) {
								j = s.indexOf('】');
								if (j != -1)
									text = s.substring(j + 1);
							}
							else if (s.startsWith("注")) {
								// For a bare "注", the marker runs to the first ASCII or full-width
								// colon, but only if that colon is within the first five
								// characters. So "注1：x", with its colon at index 2, leaves "x".
								int colon = s.indexOf(':');
								int wideColon = s.indexOf('：');
								// Math.min gives -1 when either colon is missing, and Math.max
								// then picks the one that exists. With colon -1 and wideColon 2, j
								// ends as 2.
								j = Math.min(colon, wideColon);
								if (j == -1) j = Math.max(colon, wideColon);
								if (j != -1 && j <= 4)
									text = s.substring(j + 1);
							}
							text = CLRString.trim(text);
							if (text.length() > 0 && (text.charAt(0) == '：' || text.charAt(0) == ':')) {
								//把开头的：去掉
								text = text.substring(1);
							}
						}
						if (isSimple) { //text
							sb.append(text).append("\r\n");
						}
						else { //html
							sb.append("<p>").append(text).append("</p>\r\n");
						}
					}
					else {
						t = (elements.get(i) instanceof WdTable) ? (WdTable)elements.get(i) : null;
						if (t != null) {
							//转html
							sb.append(OpenXml2Html.TableToHtml(t));
						}
					}
				}
				// Drops the final "\r\n" added after the last paragraph when the text ends with
				// '\n'.
				if (sb.length() > 2 && sb.charAt(sb.length() - 1) == '\n')
					sb.delete(sb.length() - 2, sb.length());
				if (sb.length() > 2 && sb.charAt(0) == '\r')
					sb.delete(0, 2);	//去掉开头的"\r\n"
				cachedText = sb.toString();
			}
			return cachedText;
		}
	}

	/**
	 * Holds the collected items for one table and the notes built from them. items is the caller's
	 * list, held by reference and changed in place by splitHeaderParagraphs and buildNotes.
	 * numberType and listFormat are set only by matchNotePrefix.
	 */
	static class NoteGroup {
		private WdTable table;
		private List<ContentItem> items;
		private List<NoteEntry> notes = new ArrayList<NoteEntry>();
		/**
		 * Outline level, set through the int constructor or setLevel; the grouping code does not
		 * read it.
		 */
		private int level;
		private String numberType;
		private String listFormat;

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		NoteGroup(WdTable table, List<ContentItem> items) {
			this.table = table;
			this.items = items;
		}

		NoteGroup(WdTable table, int outlineLevel) {
			this.table = table;
			this.level = outlineLevel;
		}

		public void addEntry(NoteEntry note) {
			notes.add(note);
		}

		public List<NoteEntry> getNotes() {
			return notes;
		}


		/**
		 * 在制表符之后遇到“注”加编号时，把该行拆分成多行
		 */
		private String[] splitTabbedLines(String[] s) {
			// Lines without any tab come back as the same array.
			boolean b = false;
			for (String s2 : s) {
				if (s2.contains("\t")) {
					b = true;
					break;
				}
			}
			if (b == false)
				return s;
			List<String> result = new ArrayList<String>();
			int n, i;
			// A tab followed, after any whitespace, by "注" and a numbering character starts a new
			// piece there; the tab and that whitespace are dropped. "注1：x\t注2：y" becomes "注1：x"
			// and "注2：y". Because j stops before the last character, a "注" at the very end never
			// splits.
			for (String s2 : s) {
				n = 0;
				i = s2.indexOf("\t");
				while (i != -1) {
					//查找下一个不为空格的字
					for (int j = i + 1; j < s2.length() - 1; j++) {
						if (CLRString.isWhitespace(s2.charAt(j)))
							continue;
						if ('注' == s2.charAt(j) && StringUtils.isEmpty(StringHelper.getNumberType(s2.charAt(j + 1)))==false) {
							result.add(s2.substring(n, i));
							n = j;
							i = j;
						}
						break;
					}
					i = s2.indexOf("\t", i + 1);
				}
				if (n == 0) {
					result.add(s2);
				}
				else {
					result.add(s2.substring(n));
				}
			}
			// The same count means nothing was split, so the original array is returned.
			if (result.size() == s.length)
				return s;
			return result.toArray(new String[result.size()]);
		}
		/**
		 * Works from the last item backwards, so inserting extra lines does not shift items still
		 * to be visited. A header holding a line break, or a tab before a note mark, is replaced
		 * by new paragraphs of the owner document carrying only their line's text. The first new
		 * paragraph replaces the item's element, and the rest are inserted right after it.
		 */
		private void splitHeaderParagraphs() {
			if (items == null || items.isEmpty())
				return;
			WdParagraph p;
			String s;
			String[] lines;
			int i;
			int i2;
			WordDocument doc;

			for (i = items.size() - 1; i > -1; i--) {
				p = (items.get(i).getElement() instanceof WdParagraph) ? (WdParagraph)items.get(i).getElement() : null;
				if (p == null)
					continue;

				s = p.getHeaderText();
				s = CLRString.trim(s);

				if (s.contains("\n") || s.contains("\t")) {
					//如果该表头是由多行构成，则要拆分成多个
					lines = StringUtils.split(s, "\r\n");
					lines = splitTabbedLines(lines);

					if (lines.length > 1) {
						doc = p.getOwnerDocument();

						for (i2 = 0 ; i2 < lines.length; i2++) {
							p = doc.createParagraph();
							p.setText(lines[i2]);
							if (i2 == 0) {
								items.get(i).element = p;
								continue;
							}

							items.add(i + i2, new ContentItem(p));
						}
					}
				}
			}
		}
		/**
		 * 将收集到的段落按照注释分组，形成若干个note
		 */
		void groupNotes(String firstNoteNumberType, String firstNoteNumberFormat) {
			buildNotes(firstNoteNumberType, firstNoteNumberFormat);	//收集notes
			// Filtering applies only when more than one note was built.
			if (getNotes().size() > 1) {
				//如果开头有"注"，则应该不出现"备注"，如果开头有"备注"，应用不出现注"(注~10）"
				int n1 = 0, n2 = 0;
				boolean b, hasBeizhu = false, b3 = false;
				String k;

				// n1 counts keys starting with "注" and n2 keys starting with "备注". hasBeizhu is
				// set by either, and b3 by any key not starting with "备注", which includes the "注"
				// keys.
				for (NoteEntry note : getNotes()) {
					k = note.getKey();
					b = k.startsWith("注");
					if (b) {
						hasBeizhu = true;
						n1 ++;
					}
					b = k.startsWith("备注");
					if (b) {
						hasBeizhu = true;
						n2 ++;
					}
					else b3 = true;
				}

				//注、备注与其他注释混合时
				if (b3 && hasBeizhu) {
					//如果备注多于注，则只保留备注
					if (n2 > n1 && n2 > 0) {
						// Keys ["备注1", "备注2", "注1"] give n1 1 and n2 2, so only the two "备注" notes
						// remain.
						for (int i = getNotes().size() - 1; i > - 1; i--) {
							NoteEntry e = getNotes().get(i);
							if (e.getKey().startsWith("备注") == false) {
								getNotes().remove(i);
							}
						}
					}

					//如果没有备注，则只保留注
					if (n2 == 0) {
						// Keys ["注1", "注2", "1"] give n1 2 and n2 0, so the note keyed "1" is
						// removed.
						if (n1 > 0) {
							for (int i = getNotes().size() - 1; i > - 1; i--) {
								NoteEntry e = getNotes().get(i);
								if (e.getKey().startsWith("注") == false) {
									getNotes().remove(i);
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Returns the number type of the first character getNumberType recognises, or an empty
		 * string when none is recognised.
		 */
		String findNumberType(String s) {
			String mode;
			for (int i = 0; i < s.length(); i++) {
				mode = StringHelper.getNumberType(s.substring(i, i + 1));
				if (StringUtils.isEmpty(mode) == false)
					return mode;
			}
			return "";
		}

		/**
		 * Returns the first run of consecutive characters of the given number type. It looks in
		 * turn after the first "注", after an opening parenthesis, anywhere in the header, and
		 * finally in the first six characters of the first item's paragraph. For "注12：x", when the
		 * digits share numberType, the result is "12".
		 */
		String extractNumberPrefix(String header, String numberType) {
			String result = "";
			String s, s2;
			int i, j;

			//先看看有没有"注"
			i = header.indexOf("注");
			if (i != -1 && i < header.length() - 1) {
				for (j = i + 1; j < header.length(); j ++) {
					s = header.substring(j, j + 1);
					s2 = StringHelper.getNumberType(s);
					if (StringUtils.isEmpty(s2) == false && s2.equals(numberType)) {
						result += s;
					}
					else if (result.length() != 0)
						break;
				}
			}
			//如果以圆括号开头
			if ((header.startsWith("（") || header.startsWith("(")) && header.length() >= 3) {
				for (j = 1; j < header.length(); j++) { //不包括第一个
					s = header.substring(j, j + 1);
					s2 = StringHelper.getNumberType(s);
					if (StringUtils.isEmpty(s2) == false && s2.equals(numberType)){
						result += s;
					}
					else if (result.length() != 0)
						break;
				}
			}
			if (result.length() == 0) {
				for (j = 0; j < header.length(); j++) {
					s = header.substring(j, j + 1);
					s2 = StringHelper.getNumberType(s);
					if (StringUtils.isEmpty(s2) == false && s2.equals(numberType)){
						result += s;
					}
					else if (result.length() != 0)
						break;
				}
			}

			// This fallback reads the group's first item, not the header, so a header without
			// numbers can still return that item's number.
			if (result.length() == 0 && items.isEmpty() == false) {
				//取第一个段落，在前6个字符中寻找
				WdParagraph p = (items.get(0).element instanceof WdParagraph) ? (WdParagraph)items.get(0).element : null;
				if (p != null) {
					String text = p.getText();
					text = text.substring(0, Math.min(6, text.length()));
					for (j = 0; j < text.length(); j++) {
						s = text.substring(j, j + 1);
						s2 = StringHelper.getNumberType(s);
						if (StringUtils.isEmpty(s2) == false && s2.equals(numberType)) {
							result += s;
						}
						else if (result.length() != 0)
							break;
					}
				}
			}

			return result;
		}

		/**
		 * 按指定注释符号的编号类型重新整理注释
		 * @return 是否已经重新整理
		 */
		boolean matchNotePrefix(String format) {
			if (items == null)
				return false;
			if (StringUtils.isEmpty(numberType)) {
				int i, j, i3;
				String key, s2, s3, s, text;
				// This local shadows the numberType field, which is assigned only after the
				// rebuild.
				String numberType = findNumberType(format);
				if (StringUtils.isEmpty(numberType))
					return false;

				WdParagraph p;
				boolean b = false;
				for (i = 0; i < items.size(); i++) {
					p = (items.get(i).element instanceof WdParagraph) ? (WdParagraph)items.get(i).element : null;
					if (p == null)
						continue;
					s2 = p.getText();
					if (s2.startsWith(format) || findNumberType(s2).equals(numberType)) {
						b = true;
						break;
					}
					if (s2.startsWith("注：") || s2.startsWith("注:")) {
						if (findNumberType(s2).equals(numberType)) {
							b = true;
							break;
						}
					}
				}
				if (b == false)
					return false;

				//整理成注释
				String markFormat = null;
				NoteEntry n = null;
				WdParagraph p2;
				b = false;
				boolean b2;
				boolean b10 = true;
				getNotes().clear();

				// Bracketed headers key on the text inside the brackets, and a bare "注" keys on
				// the text before a colon within the first five characters. Other headers of the
				// number type use extractNumberPrefix. Until a numbered header with a list format
				// is met, every numbered header starts a note and that format becomes markFormat;
				// after that, only headers with the same format do.
				for (i = 0; i < items.size(); i++) {
					p = (items.get(i).element instanceof WdParagraph) ? (WdParagraph)items.get(i).element : null;
					s2 = (p != null) ? CLRString.trim(p.getText()) : "";
					key = null;
					b = false;
					b2 = false;	//在当前节点内，“1，	2，	.."
					//去除第一行【注1】
					if (s2.startsWith("(注")) {
						j = s2.indexOf(')');
						if (j != -1) {
							b = true;
							key = s2.substring(1, j);
						}
					}
					else if (s2.startsWith("[注")) {
						j = s2.indexOf(']');
						if (j != -1) {
							b = true;
							key = s2.substring(1, j);
						}
					}
					else if (s2.startsWith("【注")) {
						j = s2.indexOf('】');
						if (j != -1) {
							b = true;
							key = s2.substring(1, j);
							if (key.length() == 0)
								key = "注";
						}
					}
					else if (s2.startsWith("注")){
						int colon = s2.indexOf(':');
						int wideColon = s2.indexOf('：');
						i3 = Math.min(colon, wideColon);
						if (i3 == -1) i3 = Math.max(colon, wideColon); //设置为可用的一个
						if (i3 != -1 && i3 <= 4) {
							key = s2.substring(0, i3);
							b = true;
						}
					}
					else {
						s3 = findNumberType(s2);
						if (s3.equals(numberType)) {
							//在注释符头里面包含数字
							key = extractNumberPrefix(s2, numberType);
							if (StringUtils.isEmpty(key) == false) {
								if (b10) {
									s = StringHelper.getListFormat(s2);
									if (StringUtils.isEmpty(s) == false) {
										b10 = false;
										markFormat = s;
									}
									b = true;
									b2 = true;
								}
								else if(markFormat != null && markFormat.equals(StringHelper.getListFormat(s2))){
									b = true;	//同一注释段落序列
									b2 = true;
								}
							}
						}
					}
					if (b == true && key != null) {
						// A numbered header that follows an entry holding one unnumbered paragraph
						// is merged into that entry, so a title line and its first numbered item
						// form one note.
						if (n != null && b2 == true && n.getElements().size() == 1) {
							p2 = n.getElements().get(0) instanceof WdParagraph ? (WdParagraph)n.getElements().get(0) : null;
							if (p2 != null && StringUtils.isEmpty(extractNumberPrefix(p2.getText(), numberType))) {
								//前一个注释只有不带编号的标题，则并入
								n.addElement(items.get(i).element);
								continue;
							}
						}

						n = new NoteEntry(key, table);
						addEntry(n);
						n.addElement(items.get(i).element);
					}
					else {
						// Non-key items join the current note; items before the first note are
						// dropped.
						if (n != null)
							n.addElement(items.get(i).element);
					}
				}

				this.numberType = numberType;
				this.listFormat = markFormat;

				// A single note made of one paragraph that begins with "注" and contains format is
				// split wherever "注" is followed by a character of the number type. Text before
				// the first such mark is dropped. Each piece becomes a new paragraph and note
				// keyed by "注" plus the run of number-type characters after it, so "注1：x注2：y"
				// gives keys "注1" and "注2".
				if (getNotes().size() == 1 && format != null && format.startsWith("注")) {
					if (StringUtils.isEmpty(numberType) == false && items != null && items.size() == 1) {
						p = items.get(0).getElement() instanceof WdParagraph ?
								(WdParagraph)items.get(0).getElement() : null;
						if (p != null) {
							text = CLRString.trim(p.getHeaderText());
							if (text.contains(format) && text.startsWith("注")) {
								//一个段落里面可能包含多个注释
								List<String> texts = new ArrayList<String>();
								StringBuilder sb = new StringBuilder();
								int length = text.length();
								boolean b3 = false;
								for (i = 0; i < length; i++) {
									if('注' == text.charAt(i) && (i < length - 1) && numberType.equals(StringHelper.getNumberType(text.charAt(i + 1)))) {
										b3 = true;
										if (sb.length() != 0) {
											texts.add(sb.toString());
											sb.setLength(0);
										}
										sb.append(text.charAt(i));
									}
									else {
										if (b3)
											sb.append(text.charAt(i));
									}
								}
								if (sb.length() != 0)
									texts.add(sb.toString());
								// With one piece or none, the notes built above are kept, and true
								// is still returned.
								if (texts.size() > 1) {
									//创建分拆的注释
									getNotes().clear();
									WordDocument doc = p.getOwnerDocument();
									for (i = 0; i < texts.size(); i++) {
										p2 = doc.createParagraph();
										s3 = texts.get(i);
										p2.setText(s3);
										//找注释名称
										key = "注";
										for (int k = 1; k < s3.length(); k ++) {
											if (numberType.equals(StringHelper.getNumberType(s3.charAt(k))) == false) {
												key = s3.substring(0, k);
												break;
											}
										}
										n = new NoteEntry(key, table);
										addEntry(n);
										n.addElement(p2);
									}
									return true;
								}
								return true;
							}
						}
					}
				}
				return true;
			}
			return false;
		}

		/**
		 * 根据指定的key，取得注释
		 */
		public NoteEntry findNoteByKey(String key) {
			NoteEntry n, n2;
			Iterator<NoteEntry> iter = notes.iterator();
			while (iter.hasNext()) {
				n = iter.next();
				if (StringUtils.equals(n.getKey(), key))
					return n;
			}
			if (StringUtils.startsWith(key, "注")) {
				//去掉开头的“注”再找
				String newKey = key.substring(1);
				iter = notes.iterator();
				while (iter.hasNext()) {
					n2 = iter.next();
					if (StringUtils.equals(n2.getKey(), newKey))
						return n2;
				}
			}
			String mode = findNumberType(key);
			String number;
			if (StringUtils.isEmpty(mode) == false) {
				//从该数字串中取前面的串
				number = extractNumberPrefix(key, mode);
				if (StringUtils.isEmpty(number) == false) {
					//寻找同样数字开头的
					for (NoteEntry n1 : notes) {
						if (StringUtils.equals(extractNumberPrefix(n1.getKey(), mode), number))
							return n1;
					}
				}
			}
			return null;
		}

		/**
		 * Splits multi-line headers first, then prunes at a checkbox "适用" paragraph, then walks
		 * the items forward and creates a NoteEntry at each recognised header. If no note results,
		 * two-column tables among the items are read as rows of mark and text.
		 */
		void buildNotes(String firstNoteNumberType, String firstNoteNumberFormat) {
			if (items == null)
				return;
			splitHeaderParagraphs();	//尽量把注释分拆
			if (items.isEmpty() == false) {
				WdParagraph p = null;
				List<XdmElement> instrTexts;
				StringBuilder sb;
				for (int i = items.size() - 1; i > -1; i--) {
					p = (items.get(i).getElement() instanceof WdParagraph) ? (WdParagraph)items.get(i).getElement() : null;
					if (p != null) {
						instrTexts = XdmHelper.getTypedChildren(p, WordDocument.instrText);
						if (instrTexts.isEmpty() == false) {
							sb = new StringBuilder();
							for (int j = 0; j < instrTexts.size(); j++) {
								sb.append(instrTexts.get(j).getInnerText());
							}
							// A paragraph whose field codes name SnrToggleCheckbox and whose text
							// contains "适用" removes itself, the item before it and everything
							// after. With items 0 to 5 and such a paragraph at 3, items 2 to 5 go.
							// Then i -= 1 plus the loop's i-- resumes at index 1, the new last
							// item.
							if (sb.indexOf("SnrToggleCheckbox") != -1) {
								//勾选框控件所在的“适用”段落，去掉其前一段落及之后的全部内容
								if (p.getInnerText().contains("适用") && (i - 1) > -1) {
									for (int j = items.size() - 1; j >= i - 1; j--) {
										items.remove(j);
									}
									i -= 1;
								}
							}
						}
					}
				}
			}

			WdParagraph p = null;
			NoteEntry n = null;

			for (int i = 0; i < items.size(); i++) {
				p = (items.get(i).getElement() instanceof WdParagraph) ? (WdParagraph)items.get(i).getElement() : null;
				// Tables in items get an empty header, so they only ever continue the current
				// note.
				String headerText = p != null ? CLRString.trim(p.getText()) : "";
				boolean b = false;
				String key2 = null;
				int j;
				// Bracketed headers take the text inside the brackets as the key, so "[注1]x" gives
				// "注1".
				if (headerText.startsWith("(注")) {
					//去除第一行(注1)
					j = headerText.indexOf(')');
					if (j != -1) {
						b = true;
						key2 = headerText.substring(1, j);
						if (key2.length() == 0)
							key2 = "注";
					}
				}
				else if (headerText.startsWith("[注")) {
					//去除第一行[注1]
					j = headerText.indexOf(']');
					if (j != -1) {
						b = true;
						key2 = headerText.substring(1, j);
						if (key2.length() == 0)
							key2 = "注";
					}
				}
				else if (headerText.startsWith("【注")) {
					//去除第一行【注1】
					j = headerText.indexOf('】');
					if (j != -1) {
						b = true;
						key2 = headerText.substring(1, j);
						if (key2.length() == 0)
							key2 = "注";
					}
				}
				else if (headerText.startsWith("注") || (headerText.contains("注") && headerText.indexOf("注") <= 3)) {
					//取注前缀
					int i2 = StringUtils.indexOfAny(headerText, "：:、., \t");
					if (i2 == -1 || (i2 == 1 && CLRString.isWhitespace(headerText.charAt(i2)))) {
						boolean b2 = true;
						for (j = (i2 == -1) ? headerText.indexOf("注") + 1 : i2 + 1; j < headerText.length(); j ++) {
							if (CLRString.isWhitespace(headerText.charAt(j))) {
								if (b2 == false) {
									i2 = j; break;
								}
								continue;
							}
							if (StringUtils.isEmpty(StringHelper.getNumberType(String.valueOf(headerText.charAt(j))))) {
								i2 = j; break;
							}
							else {
								i2 = j + 1; b2 = false;
							}
						}
					}
					if (i2 != -1 && i2 > 4) {
						//前缀过长时，截止到“注”之后第一个非数字字符
						for (j = headerText.indexOf("注") + 1; j < i2; j++) {
							if (StringUtils.isEmpty(StringHelper.getNumberType(headerText.charAt(j)))) {
								i2 = j; break;
							}
						}
					}
					// A key ending beyond index 5 is rejected, and the paragraph becomes note
					// text.
					if (i2 != -1 && i2 <= 5) {
						b = true;
						key2 = headerText.substring(0, i2);
						key2 = key2.trim();
						if (key2.length() == 0)
							key2 = "注";
					}
				}
				else {
					// A header without "注" starts a note only when its first one or two characters
					// have firstNoteNumberType and, if a format is given, its list format matches.
					// The key ends at ' ', '.', ':', '、', '：' or the first character not of that
					// number type. If there is none, key2 stays null and the paragraph only
					// continues the current note.
					if (firstNoteNumberType != null && firstNoteNumberType.equals(StringHelper.getNumberType(headerText.substring(0, Math.min(2, headerText.length()))))) {
						//匹配数字串
						if (StringUtils.isEmpty(firstNoteNumberFormat) || (StringUtils.isEmpty(firstNoteNumberFormat) != true && firstNoteNumberFormat.equals(StringHelper.getListFormat(headerText)))) {
							b = true;
							//寻找编号的结束位置
							boolean b2 = false;
							char c;
							for (j = 1; j < headerText.length(); j++) {
								c = headerText.charAt(j);
								switch (c) {
									case ' ':
									case '.':
									case ':':
									case '、':
									case '：':
										key2 = headerText.substring(0, j);
										b2 = true;
										break;
									default:
										if ((firstNoteNumberType != null && firstNoteNumberType.equals(
												StringHelper.getNumberType(headerText.substring(j, j + 1))) == false)
												|| ("．()（）,./:：、第节章注释[]【】".indexOf(c) == -1
												&& StringUtils.isEmpty(StringHelper.getNumberType(c)))) {
											b2 = true;
											key2 = headerText.substring(0, j);
										}
										break;
								}
								if (b2)
									break;
							}
						}
					}
				}

				// Paragraphs before the first recognised header have no note to join and are
				// dropped.
				if (b && key2 != null && (key2.length() != 4 || Int32.parse(key2, 0) == 0)) { //跳过可解析为非零数字的4位编号
					n = new NoteEntry(key2, table);
					addEntry(n);
					n.addElement(items.get(i).element);
				}
				else {
					if (n != null)
						n.addElement(items.get(i).element);
				}
			}

			if (getNotes().isEmpty()) {
				//寻找单列注释
				WdTable t;
				int i2;
				// Only tables with more than one column are read. Rows beyond the third are read
				// only once a marker row has been found, and each marked first-column cell makes a
				// note from the paragraphs of its second-column cell.
				for (int i = 0; i < items.size(); i ++) {
					t = items.get(i).getElement() instanceof WdTable ? (WdTable)items.get(i).getElement() : null;
					if (t != null && t.getColumnCount() > 1) {
						boolean b = false;
						for (int j = 0; j < t.getRows().size() && (j <= 2 || b); j++) {
							String s = t.getCell(j, 0).getInnerText();
							boolean b3 = false;

							String key2 = null;
							int k2;
							//去除第一行注释带括号的情况
							if (s.startsWith("(注")) {
								i2 = s.indexOf(')');
								if (i2 != -1) {
									b3 = true;
									key2 = s.substring(1, i2);
									if (key2.length() == 0)
										key2 = "注";
								}
							}
							else if (s.startsWith("[注")) {
								i2 = s.indexOf(']');
								if (i2 != -1) {
									b3 = true;
									key2 = s.substring(1, i2);
									if (key2.length() == 0)
										key2 = "注";
								}
							}
							else if (s.startsWith("【注")) {
								//去除第一行【注1】
								i2 = s.indexOf('】');
								if (i2 != -1) {
									b3 = true;
									key2 = s.substring(1, i2);
									if (key2.length() == 0)
										key2 = "注";
								}
							}
							else if (s.startsWith("注")) {
								// Unlike the paragraph pass, tab is not a delimiter here, and the
								// key must end by index 4.
								i2 = StringUtils.indexOfAny(s, "：:、., ");
								if (i2 == -1 || (i2 == 1 && CLRString.isWhitespace(s.charAt(i2)))) {
									boolean b2 = true;
									for (k2 = (i2 == -1) ? 1 : i2 + 1; k2 < s.length(); k2 ++) {
										if (CLRString.isWhitespace(s.charAt(k2))) {
											if (b2 == false) {
												i2 = k2; break;
											}
											continue;
										}
										if (StringUtils.isEmpty(StringHelper.getNumberType(String.valueOf(s.charAt(k2))))) {
											i2 = k2; break;
										}
										else {
											i2 = k2 + 1; b2 = false;
										}
									}
								}
								if (i2 != -1 && i2 <= 4) {
									b3 = true;
									key2 = s.substring(0, i2);
									key2 = key2.trim();
									if (key2.length() == 0)
										key2 = "注";
								}
							}
							if (b3 && key2 != null) {
								//以第二列的段落作为注释内容
								List<XdmElement> eles = XdmHelper.getTypedChildren(t.getCell(j, 1), WordDocument.p);
								if (eles.isEmpty() == false) {
									n = new NoteEntry(key2, table);
									addEntry(n);
									for (XdmElement xe : eles)
										n.addElement(xe);
									b = true;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Wraps one paragraph or table with a blank flag fixed at construction. A paragraph is blank
	 * when its getInnerText2 text is empty after trimAll; a table never is. splitHeaderParagraphs
	 * assigns element directly, which leaves blank as computed for the original paragraph.
	 */
	static class ContentItem {
		private boolean blank;
		private XdmElement element;

		boolean isBlank() {
			return blank;
		}

		XdmElement getElement() {
			return element;
		}

		ContentItem(WdParagraph p) {
			this.element = p;
			blank = StringUtils.isEmpty(CLRString.trimAll(p.getInnerText2()));
		}

		ContentItem(WdTable t) {
			this.element = t;
			blank = false;
		}

		@Override
		public String toString() {
			return element.getInnerText();
		}
	}
}
