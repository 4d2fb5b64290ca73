/*
 * HtmlElement in the inline XBRL namespace; the two-argument constructor fixes the prefix to "ix",
 * while the four-argument one accepts any prefix and namespace.
 */
package org.dalvibex.html;

import system.qizx.xdm.XdmDocument;

public class InlineElement extends HtmlElement {

    private static final long serialVersionUID = 1L;

    public InlineElement(String prefix, String qname, String namespaceURI, XdmDocument owner) {
        super(prefix, qname, namespaceURI, owner);
    }

    public InlineElement(String qName, XdmDocument ownerDoc) {
        super("ix", qName, HtmlDocument.inlineXBRL_NamespaceURI, ownerDoc);
    }
}
