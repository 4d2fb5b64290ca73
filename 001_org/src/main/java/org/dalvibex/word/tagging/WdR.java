/*
 * Represents a text run: it reads the run's text from its t and instrText children, reports
 * whether its run properties hide it, and adds rPr and highlight children when needed. The queries
 * walk the direct children in document order, so their results depend on child order. For example,
 * getRPr only looks at the first element child.
 */
package org.dalvibex.word.tagging;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

/**
 * <b>run(Text Run)</b> <br>
 * A region of text with a single set of common properties (e.g. bold, complex script, font
 * color, etc.).
 *
 */
public final class WdR extends XdmElement implements Vanishable {

	private static final long serialVersionUID = 1L;
	public WdR(String prefix, String localName, String namespaceURI,
			XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc, 2);
	}
	
	/**
	 * 设置颜色
	 * @param color
	 */
	public void setHighlight(String color) {
		 // Creates rPr as the first child when it is missing, so run properties stay ahead of the
		 // content. It then reuses or appends one highlight child and overwrites its val with
		 // color.
		 XdmElement rPr = XdmHelper.element( this,"rPr");
		 if( rPr == null ) {
			 rPr = this.getOwnerDocument().createElement("w:rPr",this.getNamespaceURI());
			 this.prependChild(rPr);
		 }
		 XdmElement h = XdmHelper.element(rPr, "highlight");
		 if( h == null ) {
			 h = this.getOwnerDocument().createElement("w:highlight",this.getNamespaceURI());
			 rPr.appendChild(h);
		 }
		 h.setAttribute(WordDocument.val, color);
	}
	
	@Override
	public String getStringValue() {
		return this.getInnerText();
	}
	
	@Override
	public String getInnerText() {
		// The builder is created only when needed, so a run with no t child and no qualifying
		// instrText child returns an empty string. rPr children and elements with other names are
		// skipped.
		StringBuilder sb = null;
		XdmNode<?> node = this.getFirstChild();
		while (node != null) {
			if (node.isElement()) {
				QName qn = node.getNodeName();
				if (WordDocument.t.equals(qn)) {
					if (sb == null) {
						sb = new StringBuilder();
					}
					sb.append(node.getInnerText());
				} else if (WordDocument.rPr.equals(qn)) {
				} else if (WordDocument.instrText.equals(qn)) {
					String instruct = node.getInnerText();
					// Instructions whose trimmed text starts with '=' are left out, and any other
					// instruction is appended. For example, t "A" followed by instrText " =1+1"
					// yields "A".
					if (!StringUtils.trim(instruct).startsWith("=")) {//处理公式类文本
						if (sb == null) {
							sb = new StringBuilder();
						}
						sb.append(instruct);
					}
				}
			}
			node = node.nextSibling();
		}
		return sb != null ? sb.toString() : "";
	}

	private static final String[] vanishPath = {"rPr","vanish"};
	
	@Override
	public boolean isVanish() {
		// A vanish element with a missing or empty val counts as hidden. Otherwise
		// XmlBoolean.valueOf(val) decides. With no rPr/vanish element, the run is visible.
		XdmElement vanish = XdmHelper.element(this,vanishPath);
		if( vanish != null ) {
			String val = vanish.getAttributeValue(WordDocument.val);
			if( !StringUtils.isEmpty(val) ) {
				return XmlBoolean.valueOf(val);
			}
			return true;
		}
		return false;
	}

	public String getFldCharType() {
		Object obj = this.element(WordDocument.fldChar);
		if(obj instanceof WdFldChar){
			WdFldChar wfc = (WdFldChar)obj;
			if(wfc!=null){
				return wfc.getFldCharType();
			}else{
				return null;
			}
		}else{
			return null;
		}
	}

	/**
	 * 获取run属性对象
	 *
	 * @return
	 */
	public WdRPr getRPr() {
		// Only the first child with node nature 2 is examined. It is returned if it is a WdRPr;
		// otherwise the method returns null without looking further.
		XdmNode<?> c = this.getFirstChild();
		while (c != null) {
			if (c.getNodeNature() == 2) {
				if (c instanceof WdRPr) {
					return (WdRPr) c;
				} else {
					return null;
				}
			}
			c = c.getNextSibling();
		}
		return null;
	}
	
	/**
	 * 获取所属的段落，无则返回null
	 * @return
	 */
	public WdParagraph getOwnerParagraph() {
	    XdmElement e = this.getParent();
	    while(e != null) {
	        if (e instanceof WdParagraph) {
	            return (WdParagraph)e;
	        }
	        e = e.getParent();
	    }
	    return null;
	}
	
	/**
	 * 获取instruct
	 * @return
	 */
	public String getInstrText() {
	    String r = null;
	    XdmNode<?> x = this.getFirstChild();
	    while (x != null) {
	        // Matches children by local name and, unlike getInnerText, keeps instructions that
	        // start with '='.
	        if (x.isElement() && "instrText".equals(x.getLocalName())) {
	            if (r == null) {
	                r = x.getInnerText();
	            } else {
	                r += x.getInnerText();
	            }
	        }
	        
	        x = x.getNextSibling();
	    }
	    return (r == null) ? "" : r;
	}
	
	/**
	 * 判断run内容是否为定位标知
	 * @return
	 */
	public boolean isEmptyContent() {
		// Only t children with empty text count as empty. An rPr or any other element child
		// returns false, and non-element children are ignored.
		XdmNode<?> x = this.getFirstChild();
        while (x != null) {
            if (x.isElement()) {
                String name = x.getLocalName();
                if ("t".equals(name)) {
                	if (!StringUtils.isEmpty(x.getInnerText())) {
						return false;
					}
                }
                else if ("rPr".equals(name)) {
                	return false;
                }
                else {
					return false;
				}
            }
            x = x.getNextSibling();
        }
        return true;
	}
}
