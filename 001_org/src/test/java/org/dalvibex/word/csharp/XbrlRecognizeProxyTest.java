/*
 * Drives both recognizer proxies in process with a hand-built fund instance and a generated
 * recognizer config, then reads the JSON file each writes into a map. The config holds two report
 * rules, and only the second can fit the instance's schema. Its entity pattern is the parameter,
 * so 50* matches the identifier 500001 and 60* does not. Result metadata comes from the meta
 * elements: the start and end of the context's period and the text of a named concept. The second
 * test also feeds a file with no XBRL root to reach the error path.
 */
package org.dalvibex.word.csharp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The recognizer proxies: an instance (plain or zipped) and a recognizer.config.xml in, a JSON
 * map out.
 */
class XbrlRecognizeProxyTest {
	/**
	 * One duration context d runs from 2014-01-01 to 2014-06-30 and one instant context i sits at
	 * 2014-06-30, both for identifier 500001. The single fact FundName uses d.
	 */
	private static final String INSTANCE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<xbrli:xbrl xmlns:xbrli=\"http://www.dalvibex.org/2003/instance\" xmlns:link=\"http://www.dalvibex.org/2003/linkbase\""
			+ " xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:fund=\"http://example.org/fund\">"
			+ "<link:schemaRef xlink:type=\"simple\" xlink:href=\"http://example.org/fund/fund-2014.xsd\"/>"
			+ "<xbrli:context id=\"d\"><xbrli:entity><xbrli:identifier scheme=\"http://www.sse.com.cn\">500001</xbrli:identifier></xbrli:entity>"
			+ "<xbrli:period><xbrli:startDate>2014-01-01</xbrli:startDate><xbrli:endDate>2014-06-30</xbrli:endDate></xbrli:period></xbrli:context>"
			+ "<xbrli:context id=\"i\"><xbrli:entity><xbrli:identifier scheme=\"http://www.sse.com.cn\">500001</xbrli:identifier></xbrli:entity>"
			+ "<xbrli:period><xbrli:instant>2014-06-30</xbrli:instant></xbrli:period></xbrli:context>"
			+ "<fund:FundName contextRef=\"d\">示例基金</fund:FundName>"
			+ "</xbrli:xbrl>";

	@TempDir
	Path dir;
	private Path xml;
	private Path zip;

	/**
	 * Runs before each test, so both files are written fresh into that test's temporary folder.
	 */
	@BeforeEach
	void writeInstance() throws IOException {
		xml = dir.resolve("instance.xml");
		Files.write(xml, INSTANCE.getBytes(StandardCharsets.UTF_8));
		zip = dir.resolve("instance.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.write("not the instance".getBytes(StandardCharsets.UTF_8));
			// A text entry comes first, and the instance entry's name differs from the zip's name,
			// so the proxy has to find the XML entry itself.
			out.putNextEntry(new ZipEntry("CN_500001_FB030030_20140630.xml"));
			out.write(INSTANCE.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A config whose first rule wants another schema and whose second wants the given entity. */
	private Path config(String entity) throws IOException {
		// The same file is overwritten on each call, so a second call replaces the first pattern.
		Path file = dir.resolve("recognizer.config.xml");
		Files.write(file, ("<recognizer xmlns:fund=\"http://example.org/fund\">"
				+ "<report><match schema=\"*other*.xsd\"/><file type=\"word-template\" name=\"Template/other/Normal.docx\"/></report>"
				+ "<report><match schema=\"*fund*.xsd\" entity=\"" + entity + "\"/>"
				+ "<meta name=\"REPORT_END_DATE\" period=\"end\"/><meta name=\"REPORT_START_DATE\" period=\"start\"/>"
				+ "<meta name=\"FUND_NAME\" concept=\"fund:FundName\"/>"
				+ "<file type=\"formula\" name=\"Template/fund/formula.xml\"/>"
				+ "<file type=\"word-template\" name=\"Template/fund/Normal.docx\"/></report>"
				+ "</recognizer>").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Jackson reads the whole file into an untyped map; the values checked here are all strings.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> json(Path file) throws IOException {
		return new ObjectMapper().readValue(file.toFile(), Map.class);
	}

	@Test
	void recognizedInstanceGivesFundCodeMetadataAndWordTemplate() throws Exception {
		String cfg = config("50*").toString();
		Path out1 = dir.resolve("out1.json");
		XbrlRecognizeProxy.main(new String[] { "-infile", xml.toString(), "-outFile", out1.toString(), "-config", cfg });
		Path out2 = dir.resolve("out2.json");
		// Option names in other letter case (-INFILE, -outfile, -Config) and a zipped instance
		// must give the same result as the plain call.
		XbrlRecognizeProxy2.main(new String[] { "-INFILE", zip.toString(), "-outfile", out2.toString(), "-Config", cfg });

		for (Path out : new Path[] { out1, out2 }) {
			Map<String, Object> result = json(out);
			// processCode is compared as the string true, not as a JSON boolean.
			assertEquals("true", result.get("processCode"));
			assertEquals("500001", result.get("fundCode"));
			assertEquals("2014-01-01", result.get("REPORT_START_DATE"));
			assertEquals("2014-06-30", result.get("REPORT_END_DATE"));
			assertEquals("示例基金", result.get("FUND_NAME"));
			// The template named is the second rule's, since the first rule's schema pattern
			// misses fund-2014.xsd.
			assertEquals("Template/fund/Normal.docx", result.get("wordTemplate"));
			assertFalse(result.containsKey("errorMessage"));
		}
	}

	@Test
	void unmatchedInstanceOrNoInstanceGivesProcessCodeFalse() throws Exception {
		String cfg = config("60*").toString();
		Path out = dir.resolve("out.json");
		XbrlRecognizeProxy.main(new String[] { "-infile", xml.toString(), "-outFile", out.toString(), "-config", cfg });
		Map<String, Object> result = json(out);
		// The pattern 60* misses 500001, so processCode is false. fundCode is still read from the
		// instance, and no template is named.
		assertEquals("false", result.get("processCode"));
		assertEquals("500001", result.get("fundCode"));
		assertFalse(result.containsKey("wordTemplate"));

		Path other = dir.resolve("other.xml");
		try (OutputStream o = Files.newOutputStream(other)) {
			o.write("<report/>".getBytes(StandardCharsets.UTF_8));
		}
		// Writes to the same out.json, replacing the first result before it is read again.
		XbrlRecognizeProxy2.main(new String[] { "-infile", other.toString(), "-outFile", out.toString(), "-config", cfg });
		result = json(out);
		assertEquals("false", result.get("processCode"));
		// When no instance is found, there is an error message and no fund code at all.
		assertEquals("实例文档未找到.", result.get("errorMessage"));
		assertFalse(result.containsKey("fundCode"));
	}
}
