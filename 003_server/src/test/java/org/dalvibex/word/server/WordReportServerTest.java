/*
 * Starts WordReportServer from the classpath properties with its report home moved to a temp
 * folder. One test checks the state after startup and that close refuses further requests. One
 * starts the server while Ehcache already holds a plain cache under the report cache's name. One
 * writes rule-set tables into db-cache and checks which global rules the repository returns for
 * three dates. Each test closes the server in a finally block.
 */
package org.dalvibex.word.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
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
		// The override replaces the report home of the shipped properties.
		params.setReportHome(home.toString());

		WordReportServer server = new WordReportServer(params);
		try {
			server.startup();
			assertEquals(home.toString(), server.getReportHome());
			// Startup creates a redo folder under the report home.
			assertTrue(Files.isDirectory(home.resolve("redo")));
			assertTrue(server.isValidateWordEnalbed());
		} finally {
			server.close();
		}
		assertTrue(server.isShutdown());
		// After close, enqueuing any request throws ServerNotStartupException.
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
			// Startup went through with the name taken and registered a listener on the plain
			// cache already there.
			assertTrue(taken.getCacheEventNotificationService().hasCacheEventListeners());
		} finally {
			server.close();
		}
	}

	/**
	 * A rule set of the report's date without files falls back to the 4000-01-01 rules only when
	 * its USE_DEFAULT_SET is T; a date without a rule set falls back.
	 */
	@Test
	void ruleSetOfTheDateDecidesTheFallbackToTheDefaultRules() throws Exception {
		Path db = Files.createDirectories(home.resolve("db-cache"));
		// S1 has no files and USE_DEFAULT_SET F, and S2 has no files and T. S0 at 4000-01-01 is
		// the default set, whose one file is rule R0, named r0.xml in XDB_GLOBAL_RULES.
		Files.write(db.resolve("XDB_RULE_SETS.xml"), ("<TABLE>" + ruleSet("S1", "2024-06-30", "F")
				+ ruleSet("S2", "2024-09-30", "T") + ruleSet("S0", "4000-01-01", "F") + "</TABLE>").getBytes(StandardCharsets.UTF_8));
		Files.write(db.resolve("XDB_RULE_SET_FILES.xml"),
				"<TABLE><ROW><RULE_SET_ID>S0</RULE_SET_ID><RULE_ID>R0</RULE_ID></ROW></TABLE>".getBytes(StandardCharsets.UTF_8));
		Files.write(db.resolve("XDB_GLOBAL_RULES.xml"),
				"<TABLE><ROW><RULE_ID>R0</RULE_ID><RULE_URI>r0.xml</RULE_URI></ROW></TABLE>".getBytes(StandardCharsets.UTF_8));
		StartupParams params = WordServerBase.loadDefaultStartupParams();
		params.setReportHome(home.toString());
		WordReportServer server = new WordReportServer(params);
		try {
			server.startup();
			// The tables give only r0.xml; this test does not write the extension URI ahead of it.
			String[] defaults = { "http://www.dalvibex.org/2014/extension/xfix-2014-12-31.xml", "r0.xml" };
			// S1 has no files of its own and F, so it gets no rules.
			assertEquals(0, server.getRepository().getGlobalRules("A1", "2024-06-30", "ALL").length);
			// S2 has no files but T, so it gets the defaults.
			assertArrayEquals(defaults, server.getRepository().getGlobalRules("A1", "2024-09-30", "ALL"));
			// No row carries 2024-12-31, and the defaults come back.
			assertArrayEquals(defaults, server.getRepository().getGlobalRules("A1", "2024-12-31", "ALL"));
		} finally {
			server.close();
		}
	}

	private static String ruleSet(String id, String date, String useDefault) {
		// Each row uses report type A1 and industry ALL, the values the getGlobalRules calls pass.
		return "<ROW><RULE_SET_ID>" + id + "</RULE_SET_ID><REPORT_TYPE>A1</REPORT_TYPE><VERSION_DATE>" + date
				+ "</VERSION_DATE><INDUSTRY_CODE>ALL</INDUSTRY_CODE><USE_DEFAULT_SET>" + useDefault + "</USE_DEFAULT_SET></ROW>";
	}
}
