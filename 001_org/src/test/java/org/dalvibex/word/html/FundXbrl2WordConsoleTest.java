/*
 * Starts the watcher console in a child JVM whose working directory is the temporary folder,
 * seeded with the sample cache and template. It then waits for the console to move the dropped zip
 * into ./word. The child's output and errors go to console.log, which every assertion prints on
 * failure. The child is destroyed and awaited in a finally block. One test checks that a zip that
 * cannot be read does not end the process. The other checks the filled report's plain text and
 * that the zip has left ./xbrl.
 */
package org.dalvibex.word.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The watcher turns each instance zip dropped into ./xbrl into ./word/<name>.docx and moves the
 * zip there. It polls until stopped.
 */
class FundXbrl2WordConsoleTest {
	@TempDir
	Path dir;

	@Test
	void unreadableZipDoesNotStopTheWatcher() throws Exception {
		Path samples = Paths.get("..", "samples");
		FileUtils.copyDirectory(samples.resolve("cache").toFile(), dir.resolve("cache").toFile());
		FileUtils.copyFileToDirectory(samples.resolve("home/Template/Sample/Normal.docx").toFile(), dir.resolve("template").toFile());
		Files.createDirectories(dir.resolve("xbrl"));
		// Plain text under a .zip name, so opening it as a zip fails.
		Files.write(dir.resolve("xbrl/broken.zip"), "not a zip".getBytes(StandardCharsets.UTF_8));
		try (OutputStream o = Files.newOutputStream(dir.resolve("xbrl/instance.zip")); ZipOutputStream z = new ZipOutputStream(o)) {
			z.putNextEntry(new ZipEntry("instance.xml"));
			z.write(Files.readAllBytes(samples.resolve("instance.xml")));
		}

		// Uses the same JVM and classpath as the test, run from the temporary folder so the
		// console's relative folders resolve there.
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), FundXbrl2WordConsole.class.getName()).directory(dir.toFile())
				.redirectOutput(dir.resolve("console.log").toFile()).redirectErrorStream(true).start();
		boolean alive;
		try {
			// Waits up to 600 × 100 ms, about 60 seconds, leaving early once the child dies or the
			// good zip has been moved.
			for (int i = 0; i < 600 && process.isAlive() && !Files.exists(dir.resolve("word/instance.zip")); i++)
				Thread.sleep(100);
			// Two more seconds give a failure caused by the broken zip time to end the process
			// before liveness is read.
			Thread.sleep(2000);
			alive = process.isAlive();
		} finally {
			process.destroy();
			process.waitFor();
		}
		String log = new String(Files.readAllBytes(dir.resolve("console.log")), StandardCharsets.UTF_8);
		assertTrue(Files.exists(dir.resolve("word/instance.docx")), log);
		assertTrue(alive, log);
	}

	@Test
	void droppedInstanceZipBecomesFilledReport() throws Exception {
		Path samples = Paths.get("..", "samples");
		FileUtils.copyDirectory(samples.resolve("cache").toFile(), dir.resolve("cache").toFile());
		FileUtils.copyFileToDirectory(samples.resolve("home/Template/Sample/Normal.docx").toFile(), dir.resolve("template").toFile());
		// Unlike the first test, recognizer.config.xml is also placed in ./template.
		FileUtils.copyFileToDirectory(samples.resolve("home/bin/lib/config/recognizer.config.xml").toFile(), dir.resolve("template").toFile());
		Files.createDirectories(dir.resolve("xbrl"));
		try (OutputStream o = Files.newOutputStream(dir.resolve("xbrl/instance.zip")); ZipOutputStream z = new ZipOutputStream(o)) {
			z.putNextEntry(new ZipEntry("instance.xml"));
			z.write(Files.readAllBytes(samples.resolve("instance.xml")));
		}

		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), FundXbrl2WordConsole.class.getName()).directory(dir.toFile())
				.redirectOutput(dir.resolve("console.log").toFile()).redirectErrorStream(true).start();
		Path zip = dir.resolve("word/instance.zip");
		try {
			// Only the moved zip ends the wait; a dead child just runs the loop to its 60-second
			// limit.
			for (int i = 0; i < 600 && !Files.exists(zip); i++)
				Thread.sleep(100);
		} finally {
			process.destroy();
			process.waitFor();
		}
		String log = new String(Files.readAllBytes(dir.resolve("console.log")), StandardCharsets.UTF_8);
		assertTrue(Files.exists(zip), log);
		// The console logs the report period read from the instance.
		assertTrue(log.contains("报告时期：2024-07-01 ~ 2024-09-30"), log);
		// The processed zip must be moved out of ./xbrl, not copied.
		assertFalse(new File(dir.toFile(), "xbrl/instance.zip").exists());
		String xml;
		try (ZipFile docx = new ZipFile(dir.resolve("word/instance.docx").toFile())) {
			xml = new String(docx.getInputStream(docx.getEntry("word/document.xml")).readAllBytes(), StandardCharsets.UTF_8);
		}
		// Replaces every tag with a space and collapses runs of spaces, so the check sees the
		// visible text in order.
		String text = xml.replaceAll("<[^>]*>", " ").replaceAll(" +", " ");
		assertEquals(" 2024年第三季度报告 一、公司基本情况 公司名称： 示例股份有限公司 证券代码： 000001 董事会批准日期： 2024-10-25 "
				+ "二、主要财务数据 营业收入（元）： 1234567.89 净利润（元）： 234567.00 资产总计（元）： 9876543.21 ", text);
	}
}
