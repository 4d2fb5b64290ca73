package org.dalvibex.word.tagging.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The batch tags every report of its input folder against its template and moves it to DONE.
 */
class SemiTaggingBatchTest {
	@TempDir
	Path dir;

	@Test
	void reportsOfTheInputFolderAreTaggedAndMovedToDone() throws Exception {
		Path samples = Paths.get("..", "samples");
		// On Linux the batch's fixed paths D:/SSEReport and d:/temp name folders of the working directory.
		Path template = dir.resolve("D:/SSEReport/Template/Sample");
		FileUtils.copyDirectory(samples.resolve("home/Template/Sample").toFile(), template.toFile());
		Files.write(template.resolve("Normal.tif"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<tif><items><item name=\"EntityName\" value=\"示例股份有限公司\"/></items></tif>").getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(dir.resolve("d:/temp"));
		Path in = Files.createDirectories(dir.resolve("in"));
		Files.copy(samples.resolve("report.docx"), in.resolve("report.docx"));
		// Not a report: skipped and left where it is.
		Files.write(in.resolve("notes.txt"), "notes".getBytes(StandardCharsets.UTF_8));

		// Run as a user does, in a new JVM working in dir: java ... SemiTaggingTest --input in
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-DXBRL_CACHE_HOME=" + samples.resolve("cache").toAbsolutePath().normalize(), "-cp",
				System.getProperty("java.class.path"), SemiTaggingTest.class.getName(), "--input", "in")
				.directory(dir.toFile()).redirectErrorStream(true).start();
		process.getOutputStream().close();
		String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(120, TimeUnit.SECONDS), log);
		assertTrue(log.contains("批测目录：in") && log.contains("process ...report.docx"), log);
		assertTrue(Files.exists(in.resolve("DONE/report.docx")), log);
		assertFalse(Files.exists(in.resolve("report.docx")), log);
		assertTrue(Files.exists(in.resolve("notes.txt")));
		// The report with its controls stripped.
		assertTrue(Files.exists(dir.resolve("d:/temp/less.docx")), log);
	}
}
