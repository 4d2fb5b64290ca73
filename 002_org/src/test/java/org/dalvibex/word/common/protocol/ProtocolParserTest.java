/*
 * Checks ProtocolParser.parseRequest, which reads the header's bizid to pick a request class and
 * hands the content tables to it. Bad input never throws here. A missing header, an unregistered
 * bizid, content the request class rejects and XML that does not parse all come back as a
 * WordRequest whose isError is true and whose error message gives the reason.
 */
package org.dalvibex.word.common.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dalvibex.word.common.WordRequest;
import org.junit.jupiter.api.Test;

/**
 * The request envelope every server job is read from: header, bizid, content tables.
 */
class ProtocolParserTest {

	/**
	 * One REQ_XBRL_BULLETIN_INFO row with columns keyed by id. VALIDATE_ID carries surrounding
	 * spaces to show that values are trimmed: it reads back as V1.
	 */
	private static final String INFO = "<table id='REQ_XBRL_BULLETIN_INFO'><row id='1'>"
			+ "<column id='VALIDATE_ID'> V1 </column><column id='BULLETIN_ID'>B1</column>"
			+ "<column id='CHANNEL_ID'>1</column><column id='TYPE_CODE'>SMP03</column>"
			+ "<column id='COMPANY_CODE'>000001</column><column id='SOURCE_SYSTEM'>CCDC</column></row></table>";

	private static String message(String bizid, String content) {
		return "<message><header><bizid>" + bizid + "</bizid></header><content>" + content + "</content></message>";
	}

	@Test
	void readsAValidateRequest() {
		// Bizid 10001 yields a ValidateRequest built from the info row plus one
		// REQ_XBRL_BULLETIN_FILE row per attachment.
		WordRequest request = ProtocolParser.parseRequest(message("10001", INFO
				+ "<table id='REQ_XBRL_BULLETIN_FILE'><row id='1'><column id='FILE_ID'>1</column>"
				+ "<column id='FILE_UNIQUE_NAME'>report.docx</column><column id='IS_XBRL_WORD'>true</column>"
				+ "<column id='INFONET_PATH1'>$SSE_REPORT_HOME/in</column></row></table>"));
		ValidateRequest v = (ValidateRequest) request;
		assertFalse(v.isError());
		assertEquals("V1", v.getValidateID());
		assertEquals("CCDC", v.getSourceSystem());
		// With these columns the request is synchronous, and validateProtocol returns null because
		// it finds nothing to report.
		assertTrue(v.isSynchronous());
		assertEquals(null, v.validateProtocol());
		ValidateFileInfo file = v.getAttachments().get(0);
		assertEquals("report.docx", file.getFileName());
		// The parser keeps $SSE_REPORT_HOME in the path as plain text; it does not expand it.
		assertEquals("$SSE_REPORT_HOME/in", file.getFilePath());
		assertTrue(file.isXbrlReport());

		// Bizids 10003 and 10002 select QueryRequest and CancelValidateRequest, and both accept
		// empty content.
		assertTrue(ProtocolParser.parseRequest(message("10003", "")) instanceof QueryRequest);
		assertTrue(ProtocolParser.parseRequest(message("10002", "")) instanceof CancelValidateRequest);
	}

	@Test
	void answersBadEnvelopesWithErrorRequests() {
		// A message without a header fails before any bizid lookup; an unknown bizid puts its
		// number in the error message.
		assertError("请求消息无头信息:head.", ProtocolParser.parseRequest("<message><content/></message>"));
		assertError("业务编号未注册处理类: 99999", ProtocolParser.parseRequest(message("99999", "")));
		// What the request class rejects comes back as a parse error.
		String parse = "请求消息解析错误：";
		assertError(parse + "验证请求包, 无效内容. /message/content/row",
				ProtocolParser.parseRequest(message("10001", "<row/>")));
		// A second info row is rejected even when it is empty.
		assertError(parse + "验证请求包, 只能包含一条REQ_XBRL_BULLETIN_INFO记录",
				ProtocolParser.parseRequest(message("10001", INFO.replace("</row></table>", "</row><row id='2'/></table>"))));
		assertError(parse + "验证请求无包体.",
				ProtocolParser.parseRequest("<message><header><bizid>10001</bizid></header></message>"));
		// Unclosed XML gets the same parse-error prefix. The rest of the text comes from the XML
		// parser, so only the prefix is compared.
		WordRequest broken = ProtocolParser.parseRequest("<message>");
		assertTrue(broken.isError());
		assertTrue(broken.getErrorMessage().startsWith(parse), broken.getErrorMessage());
	}

	/**
	 * Requires both the error flag and the exact message text.
	 */
	private static void assertError(String message, WordRequest request) {
		assertTrue(request.isError());
		assertEquals(message, request.getErrorMessage());
	}
}
