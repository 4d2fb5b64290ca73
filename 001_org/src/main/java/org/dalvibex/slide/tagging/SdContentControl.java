/*
 * Treats a PresentationML shape, table cell or table row in the slide XML tree as a tagged content
 * control whose tag is matched against DocumentMapping entries. A shape keeps its tag and id as
 * attributes of nvSpPr/cNvPr (pictures use nvPicPr/cNvPr). Cell and row elements instead get a tag
 * from "$"-prefixed cell text, a custom tag or the enclosing graphicFrame. setText and
 * clearContent write into the first a:t of the txBody, blank the later ones and drop the
 * showing-placeholder marker. text, toText and toHtml flatten the body back into a string. The
 * control type and the target cell are worked out once and cached, so they keep their first
 * answer.
 */
package org.dalvibex.slide.tagging;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlEnviroment;
import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.ParseResult;
import org.dalvibex.word.tagging.Vanishable;
import org.dalvibex.word.tagging.VerticalMergeType;
import org.dalvibex.word.tagging.WdPlaceholderText;
import org.dalvibex.word.tagging.XdmConstants;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.utils.RefObject;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.DataModelException;
import system.qizx.xdm.BasicNode;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public final class SdContentControl extends XdmElement implements IContentControl, Vanishable {
	private static final long serialVersionUID = 1L;
	/**
	 * The slide this control sits on. getContentControls needs it to reach the document mapping
	 * for "$" tags, and setSlide pushes it down to child controls.
	 */
	private Slide slide;

	/**
	 * Set from outside, or by getTag and getContentControls. For tc and tr elements it wins over
	 * tags derived from text. hasChildCellControl reads it before it falls back to getTag.
	 */
	private String customTag;

	/**
	 * Never returns null: a null or empty path is stored back as "" before it is returned.
	 */
	public String getInstancePath() {
		if (StringUtils.isEmpty(instancePath)) {
			instancePath = "";
		}
		return instancePath;
	}

	public Slide getSlide() {
		return slide;
	}

	/**
	 * Assigning the slide also walks the child controls, so nested controls share the same slide.
	 */
	public void setSlide(Slide slide) {
		this.slide = slide;
		propagateSlide(this, slide);
	}

	/**
	 * Only element children that are themselves controls are visited. A control nested under a
	 * plain child such as txBody is not reached by this walk.
	 */
	private void propagateSlide(SdContentControl cc, Slide slide){
		if(cc == null)return;
		XdmNode node = cc.getFirstChild();
		while(node != null){
			if( node instanceof SdContentControl){
				SdContentControl c = (SdContentControl) node;
				c.setSlide(slide);
				propagateSlide(c, slide);
			}
			node = node.getNextSibling();
		}
	}
	
	public String getCustomTag() {
		return customTag;
	}

	public void setCustomTag(String value) {
		customTag = value;
	}

	private String instancePath;

	public void setInstancePath(String value) {
		instancePath = value;
	}

	public SdContentControl(String nsPrefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(nsPrefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * Builds a detached p:sp with an nvSpPr/cNvPr that carries the tag, plus an empty p:txBody.
	 * The caller still has to insert it into the tree.
	 */
	public static SdContentControl create(XdmDocument doc, String tag, String placeholder, String title) {
		SdContentControl cc = new SdContentControl("p",
				"sp","http://schemas.openxmlformats.org/presentationml/2006/main", doc);
		XdmElement nvSpPr = (XdmElement) doc
				.createElement("p", "nvSpPr","http://schemas.openxmlformats.org/presentationml/2006/main");
		cc.appendChild(nvSpPr);
		XdmElement cNvPr = (XdmElement) doc.createElement("p", "cNvPr","http://schemas.openxmlformats.org/presentationml/2006/main");
		nvSpPr.appendChild(cNvPr);
		cNvPr.setAttribute(SlideDocument.tagVal, tag);
		
		XdmElement txBody = doc.createElement("p", "txBody","http://schemas.openxmlformats.org/presentationml/2006/main");
		
		cc.appendChild(txBody);

		return cc;
	}
	
	/**
	 * Returns the first txBody child, creating and appending one when it is missing: a table cell
	 * (tc) gets a DrawingML a:txBody, any other element a PresentationML p:txBody. The new body is
	 * attached, unlike the one from getContent, so repeated calls return the same element.
	 */
	XdmElement getSdtContent(){
		XdmNode child = this.getFirstChild();
		while( child != null){
			if( child.isElement()){
				if( "txBody".equals(child.getLocalName())){
					return (XdmElement)child;
				}
			}
			child = child.getNextSibling();
		}
		XdmElement content = null;
		if( "tc".equals(this.getLocalName())){
			content = (XdmElement) (this.getOwnerDocument().createElement("a", "txBody","http://schemas.openxmlformats.org/drawingml/2006/main"));
		}
		else{
			content = (XdmElement) (this.getOwnerDocument().createElement("p", "txBody","http://schemas.openxmlformats.org/presentationml/2006/main"));			
		}
		this.appendChild(content);
		return content;
	}

	private boolean _blank;

	public final boolean isBlank() {
		return _blank;
	}

	public final void setBlank(boolean value) {
		_blank = value;
	}

	public final int getParaLength() {
		return 0;
	}

	public final void delSpace(int i) {

	}

	/**
	 * The cell flag comes from whether any ancestor is an SdTable. It later chooses between one
	 * and three full-width spaces as filler.
	 */
	public final void clearContentControlsIdAndContent(DocumentMapping mapping) throws DataModelException {
		clearContentControlsIdAndContent(mapping, this.getOwnerTable()!=null);
	}

	/**
	 * Order matters. First the id is blanked (setId stores null as an empty attribute). Then the
	 * control's own text is cleared, but only for mapped, non-caption items that are not
	 * checkboxes or pictures. Last, nested controls are cleared with their own mapping entries. A
	 * control whose tag has no mapping keeps its text but still loses its id.
	 */
	public final void clearContentControlsIdAndContent(DocumentMapping mapping, boolean inCell) throws DataModelException 
	{
		SdContentControl cc = this;
		cc.setId(null);
		
		String tag = cc.getTag();
		String text = null;
		IMapInfo mapInfo = mapping.tryGetMapping(tag);
		MapItemType item = null;
		if (mapInfo != null)
		{
			item = mapInfo instanceof MapItemType ? (MapItemType) mapInfo : null;
			if(item != null && !item.getIsCaption() && item.getControlType() != ControlType.CustomCheckbox &&
					item.getControlType() != ControlType.ConfirmCheckbox 
					&& item.getControlType() != ControlType.Picture){
				 text = "";
				 this.setText(text);
				 clearContent(mapping, inCell);
			}
		}
		clearNestedControls(cc, mapping);
	}

	/**
	 * Resets an editable control's text to filler whitespace. nvSpPr is created first, so later
	 * tag and id writes have a place to go. The text is left unchanged when the source tag is
	 * empty, when the mapping entry is missing or is a caption, or when there is no txBody.
	 */
	public void clearContent(DocumentMapping mapping, boolean inCell) {
		XdmElement spNode = this;
		XdmElement nvSpPr = XdmHelper.element(spNode,"nvSpPr");
		XdmDocument doc = getOwnerDocument();
		
		if( nvSpPr == null){
			nvSpPr = (XdmElement) doc.createElement("p", "nvSpPr", "http://schemas.openxmlformats.org/presentationml/2006/main");
			spNode.prependChild(nvSpPr);
		}

		String pureTag = this.getSourceTag();
		if( StringUtils.isEmpty(pureTag)){
			return;
		}
		// The cast assumes that the mapping entry for this tag, if there is one, is a MapItemType.
		MapItemType mapItem = (MapItemType) mapping.getMapping(pureTag);
		
		boolean editable = (mapItem != null && !mapItem.getIsCaption() );
		XdmElement txBody = XdmHelper.element(spNode, "txBody");
		if( txBody == null || !editable ){
			return;
		}
		
		// When the body holds child controls, each one is cleared as a table cell, and the body's
		// own runs are not touched.
		List<SdContentControl> cells = XdmHelper.GetTypedChildren(txBody, "");
		if( cells != null && cells.size() > 0){
			for( SdContentControl ctrl1 : cells){
				ctrl1.clearContentInTable(mapping);
			}
			return;
		}
		List<XdmElement> textElems = XdmHelper.GetTypedChildren(txBody, SlideDocument.t);
		String old = "";
		// With no a:t elements, a fresh a:p/a:r/a:t chain is built only when the body has no
		// element children at all. A body that has paragraphs but no text elements, or other
		// content such as bodyPr, is left with nothing to fill.
		if( textElems.size() == 0){
			List<XdmElement> pElems = XdmHelper.GetTypedChildren(txBody, SlideDocument.p);
			
			XdmElement apElem = null;
			if( pElems != null && pElems.size() > 0){
				apElem = pElems.get(0);
			}
			
			if(apElem == null && txBody.elements().length == 0 ){
				XdmElement p = (XdmElement) doc.createElement("a", "p", "http://schemas.openxmlformats.org/drawingml/2006/main");
				txBody.appendChild(p);
				XdmElement r = (XdmElement) doc.createElement("a", "r", "http://schemas.openxmlformats.org/drawingml/2006/main");
				p.appendChild(r);
				XdmElement t = (XdmElement) doc.createElement("a", "t", "http://schemas.openxmlformats.org/drawingml/2006/main");
				r.appendChild(t);
				textElems.add(t);
			}
		}
		else if(textElems.size() != 1){
			for( XdmElement ele : textElems ){
				old += ele.getInnerText();
			}
		}else{
			old = textElems.get(0).getInnerText();
		}
		// The first text element gets xml:space="preserve", so the whitespace filler is kept as
		// written. It holds one ideographic space inside a cell and three elsewhere. All later
		// text elements are emptied, so runs "A","B","C" end as filler, "", "".
		int i = -1;
		for( XdmElement ele : textElems){
			 i++;
			if( i == 0){
				ele.setAttribute(SlideDocument.xmlSpace, "preserve");
				String value = "";
				if( inCell ){
					value = "　";
				}else{
					value = "　　　";	
				}
				ele.setInnerText(value);
			}
			else{
				ele.setInnerText("");
			}
		}
	}
	
 
		
	public final void clearColor(String colorValue) {

	}

	
	/**
	 * Table cells always get the one-space filler.
	 */
	private void clearContentInTable(DocumentMapping mapping){
		clearContent(mapping, true);
	}
	
	/**
	 * Walks the element descendants. On reaching a control it hands off to that control's
	 * clearContentControlsIdAndContent, which then handles that control's own nested controls, so
	 * this walk does not go inside it.
	 */
	private void clearNestedControls(BasicNode elem, DocumentMapping mapping) throws DataModelException {
		BasicNode node = elem.firstChild();
		while (node != null) {
			if (node.isElement()) {
				if (node instanceof SdContentControl) {
					SdContentControl ctrl = (SdContentControl) (node instanceof SdContentControl ? node
							: null);
					if (ctrl != null) {
						ctrl.clearContentControlsIdAndContent(mapping);
					}
				}else{
					clearNestedControls(node, mapping);
				}
			}
			node = node.nextSibling();
		}
	}

	public void setTitle(String value) {
		
	}

	/**
	 * An empty value removes the cNvPr element, and with it the id and any other attributes, from
	 * the first nvSpPr that has one. A non-empty value creates nvSpPr at the front and cNvPr
	 * inside it when they are missing, then writes the tag attribute.
	 */
	public void setTag(String value) {
		if( StringUtils.isEmpty(value)){
			XdmNode child = this.getFirstChild();
			while( child != null){
				if( child.isElement() && child.getLocalName() == "nvSpPr"){
					XdmNode c = child.getFirstChild();
					while( c != null)
					{
						if( c.isElement() && "cNvPr".equals(c.getLocalName())){
							((XdmElement)child).removeChild(c);
							return;
						}
						c = c.getNextSibling();
					}
				}
				child = child.getNextSibling();
			}
		}
		else{
			XdmElement nvSpPr = XdmHelper.element(this, "nvSpPr");
			if( nvSpPr == null){
				nvSpPr = (XdmElement) this.getOwnerDocument().createElement("p", "nvSpPr", "http://schemas.openxmlformats.org/presentationml/2006/main");
				this.prependChild(nvSpPr);
			}
			XdmElement cNvPr = XdmHelper.element(nvSpPr, "cNvPr");
			if( cNvPr == null){
				cNvPr = (XdmElement) this.getOwnerDocument().createElement("p", "cNvPr", "http://schemas.openxmlformats.org/presentationml/2006/main");
				nvSpPr.appendChild(cNvPr);
			}
			cNvPr.setAttribute(SlideDocument.tagVal, value);
		}
	}

	@Override
	public String getTag() {
		// Returns at the first child that yields a tag. The checks run in this order:
		// nvSpPr/cNvPr, nvPicPr/cNvPr, the cell text for a tc element with a txBody child, then
		// the custom or frame tag for a tr element. A cNvPr that is found ends the search with
		// whatever its attribute lookup gives.
		XdmNode child = this.getFirstChild();
		while( child != null){
			if( child.isElement() && child.getLocalName() == "nvSpPr"){
				XdmNode c = child.getFirstChild();
				while( c != null)
				{
					if( c.isElement() && c.getLocalName() == "cNvPr"){
						XdmElement e = (XdmElement)c;
						return e.getAttributeValue(SlideDocument.tagVal);
					}
					c = c.getNextSibling();
				}
			}
			if( child.isElement() && child.getLocalName() == "nvPicPr"){
				XdmNode c = child.getFirstChild();
				while( c != null)
				{
					if( c.isElement() && c.getLocalName() == "cNvPr"){
						XdmElement e = (XdmElement)c;
						return e.getAttributeValue(SlideDocument.tagVal);
					}
					c = c.getNextSibling();
				}
			}
			// A cell counts as tagged only when its trimmed text starts with "$". For text "
			// $Revenue " the result is the custom tag if one is set, otherwise "$Revenue".
			if(this.getLocalName()=="tc" && child.isElement() &&
					child.getLocalName()=="txBody"){
				String txText=this.text();
				txText= txText!=null?txText.trim():"";
				if(StringUtils.isNotEmpty(txText) && txText.startsWith("$")){
					String customizedTag=getCustomTag();
					if(StringUtils.isNotEmpty(customizedTag)){
						return customizedTag;
					}else{
						return txText;
					}
				}
			}
			// A row takes the tag of its enclosing graphicFrame once any descendant control
			// carries a "$" tag. The result is kept in customTag so later calls return early. An
			// empty result is not treated as kept and is worked out again on the next call.
			if( this.getLocalName() == "tr" && child.isElement()){
				String tag = getCustomTag();
				if( StringUtils.isNotEmpty(tag))return tag;
				
				boolean hasCc = false;
				try {
					hasCc = hasChildCellControl(this);
				} catch (DataModelException e) {
					e.printStackTrace();
				}
				if( hasCc ) {
					tag = findGraphicFrameTag();
					setCustomTag(tag);
					return tag;
				}
			}
			child = child.getNextSibling();
		}
		return null;
	}
	
	/**
	 * Climbs the ancestors and stops at spTree. The first graphicFrame met decides the result: its
	 * nvGraphicFramePr/cNvPr tag, or "" when it has none. Reaching spTree or the root without a
	 * frame also yields "".
	 */
	private String findGraphicFrameTag(){
		XdmElement node = this.getParent();
		while( node !=null ){
			if( "spTree".equals(node.getLocalName())){
				break;
			}
			if( "graphicFrame".equals(node.getLocalName())){
				XdmNode c = node.getFirstChild();
				while( c != null)
				{ 
					if( c.isElement() && c.getLocalName() == "nvGraphicFramePr"){
						XdmNode c1 = c.getFirstChild();
						while( c1 != null)
						{
							if( c1.isElement() && c1.getLocalName() == "cNvPr"){
								XdmElement e = (XdmElement)c1;
								return e.getAttributeValue(SlideDocument.tagVal);	
							}
							c1 = c1.getNextSibling();
						}
					}
					
					c = c.getNextSibling();
				}
				break;
			}
			node = node.getParent();
		}
		return "";
	}

	/**
	 * Reads the embed attribute of blipFill/blip, the relationship id of the picture. Returns ""
	 * when the shape has no blip.
	 */
	public String getPicControlRId() {
		XdmNode child = this.getFirstChild();
		while( child != null){
			if( child.isElement() && child.getLocalName() == "blipFill"){
				XdmNode c = child.getFirstChild();
				while( c != null)
				{
					if( c.isElement() && c.getLocalName() == "blip"){
						XdmElement e = (XdmElement)c;
						return e.getAttributeValue(SlideDocument.embed);
					}
					c = c.getNextSibling();
				}
			}
			child = child.getNextSibling();
		}
		return "";
	}
	
	public String getTitle() {
		return "";
	}
		
	/**
	 * Same nvSpPr/cNvPr lookup as getTag but for any element, with no picture or table fallbacks,
	 * and with any "@" suffix cut off: "$a@3" becomes "$a". A cNvPr without the attribute is
	 * skipped rather than ending the search.
	 */
	public static String getSourceTag(XdmElement contentControl){
		XdmNode child = contentControl.getFirstChild();
		while( child != null){
			if( child.isElement() && child.getLocalName() == "nvSpPr"){
				XdmNode c = child.getFirstChild();
				while( c != null)
				{
					if( c.isElement() && c.getLocalName() == "cNvPr"){
						XdmElement e = (XdmElement)c;
						String s = e.getAttributeValue(SlideDocument.tagVal);
						if( s != null){
							int pos = s.indexOf("@");
							if( pos !=-1){
							    s = s.substring(0, pos);
							}
							return s;
						}
					}
					c = c.getNextSibling();
				}
			}
			child = child.getNextSibling();
		}
		return null; 
	}
	
	/**
	 * Depth-first walk that writes text into the first a:t found and empties every later one,
	 * skipping property elements. Until something has been written, the first p or r whose subtree
	 * held no a:t is remembered in result as the place to add a run. The recursion into a p runs
	 * before that check, so an empty run inside the paragraph is recorded rather than the
	 * paragraph itself.
	 */
	private void fillFirstTextRun(XdmNode elem, String text, RefObject result){
		XdmNode c = elem.firstChild();
		while( c != null )
		{
			if( c.isElement() ){
				
				String localName = c.getLocalName();
				if( localName.equals("p") || localName.equals("r")){
					fillFirstTextRun(c, text, result);			

						if( result.getEmptyP() == null ){
							if( !result.isSetted()){
								result.setEmptyP(c instanceof XdmNode ? c : null);
							}
						}						
				}
				else if( localName.equals("nvPr") || localName.equals("spPr") || localName.equals("bodyPr")
						|| localName.equals("endParaRPr") || localName.equals("rPr")
						|| localName.equals("nvSpPr") || localName.equals("cNvPr")
						|| localName.equals("cNvSpPr")){
					
				}
				
				else if( "t".equals(localName) ){ 
					if( ! result.isSetted() ){ 
						c.setInnerText(text);
						result.setSetted(true); 
					} 
					else{
						c.setInnerText("");
					}
				}
				else{
					fillFirstTextRun(c, text, result);		
				}
			}
			c = c.nextSibling();
		}
	}

	/**
	 * Collects a:r elements from the body at three depths: direct children, children of each p,
	 * and children of each p inside a tc. Deeper nesting is not searched. The body comes from
	 * getContent, so a shape without a txBody gives an empty list.
	 */
	public final List<XdmElement> getRelatedRuns(){
		List<XdmElement> runs = new ArrayList<XdmElement>();
		XdmNode c = getContent().getFirstChild();
		while (c != null) {
			if( c.isElement()){
				String localName = c.getLocalName();
				if( localName.equals("r")){
					runs.add((XdmElement)(c instanceof XdmElement ? c : null) );
				}
				else if( localName.equals("p")){
					XdmNode c1 = c.getFirstChild();
					while (c1 != null) {
						if( c1.isElement() && "r".equals(c1.getLocalName())){
							runs.add((XdmElement)(c1 instanceof XdmElement ? c1 : null) );
						}
						c1 = c1 instanceof XdmNode ? c1.getNextSibling() : null;
					}
				}
				else if( localName.equals("tc")){
					XdmNode c1 = c.getFirstChild();
					while (c1 != null) {
						if( c1.isElement() && "p".equals(c1.getLocalName())){
							XdmNode c2 = c1.getFirstChild();
							while (c2 != null) {
								if( c2.isElement() && "r".equals(c2.getLocalName())){
									runs.add((XdmElement)(c2 instanceof XdmElement ? c2 : null) );
								}
								c2 = c2 instanceof XdmNode ? c2.getNextSibling() : null;
							}
						}
						c1 = c1 instanceof XdmNode ? c1.getNextSibling() : null;
					}
				}
			}
			c = c instanceof XdmNode ? c.getNextSibling() : null;
		}
		return runs;
	}
	
	/**
	 * Path to the showingPlcHdr marker under nvSpPr. setText removes the marker once text is
	 * written, and isShowingPlchdr tests for it.
	 */
	private static final String[] showingPlaceholderPath = new String[] { "nvSpPr", "showingPlcHdr" };

	/**
	 * When there is no txBody, a new p:txBody is created but not appended, so edits to it do not
	 * reach the tree. Use getSdtContent when the body must exist.
	 */
	public final XdmElement getContent() {
		XdmElement sdtContent = XdmHelper.element(this, "txBody");
		if (sdtContent == null) {
			sdtContent = (XdmElement) this.getOwnerDocument().createElement("p",
					"txBody", "http://schemas.openxmlformats.org/presentationml/2006/main");
		}
		return sdtContent;
	}

	public final void setText(String value) {
		setText(value, null);
	}

	/**
	 * Tries the HTML converter first. If the converter reports HTML it processed, only the
	 * placeholder marker is dropped. Otherwise the value goes into the first a:t; when there is no
	 * a:t at all, a new a:r/a:t is added under the remembered empty paragraph or run.
	 */
	public final void setText(String value, XbrlUrlResolver images) {
		ParseResult result = SlideHtmlConverter.Parse(this, value,images);
		if (result != null && result.getIsHtml() && result.getProcessed()) {
			XdmElement placeHolderShowing = XdmHelper.Element(this,showingPlaceholderPath);
			if (placeHolderShowing != null) {
				placeHolderShowing.getParent().removeChild(placeHolderShowing);
			}
			return;
		}
		// Only the "&nbsp;" entity is turned into a plain space; other entities are left as
		// written.
		value = StringUtils.replace(value, "&nbsp;", " ");
		boolean setted = false;
		
		RefObject result2 = new RefObject(false, null);
		fillFirstTextRun(this, value, result2);
		setted = result2.isSetted();
		XdmNode emptyParagraph = result2.getEmptyP();
		result2.setSetted(false);
		if (!setted && emptyParagraph != null) {
			XdmElement emptyRun = (XdmElement) emptyParagraph.getOwnerDocument().createElement("a:r","http://schemas.openxmlformats.org/drawingml/2006/main");
			emptyParagraph.appendChild(emptyRun);
			XdmElement emptyText = (XdmElement) emptyParagraph.getOwnerDocument().createElement("a:t","http://schemas.openxmlformats.org/drawingml/2006/main");
			emptyRun.appendChild(emptyText);
			emptyText.setInnerText(value);
			setted = true;
		}
		XdmElement placeHolderShowing = XdmHelper.Element(this,showingPlaceholderPath);
		if (placeHolderShowing != null) {
			XdmElement e = (placeHolderShowing instanceof XdmElement) ? placeHolderShowing: null;
			if(e != null ){
				e.getParent().removeChild(e);
			}
		}
		// A whitespace-only value stops here, before any restyling, so clearing a control leaves
		// its run formatting as it was.
		if( StringUtils.isEmpty(value.trim())){
			return ;
		}
		
		// Template properties come from sdtEndPr/rPr, falling back to nvSpPr/rPr. When neither
		// exists, runs keep their own formatting.
		XdmElement rPr = XdmHelper.Element(this, endParaRunPropsPath);
		if( rPr == null ){
			rPr = XdmHelper.Element(this, runPropsPath);
		}
		if( rPr == null)
			return;
		
		XdmDocument doc = (XdmDocument) this.getOwnerDocument();
		List<XdmElement> runs = getRelatedRuns();
		// Each run gets its own deep copy of the template rPr, placed first. If the run had an rPr
		// of its own, that one is removed. Its rFonts element is moved into the copy when the
		// template has none, so per-run fonts survive.
		for( XdmElement run : runs ){
			XdmElement old = XdmHelper.element(run, "rPr");
			try {
				XdmNode imported = doc.importNode(rPr, true);
				XdmElement newRPr = (XdmElement) ((imported instanceof XdmElement) ? imported : null);
				if(  old != null ){
					run.removeChild(old);
					XdmElement oldFonts = old.element(SlideDocument.rFonts);
					XdmElement newFonts = newRPr != null ? newRPr.element(SlideDocument.rFonts):null;
					if( newRPr != null && newFonts == null && oldFonts != null){
						newRPr.appendChild(oldFonts);
					}
				}
				run.prependChild(newRPr);
			} catch (DataModelException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Variant of setText that writes the value the same way but builds the fallback run in the
	 * PresentationML namespace. It also keeps "&nbsp;" as written and does not restyle runs.
	 */
	public final void setText_old(String value) {
		ParseResult result = SlideHtmlConverter.Parse(this, value, null);
		if (result != null && result.getIsHtml() && result.getProcessed()) {
			XdmElement placeHolderShowing = XdmHelper.Element(this,
					showingPlaceholderPath);
			if (placeHolderShowing != null) {
				placeHolderShowing.getParent().removeChild(placeHolderShowing);
			}
			return;
		}
		boolean setted = false;
		XdmNode emptyParagraph = null;
		RefObject result2 = new RefObject(false, null);
		fillFirstTextRun(this, value, result2);
		setted = result2.isSetted();
		emptyParagraph = result2.getEmptyP();
		if (!setted && emptyParagraph != null) {
			XdmElement emptyRun = (XdmElement) emptyParagraph.getOwnerDocument()
					.createElement("p:r", "http://schemas.openxmlformats.org/presentationml/2006/main");
			emptyParagraph.appendChild(emptyRun);
			XdmElement emptyText = (XdmElement) emptyParagraph.getOwnerDocument()
					.createElement("p:t", "http://schemas.openxmlformats.org/presentationml/2006/main");
			emptyRun.appendChild(emptyText);
			emptyText.setInnerText(value);
			setted = true;
		}
		result2.reset();
		XdmElement placeHolderShowing = XdmHelper.Element(this,
				showingPlaceholderPath);
		if (placeHolderShowing != null) {
			XdmElement e = (placeHolderShowing instanceof XdmElement) ? placeHolderShowing
					: null;
			if (e != null) {
				e.getParent().removeChild(e);
			}
		}
	}

	/**
	 * Returns the tag with any "@" suffix removed, e.g. "$item@2" gives "$item", or null when
	 * there is no tag. It goes through getTag, so table cells and rows are covered too.
	 */
	public String getSourceTag() {
		String tag = this.getTag();
		if( tag != null){
			int pos = tag.indexOf("@");
			if( pos !=-1){
			    tag = tag.substring(0, pos);
			}
		}
		return tag;
	}

	@Override
	public String getId() {
		XdmNode child = this.getFirstChild();
		while( child != null){
			if( child.isElement() && child.getLocalName() == "nvSpPr"){
				XdmNode c = child.getFirstChild();
				while( c != null)
				{
					if( c.isElement() && c.getLocalName() == "cNvPr"){
						XdmElement e = (XdmElement)c;
						return e.getAttributeValue(SlideDocument.tagId);
					}
					c = c.getNextSibling();
				}
			}
			child = child.getNextSibling();
		}
		return null;
	}

	private static final String[] runPropsPath = new String[] { "nvSpPr","rPr" };
	private static final String[] endParaRunPropsPath = new String[] {"sdtEndPr", "rPr" };
	/**
	 * Used by removeTextStyle to reach the run properties held under a paragraph's pPr.
	 */
	private static final String[] paragraphPropsPath = new String[] { "pPr","rPr" };

	/**
	 * Removes bold, color and underline from run properties at every level below element: the
	 * nvSpPr/rPr of an sp, the pPr/rPr of each p and the rPr of each r. An sp is only descended
	 * through its txBody; other elements are simply descended.
	 */
	public void removeTextStyle(XdmElement element) {
		String localName = element.getLocalName();
		if ("sp".equals(localName)) {
			removeRunFormatting(XdmHelper.Element(element, runPropsPath));
		
			XdmElement txtbody = XdmHelper.element(element, "txBody");
			if (txtbody == null)
				return;
			for (XdmElement e : txtbody.elements()) {
				removeTextStyle(e);
			}
			return;
		}else if ("p".equals(localName)) {
			removeRunFormatting(XdmHelper.Element(element, paragraphPropsPath));
			for (XdmElement e : element.elements()) {
				removeTextStyle(e);
			}
			return;
		}
		else if ("r".equals(localName)) {
			removeRunFormatting(XdmHelper.element(element, "rPr"));
			return;
		}

		for (XdmElement e : element.elements()) {
			removeTextStyle(e);
		}
	}
	

	/**
	 * Removes only the b, color and u children; all other run properties stay. A null rPr is
	 * ignored.
	 */
	private static void removeRunFormatting(XdmElement rPr) {
		if (rPr != null) {
			XdmElement b = XdmHelper.element(rPr, "b");
			XdmElement color = XdmHelper.element(rPr, "color");
			XdmElement u = XdmHelper.element(rPr, "u");
			if (b != null)
				rPr.removeChild(b);
			if (color != null)
				rPr.removeChild(color);
			if (u != null)
				rPr.removeChild(u);
		}
	}

	/**
	 * A blank id is stored as an empty attribute rather than removed. Inside an nvSpPr, the first
	 * cNvPr gets the id and the method returns. An nvSpPr without a cNvPr gets a new p:cNvPr that
	 * holds only the id. With no nvSpPr, nothing is written.
	 */
	public void setId(String s ) {
		if( StringUtils.isBlank(s))
			s = "";
		XdmNode child = this.getFirstChild();
		while( child != null){
			if( child.isElement() && child.getLocalName() == "nvSpPr"){
				XdmNode c = child.getFirstChild();
				while( c != null)
				{
					if( c.isElement() && c.getLocalName() == "cNvPr"){
						XdmElement e = (XdmElement)c;
						e.setAttribute(SlideDocument.tagId, s);
						return;
					}
					c = c.getNextSibling();
				}
				XdmElement e = (XdmElement) child.getOwnerDocument().createElement("p:cNvPr","http://schemas.openxmlformats.org/presentationml/2006/main");
				e.setAttribute(SlideDocument.tagId, s);
				child.appendChild(e);
			}
			child = child.getNextSibling();
		}
	}
	
	/**
	 * Only the first row is used. Having more than one row is logged as an error, together with
	 * this control's id.
	 */
	public SdRow getTargetRow() {
		List<SdRow> children = XdmHelper.GetTypedChildren(this, "tr");
		if( children != null && children.size() > 0){
			if( children.size() > 1){
				LoggingService.Error("ContentControl  contain  more rows: " + this.getId());
			}
			return children.get(0);
		}
		return null;
	}
	
	@Override
	public String text() {
		// Concatenates text from element children other than tcPr, with no separators between
		// paragraphs. The skip list of property elements applies only from the grandchildren down,
		// so a top-level nvSpPr is still searched for text.
		StringBuilder sb = new StringBuilder();
		XdmNode child = this.getFirstChild();
		while( child != null){
			if( child.getNodeNature() == 2 &&  child.getLocalName() != "tcPr"){
				appendTextOf(child, sb);
			}
			child = child.getNextSibling();
		}
		return sb.toString();
	}	
	
	private void appendTextOf(XdmNode parent, StringBuilder sb) {
		XdmNode child = parent.getFirstChild();
		while( child != null){
			switch(child.getNodeNature()){
			case 2:
				String localName=child.getLocalName();
				if( localName == "p" || localName == "r"){
					appendTextOf(child, sb);
				}
				else if( localName == "nvSpPr" || localName == "spPr" ||
						localName == "bodyPr" || localName == "rPr" ||
						localName == "lstStyle" || localName == "endParaRPr"){
				}
				else{
					appendTextOf(child, sb);
				}
				break;
			case 7:
				sb.append(child.getInnerText());
				break;
			}
			child = child.getNextSibling();
		} 
	}
		
	@Override
	public String getInnerText() {
		return this.text();
	} 
				

	
	/**
	 * True only for strict ancestors, compared by identity; the control is not its own descendant.
	 */
	public boolean isDecedantOf(XdmElement ancestor) {
		XdmElement node = this.getParent();
		while (node != null) {
			if (node == ancestor) {
				return true;
			}
			node = node.getParent();
		}
		return false;
	}

	public boolean isShowingPlchdr() {
		if (XdmHelper.Element(this, showingPlaceholderPath) != null) {
			return true;
		}
		return false;
	}

	private static String[] placeholderDocPartPath = new String[] {"nvSpPr", "placeholder", "docPart"};
	
	public WdPlaceholderText getPlaceholderText() {
		// The val of docPart names a placeholder in the owner document. That document must be a
		// SlideDocument for the cast to succeed.
		XdmElement docPart = XdmHelper.Element(this, placeholderDocPartPath);
		if( docPart != null) {
			return ((SlideDocument) getOwnerDocument()).getPlaceholder(
					docPart.getAttributeValue(XdmConstants.val));
		}else {
			return null;
		}
	}
	
	public String getPlaceholderTextValue() {
		WdPlaceholderText val = getPlaceholderText();
		return val != null ? val.getValue() : "";
	}
	private Fact _targetFact;

	public Fact getTargetFact() {
		return _targetFact;
	}

	public void setTargetFact(Fact value) {
		_targetFact = value;
	}

	private SdRange _range;

	public SdRange getRange() {
		// Built on the first request and reused afterwards.
		if (_range == null) {
			_range = new SdRange(this);
		}
		return _range;
	}

	/**
	 * 获取指定tag所对应的SdContentControl 包括嵌套的
	 */
	public List<SdContentControl> getContentControls(BasicNode parent, String tag) throws DataModelException {
		// Collects every descendant control whose tag equals tag, including controls nested inside
		// a match. For "$" tags, when this control has a slide, the tag is first swapped for the
		// mapping entry's name and stored as that control's custom tag. Such controls therefore
		// match by their mapping name, and cells and rows return that name from getTag afterwards.
		List<SdContentControl> childCtrls = new ArrayList<SdContentControl>();
		BasicNode node = parent.firstChild();
		while (node != null) {
			if (node.isElement()) {
				if (node instanceof SdContentControl) {
					SdContentControl ctrl2 = (SdContentControl) node;// 普通SdContentControl
					String ctrltag = ctrl2.getTag();
					if( StringUtils.isNotEmpty(ctrltag) && ctrltag.startsWith("$") && this.slide != null){
						DocumentMapping mapping = this.slide.getOwnerDocument().getMapping();
						
						IMapInfo mapItem = mapping.getMapping(ctrltag);
						if( mapItem != null && 
								StringUtils.isNotEmpty(mapItem.getName())){
							ctrltag = mapItem.getName();
							ctrl2.setCustomTag(ctrltag);
						}
					}
					if (tag.equals(ctrltag)) {
						childCtrls.add(ctrl2);
					}
					List<SdContentControl> add = getContentControls(node, tag);
					if( add != null && add.size() > 0 ){ // 嵌套  
						childCtrls.addAll(add);
					}
				} else {
					List<SdContentControl> nested = getContentControls(node, tag);
					if( nested != null && nested.size() > 0 ){
						childCtrls.addAll(nested);
					}
				}
			}
			node = node.nextSibling();
		}
		return childCtrls;
	}

	public SdContentControl getContentControl(String tag)
			throws DataModelException {
		// Depth-first search for the first descendant control whose tag is exactly tag. Only
		// non-control elements are searched inside; a child control that does not match is not
		// opened. An empty tag gives null.
		if( StringUtils.isEmpty(tag)) return null;
		BasicNode node = this.firstChild();
		while (node != null) {
			if (node.isElement()) {
				if (node instanceof SdContentControl) {
					SdContentControl ctrl2 = (SdContentControl) node;// 普通SdContentControl
					String ctrltag = ctrl2.getTag();
					if (tag.equals(ctrltag)) {
						return ctrl2;
					}
				} else {
					SdContentControl ctrl2 = getContentControl(node, tag);
					if( ctrl2 != null ){
						return ctrl2;
					}
				}
			}
			node = node.nextSibling();
		}
		return null;
	}

	public SdContentControl getContentControl(BasicNode parent, String tag)
			throws DataModelException {
		// Same search as getContentControl(tag), but starting from parent. A null parent also
		// gives null.
		if( StringUtils.isEmpty(tag) || parent == null ) return null;
		BasicNode node = parent.firstChild();
		while (node != null) {
			if (node.isElement()) {
				if (node instanceof SdContentControl) {
					SdContentControl ctrl2 = (SdContentControl) node;// 普通SdContentControl
					String ctrltag = ctrl2.getTag();
					if (tag.equals(ctrltag)) {
						return ctrl2;
					}
				} else {
					SdContentControl ctrl2 = getContentControl(node, tag);
					if( ctrl2 != null ){
						return ctrl2;
					}
				}
			}
			node = node.nextSibling();
		}
		return null;
	}

	/**
	 * 递归调用
	 * 
	 * @throws DataModelException
	 */
	public boolean hasChildCellControl(BasicNode parent)
			throws DataModelException {
		// True when some descendant control, reached without passing through another control, has
		// a custom tag or else a tag that starts with "$". A custom tag of "" is still used and
		// blocks the fallback to getTag.
		if( parent == null ) return false;
		BasicNode node = parent.firstChild();
		while (node != null) {
			if (node.isElement()) {
				if (node instanceof SdContentControl) {
					SdContentControl ctrl2 = (SdContentControl) node;// 普通SdContentControl
					String ctrltag = ctrl2.getCustomTag();
					if( ctrltag == null){
						ctrltag = ctrl2.getTag();
					}
					if (StringUtils.isNotEmpty(ctrltag) && ctrltag.startsWith("$")){
						return true;
					}
				} else {
					if( hasChildCellControl(node)){
						return true;
					}
				}
			}
			node = node.nextSibling();
		}
		return false;
	}
	private SdContentControlType _ccType;

	public SdContentControlType getControlType() {
		// Decided once and cached. The first child of nvSpPr named comboBox, text, picture, date
		// or dropDownList sets the type; otherwise the type is rich text.
		if (_ccType == null) {
			_ccType = SdContentControlType.wdContentControlRichText;
			XdmElement nvSpPr = XdmHelper.element(this, "nvSpPr");
			if( nvSpPr != null){
				XdmNode child = nvSpPr.getFirstChild();
				while( child != null){
					if( child.isElement()){
						String s1 = child.getLocalName();
						if ("comboBox".equals(s1)) {
							_ccType = SdContentControlType.wdContentControlComboBox;
							return _ccType;
						} else if ("text".equals(s1)) {
							_ccType = SdContentControlType.wdContentControlText;
							return _ccType;
						} else if ("picture".equals(s1)) {
							_ccType = SdContentControlType.wdContentControlPicture;
							return _ccType;
						} else if ("date".equals(s1)) {
							_ccType = SdContentControlType.wdContentControlDate;
							return _ccType;
						} else if ("dropDownList".equals(s1)) {
							_ccType = SdContentControlType.wdContentControlDropdownList;
							return _ccType;
						}
					}
					child = child.getNextSibling();
				}
			}			
		}
		return _ccType;
	}

	@Override
	public int getContentType(boolean b) {
		// Returns 1 when the flattened text is empty and 0 otherwise.
		if( StringUtils.isEmpty(text()))return 1;
		return 0;
	}

	public String value(String attrName) {
		return attrName;
	}

	@Override
	public IContentControl getParentControl() {
		return null;
	}

	@Override
	public IContentControl findContentControl(String tag) {
		return null;
	}

	/**
	 * Cache for getTargetCell: null means not looked up yet, and SdCell.NULL means looked up with
	 * no cell found.
	 */
	private Object _targetCell;
	public SdTable getOwnerTable(){
		// Finds the nearest SdTable ancestor at any depth, or null outside tables.
		XdmElement node = getParent();
		while( node != null ){
			if( node instanceof SdTable){
				SdTable table = (SdTable) node;
				if( table !=null ){
					return table;
				}
			}
			node = node.getParent();
		}
		return null;
	}
	
	public boolean isRichFormat() {
		// True when a tbl or drawing element appears anywhere below, or when this element or any
		// descendant has at least two direct p children with non-blank text. For example, a txBody
		// with paragraphs "A" and "B" makes the control rich; "A" plus an empty paragraph does
		// not.
		boolean multiParas = false;
		int paraCounter = 0;
		XdmNode node = (XdmNode) this.getFirstChild();
		while (node != null) {
			if( node.isElement() ){
				String s = node.getLocalName();
				if( "tbl".equals(s) || "drawing".equals(s)){
					return true;
				}
				else{
					if( paraCounter < 3 && "p".equals(s) && !StringUtils.isEmpty(node.getInnerText().trim())){
						paraCounter++;
					}
				}
			}
			if( isRichFormat(node)){
				return true;
			}
			node = (XdmNode) node.getNextSibling();
		}
		if( paraCounter > 1){
			multiParas = true;
		}
		return multiParas; 
	}

	boolean isRichFormat(XdmNode parent) {
		boolean multiParas = false;
		int paraCounter = 0;
		XdmNode node = (XdmNode) parent.getFirstChild();
		while (node != null) {
			if( node.isElement() ){
				String s = node.getLocalName();
				if( "tbl".equals(s) || "drawing".equals(s)){
					return true;
				}
				else{
					if( paraCounter < 3 && "p".equals(s) && !StringUtils.isEmpty(node.getInnerText().trim())){
						paraCounter++;
					}
				}
			}
			if( isRichFormat(node)){
				return true;
			}
			node = (XdmNode) node.getNextSibling();
		}
		if( paraCounter > 1){
			multiParas = true;
		}
		return multiParas; 
	}
	public String toText() {
		return buildText(true);
	}
	
	public String toText(boolean hasListStr){
		return buildText(hasListStr);
	}
	


	private String buildText(boolean hasListStr){
		// With list paragraphs, the paragraphs are joined one per line with their list label in
		// front. After a paragraph ending in '\r' the separator is just "\n", so that break
		// becomes "\r\n" instead of doubling. Otherwise the range text is used: the two prompt
		// strings become "", and MACROBUTTON field text is reduced to its marked choices.
		SdRange range = this.getRange();
		boolean hasList = range.getListParagraphs().size() > 0;
		if( hasList ){
			StringBuilder sb = new StringBuilder();
			List<SdParagraph> paras = range.getParagraphs();
			for( SdParagraph p : paras){
				SdListFormat lf = p.getRange().getListFormat();
				String text = p.getRange().getText();
				if( sb.length() != 0){
					if( sb.charAt(sb.length()-1)=='\r'){
						sb.append("\n");
					}
					else{
						sb.append(XbrlEnviroment.NewLine);
					}
				}
				if( lf != null && !StringUtils.isEmpty(lf.getListString())){
					sb.append(lf.getListString());
				}
				sb.append(text);
			}
			return sb.toString();
		}
		String text = range.getText();
		//单击输入
		if("单击输入".equals(text) || "请选择".equals(text))	return "";
		
		// Quick check before trimming: only text longer than 32 characters whose first or second
		// character is 'M' can be a MACROBUTTON field result.
		if( text.length() > 32 && (text.charAt(0) == 'M' || text.charAt(1) == 'M')){
			String trimmed = text.trim();
			if(trimmed.startsWith("MACROBUTTON")){
				String value = null;
				// Each piece left after splitting on "MACROBUTTON" is scanned for character 8730.
				// The word after each occurrence, up to the next space, is taken, and all such
				// words are joined by tabs. For example, that character before "Yes" and again
				// before "No" gives "Yes\tNo"; finding none gives "".
				String values[] = StringUtils.splitByWholeSeparator(trimmed, "MACROBUTTON");
				for( String s : values){
					int pos1 = s.indexOf(8730);
					while( pos1 != -1 ){
						int pos2 = s.indexOf(' ', pos1 + 1);
						String value1 = null;
						if( pos2 > pos1){
							value1 = s.substring(pos1 + 1, pos2).trim();
						}else{
							value1 = s.substring(pos1 + 1);
						}
						if( value == null ){
							value = value1;
						}else {
							value += "\t" + value1;
						}
						pos1 = s.indexOf(8730, pos2);
						if( pos2 == -1)
							break;
					}
				}
				return value == null ? "" : value;
			}
		}
		// Paragraph ends inside the range text are '\r'. They are widened to "\r\n" when the range
		// has paragraphs.
		if(range.getParagraphs().size() > 0){
			return text.replace("\r", "\r\n");
		}
		return text;
	}

	
	public String toHtml(){
		// Rich content (tables, drawings or several non-blank paragraphs) goes through the HTML
		// converter; plain content is returned as text.
		if( this.isRichFormat()){
			return SlideOpenXml2Html.ToHtml(this);
		}
		return this.toText();
	}
	
	public SdCell getParentCell() {
		// Looks at most two levels up, as in tc > txBody > control; a cell any further up is not
		// found.
		XdmElement parent = this.getParent();
		if (parent instanceof SdCell) {
			return (SdCell) parent;
		} else if (parent != null) {
			parent = parent.getParent();
			if (parent instanceof SdCell) {
				return (SdCell) parent;
			}
		}
		return null;
	}

	public SdCell getTargetCell() {
		// Prefers a cell around the control; otherwise a control that wraps exactly one tc uses
		// that cell. With zero or several tc children, SdCell.NULL is cached, so later calls
		// return null without searching again, even if the tree changes.
		if( _targetCell == null){
			SdCell cell = this.getParentCell();
			if( cell != null){
				_targetCell = cell;
				return cell;
			}
			List<SdCell> cells = XdmHelper.GetTypedChildren(this, "tc");
			if( cells.size() == 1){
				SdCell ret = cells.get(0);
				_targetCell = ret;
				return ret;
			}else {
				_targetCell = SdCell.NULL;
				return null;
			}
		}
		else{
 			if( _targetCell == SdCell.NULL)return null;
 			return (SdCell) _targetCell;
		}
	}
	
	@Override
	public String toString(){
		return this.getInnerText();
	}

	public boolean isLogicDecedantOf(XdmElement ancestor) {
		// Besides real ancestry, a control in a vertically merged cell also counts as under
		// ancestor when SdCell.isLogicDecedantOf says that cell logically belongs to it.
		XdmElement node = this.getParent();
		while (node != null) {
			if (node == ancestor) {
				return true;
			}
			node = node.getParent();
		}
		
		SdCell tc = this.getTargetCell();
		boolean result = false;
		if( tc != null && tc.getVerticalMergeType() != VerticalMergeType.None){
			return tc.isLogicDecedantOf(ancestor, false);
		}
		return result;
	}

	public String toText(MapItemType item) {
		// Checkbox items read their choices through the MACROBUTTON path on the trimmed range
		// text; every other item uses toText.
		if( item!=null ){
			if( item.getControlType() == ControlType.ConfirmCheckbox || item.getControlType() == ControlType.CustomCheckbox){
				return extractCheckboxText(this.getRange());
			}
		}
		return toText();
	}
	
	private String extractCheckboxText(SdRange range) {
		// Same steps as the non-list path of buildText, except that the text is trimmed before any
		// test.
		String text = range.getText().trim();
		//单击输入
		if("单击输入".equals(text))	return "";
		if("请选择".equals(text))	return "";
		
		if( text.length() > 32 && (text.charAt(0) == 'M' || text.charAt(1) == 'M')){
			text = text.trim();
			if(text.startsWith("MACROBUTTON")){
				String value = null;
				String values[] = StringUtils.splitByWholeSeparator(text, "MACROBUTTON");
				for( String s : values){
					int pos1 = s.indexOf(8730);
					while( pos1 != -1 ){
						int pos2 = s.indexOf(' ', pos1 + 1);
						String value1 = null;
						if( pos2 > pos1){
							value1 = s.substring(pos1 + 1, pos2).trim();
						}else{
							value1 = s.substring(pos1 + 1);
						}
						if( value == null ){
							value = value1;
						}else {
							value += "\t" + value1;
						}
						pos1 = s.indexOf(8730, pos2);
						if( pos2 == -1)
							break;
					}
				}
				return value == null ? "" : value;
			}
		}
		if(range.getParagraphs().size() > 0){
			return text.replace("\r", "\r\n");
		}
		return text;
	}

	@Override
	public boolean isVanish() {
		// Hidden only when nvSpPr/rPr/vanish is present with val missing, empty or "1", and
		// endParaRPr/rPr/vanish is either missing or also on. An explicit "0" there, or any other
		// value (which is printed), leaves the control visible.
		String[] path = vanishPath;
		XdmElement vnode = XdmHelper.Element(this, path);
		if (vnode != null) {
			String val = vnode.getAttributeValue(SlideDocument.val);
			if (StringUtils.isEmpty(val) || "1".equals(val)) {//缺省为1，if val存在
				//检查段最后一个隐藏
				 path = new String[] { "endParaRPr", "rPr", "vanish" };
				 vnode = XdmHelper.Element(this, path);
				 if( vnode == null){
					 return true;
				 }
				 String val1 = vnode.getAttributeValue(SlideDocument.val);
				if (StringUtils.isEmpty(val1) || "1".equals(val1)) {
					return true;
				} else if ("0".equals(val1)) {
					return false;
				} else {
					System.out.println("WdContentControl.isVanish ?" + val
							+ " " + val1);
				}
			}
		}
		return false;
	}
	
	private static final String[] vanishPath = new String[] { "nvSpPr", "rPr", "vanish"};

	public boolean isCellControl() {
		// Decided by the first element child alone: true only when it is a tc.
		XdmNode child = (XdmNode) getFirstChild();
		while(child != null){
			if( child.isElement()){
				String name = child.getLocalName();
				if( name.equals("tc")){
					return true;
				}
				else{
					return false;
				}
			}
			child = (XdmNode) child.getNextSibling();
		}
		return false;
	}

	public SdCell getControlCell() {
		// Searches down first, for a direct SdCell child or one directly inside a txBody child.
		// Then it searches up through the ancestors and stops at the first SdRow.
		XdmNode child = getFirstChild();
		while(child != null){
			if( child.isElement()){
				if( child instanceof SdCell){
					return (SdCell) child;
				}
				String name = child.getLocalName();
				if( "txBody".equals(name)){
					XdmNode child1 = child.getFirstChild();
					while( child1 != null)
					{
						if( child1 instanceof SdCell){
							return (SdCell) child1;
						}
						child1 = child1.getNextSibling();
					}
				}
			}
			child = child.getNextSibling();
		}
		XdmElement parent = this.getParent();
		while( parent!=null){
			if( parent instanceof SdCell){
				return (SdCell) parent;
			}
			if( parent instanceof SdRow){
				break;
			}
			parent = parent.getParent();
		}
		return null;
	}

	public boolean inCell() {
		// Checks only the parent and grandparent, matching getParentCell.
		XdmElement parent = this.getParent();
		if( parent != null && parent instanceof SdCell){
			return true;
		}
		if( parent != null){
			parent = parent.getParent();
		}
		if( parent != null && parent instanceof SdCell){
			return true;
		}
		return false;
	}

	public String instrText() {
		// Concatenates the inner text of the instrText elements that XdmHelper.GetTypedChildren
		// returns, with no separator.
		StringBuilder sb = new StringBuilder();
		List<XdmElement> nodes = XdmHelper.GetTypedChildren(this, "instrText");
		for( XdmElement node : nodes){
			sb.append(node.getInnerText());
		}
		return sb.toString();
	}
}
