/*
 * Wraps one WordprocessingML table cell (w:tc) in the XDM tree and answers layout and tagging
 * questions about it: its text, width, borders, shading, alignment, indent, horizontal and
 * vertical merge state, and the content controls (w:sdt) or logical cell control attached to it.
 * Reads go through lazily filled caches: cellText from getInnerText, __vmType from
 * getVerticalMergeType and __controlInfo from getContentControl. The mutating methods clear only
 * some of these caches, so callers that restructure the cell should call clear, reset or
 * clearCache before reading again. Row span and logical descendancy ask the owning WdTable to
 * normalize its logical matrix, then compare WdLogicCell identities down the rows. Wrapping
 * methods move the cell, or text in its first paragraph, into new sdt elements, while the comment
 * methods append a w:comment to the comments part and anchor it after a run in the cell.
 */
package org.dalvibex.word.tagging;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.gbicc.xbrl.core.Fact;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.WordUtils;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

/**
 * Besides the XML it wraps, each instance carries state that exists only in memory: the _typeInfo
 * bit flags, the _meta analysis record, the soft-removable cellControl and three caches. The bits
 * and caches are not written into the XML.
 */
public class WdCell extends WdElement 
{
	private final static Logger logger = Logger.getLogger(WdCell.class);

	private static final long serialVersionUID = 1L;
	
	/**
	 * Sentinel stored in __controlInfo by getContentControl when a search found no control.
	 * Because it is non-null the search is not repeated, and because it is neither a
	 * WdContentControl nor an array, every later call returns null until the cache is cleared.
	 * NO_CONTROL is the same object.
	 */
	public static final Object NULL = new Object();
	public static final Object NO_CONTROL = NULL;
	
    /**
     * Cache of the cell's text. It is filled once by getInnerText(boolean) and reused whatever
     * clearVanish flag later calls pass; setText and clear reset it to null so the next read walks
     * the XML again.
     */
    private String cellText;
    /**
     * In-memory flag word: bit 1 marks dataType as set, bit 2 scaleValue, bit 4 currency, and the
     * 0x30 pair holds the sign label. The matching getters read their attribute only when the bit
     * is set, so an attribute present in the XML but never set through this object reads as unset.
     */
    private int _typeInfo;

    public boolean isDataTypeSpecified()
    {
        if ((_typeInfo & 1) == 1)
        {
            return true;
        }
        return false;
    }

	private void setDataTypeSpecified(boolean value)
    {
        if (value)
            _typeInfo |= 1;
        else
            _typeInfo &= ~1;
    }

    public void setNegatedLabel(Boolean val)
    {
        // 0x30 表示负，0x20 表示正，都未设置表示未知
        _typeInfo &= ~0x30;
        // Both sign bits are cleared first, so switching sign never leaves 0x30 and 0x20 mixed;
        // null leaves them clear, meaning unknown. Example: with dataType set (0x01), true gives
        // 0x31, and false afterwards gives 0x21.
        if (val != null)
        {
            if (val)
                // 标记为负
                _typeInfo |= 0x30;
            else
                // 标记为正
                _typeInfo |= 0x20;
        }
    }

    public Boolean isNegatedLabel()
    {
        // Only the 0x30 bits are examined: 0x30 reads as negative, 0x20 as positive, and none as
        // null. A lone 0x10 cannot come from setNegatedLabel and falls through to the final null.
        if ((_typeInfo & 0x30) == 0)
            return null;
        else if ((_typeInfo & 0x30) == 0x30)
        {
            // 负标记
            return true;
        }
        else if ((_typeInfo & 0x20) == 0x20)
        {
            // 正标记
            return false;
        }
        return null;
    }
    
    public CellDataType getDataType()
    {
        // Returns None in every failure case: the flag is clear, the attribute is empty, or the
        // value is not a CellDataType constant name. In the last case valueOf throws and the error
        // is logged with the raw value.
        if (this.isDataTypeSpecified())
        {
            String value = this.getAttributeValue("dataType");
            try
            {
            	if (StringUtils.isEmpty(value)) return CellDataType.None;
                return CellDataType.valueOf(value);
            }
            catch (Throwable e)
            {
                logger.error("dataType " + value, e);
            }
            return CellDataType.None;
        }
        else
        {
            return CellDataType.None;
        }
    }

    public void setDataType(CellDataType value)
    {
    	// None and null both mean unspecified: the flag is cleared and the attribute removed, so
    	// getDataType reports None either way. Other values are stored by their enum name, which
    	// getDataType parses back with valueOf.
    	if (value == null || value == CellDataType.None)
    	{
    		setDataTypeSpecified(false);
    		removeAttributeNode("dataType");
    	}
    	else
    	{
    		setDataTypeSpecified(true);
            setAttribute("dataType", value.toString());
    	}
    }

    public boolean isCurrencySpecified()
    {
        if ((_typeInfo & 4) == 4)
        {
            return true;
        }
        return false;
    }

	private void setCurrencySpecified(boolean value)
    {
        if (value)
            _typeInfo |= 4;
        else
            _typeInfo &= ~4;
    }

    public String getCurrency()
    {
        // Null unless the currency flag has been set through getCurrency(String); the attribute
        // alone is not enough.
        if (this.isCurrencySpecified())
        {
            return this.getAttributeValue("currency");
        }
        else
        {
            return null;
        }
    }

    /**
     * Writes the currency: an empty or null value clears flag 4 and removes the currency
     * attribute, and any other value sets both, after which getCurrency() returns it.
     */
    public void getCurrency(String value)
    {
    	if (StringUtils.isEmpty(value))
    	{
    		this.setCurrencySpecified(false);
    		this.removeAttributeNode("currency");
    	}
    	else
    	{
    		this.setCurrencySpecified(true);
            this.setAttribute("currency", value);
    	}
    }

    public boolean isScaleValueSpecified()
    {
        if ((_typeInfo & 2) == 2)
        {
            return true;
        }
        return false;
    }

    private void setScaleValueSpecified(boolean value)
    {
        if (value)
            _typeInfo |= 2;
        else
            _typeInfo &= ~2;
    }

    public BigDecimal getScaleValue()
    {
        // Zero doubles as no scale. It is returned when the flag is clear, when the attribute is
        // empty, or when the text is not a valid BigDecimal, in which case the parse error is
        // logged.
        if (this.isScaleValueSpecified())
        {
            String value = this.getAttributeValue("scaleValue");
            try
            {
            	if (StringUtils.isEmpty(value)) return BigDecimal.ZERO;
                return new BigDecimal(value);
            }
            catch (Throwable e)
            {
                logger.error("scaleValue " + value, e);
            }
            return BigDecimal.ZERO;
        }
        else
        {
            return BigDecimal.ZERO;
        }
    }

    public void setScaleValue(BigDecimal value)
    {
    	// compareTo is used rather than equals, so any zero scale such as 0.00 counts as unset and
    	// removes the attribute. Non-zero values are stored with toPlainString, so 1E+4 is written
    	// as 10000 and parses back to the same value.
    	if (value == null || (value.compareTo(BigDecimal.ZERO) == 0))
    	{
    		this.setScaleValueSpecified(false);
    		this.removeAttributeNode("scaleValue");
    	}
    	else
    	{
    		this.setScaleValueSpecified(true);
            this.setAttribute("scaleValue", value.toPlainString());
    	}
    }
	
	/**
	 * Analysis record for the cell: valueType is a ValueType bit set, gridSpan is filled from tcPr
	 * by getInnerText, and text is what containHeaderWords compares. clear calls reset3 before the
	 * record is dropped.
	 */
	class CellMeta
	{
		int valueType;
		int gridSpan;
		String text;
		void reset3()
		{
		}
	}
	
    /**
     * While null, isSimpleNumber and containHeaderWords return false and gridSpan() reads the XML
     * instead.
     */
    CellMeta _meta;
    
	WdCell(String prefix, String localName, String namespace, WordDocument doc)
	{
		super(prefix, localName, namespace, doc, 4);
	}
	
	/**
	 * Position of this cell in its row's getCells list, or -1 when it has no ancestor row or is
	 * not in that list. gridSpan is not taken into account here, unlike the table's
	 * logicColumnIndex used by getRowSpan.
	 */
	public int getColumnIndex()
	{
		WdRow row = getRow();
		return row != null ? row.getCells().indexOf(this) : -1;
	}
	
	/**
	 * Never returns null: a missing w:tcPr is created and inserted as the first child, because
	 * WordprocessingML puts cell properties before the cell's content. Even a caller that only
	 * wants to read may therefore modify the document.
	 */
	public final XdmElement getTcPr()
	{
		XdmElement tcPr = element(WordDocument.tcPr);
		if (tcPr == null)
		{
			tcPr = getOwnerDocument().createElement("w", "tcPr", 
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			this.prependChild(tcPr);
		}
		return tcPr;
	}

	/**
	 * Defaults to skipping runs formatted as hidden (vanish).
	 */
	@Override
	public String getInnerText()
	{
		return getInnerText(true);
	}
	/**
	 * Puts the whole value into the first w:t of the first run that has one and empties every
	 * later w:t, so the first run's formatting is kept and the text is not duplicated. Example:
	 * runs holding 12 and 3,456 become 99 and empty after setText("99"). The text cache is dropped
	 * first so the next getInnerText sees the new value.
	 */
	public void setText(String value)
	{
		cellText = null;
		boolean set = false;
		// Runs are copied to an array before the loop, and every run under the cell counts,
		// including runs inside nested content controls.
		XdmElement[] runs = XdmHelper.descendants(this, WordDocument.r).toArray(new XdmElement[0]);
		for (XdmElement run : runs)
		{
			List<XdmElement> wts = XdmHelper.descendants(run, WordDocument.t);
			for (XdmElement wt : wts)
			{
				if (!set)
				{
					wt.setInnerText(value);
					set = true;
				}
				else
				{
					wt.setInnerText("");
				}
			}
		}
		
		// Structure is built only when no w:t existed anywhere: the first paragraph, its first run
		// and that run's first text element are each reused or created in turn.
		if (set) return;
		XdmElement p = this.element(WordDocument.p);
	    if (p == null)
        {
            p = getOwnerDocument().createParagraph();
            appendChild(p);
        }
		
		XdmElement run = p.element(WordDocument.r);
		if (run == null)
		{
			run = getOwnerDocument().createRun();
			p.appendChild(run);
		}
		
		XdmElement text = run.element(WordDocument.t);
		if (text == null)
		{
			text = getOwnerDocument().createText(value);
			run.appendChild(text);
		}
		text.setInnerText(value);
	}
	
	// 获取单元格文本
	// 并且记忆单元格文本中包含gridSpan的数值
	public String getInnerText(boolean clearVanish)
	{
		// Only direct element children are visited. tcPr contributes no text, but its gridSpan val
		// is recorded into _meta when a record exists, and every other element is flattened by
		// appendInnerText. The result is cached in cellText regardless of clearVanish, so the flag
		// matters only on the first call after the cache is empty.
		if (this.cellText == null)
		{
			StringBuilder sb = new StringBuilder();
			for (XdmNode child = this.getFirstChild(); child != null; 
					child = child.getNextSibling())
			{
				switch (child.getNodeNature())
				{
				case 2: // 元素节点
					if (child.getLocalName() == "tcPr") 
					{
					    // 收集gridSpan
					    for (XdmNode prChild = child.getFirstChild();
					            prChild != null; prChild = prChild.getNextSibling())
					    {
					        if (prChild.getNodeNature() == 2)
					        {
					            if (prChild.getLocalName() == "gridSpan")
					            {
					                if (_meta != null)
					                    _meta.gridSpan = Integer.valueOf(prChild.getAttributeValue(WordDocument.val));
					            }
					        }
					    }
					}
					else
					{
						appendInnerText(child, sb, clearVanish);
					}
					break;
				}
			}
			this.cellText = sb.toString();
		}
		return this.cellText;
	}
	
	/**
	 * Depth-first concatenation with no separator between paragraphs, so paragraphs A and B give
	 * AB. A paragraph first contributes the non-empty listString attribute of its pPr, then its
	 * content. The pPr, spacing, jc, rPr and instrText subtrees are skipped, so property values
	 * and field instructions never enter the text, and text nodes are appended as they are.
	 */
	private void appendInnerText(XdmNode node, StringBuilder sb, boolean clearVanish)
	{
		for (XdmNode child = node.getFirstChild(); child != null; 
				child = child.getNextSibling())
		{
			switch (child.getNodeNature())
			{
			case 2: // 元素节点
				String lname = child.getLocalName();
				if (lname == "p")
				{
					XdmElement pPr = XdmHelper.element(child, "pPr");
					if (pPr != null)
					{
						String listString = pPr.getAttributeValue(WordDocument.listString);
						if (!StringUtils.isEmpty(listString))
						{
							sb.append(listString);
						}
					}
					appendInnerText(child, sb, clearVanish);
				}
				else if (lname == "r")
				{
					// With clearVanish, a run whose rPr contains vanish is skipped entirely; the
					// break leaves only the switch, so the loop continues with the next sibling.
					if (clearVanish)
					{
						// 忽略隐藏文本
						XdmElement rPr = XdmHelper.element(child, "rPr");
						if (rPr != null && XdmHelper.element(rPr, "vanish") != null)
							break;
					}
					appendInnerText(child, sb, clearVanish);
				}
				else if (lname != "pPr" && lname != "spacing" 
						&& lname != "jc" && lname != "rPr" && lname != "instrText")
				{
					appendInnerText(child, sb, clearVanish);
				}
				
				break;
				
			case 7: // 文本节点
				sb.append(child.getInnerText());
				break;
			
			}
		}
	}
	
	/**
	 * When _meta exists its gridSpan is returned as stored, which stays 0 until getInnerText has
	 * read a gridSpan into it. Otherwise only the first element child is inspected: if it is tcPr
	 * with a gridSpan, that val is returned, and in every other case the break ends the search
	 * with 1. Example: a cell whose first element is w:p returns 1 even if a tcPr follows.
	 */
	int gridSpan()
	{
		if (_meta != null)
			return _meta.gridSpan;
		
	    // 收集gridSpan
		for (XdmNode child = this.getFirstChild(); child != null; 
		        child = child.getNextSibling())
		{
		    if (child.getNodeNature() == 2)
		    {
		        if (child.getLocalName() == "tcPr")
		        {
		            for (XdmNode prChild = child.getFirstChild();
		                    prChild != null; prChild = prChild.getNextSibling())
		            {
		                if (prChild.getNodeNature() == 2)
		                {
		                    if (prChild.getLocalName() == "gridSpan")
		                    {
		                    	return Integer.valueOf(prChild.getAttributeValue(WordDocument.val));
		                    }
		                }
		            }
		        }
		        break;
		    }
		}
		
		return 1;
	}
	
	/**
	 * True only when valueType equals ValueType.Digit exactly, so a value that combines Digit with
	 * any other ValueType bit is not a simple number.
	 */
	boolean isSimpleNumber() 
	{ 
		return _meta != null && _meta.valueType == ValueType.Digit;
	}  
	boolean containHeaderWords() 
	{ 
		// The mask test rejects any valueType that has a bit outside ValueType.Letter. Of the
		// listed words, 比例, 小计 and 账面余额 match anywhere in the text, while the others must equal
		// the whole text.
		if (_meta == null || (_meta.valueType & ValueType.Letter) != _meta.valueType)
			return false;
		
		return _meta.text.equals("余额") || _meta.text.equals("账面") || _meta.text.equals("金额")
				|| _meta.text.contains("比例") || _meta.text.contains("小计")
				|| _meta.text.equals("坏账") || _meta.text.equals("单位名称")
				|| _meta.text.contains("账面余额");
	}
	
	/**
	 * Drops only the analysis record and the text cache; reset clears the merge-type and control
	 * caches instead.
	 */
	void clear()
	{
	    if (_meta != null)
	    {
	    	_meta.reset3();
	    	_meta = null;
	    }
	    this.cellText = null;
	}
	// 高亮显示
	public void highlight(boolean flag)
	{
		// Only true does anything: it highlights the last paragraph that is a direct child, found
		// by walking backwards from the last child. false leaves existing highlighting untouched.
		if (flag)
		{
			for (XdmNode child = this.getLastChild(); child != null; 
					child = child.getPreviousSibling())
			{
				if (child.isElement() && 
						"p".equals(child.getLocalName()))
				{
					WdParagraph.highlight(child, flag);
					break;
				}
			}
		}
	}
	
	public void highlight(String value)
	{
		// Uses the same backward search as highlight(boolean) and passes the value to that
		// paragraph; an empty or null value does nothing.
		if (!StringUtils.isEmpty(value))
        {
            for (XdmNode child = this.getLastChild(); child != null; 
                    child = child.getPreviousSibling())
            {
                if (child.isElement() && 
                        "p".equals(child.getLocalName()))
                {
                    WdParagraph.highlight(child, value);
                    break;
                }
            }
        }
	}
	
	public void ClearControlValue(DocumentMapping mapping)
	{
		// Acts only on the primary control returned by getContentControl. A DataModelException
		// while clearing is printed, and the colour reset still runs.
		WdContentControl ccp = this.getContentControl();
		if (ccp != null)
		{
			try {
				ccp.clearContentControlsIdAndContent(mapping, true);
			} catch (DataModelException e) {
				e.printStackTrace();
			}
			ccp.clearColor("");
		}
	}
	
	public IWordControl getTargetControl()
	{
		// A live logical cell control takes precedence over any w:sdt; getControl uses the
		// opposite order.
		return this.getCellControl() != null ? 
				this.getCellControl() : this.getContentControl();
	}
	
	public List<IWordControl> getCellControls()
	{
	    // The list comes in this order: the live cell control, then w:sdt ancestors from the
	    // nearest outwards, stopping at the row or table, then w:sdt elements that are direct
	    // children of the cell.
	    List<IWordControl> controls = new ArrayList<IWordControl>();
	    if (this.getCellControl() != null)
	        controls.add(this.getCellControl());
	    for (XdmElement parent = getParent(); parent != null && !(parent instanceof WdRow) 
	            && !(parent instanceof WdTable); parent = parent.getParent())
	    {
	        if (parent instanceof WdContentControl)
	            controls.add((WdContentControl) parent);
	    }
	    List<XdmElement> childCcps = XdmHelper.getTypedChildren(this, WordDocument.sdt);
	    for (XdmElement sdt : childCcps)
	    {
	        if (sdt instanceof WdContentControl)
	            controls.add((WdContentControl) sdt);
	    }
		return controls;
	}
	
	private List<WdContentControl> collectContentControls(XdmNode parent,
			List<WdContentControl> list)
	{
		// Document-order search that stops at each w:sdt it finds, so controls nested inside
		// another control are not collected; it also does not descend into tcPr, pPr or r. The
		// list is created on the first hit, so null means none were found.
		for (XdmNode node = parent.getFirstChild(); node != null; 
				node = node.getNextSibling())
		{
		    if (node instanceof WdContentControl)
		    {
		        if (list == null)
		            list = new ArrayList<WdContentControl>();
		        list.add((WdContentControl) node);
		    }
		    else if (node.isElement())
		    {
		    	String lname = node.getLocalName();
	            if (!"tcPr".equals(lname) && !"pPr".equals(lname)
	            		&& !"r".equals(lname))
	            { 
	            	list = collectContentControls(node, list);
	            }
		    		
		    }
		}
		
		return list;
	}

	public XdmElement getMoveTarget()
	{
	    // When the primary control wraps the cell, moving the cell must move that w:sdt with it;
	    // otherwise the cell itself is the unit to move.
	    WdContentControl ccp = this.getContentControl();
	    if (ccp != null && ccp.isAncestorOf(this))
	        return ccp;
	    else
	        return this;
	}
    
    public final WdContentControl getContentControl()
    {
        // Lookup order: w:sdt descendants come first, with one cached as is and several cached as
        // an array whose first element is returned. Next comes the nearest w:sdt ancestor below
        // the row or table, and finally the NO_CONTROL sentinel. Any non-null cached value skips
        // the search, so the result stays fixed until reset, clearCache or setCellControl(null)
        // clears __controlInfo.
        if (__controlInfo == null)
        {
        	List<WdContentControl> list = collectContentControls(this, null);
        	if (list != null)
        	{
        		switch (list.size())
        		{
        		case 0:
        			break;
        		case 1:
        			this.__controlInfo = list.get(0);
        			return list.get(0);
        		default:
        			WdContentControl[] cccps = 
        				list.toArray(new WdContentControl[list.size()]);
        			this.__controlInfo = cccps;
        			return cccps[0];
        		}
        	}
        	
            for (XdmElement parent = getParent(); parent != null && !(parent instanceof WdRow) 
                    && !(parent instanceof WdTable); parent = parent.getParent())
            {
                if (parent instanceof WdContentControl)
                {
                	WdContentControl wc = (WdContentControl) 
                			(parent instanceof WdContentControl ? parent : null);
                	__controlInfo = wc;
                    return wc;
                }
            }
        }
        
        // Cache-hit path: an array from several descendants always answers with its first element.
        if (__controlInfo instanceof WdContentControl)
        {
            return (WdContentControl) __controlInfo;
        }
        else if (__controlInfo instanceof WdContentControl[])
        {
            return ((WdContentControl[]) __controlInfo)[0];
        }
        
        if (__controlInfo == null)
            __controlInfo = NO_CONTROL;
        return null;
    }
    
    public WdContentControl getParentCellControl()
    {
        // Finds the nearest w:sdt ancestor below the row or table afresh on each call. Unlike
        // getContentControl, it ignores controls inside the cell and uses no cache.
        for (XdmElement parent = getParent(); parent != null && !(parent instanceof WdRow) 
                && !(parent instanceof WdTable); parent = parent.getParent())
        {
            if (parent instanceof WdContentControl)
            	return (WdContentControl) 
            			(parent instanceof WdContentControl ? parent : null);
        }
        
        return null;
    }
    
    private static final String[] widthPath = new String[] { "tcPr", "tcW" };
    public int getWidth()
    {
    	// Reads w:w of tcPr/tcW. A missing element yields 0, and 0 is also the fallback passed to
    	// Int32.parse for a value it cannot parse.
    	XdmElement ele = XdmHelper.element(this, 
    			widthPath);
    	if (ele != null)
    	{
    		return Int32.parse(ele.getAttributeValue(WordDocument.w), 0);
    	}
    	return 0;
    }
    
    public void setWidth(int value)
    {
    	// A zero width, which includes a cell without tcW, makes the call a no-op, so an existing
    	// width can be changed but a missing one is never added. Negative values are logged and
    	// ignored. Only the w:w attribute is written; the width type is left as it was.
    	if (this.getWidth() == 0) return;
    	if (value < 0)
    	{
    		LoggingService.Error("Width < 0");
    		return;
    	}
    	XdmElement ele = XdmHelper.element(this, 
    			widthPath);
    	if (ele != null)
    	{
    		ele.setAttribute("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", String.valueOf(value));
    	}
    }
    
    WdContentControl createContentControl(boolean wrapTsdt, 
    		boolean checkExists)
    {
        // With wrapTsdt false nothing happens and null is returned. With checkExists, a cell whose
        // parent is already sdtContent returns the grandparent as its control instead of being
        // wrapped twice. Otherwise the new control is inserted before the cell while the cell
        // still marks the position, and only then is the cell moved into its sdtContent; the
        // control cache is not cleared here.
        if (wrapTsdt)
        {
        	WdContentControl ccp;
        	if (checkExists)
        	{
        		// 已经存在的
        		if (this.getParent().getLocalName() == "sdtContent")
        		{
        			ccp = (WdContentControl)this.getParent().getParent();
        			return ccp;
        		}
        	}
        	
        	ccp = this.getOwnerDocument().createContentControl();
            this.getParent().insertBefore(ccp, this);
            ccp.getSdtContent().appendChild(this);
            
            return ccp;
        }
        return null;
    }

    @Override
    public void delete()
    {
        // A cell inside a w:sdtContent removes the enclosing w:sdt together with everything in it,
        // so no empty control is left in the row; otherwise only the cell is removed. A detached
        // cell is left alone.
        XdmElement parent = getParent();
        if (parent == null) return;
        
        if (parent.getLocalName() == "sdtContent" && parent.getNamespaceURI() == "http://schemas.openxmlformats.org/wordprocessingml/2006/main")
        {
            parent = parent.getParent();
            XdmElement p = parent.getParent();
            if (p != null)
                p.removeChild(parent);
        }
        else
        {
            parent.removeChild(this);
        }
    }

    public WdRow getRow()
    {
        // Walks up through any wrapping controls to the nearest WdRow, and returns null for a
        // detached cell.
        for (XdmElement parent = getParent(); parent != null; parent = parent.getParent())
        {
            if (parent instanceof WdRow)
            {
                return (WdRow) parent;
            }
        }
        return null;
    }

    // 获取行索引
    public int getRowIndex()
    {
    	// Index of the ancestor row in the owning table's getRows list, or -1 when there is no row
    	// or the row has no owning table.
    	WdRow pRow = this.getRow();
    	WdTable table = pRow != null ? pRow.getOwnerTable() : null;
    	return table != null ? table.getRows().indexOf(pRow) : -1;
    }

    @Override
    public WdTable getOwnerTable()
    {
        // Returns the nearest WdTable ancestor, so a cell in a nested table reports the inner
        // table.
        for (XdmElement parent = this.getParent(); parent != null; parent = parent.getParent())
        {
            if (parent instanceof WdTable)
                return (WdTable) parent;
        }
        return null;
    }

    private static final QName[] vMergePath = new QName[]{WordDocument.tcPr, WordDocument.vMerge};
    
    // 获取Word单元格的垂直合并类型
    public VerticalMergeType getVerticalMergeType()
    {

        // Computed once and cached; Unknown, the initial value that reset restores, forces a new
        // read. No vMerge gives None, vMerge with val restart gives Restart, and vMerge with no
        // val or any other val gives Merge. setVerticalMergeType and setVerticalMerge do not
        // refresh this cache, so call reset before reading after them.
        if (__vmType == null || __vmType == VerticalMergeType.Unknown)
        {
            VerticalMergeType vmt = VerticalMergeType.None;
            XdmElement vMerge = XdmHelper.element(this, vMergePath);
            if (vMerge != null)
            {
                vmt = VerticalMergeType.Merge;
                String val = vMerge.getAttributeValue(XdmConstants.val);
                if ("restart".equals(val))
                {
                    vmt = VerticalMergeType.Restart;
                }
            }
            __vmType = vmt;
        }
        
        return this.__vmType;
    }

    public boolean isVMergeCell()
    {
        // True only for continuation cells; the Restart cell that starts a vertical merge returns
        // false.
        if (this.getVerticalMergeType() == VerticalMergeType.Merge)
        {
            return true;
        }
        return false;
    }
    
    public static final String[] vMergeNames = new String[]{"tcPr", "vMerge"};
    // 设置Word单元格的垂直合并类型
    public void setVerticalMergeType(VerticalMergeType mergetype)
    {
        // None or null removes vMerge. Any other type first makes sure tcPr (prepended) and vMerge
        // exist. Restart then writes val restart, and Merge removes val, which
        // getVerticalMergeType reads back as Merge.
        if ((mergetype == VerticalMergeType.None) || (mergetype == null))
        {
            XdmElement vMerge = XdmHelper.element(this, vMergeNames);
            if (vMerge != null)
            {
                vMerge.getParent().removeChild(vMerge);
            }
        }
        else
        {
            XdmElement tcPr = this.element(WordDocument.tcPr);
            if (tcPr == null)
            {
                tcPr = this.getOwnerDocument().createElement("w", "tcPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                this.prependChild(tcPr);
            }
            
            XdmElement vMerge = tcPr.element(WordDocument.vMerge);
            if (vMerge == null)
            {
                vMerge = this.getOwnerDocument().createElement("w", "vMerge", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                tcPr.appendChild(vMerge);
            }
            
            if (mergetype == VerticalMergeType.Restart)
            {
                vMerge.setAttribute(XdmConstants.val, "restart");
            }
            else
            {
                vMerge.removeAttributeNode(XdmConstants.val);
            }
        }
    }

    
    // 合并单元格
    public void setVerticalMerge(boolean restart)
    {
        // Unlike setVerticalMergeType, this requires an existing tcPr and does nothing without
        // one. When the cell becomes a continuation cell, its primary content control is
        // dissolved: the children of that control's sdtContent are moved in order before the
        // w:sdt, which is then removed.
        XdmElement tcPr = XdmHelper.getFirstTypeChild(this, WordDocument.tcPr);
        if (tcPr == null) return;

        XdmElement vMerge = XdmHelper.element(tcPr, "vMerge");
        if (vMerge == null)
        {
            vMerge = this.getOwnerDocument().createElement("w", "vMerge", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            tcPr.appendChild(vMerge);
        }
        
        if (restart)
        {
            vMerge.setAttribute(WordDocument.val, "restart");
        }
        else
        {
            // 如果存在内容控件，删除
            WdContentControl contentControl = getContentControl();
            if (contentControl != null)
            {
                XdmElement parent = contentControl.getParent();
                if (parent != null)
                {
                    XdmElement sdtContent = contentControl.element(WordDocument.sdtContent);
                    // firstChild is read again on every pass because insertBefore moves the node
                    // out of sdtContent; the loop ends when sdtContent is empty.
                    for (; sdtContent.firstChild() != null;)
                    {
                        parent.insertBefore(sdtContent.firstChild(), contentControl);
                    }
                    parent.removeChild(contentControl);
                }
            }
            vMerge.setAttribute(WordDocument.val, null);
        }
    }

    // 获取单元格对应Fact的所有父级元组
    public Fact[] getParentTuples()
    {
        // Walks the XDM ancestors of the cell's fact and collects those that are tuples, innermost
        // first. Returns null, not an empty array, when there is no fact or no tuple ancestor.
        List<Fact> list = null;
        Fact fact = this.getTargetFact();
        if (fact != null)
        {
            for(XdmElement e = fact.getParent(); e != null; e = e.getParent())
            {
                if (e instanceof Fact)
                {
                	Fact pf = (Fact) e;
                    if (pf != null && pf.isTuple())
                    {
                        if (list == null) list = new ArrayList<Fact>();
                        list.add(pf);
                    }
                }
            }
        }
        return (list == null ? null : list.toArray(new Fact[list.size()]));
    }
    
    // 获单元格对应的Fact
    public Fact getTargetFact()
    {
        // A cell wrapped directly by a content control answers with that control's fact, even when
        // it is null, without looking inside the cell. Otherwise each w:sdt child of the cell is
        // asked in order and the first non-null fact wins; every such child is cast to
        // WdContentControl.
        XdmElement parent = this.getParent();
        if (parent != null && "sdtContent".equals(parent.getLocalName()))
        {
            parent = parent.getParent();
            if (parent instanceof WdContentControl)
            	return ((WdContentControl)parent).getTargetFact();
        }
        
        List<XdmElement> sdts = XdmHelper.GetTypedChildren(this, "sdt");
        if (sdts != null && sdts.size() > 0)
        {
            for (XdmElement e : sdts)
            {
            	WdContentControl ccp = (WdContentControl) e;
                Fact fact = ccp.getTargetFact();
                if (fact != null)
                    return fact;
            }
        }

        return null;
    }

    // 获取单元格跨行数
    public int getRowSpan()
    {
        // Normalizes the table's logical matrix first. It then counts this row plus each following
        // logical row whose cell in this logical column is the same WdLogicCell object, stopping
        // at the first row that differs. Example: a cell in row 2 whose logic cell also fills rows
        // 3 and 4 but not 5 gives 3. A cell outside any table spans 1, and the physical row index
        // from getRows is used directly as the logical row index.
        WdTable table = this.getOwnerTable();
        if (table == null) return 1;
        
        table.normalizeMatrix();
        
        int col = table.logicColumnIndex(this);
        int row = this.getRowIndex();
        int span = 1;
        
        WdLogicCell lcell = table.getLogicRows().get(row).getCells().get(col);
        
        for (int r = row + 1; r < table.getLogicRows().size(); r++) {
            WdLogicRow logicRow = table.getLogicRows().get(r);
            if (col < logicRow.getCells().size() 
            		&& logicRow.getCells().get(col) == lcell) {
                span++;
            } else {
                break;
            }
        }
        return span;
    }

    private static final String[] gridSpanPath = new String[] { "tcPr", "gridSpan" };
    //获Word单元格跨列数
    public int getGridSpanCount()
    {
        // Returns 1 when tcPr/gridSpan or its val is absent or empty; otherwise it returns the
        // parsed val, so val 3 gives 3. A non-numeric val throws NumberFormatException. Unlike
        // gridSpan(), this never consults _meta.
        int count = 1;
        XdmElement gridSpan = XdmHelper.element(this, gridSpanPath);
        if (gridSpan != null)
        {
            String val = gridSpan.getAttributeValue(XdmConstants.val);
            if (val != null && !val.isEmpty())
            {
                count = Integer.valueOf(val);
            }
        }
        return count;
    }
    

    private static final String[] gridSpanSetPath = new String[] { "tcPr", "gridSpan" };
    // 设置Word单元格跨列数。如count=1，表示不跨列
    public void setGridSpanCount(int count)
    {
        // A count of 1 is stored as no gridSpan element: an existing one is removed and none is
        // created. Other counts are written as given, creating tcPr (prepended) and gridSpan if
        // needed. The cached text and _meta.gridSpan are not updated.
        XdmElement gridSpan = XdmHelper.element(this, gridSpanSetPath);
        if (gridSpan != null)
        {
            if (count == 1)
            {
                gridSpan.getParent().removeChild(gridSpan);
            }
            else
            {
                gridSpan.setAttribute(XdmConstants.val, String.valueOf(count));
            }
        }
        else
        {
            if (count == 1)
                return;
            
            XdmElement tcPr = XdmHelper.element(this, "tcPr");
            if (tcPr == null)
            {
                tcPr = this.getOwnerDocument().createElement("w", "tcPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                this.prependChild(tcPr);
            }
            
            gridSpan = XdmHelper.element(tcPr, "gridSpan");
            if (gridSpan == null)
            {
                gridSpan = this.getOwnerDocument().createElement("w", "gridSpan", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                tcPr.appendChild(gridSpan);
            }
            gridSpan.setAttribute(XdmConstants.val, String.valueOf(count));
        }
    }
    

	/**
	 * Merge-type cache read by getVerticalMergeType; Unknown means not yet computed.
	 */
	private VerticalMergeType __vmType = VerticalMergeType.Unknown;
	
	/**
	 * Logical control that lives only in memory. setCellControl(null) and removeCellControl mark
	 * it logically removed instead of dropping it, so getCellControl hides it while
	 * wrapCellControl can revive it.
	 */
	private WdCellControl cellControl;
	/**
	 * Control cache. Null means not looked up yet; otherwise it holds a WdContentControl, a
	 * WdContentControl[] when several were found inside the cell, the NO_CONTROL sentinel, or a
	 * cell control placed here by setCellControl or the wrap methods.
	 */
	private Object __controlInfo;
	
	/**
	 * Clears the merge and control caches but not cellText or _meta, which clear handles.
	 */
	public void reset()
	{
		__vmType = VerticalMergeType.Unknown;
		this.__controlInfo = null;
	}
    
	boolean isLogicDecedantOf(XdmElement parent, boolean isCCParent)
	{
	    // With isCCParent, a cell physically inside parent counts at once. Otherwise the cell
	    // counts as inside parent only when a later logical row still shares its WdLogicCell and
	    // that row's back cell lies inside parent. The first such back cell marks this cell's
	    // target control as a merge cell, and the result is true only if this cell is the merge's
	    // primary cell. The scan stops at the first row that does not share the logic cell, and a
	    // cell without a logical column returns false.
	    if (isCCParent && XdmHelper.isDecedantOf(this, parent))
	    	return true;
	    WdTable table = this.getOwnerTable();
	    if (table == null)
	        return false;

        table.normalizeMatrix();
        int col = table.logicColumnIndex(this);
        if (col == -1)
        	return false;
        int row = this.getRowIndex();
        
        List<WdLogicRow> rows = table.getLogicRows();
        WdLogicRow logicRow = rows.get(row);
        
        WdLogicCell lcell = logicRow.get(col);
        for (int r = row + 1; r < rows.size(); r++) {
            logicRow = rows.get(r);
            if (col < logicRow.getCells().size() && logicRow.getCells().get(col) == lcell) {

                WdCell backCell = lcell.GetBackCell(r, col, logicRow);
                if (backCell != null && XdmHelper.isDecedantOf(backCell, parent))
                {
                	IWordControl ctrl = this.getTargetControl();
                    if (ctrl != null)
		                 ctrl.setMergeCell(true);
                    return lcell.getPrimaryCell() == this;
                }
                    
            } else {
                break;
            }
        }
	    return false;
	}
	
	public WdCellControl getCellControl()
	{
	    // Soft-removed controls are hidden here; getCellControlDirect returns the field as it is.
	    return (cellControl != null && !cellControl.isLogicRemoved()) ? cellControl : null;
	}
	
	WdCellControl getCellControlDirect()
    {
	    return cellControl;
    }
	
	public boolean isSingleControl(MapItemType totalType)
	{
		// 仅有一个控件
	    getContentControl();
	    if (__controlInfo instanceof WdContentControl[])
	    {
	    	WdContentControl[] codes = (WdContentControl[])__controlInfo;
	    	if (codes.length > 1)
	    		return false;
	    }
	    
	    return true;
	}
	
	public void setCellControl(WdCellControl c)
	{
	    // Passing null marks the current cell control as logically removed but keeps the
	    // reference, and clears the control cache. A non-null control replaces the field but
	    // becomes the cached control only if nothing was cached yet, so an already cached content
	    // control keeps priority.
	    if (c == null)
	    {
	        if (this.cellControl != null)
	            this.cellControl.setLogicRemoved(true);
	        this.__controlInfo = null;
	    }
	    else
	    {
	        this.cellControl = c;
	        if (c != null && this.__controlInfo == null)
	            this.__controlInfo = c;
	    }
	}
	
	public IWordControl getControl(boolean exceptCell)
    {
	    // Prefers the content control and falls back to the live cell control, the reverse of
	    // getTargetControl.
	    WdContentControl ccp = this.getContentControl();
	    if (ccp == null)
	        return this.getCellControl();
	    return ccp;
    }
	
	public Object getControlInfo()
	{
	    return this.__controlInfo;
	}
	
	public void clearCache()
	{
	    // Clears only the control cache; the text and merge caches are untouched.
	    this.__controlInfo = null;
	}

    public boolean isIgnoreCheck()
    {
    	// Checking is turned off by the marker text in the cell or by a true ignoreCheck attribute
    	// on the cell. Hidden runs count toward the text when it is read fresh, but a cached
    	// cellText is used as it stands.
    	String txt = this.getInnerText(false);
    	if (txt != null && txt.contains("忽略校验"))
    		return true;
        return (XmlBoolean.valueOf(this.getAttributeValue("ignoreCheck")));
    }

	public boolean isAutoTaggingDisabled()
	{
		// Follows the same rule as isIgnoreCheck, with its own marker text and the disableAutoTag
		// attribute.
		String txt = this.getInnerText(false);
    	if (txt != null && txt.contains("禁用自动标记"))
    		return true;
        return (XmlBoolean.valueOf(this.getAttributeValue("disableAutoTag")));
	}

    public boolean isPatchTagged()
    {
        return (XmlBoolean.valueOf(this.getAttributeValue("patchTagged")));
    }

    public void setPatchTagged(boolean val)
    {
    	// false removes the attribute rather than writing the string false.
    	if (val)
    		this.setAttribute("patchTagged", "true");
    	else
    		this.removeAttributeNode("patchTagged");
    }
    
    /**
     * Element paths under the cell for its four border definitions.
     */
    private static final String[] bottomBorderPath = new String[] { "tcPr", "tcBorders", "bottom" };
    private static final String[] topBorderPath = new String[] { "tcPr", "tcBorders", "top" };
    private static final String[] leftBorderPath = new String[] { "tcPr", "tcBorders", "left" };
    private static final String[] rightBorderPath = new String[] { "tcPr", "tcBorders", "right" };
    
    public boolean hasBottomBorder()
    {
    	// A border counts as present unless the cell itself sets it to nil. A missing element
    	// returns true, since borders set on the table or in a style are not consulted. Example:
    	// bottom val single or none gives true, and only nil gives false.
    	XdmElement border = XdmHelper.element(this, bottomBorderPath);
    	if (border != null)
    	{
    		String val = border.getAttributeValue(WordDocument.val);
    		if ("nil".equals(val))
    			return false;
    	}
    	return true;
    }

    public boolean hasLeftBorder()
    {
    	XdmElement border = XdmHelper.element(this, leftBorderPath);
    	if (border != null)
    	{
    		String val = border.getAttributeValue(WordDocument.val);
    		if ("nil".equals(val))
    			return false;
    	}
    	return true;
    }
    
    public boolean hasRightBorder()
    {
    	XdmElement border = XdmHelper.element(this, rightBorderPath);
    	if (border != null)
    	{
    		String val = border.getAttributeValue(WordDocument.val);
    		if ("nil".equals(val))
    			return false;
    	}
    	return true;
    }
    
    public boolean hasTopBorder()
    {
    	XdmElement border = XdmHelper.element(this, topBorderPath);
    	if (border != null)
    	{
    		String val = border.getAttributeValue(WordDocument.val);
    		if ("nil".equals(val))
    			return false;
    	}
    	return true;
    }
    
    public XdmElement getShd(boolean createIfNull)
    {
    	// With createIfNull false this only reads, and it may return null at either level. With
    	// true it creates a missing tcPr as the first child and appends a missing shd, both in the
    	// cell's namespace.
    	XdmElement tcPr = XdmHelper.element(this, "tcPr");
        if (tcPr == null && createIfNull)
        {
            // 添加一个空的CellPr节点
            tcPr = this.getOwnerDocument().createElement(
            		"w:tcPr", this.getNamespaceURI());
            this.prependChild(tcPr);
        }
        
        if (tcPr != null)
        {
        	XdmElement shd = XdmHelper.element(tcPr, "shd");
        	if (shd == null && createIfNull)
        	{
        		shd = this.getOwnerDocument().createElement(
                		"w:shd", this.getNamespaceURI());
                tcPr.appendChild(shd);
        	}
        	return shd;
        }
        
        return null;
    }
    
    public String getBackgroundColor()
    {
    	// Returns the fill attribute of tcPr/shd, or null when there is no shading element.
    	XdmElement shd = this.getShd(false);
    	if (shd != null)
    	{
    		return shd.getAttributeValue(WordDocument.fill);
    	}
    	
    	return null;
    }
    
    public void clearBackgroundColor()
    {
    	// Removes only the shd element; a tcPr left empty stays in place.
    	XdmElement shd = this.getShd(false);
    	if (shd != null)
    	{
    		if (shd.getParent() != null)
                shd.getParent().removeChild(shd);
    	}
    }
    
    public void setBackgroundColor(String color)
    {
    	// First removes any shd elements that are direct children of the cell, outside tcPr, then
    	// writes the colour onto tcPr/shd, creating it if needed. val clear with color auto leaves
    	// only the fill showing, and themeFill and themeFillShade are removed so a theme colour
    	// cannot replace the explicit fill. Other attributes of an existing shd are kept.
    	String namespaceURI = this.getNamespaceURI();
    	for (XdmElement element : 
    		XdmHelper.getTypedChildren(this, 
    				IQName.get(namespaceURI, "shd")))
		{
			if (element.getParent() != null)
				element.getParent().removeChild(element);
		}
        XdmElement shd = this.getShd(true);
        shd.setAttribute(WordDocument.val, "clear");
        shd.setAttribute(WordDocument.color, "auto");
        shd.setAttribute(WordDocument.fill, color);
        shd.removeAttributeNode("themeFill", namespaceURI);
        shd.removeAttributeNode("themeFillShade", namespaceURI);
    }
    
    // 创建Word批注
    public void createWordComment(String text)
	{
    	// Skipped when the cell's primary control is the combo box that encloses it. The new id is
    	// one more than the largest numeric w:id among the comment elements; ids that are empty or
    	// do not parse (fallback -1) are ignored. Example: ids 0, 3 and x give 4, and an empty
    	// comments part gives 0.
    	WdContentControl ccp = this.getParentCellControl();
    	if (ccp == this.getContentControl() && ccp != null
    			&& ccp.getControlType() 
    			== WdContentControlType.wdContentControlComboBox)
		{
			return;
		}
		WordDocument doc = this.getOwnerDocument();
		if (doc == null) return;
		
		String namespaceURI = this.getNamespaceURI();
		
		CommentsDocument wCommentDoc = doc.getCommentsDocument();
		if (wCommentDoc == null)
			wCommentDoc = doc.createCommentsDocument();
		
		int maxCommentId = -1;
		
		for (XdmNode child = wCommentDoc.getDocumentElement().firstChild(); 
				child != null; child = child.getNextSibling())
		{
			if (child.isElement())
			{
				XdmElement w = (XdmElement) child;
				String wId = w.getAttributeValue(WordDocument.wId);
				int wIdi = Int32.parse(wId, -1);
				if (!StringUtils.isEmpty(wId) && wIdi > maxCommentId)
				{
					maxCommentId = wIdi;
				}
			}
		}
		
		// 新建批注
		maxCommentId++;
		String wId = Integer.toString(maxCommentId);
		XdmElement wComment = wCommentDoc.createElement("w:comment", namespaceURI);
		wComment.setAttribute(WordDocument.wId, wId);
		
		Date date = new Date();
		// The time is formatted in the JVM's default time zone, and Z is a literal character in
		// the pattern.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		String dateStr = format.format(date);
		
		wComment.setAttribute("date", namespaceURI, dateStr);
		wComment.setAttribute("author", namespaceURI, "系统");
		wComment.setAttribute("initials", namespaceURI, "System");
		
		WdParagraph p = wCommentDoc.createParagraph();
		XdmElement r = wCommentDoc.createRun();
		r.appendChild(wCommentDoc.createText(text));
		p.appendChild(r);
		wComment.appendChild(p);
		
		wCommentDoc.getDocumentElement().appendChild(wComment);
		
        // 增加批注开始结束
		List<XdmElement> runs = XdmHelper.descendants(this, WordDocument.r);
		// The anchor goes after the last run anywhere in the cell. commentRangeStart and
		// commentRangeEnd are inserted next to each other, followed by a new run that holds the
		// commentReference. With no run the comment is still appended to the comments part, but no
		// anchor is written and neither document is marked modified.
		XdmElement r1 = runs.size() > 0 ? runs.get(runs.size() - 1) : null;
		if (r1 != null)
		{
			XdmElement range = doc.createElement("w:commentRangeStart", namespaceURI);
			XdmElement rangeEnd = doc.createElement("w:commentRangeEnd", namespaceURI);
			XdmElement cmtRef = doc.createElement("w:commentReference", namespaceURI);
			range.setAttribute(WordDocument.wId, wId);
			rangeEnd.setAttribute(WordDocument.wId, wId);
			cmtRef.setAttribute(WordDocument.wId, wId);
			
			XdmElement parent = r1.getParent();
			parent.insertAfter(range, r1);
			parent.insertAfter(rangeEnd, range);
			XdmElement runEnd = doc.createRun();
			runEnd.appendChild(cmtRef);
			parent.insertAfter(runEnd, rangeEnd);
			
			wCommentDoc.setModified(true);
			doc.setModified(true);
		}
	}
    
    // 取缩进字符数
    public int getIndent()
	{
		// Reads firstLineChars from the first direct child paragraph whose pPr/ind carries it. An
		// unparseable value becomes 0, and 0 is returned when no paragraph has one.
		int indent = 0;
		List<XdmElement> paragraphs = XdmHelper.getTypedChildren(this, WordDocument.p);
		for (XdmElement e : paragraphs)
		{
			XdmElement ind = XdmHelper.element(e, "pPr", "ind");
            if (ind != null)
            {
            	String value = ind.getAttributeValue(WordDocument.firstLineChars);
            	if (!StringUtils.isEmpty(value))
        		{
            		int chars = Int32.parse(value, 0);
            		indent = chars;
            		break;
        		}
            }
		}
		return indent;
	}
    
	// 清除单元格字体颜色
	public final void clearColor(String ignoreColor)
	{
		// ignoreColor selects which w:color elements are removed: every one under the cell when it
		// is empty, otherwise only those whose val equals it. Each run is then given a colour of
		// auto: a missing rPr is created and prepended, a missing color is added, and a val of
		// 808080 is rewritten to auto, while other remaining colours are kept. Example:
		// ignoreColor FF0000 removes FF0000 colours, which come back as auto, and leaves 0000FF
		// ones.
		List<XdmElement> colors = XdmHelper.descendants(this, WordDocument.color);
		for (XdmElement color : colors)
		{
			if (!StringUtils.isEmpty(ignoreColor))
			{
				String val = color.getAttributeValue(WordDocument.val);
				if (!ignoreColor.equals(val))
					continue;
			}
			color.getParent().removeChild(color);
		}
        XdmDocument doc = this.getOwnerDocument();
        List<XdmElement> runs = XdmHelper.descendants(this, WordDocument.r);
        for (XdmElement run : runs)
        {
            XdmElement rPr = XdmHelper.element(run, "rPr");
            if (rPr != null)
            {
                XdmElement color = XdmHelper.element(rPr, "color");
                if (color == null)
                {
                	color = doc.createElement("w", "color", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                    color.setAttribute(WordDocument.val, "auto");
                    rPr.appendChild(color);
                }
                else if ("808080".equals(color.getAttributeValue(WordDocument.val)))
                {
                	color.setAttribute(WordDocument.val, "auto");
                }
            }
            else
            {
            	rPr = doc.createElement("w", "rPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            	XdmElement color = doc.createElement("w", "color", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                color.setAttribute(WordDocument.val, "auto");
                rPr.appendChild(color);
                run.prependChild(rPr);
            }
        }
	}
	
	private WdCell unwrapContentControls()
	{
		// Every w:sdt under the cell is unwrapped, taken from a snapshot array because the tree
		// changes along the way. Descendants come in document order, so an outer control is
		// unwrapped first; its inner controls, moved up but still attached, are unwrapped in later
		// iterations.
		List<XdmElement> sdts = XdmHelper.descendants(this, WordDocument.sdt);
		// 解除所有内容控件，保留其内容
		for (XdmElement sdt : sdts.toArray(new XdmElement[0]))
		{
			XdmElement parent = sdt.getParent();
			XdmElement sdtContent = XdmHelper.element(sdt, "sdtContent");
			if (sdtContent != null)
			{
				XdmNode node = sdtContent.firstChild();
				while (node != null)
				{
					// The next sibling is saved before insertBefore moves the node; without this
					// the walk would end after the first child.
					XdmNode nextSibling = node.nextSibling();
					parent.insertBefore(node, sdt);
					node = nextSibling;
				}
			}
			
			parent.removeChild(sdt);
		}
		return this;
	}
	
	public void removeCellControl()
	{
	    // After the descendants are unwrapped, the cache is cleared so that getContentControl can
	    // find only an enclosing control. If that control's content holds a tc, the first tc is
	    // moved out before it and the control is removed. The cache is cleared again because it
	    // now points at the removed control, and the cell control is marked logically removed.
	    unwrapContentControls();
	    this.__controlInfo = null;
	    WdContentControl ctrl = this.getContentControl();
	    
	    // 转移非绑定控件
	    if (ctrl != null)
	    {
	    	XdmElement sdtContent = XdmHelper.element(ctrl, "sdtContent");
	    	if (sdtContent != null && XdmHelper.element(sdtContent, "tc") != null)
	    	{
		    	IWordControl wc = (IWordControl)ctrl;
		    	XdmElement parent = wc.getParent();
		    	if (parent != null)
		    	{
		    		parent.insertBefore(
		    				XdmHelper.element(sdtContent, "tc")
		    				, ctrl);
		    		parent.removeChild(ctrl);
		    	}
	    	}
	    }
	    
	    this.__controlInfo = null;
	    if (this.cellControl != null)
	    {
	        this.cellControl.setLogicRemoved(true);
	    }
	}
	
	public String getAlign()
	{
		// Alignment of the first direct paragraph, found through p/pPr/jc, or an empty string when
		// none is set; getTextAlign instead defaults to left.
		XdmElement jc = XdmHelper.element(this, 
				new String[] { "p", "pPr", "jc" });
		if (jc != null)
		{
			return jc.getAttributeValue(WordDocument.val);
		}
		return "";
	}
	
	public void setAlign(String string)
	{
		// Only the first paragraph is changed, and nothing happens when the cell has none. A
		// missing pPr is prepended to the paragraph, and a missing jc is prepended inside pPr.
		XdmElement p = this.element("p");
	    if (p != null)
        {
            XdmElement pPr = XdmHelper.element(p, "pPr");
            if (pPr == null)
            {
                pPr = this.getOwnerDocument().createWdElement("pPr");
                p.prependChild(pPr);
            }
            
            XdmElement jc = XdmHelper.element(pPr, "jc");
            if (jc == null)
            {
                jc = this.getOwnerDocument().createElement("w", "jc", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                pPr.prependChild(jc);
            }
            jc.setAttribute(WordDocument.val, string);
        }
	}
	
	// 封装内容控件
	public WdContentControl wrapContentControl(String aliasTag, String alias)
	{
		// An empty tag gets a generated item id. The new control is inserted before the cell and
		// the cell is then moved into it; the control cache is dropped, and the control is flagged
		// as retagged and not showing placeholder text. A cell control with the same tag is
		// dropped and the new w:sdt is cached in its place, since the real control now carries
		// that tag.
		if (StringUtils.isEmpty(aliasTag))
			aliasTag = WordUtils.generateMarkupID(MapType.Item);
		WdContentControl ccp = 
				WdContentControl.create(getOwnerDocument(), 
						aliasTag, 
						"GBC11111111111111111111111111111",
						alias);
		XdmElement content = ccp.getContent();
		XdmElement parent = this.getParent();
		parent.insertBefore(ccp, this);
		content.appendChild(this);
		ccp.setShowingPlcHdr(false);
		this.clearCache();
		ccp.setRetagged(true);
		// 如果包含单元格控件，取消单元格控件
		if (cellControl != null && StringUtils.equals(
				cellControl.getTag(), aliasTag))
		{
			cellControl = null;
			this.__controlInfo = ccp;
		}
		return ccp;
	}
	
	// 封装普通内容控件
	public WdContentControl wrapSimpleControl(String cellTag, WdContentControlType type)
	{
		// Builds a minimal w:sdt holding only sdtPr/tag and sdtContent; the cast requires the
		// owner document to create w:sdt elements as WdContentControl. Placement, cache clearing
		// and cell-control handling follow wrapContentControl, but no retagged flag is set.
		if (StringUtils.isEmpty(cellTag))
			cellTag = WordUtils.generateMarkupID(MapType.Item);
		WordDocument doc = this.getOwnerDocument();
		WdContentControl ccp = 
				(WdContentControl) doc.createElement("w", "sdt", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		XdmElement sdtPr = doc.createElement("w", "sdtPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		ccp.appendChild(sdtPr);
		XdmElement tag = doc.createElement("w", "tag", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		sdtPr.appendChild(tag);
		tag.setAttribute(WordDocument.val, cellTag);
		XdmElement sdtContent = doc.createElement("w", "sdtContent", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		ccp.appendChild(sdtContent);
		XdmElement parent = this.getParent();
		parent.insertBefore(ccp, this);
		sdtContent.appendChild(this);
		ccp.setShowingPlcHdr(false);
		this.clearCache();
		// 如果包含单元格控件，取消单元格控件
		if (cellControl != null && StringUtils.equals(
				cellControl.getTag(), cellTag))
		{
			cellControl = null;
			this.__controlInfo = ccp;
		}
		return ccp;
	}
	
	public boolean isKeepNumStyle()
	{
		// With a target control, only the mapping decides: the control's map entry and each parent
		// entry are checked for the KEEP_ALL_NUMBER dummy key code, and a missing mapping gives
		// false. Only a cell without any target control defers to its parent control.
		IWordControl control = this.getTargetControl();
        if (control != null)
        {
            DocumentMapping mapping = this.getOwnerDocument().getMapping();
            if (mapping != null)
            {
                for (IMapInfo entity = mapping.getInfo(control.getSourceTag()); 
                		entity != null; entity = entity.getParent())
                {
                    if (entity.hasKeyCode(KeyActionType.Dummy, "KEEP_ALL_NUMBER"))
                    {
                        return true;
                    }
                }
            }
            
            return false;
        }
        
        WdContentControl ctrl = this.getParentControl();
        if (ctrl != null)
        	return ctrl.isKeepNumStyle();
		
        return false;
	}
	
	public boolean isHiddenTopBottomBorder()
	{
		// Both tcBorders/top and tcBorders/bottom must exist with val nil. A missing element
		// returns false, consistent with hasTopBorder and hasBottomBorder, which treat a missing
		// element as a present border.
		XdmElement tcBorders = XdmHelper.element(this, 
				new QName[] { WordDocument.tcPr, WordDocument.tcBorders });
		if (tcBorders == null) return false;
		XdmElement top = XdmHelper.element(tcBorders, "top");
		if (top == null) return false;
		String val = top.getAttributeValue(WordDocument.val);
		if (!"nil".equals(val)) return false;
		XdmElement bottom = XdmHelper.element(tcBorders, "bottom");
		if (bottom == null) return false;
		val = bottom.getAttributeValue(WordDocument.val);
		if (!"nil".equals(val)) return false;
		return true;
	}
	// 创建Word批注
	public void createComment(String text)
	{
		
		// Handles the comments part like createWordComment, with three differences: there is no
		// combo-box check, empty ids are skipped and non-numeric ids count as 0, and the time
		// comes from StringHelper.getCommentTime. The anchor run is looked up with
		// getTypedChildren rather than descendants; without such a run no anchor is written and
		// nothing is marked modified.
		WordDocument doc = this.getOwnerDocument();
		if (doc == null) return;
		
		CommentsDocument wCommentDoc = doc.getCommentsDocument();
		if (wCommentDoc == null)
			wCommentDoc = doc.createCommentsDocument();
		
		int maxCommentId = -1;
		for (XdmNode child = wCommentDoc.getDocumentElement().firstChild(); 
				child != null; child = child.getNextSibling())
		{
			if (child.isElement())
			{
				XdmElement w = (XdmElement) child;
				String wId = w.getAttributeValue(WordDocument.wId);
				if (StringUtils.isEmpty(wId)) continue;
				int wIdi = Int32.parse(wId, 0);
				if (wIdi > maxCommentId)
				{
					maxCommentId = wIdi;
				}
			}
		}
		
		// 新建批注
		maxCommentId++;
		String wId = Integer.toString(maxCommentId);
		XdmElement wComment = wCommentDoc.createElement("w:comment", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		wComment.setAttribute(WordDocument.wId, wId);
		
		wComment.setAttribute("date", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", StringHelper.getCommentTime());
		
		wComment.setAttribute("author", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "系统");
		wComment.setAttribute("initials", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "System");
		
		WdParagraph p = wCommentDoc.createParagraph();
		XdmElement r = wCommentDoc.createRun();
		r.appendChild(wCommentDoc.createText(text));
		p.appendChild(r);
		wComment.appendChild(p);
		
		wCommentDoc.getDocumentElement().appendChild(wComment);
		
        // 增加批注开始结束
		List<XdmElement> runs = XdmHelper.getTypedChildren(this, WordDocument.r);
		XdmElement r1 = runs.size() > 0 ? runs.get(runs.size() - 1) : null;
		if (r1 != null)
		{
			XdmElement range = doc.createElement("w:commentRangeStart", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			XdmElement rangeEnd = doc.createElement("w:commentRangeEnd", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			XdmElement cmtRef = doc.createElement("w:commentReference", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			range.setAttribute(WordDocument.wId, wId);
			rangeEnd.setAttribute(WordDocument.wId, wId);
			cmtRef.setAttribute(WordDocument.wId, wId);
			
			XdmElement parent = r1.getParent();
			parent.insertAfter(range, r1);
			parent.insertAfter(rangeEnd, range);
			XdmElement runEnd = doc.createRun();
			runEnd.appendChild(cmtRef);
			parent.insertAfter(runEnd, rangeEnd);
			
			wCommentDoc.setModified(true);
			doc.setModified(true);
		}
	}
	
	public int getVisualIndentChars() {
	    // Resolves the first direct paragraph's first-line indent. The cell text seeds
	    // WdIndentInfo and any direct ind values are copied in. The paragraph style then fills in
	    // the rest through getIndentInfo, or Normal does when there is no pStyle or no pPr at all.
	    // The first run's font size is looked up only when the indent info asks for it, and a cell
	    // without a paragraph gives 0.
	    XdmElement firstPara = XdmHelper.getFirstTypeChild(this, WordDocument.p);
	    if (firstPara == null) return 0;
	    // 1.取段落属性
	    WdIndentInfo indent = new WdIndentInfo();
	    indent.setParagraphText(this.getInnerText());
	    XdmElement pPr = XdmHelper.getFirstTypeChild(firstPara, WordDocument.pPr);
	    if (pPr == null) {
	        // 没有段落属性，取经典正文样式
	        WdStyle style = this.getOwnerDocument().getStyleByName("Normal");
	        if (style != null) {
	            indent = style.getIndentInfo(indent);
	        }
	    } else {
	        // 2.从段落属性中取首行缩进段落定义
	        XdmElement ind = XdmHelper.getFirstTypeChild(pPr, WordDocument.ind);
	        if (ind != null) {
	            indent.copyFromElement(ind);
	        }
	        // 3.看看是否有段落样式，如果有，取样式中的缩进值来补全
	        XdmElement style = XdmHelper.getFirstTypeChild(pPr, WordDocument.pStyle);
	        if (style != null) {
	            String styleId = style.getAttributeValue(WordDocument.val);
	            WdStyle paraStyle = this.getOwnerDocument().getStyleById(styleId);
	            if (paraStyle != null) {
	                indent = paraStyle.getIndentInfo(indent);
	            }
	        } else {
	            // 没有段落样式，取经典正文样式
	            WdStyle _style = this.getOwnerDocument().getStyleByName("Normal");
	            if (_style != null) {
	                indent = _style.getIndentInfo(indent);
	            }
	        }
        }
	    int fontSize = 0;
	    if (indent.isFontSizeRequired()) {
	        fontSize = getFirstCharFontSize();
	    }
	    return indent.getVisualIndentChars(fontSize);
	}
	
	public int getTaggingIndentChars()
	{
	    // Adds the indent implied by the text itself, as counted by
	    // StringHelper.getLogicIndentChars, to the paragraph's visual indent.
	    return getVisualIndentChars() + StringHelper.getLogicIndentChars(this.getInnerText());
	}
	
	public int getTaggingIndentCharsWithAlignment()
	{
		// A non-zero indent is returned as is, whatever the alignment. Only a zero indent with the
		// first paragraph centered or right-aligned becomes the fixed 201; other alignments keep
		// 0.
		int indent = getTaggingIndentChars();
		if (indent != 0) return indent;
		// 居中或者右对齐
		String align = this.getTextAlign();
		if ("center".equals(align) 
				|| "right".equals(align))
		{
			return 201;
		}
		else
		{
			return indent;
		}
	}

	public int getFirstCharFontSize() {
	    // The first sz element XdmHelper finds gives its val, or 0 if unparseable. Failing that,
	    // an rStyle gives its style's font size when the style exists and the size is non-zero,
	    // and 0 otherwise. A cell with no run, or with neither sz nor rStyle, falls back to the
	    // default style of the styles part. Values are returned as stored, and OOXML sz counts
	    // half-points.
	    boolean isDefaultFont = true;
	    if (XdmHelper.getFirstTypeChild(this, WordDocument.r) != null) {
	        XdmElement sz = XdmHelper.getFirstTypeChild(this, WordDocument.sz);
	        if (sz != null) {
	            isDefaultFont = false;
	            return Int32.parse(sz.getAttributeValue(WordDocument.val), 0);
	        } else {
	            XdmElement rStyle = XdmHelper.getFirstTypeChild(this, WordDocument.rStyle);
	            if (rStyle != null) {
	                isDefaultFont = false;
	                String val = rStyle.getAttributeValue(WordDocument.val);
	                WdStyle style = this.getOwnerDocument().getStyleById(val);
	                if (style != null) {
	                    int fontSize = style.getFontSize();
	                    if (fontSize != 0) {
	                        return fontSize;
	                    }
	                }
	            }
	        }
	    }
	    if (isDefaultFont) {
	        WdStyle defaultStyle = this.getOwnerDocument().getStylesDocument().getDefaultStyle();
	        return defaultStyle.getFontSize();
	    }
	    return 0;
	}
	
	public String getListFormat()
	{
		// The cell's range text, trimmed by CLRString.trimAll, is handed to
		// StringHelper.getListFormat.
		return StringHelper.getListFormat(
				CLRString.trimAll(new WdRange(this).getText()));
	}
	
	// 取单元格第一个文本段的文本水平对齐方式
	public String getTextAlign()
	{
	    // Only the first direct paragraph decides, since the loop returns on its first iteration;
	    // left is returned when the cell has no paragraph.
	    for (XdmElement e : XdmHelper.getTypedChildren(this, WordDocument.p))
        {
            WdParagraph wp = (WdParagraph)e;
            return wp.getTextAlign();
        }
	    return "left";
	}
	
	public boolean isConfirmed()
	{
		// Only the exact string true counts, unlike the XmlBoolean parsing used for the other flag
		// attributes; setConfirmed removes the attribute for false.
		return "true".equals(this.getAttributeValue("confirmed"));
	}
	
	public void setConfirmed(boolean value)
	{
		if (value)
			this.setAttribute("confirmed", "true");
		else
			this.removeAttributeNode("confirmed");
	}
	
    public boolean isDynamicRow()
    {
        return XmlBoolean.valueOf(this.getAttributeValue("dynamicRow"));
    }
    public void setDynamicRow(boolean value)
    {
        if (value)
            this.setAttribute("dynamicRow", "true");
        else
            this.removeAttributeNode("dynamicRow");
    }
    
	public WdCellControl wrapCellControl(IMapInfo mapInfo)
	{
		// A null mapInfo gives null. A cell control whose source tag equals the mapInfo name is
		// revived and reused. Otherwise the field is replaced by a new control tagged with that
		// name, and the control cache is left untouched.
		if (mapInfo == null)
			return null;
		if (cellControl != null && 
				StringUtils.equals(mapInfo.getName(), cellControl.getSourceTag()))
		{
			cellControl.setLogicRemoved(false);
			return cellControl;
		}
		else
		{
			cellControl = new WdCellControl(this, mapInfo);
			cellControl.setMapInfo(mapInfo);
			cellControl.setTag(mapInfo.getName());
			return cellControl;
		}
	}
	
	public IContentControl wrapEmbededControl(MapInfo mapInfo, boolean logicalControl)
	{
		// There are three outcomes. A cell with exactly one paragraph whose trimmed text contains
		// textBefore and textAfter (an empty marker always matches) gets an embedded control
		// around the text between them, unless a direct w:sdt child already has the mapInfo name.
		// Failing that, a logical call returns a detached WdCellControl, and any other call wraps
		// the whole cell.
		if (mapInfo == null)
			return null;
		List<XdmElement> paragraphs = XdmHelper.getTypedChildren(this, "p");
		// 简单单元格处理
		String pText = paragraphs.size() > 0 
				? CLRString.trimAll(((WdParagraph)paragraphs.get(0)).getInnerText()) 
						: "";
		
		int before = -1;
		int after = -1;
		String textBefore = mapInfo.getTextBefore() == null ? "" 
				: mapInfo.getTextBefore();
		String textAfter = mapInfo.getTextAfter() == null ? "" 
				: mapInfo.getTextAfter();
		
		if (paragraphs.size() == 1 
				&& (StringUtils.isEmpty(textBefore) || 
				(before = pText.indexOf(textBefore)) != -1)
				&& (StringUtils.isEmpty(textAfter) ||
				(after = pText.indexOf(textAfter)) != -1))
		{
			List<XdmElement> simpleControls = 
					XdmHelper.getTypedChildren(this, "sdt");
			for (XdmElement control : simpleControls)
			{
				WdContentControl wc = control instanceof WdContentControl ? (WdContentControl) control : null;
				if (wc != null && StringUtils.equals(wc.getTag(), 
						mapInfo.getName()))
				{
					// 已经封装
					return wc;
				}
			}
            // Example: trimmed text A:100B with textBefore A: and textAfter B gives before 0,
            // before1 A: and after 5, so the wrapped text is 100. When textAfter is empty (after
            // stays -1) or is found inside before1, the text runs to the end.
            String before1 = (StringUtils.isEmpty(textBefore) || before == -1) ? "" :
				pText.substring(0, before + textBefore.length());
			String text = (after >= before1.length()) ? pText.substring(before1.length(), after)
					: pText.substring(before1.length());
            String remark = "";
            WdContentControl ccp = ((WdParagraph)paragraphs.get(0)).wrapContentControl(
            		text, before1, mapInfo.getName(), remark);
            // When the mapping entry's parent is a placeholder with two or three children, the
            // siblings are wrapped too, through recursive calls with logicalControl true that skip
            // this sibling loop. The placeholder is then represented by a matching cell control,
            // which is revived, or by a content control already tagged with its name. Only when
            // neither exists, or when the child count is outside that range, is the whole cell
            // wrapped with the placeholder's name.
            IMapInfo plh = mapInfo.getParent();
            if (plh instanceof MapPlaceholder)
            {
				MapPlaceholder placeholder = (MapPlaceholder) plh;
				if (plh.getChildren().size() > 1 && plh.getChildren().size() <= 3)
				{
					for (IMapInfo child : mapInfo.getParent().getChildren())
					{
						if (child == mapInfo || logicalControl)
							continue;
						this.wrapEmbededControl((MapInfo) child, true);
					}
					// 尽量使用单元格控件
					if (this.cellControl != null && StringUtils.equals(
							placeholder.getName(), this.cellControl.getTag()))
					{
						this.cellControl.setLogicRemoved(false);
						return ccp;
					}
					
					WdContentControl newCcp = this.getContentControl();
					if (newCcp != null && StringUtils.equals(
							newCcp.getTag(), placeholder.getName()))
					{
						// 已经封装
						return ccp;
					}
				}
            	this.wrapContentControl(placeholder.getName(), "");
            }
            
            return ccp;
		}
		else if (logicalControl)
		{
			// Logical-only result: the control is tagged and mapped but is neither added to the
			// XML nor stored in cellControl.
			WdCellControl ccp = new WdCellControl(this);
			ccp.setTag(mapInfo.getName());
			ccp.setMapInfo(mapInfo);
			ccp.setLogicControl(true);
			return ccp;
		}
		else
		{
			return this.wrapContentControl(mapInfo.getName(), "");
		}
	}

	public boolean isWarn()
	{
		return XmlBoolean.valueOf(this.getAttributeValue("warn"));
	}
	
	public void setWarn(boolean value)
	{
		if (value)
			this.setAttribute("warn", "true");
		else
			this.removeAttributeNode("warn");
	}
}
