/*
 * Runs SimpleRuleExecutor's main and checks its two lines. The first message has its value
 * placeholder filled. The second keeps {$x} and {$value2} exactly as written.
 */
package org.dalvibex.word.template.mapping;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Path;

import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The value placeholder of rule messages. */
class SimpleRuleExecutorTest {

	@TempDir
	Path dir;

	@Test
	void mainFillsOnlyValuePlaceholders() throws Exception {
		String[] lines = JobRunner.run(dir, SimpleRuleExecutor.class).trim().split("\\R");
		assertArrayEquals(new String[] { "ABC不能小于100", "ABC {$x} {$value2}不能小于100 < ab》    100" }, lines);
	}
}
