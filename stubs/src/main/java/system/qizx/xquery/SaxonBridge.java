/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.xquery;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmExternalObject;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.tree.wrapper.VirtualNode;
import system.qizx.api.CompilationException;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Expression;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTime;
import system.qizx.api.util.time.DateTimeException;
import system.qizx.api.util.time.Time;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xdm.XdmText;
import system.qizx.xquery.dt.SingleBoolean;
import system.qizx.xquery.dt.SingleDecimal;
import system.qizx.xquery.dt.SingleDouble;
import system.qizx.xquery.dt.SingleFloat;
import system.qizx.xquery.dt.SingleInteger;
import system.qizx.xquery.dt.SingleItem;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleQName;
import system.qizx.xquery.dt.SingleString;
import system.qizx.xquery.dt.SingleWrappedObject;

/**
 * Runs XPath 3.1 through Saxon-HE over a W3C DOM mirror of the XDM trees involved. Each
 * evaluation mirrors the trees of its context item and variables; result nodes are mapped back
 * to the XDM nodes themselves, so callers can change them.
 */
public final class SaxonBridge
{
	private static final Processor sharedProcessor = new Processor(false);
	private static final DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
	static
	{
		domFactory.setNamespaceAware(true);
	}

	private SaxonBridge()
	{
	}

	/** A new static context for a session. */
	public static BasicStaticContext newStaticContext(Processor processor, String baseURI)
	{
		return new BasicStaticContext(processor, baseURI);
	}

	// ---------------------------------------------------------------- compiling

	private static final class Compiled
	{
		final Processor processor;
		final XPathExecutable executable;

		Compiled(Processor processor, XPathExecutable executable)
		{
			this.processor = processor;
			this.executable = executable;
		}
	}

	/** Compiles an XPath 3.1 expression; undeclared variables become the expression's free variables. */
	public static Expression compile(BasicStaticContext context, String expression, NamespaceContext namespaces)
			throws CompilationException
	{
		Processor processor = context == null ? sharedProcessor : context.processor;
		XPathCompiler compiler = processor.newXPathCompiler();
		try
		{
			if (context != null && context.baseURI != null)
				compiler.setBaseURI(new URI(context.baseURI));
		}
		catch (Exception e)
		{
			// a base URI that is no URI leaves relative references unresolved
		}
		compiler.setAllowUndeclaredVariables(true);
		((IndependentContext) compiler.getUnderlyingStaticContext()).setNamespaceResolver(new Resolver(namespaces));
		try
		{
			XPathExecutable exe = compiler.compile(expression);
			List<QName> vars = new ArrayList<>();
			for (Iterator<net.sf.saxon.s9api.QName> it = exe.iterateExternalVariables(); it.hasNext(); )
			{
				net.sf.saxon.s9api.QName q = it.next();
				vars.add(IQName.get(q.getNamespace(), q.getLocalName()));
			}
			return new Expression(new Compiled(processor, exe), vars);
		}
		catch (SaxonApiException e)
		{
			throw new CompilationException(e.getMessage() + " in: " + expression, e);
		}
	}

	/** Prefixes: the context's mappings first, then the usual XPath ones. No default element namespace. */
	private static final class Resolver implements NamespaceResolver
	{
		private final NamespaceContext namespaces;

		Resolver(NamespaceContext namespaces)
		{
			this.namespaces = namespaces;
		}

		@Override
		public NamespaceUri getURIForPrefix(String prefix, boolean useDefault)
		{
			if (prefix.isEmpty())
				return NamespaceUri.NULL;
			String uri = namespaces == null ? null : namespaces.getNamespaceURI(prefix);
			if (uri == null || uri.isEmpty())
				uri = standardNamespace(prefix);
			return uri == null ? null : NamespaceUri.of(uri);
		}

		@Override
		public Iterator<String> iteratePrefixes()
		{
			List<String> list = new ArrayList<>(namespaces == null ? Collections.<String>emptyList() : namespaces.prefixes());
			Collections.addAll(list, "xml", "xs", "xsi", "fn", "math", "map", "array", "err", "local");
			return list.iterator();
		}
	}

	private static String standardNamespace(String prefix)
	{
		switch (prefix)
		{
			case "xml": return XMLConstants.XML_NS_URI;
			case "xs": return XMLConstants.W3C_XML_SCHEMA_NS_URI;
			case "xsi": return XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI;
			case "fn": return "http://www.w3.org/2005/xpath-functions";
			case "math": return "http://www.w3.org/2005/xpath-functions/math";
			case "map": return "http://www.w3.org/2005/xpath-functions/map";
			case "array": return "http://www.w3.org/2005/xpath-functions/array";
			case "err": return "http://www.w3.org/2005/xqt-errors";
			case "local": return "http://www.w3.org/2005/xquery-local-functions";
			default: return null;
		}
	}

	// ---------------------------------------------------------------- evaluating

	/** Runs XPath with the node as context item. */
	public static ItemSequence select(XdmNode<?> context, String xpath, NamespaceContext namespaces)
			throws CompilationException, EvaluationException
	{
		Expression expr = compile(null, xpath, namespaces);
		expr.setCurrentItem(context);
		return expr.evaluate();
	}

	/** Runs a compiled expression (from compile) with its context item and variables. */
	public static ItemSequence evaluate(Object compiled, Item contextItem, Map<QName, Item> variables) throws EvaluationException
	{
		Compiled c = (Compiled) compiled;
		Mirrors mirrors = new Mirrors(c.processor);
		try
		{
			XPathSelector selector = c.executable.load();
			if (contextItem != null)
			{
				XdmValue v = mirrors.toSaxon(contextItem);
				if (v.size() != 1)
					throw new EvaluationException("the context item must be a single item");
				selector.setContextItem((XdmItem) v);
			}
			for (Iterator<net.sf.saxon.s9api.QName> it = c.executable.iterateExternalVariables(); it.hasNext(); )
			{
				net.sf.saxon.s9api.QName q = it.next();
				Item value = variables.get(IQName.get(q.getNamespace(), q.getLocalName()));
				if (value == null && !variables.containsKey(IQName.get(q.getNamespace(), q.getLocalName())))
					throw new EvaluationException("no value bound to variable $" + q.getClarkName());
				selector.setVariable(q, value == null ? XdmValue.makeSequence(Collections.emptyList()) : mirrors.toSaxon(value));
			}
			ResultSequence result = new ResultSequence();
			for (XdmItem item : selector.evaluate())
				result.addItem(mirrors.toXdm(item));
			return result;
		}
		catch (SaxonApiException e)
		{
			throw new EvaluationException(e.getMessage(), e);
		}
	}

	/** The DOM mirrors made during one evaluation, with the node maps both ways. */
	private static final class Mirrors
	{
		final Processor processor;
		final Map<XdmNode<?>, NodeInfo> toSaxon = new IdentityHashMap<>();
		final Map<org.w3c.dom.Node, XdmNode<?>> toXdm = new IdentityHashMap<>();

		Mirrors(Processor processor)
		{
			this.processor = processor;
		}

		XdmValue toSaxon(Item item) throws EvaluationException
		{
			if (item instanceof ResultSequence)
			{
				List<XdmItem> list = new ArrayList<>();
				for (Item i : ((ResultSequence) item).items)
					for (XdmItem x : toSaxon(i))
						list.add(x);
				return new XdmValue(list);
			}
			if (item instanceof ItemSequence)
			{
				ItemSequence seq = (ItemSequence) item;
				List<XdmItem> list = new ArrayList<>();
				seq.moveTo(0);
				while (seq.moveToNextItem())
					for (XdmItem x : toSaxon(seq.getCurrentItem()))
						list.add(x);
				seq.moveTo(0);
				return new XdmValue(list);
			}
			if (item instanceof XdmNode)
				return XdmValue.wrap(node((XdmNode<?>) item));
			if (item instanceof SingleString)
				return new XdmAtomicValue(((SingleString) item).getString());
			if (item instanceof SingleDecimal)
				return new XdmAtomicValue((BigDecimal) ((SingleDecimal) item).getObject());
			if (item instanceof SingleInteger)
				return new XdmAtomicValue((Long) ((SingleInteger) item).getObject());
			if (item instanceof SingleDouble)
				return new XdmAtomicValue((Double) ((SingleDouble) item).getObject());
			if (item instanceof SingleFloat)
				return new XdmAtomicValue((Float) ((SingleFloat) item).getObject());
			if (item instanceof SingleBoolean)
				return new XdmAtomicValue((Boolean) ((SingleBoolean) item).getObject());
			if (item instanceof SingleQName)
			{
				QName q = (QName) ((SingleQName) item).getObject();
				return new XdmAtomicValue(new net.sf.saxon.s9api.QName(q.getPrefix(), q.getNamespaceURI(), q.getLocalPart()));
			}
			if (item instanceof SingleMoment)
			{
				Object v = ((SingleMoment) item).getObject();
				ItemType t = v instanceof Date ? ItemType.DATE : v instanceof DateTime ? ItemType.DATE_TIME : ItemType.TIME;
				try
				{
					return new XdmAtomicValue(item.getString(), t);
				}
				catch (SaxonApiException e)
				{
					throw new EvaluationException(e.getMessage(), e);
				}
			}
			if (item instanceof SingleWrappedObject)
				return new XdmExternalObject(((SingleWrappedObject) item).getObject());
			if (item instanceof SingleItem)
				return new XdmAtomicValue(item.getString());
			throw new EvaluationException("item of unknown kind: " + item);
		}

		/** The Saxon node mirroring an XDM node (mirroring its whole tree the first time). */
		NodeInfo node(XdmNode<?> node) throws EvaluationException
		{
			NodeInfo n = toSaxon.get(node);
			if (n != null)
				return n;
			XdmNode<?> root = node;
			while (root.getParent() != null)
				root = root.getParent();
			mirror(root);
			n = toSaxon.get(node);
			if (n == null)
				throw new EvaluationException("node kind not supported in XPath: " + node.getNodeType());
			return n;
		}

		private void mirror(XdmNode<?> root) throws EvaluationException
		{
			org.w3c.dom.Document dom;
			try
			{
				dom = domFactory.newDocumentBuilder().newDocument();
			}
			catch (ParserConfigurationException e)
			{
				throw new EvaluationException(e.getMessage(), e);
			}
			Map<XdmNode<?>, org.w3c.dom.Node> pairs = new IdentityHashMap<>();
			try
			{
				if (root instanceof XdmDocument)
				{
					pairs.put(root, dom);
					for (XdmNode<?> c = root.getFirstChild(); c != null; c = c.getNextSibling())
						copy(dom, dom, c, pairs);
				}
				else
					copy(dom, dom, root, pairs);
			}
			catch (DataModelException e)
			{
				throw new EvaluationException(e.getMessage(), e);
			}
			DocumentWrapper wrapper = new DocumentWrapper(dom, root.getBaseURI(), processor.getUnderlyingConfiguration());
			for (Map.Entry<XdmNode<?>, org.w3c.dom.Node> e : pairs.entrySet())
			{
				toSaxon.put(e.getKey(), wrapper.wrap(e.getValue()));
				toXdm.put(e.getValue(), e.getKey());
			}
		}

		private static void copy(org.w3c.dom.Document dom, org.w3c.dom.Node parent, XdmNode<?> node, Map<XdmNode<?>, org.w3c.dom.Node> pairs)
				throws DataModelException
		{
			org.w3c.dom.Node d;
			if (node instanceof XdmElement)
			{
				XdmElement e = (XdmElement) node;
				String ns = e.getNamespaceURI();
				org.w3c.dom.Element de = dom.createElementNS(ns.isEmpty() ? null : ns, e.getPrefixedName());
				for (XdmAttribute decl : e.getNamespaceDeclarations())
				{
					String p = decl.getPrefix();
					de.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, p.isEmpty() ? "xmlns" : "xmlns:" + p, decl.getStringValue());
				}
				for (system.qizx.api.Node a : e.getAttributes())
				{
					XdmAttribute xa = (XdmAttribute) a;
					String ans = xa.getNamespaceURI();
					String qn = ans.isEmpty() || xa.getPrefix().isEmpty() ? xa.getLocalName() : xa.getPrefix() + ":" + xa.getLocalName();
					if (!ans.isEmpty() && xa.getPrefix().isEmpty())
						qn = "ns_" + Integer.toHexString(ans.hashCode()) + ":" + xa.getLocalName();
					de.setAttributeNS(ans.isEmpty() ? null : ans, qn, xa.getStringValue());
					pairs.put(xa, de.getAttributeNodeNS(ans.isEmpty() ? null : ans, xa.getLocalName()));
				}
				d = de;
				parent.appendChild(d);
				for (XdmNode<?> c = e.getFirstChild(); c != null; c = c.getNextSibling())
					copy(dom, d, c, pairs);
			}
			else if (node instanceof XdmText)
			{
				if (parent == dom)
					return;
				d = parent.appendChild(dom.createTextNode(node.getStringValue()));
			}
			else if (node instanceof XdmComment)
				d = parent.appendChild(dom.createComment(node.getStringValue()));
			else if (node.getNodeNature() == system.qizx.api.Node.PROCESSING_INSTRUCTION)
				d = parent.appendChild(dom.createProcessingInstruction(node.getLocalName(), node.getStringValue()));
			else
				return;
			pairs.put(node, d);
		}

		Item toXdm(XdmItem item) throws EvaluationException
		{
			if (item instanceof net.sf.saxon.s9api.XdmNode)
			{
				NodeInfo ni = ((net.sf.saxon.s9api.XdmNode) item).getUnderlyingNode();
				if (ni instanceof VirtualNode)
				{
					Object real = ((VirtualNode) ni).getRealNode();
					XdmNode<?> x = toXdm.get(real);
					if (x != null)
						return x;
				}
				return new SingleString(item.getStringValue());
			}
			if (item instanceof XdmExternalObject)
				return new SingleWrappedObject(((XdmExternalObject) item).getExternalObject());
			if (!(item instanceof XdmAtomicValue))
				return new SingleString(item.getStringValue());
			XdmAtomicValue a = (XdmAtomicValue) item;
			String type = a.getPrimitiveTypeName().getLocalName();
			String s = a.getStringValue();
			try
			{
				switch (type)
				{
					case "boolean": return new SingleBoolean(a.getBooleanValue());
					case "decimal":
						if (a.getTypeName().getLocalName().equals("decimal"))
							return new SingleDecimal(a.getDecimalValue());
						return new SingleInteger(a.getLongValue());
					case "integer": return new SingleInteger(a.getLongValue());
					case "double": return new SingleDouble(a.getDoubleValue());
					case "float": return new SingleFloat((float) a.getDoubleValue());
					case "date": return new SingleMoment(Date.parseDate(s), XQType.DATE);
					case "dateTime": return new SingleMoment(DateTime.parseDateTime(s), XQType.DATE_TIME);
					case "time": return new SingleMoment(Time.parseTime(s), XQType.TIME);
					case "QName":
						net.sf.saxon.s9api.QName q = a.getQNameValue();
						return new SingleQName(new XQName(q.getNamespace(), q.getLocalName(), q.getPrefix()));
					default: return new SingleString(s);
				}
			}
			catch (SaxonApiException | DateTimeException | RuntimeException e)
			{
				return new SingleString(s);
			}
		}
	}
}
