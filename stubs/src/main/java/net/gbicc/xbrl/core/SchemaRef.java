/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.net.URI;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * link:schemaRef of an instance.
 */
public class SchemaRef extends XdmElement {
	private static final long serialVersionUID = 1L;
	private String discoveredUri;

	public SchemaRef(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public String getHref() {
		return getAttributeValue(QNameConstants.xlinkHref);
	}

	/**
	 * The href resolved against the document's base URI.
	 */
	public String getAbosoluteHref() {
		return XbrlDocument.resolve(getOwnerDocument() == null ? null : getOwnerDocument().getBaseURI(), getHref());
	}

	/**
	 * The URI the schema was found under when the instance was loaded, else the href resolved
	 * against the instance's document; null when it is no URI.
	 */
	public URI getDiscoveredUri(XbrlInstance instance) {
		String uri = discoveredUri;
		if (uri == null) {
			String base = instance != null ? instance.getDocumentURI() : null;
			uri = XbrlDocument.resolve(base != null ? base : getOwnerDocument() == null ? null : getOwnerDocument().getBaseURI(), getHref());
		}
		try {
			return uri == null ? null : new URI(uri);
		} catch (Exception e) {
			return null;
		}
	}

	void setDiscoveredUri(String uri) {
		this.discoveredUri = uri;
	}

}
