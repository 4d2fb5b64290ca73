/*
 * Tests that a validate request whose source system is CCDC first converts the attached instance
 * using a recognizer config read from the taxonomy cache, then validates the result. Each test
 * builds its own ServerFixture in a temporary directory, points the cache home at the fixture's
 * cache, and runs one request through a fresh server. The three cases cover success, a missing
 * config and a config whose output cannot be validated.
 */
package org.dalvibex.word.server.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.dalvibex.word.common.StartupParams;
import org.dalvibex.word.common.protocol.ValidateResponse;
import org.dalvibex.word.common.protocol.ValidateResultType;
import org.dalvibex.word.server.WordReportServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A SOURCE_SYSTEM=CCDC request converts the attached instance by the recognizer config in
 * the taxonomy cache, then validates the converted instance.
 */
class Xbrl2XbrlProcessorTest {

	@TempDir
	Path dir;

	/**
	 * Starts a server for one request and closes it in finally, so a failing send still shuts it
	 * down before the next test.
	 */
	private static ValidateResponse validate(StartupParams params) throws Exception {
		WordReportServer server = new WordReportServer(params);
		server.startup();
		try {
			return (ValidateResponse) ServerFixture.send(server,
					ServerFixture.validateXml("C1", "BC", 1, "CCDC", "instance.xml"));
		} finally {
			server.close();
		}
	}

	@Test
	void convertsAndValidatesTheSampleInstance() throws Exception {
		try (ServerFixture f = new ServerFixture(dir)) {
			// The config must sit at this path under the cache for conversion to find it; the
			// stock recognizer config is reused as its content.
			Path config = Files.createDirectories(f.cache.resolve("http/www.ccdc.com.cn/taxonomy/ccdc2sse"));
			Files.copy(f.home.resolve("bin/lib/config/recognizer.config.xml"), config.resolve("ccdc-sse-recognizer.xml"));
			StartupParams params = ServerFixture.params();
			params.setXbrlCacheHome(f.cache.toString());

			ValidateResponse response = validate(params);
			// The response XML is the assertion message, so a failure shows the server's errors.
			assertEquals(ValidateResultType.OK, response.getValidateResult(), response.toXml());
			// A successful run leaves the converted instance zipped in the check directory.
			try (ZipFile zip = new ZipFile(f.checkDir("000001", "BC").resolve("instance.zip").toFile())) {
				assertTrue(zip.getEntry("instance.xml") != null);
			}
		}
	}

	@Test
	void failsWithoutTheConversionConfig() throws Exception {
		try (ServerFixture f = new ServerFixture(dir)) {
			StartupParams params = ServerFixture.params();
			// No config is written, so conversion itself fails.
			params.setXbrlCacheHome(f.cache.toString());

			ValidateResponse response = validate(params);
			assertEquals(ValidateResultType.FATAL, response.getValidateResult());
			assertTrue(response.toXml().contains("实例文档转换错误，未找到转化配置文件！"), response.toXml());
		}
	}

	@Test
	void failsWhenTheConvertedInstanceCannotBeValidated() throws Exception {
		try (ServerFixture f = new ServerFixture(dir)) {
			// The config is found here, so the failure surfaces at the validation step, not at
			// conversion.
			Path config = Files.createDirectories(f.cache.resolve("http/www.ccdc.com.cn/taxonomy/ccdc2sse"));
			// A start date that is no date makes the report setup throw.
			Files.writeString(config.resolve("ccdc-sse-recognizer.xml"),
					Files.readString(f.home.resolve("bin/lib/config/recognizer.config.xml")).replace(
							"<meta name=\"REPORT_START_DATE\" period=\"start\"/>", "<meta name=\"REPORT_START_DATE\" value=\"Q3\"/>"));
			StartupParams params = ServerFixture.params();
			params.setXbrlCacheHome(f.cache.toString());

			ValidateResponse response = validate(params);
			assertEquals(ValidateResultType.FATAL, response.getValidateResult());
			assertTrue(response.toXml().contains("实例文档校验失败！"), response.toXml());
		}
	}
}
