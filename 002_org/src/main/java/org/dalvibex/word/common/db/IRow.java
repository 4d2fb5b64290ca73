/*
 * Base row contract: fields are filled as name-value pairs, and the row writes itself to an
 * XMLStreamWriter.
 */
package org.dalvibex.word.common.db;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * 数据行
 *
 */
public interface IRow {
	void appendFieldValue(String field, String value);

	void writeTo(XMLStreamWriter w) throws XMLStreamException;
}
