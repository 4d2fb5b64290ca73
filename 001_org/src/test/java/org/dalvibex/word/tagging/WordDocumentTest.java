/*
 * Exercises WordDocument end to end. A small package from TinyDocx is opened into typed nodes,
 * edited and saved, then read back both by the JDK DOM parser and by WordDocument again. Further
 * tests check that open and save failures come out as exceptions and how fields are compiled
 * across nested fields and paragraphs. They also check wrapping of section placeholders in a
 * section control through a mapping, the per-tag control cache, tuple-row detection on logic cells
 * and rows, and DocumentInfo property lookup. Most documents are built from inline XML with
 * loadXml; the sdt helper makes one tagged content control per call.
 */
package org.dalvibex.word.tagging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * A Word package opened through WordDocument.open gives typed nodes; a change made on
 * them is written back by savePackage.
 */
class WordDocumentTest {

	/**
	 * Namespace of the main WordprocessingML elements. It is used to build the inline XML and to
	 * query the saved DOM by namespace.
	 */
	private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

	@TempDir
	Path dir;

	@Test
	void openChangeAndSave() throws Exception {
		Path in = TinyDocx.write(dir.resolve("in.docx"));
		WordDocument doc = new WordDocument().open(in.toString());

		// The nine body children include the closing sectPr at index 8. The fixed indexes below
		// follow the body layout of the TinyDocx package.
		XdmElement[] top = doc.getDocumentElement().element(WordDocument.body).elements();
		assertEquals(9, top.length);
		WdParagraph heading = assertInstanceOf(WdParagraph.class, top[0]);
		WdParagraph secondItem = assertInstanceOf(WdParagraph.class, top[2]);
		WdContentControl control = assertInstanceOf(WdContentControl.class, top[3]);
		WdTable table = assertInstanceOf(WdTable.class, top[5]);
		assertInstanceOf(WdSectPr.class, top[8]);
		assertEquals(List.of(table), doc.getTables());
		assertEquals(List.of(control), doc.getContentControls());
		assertEquals("EntityName", control.getTag());
		assertEquals(3, table.getRows().size());
		assertInstanceOf(WdCell.class, table.getRows().get(2).getCells().get(1));
		assertEquals("100", table.getRows().get(2).getCells().get(1).getInnerText());
		// the numbering part numbers the list paragraphs; the styles part gives the outline level
		assertEquals("2.", secondItem.getProperty().getAttributeValue(WordDocument.listString));
		assertEquals(0, heading.getOutlineLevel(doc));
		// The paragraph id is kept here so the saved XML can be checked for the same value after
		// the edits.
		String pid = heading.getParagraphId();
		assertNotNull(pid);

		// Two edits are made before saving: new text in the content control, and removal of row
		// index 1 from its parent. The table goes from three rows to two.
		control.setText("New Name");
		WdRow cost = table.getRows().get(1);
		cost.getParent().removeChild(cost);
		Path out = dir.resolve("out.docx");
		doc.savePackage(out.toString());

		Document saved;
		try (ZipFile zip = new ZipFile(out.toFile())) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// A namespace-aware JDK parser reads word/document.xml straight from the saved zip.
			// The checks below therefore see the written XML, not WordDocument's own view of it.
			saved = factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("word/document.xml")));
		}
		NodeList rows = saved.getElementsByTagNameNS(W, "tr");
		assertEquals(2, rows.getLength());
		// Row 0 keeps its text, which shows the removal took row index 1 and left the first row in
		// place.
		assertEquals("ItemAmount", rows.item(0).getTextContent());
		assertEquals("New Name", saved.getElementsByTagNameNS(W, "sdtContent").item(0).getTextContent());
		Element savedHeading = (Element) saved.getElementsByTagNameNS(W, "p").item(0);
		assertEquals(pid, savedHeading.getAttributeNS(WordDocument.pid.getNamespaceURI(), "pid"));
		// The third pPr in document order is taken as that of the second list item, body child 2.
		// Its listString attribute must still be present after the save.
		Element savedItemPPr = (Element) saved.getElementsByTagNameNS(W, "pPr").item(2);
		assertEquals("2.", savedItemPPr.getAttributeNS(WordDocument.listString.getNamespaceURI(), "listString"));

		// Reopening the saved file shows that the edits persist when read through WordDocument
		// itself.
		WordDocument again = new WordDocument().open(out.toString());
		assertEquals(2, again.getTables().get(0).getRows().size());
		assertEquals("New Name", again.getContentControls().get(0).getInnerText());
	}

	@Test
	void failuresToOpenOrSaveReachTheCaller() throws Exception {
		// A zip holding one empty text entry is a valid archive but not a Word package. open must
		// therefore throw InvalidFormatException.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("a.txt"));
		}
		InputSource notWord = new InputSource(new ByteArrayInputStream(zip.toByteArray()));
		assertThrows(InvalidFormatException.class, () -> new WordDocument().open(notWord, WdOpenOption.All));
		// a folder of that name stands where the file should be written
		WordDocument doc = new WordDocument().open(TinyDocx.write(dir.resolve("in.docx")).toString());
		// dir is an existing directory, so writing the package to that path fails. The IOException
		// must come out of savePackage.
		assertThrows(IOException.class, () -> doc.savePackage(dir.toString()));
	}

	/**
	 * An outer HYPERLINK field whose result holds a nested PAGE field, followed by run b. The
	 * outer end marker comes only in the second paragraph, after run c.
	 */
	private static final String FIELD_DOC = "<w:document xmlns:w=\"" + W + "\"><w:body><w:p>"
			+ "<w:r><w:fldChar w:fldCharType=\"begin\"/></w:r><w:r><w:instrText> HYPERLINK \"x\" </w:instrText></w:r>"
			+ "<w:r><w:fldChar w:fldCharType=\"separate\"/></w:r><w:r><w:t>a</w:t></w:r>"
			+ "<w:r><w:fldChar w:fldCharType=\"begin\"/></w:r><w:r><w:instrText> PAGE </w:instrText></w:r>"
			+ "<w:r><w:fldChar w:fldCharType=\"separate\"/></w:r><w:r><w:t>1</w:t></w:r><w:r><w:fldChar w:fldCharType=\"end\"/></w:r>"
			+ "<w:r><w:t>b</w:t></w:r></w:p>"
			+ "<w:p><w:r><w:t>c</w:t></w:r><w:r><w:fldChar w:fldCharType=\"end\"/></w:r></w:p></w:body></w:document>";

	@Test
	void fieldWithANestedFieldAndAnEndInTheNextParagraph() throws Exception {
		WordDocument doc = new WordDocument();
		doc.loadXml(FIELD_DOC);
		// compileFields must run before the value attribute is read from the begin fldChar.
		doc.compileFields();
		XdmElement[] ps = doc.getDocumentElement().element(WordDocument.body).elements();
		// Tracing the outer result: a, then the nested field's 1, then b, then c across the
		// paragraph break. Leaving out 1 gives abc.
		XdmElement begin = ps[0].elements()[0].element(WordDocument.fldChar);
		// the nested field's runs are left out of the outer result
		assertEquals("abc", begin.getAttributeValue(WdFldChar.QNAME_FLD_VALUE));

		// in one paragraph, the outer field runs past the nested field's end
		doc.loadXml(FIELD_DOC.replace("</w:p><w:p>", ""));
		// Removing the paragraph break merges both paragraphs into one. WdRange over that one
		// paragraph then finds the outer field and the nested one.
		XdmElement p = doc.getDocumentElement().element(WordDocument.body).elements()[0];
		WdFields fields = new WdRange(p).getFields();
		assertEquals(2, fields.size());
		// The failure message shows the actual field text.
		assertTrue(fields.get(0).getText().endsWith("c"), fields.get(0).getText());
	}

	/**
	 * Wraps one paragraph holding text in a content control whose tag is the given value.
	 */
	private static String sdt(String tag, String text) {
		return "<w:sdt><w:sdtPr><w:tag w:val=\"" + tag + "\"/></w:sdtPr><w:sdtContent><w:p><w:r><w:t>" + text
				+ "</w:t></w:r></w:p></w:sdtContent></w:sdt>";
	}

	/**
	 * Puts an intro paragraph before the given body XML. It then loads a mapping with section S
	 * (placeholders P1 and P2) and section T (placeholder X), and runs bugfixSectionControl for S
	 * with a null second argument.
	 */
	private static WordDocument sectionDoc(String body) throws Exception {
		WordDocument doc = new WordDocument();
		doc.loadXml("<w:document xmlns:w=\"" + W + "\"><w:body><w:p><w:r><w:t>intro</w:t></w:r></w:p>" + body
				+ "</w:body></w:document>");
		XdmDocument xml = new XdmDocument();
		xml.loadXml("<m:mapping xmlns:m='http://mapping.word.org/2012/mapping'><m:document version='1'>"
				+ "<m:section xlName='S'><m:placeholder xlName='P1'/><m:placeholder xlName='P2'/></m:section>"
				+ "<m:section xlName='T'><m:placeholder xlName='X'/></m:section></m:document></m:mapping>");
		DocumentMapping mapping = new DocumentMapping();
		mapping.load(xml);
		doc.setMapping(mapping);
		doc.bugfixSectionControl((MapSection) mapping.getMapping("S"), null);
		return doc;
	}

	/**
	 * Lists each body child as its control tag, or p for any other element, joined by spaces; for
	 * example "p S X S".
	 */
	private static String bodyChildTags(WordDocument doc) {
		StringBuilder tags = new StringBuilder();
		for (XdmElement child : doc.getDocumentElement().element(WordDocument.body).elements())
			tags.append(child instanceof WdContentControl ? ((WdContentControl) child).getTag() : "p").append(' ');
		return tags.toString().trim();
	}

	@Test
	void sectionPlaceholdersAreWrappedInTheSectionControl() throws Exception {
		// the section's elements follow a plain paragraph, so their body index differs from their list index
		assertEquals("p S", bodyChildTags(sectionDoc(sdt("P1", "a") + sdt("P2", "b"))));
		// another section's control in the range splits it; the run after it is wrapped too
		assertEquals("p S X S", bodyChildTags(sectionDoc(sdt("P1", "a") + sdt("X", "x") + sdt("P2", "b"))));
	}

	@Test
	void addControlCacheKeepsTheControlAlreadyCachedUnderTheTag() throws Exception {
		WordDocument doc = new WordDocument();
		doc.loadXml("<w:document xmlns:w=\"" + W + "\"><w:body>" + sdt("A", "one") + "</w:body></w:document>");
		WdContentControl first = doc.getContentControls().get(0);
		// Looking up tag A first fills the cache entry for that tag with the existing control,
		// before the two addControlCache calls.
		doc.getContentControl("A", "");
		WdContentControl added = doc.createContentControl("A");
		doc.addControlCache(added);
		// Adding the already cached control again does not duplicate it: the list stays first,
		// then added.
		doc.addControlCache(first);
		assertEquals(List.of(first, added), doc.getContentControlsFromName("A"));
	}

	@Test
	void isTupleRowGivesTheTupleAndParentConceptBack() throws Exception {
		WordDocument doc = new WordDocument();
		doc.loadXml("<w:document xmlns:w=\"" + W + "\"><w:body><w:tbl><w:tr><w:tc>" + sdt("I", "1")
				+ "</w:tc></w:tr></w:tbl></w:body></w:document>");
		XdmDocument xml = new XdmDocument();
		xml.loadXml("<m:mapping xmlns:m='http://mapping.word.org/2012/mapping'><m:document version='1'>"
				+ "<m:tuple xlName='T'><m:item xlName='I' tupleRef='c:T'/></m:tuple></m:document></m:mapping>");
		DocumentMapping mapping = new DocumentMapping();
		mapping.load(xml);
		// One-element arrays serve as out parameters. IsTupleRow overwrites concept[0] with the
		// item's tupleRef c:T and tuple[0] with tuple T.
		String[] concept = { "c:X" };
		MapTuple[] tuple = new MapTuple[1];
		WdLogicCell cell = new WdLogicCell(doc.getTables().get(0).getRows().get(0).getCells().get(0));
		assertTrue(cell.IsTupleRow(mapping, concept, tuple));
		assertEquals("c:T", concept[0]);
		assertEquals("T", tuple[0].getName());
		// A logic row built with a null source and this cell added by hand must give the same
		// concept and tuple as the cell alone.
		WdLogicRow row = new WdLogicRow(null);
		row.getCells().add(cell);
		String[] rowConcept = { "c:X" };
		MapTuple[] rowTuple = new MapTuple[1];
		assertTrue(row.IsTupleRow(mapping, rowConcept, rowTuple));
		assertEquals("c:T", rowConcept[0]);
		assertEquals("T", rowTuple[0].getName());
	}

	@Test
	void documentInfoLooksUpItsOtherProperties() {
		DocumentInfo info = new DocumentInfo();
		info.setProperties(Map.of("FUND_CODE", "F1"));
		// The key is stored upper case and asked for in lower case, and F1 is still found.
		assertEquals("F1", info.getProperty("fund_code"));
	}
}
