/*
 * Rebuilds the heading outline of a Word document's data tree by comparing its numbered paragraphs
 * with a template outline and inferring each heading's level. normalize stores both trees in
 * fields; prepareOutline then gathers candidate heading paragraphs and gives them levels in
 * passes: unique template-text matches, same-format neighbours, then each format's majority level.
 * It builds a parent-child tree from those levels, adding placeholder nodes for gaps, and prunes
 * it through normalizeListFormats, reconcileChildren and cleanupChildren. Paragraph outline levels
 * are rewritten along the way and finally set to tree depth, or -1 for candidates left out of the
 * tree. loadOutlineLite is a separate, shorter path that applies similar paragraph filters and
 * returns the texts of likely headings.
 */
package org.dalvibex.word.tagging.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.OutlineNode;
import org.dalvibex.word.tagging.OutlineRootNode;
import org.dalvibex.word.tagging.OutlineTree;
import org.dalvibex.word.tagging.TopVisualElement;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.CLRString;
import system.lang.Int32;
import system.lang.MutableString;
import system.qizx.xdm.XdmElement;
import system.util.Pair;
import system.xmlmind.util.ArrayUtil;

public class OutlineProcessor {
	
	/**
	 * Pairs an outline level with how many nodes of one list format sit at it; the ordering puts
	 * higher counts first, so after sorting the first entry is the most frequent level.
	 */
	class LevelCount implements Comparable{
		int level;
		int count;
		
		LevelCount(int level, int count)
		{
			this.level = level;
			this.count = count;
		}
		
		/**
		 * Negated difference sorts descending: this.count 3 against other.count 5 gives -(3-5)=2,
		 * so the count-3 entry sorts after the count-5 one.
		 */
		public int compareCount(LevelCount other)
		{
			int ret = this.count - other.count;
			return -ret;
		}

		@Override
		public int compareTo(Object o) {
			return this.compareCount((LevelCount)o);
		}
	}

	private static final Logger LOGGER = Logger.getLogger(OutlineProcessor.class);
	
	/**
	 * 比对并还原大纲的层次
	 */
	public void normalize(OutlineTree template, OutlineTree data){
		// Runs the full normalization with a null XmtTemplate, which reconcileChildren then passes
		// on to findChildNode.
		normalize(template, data, null);
	}

	/**
	 * 比对并还原大纲的层次
	 */
	public void normalize(OutlineTree template, OutlineTree data, XmtTemplate xmtTemplate){
		// The fields must be assigned before prepareOutline runs, because every helper reads
		// templateNodes, dataNodes, templateNodeMap and document rather than taking parameters.
		long start = System.currentTimeMillis();
		
		templateTree = template;
		this.xmtTemplate = xmtTemplate;
		template.getActiveDocument();
		document = data.getActiveDocument();
		templateNodes = template.getOutlineList();
		dataNodes = data.getOutlineList();
		templateNodeMap = new HashMap<String, OutlineNode[]>();
		// Any Throwable is logged and swallowed, so a failure can leave paragraph levels partly
		// rewritten and the data tree either unchanged or already replaced.
		try{
			prepareOutline();
			
			//全部重新生成
			if(rootNode.getNodes().size() >0){
				// The data root's children are replaced only when the rebuild produced at least
				// one top-level node; an empty result keeps the data tree as it was.
				data.getRootNode().getNodes().clear();
				data.getRootNode().getNodes().addAll(rootNode.getNodes());
			}

			// Runs after the swap, so it walks the rebuilt tree and flags its headers against the
			// template tree.
			matchChildren(template.getRootNode(), rootNode);
		}catch(Throwable e){
			LOGGER.error("normalize outline", e);
		}
		
		// Elapsed time goes to standard output, not to the logger.
		System.out.println((System.currentTimeMillis() - start) + " ms");
	}
	
	/**
	 * Walks the data tree depth-first; for each child it takes the first template child with equal
	 * pure text, marks its paragraph as a default header and recurses into that pair. Children
	 * with no template match are not descended into, so nothing beneath them is flagged.
	 */
	private void matchChildren(OutlineNode tplNode, OutlineNode dataNode){
		if(!dataNode.getHasChildren()) return;
		
		String text;
		for (OutlineNode child : dataNode.getNodes()) {
			OutlineNode found = null;
			text = child.getPureText();
			if(tplNode.hasChildren()){
				for (OutlineNode child2 : tplNode.getNodes()) {
					if(StringUtils.equals(child2.getPureText(),text)){
						found = child2;
						break;
					}
				}
			}
			// A match is recursed into even when the node has no paragraph; only the flag is
			// skipped.
			if(found!=null){
				WdParagraph para = child.getActiveParagraph();
				if(para!=null) para.setDefaultHeader(true);
				matchChildren(found, child);
			}
		}
	}
	
	/**
	 * Flat node lists of the template and data outlines; dataNodes is pruned in prepareOutline and
	 * grown by collectOutlineNodes.
	 */
	private List<OutlineNode> templateNodes;
	private List<OutlineNode> dataNodes;
	/**
	 * Template pure text to every template node with that text; a key present here is what
	 * isKnownTitle treats as a known title.
	 */
	private Map<String, OutlineNode[]> templateNodeMap;
	/**
	 * Pure text to candidate heading nodes collected from the document, in document order; read by
	 * findDescendantByText.
	 */
	private Map<String, OutlineNode[]> candidateMap;
	private WordDocument document;
	private XmtTemplate xmtTemplate;

	private OutlineTree templateTree;
	
	
	
	/**
	 * Runs the level-assignment pipeline end to end; later passes overwrite earlier ones, and the
	 * last write to each paragraph is the tree depth set by collectReachable.
	 */
	private void prepareOutline(){
		int maxTitle = 0;
		for (OutlineNode tplNode : templateNodes) {
			String key = tplNode.getPureText();
			OutlineNode[] ary = templateNodeMap.get(key);
			if(ary==null){
				templateNodeMap.put(key, new OutlineNode[]{tplNode});
			}else{
				templateNodeMap.put(key, ArrayUtil.append(ary, tplNode));
			}
			
			// Resets the running maximum, so maxTitle is measured only over template titles from
			// the last "释义" onward, including that title itself.
			if("释义".equals(key)){
				maxTitle = 0;
			}
			
			if(key.length()>maxTitle) maxTitle = key.length();
		}
		
		// A longest counted title of 18 characters gives a limit of 28; when every counted title
		// is empty, the limit falls back to 50.
		if(maxTitle == 0) maxTitle = 50;
		else maxTitle += 10;	//在最长模板标题的基础上多留10个字符
		
		
		// Iterates backwards so that remove(i) never shifts an index still to be visited; nodes
		// without a paragraph are kept untouched.
		for(int i=dataNodes.size() - 1; i> -1; i--){
			OutlineNode dataNode = dataNodes.get(i);
			WdParagraph pp = dataNode.getActiveParagraph();
			if(pp==null) continue;
			String txt = StringHelper.trimAll(pp.getInnerText2());
			if(StringUtils.isEmpty(txt)){
				dataNodes.remove(i);
				continue;
			}
			String key = dataNode.getPureText();
			if(!templateNodeMap.containsKey(key)){
				// An unknown title is dropped only when it exceeds both limits: with maxTitle 28,
				// a 40-character title survives because it is not over 50.
				if(txt.length() > maxTitle && txt.length() > 50){
					//忽略长标题
					dataNodes.remove(i);
					continue;
				}
			}
		}
		
		//重新生成段落对应的节点索引
		for (OutlineNode node : dataNodes) {
			// Lets collectOutlineNodes reuse the existing node for a known-title paragraph, and
			// lets hasMatchingSibling tell candidate paragraphs from others.
			WdParagraph pp = node.getActiveParagraph();
			if(pp!=null) paragraphNodes.put(pp, node);
		}
		
		// nodes receives candidates in document order; new candidates are also appended to
		// dataNodes, which is why assignOrders is called only afterwards.
		List<OutlineNode> nodes = new ArrayList<OutlineNode>();
		this.collectOutlineNodes(document, nodes, maxTitle); 
		AxisTagger.assignOrders(dataNodes);
		
		// Groups candidates by pure text, so a template title can later be matched only when
		// exactly one candidate carries its text.
		candidateMap = new HashMap<String, OutlineNode[]>();
		for (OutlineNode node : nodes) {
			String key = node.getPureText();
			OutlineNode[] ary = candidateMap.get(key);
			if(ary==null){
				candidateMap.put(key, new OutlineNode[]{node});
			}else{
				candidateMap.put(key, ArrayUtil.append(ary, node));
			}
		}
		
		// When "审计报告" occurs several times and at least one occurrence has a list format, the
		// unformatted occurrences are demoted to -1 and dropped from nodes and from the map entry.
		OutlineNode[] sameTextNodes = candidateMap.get("审计报告");
		if(sameTextNodes!=null && sameTextNodes.length>1){
			boolean hasFormat = false;
			for (OutlineNode node : sameTextNodes) {
				if(!StringUtils.isEmpty(node.getListFormat())){
					hasFormat = true;
					break;
				}
			}
			
			if(hasFormat){
				//无格式的审计报告不算大纲
				List<OutlineNode> list = new ArrayList<OutlineNode>(Arrays.asList(sameTextNodes));
				for (OutlineNode node : sameTextNodes) {
					if(StringUtils.isEmpty(node.getListFormat())){
						node.setOutline(-1);
						if(node.getActiveParagraph()!=null) node.getActiveParagraph().setOutlineLevel(-1);
						list.remove(node);
						nodes.remove(node);	//孤立大纲，阻碍自动层次编排，先删除
					}
				}
				
				// The map entry is rewritten only when something was actually removed.
				if ( list.size() != sameTextNodes.length )
				{
					candidateMap.put("审计报告", list.toArray(new OutlineNode[0]));
				}
			}
		}
		
		OutlineNode node;
		// Anchor set: true marks a direct template match, false a level copied from a neighbour;
		// only containsKey is consulted, so both kinds anchor later nodes.
		Map<OutlineNode, Boolean> matched = new HashMap<OutlineNode, Boolean>();
		
		String format;
		// Pass one: a template title with a non-negative level whose text matches exactly one
		// candidate gives that candidate the template level and drops the paragraph's pPr/pStyle
		// element.
		for (OutlineNode tplNode : templateNodes) {
			if(tplNode.getOutline() < 0) continue;
			
			sameTextNodes = candidateMap.get(tplNode.getPureText());
			// Texts with two or more candidates are left to the neighbour passes; a candidate
			// without a paragraph gets the level but is not recorded as an anchor.
			if(sameTextNodes!=null && sameTextNodes.length == 1){
				sameTextNodes[0].setOutline(tplNode.getOutline());
				WdParagraph para = sameTextNodes[0].getActiveParagraph();
				if(para != null){
					para.setOutlineLevel(tplNode.getOutline());
					XdmElement el = XdmHelper.element(para, "pPr", "pStyle");
					if(el!=null) el.getParent().removeChild(el);
					
					matched.put(sameTextNodes[0], true);
					
					LOGGER.debug("==>" + tplNode.getPureText() + " L" + (tplNode.getOutline()+1));
				}
			}
		}
		
		// Pass two: each unanchored node searches outwards, at distance 1, 2 and so on, for an
		// anchor with the same list format and a level of 0 or more, checking before it then after
		// it at each distance.
		int matchedLen = 0;
		int numLen;
		int len = nodes.size();
		for(int i=0; i<len;i++){
			node = nodes.get(i);
			if(matched.containsKey(node)) continue;
			
			format = node.getListFormat();
			// Caps the search radius at half the list: 9 candidates give numLen 5, so distances 1
			// to 4; with 1 or 2 candidates numLen is 1 and no search happens.
			numLen = (len + 1) / 2;
			matchedLen = 1;
			
			// Continues while at least one side still has an index inside the list.
			while(matchedLen < numLen && (i - matchedLen > -1 || i + matchedLen < len)){
				boolean found = false;
				
				if(i - matchedLen > -1 && matched.containsKey(nodes.get(i-matchedLen))){
					OutlineNode last = nodes.get(i-matchedLen);
					if(StringUtils.equals(last.getListFormat(), format) && 
							last.getOutline() > -1){
						node.setOutline( last.getOutline() );
						WdParagraph para = node.getActiveParagraph();
						if(para != null){
							para.setOutlineLevel(node.getOutline());
							XdmElement el = XdmHelper.element(para, "pPr", "pStyle");
							if(el!=null) el.getParent().removeChild(el);
							
							found = true;
							// Recording the node makes it an anchor for nodes visited later in
							// this same pass.
							matched.put(node, false);
						}
					}
				}
				
				if(!found && i + matchedLen < len && matched.containsKey(nodes.get(i+matchedLen))){
					OutlineNode last = nodes.get(i+matchedLen);
					if(StringUtils.equals(last.getListFormat(), format) && 
							last.getOutline() > -1){
						node.setOutline( last.getOutline() );
						WdParagraph para = node.getActiveParagraph();
						if(para != null){
							para.setOutlineLevel(node.getOutline());
							
							XdmElement el = XdmHelper.element(para, "pPr", "pStyle");
							if(el!=null) el.getParent().removeChild(el);
							
							found = true;
							matched.put(node, false);
						}
					}
				}
				matchedLen++;
				
				if(found) break;
			}
		}
		
		// Pass three: each still-unanchored node scans every earlier node, nearest first, and
		// stops at the first anchor that yields a level.
		len = nodes.size();
		for(int i=0; i<len;i++){
			node = nodes.get(i);
			matched.get(node);
			if(matched.containsKey(node)) continue;
			
			format = node.getListFormat();
			
			matchedLen = i-1;
			while(matchedLen > -1){
				boolean found = false;
				
				if(matched.containsKey(nodes.get(matchedLen))){
					OutlineNode last = nodes.get(matchedLen);
					if(StringUtils.equals(last.getListFormat(), format) && 
							last.getOutline() > -1){
						node.setOutline( last.getOutline());
						WdParagraph para = node.getActiveParagraph();
						if(para != null){
							para.setOutlineLevel(node.getOutline());
							
							XdmElement el = XdmHelper.element(para, "pPr", "pStyle");
							if(el!=null) el.getParent().removeChild(el);
							
							found = true;
							matched.put(node, false);
						}
					}
					// An anchor numbered with "一" followed by a node numbered "1" nests the node
					// one level deeper: an anchor at level 1 gives the node level 2.
					if(!found && "一".equals(last.getNumFormat()) && "1".equals(node.getNumFormat())){
						node.setOutline( last.getOutline() + 1);
						WdParagraph para = node.getActiveParagraph();
						if(para != null){
							para.setOutlineLevel(node.getOutline());
							
							XdmElement el = XdmHelper.element(para, "pPr", "pStyle");
							if(el!=null) el.getParent().removeChild(el);
							
							found = true;
							matched.put(node, false);
						}
					}
				}
				matchedLen--;
				
				if(found) break;
			}
		}
		//统计格式的层次
		Map<String, OutlineLevelStat> formatLevelMap = 
				new HashMap<String, OutlineLevelStat>();
		OutlineLevelStat ols;
		
		// Counts, per list format, how many nodes sit at each level; nodes at -1 are ignored, and
		// the counts also include levels that candidates kept from their paragraphs.
		for (int i = 0; i < nodes.size(); i++) {
			node = nodes.get(i);
			
			format = node.getListFormat();
			int level = node.getOutline();
			if(level == -1) continue;
			// A null format is a valid HashMap key, so nodes without one share a single entry.
			ols = formatLevelMap.get(format);
			if(ols!=null){
				boolean found = false;
				for (LevelCount lc : ols) {
					if(lc.level == level){
						lc.count++;
						found = true;
						break;
					}
				}
				if(!found){
					ols.add(new LevelCount(level, 1));
				}
			}else{
				ols = new OutlineLevelStat();
				ols.add(new LevelCount(level, 1));
				formatLevelMap.put(format, ols);
			}
		}
		
		// Collections.sort is stable, so when two levels tie on count, the one seen first stays in
		// front and becomes the format's level.
		for (OutlineLevelStat stat : formatLevelMap.values()) {
			Collections.sort(stat);
		}
		
		for (Map.Entry<String, OutlineLevelStat> entry : formatLevelMap.entrySet()) {
			LOGGER.debug(entry.getKey() + " L" + entry.getValue().getLevel());
		}
		OutlineLevelStat stat;
		
		// Forces every node whose format has a statistic onto that format's majority level,
		// overriding the earlier passes; format levels [1,1,2] make all nodes of that format level
		// 1.
		for (int i = 0; i < nodes.size(); i++) {
			node = nodes.get(i);
			
			format = node.getListFormat();
			stat = formatLevelMap.get(format);
			// A format with no statistic had all its nodes at -1, so they are left as they are.
			if(stat == null) {
				LOGGER.debug(format + " " + node.getPureText());
				continue;
			}else if(i==0 && node.getEffectiveLevel()==0){
				//第一个元素不自动调整层次
				continue;
			}
			
			String text = node.getText();
			// Level-0 nodes whose text contains either notice phrase keep their level.
			if(node.getEffectiveLevel()==0 && (text.contains("重要内容提示") || 
					text.contains("重要提示"))){
				continue;
			}
			
			int lvl = stat.getLevel();
			node.setOutline(lvl);
			WdParagraph p = node.getActiveParagraph();
			if(p != null){
				p.setOutlineLevel(lvl);
				XdmElement el = XdmHelper.element(p, "pPr", "pStyle");
				if(el!=null) el.getParent().removeChild(el);
			}
		}
		
		// 纠正格式
		try{
			// inferLevels runs only without a template tree; its failures are logged and the
			// remaining steps still run.
			if ( this.templateTree == null )
				this.inferLevels(nodes);
		}catch(Exception e)
		{
			LOGGER.error("init para outline", e);
		}
		
		// 通过层次，重新确定父子关系
		for (int i = 0; i < nodes.size(); i++) {
			// Every candidate's children and the root's children are cleared, so the tree is
			// rebuilt purely from the levels now set.
			node = nodes.get(i);
			node.getNodes().clear();
		}
		this.rootNode.getNodes().clear();
		
		// Nodes at -1 are kept out of the tree but stay in nodes for the final demotion loop.
		List<OutlineNode> active = new ArrayList<OutlineNode>(nodes);
		for (int i=active.size()-1; i>-1;i--)
		{
			if ( active.get(i).getOutline() == -1 )
				active.remove(i);
		}
		
		this.buildTree(active);
		
		// Top-level branches are regrouped by list format, then, when a template tree exists,
		// reconciled against its children before cleanup.
		for ( OutlineNode child : this.rootNode.getNodes() )
		{
			if ( child.getNodes().size() > 0 )
				normalizeListFormats(child);
		}
		
		if ( this.templateTree != null )
			reconcileChildren(this.templateTree.getRootNode(), this.rootNode);
		
		// Iterates over a copy because cleanup can remove siblings from the parent list it is
		// walking.
		for ( OutlineNode child : new ArrayList<OutlineNode>(this.rootNode.getNodes()) )
		{
			cleanupChildren(child);
		}
		
		// collectReachable sets each paragraph's level to its depth in the final tree (top level
		// 0), which overrides all earlier level writes for those paragraphs.
		HashSet<OutlineNode> reachable = new HashSet<OutlineNode>();
		for ( OutlineNode root : this.rootNode.getNodes() )
		{
			collectReachable(root, 0, reachable);
		}
		for ( OutlineNode raw : nodes)
		{
			if ( raw == null || reachable.contains(raw) ) continue;
			// Any candidate left outside the final tree loses its outline level, both on the node
			// and on its paragraph.
			raw.setOutline(-1);
			WdParagraph p = raw.getActiveParagraph();
			if( p != null ) p.setOutlineLevel(-1);
		}
	}

	/**
	 * 在候选大纲中查找指定文字、且位于 ancestor 之下的节点
	 */
	private OutlineNode findDescendantByText(OutlineNode ancestor, String text)
	{
		// Returns the first candidate with this text, in candidate order, whose parent chain
		// passes through ancestor at any depth; empty text or no candidates give null.
		if ( StringUtils.isEmpty(text) ) return null;
		OutlineNode[] ary = this.candidateMap.get(text);
		if ( ary == null || ary.length == 0 ) return null;
		for ( OutlineNode candidate : ary )
		{
			for ( OutlineNode parent = candidate.getParentNode(); parent != null; parent = parent.getParentNode() )
			{
				if ( parent == ancestor )
					return candidate;
			}
		}
		return null;
	}

	/**
	 * One template level against one data level. A template child missing from the direct children
	 * but found deeper below marks the level as changed. Data children absent from the template
	 * and without a list format are demoted to -1. A change re-derives the levels below dataParent
	 * through rebuildOutline; then each template child with children is matched recursively.
	 */
	private void reconcileChildren(OutlineNode templateParent, OutlineNode dataParent)
	{
		boolean changed = false;
		for ( OutlineNode expected : templateParent.getNodes() )
		{
			OutlineNode located = dataParent.findChildNode(expected, this.xmtTemplate);
			// The text search runs only when the direct lookup failed, and only that case can set
			// changed.
			OutlineNode byText = located == null ? findDescendantByText(dataParent, expected.getPureText()) : located;
			
			if ( located == null && byText != null )
			{
				changed = true;
				break;
			}
		}
		// Demoted children are dropped from the branch when rebuildOutline relinks it, since
		// linkNodes skips nodes at -1.
		for ( OutlineNode actual : dataParent.getNodes() )
		{
			OutlineNode located = templateParent.findChildNode(actual, this.xmtTemplate);
			if ( located == null && StringUtils.isEmpty(actual.getListFormat()) )
			{
				changed = true;
				actual.setOutline(-1);
				if ( actual.getActiveParagraph() != null )
					actual.getActiveParagraph().setOutlineLevel(-1);
			}
		}
		if ( changed )
			rebuildOutline(dataParent);
		
		// Recursion follows only template children that have a direct data match after any
		// rebuild.
		for ( OutlineNode expected : templateParent.getNodes() )
		{
			OutlineNode located = dataParent.findChildNode(expected, this.xmtTemplate);
			if ( located == null ) continue;
			if ( expected.hasChildren() ) reconcileChildren(expected, located);
		}
	}

	/**
	 * Infers levels without a template. Distinct list formats are read from header text in order,
	 * with "第…章" and "第…节" formats moved to the front. The first format becomes the root:
	 * root-format nodes without a level get 0, and each span from one root-format node to just
	 * before the next is handed to assignRange for deeper levels.
	 */
	private void inferLevels(List<OutlineNode> outlines)
	{
		String lastFormat = null;
		List<String> formats = new ArrayList<String>();
		// Formats here come from StringHelper.getListFormat on the header text, while the
		// splitting below compares node.getListFormat.
		for (int i=0; i< outlines.size();i++)
		{
			WdParagraph p = outlines.get(i).getActiveParagraph();
			if ( p == null ) continue;
			String text = p.getHeaderText();
			String format = StringHelper.getListFormat(text);
			
			if ( !StringUtils.isEmpty(format) )
			{
				if ( !formats.contains(format) )
				{
					formats.add(format);
				}
				lastFormat = format;
			}
		}
		
		// Removing at i and inserting at 0 shifts the earlier entries up by one, so the next index
		// still holds the next unvisited format and none is skipped.
		for ( int i=0; i<formats.size();i++)
		{
			String format = formats.get(i);
			if ( format.startsWith("第") && (format.endsWith("章") || format.endsWith("节")))
			{
				formats.remove(i);
				formats.add(0, format);
			}
		}
		
		if ( formats.size() == 0 ) return;
		
		String rootText = formats.get(0);
		
		int lastKey = 0;
		int i, len = outlines.size();
		int currentLevel = 0;
		// lastKey holds the index of the previous root-format node; each new root-format node
		// closes the span before it.
		for ( i=0; i<len; i++ )
		{
			OutlineNode node = outlines.get(i);
			String format = node.getListFormat();
			if ( StringUtils.equals(format, rootText ) )
			{
				if ( i != 0 )
				{
					if ( node.getOutline() == -1 )
					{
						node.setOutline(0);
					}
					// The closed span runs from the previous root-format node up to the one before
					// this node, so the root-format nodes themselves are not renumbered.
					assignRange(outlines, lastKey, i-1, rootText, currentLevel, false);
				}else
				{
					if ( i == outlines.size() - 1 )
						assignRange(outlines, lastKey, i, rootText, currentLevel, false);
				}
				
				lastKey = i;
			}
		}
		
		// Handles the span after the last root-format node; when that node is at index 0, or no
		// node has the root format, no trailing span is assigned.
		if ( lastKey != outlines.size() - 1 && lastKey != 0 )
			assignRange(outlines, lastKey, outlines.size() - 1, rootText, currentLevel, false);
	}
	
	/**
	 * Assigns the next level inside the inclusive span [lastKey, i]. It picks a sub-format, gives
	 * currentLevel+1 to sub-format nodes (those at -1, or all of them when ignoreEmpty), and
	 * recurses into the gaps between them. A span of one node returns at once.
	 */
	private void assignRange(List<OutlineNode> outlines, int lastKey, int i, String rootText, int currentLevel, boolean ignoreEmpty)
	{
		if ( lastKey == i ) return;
		List<String> formats = new ArrayList<String>();
		for (int j=lastKey;j<=i;j++)
		{
			OutlineNode node = outlines.get(j);
			if ( node.getActiveParagraph() == null) continue;
			String format = node.getListFormat();
			if ( !StringUtils.isEmpty(format) )
			{
				if ( !formats.contains(format) )
					formats.add(format);
			}
		}
		
		if ( formats.size() == 0) return;
		
		// The sub-format is the first distinct format in the span, replaced by the child format of
		// an OutlineRootNode at lastKey, and moved past rootText when another format exists.
		String subFormat = formats.get(0);
		OutlineNode lastNode = outlines.get(lastKey);
		if ( lastNode instanceof OutlineRootNode )
		{
			String f = lastNode.getChildListFormat();
			if ( !StringUtils.isEmpty(f) )
				subFormat = f;
		}
		
		if ( StringUtils.equals(subFormat, rootText) && formats.size() > 1 )
			subFormat = formats.get(1);
		
		// A span with a single distinct format and a non-empty rootText takes rootText as its
		// sub-format and so returns below without assigning anything.
		if ( formats.size() == 1 && !StringUtils.isEmpty(rootText) )
			subFormat = rootText;
		
		if ( StringUtils.equals(subFormat, rootText) )
			return;
		
		int lastKey2 = lastKey;
		currentLevel++;
		
		// Recursion stops once the level would pass 8, so no level above 8 is assigned here.
		if(currentLevel > 8) return;
		
		int j;
		// Splits the span the same way inferLevels splits the whole list: each sub-format node
		// closes the gap since the previous one, and the tail after the last is handled after the
		// loop.
		for (j=lastKey;j<=i;j++)
		{
			OutlineNode node = outlines.get(j);
			if ( StringUtils.equals(node.getListFormat(), subFormat))
			{
				if ( j != 0 )
				{
					// With ignoreEmpty, existing levels are overwritten; otherwise only unassigned
					// nodes get the new level.
					if ( ignoreEmpty || node.getOutline() == -1 )
					{
						node.setOutline(currentLevel);
					}
					assignRange(outlines, lastKey2, j-1, subFormat, currentLevel, ignoreEmpty);
				}else
				{
					if ( j == outlines.size() - 1 )
						assignRange(outlines, lastKey2, j, subFormat, currentLevel, ignoreEmpty);
				}
				
				lastKey2 = j;
			}
		}
		if ( lastKey2 != i && lastKey2 != lastKey )
			assignRange(outlines, lastKey2, i, subFormat, currentLevel, ignoreEmpty);
	}
	
	/**
	 * Prunes one branch in five steps, recursing into the children that survive. It drops
	 * unnumbered "其他说明"/"其他情况" leaves and all-long leaf groups. It removes gaps between a node and
	 * its next sibling. It folds siblings lying between consecutive known titles. With a template
	 * tree, it drops format groups whose indexes are not 1..n. Removed nodes lose their outline
	 * level on node and paragraph.
	 */
	private void cleanupChildren(OutlineNode node)
	{
		List<OutlineNode> toRemoves = null;
		boolean noChildren = true;
		boolean isVirtual = true;
		boolean isLong = true;
		for ( OutlineNode child : node.getNodes() )
		{
			String text = child.getPureText();
			// Only leaves with a paragraph and no list format or list string are dropped.
			if ( "其他说明".equals(text) && !child.hasChildren() && child.getActiveParagraph() != null )
			{
				if ( StringUtils.isEmpty(child.getListFormat()) && StringUtils.isEmpty(child.getListString()))
				{
					if ( toRemoves == null ) toRemoves = new ArrayList<OutlineNode>();
					toRemoves.add(child);
				}
			}
			// "其他情况" is dropped only when the parent is not a template title, or no template node
			// of that title has such a child.
			if ( "其他情况".equals(text) && !child.hasChildren() && (templateNodeMap.get(node.getPureText()) == null || !hasChildMatching(node, text)) && child.getActiveParagraph() != null )
			{
				if ( StringUtils.isEmpty(child.getListFormat()) && StringUtils.isEmpty(child.getListString()))
				{
					if ( toRemoves == null ) toRemoves = new ArrayList<OutlineNode>();
					toRemoves.add(child);
				}
			}
			if ( child.hasChildren() ) noChildren = false;
			if ( isVirtual && templateNodeMap.containsKey(text) ) isVirtual = false;
			if ( text.length() < 25 ) isLong = false;
		}
		
		// A group of leaf children that are all unknown titles of 25 or more characters is removed
		// entirely.
		if ( noChildren && isVirtual && isLong && node.getNodes().size() > 0 )
		{
			for ( OutlineNode child : node.getNodes() )
			{
				if ( toRemoves == null )
					toRemoves = new ArrayList<OutlineNode>();
				if ( !toRemoves.contains(child) )
					toRemoves.add(child);
			}
		}
		if ( toRemoves != null )
		{
			for ( OutlineNode child : toRemoves )
			{
				child.setOutline(-1);
				node.getNodes().remove(child);
				WdParagraph p = child.getActiveParagraph();
				if ( p != null )
					p.setOutlineLevel(-1);
			}
		}
		
		// If the next sibling is not adjacent, the nodes between are kept only when all share the
		// node's format and have outline indexes strictly between the two; node 2 and next 5 keep
		// in-between indexes 3 and 4, but an in-between 7 removes every node between.
		OutlineNode nextNode = node.getNextNode();
		if ( nextNode != null )
		{
			OutlineNode parent = node.getParentNode();
			int iCurrent = parent.getNodes().indexOf(node);
			int iNext = parent.getNodes().indexOf(nextNode);
			if ( iNext > iCurrent + 1 )
			{
				boolean allRemoved = true;
				String format1 = node.getListFormat();
				String format2 = nextNode.getListFormat();
				if ( !StringUtils.isEmpty(format1) && format1.equals(format2) )
				{
					int startKey = node.getOutlineIndex();
					int endKey = nextNode.getOutlineIndex();
					for ( int i=iCurrent + 1; i<iNext;i++)
					{
						OutlineNode n = parent.getNodes().get(i);
						if ( format1.equals(n.getListFormat()) )
						{
							int key = n.getOutlineIndex();
							if ( key > startKey && key < endKey) continue;
							else
							{
								allRemoved = false;
								break;
							}
						}else
						{
							allRemoved = false;
							break;
						}
					}
					if ( allRemoved == false )
					{
						for ( int k=iNext-1;k>iCurrent;k--)
						{
							clearOutline(parent.getNodes().get(k));
							parent.getNodes().remove(k);
						}
					}
				}
			}
		}
		
		boolean allNull = true;
		// Works on a snapshot so removals from node.getNodes() do not disturb the indexes; removed
		// slots are set to null and skipped.
		List<OutlineNode> groups = new ArrayList<OutlineNode>(node.getNodes());
		for (int i=0;i<groups.size() - 1;i++)
		{
			OutlineNode child = groups.get(i);
			if ( child == null ) continue;
			if ( !isKnownTitle(child) ) continue;
			int ix = child.getOutlineIndex();
			if (ix == -1) continue;
			{
				int next = -1;
				for ( int j=i+1;j<groups.size();j++)
				{
					OutlineNode child2 = groups.get(j);
					if ( child2 == null )
						continue;
					int ix2 = child2.getOutlineIndex();
					boolean isKnownTitle = isKnownTitle(child2);
					if ( !isKnownTitle ) continue;
					// Only the first later known title is examined; it counts as the successor
					// only when its index is exactly one higher.
					if ( ix2 == ix + 1) next = j;
					break;
				}
				// Siblings between two consecutive known titles are demoted and cleaned; any that
				// still hold known titles further down hand their children to the earlier title,
				// and the scan resumes at the successor.
				if ( next != -1 && next > i )
				{
					for ( int j=i + 1;j<next;j++)
					{
						OutlineNode child2 = groups.get(j);
						if ( child2.getActiveParagraph() != null )
						{
							child2.getActiveParagraph().setOutlineLevel(-1);
						}
						child2.setOutline(-1);
						node.getNodes().remove(child2);
						cleanupChildren(child2);
						if ( hasOutlinedDescendant(child2, false) )
						{
							for ( OutlineNode real : new ArrayList<OutlineNode>(child2.getNodes()) )
							{
								child.getNodes().add(real);
							}
						}
						groups.set(j, null);
					}
					i = next - 1;
					continue;
				}
			}
			allNull = allNull && isKnownTitle(child);
			// Otherwise, each following non-title sibling with an index is folded into child only
			// if a known title with index child+1 appears before any other known title; the first
			// sibling that fails stops the scan.
			for ( int j=i+1;j<groups.size();j++)
			{
				OutlineNode current = groups.get(j);
				if ( current == null ) continue;
				boolean isKnownTitle = isKnownTitle(current);
				
				allNull = allNull && isKnownTitle;
				
				if ( isKnownTitle )
					break;
				
				boolean allChildren = false;
				ix = current.getOutlineIndex();
				
				if ( ix != -1 || ix == child.getOutlineIndex() + 1 )
				{
					for (int k=j+1; k < groups.size();k++)
					{
						OutlineNode child2 = groups.get(k);
						if ( child2 == null ) continue;
						int ix2 = child2.getOutlineIndex();
						isKnownTitle = isKnownTitle(child2);
						if ( ix2 == child.getOutlineIndex() + 1 && isKnownTitle )
						{
							allChildren = true;
							break;
						}
						if ( isKnownTitle )
							break;
					}
				}else
					break;
				
				if ( !allChildren )
					break;
				
				if ( current.getActiveParagraph() != null && ( allChildren || hasMatchingSibling(current)) )
				{
					current.getActiveParagraph().setOutlineLevel(-1);
					current.setOutline(-1);
					node.getNodes().remove(current);
					cleanupChildren(current);
					if ( hasOutlinedDescendant(current, false) )
					{
						for ( OutlineNode real : new ArrayList<OutlineNode>(current.getNodes()) )
						{
							child.getNodes().add(real);
						}
					}
					groups.set(j, null);
				}
			}
		}
		
		// Recurses into the survivors through a copy, since cleanup of a child can change this
		// list.
		for ( OutlineNode child : new ArrayList<OutlineNode>(node.getNodes()) )
		{
			if ( node == child ) continue;
			cleanupChildren(child);
		}
		
		// When a template exists and nothing below node is a known title, each format group must
		// carry indexes 1..n: three children indexed 1, 2, 3 sum to 6 = 3*4/2 and stay, while 1,
		// 2, 4 sum to 7 and the whole group is removed.
		if ( this.templateTree != null && !hasOutlinedDescendant(node, false) )
		{
			List<String> formats = new ArrayList<String>();
			for ( OutlineNode child : node.getNodes() )
			{
				String format = child.getListFormat();
				if ( !StringUtils.isEmpty(format) && !formats.contains(format))
					formats.add(format);
			}
			for ( int j=formats.size() - 1;j>-1;j--)
			{
				String format = formats.get(j);
				int count = 0;
				int sum = 0;
				for ( OutlineNode child : node.getNodes() )
				{
					if (StringUtils.equals(format, child.getListFormat()) )
					{
						count++;
						int ix = child.getOutlineIndex();
						if ( ix != -1 )
						{
							sum+=ix;
						}
					}
				}
				// Indexes of -1 add nothing to the sum, so a group containing one normally fails
				// the check.
				int expectSum = (int)(count * (1 + count) / 2.0);
				if ( sum != expectSum )
				{
					for ( OutlineNode child : new ArrayList<OutlineNode>(node.getNodes()) )
					{
						if ( StringUtils.equals(format, child.getListFormat() ))
						{
							node.getNodes().remove(child);
							clearOutline(child);
						}
					}
					formats.remove(j);
				}
			}
			// When no format group survives, or there were none, the unformatted children are
			// removed too.
			if ( formats.size() == 0 && node.getNodes().size() != 0 )
			{
				for ( OutlineNode child :new ArrayList<OutlineNode>(node.getNodes()) )
				{
					if ( StringUtils.isEmpty(child.getListFormat() ))
					{
						node.getNodes().remove(child);
						clearOutline(child);
					}
				}
			}
		}
	}

	/**
	 * True when some descendant, or node itself when checkSelf is set, has text that is a template
	 * title; it looks only at text, not at outline levels.
	 */
	private boolean hasOutlinedDescendant(OutlineNode node, boolean checkSelf)
	{
		if ( checkSelf && isKnownTitle(node) ) return true;
		if ( node.hasChildren() )
		{
			for ( OutlineNode child : node.getNodes() )
			{
				if ( hasOutlinedDescendant(child, true))
					return true;
			}
		}
		return false;
	}

	/**
	 * Checks the document's top-level elements around the node's paragraph. Going back, then
	 * forward, it skips paragraphs without a list format, stops at a non-paragraph or a different
	 * format, and at the first same-format paragraph returns true only when that paragraph has no
	 * candidate node.
	 */
	private boolean hasMatchingSibling(OutlineNode node)
	{
		WdParagraph p = node.getActiveParagraph();
		if ( p == null ) return false;
		List<TopVisualElement> list = this.document.getTopVisualElements();
		int i = list.indexOf(p);
		if ( i != -1 )
		{
			for ( int j=i-1;j>-1;j--)
			{
				WdParagraph p2 = list.get(j) instanceof WdParagraph ? (WdParagraph)list.get(j) : null;
				if ( p2 == null ) break;
				String text = p2.getHeaderText();
				String format = StringHelper.getListFormat(text);
				if ( StringUtils.isEmpty(format) )
					continue;
				else if ( !StringUtils.equals(format, node.getListFormat()) )
					break;
				else
				{
					if ( !this.paragraphNodes.containsKey(p2) )
						return true;
					else
						break;
				}
			}
			for ( int j=i+1;j<list.size();j++)
			{
				WdParagraph p2 = list.get(j) instanceof WdParagraph ? (WdParagraph)list.get(j) : null;
				if ( p2 == null ) return false;
				String text = p2.getHeaderText();
				String format = StringHelper.getListFormat(text);
				if ( StringUtils.isEmpty(format) )
					continue;
				else if ( !StringUtils.equals(format, node.getListFormat()) )
					return false;
				else
				{
					if ( !this.paragraphNodes.containsKey(p2) )
						return true;
					else
						break;
				}
			}
		}
		return false;
	}

	/**
	 * True when some template node with this node's text has a child found by findChildNode(text).
	 */
	private boolean hasChildMatching(OutlineNode node, String text)
	{
		OutlineNode[] ary = this.templateNodeMap.get(node.getPureText());
		if ( ary == null ) return false;
		for ( OutlineNode dataNode : ary )
		{
			if ( dataNode.findChildNode(text) != null )
				return true;
		}
		return false;
	}

	/**
	 * A title is known when its pure text is a key of templateNodeMap with at least one node.
	 */
	private boolean isKnownTitle(OutlineNode node)
	{
		OutlineNode[] ary = this.templateNodeMap.get(node.getPureText());
		return ary != null && ary.length > 0;
	}

	/**
	 * Demotes the node and its whole subtree, on both the node level and the paragraph level,
	 * without detaching any of them.
	 */
	private void clearOutline(OutlineNode node)
	{
		node.setOutline(-1);
		WdParagraph p = node.getActiveParagraph();
		if ( p != null )  p.setOutlineLevel(-1);
		if ( node.hasChildren() )
		{
			for ( OutlineNode child : node.getNodes() )
				clearOutline(child);
		}
	}

	/**
	 * The level passed down is the depth, so roots get 0 and each generation one more; only the
	 * paragraph level is written, not the node's outline field.
	 */
	private void collectReachable(OutlineNode node, int level, HashSet<OutlineNode> set)
	{
		set.add(node);
		WdParagraph p = node.getActiveParagraph();
		if ( p != null )
			p.setOutlineLevel(level);
		if ( node.hasChildren() )
		{
			for ( OutlineNode child : node.getNodes() )
			{
				collectReachable(child, level+1, set);
			}
		}
	}

	/**
	 * Regroups a node's children by list format. With exactly two distinct formats that form a
	 * known pair, the child-format nodes are nested under the nearest preceding parent-format
	 * sibling. Any other mix of two or more formats re-derives the branch with rebuildOutline. It
	 * then recurses into every child that still has children.
	 */
	private void normalizeListFormats(OutlineNode node)
	{
		Map<String,Integer> map = new HashMap<String, Integer>();
		
		String rootFormat = null;
		for ( OutlineNode child : node.getNodes() )
		{
			String format = child.getListFormat();
			if ( StringUtils.isEmpty(format) )
				continue;
			if ( rootFormat == null )
			{
				rootFormat = format;
			}
			Integer integer = map.get(format);
			if ( integer == null )
				map.put(format, 1);
			else if ( integer != null )
			{
				map.put(format, integer + 1);
			}
		}
		
		// One format, or none, needs no regrouping; the recursion below still runs.
		if ( map.size() > 1 )
		{
			if ( map.size() == 2 )
			{
				if ( map.containsKey("%1") && map.containsKey("（%1）") )
				{
					this.nestByFormat(node, "%1", "（%1）");
				}else if ( "（%一）".equals(rootFormat) && map.containsKey("（%一）") && map.containsKey("%1") )
				{
					this.nestByFormat(node, "（%一）", "%1");
				}else if ( "（%1）".equals(rootFormat) && map.containsKey("（%1）") && map.containsKey("%1）") )
				{
					this.nestByFormat(node, "（%1）", "%1）");
				}else if ( "（%1）".equals(rootFormat) && map.containsKey("（%1）") && map.containsKey("%1）") )
				{
					this.nestByFormat(node, "（%1）", "%1）");
				}else 
				{
					rebuildOutline(node);
				}
			}else
			{
				rebuildOutline(node);
			}
		}
		
		// Iterates over a copy because nesting has already moved children.
		for ( OutlineNode child : new ArrayList<OutlineNode>(node.getNodes()) )
		{
			if ( child.hasChildren() )
				normalizeListFormats(child);
		}
	}

	/**
	 * Re-derives the levels of node's outline list with ignoreEmpty set, so matching sub-format
	 * nodes are overwritten even if they had levels, then relinks the list; failures are logged
	 * and the branch stays as it was.
	 */
	private void rebuildOutline(OutlineNode node)
	{
		try
		{
			List<OutlineNode> nodes = node.getOutlineList();
			// rootText is node's own format and the start level is node's own level, so the first
			// sub-format below gets node's level plus one.
			assignRange(nodes, 0, nodes.size()-1, node.getListFormat(), node.getOutline(), true);

			linkNodes(nodes, true);
		}catch(Exception e)
		{
			LOGGER.error("rebuild partial", e);
		}
	}

	/**
	 * Walks the children from the end, moving each child-format node to the front of the nearest
	 * earlier parent-format sibling. Parent P followed by c1, c2 moves c2 then c1 to index 0,
	 * giving [c1, c2] in their original order; a child-format node with no earlier parent-format
	 * sibling stays.
	 */
	private void nestByFormat(OutlineNode node, String parentFormat, String childFormat)
	{
		OutlineNode parent, child;
		for ( int i=node.getNodes().size()-1;i>-1;i--)
		{
			child = node.getNodes().get(i);
			if ( childFormat.equals(child.getListFormat()) )
			{
				for ( int j=i-1;j>-1;j--)
				{
					parent = node.getNodes().get(j);
					if ( parentFormat.equals(parent.getListFormat()))
					{
						parent.getNodes().add(0, child);
						node.removeAt(i);
						child.setOutline(parent.getOutline() + 1);
						
						WdParagraph p = child.getActiveParagraph();
						if (p != null) {
							p.setOutlineLevel(child.getOutline());
							
							XdmElement el = XdmHelper.element(p, "pPr", "pStyle");
							if (el != null)
								el.getParent().removeChild(el);
						}
						
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Attaches nodes in order: level-0 nodes go under the root, others under the parent
	 * findParentNode returns; each node is then recorded so later nodes can attach to it.
	 */
	private void buildTree(List<OutlineNode> nodes)
	{
		List<Pair<Integer,OutlineNode>> formats = new ArrayList<Pair<Integer,OutlineNode>>();
		rootNode.getNodes().clear();
		for ( OutlineNode child : nodes )
		{
			OutlineNode parent = findParentNode(formats, child);
			if ( parent == null )
			{
				this.rootNode.getNodes().addChild(child);
				formats.add(new Pair<Integer, OutlineNode>(child.getOutline(), child));
			}else
			{
				parent.getNodes().addChild(child);
				formats.add(new Pair<Integer, OutlineNode>(child.getOutline(), child));
			}
		}
	}

	/**
	 * Relinks a flat list under its first node: children are cleared, the ancestors of that node
	 * are seeded first so shallower nodes can attach to them, and each node not at -1 is attached
	 * to its found parent, or to the first node when none is found.
	 */
	private void linkNodes(List<OutlineNode> nodes, boolean clear) {
		if ( nodes == null || nodes.size() == 0) return;
		// 通过层次，重新确定父子关系
		for (  OutlineNode node : nodes )
		{
			if ( node.hasChildren() )
				node.getNodes().clear();
		}
		
		OutlineNode root = nodes.get(0);
		List<Pair<Integer,OutlineNode>> formats = new ArrayList<Pair<Integer,OutlineNode>>();
		formats.add(new Pair<Integer, OutlineNode>(root.getOutline(), root));
		// Stops at an OutlineRootNode so the real root is never seeded as a parent.
		OutlineNode parent = root.getParentNode();
		while ( parent != null && !(parent instanceof OutlineRootNode) )
		{
			formats.add(0, new Pair<Integer, OutlineNode>(parent.getOutline(), parent));
			parent = parent.getParentNode();
		}
		for ( OutlineNode child : nodes )
		{
			if ( child.getOutline() == -1 )
				continue;
			OutlineNode parent1 = findParentNode(formats, child);
			// With clear set, the first node is not attached to anything, which keeps it from
			// becoming its own child.
			if( clear && root == child ) continue;
			if ( parent1 == null )
			{
				root.getNodes().add(child);
				formats.add(new Pair<Integer, OutlineNode>(child.getOutline(), child));
				child.setParentNode(root);
			}else
			{
				parent1.getNodes().add(child);
				formats.add(new Pair<Integer, OutlineNode>(child.getOutline(), child));
				child.setParentNode(parent1);
			}
		}
	}

	/**
	 * Adds a placeholder child flagged missing at the given level and records it, so later
	 * siblings at the same level can find it; level 2 gives text "3级目录（缺失）".
	 */
	private OutlineNode createMissingNode(OutlineNode parent, int level, List<Pair<Integer, OutlineNode>> formats)
	{
		OutlineNode parent1 = parent.getNodes().Add((level + 1) + "级目录（缺失）");
		parent1.setOutline(level);
		parent1.setMissing(true);
		formats.add(new Pair<Integer, OutlineNode>(level, parent1));
		return parent1;
	}

	/**
	 * Scans recorded (level, node) pairs from the latest back and returns the first at level
	 * current-1; deeper entries are skipped. If a shallower entry comes first, placeholders fill
	 * the gap: with [(0,A),(2,B)] and a level-2 child, B is skipped and a level-1 placeholder
	 * under A is returned. Level 0 gets null.
	 */
	private OutlineNode findParentNode(List<Pair<Integer, OutlineNode>> formats,
			OutlineNode child)
	{
		int current = child.getOutline();
		if ( current == 0 ) return null;
		int parentKey = current - 1;
		for ( int i=formats.size() - 1; i>-1;i--)
		{
			if ( formats.get(i).key == parentKey )
			{
				return formats.get(i).value;
			}else if ( formats.get(i).key < parentKey )
			{
				// Chains placeholders from the entry's level plus one down to parentKey and
				// returns the deepest.
				OutlineNode parent = formats.get(i).value;
				for (int j=formats.get(i).key+1; j<=parentKey; j++)
				{
					parent = createMissingNode(parent, j, formats);
					if ( j == parentKey )
						return parent;
				}
				break;
			}
		}
		// Reached only when no recorded pair is at or above parentKey: a level-2 first node gets a
		// level-0 placeholder under the root, then a level-1 placeholder under it.
		OutlineNode parent = this.rootNode.getNodes().Add("1级目录（缺失）");
		parent.setMissing(true);
		formats.add(new Pair<Integer, OutlineNode>(0, parent));
		parent.setOutline(0);
		if ( parentKey == 0 ) return parent;
		for (int j=1; j<=parentKey; j++)
		{
			parent = createMissingNode(parent, j, formats);
			if ( j == parentKey )
				return parent;
		}
		
		return null;
	}

	/**
	 * Level counts for one list format; getLevel reads the first entry, which is the most frequent
	 * level only after sorting, and every instance created here holds at least one entry.
	 */
	class OutlineLevelStat extends ArrayList<LevelCount>
	{
		private static final long serialVersionUID = 1L;

		public int getLevel(){
			return get(0).level;
		}
	}
	
	/**
	 * The tree rebuilt by prepareOutline; normalize copies its children into the data tree.
	 */
	private OutlineRootNode rootNode = new OutlineRootNode();
	/**
	 * Paragraph-to-node index filled in prepareOutline from the pruned dataNodes.
	 */
	private Map<WdParagraph, OutlineNode> paragraphNodes = new HashMap<WdParagraph, OutlineNode>();
	/**
	 * Scratch holder passed to trimNumberHeader, whose value is then read as the paragraph's
	 * numbering.
	 */
	private MutableString listStringBuf = new MutableString();

	
	/**
	 * Turns top-level paragraphs into candidate heading nodes, skipping over-long text,
	 * page-reference fields, MACROBUTTON text, empty text and unnumbered "审计报告". It also skips
	 * paragraphs with no numbering, year-like prefixes and long numbering without a dot.
	 * Known-title paragraphs reuse their indexed node; every other paragraph gets a new node, also
	 * appended to dataNodes.
	 */
	private List<OutlineNode> collectOutlineNodes(WordDocument doc, List<OutlineNode> nodes, int maxTitleCount){
		List<TopVisualElement> elements = doc.getTopVisualElements();
				
		OutlineNode node;
		
		for(TopVisualElement tve: elements){
			if (! (tve instanceof WdParagraph)) continue;
			WdParagraph p = (WdParagraph) tve;
			
			String txt1 = p.getInnerText2();
			
			// The length limit is checked on the raw text, before the numbering is stripped.
			if(txt1.length() > maxTitleCount) continue;
			
			//增加针对页面引用的处理，比如X公司审计报告可能包含“五、审计报告 1-11” 
			boolean containRefPage = false;
			for (XdmElement titleEl : XdmHelper.getTypedChildren(p,
					WordDocument.instrText)) {
				String txt2 = titleEl.getInnerText();
				if (txt2.contains("PAGEREF")) {
					containRefPage = true;
					break;
				}
			}
			
			if(containRefPage) continue;
			//MACROBUTTON
			if (txt1.startsWith("MACROBUTTON")) {
				// A MACROBUTTON paragraph has its outline level cleared as well as being skipped.
				p.setOutlineLevel(-1);
				continue;
			}
			
			
			String txt = txt1;
			txt = StringHelper.trimAll(StringHelper.trimNumberHeader(txt.trim(),
					listStringBuf));
			
			if (txt.length() == 0)
				continue;
			
			// An unnumbered "审计报告" is skipped before the paragraph's own list string is tried.
			if ("审计报告".equals(txt) && StringUtils.isEmpty(listStringBuf.value)) {
				continue;
			}
			
			// 增加对报告编号的处理
			if (StringUtils.isEmpty(listStringBuf.value)) {
				// When the text carried no numbering, the paragraph's list string stands in for
				// it.
				listStringBuf.value = p.getListString();
			}
			if (StringUtils.isEmpty(listStringBuf.value))
				continue;
			
			String numbering = listStringBuf.value.trim();
			
			// Numbering that is only whitespace is accepted only for text that is a template
			// title.
			if (numbering.length() == 0) {
				OutlineNode[] ary = this.templateNodeMap.get(txt);
				if ( ary == null || ary.length == 0 )
					continue;
			}
			
			// Skips a four-character number followed by text starting with "年", as in a year, when
			// Int32.parse(numbering, 0) is non-zero.
			if ( txt.startsWith("年") && numbering.length() == 4 && Int32.parse(numbering, 0) != 0 )
				continue;
			
			// Numbering of three or more characters without a dot that parses non-zero is
			// rejected: "123" is skipped while "1.2.3" is kept.
			if (numbering.length() >= 3 && numbering.indexOf(".")==-1
					&& Int32.parse(numbering, 0) != 0) {
				//invalid header
				continue;
			}
			
			String key = CLRString.trimAll(txt);
			// Writes the numbering back to the paragraph before any node is built.
			p.setListString(listStringBuf.value);
			
			// Only known titles reuse an indexed node; other paragraphs always get a fresh node,
			// even when paragraphNodes holds one for them.
			if ( this.templateNodeMap.containsKey(key)  )
			{
				OutlineNode paraNode = paragraphNodes.get(p);
				if ( paraNode == null )
				{
					node = new OutlineNode();
					node.setTag(p);
					node.setParagraphId(p.getParagraphId());
					node.setOutline(p.getOutlineLevel());
					node.setText(key);
					node.setListString(listStringBuf.value, true);
					this.dataNodes.add(node);
					
					nodes.add(node);
				}else
				{
					paraNode.setText(key);
					paraNode.setListString(listStringBuf.value, true);
					
					nodes.add(paraNode);
				}
			}else
			{
				node = new OutlineNode();
				node.setTag(p);
				node.setParagraphId(p.getParagraphId());
				node.setOutline(p.getOutlineLevel());
				node.setText(key);
				node.setListString(listStringBuf.value, true);
				this.dataNodes.add(node);
				
				nodes.add(node);
			}
		}
			
		return nodes;
	}

	
	/**
	 * Collects the raw text of short paragraphs that look like numbered headings, using filters
	 * close to collectOutlineNodes but without nodes or a template. It sets the document field; a
	 * null document returns an empty set.
	 */
	public Set<String> loadOutlineLite(WordDocument wordDoc){
		document = wordDoc;
		
		Set<String> set = new HashSet<String>();
		
		if(document==null) return set; 
		
		List<TopVisualElement> elements = wordDoc.getTopVisualElements();
		
		// A fixed 50-character limit replaces the template-derived one.
		int maxTitle = 50;
		
		for(TopVisualElement tve: elements){
			WdParagraph p = null;
			if(tve instanceof WdParagraph){
				p = (WdParagraph) tve;
			}
			
			if(p==null) continue;
			String txt1 = p.getInnerText2();
			
			if(txt1.length() > maxTitle) continue;
			
			//增加针对页面引用的处理，比如X公司审计报告可能包含“五、审计报告 1-11” 
			boolean containRefPage = false;
			for (XdmElement titleEl : XdmHelper.GetTypedChildren(p,
					WordDocument.instrText)) {
				String txt2 = titleEl.getInnerText();
				
				if (txt2.contains("PAGEREF")) {
					containRefPage = true;
					break;
				}
			}
			
			if(containRefPage) continue;
			
			//MACROBUTTON
			if (txt1.startsWith("MACROBUTTON")) {
				p.setOutlineLevel(-1);
				continue;
			}
			
			// The numbering is stripped from the header text rather than from the inner text used
			// for the length check.
			String txt = p.getHeaderText();
			txt = StringHelper.trimAll(StringHelper.trimNumberHeader(txt, listStringBuf));
			
			if(txt.length() ==0 ) continue;
			if("审计报告".equals(txt) && StringUtils.isEmpty(listStringBuf.value)) continue;
			
			// 增加对报告编号的处理
			
			if (StringUtils.isEmpty(listStringBuf.value)) {
				listStringBuf.value = p.getListString();
			}
			
			// A null list string becomes empty, so the trim below cannot fail and such paragraphs
			// are skipped as unnumbered.
			if(listStringBuf.value==null) listStringBuf.value = "";
			
			String numbering = listStringBuf.value.trim();
			
			if (numbering.length() == 0)
				continue;
					
			// The digits-only check guards both numeric tests, so parseInt below only sees digit
			// strings.
			Pattern pattern = Pattern.compile("^[0-9]*$");
			Matcher isNum = pattern.matcher(numbering);
			
			if ( txt.startsWith("年") && numbering.length() == 4 && isNum.matches() && Integer.parseInt(numbering) != 0 )
				continue;
			
			// Skips all-digit numbering of three or more characters unless it is only zeros: "123"
			// is skipped, "000" is kept.
			if (numbering.length() >= 3 && isNum.matches()
					&& !StringUtils.containsOnly(numbering, '0')) {
				//invalid header
				continue;
			}
			
			// Adds the raw inner text, not the stripped heading text.
			set.add(txt1);
		}
		
		return set;
	}
}
