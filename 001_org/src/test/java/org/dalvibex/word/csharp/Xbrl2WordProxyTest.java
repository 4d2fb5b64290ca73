/*
 * Runs the XBRL-to-Word proxy in process on the sample instance, reads back the content controls
 * of the filled .docx, and unit-tests two HTML helpers. fill points the report-home and cache
 * properties at the temporary folder and calls the proxy with the sample template and recognizer
 * config. It then scans word/document.xml with a regex that pairs each control tag with the first
 * text run after it. Each test copies the samples first, so edits one test makes to instance.xml
 * never reach another.
 */
package org.dalvibex.word.csharp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.dalvibex.word.tagging.html.HtmlJsoupConverter;
import org.dalvibex.word.tagging.html.HtmlLogicRow;
import org.dalvibex.word.tagging.html.HtmlTable;
import org.jsoup.Jsoup;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An XBRL instance, plain or zipped, fills the template's content controls.
 */
class Xbrl2WordProxyTest {
	/**
	 * Group 1 is the tag value and group 2 the first w:t text after it. The lazy .*? stops at the
	 * nearest text run, and without DOTALL the tag and its text must lie on the same line of the
	 * XML.
	 */
	private static final Pattern CONTROL = Pattern.compile("<w:tag w:val=\"(\\w+)\"/>.*?<w:t>([^<]*)</w:t>");

	@TempDir
	Path dir;

	@BeforeEach
	void copySamples() throws Exception {
		FileUtils.copyDirectory(Paths.get("..", "samples").toFile(), dir.toFile());
	}

	/** Control tag to the text the filled report shows in it. */
	private Map<String, String> fill(Path instance) throws Exception {
		// The filled package lands in the temporary folder and is opened only after the proxy has
		// returned.
		Path out = dir.resolve("out.docx");
		String home = System.setProperty("SSE_REPORT_HOME", dir.resolve("home").toString());
		String cache = System.setProperty("XBRL_CACHE_HOME", dir.resolve("cache").toString());
		try {
			Xbrl2WordProxy.main(new String[] { "-infile", instance.toString(), "-outFile", out.toString(), "-normalFile",
					"Template/Sample/Normal.docx", "-config",
					dir.resolve("home/bin/lib/config/recognizer.config.xml").toString() });
		} finally {
			restore("SSE_REPORT_HOME", home);
			restore("XBRL_CACHE_HOME", cache);
		}
		String xml;
		try (ZipFile docx = new ZipFile(out.toFile())) {
			xml = new String(docx.getInputStream(docx.getEntry("word/document.xml")).readAllBytes(), StandardCharsets.UTF_8);
		}
		// LinkedHashMap keeps the controls in document order; a tag that appears twice keeps the
		// text of its last occurrence.
		Map<String, String> values = new LinkedHashMap<String, String>();
		Matcher m = CONTROL.matcher(xml);
		while (m.find())
			values.put(m.group(1), m.group(2));
		return values;
	}

	@Test
	void instanceFillsEveryControlOfTheTemplate() throws Exception {
		Map<String, String> values = fill(dir.resolve("instance.xml"));
		assertEquals("示例股份有限公司", values.get("EntityName"));
		assertEquals("000001", values.get("StockCode"));
		assertEquals("2024-10-25", values.get("ApprovalDate"));
		// Amounts show no grouping separators and keep two decimals, as 234567.00 for net profit
		// shows.
		assertEquals("1234567.89", values.get("Revenue"));
		assertEquals("234567.00", values.get("NetProfit"));
		assertEquals("9876543.21", values.get("TotalAssets"));
	}

	@Test
	void zippedInstanceIsReadFromItsXmlEntry() throws Exception {
		Path zip = dir.resolve("instance.zip");
		try (OutputStream o = Files.newOutputStream(zip); ZipOutputStream z = new ZipOutputStream(o)) {
			// The non-XML entry comes first, so the proxy cannot simply take the first entry of
			// the zip.
			z.putNextEntry(new ZipEntry("readme.txt"));
			z.write("not the instance".getBytes(StandardCharsets.UTF_8));
			z.putNextEntry(new ZipEntry("instance.xml"));
			z.write(Files.readAllBytes(dir.resolve("instance.xml")));
		}
		Map<String, String> values = fill(zip);
		assertEquals("1234567.89", values.get("Revenue"));
		assertEquals("9876543.21", values.get("TotalAssets"));
	}

	@Test
	void quarterEndingInJanuaryStartsInNovemberOfTheYearBefore() throws Exception {
		Path instance = dir.resolve("instance.xml");
		String xml = new String(Files.readAllBytes(instance), StandardCharsets.UTF_8);
		// Moves the period to 2024-11-01 through 2025-01-31, a span ending in January and starting
		// in the previous year. The filled revenue must stay the same.
		xml = xml.replace("2024-07-01", "2024-11-01").replace("2024-09-30", "2025-01-31");
		Files.write(instance, xml.getBytes(StandardCharsets.UTF_8));
		assertEquals("1234567.89", fill(instance).get("Revenue"));
	}

	@Test
	void textEndingInAnOpenTagIsNoHtml() {
		// Text whose last angle bracket opens a tag, such as a trailing < or </, must not count as
		// HTML.
		assertFalse(HtmlJsoupConverter.isHtmlContent("a>b<"));
		assertFalse(HtmlJsoupConverter.isHtmlContent("a>b</"));
	}

	@Test
	void rowsOfANestedTableStayInTheirCell() {
		// The inner table's two rows must not count as rows of the outer table. The result is one
		// logical row whose cells are a and the nested table.
		List<HtmlLogicRow> rows = new HtmlTable(Jsoup.parse("<table><tr><td>a</td><td><table><tr><td>b</td></tr>"
				+ "<tr><td>c</td></tr></table></td></tr></table>").selectFirst("table")).getLogicRows();
		assertEquals(1, rows.size());
		assertEquals(2, rows.get(0).getCells().size());
	}

	/**
	 * Clears the property when it had no previous value, since setProperty rejects null.
	 */
	private static void restore(String name, String value) {
		if (value == null)
			System.clearProperty(name);
		else
			System.setProperty(name, value);
	}
}
