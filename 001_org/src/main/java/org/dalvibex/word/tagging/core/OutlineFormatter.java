/*
 * Rebuilds a document's outline tree from its heading-like paragraphs. normalize takes the
 * document and the outline list from the given OutlineTree, runs assignOutlineLevels, then
 * replaces the tree root's children with those built in rootNode; any Throwable is logged and the
 * elapsed milliseconds are printed. assignOutlineLevels collects short numbered paragraphs, copies
 * missing levels from headings with the same list format and forces fixed levels for known Chinese
 * numbering formats. It then builds the tree through buildTree and findParent, adding placeholder
 * nodes for skipped levels, and regroups mixed '%1' and '（%1）' siblings. Every level change is
 * also written to the paragraph, and the paragraph's pStyle element is removed.
 */
package org.dalvibex.word.tagging.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.OutlineNode;
import org.dalvibex.word.tagging.OutlineRootNode;
import org.dalvibex.word.tagging.OutlineTree;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.CLRString;
import system.lang.Int32;
import system.lang.MutableString;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.util.Pair;
import system.xmlmind.util.ArrayUtil;

/**
 * 整理生成标准提纲信息。
 */
public class OutlineFormatter
{
	private static final Logger logger = Logger.getLogger(OutlineFormatter.class);

	private WordDocument document;
	private List<OutlineNode> outlines;
	/**
	 * Groups the collected headings by pure text, one array entry per heading with that text, in
	 * document order.
	 */
	private Map<String, OutlineNode[]> textToOutlines;

	public OutlineFormatter()
	{
	}

	public void normalize(OutlineTree outline)
	{
		long ms = System.currentTimeMillis();
		this.document = outline.getActiveDocument();
		this.outlines = outline.getOutlineList();
		try {
			assignOutlineLevels();
			
			// The existing root children are replaced only after assignOutlineLevels finishes; if
			// it throws before this point, the tree keeps its old nodes.
			outline.getRootNode().getNodes().clear();
			outline.getRootNode().getNodes().addAll(rootNode.getNodes());
			
		} catch (Throwable e) {
			logger.error("normalize outline", e);
		}
		ms = System.currentTimeMillis() - ms;
		System.out.println(ms + " ms");
	}

	/**
	 * 分析提纲的大纲级别。
	 */
	private void assignOutlineLevels()
	{
		// Maps each existing node's paragraph so that collectParagraphs reuses that node instead
		// of creating a second one for the same paragraph.
		for (OutlineNode outline : outlines) {
			WdParagraph placeHolder = outline.getActiveParagraph();
			if (placeHolder != null) {
				this.nodeByParagraph.put(placeHolder, outline);
			}
		}

		// Paragraphs longer than 70 characters are treated as body text and never become headings.
		int limitCharCount = 70;
		// 1.标记大纲级别。
		List<OutlineNode> headingOutlines = new ArrayList<OutlineNode>();
		collectParagraphs(document, headingOutlines, limitCharCount);

		// 5. 对标题级别进行优化修正.
		AxisTagger.assignOrders(outlines);

		this.textToOutlines = new HashMap<String, OutlineNode[]>();
		for (OutlineNode header : headingOutlines) {
			String text = header.getPureText();
			OutlineNode[] header2s = textToOutlines.get(text);
			if (header2s == null) {
				textToOutlines.put(text, new OutlineNode[] { header });
			} else {
				textToOutlines.put(text, ArrayUtil.append(header2s, header));
			}
		}

		// 如果相邻段落的编号格式相同，则认为属于同一层级而同时调整段落格式。否则，只调整该段落的格式。
		Map<OutlineNode, Boolean> allParaHeaderChanged = new HashMap<OutlineNode, Boolean>();
		// Headings that already have a level (above -1) are seeded as TRUE; entries added later as
		// FALSE mark inferred levels. Either way containsKey treats the heading as resolved, so a
		// heading resolved in this pass can serve later headings.
		for (OutlineNode header : headingOutlines) {
			if (header.getOutline() > -1)
				allParaHeaderChanged.put(header, Boolean.TRUE);
		}
		int count = headingOutlines.size();
		for (int i = 0; i < count; i++) {
			OutlineNode currentHeader = headingOutlines.get(i);
			if (allParaHeaderChanged.containsKey(currentHeader))
				continue;

			String listFormat = currentHeader.getListFormat();
			int distance = 0;
			// The search widens one step at a time and checks i-distance before i+distance, up to
			// half the heading count; with 7 headings max is 4, so distances 1 to 3 are tried.
			int max = (count + 1) / 2;
			while (true) {
				distance++;
				if (distance >= max || (i - distance <= -1 && i + distance >= count))
					break;

				{
					int index3 = i - distance;
					if (index3 > -1) {
						if (allParaHeaderChanged.containsKey(headingOutlines.get(index3))) {
							OutlineNode header2 = headingOutlines.get(index3);
							// Only a resolved neighbour with the same list format and a real level
							// is copied. When the heading has no active paragraph, its level is
							// still set but it is not recorded as resolved, and the search goes
							// on.
							if (StringUtils.equals(header2.getListFormat(), listFormat) && header2.getOutline() > -1) {
								currentHeader.setOutline(header2.getOutline());
								WdParagraph placeHolder = currentHeader.getActiveParagraph();
								if (placeHolder != null) {
									placeHolder.setOutlineLevel(currentHeader.getOutline());

									XdmElement e2 = XdmHelper.Element(placeHolder, "pPr", "pStyle");
									if (e2 != null)
										e2.getParent().removeChild(e2);
									allParaHeaderChanged.put(currentHeader, Boolean.FALSE);
									break;
								}
							}
						}
					}
				}

				{
					int index3 = i + distance;
					if (index3 < count) {
						if (allParaHeaderChanged.containsKey(headingOutlines.get(index3))) {
							OutlineNode header2 = headingOutlines.get(index3);
							if (StringUtils.equals(header2.getListFormat(), listFormat) && header2.getOutline() > -1) {
								currentHeader.setOutline(header2.getOutline());
								WdParagraph placeHolder = currentHeader.getActiveParagraph();
								if (placeHolder != null) {
									placeHolder.setOutlineLevel(currentHeader.getOutline());
									XdmElement e2 = XdmHelper.Element(placeHolder, "pPr", "pStyle");
									if (e2 != null)
										e2.getParent().removeChild(e2);
									allParaHeaderChanged.put(currentHeader, Boolean.FALSE);
									break;
								}
							}
						}
					}
				}
			}
		}

		// Second pass for headings still unresolved: it scans backwards without a distance limit
		// for the nearest resolved heading with the same list format.
		count = headingOutlines.size();
		for (int i = 0; i < count; i++) {
			OutlineNode paragraph = headingOutlines.get(i);
			String text = paragraph.getPureText();
			text.contains("以公允价值计量且其变动计入当期损益的金融资产");
			allParaHeaderChanged.get(paragraph);

			if (allParaHeaderChanged.containsKey(paragraph))
				continue;

			String listFormat = paragraph.getListFormat();
			// 查找上一个包含的列表值。
			for (int j = i - 1; j > -1; j--) {
				OutlineNode p2 = headingOutlines.get(j);
				if (allParaHeaderChanged.containsKey(p2)) {
					if (StringUtils.equals(p2.getListFormat(), listFormat) && p2.getOutline() > -1) {
						paragraph.setOutline(p2.getOutline());
						WdParagraph placeHolder = paragraph.getActiveParagraph();
						if (placeHolder != null) {
							placeHolder.setOutlineLevel(paragraph.getOutline());
							XdmElement pStyle = XdmHelper.Element(placeHolder, "pPr", "pStyle");
							if (pStyle != null)
								pStyle.getParent().removeChild(pStyle);
							allParaHeaderChanged.put(paragraph, Boolean.FALSE);
							break;
						}
					}
					// Independently of the format match, a resolved earlier heading numbered '一'
					// followed by a heading numbered '1' puts the current heading one level
					// deeper; a '一' heading at level 1 gives level 2.
					if ("一".equals(p2.getNumFormat())) {
						// 附注的上一个层次。
						if ("1".equals(paragraph.getNumFormat())) {
							paragraph.setOutline(p2.getOutline() + 1);
							WdParagraph placeHolder = paragraph.getActiveParagraph();
							if (placeHolder != null) {
								placeHolder.setOutlineLevel(paragraph.getOutline());
								XdmElement pStyle = XdmHelper.Element(placeHolder, "pPr", "pStyle");
								if (pStyle != null)
									pStyle.getParent().removeChild(pStyle);
								allParaHeaderChanged.put(paragraph, Boolean.FALSE);
								break;
							}
						}
					}
				}
			}
		}
		
		//调整上下 文关系。

		for (int i = 0; i < headingOutlines.size(); i++) {
			OutlineNode paragraph = headingOutlines.get(i);
			String listFormat = paragraph.getListFormat();
			// Known list formats override any earlier result with a fixed level: '第%一章' and '第%一节'
			// give 0, '%一' 1, '（%一）' 2, '%1' 3, '（%1）' 4 and '%1）' 5.
			if ("第%一章".equals(listFormat) || "第%一节".equals(listFormat)) {
				paragraph.setOutline(0);
				paragraph.getActiveParagraph().setOutlineLevel(paragraph.getOutline());
				XdmElement pStyle = XdmHelper.Element(paragraph.getActiveParagraph(), "pPr", "pStyle");
				if (pStyle != null)
					pStyle.getParent().removeChild(pStyle);
			}
			
			else if ("%一".equals(listFormat)) {
				paragraph.setOutline(1);
				paragraph.getActiveParagraph().setOutlineLevel(paragraph.getOutline());
				XdmElement pStyle = XdmHelper.Element(paragraph.getActiveParagraph(), "pPr", "pStyle");
				if (pStyle != null)
					pStyle.getParent().removeChild(pStyle);
			} else if ("（%一）".equals(listFormat)) {
				paragraph.setOutline(2);
				paragraph.getActiveParagraph().setOutlineLevel(paragraph.getOutline());
				XdmElement pStyle = XdmHelper.Element(paragraph.getActiveParagraph(), "pPr", "pStyle");
				if (pStyle != null)
					pStyle.getParent().removeChild(pStyle);
			} else if ("%1".equals(listFormat)) {
				paragraph.setOutline(3);
				paragraph.getActiveParagraph().setOutlineLevel(paragraph.getOutline());
				XdmElement pStyle = XdmHelper.Element(paragraph.getActiveParagraph(), "pPr", "pStyle");
				if (pStyle != null)
					pStyle.getParent().removeChild(pStyle);
			} else if ("（%1）".equals(listFormat)) {
				paragraph.setOutline(4);
				paragraph.getActiveParagraph().setOutlineLevel(paragraph.getOutline());
				XdmElement pStyle = XdmHelper.Element(paragraph.getActiveParagraph(), "pPr", "pStyle");
				if (pStyle != null)
					pStyle.getParent().removeChild(pStyle);
			} else if ("%1）".equals(listFormat)) {
				paragraph.setOutline(5);
				paragraph.getActiveParagraph().setOutlineLevel(paragraph.getOutline());
				XdmElement pStyle = XdmHelper.Element(paragraph.getActiveParagraph(), "pPr", "pStyle");
				if (pStyle != null)
					pStyle.getParent().removeChild(pStyle);
			}
		}

		// Children are cleared so that buildTree attaches nodes afresh, without links left from an
		// earlier tree.
		for (int i = 0; i < headingOutlines.size(); i++) {
			OutlineNode header = headingOutlines.get(i);
			header.getNodes().clear();
		}

		this.rootNode.getNodes().clear();
		{
			{
				List<OutlineNode> items = new ArrayList<OutlineNode>(headingOutlines);
				// 检查所有标题内容以创建文档结构树。
				for (int i = items.size() - 1; i > -1; i--) {
					OutlineNode para = items.get(i);
					if (para.getOutline() == -1) {
						items.remove(i);
					}
				}
				buildTree(items);
				
				// Regrouping starts at each top-level node that has children and recurses from
				// there.
				for (OutlineNode n2 : this.rootNode.getNodes()) {
					if (n2.hasChildren()) {
						nestListFormats(n2);
					}
				}
			}
		}
	}

	/**
	 * 检查章节下的按数字列出时的正括弧和扩号的情况。
	 */
	private void nestListFormats(OutlineNode n2)
	{
		// 确定当前节点内容是否较复杂。如果满足要求，再进行调整。
		Map<String, Integer> counters = new HashMap<String, Integer>();
		String firstFormat = null;
		// Counts the list formats of the direct children, skipping empty ones.
		for (OutlineNode n3 : n2.getNodes()) {
			String format = n3.getListFormat();
			if (StringUtils.isEmpty(format))
				continue;
			if (firstFormat == null) {
				firstFormat = format;
			}

			Integer counter = counters.get(format);
			if (counter == null) {
				counters.put(format, 1);
			} else {
				counters.put(format, counter + 1);
			}
		}
		
		// Together these tests mean exactly two distinct formats, '%1' and '（%1）'; any third
		// format among the siblings prevents regrouping.
		if (counters.size() > 1
				&& counters.size() == 2
				&& counters.containsKey("%1")
				&& counters.containsKey("（%1）")
				&& true)
		{
			nestByFormat(n2, "%1", "（%1）");
		}

		// 递归调整。
		for (OutlineNode n3 : n2.getNodes()) {
			if (n3.hasChildren())
				nestListFormats(n3);
		}
	}

	private void nestByFormat(OutlineNode n2, String categoryFormat, String itemFormat)
	{
		// Walking from the end, each item is inserted at index 0 of its category, which keeps
		// document order; removing index k does not shift earlier, unvisited siblings. Items with
		// no earlier category stay where they are. Example: children [1, (1), (2), 2, (1)] become
		// [1{(1),(2)}, 2{(1)}], and each moved item's level becomes its category's level + 1.
		for (int k = n2.getNodes().size() - 1; k > -1; k--) {
			OutlineNode item = n2.getNodes().get(k);
			if (!itemFormat.equals(item.getListFormat()))
				continue;
			// 查找前面的目录层次。
			for (int k2 = k - 1; k2 > -1; k2--) {
				OutlineNode category = n2.getNodes().get(k2);
				if (categoryFormat.equals(category.getListFormat())) {
					category.getNodes().add(0, item);

					n2.removeAt(k);

					item.setOutline(category.getOutline() + 1);

					WdParagraph placeHolder = item.getActiveParagraph();
					if (placeHolder != null) {
						placeHolder.setOutlineLevel(item.getOutline());

						XdmElement e2 = XdmHelper.Element(placeHolder, "pPr", "pStyle");
						if (e2 != null)
							e2.getParent().removeChild(e2);
					}
					break;
				}
			}
		}
	}

	/**
	 * 根据提纲级别，创建提纲树。
	 */
	private void buildTree(List<OutlineNode> list)
	{
		// Every placed node is recorded with its level in placement order, so findParent can
		// search backwards for the most recent candidate parent.
		ArrayList<Pair<Integer, OutlineNode>> ancestors = new ArrayList<Pair<Integer, OutlineNode>>();
		this.rootNode.getNodes().clear();
		for (OutlineNode item : list) {
			OutlineNode parent = findParent(ancestors, item);
			if (parent == null) {
				this.rootNode.getNodes().addChild(item);
				ancestors.add(new Pair(item.getOutline(), item));
			} else {
				parent.getNodes().addChild(item);
				ancestors.add(new Pair(item.getOutline(), item));
			}
		}
	}

	private OutlineNode addMissingLevel(OutlineNode o2, int level, ArrayList<Pair<Integer, OutlineNode>> ancestors)
	{
		// The placeholder's text shows the one-based level, so level 2 gives '3级目录（缺失）'; it is
		// recorded as an ancestor so that later headings at that depth attach to it.
		OutlineNode last = o2.getNodes().Add("" + (level + 1) + "级目录（缺失）");
		last.setOutline(level);
		last.setMissing(true);
		ancestors.add(new Pair<Integer, OutlineNode>(level, last));
		return last;
	}

	private OutlineNode findParent(ArrayList<Pair<Integer, OutlineNode>> ancestors, OutlineNode outline)
	{
		// Level 0 gets no parent and goes under the root. For deeper levels, the newest ancestor
		// at level-1 is the parent, and entries deeper than that are skipped.
		int level = outline.getOutline();
		if (level == 0)
			return null;

		int nextLevel = level - 1;
		OutlineNode last = null;
		for (int i = ancestors.size() - 1; i > -1; i--) {
			if (ancestors.get(i).key == nextLevel) {
				last = ancestors.get(i).value;
				return last;
			}

			else if (ancestors.get(i).key < nextLevel) {
				last = ancestors.get(i).value;
				for (int j = ancestors.get(i).key + 1; j <= nextLevel; j++) {
					OutlineNode last2 = addMissingLevel(last, j, ancestors);
					last = last2;
					if (j == nextLevel)
						return last;
				}
				break;
			}
		}

		OutlineNode o2 = null;
		// 此时还没有添加
		o2 = this.rootNode.getNodes().Add("1级目录（缺失）");
		o2.setMissing(true);
		ancestors.add(new Pair<Integer, OutlineNode>(0, o2));
		o2.setOutline(0);

		if (nextLevel == 0)
			return o2;

		for (int j = 1; j <= nextLevel; j++) {
			OutlineNode last2 = addMissingLevel(o2, j, ancestors);
			o2 = last2;
			if (j == nextLevel)
				return last2;
		}

		return null;
	}

	private OutlineRootNode rootNode = new OutlineRootNode();

	private Map<WdParagraph, OutlineNode> nodeByParagraph = new HashMap<WdParagraph, OutlineNode>();

	/**
	 * Receives the number prefix stripped by StringHelper.trimNumberHeader; when that prefix is
	 * empty, collectParagraphs stores the paragraph's own list string here.
	 */
	private MutableString listStringHolder = new MutableString();

	/**
	 * 递归查找并收集目录。
	 * @param paent
	 * @param list
	 * @param characterMaxCount 限制段落最大长度。
	 */
	private List<OutlineNode> collectParagraphs(XdmElement paent, List<OutlineNode> list, int characterMaxCount)
	{
		boolean check;
		String listString;
		String text2;
		// Walks the tree depth-first: paragraphs are tested, tables are skipped together with
		// their contents, and other elements are descended into.
		for (XdmNode n2 = paent.getFirstChild(); n2 != null; n2 = n2.getNextSibling()) {
			if (n2 instanceof WdParagraph) {
				WdParagraph p = (WdParagraph) n2;
				String outerText = p.getInnerText2();
				if (outerText.length() > characterMaxCount) {
					continue;
				}

				// 如果原内容中包含PAGEREF等变量则忽略
				boolean hit2 = false;
				
				for (XdmElement instr : XdmHelper.getTypedChildren(p, WordDocument.instrText)) {
					{
						// A paragraph that holds a PAGEREF field code is skipped as a reference
						// entry, not a heading.
						if (instr.getInnerText().contains("PAGEREF")) {
							hit2 = true;
							break;
						}
					}
				}
				
				if (hit2 == false) {
					{
						text2 = StringHelper.trimNumberHeader(outerText.trim(), listStringHolder);
						// A paragraph that has no text left after its number prefix is stripped
						// holds only a number and is skipped.
						check = text2.length() == 0 ? true : false;
					}

					if (check)
						continue;
				}
				
				else {
					continue;
				}

				listString = null;
				{
					if (StringUtils.isEmpty(listStringHolder.value)) {
						listString = p.getListString();
						listStringHolder.value = listString;
					}

					// Paragraphs with no number prefix, either in the text or from the list, are
					// never headings.
					if (StringUtils.isEmpty(listStringHolder.value)) {
						continue;
					}
					
					listString = listStringHolder.value.trim();
					
					if (listString == null || listString.length() == 0) {
						continue;
					}
					// 如果存在文本格式的前置数字，则不应该是目录。
					// 文本以“年”开始？
					if (text2.startsWith("年") && listString.length() == 4 && Int32.parse(listString, 0) != 0) {
						continue;
					}

					// Prefixes of three or more characters that parse to a non-zero number are
					// rejected as plain figures.
					if (listString.length() >= 3 && Int32.parse(listString, 0) != 0) {
						continue;
					}

					text2 = CLRString.trimAll(text2);
				}

				p.setListString(listStringHolder.value);
				OutlineNode node = this.nodeByParagraph.get(p);
				// New nodes take their level from the paragraph and are also added to the shared
				// outlines list, so AxisTagger.assignOrders sees them; known nodes only get new
				// text and a new list string.
				if (node == null) {
					node = new OutlineNode();
					node.setTag(p);
					node.setParagraphId(p.getParagraphId());
					node.setOutline(p.getOutlineLevel());
					node.setText(text2);
					node.setListString(listStringHolder.value, true);
					this.outlines.add(node);
					list.add(node);
				} else {
					node.setText(text2);
					node.setListString(listStringHolder.value, true);
					list.add(node);
				}
			} else if (n2 instanceof WdTable) {
				// 表格中不考虑目录。
			} else if (n2 instanceof XdmElement) {
				collectParagraphs((XdmElement) n2, list, characterMaxCount);
			}
		}// end for
		return list;
	}
}
