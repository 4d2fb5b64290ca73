/*
 * Checks three things about a report whose template names its taxonomy by URL: the taxonomy is
 * found in the local cache folder, the instance builder writes contexts, units and facts into a
 * saved instance, and the taxonomy cache hands back the same loaded set. Before each test, a
 * three-concept schema with label and presentation linkbases is written under XBRL_CACHE_HOME,
 * laid out by the URL's scheme, host and path. The property is pointed there and restored after
 * each test. template() supplies the in-memory template both report tests open, and a third test
 * reads a cash dividend from Chinese plan text.
 */
package org.dalvibex.word.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import net.gbicc.xbrl.core.PeriodType;
import net.gbicc.xbrl.core.Relationship;
import net.gbicc.xbrl.core.RelationshipSet;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;

import org.dalvibex.word.common.cache.XbrlTaxonomyCache;
import org.dalvibex.word.report.data.DividenPlan;
import org.dalvibex.word.report.data.DividendTextBlockProcessor;
import org.dalvibex.word.template.XmtContexts;
import org.dalvibex.word.template.XmtDts;
import org.dalvibex.word.template.XmtFile;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A report whose template names its taxonomy by URL: the taxonomy is read from the cache folder
 * (XBRL_CACHE_HOME/http/host/path) and the instance is built and saved as the instance builder
 * does it.
 */
class WordReportTest {
	/**
	 * Entry point of the taxonomy; its files sit under cache/http plus this URL's host and path,
	 * and the saved instance's schemaRef must point back to it.
	 */
	private static final String ENTRY = "http://example.org/fund/fund.xsd";
	/**
	 * Namespace of the instance root, contexts and units; the saved file is searched in it.
	 */
	private static final String XBRLI = "http://www.dalvibex.org/2003/instance";
	private static final String XLINK = "http://www.w3.org/1999/xlink";
	/**
	 * Target namespace of the schema, bound to the fund prefix used in names such as
	 * fund:NetAssets.
	 */
	private static final String FUND = "http://example.org/fund";

	@TempDir
	Path dir;
	/**
	 * Value the property had before each test, null when unset, put back afterwards.
	 */
	private String oldCacheHome;

	@BeforeEach
	void writeTaxonomyToCacheFolder() throws IOException {
		Path folder = Files.createDirectories(dir.resolve("cache/http/example.org/fund"));
		// Three concepts: FundInfo is abstract, FundName is a duration string, and NetAssets is an
		// instant monetary credit. The appinfo refers to the two linkbases beside the schema by
		// relative href.
		write(folder.resolve("fund.xsd"), "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:xbrli=\"" + XBRLI + "\" xmlns:link=\"http://www.dalvibex.org/2003/linkbase\""
				+ " xmlns:xlink=\"" + XLINK + "\" xmlns:fund=\"" + FUND + "\" targetNamespace=\"" + FUND + "\" elementFormDefault=\"qualified\">"
				+ "<xs:annotation><xs:appinfo>"
				+ "<link:linkbaseRef xlink:type=\"simple\" xlink:href=\"fund_lab.xml\" xlink:role=\"http://www.dalvibex.org/2003/role/labelLinkbaseRef\"/>"
				+ "<link:linkbaseRef xlink:type=\"simple\" xlink:href=\"fund_pre.xml\" xlink:role=\"http://www.dalvibex.org/2003/role/presentationLinkbaseRef\"/>"
				+ "</xs:appinfo></xs:annotation>"
				+ "<xs:import namespace=\"" + XBRLI + "\" schemaLocation=\"http://www.dalvibex.org/2003/xbrl-instance-2003-12-31.xsd\"/>"
				+ "<xs:element id=\"fund_FundInfo\" name=\"FundInfo\" type=\"xbrli:stringItemType\" substitutionGroup=\"xbrli:item\" xbrli:periodType=\"duration\" abstract=\"true\"/>"
				+ "<xs:element id=\"fund_FundName\" name=\"FundName\" type=\"xbrli:stringItemType\" substitutionGroup=\"xbrli:item\" xbrli:periodType=\"duration\"/>"
				+ "<xs:element id=\"fund_NetAssets\" name=\"NetAssets\" type=\"xbrli:monetaryItemType\" substitutionGroup=\"xbrli:item\" xbrli:periodType=\"instant\" xbrli:balance=\"credit\"/>"
				+ "</xs:schema>");
		// Only NetAssets gets labels, one English and one zh-CN, both in the standard role;
		// FundName gets none, which the label checks rely on.
		write(folder.resolve("fund_lab.xml"), "<link:linkbase xmlns:link=\"http://www.dalvibex.org/2003/linkbase\" xmlns:xlink=\"" + XLINK + "\">"
				+ "<link:labelLink xlink:type=\"extended\" xlink:role=\"http://www.dalvibex.org/2003/role/link\">"
				+ "<link:loc xlink:type=\"locator\" xlink:href=\"fund.xsd#fund_NetAssets\" xlink:label=\"NetAssets\"/>"
				+ "<link:label xlink:type=\"resource\" xlink:label=\"lbl\" xlink:role=\"http://www.dalvibex.org/2003/role/label\" xml:lang=\"en\">Net assets</link:label>"
				+ "<link:label xlink:type=\"resource\" xlink:label=\"lbl\" xlink:role=\"http://www.dalvibex.org/2003/role/label\" xml:lang=\"zh-CN\">基金资产净值</link:label>"
				+ "<link:labelArc xlink:type=\"arc\" xlink:arcrole=\"http://www.dalvibex.org/2003/arcrole/concept-label\" xlink:from=\"NetAssets\" xlink:to=\"lbl\"/>"
				+ "</link:labelLink></link:linkbase>");
		// FundInfo is the parent of FundName with order 1 and of NetAssets with order 2, the order
		// the children list is expected in.
		write(folder.resolve("fund_pre.xml"), "<link:linkbase xmlns:link=\"http://www.dalvibex.org/2003/linkbase\" xmlns:xlink=\"" + XLINK + "\">"
				+ "<link:presentationLink xlink:type=\"extended\" xlink:role=\"http://www.dalvibex.org/2003/role/link\">"
				+ "<link:loc xlink:type=\"locator\" xlink:href=\"fund.xsd#fund_FundInfo\" xlink:label=\"FundInfo\"/>"
				+ "<link:loc xlink:type=\"locator\" xlink:href=\"fund.xsd#fund_FundName\" xlink:label=\"FundName\"/>"
				+ "<link:loc xlink:type=\"locator\" xlink:href=\"fund.xsd#fund_NetAssets\" xlink:label=\"NetAssets\"/>"
				+ "<link:presentationArc xlink:type=\"arc\" xlink:arcrole=\"http://www.dalvibex.org/2003/arcrole/parent-child\" xlink:from=\"FundInfo\" xlink:to=\"FundName\" order=\"1\"/>"
				+ "<link:presentationArc xlink:type=\"arc\" xlink:arcrole=\"http://www.dalvibex.org/2003/arcrole/parent-child\" xlink:from=\"FundInfo\" xlink:to=\"NetAssets\" order=\"2\"/>"
				+ "</link:presentationLink></link:linkbase>");
		// The old value is kept before the property is pointed at the temp cache, so that the
		// report reads the taxonomy from there.
		oldCacheHome = System.getProperty("XBRL_CACHE_HOME");
		System.setProperty("XBRL_CACHE_HOME", dir.resolve("cache").toString());
	}

	@AfterEach
	void restoreCacheHome() {
		// A null old value means the property was unset, so it is cleared instead of set.
		if (oldCacheHome == null)
			System.clearProperty("XBRL_CACHE_HOME");
		else
			System.setProperty("XBRL_CACHE_HOME", oldCacheHome);
	}

	private static void write(Path file, String xml) throws IOException {
		// Prepends the XML declaration and writes UTF-8, so the Chinese labels read back intact.
		Files.write(file, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
	}

	/** A template that names the taxonomy by its official URL, for company 500001, half year 2014. */
	private static XmtTemplate template() {
		// One active DTS with a single file whose officialFile is the entry URL. The contexts hold
		// the company, scheme and the report's start and end dates that every built context
		// carries.
		XmtTemplate template = new XmtTemplate();
		XmtDts dts = new XmtDts(template.getInstance());
		dts.active = true;
		XmtFile file = new XmtFile(dts);
		file.officialFile = ENTRY;
		dts.getFiles().add(file);
		template.getInstance().getAllDts().add(dts);
		XmtContexts contexts = template.getInstance().getContexts();
		contexts.company = "500001";
		contexts.scheme = "http://www.sse.com.cn";
		contexts.reportStartDate = "2014-01-01";
		contexts.reportEndDate = "2014-06-30";
		return template;
	}

	/**
	 * The builder is driven by hand through the header-item steps. Its document is then saved and
	 * parsed with a namespace-aware DOM parser, so every check matches by namespace and local
	 * name.
	 */
	@Test
	void savedInstanceHoldsTheContextsUnitsAndFactsItWasGiven() throws Exception {
		XmtTemplate template = template();
		WordReport report = new WordReport(template);
		// The result is cast to XbrlInstanceBuilder, the type the header steps below need.
		XbrlInstanceBuilder builder = (XbrlInstanceBuilder) report.saveAsXbrl(false, null);
		assertNotNull(builder, "the taxonomy named by the template is read from the cache folder");

		// the steps the builder takes for a document's header items
		DocumentMapping mapping = new DocumentMapping();
		mapping.setTemplate(template);
		// Context ids and standard units are set up before any fact is added, since facts refer to
		// them through contextRef and unitRef.
		builder.initContextIds(mapping);
		builder.initStandardUnits();
		// A concept found in the taxonomy gives true; fund:Missing is in no schema, so it gives
		// false.
		assertTrue(builder.buildCustomHeadItem("fund:NetAssets", "1000.50", mapping));
		assertTrue(builder.buildCustomHeadItem("fund:FundName", "示例基金", mapping));
		assertFalse(builder.buildCustomHeadItem("fund:Missing", "x", mapping));

		File saved = dir.resolve("instance.xml").toFile();
		// The owner document saves itself to the path, and the checks parse that file, so they
		// test what was written, not the in-memory tree.
		builder.getXbrlInstance().getOwnerDocument().save(saved.getPath());

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(saved);
		Element root = doc.getDocumentElement();
		assertEquals(XBRLI, root.getNamespaceURI());
		assertEquals("xbrl", root.getLocalName());
		Element schemaRef = (Element) root.getElementsByTagNameNS("http://www.dalvibex.org/2003/linkbase", "schemaRef").item(0);
		// The href is the entry URL taken from the template's official file.
		assertEquals(ENTRY, schemaRef.getAttributeNS(XLINK, "href"));

		// the header facts reuse the report's two period contexts
		Map<String, Element> contexts = byId(root.getElementsByTagNameNS(XBRLI, "context"));
		// Only two contexts, one instant and one duration, serve all facts, and each carries the
		// template's company and scheme as its identifier.
		assertEquals(2, contexts.size());
		for (Element c : contexts.values()) {
			Element identifier = (Element) c.getElementsByTagNameNS(XBRLI, "identifier").item(0);
			assertEquals("500001", identifier.getTextContent());
			assertEquals("http://www.sse.com.cn", identifier.getAttribute("scheme"));
		}
		Map<String, Element> units = byId(root.getElementsByTagNameNS(XBRLI, "unit"));

		Element netAssets = (Element) root.getElementsByTagNameNS(FUND, "NetAssets").item(0);
		assertEquals("1000.50", netAssets.getTextContent());
		// A monetary fact gets decimals INF and a unit, and its context is the instant at the
		// report's end date.
		assertEquals("INF", netAssets.getAttribute("decimals"));
		Element instantContext = contexts.get(netAssets.getAttribute("contextRef"));
		assertEquals("2014-06-30", text(instantContext, "instant"));
		assertFalse(netAssets.getAttribute("unitRef").isEmpty());
		Element measure = (Element) units.get(netAssets.getAttribute("unitRef")).getElementsByTagNameNS(XBRLI, "measure").item(0);
		// The measure is a prefixed name; splitting at the colon and looking the prefix up on the
		// element checks the currency and its ISO 4217 namespace whatever prefix the writer chose.
		String[] qname = measure.getTextContent().split(":");
		assertEquals("CNY", qname[1]);
		assertEquals("http://www.dalvibex.org/2003/iso4217", measure.lookupNamespaceURI(qname[0]));

		Element fundName = (Element) root.getElementsByTagNameNS(FUND, "FundName").item(0);
		assertEquals("示例基金", fundName.getTextContent());
		// FundName is a string item, so it has no unit and uses the duration context from the
		// report's start to its end date.
		assertFalse(fundName.hasAttribute("unitRef"));
		Element durationContext = contexts.get(fundName.getAttribute("contextRef"));
		assertEquals("2014-01-01", text(durationContext, "startDate"));
		assertEquals("2014-06-30", text(durationContext, "endDate"));
	}

	/**
	 * A taxonomy loaded by a report is registered in the cache under its entry URL and returned as
	 * the same object, with concept types, labels and presentation read from the cached files;
	 * after unregistering, the lookup gives null.
	 */
	@Test
	void taxonomyFromTheCacheFolderIsServedByTheTaxonomyCache() throws Exception {
		WordReport report = new WordReport(template());
		XbrlInstanceBuilder builder = (XbrlInstanceBuilder) report.saveAsXbrl(false, null);
		TaxonomySet loaded = report.getTaxonomySet();

		XbrlTaxonomyCache cache = new XbrlTaxonomyCache();
		// start and stop bracket the cache's use, and stop runs in finally even when a check
		// fails.
		cache.start();
		try {
			cache.registerEntryTaxonomySet(ENTRY, loaded);
			TaxonomySet dts = cache.getTaxonomySet(ENTRY);
			// Registering keeps the object itself, not a copy.
			assertSame(loaded, dts);

			XbrlConcept netAssets = dts.getConcept("fund:NetAssets");
			assertEquals(PeriodType.Instant, netAssets.getPeriodType());
			assertTrue(netAssets.isMonetaryItem());
			assertEquals(PeriodType.Duration, dts.getConcept("fund:FundName").getPeriodType());
			assertTrue(dts.getConcept("fund:FundInfo").isAbstract());

			// the Chinese standard label wins; a concept without labels shows its name
			assertEquals("基金资产净值", builder.getLabel(dts, netAssets));
			assertEquals("fund:FundName", builder.getLabel(dts, dts.getConcept("fund:FundName")));

			List<String> children = new ArrayList<String>();
			// Every presentation relationship must start at FundInfo, and the children collected
			// in returned order must follow the arcs' order attributes.
			for (RelationshipSet set : dts.getPresentationRelationships()) {
				for (Relationship r : set.getRelationships()) {
					assertEquals("fund:FundInfo", r.fromConcept().getPrefixedName());
					children.add(r.toConcept().getPrefixedName());
				}
			}
			assertEquals(List.of("fund:FundName", "fund:NetAssets"), children);

			cache.unregisterEntryTaxonomySet(ENTRY);
			assertEquals(null, cache.getTaxonomySet(ENTRY));
		} finally {
			cache.stop();
		}
	}

	/**
	 * The plan text holds several numbers: total shares, cash per ten shares, bonus shares and
	 * total cash. Only the 1 between 派 and the 元 mark may be taken.
	 */
	@Test
	void cashPer10SharesIsReadBeforeItsCurrencyMark() {
		DividenPlan plan = new DividendTextBlockProcessor().extractBonus(
				"利润分配预案如下：以公司总股本100000000股为基数，每10股派1元（含税）送红股2股（含税）共计派发现金红利10000000元。");
		// compareTo ignores scale, so 1, 1.0 and 1.00 all pass where equals would not; the message
		// shows the value read when it differs.
		assertEquals(0, BigDecimal.ONE.compareTo(plan.getBonus10()), String.valueOf(plan.getBonus10()));
	}

	private static Map<String, Element> byId(NodeList list) {
		// Keys each element by its id attribute; a later element with the same id replaces an
		// earlier one.
		Map<String, Element> map = new HashMap<String, Element>();
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			map.put(e.getAttribute("id"), e);
		}
		return map;
	}

	private static String text(Element parent, String localName) {
		// Text of the first XBRLI element of that local name below parent; if none exists, item(0)
		// is null and the call throws, failing the test.
		return parent.getElementsByTagNameNS(XBRLI, localName).item(0).getTextContent();
	}
}
