/*
 * Generic element for any tag without its own class, keeping the local name and namespace URI it
 * was read with.
 */
package org.dalvibex.word.conformance;

public class CommonElement extends AbstractElement {
	String localName;
	String namespaceUri;

	public CommonElement(String localName, String namespaceUri) {
		this.localName = localName;
		this.namespaceUri = namespaceUri;
	}

	@Override
	public String getLocalName() {
		return localName;
	}
}
