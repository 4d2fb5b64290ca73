/*
 * Loads mapping XML into a DocumentMapping through an XdmDocument, saves it to a stream and loads
 * the saved text again. This checks that a section's own axis type survives the round trip. The
 * value printed by the main run is checked as well.
 */
package org.dalvibex.word.template.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import system.qizx.xdm.XdmDocument;

/** The MapSection main loads the class and prints -2 in hex. */
class MapSectionTest {

	@TempDir
	Path dir;

	@Test
	void mainPrintsMinusTwoInHex() throws Exception {
		assertEquals("fffffffe", JobRunner.run(dir, MapSection.class).trim());
	}

	/**
	 * The XML is parsed into the document first; only then can DocumentMapping.load read it.
	 */
	private static DocumentMapping load(String xml) throws Exception {
		XdmDocument doc = new XdmDocument();
		doc.loadXml(xml);
		DocumentMapping mapping = new DocumentMapping();
		mapping.load(doc);
		return mapping;
	}

	@Test
	void explicitXYAxisSurvivesSaveInAColumnDocument() throws Exception {
		DocumentMapping mapping = load("<m:mapping xmlns:m='http://mapping.word.org/2012/mapping'>"
				+ "<m:document version='1' axisType='Column'><m:section xlName='S' title='S' axisType='XYAxis'/></m:document></m:mapping>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mapping.save(out);
		// The document's axis type is Column. After the save and reload, getEffectiveAxisType must
		// still give the section's own XYAxis.
		MapSection section = (MapSection) load(out.toString(StandardCharsets.UTF_8)).getMapping("S");
		assertEquals(AxisType.XYAxis, section.getEffectiveAxisType());
	}
}
