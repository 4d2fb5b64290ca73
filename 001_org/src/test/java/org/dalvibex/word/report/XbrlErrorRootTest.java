/*
 * Builds a validation result of four messages in three catalogs, one each at the levels Fatal,
 * Error, Warning and Note. It then checks the message tree XbrlErrorRoot reads back from both JSON
 * forms. Fatal and Error both count as errors, so the totals are 2 errors, 1 warning and 1 note.
 */
package org.dalvibex.word.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.gbicc.xbrl.core.MsgLevel;

import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The message tree read back from the JSON a validation wrote.
 */
class XbrlErrorRootTest {

	private static ValidateResult result() {
		ValidateResult result = new ValidateResult();
		// Each row is catalog, description and the MsgLevel constant name that valueOf turns into
		// the level.
		String[][] rows = { { "REPORT", "致命", "Fatal" }, { "REPORT", "错", "Error" }, { "XBRL", "警告", "Warning" }, { "MUST", "提示", "Note" } };
		for (String[] r : rows) {
			XbrlError e = new XbrlError();
			e.setCatalog(r[0]);
			e.setDescription(r[1]);
			e.setLevel(MsgLevel.valueOf(r[2]));
			result.registerError(e);
		}
		return result;
	}

	@Test
	void mainReadsTheValidationFile(@TempDir Path dir) throws Exception {
		// The Windows-style path is a file name inside dir, the working directory JobRunner gives
		// the main.
		Files.write(dir.resolve("D:\\usr\\files\\xbrl\\report\\data\\600816\\1112\\html\\xbrl_validate.json"),
				result().toJson().getBytes(StandardCharsets.UTF_8));
		String log = JobRunner.run(dir, XbrlErrorRoot.class);
		// Only the class name and the @ at the start of the output are compared.
		assertTrue(log.startsWith(XbrlErrorRoot.class.getName() + "@"), log);
	}

	@Test
	void countsComeBackFromJson() {
		for (String json : new String[] { result().toJson(), result().toJson3Class() }) {
			XbrlErrorRoot root = XbrlErrorRoot.fromJson(json);
			assertEquals(2, root.getTotal().getErrorCount(), json);
			assertEquals(1, root.getTotal().getWarningCount(), json);
			assertEquals(1, root.getTotal().getInfoCount(), json);
			assertEquals("发现：2个错误，1个警告，1个提示信息。", root.getTotalMessage());
		}
		XbrlErrorRoot root = XbrlErrorRoot.fromJson(result().toJson());
		// The first entry under the first child is the fatal message, its description prefixed
		// with its number and 、.
		assertEquals("1、致命", root.getChildren().get(0).getChildren().get(0).getDescription());
	}
}
