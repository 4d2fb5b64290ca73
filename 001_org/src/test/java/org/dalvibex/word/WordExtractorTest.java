package org.dalvibex.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WordExtractor converts its three fixed sample files a hundred times and writes the XBRL
 * zip next to each. The input is the repository's sample report with its report home and taxonomy.
 */
class WordExtractorTest {

	@TempDir
	Path dir;

	@Test
	void writesTheInstanceZips() throws Exception {
		Path samples = Paths.get(System.getProperty("user.dir")).resolveSibling("samples");
		FileUtils.copyDirectory(samples.resolve("home").toFile(), dir.resolve("home").toFile());
		FileUtils.copyDirectory(samples.resolve("cache").toFile(), dir.resolve("cache").toFile());
		String[] names = { "600970_2014年_半年度报告_合并报告(最终）", "600261_2014年_半年度报告", "600000_2014年_股东大会通知" };
		for (String name : names)
			Files.copy(samples.resolve("report.docx"), dir.resolve("D:\\WordSample\\" + name + ".docx"));

		String log = JobRunner.run(dir, WordExtractor.class, "-DSSE_REPORT_HOME=" + dir.resolve("home"),
				"-DXBRL_CACHE_HOME=" + dir.resolve("cache"), "-Dnet.sf.ehcache.skipUpdateCheck=true");

		assertEquals(100, log.split("本次验证未发现错误", -1).length - 1, log);
		for (String name : names) {
			try (ZipFile zip = new ZipFile(dir.resolve("D:\\WordSample\\" + name + ".docx.zip").toFile())) {
				ZipEntry entry = zip.getEntry("instance/CN_000001_SMP03_2024-09-30.xml");
				String instance = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(instance.contains("contextRef=\"c_instant_20240930\" decimals=\"2\" unitRef=\"U_RMB\">9876543.21</smp:TotalAssets>"), instance);
			}
		}
	}
}
