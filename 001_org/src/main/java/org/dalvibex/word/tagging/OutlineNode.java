/*
 * Represents one heading in a document outline tree: its text, level and list label, plus a tag
 * that usually holds the heading's Word paragraph. Children sit in a lazily created collection and
 * each child keeps a back-reference to its parent, which whoever adds the child must set, as load
 * and clone do. Navigation walks these lists, and the owner tree is found by climbing to an
 * OutlineRootNode ancestor. The matching methods pair a node from one tree with a node in another
 * by comparing pure text, aliases and sibling list formats. Several values are computed lazily and
 * cached: the outline index, pure text, list string and table list.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.custom.ItemAlias;
import org.dalvibex.word.utils.StringHelper;

import system.lang.CLRString;
import system.lang.Int32;
import system.lang.MutableString;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.util.Pair;
import system.xml.XmlBoolean;
import system.xmlmind.util.ArrayUtil;

 public class OutlineNode implements Cloneable
 {
 	public OutlineNode()
 	{
 	}
 	
 	/**
 	 * Filled by getTables and returned directly on later calls only when they pass optimize=true;
 	 * nothing shown ever clears it.
 	 */
 	private WdTable[] cachedTables;
 	
 	// 段落序号，文档中的先后顺序.
 	private double order;
 	
 	/**
 	 * Lazily takes the trailing number of the heading label; -2 means not computed yet. If the
 	 * paragraph has no list string, the number header trimmed off the text is used instead. The
 	 * label is scanned from the right: the first character with a number type fixes the type,
 	 * matching characters are prepended, and the scan stops at the first non-matching character
 	 * once digits are held. For "1.2.3", if digits share one type and the dot has none, this
 	 * collects "3" and stops at the dot. The result, including -1, stays cached even if the text
 	 * or list string later changes.
 	 */
 	public int getOutlineIndex()
 	{
 		if(outlineIndex != -2)
 		{
 			return outlineIndex;
 		}
 		// Set to -1 before the scan, so every path that finds no number caches "none" rather than
 		// recomputing.
 		outlineIndex = -1;
 		String numstr = getListString();
 		String type = null;
 		if(StringUtils.isEmpty(numstr))
 		{
 			MutableString para = new MutableString();
 			StringHelper.trimNumberHeader(getText(), para);
 			numstr = para.value;
 		}
 		if(!StringUtils.isEmpty(numstr))
 		{
 			String indexnum = "";
 			numstr = numstr.trim();
 			for(int i = numstr.length() - 1; i > -1; i--)
 			{
 				char nchar = numstr.charAt(i);
 				String ty = StringHelper.getNumberType(nchar);
 				if(type == null && !StringUtils.isEmpty(ty))
 				{
 					type = ty;
 				}
 				if(!StringUtils.isEmpty(ty) && ty == type)
 				{
 					indexnum = (new StringBuilder(String.valueOf(numstr.charAt(i)))).append(indexnum).toString();
 				} else
 				if(indexnum.length() > 0)
 				{
 					break;
 				}
 			}
 
 			outlineIndex = StringHelper.parseInt(indexnum, type);
 		}
 		return outlineIndex;
 	}
 
 	public double getOrder()
 	{
 		return order;
 	}
 	
 	/**
 	 * Compares with contains, so any ancestor whose pure text merely includes the given string
 	 * counts; this node's own text is not checked.
 	 */
 	public boolean isDecedantOf(String parent)
 	{
 		
 		for(OutlineNode node = getParentNode(); node != null;node = node.getParentNode())
 		{
 			if(node.getPureText().contains(parent))
 				return true;
 		}
 		return false;
 	}
 
 	public void setOrder(double value)
 	{
 		order = value;
 	}
 	
 	/**
 	 * Visual order: first child, otherwise next sibling, otherwise the parent's next sibling.
 	 * Unlike getNextNode it climbs at most to the grandparent, so deeper last-children return
 	 * null.
 	 */
 	@JsonIgnore
 	@com.fasterxml.jackson.annotation.JsonIgnore
 	public OutlineNode getNextNodeVisual()
 	{
 		if (getHasChildren())
         {
 			return nodes.get(0);
         }
 		OutlineNode parent = getParentNode();
 		if(parent != null)
 		{
 			int index = parent.getNodes().indexOf(this);
 			if(index != -1 && index < parent.getNodes().size() - 1)
 			{
 				return parent.getNodes().get(index + 1);
 			}
 			else
 			{
 				OutlineNode gparent = parent.getParentNode();
 				if(gparent != null)
 				{
 					int pindex = gparent.getNodes().indexOf(parent);
 					if(pindex != -1 && pindex < gparent.getNodes().size() - 1)
 					{
 						return gparent.getNodes().get(pindex + 1);
 					}		
 				}			
 			}	
 		}			
 		return null;
   }  
 	//求出outline在目录树中的最顶层父目录，如果没有父节点，则返回自身
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
 	public OutlineNode getTopLevel()
 	{
 		// The climb also stops below a missing parent that is level 0 or sits directly under the
 		// root or has no parent, so such placeholder headings are never returned as the top.
 		OutlineNode top = this;
 		while (!(top.getParentNode() instanceof OutlineRootNode) && top.getParentNode() != null)
         {
 			OutlineNode parent = top.getParentNode();
             if(parent.isMissing() && (parent.getOutline() == 0 || parent.getParentNode() == null || parent.getParentNode() instanceof OutlineRootNode))
             	break;
             top = parent;
         }
 		return top;
 	}
 	
 	public String getText()
 	{
 		return text;
 	}
 	
 	/**
 	 * Removes nodes whose level is not 0, whose text is empty and which have no children; level-0
 	 * nodes are kept even when empty. A node is tested before its children are pruned, so a parent
 	 * emptied in this pass is removed only on a later call. Returns true if anything was removed.
 	 */
 	boolean pruneEmpty()
 	{
 		
 		if(getOutline() != 0 && StringUtils.isEmpty(text) && (nodes == null || nodes.isEmpty()))
 		{
 			if(getParentNode() != null)
			{
 				getParentNode().removeChild(this);
 				return true;
 			}
 			return false;
 		}
 		boolean pruned = false;
 		// Iterates over a copy because children remove themselves from the live collection during
 		// the recursive calls.
 		Iterator<OutlineNode> nodeIterator = (new ArrayList<OutlineNode>(getNodes())).iterator();
 		while (nodeIterator.hasNext())
		{
 			OutlineNode child = nodeIterator.next();
 			// The call comes before the OR so every child is still visited after an earlier
 			// removal set pruned to true.
 			pruned =  child.pruneEmpty() || pruned;
 		}
 		return pruned;
 	}
 	
 	public void removeChild(OutlineNode node)
 	{
 		if(nodes != null && node != null)
 		{
 			nodes.remove(node);
 		}
 	}
 	
 
 	/**
 	 * Clears the pure-text cache so getPureText recomputes it; the cached list string and outline
 	 * index are not reset.
 	 */
 	public void setText(String value)
 	{
 		text = value;
 		pureText = null;
 	}
 
 	public final String getParentSectionTag()
 	{
 		return parentSectionTag;
 	}
 	
 	public final void setParentSectionTag(String value)
 	{
 		parentSectionTag = value;
 	}
 
 	@JsonIgnore
 	public final boolean isMegreReport2()
 	{
 		return megreReport2;
 	}
 	
 	
 	/**
 	 * Drops the first space-separated token, taken as the number label, and joins the rest with no
 	 * spaces before trimAll. Example: "1.2 Scope of work" splits into four tokens and yields
 	 * "Scopeofwork". Text with a single token is kept whole. Null text gives "" without caching
 	 * anything.
 	 */
 	@JsonIgnore
 	public String getPureText()
 	{
 		if(getText() == null)
 			return "";
 		if(pureText == null)
 		{
 			String[] vals = StringUtils.split(getText(), ' ');
 			StringBuilder sb = new StringBuilder();
 			if(vals.length >= 2)
 			{
 				for(int i = 1; i < vals.length; i++)
 				{
 					sb.append(vals[i]);
 				}
 				pureText = sb.toString();
 			}
 			else
 				pureText = getText();
 			pureText = StringHelper.trimAll(pureText);
 		}
 		
 		return pureText == null ? "" : pureText;
 	}
 	public final void setMegreReport2(boolean value)
 	{
 		megreReport2 = value;
 	}
 	
 	@JsonIgnore
 	public final boolean isMegreReport3()
 	{
 		return megreReport3;
 	}
 	
 	public final void setMegreReport3(boolean value)
 	{
 		megreReport3 = value;
 	}
 
 	@JsonIgnore
 	public final boolean getChecked()
 	{
 		return checked;
 	}
 	public void setChecked(boolean val)
 	{
 		checked = val;
 	}
 
 	@JsonIgnore
 	public final Object getTag()
 	{
 		return tag;
 	}
 	
 	public final void setTag(Object value)
 	{
 		tag = value;
 	}


 	@JsonIgnore
 	@com.fasterxml.jackson.annotation.JsonIgnore
 	public final WdParagraph getParagraph()
 	{
 		return tag instanceof WdParagraph ? (WdParagraph)tag : null;
 	}
 
 	public final String getParagraphId()
 	{
 		return paragraphId;
 	}
 	
 	public final void setParagraphId(String value)
 	{
 		paragraphId = value;
 	}
 	
 	public final boolean isStart()
     {
         return start;
     }
 	public final void setStart(boolean value)
     {
         start = value;
     }
     
 	public final boolean isEnd()
     {
         return end;
     }
 	public final void setEnd(boolean value)
     {
         end = value;
     }
     //大纲级别
 	public final int getOutline()
 	{
 		return outline;
 	}
     /**
      * An outline of -1 is the field default and means the level is unset; it inherits the
      * parent's raw level one step only, so it stays -1 when the parent is unset too.
      */
     public int getEffectiveLevel()
     {
     	int level = this.outline;
       if(level == -1 && getParentNode() != null)
       {
          level = getParentNode().getOutline();
       }
 
       return level;
     }
 
     public final void setOutline(int value)
     {
         outline = value;
     }
     //该大纲是否是报告中缺少的大纲（即报告中没有对应的大纲）
     public final boolean isMissing()
     {
         return missing;
     }
 
     public final void setMissing(boolean value)
     {
             missing = value;
     }
 	
     

 	/**
 	 * Writes one m:outline element holding level, text, and optional topCC and vanish attributes,
 	 * with the children nested recursively in list order; load reads the same attribute names
 	 * back.
 	 */
 	public void writeContent(XMLStreamWriter xmlWriter) throws XMLStreamException
 	{
     	xmlWriter.writeStartElement("m", "outline", "http://mapping.word.org/2014/outline");
     	xmlWriter.writeAttribute("level", new Integer(getOutline()).toString());
     	xmlWriter.writeAttribute("text", getText());
     	if(!StringUtils.isEmpty(getParentSectionTag()))
     		xmlWriter.writeAttribute("topCC", getParentSectionTag());
     	if(IsVanish())
     		xmlWriter.writeAttribute("vanish", "true");
     	if (getHasChildren())
         {
     		for (OutlineNode node : getNodes())
             {
     			node.writeContent(xmlWriter);
             }
         }
     	xmlWriter.writeEndElement();
     }    
 	
 	
 	/**
 	 * Nodes are equal when text and paragraph id match, the tags are the same object, and the
 	 * parents are equal in turn, all the way up. Two parentless nodes with matching fields are
 	 * therefore equal. hashCode uses only the text, so equal nodes always hash alike.
 	 */
 	@Override
 	public boolean equals(Object obj1)
 	{
 		OutlineNode node1 = obj1 instanceof OutlineNode ? (OutlineNode) obj1 : null;
 		if(node1 == null)
 			return false;
 		if(!StringUtils.equals(getText(), node1.getText()))
 			return false;
 		if(!StringUtils.equals(getParagraphId(), node1.getParagraphId()))
 			return false;
 		if(getTag() != node1.getTag())
 			return false;
 		OutlineNode pnode1 = getParentNode();
 		OutlineNode pnode2 = node1.getParentNode();
 		if(pnode1 == null && pnode2 == null)
 			return true;
 		if(pnode1 == null || pnode2 == null)
 			return false;
 		return pnode1.equals(pnode2);
 	}
 
 	@Override
 	public int hashCode()
 	{
 		return getText() != null ? getText().hashCode() : 0;
 	}
 	
 	/**
 	 * Object.clone copies the fields shallowly, so tag, parent, help lists and cached tables are
 	 * shared with the source. Only the children are cloned deeply and re-parented. The returned
 	 * top node still points at the original parent but is not in that parent's children.
 	 */
 	@Override
 	public Object clone() throws CloneNotSupportedException
 	{
 		Object cloneObj = super.clone();
 		OutlineNode newNode =  cloneObj instanceof OutlineNode ? (OutlineNode) cloneObj : null;
 		if(newNode == null)
 			return null;
 		// Without a fresh collection the clone would share the source's child list, and the
 		// additions below would change the original.
 		newNode.nodes = new OutlineNodeCollection(newNode);
 		for (Iterator<OutlineNode> iterator = this.getNodes().iterator() ;iterator.hasNext();)
 		{
 			OutlineNode src = iterator.next();
 			Object newObj = src.clone();
 			OutlineNode newChildNode = newObj instanceof OutlineNode? (OutlineNode) newObj : null;
 			if(newChildNode != null)	
 			{
 				newChildNode.setParentNode(newNode);
 				newNode.getNodes().add(newChildNode);
 			}
 		}
 		return newNode;
 	}
     /**
      * Creates the collection on first use. getHasChildren and hasChildren read the field
      * directly, so asking whether children exist never allocates one.
      */
     public final OutlineNodeCollection getNodes()
     {
         if (nodes == null)
         {
         	nodes = new OutlineNodeCollection(this);
         }
 
         return nodes;
     }
 
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
     public final OutlineNode getParentNode() 
     {
         return parentNode;
     }
 
     public final void setParentNode(OutlineNode value)
     {
             parentNode = value;
     }
 
 
  	/**
  	 * The search starts at the parent, so a node finds its tree only through an OutlineRootNode
  	 * ancestor; a detached node gets null.
  	 */
  	@JsonIgnore
  	@com.fasterxml.jackson.annotation.JsonIgnore
 	public OutlineTree getOwnerTree()
 	{
     	OutlineNode node = getParentNode();
         while (node != null)
         {
             OutlineRootNode nodetree = (OutlineRootNode )(node instanceof OutlineRootNode ? node : null);
             if (nodetree != null)	
             {
             	return nodetree.getOwnerTree();
             }
             node = node.getParentNode();
         }
         return null;
 	}    
     
 	/**
 	 * The owner tree is not stored, since getOwnerTree derives it from the ancestor root; this
 	 * setter has no effect.
 	 */
 	public void setOwnerTree(OutlineTree tree)
 	{
 		
 	}

 
     public final boolean getHasChildren()
     {
         if (nodes != null && nodes.size() > 0)
         {
 			return true;
         }
         return false;
    }
   
      public String getPageId()
     {
         return pageId;
     }
 
     public void setPageId(String value)
     {
             pageId = value;
     }
     
    @JsonIgnore
     public List<String> getHelpId()
     {
 		return helpIds;
     }
     
     @JsonIgnore
     public List<String> getHelpText()
     {
 		return helpTexts;
     }   
     
     /**
      * The lists start as null, so getHelpId and getHelpText return null until the first add.
      */
     public void addHelpId(String value)
     {
     	if(helpIds == null)
     		helpIds = new ArrayList<String>();
     	helpIds.add(value);
     }
     
     public void addHelpText(String value)
     {
     	if(helpTexts == null)
     		helpTexts = new ArrayList<String>();
     	helpTexts.add(value);
     }
 
     @JsonIgnore
     public int getStmtBookmark()
     {
 		return stmtBookmark;
     }
 
     @JsonIgnore
     public void setStmtBookmark(int value)
     {
     	stmtBookmark = value;
     }     
     
     
     public void removeAt(int index)
     {
     	getNodes().remove(index);
     }
 
     /**
      * Means "no children", not empty text.
      */
     @JsonIgnore
     public boolean isEmpty()
     {
         if (getNodes() == null || getNodes().isEmpty())
             return true;
         return false;
     }
     
     /**
      * Prefers the live paragraph's header text over the stored text, so the display can differ
      * from what writeContent saves.
      */
     @Override
     public String toString()
     {
     	if(getActiveParagraph() != null)
     		return getActiveParagraph().getHeaderText();
         String text = getText();
         if(text == null)
         	return "";
         return text;
    }   
     
     public boolean isDeleted()
     {
         return deleted;
     }
     
     /**
      * Detaches from the parent and marks the node deleted; a node without a parent is left
      * unchanged and not marked. The parent reference itself is kept.
      */
     public void delete()
     {
     	if(parentNode != null)
     	{
     		parentNode.removeChild(this);
     		deleted = true;
     	}
     }
 
     
     /**
      * First looks for a SectionNode among outline ancestors, stopping at the root. It then looks
      * for a WdContentControl among the XML ancestors of the tag element.
      */
     public boolean isInSection()
     {
 
         for (OutlineNode p = parentNode; p != null; p = p.getParentNode())
         {
         	if(p instanceof SectionNode)
         		return true;
             if(p instanceof OutlineRootNode)
             	break;
         }
         XdmElement e = (XdmElement) tag;
         if(e != null)
         {
 	        for(XdmElement p = e.getParent();p != null; p = p.getParent())
 	        	if(p instanceof WdContentControl)
 	        		return true;
         	return false;
         }
         return false;
     }    
     /**
      * StringUtils.equals treats two nulls as equal, so a null topCC matches any node in this
      * subtree that has no section tag.
      */
     public boolean containsOutline(String topCC) 
     {
     	if(StringUtils.equals(parentSectionTag, topCC))
     		return true;
         if (getHasChildren())
         {
             for ( OutlineNode node : nodes)
             {
             	if (node.containsOutline(topCC))
                     return true;
             }
         }
         return false;
     }    
     //显示完整大纲层级目录，如：xxx/xxx/xxx
     public String getFullHeader()
     {
     	// Builds the path from this node upward and stops before the root, whose text is left out.
     	// Example: B under A under the root gives "A/B". A chain with no root ancestor gets a
     	// leading slash.
     	StringBuilder sb = new StringBuilder();
     	OutlineNode node = this;
     	while(node != null)
     	{
     		sb.insert(0, node.getText());
     		node = node.getParentNode();
     		if(node instanceof OutlineRootNode)
     			break;
     		sb.insert(0, '/');
     	}
     	return sb.toString();
     }
 
     /**
      * Climbs until a node has a paragraph, whose owner document is used, or belongs to a tree
      * with an active document.
      */
     @JsonIgnore
     @com.fasterxml.jackson.annotation.JsonIgnore
     public WordDocument getActiveDocument()
     {
     	OutlineNode node = this;
     	while(node != null)
     	{
     		WdParagraph para = node.getParagraph();
     		if(para != null)
     			return para.getOwnerDocument();
     		OutlineTree tree = node.getOwnerTree();
     		if(tree != null && tree.getActiveDocument() != null)
     			return tree.getActiveDocument();
     		node = node.getParentNode();
     	}
         return null;
     }
     @JsonIgnore
     @com.fasterxml.jackson.annotation.JsonIgnore
 	public WdParagraph getActiveParagraph()
     {
         if(getTag() != null && getTag() instanceof WdParagraph)
         	return (WdParagraph) getTag();
     	return null;
     }
     
     //求出位于文档中的顺序
     public int getDocumentOrder(boolean optimize)
     {
     	// A node outside any tree can still report the document start as 0 and the document end as
     	// the maximum int. Otherwise the node's index in the tree's flattened list selects its
     	// entry in the parallel positions array.
     	OutlineTree tree = getOwnerTree();
     	if(tree == null)
     	{
     		if(this instanceof DocumentStartNode)
     			return 0;
     		if(this instanceof DocumentEndNode)
     			return Integer.MAX_VALUE;
     		return -1;
     	}
     	List<OutlineNode> outlineList = tree.getOutlineList(optimize);
     	int[] pos = tree.getOutlinePositions(optimize);
 		int index = outlineList.indexOf(this);
 		if(index == -1)
 			return -1;
 		return pos[index];
     }
 
     /**
      * Takes the tables lying strictly between this heading's position and the next differing
      * position in the tree, always using the optimized lists. Example: positions [0,5,5,12] at
      * index 1 give begin 5; index 2 shares 5 and is skipped, so end is 12. Tables at 6 and 10 are
      * taken, while 5 and 12 are not. The early break assumes the document lists tables in
      * document order.
      */
     public WdTable[] getTables(boolean optimize)
 	{
 		if(optimize && cachedTables != null)
 			return cachedTables;
 		
 		
 		WordDocument doc = getActiveDocument();
 		if(doc == null)
 			return WdTable.EMPTY;
 		OutlineTree outlineTree = getOwnerTree();
 		if(outlineTree == null)
 			return WdTable.EMPTY;
 		List<OutlineNode> outlineList = outlineTree.getOutlineList(true);
 		int[] pos = outlineTree.getOutlinePositions(true);
 		int index = outlineList.indexOf(this);
 		if(index == -1)
 			return WdTable.EMPTY;
 		int begin = pos[index];
 		int end = Integer.MAX_VALUE;
 		for(int i = index + 1; i < pos.length; i++)
 			if(pos[i] != begin)
 			{
 				end = pos[i];
 				break;
 			}
 		List<WdTable> tables = null;
 		for (WdTable table : doc.getTables())
 		{
 			if(begin < table.getDocumentOrder() && table.getDocumentOrder() < end)
 			{
 				if(tables == null)
 					tables = new ArrayList<WdTable>();
 				tables.add(table);
 			}
 			else if(table.getDocumentOrder() > end)
 				break;
 		}
 		cachedTables = tables == null ? WdTable.EMPTY : tables.toArray(new WdTable[tables.size()]);
 		return cachedTables;
 	}

 	@JsonIgnore
 	public boolean hasChildren()
 	{
     	if(nodes != null && nodes.size() > 0)
     	{
 			return true;
     	}
     	return false;
    }
     
 	public class NodePath extends ArrayList<OutlineNode>
     {
 		private static final long serialVersionUID = 1L;
     }
     
 	/**
 	 * Matches direct children only, by exact pure text. The fallback to cover-page children
 	 * applies only at the root, and only when the first cover match has children of its own.
 	 */
 	public List<OutlineNode> findChildNodes(String pureText, XmtTemplate template)
     {
 		List<OutlineNode> nodeValues = new ArrayList<OutlineNode>();
 		if(nodes == null)
 			return nodeValues;
 
 		for(OutlineNode node : getNodes())
 		{
 			if(StringUtils.equals(node.getPureText() , pureText))
 				nodeValues.add(node);
 		}
 		//根节点下找不到缺失的1级目录时，改用有子目录的封面节点
 		if(nodeValues.isEmpty() && this instanceof OutlineRootNode)
 		{
 			if("1级目录（缺失）".equals(pureText))
 			{
 				// This local shadows the children field inside the block.
 				List<OutlineNode> nodes = findChildNodes("封面", template);
 				if(nodes != null && !nodes.isEmpty() && !nodes.get(0).getNodes().isEmpty())
 					return nodes;
 			}
 		}
 		return nodeValues;
 	}
 
 	
 	
 	/**
 	 * Path index 0 is the deepest heading and higher indexes are its ancestors, so matching starts
 	 * at path[tail] among this node's children and recurses with tail-1 into each candidate. When
 	 * no child matches below the top of the path, this node is returned as the deepest match. An
 	 * unmatched top element yields null.
 	 */
 	public OutlineNode getMatchedOutlineNode(List<OutlineNode> path, int tail, XmtTemplate template)
 	{
 		OutlineNode node = path.get(tail);
 		List<OutlineNode> dests = findChildNodes(node.getPureText(), template);
 		if((dests == null || dests.size() == 0) && tail < path.size() - 1)
 		{
 			return this;
 		}
 		else
 		{
 			// When several children share the text, candidates are first grouped by the text of
 			// their nearest earlier sibling with a different list format. The group whose text
 			// also precedes the path node wins. Example: two "Overview" children preceded by "Part
 			// A" and "Part B"; if "Part B" comes before the path node, only the second remains.
 			if(dests != null && dests.size() > 1)
 			{
 				List<String> textList = new ArrayList<String>();
 				// 按前面不同列表格式的兄弟节点文本分组，用于消除歧义.
 				Map<String, OutlineNode[]> textMap = new HashMap<String, OutlineNode[]>();
 				for (OutlineNode n : dests)
 	    		{
 					String outlookText2 = n.getPrecedingDifferentFormatText();
 					if(StringUtils.isEmpty(outlookText2))
 						continue;
 					OutlineNode[] list2 = textMap.get(outlookText2);
 					if(list2 == null)
 					{
 						textMap.put(outlookText2, new OutlineNode[]{n});
 						continue;
 					}
 					textMap.put(outlookText2, (OutlineNode[])ArrayUtil.append(list2, n));
 	    		}
 				List<String> texts = node.getPrecedingPureTexts();
 				for(String text : texts)
 	    		{
 					OutlineNode[] lst2 = textMap.get(text);
 					if(lst2 != null)
 					{
 						// dests is a fresh list from findChildNodes, so clearing it changes no
 						// children collection.
 						dests.clear();
 						dests.addAll(Arrays.asList(lst2));
 						break;
 					}
 	    		}
				// If candidates remain tied and all share one list format, same-format siblings
				// before the path node are compared instead.
				if (dests.size() > 1)
 				{
 					boolean groupformat = true;
 					String lastText = dests.get(0).getListFormat();
 					
 					for (int i = 1; i < dests.size(); i++)
 					{
                         if (!StringUtils.equals(lastText, dests.get(i).getListFormat()))
                         {
                         	groupformat = false;
                         	break;
                         }
 					}
 					if (groupformat)
 					{
 						texts = node.getPrecedingSameFormatTexts(10);
 						if (texts.size() > 0)
 						{
 							for(String text : texts)
 							{
 								OutlineNode[] rows = new OutlineNode[dests.size()];
 								for (int i = 0; i < dests.size(); i++)
 								{
 									rows[i] = dests.get(i).getPreviousSibling();
 								}
 								// Steps back in lockstep through up to 10 previous siblings of
 								// every candidate. At each step it counts candidates whose sibling
 								// text equals the current path text, and exactly one hit picks
 								// that candidate.
 								for (int i = 0; i < 10; i++)
 								{
 									int m = 0;
 									OutlineNode n1 = null;
 									for (int j = 0; j < dests.size(); j++)
 										if(rows[j] != null && StringUtils.equals(rows[j].getPureText(), text))
 										{
 											m++;
 											n1 = dests.get(j);
 										}
 										
 									if (m == 1)
 									{
 										dests.clear();
 										dests.add(n1);
 										break;
 									}
 									for (int j = 0; j < dests.size(); j++)
 									{
 										rows[j] = rows[j] != null ? rows[j].getPreviousSibling() : null;
 									}
 								}
 								if (dests.size() == 1)
 									break;
 							}
 						}
 						
 					}
 				}
 			}
 			// Candidates are tried in order, and the first non-null result from the recursion is
 			// returned.
 			for (Iterator<OutlineNode> iterator = dests.iterator() ;iterator.hasNext();)
 			{
 				OutlineNode dest = iterator.next();
 				if(tail == 0)
 					return dest;
 				OutlineNode matchedNode = dest.getMatchedOutlineNode(path, tail - 1, template);
 				if(matchedNode != null)
 					return matchedNode;
 			}
 		}
 		
 		return null;
 	}
 	
	/**
	 * Every earlier sibling, nearest first, whose list format differs from this node's, skipping
	 * missing ones. The result is empty when this node has no list format.
	 */
	private List<String> getPrecedingPureTexts()
     {
    	List<String> texts = new ArrayList<String>();
    	int index ;
 		if(getParentNode() != null && (index = getParentNode().getNodes().indexOf(this)) != -1)
 		{
 			String format = getListFormat();
 			if(!StringUtils.isEmpty(format))
 			{
 				for(int i = index - 1; i > -1; i--)
 				{
 					OutlineNode node = getParentNode().getNodes().get(i);
 					if(node != null && !node.isMissing() && !StringUtils.equals(node.getListFormat(), format))
 					{
 						texts.add(node.getPureText());
 					}
 				}
 			}
 		}
 		return texts;
     }   	
 	
 	/**
 	 * Same-format earlier siblings, nearest first, capped at count and skipping missing ones.
 	 */
 	private List<String> getPrecedingSameFormatTexts(int count)
     {
    	List<String> texts = new ArrayList<String>();
    	int index ;
 		if(getParentNode() != null && (index = getParentNode().getNodes().indexOf(this)) != -1)
 		{
 			String format = getListFormat();
 			if(!StringUtils.isEmpty(format))
 			{
 				for(int i = index - 1; i > -1; i--)
 				{
 					OutlineNode node = getParentNode().getNodes().get(i);
 					if(node != null && !node.isMissing() && StringUtils.equals(node.getListFormat(), format))
 					{
 						texts.add(node.getPureText());
 						if(texts.size() >= count)
 							break;
 					}
 				}
 			}
 		}
 		return texts;
     }
 	
 	private String listString;
 	private String numFormat;
 	private String scenarioName;
 	private String scenarioKey;
 	private String scenarioValue;
 	private String listFormat;
 	
 	/**
 	 * Read from the paragraph once. A node without a paragraph caches "", so a paragraph attached
 	 * later is not consulted.
 	 */
 	public String getListString()
 	{
 		if(listString == null)
 		{
 			WdParagraph para = getActiveParagraph();
 			if(para != null)
 			{
 				
 				listString = para.getListString();
 			}
 			else
 			{
 				listString = "";
 			}
 		}
 			
 		return listString;
 	}
 	
 	public void setListString(String value)
 	{
 		listString = value;
 	}
 	/**
 	 * Builds a list-format pattern from the label. Whitespace is skipped, listed punctuation is
 	 * kept, and each number character becomes % plus its type; a run of digits collapses to one
 	 * entry when the type code is a single character. The scan stops at the first other character.
 	 * Separators are then stripped, so with type code T, "12.3" becomes "%T.%T" and finally
 	 * "%T%T". numFormat keeps the last type seen.
 	 */
 	public void setListString(String value, boolean useListFormat)
 	{
 		listString = value;
 		if(useListFormat && value != null)
 		{
 			StringBuilder sb = new StringBuilder();
 			for(int i = 0; i < value.length(); i++ )
 			{
 				char c = value.charAt(i);
 				if(CLRString.isWhitespace(c))
 					continue;
 				
 				if("．()（）,./:：、第节章注释[]【】".indexOf(c) != -1)
 				{
 					sb.append(c);
 					continue;
 				}
 				String fmt = StringHelper.getNumberType(Character.toString(c));
 				if(fmt.length() == 0)
 					break;
 				numFormat = fmt;
 				if(sb.length() < 2 || (sb.length() >= 2 && sb.charAt(sb.length() - 2) != '%'))
 					sb.append('%').append(fmt);
 			}
 			
 			for(int i = sb.length() - 1; i > -1; i--)
 			{
 				char c = sb.charAt(i);
 				if(c == ':' || c == '、' || c ==' ' || c ==  '.' || c == '：' || c == '．' || c == ':')
 					sb.delete(i, i + 1);
 			}
 			listFormat = sb.toString();
 		}
 	}
 	
 	
 	
 	public String getNumFormat()
 	{
 		return numFormat;
 	}
 	
 	public void setNumFormat(String value)
 	{
 		numFormat = value;
 	}
 	
 	public String getListFormat()
 	{
 		return listFormat;
 	}
 	
 	public void setListFormat(String value)
 	{
 		listFormat = value;
 	}
 	
 	public String getScenarioName()
 	{
 		return scenarioName;
 	}
 
 	public void setScenarioName(String value)
 	{
 		scenarioName = value;
 	}
 	
 	public String getScenarioKey()
 	{
 		return scenarioKey;
 	}
 
 	public void setScenarioKey(String value)
 	{
 		scenarioKey = value;
 	}
 	
 	public String getScenarioValue()
 	{
 		return scenarioValue;
 	}
 
 	public void setScenarioValue(String value)
 	{
 		scenarioValue = value;
 	}
 	
 	
 	public boolean IsVanish()
 	{
 		return vanish;
 	}
 	public void setIsVanish(boolean  val)
 	{
 		vanish = val;
 	}
 	
 	/**
 	 * Sets vanish only for a paragraph whose single element child is its properties element,
 	 * carrying keep-with-next and a hidden paragraph mark (rPr/vanish). It never clears the flag.
 	 */
 	public void checkParagraph(WdParagraph ph)
 	{
 		if(ph == null)
 			return;
 		
 		int countNodes = 0;
 		XdmElement pPr = null;
 		for (XdmNode node = ph.getFirstChild(); node != null; node = node.getNextSibling())
 		{
 			// The counter rises before the break, so a second element leaves it at 2 and the check
 			// after the loop fails.
 			if (node.isElement() && ++countNodes > 1)
 			{
 				break;
 			}
 			if(!node.isElement() || !(node instanceof XdmElement))
 				continue;
 			XdmElement element = (XdmElement) node;
 			if (element.getNodeName() == WordDocument.pPr)
 			{
 				pPr = element;
 				continue;
 			}
 		}
 		if (countNodes == 1 && pPr != null && pPr.element(WordDocument.keepNext) != null)
 		{
 			XdmElement rPr = pPr.element(WordDocument.rPr);
 			if(rPr != null && rPr.element(WordDocument.vanish) != null)
 			{
 				setIsVanish(true);
 			}
 				
 		}
 		
 	}
 	/**
 	 * Pre-order list with this node first, followed by each child immediately before its own
 	 * descendants.
 	 */
 	@JsonIgnore
 	@com.fasterxml.jackson.annotation.JsonIgnore
 	public List<OutlineNode> getOutlineList()
 	{
 		List<OutlineNode> outlineNodes = new ArrayList<OutlineNode>();
 		outlineNodes.add(this);
         for(OutlineNode node : getNodes())
         {
             outlineNodes.add(node);
             if (node.hasChildren())
             {
                 addDescendants(node, outlineNodes);                
             }
         }
         return outlineNodes;
 	}
 	
 	private void addDescendants(OutlineNode node, List<OutlineNode> outlineNodes)
 	{
 	    for(OutlineNode child : node.getNodes())
 	    {
 	    	outlineNodes.add(child);
 	        if (child.hasChildren())
 	        {
 	            addDescendants(child, outlineNodes);                
 	        }
 	    }
 	}    
 	
 
 	/**
 	 * Next sibling, or else the next sibling of the nearest ancestor that has one. Children are
 	 * skipped, so the result is the first node after this whole subtree.
 	 */
 	@JsonIgnore
 	@com.fasterxml.jackson.annotation.JsonIgnore
 	public OutlineNode getNextNode()
 	{
 		OutlineNode parent = getParentNode();
 		if(parent != null)
 		{
 			int index = parent.getNodes().indexOf(this);
 			if(index != -1 && index < parent.getNodes().size() - 1)
 			{
 				return parent.getNodes().get(index + 1);
 			}
 			else
 			{
 				return parent.getNextNode();
 			}	
 		}			
 		return null;		
 	}
 
 	/**
 	 * Depth-first; only missing nodes are descended into, and a present child is returned before
 	 * its own children are examined.
 	 */
 	@JsonIgnore
 	@com.fasterxml.jackson.annotation.JsonIgnore
 	public OutlineNode getFirstExistsNode()
 	{
 		for(OutlineNode node : getNodes())
 		{
 			if(!node.isMissing())
 				return node;
 			OutlineNode subnode = node.getFirstExistsNode();
 			if(subnode != null)
 				return subnode;
 		}
 		return null;
 	}
 
 	@JsonIgnore
 	@com.fasterxml.jackson.annotation.JsonIgnore
 	public List<TopVisualElement> getOutlineContent()
 	{
 		return collectVisualElements(null, false);
 	}
 
 	
 	/**
 	 * A node without a paragraph contributes only its children's content, each child listing its
 	 * own paragraph. Otherwise it takes top-level document elements after its paragraph up to the
 	 * next existing heading's paragraph. Because getNextNode skips this node's children, their
 	 * headings and content fall inside the range. With no next heading, a DocumentEndNode, or an
 	 * unfound paragraph, the range runs to the end.
 	 */
 	List<TopVisualElement> collectVisualElements(List<TopVisualElement> list, boolean containSelf)
 	{
 		if (list == null)
 			list = new ArrayList<TopVisualElement>();
 		OutlineNode root = getParentNode();
 		if (getActiveParagraph() == null)
 		{
 			for (OutlineNode child : getNodes())
 			{
 				child.collectVisualElements(list, true);
 			}
 			return list;
 		}
 		if (containSelf)
 			list.add(getActiveParagraph());
 		List<TopVisualElement> vlist = getActiveParagraph().getOwnerDocument().getTopVisualElements();
 		int start = vlist.indexOf(getActiveParagraph());
 		if (start == -1)
 			return list;
 		OutlineNode node = getNextNode();
 		if (node != null && node.isMissing())
 			node = node.getFirstExistsNode();
 		if (node instanceof DocumentEndNode)
 			node = null;
 		int end = (node == null ) || (node.getActiveParagraph() == null) ? Integer.MAX_VALUE : vlist.indexOf(node.getActiveParagraph());
 		if (end == -1)
 			end = Integer.MAX_VALUE;
 		for (int i = start + 1; i < end && i < vlist.size(); i++)
 		{
 			list.add(vlist.get(i));
 		}
 		return list;
 	}
 	
 	//称为祖先，是指this是到根节点路径上的节点（可以是parent或者parent根的节点）
 	public boolean isAncestorOf(OutlineNode node)
 	{
 		// Strict: a node is not its own ancestor, and a null node gives false.
 		for(OutlineNode parent = node != null ? node.getParentNode(): null;parent != null; parent = parent.getParentNode())
 			if(parent == this) return true;
 		return false;
 	}
 
 	/**
 	 * Text of the nearest earlier non-missing sibling whose list format differs. Null when there
 	 * is none, when there is no parent, or when this node has no list format.
 	 */
 	String getPrecedingDifferentFormatText()
 	{
 		int pos;
 		if(getParentNode() != null && (pos = getParentNode().getNodes().indexOf(this)) != -1)
 		{
 			String fmt = getListFormat();
 			if(!StringUtils.isEmpty(fmt))
 			{
 				for(int i = pos - 1; i > -1; i--)
 				{
 					OutlineNode node = getParentNode().getNodes().get(i);
 					if(node != null && !node.isMissing() && !StringUtils.equals(node.getListFormat(), fmt))
 					{
 						return node.getPureText();
 					}
 				}
 			}
 		}
 		return null;
     }    
 	
 	private boolean vanish;
 	
	@JsonIgnore
 	@com.fasterxml.jackson.annotation.JsonIgnore
 	public OutlineNode getPreviousSibling()
 	{
 		if(getParentNode() != null)
 		{
 			int pos = getParentNode().getNodes().indexOf(this);
 			if(pos > 0)
 				return getParentNode().getNodes().get(pos - 1);
 		}
 		return null;
 	}
 	
 	/**
 	 * Maps the pure text through the template alias table when it has an entry, so differently
 	 * worded headings can compare equal.
 	 */
 	private String getAliasedText(ItemAlias alias)
 	{
 		String text = getPureText();
 		if(alias != null && alias.containsKey(text))
 			return alias.get(text);
 		return text;
 	}
 	
 
 	public OutlineNode findChildNode(String pureText)
 	{
 		if(nodes == null)
 			return null;
 		
 		for (OutlineNode node : getNodes())
 		{
 			if(StringUtils.equals(node.getPureText(), pureText))
 				return node;
 		}
 		return null;
 	}
 	/**
 	 * Candidates are children whose aliased text equals the node's aliased text, and a single
 	 * candidate is returned at once. A DocumentStartNode without matches falls back to a missing
 	 * level-0 first child. Ties are broken by equal preceding different-format text, then by the
 	 * node's earlier siblings or parent text matching a candidate's preceding text. The first
 	 * candidate is the last resort, and null is returned when there is none.
 	 */
 	public OutlineNode findChildNode(OutlineNode node, XmtTemplate template)
 	{
 		if(nodes == null)
 			return null;
 		ItemAlias alias = template != null ? template.getAlias(null) : null;
 		String aliasText1 = node.getAliasedText(alias);
 		List<OutlineNode> diffLists = new ArrayList<OutlineNode>();
 		for (OutlineNode node1 : getNodes())
 		{
 			String aliasText2 = node1.getAliasedText(alias);
 			if(StringUtils.equals(aliasText2, aliasText1))
 				diffLists.add(node1);
 		}
 		if(diffLists.isEmpty() && node instanceof DocumentStartNode && !getNodes().isEmpty())
 		{
 			//文档开始节点无匹配时，取缺失的0级首个子节点
 			OutlineNode mergedNode = getNodes().get(0);
 			if(mergedNode.getOutline() == 0 && mergedNode.isMissing())
 				return mergedNode;
 		}
 		if(diffLists.size() == 1)
 		{
 			return diffLists.get(0);
 		}
 		String nodePreviousText = node.getPrecedingDifferentFormatText();
 		if(!StringUtils.isEmpty(nodePreviousText)) 
 		{
 			for (OutlineNode node2 : diffLists)
             {
                 if (StringUtils.equals(node2.getPrecedingDifferentFormatText(), nodePreviousText))
                 {
                     return node2;
                 }
             }
 
         }
 		String[] texts = new String[diffLists.size()];
 		boolean isFormat = false;
 		int pos = -1;
 		for (OutlineNode node3 : diffLists)
         {
 			pos++;
             texts[pos] = node3.getPrecedingDifferentFormatText() ;
             if (!StringUtils.isEmpty(texts[pos]))
             	isFormat = true;
         }
 		if(isFormat)
 		{
 			// The walk stops at an empty-text sibling or one with the searched text, so it never
 			// passes an earlier occurrence of the same heading.
 			OutlineNode node3 = node.getPreviousSibling();
 			while (node3 != null)
 			{
 				String pretext = node3.getPureText();
 				if(StringUtils.isEmpty(pretext) || StringUtils.equals(pretext, aliasText1))
 					break;
 				for(int i = 0 ; i < texts.length;i++)
 				{
 					if(StringUtils.equals(pretext, texts[i]))
 						return diffLists.get(i);
 				}
 				
 				node3 = node3.getPreviousSibling();
 			}
 			if(node.getParentNode() != null)	
 			{
 				String prevText = node.getParentNode().getPureText();
 				if(!StringUtils.isEmpty(prevText))
 					for(int i = 0 ; i < texts.length;i++)
 					{
 						if(StringUtils.equals(prevText, texts[i]))
 							return diffLists.get(i);
 					}
 
 			}
 					
 		}
 		
 		if(diffLists.size() > 0)
 			return diffLists.get(0);
 		return null;
 	}
 
 	/**
 	 * Children are built by the tree's createNode, so the tree chooses each subclass. Each child
 	 * loads its subtree before its parent is set, so its parent is null during its own load. A
 	 * miss attribute overrides missing only when present, and vanish is only ever set, never
 	 * cleared.
 	 */
 	public void load(XdmElement element, OutlineTree outlineTree)
 	{
 		setText(element.getAttributeValue("text"));
 		setOutline(Int32.parse(element.getAttributeValue("level"), 9));
 		setParentSectionTag(element.getAttributeValue("topCC"));
 		String missing = element.getAttributeValue("miss");
 		if(!StringUtils.isEmpty(missing))
 			setMissing(missing.equals("true"));
 		boolean isVanish = XmlBoolean.valueOf(element.getAttributeValue("vanish"));
 		if (isVanish)
 		{
 			setIsVanish(true);
 		}
 		for(XdmNode node = element.getFirstChild();node != null;node = node.getNextSibling())
 		{
 			if(node.isElement())
 			{
 				OutlineNode subNode = outlineTree.createNode((XdmElement) node);
 				subNode.load((XdmElement) node, outlineTree);
 				subNode.setParentNode(this);
 				getNodes().add(subNode);
 			}
 		}
 	}
 	
 	/**
 	 * Returns the most frequent non-empty list format among the children, or null when none has
 	 * one. Example: "%T." twice and "(%T)" once gives "%T.". Ties go to whichever HashMap entry
 	 * comes first.
 	 */
 	public String getChildListFormat()
 	{
 		Map<String, Integer> formats =  new HashMap<String, Integer>();
 		for(OutlineNode node : getNodes())
 		{
 			String format = node.getListFormat();
 			if(!StringUtils.isEmpty(format))
 			{
 				Integer val = formats.get(format);
 				formats.put(format, val == null ? 1 : val.intValue() + 1);
 			}
 		}
 		int max = 0;
 		String maxFormat = null;
 		for(Map.Entry<String, Integer> entry : formats.entrySet())
 		{
 			if(entry.getValue() > max)
 			{
 				max = entry.getValue();
 				maxFormat = entry.getKey();
 			}
 		}
 		return maxFormat;
 	}
 	//沿路径从tail向前逐级匹配子目录，返回匹配到的目录节点与对应的路径节点
 	public Pair<OutlineNode, OutlineNode> getMatchedHeader(List<OutlineNode> path, int tail, XmtTemplate template)
 	{
 		
 		// Matches like getMatchedOutlineNode but without tie-breaking, taking candidates in child
 		// order. The pair's second value is always the path element matched by the first, so a
 		// partial match returns this node with path[tail+1].
 		OutlineNode node = path.get(tail );
 		List<OutlineNode> dests = findChildNodes(node.getPureText(),template);
 		if((dests == null || dests.size() == 0) && tail < path.size() - 1)
 		{
 			return new Pair<OutlineNode, OutlineNode>(this, path.get(tail + 1));
 		}
 		else
 		{
 			for(OutlineNode dest : dests)
 			{
 
 				if(tail == 0)
 					return new Pair<OutlineNode, OutlineNode>(dest, path.get(tail));
 				Pair<OutlineNode, OutlineNode> matchedPair = dest.getMatchedHeader(path, tail - 1,template);
 				if(matchedPair != null)
 					return matchedPair;
 			}
 			
 		}
 		return null;
 
 	}
     private String text;
     /**
      * -1 means unset; getEffectiveLevel then borrows the parent's level.
      */
     private int outline = -1;
     private String paragraphId;
     /**
      * Usually a WdParagraph; isInSection casts it to XdmElement.
      */
     private Object tag;
     private boolean start;
     private boolean end;
     private boolean missing;
     private OutlineNodeCollection nodes;   
     private OutlineNode parentNode;
     /**
      * -2 marks "not computed" for getOutlineIndex, distinct from -1 for "no number".
      */
     private int outlineIndex = -2;
     private String parentSectionTag;
     private boolean megreReport2;
     /**
      * Cache for getPureText, reset by setText.
      */
     private String pureText;
     private boolean megreReport3;
     private boolean checked;
     private String pageId;
     private List<String> helpIds; 
     private List<String> helpTexts; 
     private int stmtBookmark;
     private boolean deleted;
 
 }
