/*
 * Checks LogicHeader.hasNumberPrefix. A main run in a child JVM prints its sample heading as
 * recognized. Direct calls accept a number near the start of a heading and reject text with no
 * number, text whose digit comes only at the fifth character, and the empty string.
 */
package org.dalvibex.word.tagging.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LogicHeader tells headings with a number in front. */
class LogicHeaderTest {

	@TempDir
	Path dir;

	@Test
	void mainFindsTheNumber() throws Exception {
		assertEquals("一、共产党 = true", JobRunner.run(dir, LogicHeader.class).trim());
	}

	@Test
	void numberWithinTheFirstFourCharacters() {
		assertTrue(LogicHeader.hasNumberPrefix("（十二）资产"));
		assertTrue(LogicHeader.hasNumberPrefix("第3节"));
		assertFalse(LogicHeader.hasNumberPrefix("资产负债表"));
		assertFalse(LogicHeader.hasNumberPrefix("重要事项5"));
		assertFalse(LogicHeader.hasNumberPrefix(""));
	}
}
