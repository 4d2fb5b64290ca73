/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xdm;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Stack;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.codehaus.stax2.XMLInputFactory2;
import org.xml.sax.InputSource;

import com.ctc.wstx.stax.WstxInputFactory;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;
import system.xml.NameBuffer;
import system.xml.XmlWriter;

/**
 * A document of the mutable tree, like .NET's XmlDocument: it parses XML (StAX, interned names),
 * makes every element through createElement(prefix, localName, namespaceURI) so subclasses get
 * typed nodes, and writes the tree back.
 */
public class XdmDocument extends XdmElement
{
	private static final long serialVersionUID = 1L;

	private static final XMLInputFactory inputFactory = createInputFactory();

	private String baseURI;
	private final CoreDataModel model;
	private String[] nameArray;
	String xmlVersion;
	Boolean standalone;

	public XdmDocument()
	{
		this(new CoreDataModel(""));
	}

	public XdmDocument(CoreDataModel model)
	{
		super((XdmDocument) null);
		this.ownerDocument = this;
		this.model = model == null ? new CoreDataModel("") : model;
		if (this.model.document == null)
			this.model.document = this;
	}

	/** A document whose names come from a shared name buffer. */
	public XdmDocument(NameBuffer names, CoreDataModel model)
	{
		this(model);
	}

	private static XMLInputFactory createInputFactory()
	{
		XMLInputFactory f = new WstxInputFactory();
		f.setProperty(XMLInputFactory2.P_INTERN_NAMES, Boolean.TRUE);
		f.setProperty(XMLInputFactory2.P_INTERN_NS_URIS, Boolean.TRUE);
		f.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return f;
	}

	/** Sizes the table of element names that typed subclasses index. */
	protected void initNameArray(int count)
	{
		nameArray = new String[count];
	}

	@Override
	public int getNodeNature()
	{
		return DOCUMENT;
	}

	@Override
	public XdmNodeType getNodeType()
	{
		return XdmNodeType.Document;
	}

	@Override
	public boolean isElement()
	{
		return false;
	}

	@Override
	public QName getNodeName()
	{
		return null;
	}

	@Override
	public String getPrefixedName()
	{
		return "";
	}

	@Override
	public XdmDocument getOwnerDocument()
	{
		return this;
	}

	@Override
	public String getBaseURI()
	{
		return baseURI;
	}

	public void setBaseURI(String baseURI)
	{
		this.baseURI = baseURI;
	}

	/** The base URI as a URI; null when there is none or it is no URI. */
	public URI getDocUri()
	{
		try
		{
			return baseURI == null ? null : new URI(baseURI);
		}
		catch (URISyntaxException e)
		{
			return null;
		}
	}

	/** The root element, or null. */
	public XdmElement getDocumentElement()
	{
		for (XdmNode<?> n = firstChild; n != null; n = n.next)
		{
			if (n instanceof XdmElement)
				return (XdmElement) n;
		}
		return null;
	}

	/** The first element whose id attribute (no namespace, or xml:id) has this value. */
	public XdmElement getElementById(String id)
	{
		if (id == null)
			return null;
		for (XdmNode<?> n = firstChild; n != null; n = n.getNextNode())
		{
			if (n instanceof XdmElement)
			{
				XdmElement e = (XdmElement) n;
				if (id.equals(e.getAttributeValue("id")) || id.equals(e.getAttributeValue("id", XdmSerializer.XML_NS)))
					return e;
			}
		}
		return null;
	}

	@Override
	public boolean isRooted()
	{
		return true;
	}

	/** Numbers every node in document order from 1 (see getDocumentOrder). */
	public void updateOrders()
	{
		int i = 1;
		this.order = i++;
		for (XdmNode<?> n = firstChild; n != null; n = n.getNextNode())
		{
			n.order = i++;
			if (n instanceof XdmElement)
			{
				XdmElement e = (XdmElement) n;
				if (e.attributes != null)
				{
					for (XdmAttribute a : e.attributes)
						a.order = i++;
				}
			}
		}
	}

	// ---------------------------------------------------------------- node factory

	/** Makes an element; subclasses return their typed elements. Every parsed element comes here. */
	public XdmElement createElement(String prefix, String localName, String namespaceURI)
	{
		return new XdmElement(prefix, localName, namespaceURI, this);
	}

	/** An element from a qualified name (prefix:local or local) and a namespace. */
	public XdmElement createElement(String qualifiedName, String namespaceURI)
	{
		int i = qualifiedName.indexOf(':');
		return createElement(i < 0 ? "" : qualifiedName.substring(0, i), qualifiedName.substring(i + 1), namespaceURI);
	}

	/** An element in no namespace. */
	public XdmElement createElement(String localName)
	{
		return createElement("", localName, "");
	}

	public XdmElement createElement(QName name)
	{
		return createElement(name.getPrefix(), name.getLocalPart(), name.getNamespaceURI());
	}

	public XdmAttribute createAttribute(String prefix, String localName, String namespaceURI)
	{
		return new XdmAttribute(prefix, localName, namespaceURI, this);
	}

	/** An attribute made without the document's factory hooks: same as createAttribute here. */
	public XdmAttribute createDefaultAttribute(String prefix, String localName, String namespaceURI)
	{
		return new XdmAttribute(prefix, localName, namespaceURI, this);
	}

	/** A namespace declaration binding prefix (empty for the default namespace) to the URI. */
	public XdmAttribute createNSAttribute(String prefix, String namespaceURI)
	{
		String p = prefix == null ? "" : prefix;
		XdmAttribute a = new XdmAttribute(p, p, "", this);
		a.namespace = true;
		a.value = namespaceURI == null ? "" : namespaceURI;
		return a;
	}

	public XdmText createTextNode(String text)
	{
		return new XdmText(text, this);
	}

	public XdmText createCDataSection(String text)
	{
		XdmText t = new XdmText(text, this);
		t.cdata = true;
		return t;
	}

	public XdmComment createComment(String text)
	{
		return new XdmComment(text, this);
	}

	public XdmProcessingInstruction createProcessingInstruction(String target, String data)
	{
		return new XdmProcessingInstruction(target, data, this);
	}

	/**
	 * A copy of a node (from any document) owned by this document, made through this document's
	 * factory; deep copies the descendants too. The copy is not attached.
	 */
	public XdmNode importNode(Node node, boolean deep) throws DataModelException
	{
		if (node instanceof XdmDocument)
		{
			XdmElement root = ((XdmDocument) node).getDocumentElement();
			return root == null ? null : root.copy(this, deep);
		}
		if (node instanceof XdmNode)
			return ((XdmNode<?>) node).copy(this, deep);
		throw new IllegalArgumentException("not a node of this model: " + node);
	}

	/** A prefix not yet used in scope of the element, declared on it for the namespace. */
	String newPrefix(XdmElement element, String namespaceURI)
	{
		int i = 0;
		String p;
		do
		{
			p = "ns" + i++;
		}
		while (element.getNamespaceUri(p) != null);
		element.declareNamespace(p, namespaceURI);
		return p;
	}

	@Override
	XdmNode<?> copy(XdmDocument owner, boolean deep)
	{
		throw new UnsupportedOperationException("a document can not be copied into another");
	}

	// ---------------------------------------------------------------- loading

	private void clear()
	{
		removeAll();
		namespaces = null;
	}

	/** Reads the document from a StAX reader positioned at (or before) its start. */
	public void load(XMLStreamReader reader) throws XMLStreamException
	{
		clear();
		if (reader.getEventType() == XMLStreamConstants.START_DOCUMENT)
		{
			xmlVersion = reader.getVersion();
			standalone = reader.standaloneSet() ? reader.isStandalone() : null;
		}
		Stack<XdmNode> stack = new Stack<>();
		stack.push(this);
		if (reader.getEventType() == XMLStreamConstants.START_ELEMENT)
		{
			XdmElement e = readElement(reader);
			appendChild(e);
			stack.push(e);
		}
		readChildren2(reader, stack);
	}

	public void load(InputStream stream) throws XMLStreamException
	{
		XMLStreamReader reader = inputFactory.createXMLStreamReader(stream);
		try
		{
			load(reader);
		}
		finally
		{
			reader.close();
		}
	}

	/** Reads the document from a file path or URL; the base URI becomes that location. */
	public void load(String uri) throws IOException
	{
		File f = new File(uri);
		InputStream in = f.exists() ? new FileInputStream(f) : new URL(uri).openStream();
		try
		{
			if (baseURI == null)
				baseURI = f.exists() ? f.toURI().toString() : uri;
			load(in);
		}
		catch (XMLStreamException e)
		{
			throw new IOException(e);
		}
		finally
		{
			in.close();
		}
	}

	public void load(InputSource source) throws XMLStreamException, IOException
	{
		if (source.getSystemId() != null && baseURI == null)
			baseURI = source.getSystemId();
		XMLStreamReader reader;
		if (source.getCharacterStream() != null)
			reader = inputFactory.createXMLStreamReader(source.getCharacterStream());
		else if (source.getByteStream() != null)
			reader = inputFactory.createXMLStreamReader(source.getByteStream());
		else
		{
			load(source.getSystemId());
			return;
		}
		try
		{
			load(reader);
		}
		finally
		{
			reader.close();
		}
	}

	/** Reads the document from XML text. */
	public void loadXml(String xml) throws XMLStreamException
	{
		XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(xml));
		try
		{
			load(reader);
		}
		finally
		{
			reader.close();
		}
	}

	/** Parses an XML fragment into children of the element. */
	void parseFragment(XdmElement target, String xml)
	{
		java.util.Map<String, String> scope = new java.util.LinkedHashMap<>();
		for (XdmElement e = target; e != null; e = e.parent)
		{
			if (!(e instanceof XdmDocument))
				scope.putIfAbsent(e.prefix, e.namespaceURI);
			if (e.namespaces != null)
			{
				for (XdmAttribute ns : e.namespaces)
					scope.putIfAbsent(ns.prefix, ns.value);
			}
		}
		StringBuilder sb = new StringBuilder("<f");
		for (java.util.Map.Entry<String, String> b : scope.entrySet())
		{
			if (b.getKey().isEmpty() && b.getValue().isEmpty())
				continue;
			sb.append(b.getKey().isEmpty() ? " xmlns" : " xmlns:" + b.getKey()).append("=\"").append(XdmSerializer.escapeAttribute(b.getValue())).append('"');
		}
		sb.append('>').append(xml).append("</f>");
		try
		{
			XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(sb.toString()));
			reader.nextTag();
			XdmElement holder = new XdmElement("", "f", "", this);
			Stack<XdmNode> stack = new Stack<>();
			stack.push(holder);
			readChildren2(reader, stack);
			reader.close();
			// drop the declarations copied from the ancestors: they stay in scope there
			while (holder.firstChild != null)
			{
				XdmNode<?> n = holder.firstChild;
				if (n instanceof XdmElement)
					((XdmElement) n).namespaces = null;
				target.appendChild(n);
			}
		}
		catch (XMLStreamException e)
		{
			throw new IllegalArgumentException("bad XML fragment: " + e.getMessage(), e);
		}
	}

	/** Makes the element the reader is on, with its namespace declarations and attributes. */
	protected XdmElement readElement(XMLStreamReader reader)
	{
		XdmElement e = createElement(reader.getPrefix(), reader.getLocalName(), reader.getNamespaceURI());
		for (int i = 0, n = reader.getNamespaceCount(); i < n; i++)
			e.addNamespace(createNSAttribute(reader.getNamespacePrefix(i), reader.getNamespaceURI(i)));
		for (int i = 0, n = reader.getAttributeCount(); i < n; i++)
		{
			XdmAttribute a = createAttribute(reader.getAttributePrefix(i), reader.getAttributeLocalName(i), reader.getAttributeNamespace(i));
			a.value = reader.getAttributeValue(i);
			e.addAttribute(a);
		}
		return e;
	}

	/**
	 * Reads the nodes that follow until the reader ends, appending them under the node on top of
	 * the stack; the stack holds the open elements above the starting node.
	 */
	protected void readChildren2(XMLStreamReader reader, Stack<XdmNode> stack) throws XMLStreamException
	{
		int depth = stack.size();
		XdmNode parent = stack.peek();
		while (reader.hasNext())
		{
			switch (reader.next())
			{
				case XMLStreamConstants.START_ELEMENT:
				{
					XdmElement e = readElement(reader);
					parent.appendChild(e);
					stack.push(e);
					parent = e;
					break;
				}
				case XMLStreamConstants.END_ELEMENT:
					if (stack.size() <= depth)
						return;
					stack.pop();
					parent = stack.peek();
					break;
				case XMLStreamConstants.CHARACTERS:
				case XMLStreamConstants.SPACE:
					if (parent instanceof XdmDocument)
						break;
					parent.appendChild(createTextNode(reader.getText()));
					break;
				case XMLStreamConstants.CDATA:
					parent.appendChild(createCDataSection(reader.getText()));
					break;
				case XMLStreamConstants.COMMENT:
					parent.appendChild(createComment(reader.getText()));
					break;
				case XMLStreamConstants.PROCESSING_INSTRUCTION:
					parent.appendChild(createProcessingInstruction(reader.getPITarget(), reader.getPIData()));
					break;
				case XMLStreamConstants.END_DOCUMENT:
					return;
				default:
					break;
			}
		}
	}

	// ---------------------------------------------------------------- saving

	/** Writes the document as UTF-8 XML; the stream stays open. */
	public void save(OutputStream stream) throws IOException
	{
		Writer w = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
		XdmSerializer.writeDocument(this, w);
		w.flush();
	}

	/** Writes the document to a file. */
	public void save(String fileName) throws IOException
	{
		File f = new File(fileName);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f)))
		{
			save(out);
		}
	}

	/** Writes the document to the writer (a StAX writer) and flushes it. */
	public void writeTo(XmlWriter writer) throws XMLStreamException
	{
		writer.writeStartDocument("UTF-8", xmlVersion == null ? "1.0" : xmlVersion);
		XdmSerializer.writeChildren(this, writer);
		writer.writeEndDocument();
		writer.flush();
	}

	@Override
	public String getOuterXml()
	{
		return XdmSerializer.toXml(this, false);
	}
}
