/*
 * Round-trips a WordItemCollection through JSonHelper. It also checks that unreadable JSON yields
 * null and is copied to a file under the temp folder.
 */
package org.dalvibex.word.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.dalvibex.word.common.protocol.WordItem;
import org.dalvibex.word.common.protocol.WordItemCollection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The word items of a validate response go out as JSON and come back. */
class JSonHelperTest {

	@TempDir
	Path dir;

	@Test
	void wordItemsRoundTripAndBadJsonIsKept() throws Exception {
		WordItem item = new WordItem();
		item.setCode("C1");
		item.setLabel("");
		item.setHtmlRef("h1");
		WordItemCollection items = new WordItemCollection();
		items.add(item);
		String json = JSonHelper.fromObject(items);
		// Empty and null values are left out.
		assertEquals("[{\"code\":\"C1\",\"htmlRef\":\"h1\"}]", json);

		// The unknown "extra" property is ignored. The label left out of the JSON comes back null,
		// not empty.
		WordItemCollection read = JSonHelper.readValue(json.replace("}", ",\"extra\":1}"), WordItemCollection.class);
		assertEquals("C1|h1|null", read.get(0).getCode() + "|" + read.get(0).getHtmlRef() + "|" + read.get(0).getLabel());

		String tmp = System.getProperty("java.io.tmpdir");
		// The temp folder points at dir so the dump of the bad text lands where the test can find
		// it. The finally block restores it for later tests.
		System.setProperty("java.io.tmpdir", dir.toString());
		try {
			assertNull(JSonHelper.readValue("[{bad", WordItemCollection.class));
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
		}
		// The dump sits in an eson folder under java.io.tmpdir and holds the input text unchanged.
		try (Stream<Path> files = Files.list(dir.resolve("eson"))) {
			assertEquals("[{bad", Files.readString(files.findFirst().get(), StandardCharsets.UTF_8));
		}
	}
}
