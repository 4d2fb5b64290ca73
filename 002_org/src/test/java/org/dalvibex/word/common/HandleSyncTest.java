package org.dalvibex.word.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A handle stays valid for 30 minutes from its creation. */
class HandleSyncTest {

	@TempDir
	Path dir;

	@Test
	void expiresThirtyMinutesAfterCreation() throws Exception {
		assertEquals("1800000", MainRunner.run(dir, HandleSync.class).trim());

		long before = System.currentTimeMillis();
		HandleSync sync = new HandleSync("h1", new Object());
		long after = System.currentTimeMillis();
		// The monitor compares the clock against this absolute time.
		assertTrue(sync.getTimeount() >= before + 1800000 && sync.getTimeount() <= after + 1800000);
	}
}
