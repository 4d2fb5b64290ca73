/*
 * Builds a small docx with TinyDocx under the temp folder, runs WordSplitter's main, then unzips
 * each of the ten outputs to check its body. The parts read in index order must repeat the whole
 * body's text. Each part's own folder must hold ten sub-parts.
 */
package org.dalvibex.word.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dalvibex.word.tagging.JobRunner;
import org.dalvibex.word.tagging.TinyDocx;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** WordSplitter cuts D:\tmp\C.docx into ten parts, and each part into ten again. */
class WordSplitterTest {

	/**
	 * WordprocessingML namespace; the body lookup needs it because the parser factory is
	 * namespace-aware.
	 */
	private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

	@TempDir
	Path dir;

	@Test
	void tenPartsOfTen() throws Exception {
		// The backslash name is resolved inside the temp folder, matching the fixed path the main
		// reads.
		Path whole = TinyDocx.write(dir.resolve("D:\\tmp\\C.docx"));
		String log = JobRunner.run(dir, WordSplitter.class);

		// eight body elements and the section properties: one per part, the last two parts hold only
		// the section properties
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			Element body = body(dir.resolve("C/C-" + i + ".docx"));
			assertEquals(i < 8 ? 2 : 1, body.getChildNodes().getLength(), "C-" + i);
			assertEquals("sectPr", body.getLastChild().getLocalName());
			text.append(body.getTextContent());
			try (var parts = Files.list(dir.resolve("C/C-" + i))) {
				// The run's log is the assertion message, so a wrong count shows what the main
				// printed.
				assertEquals(10, parts.count(), log);
			}
		}
		// Joining the parts' text in index order reproduces the source text, so the split loses
		// and duplicates nothing.
		assertEquals(body(whole).getTextContent(), text.toString());
		// Splitting a one-element part again puts that element in sub-part 0 and leaves sub-part 1
		// without text.
		assertEquals(body(dir.resolve("C/C-5.docx")).getTextContent(), body(dir.resolve("C/C-5/C-5-0.docx")).getTextContent());
		assertTrue(body(dir.resolve("C/C-5/C-5-1.docx")).getTextContent().isEmpty());
	}

	/**
	 * Parses only word/document.xml from the zip and returns its first w:body element; parsing
	 * finishes before the zip closes.
	 */
	private static Element body(Path docx) throws Exception {
		try (ZipFile zip = new ZipFile(docx.toFile())) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return (Element) factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("word/document.xml")))
					.getElementsByTagNameNS(W, "body").item(0);
		}
	}
}
