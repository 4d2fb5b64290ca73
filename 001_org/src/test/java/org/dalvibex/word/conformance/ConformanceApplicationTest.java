package org.dalvibex.word.conformance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.dalvibex.word.conformance.api.VariationInput;
import org.dalvibex.word.conformance.api.VariationOutput;
import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlMessage;

/**
 * A conformance suite of Word report variations is run and its results are written as a
 * workbook and an XML result file.
 */
class ConformanceApplicationTest {
	@TempDir
	Path dir;
	private Path suite;
	private String oldHome;
	private String oldCache;

	@BeforeEach
	void writeSuite() throws IOException {
		Path samples = Paths.get("..", "samples");
		FileUtils.copyDirectory(samples.resolve("home").toFile(), dir.resolve("home").toFile());
		suite = Files.createDirectories(dir.resolve("suite").resolve("Base"));
		Files.copy(samples.resolve("report.docx"), suite.resolve("report.docx"));
		write("index.xml", "<testcases name=\"Word report conformance\"><testcase uri=\"case1.xml\"/></testcases>");
		oldHome = System.setProperty("SSE_REPORT_HOME", dir.resolve("home").toString());
		oldCache = System.setProperty("XBRL_CACHE_HOME", samples.resolve("cache").toAbsolutePath().normalize().toString());
	}

	@AfterEach
	void restore() {
		restore("SSE_REPORT_HOME", oldHome);
		restore("XBRL_CACHE_HOME", oldCache);
	}

	private static void restore(String name, String value) {
		if (value == null)
			System.clearProperty(name);
		else
			System.setProperty(name, value);
	}

	private void write(String name, String xml) throws IOException {
		Files.write(suite.resolve(name), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
	}

	/** A test case with one variation on report.docx that expects the given validity. */
	private void testCase(String name, String id, String expected) throws IOException {
		write(name, "<testcase name=\"Sample report\"><description>Extract the sample report</description>"
				+ "<variation id=\"" + id + "\" name=\"report is " + expected + "\"><description>The sample report.</description>"
				+ "<data><docx readMeFirst=\"true\">report.docx</docx></data><result expected=\"" + expected + "\"/></variation></testcase>");
	}

	private String run() throws Exception {
		TestServerContext ctx = new TestServerContext();
		try {
			TestCaseInfo info = ConformanceApplication.testEntryFile(ctx, suite.resolve("index.xml").toFile(),
					dir.resolve("out").toString(), null, null);
			return info.getOutputFile();
		} finally {
			ctx.close();
		}
	}

	private String resultXml(String prefix) throws IOException {
		File[] files = dir.resolve("out").toFile().listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".xml"));
		assertEquals(1, files.length);
		return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void validReportPassesTheSuite() throws Exception {
		testCase("case1.xml", "V-01", "valid");
		String workbook = run();
		assertEquals(dir.resolve("out").resolve("Base-PASS.xlsx").toFile().getCanonicalPath(), workbook);
		assertTrue(resultXml("base_result_").endsWith("<testcases type=\"base\"><testcase fileName=\"case1.xml\">"
				+ "<variation id=\"V-01\"><result verify=\"valid\"/></variation></testcase></testcases>"));
	}

	@Test
	void reportExpectedInvalidFailsTheSuite() throws Exception {
		// The extracted instance is validated as well, which makes this a formula suite.
		testCase("case1.xml", "V-02", "invalid");
		assertTrue(run().endsWith("Base-NOPASS.xlsx"));
		assertTrue(resultXml("formula_result_").contains("<variation id=\"V-02\"><result verify=\"valid\"/></variation>"));
	}

	@Test
	void reportThatCannotBeReadFailsTheSuite() throws Exception {
		testCase("case1.xml", "V-04", "valid");
		Files.write(suite.resolve("report.docx"), "not a docx".getBytes(StandardCharsets.UTF_8));
		assertTrue(run().endsWith("Base-NOPASS.xlsx"));
	}

	@Test
	void inlineReportThatCannotBeReadFailsTheSuite() throws Exception {
		write("case1.xml", "<testcase name=\"Sample report\"><variation id=\"V-05\" name=\"report is valid\">"
				+ "<description>The sample report.</description><data><idocx readMeFirst=\"true\">report.docx</idocx></data>"
				+ "<result expected=\"valid\"/></variation></testcase>");
		Files.write(suite.resolve("report.docx"), "not a docx".getBytes(StandardCharsets.UTF_8));
		assertTrue(run().endsWith("Base-NOPASS.xlsx"));
	}

	@Test
	void variationWithoutResultPassesWhenNoErrorIsFound() throws Exception {
		write("case1.xml", "<testcase name=\"Sample report\"><variation id=\"V-03\" name=\"no result\">"
				+ "<description>The sample report.</description><data><docx readMeFirst=\"true\">report.docx</docx></data>"
				+ "</variation></testcase>");
		assertTrue(run().endsWith("Base-PASS.xlsx"));
		assertTrue(resultXml("base_result_").contains("<variation id=\"V-03\"><result verify=\"valid\"/></variation>"));
	}

	@Test
	void expectedXbrlErrorIsFoundByItsText() {
		VariationOutput output = new VariationOutput(new VariationInput());
		// validation errors come without a message id
		output.sendMessage(new XbrlMessage("COMMON", "无效格式：abc", MsgLevel.Error, null));
		TestXbrlError expected = new TestXbrlError();
		expected.setText("无效格式：abc");
		assertTrue(output.matchMessage(expected));
		expected.setText("无效格式：xyz");
		assertFalse(output.matchMessage(expected));
	}

	@Test
	void fileThatIsNoSuiteEntryIsNotRun() throws Exception {
		write("other.xml", "<report/>");
		assertNull(ConformanceApplication.testEntryFile(null, suite.resolve("other.xml").toFile(), dir.toString(), null, null));
		assertNull(ConformanceApplication.testEntryFile(null, suite.resolve("missing.xml").toFile(), dir.toString(), null, null));
	}

	@Test
	void testServerContextStartsWithoutWorkersAndStopsAtEndOfInput() throws Exception {
		String log = JobRunner.run(dir, TestServerContext.class, "-DSSE_REPORT_HOME=" + dir.resolve("home"));
		assertTrue(log.contains("Word Server Threads: Q=0 F=0 N=0"), log);
		assertTrue(log.contains("SSE_REPORT_HOME = " + dir.resolve("home")), log);
		assertTrue(log.contains("Enter exit or quit to stop."), log);
	}
}
