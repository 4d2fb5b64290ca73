/*
 * Runs WordReportServlet in an embedded Jetty and posts the sample validate, query and cancel
 * requests over HTTP, parsing each body as a ValidateResponse. The servlet builds its own server
 * from the shipped properties. So $SSE_REPORT_HOME in the requests resolves through the fixture's
 * system property.
 */
package org.dalvibex.word.server.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.dalvibex.word.common.protocol.ValidateResponse;
import org.dalvibex.word.common.protocol.ValidateResultType;
import org.dalvibex.word.server.WordReportServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The container serves WordReportServlet, and the request files of samples/requests are
 * posted to it as curl posts them.
 */
class WordReportServletTest {

	@TempDir
	Path dir;

	@Test
	void answersValidateQueryAndCancelOverHttp() throws Exception {
		try (ServerFixture f = new ServerFixture(dir)) {
			// Port 0 lets the system choose a free port; the connector reports it after start.
			Server jetty = new Server(0);
			new ServletContextHandler(jetty, "/").addServlet(WordReportServlet.class, "/*");
			jetty.start();
			try {
				URI uri = URI.create("http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/");
				// The shipped request names samples/report.docx from the repository root; here the
				// fixture's copy is taken.
				ValidateResponse validated = post(uri, sample("validate.xml").replace(">samples<", ">$SSE_REPORT_HOME/in<"));
				assertEquals(ValidateResultType.OK, validated.getValidateResult(), validated.toXml());

				// The query asks for SAMPLE-V1, which the validation above stored.
				ValidateResponse stored = post(uri, sample("query.xml"));
				assertEquals("SAMPLE-V1", stored.getValidateID());
				assertEquals(ValidateResultType.OK, stored.getValidateResult());
				// The matching summary shows the stored result is the one just produced.
				assertEquals(validated.getSummaryMessage(), stored.getSummaryMessage());

				ValidateResponse cancelled = post(uri, sample("cancel.xml"));
				// The validation has already finished and left the queue, so the cancel finds
				// nothing and answers OK.
				assertEquals(ValidateResultType.OK, cancelled.getValidateResult(), cancelled.toXml());
				assertEquals("验证队列中无相关验证请求！", cancelled.getSummaryMessage());
			} finally {
				// Stopping Jetty destroys the servlet, whose destroy closes its server.
				jetty.stop();
			}
		}
	}

	private static String sample(String name) throws Exception {
		return Files.readString(Paths.get("..", "samples", "requests", name));
	}

	private static ValidateResponse post(URI uri, String xml) throws Exception {
		HttpResponse<String> rsp = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
				.send(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString(xml)).build(),
						HttpResponse.BodyHandlers.ofString());
		ValidateResponse response = new ValidateResponse();
		// The body is the response XML.
		response.loadXml(rsp.body());
		return response;
	}
}
