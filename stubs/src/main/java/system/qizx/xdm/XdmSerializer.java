/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xdm;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the tree as XML text. Declarations held by elements are written where they are; a
 * prefix used but not declared in scope gets a declaration on the element that uses it.
 */
final class XdmSerializer
{
	static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

	private XdmSerializer()
	{
	}

	static String toXml(XdmNode<?> node, boolean self)
	{
		StringWriter w = new StringWriter();
		try
		{
			if (self || !(node instanceof XdmElement))
				writeNode(node, w, new Scope(node.parent));
			else
			{
				XdmElement e = (XdmElement) node;
				Scope scope = new Scope(e);
				for (XdmNode<?> n = e.firstChild; n != null; n = n.next)
					writeNode(n, w, scope);
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return w.toString();
	}

	/**
	 * Writes the XML declaration only when the document was read with one, so a document built in
	 * memory (an HTML page that callers put behind a DOCTYPE) starts with its root.
	 */
	static void writeDocument(XdmDocument doc, Writer w) throws IOException
	{
		if (doc.xmlVersion != null)
		{
			w.write("<?xml version=\"");
			w.write(doc.xmlVersion);
			w.write("\" encoding=\"UTF-8\"");
			if (doc.standalone != null)
				w.write(doc.standalone ? " standalone=\"yes\"" : " standalone=\"no\"");
			w.write("?>");
			if (doc.standalone == null)
				w.write('\n');
		}
		Scope scope = new Scope(null);
		for (XdmNode<?> n = doc.firstChild; n != null; n = n.next)
			writeNode(n, w, scope);
	}

	/** Bindings in force while writing: prefix -> namespace, innermost last. */
	static final class Scope
	{
		final List<String[]> bindings = new ArrayList<>();

		/** The scope of the ancestors of a node written out of its document. */
		Scope(XdmElement parent)
		{
			List<XdmElement> chain = new ArrayList<>();
			for (XdmElement e = parent; e != null; e = e.parent)
				chain.add(0, e);
			for (XdmElement e : chain)
			{
				if (e.namespaces != null)
				{
					for (XdmAttribute ns : e.namespaces)
						bindings.add(new String[] { ns.prefix, ns.value });
				}
				if (!(e instanceof XdmDocument) && lookup(e.prefix) == null)
					bindings.add(new String[] { e.prefix, e.namespaceURI });
			}
		}

		String lookup(String prefix)
		{
			if ("xml".equals(prefix))
				return XML_NS;
			for (int i = bindings.size() - 1; i >= 0; i--)
			{
				if (bindings.get(i)[0].equals(prefix))
					return bindings.get(i)[1];
			}
			return prefix.length() == 0 ? "" : null;
		}
	}

	/** The declarations an element writes: its own plus those its names need. */
	static List<String[]> declarations(XdmElement e, Scope scope)
	{
		List<String[]> decls = new ArrayList<>();
		int mark = scope.bindings.size();
		if (e.namespaces != null)
		{
			for (XdmAttribute ns : e.namespaces)
			{
				String[] b = { ns.prefix, ns.value };
				decls.add(b);
				scope.bindings.add(b);
			}
		}
		if (!e.namespaceURI.equals(scope.lookup(e.prefix)))
		{
			String[] b = { e.prefix, e.namespaceURI };
			decls.add(b);
			scope.bindings.add(b);
		}
		if (e.attributes != null)
		{
			for (XdmAttribute a : e.attributes)
			{
				if (a.namespaceURI.length() > 0 && !a.namespaceURI.equals(scope.lookup(a.prefix)))
				{
					if (a.prefix.length() == 0)
						a.prefix = "ns" + decls.size();
					String[] b = { a.prefix, a.namespaceURI };
					decls.add(b);
					scope.bindings.add(b);
				}
			}
		}
		// the caller pops back to mark after the element
		scope.bindings.subList(mark, scope.bindings.size()).clear();
		return decls;
	}

	private static void writeNode(XdmNode<?> node, Writer w, Scope scope) throws IOException
	{
		if (node instanceof XdmElement)
		{
			XdmElement e = (XdmElement) node;
			List<String[]> decls = declarations(e, scope);
			int mark = scope.bindings.size();
			scope.bindings.addAll(decls);
			String qn = e.getPrefixedName();
			w.write('<');
			w.write(qn);
			for (String[] d : decls)
			{
				w.write(d[0].length() == 0 ? " xmlns=\"" : " xmlns:" + d[0] + "=\"");
				w.write(escapeAttribute(d[1]));
				w.write('"');
			}
			if (e.attributes != null)
			{
				for (XdmAttribute a : e.attributes)
				{
					w.write(' ');
					w.write(a.getOuterXml());
				}
			}
			if (e.firstChild == null && !writesEmptyContent(e))
				w.write("/>");
			else
			{
				w.write('>');
				for (XdmNode<?> n = e.firstChild; n != null; n = n.next)
					writeNode(n, w, scope);
				w.write("</");
				w.write(qn);
				w.write('>');
			}
			scope.bindings.subList(mark, scope.bindings.size()).clear();
		}
		else if (node instanceof XdmText)
		{
			XdmText t = (XdmText) node;
			if (t.cdata)
				w.write("<![CDATA[" + t.text.replace("]]>", "]]]]><![CDATA[>") + "]]>");
			else
				w.write(escapeText(t.text));
		}
		else if (node instanceof XdmComment)
			w.write("<!--" + ((XdmComment) node).text + "-->");
		else if (node instanceof XdmProcessingInstruction)
		{
			XdmProcessingInstruction pi = (XdmProcessingInstruction) node;
			w.write("<?" + pi.target + (pi.data.length() > 0 ? " " + pi.data : "") + "?>");
		}
		else if (node instanceof XdmAttribute)
			w.write(((XdmAttribute) node).getOuterXml());
	}

	/** Writes the children of the element through StAX. */
	static void writeChildren(XdmElement e, XMLStreamWriter writer) throws XMLStreamException
	{
		Scope scope = new Scope(e);
		for (XdmNode<?> n = e.firstChild; n != null; n = n.next)
			writeNode(n, writer, scope);
	}

	private static void writeNode(XdmNode<?> node, XMLStreamWriter w, Scope scope) throws XMLStreamException
	{
		if (node instanceof XdmElement)
		{
			XdmElement e = (XdmElement) node;
			List<String[]> decls = declarations(e, scope);
			int mark = scope.bindings.size();
			scope.bindings.addAll(decls);
			boolean open = e.firstChild != null || writesEmptyContent(e);
			if (!open)
				w.writeEmptyElement(e.prefix, e.localName, e.namespaceURI);
			else
				w.writeStartElement(e.prefix, e.localName, e.namespaceURI);
			for (String[] d : decls)
			{
				if (d[0].length() == 0)
					w.writeDefaultNamespace(d[1]);
				else
					w.writeNamespace(d[0], d[1]);
			}
			if (e.attributes != null)
			{
				for (XdmAttribute a : e.attributes)
				{
					if (a.namespaceURI.length() == 0)
						w.writeAttribute(a.localName, a.value);
					else
						w.writeAttribute(a.prefix, a.namespaceURI, a.localName, a.value);
				}
			}
			if (open)
			{
				if (e.firstChild == null)
					e.writeEmptyContent(w);
				for (XdmNode<?> n = e.firstChild; n != null; n = n.next)
					writeNode(n, w, scope);
				w.writeEndElement();
			}
			scope.bindings.subList(mark, scope.bindings.size()).clear();
		}
		else if (node instanceof XdmText)
		{
			XdmText t = (XdmText) node;
			if (t.cdata)
				w.writeCData(t.text);
			else
				w.writeCharacters(t.text);
		}
		else if (node instanceof XdmComment)
			w.writeComment(((XdmComment) node).text);
		else if (node instanceof XdmProcessingInstruction)
		{
			XdmProcessingInstruction pi = (XdmProcessingInstruction) node;
			w.writeProcessingInstruction(pi.target, pi.data);
		}
	}

	/** Whether the element writes anything through writeEmptyContent when it has no children. */
	static boolean writesEmptyContent(XdmElement e)
	{
		boolean[] called = { false };
		e.writeEmptyContent((XMLStreamWriter) Proxy.newProxyInstance(XMLStreamWriter.class.getClassLoader(),
				new Class<?>[] { XMLStreamWriter.class }, (proxy, method, args) -> {
					called[0] = true;
					return null;
				}));
		return called[0];
	}

	static String escapeText(String s)
	{
		if (s == null)
			return "";
		StringBuilder sb = null;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			String r = c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '\r' ? "&#13;" : null;
			if (r != null && sb == null)
				sb = new StringBuilder(s.length() + 16).append(s, 0, i);
			if (sb != null)
			{
				if (r != null)
					sb.append(r);
				else
					sb.append(c);
			}
		}
		return sb == null ? s : sb.toString();
	}

	static String escapeAttribute(String s)
	{
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\n': sb.append("&#10;"); break;
				case '\r': sb.append("&#13;"); break;
				case '\t': sb.append("&#9;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
