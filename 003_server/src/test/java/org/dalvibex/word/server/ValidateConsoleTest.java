package org.dalvibex.word.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ValidateConsole.main validates the .docx files of its folder through an in-process server,
 * run as a user runs it, in its own JVM and working directory.
 */
class ValidateConsoleTest {

	@TempDir
	Path dir;

	@Test
	void validatesTheReportsOfItsFolder() throws Exception {
		Path samples = Paths.get("..", "samples");
		// On Linux the console's Windows path names a folder of the working directory.
		Path in = Files.createDirectories(dir.resolve("D:\\SSE\\report\\WordReport\\定期报告\\2014年中报\\内嵌XBRL报告\\"));
		Files.copy(samples.resolve("report.docx"), in.resolve("report.docx"));
		FileUtils.copyDirectory(samples.resolve("home").toFile(), dir.resolve("home").toFile());
		FileUtils.copyDirectory(samples.resolve("cache").toFile(), dir.resolve("cache").toFile());
		Files.createDirectories(dir.resolve("tmp"));

		Process process = console().redirectErrorStream(true).start();
		process.getOutputStream().close();
		String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(120, TimeUnit.SECONDS), log);

		assertTrue(log.contains("Total elapse: "), log);
		assertTrue(log.contains("/30 = "), log);
		// The copies sit in ${java.io.tmpdir}/iword/<index> and each result is stored under the
		// console's company code and the file name as bulletin.
		assertTrue(Files.exists(dir.resolve("tmp/iword/1/report.docx")));
		File check = dir.resolve("home/check/" + Year.now() + "/000000/report.docx").toFile();
		List<Path> results;
		try (Stream<Path> s = Files.list(check.toPath())) {
			results = s.filter(p -> p.toString().endsWith("_result.xml")).toList();
		}
		assertFalse(results.isEmpty(), log);
		for (Path result : results) {
			String xml = new String(Files.readAllBytes(result), StandardCharsets.UTF_8);
			// The file was read and validated: the console's fixed company and type codes differ
			// from the sample report's.
			assertTrue(xml.contains("Word报告类型[SMP03]和公告类型[0301]不匹配。"), xml);
		}
	}

	@Test
	void endsWhenItsFolderHoldsNoReport() throws Exception {
		Path in = Files.createDirectories(dir.resolve("D:\\SSE\\report\\WordReport\\定期报告\\2014年中报\\内嵌XBRL报告\\"));
		Files.write(in.resolve("notes.txt"), new byte[] { 1 });
		FileUtils.copyDirectory(Paths.get("..", "samples", "home").toFile(), dir.resolve("home").toFile());
		Files.createDirectories(dir.resolve("tmp"));

		Process process = console().redirectErrorStream(true).redirectOutput(dir.resolve("log.txt").toFile()).start();
		try {
			assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		} finally {
			process.destroyForcibly();
		}
	}

	private ProcessBuilder console() {
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.add("-DSSE_REPORT_HOME=" + dir.resolve("home"));
		cmd.add("-DXBRL_CACHE_HOME=" + dir.resolve("cache"));
		cmd.add("-Djava.io.tmpdir=" + dir.resolve("tmp"));
		cmd.add("-Dnet.sf.ehcache.skipUpdateCheck=true");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(ValidateConsole.class.getName());
		return new ProcessBuilder(cmd).directory(dir.toFile());
	}
}
