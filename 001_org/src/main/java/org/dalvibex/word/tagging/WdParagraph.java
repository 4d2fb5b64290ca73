/*
 * Represents one WordprocessingML paragraph node in the XDM tree and gives the merge and tagging
 * code queries and edits over its pPr properties, runs, text and content controls. Read-side
 * methods such as getOutlineLevel, getNumId, getNumLvl, getListRunPr and getFont look in the
 * paragraph's own pPr first. Only then do they fall back to the owning WordDocument's styles
 * document or numbering part. Edit methods create pPr, ind, numPr and outlineLvl children on
 * demand, rewrite text and accept revision marks; to wrap or bold a span of text they first split
 * w:t elements and runs at the span's edges. Each instance also holds a cached outline level, a
 * lazily built WdRange, its section and a merge ChildReport, which callers set or read. Methods
 * that take a DocumentMapping use it to classify the content controls inside or around the
 * paragraph.
 */
package org.dalvibex.word.tagging;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.merge.ChildReport;
import org.dalvibex.word.merge.WdOutlineLevel;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.tagging.core.ParagraphControls;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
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
import system.qizx.api.XdmNodeType;
import system.qizx.xdm.BasicNode;
import system.qizx.xdm.CoreDataModel;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

/**
 * As a TopVisualElement the paragraph is ordered by its position in the document and carries the
 * section it falls in; as Vanishable it reports whether its paragraph mark is hidden text.
 */
public final class WdParagraph extends WdElement implements TopVisualElement,Vanishable {
	
	private static final Logger logger = Logger.getLogger(WdParagraph.class);
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Sentinel -2 means getOutlineLevel(WordDocument) has not run yet, so the no-argument getter
	 * recomputes on each call; -1 is the value for a paragraph that is not a heading.
	 */
	private int _outlineLevel = -2;
	/**
	 * Path to a section break stored in the paragraph properties, shared by computeOutlineLevel
	 * and getSectionType.
	 */
	private static final String[] pPrSectPath= new String[] { "pPr", "sectPr"};
	/**
	 * Qualified-name path to the paragraph style reference, read by isHeading.
	 */
	private static final QName[] pPrStylePath = new QName[] { WordDocument.pPr, WordDocument.pStyle };
	/**
	 * 所在节
	 */
	private WdSectPr withinSection;
	/**
	 * 合并匹配结果
	 */
	private ChildReport report;
	/**
	 * Built on the first getRange call and reused afterwards.
	 */
	private WdRange _range;
	/**
	 * Path to the vanish flag in the paragraph mark's run properties, read by isVanish.
	 */
	private static final String[] vanishPath = new String[] { "pPr", "rPr", "vanish" };
	boolean checkboxParagraph;
	
	 public WdParagraph(String prefix,String localName, String namespaceURI, XdmDocument ownerDoc) {
		    super(prefix,localName, namespaceURI, ownerDoc,1);
	}
	 
	 /**
	  * 创建段落属性 pPr
	  * @param insertFirst 是否插入到段落最前面
	  * @return XdmElement
	  */
	 public XdmElement createPPr(boolean insertFirst) {
		 // The schema puts pPr first in a paragraph, hence the prepend; with insertFirst false the
		 // new element is returned detached and the caller must place it.
		 XdmElement pPr = this.getOwnerDocument().createElement("w", "pPr" , "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		 if(insertFirst) {
			 this.prependChild(pPr);
		 }
		return pPr;
	 }
	 
	 /**
	  * 获取段落属性
	  * @param creatIfNull 是否自动创建
	  * @return 
	  */
	 public XdmElement getPPr(boolean creatIfNull) {
		// Looks only for a pPr child of this paragraph, never at style-derived properties.
		XdmElement pPr = XdmHelper.element(this, "pPr");
		if(pPr==null && creatIfNull) {
			pPr = this.createPPr(true);
		}
		return pPr;
	 }
	 
	 /**
	  * 是否有行锚控件
	  * @param mapping
	  * @return
	  */
	 public boolean withAnchorControl(DocumentMapping mapping) {
		 // The enclosing control is checked first, then each child control by its source tag; the
		 // first one the mapping resolves to a MapPlaceholder or MapItemType makes the result
		 // true.
		 WdContentControl sdt = XdmHelper.getParentContentControl(this);
		 IMapInfo map = sdt!=null?mapping.getMapping(sdt):null;
		 if(map instanceof MapPlaceholder||map instanceof MapItemType) {
			 return true;
		 }
		 IWordControl control= null;
			List<IWordControl> sdts = XdmHelper.getChildControls(this);
			for(int i=0;i<sdts.size();i++) {
				control=sdts.get(i);
				map = mapping.getMapping(control.getSourceTag());
				if(map instanceof MapPlaceholder||map instanceof MapItemType) {
					return true;
				}
			}
		
		 return false;
	 }
	 
	 /**
	  * 获取下拉列表或者复选列表
	  * @param mapping
	  * @return
	  */
	 public WdContentControl getComboxOrCheckboxControl(DocumentMapping mapping) {
		 WdContentControl sdt = null;
			// Child controls are checked first and the enclosing control, added to the end of the
			// list, last.
			List<IWordControl> sdts = XdmHelper.getChildControls(this);
			WdContentControl outerSdt = XdmHelper.getParentContentControl(this);
			if(outerSdt!=null) {
				sdts.add(outerSdt);
			}
			for(IWordControl control:sdts) {
				WdContentControl c= control instanceof WdContentControl?(WdContentControl)control:null;
				if(c!=null) {
					IMapInfo map = mapping.getMapping(control.getSourceTag());
					MapItemType item = map instanceof MapItemType?(MapItemType)map:null;
					// A control qualifies only if it maps to a MapItemType of a checkbox, combobox
					// or multi-select combobox kind and that item has non-empty select options; a
					// Combobox item with an empty option string is passed over.
					if(item!=null&&(item.getControlType()==ControlType.CustomCheckbox||item.getControlType() == ControlType.Combobox||item.getControlType()==ControlType.MultipleComboBox)&&!StringUtils.isEmpty(item.getSelectOptions())) {
						return c;
					}
				}
			}
		 // sdt is never reassigned, so the method yields null when no control qualifies.
		 return sdt;
	 }
	 
	 /**
	  * 查找父级最近的sdt控件
	  * @param node
	  * @return WdContentControl
	  */
	 public WdContentControl getParentContentControl(XdmNode node) {
	    // Checks the direct parent and then each ancestor in turn, returning the nearest
	    // WdContentControl; reaching the root without one yields null.
	    XdmElement parent  = node.getParent();
	    WdContentControl sdt = parent  instanceof WdContentControl?(WdContentControl)parent:null;
	    if(sdt!=null) {
	    	return sdt;
	    }
	    while(parent!=null) {
	    	parent = parent.getParent();
	    	sdt = parent  instanceof WdContentControl?(WdContentControl)parent:null;
	    	if(sdt!=null) {
	    		return sdt;
	    	}
	    }
	 	return null;
	 }
	 
	 /**
	  * 设置首行缩进
	  * @param value 字符宽度
	  */
	 public void setFirstLineChars(int value) {
		 // Reuses an existing pPr and ind, creating each only when missing, so other indentation
		 // attributes already on ind are kept. In WordprocessingML firstLineChars counts
		 // hundredths of a character, so 200 indents the first line by two characters.
		 XdmElement pPr = this.getPPr(true);
		 XdmElement ind = XdmHelper.element(pPr,"ind");
		 if(ind==null) {
			 ind=this.getOwnerDocument().createElement("w", "ind","http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			 pPr.appendChild(ind);
		 }
		 ind.setAttribute("firstLineChars", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", Integer.toString(value));
	 }
	 
	 
	 @Override
		public String getInnerText() {
		 	// Run text is gathered by XdmHelper.getAllRunText; unlike getInnerText2 this does not
		 	// pass through appendInnerText's handling of breaks and tabs.
		 	StringBuilder sb = new StringBuilder();
			XdmHelper.getAllRunText(this, sb);
			return sb.toString();
	}
	/**
	 * 段落属性。
	 * 无则自动创建
	 */
	  public final XdmElement getProperty() {
		  // Looks up pPr through XdmHelper.propertyElement and, when none is found, creates and
		  // prepends one so the result is never null.
		  XdmElement pPrElement = XdmHelper.propertyElement(this, "pPr");
        if (pPrElement == null) {
        	pPrElement = getOwnerDocument()
                      .createElement("w","pPr","http://schemas.openxmlformats.org/wordprocessingml/2006/main" );
        	this.prependChild(pPrElement);
        }
        return pPrElement;
    }
	  
	  /**
	   * 高亮文本
	   * @param para
	   * @param rendering
	   */
	  static void highlight(XdmNode para, boolean rendering)
	  {
	  	// Visits only runs directly under the paragraph and runs one level inside a smartTag; runs
	  	// nested deeper, such as inside content controls, are left unchanged.
	  	for (XdmNode child = (XdmNode)para.getFirstChild(); child != null; child = (XdmNode)child.getNextSibling()) {
			if (child.isElement()) {
				String name = child.getLocalName();
				if (name == "r" )
				{
					RunHighlighter.highlightYellow(child, rendering);
				}
				else if (name == "smartTag")
				{
					XdmNode grandChild = child.getFirstChild();
					while (true)
					{
						if (grandChild == null)
							break;
						else if (grandChild.getLocalName() == "r")
						{
							RunHighlighter.highlightYellow(grandChild, rendering);
						}
						grandChild = grandChild.getNextSibling();
					}
				}
		 	}
		}
	       
	  }
	  
	  /**
	   * 高亮文本
	   * @param para
	   * @param rendering
	   */
	  static void highlight(XdmNode para,String rendering) {
		// Same walk as the boolean overload, but each visited run gets the named highlight colour
		// through RunHighlighter.setHighlightColor.
		for (XdmNode child = (XdmNode)para.getFirstChild(); child != null; child = (XdmNode)child.getNextSibling()) {
				if (child.isElement()) {
					String name = child.getLocalName();
					if (name == "r" )
					{
						RunHighlighter.setHighlightColor(child, rendering);
					}
					else if (name == "smartTag")
					{
						XdmNode grandChild = child.getFirstChild();
						while (true)
						{
							if (grandChild == null)
								break;
							else if (grandChild.getLocalName() == "r")
							{
								RunHighlighter.setHighlightColor(grandChild, rendering);
							}
							grandChild = grandChild.getNextSibling();
					}
				 }
			}
		}
	  }
	  
	  
	  /**
	   * Recursive text collector behind getInnerText2, where node nature 2 is an element and 7 a
	   * text node. Paragraphs and runs are handed to XdmHelper.getAllRunText, property elements
	   * and field instructions are skipped, br and cr become CRLF, tab becomes a tab character,
	   * and any other element is descended into. A text node is kept only if it is not empty after
	   * CLRString.trimAll.
	   */
	  private void appendInnerText(XdmNode node,StringBuilder sb) {
		    for (XdmNode n = (XdmNode)node.getFirstChild(); n != null; n = (XdmNode)n.getNextSibling()) {
		    	switch (n.getNodeNature()) {
		        
		          // element
		          case 2:
		              String name = n.getLocalName();
		              if (name == "p" || name == "r") {
		            	  XdmHelper.getAllRunText(n, sb);
		              }
		              else if ((((name == "pPr") || (name == "spacing")) || ((name == "jc") || (name == "rPr"))) || name == "instrText")
		              {
		                  // This break leaves only the switch, so the skipped element's subtree is
		                  // ignored and the loop moves on to the next sibling.
		                  break;
		              }
		              else if (name == "br" || name == "cr")
		              {
		                  sb.append("\r\n");
		              }
		              else if (name == "tab")
		              {
		                  sb.append("\t");
		              } else {
		            	  appendInnerText(n, sb);
		              }
		              break;

		          // text
		          case 7:
		              String value = n.getInnerText();
		              if(CLRString.trimAll(value).length()!=0) {
		            	  sb.append(value);
		              }
		              break;
		        }
		     }
	  }
	  /**
	   * Builds a tree of ParagraphControls while collecting text: a content control gets its own
	   * child entry tagged with the control's tag, and everything inside it goes to that child
	   * instead of the caller's builder. When XdmHelper.getTypedChildren finds no children named
	   * like the control itself, only the tag is recorded and the control's content is not walked.
	   * Property elements, field instructions and sdtPr are skipped so their text never reaches
	   * the result.
	   */
	  private void appendControls(BasicNode node, ParagraphControls sb)  {
		    WdContentControl sdt = node instanceof WdContentControl?(WdContentControl)node:null;
		    if(sdt!=null) {
		    	ParagraphControls control = new ParagraphControls();
		    	control.setTag(sdt.getTag());
		    	sb.append(control);
		    	List<XdmElement> sdtPrChilren = XdmHelper.getTypedChildren(sdt,sdt.getLocalName());
			    if(sdtPrChilren.size()==0) {
			    	return;
			    }
			    // From here on the walk writes into the new child entry, so the control's text is
			    // grouped under its tag.
			    sb = control;
		    }
		    try {
		    	for (XdmNode n = (XdmNode)node.getFirstChild(); n != null; n = (XdmNode)n.getNextSibling()) {
			    	switch (n.getNodeType()) {
			        
			          case Element:
			              // Interning makes the reference comparisons with the literal names below
			              // valid.
			              String name = n.getLocalName().intern();
			              if ( name == "p") {
			            	  // A paragraph that follows earlier collected text is preceded by
			            	  // "\n\r"; the first one gets no separator.
			            	  if(sb.length()>0) {
			            		  sb.append("\n\r");
			            	  }
			            	  this.appendControls(n, sb);
			              }
			              else if (name == "r") {
			            	  this.appendControls(n, sb);
			              }
			              else if (name == "pPr" || name == "spacing" || name == "jc" || name == "rPr" || name == "instrText" || "sdtPr".equals(name)) {
			                  
			              }
			              else if(n instanceof WdContentControl) {
			            	  this.appendControls(n, sb);
			              }
			              else if (name == "br" || name == "cr") {
			            	  sb.append("\r\n");
			              }
			              else if (name == "tab") {
			            	  sb.append("\t");
			              }
			              else {
			            	  this.appendControls(n, sb);
			              }
			              break;
	
			          // Unlike appendInnerText, text nodes are appended as they are, whitespace
			          // included.
			          case Text:
			        	  try {
			        		  sb.append(n.getStringValue());
			        	  }catch(DataModelException ex) {
			        		  logger.info("text get inner text",ex); 
			        	  }
			              break;
			        }
			     }
		    }
		    catch(Throwable ex) {
		    	// Any failure is only logged, and whatever was collected before it stays in the
		    	// builder.
		    	logger.info("collect inner text",ex); 
		    }
		   
		}
	WdParagraph(CoreDataModel owner, QName qname) {
		super(owner, qname);
	}
	
	 /**
	  * Created on first use; later calls return the same instance.
	  */
	 public WdRange getRange() {
		 if (this._range == null) {
	            this._range = new WdRange(this);
	       }
	 	 return this._range;
	 }
	 
    public final String getParagraphId() {
         return this.getAttributeValue(WordDocument.pid);
    }
	
   /**
    * Walks ancestors from the grandparent upward and overwrites tag at every content control it
    * passes, so the outermost control's tag is returned. For a paragraph in sdt A that itself sits
    * in sdt B, A's tag is read first and then replaced by B's; with no enclosing control the
    * result is null.
    */
   public final String getTopControlTag() {
	   String tag = null;
		   WordDocument wd = this.getOwnerDocument();
	        XdmElement ndSite = this.getParent();
	        while (ndSite != null) {
	        	 ndSite  = ndSite.getParent();
	        	 WdContentControl sdt = ndSite instanceof WdContentControl?(WdContentControl)ndSite:null;
	        	 if(sdt!=null) {
	        		tag = sdt.getTag();
	        	 }
	             // Stops at the owner document so the walk does not continue above the document
	             // node.
	             if (ndSite == wd)
	            	 break;
	             
	        }
	        return tag;
    }
   
	/**
	 * Recomputes on every call and caches the result. For a level of 0 or more it also writes
	 * gbicc:outlineLvl and a fresh gbicc:pid, so each call uses up another id from the document
	 * counter. Where no gbicc prefix is in scope (a document without a numbering part), it is
	 * declared on the document element first.
	 */
	public final int getOutlineLevel(WordDocument wd) {
		
		int lvl = this.computeOutlineLevel(wd);
	        // Caching here replaces the -2 sentinel, after which the no-argument getter returns
	        // this value without recomputing.
	        this._outlineLevel = lvl;
	        if (lvl > -1) {
	        	if (this.getNamespaceUri("gbicc") == null)
	        		this.getOwnerDocument().getDocumentElement().setAttribute("xmlns:gbicc", "http://www.gbicc.net");
	        	this.setAttribute("gbicc:outlineLvl", new Integer(lvl).toString());
	        	if (wd != null) {
	        		this.setAttribute("gbicc:pid", String.valueOf(wd.getNextParagraphId()));
	        	}
	        }
	    return lvl;
	}
	
	 /**
	  * Any WdCell ancestor counts, so paragraphs in nested tables also report true.
	  */
	 public final boolean getInCell() {
	        XdmElement parent = this.getParent();
	        while (parent != null) {
	            if (parent instanceof WdCell) {
	                return true;
	            }
	            parent = parent.getParent();
	        }
	        return false;
	    }

	public final int getOutlineLevel() {
		// Before getOutlineLevel(WordDocument) has cached a value, this computes a fresh level on
		// each call without storing it or writing attributes, or returns -2 when the owner is not
		// a WordDocument; afterwards it returns the cached value even if the XML has changed
		// since.
		if (this._outlineLevel == -2) {
            XdmNode parent = this.getOwnerDocument();
            if ((parent!=null)&&(parent instanceof WordDocument)) {
                return this.computeOutlineLevel((WordDocument)parent);
            }
        }
        return this._outlineLevel;
	 }
	 /**
     * 设置标题级别。-1表示非标题
     * @param lvl int
     */
    public void setOutlineLevel(int lvl) {
    	// New pPr and outlineLvl elements take the paragraph's own namespace URI. -1 removes
    	// outlineLvl; any other value is written as given, so setOutlineLevel(2) leaves an
    	// outlineLvl whose val is "2". The cached _outlineLevel is not touched here.
    	XdmElement pPr = this.element(WordDocument.pPr);
         if (pPr==null) {
             
             pPr = this.getOwnerDocument()
            		  .createElement("w", "pPr", this.getNamespaceURI());
             this.prependChild(pPr);
         }
         XdmElement outlineLvl = pPr.element(WordDocument.outlineLvl);
         if (lvl == -1) {
             if (outlineLvl != null) {
                 outlineLvl.getParent().removeChild(outlineLvl);
             }
         }
         else {
             if (outlineLvl == null) {
                 
                 outlineLvl = this.getOwnerDocument()
                		 .createElement("w", "outlineLvl", this.getNamespaceURI());
                 pPr.appendChild(outlineLvl);
             }
             outlineLvl.setAttribute(WordDocument.val, String.valueOf(lvl));
         }
    }
    
    
	    

    /**
     * Resolution order: a paragraph in a table cell or carrying a section break gets -1; otherwise
     * an explicit outlineLvl in pPr wins; otherwise the outline level of the style named by pStyle
     * is used; anything else yields -1. Inside this method -2 means "not found yet".
     */
    private int computeOutlineLevel(WordDocument wd) {
    	int crtLevel = -2;
        String parentId = null;
        if (wd == null) {
            // Falls back to the owner document when the caller passes no WordDocument.
            wd = (this.getOwnerDocument() instanceof WordDocument) ? this.getOwnerDocument() : null;
        }
        // Paragraphs in table cells have no outline level
        if (this.getInCell()) return -1;

        // Section break paragraphs have no outline level
        if (XdmHelper.Element(this, pPrSectPath) != null) {
            return -1;
        }
        
        XdmElement pPr = this.element(WordDocument.pPr);
        if (pPr!=null) {
            try {
                
                // Every pPr child is scanned, so with repeated outlineLvl elements the last one
                // wins. A val that Integer.parseInt rejects is logged and ends the scan with
                // whatever was found before it; a pStyle seen earlier still leads to the style
                // lookup.
                for (BasicNode n = pPr.getFirstChild(); n != null; n = (BasicNode)n.nextSibling()) {
                    if (!n.isElement()) {
						continue;
					}
                    XdmElement elem = n instanceof XdmElement?(XdmElement)n:null;
                    if (elem!=null) {
                        String n2 = n.getLocalName();
                        if (n2.equals("pStyle")) {
                            parentId = elem.getAttributeValue(WordDocument.val);
                        }
                        else if (n2.equals("outlineLvl")){
                            crtLevel = Integer.parseInt(elem.getAttributeValue(WordDocument.val));
                        }
                    }
                }
            }
            catch(Exception ex) {
            	LoggingService.Error(ex);
            }
        }
        // An explicit level, including 0, returns immediately; only the -2 marker falls through to
        // the style.
        if (crtLevel != -2) {
			return crtLevel;
		}
        // The style's level is used only when the style itself reports something other than -2.
        if ((parentId!= null) && (wd.getStylesDocument()!= null)) {
            WdStyle style = wd.getStylesDocument().getParagraphStyle(parentId);
            if (style!=null) {
                crtLevel = style.getOutlineLvl();
                if (crtLevel != -2) {
					return crtLevel;
				}
            }
        }
        return -1;
    }
    
    /**
     * Defaults to "left" when there is no pPr or no jc; otherwise returns jc's val as stored, such
     * as "center" or "both".
     */
    public String getTextAlign() {
        String ta = "left";
        XdmElement pPr = XdmHelper.element(this,"pPr");
        XdmElement jc = null;
        if (pPr!= null) {
            jc = XdmHelper.element(pPr,"jc");
            if (jc!=null) {
                ta = jc.getAttributeValue(WordDocument.val);
            }
        }
        return ta;
    }
    
    @Override
    public boolean isVanish() {
    	// A vanish element without a val counts as on, following the toggle-property rule of
    	// WordprocessingML; a val is interpreted by XmlBoolean.
    	XdmElement vanish = XdmHelper.element(this,vanishPath);
    	if(vanish!=null) {
    		String val = vanish.getAttributeValue(WordDocument.val);
    		if(!StringUtils.isEmpty(val)) {
    			return XmlBoolean.valueOf(val);
    		}
    		return true;
    	}
    	return false;
    }
    
    /**
     * sectionPath repeats pPrSectPath; runBreakPath looks for a br inside an r, whatever the
     * break's type.
     */
    private static final String[] sectionPath = new String[]{"pPr","sectPr"};
    private static final String[] runBreakPath = {"r","br"};
    
    /**
     * Checks run from cheapest to costliest: a paragraph with no children at all is empty, while a
     * section break, a break found along r/br, a place inside a picture content control, or a run
     * holding a drawing, field character or field instruction makes it non-empty. Only then is the
     * text judged.
     */
    public boolean isEmptyParagraph() {
        if (this.getLastChild() == null)
             return true;
        if (null != XdmHelper.element(this, sectionPath))
                return false; // section break
        // page break check
        if (null != XdmHelper.element(this, runBreakPath))
        {
        	return false;
        }
        // may be an empty paragraph in a picture
        XdmElement content = (XdmElement)this.getParent();
        // A paragraph whose sdtContent belongs to a picture control holds the picture, so it
        // counts as content even with no text.
        if (content != null && content.getLocalName().equals("sdtContent") && content.getParent() instanceof WdContentControl)
        {
            if (((WdContentControl)content.getParent()).getControlType() == WdContentControlType.wdContentControlPicture)
            {
                return false;
            }
        }
	    // Only runs directly under the paragraph are inspected here; runs inside hyperlinks or
	    // content controls fall through to the text test.
	    for (XdmNode r = this.getFirstChild(); r != null; r = (XdmNode)r.getNextSibling())
	    {
	    	if (r.isElement())
	    	{
	    		if (r.getLocalName().equals("r"))
	    		{
	    	    	for (XdmNode rc = r.getFirstChild(); rc != null; rc = (XdmNode)rc.getNextSibling())
	    	    	{
	    	    		if(rc.isElement())
	    	    		{
	    					String name = rc.getLocalName().intern();
	    					if (name == "drawing" || name == "fldChar" || name == "instrText")
	    						return false;
	    	    		}
	    	    	}
	    		}
	    	}
	    }
		String text = getInnerText();
		// Text that is empty after CLRString.trim counts as empty, as does text exactly equal to
		// one of the two literals; those two comparisons use the untrimmed text, so a literal with
		// surrounding spaces is not treated as empty.
		if(StringUtils.isEmpty(CLRString.trim(text)) || "注：".equals(text)|| "-".equals(text)) {
			return true;
		}
		return false;
    }
    
    public boolean isDrawing() {
        // Only the first element child of each direct run is examined, so the result is true only
        // when drawing is that first element; a run whose rPr comes before the drawing returns
        // false here, whereas isImageParagraph checks every child.
        for (XdmNode r = this.getFirstChild(); r != null; r = (XdmNode)r.getNextSibling())
        {
        	if (r.isElement())
        	{
        		if (r.getLocalName().equals("r"))
        		{
        	    	for (XdmNode rc = r.getFirstChild(); rc != null; rc = (XdmNode)rc.getNextSibling())
        	    	{
        	    		if(rc.isElement())
        	    		{
        					if (rc.getLocalName().equals("drawing")) {
        						return true;
        					}
        					break;
        	    		}
        	    	}
        		}
        	}
        }
	    return false;
    }
	/**
     * Get paragraph numid.
     */
    public String getNumId() {
        XdmElement pPr = this.element(WordDocument.pPr);
        if (pPr!=null) {
        	try {
            XdmElement pStyle = null;
            // Scans pPr in order: a numPr ends the scan, returning its numId val or, without
            // numId, falling through with whatever pStyle was seen before it.
            for (BasicNode n = pPr.getFirstChild(); n != null; n = (BasicNode)n.nextSibling()) {
                if (!n.isElement()) {
					continue;
				}
                XdmElement elem = n instanceof XdmElement?(XdmElement)n:null;
                
                String name = n.getLocalName();
                if (name == "numPr") {
                	XdmElement numId  = elem!=null? elem.element(WordDocument.numId):null;
                    if (numId!=null) {
                        return numId.getAttributeValue(WordDocument.val);
                    }
                    break; 
                }
                if (name == "pStyle"){
                    pStyle = elem;
                }
            }
            // With no numPr on the paragraph the numbering comes from the style:
            // style.getNumId(true) of 5 returns "5", while -1 gives an empty string.
            if (pStyle!=null){
            	WdStyle style  = this.getOwnerDocument().getStyleById(pStyle.getAttributeValue(WordDocument.val));
                if (style!=null){
                	int numId =  style.getNumId(true);
                    if (numId > -1){
                        return Integer.toString(numId);
                    }
                    else{
                        return "";
                    }
                }
            }
        	}catch(Exception ex) {
        		// Any lookup failure is logged and reported as no numbering.
        		LoggingService.Error(ex);
        		return "";
        	}
        }
    return "";
  }
    /**
     * 设置段落关联numId的值
     * @param id
     */
    public void setNumId(String id) {
        // Updates numId in place when the full pPr/numPr/numId path exists; otherwise creates
        // whichever levels are missing, prepending pPr and appending numPr and numId. The ilvl
        // value is left as it was.
        String[] path= {"pPr","numPr","numId"};
        XdmElement numId = XdmHelper.Element(this, path);
        if (numId != null)
        {
            numId.setAttribute(WordDocument.val, id);
        }
        else
        {
        	XdmElement pPr = XdmHelper.element(this, WordDocument.pPr,null);
            if (pPr == null)
            {
                
                pPr = this.getOwnerDocument()
                		.createElement("w", "pPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                this.prependChild(pPr);
            }

        	XdmElement numPr = XdmHelper.element(pPr, WordDocument.numPr,null);
            if (numPr == null)
            {
            	numPr = this.getOwnerDocument()
                		 .createElement("w", "numPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                pPr.appendChild(numPr);
            }
            numId = XdmHelper.element(numPr, WordDocument.numId,null);
            if (numId == null)
            {
            	numId = this.getOwnerDocument()
              		  	.createElement("w", "numId", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                numPr.appendChild(numId);
            }
            numId.setAttribute(WordDocument.val, id);
        }
    }
    
    /**
     * Returns the nearest WdTable ancestor, or null once the walk passes the root.
     */
    public WdTable getParentTable() {
      
        XdmElement parent = this.getParent();
        if (parent instanceof WdTable) {
            return (WdTable)parent;
        }
        while(parent!=null) {
        	parent = parent.getParent();
        	if(parent instanceof WdTable) {
        		return parent instanceof WdTable?(WdTable)parent:null;
        	}
        	if(parent==null) {
        		return null;
        	}
        }
        return parent instanceof WdTable?(WdTable)parent:null;
    }
    /**
     * Get paragraph level.
     * @return String
     */
    
    public String getNumLvl() {
    	// Same scan as getNumId but for ilvl: a numPr ends the scan with its ilvl val, and
    	// otherwise the paragraph style decides.
    	XdmElement pPr = this.element(WordDocument.pPr);
        if (pPr!=null) {
        	try {
            XdmElement pStyle = null;
            for (BasicNode n = pPr.getFirstChild(); n != null; n = (BasicNode)n.nextSibling()) {
                if (!n.isElement()) {
					continue;
				}
                XdmElement elem = n instanceof XdmElement?(XdmElement)n:null;
                String name = n.getLocalName();
                if (name == "numPr") {
                	XdmElement ilvl = elem!=null?elem.element(WordDocument.ilvl):null;
                    if (ilvl!=null) {
                        return ilvl.getAttributeValue(WordDocument.val);
                    }
                    break;
                }
                if (name == "pStyle") {
					pStyle = elem;
				}
            }
            if (pStyle!=null){
            	WdStyle style  = this.getOwnerDocument().getStyleById(pStyle.getAttributeValue(WordDocument.val));
                if (style!=null){
                    // The style's own numbering level wins; without one, its outline level.
                    XdmElement ilvl = XdmHelper.element(style, new String[] { "pPr", "numPr", "ilvl" });
                    // Whichever source is used, a level below 0 comes back as an empty string and
                    // a level of 2 as "2".
                    int lvl = ilvl!=null ? Int32.parse(ilvl.getAttributeValue(WordDocument.val), -1) : style.getOutlineLvl();
                    if (lvl > -1){
                        return Integer.toString(lvl);
                    }
                    else{
                        return "";
                    }
                }
            }
        	}catch(Exception ex) {
        		LoggingService.Error(ex);
        		return "";
        	}
        }
        return "";
    }

	public boolean isHeading() {
		// Requires an outline level above -1 and a non-empty pStyle. With no styles document any
		// such paragraph counts as a heading; otherwise the named style decides, and an unknown
		// style id gives false.
		if(this.getOutlineLevel()>-1) {
			XdmElement pStyle = XdmHelper.element(this,pPrStylePath);
			if(pStyle!=null) {
				String style = pStyle.getAttributeValue(WordDocument.val);
				if(!StringUtils.isEmpty(style)) {
					XdmNode doc = this.getOwnerDocument();
					if(doc!=null&&doc instanceof WordDocument) {
						StylesDocument styles = ((WordDocument)doc).getStylesDocument();
						if(styles==null) {
							return true;
						}
						WdStyle wdstyle = styles.getParagraphStyle(style);
						if(wdstyle!=null) {
							return wdstyle.isHeading(styles);
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * 获取标题文本
	 * @return String
	 */
	public String getHeaderText() {
		// Combines the listString attribute kept on pPr with the paragraph text; without pPr or
		// with an empty listString the raw text is returned unchanged.
		XdmElement pPr = this.element(WordDocument.pPr);
		String text = this.getInnerText();
		if(pPr!=null) {
			String listString = pPr.getAttributeValue(WordDocument.listString);
			if(StringUtils.isEmpty(listString)) {
				return text;
			}
			// From here the text is trimmed, so every form returned below drops leading and
			// trailing whitespace.
			text = CLRString.trim(text);
			//部分文档的listString和标题内容之间存在空格问题
			if(text.startsWith(listString)) {
				//中间没有空格的，添加一个空格
				if(text.length()>listString.length()&&text.charAt(listString.length())!=' ') {
					// Inserts the missing space between number and title: listString "1.2" with
					// text "1.2Scope" becomes "1.2 Scope", while "1.2 Scope" is returned as is.
					return new StringBuilder(text.substring(0, listString.length())).append(" ").append(text.substring(listString.length())).toString();
				}
				return text;
			}
			//部分标题编号是括号
			if(!StringUtils.isEmpty(listString)&&text.length()>listString.length()&&(listString.charAt(0)=='('||listString.charAt(0)=='（')) {
				// Bracketed numbers are compared after StringHelper.nomalizeSign on both sides, so
				// a title that already begins with the number in another bracket style is returned
				// unchanged.
				String titHeader = StringHelper.nomalizeSign(listString);
				String txt = text;
				txt = CLRString.trim(StringHelper.nomalizeSign(txt));
				if(txt.startsWith(titHeader)) {
					return text;
				}
			}
			
			// Otherwise the number is prefixed with one space: listString "1." and text "Scope"
			// give "1. Scope".
			return new StringBuilder(listString).append(" ").append(text).toString();
		}
		return text;
	}
	
	/**
	 * 获取项目符号所在的样式
	 * @return XdmElement []
	 */
	public XdmElement[] getListRunPr() {
		XdmElement pPr = this.element(WordDocument.pPr);
		if(pPr==null) {
			return null;
		}
		// Slot 0 holds the paragraph mark's rPr from pPr and slot 1 the rPr of the numbering level
		// the paragraph uses; either may be null. The whole result is null without pPr or when the
		// owner is not a WordDocument.
		XdmElement arr[] = new XdmElement[2];
		arr[0] = pPr.element(WordDocument.rPr);
		XdmElement numPr = pPr.element(WordDocument.numPr);
		int level=-1;
		int numId=-1;
		if(numPr!=null) {
			XdmElement ilvl = numPr.element(WordDocument.ilvl);
			if(ilvl!=null) {
				level = Int32.parse(ilvl.getAttributeValue(XdmConstants.val),-1);
			}
			XdmElement xNumId = numPr.element(WordDocument.numId);
			if(xNumId!=null) {
				numId = Int32.parse(xNumId.getAttributeValue(XdmConstants.val),-1);
			}
		}
		WordDocument doc = this.getOwnerDocument() instanceof WordDocument?this.getOwnerDocument():null;
		if(doc==null) {
			return null;
		}
		// Values missing from numPr are taken from the paragraph style: its outline level stands
		// in for ilvl and its numId for the numbering id.
		if(level==-1||numId==-1) {
			XdmElement pStyle = pPr.element(WordDocument.pStyle);
			if(pStyle!=null&&this.getOwnerDocument() instanceof WordDocument) {
				String sid = pStyle.getAttributeValue(XdmConstants.val);
				WdStyles styles = (WdStyles)doc.getStylesDocument().getDocumentElement();
				if (styles!=null && styles._styles.containsKey(sid)) {
					WdStyle style = styles._styles.get(sid);
                    if (style!=null) {
                            if(level==-1) {
                            	level = style.getOutlineLvl();
                            }
                            if(numId==-1) {
                            	numId = style.getNumId();
                            }  
                    }
                }
			}
			
		}
		// Without both a level and a numbering id only the paragraph mark's rPr is returned.
		if(level==-1||numId==-1) {
			return arr;
		}
		
		// A section-break paragraph at level 0 is also given no numbering rPr.
		if(pPr.element(WordDocument.sectPr)!=null&&level==0) {
			return arr;
		}
		// Numbering is looked up by id and level as strings: numId 3 with level 1 reads level "1"
		// of num "3".
		NumberingDocument numbering = doc.getNumberingDoc();
		if(numbering!=null) {
			WdNum num =  ((WdNumbering)numbering.getDocumentElement()).getNum(numId+"");
			if(num!=null) {
				WdLvl lvl = num.getLevel(Integer.toString(level));
				if(lvl!=null) {
					arr[1] = lvl.element(WordDocument.rPr);
				}
			}
		}
		return arr;
	}
	
	public String getFont(QName atr) {
		WordDocument doc = null;
		Object oDoc = this.getOwnerDocument();
		if (oDoc instanceof WordDocument) {
			doc = (WordDocument)oDoc;
		}
		// Resolution order for the font attribute atr: the paragraph mark's rFonts, the paragraph
		// style's fonts, the owning table's font, the style named "Normal", then the document
		// defaults; null when all of these are empty.
		XdmElement rFonts = XdmHelper.element(this,WordDocument.pPr,WordDocument.rPr);
		if(rFonts!=null) {
			rFonts = rFonts.element(WordDocument.rFonts);
			if(rFonts!=null) {
				String ascii = rFonts.getAttributeValue(atr);
				if(!StringUtils.isEmpty(ascii)) {
					return ascii;
				}
			}
		}
		// The style-based fallbacks, the table one included, run only when the styles document's
		// root is a WdStyles.
		if(doc!=null&&doc.getStylesDocument()!=null) {
			XdmNode node = doc.getStylesDocument().getDocumentElement();
			if (node!=null && (node instanceof WdStyles)) {
				XdmElement pStyle = XdmHelper.element(this,WordDocument.pPr,WordDocument.pStyle);
				if(pStyle!=null) {
					WdStyle style = ((WdStyles)node).getStyle(pStyle.getAttributeValue(WordDocument.val));
					if(style!=null) {
						String font = style.getFonts(atr,0);
						if(!StringUtils.isEmpty(font)) {
							return font;
						}
					}
				}
				//单元格
				WdTable table  = this.getOwnerTable();
				if(table!=null) {
					String font = table.getFont(atr);
					if(!StringUtils.isEmpty(font)) {
						return font;
					}
				}
				WdStyle style = ((WdStyles)node).getStyleByName("Normal");
				if(style!=null) {
					String font = style.getFonts(atr,0);
					if(!StringUtils.isEmpty(font)) {
						return font;
					}
				}
				
				rFonts = ((WdStyles)node).getDefaultRFonts();
				if(rFonts!=null) {
					String ascii = rFonts.getAttributeValue(atr);
					if(!StringUtils.isEmpty(ascii)) {
						return ascii;
					}
					// For any attribute other than ascii, the default rFonts' ascii value is the
					// last fallback.
					if(atr!=WordDocument.ascii) {
						ascii = rFonts.getAttributeValue(WordDocument.ascii);
						if (!StringUtils.isEmpty(ascii)) {
							return ascii;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 获取段落属性pPr中的rPr属性
	 * @return WdRPr
	 */
	public WdRPr getRPr() {
		// Only the first element child is considered: when it is pPr, a WdRPr among pPr's children
		// is returned, otherwise the result is null; leading non-element nodes are skipped.
		XdmNode node = this.getFirstChild();
		while (node != null) {
	         	
	         	if (node.getNodeNature() != 2) {
					node = (XdmNode)node.getNextSibling();
					continue;
				}
				String name = node.getLocalName();
				if (name == "pPr") {
					XdmElement rPr1 = null;
					XdmElement pPr = (XdmElement)node;
					XdmNode child = pPr.getFirstChild();
					while (child != null) {
			            	if (child.getNodeNature() == 2)
			            	{
			            	    if (child instanceof WdRPr)
			            	    {
			            	        return (WdRPr)child;
			            	    }
			            	    else if (child.getLocalName().equals("pStyle"))
			            	    {
			            	        rPr1 = (XdmElement)child;
			            	    }
			            	}
			            	child = child.getNextSibling();
			        }

			        if (rPr1 != null )
			        {
			        	if(this.getOwnerDocument() instanceof WordDocument) {
			        		WordDocument doc  = this.getOwnerDocument();
			        		StylesDocument styDoc = doc.getStylesDocument();
			        		styDoc.getStyleByName(rPr1.getAttributeValue(WordDocument.val));
			        		return null;
			        	}
			        }
					return null;
				}
				else {
					return null;
				}

		    }
	        return null;
	    
	}
		
	public static XdmNode getNextNode(XdmNode node, boolean allowChildren) {
	        // Returns the next node in document order: the first child when allowChildren is true,
	        // else the next sibling, else the next sibling of the nearest ancestor that has one;
	        // null at the end of the tree. Passing false skips the node's own subtree.
	        if (allowChildren)
	        {
	            XdmNode child = node.getFirstChild();
	            if (child != null)
	            {
	                return child;
	            }
	        }

	        XdmNode s = node.getNextSibling();
	        if (s != null)
	        {
	            return s;
	        }
	        XdmElement parent = node.getParent();
	        while (parent != null)
	        {
	            s = parent.getNextSibling();
	            if (s != null)
	            {
	                return s;
	            }

	            parent = parent.getParent();
	        }

	        return null;
	}
	    
	 /**
	  * 节点到paragraph是否都是空白字符
	  * @param para paragraph
	  * @return boolean
	  */
	 public boolean isEmptyContent(WdParagraph para)
	 {
	       // A target paragraph that precedes this one makes the answer false; a null target scans
	       // to the end of the document.
	       if (para != null && this.getDocumentOrder() > para.getDocumentOrder())
	            return false;

	       // The walk starts after this paragraph's own subtree and then descends into every node
	       // it reaches.
	       XdmNode s = getNextNode(this, false);
	       while (s != null && s != para)
	       {
	            // Nodes that contain the target are not judged, since their text would include the
	            // target's own, but the walk still descends into them.
	            if (para == null || !s.contains(para))
	            {
	                if (s.isElement())
	                {
	                    if (s instanceof WdParagraph)
	                    {
	                        // A paragraph is judged by isEmptyParagraph; any other element fails
	                        // on non-blank text after trimAll or on a contained control.
	                        if (!((WdParagraph)s).isEmptyParagraph())
	                        {
	                            return false;
	                        }
	                    }
	                    else
	                    {
	                        String c = CLRString.trimAll(s.getInnerText());
	                        if (!StringUtils.isEmpty(c))
	                        {
	                            return false;
	                        }
	                        else if (XdmHelper.containsControl((XdmElement)s))
	                        {
	                            return false;
	                        }
	                    }
	                }
	            }
	            s = getNextNode(s, true);
	       }
	       return true;
	}
	  
	@Override
	public String toString() {
		// Uses getInnerText2, so breaks and tabs appear as CRLF and tab characters.
		return this.getInnerText2();
	}

	public ChildReport getReport() {
		return report;
	}

	public void setReport(ChildReport report) {
		this.report = report;
	}
	

	public WdParagraph getNextSiblingParagraph() {
		// Bookmark markers and non-element nodes between paragraphs are skipped; any other
		// element, such as a table or content control, ends the search with null, as does a
		// paragraph with no parent.
		XdmElement parent  = this.getParent();
		if(parent==null) {
			return null;
		}
		XdmNode node  = this.getNextSibling();
		WdParagraph para = null;
		while(node!=null) {
			if(node.isElement()) {
				if(node instanceof WdParagraph) {
					return (WdParagraph)node;
				}
				if(!node.getLocalName().equals("bookmarkStart")&&!node.getLocalName().equals("bookmarkEnd")) {
					break;
				}
			}
			node = node.getNextSibling();
		}
		return para;
	}
	
	public WdParagraph getPreviousSiblingParagraph() {
		// Mirror of getNextSiblingParagraph, walking backwards with the same skipping rules.
		XdmElement parent  = this.getParent();
		if(parent==null) {
			return null;
		}
		XdmNode node  = this.getPreviousSibling();
		WdParagraph para = null;
		while(node!=null) {
			if(node.isElement()) {
				if(node instanceof WdParagraph) {
					return (WdParagraph)node;
				}
				if(!node.getLocalName().equals("bookmarkStart")&&!node.getLocalName().equals("bookmarkEnd")) {
					break;
				}
			}
			node = node.getPreviousSibling();
		}
		return para;
	}


	@Override
	public WdTable getOwnerTable() {
		// Delegates to getParentTable, so a paragraph in a nested table gets the innermost table.
		return this.getParentTable();
	}
	
	
	public List<XdmElement> getChildrenOrParentControls(){
		// The list holds every sdt below the paragraph, plus, when the paragraph sits directly in
		// an sdtContent, the enclosing control at index 0.
		List<XdmElement> sdts = XdmHelper.descendants(this, WordDocument.sdt);
		if(this.getParent()!=null&&this.getParent().getLocalName().equals("sdtContent")) {
			WdContentControl sdt = (WdContentControl)this.getParent().getParent();
			if(sdt!=null) {
				sdts.add(0,sdt);
			}
		}
		return sdts;
	}

	@Override
	public boolean isParagraph() {
		return true;
	}

	@Override
	public String getInnerText2() {
		// Feeds each element child except tcPr through appendInnerText, so text node children of
		// the paragraph itself are not included and whitespace-only text nodes are dropped.
		StringBuilder sb = new StringBuilder();
		XdmNode n = (XdmNode)this.getFirstChild();
		while((n)!=null) {
			if(n.getNodeNature()==2&&n.getLocalName()!="tcPr") {
				this.appendInnerText(n, sb);
			}
			n = (XdmNode)n.getNextSibling();
		}
		return sb.toString();
	}

	@Override
	@JsonIgnore
	public boolean isWithControl() {
		// True when the paragraph is inside a control or XdmHelper.getFirstTypeChild finds an sdt
		// below it.
		if(this.getParentControl()!=null) {
			return true;
		}
		if(XdmHelper.getFirstTypeChild(this, WordDocument.sdt)!=null) {
			return true;
		}
		return false;
	}
	
	public boolean isAnchor() {
		// A paragraph counts as an anchor when it has a control or when its outline level differs
		// from WdOutlineLevel's body-text level.
		if(!this.isWithControl()) {
			if(this.getOutlineLevel()==WdOutlineLevel.wdOutlineLevelBodyText.level()) {
				return false;
			}
		}
		return true;
	}


	/**
	 * 获取项目符号字符
	 * @return
	 */
	public String getListString() {
		// Returns the listString attribute kept on pPr, or an empty string when there is no pPr.
		XdmElement pPr = this.element(WordDocument.pPr);
		if(pPr!=null) {
			return pPr.getAttributeValue(WordDocument.listString);
		}
		return "";
	}
	
	
	/**
	 * 设置项目符号字符,非自动生成的项目符号字符
	 */
	public void setListString(String value) {
		// Creates pPr in the paragraph's namespace when needed so the attribute always has an
		// element to sit on.
		XdmElement pPr = this.element(WordDocument.pPr);
		if(pPr==null) {
			pPr = this.getOwnerDocument().createElement("w", "pPr", this.getNamespaceURI());
			this.prependChild(pPr);
		}
		pPr.setAttribute(WordDocument.listString, value);
	}
	
	/**
	 * 修改段落文本，保留原有样式格式
	 * @param text
	 */
	public void setText(String text) {
		// The whole text goes into the first w:t found among the paragraph's runs and every later
		// w:t is emptied, so the first run's formatting applies; runs "Hel" and "lo" end as "Hi"
		// and "" after setText("Hi").
		XdmElement runs[] = XdmHelper.descendants(this, WordDocument.r).toArray(new XdmElement[0]);
		boolean set=false;
		for(XdmElement run:runs) {
			XdmElement ts[] = XdmHelper.descendants(run,WordDocument.t).toArray(new XdmElement[0]);
			for(XdmElement t:ts) {
				if(!set) {
					t.setInnerText(text);
					set=true;
				}
				else {
					t.setInnerText("");
				}
			}
		}
		if(set) {
			return;
		}
		// With no w:t at all, the first direct run is reused, or a new run is appended, and a w:t
		// is added to it.
		XdmElement run = this.element(WordDocument.r);
		if(run==null) {
			run = this.getOwnerDocument().createRun();
			this.appendChild(run);
		}
		XdmElement t = run.element(WordDocument.t);
		if(t==null) {
			t = this.getOwnerDocument().createText(text);
			run.appendChild(t);
		}
		t.setInnerText(text);
	}
	
	/**
	 * 获取节类型,nextPage ,nextColumn,	evenPage,oddPage 
	 * @return
	 */
	public String getSectionType() {
		// Returns the val of sectPr's type element, or null when the paragraph has no section
		// break or the break has no type.
		XdmElement sectPr = XdmHelper.Element(this, pPrSectPath);
		if(sectPr!=null) {
			XdmElement type = sectPr.element(WordDocument.type);
			if(type!=null) {
				return type!=null?type.getAttributeValue(WordDocument.val):null;
			}
		}
		return null;
	}

	
	/**
	 * 删除大纲级别和自动编号的多级列表信息
	 */
	public void removeOutlineListNum() {
		// Drops the explicit outline level and numPr, then points pStyle at a style built by
		// createCommonPStyle from the current one; a paragraph without pPr is left alone and any
		// failure is only logged.
		try {
			XdmElement pPr = this.element(WordDocument.pPr);
    		if(pPr==null) {
    			return;
    		}
    		this.setOutlineLevel(-1);
    		XdmElement numPr = XdmHelper.element(pPr,"numPr");
    		if(numPr!=null) {
    			pPr.removeChild(numPr);
    		}
    		XdmElement pStyle = pPr.element(WordDocument.pStyle);
    		if(pStyle!=null) {
    			WordDocument doc = this.getOwnerDocument();
    			WdStyle style = doc.getStyleById(pStyle.getAttributeValue(WordDocument.val));
    			if(style!=null) {
    				WdStyle newStyle = doc.getStylesDocument().getRootStyles().createCommonPStyle(style);
    				if(newStyle!=null) {
    					pStyle.setAttribute(WordDocument.val, newStyle.getStyleId());
    				}
    			}
    		}
		}catch(Throwable ex) {
			logger.error("删除段落的大纲级多级列表信息", ex);
		}
	}
	
	/**
	 * 删除段落的所有内容，除pPr，sectPr
	 */
	public void removeContent() {
		// Removes children from the end until pPr is the last child, so pPr and the sectPr inside
		// it survive; a paragraph without pPr is emptied completely.
		while(this.getLastChild()!=null) {
			XdmNode n = this.getLastChild();
			if(!n.isElement()){
				this.removeChild(n);
			}
			else if("pPr".equals(n.getLocalName())) {
				break;
			}else {
				this.removeChild(n);
			}
		}
	}
	
	public String getText() {
		// The list string is joined with no separator, unlike getHeaderText: "1.2" and "Scope"
		// give "1.2Scope".
		String text = this.getInnerText2();
		XdmElement pPr = XdmHelper.element(this, "pPr");
		if(pPr!=null) {
			String listString = pPr.getAttributeValue(XdmConstants.listString);
			if(!StringUtils.isEmpty(listString)) {
				return new StringBuilder(listString).append(text).toString();
			}
		}
		return text;
	}

	public boolean isBold() {
		return false;
	}
	private XdmElement copyEmptyElement(XdmElement sample) {
		// Deep-imports a copy of the sample w:t into the owner document and clears its text, so
		// the copy keeps the sample's attributes; if the import fails, a plain new text element is
		// used instead.
		WordDocument wdDoc = this.getOwnerDocument();
		XdmElement run =null;
		try {
			run = (XdmElement)wdDoc.importNode(sample,true);
			run.setInnerText("");
		}catch(DataModelException ex) {
			run = wdDoc.createText("");
		}
		return run;
	}
	
	/**
	 * Finds where the marked span starts inside textList[i] and splits that w:t there. target
	 * holds the characters counted so far from the start of the paragraph, and the span starts
	 * once target is as long as lastHeadString; text before the start moves to a new w:t inserted
	 * before t. Returns true when the span also ends inside t, after the tail is split off, and
	 * false when the span runs on into the next w:t or its start is not in t.
	 */
	private boolean splitRunForMatchStart(boolean trimWhileSpaces,List<XdmElement> textList,int i,StringBuilder target,String lastHeadString,String targetContent,List<XdmElement> matchList) {
		XdmElement t = textList.get(i);
		String tvalue  = t.getInnerText();
		if(trimWhileSpaces) {
			tvalue = CLRString.trimAll(tvalue);
		}
		int start = -1,finish=-1;
		for(int j=0;j<tvalue.length();j++) {
			char chx = tvalue.charAt(j);
			if(trimWhileSpaces) {
				if(CLRString.isWhitespace(chx)) {
					continue;
				}
			}
				
			// Worked case: t holds "AB12CD", head "AB", content "12". After "A" and "B" target has
			// length 2, so start is 2 and "AB" goes before t; the inner loop counts "1" and "2" up
			// to length 4, t keeps "12" and a new w:t "CD" follows it.
			if(target.length()==lastHeadString.length()) {
				start = j;
				String tv1 = tvalue.substring(0, start);
				if(tv1.length()>0) {
					XdmElement node1  = this.copyEmptyElement(t);
					node1.setInnerText(tv1);
					t.getParent().insertBefore(node1, t);
				}
				
				// An empty target content gives a zero-length match: t is emptied and everything
				// from the start moves to the following element.
				if(targetContent.length()==0) {
					finish = j;
					String tv2 = tvalue.substring(start,finish);
					String tv3 = tvalue.substring(finish);
					t.setInnerText(tv2);
					matchList.add(t);
					XdmElement node2  = this.copyEmptyElement(t);
					node2.setInnerText(tv3);
					
					// The tail element replaces t in textList, so later scanning continues with
					// the text after the match.
					textList.set(i, node2);
					t.getParent().insertAfter(node2, t);
					return true;
				}
				
				for(int k=finish=j;k<tvalue.length();k++) {
					char chx2=tvalue.charAt(k);
					if(trimWhileSpaces) {
						if(CLRString.isWhitespace(chx2)) {
							continue;
						}
					}
					target.append(chx2);
					if(target.length()==lastHeadString.length()+targetContent.length()) {
						finish=k;
						String tv2 = tvalue.substring(start,finish+1);
						String tv3 = tvalue.substring(finish+1);
						t.setInnerText(tv2);
						matchList.add(t);
						
						XdmElement node2  = this.copyEmptyElement(t);
						node2.setInnerText(tv3);
						
						textList.set(i, node2);
						t.getParent().insertAfter(node2, t);
						return true;
					}
				}
				// The span continues past t: t is cut to the part from the start, the prefix
				// having already moved before it, and joins the match list.
				if(start==0) {
					matchList.add(t);
				}
				else {
					t.setInnerText(tvalue.substring(start));
					matchList.add(t);
				}
				break;
			}
			target.append(chx);
		}
		return false;
	}
	
	/**
	 * Finishes a span that began in an earlier w:t: counts characters of textList[i] until target
	 * reaches lastHeadString plus targetContent, then keeps the matched prefix in t and moves the
	 * rest to a new w:t after it. The caller invokes it only when this element runs past the
	 * span's end.
	 */
	private boolean splitRunAtMatchEnd(boolean trimWhileSpaces,List<XdmElement> textList,int i,StringBuilder target,String lastHeadString,String targetContent,List<XdmElement> matchList) {
		XdmElement t = textList.get(i);
		String tvalue  = t.getInnerText();
		if(trimWhileSpaces) {
			tvalue = CLRString.trimAll(tvalue);
		}
		int start = -1,finish=-1;
		for(int j=0;j<tvalue.length();j++) {
			char chx = tvalue.charAt(j);
			if(trimWhileSpaces) {
				if(CLRString.isWhitespace(chx)) {
					continue;
				}
			}
			// The length test runs before the current character is counted, so j is the first
			// character outside the span: with target at 4 of a needed 6 and t holding "34CD", the
			// split lands before "C".
			if(target.length()==lastHeadString.length()+targetContent.length()) {
				String tv2 = tvalue.substring(0,j);
				String tv3 = tvalue.substring(j);
				t.setInnerText(tv2);
				matchList.add(t);
				
				XdmElement node2  = this.copyEmptyElement(t);
				node2.setInnerText(tv3);
				
				textList.set(i, node2);
				t.getParent().insertAfter(node2, t);
				return true;
				
			}
			target.append(chx);
		}
		return false;
	}
	
	/**
	 * 处理当前段落下的修订痕迹。
	 * @param removeVanishInserts 为true时，再由文档处理本段落的修订痕迹
	 */
	public void acceptRevisions(boolean removeVanishInserts) {
    	try {
    		//接受删除的段落、表格行和单元格的修订
    		List<XdmElement> revisions = XdmHelper.getTypedChildren(this, WordDocument.del);
    		// A deleted table row removes the row, plus its move-target element once that holds no
    		// tr; a deletion directly in a paragraph or sdtContent is removed with its content; a
    		// deleted cell removes the cell, plus its move target once that holds no tc. A
    		// moveFrom is removed, and one inside the paragraph mark's rPr removes the whole
    		// enclosing paragraph.
    		for(XdmElement cr:revisions) {
    			String localName = cr.getLocalName();
    			if("del".equals(localName)) {
    				XdmElement parent = cr.getParent();
    				if(parent!=null) {
    					String parentName = parent.getLocalName();
    					if("trPr".equals(parentName)) {
    			      
    						WdRow tr = XdmHelper.getAncestorElement(cr, "tr") instanceof WdRow?(WdRow)XdmHelper.getAncestorElement(cr, "tr"):null;
    						if(tr!=null) {
    							XdmElement tableTo = tr.getMoveTarget();
    			            	XdmElement table = (XdmElement)tr.getParent();
    			            	if(table!=null) {
    			            		table.removeChild(tr);
    			            		if(tableTo!=tr&&XdmHelper.GetTypedChildren(tableTo, "tr").size()==0) {
    			            			XdmElement tableToParent = (XdmElement)tableTo.getParent();
    			            			if(tableToParent!=null) {
    			            				tableToParent.removeChild(tableTo);
    			            			}
    			            		}
    			            	}
    						}
    					}
    					else if("p".equals(parentName)||"sdtContent".equals(parentName)) {
    						parent.removeChild(cr);
    					}
    					else if("rPr".equals(parentName)) {
    						XdmElement ppr = ((XdmElement)parent.getParent());
    						if(ppr!=null&&"pPr".equals(ppr.getLocalName())) {
    							cr = XdmHelper.getAncestorElement(cr, "p");
    							if(cr!=null) {
    								cr = null;
    							}
    							if(cr!=null) {
    								if(cr.getParent()!=null) {
    									cr.getParent().removeChild(cr);
    								}
    							}
    						}
    					}
						
					
    				}
    			}
    			else if("cellDel".equals(localName)) {
    				WdCell cell = XdmHelper.getAncestorElement(cr, "tc") instanceof WdCell?(WdCell)XdmHelper.getAncestorElement(cr, "tc"):null;
    				if(cell!=null) {
    					XdmElement parent = (XdmElement)cell.getParent();
    					if(parent!=null) {
    						XdmElement moveCell = cell.getMoveTarget();
    						parent.removeChild(cell);
    						if(moveCell!=cell&&XdmHelper.GetTypedChildren(moveCell, "tc").size()==0) {
    							XdmElement moveCellParent  = (XdmElement)moveCell.getParent();
    							if(moveCellParent!=null) {
    								moveCellParent.removeChild(moveCell);
    							}
    						}
    					}
    				}
    			}
    			else if("moveFrom".equals(localName)) {
    				XdmElement parent = (XdmElement)cr.getParent();
    				if(parent!=null) {
    					String parentName = parent.getLocalName();
    					if("p".equals(parentName)||"sdtContent".equals(parentName)) {
    						parent.removeChild(cr);
    					}
    					else if("rPr".equals(parentName)) {
    						XdmElement ppr = ((XdmElement)parent.getParent());
    						if(ppr!=null&&"pPr".equals(ppr.getLocalName())) {
    							cr = XdmHelper.getAncestorElement(cr, "p");
    							if(cr!=null) {
    								if(cr.getParent()!=null) {
    									cr.getParent().removeChild(cr);
    								}
    							}
    						}
    					}
    				}
    			}
    		}
    		// When requested, the owner document then takes a second pass over this paragraph's
    		// revision marks.
    		if(removeVanishInserts) {
    			//第二遍：由文档处理本段落的修订痕迹
    			this.getOwnerDocument().acceptRevisions(this);
    		}
    		
    	}catch(Throwable ex) {
    		// Any error ends the processing and is only logged, so marks handled before it stay
    		// accepted.
    		logger.error("acceptRevisions", ex);
    	}
		
	}
	/**
	 * Picks the node that must move when a w:t is wrapped: its run when the run sits directly in
	 * the paragraph, the enclosing ins, del or moveTo when the run sits in one so the revision
	 * mark moves as a whole, otherwise the w:t's own parent.
	 */
	private XdmElement getTextRunParent(XdmElement t) {
		XdmElement parent = t.getParent();
		if(parent!=null&&parent.getLocalName().equals("r")) {
			XdmElement grandParent = parent.getParent();
			if (grandParent != null) {
				String name = grandParent.getLocalName();
				if (name.equals("p")) {
					return parent;
				} else if (name.equals("ins") || name.equals("del") || name.equals("moveTo")) {
					return grandParent;
				}
			}
		}
		return parent;
	}
	
	/**
	 * 对段落内容进行标记Content Control对象
	 * 
	 * @param targetContent  要标记的内容
	 * @param lastHeadString 标记内容前面的文本
	 * @param placholdTag    控件标识，为空时自动生成
	 * @param title          控件标题
	 * @return 新建的控件，未匹配时返回null
	 */
	public WdContentControl wrapContentControl(String targetContent, String lastHeadString, String placholdTag,String title) {
		WdContentControl result = null;
		if(lastHeadString==null) {
			lastHeadString = "";
		}
		if(targetContent==null) {
			targetContent="";
		}
		// Whitespace handling is always on: head, target and paragraph text all pass through
		// CLRString.trimAll before the quick containment checks.
		boolean trimWhileSpaces = true;
		String xPara = this.getInnerText();
		if(trimWhileSpaces) {
			lastHeadString = CLRString.trimAll(lastHeadString);
			targetContent=CLRString.trimAll(targetContent);
			xPara = CLRString.trimAll(xPara);
			if(targetContent.length()>0&&!xPara.contains(targetContent)) {
				return result;
			}
			if(lastHeadString.length()>0&&!xPara.contains(lastHeadString)) {
				return result;
			}
			
		}
		// Gives up early unless the paragraph text holds head and target together in that order.
		String headTarget = lastHeadString+targetContent;
		if(!xPara.contains(headTarget)) {
			return result;
		}
		boolean match = false;
		List<XdmElement> ts = XdmHelper.getTypedChildren(this, WordDocument.t);
		List<XdmElement> matchTextList = new ArrayList<XdmElement>();
		int startQtOfHead = -1;
		StringBuilder target = new StringBuilder();
		boolean matched = false;
		startQtOfHead = lastHeadString.length();
		
		// Walks the w:t elements in order while target counts consumed characters. Worked case:
		// head "AB", content "1234", w:t elements "AB12" and "34CD". The first straddles the head
		// end, so splitRunForMatchStart moves "AB" out, keeps "12" as matched and returns false,
		// opening the match; the second runs past the end, so splitRunAtMatchEnd keeps "34" and
		// splits off "CD".
		for(int i=0;i<ts.size();i++) {
			XdmElement t = ts.get(i);
			
			String tvalue  = t.getInnerText();
			if(trimWhileSpaces) {
				tvalue = CLRString.trimAll(tvalue);
			}
			// Target is exactly at the head end, so the span starts at the first character of this
			// element.
			if(target.length()==startQtOfHead) {
				if(!this.splitRunForMatchStart(trimWhileSpaces, ts, i, target, lastHeadString, targetContent, matchTextList)) {
					match = true;
					continue;
				}
				else {
					matched = true;
					break;
				}
			}
			else if(target.length()+tvalue.length()<=startQtOfHead) {
				// The element lies wholly within the head text and is only counted.
				target.append(tvalue);
				continue;
			}
			else {
				if(target.length()+tvalue.length()>startQtOfHead) {
					// A match is already open: the element either ends before the span's end and
					// is taken whole, ends exactly at it and closes the match, or runs past it and
					// is split there.
					if(match) {
						if(target.length()+tvalue.length()<startQtOfHead+targetContent.length()) {
							match=true;
							matchTextList.add(t);
							target.append(tvalue);
							continue;	
						}
						else {
							if(target.length()+tvalue.length()==startQtOfHead+targetContent.length()) {
								matchTextList.add(t);
								target.append(tvalue);
								matched = true;
								break;
							}
							else {
								if(target.length()+tvalue.length()>startQtOfHead+targetContent.length()) {
									if(!this.splitRunAtMatchEnd(trimWhileSpaces, ts, i, target, lastHeadString, targetContent, matchTextList)) {
										break;
									}
									else {
										matched = true;
										break;
									}
								}
							}
						}
					}
					else {
						// No match yet and the element straddles the head end, so the span's start
						// lies inside it.
						if(!this.splitRunForMatchStart(trimWhileSpaces, ts, i, target, lastHeadString, targetContent, matchTextList)) {
							match = true;
							continue;
						}
						else {
							matched = true;
							break;
						}
					}	
				}
			}
		}
		// No w:t was matched, so nothing is wrapped and the result stays null.
		if(matchTextList.isEmpty()) {
			return result;
		}		
		// The runs holding the first and last matched text are split by XdmHelper.splitRun so the
		// wrapped nodes carry only the span; one split is enough when both lie in the same run.
		XdmElement parent = this.getTextRunParent(matchTextList.get(0));
		XdmHelper.splitRun(parent);
		XdmElement lastParent = this.getTextRunParent(matchTextList.get(matchTextList.size()-1));
		if(lastParent!=parent) {
			XdmHelper.splitRun(lastParent);
		}
		ts = XdmHelper.getTypedChildren(this, WordDocument.t);
		List<XdmElement> nextchildren = new ArrayList<XdmElement>();
		// Collects each movable node once, in match order, since several matched w:t may share one
		// run.
		for(int i=0;i<matchTextList.size();i++) {
			XdmElement node = this.getTextRunParent(matchTextList.get(i));
			if(!nextchildren.contains(node)) {
				nextchildren.add(node);
			}
		}
		
		if(nextchildren.isEmpty()) {
			return result;
		}
		// An empty tag is replaced by one from WordUtils.generateMarkupID for an item.
		String uid = StringUtils.isEmpty(placholdTag)?WordUtils.generateMarkupID(MapType.Item):placholdTag;
		WdContentControl info = WdContentControl.create(this.getOwnerDocument(),uid, "GBC11111111111111111111111111111",title);
		WdContentControl sdt = info;
		XdmElement content = info.getContent();
		// The control shows its real content rather than placeholder text and is flagged as
		// retagged.
		info.setShowingPlcHdr(false);
		info.setRetagged(true);
		XdmElement first1 = nextchildren.get(0);
		// The control is placed right after the first matched node, and every collected node is
		// then appended to its content in order.
		first1.getParent().insertAfter(sdt, first1);
		
		for(int i=0;i<nextchildren.size();i++) {
			XdmElement r1 = nextchildren.get(i);
			content.appendChild(r1);
		}

		return sdt;
	}

	@Override
	public WdSectPr getWithinSection() {
		return withinSection;
	}

	@Override
	public void setWithinSection(WdSectPr withinSection) {
		this.withinSection = withinSection;
	}

	@Override
	public int compareTo(TopVisualElement o) {
		// Orders by document position: a paragraph at order 10 against an element at 25 gives -15;
		// anything that is not an XdmElement sorts after this paragraph.
		XdmElement elem = (o instanceof XdmElement)?(XdmElement)o:null;
                if (elem == null)
                {
                    return -1;
                }
		return this.getDocumentOrder()-elem.getDocumentOrder();
	}
	
	public boolean isDefaultHeader() {
		// The flag lives in a defaultHeader attribute; only "1" counts as set, and clearing
		// removes the attribute.
		String defaultHeader = this.getAttributeValue("defaultHeader");
		return "1".equals(defaultHeader);
	}
	
	public void setDefaultHeader(boolean value) {
		if(value) {
			this.setAttribute("defaultHeader", "1");
		}
		else {
			this.removeAttributeNode("defaultHeader", "");
		}
	}
	
	
	/**
	 * Locates the span with the same matching as wrapContentControl and sets bold on its runs
	 * instead of wrapping them; nothing changes when the span is not found.
	 */
	public void boldContent(String targetContent, String lastHeadString) {
		if(lastHeadString==null) {
			lastHeadString = "";
		}
		if(targetContent==null) {
			targetContent="";
		}
		boolean trimWhileSpaces = true;
		String xPara = this.getInnerText();
		if(trimWhileSpaces) {
			lastHeadString = CLRString.trimAll(lastHeadString);
			targetContent=CLRString.trimAll(targetContent);
			xPara = CLRString.trimAll(xPara);
			if(targetContent.length()>0&&!xPara.contains(targetContent)) {
				return;
			}
			if(lastHeadString.length()>0&&!xPara.contains(lastHeadString)) {
				return;
			}
			
		}
		String headTarget = lastHeadString+targetContent;
		if(!xPara.contains(headTarget)) {
			return;
		}
		boolean match = false;
		List<XdmElement> ts = XdmHelper.getTypedChildren(this, WordDocument.t);
		List<XdmElement> matchTextList = new ArrayList<XdmElement>();
		int startQtOfHead = -1;
		StringBuilder target = new StringBuilder();
		boolean matched = false;
		startQtOfHead = lastHeadString.length();
		
		for(int i=0;i<ts.size();i++) {
			XdmElement t = ts.get(i);
			
			String tvalue  = t.getInnerText();
			if(trimWhileSpaces) {
				tvalue = CLRString.trimAll(tvalue);
			}
			if(target.length()==startQtOfHead) {
				if(!this.splitRunForMatchStart(trimWhileSpaces, ts, i, target, lastHeadString, targetContent, matchTextList)) {
					match = true;
					continue;
				}
				else {
					matched = true;
					break;
				}
			}
			else if(target.length()+tvalue.length()<=startQtOfHead) {
				target.append(tvalue);
				continue;
			}
			else {
				if(target.length()+tvalue.length()>startQtOfHead) {
					if(match) {
						if(target.length()+tvalue.length()<startQtOfHead+targetContent.length()) {
							match=true;
							matchTextList.add(t);
							target.append(tvalue);
							continue;	
						}
						else {
							if(target.length()+tvalue.length()==startQtOfHead+targetContent.length()) {
								matchTextList.add(t);
								target.append(tvalue);
								matched = true;
								break;
							}
							else {
								if(target.length()+tvalue.length()>startQtOfHead+targetContent.length()) {
									if(!this.splitRunAtMatchEnd(trimWhileSpaces, ts, i, target, lastHeadString, targetContent, matchTextList)) {
										break;
									}
									else {
										matched = true;
										break;
									}
								}
							}
						}
					}
					else {
						if(!this.splitRunForMatchStart(trimWhileSpaces, ts, i, target, lastHeadString, targetContent, matchTextList)) {
							match = true;
							continue;
						}
						else {
							matched = true;
							break;
						}
					}	
				}
			}
		}
		if(matchTextList.isEmpty()) {
			return;
		}		
		XdmElement parent = this.getTextRunParent(matchTextList.get(0));
		XdmHelper.splitRun(parent);
		XdmElement lastParent = this.getTextRunParent(matchTextList.get(matchTextList.size()-1));
		if(lastParent!=parent) {
			XdmHelper.splitRun(lastParent);
		}
		ts = XdmHelper.getTypedChildren(this, WordDocument.t);
		List<XdmElement> nextchildren = new ArrayList<XdmElement>();
		for(int i=0;i<matchTextList.size();i++) {
			XdmElement node = this.getTextRunParent(matchTextList.get(i));
			if(!nextchildren.contains(node)) {
				nextchildren.add(node);
			}
		}
		
		if(nextchildren.isEmpty()) {
			return ;
		}
		WordDocument doc = this.getOwnerDocument();
		// Only collected nodes that are WdR runs are bolded, so a revision wrapper collected in a
		// run's place is skipped; b and bCs are both set to "1" so complex-script text is bold
		// too.
		for(XdmElement r:nextchildren) {
			if(r instanceof WdR) {
				XdmElement rPr = XdmHelper.element(r, "rPr");
				if(rPr==null) {
					rPr = doc.createElement("w","rPr","http://schemas.openxmlformats.org/wordprocessingml/2006/main");
					r.prependChild(rPr);
				}
				XdmElement b = XdmHelper.element(rPr, "b");
				if(b==null) {
					b = doc.createElement("w","b","http://schemas.openxmlformats.org/wordprocessingml/2006/main");
					rPr.appendChild(b);
				}
				b.setAttribute(WordDocument.val, "1");
				XdmElement bCs = XdmHelper.element(rPr, "bCs");
				if(bCs==null) {
					bCs = doc.createElement("w","bCs","http://schemas.openxmlformats.org/wordprocessingml/2006/main");
					rPr.appendChild(bCs);
				}
				bCs.setAttribute(WordDocument.val, "1");
			}
		}
	}

	public boolean isCheckboxParagraph() {
		// A non-empty checkboxParagraph attribute decides, with only "1" meaning true; without
		// one, StringHelper.isCheckboxParagraph judges the text. Clearing removes the attribute,
		// so the text test applies again.
		String check = this.getAttributeValue("checkboxParagraph");
		if(StringUtils.isEmpty(check)) {
			return StringHelper.isCheckboxParagraph(this.getInnerText());
		}
		else {
			return "1".equals(check);
		}
	}

	public void setCheckboxParagraph(boolean value) {
		if(value) {
			this.setAttribute("checkboxParagraph", "1");
		}
		else {
			this.removeAttributeNode("checkboxParagraph", "");
		}
	}

	public ParagraphControls getParagraphControls() {
		// Feeds each element child except tcPr through appendControls into one root entry;
		// appendControls logs its own failures, so only a DataModelException from this walk is
		// caught here.
		ParagraphControls sb = new ParagraphControls();
		try {
			for(BasicNode n = (BasicNode)this.getFirstChild();n!=null;n=n.getNextSibling() instanceof BasicNode?(BasicNode)n.getNextSibling():null) {
				if(n.getNodeType()==XdmNodeType.Element&&n.getLocalName()!="tcPr") {
					this.appendControls(n, sb);
				}
			}
			
		}catch(DataModelException ex) {
			logger.error("getParagraphControls", ex);
		}
		return sb;
	}

	/**
	 * 判断一个段落是否是图片段落（含图片控件或绘图）
	 * @return boolean
	 */
	public boolean isImageParagraph() {
		// True for a direct child sdt that is a picture control or a direct run with a drawing
		// among any of its children.
		for(XdmNode n = this.getFirstChild();n!=null;n=n.getNextSibling()) {
			if(!n.isElement()) {
				continue;
			}
			String name  = n.getLocalName();
			if(name=="sdt") {
				WdContentControl sdt = n instanceof WdContentControl?(WdContentControl)n:null;
				if(sdt!=null&&sdt.getControlType()==WdContentControlType.wdContentControlPicture) {
					return true;
				}
			}
			else if(name=="r") {
				if(this.hasDrawing(n)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean hasDrawing(XdmNode run) {
		for(XdmNode n = run.getFirstChild();n!=null;n=n.getNextSibling()) {
			if(n.isElement()&&n.getLocalName()=="drawing") {
				return true;
			}
		}
		return false;
	}

	public WdContentControl getPictureControl(DocumentMapping mapping) {
		// Child sdt elements are checked before the enclosing control, which is added last.
		List<XdmElement> sdts = XdmHelper.getTypedChildren(this, WordDocument.sdt);
		WdContentControl sdt = XdmHelper.getParentContentControl(this);
		if(sdt!=null) {
			sdts.add(sdt);
		}
		for(XdmElement o:sdts) {
			sdt = o instanceof WdContentControl?(WdContentControl)o:null;
			if(sdt!=null) {
				MapItemType item = mapping.getItem(sdt.getSourceTag());
				// && binds tighter than ||: a control qualifies when its mapped item is a Picture,
				// or when the control itself is a picture control regardless of the mapping.
				if(item!=null&&item.getControlType()==ControlType.Picture||sdt.getControlType()==WdContentControlType.wdContentControlPicture) {
					return sdt;
				}
			}
		}
		return null;
	}

	public WdContentControl findItemControl(DocumentMapping mapping) {
		// The enclosing control is checked by its own mapping entry first, then child controls by
		// source tag; the first resolving to a MapItemType is returned.
		WdContentControl sdt = XdmHelper.getParentContentControl(this);
		if(sdt!=null&&mapping.getMapping(sdt) instanceof MapItemType) {
    		return sdt;
    	}
		List<IWordControl> sdts = XdmHelper.getChildControls(this);
    	for(IWordControl e:sdts) {
    		WdContentControl c = e instanceof WdContentControl?(WdContentControl)e:null;
    		if(c!=null) {
    			if(mapping.getMapping(e.getSourceTag()) instanceof MapItemType) {
    				return c;
    			}
    		}
    	}
    	return null;
	}

	public boolean withItemControl(DocumentMapping mapping) {
		// Same lookup as findItemControl, reporting only whether such a control exists.
		WdContentControl sdt = XdmHelper.getParentContentControl(this);
		if(sdt!=null&&mapping.getMapping(sdt) instanceof MapItemType) {
    		return true;
    	}
    	List<IWordControl> sdts = XdmHelper.getChildControls(this);
    	for(IWordControl e:sdts) {
    		sdt = e instanceof WdContentControl?(WdContentControl)e:null;
    		if(sdt!=null) {
    			if(mapping.getMapping(e.getSourceTag()) instanceof MapItemType) {
    				return true;
    			}
    		}
    	}
    	return false;
	}
	

	public boolean isSection() {
		// True only for a sectPr directly inside pPr, the same place computeOutlineLevel and
		// getSectionType look.
		XdmElement pPr = this.element(WordDocument.pPr);
		if(pPr!=null) {
			return pPr.element(WordDocument.sectPr)!=null;
		}
		return false;
	}

	public boolean containsRun() {
		// True when XdmHelper.getTypedChildren finds any element named r.
		return !XdmHelper.getTypedChildren(this, "r").isEmpty();
	}



}
