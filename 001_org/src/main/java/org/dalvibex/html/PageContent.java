/*
 * HtmlElement whose short constructor builds an unprefixed xhtml div;
 * HtmlDocument.createPageContent adds the w_page_content class that ancestor searches stop at.
 */
package org.dalvibex.html;

import system.qizx.xdm.XdmDocument;

/**
 * 表示div内容
 */
public class PageContent extends HtmlElement {
    private static final long serialVersionUID = 1L;

    public PageContent(String prefix, String qname, String namespaceURI,
            XdmDocument owner) {
        super(prefix, qname, namespaceURI, owner);
    }

    public PageContent(XdmDocument owner) {
        super("", "div", HtmlDocument.xhtml_NamespaceURI, owner);
    }
}
