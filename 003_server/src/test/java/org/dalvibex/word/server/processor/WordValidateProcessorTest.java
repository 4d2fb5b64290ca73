/*
 * Validates the sample report and two faulty requests through a started server. It checks the
 * returned response and the result XML stored under the check folder. For the good report it also
 * checks the instance inside the stored zip.
 */
package org.dalvibex.word.server.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dalvibex.word.common.protocol.ValidateResponse;
import org.dalvibex.word.common.protocol.ValidateResultType;
import org.dalvibex.word.server.WordReportServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A bizid 10001 request validates the attached report in the server's workers.
 */
class WordValidateProcessorTest {

	@TempDir
	Path dir;

	@Test
	void validatesTheSampleReport() throws Exception {
		try (ServerFixture f = new ServerFixture(dir)) {
			// The properties leave the report home empty: the attachment's $SSE_REPORT_HOME is
			// the -D value, as for the server.
			WordReportServer server = new WordReportServer(ServerFixture.params());
			server.startup();
			ValidateResponse response;
			try {
				// Channel 1 is answered synchronously, so send returns the finished response.
				response = (ValidateResponse) ServerFixture.send(server,
						ServerFixture.validateXml("V1", "B1", 1, null, "report.docx"));
			} finally {
				// Closing before the asserts is enough: the response is already in hand, and the
				// stored files are read only afterwards.
				server.close();
			}
			assertNotNull(response, "a channel 1 request waits for its answer");
			assertEquals(ValidateResultType.OK, response.getValidateResult(), response.toXml());
			// The zip path keeps the $SSE_REPORT_HOME placeholder and takes the docx name with
			// .zip.
			assertEquals("$SSE_REPORT_HOME/in/report.zip", response.getAttachments().get(0).getXbrlZipFile());

			Path check = f.checkDir("000001", "B1");
			ValidateResponse stored = new ValidateResponse();
			stored.loadXml(new String(Files.readAllBytes(check.resolve("V1_result.xml")), StandardCharsets.UTF_8));
			assertEquals(ValidateResultType.OK, stored.getValidateResult());
			assertEquals("V1", stored.getValidateID());

			try (ZipFile zip = new ZipFile(check.resolve("report.zip").toFile())) {
				// The first .xml entry is the instance, named from CN, the company code, the
				// report type and a date.
				ZipEntry instance = zip.stream().filter(e -> e.getName().endsWith(".xml")).findFirst().get();
				assertEquals("instance/CN_000001_SMP03_2024-09-30.xml", instance.getName());
				String xml = new String(zip.getInputStream(instance).readAllBytes(), StandardCharsets.UTF_8);
				// A fact value from the sample report shows the content came through.
				assertTrue(xml.contains(">1234567.89</smp:Revenue>"), xml);
			}
		}
	}

	@Test
	void reportsMissingFilesAndWrongReportTypes() throws Exception {
		try (ServerFixture f = new ServerFixture(dir)) {
			WordReportServer server = new WordReportServer(ServerFixture.params());
			server.startup();
			ValidateResponse missing;
			ValidateResponse wrongType;
			try {
				// absent.docx is not in home/in, so the whole response is FILE_NOT_FOUND while its
				// attachment is FATAL.
				missing = (ValidateResponse) ServerFixture.send(server,
						ServerFixture.validateXml("V2", "B2", 1, null, "absent.docx"));
				// Only the type code changes, to a bulletin type the SMP03 report does not match.
				wrongType = (ValidateResponse) ServerFixture.send(server,
						ServerFixture.validateXml("V3", "B3", 1, null, "report.docx").replace(">SMP03<", ">0301<"));
			} finally {
				server.close();
			}
			assertEquals(ValidateResultType.FILE_NOT_FOUND, missing.getValidateResult());
			assertEquals(ValidateResultType.FATAL, missing.getAttachments().get(0).getValidateResult());
			// The attachment message names the file by its FILE_TITLE, Report, and says it was not
			// found.
			assertEquals("“Report”文件未找到！", missing.getAttachments().get(0).getValidateMessage());

			assertEquals(ValidateResultType.FATAL, wrongType.getValidateResult());
			assertTrue(wrongType.toXml().contains("Word报告类型[SMP03]和公告类型[0301]不匹配。"), wrongType.toXml());
			// A fatal result is still stored.
			assertTrue(Files.exists(f.checkDir("000001", "B3").resolve("V3_result.xml")));
		}
	}
}
