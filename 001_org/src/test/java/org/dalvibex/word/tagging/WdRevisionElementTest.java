/*
 * Checks revision elements read from WordprocessingML. A main run of WdRevisionElement in a child
 * JVM prints the date it parsed. A document loaded from inline XML is then walked in document
 * order to collect every node that implements IWordRevision. For each revision the test checks its
 * author, its parsed date, and its owning content control. The date is null when the attribute
 * cannot be parsed or is absent. Only the insertion inside the tagged sdt has an owner.
 */
package org.dalvibex.word.tagging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import system.qizx.xdm.XdmNode;

/** Revisions (w:ins, w:del) give their author, their date and the control they change. */
class WdRevisionElementTest {

	@TempDir
	Path dir;

	@Test
	void mainParsesARevisionDate() throws Exception {
		// The -Duser.timezone flag fixes the zone of the child JVM, so the printed Date text is
		// the same on any machine.
		assertEquals("Sun Jan 01 10:00:00 UTC 2006", JobRunner.run(dir, WdRevisionElement.class, "-Duser.timezone=UTC").trim());
	}

	@Test
	void revisionsOfADocument() throws Exception {
		WordDocument doc = new WordDocument();
		doc.loadXml("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>"
				+ "<w:sdt><w:sdtPr><w:tag w:val=\"EntityName\"/></w:sdtPr><w:sdtContent><w:p>"
				+ "<w:ins w:id=\"1\" w:author=\"jdoe\" w:date=\"2006-01-01T10:00:00Z\"><w:r><w:t>a</w:t></w:r></w:ins>"
				+ "</w:p></w:sdtContent></w:sdt>"
				+ "<w:p><w:del w:id=\"2\" w:author=\"ann\" w:date=\"yesterday\"><w:r><w:delText>b</w:delText></w:r></w:del></w:p>"
				+ "<w:tbl><w:tr><w:tc><w:p><w:ins w:id=\"3\"/></w:p></w:tc></w:tr></w:tbl></w:body></w:document>");
		List<IWordRevision> revisions = new ArrayList<>();
		// The three revisions sit at different depths: inside an sdt, inside a plain paragraph,
		// and inside a table cell. The count of three therefore relies on getNextNode reaching
		// nested nodes too.
		for (XdmNode<?> n = doc; n != null; n = n.getNextNode()) {
			if (n instanceof IWordRevision)
				revisions.add((IWordRevision) n);
		}
		assertEquals(3, revisions.size());

		IWordRevision ins = assertInstanceOf(WdIns.class, revisions.get(0));
		assertEquals("jdoe", ins.getAuthor());
		// the time is read as written, in the local zone
		assertEquals(new GregorianCalendar(2006, 0, 1, 10, 0, 0).getTime(), ins.getRevisionDate());
		assertSame(doc.getContentControls().get(0), ins.getOwnerControl());

		IWordRevision del = assertInstanceOf(WdDel.class, revisions.get(1));
		assertEquals("ann", del.getAuthor());
		// The date text "yesterday" cannot be parsed, and the result is null rather than an
		// exception.
		assertNull(del.getRevisionDate());
		assertNull(del.getOwnerControl());

		// a cell with no tagged control, and no date
		assertNull(revisions.get(2).getOwnerControl());
		assertNull(revisions.get(2).getRevisionDate());
	}
}
