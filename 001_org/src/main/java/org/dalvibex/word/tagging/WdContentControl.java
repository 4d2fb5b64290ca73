/*
 * Wraps a WordprocessingML structured document tag (w:sdt) element as a content control that is
 * tied to a DocumentMapping entry through its tag. Properties such as tag, alias, id, lock,
 * placeholder and showingPlcHdr are children of w:sdtPr: they are read by walking siblings and
 * written by find-or-create steps, while the visible text sits in runs under w:sdtContent. setText
 * first offers the input to the HTML converter, then fills paragraphs line by line or rewrites the
 * first text node, and finally copies the control's run properties onto the related runs. Some
 * facts are cached on the instance: tag and version, target cell, range, and a packed control-type
 * bit field. Once getTag has cached a value, edits to the XML made outside setTag are not seen.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.tagging.html.HtmlJsoupConverter;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IComboBoxControlRange;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.utils.RefObject;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.CLRString;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.BasicNode;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

/**
 * CT_SdtRow/ CT_SdtCell /CT_SdtRun 都继承CT_Sdt 
 *   若在行中插入ContentControl控件，其他在单元格之间等，则此控件元素存放在CT_SdtRow中。如：  控件□其他■
			<w:tr w:rsidR="00EB156F" w:rsidRPr="000F5C89" w:rsidTr="00EB156F"> 
				<w:sdt> 
					<w:sdtPr> 
						<w:alias w:val="是否" /> 
						<w:tag w:val="*AC_SFYMY_6_4_35_1" /> 
						<w:id w:val="69084888" /> 
						<w:lock w:val="sdtLocked" /> 
						<w:placeholder> 
							<w:docPart w:val="DefaultPlaceholder_-1854013440" /> 
						</w:placeholder> 
						<w:dropDownList> 
							<w:listItem w:value="&#21487;&#36873;" w:displayText="&#21487;&#36873;" /> 
							<w:listItem w:value="&#19981;&#36866;&#29992;" w:displayText="&#19981;&#36866;&#29992;" /> 
						</w:dropDownList> 
					</w:sdtPr> 
					<w:sdtContent> 
						<w:tc> 
							<w:tcPr> 
								<w:tcW w:w="2693" w:type="dxa" /> 
							</w:tcPr> 
							<w:p w:rsidR="00EB156F" w:rsidRPr="000F5C89" w:rsidRDefault="00EB156F" w:rsidP="00EB156F"> 
								<w:pPr> 
									<w:rPr> 
										<w:rFonts w:ascii="宋体" w:eastAsia="宋体" w:hAnsi="宋体" /> 
									</w:rPr> 
								</w:pPr> 
								<w:r w:rsidRPr="000F5C89"> 
									<w:rPr> 
										<w:rFonts w:ascii="宋体" w:eastAsia="宋体" w:hAnsi="宋体" /> 
									</w:rPr> 
									<w:t>可选</w:t> 
								</w:r> 
							</w:p> 
						</w:tc> 
					</w:sdtContent> 
				</w:sdt> 
				<w:sdt> 
					<w:sdtPr> 
						<w:alias w:val="是否" /> 
						<w:tag w:val="*AC_SFYMY_6_4_35_2" /> 
						<w:id w:val="69084889" /> 
						<w:placeholder> 
							<w:docPart w:val="DefaultPlaceholder_-1854013438" /> 
						</w:placeholder> 
						<w:showingPlcHdr /> 
						<w:dropDownList> 
							<w:listItem w:value="&#21487;&#36873;" w:displayText="&#21487;&#36873;" /> 
							<w:listItem w:value="&#19981;&#36866;&#29992;" w:displayText="&#19981;&#36866;&#29992;" /> 
						</w:dropDownList> 
					</w:sdtPr> 
					<w:sdtContent> 
						<w:tc> 
							<w:tcPr> 
								<w:tcW w:w="7605" w:type="dxa" /> 
							</w:tcPr> 
							<w:p w:rsidR="00EB156F" w:rsidRPr="000F5C89" w:rsidRDefault="00EB156F" w:rsidP="00EB156F"> 
								<w:pPr> 
									<w:rPr> 
										<w:rFonts w:ascii="宋体" w:eastAsia="宋体" w:hAnsi="宋体" /> 
									</w:rPr> 
								</w:pPr> 
								<w:r w:rsidRPr="000F5C89"> 
									<w:rPr> 
										<w:rFonts w:ascii="宋体" w:eastAsia="宋体" w:hAnsi="宋体" /> 
									</w:rPr> 
									<w:t>点击此处输入文字。</w:t> 
								</w:r> 
							</w:p> 
						</w:tc> 
					</w:sdtContent> 
				</w:sdt> 
				<w:sdt> 
					<w:sdtPr> 
						<w:alias w:val="是否" /> 
						<w:tag w:val="*AC_SFYMY_6_4_35_3" /> 
						<w:id w:val="69084890" /> 
						<w:placeholder> 
							<w:docPart w:val="DefaultPlaceholder_-1854013438" /> 
						</w:placeholder> 
						<w:showingPlcHdr /> 
						<w:dropDownList> 
							<w:listItem w:value="&#21487;&#36873;" w:displayText="&#21487;&#36873;" /> 
							<w:listItem w:value="&#19981;&#36866;&#29992;" w:displayText="&#19981;&#36866;&#29992;" /> 
						</w:dropDownList> 
					</w:sdtPr> 
					<w:sdtContent> 
						<w:tc> 
							<w:tcPr> 
								<w:tcW w:w="10298" w:type="dxa" /> 
							</w:tcPr> 
							<w:p w:rsidR="00EB156F" w:rsidRPr="000F5C89" w:rsidRDefault="00EB156F" w:rsidP="00EB156F"> 
								<w:pPr> 
									<w:rPr> 
										<w:rFonts w:ascii="宋体" w:eastAsia="宋体" w:hAnsi="宋体" /> 
									</w:rPr> 
								</w:pPr> 
								<w:r w:rsidRPr="000F5C89"> 
									<w:rPr> 
										<w:rFonts w:ascii="宋体" w:eastAsia="宋体" w:hAnsi="宋体" /> 
									</w:rPr> 
									<w:t>点击此处输入文字。</w:t> 
								</w:r> 
							</w:p> 
						</w:tc> 
					</w:sdtContent> 
				</w:sdt> 
				<w:sdt> 
					<w:sdtPr> 
						<w:alias w:val="是否" /> 
						<w:tag w:val="*AC_SFYMY_6_4_35_4" /> 
						<w:id w:val="69084891" /> 
						<w:placeholder> 
							<w:docPart w:val="DefaultPlaceholder_-1854013438" /> 
						</w:placeholder> 
						<w:showingPlcHdr /> 
						<w:dropDownList> 
							<w:listItem w:value="&#21487;&#36873;" w:displayText="&#21487;&#36873;" /> 
							<w:listItem w:value="&#19981;&#36866;&#29992;" w:displayText="&#19981;&#36866;&#29992;" /> 
						</w:dropDownList> 
					</w:sdtPr> 
					<w:sdtContent> 
						<w:tc> 
							<w:tcPr> 
								<w:tcW w:w="798" w:type="dxa" /> 
							</w:tcPr> 
							<w:p w:rsidR="00EB156F" w:rsidRPr="000F5C89" w:rsidRDefault="00EB156F" w:rsidP="00EB156F"> 
								<w:pPr> 
									<w:rPr> 
										<w:rFonts w:ascii="宋体" w:eastAsia="宋体" w:hAnsi="宋体" /> 
									</w:rPr> 
								</w:pPr> 
								<w:r w:rsidRPr="000F5C89"> 
									<w:rPr> 
										<w:rFonts w:ascii="宋体" w:eastAsia="宋体" w:hAnsi="宋体" /> 
									</w:rPr> 
									<w:t>点击此处输入文字。</w:t> 
								</w:r> 
							</w:p> 
						</w:tc> 
					</w:sdtContent> 
				</w:sdt> 
			</w:tr> 
*/

public final class WdContentControl extends WdElement implements Comparable<IWordControl>, IWordControl, Vanishable {
	/**
	 * Used only to report a control that holds more than one table row.
	 */
	private static final Logger logger = Logger.getLogger(WdContentControl.class);

	private static final long serialVersionUID = 1L;
	
	/**
	 * Path of the control's instance; the getter turns null into "".
	 */
	private String instancePath;
	@Override
	public String getInstancePath() {
		// Null or empty is stored back as "", so every later caller gets a non-null string without
		// a second check.
		if (StringUtils.isEmpty(instancePath))
			instancePath = "";
		return instancePath;
	}
	@Override
	public void setInstancePath(String value) {
		instancePath = value;
	}
	
    /**
     * Plain element constructor; no sdtPr or sdtContent children are created here, unlike create.
     */
    public WdContentControl(String prefix, String localName,
            String namespaceURI, XdmDocument doc) {
            super(prefix, localName, namespaceURI, doc);
    }
    
    /**
     * Builds a detached control: sdtPr with tag, optional alias, lock, placeholder/docPart and
     * showingPlcHdr, followed by an empty sdtContent. The caller must insert the result into the
     * tree. With the placeholder flag present, the control starts in placeholder state, and
     * setText removes that flag once real content is written.
     */
    public static WdContentControl create(XdmDocument doc, String tag, String plcHdrDocPartGuid, String alias)
    {
    	XdmElement e = doc.createElement("w", "sdt", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    	WdContentControl contentControl = null;
        
        
        // A WordDocument's element factory is relied on to return this subclass for w:sdt; any
        // other document gets a direct instance, so the cast and the type checks elsewhere hold
        // either way.
        if(doc instanceof WordDocument)
    		contentControl = (WdContentControl)doc.createElement("w", "sdt", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"); 
    	else
    		contentControl = new WdContentControl("w", "sdt", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", doc);
    	
        	XdmElement sdtPr = doc.createElement("w", "sdtPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
        		contentControl.appendChild(sdtPr);
		        	XdmElement xdmTag = doc.createElement("w", "tag", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		        		sdtPr.appendChild(xdmTag);
		        		xdmTag.setAttribute(WordDocument.val, tag);
		        	// A null or empty alias writes no w:alias element at all, so getTitle later
		        	// returns null rather than an empty string.
		        	if (!StringUtils.isEmpty(alias))
		        	{
				        XdmElement xdmAlias = doc.createElement("w", "alias", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				        sdtPr.appendChild(xdmAlias);
				        xdmAlias.setAttribute(WordDocument.val, alias);
		        	}
		        	
			        {
			        	// The OOXML value sdtLocked stops the control itself from being deleted in
			        	// Word, while its contents stay editable.
			        	XdmElement e_lock = doc.createElement("w", "lock", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");		        		
			        	sdtPr.appendChild(e_lock);
			        	e_lock.setAttribute(WordDocument.val, "sdtLocked");
			        }
			        
			        {
			        	XdmElement placeholder = doc.createElement("w", "placeholder", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");		        		
			        	sdtPr.appendChild(placeholder);
			        	
			        	XdmElement e_docPart = doc.createElement("w", "docPart", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			        		placeholder.appendChild(e_docPart);
			        		// The docPart value is the GUID that getPlaceholderText later resolves
			        		// through the owner document.
			        		e_docPart.setAttribute(WordDocument.val, plcHdrDocPartGuid);
			        }
			        
			        {
			        	XdmElement showingPlcHdr = doc.createElement("w", "showingPlcHdr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");		        		
			        	sdtPr.appendChild(showingPlcHdr);
			        }
	        
        // sdtContent is appended after sdtPr so that the two keep the schema order, with
        // properties before content.
        XdmElement xdmContent = doc.createElement("w", "sdtContent", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
	        contentControl.appendChild(xdmContent);
        
    	return contentControl;
    }
    
    /**
     * Returns the first direct sdtContent child. If there is none, a new one is created and
     * appended, so the result is never null and the control may change as a side effect.
     * getContent instead returns a detached element in that case.
     */
    XdmElement getSdtContent()
    {
    	for (XdmNode p = this.getFirstChild(); p != null; p = p.getNextSibling())
    	{
    		if(p.isElement())
    		{
    			if("sdtContent".equals(p.getLocalName()))
    			{
    				return (XdmElement)p;
    			}
    		}
    	}
    	// Appended at the end, after any sdtPr or sdtEndPr already present, which keeps content
    	// after the property elements.
    	XdmElement sdtContent = this.getOwnerDocument().createElement("w", "sdtContent", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    	this.appendChild(sdtContent);
    	return sdtContent;
    }
    
   
    /**
     * Flag kept only on the Java object; it is never written to the XML.
     */
    @Override
    public final boolean isBlank() {
    	return _blank;
    }
   
    @Override
    public final void setBlank(boolean value) {
    	_blank = value;
    }
    /**
     * Controls report no paragraph length, and delSpace below does nothing, so space trimming
     * never changes a control.
     */
    @Override
    public final int getParaLength() {
    	return 0;
    }
    
    @Override
    public final void delSpace(int textLen)
    {
    	return;
    }
   
    private boolean _blank = false;
  
    /**
     * 清除控件很内容及id（当出现控件嵌套时，会出现此情况）
     **/
    @Override
    public void clearContentControlsIdAndContent(DocumentMapping mapping) {
    	// Uses "any WdTable ancestor" as the in-table test. A DataModelException is printed and
    	// not passed on, so nested controls skipped by the failure stay uncleared.
    	try {
			clearContentControlsIdAndContent(mapping, this.getOwnerTable() != null);
		} catch (DataModelException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 清除控件很内容及id（当出现控件嵌套时，会出现此情况）
     * @param mapping
     * @throws DataModelException 
     */
    @Override
    public void clearContentControlsIdAndContent(DocumentMapping mapping, boolean isInTable) throws DataModelException {
    	// Passing null makes setId delete the w:id element instead of writing an empty value.
    	this.setId(null);
    	String sourceTag = this.getTag();
    	
    	// Looked up with getTag, which has already cut the version suffix after the last '@'.
    	IMapInfo itemType = mapping.tryGetMapping(sourceTag);
    	if (itemType != null) {
    		if (itemType instanceof MapItemType) {
    			MapItemType item = (MapItemType)itemType; 
    			// Captions keep their text, and checkbox or picture controls keep their content,
    			// since only the remaining mapped items are reset to placeholder form.
    			if(!item.getIsCaption() && 
    					item.getControlType() != ControlType.CustomCheckbox &&
    					item.getControlType() != ControlType.ConfirmCheckbox &&
    					item.getControlType() != ControlType.Picture)
    			{
    				// setText("") runs first and removes showingPlcHdr; clearContent then adds it
    				// back along with the ideographic-space filler, so this order leaves the
    				// control in placeholder state.
    				this.setText("");
    				this.clearContent(mapping, isInTable);
    			}
    		}
    	} 
    	
    	// Runs whether or not this control was mapped, so nested controls are always cleared. Each
    	// of them works out its own in-table flag.
    	this.clearNestedControls(this, mapping);
    }
    
	
	/**
	 * Passes a null mapping. itemType is then null and isText is false, so this overload only
	 * makes sure sdtPr and sdtPr/placeholder exist and leaves the content alone.
	 */
	public void clearContent(boolean isInTable)
    {
		clearContent(null, isInTable);
    }
      
	
	 /**
	  * Puts the content into placeholder form for mapped, non-caption items. It adds
	  * showingPlcHdr, puts ideographic spaces into the first w:t, empties the other w:t elements
	  * and drops every w:br. sdtPr and its placeholder child are made sure of first, even when the
	  * method returns early.
	  */
	 public void clearContent(DocumentMapping mapping, boolean isInTable)
    {
        XdmElement sdtPr = XdmHelper.element(this, "sdtPr");
        WordDocument doc = getOwnerDocument();
        if (sdtPr == null)
        {
            sdtPr = doc.createElement("w", "sdtPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            // Prepended because sdtPr has to come before sdtContent.
            this.prependChild(sdtPr);
        }
        
        if (XdmHelper.element(sdtPr, "placeholder") == null)
        	sdtPr.appendChild(doc.createElement("w", "placeholder", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"));

        // Without a tag no mapping can be found. The placeholder element added above stays in
        // place all the same.
        String sourceTag = this.getSourceTag();
        if (StringUtils.isEmpty(sourceTag))
            return;

        // Only MapItemType entries count. Sections, tuples and other mapping kinds give null here,
        // which leaves the content untouched.
        MapItemType itemType = mapping != null && mapping.getMapping(sourceTag) instanceof MapItemType ? (MapItemType)mapping.getMapping(sourceTag) : null;
        
        //caption类型不设置占位符
        boolean isText = itemType != null && !itemType.getIsCaption();
        
        XdmElement sdtContent = XdmHelper.element(this, "sdtContent");
        
        // A missing sdtContent or a non-text item leaves the content as it is.
        if(sdtContent != null && isText)
        {
				// <w:sdtPr>
				// <w:showingPlcHdr/>
				// </w:sdtPr>
				// <w:sdtContent>... ...</w:sdtContent>
        		
	            if (XdmHelper.element(sdtPr, "showingPlcHdr") == null) {
	                XdmElement showingPlcHdr = doc.createElement("w", "showingPlcHdr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
	                sdtPr.appendChild(showingPlcHdr);
	            }
	            
            	// If the helper returns any children for an empty name, each is cleared as
            	// in-table and the rest of the method is skipped. The placeholder flag added above
            	// stays.
            	List<WdContentControl> trNodes = XdmHelper.GetTypedChildren(sdtContent, "");
                if (trNodes != null && trNodes.size() > 0) {
                	for (WdContentControl tr : trNodes) {
                		tr.clearContentInTable(mapping);                		
					}
                    return;
                }

                // Text nodes as XdmHelper.getTypedChildren collects them. When there are none, one
                // is created below and added to ts so that the filling loop has a target.
                List<XdmElement> ts = XdmHelper.getTypedChildren(sdtContent, WordDocument.t);
                String allTs = "";
                if (ts.size() == 0) {
	                
	                XdmElement p = null;
	                List<XdmElement> ps = XdmHelper.getTypedChildren(sdtContent, WordDocument.p);
	                if (ps != null && ps.size() > 0) {
	                    p = ps.get(0);
	                }

	                // This case needs both no paragraph and no element at all in sdtContent.
	                // Content made only of runs without w:t gets nothing here.
	                if (p == null && sdtContent.elements().length == 0) {
	                	
	                	IWordControl parentCC = this;
	                	// An sdt whose parent is a paragraph is inline, so its content must be
	                	// runs. A new r/rPr/t is built directly in sdtContent.
	                	if(parentCC.getParent().getLocalName() == "p")	//CT_SdtContentBlock
	                	{
	                		//新建run元素
	                		XdmElement r = doc.createElement("w", "r", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
	                		sdtContent.appendChild(r);
	                		
	                		XdmElement rPr = doc.createElement("w", "rPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
	                		r.appendChild(rPr);
	                		
	                		{
	                			XdmElement textNode = doc.createElement("w", "t", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
	                			r.appendChild(textNode);
	                			ts.add(textNode);
	                		}
	                	}
	                	else
	                	{
	                		// A block-level control with empty content gets no text node, only
	                		// this warning. itemType is non-null here because isText required it.
	                		LoggingService.warn("空占位符文字："+itemType.getName()); 
	                	}
	                } 
	                
	                //如果已经存在首个段落元素，则新创建字符元素
            		if (p != null && XdmHelper.element(p, "r") == null && ts.size() == 0) {
            			// Added only when the first paragraph has no run. A paragraph whose runs
            			// lack w:t still gets no text node, and ts stays empty.
            			XdmElement r = doc.createElement("w", "r", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                		p.appendChild(r);
                		r.appendChild(doc.createElement("w", "rPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"));
                		
	                    XdmElement t = doc.createElement("w", "t", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
	                    r.appendChild(t);
	                    ts.add(t); 
	                }
		                    

                } else if (ts.size() == 1) {
                    allTs = ts.get(0).getInnerText();
                } else {
                    for (XdmElement tNode : ts) {
                        allTs = allTs + tNode.getInnerText();
                    }
                }
                // Example: three w:t elements holding "a", "b" and "c" outside a table. The first
                // becomes three U+3000 ideographic spaces and the other two become "". Inside a
                // table the first gets a single U+3000.
                for (int i = 0; i < ts.size(); ++i) {
                    XdmElement tNode = ts.get(i);
                    if (i == 0) {
                        // Word drops leading and trailing whitespace in w:t unless
                        // xml:space="preserve" is set, so the filler spaces would otherwise be
                        // lost.
                        tNode.setAttribute(WordDocument.xmlSpace, "preserve");
                        if (isInTable == false)
                        	tNode.setInnerText("\u3000\u3000\u3000");
                        else
                            tNode.setInnerText("\u3000");	//表格内，少空两个字符位置
                    } else {
                        tNode.setInnerText("");
                    }
                }

                // Each break is removed from its own parent, so the placeholder shows as a single
                // line whatever the breaks' depth.
                List<XdmElement> brNodes = XdmHelper.getTypedChildren(sdtContent, WordDocument.br);
                for (XdmElement brNode : brNodes) {
                    brNode.getParent().removeChild(brNode);
                }
               
            
        }
    }
	 
	/**
	 * Table-only shortcut: always passes true, so nested children get the single-space filler.
	 */
	private void clearContentInTable(DocumentMapping mapping)
	{
		this.clearContent(mapping, true);
	}

    /**
     * Depth-first over element children. A nested WdContentControl is handed to its own
     * clearContentControlsIdAndContent, which recurses by itself, so this walk does not go into
     * it.
     */
    private void clearNestedControls(BasicNode parent, DocumentMapping mapping) throws DataModelException
    {
        for (BasicNode p = parent.firstChild(); p != null; p = p.nextSibling())
        {
            if (p.isElement())
            {
                if (p instanceof WdContentControl)
                {
                    WdContentControl e = (WdContentControl)p;
                    e.clearContentControlsIdAndContent(mapping);
                }
                else
                {
                    clearNestedControls(p, mapping);
                }
            }
        }
    }

    /**
     * Pass one deletes color elements: all of them for an empty argument, otherwise those whose
     * val equals the argument. Pass two gives every descendant run an explicit color. A missing
     * color becomes "auto", "808080" becomes "auto", other values are kept. Example:
     * clearColor("FF0000") on a run colored 808080 keeps it in pass one and changes it to auto in
     * pass two.
     */
    public final void clearColor(String color)
    {
    	for (XdmElement e :XdmHelper.descendants(this, WordDocument.color))
        {
            if (StringUtils.isEmpty(color) || color.equals(e.getAttributeValue(WordDocument.val)))
                e.getParent().removeChild(e);
        }

        WordDocument doc = this.getOwnerDocument();

        for (XdmElement e : XdmHelper.descendants(this, WordDocument.r)) {
            XdmElement rPr = XdmHelper.element(e, "rPr");
            if (rPr != null) {
                XdmElement colorNode = XdmHelper.element(rPr, "color");
                if (colorNode == null) {
                    colorNode = doc.createElement("w", "color", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                    colorNode.setAttribute(WordDocument.val, "auto");
                    rPr.appendChild(colorNode);
                } else {
                    // Only this exact grey is turned to automatic. Other surviving colors, such as
                    // 0000FF, stay as they are.
                    if ("808080".equals(colorNode.getAttributeValue(WordDocument.val))) {
                        colorNode.setAttribute(WordDocument.val, "auto");
                    }
                }
            } else {
                // Runs without properties get a new rPr holding color auto. It is prepended
                // because rPr must be a run's first child.
                rPr = doc.createElement("w", "rPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                XdmElement colorNode = doc.createElement("w", "color", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                colorNode.setAttribute(WordDocument.val, "auto");
                rPr.appendChild(colorNode);
                e.prependChild(rPr);
            }
        }
    }

    /**
     * An empty value deletes the first w:alias found in an sdtPr and returns. Otherwise sdtPr and
     * alias are found or created and val is set.
     */
    public void setTitle(String value)  
    {
        if (StringUtils.isEmpty(value)) {
       	 XdmNode p = this.getFirstChild();
            while (p != null) {
            	    if (p.isElement() && p.getLocalName() == "sdtPr") {
                           XdmNode firstChild = p.getFirstChild();
                           while (firstChild != null) {
                               if (firstChild.isElement() && "alias".equals(firstChild.getLocalName())) {
                            	   ((XdmElement)p).removeChild(firstChild);
                       			return;
                       			}
                           
                            firstChild = firstChild.getNextSibling();
                            }
                       
                   }
                   p = p.getNextSibling();
            }
           
           return;
        }
        
        //find title
        XdmElement sdtPr = XdmHelper.element(this, "sdtPr");
        // Prepended so that a newly created sdtPr comes before sdtContent.
        if (sdtPr == null) {
            sdtPr = getOwnerDocument().createElement("w", "sdtPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            prependChild(sdtPr);
        }

        XdmElement e = XdmHelper.element(sdtPr, "alias");
        if (e == null) {
            e = getOwnerDocument().createElement("w", "alias", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            sdtPr.appendChild(e);
        }
        e.setAttribute(WordDocument.val, value);
    }

    /**
     * The cached tag without its version suffix. Null means it has not been read yet or the
     * control has no tag.
     */
    private String _tag;
    /**
     * The text after the last '@' of the raw tag value. It is valid only after getTag has filled
     * the cache.
     */
    private String _version;

	@Override
	public void setTag(String value)  {
		// The cache is dropped before anything else, so the next getTag reads the XML again,
		// including for the deletion branch.
		_tag = null;	//clean cache

        // An empty value deletes the first w:tag. A non-empty value is stored raw, with any
        // "@version" suffix, and getTag splits it on its next read.
        if (StringUtils.isEmpty(value))
        {
       	 XdmNode p = this.getFirstChild();
            while (p != null) {
            	    if (p.isElement() && p.getLocalName() == "sdtPr") {
                           XdmNode firstChild = p.getFirstChild();
                           while (firstChild != null) {
                               if (firstChild.isElement() && "tag".equals(firstChild.getLocalName())) {
                            	   ((XdmElement)p).removeChild(firstChild);
                       			return;
                       			}
                           
                            firstChild = firstChild.getNextSibling();
                            }
                       
                   }
                   p = p.getNextSibling();
            }
           
            return;
        }
        

        //find tag
        XdmElement sdtPr = XdmHelper.element(this, "sdtPr");
        // Prepended so that a newly created sdtPr comes before sdtContent.
        if (sdtPr == null) {
            sdtPr = getOwnerDocument().createElement("w", "sdtPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            prependChild(sdtPr);
        }

        XdmElement e = XdmHelper.element(sdtPr, "tag");
        if (e == null) {
            e = getOwnerDocument().createElement("w", "tag", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");		
            sdtPr.appendChild(e);
        }
        e.setAttribute(WordDocument.val, value);
    }
    
    /**
     * Reads sdtPr/tag val once and caches it. When no tag element exists, _tag stays null and the
     * search runs again on every call.
     */
    @Override
    public String getTag()
    {
    	if (_tag == null) {
            XdmNode p = this.getFirstChild();
            while (p != null) {
                if (p.isElement() && p.getLocalName() == "sdtPr") {
                    XdmNode firstChild = p.getFirstChild();
                    while (firstChild != null) {
                        if (firstChild.isElement() && firstChild.getLocalName() == "tag") {
                            // The fields are assigned directly, because setTag would clear this
                            // cache and rewrite the XML.
                            _tag = ((XdmElement) firstChild).getAttributeValue(WordDocument.val); //不能使用setTag方法，会清空cache
                            _version = null;
                            // Split at the last '@'. "ABC@2" gives tag "ABC" and version "2", and
                            // "A@B@3" gives tag "A@B" and version "3".
                            int idx = _tag.lastIndexOf("@");
                            if (idx != -1) {
                                String t = _tag;
                                _tag = t.substring(0, idx);
                                _version = t.substring(idx + 1);
                            }
                            return _tag;
                        }
                        firstChild = firstChild.getNextSibling();
                    }
                }
                p = p.getNextSibling();
            }
        }
        return _tag;
    }

    /**
     * First alias val found under sdtPr, or null. The result is not cached, unlike getTag.
     */
    @Override
    public String getTitle(){
    	XdmNode p = this.getFirstChild();
        while (p != null) {
        	    if (p.isElement() && p.getLocalName() == "sdtPr") {
                       XdmNode firstChild = p.getFirstChild();
                       while (firstChild != null) {
                           if (firstChild.isElement() && firstChild.getLocalName() == "alias") {
                        	   return ((XdmElement)firstChild).getAttributeValue(WordDocument.val);
                   				
                   			}
                       
                        firstChild = firstChild.getNextSibling();
                        }
                   
               }
               p = p.getNextSibling();
        }  

      return null;
    }

    /**
     * Uncached, and works on any element. It cuts at the first '@', so "A@B@3" gives "A". A tag
     * element without val is skipped and the search goes on to later siblings.
     */
    public static String getSourceTag(XdmElement thisIContentControl) {

        XdmNode p = thisIContentControl.getFirstChild();
        while (p != null) {
            if (p.isElement() && p.getLocalName() == "sdtPr") {
                XdmNode m = p.getFirstChild();
                while (m != null) {
                    if (m.isElement() && m.getLocalName() == "tag") {
                        String s = ((XdmElement) m).getAttributeValue(WordDocument.val);
                        if (s != null) {
                            int idx = s.indexOf("@");
                            if (idx != -1)
                                return s.substring(0, idx);
                            return s;
                        }
                    }

                    m = m.getNextSibling();
                }

            }
            p = p.getNextSibling();
        }
	 	return null;
    }

    /**
     * Depth-first walk that writes optionValue into the first w:t or w:instrText it reaches and
     * empties every later one, with r.isSetted marking that the value has been placed. Property
     * containers are skipped whole, so text inside rPr or sdtPr is never touched.
     */
    private void setTextInNodes(XdmNode node, String optionValue, RefObject r) {
        XdmNode p = node.firstChild();
        while (p != null) {
            if (p.isElement()) {
                String paraName = p.getLocalName();
                if (paraName.equals("p") || paraName.equals("r")) {
                    setTextInNodes(p, optionValue, r);
                    // Remembers the first p or r whose subtree took no text, as a fallback target
                    // for setText. Example: for <p><r><rPr/></r></p> the run is recorded first,
                    // because the recursion into p visits r before p returns.
                    if (r.getEmptyP() == null && !r.isSetted()) {
                        r.setEmptyP(p);
                    }
                } else if (paraName.equals("pPr") 
                		|| paraName.equals("spacing") 
                		|| paraName.equals("jc") 
                		|| paraName.equals("rPr") 
                		|| paraName.equals("sdtPr") 
                		|| paraName.equals("sdtEndPr")  
                		|| paraName.equals("tcPr")) {
                    // 跳过属性元素
                } else if (paraName.equals("t") || paraName.equals("instrText")) {
                    // Only the first text element keeps the value. Every later one is emptied, not
                    // removed, so the runs and their formatting survive.
                    if (!r.isSetted()) {
	                    p.setInnerText(optionValue);
	                    r.setSetted(true);
	                } else {
	                    p.setInnerText("");
	                }
                } else {
                    setTextInNodes(p, optionValue, r);
                }
            } else {
                // Text children are handled here only when the walk is started on a w:t itself.
                // Text-node children of other elements are ignored.
                if ("t".equals(node.getLocalName())) {
                    if (!r.isSetted()) {
	                    p.setInnerText(optionValue);
	                    r.setSetted(true);
	                } else {
	                    p.setInnerText("");
                    }
                }
            }

            p = p.nextSibling();
        }
    }

    /**
     * Collects runs at three fixed depths under sdtContent: direct r, r in a direct p, and r in a
     * p of a direct tc. Runs deeper down, such as in nested sdt elements or hyperlinks, are not
     * included. The order is document order.
     */
    public final List<XdmElement> getRelatedRuns() {
        List<XdmElement> runs = new ArrayList<XdmElement>();

        // If sdtContent is missing, getContent returns a detached empty element and the list is
        // empty.
        XdmNode p = this.getContent().getFirstChild();
        while (p != null) {
            if (p.isElement() == true) {
                String paraName = p.getLocalName();
                if (paraName.equals("r")) {
                    runs.add((XdmElement) p);
                } else if (paraName.equals("p")) {
                    XdmNode p2 = p.getFirstChild();
                    while (p2 != null) {
                        if (p2.isElement() == true) {
                            String p2Name = p2.getLocalName();
                            if ("r".equals(p2Name)) {
                                runs.add((XdmElement) p2);
                            }
                        }
                        p2 = p2.getNextSibling();
                    }
                } else if (paraName.equals("tc")) {
                    XdmNode p2 = p.getFirstChild();
                    while (p2 != null) {
                        if (p2.isElement() == true) {
                            String p2Name = p2.getLocalName();
                            if ("p".equals(p2Name)) {
                                XdmNode p3 = p2.getFirstChild();
                                while (p3 != null) {
                                    if (p3.isElement() == true) {
                                        String p3Name = p3.getLocalName();
                                        if ("r".equals(p3Name)) {
                                            runs.add((XdmElement) p3);
                                        }
                                    }
                                    p3 = p3.getNextSibling();
                                }
                            }
                        }
                        p2 = p2.getNextSibling();
                    }
                }
            }
            p = p.getNextSibling();
        }

        return runs;
    }

    /// <summary>
    /// 获取IContentControl的内容部分
    /// </summary>
    /// <returns></returns>
    public final XdmElement getContent() {
        // Unlike getSdtContent, a missing sdtContent is created but not appended. Writes into the
        // returned element therefore never reach the document.
        XdmElement content = XdmHelper.element(this, "sdtContent");
        if (content == null)
            content = getOwnerDocument().createElement("w", "sdtContent", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

        return content;
    }





    /**
     * Same as passing a null resolver to the HTML converter.
     */
    @Override
    public final void setText(String text) {
        setText(text, null);
    }

    /**
     * Paths used with XdmHelper.element to find the placeholder flag. newlineChars holds the
     * characters that send setText into multi-line handling.
     */
    private static final String[] showingPlcHdrPath = { "sdtPr", "showingPlcHdr" };
    private static final char[] newlineChars = { '\r', '\n' };

    /**
     * Decodes character references from right to left, so text produced by one replacement is
     * never read again as the start of another: "&amp;lt;" becomes "&lt;", not "<". An entity is
     * recognised only when its ';' is at most seven characters after the '&'. Unknown names and
     * unparsable numbers stay unchanged. Examples: "&#65;" and "&#x41;" give "A", and "&nbsp;"
     * gives a plain space.
     */
    private static String unescapeXml(String input) {
        int idx = input.lastIndexOf("&");
        if (idx != -1) {
            StringBuilder b = new StringBuilder(input);
            for (; idx != -1; idx = b.lastIndexOf("&", idx - 1)) {

                int end = -1;
                int bsize = b.length();
                String value = null;
                int i = idx + 1;
                // The window ends seven characters after '&'. "&quot;" is decoded, but "&#123456;"
                // puts ';' at offset eight and stays unchanged.
                for (; i < idx + 8 && i < bsize; ++i) {
                    if (b.charAt(i) == ';') {
                        String key = b.substring(idx + 1, i);
                        // "&#;" and "&#x;" stay unchanged: the first fails the length test, and
                        // the second throws NumberFormatException on an empty number. An uppercase
                        // "&#X41;" also fails, because only a lowercase 'x' selects hex.
                        if (key.length() > 1 && key.charAt(0) == '#') {
                            int v = -1;
                            try {
                                if (key.charAt(1) == 'x')
                                    v = Integer.parseInt(key.substring(2), 16);
                                else
                                    v = Integer.parseInt(key.substring(1));
                            } catch (NumberFormatException e) {
                                v = -1;
                            }

                            if (v != -1) {
                                end = i;
                                value = "" + (char) v;
                            }
                        } else if ("amp".equals(key)) {
                            end = i;
                            value = "&";
                        } else if ("lt".equals(key)) {
                            end = i;
                            value = "<";
                        } else if ("gt".equals(key)) {
                            end = i;
                            value = ">";
                        } else if ("apos".equals(key)) {
                            end = i;
                            value = "'";
                        } else if ("quot".equals(key)) {
                            end = i;
                            value = "\"";
                        } else if ("nbsp".equals(key)) {
                            end = i;
                            value = " ";
                        }
                        // The scan stops at the first ';' whether or not the name was known, so in
                        // "&foo;bar;" only "&foo;" is looked at, and it is kept.
                        break;
                    }
                }

                if (end != -1) {
                    b.replace(idx, end + 1, value);
                }

                // Position 0 is the last possible '&', so the loop ends there.
                if (idx == 0)
                    break;
            }

            return b.toString();
        }

        return input;
    }

    /**
     * Appends a new w:t holding text after the last w:t inside this control, in that text's
     * parent. With none, the ancestors are walked upward, and the nearest one that holds any w:t
     * receives it. If no ancestor has one, nothing is added.
     */
    public void appendRunText(String text) {
        List<XdmElement> ts = XdmHelper.getTypedChildren(this, "t");
        if (ts.size() > 0) {
            XdmElement p = (XdmElement) ts.get(ts.size() - 1).getParent();
            XdmElement t = (getOwnerDocument()).createWdElement("t");
            t.setInnerText(text);
            p.appendChild(t);
        } else {
        	XdmElement parent = this.getParent();
        	while(parent != null) {
        		List<XdmElement> pst = XdmHelper.getTypedChildren(parent, "t");
        		if(pst.size() > 0) {
        			XdmElement p = (XdmElement) pst.get(pst.size() - 1).getParent();
        			 XdmElement t = (getOwnerDocument()).createWdElement("t");
                     t.setInnerText(text);
                     p.appendChild(t);
                     break;
        		}
        		parent = parent.getParent();
        	}
        }
    }

    /**
     * The cached range is dropped first because the content is about to change. HTML that the
     * converter has already written into the control only clears the placeholder flag here. Plain
     * text has "&nbsp;" turned into spaces before the remaining entities are decoded.
     */
    @Override
    public final void setText(String text, XbrlUrlResolver resolver) {
        // The flag lives for one call only. setMultiLineText may set it, and it is checked at the
        // end to skip copying run properties.
        this.removeAttributeNode("reset-first-paragraph");
        // The range caches paragraphs and text, which are about to change.
        if (this._range != null) {
            this._range.clearCache();
        }

        ParseResult result = HtmlJsoupConverter.parse(this, text, resolver);
        if (result != null) {
        	if (result.getIsHtml() && result.getProcessed()) {
                XdmElement showingPlcHdr = XdmHelper.element(this, showingPlcHdrPath);
                if (showingPlcHdr != null) {
                    showingPlcHdr.getParent().removeChild(showingPlcHdr);
                }
                return;
            }

            // A non-HTML result with non-empty plain text replaces the input. For unprocessed
            // HTML, or empty plain text, the original text is kept without the &nbsp; step, and
            // unescapeXml still turns "&nbsp;" into a space.
            if (!result.getIsHtml() && !StringUtils.isEmpty(result.getPlainText())) {
                text = StringUtils.replace(result.getPlainText(),"&nbsp;", " ");
            }
        } else {
            text = StringUtils.replace(text, "&nbsp;", " ");
        }

        text = unescapeXml(text);

        boolean isTextSeted = false;
        
        // "a\r\nb" splits on the whole "\r\n" into two lines, and empty tokens are dropped there.
        // "a\nb\n" does not split on "\r\n", so it is split on "\n" keeping empty tokens,
        // ["a","b",""], and the trailing empty line is trimmed. "a\rb" splits on neither and goes
        // down the single-line path with its '\r' kept.
        if (StringUtils.containsAny(text, newlineChars)) {
            //支持换行符，一般用于文本控件(前端输入的Text)，表格中的文本框。
            //处理表格中文本控件输入包含换行符的情况
            String[] lines = StringUtils.splitByWholeSeparator(text, "\r\n");
            if (lines.length == 1)
                lines = StringUtils.splitPreserveAllTokens(text, "\n");

            if (lines.length > 1) {
                // Only one trailing empty entry is removed, so a final newline does not create an
                // extra empty paragraph.
                if (StringUtils.isEmpty(lines[lines.length - 1])) {
                    String[] trimmed = new String[lines.length - 1];
                    System.arraycopy(lines, 0, trimmed, 0, lines.length - 1);
                    lines = trimmed;
                }

                // setMultiLineText always returns true, so a multi-line input never reaches the
                // single-text-node path.
                isTextSeted = this.setMultiLineText(lines, resolver);
            }
        }

        // Single-line path: the first text node gets the value and the later ones are emptied.
        if (!isTextSeted) {
            RefObject r = new RefObject(false, null);
            setTextInNodes(this, text, r);
            isTextSeted = r.isSetted();
            XdmNode emptyP = r.getEmptyP();
            r.setSetted(false);

            // With no w:t anywhere, the text goes into the remembered fallback. A paragraph first
            // gets a new run, while a run receives w:t directly. With no fallback either, the text
            // is not written.
            if (!isTextSeted && emptyP != null) {
                XdmElement targetNode = (XdmElement) emptyP;
                if (emptyP instanceof WdParagraph) {
                    //新建run元素
                    XdmElement r1 = emptyP.getOwnerDocument().createElement("w:r", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                    emptyP.appendChild(r1);
                    targetNode = r1;
                }

                XdmElement t = emptyP.getOwnerDocument().createElement("w:t", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                targetNode.appendChild(t);
                t.setInnerText(text);
                isTextSeted = true;
            }

        }

        // The placeholder flag is removed even if no text node received the value.
        XdmElement showingPlcHdr = XdmHelper.element(this, showingPlcHdrPath);
        if (showingPlcHdr != null)
        {
            XdmNode p3 = (XdmNode) showingPlcHdr;
            if (p3 instanceof XdmElement) {
                XdmElement showingPlcHdrElem = (XdmElement) p3;
                if (showingPlcHdrElem != null) {
                    showingPlcHdrElem.getParent().removeChild(showingPlcHdrElem);
                }
            }
        }


        // Run properties are copied only for non-blank text, and not after setMultiLineText has
        // restyled the first paragraph itself.
        if(!StringUtils.isEmpty(text.trim()) && XmlBoolean.valueOf(this.getAttributeValue("reset-first-paragraph")) == false)
        {
	        // sdtEndPr/rPr is preferred over sdtPr/rPr as the style source.
	        XdmElement firstRunPro = XdmHelper.element(this, sdtEndRunPropsPath);
	        if (firstRunPro == null)
	            firstRunPro = XdmHelper.element(this, sdtRunPropsPath);
	        if (firstRunPro != null) {
	            WordDocument doc = getOwnerDocument();
	
	            // Each related run gets its own deep copy, since a node can have only one parent.
	            List<XdmElement> runs = this.getRelatedRuns();
	            for (XdmElement e : runs) {
	                XdmElement rPr = XdmHelper.element(e, "rPr");
	
	                try {
	                    XdmNode imported = doc.importNode(firstRunPro, true);
	                    XdmElement runFirstRunPro = imported instanceof XdmElement ? (XdmElement) imported : null;
	                    // The old rPr is removed whole and replaced by the imported template.
	                    if (rPr != null) {
	                        e.removeChild(rPr);
	
	
	                        // If the template has no rFonts, the run's old rFonts is moved over,
	                        // so the fonts survive while color, bold and other properties follow
	                        // the control.
	                        XdmElement rFonts = rPr.element(WordDocument.rFonts);
	                        XdmElement runFirstRunFonts = runFirstRunPro != null ? runFirstRunPro.element(WordDocument.rFonts) : null;
	                        if (runFirstRunPro != null && runFirstRunFonts == null && rFonts != null) {
	                            runFirstRunPro.appendChild(rFonts);
	                        }
	                    }
	
	                    // Prepended because rPr must be the first child of a run.
	                    e.prependChild(runFirstRunPro);
	                } catch (DataModelException e1) {
	                    e1.printStackTrace();
	                }
	
	            }
	        } else {
	            // With no style source, runs lose their rPr unless the keep-run-style bit is set,
	            // so their formatting then comes from the paragraph or style.
	            if (!isKeepRunStyle()) {
	                //删除其他style，样式随控件
	
	                List<XdmElement> runs = this.getRelatedRuns();
	                for (XdmElement e : runs) {
	                    XdmElement rPr = XdmHelper.element(e, "rPr");
	                    if (rPr != null) {
	                        e.removeChild(rPr);
	                    }
	                }
	            }
	        }
        }
    }

    /**
     * Simpler form of setText with a null resolver. It has no entity decoding, multi-line handling
     * or run-property copying. Its fallback always appends a new run to the remembered element,
     * even when that element is itself a run.
     */
    public final void setText_old(String text) {
        if (this._range != null) {
            this._range.clearCache();
        }
        ParseResult result = HtmlJsoupConverter.parse(this, text, null);
        if (result != null && result.getIsHtml() == true && result.getProcessed() == true) {
            XdmElement showingPlcHdr = XdmHelper.element(this, showingPlcHdrPath);
            if (showingPlcHdr != null) {
                showingPlcHdr.getParent().removeChild(showingPlcHdr);
            }
            return;
        }

        RefObject r = new RefObject(false, null);
        setTextInNodes(this, text, r);
        boolean isTextSeted = r.isSetted();
        XdmNode emptyP = r.getEmptyP();

        if (!isTextSeted && emptyP != null) {
            XdmElement r1 = emptyP.getOwnerDocument().createElement("w:r", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            emptyP.appendChild(r1);

            XdmElement t = emptyP.getOwnerDocument().createElement("w:t", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            r1.appendChild(t);
            t.setInnerText(text);
        }
        // Clears the RefObject's state; nothing reads it afterwards.
        r.reset();
        XdmElement showingPlcHdr = XdmHelper.element(this, showingPlcHdrPath);
        if (showingPlcHdr != null)
        {
            XdmNode p3 = (XdmNode) showingPlcHdr;
            if (p3 instanceof XdmElement) {
                XdmElement showingPlcHdrElem = (XdmElement) p3;
                if (showingPlcHdrElem != null) {
                    showingPlcHdrElem.getParent().removeChild(showingPlcHdrElem);
                }
            }
        }
    }

    /**
     * 获取直接关联的TAG（去掉@之后的版本号）
     **/
    @Override
    public String getSourceTag() {
        // Cuts again at the first '@' of the already-trimmed tag. Results differ from getTag only
        // for tags with several '@': "A@B@3" gives "A" here and "A@B" from getTag.
        String _tag = getTag();
        if (_tag != null) {
            int idx = _tag.indexOf("@");
            if (idx != -1)
                return _tag.substring(0, idx);
            return _tag;
        }

        return _tag;
    }

    /**
     * First w:id val under an sdtPr, or null when there is no id. It is read from the XML each
     * time.
     */
    @Override
    public String getId() {
        //find id
        XdmNode p = this.getFirstChild();
        while (p != null) {
            if (p.isElement() && p.getLocalName().equals("sdtPr")) {
                XdmNode e = p.getFirstChild();
                while (e != null) {
                    if (e.isElement() && e.getLocalName().equals("id")) {
                        return ((XdmElement) e).getAttributeValue(WordDocument.val);
                    }
                    e = e.getNextSibling();
                }
            }
            p = p.getNextSibling();
        }
        return null;
    }

    /**
     * getTag is called first to fill the cache that also sets _version. "X@3" gives "3", and a tag
     * without '@' gives null.
     */
    public String getVersionId() {
        if (!StringUtils.isEmpty(getTag())) {
            return this._version;
        }
        return null;
    }

    /// <summary>
    /// 移除<em>element</em>内的段落、行内文字的焦点样式，如：颜色、加粗、下划线等
    /// </summary>
	private static final String sdtRunPropsPath[] = { "sdtPr", "rPr" };
    private static final String sdtEndRunPropsPath[] = {"sdtEndPr", "rPr" };
    /**
     * Run properties inside paragraph properties, cleared for each paragraph by removeTextStyle.
     */
    private static final String paragraphRunPropsPath[] ={"pPr", "rPr"};
    
	/**
	 * Recursive. An sdt has its sdtPr/rPr cleared and recursion continues into sdtContent children
	 * only, leaving sdtEndPr untouched. A p has pPr/rPr cleared and recurses into all children, an
	 * r has its rPr cleared, and any other element just recurses.
	 */
	public void removeTextStyle(XdmElement element) {
        String elementType = element.getLocalName();
        switch (elementType) {
            case "sdt":
                {
            	XdmElement startStype = XdmHelper.element(element, sdtRunPropsPath);
                    removeFormattingProps(startStype);
                    
                    XdmElement sdtContent = XdmHelper.element(element, "sdtContent");
                    if (sdtContent != null) {
                        for (XdmElement child : sdtContent.elements()) {
                            removeTextStyle(child);
                        }
                    }
                }
                break;
            case "p":
                {
                    removeFormattingProps(XdmHelper.element(element, paragraphRunPropsPath));
                    for (XdmElement child : element.elements()) {
                        removeTextStyle(child);
                    }
                }
                break;
            case "r":
                {
                    XdmElement runProps = XdmHelper.element(element, "rPr");
                    removeFormattingProps(runProps);
                }
                break;
            default:
                for (XdmElement child : element.elements()) {
                    removeTextStyle(child);
                }
                break;
        }
    }

    /**
     * Removes only the first b, color and u child of the given rPr. Other properties such as
     * italics or size stay. A null argument does nothing.
     */
    private static void removeFormattingProps(XdmElement runProps) {
        if (runProps == null)
            return;

        //字形
        XdmElement b = XdmHelper.element(runProps, "b");
        //颜色
        XdmElement color = XdmHelper.element(runProps, "color");
        //下划线
        XdmElement u = XdmHelper.element(runProps, "u");

        //删除焦点文本格式
        if (b != null)
            runProps.removeChild(b);

        if (color != null)
            runProps.removeChild(color);

        if (u != null)
            runProps.removeChild(u);
    }

    public void setId(String value) {
        // Empty or null deletes the first w:id found and returns. Otherwise an existing id is
        // updated in place.
        if (StringUtils.isEmpty(value)) {
            XdmNode p = this.getFirstChild();
            while (p != null) {
                if (p.isElement() && p.getLocalName() == "sdtPr") {
                    XdmNode m = p.getFirstChild();
                    while (m != null) {
                        if (m.isElement() && m.getLocalName() == "id") {
                            m.getParent().removeChild(m);
                            return;
                        }

                        m = m.getNextSibling();
                    }

                }
                p = p.getNextSibling();
            }

            return;
        }

        //find id
        XdmNode p = this.getFirstChild();
        // An sdtPr without an id gets a new w:id appended after its other children, and the walk
        // then moves on through later siblings.
        while (p != null) {
            if (p.isElement() && p.getLocalName() == "sdtPr") {
                XdmNode e = p.getFirstChild();
                while (e != null) {
                    if (e.isElement() && e.getLocalName() == "id") {
                        ((XdmElement) e).setAttribute(WordDocument.val, value);
                        return;
                    }
                    e = e.getNextSibling();
                }
                XdmElement e2 = p.getOwnerDocument().createElement("w:id", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                e2.setAttribute(WordDocument.val, value);
                p.appendChild(e2);
            }

            p = p.getNextSibling();
        }
    }

    /**
     * 获取ContentControl关联的行（为表格控件时）
     **/
    @Override
    public WdRow getTargetRow() {
    	// With exactly one row, that row is returned, and with none, null.
    	List<WdRow> rows =XdmHelper.GetTypedChildren(this, "tr");
        if (rows != null && rows.size() > 0) {
            // Several rows are redirected only for a MapTuple with a cell address on a control
            // outside any table. The first inner control carrying the tuple's name then supplies
            // the row, and this control is marked processed. Every other case logs and falls back
            // to the first row.
            if (rows.size() > 1) {
            	WordDocument doc = this.getOwnerDocument();
            	DocumentMapping mapping = doc != null ? doc.getMapping() : null;
                IMapInfo itemInfo = mapping != null ? mapping.getMapping(this.getSourceTag()) : null;
                if (itemInfo instanceof MapTuple) {
                	MapTuple tupleItem = (MapTuple) itemInfo;
                    if (tupleItem != null && !StringUtils.isEmpty(tupleItem.getCellAddress()) 
                    		&& XdmHelper.getParentTable(this) == null)
                    {
                        List controls = XdmHelper.getInnerIContentControl(this, mapping, tupleItem.getName());
                        if (!controls.isEmpty())
                        {
                            this.setProcessed(true);
                            return ((IWordControl) controls.get(0)).getTargetRow();
                        }
                    }                   

                }

                logger.error("ContentControl contain more rows: " + rows.size() + " @id="+this.getId()+getTitle());
            } 
            return rows.get(0);	
        }
        return null;
    }

	@Override
	public String text() {
		// null picks the toText(MapItemType) overload. Its null item leads to toText() and then
		// getDisplayText(true), so list numbering strings are included.
		return toText(null);	//需要包括列表信息
	}
	
	/**
	 * Concatenates the text of every element child except tcPr. Paragraphs are separated by CRLF,
	 * and hidden or deleted runs are dropped when ignoreVanish is true.
	 */
	public String text(boolean ignoreVanish) {
		StringBuilder sbText = new StringBuilder();
		XdmNode p = this.getFirstChild();
		while (p != null) {
			// 2: 元素节点
			if (p.getNodeNature() == 2 && p.getLocalName() != "tcPr") {
				// sdtPr is passed in too, but its children hold no text nodes and add nothing.
				appendNodeText(p, sbText, ignoreVanish);
			}
			p = p.getNextSibling();
		}
		return sbText.toString();
	}
	/**
	 * Appends text nodes in document order. A CRLF goes before a paragraph only when text has
	 * already been collected. Example: paragraphs "A", "" and "B" give "A\r\n\r\nB", while a
	 * leading empty paragraph adds nothing.
	 */
	private void appendNodeText(XdmNode p2, StringBuilder text, boolean ignoreVanish) {
		XdmNode p3 = p2.getFirstChild();
		while (p3 != null) {
			switch (p3.getNodeNature()) {
			case 7: // 文本节点
				text.append(p3.getInnerText());
				break;
			case 2: { // 元素节点
				String entityName = p3.getLocalName();
				if (entityName == "p") {
					if (text.length() > 0)
						text.append("\r\n");
					appendNodeText(p3, text, ignoreVanish);
					break;
				}

				if (entityName == "r")
				{
					// A run is skipped when its rPr has vanish with no val or with a val that
					// XmlBoolean reads as true.
					if(ignoreVanish) {
						XdmElement rPr = XdmHelper.element(p3, "rPr");
						if(rPr != null) {
							XdmElement vanish = XdmHelper.element(rPr, "vanish");
							if(vanish != null) {
								String val = vanish.getAttributeValue(WordDocument.val);
								if(StringUtils.isEmpty(val) || XmlBoolean.valueOf(val))
								{
									break;
								}
							}
						}
					}
					
					appendNodeText(p3, text, ignoreVanish);
					break;
				}

				// Property elements and instrText are never read, so field codes do not appear in
				// the text. w:del content is dropped only when ignoreVanish is true.
				if (entityName != "pPr" && entityName != "spacing"
					&& entityName != "jc"
					&& entityName != "rPr" && entityName != "instrText"
					&& entityName != "sdtPr"
					// 处理删除的标记
					&& (!ignoreVanish || !((Object) WordDocument.del).equals(p3.getNodeName())))
				{
					appendNodeText(p3, text, ignoreVanish);
				}
				break;
			}
			default:
				break;
			}

			p3 = p3.getNextSibling();
		}
	}

	@Override
	public String getInnerText() {

		// getDisplayText(false), which leaves out list numbering strings.
		String s = toText(false);
		// The raw inner text is printed only for diagnosis, and "" is returned instead of null.
		if (s == null) {
			try {
				System.out.println(super.getInnerRawText());
			} catch (DataModelException e) {
				e.printStackTrace();
			}
		}
		return s != null ? s : "";
	}
	
	/**
	 * Unlike getInnerText, this walks the XML directly and can skip hidden runs.
	 */
	public String getInnerText(boolean ignoreVanish) {

		return text(ignoreVanish);
	}

	/**
	 * Strict ancestor test by identity. The control is not its own descendant.
	 */
	@Override
	public boolean isDecedantOf(XdmElement parent) {
		XdmElement e = this.getParent();
		while (e != null) {
			if (e == parent)
				return true;
			e = (XdmElement) e.getParent();
		}
		return false;
	}


	

	/**
	 * Reads the XML each time, so it reflects every add or remove of the flag.
	 */
	@Override
	public boolean isShowingPlcHdr() {
		XdmElement p = XdmHelper.element(this, showingPlcHdrPath);
		return p != null;
	}

	/**
	 * true finds or creates sdtPr and adds the flag once. false removes the first flag found, if
	 * any.
	 */
	public void setShowingPlcHdr(boolean value) {
		if (value) {
			XdmElement sdtPr = XdmHelper.element(this, "sdtPr");
			if (sdtPr == null) {
				sdtPr = this.getOwnerDocument().createElement("w", "sdtPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				this.prependChild(sdtPr);
			}

			if (XdmHelper.element(sdtPr, "showingPlcHdr") == null) {
				XdmElement plc = this.getOwnerDocument().createElement("w", "showingPlcHdr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				sdtPr.appendChild(plc);
			}
		} else {
			XdmElement element = XdmHelper.element(this, showingPlcHdrPath);
			if (element != null)
				element.getParent().removeChild(element);
		}
	}

	/**
	 * Removes only the first w:dataBinding child of sdtPr.
	 */
	public void removeDataBinding() {
		XdmElement sdtPr = XdmHelper.element(this, "sdtPr");
		if (sdtPr == null)
			return;
		XdmElement child = (XdmElement) sdtPr.element(WordDocument.dataBinding);
		if (child != null)
			sdtPr.removeChild(child);
	}

	/**
	 * Empty hook; removal here does no extra work.
	 */
	protected void onBeforeRemove() {

	}

	/**
	 * A w:picture marker in sdtPr marks a picture control.
	 */
	private static final String[] picturePath = { "sdtPr", "picture" };

	public boolean isPicture() {
		return XdmHelper.element(this, picturePath) != null;
	}
	
	/**
	 * The first type marker in sdtPr decides. text gives true, while picture, checkbox, comboBox,
	 * dropDownList and date give false. With no marker, or no sdtPr, it gives true.
	 */
	public boolean isRichTextOrTextControl() {
		XdmElement sdtPr = XdmHelper.element(this, "sdtPr");
        if (sdtPr != null)
        {
        	XdmNode _child = sdtPr.getFirstChild();
            while (_child != null)
            {
                if (_child.isElement() == true)
                {
                    String localName = _child.getLocalName();
                    
                    if("picture".equals(localName) || "checkbox".equals(localName))
                    	return false;
                    if("comboBox".equals(localName) || "dropDownList".equals(localName) || "date".equals(localName))
                    	return false;
                    if("text".equals(localName))
                    	return true;
                }
                _child = _child.getNextSibling();
            }
            return true;	//默认为富文本控件
        }
        return true;
	}
	
	/**
	 * Path to the placeholder docPart, whose val is the GUID looked up in the owner document.
	 */
	private static String[] placeholderDocPartPath = { "sdtPr", "placeholder", "docPart" };

	/**
	 * null when the control names no docPart. Otherwise the result is whatever the owner document
	 * holds for that GUID.
	 */
	@Override
	public WdPlaceholderText  getPlaceholderText(){
		XdmElement placeholderElement = XdmHelper.element(this, placeholderDocPartPath);
		if(placeholderElement != null) {
			String placeholderDocPartGuid = placeholderElement.getAttributeValue(XdmConstants.val);
			return getOwnerDocument().getPlaceholder(placeholderDocPartGuid);
		}
		return null;
	}
	
	/**
	 * Falls back to "" when no placeholder entry is found.
	 */
	@Override
	public String getPlaceholderTextValue() {
		WdPlaceholderText item = this.getPlaceholderText();
		if(item != null)
			return item.getValue();
		return "";
	}
	
	/**
	 * Fact linked to this control. It is kept only in memory and never written to the XML.
	 */
	@Override
	public Fact getTargetFact() {
		return _targetFact;
	}
	
	@Override
	public void setTargetFact(Fact value) {
		_targetFact = value;
	}
	
    private Fact _targetFact;
    
	/**
	 * Created on first use and reused. setText and setMultiLineText clear its cache before
	 * changing content.
	 */
	private WdRange _range;

	@Override
	public WdRange getRange() {
		if (_range == null)
			_range = new WdRange(this);
		return _range;
	}
	
	// 按tag查找控件
	
	@Override
	public List<WdContentControl> getContentControls(BasicNode parent, String tag) throws DataModelException {

		// Direct child controls with a matching tag are added, and their own children are not
		// searched. Other elements add at most the first match below them. A direct child control
		// with a different tag is neither added nor searched.
		List<WdContentControl> result = new ArrayList<WdContentControl>();

		for (BasicNode p = parent.firstChild(); p != null; p = p
				.nextSibling()) {
			if (p.isElement()) {
				if (p instanceof WdContentControl) {
					WdContentControl contentControl = (WdContentControl) p;
					if (tag.equals(contentControl.getTag())) {
						result.add(contentControl);
					}

				} else {
					WdContentControl c = getContentControl(p, tag);
					if (c != null)
						result.add(c);
				}
			}
		}
		return result;
	}
	/**
	 * Any Throwable is printed and turned into null, so callers cannot tell a failure from a
	 * missing control.
	 */
	@Override
	public IWordControl findContentControl(String tag) {
		try
		{
			return this.getContentControl(tag);
		}
		catch(Throwable ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	@Override
	public IWordControl getContentControl(String tag)
			throws DataModelException {
		// Empty tag gives null. Like getContentControls, a direct child control with a different
		// tag is not searched here; only non-control children are handed to the deep search.
		if (StringUtils.isEmpty(tag))
			return null;

		for (BasicNode p = this.firstChild(); p != null; p = p.nextSibling()) {
			if (p.isElement()) {
				if (p instanceof WdContentControl) {
					WdContentControl contentControl = (WdContentControl) p;
					if (tag.equals(contentControl.getTag())) {
						return contentControl;
					}

				} else {
					WdContentControl c = getContentControl(p, tag);
					if (c != null)
						return c;
				}
			}
		}
		return null;
	}
	
	//获取相关的item tag元素
	@Override
	public WdContentControl getContentControl(BasicNode parent, String tag) throws DataModelException
	{
		// Depth-first, first match wins. Unlike the single-argument version, a control whose tag
		// does not match is searched below each of its children, which reaches controls nested in
		// its sdtContent.
		if (StringUtils.isEmpty(tag) || parent == null) return null;
		
		for (BasicNode p = parent.firstChild(); p != null; p = p.nextSibling())
		{
			if (p.isElement())
			{
				if (p instanceof WdContentControl)
				{
					WdContentControl contentControl = (WdContentControl)p;
			        if(tag.equals(contentControl.getTag()))
			        {
			            return contentControl;
			        }
					
			        if (p.getFirstChild() != null)
			        {
			            for (BasicNode c = p.firstChild(); c != null; c = c.nextSibling())
			            {
			                WdContentControl contentControlChild = getContentControl(c, tag);
			                if (contentControlChild != null)
			                    return contentControlChild;
			            }
			        }

				}
				else
				{
					WdContentControl c = getContentControl(p, tag);
					if (c != null) return c;
				}
			}
		}
		return null;
	}

	/**
	 * Bit 0x1000 of _ccType. The setter below changes only that bit.
	 */
	@Override
    public boolean isMergeCell() {
    	if((_ccType & 0x1000) == 0x1000) {
    		return true;
    	}
    	return false;
    }
    
	@Override
    public void setMergeCell(boolean mergeCell) {
    	if(mergeCell)
            _ccType |= 0x1000; //设置bit
        else
            _ccType &= ~0x1000; //移除bit
    }
	
	/**
	 * Bit 0x0020. When set, setText keeps run formatting if no control run properties exist.
	 */
	public boolean isKeepRunStyle() {
    	if((_ccType & 0x000020) == 0x000020) {
    		return true;
    	}
    	return false;
    }
    
	public void setKeepRunStyle(boolean value) {
    	if(value)
            _ccType |= 0x000020; //设置bit
        else
            _ccType &= ~0x000020; //移除bit
    }
	
	/**
	 * Bit 0x0040 of the packed state.
	 */
	@Override
    public boolean isAntonymNegated() {
    	if((_ccType & 0x000040) == 0x000040) {
    		return true;
    	}
    	return false;
    }
	
	@Override
    public void setAntonymNegated(boolean isNegated) {
    	if(isNegated)
            _ccType |= 0x000040; //设置bit
        else
            _ccType &= ~0x000040; //移除bit
    }
	
	/**
	 * Bit 0x0010 of the packed state. Nothing else here reads it.
	 */
	@Override
    public boolean isRemoved() {
    	if((_ccType & 0x000010) == 0x000010) {
    		return true;
    	}
    	return false;
    }
    
	public void setRemoved(boolean removeUseless) {
    	if(removeUseless)
            _ccType |= 0x000010; //设置bit
        else
            _ccType &= ~0x000010; //移除bit
    }
    
    /**
     * Packed state: 0x8000 = type not yet computed, 0x000F = control type, 0x0040 = antonym
     * negated, 0x0010 = removed, 0x0020 = keep run style, 0x1000 = merge cell. Each setter changes
     * only its own bit.
     */
    private int _ccType = 0x8000;
    
	/**
	 * Computed only once. Later changes to the sdtPr markers are not reflected. A checkbox marker
	 * is not among the recognised names, so such a control reports RichText.
	 */
	@Override
    public WdContentControlType getControlType() {
        //仅计算一次
        if ((_ccType & 0x8000) == 0x8000) {
            // Clears the not-yet-computed bit and leaves the other flag bits alone.
            _ccType = _ccType & 0x7FFF;
            _ccType |= WdContentControlType.wdContentControlRichText.value();// 默认为RichText
            XdmElement sdtPr = XdmHelper.element(this, "sdtPr");
            if (sdtPr != null) {
                XdmNode _child = sdtPr.getFirstChild();
                while (_child != null) {
                    if (_child.isElement()) {
                        String localName = _child.getLocalName();
                        // The first recognised marker wins. Its value is combined into the low
                        // bits and the type is returned directly.
                        if ("comboBox".equals(localName)) {
                            _ccType |= WdContentControlType.wdContentControlComboBox.value();
                            return WdContentControlType.wdContentControlComboBox;
                        } else if ("text".equals(localName)) {
                            _ccType |= WdContentControlType.wdContentControlText.value();
                            return WdContentControlType.wdContentControlText;
                        } else if ("picture".equals(localName)) {
                            _ccType |= WdContentControlType.wdContentControlPicture.value();
                            return WdContentControlType.wdContentControlPicture;
                        } else if ("date".equals(localName)) {
                            _ccType |= WdContentControlType.wdContentControlDate.value();
                            return WdContentControlType.wdContentControlDate;
                        } else if ("dropDownList".equals(localName)) {
                            _ccType |= WdContentControlType.wdContentControlDropdownList.value();
                            return WdContentControlType.wdContentControlDropdownList;
                        }
                    }
                    _child = _child.getNextSibling();
                }
            }
        }

        // Later calls decode only the low four bits, so the flag bits stored higher do not affect
        // the type.
        return WdContentControlType.valueOf(_ccType & 0x000F);
    }

	/**
	 * Controls do not change values; the input comes back unchanged.
	 */
	@Override
	public String value(String oldValue){
		return oldValue;
	}
	
	/**
	 * Nearest WdTable ancestor, or null outside tables. The loop never checks this control itself.
	 */
	@Override
	public WdTable getOwnerTable() {
		
		XdmElement p = this.getParent();
		while (p != null) {
			if (p instanceof WdTable) {
				WdTable r = (WdTable) p;
				if (r != null)
					return r;
			}
			p = (XdmElement) p.getParent();
		}
		return null;
	}
	
	/**
	 * Nearest WdRow ancestor, or null.
	 */
	@Override
	public WdRow getOwnerRow() {
		XdmElement p = this.getParent();
		while (p != null) {
			if (p instanceof WdRow) {
				WdRow r = (WdRow) p;
				if (r != null)
					return r;
			}
			p = (XdmElement) p.getParent();
		}
		return null;
	}
	
	/**
	 * Looks at every level below the control. Any tbl or drawing element makes it rich, and so
	 * does any one parent holding more than one non-blank paragraph child. Example: sdtContent
	 * with paragraphs "a" and "b" returns true, while inline content made of runs returns false.
	 */
	@Override
	public boolean isRichFormat() {
		int dataLinesCount = 0;
		XdmNode e = this.getFirstChild();
		while (e != null) {
			if(e.isElement()) {
				String localName = e.getLocalName();
				if ("tbl".equals(localName) || "drawing".equals(localName)) {
					return true;
				}
				// The count stops at three because only "more than one" matters.
				if(dataLinesCount < 3)
				{
					if ("p".equals(localName) && !StringUtils.isEmpty(e.getInnerText().trim())){
						dataLinesCount ++;
					}
				}
			}
			if(isRichFormat(e))
				return true;
			e = e.getNextSibling();
		}
		if(dataLinesCount > 1)
			return true;
		return false;
	}
	
	/**
	 * Same test on one subtree. The count is kept separately for each parent, so two
	 * single-paragraph cells do not add up to rich.
	 */
	boolean isRichFormat(XdmNode parent)
	{
		int dataLinesCount = 0;
		XdmNode e = parent.getFirstChild();
		while (e != null) {
			if(e.isElement()) {
				String localName = e.getLocalName();
				if ("tbl".equals(localName) || "drawing".equals(localName)) {
					return true;
				}
				if(dataLinesCount < 3)
				{
					if ("p".equals(localName) && !StringUtils.isEmpty(e.getInnerText().trim())){
						dataLinesCount ++;
					}
				}
			}
			if(isRichFormat(e))
				return true;
			e = e.getNextSibling();
		}
		if(dataLinesCount > 1)
			return true;
		return false;
	}
	
	/**
	 * Display text including list numbering strings.
	 */
	public String toText() {
        return getDisplayText(true);
    }

    public String toText(boolean withListString) {
        return getDisplayText(withListString);
    }

    /**
     * Three cases. Content with list paragraphs is rebuilt paragraph by paragraph. The two prompt
     * strings compared below become "". Macro-button text is reduced to the labels after each mark
     * character. Anything else is the range text unchanged.
     */
    private String getDisplayText(boolean withListString) {
        //检测是否有序号链接，有则抽取出来
        WdRange r = this.getRange();
        if (r.getListParagraphs().size() > 0) {
            StringBuilder b = new StringBuilder();
            for (WdParagraph p : r.getParagraphs()) {
            	
            	WdListFormat list = p.getRange().getListFormat();
            	
            	String t = p.getRange().getText(); 
            	// Paragraphs are joined with CRLF. If the text so far already ends in '\r', only
            	// '\n' is added, so no doubled '\r' appears.
            	if(b.length() != 0)
            	{
            		if (b.charAt(b.length() - 1) == '\r') {
                        b.append("\n");
                    } else {
                        b.append("\r\n");
                    }
            	}
            	// The numbering string goes only in front of paragraphs that have one, and only
            	// when withListString is true.
            	if(list != null && withListString && StringUtils.isEmpty(list.getListString()) == false)
            		b.append(list.getListString());
                b.append(t);
            }

            return b.toString();
        }
        
        String text = r.getText();
        if ("单击输入".equals(text)
                || "请选择".equals(text)) {
            return "";
        }
        
        // Cheap pre-check before trimming: the text must be longer than 32 characters, with 'M' in
        // the first or second position.
        if (text.length() > 32 
        		&& (text.charAt(0) == 'M' 
        		|| text.charAt(1) == 'M')) {
        	
        	String tmp = text.trim();
        	if (tmp.startsWith("MACROBUTTON")) {
				text = null;
				int idx2 = -1;
				// Each segment after "MACROBUTTON" is scanned for the character with code 8730.
				// The label after it runs up to the next space, or to the end. Example with m for
				// that character: " x mYes mNo" gives "Yes  No", the labels joined by two spaces.
				for (String item : StringUtils.splitByWholeSeparator(tmp,"MACROBUTTON")) {
					for (int idx = item.indexOf((char) 8730); idx != -1; idx = item.indexOf((char) 8730, idx2)) {
						String t = null;
						if ((idx2 = item.indexOf(' ', idx + 1)) > idx) {
							t = item.substring(idx + 1, idx2).trim();
						} else {
							t = item.substring(idx + 1);
						}
						if (text == null)
							text = t;
						else
							text += "  " + t;

						// No space after the last mark means its label ran to the end, so scanning
						// stops.
						if (idx2 == -1)
							break;
					}
				}

				// A macro button with no marks yields "" rather than null.
				if (text == null) {
					text = "";
				}

				return text;
			}
        }
        
        r.getParagraphs().size();
        return text;
    }
	
	/**
	 * Rich content is converted to HTML; otherwise the plain display text is returned unescaped.
	 */
	@Override
	public String toHtml() {
        if (isRichFormat()) {
            return OpenXml2Html.ToHtml(this);
        }
        return this.toText();
    }
	
	/**
	 * Checks only the parent and grandparent, which covers an sdt directly in a tc or in a
	 * paragraph inside a tc.
	 */
	@Override
	public WdCell getParentCell() {
		XdmElement e = this.getParent();
		if (e instanceof WdCell) {
			return (WdCell) e;
		} else if (e != null) {
			e = (XdmElement) e.getParent();
			if (e instanceof WdCell) {
				return (WdCell) e;
			}
		}
		return null;
	}

	/**
	 * Cached result of getTargetCell. WdCell.NULL means already looked up with none found, and the
	 * cache is never refreshed.
	 */
	private Object _targetCell;

	/**
	 * A cell in the parent or grandparent comes first. Failing that, exactly one tc inside the
	 * control is used. Zero or several tc elements give null, and that null is cached.
	 */
	@Override
	public WdCell getTargetCell() {
		if (_targetCell == null) {
			WdCell cell = this.getParentCell();
			if (cell != null) {
				_targetCell = cell;
				return cell;

			} else {
				List<WdCell> cells = XdmHelper.GetTypedChildren(this, "tc");
				if (cells.size() == 1) {
					cell = cells.get(0);
					_targetCell = cell;
					return cell;
				}
			}
			_targetCell = WdCell.NULL;
			return null;
		}

		if (_targetCell == WdCell.NULL)
			return null;
		return (WdCell) _targetCell;
	}

	/**
	 * Display text without list numbering.
	 */
	@Override
    public String toString() {
        return getInnerText();
    }
	
	/**
	 * A control whose cell continues a vertical merge is never a descendant, even when it is
	 * physically inside parent. Otherwise a real ancestor match wins. Failing that, a cell that
	 * starts a merge is asked for its logical placement.
	 */
	@Override
	public boolean isLogicDecedantOf(XdmElement parent) {
		WdCell targetCell = getTargetCell();

		{
			if (targetCell != null) {
				if (targetCell.getVerticalMergeType() == VerticalMergeType.Merge) {
					// 仅能放到第一个单元格
					return false;
				}

			}
		}

		{
			XdmElement e = this.getParent();
			while (e != null) {
				if (e == parent)
					return true;
				
				e = (XdmElement) e.getParent();
			}
		}

		if (targetCell != null) {
			if (targetCell.getVerticalMergeType() != VerticalMergeType.None) {
				return targetCell.isLogicDecedantOf(parent, false);
			}
		}

		return false;
	}

	@Override
	public String toText(MapItemType mapItemType) {

		// Checkbox kinds, single or multiple alike, are read through getCheckboxText, which pulls
		// out the checked labels.
		if (mapItemType != null
				&& (mapItemType.getControlType() == ControlType.ConfirmCheckbox
						|| mapItemType.getControlType() == ControlType.CustomCheckbox
						|| mapItemType.getControlType() == ControlType.SingleCheckbox))// 单选多选一样
		{
			return this.getCheckboxText(this.getRange());

		}
		String s = this.toText();

		if (mapItemType != null) {
			switch (mapItemType.getControlType()) {
			case Input:
			case CellInput:
				// Input controls flatten to one line: "a\r\nb\tc" becomes "ab  c". Line breaks are
				// removed and each tab becomes two spaces.
				s = StringUtils.replaceEach(s, spcialTexts, emptyTexts);
				break;
			default:
				break;
			}
		}
		return s;
	}
	
    /**
     * Paired by index with emptyTexts. "\r\n" is listed before "\n" and "\r" so that it is
     * replaced as a unit.
     */
    static final String[] spcialTexts = new String[] {"\r\n","\n","\r","\t"};
    static final String[] emptyTexts = new String[] {"","","","  "};
    
	/**
	 * Text of a checkbox-style control. Prompts become "". Macro buttons are reduced to labels
	 * joined by tabs. Otherwise the text after the check mark is returned, or the plain text with
	 * '\r' widened to CRLF.
	 */
	private String getCheckboxText(WdRange r) {

		String text = r.getText().trim();

		if ("单击输入".equals(text)) {
			return "";
		}
		
		if ("请选择".equals(text)) {
			return "";
		}
		
		if (text.length() > 32 
        		&& (text.charAt(0) == 'M' 
        		|| text.charAt(1) == 'M')) 
		{
			String tmp = text;
			if (tmp.startsWith("MACROBUTTON")) {
				int idx = -1;
				int idx2 = -1;
				text = null;
				for (String item : StringUtils.splitByWholeSeparator(tmp,"MACROBUTTON")) {
					for (idx = item.indexOf((char) 8730); idx != -1; idx = item.indexOf((char) 8730, idx2)) {
						String t = null;
						// The label scan differs from getDisplayText: the space search starts two
						// characters after the mark, so a space right after the mark does not end
						// the label.
						if ((idx2 = item.indexOf(' ', idx + 2)) > idx) {
							t = item.substring(idx + 1, idx2).trim();
						} else {
							t = item.substring(idx + 1);
						}
						if (text == null)
							text = t;
						else
							text += "\t" + t;

						if (idx2 == -1)
							break;
					}
				}

				if (text == null) {
					text = "";
				}

				return text;
			}
		}
		
		// In tables, a second paragraph whose header contains the unit word means the first
		// paragraph's header holds the marks, so that header replaces the text.
		if (r.getParagraphs().size() > 1
				&& r.getParagraphs().get(1).getHeaderText()
						.contains("单位")) 	//表格中，有多个文字段落
		{
			String header = r.getParagraphs().get(0).getHeaderText();
			if (header.contains("√") || header.contains("□")) {
				text = header;
			}
		}

		if (text.contains("√") || text.contains("□")) {
			String trimmed = CLRString.trimAll(text);

			// 控件内容可能包含域代码，如：√MACROBUTTON  AcceptAllChangesInDoc
			int idx = trimmed.indexOf("√");	 //支持√
			// With no "√", idx is -1, so the cut starts at position 0 and a text holding only "□"
			// is returned from its start.
			if (idx + 2 <= trimmed.length()) {

				int idx2 = trimmed.length();
				int length = trimmed.length();
				// idx2 moves to each 'M' found and stops early at a full "MACROBUTTON". Example:
				// "□No√Yes" gives "Yes". Text with a later 'M' but no macro button is cut at the
				// last 'M'.
				for (int i = idx + 1; i < length; i++) {
					if (trimmed.charAt(i) == 'M') {
						idx2 = i;
					}

					if (trimmed.charAt(i) == 'M' && i + 11 < length && trimmed.substring(i, i + 11).toUpperCase().equals("MACROBUTTON")) {
						idx2 = i;
						break;
					}

				}

				return trimmed.substring(idx + 1, idx2);
			}

		}

		// Bare '\r' separators from the range become CRLF whenever any paragraph exists.
		if (r.getParagraphs().size() > 0) {
			return text.replace("\r", "\r\n");
		} else {
			return text;
		}
	}
	
	/**
	 * Hidden only when sdtPr/rPr/vanish is on and sdtEndPr either has no vanish or has it on too.
	 * Only a missing val or "1" counts as on here. An end value of "0" gives false, and any other
	 * end value is printed and also gives false.
	 */
	@Override
	public boolean isVanish(){
		XdmElement rProp = XdmHelper.element(this, vanishPath);
		if(rProp != null) {
			String isVal = rProp.getAttributeValue(WordDocument.val);
			if(StringUtils.isEmpty(isVal) || "1".equals(isVal)) {
				XdmElement endProp = XdmHelper.element(this, new String[] {"sdtEndPr", "rPr", "vanish" });
				if(endProp == null)
					return true;
				String endVal = endProp.getAttributeValue(WordDocument.val);
				if(StringUtils.isEmpty(endVal) || "1".equals(endVal))
					return true;
				if("0".equals(endVal))
					return false;
				
				System.out.println("WdContentControl.isVanish ?"+isVal + " "+endVal);
			}
		}
		
		return false;
	}
	private static final String[] vanishPath = { "sdtPr", "rPr", "vanish" };
	
	
	/**
	 * Only the first element child of the content is checked.
	 */
	public boolean isCellControl() {
		// A missing sdtContent gives a detached empty element, so the result is false.
		XdmNode _child = this.getContent().getFirstChild();
		while (_child != null) {
			if (_child.isElement() == true) {
				String localName = _child.getLocalName();
				if (localName.equals("tc"))
					return true;
				else
					return false;
			}
			_child = _child.getNextSibling();
		}
		return false;
	}

	/**
	 * Looks first for a cell directly in the control or directly in its sdtContent. Failing that,
	 * it uses the nearest ancestor cell, stopping at a row so that a cell is never found beyond
	 * the control's own row.
	 */
	public WdCell getControlCell() {
		XdmNode p = this.getFirstChild();
		while (p != null) {
			if (p.isElement() == true) {
				if (p instanceof WdCell) {
					return (WdCell) p;
				}
				String localName = p.getLocalName();
				if ("sdtContent".equals(localName) == true) {
					XdmNode _child = p.getFirstChild();
					while (_child != null) {
						if (_child instanceof WdCell) {
							return (WdCell) _child;
						}
						_child = _child.getNextSibling();
					}
				}
			}
			p = p.getNextSibling();
		}

		XdmElement e = this.getParent();
		while (e != null)
		{
			if (e instanceof WdCell) {
				return (WdCell) e;
			} else if (e instanceof WdRow) {
				break;
			}
			e = (XdmElement) e.getParent();
		}

		return null;
	}
	
	/**
	 * Parent or grandparent only; deeper nesting inside a cell returns false.
	 */
	public boolean inCell() {
		XdmElement parent = this.getParent();
		if(parent != null && (parent instanceof WdCell))
			return true;
		
		parent = parent != null ? parent.getParent() : null;
		return parent != null && (parent instanceof WdCell);
	}


	/**
	 * Concatenates all field-code text in document order, as XdmHelper.GetTypedChildren collects
	 * it.
	 */
	public String instrText() {
		StringBuilder no = new StringBuilder();
		List<XdmElement> fds = XdmHelper.GetTypedChildren(this, "instrText");
		for (XdmElement fd : fds) {
			no.append(fd.getInnerText());
		}
		return no.toString();
	}
	

	/**
	 * Nearest enclosing control, or null for a top-level one.
	 */
	@Override
	@JsonIgnore
	public WdContentControl getParentControl(){
		XdmElement p = this.getParent();
		while(p != null)
		{
			if(p instanceof WdContentControl)
			{
				return (WdContentControl) p;
			}
			p = (XdmElement)p.getParent();
		}
		return null;
	}
	
	/**
	 * text() resolves to the display text with list numbering strings.
	 */
	public String toPureText() {
		return this.text();
	}
	
	/**
	 * Returns 1 for filled text, date or checkbox controls. It returns 2 for filled combo boxes
	 * and drop-down lists, 0 when empty or a picture, and 8 for rich text holding nested controls
	 * when checkChild is false.
	 */
	@Override
	public int getContentType(boolean checkChild)
	{
		
		switch (this.getControlType()) {
		case wdContentControlDate:
		case wdContentControlText:
		case wdContentControlCheckBox:
			if(StringUtils.isEmpty(toPureText()) == false)
				return 1;
			return 0;
		case wdContentControlComboBox:
		case wdContentControlDropdownList:
			if(StringUtils.isEmpty(toPureText()) == false)
				return 2;
			return 0;
		case wdContentControlRichText:
			// Children with the same node name as this one, meaning nested w:sdt controls, cast to
			// this class.
			List<XdmElement> children = XdmHelper.getTypedChildren(this, this.getNodeName());
            if (children.size() > 0)
            {
                if(checkChild) {
                    int flag = 0;
                    for (XdmElement item : children){
                        int val = ((WdContentControl)item).getContentType(checkChild);
                        flag |= val;
                        // Flags are combined across children. Scanning stops once bit 1 is
                        // present, since more children cannot clear it.
                        if((flag & 1) == 1)	//stop checking child if have 
                            break;
                    }
                    return flag;
                }
                else
                    return 8;
            }
			// Rich text without nested controls returns 1 when filled. When empty it falls through
			// to the 0 of the picture case.
			if(StringUtils.isEmpty(toPureText()) == false)
				return 1;
		case wdContentControlPicture:
		default:
			return 0;
		}
	}
	 // <w:sdt>: {sdtPr, sdtEndPr, sdtContent}
    @Override
    public WdParagraph findParagraph()
    {
        // An inline control answers with its parent paragraph. Otherwise the first paragraph
        // directly in sdtContent is used.
        XdmElement parent = this.getParent();
        if (parent instanceof WdParagraph)
        {
            return (WdParagraph)parent;
        }

        XdmElement sdtContent = this.getContent();
        if(sdtContent == null)
            return null;
        
        for (XdmNode item = sdtContent.getFirstChild(); item != null; item = item.getNextSibling())
        {
            if (item instanceof WdParagraph)
                return (WdParagraph)item;
        }
        
        return null;
    }
    

    /**
     * Writes text into the first eligible run's w:t and empties the w:t of later runs, keeping
     * their formatting. Empty text with several runs first detaches the first run. Example with
     * runs r0, r1, r2 and "": r0 is removed, r1 gets "" and r2 is emptied.
     */
    private void setRunsText(XdmElement fo, String text){
		int runsCursor = -1;
		boolean isSetted = false;
		List<XdmElement> runs = XdmHelper.getTypedChildren(fo,
				WordDocument.r);

		if (StringUtils.isEmpty(text))// 清空
		{
			if (runs != null && runs.size() > 1) {
				XdmElement firstRun = runs.get(0);
				firstRun.getParent().removeChild(firstRun);
			}
		}

				if (runs.size() > 0) {
					for (XdmElement item : runs) {
						runsCursor++;
						// Skips a run that was detached above but is still in the list.
						if (item.getParent() == null) continue;
						
						if(item.getParent().getLocalName().equals("sdtContent")){
							DocumentMapping mapping = this.getOwnerDocument().getMapping();
							WdContentControl parentControl = XdmHelper.getParentContentControl(item);
							IMapInfo itemType = mapping != null ? mapping.getMapping(parentControl.getTag()) : null;
							// Runs directly in sdtContent are left alone when the owning control
							// is mapped with the REMOVE_ME_WHEN_NO_TABLE key, or is a
							// MapPlaceholder whose run text starts with "注".
							if (itemType != null && itemType.hasKeyCode(KeyActionType.Dummy, "REMOVE_ME_WHEN_NO_TABLE"))
			                    continue;
							String currentText = item.getInnerText().trim();
				             if(itemType instanceof MapPlaceholder && currentText.startsWith("注"))
			                     continue;
						}
						
						XdmElement t = item.element(WordDocument.t);
						if (t != null) {
							t.setInnerText(text);
							t.setAttribute(WordDocument.xmlSpace, "preserve");
							isSetted = true;
							break;
						}
					}
				}

		// No run took the text. The first direct run of fo is used, with a new r or t created if
		// missing.
		if (isSetted == false) {
			
			// 不存在run元素，新建
			XdmElement runEl = fo.element(WordDocument.r);
			if (runEl == null) {
				runEl = fo.getOwnerDocument().createElement("w:r","http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				fo.appendChild(runEl);
			}

			XdmElement textEl = runEl.element(WordDocument.t);
			if (textEl == null) {
				textEl = fo.getOwnerDocument().createElement("w:t", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				runEl.appendChild(textEl);
			}
			textEl.setInnerText(text);
			textEl.setAttribute (WordDocument.xmlSpace, "preserve");

			// Clearing then starts at index 1, so the first listed run keeps whatever it holds.
			runsCursor = -1;
		}
		// With only one run there is nothing to empty.
		if (runs.size() > 1) {
			// 清空其他run的文本，但是保留格式
			for (int i = runsCursor == -1 ? 1 : runsCursor + 1; i < runs.size(); ++i) {
				XdmElement tmp = runs.get(i);
				List<Node> texts = (List<Node>) (List) tmp.elements(WordDocument.t);
				for (Node text1 : texts) {
					((XdmElement) text1).setInnerText("");
				}
			}
		}
	}
    
    
    /**
     * 判断是否要保持列表块号样式
     */
    public boolean isKeepNumStyle()
    {
        // Walks the mapping entry and its parents. Any level carrying the KEEP_ALL_NUMBER dummy
        // key keeps numbering on added paragraphs, and no mapping means false.
        DocumentMapping mapping = this.getOwnerDocument().getMapping();
        if(mapping != null)
        {
        	IMapInfo itemInfo = mapping.getInfo(this.getSourceTag());
            for (; itemInfo != null; itemInfo = itemInfo.getParent())
            {
                if (itemInfo.hasKeyCode(KeyActionType.Dummy, "KEEP_ALL_NUMBER"))
                {
                    return true;
                }
            }

            return false;
        }
        return false;
    }
    
    /**
     * Writes each line into its own paragraph, or into w:t/w:br pairs when the paragraph is shared
     * with other controls. It always returns true.
     */
    private boolean setMultiLineText(String[] lines, XbrlUrlResolver resolver) {
        if (this._range != null)
            this._range.clearCache();
        
        //复制第一个p元素，并在其后插入多个<w:p/>元素
        XdmElement sdtContent = this.getContent();
        // Current display text without numbering, taken before the move below so that it can be
        // cut out of the paragraph text.
        String oldText = this.toText(false);

		String paraText = "";
		XdmElement p_rPr = null;
        
		{
	        XdmElement p = this.getParent();
	        if(p != null && "p".equals(p.getLocalName()))
	        {
	        	List<XdmElement> list  = XdmHelper.getTypedChildren(p, WordDocument.sdt);
	            // Shared paragraph: lines stay inside this control's first run. Example
	            // ["a","b","c"]: inserting in reverse right after the first w:t gives a, br, b,
	            // br, c.
	            if(list.size() > 1) { //段落里存在多个控件
	                List<XdmElement> tlist = XdmHelper.getTypedChildren(this, "t");
	                for(int i=1; i<tlist.size();++i)
	                    tlist.get(i).setInnerText("");
	
	                XdmElement tnode = tlist.get(0);
	                tnode.setInnerText(lines[0]);
	
	                for(int i = lines.length-1; i > 0; --i)
	                {
	                    XdmElement br = getOwnerDocument().createElement("w","br", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
	                    tnode.getParent().insertAfter(br, tnode);
	
	                    XdmElement t = getOwnerDocument().createElement("w","t", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
	                    t.setInnerText(lines[i]);
	                    tnode.getParent().insertAfter(t, br);
	                }
	                return true;
	            }
	            
	            // Paragraph text with this control's old text removed, meaning the text outside
	            // the control such as a list label.
	            paraText = p.getInnerText();
	
	            if (!StringUtils.isEmpty(oldText)) {
	                paraText = StringUtils.replace(paraText, oldText, "");
	            }
	
	            // 首段文字可能带有不同的样式
	            XdmElement r1 = XdmHelper.element(p, "r");
	            // The style of the first non-blank run is preferred. Otherwise pPr/rPr is used, so
	            // that a restored label keeps the look it had.
	            XdmElement rPrx = r1 != null && StringUtils.isEmpty(CLRString.trimAll(r1.getInnerText())) == false
	                    ? XdmHelper.element(r1, "rPr") : null;
	
	            if (rPrx == null)
	                rPrx = XdmHelper.element(XdmHelper.element(p, "pPr"), "rPr");
	            p_rPr = rPrx;
	
	            //将控件移到段落前，再将段落移入控件内容中
	            p.getParent().insertBefore(this, p);
	
	            // The old inline content is dropped. The paragraph, moved in next, now holds the
	            // whole line, and the control sits before it as a block.
	            sdtContent.removeAll();
	
	            sdtContent.appendChild(p);
	        }
        }
        
        //find w:p
        for (XdmElement e : sdtContent.elements()) {
			// If the content holds cells, lines go into the last cell's paragraphs instead.
			if(e instanceof WdCell)
				sdtContent = e;
		}
        
        
        List<XdmElement> ps = sdtContent.elements(WordDocument.p);
	            
            // An empty container gets one paragraph, so there is always a first paragraph to fill
            // and clone.
            if (ps.size() == 0)
            {
                //<w:p/>元素不存在
                XdmElement p = getOwnerDocument().createElement("w", "p", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                sdtContent.appendChild(p);
                ps.add(p);
            }

            // Line i goes into existing paragraph i. Paragraphs past the last line are removed
            // from the tree but stay in ps.
            for (int cursor = 0; cursor < ps.size(); ++cursor)
            {
                XdmElement p = ps.get(cursor);
                //已有的数据行 p元素

                if (cursor < lines.length)
                {
                    String textData = lines[cursor];
                    // Later paragraphs are blanked first, so leftover text in their extra runs is
                    // cleared.
                    if (cursor != 0)
                        setRunsText(p, "");	//clear data
                    setRunsText(p, textData);
                }
                else
                {
                    p.getParent().removeChild(p);
                }
            }


            WdParagraph firstP = (WdParagraph)ps.get(0);
            
            // A paragraph counts as numbered if it has an outline level or a numbering id.
            boolean isNumbered = firstP.getOutlineLevel() != -1 || StringUtils.isEmpty(firstP.getNumId()) == false;
            
            boolean isClearNum = isNumbered && !isKeepNumStyle();
            String rPrTextPros = "";

            // setRunsText has overwritten the first run, which held the text outside the control.
            // A non-numbered paragraph whose leftover text StringHelper.getListFormat recognises
            // gets that label written back in front of its first line.
            if (!isNumbered	//非带序号
            		&& !StringUtils.isEmpty(CLRString.trimAll(paraText)) //包含非空数据
            		&& !StringUtils.isEmpty(StringHelper.getListFormat(paraText)))
            {
                rPrTextPros = CLRString.trim(paraText);//旧数据重新补上
                setRunsText(firstP, rPrTextPros + firstP.getInnerText());
                if (p_rPr != null) {
                    // Makes setText skip its run-property copy, which would otherwise overwrite
                    // the label style applied below.
                    setAttribute("reset-first-paragraph", "true");
                    for (XdmElement run : XdmHelper.getTypedChildren(firstP, WordDocument.run)) {
                        XdmElement rPr = XdmHelper.element(run, "rPr");
                        if (rPr != null)
                            run.removeChild(rPr);
                        try {
                            rPr = (XdmElement) getOwnerDocument().importNode(p_rPr, true);
                        } catch (DataModelException e1) {
                            e1.printStackTrace();
                        }
                        run.prependChild(rPr);
                    }
                }
            }

              WordDocument doc =   this.getOwnerDocument();
                // Missing paragraphs are deep copies of the first one. They are blanked and then
                // filled with their line, so they keep its paragraph and run formatting.
                for (int cursor = ps.size(); cursor < lines.length; ++cursor){
                String textData = lines[cursor];
                	try {
						XdmElement e = (XdmElement)doc.importNode(firstP, true);
						setRunsText(e, "");
						setRunsText(e, textData);
						sdtContent.appendChild(e);
						
						//将旧序号去掉
						if (isClearNum && e instanceof WdParagraph)
							((WdParagraph)e).removeOutlineListNum();
						
						// When a label was restored and numbering is kept, bold is stripped from
						// the clones so that only the first line carries the label's emphasis.
						if (!isClearNum && !StringUtils.isEmpty(rPrTextPros) && e instanceof WdParagraph)
						{
							for (XdmElement bold : XdmHelper.getTypedChildren((WdParagraph)e,
									IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "b"))) {
								bold.getParent().removeChild(bold);
							}
						}
                	} catch (DataModelException e1) {
						e1.printStackTrace();
					}
                }
            
			return true;
	}

	/**
	 * The control is its own DOM element; no separate wrapper exists.
	 */
	@Override
	public XdmElement getDom() {
		return (XdmElement)this;
	}

	@Override
	public XdmElement getTargetXdmElement() {
		return (XdmElement)this;
	}

	/**
	 * Stored as a "true"/"false" attribute on the sdt element, so it travels with the XML.
	 */
	@Override
	public void setProcessed(boolean b) {
		setAttribute("processed", b ? "true" : "false");
		
	}
	
	/**
	 * Turns sdt > sdtContent > tc into tc > sdt > sdtContent. The cell's content moves into
	 * sdtContent, the cell takes the control's place, and the control becomes the cell's last
	 * child.
	 */
	@Override
	public void moveIntoCell() {

		WdCell cell = this.getTargetCell();
		

		if (cell != null && this.isAncestorOf(cell)) {
			// 移动到原单元格内
			XdmElement sdtContent = cell.getParent();
			// Only a cell that sits directly in sdtContent is moved. Otherwise nothing changes.
			if (sdtContent != null) {
				if (!sdtContent.getLocalName().equals("sdtContent"))
					return;

				// Moving the last child to the front each time keeps the order. Stopping at tcPr
				// leaves the cell properties, and anything before them, in the cell.
				while (cell.getLastChild() != null) {
					XdmNode op = cell.getLastChild();
					if (op.isElement()) {
						if(op.getLocalName().equals("tcPr"))
							break;
					}					
					sdtContent.prependChild(op);
				}

				// 移动到控件下
				this.getParent().insertBefore(cell, this);

				// 移动控件到CELL下
				cell.appendChild(this);

			}
		}
	}
	
	/**
	 * 移除控件自身
	 */
	public void removeSelf(boolean needClearText){

        // A detached control cannot be unwrapped, so nothing happens.
        XdmElement parent = this.getParent();
        if (parent == null)
        	return; //it's empty
        
        // A picture control is removed together with its content.
        switch(this.getControlType())
        {
        case wdContentControlPicture:
        		parent.removeChild(this);
        		return;
        default:
        	break;
        }

		// Clearing keeps only the first paragraph, which now holds the blanked text.
		if (needClearText) {
			setText("");
			List<XdmElement> ps = XdmHelper.getTypedChildren(this, WordDocument.p);
			for(int i = 1; i < ps.size(); i ++) 
			{
				XdmElement p = ps.get(i);
				if(p.getParent() != null)
					p.getParent().removeChild(p);
			}
		}

		// 将控件内容元素移到控件前
		for (XdmElement child : this.getContent().elements()) {
			// Element children are moved before the control in order. Non-element nodes in
			// sdtContent go away with the control.
			parent.insertBefore(child, this);
		}

        parent.removeChild(this);
	}

	/**
	 * Marks every descendant WdParagraph with debug="true". With no paragraph inside, the nearest
	 * ancestor paragraph is marked instead.
	 */
	public void debugParagraphs()
	{
		XdmElement inspectedNode = this;
		
		List<XdmElement> paras = XdmHelper.descendants(inspectedNode, WordDocument.p);
		if(paras == null || paras.size() == 0)
		{
			//依据this向上查找p
			XdmElement e = inspectedNode;
			while (e != null && e instanceof WdParagraph == false)
				e = e.getParent();
			if(e instanceof WdParagraph)
			{
				e.setAttribute("debug", "true");
				return;
			}
		}
		else
			for(XdmElement item : paras)
				if(item instanceof WdParagraph)
						item.setAttribute("debug", "true");
	}
	
	/**
	 * Applies the color to each WdR found; an empty color does nothing.
	 */
	public void setHighlight(String color)
	{
		if (StringUtils.isEmpty(color))
                return;
		for (XdmElement item : XdmHelper.GetTypedChildren(this, "r"))
		{
			if (item instanceof WdR) {
	                ((WdR) item).setHighlight(color);
			}
		}
	}
	
	@Override
	public void removeControl(boolean needClearText) {
		this.removeSelf(needClearText);
	}
	
	/**
	 * Unwraps without clearing text, and non-element nodes are moved too. Example: content [a, b]:
	 * b is placed after the control, then a is placed directly after it, giving a, b.
	 */
	public void removeControlOnly(){
		XdmElement parent = this.getParent();
		if(parent == null) 
			return;
		
		XdmElement sdtContent = this.getContent();
		XdmNode lastChild = sdtContent.getLastChild();
		while (lastChild!= null) {
			parent.insertAfter(lastChild, this);
			lastChild = sdtContent.getLastChild();
		}
		
		parent.removeChild(this);
	}
	
	/**
	 * An explicit answer from the target cell wins. Otherwise a negated owner table makes the
	 * label negated.
	 */
	@Override
    public boolean isNegatedLabel() {
		WdCell targetCell = getTargetCell();
		
		if(targetCell != null)
		{
			Boolean isNegated = targetCell.isNegatedLabel();
			if(isNegated != null)
				return isNegated;
		}
		
		WdTable ownerTable = this.getOwnerTable();
		if(ownerTable != null && ownerTable.isNegated())
			return true;	
		
		return false;
	}
	
	/**
	 * Cells as XdmHelper.GetTypedChildren collects them under the control.
	 */
	@JsonIgnore
	public List<WdCell> getCells() {

		return XdmHelper.GetTypedChildren(this, "tc");

	}
	
	/**
	 * true finds or creates sdtPr and lock and sets sdtLocked. false removes the lock element if
	 * present.
	 */
	public void lockControl(boolean isLock)
	{
		if (isLock)
		{
			XdmElement sdtPr = XdmHelper.element(this, "sdtPr");
            if (sdtPr == null)
            {
                sdtPr = this.getOwnerDocument().createElement("w", "sdtPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                this.prependChild(sdtPr);
            }
            XdmElement lockEle = XdmHelper.element(sdtPr, "lock");
            if (lockEle == null)
            {
            	lockEle =this.getOwnerDocument().createElement("w", "lock", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                sdtPr.appendChild(lockEle);
            }
            lockEle.setAttribute(WordDocument.val, "sdtLocked");
		}
		else
        {
		  XdmElement sdtPr = XdmHelper.element(this, "sdtPr");
            if (sdtPr == null)
                return;
            
            XdmElement lockEle = XdmHelper.element(sdtPr, "lock");
            if (lockEle == null)
                return;
            
            sdtPr.removeChild(lockEle);
        }
	}
	
	/**
	 * GUID of the placeholder docPart, or null if the path is incomplete.
	 */
	@JsonIgnore
    public String getPlaceholderDocPartGuid() {
        String[] keys = new String[] { "sdtPr", "placeholder", "docPart" };
        XdmElement docPart = XdmHelper.element(this, keys);
        if (docPart != null) {
            return docPart.getAttributeValue(XdmConstants.val);
        }

        return null;
    }

    /**
     * Creates each missing level of sdtPr/placeholder/docPart before setting the GUID.
     */
    public void setPlaceholderDocPartGuid(String value) {
        XdmElement sdtPr = XdmHelper.element(this, "sdtPr");
        if (sdtPr == null) {
            sdtPr = this.getOwnerDocument().createElement("w", "sdtPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            this.prependChild(sdtPr);
        }

        XdmElement placeholder = XdmHelper.element(sdtPr, "placeholder");
        if (placeholder == null) {
            placeholder = this.getOwnerDocument().createElement("w", "placeholder", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            sdtPr.appendChild(placeholder);
        }

        XdmElement docPart = XdmHelper.element(placeholder, "docPart");
        if (docPart == null) {
            docPart = this.getOwnerDocument().createElement("w", "docPart", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            placeholder.appendChild(docPart);
        }

        docPart.setAttribute(WordDocument.val, value);
    }
    
    public void clearEmptyPLable(XdmElement controlProp)
    {
		StringBuilder b = new StringBuilder();
		List<XdmElement> ps = XdmHelper.getTypedChildren(this, WordDocument.p);
		// The first paragraph is always kept. Later ones count as empty when their text, ignoring
		// hidden runs and deletions, is empty.
		for (int i = 1; i < ps.size(); ++i) {
			XdmElement e = ps.get(i);
			b.setLength(0);
			
			appendNodeText(e, b, true);

			if (b.length() <= 0) {
				XdmElement parent = (XdmElement) e.getParent();
				// The only paragraph of a cell is kept, because a table cell needs at least one
				// paragraph.
				if(parent.getLocalName().equals("tc") && XdmHelper.getTypedChildren(parent, WordDocument.p).size() == 1)
						continue;
				
				parent.removeChild(e);
				
				if(parent.getLocalName().equals("tc") && XdmHelper.getTypedChildren(parent, WordDocument.p).size() == 0)
				{
					parent.appendChild(this.getOwnerDocument().createParagraph());
				}

			}
		}
    }
    
    /**
     * 锚点，作用范围
     */
    @Override
    @JsonIgnore
    public boolean isAnchor() {
    	// Every content control counts as an anchor.
    	return true;
    }

	/**
	 * True when the trimmed title ends with the character with code 8730. A null or blank title
	 * gives false.
	 */
	public boolean isConfirmed() {
    	String s = this.getTitle();
		if(s != null)			
		{
			s = s.trim();
		}
		if(s != null && s.length() > 0 && s.charAt(s.length() - 1)== ((char)8730))
			return true;
		
		return false;
	}
	
	/**
	 * Backed by the patchTagged attribute; clearing removes it instead of writing false.
	 */
	@Override
	public boolean isRetagged() {
		return XmlBoolean.valueOf(this.getAttributeValue("patchTagged"));
	}
	
	public void setRetagged(boolean val) {
		if(val)
			this.setAttribute("patchTagged", "true");
		else
			this.removeAttributeNode("patchTagged");
	}
	
	public void removeShowingPlcHdr4Wps(DocumentMapping mapping) {
		// Only controls currently showing a placeholder are touched.
		if(!isShowingPlcHdr())
			return;
		
		// The owner document's mapping is used when none is passed.
		if(mapping == null)
		{
			XdmDocument doc = this.getOwnerDocument();
			WordDocument wd = doc instanceof WordDocument ? (WordDocument)doc : null;
			if(wd != null)
				mapping = wd.getMapping();
		}
		if(mapping != null) 
		{
			IMapInfo item = mapping.getMapping(this.getSourceTag()); 
			if(item != null)
			{
				// A mapped entry without children leaves the placeholder as it is.
				if(item.getChildren() == null || item.getChildren().isEmpty()) 
				{
					return;
				}
			}
				
			// Mapped sections, tuples and regions with children have the placeholder flag removed.
			if( item instanceof MapSection 
			|| item instanceof MapTuple
			|| item instanceof MapRegion)
			{
				this.setShowingPlcHdr(false);
				return;
			}
		}

		
		// Unmapped or other controls lose the flag only when they contain a nested sdt.
		if(XdmHelper.getFirstTypeChild(this, WordDocument.sdt) != null)
			this.setShowingPlcHdr(false);	//table node, remove placeholder
	}
	public String checkboxValue(){
		return checkboxValue(null);
	}
	/**
	 * Looks up this control's own mapping entry and reports it through mapItem when a holder is
	 * given. The text is then mapped through the template's select options. Null is returned when
	 * there is no entry, template or options.
	 */
	public String checkboxValue(Mutable<IMapInfo> mapItem){
		WordDocument doc = getOwnerDocument() instanceof WordDocument ?  getOwnerDocument() : null;
        DocumentMapping mapping = doc != null ? doc.getMapping() : null;
        
        IMapInfo item = mapping != null ? mapping.getMapping(this.getSourceTag()) : null;
        if(mapItem != null)
        	mapItem.setValue(item);
        
        MapItemType mapItemType = item instanceof MapItemType ? (MapItemType)item : null;
            String text = this.toText(mapItemType);
            // Combo boxes and drop-down lists fall back to the trimmed range text.
            if(text == null){
            	WdContentControlType ccType = this.getControlType();
            	if ( ccType == WdContentControlType.wdContentControlComboBox
	                || ccType == WdContentControlType.wdContentControlDropdownList){
            		text = this.getRange().getText().trim();
            	}
            }
            if (text != null && mapItemType != null)
            {
                XmtTemplate template = mapItemType.getOwnerDocument().getTemplate();
                if (template != null)
                {
                    XmtSelect options = template.getOptions().getSelectById(mapItemType.getSelectOptions());
                    // A Combobox without template options falls back to options found by
                    // XdmHelper.getSelect.
                    if (options == null && mapItemType.getControlType() == ControlType.Combobox)
                    {
                        options = XdmHelper.getSelect(this, mapItemType);
                    }

                    if (options != null)
                    {
                        return options.getValue(text);
                    }
                }
            }
          return null;
	}
	
	//单选复选框（多选仅部分需要）
	public String comboBoxValue(IComboBoxControlRange item){
		
        // Checkbox kinds use checkboxValue, and everything else uses the trimmed range text.
        // Unlike checkboxValue, text without matching options comes back unmapped rather than
        // null.
        MapItemType mapItemType = item instanceof MapItemType ? (MapItemType)item : null;
        String text = "";
        // checkboxValue() looks up this control's own mapping, not the item passed here.
        if (mapItemType != null && (mapItemType.getControlType() == ControlType.CustomCheckbox
        		|| mapItemType.getControlType() == ControlType.ConfirmCheckbox 
        		|| mapItemType.getControlType() == ControlType.CustomMultiCheck)){
        	text = this.checkboxValue();
        }
    	else
        	text = this.getRange().getText().trim();
        
        if (text != null && item != null)
        {
            XmtTemplate template = item.getOwnerDocument().getTemplate();
            if (template != null)
            {
                XmtSelect options = template.getOptions().getSelectById(item.getSelectOptions());
                if (options != null)
                {
                	text = options.getValue(text);
                }
            }
        }
      return text;
	}
	/**
	 * Orders by position in the document: a negative result means this control comes first.
	 */
	@Override
	public int compareTo(IWordControl o) {
		return this.getDocumentOrder() - o.getDom().getDocumentOrder();
	}

	/**
	 * A target cell holds the format; only a control without one keeps its own attribute.
	 */
	@Override
	public String getDateFormat() {
		WdCell cell = this.getTargetCell();
		if(cell != null)
			return cell.getAttributeValue("dateFormat");
		return this.getAttributeValue("dateFormat");
	}
	
	/**
	 * Same placement as the getter. An empty value removes the attribute instead of storing "".
	 */
	@Override
	public void setDateFormat(String value) {
		WdCell cell = this.getTargetCell();
		if(cell != null)
		{
			if(!StringUtils.isEmpty(value))
				cell.setAttribute("dateFormat", value);
			else
				cell.removeAttributeNode("dateFormat");
		}
		else
		{
			if(!StringUtils.isEmpty(value))
				this.setAttribute("dateFormat", value);
			else
				this.removeAttributeNode("dateFormat");
		}
	}
	
	/**
	 * True only when at least one WdR exists and every WdR is hidden. Other elements are ignored,
	 * and no runs gives false.
	 */
	public boolean isAllVanishContent()
	{
		boolean found = false;
		for (XdmElement child : XdmHelper.getTypedChildren(this, WordDocument.run))
		{
			if (child instanceof WdR) {
	                WdR run = (WdR) child;
	                if(!run.isVanish())
	                	return false;
	                found = true;
				}
		}
		return found;
	}
	

}
