/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;

import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.xml.schema.XmlSchemaAnnotation;
import system.xml.schema.XmlSchemaExternal;
import system.xml.schema.XmlSchemaImport;
import system.xml.schema.XmlSchemaObject;

/**
 * Loads XBRL documents and discovers their DTS: an instance's schemaRefs and linkbaseRefs, a
 * schema's imports, includes and linkbaseRefs, a linkbase's locators, roleRefs and arcroleRefs.
 * Documents are read through the handler context's XbrlUrlResolver (local files, mappings, the
 * cache folder), never from the network. The XBRL core schemas that cannot be read are stood in
 * for by XbrlLoader.getXbrlCore(), which knows their namespaces, prefixes and item types.
 *
 * Validation (validateInstance) is a plain stand-in: it reports no errors.
 */
public class XbrlLoader {
	private static final String[][] CORE = {
			{ "xbrli", QNameConstants.XBRLI, "http://www.dalvibex.org/2003/xbrl-instance-2003-12-31.xsd" },
			{ "link", QNameConstants.LINK, "http://www.dalvibex.org/2003/xbrl-linkbase-2003-12-31.xsd" },
			{ "xlink", QNameConstants.XLINK, "http://www.dalvibex.org/2003/xlink-2003-12-31.xsd" },
			{ "xbrldt", QNameConstants.XBRLDT, "http://www.dalvibex.org/2005/xbrldt-2005.xsd" },
			{ "xbrldi", QNameConstants.XBRLDI, "http://www.dalvibex.org/2006/xbrldi-2006.xsd" },
			{ "gen", QNameConstants.GEN, "http://www.dalvibex.org/2008/generic-link.xsd" },
			{ "variable", QNameConstants.VARIABLE, "http://www.dalvibex.org/2008/variable.xsd" },
			{ "va", QNameConstants.VA, "http://www.dalvibex.org/2008/value-assertion.xsd" },
			{ "cf", QNameConstants.CF, "http://www.dalvibex.org/2008/concept-filter.xsd" },
			{ "pf", QNameConstants.PF, "http://www.dalvibex.org/2008/period-filter.xsd" },
			{ "ssf", QNameConstants.SSF, "http://www.dalvibex.org/2008/segment-scenario-filter.xsd" },
			{ "acf", QNameConstants.ACF, "http://www.dalvibex.org/2010/aspect-cover-filter.xsd" },
			{ "msg", QNameConstants.MSG, "http://www.dalvibex.org/2010/generic-message.xsd" },
			{ "num", QNameConstants.NUM, "http://www.dalvibex.org/dtr/type/numeric.xsd" },
			{ "nonnum", QNameConstants.NONNUM, "http://www.dalvibex.org/dtr/type/nonNumeric.xsd" } };
	private static volatile TaxonomySet core;
	private static boolean coreLoading;

	private HandlerContext handlerContext;
	private TaxonomySet base;
	private TaxonomySet dts;
	private final Map<String, IXbrlDocument> loaded = new LinkedHashMap<String, IXbrlDocument>();

	public XbrlLoader() {
	}

	/**
	 * A loader whose DTS starts with the documents of dts (and its handler context).
	 */
	public static XbrlLoader create(TaxonomySet dts) {
		XbrlLoader loader = new XbrlLoader();
		loader.base = dts;
		if (dts != null && dts.getHandlerContext() != null)
			loader.handlerContext = dts.getHandlerContext();
		return loader;
	}

	public HandlerContext getHandlerContext() {
		if (handlerContext == null)
			handlerContext = new HandlerContext();
		return handlerContext;
	}

	public void setHandlerContext(HandlerContext value) {
		this.handlerContext = value;
		if (dts != null)
			dts.setHandlerContext(value);
	}

	/**
	 * The DTS of what was loaded (the base DTS of create() when nothing was loaded yet).
	 */
	public TaxonomySet getActiveDTS() {
		return dts != null ? dts : base;
	}

	private TaxonomySet target() {
		if (dts == null) {
			dts = new TaxonomySet(base, null);
			dts.setHandlerContext(getHandlerContext());
		}
		return dts;
	}

	/**
	 * A document loaded by this loader (by the location it was asked with or its URI), else of
	 * the DTS.
	 */
	public IXbrlDocument getDocument(String uri) {
		if (uri == null)
			return null;
		IXbrlDocument doc = loaded.get(uri);
		if (doc == null)
			doc = loaded.get(toUri(uri));
		if (doc == null && getActiveDTS() != null)
			doc = getActiveDTS().getDocument(uri);
		return doc;
	}

	/**
	 * Loads a document and what it refers to; returns the documents read, the entry first.
	 */
	public IXbrlDocument[] load(String uri) {
		List<IXbrlDocument> out = new ArrayList<IXbrlDocument>();
		TaxonomySet set = target();
		set.setEntryFile(toUri(uri));
		IXbrlDocument doc = discover(uri, null, null, out);
		if (doc != null)
			loaded.put(uri, doc);
		finish(out);
		return out.toArray(new IXbrlDocument[out.size()]);
	}

	/**
	 * Loads a document, then more documents into the same DTS.
	 */
	public IXbrlDocument[] load(String uri, String[] more) {
		List<IXbrlDocument> all = new ArrayList<IXbrlDocument>();
		for (IXbrlDocument d : load(uri))
			all.add(d);
		if (more != null) {
			for (String m : more) {
				for (IXbrlDocument d : load(m))
					all.add(d);
			}
		}
		return all.toArray(new IXbrlDocument[all.size()]);
	}

	/**
	 * Loads a document; the executor is not needed by this loader.
	 */
	public IXbrlDocument[] load(String uri, ExecutorService executor) {
		return load(uri);
	}

	/**
	 * Loads a document from a source (its system id names it), then more documents.
	 */
	public IXbrlDocument[] load(InputSource source, String[] more, ExecutorService executor) {
		List<IXbrlDocument> out = new ArrayList<IXbrlDocument>();
		TaxonomySet set = target();
		set.setEntryFile(source.getSystemId());
		IXbrlDocument doc = discover(source.getSystemId(), null, source, out);
		if (doc != null && source.getSystemId() != null)
			loaded.put(source.getSystemId(), doc);
		finish(out);
		if (more != null) {
			for (String m : more) {
				for (IXbrlDocument d : load(m))
					out.add(d);
			}
		}
		return out.toArray(new IXbrlDocument[out.size()]);
	}

	/**
	 * Loads an instance read against the given DTS (its schemaRefs are not followed).
	 */
	public IXbrlDocument loadInstance(String uri, TaxonomySet dts) {
		InputSource source = getHandlerContext().getXmlResolver().resolveEntity(null, toUri(uri), null);
		if (source.getByteStream() == null) {
			message(MsgLevel.Error, "document not found: " + uri);
			return null;
		}
		XbrlDocument doc = new XbrlDocument(source.getSystemId(), dts == null ? null : dts.getNameTable());
		try {
			doc.load(source.getByteStream());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			message(MsgLevel.Error, "document not readable: " + uri + ": " + e.getMessage());
			return null;
		} finally {
			IOUtils.closeQuietly(source.getByteStream());
		}
		doc.setSchemas(dts);
		loaded.put(uri, doc);
		return doc;
	}

	/**
	 * XBRL 2.1, dimension and calculation validation of an instance. Stand-in: it checks
	 * nothing and reports no message.
	 */
	public void validateInstance(XbrlInstance instance) {
	}

	// ---------------------------------------------------------------- discovery

	private void finish(List<IXbrlDocument> out) {
		TaxonomySet set = target();
		for (IXbrlDocument d : out) {
			if (d instanceof XbrlDocument && ((XbrlDocument) d).getDocumentElement() instanceof XbrlInstance)
				((XbrlDocument) d).setSchemas(set);
		}
		set.invalidate();
	}

	private IXbrlDocument discover(String location, String baseUri, InputSource given, List<IXbrlDocument> out) {
		if (location == null || location.trim().isEmpty())
			return null;
		TaxonomySet set = target();
		XbrlUrlResolver resolver = getHandlerContext().getXmlResolver();
		String abs = given != null && given.getSystemId() != null ? given.getSystemId()
				: XbrlDocument.resolve(baseUri == null ? null : toUri(baseUri), baseUri == null ? toUri(location) : location.trim());
		int hash = abs.indexOf('#');
		if (hash >= 0)
			abs = abs.substring(0, hash);
		IXbrlDocument known = set.getDocument(abs);
		if (known == null)
			known = loaded.get(abs);
		if (known != null)
			return known;
		InputSource source = given != null && (given.getByteStream() != null || given.getCharacterStream() != null) ? given
				: resolver.resolveEntity(null, abs, null);
		if (source.getByteStream() == null && source.getCharacterStream() == null) {
			XbrlSchema coreSchema = coreSchemaAt(abs);
			if (coreSchema != null) {
				set.add(coreSchema);
				return coreSchema;
			}
			message(MsgLevel.Error, "document not found: " + abs);
			return null;
		}
		XbrlDocument doc = new XbrlDocument(abs, set.getNameTable());
		try {
			if (source.getCharacterStream() != null)
				doc.load(source);
			else
				doc.load(source.getByteStream());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			message(MsgLevel.Error, "document not readable: " + abs + ": " + e.getMessage());
			return null;
		} finally {
			IOUtils.closeQuietly(source.getByteStream());
			IOUtils.closeQuietly(source.getCharacterStream());
		}
		loaded.put(abs, doc);
		if (getHandlerContext().isTraceDiscovery())
			LogWatch.info("discovered " + abs);
		XdmElement root = doc.getDocumentElement();
		if (root != null && QNameConstants.XS.equals(root.getNamespaceURI()) && "schema".equals(root.getLocalName())) {
			XbrlSchema schema = new XbrlSchema(abs, doc);
			schema.read(root);
			loaded.put(abs, schema);
			set.add(schema);
			out.add(schema);
			discoverSchema(schema, out);
			return schema;
		}
		out.add(doc);
		if (root instanceof Linkbase) {
			set.addDocument(doc);
			discoverLinkbase(doc, root, out);
		} else if (root instanceof XbrlInstance) {
			for (XdmElement e : root.elements()) {
				if (e instanceof SchemaRef || e instanceof LinkbaseRef) {
					String href = e.getAttributeValue(QNameConstants.xlinkHref);
					IXbrlDocument d = discover(href, abs, null, out);
					if (e instanceof SchemaRef && d != null)
						((SchemaRef) e).setDiscoveredUri(d.getBaseURI());
				}
			}
		}
		return doc;
	}

	private void discoverSchema(XbrlSchema schema, List<IXbrlDocument> out) {
		TaxonomySet set = target();
		for (XmlSchemaExternal e : schema.getExternals()) {
			IXbrlDocument d = discover(e.getSchemaLocation(), schema.getBaseURI(), null, out);
			if (d == null && e instanceof XmlSchemaImport) {
				XbrlSchema coreSchema = coreSchemaOf(((XmlSchemaImport) e).getNamespace());
				if (coreSchema != null)
					set.add(coreSchema);
				d = coreSchema;
			}
			if (d instanceof XbrlSchema)
				e.setSchema((XbrlSchema) d);
		}
		for (XmlSchemaObject o : schema.getItems()) {
			if (o instanceof XbrlSchema.RawItem && "include".equals(((XbrlSchema.RawItem) o).element.getLocalName()))
				discover(((XbrlSchema.RawItem) o).element.getAttributeValue("schemaLocation"), schema.getBaseURI(), null, out);
			if (!(o instanceof XmlSchemaAnnotation))
				continue;
			for (XmlSchemaObject a : ((XmlSchemaAnnotation) o).getItems()) {
				if (!(a instanceof XbrlSchemaAppInfo))
					continue;
				for (XdmElement m : ((XbrlSchemaAppInfo) a).getMarkup()) {
					if (m instanceof LinkbaseRef && !skipped(m.getAttributeValue(QNameConstants.xlinkRole)))
						discover(m.getAttributeValue(QNameConstants.xlinkHref), schema.getBaseURI(), null, out);
				}
			}
		}
	}

	private boolean skipped(String role) {
		if (role == null)
			return false;
		java.util.EnumSet<AccelerateType> acc = getHandlerContext().getOptions().getAccelerateType();
		return (role.endsWith("/presentationLinkbaseRef") && acc.contains(AccelerateType.NoPresentationLinkLoading))
				|| (role.endsWith("/referenceLinkbaseRef") && acc.contains(AccelerateType.NoReferenceLinkeLoading));
	}

	private void discoverLinkbase(XbrlDocument doc, XdmElement root, List<IXbrlDocument> out) {
		List<String> seen = new ArrayList<String>();
		for (XdmElement e : root.elements()) {
			if ("roleRef".equals(e.getLocalName()) || "arcroleRef".equals(e.getLocalName()))
				follow(doc, e.getAttributeValue(QNameConstants.xlinkHref), seen, out);
			for (XdmElement c : e.elements()) {
				if ("locator".equals(c.getAttributeValue(QNameConstants.xlinkType)))
					follow(doc, c.getAttributeValue(QNameConstants.xlinkHref), seen, out);
			}
		}
	}

	private void follow(XbrlDocument doc, String href, List<String> seen, List<IXbrlDocument> out) {
		if (href == null)
			return;
		int hash = href.indexOf('#');
		String uri = hash < 0 ? href : href.substring(0, hash);
		if (uri.isEmpty() || seen.contains(uri))
			return;
		seen.add(uri);
		discover(uri, doc.getBaseURI(), null, out);
	}

	private void message(MsgLevel level, String text) {
		XbrlMessage m = new XbrlMessage();
		m.setLevel(level);
		m.setMessage(text);
		getHandlerContext().sendMessage(m);
	}

	/**
	 * A location as a URI: text with a scheme as it is, a file path as a file: URI.
	 */
	static String toUri(String location) {
		if (location == null)
			return null;
		String s = location.trim();
		int colon = s.indexOf(':');
		if (colon > 1 && s.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*"))
			return s;
		return new File(s).getAbsoluteFile().toURI().toString();
	}

	// ---------------------------------------------------------------- core

	/**
	 * The DTS of the XBRL core schemas (instance, linkbase, XLink, dimensions, generic links,
	 * formula, data type registry): each read from the cache folder when it is there, else
	 * stood in for by a schema holding its namespace, prefix and (for the instance schema)
	 * item types and the item and tuple elements.
	 */
	public static TaxonomySet getXbrlCore() {
		TaxonomySet c = core;
		if (c != null)
			return c;
		synchronized (XbrlLoader.class) {
			if (core != null)
				return core;
			if (coreLoading)
				return null;
			coreLoading = true;
			try {
				TaxonomySet set = new TaxonomySet();
				XbrlUrlResolver resolver = new XbrlUrlResolver();
				for (String[] entry : CORE) {
					XbrlSchema schema = readCore(entry[2], resolver);
					if (schema == null)
						schema = standIn(entry[0], entry[1], entry[2]);
					schema.setReadOnly(true);
					set.add(schema);
					set.addPrefix(entry[0], entry[1]);
				}
				set.addPrefix("xs", QNameConstants.XS);
				set.addPrefix("xsi", QNameConstants.XSI);
				set.addPrefix("iso4217", QNameConstants.ISO4217);
				set.addPrefix("ptv", QNameConstants.PTV);
				core = set;
			} finally {
				coreLoading = false;
			}
			return core;
		}
	}

	static TaxonomySet coreOrNull() {
		return core;
	}

	private static XbrlSchema readCore(String uri, XbrlUrlResolver resolver) {
		InputStream in = resolver.resolverLocalFile(uri);
		if (in == null)
			return null;
		try {
			XbrlDocument doc = new XbrlDocument(uri, null);
			doc.load(in);
			XdmElement root = doc.getDocumentElement();
			if (root == null || !"schema".equals(root.getLocalName()))
				return null;
			XbrlSchema schema = new XbrlSchema(uri, doc);
			schema.read(root);
			return schema;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			return null;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	private static XbrlSchema standIn(String prefix, String namespaceURI, String uri) {
		XbrlSchema schema = new XbrlSchema(uri);
		schema.setTargetNamespace(namespaceURI);
		schema.getNamespaceContext().add(prefix, namespaceURI);
		schema.getNamespaceContext().add("xs", QNameConstants.XS);
		if (QNameConstants.XBRLI.equals(namespaceURI)) {
			for (String type : new String[] { "decimal", "float", "double", "monetary", "shares", "pure", "fraction",
					"integer", "nonPositiveInteger", "negativeInteger", "long", "int", "short", "byte",
					"nonNegativeInteger", "unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte",
					"positiveInteger", "string", "boolean", "hexBinary", "base64Binary", "anyURI", "QName", "duration",
					"dateTime", "time", "date", "gYearMonth", "gYear", "gMonthDay", "gDay", "gMonth",
					"normalizedString", "token", "language", "Name", "NCName" }) {
				IQName name = IQName.get(namespaceURI, type + "ItemType");
				schema.addSchemaType(name, new XbrlSchema.SimpleType(), TaxonomySet.coreBaseType(name));
			}
			for (String head : new String[] { "item", "tuple" }) {
				XbrlConcept c = new XbrlConcept(schema, true);
				c.setName(head);
				c.setId("xbrli_" + head);
				c.setAbstract(true);
				schema.getItems().add(c);
			}
		} else if (QNameConstants.XBRLDT.equals(namespaceURI)) {
			for (String head : new String[] { "hypercubeItem", "dimensionItem" }) {
				XbrlConcept c = new XbrlConcept(schema, true);
				c.setName(head);
				c.setId("xbrldt_" + head);
				c.setAbstract(true);
				c.setSubstitutionGroup(QNameConstants.Item);
				c.setPeriodType(PeriodType.Duration);
				schema.getItems().add(c);
			}
		}
		return schema;
	}

	private static XbrlSchema coreSchemaAt(String uri) {
		TaxonomySet c = getXbrlCore();
		IXbrlDocument d = c == null ? null : c.getDocument(uri);
		return d instanceof XbrlSchema ? (XbrlSchema) d : null;
	}

	private static XbrlSchema coreSchemaOf(String namespaceURI) {
		TaxonomySet c = getXbrlCore();
		return c == null ? null : c.getSchema(namespaceURI);
	}
}
