package org.dalvibex.word.tagging;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * <b>rPr(Run Properties)</b><br>
 * Element holding a set of run properties.
 */
public class WdRPr extends XdmElement {

	private static final long serialVersionUID = 1L;
	/**
	 * WdR.getRPr recognises run properties by testing for this type.
	 */
	public WdRPr(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc, 7);
	}

}
