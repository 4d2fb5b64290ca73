/*
 * Checks WdMeasure's unit conversions, first through the text its main prints and then call by
 * call. The expected numbers fix the ratios: 20 twips per point, 2 half points per point, 72
 * points per inch, 96 pixels per 72 points and 16 pixels per em.
 */
package org.dalvibex.word.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WdMeasure converts Word measures (twips, half points) to points, inches and pixels. */
class WdMeasureTest {

	@TempDir
	Path dir;

	@Test
	void mainConvertsTwips() throws Exception {
		assertEquals("189.0", JobRunner.run(dir, WdMeasure.class).trim());
	}

	@Test
	void units() {
		// Surrounding spaces are trimmed, so " 240 " at 20 twips per point gives 12. An empty or
		// non-numeric value such as auto reads as zero rather than throwing.
		assertEquals(12.0, WdMeasure.twipsToPoint(" 240 "));
		assertEquals(0.0, WdMeasure.twipsToPoint(""));
		assertEquals(0.0, WdMeasure.twipsToPoint("auto"));
		assertEquals(10.5, WdMeasure.halfPointToPoint(21));
		assertEquals(2.0, WdMeasure.pointToInch(144));
		assertEquals(96.0, WdMeasure.pointToPx(72));
		assertEquals(32, WdMeasure.emToPx(2));
		// whole inches only
		assertEquals(0, WdMeasure.twipsToInch(1439));
		// twipsToPx works out to twips divided by 12: 2880 gives 240, and 2000 gives 166.66666 as
		// a float, which is compared exactly.
		assertEquals(240.0f, WdMeasure.twipsToPx(2880));
		assertEquals(166.66666f, WdMeasure.twipsToPx(2000));
	}
}
