package org.dalvibex.word.tagging;

import java.io.InputStream;

import javax.xml.stream.XMLStreamException;

import system.qizx.xdm.XdmDocument;

/**
 * The custom XML part that holds the data bound to content controls.
 */
public class BindingDocument extends XdmDocument {

	private static final long serialVersionUID = 1L;

	/**
	 * Parsed with interned names, as the other parts of the package.
	 */
	@Override
	public void load(InputStream stream) throws XMLStreamException {
		load(new XmlReaderFactory().createXMLStreamReader(stream));
	}
}
