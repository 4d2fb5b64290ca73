/*
 * Reads an XDB table from the report home's db-cache/<NAME>.xml into an XdbTable, picking the row
 * class by table name from a fixed registry. loadXml streams the file with Woodstox and tracks
 * element depth. The root is the table, each depth-2 element starts a new row object, and each
 * depth-3 element names a field whose text is appended to that row. Any failure prints the stack
 * trace and yields null, so a caller such as RuleLevelCenter treats an unreadable table like an
 * absent one.
 */
package org.dalvibex.word.common.db.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.mutable.MutableInt;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.db.IRow;
import org.dalvibex.word.common.db.NormalRepository;
import org.dalvibex.word.common.db.XdbTable;
import org.dalvibex.word.common.io.StorageGate;

import com.ctc.wstx.stax.WstxInputFactory;

/**
 * Reads the XDB tables that NormalRepository.saveXmlTable writes to the report home's db-cache
 * folder: &lt;TABLE TABLE_NAME="..."&gt;&lt;ROW&gt;&lt;FIELD&gt;value&lt;/FIELD&gt;...&lt;/ROW&gt;...&lt;/TABLE&gt;
 * in the file &lt;TABLE_NAME&gt;.xml.
 */
public class TableLoader {
	/**
	 * Maps upper-case table names to row constructors; a table missing here cannot be loaded even
	 * when its file exists. The static block fills it once, and afterwards it is only read.
	 */
	private static final Map<String, Supplier<IRow>> rowFactories = new HashMap<>();

	static {
		rowFactories.put("XDB_INDUSTRY", DefaultIndustry::new);
		rowFactories.put("XDB_BULLETIN_TYPES", DefaultBulletinType::new);
		rowFactories.put("XDB_BULLETIN_TYPE_MAP", DefaultBulletinTypeMap::new);
		rowFactories.put("XDB_CURRENCY", DefaultCurrency::new);
		rowFactories.put("XDB_RULE_SETS", DefaultRuleSet::new);
		rowFactories.put("XDB_RULE_SET_FILES", DefaultRuleSetFile::new);
		rowFactories.put("XDB_GLOBAL_RULES", DefaultGlobalRule::new);
		rowFactories.put("XDB_VERSION_CONTROL", DefaultVersionControl::new);
		rowFactories.put("XDB2_CONFIG_SETS", DefaultConfigSet::new);
		rowFactories.put("XDB2_CONFIG_SET_FILES", DefaultConfigSetFile::new);
		rowFactories.put("XDB2_CONFIG_INFOS", DefaultConfig::new);
		// Keyed by RuleLevelCenter's constant, so the name that class loads and the key here are
		// the same string.
		rowFactories.put(RuleLevelCenter.TABLE_NAME, DefaultRuleLevel::new);
	}

	private final ServerContext serverContext;

	public TableLoader(NormalRepository repository, ServerContext serverContext) {
		this.serverContext = serverContext;
	}

	/**
	 * Loads the table from db-cache/&lt;TABLENAME&gt;.xml. Returns null when the table is unknown, its
	 * file is missing or it cannot be read. version receives the number of rows read.
	 */
	public XdbTable loadXml(String tableName, MutableInt version) {
		if (tableName == null) {
			return null;
		}
		// Upper-casing makes both the lookup and the file name independent of the caller's case:
		// xdb_currency loads XDB_CURRENCY.xml.
		tableName = tableName.toUpperCase();
		Supplier<IRow> factory = rowFactories.get(tableName);
		String dir = StorageGate.makePath(serverContext.getReportHome(), "db-cache");
		File file = new File(StorageGate.makePath(dir, tableName + ".xml"));
		// Both checks come before any parsing, so an unknown name or a missing file returns null
		// without an exception and leaves version untouched.
		if (factory == null || !file.isFile()) {
			return null;
		}

		XdbTable table = new XdbTable();
		table.setTableName(tableName);
		try (InputStream is = new FileInputStream(file)) {
			XMLStreamReader reader = new WstxInputFactory().createXMLStreamReader(is);
			try {
				IRow row = null;
				String field = null;
				// Depth counts the open elements: 1 for the table root, 2 for a row, 3 for a
				// field. Deeper elements are still counted so that end tags balance, but they
				// start nothing.
				int depth = 0;
				while (reader.hasNext()) {
					switch (reader.next()) {
					case XMLStreamConstants.START_ELEMENT:
						depth++;
						if (depth == 2) {
							row = factory.get();
						} else if (depth == 3) {
							field = reader.getLocalName();
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						// The end tag is handled before depth is decremented, so depth still holds
						// the closing element's level. A finished row is added in file order.
						if (depth == 2) {
							table.getRows().add(row);
							row = null;
						} else if (depth == 3) {
							field = null;
						}
						depth--;
						break;
					// Whitespace between rows arrives here with row null, and whitespace between
					// fields arrives with field null, so both are dropped.
					case XMLStreamConstants.CHARACTERS:
					case XMLStreamConstants.CDATA:
						// A field's text may come in several pieces; the rows append each piece.
						if (row != null && field != null) {
							row.appendFieldValue(field, reader.getText());
						}
						break;
					default:
						break;
					}
				}
			} finally {
				// XMLStreamReader is not AutoCloseable, so it is closed here by hand; the file
				// stream closes through try-with-resources.
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// version is optional. It receives the number of rows read, not a value stored in the
		// file, so an empty table sets 0.
		if (version != null) {
			version.setValue(table.getRows().size());
		}
		return table;
	}

	/**
	 * Writes &lt;name&gt;value&lt;/name&gt;; a null value writes nothing, so it reads back as null.
	 */
	public static void writeElement(XMLStreamWriter writer, String name, String value) throws XMLStreamException {
		if (value == null) {
			return;
		}
		writer.writeStartElement(name);
		writer.writeCharacters(value);
		writer.writeEndElement();
	}
}
