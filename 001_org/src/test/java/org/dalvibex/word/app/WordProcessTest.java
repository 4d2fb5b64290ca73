package org.dalvibex.word.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.dalvibex.word.tagging.JobRunner;
import org.dalvibex.word.tagging.TinyDocx;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WordProcess writes each .docx of D:\temp\word again under D:\temp\word\processed\. */
class WordProcessTest {

	@TempDir
	Path dir;

	@Test
	void copiesTheReport() throws Exception {
		TinyDocx.write(dir.resolve("D:\\temp\\word").resolve("tiny.docx"));
		String log = JobRunner.run(dir, WordProcess.class);

		WordDocument doc = new WordDocument().open(dir.resolve("D:\\temp\\word\\processed\\tiny.docx").toString());
		WdTable table = doc.getTables().get(0);
		assertEquals(3, table.getRows().size(), log);
		assertEquals("Revenue100", table.getRows().get(2).getInnerText());
		assertEquals("Sample Co. Ltd", doc.getContentControls().get(0).getInnerText());
	}
}
