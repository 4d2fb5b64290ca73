/*
 * Base element of an in-memory tree read from an XML stream. It keeps an ordered child list and
 * the namespace declarations from its own start tag. Prefixes and URIs are resolved by searching
 * its own declarations first and then walking up through the parents. The same upward walk finds
 * the owning TestCaseDocument, along with its console and file name. Subclasses override
 * setAttribute to keep their own attributes and pass the rest here, where only xmlns declarations
 * are kept. fillAttributes must be called while the reader is on a start element.
 */
package org.dalvibex.word.conformance;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.conformance.api.ConformanceConsole;

import system.qizx.api.QName;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.XQName;

public class AbstractElement extends AbstractNode {
	private String localName;

	/**
	 * Repaints the console only when one can be reached through an enclosing TestCaseDocument;
	 * otherwise nothing happens.
	 */
	protected void refresh() {
		ConformanceConsole c = getConsole();
		if (c != null)
			c.updateView();
	}

	/**
	 * Null is returned as an empty string, so callers comparing names never receive null.
	 */
	public String getLocalName() {
		return localName == null ? "" : localName;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	/**
	 * Walks from this element up through its parents and returns the console of the first
	 * TestCaseDocument it meets, or null if the chain ends without one.
	 */
	public ConformanceConsole getConsole() {
		AbstractElement x = this;
		while (x != null) {
			if (x instanceof TestCaseDocument) {
				return ((TestCaseDocument) x).getConsole();
			}
			x = x.getParent();
		}
		return null;
	}

	/**
	 * Stays null until the first appendChild, so getChildren can return null as well as a list.
	 */
	protected ArrayList<AbstractNode> children = null;
	private NamespaceContext namespaceContext;

	/**
	 * The back-pointer is set before the add, so upward walks from the new child reach this
	 * element. The node is not removed from the child list of any earlier parent.
	 */
	public AbstractNode appendChild(AbstractNode node) {
		node.parent = this;
		if (children == null)
			children = new ArrayList<AbstractNode>();
		children.add(node);
		return node;
	}

	public String getViewFile() {
		TestCaseDocument doc = getDocument();
		if (doc != null) {
			return doc.getFileName();
		}
		return null;
	}

	@Override
	public List<AbstractNode> getChildren() {
		return children;
	}

	/**
	 * A TestCase whose document field is set wins over an enclosing TestCaseDocument. A TestCase
	 * whose document is null is passed over, and the search goes on upward.
	 */
	public TestCaseDocument getDocument() {
		AbstractElement x = this;
		while (x != null) {
			if (x instanceof TestCase) {
				TestCase tc = ((TestCase) x);
				if (tc.document != null)
					return tc.document;
			}
			if (x instanceof TestCaseDocument) {
				return ((TestCaseDocument) x);
			}
			x = x.getParent();
		}
		return null;
	}

	public int getCount() {
		return children == null ? 0 : children.size();
	}

	private NamespaceContext getNamespaceContext() {
		if (namespaceContext == null)
			namespaceContext = new NamespaceContext();
		return namespaceContext;
	}

	/**
	 * Declarations are scanned from last to first, so a later binding of the same prefix wins. If
	 * none matches, the parent is asked. An unbound prefix gives null at the root, while a prefix
	 * bound to a null URI gives an empty string.
	 */
	public String getNamespaceOfPrefix(String prefix) {
		if (namespaceContext != null) {
			for (int i = namespaceContext.size() - 1; i > -1; i--) {
				String p = namespaceContext.getPrefix(i);
				if (p != null && p.equals(prefix)) {
					String n = namespaceContext.getNamespaceURI(i);
					return n == null ? "" : n;
				}
			}
		}
		if (parent != null) {
			return parent.getNamespaceOfPrefix(prefix);
		}
		return null;
	}

	public String getPrefixOfNamespace(String nsURI) {
		if (namespaceContext != null) {
			for (int i = namespaceContext.size() - 1; i > -1; i--) {
				String p = namespaceContext.getNamespaceURI(i);
				if (p != null && p.equals(nsURI)) {
					String n = namespaceContext.getPrefix(i);
					return n == null ? "" : n;
				}
			}
		}
		if (parent != null) {
			return parent.getPrefixOfNamespace(nsURI);
		}
		return null;
	}

	/**
	 * When qualifiedName is "xmlns", localName holds the declared prefix, which is empty for the
	 * default namespace as fillAttributes passes it. Otherwise, an attribute whose local name is
	 * xmlns binds the default prefix. All other attributes are dropped at this level.
	 */
	protected void setAttribute(String nsURI, String qualifiedName,
			String localName, String value) {
		if ("xmlns".equals(qualifiedName)) {
			if (value == null)
				value = "";
			getNamespaceContext().addMapping(localName, value);
		} else if ("xmlns".equals(localName)) {
			if (value == null)
				value = "";
			getNamespaceContext().addMapping("", value);
		}
	}

	@Override
	public String getInnerText() {
		List<AbstractNode> list = getChildren();
		if (list == null)
			return "";
		if (getChildren().size() == 0)
			return "";
		// With a single child, that child's text is returned directly. Otherwise the children's
		// texts are joined in order, depth first.
		if (list.size() == 1)
			return list.get(0).getInnerText();
		StringBuilder sb = new StringBuilder();
		for (AbstractNode node : getChildren()) {
			sb.append(node.getInnerText());
		}
		return sb.toString();
	}

	/**
	 * 拷贝属性到当前元素中。
	 * 
	 * @param reader
	 */
	public final void fillAttributes(XMLStreamReader reader) {
		// Namespace declarations are recorded before the ordinary attributes. This lets a
		// subclass's setAttribute already resolve this element's own prefixes.
		if (reader.getNamespaceCount() > 0) {
			for (int i = 0; i < reader.getNamespaceCount(); i++) {
				String prefix = reader.getNamespacePrefix(i);
				String nsUri = reader.getNamespaceURI(i);
				if (StringUtils.isEmpty(nsUri)) {
					nsUri = "";
				}
				setAttribute("http://www.w3.org/2000/xmlns/", "xmlns",
						prefix == null ? "" : prefix, nsUri);
			}
		}

		for (int i = 0; i < reader.getAttributeCount(); i++) {
			String prefix = reader.getAttributePrefix(i);
			String name = reader.getAttributeLocalName(i);
			String value = reader.getAttributeValue(i);
			// The attribute prefix goes into the qualifiedName parameter.
			setAttribute(reader.getAttributeNamespace(i), prefix, name, value);
		}
	}

	/**
	 * Example: "xbrli:item" with xbrli bound to URI U gives (U, item, xbrli), and an unbound
	 * prefix falls back to an empty URI. A name without a colon takes getNamespaceOfPrefix("") as
	 * is, which is null when no default namespace is declared up the chain.
	 */
	protected QName parseQName(String value) {
		QName temp = null;
		if (StringUtils.isEmpty(value))
			return null;
		int px = value.indexOf(":");
		if (px == -1) {
			XQName qname;
			qname = (XQName) XQName.get(getNamespaceOfPrefix(""), value, "");
			return qname;
		} else {
			String prefix = value.substring(0, px);
			String localName = value.substring(px + 1);

			String u = getNamespaceOfPrefix(prefix);
			if (u == null) {
				u = "";
			}
			temp = (XQName) XQName.get(u, localName, prefix);
			return temp;
		}
	}
}
