/*
 * Tags the reason-explanation paragraphs that follow a table by wrapping them in content controls
 * named from the document mapping. tagParagraphChangeReason finds the table among the top-level
 * elements, resolves its section and scans the paragraphs after it. For each paragraph containing
 * "原因说明" it takes the text before "变动" as the item and looks up an item type through
 * findChangeItemType, falling back to the 主要項目の変動 tuple when none exists. findChangeItemType reads
 * the stored section and sets 主要項目の変動 on its first call, so the tuple fallback only works after a
 * lookup.
 */
package org.dalvibex.word.tagging.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.CLRString;
import system.qizx.api.DataModelException;

public class FinaItemChangeReasonTagging {

	/**
	 * Returns the first child on row 0 of its cell address that is a placeholder whose Word text
	 * contains "说明" or "原因". Children without a cell address are skipped, and null comes back when
	 * sec is null or nothing matches.
	 */
	public static MapPlaceholder getChangePlaceholder(MapSection sec) {
		if (sec == null)
			return null;
		for (IMapInfo iMapInfo : sec.getChildren()) {
			if (!StringUtils.isEmpty(iMapInfo.getCellAddress())) {
				if (StringHelper.getRowIndexFromCellAddress(iMapInfo.getCellAddress()) != 0)
					continue;
				if (iMapInfo instanceof MapPlaceholder) {
					MapPlaceholder mp = (MapPlaceholder) iMapInfo;
					String text = mp.getWordText();
					if (text != null) {
						if (text.contains("说明") || text.contains("原因")) {
							return mp;
						}
					}
				}
			}
		}
		return null;
	}

	private Map<String, MapItemType> 变动原因说明 = null;

	/**
	 * On the first call only, reads children without a cell address. Item types whose label
	 * contains "变动原因说明" are cached by label, and a tuple with the analysis label becomes 主要項目の変動,
	 * the last one winning. The cache is not rebuilt when section changes. Returns null for an
	 * unknown key.
	 */
	private MapItemType findChangeItemType(String key) {
		if (变动原因说明 == null) {
			变动原因说明 = new HashMap<String, MapItemType>();
			for (IMapInfo iMapInfo : section.getChildren()) {
				if (StringUtils.isEmpty(iMapInfo.getCellAddress())) {
					if (iMapInfo instanceof MapItemType) {
						MapItemType mapInfo = (MapItemType) iMapInfo;
						if (mapInfo.getLabel() != null && mapInfo.getLabel().contains("变动原因说明")) {
							变动原因说明.put(mapInfo.getLabel(), mapInfo);
						}
					} else {
						if (iMapInfo instanceof MapTuple) {
							MapTuple tuple = (MapTuple) iMapInfo;
							if (tuple.getLabel() != null && tuple.getLabel().contains("利润表及现金流量表相关科目变动分析")) {
								主要項目の変動 = tuple;
							}
						}
					}
				}
			}
		}
		return 变动原因说明.get(key);
	}

	private DocumentMapping mapping;
	private MapSection section;
	private MapTuple 主要項目の変動;// 利润表及现金流量表相关科目变动分析

	/**
	 * Returns without tagging when the document has no mapping, the table is not a top-level
	 * element, or no section resolves for it.
	 */
	public void tagParagraphChangeReason(WdTable tab, WordDocument doc) {
		if (doc == null || doc.getMapping() == null)
			return;
		mapping = doc.getMapping();
		List childNodes = doc.getTopVisualElements();
		int idxStart = childNodes.indexOf(tab);
		if (idxStart == -1)
			return;
		MapSection sec = tab.getTrueSection(mapping);
		if (sec == null)
			return;
		this.section = sec;
		// 匹配正文
		for (int i = idxStart + 1; i < childNodes.size() - 1; i++) {
			WdParagraph p = childNodes.get(i) instanceof WdParagraph ? (WdParagraph) childNodes.get(i) : null;
			if (p == null)
				break;
			// 遇到标题 退出标注
			if (p.getOutlineLevel() > -1 && p.getOutlineLevel() < 9)
				break;
			if (p.getInnerText().contains("原因说明")) {
				int start = i, end = i;
				// Block end is the paragraph before the next non-paragraph, "原因说明" paragraph,
				// blank paragraph or heading. For example, a keyword at 5, text at 6 and 7 and a
				// blank at 8 give end 7.
				for (int j = i + 1; j < childNodes.size() - 1; j++) {
					WdParagraph ptmp = childNodes.get(j) instanceof WdParagraph ? (WdParagraph) childNodes.get(j) : null;
					if (ptmp == null) {
						end = j - 1;
						break;
					}
					if (ptmp.getInnerText().contains("原因说明")) {
						end = j - 1;
						break;
					}
					if (CLRString.trimAll(ptmp.getInnerText()).length() == 0) {
						end = j - 1;
						break;
					}
					if (ptmp.getOutlineLevel() > -1 && ptmp.getOutlineLevel() < 9) {
						end = j - 1;
						break;
					}
				}
				if (start == end) {
					String keyword = p.getInnerText();
					int keyWordIdx = keyword.indexOf("原因说明");
					if (keyWordIdx != -1) {
						// A half- or full-width colon right after the keyword moves the split one
						// character on, so the colon stays in changeText.
						if ((keyWordIdx + "原因说明".length() < keyword.length())) {
							char tail = keyword.charAt(keyWordIdx + "原因说明".length());
							if (tail == ':' || tail == '：')
								keyWordIdx++;
						}
						// Example: "收入变动原因说明：增长" gives index 4, then 5, then 9. changeText is "收入变动原因说明："
						// and appendText is "增长".
						keyWordIdx = keyWordIdx + "原因说明".length();
						String appendText = keyword.substring(keyWordIdx);
						String changeText = keyword.substring(0, keyWordIdx);
						// Without "变动" before the split, the paragraph stays untagged. Otherwise
						// the text before it, cleaned by getPureTextQuick, forms the key, so "收入"
						// looks up "收入变动原因说明".
						int changeIdx = changeText.indexOf("变动");
						if (changeIdx != -1) {
							String otherText = changeText.substring(0, changeIdx);
							otherText = StringHelper.getPureTextQuick(otherText);
							MapItemType changeItem = this.findChangeItemType(otherText + "变动原因说明");
							/** 只有项目结构 */
							if (changeItem != null) {
								p.wrapContentControl(appendText, changeText, changeItem.getName(), changeItem.getLabel());
								continue;
							}
							/** 纯tuple结构 */
							if (主要項目の変動 == null)
								continue;
							p.wrapControl(主要項目の変動);
							int descIdx = keyword.indexOf(otherText);
							// 第一单元格
							if (descIdx != -1) {
								String preText = keyword.substring(0, descIdx);
								p.wrapContentControl(otherText, preText, 主要項目の変動.getChildren(0).getName(), null);
								p.wrapContentControl(appendText, changeText, 主要項目の変動.getChildren(1).getName(), null);
							}
							continue;
						}
					}
					continue;
				}
				// 多行文本
				String keyword = CLRString.trimAll(p.getInnerText());
				int keyWordIdx = keyword.indexOf("原因说明");
				if (keyWordIdx != -1) {
					if ((keyWordIdx + "原因说明".length() < keyword.length())) {
						char tail = keyword.charAt(keyWordIdx + "原因说明".length());
						if (tail == ':' || tail == '：')
							keyWordIdx = keyWordIdx + 1;
					}
					keyWordIdx = keyWordIdx + "原因说明".length();
					String appendText = keyword.substring(keyWordIdx);
					String changeText = keyword.substring(0, keyWordIdx);
					int changeIdx = changeText.indexOf("变动");
					if (changeIdx != -1) {
						String otherText = changeText.substring(0, changeIdx);
						otherText = StringHelper.getPureTextQuick(otherText);
						MapItemType changeItem = this.findChangeItemType(otherText + "变动原因说明");
						/** 纯tuple结构 */
						if (changeItem == null) {
							if (主要項目の変動 == null)
								continue;
							// 第一单元格
							int descIdx = keyword.indexOf(otherText);
							if (descIdx != -1) {
								String preText = keyword.substring(0, descIdx);
								p.wrapContentControl(otherText, preText, 主要項目の変動.getChildren(0).getName(), null);
								IMapInfo childInfo = 主要項目の変動.getChildren(1);
								List ele = new ArrayList();
								// Reason text on the keyword line moves into a new paragraph, a
								// deep import of the next paragraph set to appendText and inserted
								// after p, and p is cut to changeText. If the next element is no
								// paragraph or the import fails, the reason paragraphs are not
								// wrapped.
								if (appendText.length() > 0) {
									WdParagraph pp = (WdParagraph) (childNodes.get(i + 1) instanceof WdParagraph ? childNodes.get(i + 1)
											: null);
									if (pp == null)
										continue;
									try {
										WdParagraph pn = (WdParagraph) doc.importNode(pp, true);
										pn.setInnerText(appendText);
										p.getParent().insertAfter(pn, p);
										ele.add(pn);
										p.setInnerText(changeText);
									} catch (DataModelException e) {
										continue;
									}
								}
								for (int j = i + 1; j <= end; j++) {
									WdParagraph pn = (WdParagraph) (childNodes.get(j) instanceof WdParagraph ? childNodes.get(j)
											: null);
									if (pn == null)
										continue;
									ele.add(pn);
								}
								// The reason paragraphs go into a control for the tuple's second
								// child, then p and that control go into the tuple's own control.
								WdContentControl content = XdmHelper.wrapContentControl(ele, childInfo.getName(), null);
								ele.clear();
								ele.add(p);
								ele.add(content);
								XdmHelper.wrapContentControl(ele, 主要項目の変動.getName(), null);
							}
							continue;
						}
						// Item-type case: only the split-off paragraph and paragraphs i + 1 to end
						// are wrapped, with the item's name and label, and p stays outside.
						List ele = new ArrayList();
						/** 只有项目结构 */
						if (appendText.length() > 0) {
							WdParagraph pp = (WdParagraph) (childNodes.get(i + 1) instanceof WdParagraph ? childNodes.get(i + 1)
									: null);
							if (pp == null)
								continue;
							try {
								WdParagraph pn = (WdParagraph) doc.importNode(pp, true);
								pn.setInnerText(appendText);
								p.getParent().insertAfter(pn, p);
								ele.add(pn);
								p.setInnerText(changeText);
							} catch (DataModelException e) {
								continue;
							}
						}
						for (int j = i + 1; j <= end; j++) {
							WdParagraph pn = (WdParagraph) (childNodes.get(j) instanceof WdParagraph ? childNodes.get(j)
									: null);
							if (pn == null)
								continue;
							ele.add(pn);
						}
						XdmHelper.wrapContentControl(ele, changeItem.getName(), changeItem.getLabel());
						continue;
					}
				}
			}
		}
	}
}
