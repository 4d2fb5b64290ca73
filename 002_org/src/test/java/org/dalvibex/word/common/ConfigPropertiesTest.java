/*
 * Checks how ConfigProperties parses UTF-8 key=value text and how its typed getters fall back on
 * defaults. Lines are trimmed, a later duplicate key overrides an earlier one, only the first
 * equals sign splits, and lines without one are ignored. errType is handled apart from ordinary
 * keys.
 */
package org.dalvibex.word.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ConfigPropertiesTest {

	/**
	 * Encodes the text as UTF-8 bytes, so keys and values in Chinese reach load unchanged.
	 */
	private static ConfigProperties load(String text) throws IOException {
		ConfigProperties props = new ConfigProperties();
		props.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		return props;
	}

	@Test
	void readsKeyValueLines() throws IOException {
		ConfigProperties props = load("# comment\n\n  server.port = 8080 \nurl=a=b\nempty=\nflag=true\nnoequals\nserver.port=9090\n报告=年报\n");
		assertEquals("9090", props.getProperty("server.port"));
		assertEquals(9090, props.getInt32("server.port", 1));
		assertEquals("a=b", props.getString("url"));
		// An empty value is stored as empty, yet getString with a default and getInt32 both return
		// their default for it, as for a missing key.
		assertEquals("", props.getString("empty"));
		assertEquals("dflt", props.getString("empty", "dflt"));
		assertEquals(7, props.getInt32("empty", 7));
		assertTrue(props.getBoolean("flag", false));
		assertFalse(props.getBoolean("missing", false));
		assertNull(props.getProperty("noequals"));
		assertEquals("年报", props.getProperty("报告"));
		// The text sets no instance id, so this is the value used when none is given.
		assertEquals("1", props.getInstanceId());
	}

	@Test
	void errTypeIsASettingThatMayBeGivenOnce() throws IOException {
		ConfigProperties props = load("errType=1\na=1\n");
		// load consumes errType instead of storing it, and a second errType line makes load throw
		// IllegalArgumentException.
		assertNull(props.getProperty("errType"));
		assertEquals("1", props.getProperty("a"));
		assertThrows(IllegalArgumentException.class, () -> load("errType=1\nerrType=2\n"));
	}
}
