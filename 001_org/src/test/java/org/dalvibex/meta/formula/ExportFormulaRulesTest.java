/*
 * Builds a formula linkbase by hand, runs the exporter's private directory scan on it through
 * reflection, and reads the rule workbook that the scan writes. The schema rules.xsd imports the
 * test taxonomy by a relative path and references rules-formula.xml. That linkbase holds two value
 * assertions with their fact variables, concept filters, a precondition and a message. A second
 * test calls resolveVariables directly with a small map.
 */
package org.dalvibex.meta.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.dalvibex.meta.MetaFiles;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The value assertions of formula linkbases are written to a rule workbook, with variables
 * replaced by the labels of their concepts.
 */
class ExportFormulaRulesTest {
	@TempDir
	Path dir;

	/**
	 * Assertion a1 binds $profit through filter fp to smp:NetProfit and $revenue through fr to
	 * smp:Revenue, and it has precondition p1 and unsatisfied message m1. Assertion a2 binds only
	 * x, and its id lacks the GLOBAL_ prefix, so a1 is the only row expected in the workbook.
	 */
	private static final String LINKBASE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<link:linkbase xmlns:link=\"http://www.dalvibex.org/2003/linkbase\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
			+ " xmlns:gen=\"http://dalvibex.org/2008/generic\" xmlns:variable=\"http://dalvibex.org/2008/variable\""
			+ " xmlns:va=\"http://dalvibex.org/2008/assertion/value\" xmlns:cf=\"http://dalvibex.org/2008/filter/concept\""
			+ " xmlns:msg=\"http://dalvibex.org/2010/message\" xmlns:smp=\"" + MetaFiles.NS + "\">\n"
			+ "<gen:link xlink:type=\"extended\" xlink:role=\"http://www.dalvibex.org/2003/role/link\">\n"
			+ "<va:valueAssertion xlink:type=\"resource\" xlink:label=\"a1\" id=\"GLOBAL_ERROR_001_ProfitWithinRevenue\" test=\"$profit le $revenue\"/>\n"
			+ "<va:valueAssertion xlink:type=\"resource\" xlink:label=\"a2\" id=\"CHECK_OTHER\" test=\"true()\"/>\n"
			+ "<variable:factVariable xlink:type=\"resource\" xlink:label=\"vp\"/>\n"
			+ "<variable:factVariable xlink:type=\"resource\" xlink:label=\"vr\"/>\n"
			+ "<cf:conceptName xlink:type=\"resource\" xlink:label=\"fp\"><cf:concept><cf:qname>smp:NetProfit</cf:qname></cf:concept></cf:conceptName>\n"
			+ "<cf:conceptName xlink:type=\"resource\" xlink:label=\"fr\"><cf:concept><cf:qname>smp:Revenue</cf:qname></cf:concept></cf:conceptName>\n"
			+ "<variable:precondition xlink:type=\"resource\" xlink:label=\"p1\" test=\"$revenue gt 0\"/>\n"
			+ "<msg:message xlink:type=\"resource\" xlink:label=\"m1\" xml:lang=\"zh-CN\">  净利润 $profit 大于营业收入  </msg:message>\n"
			+ "<variable:variableArc xlink:type=\"arc\" xlink:arcrole=\"http://dalvibex.org/arcrole/2008/variable-set\" xlink:from=\"a1\" xlink:to=\"vp\" name=\"profit\"/>\n"
			+ "<variable:variableArc xlink:type=\"arc\" xlink:arcrole=\"http://dalvibex.org/arcrole/2008/variable-set\" xlink:from=\"a1\" xlink:to=\"vr\" name=\"revenue\"/>\n"
			+ "<variable:variableArc xlink:type=\"arc\" xlink:arcrole=\"http://dalvibex.org/arcrole/2008/variable-set\" xlink:from=\"a2\" xlink:to=\"vp\" name=\"x\"/>\n"
			+ "<variable:variableFilterArc xlink:type=\"arc\" xlink:arcrole=\"http://dalvibex.org/arcrole/2008/variable-filter\" xlink:from=\"vp\" xlink:to=\"fp\" complement=\"false\" cover=\"true\"/>\n"
			+ "<variable:variableFilterArc xlink:type=\"arc\" xlink:arcrole=\"http://dalvibex.org/arcrole/2008/variable-filter\" xlink:from=\"vr\" xlink:to=\"fr\" complement=\"false\" cover=\"true\"/>\n"
			+ "<gen:arc xlink:type=\"arc\" xlink:arcrole=\"http://dalvibex.org/arcrole/2008/variable-set-precondition\" xlink:from=\"a1\" xlink:to=\"p1\"/>\n"
			+ "<gen:arc xlink:type=\"arc\" xlink:arcrole=\"http://dalvibex.org/arcrole/2010/assertion-unsatisfied-message\" xlink:from=\"a1\" xlink:to=\"m1\"/>\n"
			+ "</gen:link></link:linkbase>\n";

	@Test
	void exportsGlobalAssertions() throws Exception {
		// Creates the taxonomy that the schema imports as ../../dts/smp.xsd, two levels above
		// formula/<folder>.
		MetaFiles.taxonomy(dir.resolve("dts"));
		// The folder is named after the random temp folder, so each run writes its workbook to a
		// folder of its own under the fixed output root.
		String folder = "rules-" + dir.getFileName();
		Path sub = Files.createDirectories(dir.resolve("formula").resolve(folder));
		Files.writeString(sub.resolve("rules.xsd"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:link=\"http://www.dalvibex.org/2003/linkbase\""
				+ " xmlns:xlink=\"http://www.w3.org/1999/xlink\" targetNamespace=\"http://meta.test.example/rules\">"
				+ "<xs:annotation><xs:appinfo><link:linkbaseRef xlink:type=\"simple\" xlink:href=\"rules-formula.xml\""
				+ " xlink:arcrole=\"http://www.w3.org/1999/xlink/properties/linkbase\"/></xs:appinfo></xs:annotation>"
				+ "<xs:import namespace=\"" + MetaFiles.NS + "\" schemaLocation=\"../../dts/smp.xsd\"/></xs:schema>\n",
				StandardCharsets.UTF_8);
		Files.writeString(sub.resolve("rules-formula.xml"), LINKBASE, StandardCharsets.UTF_8);

		// as main does: the scanned root is cut from each schema path to place its workbook
		ExportFormulaRules e = new ExportFormulaRules();
		// rootPath is private and is set by reflection. With the trailing separator, cutting it
		// from .../formula/<folder>/rules.xsd leaves <folder>/rules.xsd, which matches the
		// expected <folder>/rules.xlsx.
		Field rootPath = ExportFormulaRules.class.getDeclaredField("rootPath");
		rootPath.setAccessible(true);
		rootPath.set(e, dir.resolve("formula").toFile().getCanonicalPath() + File.separator);
		// scanDirectory is private, so it is called by reflection, starting from the formula
		// folder.
		Method scan = ExportFormulaRules.class.getDeclaredMethod("scanDirectory", File.class);
		scan.setAccessible(true);
		// The expected output is the fixed output root plus the folder and the schema name, with
		// the extension changed to .xlsx.
		File out = new File("d:/temp/formula/" + folder + "/rules.xlsx");
		try {
			scan.invoke(e, dir.resolve("formula").toFile());
			try (Workbook wb = WorkbookFactory.create(out)) {
				Sheet sheet = wb.getSheet("业务规则");
				assertEquals("规则编号", sheet.getRow(0).getCell(0).getStringCellValue());
				Row row = sheet.getRow(1);
				// The id is split after its number: GLOBAL_ERROR_001 is the rule number and
				// ProfitWithinRevenue is the name.
				assertEquals("GLOBAL_ERROR_001", row.getCell(0).getStringCellValue());
				assertEquals("ProfitWithinRevenue", row.getCell(1).getStringCellValue());
				// Each variable in the test is replaced by the Chinese label of the concept its
				// filter names: $profit goes to smp:NetProfit, which becomes 净利润.
				assertEquals("净利润 le 营业收入", row.getCell(2).getStringCellValue());
				assertEquals("错误", row.getCell(3).getStringCellValue());
				assertEquals("营业收入 gt 0", row.getCell(4).getStringCellValue());
				// The message also has its variable replaced, and the spaces around its text are
				// expected to be trimmed.
				assertEquals("净利润 净利润 大于营业收入", row.getCell(5).getStringCellValue());
				assertEquals("formula", row.getCell(6).getStringCellValue());
				// one row per assertion, and only GLOBAL_ assertions
				assertNull(sheet.getRow(2));
			}
		} finally {
			// the output folder is fixed; remove what this test made there
			out.delete();
			// Removes the emptied folders upward, stopping at the first one that still holds
			// files.
			for (File f = out.getParentFile(); f != null && f.delete(); f = f.getParentFile())
				;
		}
	}

	@Test
	void resolvesVariablesOutsideQuotes() {
		ExportFormulaRules e = new ExportFormulaRules();
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("a", "X");
		vars.put("b", "Y");
		// A name runs until the next character that cannot be part of a name, so $a before the
		// comma becomes X.
		assertEquals("sum(X, 1) = Y", e.resolveVariables("sum($a, 1) = $b", vars));
		// Text inside single or double quotes stays as written, and $c, which has no entry in the
		// map, is left as is.
		assertEquals("X eq '$a' and \"$b\" ne $c", e.resolveVariables("$a eq '$a' and \"$b\" ne $c", vars));
		// a name also ends at an operator written right after it
		assertEquals("X+Y>0", e.resolveVariables("$a+$b>0", vars));
	}
}
