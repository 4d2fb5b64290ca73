/*
 * Tests WildcardMatching.isMatch, its variant that records where each pattern character matched,
 * and isContainMatch over a list. It also checks the six results main prints.
 */
package org.dalvibex.word.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.dalvibex.word.common.MainRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** '?' matches one character, '*' any run of characters. */
class WildcardMatchingTest {

	@TempDir
	Path dir;

	@Test
	void mainMatchesCodesAgainstPatternsAndExactEntries() throws Exception {
		// \R splits on any line break, so the printed results compare the same on every platform.
		assertEquals("true true true true true false",
				String.join(" ", MainRunner.run(dir, WildcardMatching.class).trim().split("\\R")));
	}

	@Test
	void starsTakeAnyRunAndQuestionMarksOneCharacter() {
		assertTrue(WildcardMatching.isMatch("2至3年", "*至*年"));
		assertTrue(WildcardMatching.isMatch("", "**"));
		// The star first stops before the first "ab", which fails at the end of the text, so it
		// must take more.
		assertTrue(WildcardMatching.isMatch("abab", "*ab"));
		assertFalse(WildcardMatching.isMatch("abc", "ab"));
		assertFalse(WildcardMatching.isMatch("ab", "a?b"));
		assertFalse(WildcardMatching.isMatch("xab", "ab*"));
		// A null in the list raises no exception, and no entry matches.
		assertFalse(WildcardMatching.isContainMatch("G?0101", Arrays.asList("GB0101", null)));
	}

	@Test
	void matchIndexGivesTheTextPositionOfEachLiteral() {
		int[] idx = new int[3];
		assertTrue(WildcardMatching.isMatch("共12人", "共*人", idx));
		// There is one slot per pattern character and the star gets -1. In "共12人" the two literals
		// sit at 0 and 3.
		assertArrayEquals(new int[] { 0, -1, 3 }, idx);
		// After a failed try the star takes more text and the literal moves on.
		idx = new int[4];
		assertTrue(WildcardMatching.isMatch("a-b-xc", "*-?c", idx));
		// The first try puts '-' at 1 and '?' on 'b', then 'c' meets '-'. The star grows to "a-b",
		// giving 3, 4 and 5.
		assertArrayEquals(new int[] { -1, 3, 4, 5 }, idx);
	}
}
