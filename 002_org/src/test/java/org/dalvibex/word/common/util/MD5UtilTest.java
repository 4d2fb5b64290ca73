/*
 * Checks the hex digests of MD5Util: the output its main method prints, and the String and byte
 * overloads.
 */
package org.dalvibex.word.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.dalvibex.word.common.MainRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MD5 as 32 lowercase hex digits. */
class MD5UtilTest {

	@TempDir
	Path dir;

	@Test
	void mainPrintsTheDigestOfItsWord() throws Exception {
		assertEquals("34b339799d540a72bf1c408c0e68afdd", MainRunner.run(dir, MD5Util.class).trim());
	}

	@Test
	void smallBytesKeepTheirLeadingZero() {
		// The digest of "a" starts with byte 0x0c.
		assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5Util.md5("a"));
		// The byte overload gives the same digest for the UTF-8 bytes as the String one.
		assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5Util.md5("a".getBytes(StandardCharsets.UTF_8)));
	}
}
