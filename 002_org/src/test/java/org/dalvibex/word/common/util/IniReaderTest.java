/*
 * Tests IniReader on files the test writes itself. It checks parsing of text that has a byte order
 * mark, odd lines and a repeated section, then editing, saving and reloading, then a missing file.
 * The main method is run through MainRunner against a template.ini holding one section.
 */
package org.dalvibex.word.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.dalvibex.word.common.MainRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Template and config .ini files read into sections of keys. */
class IniReaderTest {

	@TempDir
	Path dir;

	@Test
	void mainListsTheSectionsOfTheTemplateIni() throws Exception {
		// On Linux the Windows path resolves to a single file name inside dir, backslashes
		// included.
		Files.write(dir.resolve("E:\\CoFiles\\Works\\Java\\NEEQ_CLOUD\\doc\\neeq\\template.ini"),
				"[editor]\r\ncloud.editor.js.href=editor.js\r\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("editor", MainRunner.run(dir, IniReader.class).trim());
	}

	@Test
	void readsSectionsAndKeys() throws Exception {
		Path file = dir.resolve("config.ini");
		String text = "orphan=1\n[common]\n  isAxisTaggingType=false \nurl=a=b\nflag\n\n[xbrl]\nold=1\n"
				+ "[xbrl]\ncontext_id_naming=period\n";
		// These are the three bytes of a UTF-8 byte order mark. ISO-8859-1 turns each char into
		// exactly one byte, so they reach the file unchanged ahead of the text.
		byte[] bom = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
		Files.write(file, (new String(bom, StandardCharsets.ISO_8859_1) + text).getBytes(StandardCharsets.ISO_8859_1));
		IniReader ini = new IniReader(file.toString());

		List<String> sections = new ArrayList<>();
		ini.getSections().forEach(sections::add);
		// Sorting makes the check independent of the order getSections yields.
		assertEquals("[common, xbrl]", new TreeSet<>(sections).toString());
		// Lines are trimmed and split at the first '='; a line without '=' is a key with no value.
		assertEquals("false", ini.getValue("common", "isAxisTaggingType"));
		assertEquals("a=b", ini.getValue("common", "url"));
		assertEquals("", ini.getValue("common", "flag"));
		assertEquals("[flag, isAxisTaggingType, url]", new TreeSet<>(ini.getKeys("common")).toString());
		// A repeated section starts over; keys before any section are dropped.
		assertEquals("[context_id_naming]", ini.getKeys("xbrl").toString());
		assertNull(ini.getValue("", "orphan"));
		assertNull(ini.getValue("none", "x"));

		ini.setValue("added", "k", "v");
		// The out folder does not exist yet, and the reload shows save still wrote the file there.
		Path saved = dir.resolve("out/saved.ini");
		ini.save(saved.toString());
		IniReader again = new IniReader(saved.toString());
		assertEquals("v", again.getValue("added", "k"));
		assertEquals("a=b", again.getValue("common", "url"));

		// A missing file gives an empty reader rather than an exception.
		assertFalse(new IniReader(dir.resolve("missing.ini").toString()).getSections().iterator().hasNext());
	}
}
