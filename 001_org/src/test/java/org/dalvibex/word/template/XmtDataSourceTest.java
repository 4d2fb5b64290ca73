/*
 * Round-trips template data through XmtTemplate.save and load. The first test fills a data source
 * with one connection, one data set and one parameter, leaving optional values unset. It writes
 * the template to bytes, reloads it through an XdmDocument, and checks that each value and each
 * null comes back. The second test checks that an attribute in a foreign namespace on the template
 * root survives a save. The third reads aliases from alias.ini in the template folder.
 */
package org.dalvibex.word.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import system.qizx.xdm.XdmDocument;

/** The data source of a template survives the save and reload of its custom XML part. */
class XmtDataSourceTest {

	@Test
	void optionalAttributesLeftOutKeepTheDataSource() throws Exception {
		XmtTemplate template = new XmtTemplate();
		XmtDataSource source = template.getDataSource();
		XmtConnection conn = new XmtConnection(source);
		conn.setDBName("db1");
		conn.setDBUrl("jdbc:h2:mem:t");
		// An empty password must come back as empty text. The caption, which is never set, must
		// come back null.
		conn.setPassWord("");
		source.getConnections().add(conn);
		XmtDataSet set = new XmtDataSet(source);
		set.setDataSetName("sales");
		set.setDataSetSql("select 1");
		source.getDataSets().add(set);
		XmtDataParameter param = new XmtDataParameter(source);
		param.setCode("YEAR");
		param.setParameterType(DBDataType.VARCHAR2);
		source.getDataParameters().add(param);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		template.save(out);
		// Read back as the document reader loads its template part.
		XdmDocument doc = new XdmDocument();
		doc.load(new ByteArrayInputStream(out.toByteArray()));
		XmtTemplate read = new XmtTemplate(null);
		read.load(doc.getDocumentElement());

		XmtDataSource back = read.getDataSource();
		XmtConnection c = back.getXmtConnection("db1");
		assertEquals("jdbc:h2:mem:t", c.getDBUrl());
		assertEquals("", c.getPassWord());
		assertNull(c.getCaption());
		// The data set was named in lower case and is found here under the upper-case form of that
		// name.
		assertEquals("select 1", back.getDataSet("SALES").getDataSetSql());
		assertNull(back.getDataSet("SALES").getDataSetParam());
		assertEquals(DBDataType.VARCHAR2, back.getDataParameter("YEAR").getParameterType());
		assertNull(back.getDataParameter("YEAR").getDefaultValue());
	}

	@Test
	void aForeignAttributeOfTheTemplateSurvivesSaveAndReload() throws Exception {
		XmtTemplate template = new XmtTemplate(null);
		XdmDocument doc = new XdmDocument();
		doc.loadXml("<t:template xmlns:t='http://mapping.word.org/2012/template' xmlns:x='urn:x' x:note='kept'/>");
		template.load(doc.getDocumentElement());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		template.save(out);
		XdmDocument saved = new XdmDocument();
		saved.load(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("kept", saved.getDocumentElement().getAttributeValue("note", "urn:x"));
	}

	@Test
	void aliasesOfTheTemplatesAliasIniAreLoaded(@TempDir Path dir) throws Exception {
		Path folder = Files.createDirectories(dir.resolve("Sample"));
		// The [alias] line maps one name to alternatives separated by a bar. The test checks that
		// the first alternative maps back to the name on the left.
		Files.write(folder.resolve("alias.ini"), "[alias]\n营业收入=营业总收入|收入\n".getBytes(StandardCharsets.UTF_8));
		XmtTemplate template = new XmtTemplate();
		template.setTemplateFullPath(folder.toString());
		assertEquals("营业收入", template.getAlias(null).get("营业总收入"));
	}
}
