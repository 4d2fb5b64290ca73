/*
 * Checks BizHeader's XML round trip. toXml writes bizid, status, message, body and a UTC timestamp
 * under header, and load reads those fields back from a parsed header element. The main's output
 * pins the element order and the values of a header whose message is set.
 */
package org.dalvibex.word.common.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.dalvibex.word.common.MainRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import system.qizx.xdm.XdmDocument;

/** The message header written by toXml and read back by load. */
class BizHeaderTest {

	@TempDir
	Path dir;

	@Test
	void mainWritesAHeaderWithTheMessage() throws Exception {
		String out = MainRunner.run(dir, BizHeader.class).trim();
		// The declaration uses single quotes, and the main's header has an empty bizid, status 1
		// and body 0. The timestamp depends on the clock, so only its ISO-8601 UTC shape is
		// matched.
		assertTrue(out.matches("<\\?xml version='1.0' encoding='UTF-8'\\?><message><header><bizid></bizid>"
				+ "<status>1</status><message>异常</message><body>0</body>"
				+ "<timestamp>\\d{4}-\\d\\d-\\d\\dT[0-9:.]+Z</timestamp></header></message>"), out);
	}

	@Test
	void loadReadsWhatToXmlWrites() throws Exception {
		BizHeader header = new BizHeader();
		header.setBatchNumber("B7");
		header.setBizId("10001");
		header.setStatus(0);
		header.setBody(2);
		XdmDocument doc = new XdmDocument();
		doc.loadXml(header.toXml());

		BizHeader read = new BizHeader();
		// The message set before loading still reads kept afterwards, as the expected string
		// shows.
		read.setMessage("kept");
		read.load(doc.getDocumentElement().element(ProtocolParser.header));
		assertEquals("B7|10001|0|2|kept", read.getBatchNumber() + "|" + read.getBizId() + "|" + read.getStatus()
				+ "|" + read.getBody() + "|" + read.getMessage());
		// The timestamp depends on the clock, so only its leading digits are checked.
		assertTrue(read.getTimestamp().startsWith("20"), read.getTimestamp());

		// Names match case-sensitively; values that are no numbers fall back to a new header's
		// body and status.
		doc = new XdmDocument();
		doc.loadXml("<message><header><BIZID>x</BIZID><status>ok</status><body/></header></message>");
		read.load(doc.getDocumentElement().element(ProtocolParser.header));
		assertEquals("10001|1|0", read.getBizId() + "|" + read.getStatus() + "|" + read.getBody());
	}
}
