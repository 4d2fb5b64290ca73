package org.dalvibex.word.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.html.WordMergeConsole;
import org.dalvibex.word.tagging.JobRunner;
import org.dalvibex.word.tagging.OutlineNode;
import org.dalvibex.word.tagging.TinyDocx;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Whole-file merge of Word reports. The first report keeps its body and each later one is
 * appended after it.
 */
class ReportMergeProcessorTest {
	@TempDir
	Path dir;

	private static final Path REPORT = Paths.get("..", "samples", "report.docx");

	/** The text of a part of a .docx. */
	static String part(Path docx, String name) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(docx))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				if (e.getName().equals(name))
					return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/** A copy of a report with one text replaced in its document, styles and template parts. */
	static Path variant(Path report, Path file, String from, String to) throws IOException {
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(report));
				OutputStream os = Files.newOutputStream(file);
				ZipOutputStream out = new ZipOutputStream(os)) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				byte[] data = in.readAllBytes();
				if (e.getName().endsWith(".xml") && !e.getName().endsWith(".rels"))
					data = new String(data, StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8);
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(data);
				out.closeEntry();
			}
		}
		return file;
	}

	private static MergeSetting setting(Path merged, ChildReport... reports) {
		MergeSetting setting = new MergeSetting();
		setting.setTemplateDocxs(new ArrayList<>(Arrays.asList(reports)));
		setting.setMergedFile(merged.toString());
		return setting;
	}

	@Test
	void consoleMergesTheTwoReportsIntoOne() throws Exception {
		// On Linux the console's Windows paths name files of the working directory.
		Files.copy(REPORT, dir.resolve("d:\\test\\merge\\Report_1482933578088.docx"));
		Files.copy(variant(REPORT, dir.resolve("second.docx"), "示例股份有限公司", "第二份报告公司"), dir.resolve("d:\\test\\merge\\Report_1035001.docx"));

		String log = JobRunner.run(dir, WordMergeConsole.class);
		assertTrue(log.contains("merge success"), log);
		Path merged = dir.resolve("d:\\test\\merge\\mergeResult1482933578088.docx");
		String body = part(merged, "word/document.xml");
		// The base report comes first, the second one is appended, and the body ends with its sectPr.
		assertTrue(body.indexOf("示例股份有限公司") < body.indexOf("第二份报告公司"), body);
		assertEquals(2, StringUtils.countMatches(body, "二、主要财务数据"), body);
		// Both reports map the same items: the merged mapping keeps one of each.
		assertEquals(1, StringUtils.countMatches(part(merged, "customXml/item2.xml"), "xlName=\"Revenue\""));
	}

	@Test
	void reportsOfOneCompanyAndPeriodMergeOthersAbort() throws Exception {
		ChildReport first = new ChildReport(REPORT.toString());
		ChildReport second = new ChildReport(REPORT.toString());
		// Codes and dates read from two files are equal strings, not the same object.
		first.setCompanyCode(new String("000001"));
		second.setCompanyCode(new String("000001"));
		first.setReportEndDate(new String("2024-09-30"));
		second.setReportEndDate(new String("2024-09-30"));
		Path merged = dir.resolve("same.docx");
		assertTrue(new ReportMergeProcessor().mergeReports(setting(merged, first, second)));
		assertTrue(Files.exists(merged));

		second.setCompanyCode("600000");
		Path other = dir.resolve("other.docx");
		ReportMergeProcessor processor = new ReportMergeProcessor();
		assertFalse(processor.mergeReports(setting(other, first, second)));
		assertFalse(Files.exists(other));
	}

	@Test
	void reportOfAnotherTypeOrASingleReportIsNotMerged() throws Exception {
		Path otherType = variant(REPORT, dir.resolve("type.docx"), "reportType=\"SMP03\"", "reportType=\"SMP04\"");
		Path merged = dir.resolve("type-merged.docx");
		assertFalse(new ReportMergeProcessor().mergeReports(setting(merged, new ChildReport(REPORT.toString()),
				new ChildReport(otherType.toString()))));
		// The base report was copied before the child was checked, but nothing was appended.
		assertEquals(1, StringUtils.countMatches(part(merged, "word/document.xml"), "二、主要财务数据"));

		List<ChildReport> one = new ArrayList<>();
		one.add(new ChildReport(REPORT.toString()));
		MergeSetting single = new MergeSetting();
		single.setTemplateDocxs(one);
		single.setMergedFile(dir.resolve("single.docx").toString());
		assertFalse(new ReportMergeProcessor().mergeReports(single));
		assertFalse(Files.exists(dir.resolve("single.docx")));
	}

	/** Heading Two at level 3 under a level 1 heading: the outline gets a missing level 2 node before it. */
	@Test
	void uncheckedMissingEndNodeCutsTheChildAtTheNextHeading() throws Exception {
		Path tiny = TinyDocx.write(dir.resolve("tiny.docx"), true);
		ChildReport first = new ChildReport(variant(tiny, dir.resolve("first.docx"), "outlineLvl w:val=\"1\"", "outlineLvl w:val=\"2\"").toString());
		ChildReport second = new ChildReport(variant(tiny, dir.resolve("second.docx"), "outlineLvl w:val=\"1\"", "outlineLvl w:val=\"2\"").toString());
		List<OutlineNode> nodes = second.getOutline().getOutlineList();
		OutlineNode missing = nodes.stream().filter(OutlineNode::isMissing).findFirst().get();
		missing.setEnd(true);
		Path merged = dir.resolve("cut.docx");
		assertTrue(new ReportMergeProcessor().mergeReports(setting(merged, first, second)));
		String body = part(merged, "word/document.xml");
		// The second report keeps what lies before Heading Two.
		assertEquals(2, StringUtils.countMatches(body, "Sample Co. Ltd"), body);
		assertEquals(1, StringUtils.countMatches(body, "Revenue"), body);
	}

	/** Both reports map their block control as a section; trimming keeps the section, which is still in the body. */
	@Test
	void sectionsStillInTheBodyKeepTheirMapping() throws Exception {
		Path tiny = TinyDocx.write(dir.resolve("tiny.docx"), true);
		ChildReport first = new ChildReport(variant(tiny, dir.resolve("first.docx"), "m:item xlName", "m:section title=\"Company\" xlName").toString());
		ChildReport second = new ChildReport(variant(tiny, dir.resolve("second.docx"), "m:item xlName", "m:section title=\"Company\" xlName").toString());
		Path merged = dir.resolve("sections.docx");
		assertTrue(new ReportMergeProcessor().mergeReports(setting(merged, first, second)));
		String mapping = part(merged, "customXml/item2.xml");
		assertEquals(1, StringUtils.countMatches(mapping, "<m:section xlName=\"EntityName\""), mapping);
	}

	@Test
	void existingMergedFileIsKeptAsBackup() throws Exception {
		Path merged = dir.resolve("kept.docx");
		Files.write(merged, "old".getBytes(StandardCharsets.UTF_8));
		assertTrue(new ReportMergeProcessor().mergeReports(setting(merged, new ChildReport(REPORT.toString()),
				new ChildReport(REPORT.toString()))));
		List<Path> backups = new ArrayList<>();
		try (java.util.stream.Stream<Path> files = Files.list(dir)) {
			files.filter(p -> p.getFileName().toString().startsWith("kept.docx_")).forEach(backups::add);
		}
		assertEquals(1, backups.size());
		try (InputStream in = Files.newInputStream(backups.get(0))) {
			assertEquals("old", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
