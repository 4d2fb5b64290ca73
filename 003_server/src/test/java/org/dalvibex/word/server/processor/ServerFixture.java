package org.dalvibex.word.server.processor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Year;

import org.apache.commons.io.FileUtils;
import org.dalvibex.word.common.StartupParams;
import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordResponse;
import org.dalvibex.word.common.WordServerBase;
import org.dalvibex.word.common.protocol.ProtocolParser;
import org.dalvibex.word.server.WordReportServer;
import org.dalvibex.word.server.channel.ConsoleInputChannel;

/**
 * A report home and taxonomy cache copied from samples/ into a temp folder, given to the server as
 * -DSSE_REPORT_HOME and -DXBRL_CACHE_HOME the way the README starts it, and requests sent as the
 * consoles send them: parsed protocol XML through a ConsoleInputChannel.
 */
final class ServerFixture implements AutoCloseable {

	final Path home;
	final Path cache;
	private final String oldHome;
	private final String oldCache;

	ServerFixture(Path dir) throws IOException {
		Path samples = Paths.get("..", "samples");
		home = dir.resolve("home");
		cache = dir.resolve("cache");
		FileUtils.copyDirectory(samples.resolve("home").toFile(), home.toFile());
		FileUtils.copyDirectory(samples.resolve("cache").toFile(), cache.toFile());
		Path in = Files.createDirectories(home.resolve("in"));
		Files.copy(samples.resolve("report.docx"), in.resolve("report.docx"));
		Files.copy(samples.resolve("instance.xml"), in.resolve("instance.xml"));
		System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");
		oldHome = System.setProperty("SSE_REPORT_HOME", home.toString());
		oldCache = System.setProperty("XBRL_CACHE_HOME", cache.toString());
	}

	/** The shipped word_server.properties: its SSE_REPORT_HOME is empty. */
	static StartupParams params() {
		return WordServerBase.loadDefaultStartupParams();
	}

	/** The folder a validation stores its results in. */
	Path checkDir(String company, String bulletin) {
		return home.resolve("check").resolve(Year.now().toString()).resolve(company).resolve(bulletin);
	}

	/** Sends the request; returns the response a synchronous request waits for, else null. */
	static WordResponse send(WordServerBase server, String xml) throws IOException {
		WordRequest request = ProtocolParser.parseRequest(xml);
		final WordResponse[] got = new WordResponse[1];
		new ConsoleInputChannel() {
			@Override
			public void send(WordResponse response) throws IOException {
				got[0] = response;
				super.send(response);
			}
		}.process(server, request);
		return got[0];
	}

	/** A bizid 10001 request with one attachment under $SSE_REPORT_HOME/in. */
	static String validateXml(String validateId, String bulletinId, int channel, String sourceSystem, String fileName) {
		return "<message><header><bizid>10001</bizid></header><content>"
				+ "<table id='REQ_XBRL_BULLETIN_INFO'><row id='1'>"
				+ "<column id='VALIDATE_ID'>" + validateId + "</column>"
				+ "<column id='BULLETIN_ID'>" + bulletinId + "</column>"
				+ "<column id='CHANNEL_ID'>" + channel + "</column>"
				+ "<column id='TYPE_CODE'>SMP03</column>"
				+ "<column id='COMPANY_CODE'>000001</column>"
				+ (sourceSystem == null ? "" : "<column id='SOURCE_SYSTEM'>" + sourceSystem + "</column>")
				+ "</row></table>"
				+ "<table id='REQ_XBRL_BULLETIN_FILES'><row id='1'>"
				+ "<column id='FILE_ID'>1</column><column id='FILE_TITLE'>Report</column>"
				+ "<column id='IS_XBRL_WORD'>true</column>"
				+ "<column id='FILE_UNIQUE_NAME'>" + fileName + "</column>"
				+ "<column id='FILE_ROOT_PATH'>$SSE_REPORT_HOME/in</column>"
				+ "</row></table></content></message>";
	}

	/** A bizid 10003 query of one validation. */
	static String queryXml(String validateId, String bulletinId, String companyCode) {
		return "<message><header><bizid>10003</bizid></header><content>"
				+ "<table id='REQ_QUERY_VALIDATE_RESULT'><row id='1'>"
				+ "<column id='VALIDATE_ID'>" + validateId + "</column>"
				+ "<column id='BULLETIN_ID'>" + bulletinId + "</column>"
				+ (companyCode == null ? "" : "<column id='COMPANY_CODE'>" + companyCode + "</column>")
				+ "</row></table></content></message>";
	}

	@Override
	public void close() {
		restore("SSE_REPORT_HOME", oldHome);
		restore("XBRL_CACHE_HOME", oldCache);
	}

	private static void restore(String key, String value) {
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}
}
