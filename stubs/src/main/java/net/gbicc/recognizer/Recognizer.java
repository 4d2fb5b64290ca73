/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.recognizer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.gbicc.tools.WildcardMatching;
import net.gbicc.xbrl.core.XbrlInstance;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xquery.dt.SingleString;

/**
 * Recognizes an XBRL instance against a configuration file (recognizer.config.xml) and reads
 * its metadata. The configuration lists report rules; the first rule that matches wins:
 *
 * <pre>
 * &lt;recognizer xmlns:fund="http://example.org/fund"&gt;
 *   &lt;report&gt;
 *     &lt;match schema="*fund*.xsd" entity="50*" uri="*.zip"/&gt;
 *     &lt;meta name="REPORT_END_DATE" period="end"/&gt;
 *     &lt;meta name="REPORT_START_DATE" period="start"/&gt;
 *     &lt;meta name="REPORT_TYPE" value="FB030030"/&gt;
 *     &lt;meta name="FUND_NAME" concept="fund:FundName"/&gt;
 *     &lt;file type="word-template" name="Template/fund/Normal.docx"/&gt;
 *   &lt;/report&gt;
 * &lt;/recognizer&gt;
 * </pre>
 *
 * A rule matches when it has no match element, or when all attributes of one of its match
 * elements match: schema against any schemaRef href of the instance, entity against the entity
 * code, uri against the document URI (wildcards ? and *). The entity code is the identifier of
 * the instance's first context. A meta element gives a value by period ("end": the latest end
 * date or instant of the contexts, "start": the earliest start date), by a fixed value, or by a
 * concept (prefixed name declared in the configuration): the text of its first fact.
 */
public class Recognizer {
	private static final String XLINK_NS = "http://www.w3.org/1999/xlink";

	private final Element config;

	public Recognizer(String configFile) throws IOException {
		this(new InputSource(new File(configFile).toURI().toString()));
	}

	public Recognizer(InputSource config) throws IOException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			this.config = dbf.newDocumentBuilder().parse(config).getDocumentElement();
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("recognizer config: " + e.getMessage(), e);
		}
	}

	public RecognitionResult process(XbrlInstance instance) {
		return process(instance, instance.getBaseURI());
	}

	/**
	 * Recognizes the instance read from the given URI. Without a matching rule the result has
	 * the entity code only and is not matched.
	 */
	public RecognitionResult process(XbrlInstance instance, String uri) {
		RecognitionResult result = new RecognitionResult();
		List<String> schemaRefs = new ArrayList<String>();
		String entity = null;
		String start = null;
		String end = null;
		for (XdmElement child : instance.elements()) {
			String local = child.getLocalName();
			if ("schemaRef".equals(local)) {
				schemaRefs.add(child.getAttributeValue(IQName.get(XLINK_NS, "href")));
			} else if ("context".equals(local)) {
				if (entity == null)
					entity = textOf(findFirst(child, null, "identifier"));
				String s = textOf(findFirst(child, null, "startDate"));
				if (s != null && (start == null || s.compareTo(start) < 0))
					start = s;
				String e = textOf(findFirst(child, null, "endDate"));
				if (e == null)
					e = textOf(findFirst(child, null, "instant"));
				if (e != null && (end == null || e.compareTo(end) > 0))
					end = e;
			}
		}
		result.setEntityCode(entity);

		for (Element report : children(config, "report")) {
			if (!matches(report, schemaRefs, entity, uri))
				continue;
			result.setMatched(true);
			for (Element meta : children(report, "meta")) {
				String value;
				if (meta.hasAttribute("value")) {
					value = meta.getAttribute("value");
				} else if (meta.hasAttribute("period")) {
					value = "start".equals(meta.getAttribute("period")) ? start : end;
				} else {
					String concept = meta.getAttribute("concept");
					int colon = concept.indexOf(':');
					String ns = colon < 0 ? meta.lookupNamespaceURI(null)
							: meta.lookupNamespaceURI(concept.substring(0, colon));
					value = textOf(findFirst(instance, ns == null ? "" : ns, concept.substring(colon + 1)));
				}
				if (value != null)
					result.getMetaData().put(IQName.get("", meta.getAttribute("name")), new SingleString(value));
			}
			for (Element file : children(report, "file"))
				result.getResultFiles().add(new ResultFile(file.getAttribute("type"), file.getAttribute("name")));
			break;
		}
		return result;
	}

	private static boolean matches(Element report, List<String> schemaRefs, String entity, String uri) {
		List<Element> alternatives = children(report, "match");
		if (alternatives.isEmpty())
			return true;
		for (Element m : alternatives) {
			boolean ok = true;
			if (m.hasAttribute("schema")) {
				boolean any = false;
				for (String href : schemaRefs)
					any |= WildcardMatching.isMatch(href, m.getAttribute("schema"));
				ok = any;
			}
			if (ok && m.hasAttribute("entity"))
				ok = WildcardMatching.isMatch(entity, m.getAttribute("entity"));
			if (ok && m.hasAttribute("uri"))
				ok = WildcardMatching.isMatch(uri, m.getAttribute("uri"));
			if (ok)
				return true;
		}
		return false;
	}

	private static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName()))
				list.add((Element) n);
		}
		return list;
	}

	/**
	 * The first descendant element with this local name, in document order, and in this
	 * namespace unless ns is null.
	 */
	private static XdmElement findFirst(XdmElement parent, String ns, String localName) {
		for (XdmElement child : parent.elements()) {
			if (localName.equals(child.getLocalName()) && (ns == null || ns.equals(child.getNamespaceURI())))
				return child;
			XdmElement found = findFirst(child, ns, localName);
			if (found != null)
				return found;
		}
		return null;
	}

	private static String textOf(XdmElement e) {
		return e == null ? null : e.getInnerText().trim();
	}
}
