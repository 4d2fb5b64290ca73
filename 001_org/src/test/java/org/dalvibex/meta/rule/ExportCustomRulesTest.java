/*
 * Builds Word documents that carry only a mapping part, exports each mapping's rules with
 * ExportCustomRules, and checks the catalog, the section sheets and the rule text. In the mapping,
 * a titled section holds a NetProfit item that is compared against Revenue under a precondition,
 * and an untitled section holds a Cost item that is compared with zero. export writes and reopens
 * one workbook per name, and the caller must close it.
 */
package org.dalvibex.meta.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.dalvibex.meta.MetaFiles;
import org.dalvibex.word.tagging.WordDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each template's complex rules become a test-case workbook whose first tab is a catalog
 * linking to one sheet per section.
 */
class ExportCustomRulesTest {
	/**
	 * xlName of the revenue item; the rule test and the precondition refer to it as $ followed by
	 * this name.
	 */
	private static final String REVENUE = "_GBC_00000000000000000000000000000004";

	@TempDir
	Path dir;

	/**
	 * The comparators LtEq and Gt are expected to appear in the rule text as <= and >, after the
	 * title and a newline.
	 */
	private static final String MAPPING = "<m:namespaceDeclare prefix=\"smp\" namespaceURI=\"" + MetaFiles.NS + "\"/>"
			+ "<m:document version=\"1\">"
			+ "<m:section xlName=\"_SEC_00000000000000000000000000000001\" title=\"主要财务数据\">"
			+ "<m:item xlName=\"" + REVENUE + "\" concept=\"smp:Revenue\" label=\"营业收入\"/>"
			+ "<m:item xlName=\"_GBC_00000000000000000000000000000005\" concept=\"smp:NetProfit\" label=\"净利润\">"
			+ "<m:complexRule title=\"净利润不大于营业收入\" comparator=\"LtEq\" test=\"$" + REVENUE + "\">"
			+ "<m:precondition test=\"$" + REVENUE + " != 0\"/></m:complexRule></m:item></m:section>"
			+ "<m:section xlName=\"_SEC_00000000000000000000000000000002\">"
			+ "<m:item xlName=\"_GBC_00000000000000000000000000000006\" concept=\"smp:Cost\" label=\"营业成本\">"
			+ "<m:complexRule title=\"成本为正\" comparator=\"Gt\" test=\"0\"/></m:item></m:section>"
			+ "</m:document>";

	private Workbook export(String name) throws Exception {
		// Every document gets the same mapping, so two exports differ only in their file names.
		Path docx = MetaFiles.docx(dir.resolve(name + ".docx"), MetaFiles.p("正文"), "", null, MAPPING);
		WordDocument doc = new WordDocument().open(docx.toString());
		String out = dir.resolve(name + "-rules.xlsx").toString();
		new ExportCustomRules(doc.getMapping()).exportRules(out);
		return WorkbookFactory.create(new File(out));
	}

	@Test
	void everyTemplateGetsItsOwnCatalogAndRuleSheets() throws Exception {
		export("年报").close();
		// the second template of a run is laid out like the first
		try (Workbook wb = export("半年报")) {
			// Three sheets: the catalog first, then one sheet per section in mapping order.
			assertEquals(3, wb.getNumberOfSheets());
			Sheet catalog = wb.getSheetAt(0);
			assertEquals("目录页", catalog.getSheetName());
			// Row 1 holds the catalog header, and the sections start at row 2.
			assertEquals("模块名", catalog.getRow(1).getCell(0).getStringCellValue());
			Row first = catalog.getRow(2);
			assertEquals("主要财务数据", first.getCell(0).getStringCellValue());
			assertEquals("HYPERLINK(\"#主要财务数据!A1\",\"主要财务数据\")", first.getCell(1).getCellFormula());
			assertEquals("1", first.getCell(2).getStringCellValue());
			// an untitled section is named once: its sheet, the catalog text and the link agree
			Row second = catalog.getRow(3);
			// An untitled section gets the name 空标题模块 followed by a number counted from 1.
			assertEquals("空标题模块1", wb.getSheetName(2));
			assertEquals("空标题模块1", second.getCell(0).getStringCellValue());
			assertEquals("HYPERLINK(\"#空标题模块1!A1\",\"空标题模块1\")", second.getCell(1).getCellFormula());

			// On a section sheet, the first rule is at row 2.
			Row rule = wb.getSheet("主要财务数据").getRow(2);
			assertEquals("1", rule.getCell(0).getStringCellValue());
			assertEquals("净利润", rule.getCell(1).getStringCellValue());
			assertEquals("净利润不大于营业收入", rule.getCell(2).getStringCellValue());
			// The precondition is copied as written, with its item reference kept, whereas column
			// 7 shows the reference replaced by the item name.
			assertEquals("$" + REVENUE + " != 0", rule.getCell(5).getStringCellValue());
			// item references in the expression are replaced by the item names
			assertEquals("净利润不大于营业收入\n <=营业收入", rule.getCell(7).getStringCellValue());
			assertEquals("成本为正\n >0", wb.getSheet("空标题模块1").getRow(2).getCell(7).getStringCellValue());
		}
	}

	@Test
	void workbookThatCannotBeWrittenIsReported() throws Exception {
		Path docx = MetaFiles.docx(dir.resolve("年报.docx"), MetaFiles.p("正文"), "", null, MAPPING);
		ExportCustomRules export = new ExportCustomRules(new WordDocument().open(docx.toString()).getMapping());
		// The folder named missing does not exist, so writing fails, and the IOException is
		// expected to reach the caller.
		assertThrows(IOException.class, () -> export.exportRules(dir.resolve("missing").resolve("rules.xlsx").toString()));
	}
}
