/*
 * Runs two page-splitting consoles on the same small .docx, each under its own input folder. It
 * checks the split pages, the page-to-control map, the outline and the script taken from
 * template.ini. The ini is written into the output folder before the console runs. A second test
 * strips each table cell's width from the document part and expects cells written without a width
 * attribute.
 */
package org.dalvibex.word.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dalvibex.word.tagging.JobRunner;
import org.dalvibex.word.tagging.TinyDocx;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Word2HtmlPageConsole and Word2FormPageConsole split a report into pages; template.ini in
 * the output folder adds its scripts to content.html.
 */
class Word2HtmlPageConsoleTest {

	@TempDir
	Path dir;

	@Test
	void pagesOfAReport() throws Exception {
		checkPages(Word2HtmlPageConsole.class, "D:\\test\\Word2Html\\");
		checkPages(Word2FormPageConsole.class, "G:\\temp\\Word2Html\\");
	}

	@Test
	void tableCellsWithoutWidth() throws Exception {
		String folder = "D:\\test\\Word2Html\\";
		Path docx = TinyDocx.write(dir.resolve(folder).resolve("tiny.docx"), true);
		// the table keeps its width, its cells lose theirs
		try (FileSystem zip = FileSystems.newFileSystem(docx)) {
			Path part = zip.getPath("word/document.xml");
			Files.writeString(part, Files.readString(part).replace("<w:tcW w:w=\"2000\" w:type=\"dxa\"/>", ""));
		}
		String log = JobRunner.run(dir, Word2HtmlPageConsole.class);

		String page = Files.readString(dir.resolve(folder + "tiny").resolve("page0.html"), StandardCharsets.UTF_8);
		// With tcW gone, the cell keeps valign and class but gets no width.
		assertTrue(page.contains("<td valign=\"top\" class=\"th\"><p><span style=\"margin:0cm;\">Revenue</span></p></td>"), page + log);
	}

	private void checkPages(Class<?> main, String folder) throws Exception {
		TinyDocx.write(dir.resolve(folder).resolve("tiny.docx"), true);
		Path outDir = Files.createDirectories(dir.resolve(folder + "tiny"));
		// An [editor] section whose cloud.editor.js.href names the script that content.html must
		// load.
		Files.writeString(outDir.resolve("template.ini"), "[editor]\ncloud.editor.js.href=editor.js\n");
		String log = JobRunner.run(dir, main);

		String content = Files.readString(outDir.resolve("content.html"), StandardCharsets.UTF_8);
		// The script src is the ini's href with a wdt query of digits appended.
		assertTrue(content.matches("(?s).*<script type=\"text/javascript\" src=\"editor.js\\?wdt=\\d+\"></script>.*"), content);
		String page = Files.readString(outDir.resolve("page0.html"), StandardCharsets.UTF_8);
		assertTrue(page.contains("<div g-map=\"EntityName\" style=\"\">Sample Co. Ltd</div>"), page);
		assertTrue(page.contains("<td valign=\"top\" width=\"50%\" class=\"th\"><p><span style=\"margin:0cm;\">Revenue</span></p></td>"), page);
		assertTrue(page.contains("<a name=\"book_6\" class=\"a_mark\">&nbsp;</a><p class=\"s_Heading1 \">"), page);
		// Normal.page maps each page to the control tags it holds; here page0 holds only
		// EntityName.
		assertEquals("{\"page0\":[\"EntityName\"]}", Files.readString(outDir.resolve("Normal.page")));

		String outline = Files.readString(outDir.resolve("outline.html"), StandardCharsets.UTF_8);
		// Heading Two sits at outline level 1 with paragraph id 5.
		assertTrue(outline.contains("\"text\":\"Heading Two\",\"outline\":1,\"paragraphId\":\"5\""), outline);
		// left.html must be byte-for-byte the same text as outline.html.
		assertEquals(outline, Files.readString(dir.resolve(folder + "tiny\\left.html"), StandardCharsets.UTF_8), log);
		assertTrue(Files.exists(dir.resolve(folder + "tiny\\index.html")));
	}
}
