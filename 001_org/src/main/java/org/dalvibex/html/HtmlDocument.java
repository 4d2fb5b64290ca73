/*
 * Builds an XHTML document on top of the XBRL document class, always named from
 * ZipStream.FILE_DOMAIN plus "ixbrl.xhtml" with a fresh NameTable. Every factory method here
 * creates HtmlElement nodes owned by this document, and createElement is overridden so elements
 * the base class creates are HtmlElement too. initRoot creates the html root carrying the xhtml
 * namespace and appends it to the document.
 */
package org.dalvibex.html;

import net.gbicc.xbrl.core.XbrlDocument;

import system.io.compression.ZipStream;
import system.qizx.xdm.XdmElement;
import system.xml.NameTable;

public class HtmlDocument extends XbrlDocument {

    private static final long serialVersionUID = 1L;

    public static final String xhtml_NamespaceURI ="http://www.w3.org/1999/xhtml";
    public static final String inlineXBRL_NamespaceURI ="http://www.dalvibex.org/2013/inlineXBRL";

    public HtmlDocument() {
        super(ZipStream.FILE_DOMAIN+"ixbrl.xhtml", new NameTable());
    }

    public HtmlElement createHtmlRoot(){
        HtmlElement html=new HtmlElement("html", this);
        html.setAttribute("xmlns", xhtml_NamespaceURI);
        return html;
    }

    @Override
    public XdmElement createElement(String prefix, String qname,
            String namespaceURI) {
        return new HtmlElement(prefix, qname, namespaceURI, this);
    }

    /**
     * The element is created detached; the caller must append it somewhere, unlike append below,
     * which attaches it to the document node itself.
     */
    public HtmlElement createHtmlElement(String qName){
        return new HtmlElement(qName, this);
    }

    public PageContent createPageContent(){
        PageContent div = new PageContent(this);
        // This class is what HtmlElement.getAncestorBlockElement stops at when walking upward.
        div.attr("class", "w_page_content");
        return div;
    }

    public HtmlElement append(String qName){
        HtmlElement element=new HtmlElement(qName, this);
        appendChild(element);
        return element;
    }

    public HtmlElement initRoot() {
        HtmlElement root = createHtmlRoot();
        appendChild(root);
        return root;
    }
}
