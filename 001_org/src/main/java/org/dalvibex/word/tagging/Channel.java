package org.dalvibex.word.tagging;

import system.qizx.xdm.XdmDocument;

/**
 * The RSS channel element; its values are child elements, set as on an Item.
 */
public class Channel extends Item {

    public Channel(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
        super(prefix, localName, namespaceURI, ownerDoc);
    }
}
