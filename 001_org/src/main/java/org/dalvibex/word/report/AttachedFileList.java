/*
 * Inserts Word attachment files into a report document at positions marked by mapping items.
 * doReplace walks the mapping items, matches each start item's altCode to a registered
 * AttachedFile, picks an end item and calls insertFile. insertFile clears the body content between
 * the two placeholders and imports each attachment's body elements before the start placeholder.
 * The numbering and style definitions of each attachment are merged into the target with ids
 * prefixed by the current idOffset, and the same prefix is applied to the references in the
 * imported body, so that counter must not change between merging and rewriting one file. The
 * mapping items used by inserted blocks are removed at the end.
 */
package org.dalvibex.word.report;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.NumberingDocument;
import org.dalvibex.word.tagging.StylesDocument;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.tagging.WdStyle;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.xdm.NodeSequenceBase;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * @name 报表附件列表
 */

public class AttachedFileList {
	
	/**
	 * Null until the first addFile. doReplace returns before findFile runs when this is null or
	 * empty.
	 */
	private List<AttachedFile> files = null;
	
	/**
	 * Set by doReplace to the matched file just before each insertFile call, which reads its path
	 * list from here.
	 */
	private AttachedFile currentFile;
	
	/**
	 * Joined to each attachment name by plain concatenation with no separator added: "/in/" plus
	 * "a.docx" gives "/in/a.docx".
	 */
	private String basePath;
	
	/**
	 * Element names leading from an attachment's document root to its body.
	 */
	private static final String[] bodyPath = new String[] {"document", "body"};

	public AttachedFileList(String path) {
		basePath = path;
	}

	public void addFile(AttachedFile file) {
		if (files == null) {
			files = new ArrayList<AttachedFile>();
		}

		files.add(file);
	}
	
	/**
	 * Linear search that returns the first file whose altCode equals the argument, or null. Every
	 * registered file needs a non-null altCode, because equals is called on it.
	 */
	private AttachedFile findFile(String altCode) {
		for(AttachedFile af: files) {
			if (af.getAltCode().equals(altCode)) {
				return af;
			}
		}
		
		return null;
	}

	/**
	 * 导入附件中样式、编号等Id时使用的前缀，每插入一个替换块及每个附件文件递增一次
	 */
	private int idOffset = 1000;

	/**
	 * 将附件列表插入到文档中对应替换块的位置
	 * 
	 * @param document
	 * @param mapping
	 */
	public void doReplace(WordDocument document, DocumentMapping mapping) {
		// With no registered attachments the mapping is left untouched.
		if (files == null || files.size() == 0) {
			return;
		}

		List<IMapInfo> items = mapping.getMapItems();

		if (items == null || items.size() == 0) {
			return;
		}

		// Indices of the items used up by insertions. Removal waits until the scan ends, so the
		// indices used during the scan stay valid.
		List<Integer> idList = new ArrayList<Integer>();

		int cnt = items.size();
		String altCode;
		IMapInfo phd;

		IMapInfo itemStart, itemEnd;
		boolean isPageHeaderStart;
		AttachedFile attachedFile;

		/**
		 * 根据配置项对应的altCode查找附件列表，并将附件列表插入到模板的相应位置
		 */
		for (int i = 0; i < cnt;) {

			// The index advances here rather than in the loop header, so after this line i - 1 is
			// the start item's index and i points at the next item.
			itemStart = items.get(i++);
			altCode = findAltCode(itemStart);

			// Items with no altCode, or with no matching attachment below, are not recorded and
			// stay in the mapping.
			if (StringUtils.isEmpty(altCode)) {
				continue;
			}

			// 起始项是否为页占位符
			isPageHeaderStart = itemStart instanceof MapPlaceholder && ((MapPlaceholder) itemStart).isPage();

			attachedFile = findFile(altCode);

			if (attachedFile == null) {
				continue;
			}

			// Must be set before insertFile, which takes its file list from this field.
			currentFile = attachedFile;
			itemEnd = null;

			/**
			 * 对start、end之间的配置项映射信息做索引记录，后续需要将其从项配置映射列表中移除
			 */
			idList.add(i - 1);

			// For a page placeholder start, every following item up to the next page placeholder
			// is marked for removal. That placeholder becomes the end, and i steps back so it is
			// also examined as a start. Example: items [P0, A, B, P1], with P0 and P1 page
			// placeholders and P0 matched, record indices 0, 1 and 2, end at P1, and the next pass
			// begins at index 3. With no later page placeholder, end stays null and all remaining
			// items are recorded.
			if (isPageHeaderStart) {
				while (i < cnt) {
					phd = items.get(i++);

					if (!(phd instanceof MapPlaceholder) || !((MapPlaceholder) phd).isPage()) {
						idList.add(i - 1);
						continue;
					}

					itemEnd = phd;
					i--;
					break;
				}
			} else {
				// The end item is the next item and is not marked for removal; none if this is the last item.
				itemEnd = i < cnt ? items.get(i) : null;
			}

			/**
			 * 递增idOffset，使各替换块使用不同的值
			 */
			idOffset++;

			/**
			 * 将该替换块的附件列表，依次插入到块开始位置
			 */
			insertFile(itemStart, itemEnd, document);
		}

		/**
		 * 将已插入的各个附件列表对应的配置项从配置中移除（倒序移除）
		 */
		for (int n = idList.size() - 1; n >= 0; n--) {
			// Indices were recorded in ascending order, so walking backwards removes the highest
			// first and the earlier indices still point at the right items. The int cast selects
			// remove(int index) rather than remove(Object).
			items.remove(((int) idList.get(n)));
		}
	}

	/**
	 * 找到起始内容控件中与配置项对应的altCode
	 * 
	 * @param itemStart
	 * @return
	 */
	private String findAltCode(IMapInfo itemStart) {

		// A placeholder start answers with its own altCode, which may be empty; doReplace then
		// skips it.
		if (itemStart instanceof MapPlaceholder) {
			return ((MapPlaceholder) itemStart).getAltCode();
		}

		// Otherwise the first child placeholder with a non-empty altCode wins. Non-placeholder
		// children are ignored, and null means none was found.
		List<IMapInfo> list = itemStart.getChildren();

		if (list == null || list.size() == 0) {
			return null;
		}

		String altCode;

		for (IMapInfo ii : list) {

			if (!(ii instanceof MapPlaceholder)) {
				continue;
			}

			altCode = ((MapPlaceholder) ii).getAltCode();

			if (!StringUtils.isEmpty(altCode)) {
				return altCode;
			}
		}

		return null;
	}

	/**
	 * 查找整个文档的子元素，对于body的处理
	 * 
	 * @param position
	 */
	private XdmElement findBodyChild(XdmElement position) {
		// Climbs the ancestors and returns the one whose parent is the body, so callers work on
		// whole body-level elements. If no body ancestor exists, the topmost ancestor is returned.
		XdmElement child = position;
		XdmElement parent = position.getParent();

		while (parent != null) {

			// Names are lower-cased first, so "Body" also matches. intern() lets == compare
			// content, because the literal "body" is interned.
			if (parent.getLocalName().toLowerCase().intern() == "body") {
				return child;
			}

			child = parent;
			parent = parent.getParent();
		}

		return child;
	}

	/**
	 * 插入文件
	 * 
	 * @param start
	 *            起始占位符
	 * @param end
	 *            结束占位符
	 * @param document
	 */
	private void insertFile(IMapInfo start, IMapInfo end, WordDocument document) {
		// The start control is looked up by the item's name. doReplace has already recorded its
		// index, so the item leaves the mapping even if nothing is inserted here.
		IContentControl range = document.getContentControl(start.getName(), "");
		// Only element results can be placed in the tree; anything else counts as not found.
		XdmElement pos = range instanceof XdmElement ? (WdContentControl) range : null;

		if (pos == null) {
			LoggingService.debug("Placeholder not found:" + start.getName());
			return;
		}

		// From here pos is the body-level element that holds the start control, and it is removed
		// at the end.
		pos = findBodyChild(pos);

		XdmElement endPos = null;

		// Without an end item, the clearing loop below runs to the last sibling in the body.
		if (end != null) {
			range = document.getContentControl(end.getName(), "");
			endPos = range instanceof XdmElement ? (WdContentControl) range : null;

			// A missing end control stops the method before anything is cleared or inserted.
			if (endPos == null) {
				LoggingService.debug("Placeholder not found:" + end.getName());
				return;
			}
			
			endPos = findBodyChild(endPos);
		}

		// numPr keeps the first list numbering found, sectPr keeps the section break to restore,
		// and originPr keeps the paragraph that holds numPr, which is placed ahead of the imported
		// content.
		XdmElement numPr = null, sectPr = null, originPr = null;

		// 默认在几级标题之下
		int baseLevel = 1;

		// 在两个占位符之间找到一个列表的起始节点，在两个占位符之间找到分节符的起始节点
		numPr = XdmHelper.findAnyDescendant(pos, WordDocument.numPr);
		// The placeholder's own section break is checked first, so a break found between the
		// placeholders is used only when the placeholder has none.
		sectPr = XdmHelper.findAnyDescendant(pos, WordDocument.sectPr);
		if (sectPr != null) {
			// 占位符自身的分节符放回一个空段落中，分节符不能单独位于正文中
			XdmElement pPr = sectPr.getParent(), para = pPr.getParent();
			// The new paragraph and properties elements copy the original's prefix, local name and
			// namespace.
			XdmElement holder = document.createElement(para.getPrefix(), para.getLocalName(), para.getNamespaceURI());
			holder.appendChild(document.createElement(pPr.getPrefix(), pPr.getLocalName(), pPr.getNamespaceURI())).appendChild(sectPr);
			sectPr = holder;
		}

		// Everything after the start element up to the end placeholder is scanned and removed; the
		// end placeholder itself stays.
		XdmNode node = pos.nextSibling();

		// 在占位符之间搜索段落编号和分节符
		while (node != null) {
			if (node.equals(endPos)) {
				break;
			}

			if (numPr == null) {
				XdmElement temp = XdmHelper.findAnyDescendant(node, WordDocument.numPr);

				if (temp != null) {
					numPr = temp;
				}
			}

			if (sectPr == null) {
				XdmElement temp = XdmHelper.findAnyDescendant(node, WordDocument.sectPr);

				if (temp != null) {
					// Here the whole body-level node is kept rather than the bare sectPr, since it
					// is already a valid body child and can be put back as it is.
					sectPr = (XdmElement) node;
				}
			}

			/**
			 * 移除原有的段落
			 */
			pos.getParent().removeChild(node);

			// The next sibling is read again from pos because node has just been detached.
			node = pos.nextSibling();
		}

		// The outline level of the numbered paragraph decides how deep the attachment headings are
		// pushed.
		if (numPr != null) {

			// 找到段落编号所在的段落
			XdmElement paragraphPosition = numPr.getParent();

			// If no ancestor is a paragraph, originPr stays null and nothing extra is placed
			// before the attachments.
			while (paragraphPosition != null) {

				if ("p".equals(paragraphPosition.getLocalName())) {
					break;
				}

				paragraphPosition = paragraphPosition.getParent();
			}

			/**
			 * 记录段落编号所在的段落
			 */
			originPr = paragraphPosition;

			// 找到它起始段落的大纲级别
			paragraphPosition = numPr.getParent();

			// The outline level is looked for only among the direct children of numPr's parent.
			XdmElement outlineLvl = XdmHelper.childrenAny(paragraphPosition, WordDocument.outlineLvl);

			// 段落中没找到，就继续查看段落样式
			if (outlineLvl == null) {
				XdmElement pStyle = XdmHelper.childrenAny(numPr.getParent(), WordDocument.pStyle);
				String pStyleId = null;

				if (pStyle != null) {
					pStyleId = pStyle.getAttributeValue(WordDocument.val);
				}

				// The style fallback gives baseLevel = style level + 1, so a style at level 1
				// yields 2. An unknown or empty style id leaves the default of 1.
				if (!StringUtils.isEmpty(pStyleId)) {
					for (WdStyle style : document.getStylesDocument().getStyles()) {

						if (pStyleId.equals(style.getAttributeValue(WordDocument.styleId))) {
							baseLevel = style.getLevel() + 1;
							break;
						}
					}
				}
			} else {
				// An outline level of "1" gives baseLevel 2. A non-numeric value is not caught
				// here and ends the method with a NumberFormatException.
				baseLevel = Integer.valueOf(outlineLvl.getAttributeValue(WordDocument.val)) + 1;
			}
		}

		// 节点没有追加分节符的情况
		if (XdmHelper.findAnyDescendant(pos.getPreviousSibling(), WordDocument.sectPr) == null) {
			// The kept section break goes back in front of the placeholder only when the preceding
			// sibling does not already contain one, so two breaks never sit side by side.
			if (sectPr != null) {
				pos.getParent().insertBefore(sectPr, pos);
			}
		}

		XdmNode bodyElement = null;
		XdmElement bodyNode = null;

		String attrVal = null;

		// The paths are processed in list order, and every element goes in before pos, so the
		// attachments and their contents keep their order.
		for (String fileName : currentFile.getFilelist()) {
			fileName = basePath + fileName;

			// A missing file is logged and skipped; the remaining files are still inserted.
			if (!new File(fileName).exists()) {
				LoggingService.Error(String.format("附件未找到：%1$s", fileName));
				continue;
			}

			try {
				// The body is found through bodyPath, and a file without one is logged and
				// skipped.
				WordDocument wordDocument = WordDocument.OpenReadOnly(fileName, WdOpenOption.Default);
				bodyNode = XdmHelper.Element(wordDocument, bodyPath);

				if (bodyNode == null) {
					LoggingService.Error(String.format("附件不是Word文档：%1$s", fileName));
					continue;
				}

				XdmElement[] bodyChildren = bodyNode.elements();

				// Each attachment file gets its own idOffset.
				idOffset++;

				// Numbering and styles are merged only when the body has content, and only after
				// idOffset was raised, so the definitions and the references rewritten below share
				// one prefix.
				if (bodyChildren.length > 0) {
					mergeNumbering(wordDocument.getNumberingDoc(), document.getNumberingDoc());
					// A baseLevel of zero or less is passed as 1, the same clamp used for body
					// outline levels below.
					mergeStyles(wordDocument.getStylesDocument(), document.getStylesDocument(),
							baseLevel > 0 ? baseLevel : 1);
				}

				// The numbered paragraph recorded earlier is placed before pos, ahead of this
				// file's content.
				if (originPr != null) {
					pos.getParent().insertBefore(originPr, pos);
				}

				for (XdmElement xdmElement : bodyChildren) {

					// 1. 导入节点
					try {
						// Deep import into the target document; all the rewriting below works on
						// the imported node before it is inserted.
						bodyElement = (XdmNode) document.importNode(xdmElement, true);

						// 2.1删除页眉页脚关联
						for (XdmElement header : XdmHelper.descendants((XdmElement) bodyElement,
								WordDocument.headerReference)) {
							// Header and footer references are dropped, so the imported section
							// properties refer to none of the attachment's header or footer parts.
							header.getParent().removeChild(header);
						}

						for (XdmElement footer : XdmHelper.descendants((XdmElement) bodyElement,
								WordDocument.footerReference)) {
							footer.getParent().removeChild(footer);
						}

						// 2.2处理超链接（保留其内容）和书签（直接删除）
						moveChildren(XdmHelper.descendants((XdmElement) bodyElement, WordDocument.hyperlink), false);
						moveChildren(XdmHelper.descendants((XdmElement) bodyElement, WordDocument.bookmarkStart), true);
						moveChildren(XdmHelper.descendants((XdmElement) bodyElement, WordDocument.bookmarkEnd), true);

						// 2.3处理大纲级别
						for (XdmElement o : XdmHelper.descendants((XdmElement) bodyElement, WordDocument.outlineLvl)) {
							// Outline levels shift down by baseLevel: level 0 under baseLevel 2
							// becomes 2. Empty, non-numeric values and values of 9 or more are
							// left as they are.
							attrVal = o.getAttributeValue(WordDocument.val);

							if (StringUtils.isEmpty(attrVal)) {
								continue;
							}

							try {
								int val = Integer.parseInt(attrVal);

								if (val < 9) {
									o.setAttribute(WordDocument.val, String.valueOf(val + (baseLevel > 0 ? baseLevel : 1)));
								}
							} catch (NumberFormatException e) {
							}
						}

						// 2.4处理段落样式
						for (XdmElement pStyle : XdmHelper.descendants((XdmElement) bodyElement, WordDocument.pStyle)) {
							// With idOffset 1002, "Heading1" becomes "1002Heading1", the id
							// mergeStyles gave the imported style.
							attrVal = pStyle.getAttributeValue(WordDocument.val);

							if (StringUtils.isEmpty(attrVal)) {
								continue;
							}

							// Must use the same idOffset as mergeStyles for this file, or the
							// reference points at no style.
							pStyle.setAttribute(WordDocument.val, prefixId(attrVal));
						}

						// 2.5处理字符样式
						for (XdmElement rStyle : XdmHelper.descendants((XdmElement) bodyElement, WordDocument.rStyle)) {
							attrVal = rStyle.getAttributeValue(WordDocument.val);

							if (StringUtils.isEmpty(attrVal)) {
								continue;
							}

							rStyle.setAttribute(WordDocument.val, prefixId(attrVal));
						}

						// 重新映射numId和对应值
						// 段落列表
						for (XdmElement numPrEle : XdmHelper.descendants((XdmElement) bodyElement, WordDocument.numPr)) {
							// Each list reference is renamed to the prefixed num id that
							// mergeNumbering created for this file.
							remapNumId(numPrEle);
						}

						// 3. 插入
						pos.getParent().insertBefore(bodyElement, pos);
					} catch (DataModelException e) {
						// A failed import skips only this element; the rest of the file continues.
						e.printStackTrace();
					}
				}

			} catch (ValidateException e) {
				// A file that fails to open is skipped, and later files are still processed.
				e.printStackTrace();
			}
		}

		// 移除占位符
		pos.getParent().removeChild(pos);
	}

	/**
	 * 将列表中节点的子元素移出，可处理超链接等情况，不可处理域
	 * 
	 * @param list
	 * @param removeOnly
	 *            为true时只删除节点，不移出子元素
	 */
	private void moveChildren(List<XdmElement> list, boolean removeOnly) {
		XdmElement parent;
		List<XdmElement> children;
		XdmNode nd;
		NodeSequenceBase nodeSequence;

		for (XdmElement nde : list) {
			parent = nde.getParent();

			if (!removeOnly) {
				// The children are collected first and moved afterwards, so the child sequence is
				// never read while nodes move.
				children = new ArrayList<XdmElement>();
				nodeSequence = nde.getChildren();

				try {
					while (nodeSequence.next()) {
						if (!nodeSequence.isNode()) {
							continue;
						}

						nd = (XdmNode) nodeSequence.getNode();

						if (nd != null) {
							// Each child node is cast to XdmElement, so this expects element
							// children only.
							children.add((XdmElement) nd);
						}
					}

					// 处理子节点
					for (XdmElement child : children) {
						// Each child goes in before the wrapper in turn, which keeps their
						// original order.
						parent.insertBefore(child, nde);
					}
				} catch (EvaluationException e) {
					e.printStackTrace();
				}
			}

			// In unwrap mode the wrapper's children are already moved out; in remove-only mode its
			// content goes with it.
			parent.removeChild(nde);
		}
	}

	/**
	 * 为numPr中的numId加上前缀
	 * 
	 * @param numPrEle
	 */
	private void remapNumId(XdmElement numPrEle) {
		// Only a direct numId child is considered; without one, or with an empty value, the
		// element is left alone.
		XdmElement num = XdmHelper.childrenAny(numPrEle, WordDocument.numId);

		if (num == null) {
			return;
		}

		String val = num.getAttributeValue(WordDocument.val);

		if (StringUtils.isEmpty(val)) {
			return;
		}

		// With idOffset 1003, numId "5" becomes "10035", the id mergeNumbering gave this file's
		// num entry.
		num.setAttribute(WordDocument.val, prefixId(val));
	}

	/**
	 * 在Id前加上当前的idOffset
	 * 
	 * @param val
	 * @return
	 */
	private String prefixId(String val) {
		// Plain string concatenation, not addition: idOffset 1001 and "12" give "100112".
		return String.valueOf(idOffset) + val;
	}

	/**
	 * @param numSource
	 *            插入的numbering文档
	 * @param numObj
	 *            替换后的numbering文档
	 */
	private void mergeNumbering(NumberingDocument numSource, NumberingDocument numObj) {
		// Nothing is merged unless both numbering parts exist and have a root element.
		if (numSource == null || numSource.getFirstChild() == null) {
			return;
		}

		if (numObj == null || numObj.getFirstChild() == null) {
			return;
		}

		XdmElement numbering = (XdmElement) numSource.getFirstChild();
		XdmElement objNumbering = (XdmElement) numObj.getFirstChild();

		// Imported abstract definitions are each placed ahead of this same anchor, so their source
		// order is kept. When the target has no abstractNum they are appended.
		XdmElement firstAbstractNum = XdmHelper.childrenAny(objNumbering, WordDocument.abstractNum);
		XdmNode importedAbstractNum = null;

		for (XdmElement an : XdmHelper.GetTypedChildren(numbering, WordDocument.abstractNum)) {
			try {
				importedAbstractNum = numObj.importNode(an, true);
				XdmElement absNumId = (XdmElement) importedAbstractNum;
				// The abstractNumId attribute gets the prefix so that the num references rewritten
				// below still point at it.
				String id = absNumId.getAttributeValue(WordDocument.abstractNumId);
				if (!StringUtils.isEmpty(id)) {
					absNumId.setAttribute(WordDocument.abstractNumId, prefixId(id));
				}

				if (firstAbstractNum == null) {
					objNumbering.appendChild(importedAbstractNum);
				} else {
					objNumbering.insertBefore(importedAbstractNum, firstAbstractNum);
				}
			} catch (DataModelException e) {
				e.printStackTrace();
			}
		}

		// This anchor is read after the abstract definitions were added. The imported num entries
		// go ahead of the target's first num, in source order.
		XdmElement firstNum = XdmHelper.childrenAny(objNumbering, WordDocument.num);
		List<XdmElement> nums = XdmHelper.GetTypedChildren(numbering, WordDocument.num);

		if (nums.size() > 0) {
			// The part is flagged as modified only when there are num entries to add.
			numObj.setModified(true);
		}

		for (XdmElement n : nums) {
			try {
				XdmNode importedNum = numObj.importNode(n, true);
				XdmElement num = (XdmElement) importedNum;
				// Both the num's own id and its abstractNumId reference get the prefix: with
				// idOffset 1001, num 3 pointing at abstract 0 becomes 10013 pointing at 10010.
				String id = num.getAttributeValue(WordDocument.numId);
				if (!StringUtils.isEmpty(id)) {
					num.setAttribute(WordDocument.numId, prefixId(id));
				}

				XdmElement absNumId = XdmHelper.childrenAny(num, WordDocument.abstractNumId);

				if (absNumId != null) {
					id = absNumId.getAttributeValue(WordDocument.val);

					if (!StringUtils.isEmpty(id)) {
						absNumId.setAttribute(WordDocument.val, prefixId(id));
					}
				}

				if (firstNum == null) {
					objNumbering.appendChild(importedNum);
				} else {
					objNumbering.insertBefore(importedNum, firstNum);
				}
			} catch (DataModelException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @param stylesDocument
	 * @param stylesDocument2
	 * @param level
	 *            大纲级别增量
	 */
	private void mergeStyles(StylesDocument stylesDocument, StylesDocument stylesDocument2, int level) {
		// Nothing is merged unless both styles parts exist and have a root element.
		if (stylesDocument == null || stylesDocument.getFirstChild() == null) {
			return;
		}

		if (stylesDocument2 == null || stylesDocument2.getFirstChild() == null) {
			return;
		}

		XdmElement styles = (XdmElement) stylesDocument.getFirstChild();
		XdmElement objStyles = (XdmElement) stylesDocument2.getFirstChild();

		// Imported styles go ahead of the target's first style in source order; when the target
		// has no style they are appended.
		XdmElement firstStyle = XdmHelper.childrenAny(objStyles, WordDocument.style);
		List<XdmElement> styleList = XdmHelper.GetTypedChildren(styles, WordDocument.style);

		if (styleList.size() > 0) {
			// The target part is flagged as modified only when the attachment has styles.
			stylesDocument2.setModified(true);
		}

		for (XdmElement style : styleList) {
			try {
				XdmNode importedStyle = stylesDocument2.importNode(style, true);
				XdmElement eleStyle = (XdmElement) importedStyle;
				// The style id and its basedOn, link and next references all get the same prefix,
				// so links among imported styles hold: "Heading1" based on "Normal" becomes
				// "1001Heading1" based on "1001Normal".
				String id = eleStyle.getAttributeValue(WordDocument.styleId);
				if (!StringUtils.isEmpty(id)) {
					eleStyle.setAttribute(WordDocument.styleId, prefixId(id));
				}

				// 换了基础样式Id
				XdmElement basedOn = XdmHelper.childrenAny(eleStyle, WordDocument.basedOn);

				if (basedOn != null) {
					id = basedOn.getAttributeValue(WordDocument.val);

					if (!StringUtils.isEmpty(id)) {
						basedOn.setAttribute(WordDocument.val, prefixId(id));
					}
				}

				// 链接样式
				XdmElement linkedStyle = XdmHelper.childrenAny(eleStyle, WordDocument.w_link);

				if (linkedStyle != null) {
					id = linkedStyle.getAttributeValue(WordDocument.val);

					if (!StringUtils.isEmpty(id)) {
						linkedStyle.setAttribute(WordDocument.val, prefixId(id));
					}
				}

				// 下一样式
				XdmElement nextStyle = XdmHelper.childrenAny(eleStyle, WordDocument.w_next);

				if (nextStyle != null) {
					id = nextStyle.getAttributeValue(WordDocument.val);

					if (!StringUtils.isEmpty(id)) {
						nextStyle.setAttribute(WordDocument.val, prefixId(id));
					}
				}

				XdmElement name = XdmHelper.childrenAny(eleStyle, WordDocument.w_name);
				// Only a style named exactly "heading 1" is renamed, to "heading 2"; all other
				// names are kept.
				id = "heading 1";

				if (name != null && id.equals(name.getAttributeValue(WordDocument.val))) {
					name.setAttribute(WordDocument.val, "heading 2");
				}

				// The first outline level anywhere inside the style is shifted by level, so 0 with
				// level 2 becomes 2. Values of 9 or more and non-numeric values are left
				// unchanged.
				XdmElement outline = XdmHelper.descendantAny(eleStyle, WordDocument.outlineLvl);

				if (outline != null) {
					id = outline.getAttributeValue(WordDocument.val);

					if (!StringUtils.isEmpty(id)) {
						try {
							int val = Integer.parseInt(id);

							if (val < 9) {
								outline.setAttribute(WordDocument.val, String.valueOf(val + level));
							}
						} catch (NumberFormatException e) {
						}
					}
				}

				if (firstStyle == null) {
					objStyles.appendChild(importedStyle);
				} else {
					objStyles.insertBefore(importedStyle, firstStyle);
				}
			} catch (DataModelException e) {
				e.printStackTrace();
			}
		}
	}

}
