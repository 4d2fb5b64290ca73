package org.dalvibex.meta.concept;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.dalvibex.meta.MetaFiles;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpServer;

/**
 * Templates under the Word home are copied to export/ as 标引模板, and their concepts are
 * listed in 分类标准.xlsx and one workbook per template. Section headings are translated to
 * English names through the translation service, here a server on this machine.
 */
class TemplateTaxonomyExportorTest {
	@TempDir
	Path dir;

	private HttpServer server;
	private final List<String> queries = new ArrayList<String>();

	@AfterEach
	void stop() {
		System.clearProperty("translate.host");
		if (server != null)
			server.stop(0);
	}

	/**
	 * Answers every request with the body, after noting its query; "%s" in the body stands for
	 * the English of the text asked for.
	 */
	private void serve(String body) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			queries.add(exchange.getRequestURI().getPath() + "?" + query);
			String english = query.contains("q=公司基本情况") ? "basic+information" : "key+financial+data";
			byte[] bytes = body.replace("%s", english).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.setProperty("translate.host", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	private Path run() throws Exception {
		Path schema = MetaFiles.taxonomy(dir.resolve("dts"));
		Path home = dir.resolve("Word");
		String template = "<t:instance><t:dts active=\"true\" id=\"smp\"><t:file prefix=\"smp\" namespaceURI=\"" + MetaFiles.NS + "\">"
				+ schema.toFile().toURI() + "</t:file></t:dts><t:contexts><t:reportEndDate>2024-09-30</t:reportEndDate></t:contexts></t:instance>";
		String mapping = "<m:namespaceDeclare prefix=\"smp\" namespaceURI=\"" + MetaFiles.NS + "\"/><m:document version=\"1\">"
				+ "<m:item xlName=\"EntityName\" concept=\"smp:EntityName\"/><m:item xlName=\"Revenue\" concept=\"smp:Revenue\"/>"
				+ "<m:item xlName=\"Cost\" concept=\"smp:Cost\"/></m:document>";
		String body = MetaFiles.heading("公司基本情况") + MetaFiles.control("公司名称", "EntityName") + MetaFiles.heading("主要财务数据")
				+ MetaFiles.control("营业收入", "Revenue") + MetaFiles.control("营业成本", "Cost");
		MetaFiles.docx(home.resolve("季报").resolve("季报报告模板.docx"), body, "reportType=\"SMP03\" reportName=\"季度报告\"", template, mapping);

		// as main does, with the Word home given by its canonical path
		ExportSetting setting = new ExportSetting();
		setting.setBondMode(true);
		setting.setWordHome(home.toFile().getCanonicalPath());
		setting.addWordFile(home.resolve("季报").resolve("季报报告模板.docx").toFile().getCanonicalPath());
		new TemplateTaxonomyExportor(setting).process();
		return home;
	}

	@Test
	void exportsConceptsAndTranslatedNames() throws Exception {
		serve("{\"from\":\"zh\",\"to\":\"en\",\"trans_result\":[{\"src\":\"x\",\"dst\":\"%s\"}]}");
		Path home = run();

		// the saved copy is well-formed XML, holds the codes in its controls and no gbicc attribute
		try (ZipFile zip = new ZipFile(home.resolve("export").resolve("季报").resolve("季报标引模板.docx").toFile())) {
			String xml = new String(zip.getInputStream(zip.getEntry("word/document.xml")).readAllBytes(), StandardCharsets.UTF_8);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			assertFalse(xml.contains("gbicc"), xml);
			assertTrue(xml.contains("[0001]") && xml.contains("[0002]") && xml.contains("[0003]"), xml);
		}
		try (Workbook wb = WorkbookFactory.create(home.resolve("export").resolve("分类标准.xlsx").toFile())) {
			Sheet list = wb.getSheet("元素清单");
			assertEquals("元素名称", list.getRow(0).getCell(1).getStringCellValue());
			List<String> rows = new ArrayList<String>();
			for (int r = 1; r <= list.getLastRowNum(); r++) {
				Row row = list.getRow(r);
				rows.add(row.getCell(0).getStringCellValue() + " " + row.getCell(1).getStringCellValue() + " "
						+ row.getCell(2).getStringCellValue() + " " + row.getCell(4).getStringCellValue() + " "
						+ row.getCell(6).getStringCellValue());
			}
			assertEquals(List.of("0001 smp:EntityName String  公司名称", "0002 smp:Revenue Monetary Credit 营业收入",
					"0003 smp:Cost Monetary Debit 营业成本",
					// each heading gets an abstract named from its English translation
					"CM0000199A eid:BasicInformationRoleAbstract Abstract  目录 - 公司基本情况 [abstract]",
					"CM0000299A eid:KeyFinancialDataRoleAbstract Abstract  目录 - 主要财务数据 [abstract]"), rows);
		}
		try (Workbook wb = WorkbookFactory.create(home.resolve("export").resolve("季报").resolve("季报标引模板.xlsx").toFile())) {
			Sheet catalog = wb.getSheetAt(0);
			assertEquals("公司基本情况", catalog.getRow(1).getCell(0).getStringCellValue());
			assertEquals("smp:EntityName", catalog.getRow(2).getCell(3).getStringCellValue());
			assertEquals("主要财务数据", catalog.getRow(3).getCell(0).getStringCellValue());
		}
		// each heading is asked for once, from the finance field, and the names are kept
		assertEquals(2, queries.size());
		assertTrue(queries.get(0).startsWith("/api/trans/vip/fieldtranslate?"), queries.get(0));
		assertTrue(queries.get(0).contains("domain=finance"), queries.get(0));
		String json = Files.readString(home.resolve("label-concept.json"), StandardCharsets.UTF_8);
		assertEquals("{\"主要财务数据\":\"KeyFinancialData\",\"公司基本情况\":\"BasicInformation\"}", json);
	}

	@Test
	void translationErrorsLeaveNamesOut() throws Exception {
		serve("{\"error_code\":\"54001\",\"error_msg\":\"Invalid Sign\"}");
		Path home = run();

		try (Workbook wb = WorkbookFactory.create(home.resolve("export").resolve("分类标准.xlsx").toFile())) {
			// the concepts are still listed; no name is made up for the headings
			assertEquals(3, wb.getSheet("元素清单").getLastRowNum());
		}
		assertFalse(queries.isEmpty());
		assertFalse(Files.exists(home.resolve("label-concept.json")));
	}
}
