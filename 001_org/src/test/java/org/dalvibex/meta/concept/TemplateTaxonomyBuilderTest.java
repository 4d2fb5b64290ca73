/*
 * Builds a small classification standard into taxonomy files and checks what comes out. writeInput
 * writes two workbooks into the temp folder: a settings workbook made of bracketed sections
 * followed by key/value rows, and a standard workbook with a concept sheet, an indented
 * presentation sheet and a calculation sheet. build points an ExportSetting at these workbooks and
 * runs TemplateTaxonomyBuilder.processWorkbook. build(int) repeats that and then removes a report
 * file it did not find beforehand. read parses an output by its path under export/cache and BASE,
 * and all flattens chosen attributes of each matching element into strings so whole lists can be
 * compared.
 */
package org.dalvibex.meta.concept;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A classification workbook and the build settings give a concept schema, label
 * linkbases, an entry schema with its roles, and presentation and calculation linkbases under
 * export/cache; a second run reads them back and adds nothing twice.
 */
class TemplateTaxonomyBuilderTest {
	/**
	 * Folder under export/cache where the test expects the files for the entry root given in the
	 * settings; read joins every requested path onto it, for example 2024-12-31/smp_smp03_gen.xsd.
	 */
	private static final String BASE = "http/meta.test.example/taxonomy/";

	/**
	 * JUnit gives each test a new folder, so both workbooks and the export/cache tree start
	 * without output from an earlier test.
	 */
	@TempDir
	Path dir;

	/**
	 * Writes one row of text cells at index r. A null entry leaves its cell uncreated, so the
	 * calculation sheet can have blank leading columns, while an empty string still makes an empty
	 * text cell.
	 */
	private static void row(Sheet s, int r, String... v) {
		Row row = s.createRow(r);
		for (int i = 0; i < v.length; i++) {
			if (v[i] != null)
				row.createCell(i).setCellValue(v[i]);
		}
	}

	/**
	 * Writes the workbook to the file and then closes it, so the object cannot be used afterwards;
	 * writeInput creates a new XSSFWorkbook for its second file for this reason.
	 */
	private static void save(XSSFWorkbook wb, Path file) throws Exception {
		try (OutputStream o = Files.newOutputStream(file)) {
			wb.write(o);
		}
		wb.close();
	}

	private void writeInput() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		// Rows with a single bracketed cell name a section, and the two-cell rows after each one
		// hold its keys and values.
		Sheet s = wb.createSheet("配置");
		// Values hold placeholders such as [report_type], [industry], [version_date], [link_type],
		// [role_code] and [lang]. The assertions expect smp_[report_type]_[industry].xsd to become
		// smp_smp03_gen.xsd, taking smp03 from 季报 and gen from 一般.
		String[][] kv = { { "键", "值" }, { "[报告类型]" }, { "季报", "smp03" }, { "[行业/市场]" }, { "一般", "gen" },
				{ "[报告版本日期]" }, { "smp03", "2024-12-31" }, { "[角色定义]" },
				{ "角色定义", "http://meta.test.example/role/[report_type]/[role_code]" }, { "[报告入口标准]" },
				{ "入口根目录", "http://meta.test.example/taxonomy" }, { "入口相对地址", "[version_date]" },
				{ "入口文件名", "smp_[report_type]_[industry].xsd" }, { "链接库命名规则", "smp_[report_type]_[industry]_[link_type].xml" },
				{ "[元素池]" }, { "元素池命名空间前缀", "smp" }, { "smp.命名空间", "http://meta.test.example/smp" },
				{ "smp.模式文件", "http://meta.test.example/taxonomy/smp.xsd" },
				{ "smp.标签目录", "http://meta.test.example/taxonomy/smp_lab-[lang].xml" }, { "[语言]" }, { "中文", "zh" } };
		// The row index equals the array index, so the 键/值 header is row 0 and the sections follow
		// in order.
		for (int i = 0; i < kv.length; i++)
			row(s, i, kv[i]);
		save(wb, dir.resolve("导入配置.xlsx"));

		// Each sheet name of the standard workbook joins the settings keys 季报 and 一般, and build
		// passes this workbook's name to processWorkbook.
		wb = new XSSFWorkbook();
		s = wb.createSheet("元素清单");
		// Column positions matter to the assertions: column 0 holds the code that becomes the code
		// labels, column 5 is the abstract flag left empty here and later read back, and column 8
		// is the terse label used by the second test.
		row(s, 0, "元素编码", "元素名称", "数据类型", "时期类型", "余额方向", "抽象元素", "中文标签", "英文标签", "简洁标签");
		// The abstract flag is left empty and the balance is blank. The expected schema still
		// marks this concept abstract with a string item type, which can only come from its
		// Abstract data type.
		row(s, 1, "0001", "smp:FinancialDataAbstract", "Abstract", "Duration", "", "", "主要财务数据");
		row(s, 2, "0002", "smp:Revenue", "Monetary", "Duration", "credit", "", "营业收入");
		row(s, 3, "0003", "smp:Cost", "Monetary", "Duration", "debit", "", "营业成本");
		row(s, 4, "0004", "smp:GrossProfit", "Monetary", "Duration", "credit", "", "毛利");
		Sheet p = wb.createSheet("季报一般列报");
		row(p, 0, "列报说明", "中文标签", "权重", "元素名称");
		// The first row is the role line; its bracketed code 100000 is what the expected role URI
		// ends with. The other rows name their concept in column 3.
		String[][] pr = { { "[100000] 主要财务数据", "", "Role", "" }, { "主要财务数据", "", "", "smp:FinancialDataAbstract" },
				{ "营业收入", "", "", "smp:Revenue" }, { "营业成本", "", "", "smp:Cost" }, { "毛利", "", "", "smp:GrossProfit" } };
		// The indent of column 0 forms the tree: the level-0 role row is the root, and the level-1
		// abstract is the parent of the three level-2 concepts, which gives the three presentation
		// arcs from FinancialDataAbstract.
		int[] indent = { 0, 1, 2, 2, 2 };
		for (int i = 0; i < pr.length; i++) {
			row(p, i + 1, pr[i]);
			// Each row gets its own style because each carries its own indent level; one shared
			// style would leave every row at the last level set.
			CellStyle style = wb.createCellStyle();
			style.setIndention((short) indent[i]);
			p.getRow(i + 1).getCell(0).setCellStyle(style);
		}
		// Column 1 names the total, column 2 carries the weight mark and column 5 holds the
		// concept. The row holding a description is the summation, and the rows after it are its
		// contributions.
		Sheet c = wb.createSheet("季报一般计算关系");
		row(c, 0, "角色地址", "列报说明", "权重", "标签", "", "元素名称");
		row(c, 1, "[100000] 主要财务数据");
		row(c, 2, null, "毛利", null, null, null, "smp:GrossProfit");
		row(c, 3, null, null, "", "营业收入", null, "smp:Revenue");
		// The (-) mark goes with the contribution that the expected arcs give weight -1, Cost
		// under GrossProfit, while Revenue with an empty mark gets 1.
		row(c, 4, null, null, "(-)", "营业成本", null, "smp:Cost");
		save(wb, dir.resolve("季报分类标准.xlsx"));
	}

	private void build() throws Exception {
		// as main does for the one settings workbook and each standard workbook
		ExportSetting setting = new ExportSetting();
		setting.setBuildSettingFile(dir.resolve("导入配置.xlsx").toString());
		// The export home is made canonical before it is set, and read looks for the outputs under
		// the same export/cache path.
		setting.setExportXbrlHome(dir.resolve("export").resolve("cache").toFile().getCanonicalPath());
		// Each call builds with a new builder, so the second run of build(2) has only the files
		// the first run left under export/cache to go by.
		new TemplateTaxonomyBuilder(setting).processWorkbook(dir.resolve("季报分类标准.xlsx").toString());
	}

	private Document read(String path) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required because all looks elements up by local name and reads
		// xlink attributes through their namespace; without it, getElementsByTagNameNS would match
		// nothing.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(dir.resolve("export").resolve("cache").resolve(BASE + path).toFile());
	}

	/**
	 * Per element of that local name: the attributes asked for, joined with " ", a name with
	 * "xlink:" read in the XLink namespace and "#text" giving the text.
	 */
	private static List<String> all(Document doc, String localName, String... attributes) {
		List<String> list = new ArrayList<String>();
		// The wildcard takes elements with this local name in any namespace, in document order, so
		// each expected list follows the order of the file.
		NodeList nodes = doc.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			StringBuilder sb = new StringBuilder();
			for (String a : attributes) {
				if (sb.length() > 0)
					sb.append(' ');
				// A missing attribute reads as an empty string, not null. This is why an expected
				// string has a double space where a value is absent, as in Revenue
				// xbrli:monetaryItemType  credit with no abstract attribute.
				sb.append("#text".equals(a) ? e.getTextContent()
						: a.startsWith("xlink:") ? e.getAttributeNS("http://www.w3.org/1999/xlink", a.substring(6)) : e.getAttribute(a));
			}
			list.add(sb.toString());
		}
		return list;
	}

	/** Builds the given number of times, removing the missing-concept report if it was new. */
	private void build(int times) throws Exception {
		// The builder writes its missing-concept report to a fixed path outside the temp folder.
		// Noting whether the file already existed keeps the test from deleting a report it did not
		// create.
		File report = new File("D:/temp/cas-miss.txt");
		boolean reportExisted = report.exists();
		try {
			for (int i = 0; i < times; i++)
				build();
		} finally {
			// The cleanup sits in finally, so it also runs when a build throws.
			if (!reportExisted) {
				report.delete();
				// Removes the emptied parent folders one level at a time. File.delete fails on a
				// folder that still holds files, and that failure ends the loop.
				for (File f = report.getParentFile(); f != null && f.delete(); f = f.getParentFile())
					;
			}
		}
	}

	@Test
	void buildsTaxonomyAndRebuildsFromExport() throws Exception {
		writeInput();
		// Two builds: the assertions below hold only if the second run adds no duplicate elements,
		// labels, roles or arcs to what the first run wrote.
		build(2);

		Document concepts = read("smp.xsd");
		assertEquals(List.of("FinancialDataAbstract xbrli:stringItemType true ", "Revenue xbrli:monetaryItemType  credit",
				"Cost xbrli:monetaryItemType  debit", "GrossProfit xbrli:monetaryItemType  credit"),
				all(concepts, "element", "name", "type", "abstract", "xbrli:balance"));
		assertEquals(List.of("主要财务数据", "营业收入", "营业成本", "毛利"), all(read("smp_lab-zh.xml"), "label", "#text"));
		// A second label file holds the codes from column 0 of the concept sheet as label text.
		assertEquals(List.of("0001", "0002", "0003", "0004"), all(read("smp_lab-code.xml"), "label", "#text"));

		// the entry's namespace is the folder of the entry file
		Document entry = read("2024-12-31/smp_smp03_gen.xsd");
		assertEquals("http://meta.test.example/taxonomy/2024-12-31", entry.getDocumentElement().getAttribute("targetNamespace"));
		// The role URI comes from the 角色定义 template, with smp03 put in for [report_type] and the
		// bracketed code 100000 for [role_code].
		assertEquals(List.of("http://meta.test.example/role/smp03/100000"), all(entry, "roleType", "roleURI"));
		// The entry refers to its own presentation and calculation linkbases by plain file name,
		// and to the label linkbases by the full 标签目录 location, with zh and code put in for
		// [lang].
		assertEquals(List.of("smp_smp03_gen_pre.xml", "smp_smp03_gen_cal.xml", "http://meta.test.example/taxonomy/smp_lab-zh.xml",
				"http://meta.test.example/taxonomy/smp_lab-code.xml"), all(entry, "linkbaseRef", "xlink:href"));

		assertEquals(List.of("smp_FinancialDataAbstract smp_Revenue", "smp_FinancialDataAbstract smp_Cost",
				"smp_FinancialDataAbstract smp_GrossProfit"), all(read("2024-12-31/smp_smp03_gen_pre.xml"), "presentationArc", "xlink:from", "xlink:to"));
		// weights follow the balances: the debit cost is subtracted from the credit gross profit
		assertEquals(List.of("smp_GrossProfit smp_Revenue 1", "smp_GrossProfit smp_Cost -1"),
				all(read("2024-12-31/smp_smp03_gen_cal.xml"), "calculationArc", "xlink:from", "xlink:to", "weight"));

		// the abstract flag is written back into the concept sheet
		try (Workbook wb = WorkbookFactory.create(dir.resolve("季报分类标准.xlsx").toFile())) {
			// Row 1, column 5 is the 抽象元素 cell of FinancialDataAbstract, which writeInput left
			// empty, so a true value here can only come from the build saving the workbook.
			assertTrue(wb.getSheet("元素清单").getRow(1).getCell(5).getBooleanCellValue());
		}
	}

	@Test
	void terseLabelGetsTheTerseColumnText() throws Exception {
		writeInput();
		Path book = dir.resolve("季报分类标准.xlsx");
		XSSFWorkbook wb;
		// Reading from a stream loads the workbook into memory and closes the input, so save can
		// then write to the same path.
		try (InputStream in = Files.newInputStream(book)) {
			wb = new XSSFWorkbook(in);
		}
		// Row 2 is Revenue, and column 8 is its 简洁标签 cell.
		wb.getSheet("元素清单").getRow(2).createCell(8).setCellValue("收入");
		save(wb, book);
		build(1);

		// The terse label is expected in the Chinese label file under its own role, alongside the
		// standard label 营业收入.
		assertTrue(all(read("smp_lab-zh.xml"), "label", "xlink:role", "#text")
				.contains("http://www.dalvibex.org/2003/role/terseLabel 收入"));
	}
}
