package org.dalvibex.word.conformance;

import java.util.Map;

import system.qizx.util.NamespaceContext;
import system.xml.IXmlNamespaceResolver;
import system.xml.XmlNameTable;
import system.xml.XmlNamespaceScope;

/**
 * A default implementation of {@link IXmlNamespaceResolver}; delegates to {@link NamespaceContext}.
 * 
 */
public class SimpleNamespaceContext extends NamespaceContext implements IXmlNamespaceResolver {

	/**
	 * When null, namespace lookups fall back to the inherited NamespaceContext.
	 */
	AbstractElement _focus;

	/**
	 * Leaves the focus null, so every lookup uses the inherited context.
	 */
	public SimpleNamespaceContext(XmlNameTable nameTable) {
	}

	/**
	 * Create a context under a given element node.
	 * 
	 * @param elementNode
	 *            The designated node
	 */
	public SimpleNamespaceContext(AbstractElement elementNode) {
		_focus = elementNode;
	}

	/**
	 * Create a context under a given element node.
	 * 
	 * @param elementNode
	 *            The designated node
	 * @param nameTable
	 *            The XmlNameTable this instance works on.
	 */
	public SimpleNamespaceContext(AbstractElement elementNode, XmlNameTable nameTable) {
		_focus = elementNode;
	}

	/**
	 * Get the focus node.
	 * 
	 * @return the element node where namespace lookups are performed
	 */
	public AbstractElement getFocusNode() {
		return _focus;
	}

	/**
	 * Set the focus node.
	 * 
	 * @param value
	 *            the element node where namespace lookups are performed
	 */
	public void setFocusNode(AbstractElement value) {
		_focus = value;
	}

	@Override
	public String getNamespaceURI(String prefix) {
		if (_focus != null) {
			String nsUri = _focus.getNamespaceOfPrefix(prefix);
			if (nsUri == null) {
				nsUri = "";
			}
			return nsUri;
		}
		return super.getNamespaceURI(prefix);
	}

	@Override
	public String getPrefix(String nsUri) {
		return super.getPrefix(nsUri);
	}

	@Override
	public Map<String, String> getNamespacesInScope(XmlNamespaceScope scope) {
		return null;
	}

	@Override
	public String lookupNamespace(String prefix) {
		return this.getNamespaceURI(prefix);
	}

	@Override
	public String lookupPrefix(String namespaceName) {
		return this.getPrefix(namespaceName);
	}
}
