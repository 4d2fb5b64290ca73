/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;

import system.qizx.api.QName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.web.HttpUtility;

/**
 * Helpers over XBRL documents: the instance or linkbase of a document, labels of concepts,
 * tuple order, namespace clean-up and quick looks at files.
 */
public final class XbrlHelper {
	private static final String STANDARD_LABEL = "http://www.dalvibex.org/2003/role/label";

	private XbrlHelper() {
	}

	/**
	 * The instance a document holds, or null.
	 */
	public static XbrlInstance getXbrlInstance(IXbrlDocument doc) {
		if (doc instanceof XbrlDocument) {
			XdmElement root = ((XbrlDocument) doc).getDocumentElement();
			if (root instanceof XbrlInstance)
				return (XbrlInstance) root;
		}
		return null;
	}

	/**
	 * The linkbase a document holds, or null.
	 */
	public static Linkbase getLinkbase(IXbrlDocument doc) {
		if (doc instanceof XbrlDocument) {
			XdmElement root = ((XbrlDocument) doc).getDocumentElement();
			if (root instanceof Linkbase)
				return (Linkbase) root;
		}
		return null;
	}

	/**
	 * The standard label of the concept in that language (a label of another role or language
	 * when there is none), or null.
	 */
	public static String getStandardLabel(TaxonomySet dts, XbrlConcept concept, String lang) {
		if (concept == null)
			return null;
		Label best = null;
		int bestScore = -1;
		for (Label label : concept.getLabels(dts)) {
			String role = label.getRole();
			String l = label.getLang();
			int score = (role == null || STANDARD_LABEL.equals(role) ? 2 : 0)
					+ (lang != null && l != null && l.toLowerCase().startsWith(lang.toLowerCase()) ? 4 : 0);
			if (score > bestScore) {
				best = label;
				bestScore = score;
			}
		}
		return best == null ? null : best.getInnerText();
	}

	/**
	 * The standard label in the handler context's language (or the default language).
	 */
	public static String getStandardLabel(TaxonomySet dts, XbrlConcept concept) {
		HandlerContext hc = dts == null ? null : dts.getHandlerContext();
		return getStandardLabel(dts, concept, hc != null ? hc.getDefaultLang() : XbrlEnviroment.DefaultLang);
	}

	/**
	 * The concept as the view shows it: its standard label (its name when it has none) or its
	 * prefixed name.
	 */
	public static String getLabel(XbrlConcept concept, TaxonomySet dts, LabelView view, String lang) {
		if (concept == null)
			return null;
		if (view == LabelView.Label) {
			String label = getStandardLabel(dts, concept, lang);
			if (label != null)
				return label;
		}
		return concept.getPrefixedName();
	}

	/**
	 * Puts the child facts of a tuple in the order of its content model; facts the model does
	 * not name stay after them in their order.
	 */
	public static void normalizeTuple(Fact tuple) {
		if (tuple == null)
			return;
		XbrlConcept concept = tuple.getConcept();
		XbrlConcept[] children = concept == null ? null : concept.getChildConcepts();
		if (children == null || children.length == 0)
			return;
		List<Fact> facts = tuple.getFacts();
		List<Fact> ordered = new ArrayList<Fact>();
		for (XbrlConcept c : children) {
			QName name = c.getQName();
			for (Fact f : facts) {
				if (!ordered.contains(f) && f.getNodeName().equals(name))
					ordered.add(f);
			}
		}
		for (Fact f : facts) {
			if (!ordered.contains(f))
				ordered.add(f);
		}
		if (ordered.equals(facts))
			return;
		for (Fact f : facts)
			tuple.removeChild(f);
		for (Fact f : ordered)
			tuple.appendChild(f);
	}

	/**
	 * Drops the namespace declarations of an element (and its descendants) that its parent
	 * already has in scope.
	 */
	public static void removeRedundanceNamespaceDecl(XdmElement element) {
		if (element == null)
			return;
		XdmNode parent = element.getParent();
		for (XdmAttribute ns : new ArrayList<XdmAttribute>(element.getNamespaceDeclarations())) {
			String prefix = ns.getLocalName();
			if (parent instanceof XdmElement && ns.getInnerText().equals(((XdmElement) parent).getNamespaceUri(prefix)))
				element.removeNamespace(prefix);
		}
		for (XdmElement c : element.elements())
			removeRedundanceNamespaceDecl(c);
	}

	/**
	 * Collapses runs of white space to one space and trims.
	 */
	public static String normalizeWhitespace(String text) {
		if (text == null)
			return null;
		return text.replaceAll("[\\s\\u00a0\\u3000]+", " ").trim();
	}

	/**
	 * A StAX reader over a file (path or file: URI), or null when it cannot be read.
	 */
	public static XMLStreamReader createReader(String path) throws XMLStreamException {
		File file = new File(HttpUtility.toLocalPath(path));
		if (!file.isFile())
			return null;
		try (InputStream in = new FileInputStream(file)) {
			return XMLInputFactory.newInstance().createXMLStreamReader(new ByteArrayInputStream(IOUtils.toByteArray(in)));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * True when the stream's root element is xbrli:xbrl; the stream is closed.
	 */
	public static boolean isXbrlInstance(InputStream stream) {
		if (stream == null)
			return false;
		try {
			XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(stream);
			try {
				while (reader.hasNext()) {
					if (reader.next() == XMLStreamConstants.START_ELEMENT)
						return "xbrl".equals(reader.getLocalName()) && QNameConstants.XBRLI.equals(reader.getNamespaceURI());
				}
			} finally {
				reader.close();
			}
		} catch (XMLStreamException e) {
			return false;
		} finally {
			IOUtils.closeQuietly(stream);
		}
		return false;
	}

	/**
	 * The local name of a linkbase file's first extended link (key) and that link's role
	 * (value); null when the file is no linkbase or has no extended link.
	 */
	public static Pair<String, String> getLinkbaseType(String path) {
		XMLStreamReader reader = null;
		try {
			reader = createReader(path);
			if (reader == null)
				return null;
			int depth = 0;
			while (reader.hasNext()) {
				if (reader.next() != XMLStreamConstants.START_ELEMENT) {
					if (reader.getEventType() == XMLStreamConstants.END_ELEMENT)
						depth--;
					continue;
				}
				depth++;
				if (depth == 1 && !("linkbase".equals(reader.getLocalName()) && QNameConstants.LINK.equals(reader.getNamespaceURI())))
					return null;
				if (depth == 2 && "extended".equals(reader.getAttributeValue(QNameConstants.XLINK, "type")))
					return new Pair<String, String>(reader.getLocalName(), reader.getAttributeValue(QNameConstants.XLINK, "role"));
			}
		} catch (XMLStreamException e) {
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (XMLStreamException e) {
					// closing a reader over memory
				}
			}
		}
		return null;
	}
}
