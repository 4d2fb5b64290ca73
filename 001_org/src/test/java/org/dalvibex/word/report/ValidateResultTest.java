/*
 * Tests ValidateResult, which collects validation messages into folders by catalog and counts
 * errors and warnings. toHtml writes nested lists, toJson writes a numbered tree, and toJson3Class
 * writes a tree grouped by level. addErrorWithReturn reads data carried after "///" in a message's
 * text into word items or into the data response. Messages that are only data give null and are
 * not counted. The class's main is also run and its HTML and JSON output checked.
 */
package org.dalvibex.word.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlMessage;

import org.codehaus.jackson.map.ObjectMapper;
import org.dalvibex.word.common.protocol.WdDataTable;
import org.dalvibex.word.common.protocol.WordItem;
import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Validation messages collected into a tree and written as HTML and JSON.
 */
class ValidateResultTest {

	/**
	 * An XbrlError with just a catalog, a description and a level set.
	 */
	private static XbrlError error(String catalog, String description, MsgLevel level) {
		XbrlError e = new XbrlError();
		e.setCatalog(catalog);
		e.setDescription(description);
		e.setLevel(level);
		return e;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> json(String text) throws Exception {
		// Jackson reads small JSON numbers as Integer, so the counts compare equal to int
		// literals.
		return new ObjectMapper().readValue(text, Map.class);
	}

	@Test
	void mainWritesItsErrorAsHtmlAndJson(@TempDir Path dir) throws Exception {
		String log = JobRunner.run(dir, ValidateResult.class, "-Dfile.encoding=UTF-8", "-Dsun.stdout.encoding=UTF-8");
		assertTrue(log.startsWith("<ul style='margin-left: 10pt; padding-left: 10pt;'><li>报告设置： 1个错误，0个警告，0个提示信息。"
				+ "<ol style='margin-left: 10pt; padding-left: 10pt;'><li style='color:red'>公司&quot;600600&quot;'代码错误</li></ol></li></ul>\n"), log);
		assertTrue(log.contains("\n--B股代码\n--\n--900914\n--\n"), log);
		// The last JSON object in the log starts after its final "\n{".
		String last = log.substring(log.lastIndexOf("\n{") + 1).trim();
		Map<String, Object> root = json(last);
		assertEquals("发现：1个错误，0个警告，0个提示信息。", root.get("description"));
		assertEquals(1, ((Map<?, ?>) root.get("total")).get("errorCount"));
	}

	@Test
	void errorsGroupByCatalog() throws Exception {
		ValidateResult result = new ValidateResult();
		// The text before "|||" is dropped. The Fatal message counts as an error, is shown in red
		// and gets a "[*]" mark.
		result.registerError(error("REPORT", "前缀|||致命", MsgLevel.Fatal));
		result.registerError(error("REPORT", "警告一", MsgLevel.Warning));
		// An OK message in a second catalog is counted in neither total.
		result.registerError(error("MUST", "满足", MsgLevel.OK));

		String html = result.toHtml();
		// The REPORT catalog is shown with its label, and the warning's li has an empty style.
		assertTrue(html.contains("<li>报告设置： 1个错误，1个警告，0个提示信息。<ol style='margin-left: 10pt; padding-left: 10pt;'>"
				+ "<li style='color:red'>致命[*]</li><li >警告一</li></ol></li>"), html);

		Map<String, Object> root = json(result.toJson());
		assertEquals("发现：1个错误，1个警告，0个提示信息。", root.get("description"));
		Map<?, ?> total = (Map<?, ?>) root.get("total");
		assertEquals(1, total.get("errorCount"));
		assertEquals(1, total.get("warningCount"));
		java.util.List<?> folders = (java.util.List<?>) root.get("children");
		java.util.List<?> messages = (java.util.List<?>) ((Map<?, ?>) folders.get(0)).get("children");
		// JSON descriptions are numbered within their folder, as "1、" and "2、".
		assertEquals("1、致命[*]", ((Map<?, ?>) messages.get(0)).get("description"));
		assertEquals("2、警告一", ((Map<?, ?>) messages.get(1)).get("description"));
		// the satisfied check is left out
		assertNull(((Map<?, ?>) folders.get(1)).get("children"));

		// The level-grouped tree has four folders, and the first one counts errors.
		root = json(result.toJson3Class());
		folders = (java.util.List<?>) root.get("children");
		assertEquals("错误1条", ((Map<?, ?>) folders.get(0)).get("description"));
		assertEquals(4, folders.size());
	}

	@Test
	void protocolMessages() {
		ValidateResult result = new ValidateResult();
		XbrlError e = result.addErrorWithReturn(
				new XbrlMessage("RULE", "B股代码不符///CBM|B_ZQDM|B股代码|900914|900915", MsgLevel.Error, null), "R01");
		assertEquals("B股代码不符", e.getDescription());
		assertEquals("R01!", e.getLocator());
		WordItem item = result.getWordItems().get(0);
		assertEquals("B_ZQDM", item.getCode());
		assertEquals("900914", item.getWordValue());
		assertEquals("900915", item.getCompareValue());
		assertEquals("Error", item.getLevel());

		// a data row fills a table of the response and is no message
		assertNull(result.addErrorWithReturn(new XbrlMessage("RULE", "///X|#ROW#|x|T1///X|COL1|l| v1 ", MsgLevel.OK, null), null));
		WdDataTable table = (WdDataTable) result.getDataResponse().get("T1");
		assertEquals("v1", table.get(0).get("COL1"));
		// A word item's code also maps to its word value in the data response.
		assertEquals("900914", result.getDataResponse().get("B_ZQDM"));

		// a message that is only data is neither kept nor counted
		assertNull(result.addErrorWithReturn(new XbrlMessage("RULE", "///CBM|C1|l|1|2", MsgLevel.Error, null), null));

		XbrlMessage m = new XbrlMessage("XBRL", "坏", MsgLevel.Warning, null);
		m.setTag("tag1!id1");
		// Without a rule id, the message's own tag is the locator.
		assertEquals("tag1!id1", result.addErrorWithReturn(m, null).getLocator());
		assertEquals(1, result.getError());
		assertTrue(result.hasWarning());
	}

	@Test
	void messageWithoutTextIsStillRecorded() {
		ValidateResult result = new ValidateResult();
		// A message with null text still gives an XbrlError and adds to the error count.
		assertNotNull(result.addErrorWithReturn(new XbrlMessage("XBRL", null, MsgLevel.Error, null), null));
		assertEquals(1, result.getError());
	}
}
