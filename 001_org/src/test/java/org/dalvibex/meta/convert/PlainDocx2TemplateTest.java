/*
 * Runs the converter's main on a folder holding template.json, a tagged document and an empty
 * lock-style file, then reopens the converted copy under 转换模板. template.json points at the
 * generated test taxonomy and lists two periods: one given as a start/end range and one as a
 * single instant. The checks cover the template settings, the mapping items made from the tags,
 * the content controls and the text left in the paragraph.
 */
package org.dalvibex.meta.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.dalvibex.meta.MetaFiles;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtPeriod;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * {tags} of a plain Word document become content controls mapped to the taxonomy's concepts,
 * and template.json fills the template part.
 */
class PlainDocx2TemplateTest {
	/**
	 * Holds the taxonomy, the inputs and the 转换模板 folder that the run creates.
	 */
	@TempDir
	Path dir;

	@Test
	void convertsTaggedDocument() throws Exception {
		Path schema = MetaFiles.taxonomy(dir.resolve("dts"));
		// A slash-separated date pair gives a start and an end, and a single date gives an
		// instant, as the checks on 本期 and 期末 expect.
		Files.writeString(dir.resolve("template.json"), "{\"dts-entry\": \"" + schema.toFile().toURI()
				+ "\", \"reportType\": \"SMP03\", \"reportName\": \"季度报告\", \"reportEndDate\": \"2024-09-30\","
				+ " \"periods\": [{\"name\": \"本期\", \"date\": \"2024-07-01/2024-09-30\"}, {\"name\": \"期末\", \"date\": \"2024-09-30\"}]}",
				StandardCharsets.UTF_8);
		// Three tags: {year_reportType} is system-filled, {smp_Revenue} names the concept
		// smp:Revenue as prefix_name, and {unknown} matches nothing.
		MetaFiles.docx(dir.resolve("季报.docx"), MetaFiles.p("报告期：{year_reportType}")
				+ MetaFiles.p("营业收入：{smp_Revenue}元，其他：{unknown}"), "", null, null);
		// An empty file named with the ~$ prefix; the test expects it to produce no output.
		Files.write(dir.resolve("~$季报.docx"), new byte[0]);

		PlainDocx2Template.main(new String[] { "--path", dir.toString() });

		Path out = dir.resolve("转换模板").resolve("季报.docx");
		assertTrue(Files.exists(dir.resolve("转换模板").resolve("季报.log")));
		assertFalse(Files.exists(dir.resolve("转换模板").resolve("~$季报.docx")));
		WordDocument doc = new WordDocument().open(out.toString());
		XmtTemplate template = doc.getTemplate();
		assertEquals("SMP03", template.getReportType());
		assertEquals("2024-09-30", template.getInstance().getContexts().getReportEndDate());
		Map<String, XmtPeriod> periods = new HashMap<String, XmtPeriod>();
		for (XmtPeriod p : template.getInstance().getContexts().getPeriods())
			periods.put(p.getName(), p);
		assertEquals("2024-07-01", periods.get("本期").getStartDate());
		assertEquals("2024-09-30", periods.get("期末").getInstant());

		Map<String, MapItemType> items = new HashMap<String, MapItemType>();
		for (IMapInfo info : doc.getMapping().getAllMapping().values()) {
			if (info instanceof MapItemType)
				items.put(((MapItemType) info).getConcept(), (MapItemType) info);
		}
		// Two items: smp:Revenue and the label item bound by year_reportType. The {unknown} tag
		// adds no item.
		assertEquals(2, items.size());
		MapItemType revenue = items.get("smp:Revenue");
		// a system-filled tag binds the label element and keeps its code as the key
		assertEquals("year_reportType", items.get("label").getKeyCode());

		Map<String, WdContentControl> controls = new HashMap<String, WdContentControl>();
		for (WdContentControl c : doc.getContentControls())
			controls.put(c.getTag(), c);
		assertEquals(3, controls.size());
		WdContentControl revenueControl = controls.get(revenue.getName());
		assertEquals("（空）", revenueControl.getInnerText());
		// the empty concept control shows its text as a placeholder, not as a value
		assertTrue(revenueControl.isShowingPlcHdr());
		// Index 1 is the second paragraph. Its text shows the revenue tag replaced by the
		// control's placeholder and the unmatched tag kept as typed.
		assertEquals("营业收入：（空）元，其他：{unknown}", ((WdParagraph) doc.getTopVisualElements().get(1)).getInnerText());
	}
}
