/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core.dimension;

import net.gbicc.xbrl.core.ContextElementType;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * A dimension member of a context (xbrldi:explicitMember or xbrldi:typedMember): the dimension
 * is its "dimension" attribute, a prefixed name resolved at the element.
 */
public abstract class MemberElement extends XdmElement {
	private static final long serialVersionUID = 1L;

	protected MemberElement(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
	}

	public abstract boolean isExplicitMember();

	/**
	 * The member of an explicit dimension; null for a typed one.
	 */
	public QName getQName() {
		return null;
	}

	public QName getDimension() {
		return resolve(getAttributeValue("dimension"));
	}

	/**
	 * Segment or Scenario after the container the member sits in; None elsewhere.
	 */
	public ContextElementType getContainerType() {
		XdmElement parent = getParent();
		if (parent != null && "segment".equals(parent.getLocalName()))
			return ContextElementType.Segment;
		if (parent != null && "scenario".equals(parent.getLocalName()))
			return ContextElementType.Scenario;
		return ContextElementType.None;
	}

	/**
	 * The QName a prefixed name stands for here; null for no name or an undeclared prefix.
	 */
	QName resolve(String prefixedName) {
		if (prefixedName == null || prefixedName.trim().isEmpty())
			return null;
		String name = prefixedName.trim();
		int colon = name.indexOf(':');
		String ns = getNamespaceUri(colon < 0 ? "" : name.substring(0, colon));
		if (ns == null && colon >= 0)
			return null;
		return IQName.get(ns == null ? "" : ns, name.substring(colon + 1));
	}
}
