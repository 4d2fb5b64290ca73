/*
 * XML element class for an excludes node; it only passes its name, namespace and owner document to
 * XdmElement.
 */
package org.dalvibex.word.template.custom;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class Excludes extends XdmElement {

	private static final long serialVersionUID = 1L;

	public Excludes(String prefix, String localName, String namespaceURI,
			XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

}
