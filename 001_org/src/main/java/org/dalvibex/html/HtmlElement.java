/*
 * XHTML element with chainable helpers for children, attributes, text, style and class lists, plus
 * an upward search for the nearest block container. Children made by the appendElement overloads
 * are HtmlElement in the xhtml namespace, and those made by appendInlineElement are InlineElement
 * in the inline XBRL namespace. The style and class helpers read the current attribute string and
 * write back a joined one.
 */
package org.dalvibex.html;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmText;

public class HtmlElement extends XdmElement {

    private static final long serialVersionUID = 1L;

    public HtmlElement(String prefix, String qname, String namespaceURI, XdmDocument owner) {
        super(prefix, qname, namespaceURI, owner);
    }

    public HtmlElement(String qname, XdmDocument owner) {
        super("", qname, HtmlDocument.xhtml_NamespaceURI, owner);
    }

    public HtmlElement appendElement(String qName){
        HtmlElement div=new HtmlElement(qName, this.getOwnerDocument());
        appendChild(div);
        return div;
    }

    /**
     * Emits an empty character run in place of no content; a stream error is printed and not
     * rethrown.
     */
    protected void writeEmptyContent(XMLStreamWriter writer) {
        try {
            writer.writeCharacters("");
        } catch (XMLStreamException e) {
            e.printStackTrace();
        }
    }

    public HtmlElement appendElement(String qName, HtmlDocument doc){
        HtmlElement div=new HtmlElement(qName,doc);
        appendChild(div);
        return div;
    }
    public HtmlElement appendInlineElement(String qName, HtmlDocument doc){
        InlineElement div=new InlineElement(qName,doc);
        appendChild(div);
        return div;
    }

    public HtmlElement appendInlineElement(String qName){
        InlineElement div=new InlineElement(qName,this.getOwnerDocument());
        appendChild(div);
        return div;
    }

    public HtmlElement attr(String name, String value){
        // A null or empty value leaves any existing attribute untouched, so this method cannot
        // clear an attribute.
        if(StringUtils.isEmpty(value)){
            return this;
        }
        this.setAttribute(name, value);
        return this;
    }

    public HtmlElement text(String text){
        // Adds a new text node after any existing children rather than replacing them.
        this.appendChild(new XdmText(text, this.getOwnerDocument()));
        return this;
    }
    
    /**
     * 向style属性追加一项样式
     */
    public void addStyle(String key , String value){
        String style=this.getAttributeValue("style");
        // Example: style "color:red" plus ("width","1px") gives "color:red; width:1px", while
        // "color:red;" gives "color:red;width:1px".
        if(StringUtils.isEmpty(style)){
            this.setAttribute("style", key+":"+value);
        }else{
            if(!StringUtils.endsWith(style, ";")){
                this.setAttribute("style", style+"; "+key+":"+value);
            }else{
                this.setAttribute("style", style+key+":"+value);
            }
        }
    }
    
    /**
     * Same joining rule as the key/value overload, but the caller supplies a whole "key:value"
     * fragment.
     */
    public void addStyle(String style){
    	String value=this.getAttributeValue("style");
        if(StringUtils.isEmpty(value)){
            this.setAttribute("style", style);
        }else{
            if(!StringUtils.endsWith(value, ";")){
                this.setAttribute("style", value+"; "+style);
            }else{
                this.setAttribute("style", value+style);
            }
        }
    }
    

    public void addClass(String cls){
        String value=this.getAttributeValue("class");
        // Duplicates are not checked: adding "a" to "a" gives "a a".
        if(StringUtils.isEmpty(value)){
            this.setAttribute("class", cls);
        }else{
            this.setAttribute("class", value+" "+cls);
        }
    }
    
    public void removeClass(String cls){
        String value=this.getAttributeValue("class");
        if(!StringUtils.isEmpty(value)){
            // Replaces every occurrence of cls as a plain substring, not as a whole class token,
            // then trims only the ends; spaces left in the middle remain.
            this.setAttribute("class", StringUtils.replace(value, cls, "").trim());
        }
    }

    /**
     * Starts at the parent, so this element itself is never returned. Gives the nearest p or div,
     * or null once an element named or classed w_page_content, or the top, is reached.
     */
    public HtmlElement getAncestorBlockElement(){
        XdmElement ancestor = this.getParent();
        while(ancestor!=null&&!isPageContent(ancestor)){
            if("p".equals(ancestor.getLocalName())){
                // The casts require p and div ancestors to be HtmlElement instances, otherwise a
                // ClassCastException is thrown.
                return (HtmlElement) ancestor;
            }if("div".equals(ancestor.getLocalName())){
                return (HtmlElement) ancestor;
            }
            ancestor = ancestor.getParent();
        }
        return null;
    }

    private static boolean isPageContent(XdmElement element){
        if("w_page_content".equals(element.getLocalName())){
            return true;
        }
        // StringUtils.split breaks on whitespace and returns null for a null attribute, hence the
        // null check.
        String[] classes=StringUtils.split(element.getAttributeValue("class"));
        if(classes!=null){
            for(String cls:classes){
                if("w_page_content".equals(cls)){
                    return true;
                }
            }
        }
        return false;
    }
}
