/*
 * Fills report templates end to end against in-memory SQL databases. template() rewrites the
 * sample Normal.docx so that its custom XML declares a database, two data sets and two parameters,
 * and its body ends with tagged controls, a tuple row and a chart picture. One test runs the
 * proxy's main over a copied sample tree with an idata.xml data file. Another calls build(), which
 * repeats the proxy's steps with a configuration database that overrides connections, queries and
 * parameter values. The last copies a tuple row inside a table; text() reads each output body back
 * as plain text for the checks.
 */
package org.dalvibex.word.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.dalvibex.word.csharp.Xbrl2WordProxy;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.ConfigConnection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A template that declares a database, data sets and parameters is filled from query
 * columns, an idata.xml data file, repeated tuple rows and a chart picture.
 */
class WordReportBuilderTest {
	/**
	 * JDBC driver class written both into the template's database entry and into the configuration
	 * table, so the code under test loads the same in-memory engine the tests open.
	 */
	private static final String DRIVER = "org.hsqldb.jdbc.JDBCDriver";
	/**
	 * Office relationships namespace, used for the r prefix declared on the document element and,
	 * with /image appended, as the relationship type of the chart picture.
	 */
	private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	/**
	 * Per-test folder into which the templates, copied samples and output documents are written.
	 */
	@TempDir
	Path dir;

	/** An in-memory sales database of the given name; the connection keeps it alive. */
	private static Connection salesDb(String name) throws SQLException {
		// An in-memory database lives only while a connection to it is open, so the caller keeps
		// the returned connection open until the report is filled; distinct names keep each test's
		// data apart.
		Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:" + name, "SA", "");
		// Two regions at two period ends: East has 1100.00 then 1500.50, and West has 700.00 then
		// 800.25, the numbers the expected report texts are traced from.
		run(c, "create table SALES(REGION varchar(20), PERIOD_END date, AMOUNT decimal(12,2))",
				"insert into SALES values('East', date '2024-06-30', 1100.00)",
				"insert into SALES values('West', date '2024-06-30', 700.00)",
				"insert into SALES values('East', date '2024-09-30', 1500.50)",
				"insert into SALES values('West', date '2024-09-30', 800.25)");
		return c;
	}

	/**
	 * Executes the statements in order on one Statement, which is closed even when one fails; the
	 * first failure stops the rest.
	 */
	private static void run(Connection c, String... sqls) throws SQLException {
		try (Statement s = c.createStatement()) {
			for (String sql : sqls)
				s.execute(sql);
		}
	}

	/**
	 * The sample template with a database (name dbName), data sets SALES (one region and period,
	 * parameters REGION and END), and ALLSALES, and controls bound to them.
	 */
	private static void template(Path file, String url, String dbName) throws Exception {
		// Every part of the sample package is read as UTF-8 text keyed by entry name, so each edit
		// below is a plain string replacement on the XML.
		Map<String, String> parts = new HashMap<String, String>();
		try (ZipFile zip = new ZipFile(Paths.get("..", "samples", "home", "Template", "Sample", "Normal.docx").toFile())) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				parts.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		// The connection block goes just before the closing template tag. SALES binds :REGION and
		// :END, which default to East and the later period end and so select the single row
		// 1500.50. computeIfPresent leaves a missing part alone, and replace changes nothing when
		// its marker is absent.
		parts.computeIfPresent("customXml/item1.xml", (k, v) -> v.replace("</t:template>", "<t:connection>"
				+ "<t:database caption=\"Sales\" dbname=\"" + dbName + "\" driverclassname=\"" + DRIVER + "\" url=\"" + url
				+ "\" username=\"SA\" password=\"\"/>"
				+ "<t:dataset dsname=\"SALES\" caption=\"One region\" param=\"\" dbref=\"" + dbName
				+ "\" sql=\"select REGION, AMOUNT from SALES where REGION = :REGION and PERIOD_END = :END\"/>"
				+ "<t:dataset dsname=\"ALLSALES\" caption=\"All\" param=\"\" dbref=\"" + dbName
				+ "\" sql=\"select REGION, AMOUNT from SALES order by PERIOD_END, REGION\"/>"
				+ "<t:dataparameter code=\"REGION\" name=\"Region\" type=\"VARCHAR2\" defaultvalue=\"East\"/>"
				+ "<t:dataparameter code=\"END\" name=\"Period end\" type=\"DATE\" defaultvalue=\"2024-09-30\"/>"
				+ "</t:connection></t:template>"));
		// Mapping items tie control tags to data keys: RegionSales to SALES.AMOUNT, FileSales to
		// the sales query of the data file, the SalesRows tuple to two ALLSALES columns repeated
		// per row, and SalesChart to a chart over ALLSALES region and amount.
		parts.computeIfPresent("customXml/item2.xml", (k, v) -> v.replace("</m:document>",
				"<m:item xlName=\"RegionSales\" keyAction=\"16\" keyCode=\"SALES.AMOUNT\"/>"
						+ "<m:item xlName=\"FileSales\" keyAction=\"16\" keyCode=\"json:sales.amount\"/>"
						+ "<m:tuple xlName=\"SalesRows\"><m:item xlName=\"RowRegion\" keyAction=\"16\" keyCode=\"ALLSALES.REGION\"/>"
						+ "<m:item xlName=\"RowAmount\" keyAction=\"16\" keyCode=\"ALLSALES.AMOUNT\"/></m:tuple>"
						+ "<m:item xlName=\"SalesChart\" controlType=\"Picture\" chartInfo='[{\"Type\":1,\"DataSetCode\":"
						+ "\"ALLSALES.REGION.AMOUNT\",\"Size\":\"400|300\",\"ChartSize\":\"300|200\",\"StartPoint\":\"50|40\"}]'/>"
						+ "</m:document>"));
		// The r and a prefixes are declared on the root because the picture's blip uses r:embed
		// inside a:graphic. All new content goes before the section properties, so it ends the
		// body, which is why the tests check only how the text ends.
		parts.computeIfPresent("word/document.xml", (k, v) -> v
				.replace("<w:document ", "<w:document xmlns:r=\"" + REL + "\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" ")
				.replace("<w:sectPr>", "<w:p><w:r><w:t xml:space=\"preserve\">Region: </w:t></w:r>" + control("RegionSales", "-")
						+ "<w:r><w:t xml:space=\"preserve\"> File: </w:t></w:r>" + control("FileSales", "-") + "</w:p>"
						+ "<w:sdt><w:sdtPr><w:tag w:val=\"SalesRows\"/></w:sdtPr><w:sdtContent><w:p>" + control("RowRegion", "R")
						+ "<w:r><w:t xml:space=\"preserve\"> = </w:t></w:r>" + control("RowAmount", "A") + "</w:p></w:sdtContent></w:sdt>"
						+ "<w:sdt><w:sdtPr><w:tag w:val=\"SalesChart\"/><w:picture/></w:sdtPr><w:sdtContent><w:p><w:r><w:drawing>"
						+ "<a:graphic><a:graphicData><a:blip r:embed=\"rId10\"/></a:graphicData></a:graphic></w:drawing></w:r></w:p>"
						+ "</w:sdtContent></w:sdt><w:sectPr>"));
		// rId10 links the picture's r:embed to media/image1.png, the part the chart is written
		// over.
		parts.computeIfPresent("word/_rels/document.xml.rels", (k, v) -> v.replace("</Relationships>",
				"<Relationship Id=\"rId10\" Type=\"" + REL + "/image\" Target=\"media/image1.png\"/></Relationships>"));
		// Registers png as a content type so that the package declares the picture part added
		// below.
		parts.computeIfPresent("[Content_Types].xml", (k, v) -> v.replace("<Default Extension=\"xml\"",
				"<Default Extension=\"png\" ContentType=\"image/png\"/><Default Extension=\"xml\""));
		Files.createDirectories(file.getParent());
		// Parts are written back in the map's iteration order, edited or not, and the picture part
		// is added after them.
		try (OutputStream os = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(os)) {
			for (Map.Entry<String, String> part : parts.entrySet()) {
				zip.putNextEntry(new ZipEntry(part.getKey()));
				zip.write(part.getValue().getBytes(StandardCharsets.UTF_8));
			}
			// A one-pixel placeholder picture that the chart replaces.
			zip.putNextEntry(new ZipEntry("word/media/image1.png"));
			zip.write(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4//8/AAX+Av4N70a4AAAAAElFTkSuQmCC"));
		}
	}

	/**
	 * An inline content control whose tag names a mapping item and whose one run shows the
	 * placeholder text; the text stays in the output when nothing fills it, as File's "-" does in
	 * the configuration test.
	 */
	private static String control(String tag, String text) {
		return "<w:sdt><w:sdtPr><w:tag w:val=\"" + tag + "\"/></w:sdtPr><w:sdtContent><w:r><w:t>" + text
				+ "</w:t></w:r></w:sdtContent></w:sdt>";
	}

	/** The body text of a .docx, tags dropped and spaces folded. */
	private static String text(Path docx) throws Exception {
		// Each tag becomes a space and then runs of spaces fold to one, so neighbouring runs are
		// joined by a single space and the result starts and ends with one; the expected strings
		// therefore end in a space.
		try (ZipFile zip = new ZipFile(docx.toFile())) {
			String xml = new String(zip.getInputStream(zip.getEntry("word/document.xml")).readAllBytes(), StandardCharsets.UTF_8);
			return xml.replaceAll("<[^>]*>", " ").replaceAll(" +", " ");
		}
	}

	/**
	 * Traced expectations: Region is 1500.50 from SALES with its defaults, File is 800.25 as the
	 * top West row by amount, and the tuple repeats once per ALLSALES row in period-then-region
	 * order.
	 */
	@Test
	void proxyFillsControlsFromTheTemplatesDatabase() throws Exception {
		// The proxy reads its instance, configuration and home folder from the sample tree, so a
		// full copy goes into the temp folder and only the copy's template is rewritten.
		FileUtils.copyDirectory(Paths.get("..", "samples").toFile(), dir.toFile());
		// Held for the whole test so that the in-memory database still exists when the proxy
		// connects to it by URL.
		try (Connection db = salesDb("j18proxy")) {
			// The database name default matches the connection attribute of the data file's query
			// below.
			template(dir.resolve("home/Template/Sample/Normal.docx"), "jdbc:hsqldb:mem:j18proxy", "default");
			Path out = dir.resolve("out/report.docx");
			// The data file sits beside the document being written.
			Files.createDirectories(out.getParent());
			// West rows come largest amount first (800.25, then 700.00), so the first row gives
			// the FileSales value.
			Files.write(out.resolveSibling("idata.xml"), ("<idata><query id=\"sales\" connection=\"default\">"
					+ "select REGION, AMOUNT from SALES where REGION = 'West' order by AMOUNT desc</query></idata>").getBytes(StandardCharsets.UTF_8));
			// setProperty returns the earlier value, or null when the property was unset, and
			// restore puts it back so later tests see the original settings.
			String home = System.setProperty("SSE_REPORT_HOME", dir.resolve("home").toString());
			String cache = System.setProperty("XBRL_CACHE_HOME", dir.resolve("cache").toString());
			try {
				// Runs the proxy's main in this JVM, so it sees the properties set above; every
				// path passed points into the copied tree.
				Xbrl2WordProxy.main(new String[] { "-infile", dir.resolve("instance.xml").toString(), "-outFile", out.toString(),
						"-normalFile", "Template/Sample/Normal.docx", "-config",
						dir.resolve("home/bin/lib/config/recognizer.config.xml").toString() });
			} finally {
				restore("SSE_REPORT_HOME", home);
				restore("XBRL_CACHE_HOME", cache);
			}
			String text = text(out);
			// The 9876543.21 text comes before the added content, so it belongs to the sample; the
			// tuple rows follow as East 1100.00, West 700.00, East 1500.50, West 800.25.
			assertTrue(text.endsWith(" 资产总计（元）： 9876543.21 Region: 1500.50 File: 800.25 "
					+ "East = 1100.00 West = 700.00 East = 1500.50 West = 800.25 "), text);
			// The chart overwrites the one-pixel placeholder under the same part name, and its
			// size is the Size entry of chartInfo, 400 by 300, not ChartSize.
			try (ZipFile zip = new ZipFile(out.toFile())) {
				BufferedImage chart = ImageIO.read(new ByteArrayInputStream(
						zip.getInputStream(zip.getEntry("word/media/image1.png")).readAllBytes()));
				assertEquals(400, chart.getWidth());
				assertEquals(300, chart.getHeight());
			}
		}
	}

	/** Builds the template as the proxy does, without an instance. */
	private String build(Path template, ConfigConnection config, Map<String, Object> params) throws Exception {
		// The opened document's template feeds both the WordReport and the DocumentFile; the
		// configuration connection and the parameter map go on the builder before build, and the
		// result is saved to built.docx.
		WordDocument doc = new WordDocument();
		doc.open(template.toString());
		WordBuilder builder = new WordBuilder(new WordReport(doc.getTemplate()), null);
		builder.setCurrentConn(config);
		// The builder writes the parameter values it resolves back into this same map, which the
		// configuration test reads after the build.
		builder.setDbQueryParams(params);
		DocumentFile file = new DocumentFile(template.toString());
		file.setDocument(doc);
		file.setTemplate(doc.getTemplate());
		file.setMapping(doc.getMapping());
		Path out = dir.resolve("built.docx");
		// Saving happens only through the explicit savePackage call to the output path.
		doc.setAutoSaveBeforeClose(false);
		doc.setBaseURI(out.toString());
		builder.build(null, file);
		doc.savePackage(out.toString());
		return text(out);
	}

	/**
	 * The configuration database maps salesdb to the sales database. Report id R1 selects West,
	 * and the default_params_1 view supplies the earlier period end, so SALES yields 700.00. The
	 * ALLSALES view keeps only East 1100.00 and East 1500.50.
	 */
	@Test
	void configurationDatabaseGivesConnectionsQueriesAndParameterValues() throws Exception {
		// j18sales holds the sales rows; j18cfg holds the configuration tables the builder reads
		// through ConfigConnection.
		try (Connection sales = salesDb("j18sales"); Connection cfg = DriverManager.getConnection("jdbc:hsqldb:mem:j18cfg", "SA", "")) {
			run(cfg, "create table IM_DATA_SOURCE(SOURCE_ID varchar(10), SOURCE_NAME varchar(40))",
					"create table IM_DS_DB(SOURCE_ID varchar(10), JDBC_DRIVER varchar(80), JDBC_URL varchar(200),"
							+ " JDBC_USER_NAME varchar(40), JDBC_PASSWORD varchar(40))",
					"create table xdb2_topics(QVIEW_NAME varchar(40), TOPIC_TYPE_ID varchar(10), CONTENT varchar(400),"
							+ " DATA_SOURCE varchar(40), DESCRIPTION varchar(100))",
					"create table cr_object_info(OBJECT_ID varchar(20), KEY_CODE varchar(40), KEY_VALUE varchar(40))",
					"insert into IM_DATA_SOURCE values('1', 'salesdb')",
					"insert into IM_DS_DB values('1', '" + DRIVER + "', 'jdbc:hsqldb:mem:j18sales', 'SA', '')",
					// A query view of a data set's name replaces the template's SQL.
					"insert into xdb2_topics values('ALLSALES', 'QVIEW', 'select REGION, AMOUNT from SALES where AMOUNT > 1000', null, null)",
					// The first column of a default_params_ view is a parameter value.
					"insert into xdb2_topics values('default_params_1', 'QVIEW', 'select ''2024-06-30'' as END from cr_object_info', null, null)",
					"insert into cr_object_info values('R1', 'REGION', 'West')", "insert into cr_object_info values('R2', 'REGION', 'East')");
			// The template's own connection of the configured name is not opened: its database does not exist.
			Path template = dir.resolve("Normal.docx");
			// ifexists=true makes any connection to this URL fail instead of creating an empty
			// database, so a passing build shows that the configured URL was used.
			template(template, "jdbc:hsqldb:mem:missing;ifexists=true", "salesdb");
			// Only the configuration database is described here; the sales connection comes from
			// its IM_DS_DB row.
			ConfigConnection config = new ConfigConnection();
			config.setDriverClassName(DRIVER);
			config.setDBUrl("jdbc:hsqldb:mem:j18cfg");
			config.setUserName("SA");
			config.setPassWord("");
			// R1 matches the OBJECT_ID of the West row in cr_object_info; the R2 row with East is
			// there to be left out.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("REPORT_ID", "R1");
			String text = build(template, config, params);
			// File keeps its placeholder because this test writes no idata.xml beside built.docx,
			// and the rows follow the view's SQL (amounts above 1000) instead of the template's
			// ordered query.
			assertTrue(text.endsWith(" Region: 700.00 File: - East = 1100.00 East = 1500.50 "), text);
			assertEquals("West", params.get("REGION"));
			assertEquals("2024-06-30", params.get("END"));
		}
	}

	/**
	 * Only Name is mapped in the tuple, so Note is an unmapped cell control. After the row is
	 * added, row 0 lacks Note and row 1 keeps it, which shows the copy goes in above the source
	 * row.
	 */
	@Test
	void tupleRowCopyDropsTheUnmappedCellControlAndTheSourceRowKeepsIt() throws Exception {
		Path file = dir.resolve("rows.docx");
		// A cell-level content control: the tag wraps a whole table cell, and String.format fills
		// in the tag and the cell text.
		String cell = "<w:sdt><w:sdtPr><w:tag w:val=\"%s\"/></w:sdtPr><w:sdtContent><w:tc><w:p><w:r><w:t>%s</w:t></w:r></w:p></w:tc></w:sdtContent></w:sdt>";
		try (ZipFile in = new ZipFile(Paths.get("..", "samples", "home", "Template", "Sample", "Normal.docx").toFile());
				ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
			for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				String part = new String(in.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
				// The Rows tuple maps only its Name item; Note appears in the table but in no
				// mapping item.
				if (entry.getName().equals("customXml/item2.xml"))
					part = part.replace("</m:document>", "<m:tuple xlName=\"Rows\"><m:item xlName=\"Name\" addr=\"T0R0C0S1\"/></m:tuple></m:document>");
				// Two grid columns match the two cells of the row; the row sits inside the Rows
				// control, and a paragraph follows the table before the section properties.
				if (entry.getName().equals("word/document.xml"))
					part = part.replace("<w:sectPr>", "<w:tbl><w:tblGrid><w:gridCol/><w:gridCol/></w:tblGrid><w:sdt><w:sdtPr><w:tag w:val=\"Rows\"/></w:sdtPr>"
							+ "<w:sdtContent><w:tr>" + String.format(cell, "Name", "a") + String.format(cell, "Note", "b")
							+ "</w:tr></w:sdtContent></w:sdt></w:tbl><w:p/><w:sectPr>");
				// Every entry, changed or not, is written back as UTF-8 text under its own name.
				zip.putNextEntry(new ZipEntry(entry.getName()));
				zip.write(part.getBytes(StandardCharsets.UTF_8));
			}
		}
		WordDocument doc = new WordDocument();
		doc.open(file.toString());
		WdTable table = doc.getTables().get(0);
		// The context is set up by hand for a tuple: the document's mapping, the TupleRow extend
		// mode and the Rows mapping as parent.
		ActiveContext act = new ActiveContext(true);
		act.mapping = doc.getMapping();
		act.extendMode = RowExtendMode.TupleRow;
		act.parentMapInfo = act.mapping.getMapping("Rows");
		assertTrue(new TableProcessor().addSerialRows(act, table));
		assertNull(table.getRows().get(0).getCells().get(1).getContentControl());
		assertEquals("Note", table.getRows().get(1).getCells().get(1).getContentControl().getTag());
	}

	/**
	 * Puts a system property back to its earlier value, clearing it when there was none, since
	 * setProperty does not accept a null value.
	 */
	private static void restore(String name, String value) {
		if (value == null)
			System.clearProperty(name);
		else
			System.setProperty(name, value);
	}
}
