package org.dalvibex.word.template.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J27: the MapSection main loads the class and prints -2 in hex. */
class MapSectionTest {

	@TempDir
	Path dir;

	@Test
	void mainPrintsMinusTwoInHex() throws Exception {
		assertEquals("fffffffe", JobRunner.run(dir, MapSection.class).trim());
	}
}
