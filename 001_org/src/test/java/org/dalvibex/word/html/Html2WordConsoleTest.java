/*
 * Runs the console through JobRunner in the temporary folder and checks that a .docx package
 * appears under the fixed output name. On Linux, the Windows-style input and output paths are each
 * one file name inside that folder.
 */
package org.dalvibex.word.html;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console opens its .docx, edits the body and saves the package under its output name.
 */
class Html2WordConsoleTest {
	@TempDir
	Path dir;

	@Test
	void openedDocumentIsSavedAsPackage() throws Exception {
		Files.copy(Paths.get("..", "samples", "report.docx"), dir.resolve("D:\\test\\html2word.docx"));
		String log = JobRunner.run(dir, Html2WordConsole.class);
		Path out = dir.resolve("d:\\test\\xbrl2word2.docx");
		assertTrue(Files.exists(out), log);
		try (ZipFile docx = new ZipFile(out.toFile())) {
			// An entry word/document.xml is enough; the body's content is not checked.
			assertNotNull(docx.getEntry("word/document.xml"), log);
		}
	}
}
