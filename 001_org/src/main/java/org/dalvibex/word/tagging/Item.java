/*
 * XDM element with child-element accessors keyed by tag name. getValue reads the inner text of the
 * named child and returns "" when it is absent. setValue creates and appends the child if it is
 * missing, then sets its text.
 */
package org.dalvibex.word.tagging;

import org.dalvibex.word.utils.XdmHelper;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class Item extends XdmElement {

    public String getValue(String tagName) {
        XdmElement ele = XdmHelper.element(this, tagName);
        if (ele != null) {
            return ele.getInnerText();
        } else {
            return "";
        }
    }

    /**
     * Writing an absent tag creates the child in the owner document and appends it, so a later
     * getValue returns the value rather than "".
     */
    public void setValue(String tagName, String value) {
        XdmElement ele = XdmHelper.element(this, tagName);
        if (ele == null) {
            ele = this.getOwnerDocument().createElement(tagName);
            this.appendChild(ele);
        }
        ele.setInnerText(value);
    }

    public Item(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
        super(prefix, localName, namespaceURI, ownerDoc);
    }
}
