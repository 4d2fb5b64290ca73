/*
 * Runs the console on a small generated .docx and checks content.html and left.html in the folder
 * named after it. In content.html, spaces in text become &nbsp; and list items keep their number.
 * Each outline link must land on an anchor present in content.html.
 */
package org.dalvibex.word.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dalvibex.word.tagging.JobRunner;
import org.dalvibex.word.tagging.TinyDocx;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Word2HtmlConsole turns each .docx of its folder into content.html, index.html and left.html. */
class Word2HtmlConsoleTest {

	@TempDir
	Path dir;

	@Test
	void singlePageWithOutline() throws Exception {
		TinyDocx.write(dir.resolve("D:\\test\\Word2Html\\").resolve("tiny.docx"));
		String log = JobRunner.run(dir, Word2HtmlConsole.class);

		// Output paths are built by joining strings: the folder, the document's base name tiny,
		// then the file name.
		String out = "D:\\test\\Word2Html\\tiny\\";
		assertTrue(Files.exists(dir.resolve(out + "index.html")), log);
		String content = Files.readString(dir.resolve(out + "content.html"), StandardCharsets.UTF_8);
		String left = Files.readString(dir.resolve(out + "left.html"), StandardCharsets.UTF_8);
		assertTrue(content.contains("class=\"s_Heading1 \"><span style=\" margin:0cm; \">Heading&nbsp;One</span></p>"), content);
		assertTrue(content.contains("2.<span style=\" margin:0cm; \">Second&nbsp;item</span>"), content);
		assertTrue(content.contains("Sample&nbsp;Co.&nbsp;Ltd"), content);
		assertTrue(content.contains("<td  valign=\"top\"><span style=\" margin:0cm; \">Revenue</span></td>"), content);

		// each outline entry links to the anchor of its heading in content.html
		Matcher link = Pattern.compile("href=\"content.html#(book_\\d+)\">([^<]*)</a>").matcher(left);
		List<String> headings = new ArrayList<>();
		// The outline text shows plain spaces where content.html shows &nbsp;, as with Heading
		// One.
		while (link.find()) {
			headings.add(link.group(2));
			assertTrue(content.contains("<a  name=\"" + link.group(1) + "\" ></a>"), link.group(1));
		}
		// All three headings appear, in document order.
		assertEquals(List.of("Heading One", "Heading Two", "Another Heading"), headings);
	}
}
