package org.dalvibex.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.dalvibex.word.common.StartupParams;
import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordServerBase;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.common.protocol.ValidateResultType;
import org.dalvibex.word.report.WordProcessContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/**
 * The content controls of a tagged .docx become the facts of an XBRL instance, through the
 * template and mapping the .docx carries.
 */
class WordBridgeTest {
	static class Server extends WordServerBase {
		Server(StartupParams params) {
			super(params);
		}

		@Override
		protected int getRequestChannel(WordRequest request) {
			return 0;
		}
	}

	@TempDir
	Path dir;
	private WordProcessContext ctx;

	@BeforeEach
	void copySamples() throws Exception {
		FileUtils.copyDirectory(Paths.get("..", "samples").toFile(), dir.toFile());
		StartupParams params = new StartupParams();
		params.setReportHome(dir.resolve("home").toString());
		params.setXbrlCacheHome(dir.resolve("cache").toString());
		ctx = new WordProcessContext();
		ctx.setServerContext(new Server(params));
	}

	private static String fact(String xml, String name) {
		Matcher m = Pattern.compile("<smp:" + name + " ([^>]*)>([^<]*)</smp:" + name + ">").matcher(xml);
		assertTrue(m.find(), name);
		return m.group(1).replaceAll("xmlns:\\w+=\"[^\"]*\" ?", "") + "=" + m.group(2);
	}

	@Test
	void controlsBecomeFactsOfTheTemplatePeriod() throws Exception {
		WordProcessContext result = new WordBridge().fromWord(new InputSource(dir.resolve("report.docx").toString()), ctx);
		assertSame(ctx, result);
		assertFalse(result.getValidateResult().hasError());
		String xml = result.getInstance().getOwnerDocument().getOuterXml();
		assertTrue(xml.contains("<link:schemaRef xlink:type=\"simple\" xlink:href=\"http://xbrl.sample.example/taxonomy/2024/smp-2024.xsd\"/>"));
		assertTrue(xml.contains("<xbrli:context id=\"c_duration_20240701_20240930\"><xbrli:entity><xbrli:identifier scheme=\"http://www.sample.example/entity\">000001</xbrli:identifier></xbrli:entity>"
				+ "<xbrli:period><xbrli:startDate>2024-07-01</xbrli:startDate><xbrli:endDate>2024-09-30</xbrli:endDate></xbrli:period></xbrli:context>"));
		assertTrue(xml.contains("<xbrli:period><xbrli:instant>2024-09-30</xbrli:instant></xbrli:period>"));
		assertEquals("contextRef=\"c_duration_20240701_20240930\"=示例股份有限公司", fact(xml, "EntityName"));
		assertEquals("contextRef=\"c_duration_20240701_20240930\"=2024-10-25", fact(xml, "ApprovalDate"));
		assertEquals("contextRef=\"c_duration_20240701_20240930\" decimals=\"2\" unitRef=\"U_RMB\"=1234567.89", fact(xml, "Revenue"));
		assertEquals("contextRef=\"c_duration_20240701_20240930\" decimals=\"2\" unitRef=\"U_RMB\"=234567.00", fact(xml, "NetProfit"));
		assertEquals("contextRef=\"c_instant_20240930\" decimals=\"2\" unitRef=\"U_RMB\"=9876543.21", fact(xml, "TotalAssets"));
	}

	@Test
	void fileThatIsNoTaggedReportIsRejected() throws Exception {
		// The same package without its custom XML parts carries no template or mapping.
		Path plain = dir.resolve("plain.docx");
		try (ZipFile in = new ZipFile(dir.resolve("report.docx").toFile());
				OutputStream o = Files.newOutputStream(plain); ZipOutputStream out = new ZipOutputStream(o)) {
			for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (entry.getName().startsWith("customXml/"))
					continue;
				byte[] data = in.getInputStream(entry).readAllBytes();
				if (entry.getName().equals("word/_rels/document.xml.rels"))
					data = new String(data, StandardCharsets.UTF_8).replaceAll("<Relationship Id=\"rId[23]\"[^>]*/>", "")
							.getBytes(StandardCharsets.UTF_8);
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(data);
			}
		}
		ValidateException error = assertThrows(ValidateException.class,
				() -> new WordBridge().fromWord(new InputSource(plain.toString()), ctx));
		assertEquals(ValidateResultType.FILE_FORMAT_ERROR, error.getResultType());
		assertEquals("plain.docx无效的文档格式！", error.getMessage());

		Path text = dir.resolve("text.docx");
		Files.write(text, "not a package".getBytes(StandardCharsets.UTF_8));
		error = assertThrows(ValidateException.class, () -> new WordBridge().fromWord(new InputSource(text.toString()), ctx));
		assertEquals(ValidateResultType.FILE_FORMAT_ERROR, error.getResultType());

		error = assertThrows(ValidateException.class,
				() -> new WordBridge().fromWord(new InputSource(dir.resolve("missing.docx").toString()), ctx));
		assertEquals(ValidateResultType.FILE_NOT_FOUND, error.getResultType());
	}
}
