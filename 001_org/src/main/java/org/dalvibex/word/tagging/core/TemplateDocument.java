/*
 * Wraps a template WordDocument and keeps lazily built views of it: the outline tree, its
 * flattened list, copied lists of top visual elements and tables, and a paragraph-to-outline-node
 * map. mergeSectionContent splices an option document's top elements after the element preceding a
 * section's comment marker and registers the option's content controls with the template.
 * mergeOutline detaches the outline nodes of a replaced range, builds nodes from the new
 * paragraphs and re-attaches the leftover children. findOutlineNode reads templateOutlineList
 * directly, so getTemplateOutlineList or setTemplateOutlineList must run before it.
 */
package org.dalvibex.word.tagging.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.OutlineNode;
import org.dalvibex.word.tagging.OutlineRootNode;
import org.dalvibex.word.tagging.OutlineTree;
import org.dalvibex.word.tagging.TopVisualElement;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.MapSection;

import system.qizx.api.XdmNodeType;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.util.Pair;

public class TemplateDocument {

	private static final Logger log = Logger.getLogger(TemplateDocument.class);

	/**
	 * 模板大纲树
	 */
	private OutlineTree templateOutline;
	/** 模板大纲列表 */
	private List<OutlineNode> templateOutlineList;
	/**
	 * 标句与大纲节点地图 (用于快速从标句映射到模板大纲节点)
	 */
	private Map<WdParagraph, OutlineNode> paragraphOutlineMap;

	/**
	 * 模板的顶层可视元素
	 */
	private List<TopVisualElement> topVisualElements;

	/**
	 * 当前文档
	 */
	WordDocument activeDocument;

	/**
	 * 模板文档中的所有表格
	 */
	private List<WdTable> tables;

	/**
	 * 获取当前文档
	 */
	public WordDocument getActiveDocument() {
		return activeDocument;
	}

	/**
	 * 设置当前文档
	 */
	private void setActiveDocument(WordDocument value) {
		activeDocument = value;
	}

	/**
	 * 获取模板大纲树
	 */
	OutlineTree getTemplateOutline() {
		// Built on first call from the active document with paragraph caching on and section nodes
		// removed; a tree given to setTemplateOutline is used as is.
		if (templateOutline == null) {
			templateOutline = new OutlineTree();
			templateOutline.setCacheWdParagraph(true);
			templateOutline.loadOutline(getActiveDocument());
			templateOutline.removeSectionNodes();
		}
		return templateOutline;
	}

	/**
	 * 设置模板大纲树
	 */
	public void setTemplateOutline(OutlineTree value) {
		templateOutline = value;
	}
	
	/**
	 * 将用户选项文档的内容合并到模板中对应章节的位置
	 * @param section 映射章节
	 * @param optionDoc 用户选项文档
	 * @return 找到章节位置并合并时为 true
	 */
	public boolean mergeSectionContent(MapSection section, WordDocument optionDoc){
		//1.定位插入元素(那个节点的后面), 注意这时候是使用模板文档中定位而不是使用用户选择文档中定位
		XdmElement body = (XdmElement) getActiveDocument().getDocumentElement()
				.element(WordDocument.body);
		String sectionTag = section.getName();
		List<TopVisualElement> activeTranslate = optionDoc.getTopVisualElements();
		TopVisualElement locEle = null, activeEle = null;
		// Scans body children in order, remembering the last TopVisualElement seen; the first
		// comment whose trimmed text starts with the section name selects it. A marker that comes
		// before any TopVisualElement leaves activeEle null, and the method returns false.
		XdmNode next = body.getFirstChild();
		while (next != null) {
			if (next instanceof TopVisualElement) {
				locEle = (TopVisualElement) next;
			} else if (next.getNodeType() == XdmNodeType.Comment
					&& next.getInnerText().trim().startsWith(sectionTag)) {
				activeEle = locEle;
				break;
			}
			next = next.getNextSibling();
		}
		if (activeEle != null) {
			//2.修改模板中的顶层章节结构
			List<TopVisualElement> toolBook = this.getTopVisualElements();
			// The insertion goes into this class's copied list, placing the option elements right
			// after the located element.
			int index = toolBook.indexOf(activeEle);
			if (index != -1) {
				toolBook.addAll(index + 1, activeTranslate);
			}else{
				return false;
			}
			//3.复制内容控件
			WordDocument tool = this.getActiveDocument();
			if(tool != null && optionDoc != null){
				IWordControl control = optionDoc.getContentControlFromName(section.getName());
				WdContentControl innerCC = control instanceof WdContentControl? ((WdContentControl)control) : null;
				// Without a control of that name, one is created from the section, appended to the
				// option body and filled with the option's top elements.
				if(innerCC == null){
					innerCC = optionDoc.createContentControl(section);
					XdmElement optBody = (XdmElement) optionDoc.getDocumentElement().element(WordDocument.body);
					optBody.appendChild(innerCC);
					//复制用户文档的顶层元素
					XdmElement ccContent = innerCC.getContent();
					for (TopVisualElement topEle : activeTranslate) {
						XdmElement xml = topEle instanceof XdmElement ? (XdmElement) topEle : null;
						ccContent.appendChild(xml);
					}
				}
				//内容控件加入到文档中的内容控件列表
				tool.getContentControl("DUMMY","");
				// Every option control, new or existing, is added to the template's control cache.
				List<WdContentControl> optionCCs = optionDoc.getContentControls();
				for(WdContentControl cc : optionCCs){
					tool.addControlCache(cc);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 获取模板大纲列表
	 */
	List<OutlineNode> getTemplateOutlineList() {
		if (templateOutlineList == null) {
			templateOutlineList = getTemplateOutline().getOutlineList();
		}
		return templateOutlineList;
	}

	/**
	 * 设置模板大纲列表
	 */
	public void setTemplateOutlineList(List<OutlineNode> value) {
		templateOutlineList = value;
	}

	/**
	 * 初始化模板文档
	 * 
	 * @param doc
	 *            模板文档
	 */
	public TemplateDocument(WordDocument doc) {
		setActiveDocument(doc);
	}

	/**
	 * 更新模板文档各种顺序号
	 */
	public void updateOrders() {
		getActiveDocument().updateOrders();
	}

	/**
	 * 获取模板的顶层可视元素
	 */
	public List<TopVisualElement> getTopVisualElements() {
		// The copy is made once, so insertions by mergeSectionContent persist across later calls.
		if (topVisualElements == null) {
			topVisualElements = new ArrayList<TopVisualElement>(
					getActiveDocument().getTopVisualElements());
		}
		return topVisualElements;
	}

	/**
	 * 获取顶层段落列表
	 */
	public List<WdParagraph> getChildVisualParagraphs() {
		// Builds a new list on each call, keeping only paragraphs in their current order.
		List<WdParagraph> m_Paragraphs = new ArrayList<WdParagraph>();
		for (TopVisualElement ele : getTopVisualElements()) {
			if (ele instanceof WdParagraph) {
				m_Paragraphs.add((WdParagraph) ele);
			}
		}
		return m_Paragraphs;
	}

	/**
	 * 获取模板文档内容控件
	 */
	public IWordControl getContentControlFromName(String name) {
		return getActiveDocument().getContentControlFromName(name);
	}

	/**
	 * 获取模板文档的所有表格(只在第一次使用时获取)
	 */
	public List<WdTable> getTables() {
		if (tables == null)
			tables = new ArrayList<WdTable>(getActiveDocument().getTables());
		return tables;
	}

	/**
	 * 获取段落对应的大纲节点
	 * 
	 * @param paragraph
	 *            标句
	 * @return 大纲节点
	 */
	OutlineNode findOutlineNode(WdParagraph paragraph) {
		if (paragraph == null)
			return null;
		// The map is filled from templateOutlineList only while it is empty, so it reflects the
		// list at first use; nodes with no active paragraph are left out.
		if (paragraphOutlineMap == null)
			paragraphOutlineMap = new ConcurrentHashMap<WdParagraph, OutlineNode>();
		if (paragraphOutlineMap.size() == 0) {
			for (OutlineNode node : templateOutlineList) {
				WdParagraph p = node.getActiveParagraph();
				if (p != null)
					paragraphOutlineMap.put(p, node);
			}
		}
		return paragraphOutlineMap.get(paragraph);
	}

	/**
	 * 更新模板文档大纲
	 * 
	 * @param partNodes
	 *            Word文档中找到的标签匹配的段落
	 * @param matchSection
	 *            和此标签匹配的文档章节中的段落
	 */
	public void updateOutline(List<TopVisualElement> partNodes,
			List<TopVisualElement> matchSection, WordDocument option) {
		// Any exception is printed and not rethrown, so callers continue regardless.
		try {
			mergeOutline(partNodes, matchSection, option);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 合并大纲
	 * 
	 * @param partNodes
	 *            需要匹配替换的老的节选内容
	 * @param matchSection
	 *            需要拷贝到模板的当前内容
	 */
	private void mergeOutline(List<TopVisualElement> partNodes,
			List<TopVisualElement> matchSection, WordDocument option) {
		// 5.1 检测是否含有大纲和样式, 若没有直接返回
		if (partNodes == null || partNodes.size() == 0 || matchSection == null
				|| matchSection.size() == 0)
			return;
		// Go on only if at least one paragraph has an outline level other than -1, with old-range
		// levels read against the template and new-range levels against option.
		boolean flag = false;
		WdParagraph p;
		// 检测是否有可用大纲
		for (TopVisualElement ue : partNodes) {
			p = ue instanceof WdParagraph ? (WdParagraph) ue : null;
			if (flag || p == null || p.getOutlineLevel(getActiveDocument()) == -1)
				continue;
			flag = true;
			break;
		}
		if (flag == false) {
			for (TopVisualElement ue : matchSection) {
				p = ue instanceof WdParagraph ? (WdParagraph) ue : null;
				if (flag || p == null || p.getOutlineLevel(option) == -1)
					continue;
				flag = true;
				break;
			}
		}
		if (flag == false)
			return;
		//5.2 删除范围内的旧大纲节点
		OutlineNode firstRemove = partNodes.get(0).getHeader(
				this.getTemplateOutlineList());
		// Without a header node for the first old element, the outline is left unchanged.
		if (firstRemove == null)
			return;
		// Old nodes are found through findOutlineNode, so only paragraphs present in the map are
		// removed.
		List<OutlineNode> removeNodes = null;
		// 遍历查找所有需要删除的大纲节点
		for (TopVisualElement ue : partNodes) {
			p = ue instanceof WdParagraph ? (WdParagraph) ue : null;
			if (p == null)
				continue;
			OutlineNode node = this.findOutlineNode(p);
			if (node != null) {
				if (removeNodes == null)
					removeNodes = new ArrayList<OutlineNode>();
				removeNodes.add(node);
			}
		}
		// Collects descendants of removed nodes that are not themselves removed, so they can be
		// re-hung after the new nodes are placed.
		List<OutlineNode> oldSubNodes = null;
		if (removeNodes != null && removeNodes.size() > 0) {
			// 获取旧大纲下的所有节点(要进行重新隶属清理工作)
			for (OutlineNode pNode : removeNodes) {
				List<OutlineNode> nodes = pNode.getOutlineList();
				// 假如大纲节点下面的子节点不是旧大纲的一部分, 将它们记录下来以便重新挂接
				for (OutlineNode sNode : nodes) {
					if (removeNodes.contains(sNode) == false) {
						if (oldSubNodes == null)
							oldSubNodes = new ArrayList<OutlineNode>();
						oldSubNodes.add(sNode);
					}
				}
			}
			// 更新父节点
			for (OutlineNode pNode : removeNodes) {
				// Detaches each removed node from its parent's child list.
				OutlineNode parent = pNode.getParentNode();
				if (parent != null)
					parent.getNodes().remove(pNode);
			}
		}
		// 5.3 拷贝新大纲节点
		List<OutlineNode> subNodes = new ArrayList<OutlineNode>();
		int level = -1;
		// One new node per paragraph with a level in option, carrying its header text, style and
		// paragraph id.
		for (TopVisualElement ue : matchSection) {
			p = ue instanceof WdParagraph ? (WdParagraph) ue : null;
			level = p != null ? p.getOutlineLevel(option) : -1;
			if (level == -1)
				continue;
			OutlineNode node = new OutlineNode();
			node.setText(p.getHeaderText());
			node.setOutline(level);
			node.setTag(p);
			node.checkParagraph(p);// 记录样式
			node.setParagraphId(p.getParagraphId());
			subNodes.add(node);
		}
		// 5.6 找到头节点(或上级节点): 自顶向下查找头节点, 包括所有上级节点
		List<Pair<Integer, OutlineNode>> nodePairs = new ArrayList<Pair<Integer, OutlineNode>>();
		// Holds the ancestor chain top-down, root excluded; e.g. firstRemove at level 2 under a
		// level-1 node gives [(1, L1), (2, firstRemove)].
		nodePairs.add(new Pair<Integer, OutlineNode>(firstRemove.getOutline(),
				firstRemove));
		OutlineNode cur = firstRemove.getParentNode();
		while (cur != null && (cur instanceof OutlineRootNode == false)) {
			nodePairs.add(0, new Pair<Integer, OutlineNode>(cur.getOutline(),
					cur));
			cur = cur.getParentNode();
		}
		// 5.7 设置新节点的位置
		if (subNodes.size() > 0) {
			// Each placed node joins nodePairs, so later, deeper nodes can attach beneath it; the
			// new nodes are placed before the old children for the same reason.
			for (OutlineNode node : subNodes) {
				if (node.getOutline() != -1 && !node.IsVanish()) {
					OutlineNode parent = this.getTemplateOutline()
							.findParentNode(nodePairs, node);
					if (parent != null) {
						parent.getNodes().add(node);
						nodePairs.add(new Pair<Integer, OutlineNode>(node
								.getOutline(), node));
						node.setParentNode(parent);
					} else
						System.out.println(node + " parent header not found.");
				}
			}
		}
		// 5.8 重新挂接旧大纲节点下的其余子节点
		if (oldSubNodes != null) {
			// Leftover children are re-hung using the chain that now includes the new nodes; a
			// node without a parent is only reported.
			for (OutlineNode node : oldSubNodes) {
				if (node.getOutline() != -1 && !node.IsVanish()) {
					OutlineNode parent = this.getTemplateOutline()
							.findParentNode(nodePairs, node);
					if (parent != null) {
						parent.getNodes().add(node);
						nodePairs.add(new Pair<Integer, OutlineNode>(node
								.getOutline(), node));
						node.setParentNode(parent);
					} else {
						System.out.println(node + " parent header not found.");
					}
				}
			}
		}
	}

}
