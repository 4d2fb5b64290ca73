/*
 * Checks how a StorageGate built from StartupParams resolves attachment paths. $SSE_REPORT_HOME
 * expands to the report home set on the gate. Without a remote home, other paths are returned
 * unchanged; with one, relative paths resolve under it. Paths that climb out with .. are rejected
 * with IllegalArgumentException.
 */
package org.dalvibex.word.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.dalvibex.word.common.ConfigProperties;
import org.dalvibex.word.common.StartupParams;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How the file-system gate turns an attachment path into a file.
 */
class StorageGateTest {

	@TempDir
	Path dir;

	/**
	 * Builds the gate with the given remote home, then fixes the report home at /data/home. The
	 * forward-slash expectations assume a Unix-style separator.
	 */
	private static StorageGate gate(String remoteHome) throws Exception {
		StartupParams params = new StartupParams();
		params.setStorageRemoteHome(remoteHome);
		StorageGate gate = StorageGate.create(params);
		gate.setReportHome("/data/home");
		return gate;
	}

	@Test
	void withoutARemoteHomePlainPathsStandAsGiven() throws Exception {
		StorageGate gate = gate("");
		assertEquals("/data/home/in/a.docx", gate.getAbsolutePath("$SSE_REPORT_HOME/in/a.docx"));
		// With no remote home set, an absolute path outside the report home passes through
		// unchanged.
		assertEquals("/tmp/iword/a.docx", gate.getAbsolutePath("/tmp/iword/a.docx"));
		assertThrows(IllegalArgumentException.class, () -> gate.getAbsolutePath("$SSE_REPORT_HOME/../etc/a"));
	}

	@Test
	void aRemoteHomeTakesRelativePaths() throws Exception {
		// The gate makes a missing remote home at startup.
		StorageGate gate = gate(dir.toString());
		assertEquals(dir + "/in/a.docx", gate.getAbsolutePath("in/a.docx"));
		assertEquals("/data/home/in/a.docx", gate.getAbsolutePath("$SSE_REPORT_HOME/in/a.docx"));
		// .. is refused under the remote home just as under the report home, so a relative path
		// cannot leave the folder it resolves in.
		assertThrows(IllegalArgumentException.class, () -> gate.getAbsolutePath("../etc/a"));
	}

	@Test
	void theFtpRemoteHomeKeyAloneGivesTheRemoteHome() throws Exception {
		ConfigProperties config = new ConfigProperties();
		// Only the ftp.remote_home key is set; StartupParams takes it as the remote home without a
		// call to setStorageRemoteHome.
		config.load(new ByteArrayInputStream(("ftp.remote_home=" + dir).getBytes(StandardCharsets.UTF_8)));
		StorageGate gate = StorageGate.create(new StartupParams(config));
		assertEquals(dir + "/in/a.docx", gate.getAbsolutePath("in/a.docx"));
	}
}
