/*
 * Checks the order in which WordServerBase picks the report home, and that the storage gates it
 * hands out expand $SSE_REPORT_HOME to that home. Tests change the SSE_REPORT_HOME system
 * property, so it is saved before and restored after each test so that it does not leak into other
 * tests.
 */
package org.dalvibex.word.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The report home: startup params, then -DSSE_REPORT_HOME, then the environment, then
 * ~/XBRL/SSEReport; the storage gates resolve $SSE_REPORT_HOME in attachment paths to the same
 * folder.
 */
class ReportHomeTest {

	@TempDir
	Path dir;

	private String oldHome;

	@BeforeEach
	void keepProperty() {
		oldHome = System.getProperty("SSE_REPORT_HOME");
	}

	@AfterEach
	void restoreProperty() {
		// The property is cleared rather than set when it was absent, because System.setProperty
		// rejects a null value.
		if (oldHome == null)
			System.clearProperty("SSE_REPORT_HOME");
		else
			System.setProperty("SSE_REPORT_HOME", oldHome);
	}

	/**
	 * WordServerBase requires getRequestChannel; a fixed channel 0 is enough because these tests
	 * handle no request.
	 */
	private static WordServerBase server(StartupParams params) {
		return new WordServerBase(params) {
			@Override
			protected int getRequestChannel(WordRequest req) {
				return 0;
			}
		};
	}

	@Test
	void paramsComeBeforeTheProperty() throws Exception {
		StartupParams params = new StartupParams();
		params.setReportHome(dir.resolve("params").toString());
		// The property names another folder, so the expected params folder proves that a non-empty
		// params value wins.
		System.setProperty("SSE_REPORT_HOME", dir.resolve("property").toString());

		WordServerBase server = server(params);
		assertEquals(dir.resolve("params").toString(), server.getReportHome());
		assertEquals(dir.resolve("params/in/a.docx").toString(),
				server.createStorageGate().getAbsolutePath("$SSE_REPORT_HOME/in/a.docx"));
	}

	@Test
	void thePropertyServesWhenTheParamsLeaveItEmpty() throws Exception {
		StartupParams params = new StartupParams();
		params.setReportHome("");
		// The trailing separator on the property is dropped: the expected home has none.
		System.setProperty("SSE_REPORT_HOME", dir.resolve("property") + File.separator);

		WordServerBase server = server(params);
		assertEquals(dir.resolve("property").toString(), server.getReportHome());
		// Both gates the server hands out resolve attachments under that home.
		assertEquals(dir.resolve("property/in/a.docx").toString(),
				server.getStorageGate().getAbsolutePath("$SSE_REPORT_HOME/in/a.docx"));
		assertEquals(dir.resolve("property/in/a.docx").toString(),
				server.createStorageGate().getAbsolutePath("$SSE_REPORT_HOME/in/a.docx"));
		// The params keep their own value, which tells whether a home was configured.
		assertEquals("", server.getRunningParams().getReportHome());
	}

	@Test
	void theUserHomeServesLast() {
		// The environment variable would outrank the user home, and a test cannot unset it, so the
		// test is skipped when it is set.
		Assumptions.assumeTrue(System.getenv("SSE_REPORT_HOME") == null);
		System.clearProperty("SSE_REPORT_HOME");

		WordServerBase server = server(new StartupParams());
		assertEquals(System.getProperty("user.home") + File.separator + "XBRL" + File.separator + "SSEReport",
				server.getReportHome());
		// With no home configured, the params keep null while the server still reports the derived
		// user-home path.
		assertNull(server.getRunningParams().getReportHome());
	}
}
