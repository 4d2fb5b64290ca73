/*
 * Static helpers for walking and querying a Word document held as an XDM tree, in which Word parts
 * appear as typed nodes: paragraphs, tables, rows, cells and content controls. Most methods follow
 * first-child and next-sibling links. They either go down to collect the nearest matching elements
 * or climb getParent to find an enclosing paragraph, row, cell, table, control or mapped section.
 * getAllRunText flattens runs into a StringBuilder, skipping hidden and deleted content and some
 * field codes. getSelect links the tree to the document mapping: it binds the text of sub-item
 * controls into a compiled formula and looks up the resulting option id in the template.
 * Collection methods take an optional caller-owned list, fill it and return it; the logger is the
 * only shared state.
 */
package org.dalvibex.word.utils;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.Fact;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.report.DataFixer;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.TopVisualElement;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdCellControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdFieldType;
import org.dalvibex.word.tagging.WdFldChar;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.ControlFormulaContext;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.template.mapping.TaggingType;

import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.CompilationException;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Expression;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;
import system.qizx.xdm.BasicNode;
import system.qizx.xdm.IQName;
import system.qizx.xdm.NodeFilter;
import system.qizx.xdm.NodeSequenceBase;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.ResultSequence;
import system.xml.XmlBoolean;

public class XdmHelper {
	
	/**
	 * Used only by getSelect, to log a failed option lookup together with the item name.
	 */
	private static final Logger logger = Logger.getLogger(XdmHelper.class);
	
	/**
	 * Scans only the direct children of curr and returns the first one with node nature 2 whose
	 * local name equals localName; the namespace is ignored. A null curr or null localName gives
	 * null, and grandchildren are never visited.
	 */
	public static XdmElement element(XdmNode curr, String localName) {
		if(localName==null) return null; 		
		if(curr!=null){
			XdmNode child = curr.getFirstChild();
			while(child!=null){				
				if(child.getNodeNature()==2 && localName.equals(child.getLocalName()))
					return (XdmElement)child;
				child = child.getNextSibling();
			}
		}
		return null;
	}	
	
	/**
	 * A missing or empty priority attribute gives 0, and 0 is also the fallback handed to
	 * Int32.parse for text it cannot read.
	 */
	public static int getContentPriority(Fact f)
	{
		int priority = 0;
		String buff = f.getAttributeValue(WordDocument.gbiccPriority);
		if(!StringUtils.isEmpty(buff))
		{
			priority = Int32.parse(buff,0);
		}
		return priority;
	}

	/**
	 * Starts at curr itself and keeps overwriting the result at each TopVisualElement while the
	 * nodes are elements, so the outermost one wins, not the nearest. Example: curr ->
	 * A(TopVisual) -> B -> C(TopVisual) -> document returns C.
	 */
	public static TopVisualElement getParentTopVisualElement(XdmElement curr) {
		TopVisualElement parent = null;
		XdmElement p = curr;
		while(p!=null && p.getNodeType()==XdmNodeType.Element){
			TopVisualElement tbl = (p instanceof TopVisualElement) ? (TopVisualElement)p : null;
			if(tbl!=null){
				parent = tbl;
			}
			p = p.getParent();
		}
		return parent;
	}
	
    /**
     * Masking with 0xFF reads a negative byte as 0..255; for example (byte)-1 gives 255.
     */
    public static int getUnsignedByte(byte data)
    {
        return data & 0xFF;
    }
 
    /**
     * The 0xFFFF mask maps negative shorts into 0..65535; for example -1 gives 65535.
     */
    public static int getUnsignedShort(short data)
    {
        return data & 0xFFFF;
    }
 
    /**
     * The long mask stops sign extension, so -1 gives 4294967295 instead of -1.
     */
    public static long getUnsignedInt(int data)
    {
        return data & 0xFFFFFFFFL;
    } 
    
    /**
     * Prints two unsigned conversions and three normalizeConceptName results to standard output.
     */
    public static void main(String[] args)
    {
    	byte b = (byte)0xA2;
    	System.out.println(getUnsignedInt(-1737615729));
    	System.out.println(getUnsignedShort((short)-23902));
    	
    	// The quotes are dropped and each letter after a quote is capitalized, giving
    	// ...OnTheNonStandardOpinionAuditReportOfAccountingFirmsAbstract.
    	String qName = normalizeConceptName("ExplanationOfTheCompanyOnThe\"nonStandardOpinionAuditReport\"OfAccountingFirmsAbstract");
    	System.out.println(qName);
    	// The ampersand and the straight apostrophe are removed, giving
    	// AccountingPolicyForInternalRDExpenditureAbstract.
    	qName = normalizeConceptName("AccountingPolicyForInternalR&DExpen'ditureAbstract");
    	System.out.println(qName);
    	// The typographic apostrophe is removed, so the ending becomes AmountOfOwnerSEquity; there
    	// is no colon and the first character is a letter, so no C is added.
    	qName = normalizeConceptName("eid_ApplicabilityChangesInShareCapitalDueToNewStockIssuanceAdditionalIssuanceAllotmentExerciseOfEquityIncentivesRepurchaseAndOtherReasonsOnDisclosureDateOfReportWhichAffectAmountOfOwner’SEquity");
    	System.out.println(qName);
    }
    
	/**
	 * Two-level lookup. It finds the first child named localName, then the first child of that
	 * element named localName2. Only the first localName match is searched, so a later same-named
	 * sibling that holds localName2 is not considered. A miss at either level gives null.
	 */
	public static XdmElement element(XdmNode curr, String localName, String localName2) {
		if(localName==null) return null; 
		if(curr!=null){
			XdmNode child = curr.getFirstChild();
			XdmElement root = null;
			while(child!=null){				
				if(child.getNodeNature()==2 && localName.equals(child.getLocalName()))
				{
					root = (XdmElement)child;
					break;
				}
					
				child = child.getNextSibling();
			}
			if(root!=null){
				child = root.getFirstChild();
				while(child!=null){				
					if(child.getNodeNature()==2 && localName2.equals(child.getLocalName()))
						return (XdmElement)child;
					child = child.getNextSibling();
				}
			}
		}
		return null;
	}	
	
	/**
	 * Compares full node names (namespace and local part) rather than local names.
	 */
	public static XdmElement element(XdmNode curr, QName localName,QName localName2) {
		if(localName==null) return null; 
		if(curr!=null){
			XdmNode child = curr.getFirstChild();
			XdmElement root = null;
			while(child!=null){				
				if(child.getNodeNature()==2 && localName.equals(child.getNodeName()))
				{
					root = (XdmElement)child;
					break;
				}
					
				child = child.getNextSibling();
			}
			// A null second name turns this into a one-level QName lookup that returns the first
			// match, or null.
			if(localName2==null) return root;
			if(root!=null){
				child = root.getFirstChild();
				while(child!=null){				
					if(child.getNodeNature()==2 && localName2.equals(child.getNodeName()))
						return (XdmElement)child;
					child = child.getNextSibling();
				}
			}
		}
		return null;
	}	
	
	/**
	 * Skips text and other nodes and returns the first child with node nature 2; a null curr or no
	 * such child gives null.
	 */
	public static XdmElement firstElement(XdmNode curr) {
		if(curr!=null){
			XdmNode child = curr.getFirstChild();
			XdmElement root = null;
			while(child!=null){				
				if(child.getNodeNature()==2)
				{
					root = (XdmElement)child;
					break;
				}
				child = child.getNextSibling();
			}
			return root;
		}
		return null;
	}

	/**
	 * Compares by identity while climbing from child's parent, so child itself does not count:
	 * passing the same element twice gives false.
	 */
	public static boolean isDecedantOf(XdmElement child, XdmElement parent) {
		XdmElement p = child.getParent();
		while(p!=null){
			if(p==parent) return true;
			p = p.getParent();
		}
		return false;
	}
	/**
	 * The XDM getDescendants call with an ElementNameFilter does the matching; this loop only
	 * drains the sequence and keeps node items. The unchecked cast to T relies on every matched
	 * element being of the caller's type. An evaluation error is printed and the elements gathered
	 * so far are returned.
	 */
	public static <T extends XdmElement> List<T> descendants(XdmElement thisElement, QName ename){
		List<T> ret = new ArrayList<T>();
		NodeSequenceBase results = thisElement.getDescendants(new ElementNameFilter(ename));
		try {
			XdmElement node;
			// next() advances the sequence, and isNode() guards the getNode() cast against atomic
			// items.
			while (results.next()) {
				if(results.isNode()){
					node = (XdmElement)results.getNode();
					if(node!=null)
						ret.add((T)node);
				}
			}		
		} catch (EvaluationException e) {
			e.printStackTrace();
		}
		return ret;

	}
	/**
	 * Same search as descendants, but it returns the first matched element in sequence order. No
	 * match or an evaluation error gives null.
	 */
	public static XdmElement descendantAny(XdmElement thisElement, QName ename){
		NodeSequenceBase results = thisElement.getDescendants(new ElementNameFilter(ename));
		try {
			XdmElement node;
			while (results.next()) {
				if(results.isNode()){
					node = (XdmElement)results.getNode();
					if(node!=null)
						return node;
				}
			}		
		} catch (EvaluationException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Like descendantAny, but getChildren limits the match to direct children of thisElement.
	 */
	public static XdmElement childrenAny(XdmElement thisElement, QName ename){
		NodeSequenceBase results = thisElement.getChildren(new ElementNameFilter(ename));
		try {
			XdmElement node;
			while (results.next()) {
				if(results.isNode()){
					node = (XdmElement)results.getNode();
					if(node!=null)
						return node;
				}
			}		
		} catch (EvaluationException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Recursive pre-order search comparing full QNames. An earlier sibling's whole subtree is
	 * searched before the next sibling. Example: for children A (which holds a grandchild X) and
	 * then X, the grandchild under A is returned. thisElement itself is not compared.
	 */
	public static XdmElement findAnyDescendant(XdmNode thisElement,QName ename)
	{
		XdmNode firstChild =null;
		firstChild = thisElement.getFirstChild();
		while(firstChild!=null)
		{
			if(firstChild.isElement())
			{
				if(firstChild.getNodeName().equals(ename))
					return (XdmElement)firstChild;
				else
				{
					XdmElement e = findAnyDescendant(firstChild,ename);
					if(e!=null) return e;
				}
			}
			firstChild =firstChild.getNextSibling();
		}
		return null;
	}
	
	/**
	 * Same depth-first walk as findAnyDescendant, but it only reports whether any descendant
	 * element has the QName; the walk stops at the first hit.
	 */
	public static boolean hasNodeType(XdmElement thisElement,QName ename)
	{
		XdmNode firstChild =null;
		firstChild = thisElement.getFirstChild();
		XdmElement e =null;
		while(firstChild!=null)
		{
			if(firstChild.isElement())
			{
				e =(XdmElement)firstChild;
				if(e!=null)
				{
					if(firstChild.getNodeName().equals(ename))
						return true;
					else
						if(hasNodeType(e,ename)) return true;
				}
			}
			firstChild =firstChild.getNextSibling();
		}
		return false;
	}
	
	/**
	 * True as soon as any descendant element of thisElement, not thisElement itself, is a
	 * WdContentControl; the recursion stops at the first hit.
	 */
	public static boolean containsControl(XdmElement thisElement)
	{
		XdmNode firstChild =null;
		firstChild = thisElement.getFirstChild();
		XdmElement e =null;
		while(firstChild!=null)
		{
			if(firstChild.isElement())
			{
				e =(XdmElement)firstChild;
				if(e!=null)
				{
					if(e instanceof WdContentControl)
						return true;
					else
						if(containsControl(e)) return true;
				}
			}
			firstChild =firstChild.getNextSibling();
		}
		return false;
	}
	
	/**
	 * Capitalized varargs alias that delegates to element(curr, String[]).
	 */
	@Deprecated
	public static XdmElement Element(XdmNode curr, String... localNames) {
		return element(curr, localNames);
	}
	/**
	 * Follows a path of local names one level at a time, taking the first matching child at each
	 * step; for example {"sdtPr","tag"} finds curr/sdtPr/tag. A non-element curr or a miss at any
	 * step gives null, and an empty array returns curr itself.
	 */
	public static XdmElement element(XdmNode curr, String[] localNames) {
		if (curr instanceof XdmElement) {
			XdmElement _curr = (XdmElement) curr;
			for (String localName : localNames) {
				_curr = element(_curr, localName);
				if (_curr == null) {
					return null;
				}
			}
			return _curr;
		}
		return null;
	}
	
	/**
	 * Unlike element(curr, String[]), this keeps every matching child at each level, so all
	 * branches are followed. list holds the current level and tmp the next. Example: path
	 * {"tr","tc"} on a table with 2 rows of 3 cells returns all 6 cells. A null or non-element
	 * curr, or an empty path, gives an empty list.
	 */
	public static List<XdmElement> selectElements(XdmNode curr,
			String[] xpath) {
		List<XdmElement> list = new ArrayList<>();
		if (curr == null || !curr.isElement())
			return list;
		list.add((XdmElement)curr);
		List<XdmElement> tmp = new ArrayList<>();
		for(int i=0;i<xpath.length;i++)
		{
			String localName = xpath[i];
			for (XdmElement parent : list) {
				XdmNode child = parent.getFirstChild();
				while (child != null) {
					if (child.isElement()) {
						if (child.getLocalName().equals(localName)) {
							tmp.add((XdmElement)child);
						}
					}
					child = child.getNextSibling();
				}
			}
			// A level with no matches ends the search. The code after the loop clears list, so no
			// partial path result reaches the caller.
			if(tmp.size()==0) break;
			// On the last step tmp is returned directly as the final level's matches.
			if(i==xpath.length-1) return tmp;
			// The next level becomes the current one, and tmp is emptied so it can collect the
			// following level.
			list.clear();
			list.addAll(tmp);
			tmp.clear();
		}
		list.clear();
		return list;	
	}
	
	/**
	 * QName version of the path lookup. Each step uses XdmElement.element, and a null or
	 * non-element curr gives null.
	 */
	public static XdmElement element(XdmNode curr, QName[] localNames) {
		if (curr != null && curr.isElement()) {
			XdmElement _curr = (XdmElement) curr;
			for (QName localName : localNames) {
				_curr = _curr.element(localName);
				if (_curr == null) {
					return null;
				}
			}
			return _curr;
		}
		return null;
	}
	
	/**
	 * Only the direct children of curr are scanned, comparing full QNames. Matching nodes that are
	 * not XdmElement are left out, and a null or non-element curr gives an empty list.
	 */
	public static List<XdmElement> getElementsByTagName(XdmNode curr,
			QName childName) {
		List<XdmElement> list = new ArrayList<XdmElement>();
		if (curr != null && curr.isElement()) {
			XdmNode child = curr.getFirstChild();
			while (child != null) {
				if(child!=null && child.getNodeName().equals(childName)){
					if(child instanceof XdmElement)
						list.add((XdmElement)child);
				}
				child = child.getNextSibling();
			}
			return list;
		}
		return list;
	}	
	
	/**
	 * 获取下属指定局部名字的元素
	 * 
	 * @param <T>
	 * @param curr
	 * @param localName
	 * 
	 * @return
	 */
	public static <T extends XdmElement> List<T> GetTypedChildren(XdmElement curr,String localName)
	{
		// Capitalized alias; gives the same result as getTypedChildren.
		return getTypedChildren(curr, localName);
	}
	/**
	 * 异常别丢出
	 * @param curr
	 * @param localName
	 * @return
	 */
	public static <T extends XdmElement> List<T> getTypedChildren(XdmElement curr,
			String localName) {
		// Collects the nearest elements with this local name. A matching element is added and its
		// own subtree is not searched, so matches nested inside it are skipped. Example: from a
		// body holding sdt > sdtContent > p > sdt, a search for "sdt" returns only the outer sdt.
		// Any exception, including a null curr, returns what was collected so far.
		List<T> list = new ArrayList<T>();
		try 
		{

			XdmNode child = curr.getFirstChild();
			while (child != null) {
				if (child.isElement() ) {
					if(!localName.equals(child.getLocalName()))
					{
						XdmNode descendant = child.getFirstChild();
						while(descendant!=null)
						{
							if (descendant.isElement() ) {
								if(!localName.equals(descendant.getLocalName()))
								{
									collectTypedChildren(descendant,localName,list);
								}
								else
									list.add((T)descendant);								
							}
							descendant = descendant.getNextSibling();
						}
					}
					else
						list.add((T)child);
					
				}				
				child = child.getNextSibling();
			}
			return list;
		} 
		catch (Exception e) {
			return list;
		}
	}
	
	/**
	 * 迭代收集未知深度的指定元素
	 * @param curr
	 * @param localName
	 * @param list
	 * @throws DataModelException
	 */
	static<T extends XdmElement> void collectTypedChildren(XdmNode curr,String localName,List<T> list) throws DataModelException
	{
		// Recursive worker with the same nearest-match rule. A non-matching child has its own
		// children checked inline, and a non-matching grandchild is recursed into, so each call
		// covers two tree levels. A DataModelException propagates to getTypedChildren's catch.
		XdmNode child = curr.getFirstChild();
		while(child!=null)
		{
			if (child.isElement() ) {
				if(!localName.equals(child.getLocalName()))
				{
					XdmNode descendant = child.getFirstChild();
					while(descendant!=null)
					{
						if (descendant.isElement() ) {
							if(!localName.equals(descendant.getLocalName()))
							{
								collectTypedChildren(descendant,localName,list);
							}
							else
								list.add((T)descendant);								
						}
						descendant = descendant.getNextSibling();
					}
				}
				else
				{
					list.add((T)child);
				}
			}				
			child = child.getNextSibling();
		}
	}
	
	/**
	 * Collects WdParagraph nodes below curr in document order into items, which is created when
	 * null. TopVisualElement subtrees are not entered, so paragraphs inside them are excluded. A
	 * paragraph is added but not searched inside.
	 */
	public static List<WdParagraph> getChildVisualParagraphs(XdmNode curr,
			 List<WdParagraph> items) {
		if(items ==null) items = new ArrayList<WdParagraph>();
		XdmNode child = curr.getFirstChild();
		while(child!=null)
		{
			if(child instanceof WdParagraph){
				items.add((WdParagraph)child);
				child = child.getNextSibling();
				continue;
			}
			// TopVisualElement boundaries and non-element nodes are skipped before descending into
			// the child.
			if(child instanceof TopVisualElement || !child.isElement()) 
			{
				child = child.getNextSibling();
				continue;
			}
			XdmNode descendant =child.getFirstChild();
			while(descendant!=null)
			{
				if(descendant instanceof WdParagraph){
					items.add((WdParagraph)descendant);
					descendant = descendant.getNextSibling();
					continue;
				}
				if(descendant instanceof TopVisualElement || !descendant.isElement())
				{
					descendant = descendant.getNextSibling();
					continue;
				}
				// A non-paragraph element at grandchild depth is handed to the recursive call with
				// the same list, which continues the two-levels-per-call walk.
				getChildVisualParagraphs(descendant,items);
				descendant = descendant.getNextSibling();
			}
			child = child.getNextSibling();
		}
		return items;
	}
	
	/**
	 * Mirror of getChildVisualParagraphs: it collects TopVisualElements but does not descend into
	 * paragraphs, tables or TopVisualElements already added, so nested ones are not returned. A
	 * null curr returns items unchanged.
	 */
	public static List<TopVisualElement> getTopVisualElements(XdmNode curr,
			 List<TopVisualElement> items) {
		if(items ==null) items = new ArrayList<TopVisualElement>();
		if(curr==null) return items;
		XdmNode child = curr.getFirstChild();
		while(child!=null)
		{
			if(child instanceof TopVisualElement){
				items.add((TopVisualElement)child);
				child = child.getNextSibling();
				continue;
			}
			if(child instanceof WdParagraph || child instanceof WdTable|| !child.isElement()) 
			{
				child = child.getNextSibling();
				continue;
			}
			XdmNode descendant =child.getFirstChild();
			while(descendant!=null)
			{
				if(descendant instanceof TopVisualElement){
					items.add((TopVisualElement)descendant);
					descendant = descendant.getNextSibling();
					continue;
				}
				if(descendant instanceof WdParagraph || descendant instanceof WdTable || !descendant.isElement())
				{
					descendant = descendant.getNextSibling();
					continue;
				}
				getTopVisualElements(descendant,items);
				descendant = descendant.getNextSibling();
			}
			child = child.getNextSibling();
		}
		return items;
	}
	
	@Deprecated
	public static <T extends XdmElement> List<T> GetTypedChildren(XdmElement curr,QName localName)
	{
		// Capitalized alias that delegates to the QName getTypedChildren.
		return getTypedChildren(curr, localName);
	}	
	public static <T extends XdmElement> List<T> getTypedChildren(XdmElement curr,
			QName localName) {
		// QName version of getTypedChildren with the same nearest-match rule. It compares full
		// node names, so a same local name in another namespace is not matched. An exception
		// returns the partial list.
		List<T> list = new ArrayList<T>();
		try 
		{

			XdmNode child = curr.getFirstChild();
			while (child != null) {
				if (child.isElement() ) {
					if(!localName.equals(child.getNodeName()))
					{
						XdmNode descendant = child.getFirstChild();
						while(descendant!=null)
						{
							if (descendant.isElement() ) {
								if(!localName.equals(descendant.getNodeName()))
								{
									collectQNameTypedChildren(descendant,localName,list);
								}
								else
									list.add((T)descendant);								
							}
							descendant = descendant.getNextSibling();
						}
					}
					else
						list.add((T)child);
					
				}				
				child = child.getNextSibling();
			}
			return list;
		} 
		catch (Exception e) {
			return list;
		}
	}

	/**
	 * Recursive worker for the QName getTypedChildren, with the same two-levels-per-call walk. Its
	 * DataModelException is caught by the caller.
	 */
	static<T extends XdmElement> void collectQNameTypedChildren(XdmNode curr,QName localName,List<T> list) throws DataModelException
	{
		XdmNode child = curr.getFirstChild();
		while(child!=null)
		{
			if (child.isElement() ) {
				if(!localName.equals(child.getNodeName()))
				{
					XdmNode descendant = child.getFirstChild();
					while(descendant!=null)
					{
						if (descendant.isElement() ) {
							if(!localName.equals(descendant.getNodeName()))
							{
								collectQNameTypedChildren(descendant,localName,list);
							}
							else
								list.add((T)descendant);
						}
						descendant = descendant.getNextSibling();
					}
				}
				else
					list.add((T)child);
				
			}				
			child = child.getNextSibling();
		}
	}
	
	/**
	 * Climbs strict ancestors of curr, stopping at the document node, and returns the nearest one
	 * whose local name is localName, or null.
	 */
	public static XdmElement getAncestorElement(XdmNode curr, String localName)
	{
		XdmElement ret = null;
		XdmElement p = curr.getParent();
		while(p!=null && p.getNodeType()!=XdmNodeType.Document){
			if(p.getLocalName().equals(localName))
			{
				ret = p;
				break;
			}
			p = p.getParent();
		}
		return ret;
	}
	
	@Deprecated
	public static void GetAllRunText(XdmNode curr, StringBuilder buff) {
		getAllRunText(curr, buff);
	}
	/**
	 * 异常屏蔽
	 * @param curr
	 * @param buff
	 */
	public static void getAllRunText(XdmNode curr, StringBuilder buff) {
		// Appends the visible text under curr to buff in document order. Inside runs, t text is
		// written, br and cr become CRLF, tab a tab character, and oMathPara its inner text. Any
		// exception stops extraction silently and leaves in buff whatever was already appended.
		try {
			XdmNode child = curr.getFirstChild();
			// This field state is local to the call. Once a field char carrying a field value is
			// met, t and instrText output is muted until that field's end char appears among later
			// runs under the same curr.
			boolean blnNeedEndField = false;
			WdFldChar lastFldChar = null;
			
			while (child != null) {
				if (child.isElement()) {
					QName childName = child.getNodeName();
					String localName = childName.getLocalPart();
					if (WordDocument.r.equals(childName)) {
						// A run whose rPr holds vanish with an empty or true val is hidden text
						// and is skipped whole.
						XdmElement f = element(child, "rPr");
						if (f != null) {
							XdmElement f2 = element(f, "vanish");
							if (f2 != null && f2 != null) {
								String v = f2.getAttributeValue(WordDocument.val);
								if (StringUtils.isEmpty(v)
										|| XmlBoolean.valueOf(v)) {
									// 隐藏文字不输出
									child = child.getNextSibling();
									continue;
								}
							}
						}
						// Each child of the run is handled by kind; rPr and del children add
						// nothing.
						for (XdmNode run = child.firstChild(); run != null; run = run.nextSibling()){
							if (run.isElement()) {
								QName runName = run.getNodeName();
								String runLName = runName.getLocalPart();
								if (WordDocument.t.equals(runName)) {
									if (!blnNeedEndField) {
										buff.append(run.getInnerText());
									}
								}
								else if (WordDocument.rPr.equals(runName)) // 忽略run属性，如隐藏文字等
								{
									continue;
								} else if (run instanceof WdFldChar) {
									WdFldChar fc = (WdFldChar) run;
									XdmNode fldValue = fc
											.getAttribute(WdFldChar.QNAME_FLD_VALUE);
									if (fldValue != null) {
										String fv = fldValue.getInnerText();
										if (fc.getFieldType() == WdFieldType.wdFieldMacroButton)
										{
											if (buff.length() > 0)
												buff.append(" ");
										}
										buff.append(fv);
										blnNeedEndField = true;
										lastFldChar = ((WdFldChar) run)
												.getEndFldChar();
									} else if (blnNeedEndField
											&& lastFldChar == run) {
										blnNeedEndField = false;
										lastFldChar = null;
									}
								} else if (WordDocument.instrText.equals(runName)) {
									// Instruction text is written only while no field is muted.
									// After trimming, instruction text starting with "=" or "LINK
									// " is dropped.
									if (!blnNeedEndField) {
										String iv = run.getInnerText();
										String sTrim = StringUtils.trim(iv);
										if (sTrim.startsWith("=")
												|| sTrim.startsWith("LINK ")) {
											// 公式及LINK域代码不输出
										}else
											buff.append(iv);
										
									}
								} else if (WordDocument.del.equals(runName)) {
									continue;
								} else if (runLName.equals("br")
										|| runLName.equals("cr"))
									buff.append("\r\n");
								else if (runLName.equals("tab"))
									buff.append("\t");
								else if("oMathPara".equals(runLName))
								{
									buff.append(run.getInnerText());
								}						
								else if("sym".equals(runLName))
								{
									// The char and font attributes are read in the
									// WordprocessingML namespace. Only the pair named in the
									// comment below adds text; any other pair prints a warning and
									// appends nothing.
									XdmElement e = (XdmElement)run;
									String val = e.getAttributeValue("char", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
									String font = e.getAttributeValue("font", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
									//WORD里的√使用Wingdings 2字体
									if("F050".equals(val) && "Wingdings 2".equals(font))
									{
										buff.append("√");
									}
									else
										System.out.println("w:sym "+font+" "+val+" compatible warn.");
								}
							}
						}
					}else
						if (WordDocument.del.equals(childName)) {
							child = child.getNextSibling();
							continue;							
						}
					else if (localName.equals("br") || localName.equals("cr"))
						buff.append("\r\n");
					else if (localName.equals("tab"))
						buff.append("\t");
					else if("oMathPara".equals(localName))
					{
						buff.append(child.getInnerText());
					}						
					else if("sym".equals(localName))
					{
						XdmElement e = (XdmElement)child;
						String val = e.getAttributeValue("char", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
						String font = e.getAttributeValue("font", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
						//WORD里的√使用Wingdings 2字体
						if("F050".equals(val) && "Wingdings 2".equals(font))
						{
							buff.append("√");
						}
						else
							System.out.println("w:sym "+font+" "+val+" compatible warn.");
					}
					else{
						getAllRunText(child, buff);
					}
				}
				child = child.getNextSibling();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 获取内容控件的Tag
	 * 
	 * @param sdt
	 * @return
	 */
	public static String GetContentControlTag(XdmElement sdt) {
		if (sdt != null) {
			for (XdmNode sChild = sdt.getFirstChild(); sChild != null; sChild = sChild
					.getNextSibling()) {
				if (sChild.isElement() && "sdtPr".equals(sChild.getLocalName())) {
					for (XdmNode prChild = sChild.getFirstChild(); prChild != null; prChild = prChild
							.getNextSibling()) {
						if (prChild.isElement()
								&& "tag".equals(prChild.getLocalName())) {
							return ((XdmElement) prChild)
									.getAttributeValue(WordDocument.val);
						}
					}
					break;
				}
			}

			WdCell cell = (sdt instanceof WdCell) ? (WdCell) sdt : null;
			if (cell != null && cell.getCellControl() != null) {
				return cell.getCellControl().getTag();
			}

		}
		return "";
	}

	/**
	 * 本元素及其子元素中是否包含数据项，或占位符
	 * 
	 * @param e
	 * @return
	 */
	public static boolean containItemOrPlaceholder(XdmElement e, DocumentMapping mapping) {
		if (e != null) {
			for (XdmElement n : GetTypedChildren(e, "sdt")) {
				if (!(n instanceof WdContentControl))
					continue;
				WdContentControl sdt = (WdContentControl) n;
				String tag = sdt.getSourceTag();
				if (StringUtils.isEmpty(tag))
					continue;
				IMapInfo im = mapping.getMapping(tag);
				if (im != null && im instanceof MapItemType) {
					return true;
				} else if(im instanceof MapPlaceholder) {
					return true;
				} else if (containItemOrPlaceholder(sdt, mapping)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * 读取节点中特定属性
	 * 
	 * @param curr
	 * @param localName
	 * @return
	 */
	public static XdmElement propertyElement(BasicNode curr, String localName) {
		try {
			if (curr != null) {
				BasicNode n = curr.firstChild();
				while (n != null) {
					if (n.isElement()) {
						if (localName.equals(n.getLocalName()))
							return (n instanceof XdmElement) ? (XdmElement) n
									: null;
						else
							return null;
					}
					n = n.nextSibling();
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
	/**
	 * 从内向外，找theLocalName={parent.getLocalName()}，找到的话直接返回.<br>
	 * 搜索到stopLocalName=parent.getLocalName()，则跳出返回null
	 * @param thisElement
	 * @param theLocalName
	 * @param stopLocalName
	 * @return
	 */
	public static XdmElement getParent(XdmElement thisElement,String theLocalName,String stopLocalName)
	{
		// Climbs strict ancestors and tests theLocalName before stopLocalName, so an ancestor
		// matching both is returned. Example: theLocalName "sdt" with stopLocalName "tbl" returns
		// null when the sdt encloses the table instead of lying inside it.
		XdmElement parent = thisElement.getParent();
		while(parent!=null){
			if(StringUtils.equals(parent.getLocalName(), theLocalName))
				return parent;
			else
				if(StringUtils.equals(parent.getLocalName(), stopLocalName))
					return null;
			parent = parent.getParent();
		}
		return null;
	}	
	
	/**
	 * Returns the nearest strict ancestor with node nature 2 whose local name is theLocalName; the
	 * namespace is ignored and null means none.
	 */
	public static XdmElement getParentNamedNode(XdmElement thisElement, String theLocalName)
	{
		XdmElement parent = thisElement.getParent();
		while(parent!=null){
			if(parent!=null && parent.getNodeNature()==2 
					&& StringUtils.equals(theLocalName, parent.getLocalName()))
				return parent;
			parent = parent.getParent();
		}
		return null;
	}
	/**
	 * Returns the nearest sdt ancestor as a plain element, whatever its Java type.
	 */
	public static XdmElement getParentControl(XdmElement thisElement)
	{
		return getParentNamedNode(thisElement, "sdt");
	}
	/**
	 * Gives null when the nearest sdt ancestor is not a WdContentControl; it does not go on to
	 * look further up.
	 */
	public static WdContentControl getParentContentControl(XdmElement thisElement)
	{
		XdmElement parent = getParentNamedNode(thisElement, "sdt");
		return (parent instanceof WdContentControl) ? (WdContentControl)parent : null;
	}
	
	/**
	 * Starts from the node, or from its parent for a non-element, and climbs from one enclosing
	 * WdContentControl to the next, returning the outermost. Example: p in sdtB in sdtA returns
	 * sdtA. With no enclosing control, thisNode is returned only when it is itself a
	 * WdContentControl.
	 */
	public static WdContentControl getTopContentControl(XdmNode thisNode)
	{
		if(thisNode==null) return null;
		XdmElement thisElement = thisNode.isElement() ? (XdmElement)thisNode : (XdmElement)thisNode.getParent();
		WdContentControl curr = getParentContentControl(thisElement);
		while (curr!=null)
		{
			WdContentControl parent = getParentContentControl(curr);
			if(parent == null) return curr;
			curr = parent;
		}
		return (thisNode instanceof WdContentControl) ? (WdContentControl)thisNode : null;
	}
	/**
	 * Returns the nearest strict ancestor with local name tbl, stopping at the owner document. The
	 * result is typed XdmElement and need not be a WdTable.
	 */
	public static XdmElement getParentTable(XdmElement thisElement)
	{
		XdmDocument owner = thisElement.getOwnerDocument();
		XdmElement parent = thisElement.getParent();
		while(parent!=null && parent != owner){
			if(StringUtils.equals(parent.getLocalName(), "tbl"))
				return parent;
			parent = parent.getParent();
		}
		return null;
	}
	
	/**
	 * Returns the ancestor-or-self that is a direct child of the nearest element named targetName.
	 * Example: for an r inside a p inside the body, with "body", it returns the p. It gives null
	 * when there is no such ancestor.
	 */
	public static XdmElement getParentUnderTargetNode(XdmElement thisElement,String targetName)
	{
		XdmElement curr = thisElement;
		while(curr !=null)
		{
			XdmElement parent = curr.getParent();
			if(parent!=null && StringUtils.equals(parent.getLocalName(), targetName))
			{
				return curr;
			}
			curr = parent;
		}
		return null;
	}
	
	/**
	 * Any descendant p takes priority: the first one that is a WdParagraph is returned, or null if
	 * none is. Only when there are no descendant p elements at all does it climb ancestors-or-self
	 * for a WdParagraph.
	 */
	public static WdParagraph getParagraph(XdmElement element)
	{
		List<XdmElement> ps = XdmHelper.descendants(element, WordDocument.p);
		if (ps != null && ps.size() != 0) {
			for(XdmElement p : ps)
			{
				if(p instanceof WdParagraph)
					return (WdParagraph) p;
			}
		}else
		{
			// Climbing includes element itself, so a WdParagraph with no nested p returns itself.
			XdmElement p = element;
			while(p!=null && !(p instanceof WdParagraph))
			{
				p = p.getParent();
			}
			return (p instanceof WdParagraph) ? (WdParagraph)p : null;
		}
		return null;
	}
	
	/**
	 * Recursive emptiness test. A null node, comments, processing instructions and node types not
	 * listed count as empty. Text counts as empty only when its inner text is empty, so whitespace
	 * is content because StringUtils.isEmpty does not trim. An element is empty when all its
	 * children are.
	 */
	public static boolean isEmptyContent(XdmNode parent)
	{
		if(parent==null) return true;
		switch (parent.getNodeType()) {
		// Comments never count as content.
		case Comment:
			return true;
		case Element: {
			QName elemName = parent.getNodeName();
			if (WordDocument.sectPr.equals(elemName)
					|| WordDocument.numPr.equals(elemName)
					)
				return false;
			XdmNode child = parent.getFirstChild();
			while(child!=null)
			{
				if(!isEmptyContent(child)) return false;
				child = child.getNextSibling(); 
			}
					
			// Every child was empty, so the shared return true below makes the element empty.
			break;
		}
		case ProcessingInstruction:
			return true;
		// An empty string or null inner text counts as empty; a single space does not.
		case Text:
			return StringUtils.isEmpty(parent.getInnerText());
		default:break;
		}
		return true;
	}
	
	
	/**
	 * 获取下属所有WordControl
	 * 
	 * @param curr
	 * @return
	 */
	public static List<IWordControl> getChildControls(XdmElement curr) {
		return getChildControls(curr, null);
	}

	/**
	 * 查询所有下属特定Tag的内容控制
	 * 
	 * @param curr
	 * @param localName
	 * @return
	 */
	public static List<IWordControl> getWordControls(XdmElement curr,
			String localName) {
		return getWordControls(curr, localName, null);
	}	

	/**
	 * Enters collectWordControls at level 0, which lets the final step drop curr from the result.
	 */
	public static List<IWordControl> getChildControls(XdmElement curr,
			List<IWordControl> items) {
		return collectWordControls(curr,items,0);
	}
	
	/**
	 * A child that is an IWordControl is added once and not descended into. Other elements are
	 * recursed into at level+1, which adds controls nested below them.
	 */
	private static List<IWordControl> collectWordControls(XdmElement curr,
			List<IWordControl> items, int level) {
		if(items ==null) items = new ArrayList<IWordControl>();
		if(curr==null) return items;
		XdmNode child = curr.getFirstChild();		
		while(child!=null)
		{
			if(child instanceof IWordControl){
				if(!items.contains((IWordControl)child)) items.add((IWordControl)child);
			}
			else
			{
				WdCell cell = (child instanceof WdCell) ? (WdCell)child :null;
				if(cell!=null)
				{
					// For a cell with a target control, the cell's contents are searched first.
					// The target control itself is added only if that search added nothing, so
					// controls inside the cell take its place. Example: a cell holding two sdts
					// contributes those two; an empty one contributes its target.
					IWordControl ctrl = cell.getTargetControl();
					if(ctrl!=null)
					{
						int count = items.size();
						collectWordControls(cell, items, level+1);
						if(count==items.size()) items.add(ctrl);
					}
					else
					{
						if(child instanceof XdmElement) 
							collectWordControls((XdmElement)child,items, level+1);						
					}		
				}
				else
				{
					if(child instanceof XdmElement) 
						collectWordControls((XdmElement)child,items, level+1);	
				}
			}
			child = child.getNextSibling();
		}
		// The removal runs only for the top call, when curr is a WdContentControl, so the starting
		// control is taken out of the result.
		if(curr instanceof WdContentControl && level==0) items.remove((WdContentControl)curr);
		return items;
	}

	/**
	 * Collects controls whose tag equals localName; the parameter holds a tag value, not an
	 * element name. A matching control is added and its subtree is skipped. A non-matching control
	 * is recursed into like any other element. A null curr or null localName returns items
	 * unchanged.
	 */
	public static List<IWordControl> getWordControls(XdmElement curr,
			String localName, List<IWordControl> items) {
		if(items ==null) items = new ArrayList<IWordControl>();
		if(curr==null || localName==null) return items;
		
		XdmNode child = curr.getFirstChild();
		while(child!=null)
		{
			if(child instanceof IWordControl)
			{
				IWordControl _child = (IWordControl)child;
				if (localName.equals(_child.getTag()) && !items.contains(_child))
				{	
					items.add((IWordControl) child);
					child = child.getNextSibling();
					continue;				
				}
			}
			// A cell is checked for a matching cell control, then for a matching content control,
			// before its children are searched. The first match ends the handling of that cell.
			WdCell cell = (child instanceof WdCell) ? (WdCell)child :null;
			if(cell!=null)
			{
				WdCellControl _child = cell.getCellControl();
				if(_child!=null && localName.equals(_child.getTag()) && !items.contains(_child))
				{
					items.add((IWordControl) _child);
					child = child.getNextSibling();
					continue;					
				}					
				IWordControl cpl = cell.getContentControl();
				if(cpl!=null && localName.equals(cpl.getTag()) && !items.contains(cpl))
				{
					items.add(cpl);
					child = child.getNextSibling();
					continue;					
				}	
			}
			if (child instanceof XdmElement) {
				XdmElement _child = (XdmElement) child;
				getWordControls(_child, localName,items);
			}
			child = child.getNextSibling();
		}
		// This removal runs at every recursion level, not only for the top call.
		if(curr instanceof WdContentControl) items.remove((WdContentControl)curr); 
		return items;
	}	

	
	/**
	 * Climbs ancestors-or-self. For each WdContentControl it looks up the source tag and returns
	 * the first non-null true section of a MapInfo mapping. A null mapping or no hit gives null.
	 */
	public static MapSection getSection(XdmElement here,DocumentMapping mapping) {		
		if(mapping==null) return null;
		XdmElement curr = here;
		while(curr !=null)
		{
			if(curr instanceof WdContentControl)
			{
				WdContentControl cc = (WdContentControl)curr;
				IMapInfo im = mapping.getMapping(cc.getSourceTag());
				if(im instanceof MapInfo)
				{
					MapSection section = ((MapInfo)im).getTrueSection();
					if(section!=null) return section;
				}
			}
			curr = curr.getParent();
		}
		return null;
	}

	/**
	 * Same climb as getSection, but it returns the nearest control whose mapping is itself a
	 * MapSection.
	 */
	public static WdContentControl getSectionControl(XdmElement here,DocumentMapping mapping) {		
		if(mapping==null) return null;
		XdmElement curr = here;
		while(curr !=null)
		{
			if(curr instanceof WdContentControl)
			{
				WdContentControl cc = (WdContentControl)curr;
				IMapInfo im = mapping.getMapping(cc.getSourceTag());
				if(im instanceof MapSection)
				{
					return cc;
				}
			}
			curr = curr.getParent();
		}
		return null;
	}	

	/**
	 * 搜索拥有以下tag的父元素：<br>
	 *   MapInfo.name<br>
	 *   MapSection.primarySection<br>
	 *   
	 * @param thisElement
	 * @param info
	 * @return
	 */
	public static XdmElement getParentWithControlTag(XdmElement thisElement,
			IMapInfo info) {
		// Climbs ancestors-or-self for an IWordControl whose tag equals the info name or starts
		// with name plus "@". Example: name "S1" matches "S1" and "S1@2" but not "S10". Controls
		// with empty tags are passed over.
		String infoTag = info.getName();
		List<String> subSections = null;
		MapSection sec = (info instanceof MapSection) ? (MapSection)info : null;
		if(sec!=null && !StringUtils.isEmpty(sec.getPrimarySection()))
		{
			// For a section with a primary section, the tags returned by getContentOptionsWithMe
			// are accepted by the same equal-or-"@"-prefix test.
			subSections =sec.getOwnerDocument().getContentOptionsWithMe(sec.getPrimarySection());
		}
		XdmElement curr = thisElement;
		while (curr != null) {
			if (curr instanceof IWordControl) 
			{
				IWordControl ctrl = (IWordControl)curr;
				String ctrlTag = ctrl.getTag();
				if(!StringUtils.isEmpty(ctrlTag))
				{
					if(StringUtils.equals(ctrlTag, infoTag) || ctrlTag.startsWith(infoTag+"@"))
						return curr;
					if(subSections!=null)
					{
						for(String subsection : subSections)
						{
							if(StringUtils.equals(ctrlTag, subsection)||ctrlTag.startsWith(subsection+"@"))
								return curr;
						}
					}
				}
			}
			curr = curr.getParent();
		}
		return null;
	}

	/**
	 * 获取父或者下属P
	 * 
	 * @param curr
	 * @return
	 */
	public static WdParagraph getOwnerParagraph(XdmElement curr) {
		XdmNode tmp = curr;
		while (tmp != null) {
			if (tmp.isElement()
					&& tmp instanceof WdParagraph) {
				return (WdParagraph) tmp;
			}
			tmp = tmp.getParent();
		}
		// The downward result is used only when exactly one nearest p exists and it is a
		// WdParagraph; zero or several give null.
		List<XdmElement> ps = GetTypedChildren(curr,
				WordDocument.p);
		if (ps.size() == 1) {
			XdmElement p = ps.get(0);
			if (p instanceof WdParagraph)
				return (WdParagraph) p;
		}
		return null;
	}

	/**
	 * 返回承载当前实体的WdRow
	 * 
	 * @param curr
	 * @return
	 */
	public static WdRow getOwnerRow(XdmElement curr) {
		XdmNode tmp = curr;
		while (tmp != null) {
			if (tmp.isElement()
					&& tmp instanceof WdRow) {
				return (WdRow) tmp;
			}
			tmp = tmp.getParent();
		}
		List<XdmElement> rs = GetTypedChildren(curr, "tr");
		if (rs.size() == 1) {
			XdmElement p = rs.get(0);
			if (p instanceof WdRow)
				return (WdRow) p;
		}
		return null;
	}

	/**
	 * 删除数据所在行
	 * @param curr
	 */
	public static void removeOwnerRow(XdmElement curr)
	{
		// Removes the row's move target rather than the row element, and only when that target is
		// attached to a parent. Nothing happens when no row is found.
		WdRow curRow = XdmHelper.getOwnerRow(curr);
		if(curRow!=null){
			XdmElement target = curRow.getMoveTarget();
			if(target.getParent()!=null)
				target.getParent().removeChild(target);
		}
	}
	/**
	 * 寻找父或自己的WdCell
	 * @param cc
	 * @return
	 */
	public static WdCell getOwnerCell(XdmElement cc) {
		if(cc instanceof WdContentControl)
		{
			List<WdCell> cells = GetTypedChildren((WdContentControl)cc, "tc");
			if(cells!=null && cells.size()>0 && (cells.get(0) instanceof WdCell))
				return cells.get(0);
		}
		XdmElement parent = cc.getParent();
		while (parent != null) {
			if (parent instanceof WdCell) {
				WdCell cell = (WdCell) parent;
				if (cell != null)
					return cell;
			}
			parent = (XdmElement) parent.getParent();
		}
		return null;
	}

	/**
	 * Returns the nearest strict ancestor that is a WdTable; a null input or no table gives null.
	 */
	public static WdTable getOwnerTable(XdmNode cc) {
		if(cc==null) return null;
		XdmElement parent = cc.getParent();
		while (parent != null) {
			if (parent instanceof WdTable) {
				WdTable table = (WdTable) parent;
				if (table != null)
					return table;
			}
			parent = (XdmElement) parent.getParent();
		}
		return null;
	}
	
	/**
	 * Same climb as the XdmNode overload, starting from the control's getParent.
	 */
	public static WdTable getOwnerTable(IWordControl cc) {
		if(cc==null) return null;
		XdmElement parent = cc.getParent();
		while (parent != null) {
			if (parent instanceof WdTable) {
				WdTable table = (WdTable) parent;
				if (table != null)
					return table;
			}
			parent = (XdmElement) parent.getParent();
		}
		return null;
	}	

	/**
	 * 获取文档内容子节点
	 * 
	 * @param thisNode
	 * @return
	 */
	public static XdmElement getBodyChildElement(XdmNode thisNode) {
		XdmElement _curr = (thisNode instanceof XdmElement) ? (XdmElement) thisNode
				: (XdmElement) thisNode.getParent();
		while (_curr != null) {
			XdmElement parent = (XdmElement) _curr.getParent();
			if (parent != null && parent.getNodeName().equals(WordDocument.body)) {
				return _curr;
			}
			_curr = parent;
		}
		return _curr;
	}
	
	/**
	 * Returns the nearest ancestor-or-self that is a WdParagraph or a WdTable, starting from the
	 * parent for non-elements; null when none exists.
	 */
	public static XdmElement getParentOrSelfVisualElement(XdmNode thisNode) {
		if(thisNode==null) return null;
		XdmElement _curr = (thisNode instanceof XdmElement) ? (XdmElement) thisNode
				: (XdmElement) thisNode.getParent();
		while (_curr != null) {
			if (_curr instanceof WdParagraph || _curr instanceof WdTable) {
				return _curr;
			}
			_curr = (XdmElement) _curr.getParent();
		}
		return _curr;
	}	
	
	public static boolean isVisualElement(XdmNode e) {
		return (e instanceof WdParagraph) || (e instanceof WdTable);
	}
	
	/**
	 * A paragraph or table is returned alone. Otherwise the result lists the outermost paragraphs
	 * and tables below thisNode in document order, so paragraphs inside a table's cells are
	 * represented by the table.
	 */
	public static List<XdmElement> getChildOrSelfVisualElement(XdmNode thisNode) {
		List<XdmElement> items = new ArrayList<>();
		if (isVisualElement(thisNode)) {
			items.add((XdmElement)thisNode);
			return items;			
		}
		return getChildOrSelfVisualElement(thisNode,items);
	}
	
	/**
	 * Found paragraphs and tables are not descended into. A null thisNode leaves items as it is.
	 */
	public static List<XdmElement> getChildOrSelfVisualElement(XdmNode thisNode,List<XdmElement> items) {
		if(items==null)
			items = new ArrayList<>();
		if(isVisualElement(thisNode)){
			items.add((XdmElement)thisNode);
			return items;
		}
		XdmNode curr = thisNode != null ? thisNode.getFirstChild() : null;
		while (curr != null) {
			getChildOrSelfVisualElement(curr,items);
			curr = curr.getNextSibling();
		}
		return items;
	}	
	
	/**
	 * Shorthand for the two-argument overload with a new list.
	 */
	public static List<XdmElement> getWordComponents(XdmElement p) {
		List<XdmElement> items = new ArrayList<XdmElement>();
		getWordComponents(p, items);
		return items;
	}

	/**
	 * Same outermost collection as getChildOrSelfVisualElement, but elements with local name
	 * drawing also count as components and are not searched inside. A null p returns items
	 * unchanged.
	 */
	public static List<XdmElement> getWordComponents(XdmElement p,
			List<XdmElement> items) {
		if(items==null) items = new ArrayList<XdmElement>();
		if(p==null) return items;
		if(p instanceof WdParagraph){
			items.add(p);
		}
		else
		if(p instanceof WdTable){
			items.add(p);
		}
		else if(p.getLocalName().equals("drawing")){
			items.add(p);
		}else
		{
			XdmNode curr = p.getFirstChild();
			while (curr != null) {
				if (curr.isElement()) 
					getWordComponents((XdmElement)curr, items);
				curr = curr.getNextSibling();
			}
		}
		return items;
	}

	/**
	 * 获取thisNode之前的普通P或者Table
	 * 
	 * @param thisNode
	 * @return
	 */
	public static XdmElement getPreviousWordComponent(XdmNode thisNode) {
		// Splits the body-level block holding thisNode into components and returns the one just
		// before the first component that passes the match test.
		XdmElement parent = getBodyChildElement(thisNode);
		List<XdmElement> items = getWordComponents(parent);
		for (int i = 0, length = items.size(); i < length; i++) {
			XdmElement e = items.get(i);
			if (e == thisNode || e.contains(thisNode)
					|| thisNode.contains(thisNode)) {
				if (i > 0)
					return items.get(i - 1);
				else
					break;
			}
		}
		// When the matching component is first in its block, or none matches, earlier body-level
		// siblings are scanned backwards. The last component of the nearest sibling that has any
		// is returned, or null.
		if (parent != null) {
			XdmNode tmp = parent.getPreviousSibling();
			while (tmp != null) {
				if (tmp.isElement()) {
					List<XdmElement> components = getWordComponents((XdmElement)tmp);
					if (components.size() > 0)
						return components.get(components.size() - 1);
				}
				tmp = tmp.getPreviousSibling();
			}
			return null;
		}
		return null;
	}
	
	/**
	 * 返回文档顺序中的下一个元素
	 * @param currElem
	 * @return
	 */
	public static XdmElement nextElement(XdmElement currElem) {
		// The XPath following::*[1] selects the first element after currElem in document order
		// that is not inside it. Compile or evaluation errors are printed and give null, as does a
		// non-element item.
		try {
			Item item = currElem.selectSingleItem("following::*[1]");
			if(item ==null || !(item instanceof XdmElement)) return null;
			return (XdmElement)item;
		} catch (CompilationException e) {
			e.printStackTrace();
		} catch (EvaluationException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 如果nextSibling非WdParagraph，则返回null
	 * @param curr
	 * @return
	 */
	public static WdParagraph getNextSiblingParagraph(XdmNode curr)
	{
		// Skips non-element siblings and bookmarkStart or bookmarkEnd markers. It returns the next
		// sibling when it is a WdParagraph; any other element, no parent, or no further siblings
		// gives null.
		XdmElement p = (curr!=null) ? (XdmElement)curr.getParent() : null;
		if(p==null) return null;
		XdmNode nSibling = curr.getNextSibling();
		while (nSibling != null) {
    		if (nSibling.isElement())
    		{
    			if (nSibling instanceof WdParagraph)
    				return (WdParagraph)nSibling;
    			else if (nSibling.getLocalName().equals("bookmarkStart")
    					|| nSibling.getLocalName().equals("bookmarkEnd") )
    			{
    			}
    			else
    			{
    				return null;
    			}
    		}
    		nSibling = nSibling.getNextSibling();
		}
		return null;
	}
	/**
	 * 如果previousSibling非WdParagraph，则返回null
	 * @param curr
	 * @return
	 */
	public static WdParagraph getPreviousSiblingParagraph(XdmNode curr)
	{
		// Mirror of getNextSiblingParagraph, walking previous siblings.
		XdmElement p = (curr!=null) ? (XdmElement)curr.getParent() : null;
		if(p==null) return null;
		XdmNode pSibling = curr.getPreviousSibling();
		while (pSibling != null) {
			if (pSibling.isElement())
    		{
    			if (pSibling instanceof WdParagraph)
    				return (WdParagraph)pSibling;
    			else if (pSibling.getLocalName().equals("bookmarkStart")
    					|| pSibling.getLocalName().equals("bookmarkEnd") )
    			{
    			}
    			else
    			{
    				return null;
    			}
    		}
    		pSibling = pSibling.getPreviousSibling();
		}
		return null;
	}	
	
	/**
	 * Collects content controls and tables below curr in document order. Tables other than
	 * one-cell tables are added but not searched inside. Content controls are both added and
	 * searched, so controls nested in them follow their parent in the list.
	 */
	public static List<XdmElement> getContentControlAndTable(XdmElement curr,List<XdmElement> items)
	{
		if(items==null) items = new ArrayList<XdmElement>();
		XdmNode child = curr.getFirstChild();
		while(child!=null)
		{
			if(child.isElement())
			{
				if(child.getLocalName().equals("tbl"))
				{
					WdTable tbl = (WdTable)child;
					// A table with one row of one cell is searched through rather than added, so
					// its inner controls and tables are listed instead.
					if(tbl.getRows().size()==1 && tbl.getRows().get(0).getCells().size()==1)
						getContentControlAndTable((XdmElement)child,items);
					else
						items.add((XdmElement)child);						
				}
				else
				{
					if(child instanceof WdContentControl)
						items.add((XdmElement)child);
					getContentControlAndTable((XdmElement)child,items);
				}
			}
			child = child.getNextSibling();
		}
		return items;
	}
	
	
	/**
	 * Walks the logical grid with row and column counters. At each position where IsPrimaryCell is
	 * true, it adds the primary cell's target control and then the nearest sdt descendants of that
	 * cell not already listed. The target control is added without a duplicate check.
	 */
	public static List<IWordControl> getDescendantsIControl(WdTable tbl)
	{
		List<IWordControl> results = new ArrayList<IWordControl>();
		int row = -1;
		for(WdLogicRow lRow :tbl.getLogicRows())
		{
			row++;
			int col = -1;
			for(WdLogicCell cell : lRow.getCells())
			{
				col++;
				if(cell.IsPrimaryCell(row, col))
				{
					IWordControl ctrl = cell.getPrimaryCell().getTargetControl();
					if(ctrl!=null)
						results.add(ctrl);
					List<XdmElement> dSDTs = getTypedChildren(cell.getPrimaryCell(), WordDocument.sdt);
					for(XdmElement e : dSDTs)
					{
						if(e instanceof WdContentControl && !results.contains((WdContentControl)e))
							results.add((WdContentControl)e);
					}
				}
			}
		}
		return results;
	}
	
	/**
	 * Depth-first over all descendants. Each WdCell's cell control and each WdContentControl is
	 * added once, in document order. Unlike collectWordControls it also descends into found
	 * controls, and dom itself is never added.
	 */
	public static List<IWordControl> getDescendantControls(XdmElement dom,List<IWordControl> controls) {
		if (controls == null) 
			controls = new ArrayList<IWordControl>();
		XdmNode child = dom.getFirstChild();
		while (child != null) {
			if (child instanceof XdmElement) {
				XdmElement curr = (XdmElement) child;
				if (curr instanceof WdCell)
				{
				    WdCell cell = (WdCell)curr;
					if(cell.getCellControl() != null && !controls.contains(cell.getCellControl()))
						controls.add(cell.getCellControl());
				} else if (curr instanceof WdContentControl) {
					WdContentControl sdt = (WdContentControl)curr;
					if (!controls.contains(sdt))
						controls.add(sdt);
				}
				getDescendantControls(curr, controls);
			}
			child = child.getNextSibling();
		}
		return controls;
	}	

	/**
	 * NodeFilter matching elements whose full QName equals name. It drives descendants,
	 * descendantAny and childrenAny.
	 */
	static class ElementNameFilter implements NodeFilter {
		private QName name;
		public ElementNameFilter(QName name) {
			this.name = name;
		}
		public int getNodeKind() {
			return 2;
		}

		/**
		 * Non-elements are rejected before the names are compared; a DataModelException is printed
		 * and counts as not accepted.
		 */
		public boolean accepts(Node node) {
			try {
				if (!node.isElement())
					return false;
				QName name = node.getNodeName();
				return this.name.equals(name) ? true : false;
			} catch (DataModelException e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Name-based check used with kind 2 and QName equality; any other kind is rejected.
		 */
		public boolean accepts(int kind, QName name) {
			if (kind == 2 && this.name.equals(name))
				return true;
			return false;
		}

		public boolean needsNode() {
			return true;
		}

		public boolean staticallyCheckable() {
			return false;
		}		
	}
	
	/**
	 * 清除单元格中内容（包括任何控制）
	 * @param xdmElement
	 * @param mapping 
	 */
	public static void clearContents(XdmElement xdmElement, DocumentMapping mapping) {
		List<XdmElement> ccState = XdmHelper.descendants(xdmElement,WordDocument.sdt);
		//释放cell的sdtPr id
		XdmElement sdtPr = XdmHelper.element(xdmElement, "sdtPr","id");
		if (sdtPr!=null)
			sdtPr.getParent().removeChild(sdtPr);
		for(XdmElement e : ccState)
		{
			WdContentControl sdt = (e instanceof WdContentControl)? (WdContentControl)e : null;
			if(sdt==null) continue;
			XdmElement sdtPr_ = XdmHelper.element(sdt, "sdtPr");
			XdmElement id_ = XdmHelper.element(sdt, "sdtPr", "id");
			XdmElement lock_ = XdmHelper.element(sdt, "sdtPr", "lock");
			// A missing lock element is created as w:lock in the WordprocessingML namespace and
			// appended to the control's sdtPr. Without an sdtPr no lock is added.
			if(lock_==null && sdtPr_ !=null)
			{
				lock_ = new WdContentControl("w", "lock", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", xdmElement.getOwnerDocument());	
				sdtPr_.appendChild(lock_);								
			}
			if(lock_!=null) lock_.setAttribute(WordDocument.val,"sdtLocked");
			if(id_!=null)
				id_.getParent().removeChild(id_);
			
			// The mapping is looked up by the control's tag; mapping must be non-null here.
			IMapInfo im = mapping.getMapping(sdt.getTag());
			if(im!=null && (im instanceof MapItemType)){
				boolean blnHasTable =false;
				XdmNode parent = ((IWordControl)sdt).getParent();
				while(parent!=null && parent.getNodeType()!=XdmNodeType.Document)
				{
					if(parent instanceof WdTable)
					{
						blnHasTable = true;
						break;
					}
					parent = parent.getParent();
				}
				((IWordControl)sdt).clearContent(mapping,blnHasTable);
			}
		}
	}


	/**
	 * Collects descendant sdt controls whose tag equals tag. Every sdt descendant is cast to
	 * WdContentControl.
	 */
	public static List<IWordControl> getInnerIContentControl(XdmElement e,DocumentMapping mapping,String tag) {
		List<IWordControl> sdts = new ArrayList<IWordControl>();
		List<XdmElement> listDoms = descendants(e, WordDocument.sdt);
		for (XdmElement dom : listDoms) {
			WdContentControl sdt = (WdContentControl) dom;
			if (sdt != null && StringUtils.equals(sdt.getTag(), tag))
				sdts.add((WdContentControl) dom);
		}
		// In Axis tagging mode, axis logic tables are initialized before cell controls are read.
		// This uses the owner table, or every descendant table when e is not inside one. Matching
		// cell controls from descendant tc cells are then added.
		if (mapping == null || mapping.getTaggingType() != TaggingType.Axis)
			return sdts;

		WdTable table = XdmHelper.getOwnerTable(e);
		if (table == null) {
			listDoms = descendants(e, WordDocument.tbl);
			for (XdmElement dom : listDoms) {
				WdTable t = (WdTable) dom;
				if(t == null) continue;
				t.getLogicTable().initAxisLogicTable(mapping);
			}
		} else {
			table.getLogicTable().initAxisLogicTable(mapping);
		}
		
		// Cells whose cell control tag matches are added after the sdt controls, with no duplicate
		// check.
		List<XdmElement> cells = descendants(e, WordDocument.tc);
		for (XdmElement td : cells) {
			WdCell cell = (WdCell) td;
			if (cell != null && cell.getCellControl() != null) {
				if (StringUtils.equals(cell.getCellControl().getTag(), tag)) {
					sdts.add(cell.getCellControl());
				}
			}
		}
		return sdts;
	}

	/**
	 * Returns the first of the nearest QName matches, or null.
	 */
	public static XdmElement getFirstTypeChild(XdmElement curr, QName localName) {
		for (XdmElement e : getTypedChildren(curr, localName))
			return e;
		return null;
	}

	/**
	 * Collects TopVisualElements below parent, without entering paragraphs, tables or found
	 * TopVisualElements. Deeper levels go through the XdmNode overload with the same list. A null
	 * parent gives an empty list.
	 */
	public static List<TopVisualElement> getTopVisualElements(XdmElement parent) {
		List<TopVisualElement> ves = new ArrayList<TopVisualElement>();
		
		if(parent==null) return ves;
		XdmNode child = parent.getFirstChild();
		while(child!=null)
		{
			if(child instanceof TopVisualElement) 
				ves.add((TopVisualElement)child);
			else
			if(child instanceof WdParagraph || child instanceof WdTable) 
				{
					child = child.getNextSibling();
					continue;
				}
			else
				if(child instanceof XdmElement)
					getTopVisualElements((XdmElement)child,ves);
			
			child = child.getNextSibling();
		}
		return ves;
	}

	/**
	 * True on the first child node, at any depth, that is a WdContentControl; parent itself is not
	 * tested.
	 */
	public static boolean containsContentControl(XdmElement parent) {
		XdmNode child = parent.getFirstChild();
		while(child!=null)
		{
			if(child instanceof WdContentControl) return true;
				else
					if(child instanceof XdmElement && containsContentControl((XdmElement)child))
						return true;
			
			child = child.getNextSibling();
		}		
		return false;
	}

	/**
	 * 获取Element，不存在创建
	 * @param curr
	 * @param localName
	 * @param namespaceURI
	 * @return
	 */
	public static XdmElement getElement(XdmNode curr, String localName,
			String namespaceURI) {
		// Returns the first child with this local name, ignoring the namespace in the lookup.
		// Otherwise it creates one in namespaceURI and appends it as the last child.
		XdmElement e = element(curr,localName);
		if(e ==null)
		{
			e = curr.getOwnerDocument().createElement(localName, namespaceURI);		
			curr.appendChild(e);
		}
		return e;
	}


	/**
	 * Splits a run holding several nearest t elements into one run per t, keeping the same run
	 * properties. Example: run(t1,t2,t3) becomes run(t1), run(t2), run(t3) in that order. A null
	 * run, or one with at most one t, is left unchanged.
	 */
	public static void splitRun(XdmElement run) {	
		if(run==null) return;
		List<XdmElement> ts = getTypedChildren(run, WordDocument.t);
		if(ts.size()>1)
		{
			XdmDocument doc = (XdmDocument)run.getOwnerDocument();
			//先删除后面的T
			for(int i=1; i< ts.size(); i++)
			{
				// Removing the later t first leaves the original with only t1, so each copy made
				// below starts with a single t to replace.
				XdmElement t = ts.get(i);
				XdmElement p = (XdmElement)t.getParent();
				p.removeChild(t);
			}
			XdmElement previousRun = run;
			// previousRun makes each new run go after the one made before it, which keeps the t
			// order.
			for(int i=1; i< ts.size(); i++)
			{
				try
				{
					// importNode with true copies the run deeply. Its first t is swapped for the
					// detached one; a failure is printed and only that part is skipped.
					XdmElement newRun = (XdmElement)doc.importNode(run, true);
					XdmElement t = getFirstTypeChild(newRun, WordDocument.t);
					t.getParent().insertAfter(ts.get(i), t);
					t.getParent().removeChild(t);
					run.getParent().insertAfter(newRun, previousRun);
					previousRun = newRun;
				} catch (DataModelException e) {
					e.printStackTrace();
				}
			}	
		}
	}


	/**
	 * Builds a new content control and returns it; a null or empty list returns null. An empty
	 * newTag is replaced by a generated Item markup id.
	 */
	public static WdContentControl wrapContentControl(List<XdmElement> phs, String newTag, String title) {
		if(phs==null || phs.isEmpty()) return null;
		if(StringUtils.isEmpty(newTag)) newTag = WordUtils.generateMarkupID(MapType.Item);
		XdmElement parent = phs.get(0);
		XdmDocument doc = (XdmDocument)parent.getOwnerDocument();
		WdContentControl sdt = WdContentControl.create(doc, newTag, "GBC11111111111111111111111111111", title);
		XdmElement dom = sdt.getContent();
		sdt.setShowingPlcHdr(false);
		sdt.setRetagged(true);
		// The control is placed right after the first element of phs. Every element of phs, the
		// first included, is then appended into the control's content in list order.
		parent.getParent().insertAfter(sdt, parent);
		for(XdmElement e : phs)
		{
			dom.appendChild(e);
		}
		return sdt;
	}

	/**
	 * Resolves the dropdown option set for a control. The item comes from the argument or, when
	 * null, from the owning WordDocument's mapping by the control's tag. A select option id that
	 * exists directly in the template wins. Otherwise it must be a formula starting with "=" whose
	 * result string is looked up as an option id. Any missing step gives null, and exceptions are
	 * logged and give null.
	 */
	public static XmtSelect getSelect(IWordControl wControl, MapItemType item) {
		if (wControl == null)
			return null;
		XdmDocument xdm = wControl.getDom().getOwnerDocument();
		WordDocument doc = (xdm instanceof WordDocument) ? (WordDocument) xdm : null;
		if (item == null && doc != null) {
			DocumentMapping mapping = doc.getMapping();
			item = (mapping != null) ? mapping.getItem(wControl.getTag()) : null;
		}
		if (item == null)
			return null;

		DocumentMapping mapping = item.getOwnerDocument();

		XmtTemplate template = mapping.getTemplate();
		if (template == null || StringUtils.isEmpty(item.getSelectOptions()))
			return null;

		XmtSelect sel = template.getOptions().getSelectById(item.getSelectOptions());
		if (sel != null)
			return sel;
		
		if (!item.getSelectOptions().startsWith("="))
		{
			return null;
		}
		WdTable table = wControl.getOwnerTable();
		WdLogicTable logicTable = (table != null) ? table.getLogicTable() : null;
		
		WdCell ownerCell = wControl.getTargetCell();

		String selectItem = item.getSelectOptions();
		// splitCol chooses between per-row binding and merged binding. When true, each sub-item
		// takes the value of a single control rather than all same-named controls merged.
		boolean splitCol = item.isExpandableRow(false) && ownerCell!=null;
		if (!StringUtils.isEmpty(item.getCellAddress()) && !StringUtils.isEmpty(item.getCellAddress()))
		{
			int colIndex = item.getCellAddress().indexOf("C");
			splitCol = colIndex == item.getCellAddress().indexOf("C")
				&& item.getCellAddress().substring(0,colIndex).equals(item.getCellAddress().substring(0,colIndex));
		}

		// -1 means the control has no owner cell, which disables row matching below.
		int rowIndex = (ownerCell != null) ? ownerCell.getRowIndex() : -1;

		String rawValue = StringUtils.trim(wControl.getRange().getText());
		ControlFormulaContext cfc = mapping.compile(item, 2);
		if (cfc == null || cfc.getCompiledExpression() == null)
			return null;			
		if (doc == null)
			return null;
		try {
			boolean canApply = true;
			Expression xpath = cfc.getCompiledExpression();
			for (MapItemType subInfo : cfc.getSubItems()) {
				ResultSequence value = null;
				// With splitCol, the item being resolved reads its own value from this control's
				// trimmed text instead of searching controls by name.
				if (subInfo == item && splitCol)
				{
					value = item.getXPathValue(rawValue);											
				}
				else
				{
					// Controls are first looked up in the owner table. For merged binding, an
					// empty result falls back to a document-wide lookup.
					List<IWordControl> children = doc.getContentControlsFromName(subInfo.getName(), table);
					if((children.size()==0 && !splitCol) )//Axis模队的table中的cell不在表格内
						children = doc.getContentControlsFromName(subInfo.getName());
					// Merged binding. Each control's text loses all whitespace, and valid dates
					// are normalized for DatePicker items. The items of each result are appended
					// to the first sequence, which is then rewound with moveTo(0).
					if (!splitCol) {
						// 合并所有同名控件的值
						for (IWordControl child : children) {
							String childValue = StringUtils.deleteWhitespace(child.getRange().getText());
							if (subInfo.getControlType() == ControlType.DatePicker
									&& DataFixer.isValiateDate(childValue))
								childValue = DataFixer.fixDateValue(childValue);
							ResultSequence sub = subInfo.getXPathValue(childValue);
							if (value == null)
								value = sub;
							else if (sub != null) {
								while (sub.moveToNextItem())
									value.addItem(sub.getCurrentItem());
								value.moveTo(0);
							}
						}
					} else
					{
						int count=children.size();
						// One control supplies the value directly. With several, the control whose
						// target row index equals this control's row is used, falling back to the
						// first; with no row index the first is used.
						if(count == 1)
						{								
							for(IWordControl curr: children )
							{
								String childValue = CLRString.trim(curr.getRange().getText());
								if (subInfo.getControlType() == ControlType.DatePicker
										&& DataFixer.isValiateDate(childValue))
									childValue = DataFixer.fixDateValue(childValue);
								value = subInfo.getXPathValue(childValue);
								break;
							}
						}else if(count !=0)
						{
							if(rowIndex!=-1)
							{
								boolean found = false;
								for(IWordControl curr: children )
								{
									WdRow row = curr.getTargetRow();
									if(row!=null && row.getRowIndex() == rowIndex )
									{
										found = true;
										String childValue = CLRString.trim(curr.getRange().getText());
										value = subInfo.getXPathValue(childValue);	
										break;
									}
								}
								if(!found)
								{
									for(IWordControl curr: children )
									{
										String childValue = CLRString.trim(curr.getRange().getText());
										value = subInfo.getXPathValue(childValue);										
										break;
									}
								}
							}else
							{
								for(IWordControl curr: children )
								{
									String childValue = CLRString.trim(curr.getRange().getText());
									value = subInfo.getXPathValue(childValue);											
									break;
								}
							}
						}
					}
				}
				

				if (value == null) {
					// 子项目对应内容不存在时绑定空序列
					value = new ResultSequence();						
				}
				// Each sub-item is bound under its mapping name, so the formula refers to
				// sub-items by those names.
				xpath.bindVariable(IQName.get(subInfo.getName()), value);
			}
			if (!canApply)
				return null;
			// 提取下拉项目值，与下拉项目进行匹配
			cfc.getCompiledExpression().setCurrentItem(null);
			// Only the first result item is used as the option id. An empty result leaves sel
			// null, since a non-null sel was already returned above.
			ItemSequence valueOption = xpath.evaluate();
			String optValue = "";
			if (valueOption.moveToNextItem()) {
				optValue = valueOption.getString();
			}
			if (!StringUtils.isEmpty(optValue)) {
				sel = template.getOptions().getSelectById(optValue);
			}
			return sel;
		} catch (Exception e) {
			logger.error("GetSelect: " + item.getName() + " "+ item.toString(), e);
			return null;
		}
	}

	/**
	 * Turns label text into a concept-name token. After trimAll it removes ampersands and both
	 * apostrophe forms, drops each double quote while capitalizing the character after it, removes
	 * slashes and spells % as Percent. Example: "2020Sales%" becomes "C2020SalesPercent".
	 */
	public static String normalizeConceptName(String qname)
	{
		qname = CLRString.trimAll(qname);
		qname = StringUtils.replace(qname, "&", "");
		qname = StringUtils.replace(qname, "’", "");
		qname = StringUtils.replace(qname, "'", "");
		
		// Each pass removes one quote and capitalizes what follows, so "a\"bc\"d" becomes "aBcD".
		int quoteIndex = qname.indexOf("\"");
		while(quoteIndex!=-1)
		{
			String sPrevious = qname.substring(0,quoteIndex);
			String sAfter = qname.substring(quoteIndex+1);
			if(!StringUtils.isEmpty(sAfter)) 
				sAfter = StringUtils.capitalize(sAfter);
			qname =sPrevious +sAfter;
			quoteIndex = qname.indexOf("\"");
		}		
		qname = StringUtils.replace(qname, "/", "");
		qname = StringUtils.replace(qname, "%", "Percent");
		// Only the first colon is examined, but the replacement applies to every colon. A trailing
		// first colon removes them all. A digit after it inserts C, so "ns:1A" becomes "ns:C1A".
		// Without a colon, a leading digit gets a C prefix.
		int colonIndex = qname.indexOf(":");
		if(colonIndex !=-1)
		{
			if(colonIndex == qname.length()-1)
				qname = StringUtils.replace(qname,":", "");
			else if(Character.isDigit(qname.charAt(colonIndex+1)))
			{
				qname = StringUtils.replace(qname,":", ":C");
			}
		}else
			if(qname.length()>0 && Character.isDigit(qname.charAt(0)))
			{
				qname = "C" + qname;
			}
		
		return qname;
	}

	/**
	 * Prefers the nearest enclosing sdt when it is a WdContentControl, otherwise the first
	 * WdContentControl found below; a null input gives null.
	 */
	public static WdContentControl getParentOrChildControl(XdmElement thisNode)
	{
		if (thisNode == null)
		{
			return null;
		}
		WdContentControl pControl = getParentContentControl(thisNode);
		if (pControl != null)
		{
			return pControl;
		}
		return findContentControl(thisNode);
	}
	/**
	 * 迭代搜索子孙，返回第一个内容控制
	 * @param thisNode
	 * @return
	 */
	static WdContentControl findContentControl(XdmElement thisNode)
	{
		// Depth-first search that returns the first WdContentControl met, without looking inside
		// it. Each call checks a child and then that child's children, recursing into deeper
		// elements, so an earlier sibling's subtree wins over a later sibling.
		List<WdContentControl> retList = new ArrayList<>();
		for (XdmNode child = thisNode.getFirstChild(); child != null; child = child.getNextSibling())
		{				
			if (child instanceof WdContentControl)
			{
				return (WdContentControl)child;
			} else if(child instanceof XdmElement)
			{
				for (XdmNode descendant = child.getFirstChild(); descendant != null; descendant = descendant.getNextSibling())
				{				
					if (descendant instanceof WdContentControl)
					{
						return (WdContentControl)descendant;
					}else if(descendant instanceof XdmElement)
					{
						WdContentControl sdt = findContentControl((XdmElement)descendant);
						if(sdt!=null)
							return sdt;
					}
				}			
			}
		}
		return null;
	}



}
