/*
 * Runs the console through JobRunner with the sample report in its input folder and the sample
 * home and cache under D:/SSEReport. It then checks the pages and outline written to a folder
 * named after the report. On page0.xhtml, a tagged fact must appear along with its schema
 * reference, context and unit. The outline must list a heading of the report.
 */
package org.dalvibex.word.html;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every .docx of the console's folder becomes inline XBRL pages with an outline.
 */
class Word2InlineXbrlConsoleTest {
	@TempDir
	Path dir;

	@Test
	void reportOfTheFolderBecomesInlinePages() throws Exception {
		Path samples = Paths.get("..", "samples");
		// On Linux the console's Windows paths name entries of the working directory.
		Path in = Files.createDirectories(dir.resolve("D:\\test\\Word2InlieXbrl\\"));
		FileUtils.copyFileToDirectory(samples.resolve("report.docx").toFile(), in.toFile());
		// Forward slashes make nested folders D: and SSEReport, unlike the backslash names, which
		// stay single entries.
		FileUtils.copyDirectory(samples.resolve("home").toFile(), dir.resolve("D:/SSEReport").toFile());
		FileUtils.copyDirectory(samples.resolve("cache").toFile(), dir.resolve("D:/SSEReport/cache").toFile());

		String log = JobRunner.run(dir, Word2InlineXbrlConsole.class);
		// The console logs this line on completion.
		assertTrue(log.contains("operation is end."), log);
		// The output folder takes the report's base name: report.docx gives report.
		Path out = dir.resolve("D:\\test\\Word2InlieXbrl\\report");
		String page = new String(Files.readAllBytes(out.resolve("page0.xhtml")), StandardCharsets.UTF_8);
		// The facts and the contexts and units they refer to.
		assertTrue(page.contains("<ix:references><link:schemaRef xlink:type=\"simple\" xlink:href=\"http://xbrl.sample.example/taxonomy/2024/smp-2024.xsd\">"), page);
		assertTrue(page.contains("<xbrli:context id=\"c_instant_20240930\">"), page);
		assertTrue(page.contains("<xbrli:unit id=\"U_RMB\">"), page);
		assertTrue(page.contains("<ix:nonFraction name=\"smp:TotalAssets\" contextRef=\"c_instant_20240930\" decimals=\"2\" unitRef=\"U_RMB\">9,876,543.21</ix:nonFraction>"), page);
		String outline = new String(Files.readAllBytes(out.resolve("outline.json")), StandardCharsets.UTF_8);
		assertTrue(outline.contains("\"text\":\"二、主要财务数据\""), outline);
		assertTrue(Files.exists(dir.resolve("D:\\test\\Word2InlieXbrl\\report\\left.html")));
		assertTrue(Files.exists(dir.resolve("D:\\test\\Word2InlieXbrl\\report\\index.html")));
	}
}
