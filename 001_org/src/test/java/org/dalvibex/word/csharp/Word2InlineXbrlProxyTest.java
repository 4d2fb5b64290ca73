/*
 * Runs the Word-to-inline-XBRL proxy in process on a copy of the sample folder and checks the
 * single HTML page it zips. During the call, the report-home and cache system properties point
 * into the temporary folder. They are put back afterwards, so later tests see their earlier
 * values. The page is read from the zip as UTF-8. Substring checks then cover the contexts, units,
 * tagged facts, the navigation pane and the style rules.
 */
package org.dalvibex.word.csharp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A tagged .docx becomes one inline XBRL page, zipped under the name of the zip.
 */
class Word2InlineXbrlProxyTest {
	@TempDir
	Path dir;

	@Test
	void taggedReportBecomesZippedInlinePage() throws Exception {
		// The path is relative to the working directory, so the samples folder must sit beside the
		// module's own folder.
		FileUtils.copyDirectory(Paths.get("..", "samples").toFile(), dir.toFile());
		Path zip = dir.resolve("out").resolve("report.zip");
		// setProperty returns the previous value, kept here so the finally block can restore it,
		// or clear it when it was unset.
		String home = System.setProperty("SSE_REPORT_HOME", dir.resolve("home").toString());
		String cache = System.setProperty("XBRL_CACHE_HOME", dir.resolve("cache").toString());
		try {
			Word2InlineXbrlProxy.main(new String[] { "-infile", dir.resolve("report.docx").toString(), "-outFile",
					zip.toString() });
		} finally {
			restore("SSE_REPORT_HOME", home);
			restore("XBRL_CACHE_HOME", cache);
		}

		String html;
		try (ZipFile file = new ZipFile(zip.toFile())) {
			List<String> names = Collections.list(file.entries()).stream().map(e -> e.getName())
					.collect(Collectors.toList());
			// The zip must hold exactly one entry, named after the zip with .html in place of
			// .zip: report.zip gives report.html.
			assertEquals(Collections.singletonList("report.html"), names);
			html = new String(file.getInputStream(file.getEntry("report.html")).readAllBytes(), StandardCharsets.UTF_8);
		}
		// The header declares what the facts refer to.
		assertTrue(html.contains("<xbrli:context id=\"c_duration_20240701_20240930\">"));
		assertTrue(html.contains("<xbrli:context id=\"c_instant_20240930\">"));
		assertTrue(html.contains("<xbrli:unit id=\"U_RMB\"><xbrli:measure>iso4217:CNY</xbrli:measure></xbrli:unit>"));
		assertTrue(html.contains("<ix:nonNumeric name=\"smp:EntityName\" contextRef=\"c_duration_20240701_20240930\">示例股份有限公司</ix:nonNumeric>"));
		assertTrue(html.contains("<ix:nonFraction name=\"smp:Revenue\" contextRef=\"c_duration_20240701_20240930\" decimals=\"2\" unitRef=\"U_RMB\">1,234,567.89</ix:nonFraction>"));
		assertTrue(html.contains("<ix:nonFraction name=\"smp:TotalAssets\" contextRef=\"c_instant_20240930\" decimals=\"2\" unitRef=\"U_RMB\">9,876,543.21</ix:nonFraction>"));
		// The left navigation pane and the base page styles come from the classpath.
		assertTrue(html.contains("<nav id=\"toc\"><h2>导航</h2>"));
		assertTrue(html.contains("<a href=\"#book_4\">二、主要财务数据</a>"));
		assertTrue(html.contains("#toc {"));
		assertTrue(html.contains(".w_page {"));
		// The body rule is written as name:value, never with a doubled colon.
		assertTrue(html.contains("body {\n") && html.contains(" font-family:宋体;\n"));
		// The check runs over the whole page, so a double colon anywhere, not only in the body
		// rule, fails the test.
		assertFalse(html.contains("::"));
	}

	/**
	 * A null previous value means the property was unset, so it is cleared; passing null to
	 * setProperty would throw.
	 */
	private static void restore(String name, String value) {
		if (value == null)
			System.clearProperty(name);
		else
			System.setProperty(name, value);
	}
}
