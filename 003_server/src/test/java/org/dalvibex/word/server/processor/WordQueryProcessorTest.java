/*
 * Drives the query and cancel processors through a started server built on ServerFixture. The
 * query test writes a result file into the check folder before startup, then reads it back by
 * validation id with and without a company code. The cancel test holds the validation workers on a
 * latch so channel 5 requests stay queued. It then cancels one bulletin and checks what the queue
 * and later queries report.
 */
package org.dalvibex.word.server.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.dalvibex.word.common.WordRequestQueue;
import org.dalvibex.word.common.processor.WordProcessor;
import org.dalvibex.word.common.protocol.ValidateResponse;
import org.dalvibex.word.common.protocol.ValidateResultType;
import org.dalvibex.word.server.WordReportServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Bizid 10003 reads the stored result of a validation; bizid 10002 cancels the queued
 * validations of a bulletin.
 */
class WordQueryProcessorTest {

	@TempDir
	Path dir;

	@Test
	void queryReadsTheStoredResult() throws Exception {
		try (ServerFixture f = new ServerFixture(dir)) {
			ValidateResponse stored = new ValidateResponse();
			stored.setValidateID("V1");
			stored.setBulletinID("B1");
			stored.setCompanyCode("000001");
			stored.setValidateResult(ValidateResultType.WARNING);
			stored.setSummaryMessage("stored");
			Path check = Files.createDirectories(f.checkDir("000001", "B1"));
			// The file name is the validation id followed by _result.xml, in the year, company and
			// bulletin folder where the query looks.
			Files.write(check.resolve("V1_result.xml"), stored.toXml().getBytes(StandardCharsets.UTF_8));

			WordReportServer server = new WordReportServer(ServerFixture.params());
			server.startup();
			try {
				ValidateResponse found = (ValidateResponse) ServerFixture.send(server,
						ServerFixture.queryXml("V1", "B1", "000001"));
				assertEquals(ValidateResultType.WARNING, found.getValidateResult());
				assertEquals("stored", found.getSummaryMessage());
				// Without a company code every company folder of the year is searched.
				ValidateResponse anyCompany = (ValidateResponse) ServerFixture.send(server,
						ServerFixture.queryXml("V1", "B1", null));
				assertEquals(ValidateResultType.WARNING, anyCompany.getValidateResult());
				// V9 has no stored file and nothing was queued, so the result is NOT_FOUND.
				ValidateResponse unknown = (ValidateResponse) ServerFixture.send(server,
						ServerFixture.queryXml("V9", "B1", "000001"));
				assertEquals(ValidateResultType.NOT_FOUND, unknown.getValidateResult());
			} finally {
				server.close();
			}
		}
	}

	@Test
	void cancelRemovesTheQueuedValidationsOfABulletin() throws Exception {
		try (ServerFixture f = new ServerFixture(dir)) {
			// The validation workers wait until the test ends, so channel 5 requests stay in the
			// normal queue; queries have their own worker.
			CountDownLatch hold = new CountDownLatch(1);
			WordReportServer server = new WordReportServer(ServerFixture.params()) {
				@Override
				protected Runnable newProcessRunnable(WordRequestQueue queue, WordProcessor processor, String name) {
					Runnable runner = super.newProcessRunnable(queue, processor, name);
					return () -> {
						try {
							hold.await();
						} catch (InterruptedException e) {
							return;
						}
						runner.run();
					};
				}
			};
			server.startup();
			try {
				// Channel 5 is not waited on, so send gets no response and returns null.
				assertNull(ServerFixture.send(server, ServerFixture.validateXml("W1", "B2", 5, null, "report.docx")),
						"a channel 5 request is answered later");
				ServerFixture.send(server, ServerFixture.validateXml("W2", "B2", 5, null, "report.docx"));
				ServerFixture.send(server, ServerFixture.validateXml("W3", "B3", 5, null, "report.docx"));
				// All three sit in the queue, since the workers are still held.
				assertEquals(3, server.getCurrentQueueSum());

				String cancel = "<message><header><bizid>10002</bizid></header><content>"
						+ "<table id='REQ_XBRL_BULLETIN_CANCEL'><row id='1'><column id='BULLETIN_ID'>B2</column></row></table>"
						+ "</content></message>";
				// Cancelling B2 takes W1 and W2 out and leaves W3, dropping the sum from 3 to 1.
				ValidateResponse cancelled = (ValidateResponse) ServerFixture.send(server, cancel);
				assertEquals(ValidateResultType.CANCELED, cancelled.getValidateResult());
				assertEquals(1, server.getCurrentQueueSum());

				ValidateResponse gone = (ValidateResponse) ServerFixture.send(server,
						ServerFixture.queryXml("W1", "B2", "000001"));
				// W1 was neither stored nor left queued.
				assertEquals(ValidateResultType.NOT_FOUND, gone.getValidateResult());
				ValidateResponse queued = (ValidateResponse) ServerFixture.send(server,
						ServerFixture.queryXml("W3", "B3", "000001"));
				// W3 is still waiting in the queue.
				assertEquals(ValidateResultType.WAITING, queued.getValidateResult());

				ValidateResponse again = (ValidateResponse) ServerFixture.send(server, cancel);
				// Nothing of B2 is left to cancel, so the answer is OK with the message that the
				// validation queue holds no such request.
				assertEquals(ValidateResultType.OK, again.getValidateResult());
				assertEquals("验证队列中无相关验证请求！", again.getSummaryMessage());
			} finally {
				// Releasing the latch before close lets the held workers leave their wait.
				hold.countDown();
				server.close();
			}
		}
	}
}
