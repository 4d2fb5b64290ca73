package org.dalvibex.word.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.dalvibex.word.common.StartupParams;
import org.dalvibex.word.common.WordServerBase;
import org.dalvibex.word.common.exception.ServerNotStartupException;
import org.dalvibex.word.common.protocol.ValidateRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server start as main does it: classpath word_server.properties, construct, startup, close.
 */
class WordReportServerTest {

	@TempDir
	Path home;

	@BeforeAll
	static void noNetwork() {
		// The taxonomy cache starts Ehcache, which would otherwise look for updates online.
		System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");
	}

	@Test
	void startsAndCloses() throws Exception {
		StartupParams params = WordServerBase.loadDefaultStartupParams();
		assertNotNull(params, "word_server.properties on the classpath");
		params.setReportHome(home.toString());

		WordReportServer server = new WordReportServer(params);
		try {
			server.startup();
			assertEquals(home.toString(), server.getReportHome());
			assertTrue(Files.isDirectory(home.resolve("redo")));
			assertTrue(server.isValidateWordEnalbed());
		} finally {
			server.close();
		}
		assertTrue(server.isShutdown());
		assertThrows(ServerNotStartupException.class, () -> server.enqueRequest(new ValidateRequest()));
	}

	/** The Ehcache set-up already holds a plain cache under the report cache's name. */
	@Test
	void startsWhenTheReportCacheNameIsTaken() throws Exception {
		// A server started earlier in this JVM left its own report cache there.
		CacheManager.getInstance().removeCache("xpeReportCache");
		CacheManager.getInstance().addCache("xpeReportCache");
		Cache taken = CacheManager.getInstance().getCache("xpeReportCache");
		StartupParams params = WordServerBase.loadDefaultStartupParams();
		params.setReportHome(home.toString());
		WordReportServer server = new WordReportServer(params);
		try {
			server.startup();
			assertTrue(taken.getCacheEventNotificationService().hasCacheEventListeners());
		} finally {
			server.close();
		}
	}
}
