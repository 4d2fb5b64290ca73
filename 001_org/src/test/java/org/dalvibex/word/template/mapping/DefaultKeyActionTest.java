/*
 * Checks DefaultKeyAction.parse, which splits text on | and reads each cell as JSON. Also checks
 * toJsonString, whose output parse must read back to the same actions.
 */
package org.dalvibex.word.template.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Key actions written as JSON cells joined by "|". */
class DefaultKeyActionTest {

	@TempDir
	Path dir;

	@Test
	void mainReadsTheActionCode() throws Exception {
		assertEquals("VLookup", JobRunner.run(dir, DefaultKeyAction.class).trim());
	}

	@Test
	void cellsReadBackAsWritten() {
		// The middle cell is not JSON and is dropped, so two actions remain. KeyAction 5 reads as
		// SetValue and 100 as VLookup. toString joins the trimmed code with the title, so " a "
		// and t give "a t".
		DefaultKeyAction[] actions = DefaultKeyAction
				.parse("{\"KeyCode\":\" a \",\"KeyAction\":5,\"KeyActionTitle\":\"t\"}|not json|{\"KeyCode\":\"b\",\"KeyAction\":100}");
		assertEquals(2, actions.length);
		assertEquals("a t", actions[0].toString());
		assertEquals(KeyActionType.SetValue, actions[0].getKeyAction());
		DefaultKeyAction[] again = DefaultKeyAction.parse(DefaultKeyAction.toJsonString(actions));
		assertEquals(2, again.length);
		assertEquals("a t", again[0].toString());
		assertEquals(KeyActionType.SetValue, again[0].getKeyAction());
		assertEquals(KeyActionType.VLookup, again[1].getKeyAction());
	}

	@Test
	void emptyTextGivesNoActionsAndBadTextGivesNull() {
		// Empty text gives an empty array. Text whose only cell fails to parse gives null, not an
		// empty array.
		assertEquals(0, DefaultKeyAction.parse("").length);
		assertNull(DefaultKeyAction.parse("not json"));
	}
}
