/*
 * Wraps a WordprocessingML style element as an XdmElement and answers style questions by reading
 * its child elements, falling back along the basedOn chain when a value is missing. The name,
 * outline level and numbering level are read together by loadProperties, guarded by the init flag,
 * and cached in fields. The numId, style type, basedOn id, heading flag and candidate-children map
 * are each cached lazily by their own getter. Inherited lookups resolve basedOn ids through the
 * parent WdStyles, so they find nothing when the element has another parent. Setters edit the
 * child elements directly, and isEqual compares two styles child by child, recursing into nested
 * children.
 */
package org.dalvibex.word.tagging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.utils.WdMeasure;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class WdStyle extends XdmElement {

	public WdStyle(String prefix, String localName, String namespaceURI,
			XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	
	/**
	 * 段落的大纲级别
	 */
	private int _outlineLvl = -1;
	/**
	 * 段落的编号层级
	 */
	private int ilvl = -1;
	/**
	 * 根据名称判断的层次
	 */
	private int _nameLvl = -1;
	private static final long serialVersionUID = 1L;

	private String _name;
	/**
	 * Set at the start of loadProperties so the name and level fields are read at most once, even
	 * when parsing throws partway.
	 */
	private boolean init;

	/**
	 * Local names of the WordprocessingML toggle run properties, such as bold and italic.
	 */
	private static Set<String> toggleProps = new HashSet<String>();
	static {
		toggleProps.add("b");
		toggleProps.add("bCs");
		toggleProps.add("caps");
		toggleProps.add("emboss");
		toggleProps.add("i");
		toggleProps.add("iCs");
		toggleProps.add("imprint");
		toggleProps.add("outline");
		toggleProps.add("shadow");
		toggleProps.add("smallCaps");
		toggleProps.add("strike");
		toggleProps.add("vanish");
	}

	
	/**
	 * -2 means not yet read, and -1 means read but no numId was present, so a style without
	 * numbering is not searched again.
	 */
	private int _numId = -2;
	
	private static String[] numIdPath = new String[]{ "pPr","numPr","numId"};
	/**
	 * 获取段落的numId
	 * @return
	 */
	public int getNumId()
	{
		// The first call replaces the sentinel with -1 before the lookup, so a missing
		// pPr/numPr/numId path leaves -1 cached.
		if( this._numId== -2 )
		{
			this._numId = -1;
			
			XdmElement e = XdmHelper.element(this, numIdPath);
			if( e != null )
			{
				// The val text is parsed with -1 passed to Int32.parse as the fallback value.
				this._numId = Int32.parse(e.getAttributeValue(XdmConstants.val),-1);
			}
		}
		
		return this._numId ;
	}
	
	
	/**
	 * 获取段落的numId
	 * @param isInheritance TRUe 获取继承的NumID
	 * @return
	 */
	public int getNumId(boolean isInheritance)
	{
		// With inheritance, each base style is asked for its own numId until one is not -1; for
		// example, if A has none and is based on B with numId 3, the result is 3.
		int numId = this.getNumId();
		
		if( numId == -1 && isInheritance)
		{
			WdStyle parentStyle = this.getBaseOnStyle();
			while( parentStyle != null)
			{
				numId = parentStyle.getNumId();
				
				if( numId != -1)
					break;
				
				parentStyle = parentStyle.getBaseOnStyle();
			}
		}
		return numId ;
	}

	/**
	 * 获取段落的大纲级别
	 * 
	 * @return
	 */
	public int getOutlineLvl() {
		
		// Loads all cached properties on first use; a parse failure is printed, and whatever was
		// read before the failure is returned.
		if( !this.init)
		{
			try {
				this.loadProperties();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (DataModelException e) {
				e.printStackTrace();
			}
		}
		
		return this._outlineLvl;
	}

	public void setOutlineLvl(int value) {
		// pPr is created as the first child when absent, so the outlineLvl edit always has a
		// container.
		XdmElement pPr = XdmHelper.element(this, "pPr");
		if (pPr == null) {
			pPr = this.getOwnerDocument().createElement("w", "pPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			this.prependChild(pPr);
		}

		XdmElement oe = XdmHelper.element(pPr, "outlineLvl");
		// -1 removes the outlineLvl element. Any other value creates it as the first child of pPr
		// if needed and writes val. The cached _outlineLvl field is left as it is.
		if (value == -1) {
			if (oe != null) {
				oe.getParent().removeChild(oe);
			}
		} else if( value != -1){

			if (oe == null) {
				
				oe = this.getOwnerDocument().createElement("w", "outlineLvl", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				
				pPr.prependChild(oe);
			}

			oe.setAttribute(WordDocument.val, Integer.toString(value));
		}

	}

	public void removeNumPr() {
		// Removes only the numPr under pPr; a numPr placed directly under the style element is
		// left in place.
		XdmElement pPr = XdmHelper.element(this, "pPr");
		if (pPr != null) {
			XdmElement numPr = pPr.element(WordDocument.numPr);
			if (numPr != null) {
				pPr.removeChild(numPr);
			}
		}
	}

	private StyleType _styleType;

	public StyleType getStyleType() {
		// A null or None cache is re-read on each call. A type attribute outside the four known
		// values leaves the field unchanged, so the getter returns it as it was.
		if (_styleType == null || _styleType == StyleType.None) {
			String t = this.getAttributeValue(XdmConstants.type);
			if ("paragraph".equals(t)) {
				this._styleType = StyleType.Paragraph;
			} else if ("character".equals(t)) {
				this._styleType = StyleType.Character;
			} else if ("table".equals(t)) {
				this._styleType = StyleType.Table;
			} else if ("numbering".equals(t)) {
				this._styleType = StyleType.Numbering;
			}
		}
		return _styleType;
	}
	
	public String getStyleId()
	{
		return this.getAttributeValue(XdmConstants.styleId);
	}

	// 大纲级别
	public int getLevel() {

		if( !this.init)
		{
			try {
				this.loadProperties();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (DataModelException e) {
				e.printStackTrace();
			}
		}
		// The priority order is the outline level, then the level from a "heading N" name, then
		// the numbering ilvl; for example, a style named "heading 3" with no outlineLvl gives 2.
		return this._outlineLvl !=-1 ? this._outlineLvl :  this._nameLvl != -1 ? this._nameLvl : this.ilvl;
	}
	

	private void loadProperties() throws NumberFormatException,
			DataModelException {
		
		if(this.init)
			return;
		
		// Set before reading, so a recursive or repeated call returns at once instead of
		// re-parsing.
		this.init = true;

		// 读取属性
		XdmNode chld = this.getFirstChild();

		WdStyle basedStyle = null;
		while (chld != null) {
			if (chld.isElement()) {
				String localName = chld.getLocalName();

				if ("name".equals(localName)) {
					this._name = chld.getAttributeValue(WordDocument.val);
				} else if ("pPr".equals(localName)) {
					// pPr
					for (XdmNode pPr = chld.getFirstChild(); pPr != null; pPr = pPr
							.getNextSibling()) {
						if (pPr.isElement()) {
							if ("outlineLvl"
									.equals(((XdmElement) pPr)
											.getLocalName())) {
								// Integer.valueOf throws NumberFormatException on a missing or
								// non-numeric val; the public getters catch it.
								this._outlineLvl = Integer.valueOf(pPr
										.getAttributeValue(WordDocument.val));
							} else if ("numPr".equals(((XdmElement) pPr).getLocalName())) {
								XdmElement ilvlElement = XdmHelper.element((XdmElement) pPr, "ilvl");
								if (ilvlElement != null)
									this.ilvl = Integer.valueOf(ilvlElement.getAttributeValue(WordDocument.val));
							}
						}
					}
				}else if( "numPr".equals(localName))
				{
					for (XdmNode pPr = chld.getFirstChild(); pPr != null; pPr = pPr
							.getNextSibling()) {
						if (pPr.isElement()) {
							if ("ilvl".equals( ((XdmElement) pPr).getLocalName())) {

								this.ilvl = Integer.valueOf(pPr.getAttributeValue(WordDocument.val));
							}
						}
					}
					
				} else if ("basedOn".equals(localName)) {
					// The nesting argument of 0 only starts the depth counter. A base style of a
					// different style type resolves to null, so nothing is inherited from it.
					basedStyle = this.getBaseOnStyle(chld
							.getAttributeValue(WordDocument.val), 0);
				}
			}
			chld = chld.getNextSibling();
		}
		//如果大纲级别未设置，则从基础样式获取。
		if (basedStyle != null) {
			// The base style's getOutlineLvl runs its own loadProperties, so the outline level is
			// inherited through the whole chain.
			if (this._outlineLvl == -1)
				this._outlineLvl = basedStyle.getOutlineLvl();
		}
		
		if( this._name != null && this._name.startsWith("heading ")){
			// For "heading 1 Char", the text after "heading" trims to "1 Char"; the space at index
			// 1 cuts it to "1", which gives _nameLvl 0.
			String levelText = this._name.substring("heading".length()).trim();
			int pos = levelText.indexOf(" ");
			this._nameLvl = Integer.valueOf( pos == -1 ? levelText: levelText.substring(0,pos)) - 1; 
		}

	}

	void Prepare(WdStyles styles) {
	}

	public String getStyleName() {
		
		if( !this.init)
		{
			try {
				this.loadProperties();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (DataModelException e) {
				e.printStackTrace();
			}
		}
		
		return this._name;
	}

	/**
	 * 设置样式名称
	 * 
	 * @param value
	 */
	public void setStyleName(String value) {
		// The cache is updated together with the element. An empty value removes the name element,
		// and any other value creates it as the first child if needed.
		this._name = value;
		XdmElement nameElement = XdmHelper.element(this, "name");
		if (StringUtils.isEmpty(value)) {
			if (nameElement != null) {
				this.removeChild(nameElement);
			}
		} else {
			if (nameElement == null) {
				nameElement = this.getOwnerDocument().createElement(
						"w","name", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				this.prependChild(nameElement);
			}
			nameElement.setAttribute(WordDocument.val, value);
		}
	}

	private Boolean _heading;

	public boolean isHeading(StylesDocument styles) {
		// Only a direct answer is cached; a result obtained from the base style is returned
		// without being stored in _heading.
		if (_heading != null)
			return _heading;

		if (styles == null) {
			// Without a styles argument, the owner document is used when it is a StylesDocument;
			// otherwise the basedOn chain cannot be followed.
			XdmDocument doc = this.getOwnerDocument();
			if (doc instanceof StylesDocument) {
				styles = (StylesDocument) doc;
			}
		}

		String name = getStyleName();
		if (!StringUtils.isEmpty(name)) {
			// Any name starting with "heading" counts, including names such as "headingX" that
			// loadProperties would not turn into a level.
			if (name.startsWith("heading")) {
				_heading = true;
				return true;
			} else {
				XdmElement baseOn = XdmHelper.element(this,
						"basedOn");
				if (baseOn != null) {
					String basedOnStyleId = baseOn
							.getAttributeValue(WordDocument.val);
					if (styles != null && !StringUtils.isEmpty(basedOnStyleId)) {
						// The base style is looked up as a paragraph style, and the check recurses
						// with the same styles object.
						WdStyle baseOnStyle = styles.getParagraphStyle(basedOnStyleId);
						if (baseOnStyle != null)
							return baseOnStyle.isHeading(styles);
					}
				}
			}
		}
		_heading = false;
		return false;
	}
	
	public XdmElement getTblCellMar(int nesting)
	{
		// Returns the nearest tblPr/tblCellMar along the basedOn chain; depth is capped at 20 base
		// steps, after which null is returned.
		XdmElement cellMar =  XdmHelper.element(this,"tblPr","tblCellMar");
		if( cellMar == null)
		{
			if( nesting > 20) return null;
			XdmElement baseOn = XdmHelper.element(this,
					"basedOn");
			if (baseOn != null) {
				String basedOnStyleId = baseOn
						.getAttributeValue(WordDocument.val);
				if (!StringUtils.isEmpty(basedOnStyleId) && this.getParent() instanceof WdStyles ) {
					WdStyle baseOnStyle = ((WdStyles) this.getParent()).getStyle(basedOnStyleId);
					if (baseOnStyle != null)
						return baseOnStyle.getTblCellMar(nesting + 1);
				}
			}
		}
		return cellMar;
	}
	
	
	public String getHtmlCellPadding()
	{
		// Builds a CSS padding shorthand in top, right, bottom, left order; a side that is absent
		// or zero is written as a bare "0".
		XdmElement cellMar =  this.getTblCellMar(0);
		if( cellMar != null)
		{
			double top=0,right=0,bottom=0,left=0;
			
			
			XdmElement e = XdmHelper.element(cellMar,"top" );
			if( e != null){
				// Each side is converted from twips to points by WdMeasure; a side with no element
				// keeps 0.
				top =WdMeasure.twipsToPoint( e.getAttributeValue(WordDocument.wQName));
			}
			
			e = XdmHelper.element(cellMar,"right" );
			if( e != null){
				right =WdMeasure.twipsToPoint( e.getAttributeValue(WordDocument.wQName));
			}
			
			e = XdmHelper.element(cellMar,"bottom" );
			if( e != null){
				bottom =WdMeasure.twipsToPoint( e.getAttributeValue(WordDocument.wQName));
			}
			
			e = XdmHelper.element(cellMar,"left" );
			if( e != null){
				left =WdMeasure.twipsToPoint( e.getAttributeValue(WordDocument.wQName));
			}
			
			// For example, top 7.2pt with the other sides zero gives "7.2pt 0 0 0".
			return new StringBuilder(top == 0 ?"0 " : top + "pt ")
			.append( right == 0 ? "0 " : right + "pt ")
			.append( bottom == 0 ? "0 " : bottom + "pt ")
			.append( left == 0 ? "0" : left + "pt")
			.toString();
			
		}else
		{
			return null;
		}
	}
	
	public String getFonts(QName fontType,int nesting)
	{
		// Searches rPr/rFonts for the attribute named by fontType, then the base styles, stopping
		// after 20 levels; an empty attribute counts as missing.
		if( nesting > 20) return null;
		XdmElement rPr = XdmHelper.element(this, WordDocument.rPr,WordDocument.rFonts);
		if( rPr != null)
		{
			String fonts = rPr.getAttributeValue(fontType);
			if( !StringUtils.isEmpty( fonts))
				return fonts;
		}
		
		XdmElement baseOn = XdmHelper.element(this,
				"basedOn");
		if (baseOn != null) {
			String basedOnStyleId = baseOn
					.getAttributeValue(WordDocument.val);
			if (!StringUtils.isEmpty(basedOnStyleId) && this.getParent() instanceof WdStyles ) {
				WdStyle baseOnStyle = ((WdStyles) this.getParent()).getStyle(basedOnStyleId);
				if (baseOnStyle != null)
					return baseOnStyle.getFonts(fontType,nesting +1);
			}
		}
		return null;
	}
	
	public WdStyle getBaseOnStyle(String baseOn,int nesting)
	{
		
		// Resolves a given style id rather than this style's own basedOn. It returns the style
		// only when its type matches this style's type.
		if( nesting > 20) return null;
		XdmElement parent = this.getParent();
		if( parent instanceof WdStyles )
		{
			WdStyles styles  = (WdStyles)parent;
			if (!StringUtils.isEmpty(baseOn) && styles != null) {
				WdStyle style = styles.getStyle(baseOn);
				if (style != null && style.getStyleType() == this.getStyleType())
					return style;
			}
		}
		return null;
	}
	
	
	/**
	 * Returns an empty string when the element is absent, so callers never get null from it.
	 */
	private String getChildValue(String elementName) {
		XdmElement e = XdmHelper.element(this,
				elementName);
		if (e != null) {
			return e.getAttributeValue(WordDocument.val);
		}
		return "";
	}
	
	private String _baseOn;

	public String getBaseOn() {
		
		// Because a missing basedOn caches "" rather than null, the child lookup runs only once.
		if( this._baseOn == null )
			this._baseOn = this.getChildValue("basedOn");

		return _baseOn;
	}

	public void setBaseOn(String value) {
		
		// The cache and the element change together; an empty value removes basedOn, and any other
		// value creates it as the first child if needed and sets val.
		this._baseOn = value;
		XdmElement  baseOn = XdmHelper.element(this,"basedOn");
		
		if( !StringUtils.isEmpty(value)){
			if( baseOn == null)
			{
				baseOn = this.getOwnerDocument().createElement("w","basedOn","http://schemas.openxmlformats.org/wordprocessingml/2006/main");
				this.prependChild(baseOn);
			}
			baseOn.setAttribute(WordDocument.val, value);
		}
		else if( baseOn != null )
		{
			this.removeChild(baseOn);
		}
	}

	public WdStyle getBaseOnStyle()
	{
		// Same resolution as the two-argument overload, using the cached basedOn id; no depth
		// counter is kept here.
		XdmElement parent = this.getParent();
		if( parent instanceof WdStyles )
		{
			WdStyles styles  = (WdStyles)parent;
			if (!StringUtils.isEmpty(this.getBaseOn()) && styles != null) {
				WdStyle style = styles.getStyle(this.getBaseOn());
				if (style != null && style.getStyleType() == this.getStyleType())
					return style;
			}
		}
		return null;
	}
	
	public void setStyleId(String styleId)
	{
		this.setAttribute(XdmConstants.styleId, styleId);
	}

	private Map<String, XdmElement> _candidateElements;

	public Map<String, XdmElement> getCandidateElements() {
		if (_candidateElements == null) {
			// Built once from the current children; later edits to the element do not update this
			// map.
			_candidateElements = this.indexChildren(this);
		}
		return _candidateElements;
	}

	/**
	 * 获取元素的所有子元素（rsid 除外）
	 * 
	 * @param e
	 * @return
	 */
	private Map<String, XdmElement> indexChildren(XdmElement e) {
		// Keyed by local name, so when two children share a name the later one replaces the
		// earlier; rsid children are left out.
		Map<String, XdmElement> m = new HashMap<String, XdmElement>();

		XdmNode chld = e.getFirstChild();

		while (chld != null) {
			if (chld.isElement()) {
				XdmElement ce = (XdmElement) chld;
				String localName = ce.getNodeName().getLocalPart();
				if(!"rsid".equals(localName))
				{
					m.put(localName, ce);	
				}
			}
			chld = chld.getNextSibling();
		}

		return m;
	}

	/**
	 * 判断子元素是否相等
	 * 
	 * @param e0
	 * @param e1
	 * @return
	 * @throws DataModelException
	 */
	private boolean isChildrenEqual(XdmElement e0, XdmElement e1)
			throws DataModelException {
		Map<String, XdmElement> elements = this.indexChildren(e0);
		Map<String, XdmElement> elements2 = this.indexChildren(e1);
		try{
			// Child names must match one to one. Besides val, only the number of attributes is
			// compared, not their values, and nested children are compared recursively.
			if (elements.size() != elements2.size())
				return false;

			for (java.util.Map.Entry<String, XdmElement> p : elements.entrySet()) {
				XdmElement operand = p.getValue();
				XdmElement operand2 = elements2.get(p.getKey());

				if (operand2 == null)
					return false;

				String v0 = operand.getAttributeValue(WordDocument.val);
				String v1 = operand2.getAttributeValue(WordDocument.val);

				if (!"baseOn".equals(p.getKey())) {
					if (!StringUtils.equals(v0, v1))
						return false;

					Node[] attrs0 = operand.getAttributes();
					Node[] attrs1 = operand2.getAttributes();

					if (attrs0.length != attrs1.length)
						return false;

					if (operand.getLastChild() != null
							&& operand2.getLastChild() != null) {
						if (!this.isChildrenEqual(operand, operand2))
							return false;
					} else if (operand.getLastChild() != null
							|| operand2.getLastChild() != null)
						return false;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean isEqual(WdStyle org) {
		return this.isEqual(org, true);
	}

	/**
	 * 判断样式是否与当前样式相等
	 * 
	 * @param org
	 * @return
	 */
	public boolean isEqual(WdStyle org, boolean compareBasedOn) {
		
		// Styles of different types are never equal, whatever their children contain.
		if( this.getStyleType() != org.getStyleType())
			return false;
		
		Map<String, XdmElement> mc = this.getCandidateElements();
		Map<String, XdmElement> mc2 = org.getCandidateElements();

		try {
			if (mc.size() != mc2.size())
				return false;

			for (java.util.Map.Entry<String, XdmElement> p : mc.entrySet()) {
				XdmElement operand = p.getValue();
				XdmElement operand2 = mc2.get(p.getKey());

				if (operand2 == null)
					return false;

				String v0 = operand.getAttributeValue(WordDocument.val);
				String v1 = operand2.getAttributeValue(WordDocument.val);

				// basedOn is compared through the resolved base styles, not the id text. The same
				// object, or both null, passes; otherwise the two base styles must be equal,
				// comparing their own bases too.
				if ("basedOn".equals(p.getKey())) {
					if (compareBasedOn) {
						WdStyle style0 = this.getBaseOnStyle();
						WdStyle style1 = org.getBaseOnStyle();
						
						if (style0 != style1) {
							if (style0 == null || style1 == null)
								return false;

							if( !style0.isEqual(style1))
								return false;
						}
					}

				} else {

					if (!StringUtils.equals(v0, v1))
						return false;

					Node[] attrs0 = operand.getAttributes();
					Node[] attrs1 = operand2.getAttributes();

					if (attrs0.length != attrs1.length)
						return false;

					// When both children have content, it is compared recursively; when only one
					// has content, the styles differ.
					if (operand.getLastChild() != null
							&& operand2.getLastChild() != null) {
						if (!this.isChildrenEqual(operand, operand2))
							return false;
					} else if (operand.getLastChild() != null
							|| operand2.getLastChild() != null)
						return false;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public WdIndentInfo getIndentInfo(WdIndentInfo info) {
		// A null argument starts a fresh WdIndentInfo, so callers can pass one in to accumulate
		// values.
		if (info == null)
			info = new WdIndentInfo();

		// 缩进
		XdmElement ind = XdmHelper.element(this, WordDocument.pPr,WordDocument.ind);
		if (ind != null) {
			// This style's ind is applied to info before the base chain's, with each level calling
			// copyFromElement on the same object; which values win depends on copyFromElement.
			info.copyFromElement(ind);
		}
		
		WdStyle baseOnStyle = this.getBaseOnStyle();
		if (baseOnStyle != null)
			info = baseOnStyle.getIndentInfo(info);
			
		return info;
	}

	public int getFontSize()
	{
		// sz is in half-points as WordprocessingML stores it, so 24 means 12pt. A zero or
		// unparsable value counts as unset and falls through to the base style.
		XdmElement e = XdmHelper.element(this,WordDocument.rPr ,WordDocument.sz);
		if(e != null)
		{
			int sz = Int32.parse( e.getAttributeValue(WordDocument.val), 0);
			if( sz != 0)
				return sz;
		}
		
		WdStyle baseOn = this.getBaseOnStyle();
		if( baseOn != null){
			int sz = baseOn.getFontSize();
			if( sz != 0)
				return sz;
		}
		
		// 0 means no size was found anywhere on the basedOn chain.
		return 0;
	}

}
