/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xdm;

import java.util.ArrayList;
import java.util.List;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.api.CompilationException;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.IXdmSchemaInfo;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;
import system.qizx.util.NamespaceContext;
import system.qizx.xquery.SaxonBridge;

/**
 * An element of the mutable tree: name, attributes, namespace declarations and a linked list of
 * children. Names are interned, so callers may compare local names and namespaces with ==.
 */
public class XdmElement extends XdmNode<XdmElement> implements Cloneable
{
	private static final long serialVersionUID = 1L;

	String prefix;
	String localName;
	String namespaceURI;
	IQName name;
	/** Index of the name in the owner's name table (-1 when none). */
	final int nameIndex;
	XdmNode<?> firstChild;
	XdmNode<?> lastChild;
	ArrayList<XdmAttribute> attributes;
	ArrayList<XdmAttribute> namespaces;

	public XdmElement(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument)
	{
		this(prefix, localName, namespaceURI, ownerDocument, -1);
	}

	public XdmElement(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument, int nameIndex)
	{
		super(ownerDocument);
		this.prefix = prefix == null ? "" : prefix.intern();
		this.localName = localName == null ? "" : localName.intern();
		this.namespaceURI = namespaceURI == null ? "" : namespaceURI.intern();
		this.name = IQName.get(this.namespaceURI, this.localName);
		this.nameIndex = nameIndex;
	}

	public XdmElement(CoreDataModel model, QName name)
	{
		this(name.getPrefix(), name.getLocalPart(), name.getNamespaceURI(), model == null ? null : model.document, -1);
	}

	/** For documents: no name. */
	XdmElement(XdmDocument self)
	{
		super(self);
		this.prefix = "";
		this.localName = "";
		this.namespaceURI = "";
		this.nameIndex = -1;
	}

	@Override
	public int getNodeNature()
	{
		return ELEMENT;
	}

	@Override
	public XdmNodeType getNodeType()
	{
		return XdmNodeType.Element;
	}

	@Override
	public QName getNodeName()
	{
		return name;
	}

	@Override
	public String getLocalName()
	{
		return localName;
	}

	@Override
	public String getNamespaceURI()
	{
		return namespaceURI;
	}

	@Override
	public String getPrefix()
	{
		return prefix;
	}

	/** The name as written: prefix:local, or local alone. */
	public String getPrefixedName()
	{
		return prefix.length() == 0 ? localName : prefix + ":" + localName;
	}

	/** The name as written (prefix:local), like getPrefixedName. */
	public String getName()
	{
		return getPrefixedName();
	}

	/** True when the element carries xsi:nil="true". */
	public boolean isNil()
	{
		String v = getAttributeValue("nil", "http://www.w3.org/2001/XMLSchema-instance");
		return v != null && ("true".equals(v.trim()) || "1".equals(v.trim()));
	}

	/** Schema information; this model does no schema validation. */
	public IXdmSchemaInfo getSchemaInfo()
	{
		return null;
	}

	// ---------------------------------------------------------------- children

	@Override
	public XdmNode getFirstChild()
	{
		return firstChild;
	}

	public XdmNode getLastChild()
	{
		return lastChild;
	}

	private void detach(XdmNode<?> node)
	{
		if (node.parent != null)
			node.parent.unlink(node);
		if (node instanceof XdmDocument)
			throw new IllegalArgumentException("a document can not be a child");
	}

	void unlink(XdmNode<?> node)
	{
		if (node.previous != null)
			node.previous.next = node.next;
		else
			firstChild = node.next;
		if (node.next != null)
			node.next.previous = node.previous;
		else
			lastChild = node.previous;
		node.parent = null;
		node.previous = null;
		node.next = null;
	}

	private void checkChild(XdmNode<?> child)
	{
		if (child == null)
			throw new IllegalArgumentException("null child");
		if (child instanceof XdmAttribute)
			throw new IllegalArgumentException("an attribute is not a child");
		if (child.contains(this))
			throw new IllegalArgumentException("a node can not be its own descendant");
	}

	/** Adds the node as last child, moving it from where it was. Returns the node. */
	@Override
	public XdmNode appendChild(XdmNode child)
	{
		checkChild(child);
		detach(child);
		child.parent = this;
		child.previous = lastChild;
		if (lastChild != null)
			lastChild.next = child;
		else
			firstChild = child;
		lastChild = child;
		return child;
	}

	/** Adds the node as first child, moving it from where it was. Returns the node. */
	@Override
	public XdmNode prependChild(XdmNode child)
	{
		if (firstChild == null)
			return appendChild(child);
		return insertBefore(child, firstChild);
	}

	/** Puts newChild before refChild (a child of this); a null refChild appends. */
	public XdmNode insertBefore(XdmNode newChild, XdmNode refChild)
	{
		if (refChild == null)
			return appendChild(newChild);
		if (refChild.parent != this)
			throw new IllegalArgumentException("the reference node is not a child of this element");
		if (newChild == refChild)
			return newChild;
		checkChild(newChild);
		detach(newChild);
		XdmNode<?> ref = refChild;
		newChild.parent = this;
		newChild.next = ref;
		newChild.previous = ref.previous;
		if (ref.previous != null)
			ref.previous.next = newChild;
		else
			firstChild = newChild;
		ref.previous = newChild;
		return newChild;
	}

	/** Puts newChild after refChild (a child of this); a null refChild prepends. */
	public XdmNode insertAfter(XdmNode newChild, XdmNode refChild)
	{
		if (refChild == null)
			return prependChild(newChild);
		if (refChild.parent != this)
			throw new IllegalArgumentException("the reference node is not a child of this element");
		if (refChild.next == null)
			return appendChild(newChild);
		return insertBefore(newChild, refChild.next);
	}

	/** Removes a child; nothing happens when it is not a child of this element. */
	@Override
	public void removeChild(XdmNode child)
	{
		if (child != null && child.parent == this)
			unlink(child);
	}

	/** Puts newChild where oldChild was; returns oldChild. */
	public XdmNode replaceChild(XdmNode newChild, XdmNode oldChild)
	{
		if (oldChild == null || oldChild.parent != this)
			throw new IllegalArgumentException("the node to replace is not a child of this element");
		if (newChild != oldChild)
		{
			insertBefore(newChild, oldChild);
			unlink(oldChild);
		}
		return oldChild;
	}

	/** Removes all children and attributes. */
	public void removeAll()
	{
		while (firstChild != null)
			unlink(firstChild);
		attributes = null;
	}

	/** The first child element with this name, or null. */
	public XdmElement element(QName name)
	{
		for (XdmNode<?> n = firstChild; n != null; n = n.next)
		{
			if (n instanceof XdmElement && sameName((XdmElement) n, name))
				return (XdmElement) n;
		}
		return null;
	}

	static boolean sameName(XdmElement e, QName name)
	{
		return e.name == name || (e.localName.equals(name.getLocalPart()) && e.namespaceURI.equals(name.getNamespaceURI()));
	}

	/** The child elements with this name. */
	@Override
	@SuppressWarnings("unchecked")
	public <N extends Node> List<N> elements(QName name)
	{
		List<N> list = new ArrayList<>();
		for (XdmNode<?> n = firstChild; n != null; n = n.next)
		{
			if (n instanceof XdmElement && sameName((XdmElement) n, name))
				list.add((N) n);
		}
		return list;
	}

	/** The child elements. */
	public XdmElement[] elements()
	{
		return getElements().toArray(new XdmElement[0]);
	}

	/** The child elements. */
	public List<XdmElement> getElements()
	{
		List<XdmElement> list = new ArrayList<>();
		for (XdmNode<?> n = firstChild; n != null; n = n.next)
		{
			if (n instanceof XdmElement)
				list.add((XdmElement) n);
		}
		return list;
	}

	/** The child elements with this name. */
	public XdmElement[] getElements(QName name)
	{
		List<XdmElement> list = elements(name);
		return list.toArray(new XdmElement[0]);
	}

	/** All children. */
	public NodeSequenceBase getChildren()
	{
		List<XdmNode<?>> list = new ArrayList<>();
		for (XdmNode<?> n = firstChild; n != null; n = n.next)
			list.add(n);
		return new NodeSequenceBase(list);
	}

	/** The children the filter accepts. */
	public NodeSequenceBase getChildren(NodeFilter filter)
	{
		List<XdmNode<?>> list = new ArrayList<>();
		for (XdmNode<?> n = firstChild; n != null; n = n.next)
		{
			if (filter == null || filter.accepts(n))
				list.add(n);
		}
		return new NodeSequenceBase(list);
	}

	/** The descendants (not this element) the filter accepts, in document order. */
	public NodeSequenceBase getDescendants(NodeFilter filter)
	{
		List<XdmNode<?>> list = new ArrayList<>();
		collectDescendants(this, filter, list);
		return new NodeSequenceBase(list);
	}

	private static void collectDescendants(XdmElement e, NodeFilter filter, List<XdmNode<?>> list)
	{
		for (XdmNode<?> n = e.firstChild; n != null; n = n.next)
		{
			if (filter == null || filter.accepts(n))
				list.add(n);
			if (n instanceof XdmElement)
				collectDescendants((XdmElement) n, filter, list);
		}
	}

	// ---------------------------------------------------------------- text

	@Override
	public String getStringValue() throws DataModelException
	{
		StringBuilder sb = new StringBuilder();
		appendText(this, sb);
		return sb.toString();
	}

	private static void appendText(XdmElement e, StringBuilder sb)
	{
		for (XdmNode<?> n = e.firstChild; n != null; n = n.next)
		{
			if (n instanceof XdmText)
				sb.append(((XdmText) n).text);
			else if (n instanceof XdmElement)
				appendText((XdmElement) n, sb);
		}
	}

	@Override
	public String getInnerText()
	{
		try
		{
			return getStringValue();
		}
		catch (DataModelException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The text of the direct text children only, as stored. */
	public String getInnerRawText() throws DataModelException
	{
		StringBuilder sb = new StringBuilder();
		for (XdmNode<?> n = firstChild; n != null; n = n.next)
		{
			if (n instanceof XdmText)
				sb.append(((XdmText) n).text);
		}
		return sb.toString();
	}

	/** Replaces all children by one text node (none for null or empty text). */
	@Override
	public void setInnerText(String text)
	{
		while (firstChild != null)
			unlink(firstChild);
		if (text != null && text.length() > 0)
			appendChild(new XdmText(text, ownerDocument));
	}

	/** Adds a text node after the last child. */
	public XdmText appendText(String text)
	{
		XdmText t = new XdmText(text, ownerDocument);
		appendChild(t);
		return t;
	}

	/** Adds text at the end: joins a last text child, else adds a text node. */
	public void addText(String text)
	{
		if (text == null || text.length() == 0)
			return;
		if (lastChild instanceof XdmText && !((XdmText) lastChild).cdata)
			((XdmText) lastChild).addText(text);
		else
			appendText(text);
	}

	// ---------------------------------------------------------------- attributes

	@Override
	public Node[] getAttributes() throws DataModelException
	{
		return attributes == null ? new Node[0] : attributes.toArray(new Node[0]);
	}

	/** The first attribute, or null. */
	public XdmAttribute getFirstAttribute()
	{
		return attributes == null || attributes.isEmpty() ? null : attributes.get(0);
	}

	private int indexOfAttribute(String localName, String namespaceURI)
	{
		if (attributes == null)
			return -1;
		String ns = namespaceURI == null ? "" : namespaceURI;
		for (int i = 0; i < attributes.size(); i++)
		{
			XdmAttribute a = attributes.get(i);
			if (a.localName.equals(localName) && a.namespaceURI.equals(ns))
				return i;
		}
		return -1;
	}

	public XdmAttribute getAttribute(QName name) throws DataModelException
	{
		int i = indexOfAttribute(name.getLocalPart(), name.getNamespaceURI());
		return i < 0 ? null : attributes.get(i);
	}

	@Override
	public String getAttributeValue(QName name)
	{
		int i = indexOfAttribute(name.getLocalPart(), name.getNamespaceURI());
		return i < 0 ? null : attributes.get(i).value;
	}

	/** The value of the attribute in no namespace with this name, or null. */
	public String getAttributeValue(String localName)
	{
		int i = indexOfAttribute(localName, "");
		return i < 0 ? null : attributes.get(i).value;
	}

	public String getAttributeValue(String localName, String namespaceURI)
	{
		int i = indexOfAttribute(localName, namespaceURI);
		return i < 0 ? null : attributes.get(i).value;
	}

	/**
	 * Sets the attribute; a null value removes it. "xmlns" and "xmlns:p" declare a namespace on
	 * this element, "p:name" takes the namespace bound to p in scope, any other name is in no
	 * namespace.
	 */
	public void setAttribute(String name, String value)
	{
		int colon = name.indexOf(':');
		String p = colon < 0 ? "" : name.substring(0, colon);
		if ("xmlns".equals(name) || "xmlns".equals(p))
		{
			String declared = colon < 0 ? "" : name.substring(colon + 1);
			if (value == null)
				removeNamespace(declared);
			else
				declareNamespace(declared, value);
			return;
		}
		String ns = colon < 0 ? null : getNamespaceUri(p);
		if (ns == null)
			setAttribute(name, "", value);
		else
			setAttribute(name.substring(colon + 1), ns, value);
	}

	/**
	 * Sets the attribute; a null value removes it. When no prefix is in scope for its namespace,
	 * the name's own prefix is taken if no other namespace holds it.
	 */
	public void setAttribute(QName name, String value)
	{
		setAttribute(name.getLocalPart(), name.getNamespaceURI(), name.getPrefix(), value);
	}

	/** Sets the attribute with this local name and namespace; a null value removes it. */
	public void setAttribute(String localName, String namespaceURI, String value)
	{
		setAttribute(localName, namespaceURI, null, value);
	}

	/**
	 * An element not yet attached does not declare the prefix it takes: the writer declares it
	 * where no ancestor does.
	 */
	private void setAttribute(String localName, String namespaceURI, String prefix, String value)
	{
		String ns = namespaceURI == null ? "" : namespaceURI;
		int i = indexOfAttribute(localName, ns);
		if (value == null)
		{
			if (i >= 0)
				removeAttributeNode(attributes.get(i));
			return;
		}
		if (i >= 0)
		{
			attributes.get(i).value = value;
			return;
		}
		String p = "";
		if (ns.length() > 0)
		{
			p = getPrefixOfNamespace(ns);
			if ((p == null || p.length() == 0) && prefix != null && prefix.length() > 0 && getNamespaceUri(prefix) == null)
			{
				p = prefix;
				if (parent != null)
					declareNamespace(p, ns);
			}
			else if (p == null || p.length() == 0)
				p = ownerDocument != null ? ownerDocument.newPrefix(this, ns) : "ns0";
		}
		XdmAttribute a = new XdmAttribute(p, localName, ns, ownerDocument);
		a.value = value;
		addAttribute(a);
	}

	/** Adds the attribute at the end, replacing one of the same name. */
	public void addAttribute(XdmAttribute attr)
	{
		putAttribute(attr, false);
	}

	/** Adds the attribute at the front, replacing one of the same name. */
	public void prependAttribute(XdmAttribute attr) throws DataModelException
	{
		putAttribute(attr, true);
	}

	/** Same as prependAttribute; kept for attributes of the element's own vocabulary. */
	public void prependCommonAttribute(XdmAttribute attr) throws DataModelException
	{
		putAttribute(attr, true);
	}

	private void putAttribute(XdmAttribute attr, boolean front)
	{
		if (attr.parent != null && attr.parent != this)
			attr.parent.removeAttributeNode(attr);
		if (attributes == null)
			attributes = new ArrayList<>(4);
		int i = indexOfAttribute(attr.localName, attr.namespaceURI);
		if (i >= 0)
		{
			attributes.get(i).parent = null;
			attributes.remove(i);
		}
		attr.parent = this;
		if (front)
			attributes.add(0, attr);
		else
			attributes.add(attr);
		link(attributes);
	}

	/** Chains attributes (or declarations) as siblings in list order. */
	static void link(List<XdmAttribute> list)
	{
		if (list == null)
			return;
		for (int i = 0; i < list.size(); i++)
		{
			XdmAttribute a = list.get(i);
			a.previous = i > 0 ? list.get(i - 1) : null;
			a.next = i + 1 < list.size() ? list.get(i + 1) : null;
		}
	}

	/** The first namespace declaration of this element (the others follow as its siblings), or null. */
	public XdmAttribute getFirstNS()
	{
		return namespaces == null || namespaces.isEmpty() ? null : namespaces.get(0);
	}

	/** Adds a namespace declaration (from XdmDocument.createNSAttribute). */
	public void addNamespace(XdmAttribute ns)
	{
		if (namespaces == null)
			namespaces = new ArrayList<>(2);
		for (int i = 0; i < namespaces.size(); i++)
		{
			if (namespaces.get(i).prefix.equals(ns.prefix))
			{
				namespaces.remove(i);
				break;
			}
		}
		ns.parent = this;
		namespaces.add(ns);
		link(namespaces);
	}

	/** The namespace declarations written on this element. */
	public List<XdmAttribute> getNamespaceDeclarations()
	{
		return namespaces == null ? new ArrayList<XdmAttribute>() : new ArrayList<>(namespaces);
	}

	/** Drops the declaration of the prefix from this element. */
	public void removeNamespace(String prefix)
	{
		if (namespaces != null)
			namespaces.removeIf(ns -> ns.prefix.equals(prefix));
		link(namespaces);
	}

	/** Declares prefix for the namespace on this element. */
	public void declareNamespace(String prefix, String namespaceURI)
	{
		XdmDocument doc = ownerDocument != null ? ownerDocument : new XdmDocument();
		addNamespace(doc.createNSAttribute(prefix, namespaceURI));
	}

	/** Removes the attribute in no namespace with this name; "xmlns:p" drops the declaration of p. */
	public XdmAttribute removeAttributeNode(String localName)
	{
		if (localName.startsWith("xmlns:"))
		{
			removeNamespace(localName.substring(6));
			return null;
		}
		return removeAttributeNode(localName, "");
	}

	public XdmAttribute removeAttributeNode(QName name)
	{
		return removeAttributeNode(name.getLocalPart(), name.getNamespaceURI());
	}

	public XdmAttribute removeAttributeNode(String localName, String namespaceURI)
	{
		int i = indexOfAttribute(localName, namespaceURI);
		if (i < 0)
			return null;
		return removeAttributeNode(attributes.get(i));
	}

	public XdmAttribute removeAttributeNode(XdmAttribute attr)
	{
		if (attributes != null && attributes.remove(attr))
		{
			attr.parent = null;
			attr.previous = null;
			attr.next = null;
			link(attributes);
			return attr;
		}
		return null;
	}

	// ---------------------------------------------------------------- namespaces

	@Override
	public String getNamespaceUri(String prefix)
	{
		String p = prefix == null ? "" : prefix;
		if ("xml".equals(p))
			return XdmSerializer.XML_NS;
		for (XdmElement e = this; e != null; e = e.parent)
		{
			if (e.namespaces != null)
			{
				for (XdmAttribute ns : e.namespaces)
				{
					if (ns.prefix.equals(p))
						return ns.value;
				}
			}
			if (!(e instanceof XdmDocument) && e.prefix.equals(p) && (p.length() > 0 || e.namespaceURI.length() > 0))
				return e.namespaceURI;
		}
		return p.length() == 0 ? "" : null;
	}

	/** A prefix declared in scope for the namespace, or null. */
	public String getPrefixOfNamespace(String namespaceURI)
	{
		if (namespaceURI == null)
			return null;
		if (XdmSerializer.XML_NS.equals(namespaceURI))
			return "xml";
		for (XdmElement e = this; e != null; e = e.parent)
		{
			if (e.namespaces != null)
			{
				for (XdmAttribute ns : e.namespaces)
				{
					if (ns.value.equals(namespaceURI) && namespaceURI.equals(getNamespaceUri(ns.prefix)))
						return ns.prefix;
				}
			}
			if (!(e instanceof XdmDocument) && e.namespaceURI.equals(namespaceURI) && namespaceURI.equals(getNamespaceUri(e.prefix)))
				return e.prefix;
		}
		return null;
	}

	@Override
	public String getNamespacePrefix(String namespaceURI)
	{
		return getPrefixOfNamespace(namespaceURI);
	}

	// ---------------------------------------------------------------- XML text

	/** The children as XML text. */
	@Override
	public String getInnerXml() throws IOException
	{
		return XdmSerializer.toXml(this, false);
	}

	/** Replaces the children by the nodes parsed from the XML fragment. */
	public void setInnerXml(String xml) throws IOException
	{
		while (firstChild != null)
			unlink(firstChild);
		if (xml == null || xml.length() == 0)
			return;
		XdmDocument owner = ownerDocument != null ? ownerDocument : new XdmDocument();
		owner.parseFragment(this, xml);
	}

	/** Writes the children of this element. */
	/**
	 * Called when the element is written without children. Writing nothing gives an empty-element
	 * tag; writing content, even "", gives a start tag and an end tag.
	 */
	protected void writeEmptyContent(XMLStreamWriter writer)
	{
	}

	public void writeContentTo(XMLStreamWriter writer) throws XMLStreamException
	{
		XdmSerializer.writeChildren(this, writer);
	}

	// ---------------------------------------------------------------- XPath

	/** Runs the XPath with this element as context; returns the result items. */
	public ItemSequence selectItems(String xpath) throws CompilationException, EvaluationException
	{
		return SaxonBridge.select(this, xpath, null);
	}

	public ItemSequence selectItems(String xpath, NamespaceContext namespaces) throws CompilationException, EvaluationException
	{
		return SaxonBridge.select(this, xpath, namespaces);
	}

	/** The first item the XPath selects, or null. */
	public Item selectSingleItem(String xpath) throws CompilationException, EvaluationException
	{
		return selectSingleItem(xpath, null);
	}

	public Item selectSingleItem(String xpath, NamespaceContext namespaces) throws CompilationException, EvaluationException
	{
		ItemSequence seq = SaxonBridge.select(this, xpath, namespaces);
		return seq.moveToNextItem() ? seq.getCurrentItem() : null;
	}

	// ---------------------------------------------------------------- copies

	/** A new empty element of the same class and name (no children, no attributes). */
	@Override
	public XdmElement clone()
	{
		try
		{
			XdmElement e = (XdmElement) super.clone();
			e.parent = null;
			e.previous = null;
			e.next = null;
			e.order = 0;
			e.firstChild = null;
			e.lastChild = null;
			e.attributes = null;
			e.namespaces = null;
			return e;
		}
		catch (CloneNotSupportedException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	@Override
	XdmNode<?> copy(XdmDocument owner, boolean deep)
	{
		XdmElement e = owner.createElement(prefix, localName, namespaceURI);
		if (namespaces != null)
		{
			for (XdmAttribute ns : namespaces)
				e.addNamespace((XdmAttribute) ns.copy(owner, false));
		}
		if (attributes != null)
		{
			for (XdmAttribute a : attributes)
				e.putAttribute((XdmAttribute) a.copy(owner, false), false);
		}
		if (deep)
		{
			for (XdmNode<?> n = firstChild; n != null; n = n.next)
				e.appendChild(n.copy(owner, true));
		}
		return e;
	}
}
