/*
 * Rewrites the sample instance to the period, entity and identifier scheme the console looks for,
 * and zips it under a matching file name. It places the sample template at the console's template
 * path and runs the console through JobRunner. The filled document's visible text must match the
 * sample report with only the stock code changed.
 */
package org.dalvibex.word.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A zipped instance of the console's fixed period and entity fills the console's template.
 */
class Xbrl2WordConsoleTest {
	@TempDir
	Path dir;

	@Test
	void zippedInstanceFillsTheTemplate() throws Exception {
		Path samples = Paths.get("..", "samples");
		// The console asks for 2015, entity 600053 under its own scheme.
		String instance = new String(Files.readAllBytes(samples.resolve("instance.xml")), StandardCharsets.UTF_8)
				.replace("2024-07-01", "2015-01-01").replace("2024-09-30", "2015-12-31").replace(">000001<", ">600053<")
				.replace("http://www.sample.example/entity", "http://www.galnevel.com.cn");
		// The zip name and its entry carry entity 600053 and end date 2015-12-31, the same values
		// written into the instance.
		try (OutputStream o = Files.newOutputStream(dir.resolve("d:\\test\\CN_600053.SS_GB0101_2015-12-31.zip"));
				ZipOutputStream z = new ZipOutputStream(o)) {
			z.putNextEntry(new ZipEntry("CN_600053.SS_GB0101_2015-12-31.xml"));
			z.write(instance.getBytes(StandardCharsets.UTF_8));
		}
		// The template path nests the report code, period end and a category as Windows folders.
		// On Linux this is one file name in the working folder.
		Files.copy(samples.resolve("home/Template/Sample/Normal.docx"),
				dir.resolve("D:\\usr\\files\\xbrl\\report\\Template\\上海交易所\\定期报告\\GB0101\\2015-12-31\\一般企业\\Normal.docx"));
		FileUtils.copyDirectory(samples.resolve("cache").toFile(), dir.resolve("cache").toFile());

		// The extra -D argument points the cache home at the copied cache.
		String log = JobRunner.run(dir, Xbrl2WordConsole.class, "-DXBRL_CACHE_HOME=" + dir.resolve("cache"));
		assertTrue(log.contains("convert done"), log);
		String xml;
		try (ZipFile docx = new ZipFile(dir.resolve("d:\\test\\xbrl2word2.docx").toFile())) {
			xml = new String(docx.getInputStream(docx.getEntry("word/document.xml")).readAllBytes(), StandardCharsets.UTF_8);
		}
		String text = xml.replaceAll("<[^>]*>", " ").replaceAll(" +", " ");
		// Same text as the watcher test expects except the stock code, 600053 instead of 000001.
		// The title keeps its 2024 year although the period was moved to 2015.
		assertEquals(" 2024年第三季度报告 一、公司基本情况 公司名称： 示例股份有限公司 证券代码： 600053 董事会批准日期： 2024-10-25 "
				+ "二、主要财务数据 营业收入（元）： 1234567.89 净利润（元）： 234567.00 资产总计（元）： 9876543.21 ", text);
	}
}
