/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.EnumSet;

import javax.xml.stream.XMLStreamException;

/**
 * A document of a DTS or an instance: instance, schema or linkbase.
 */
public interface IXbrlDocument {
	String getBaseURI();

	URI getDocUri();

	void save(OutputStream stream) throws IOException;

	void save(String fileName) throws IOException;

	/**
	 * Frees what the document keeps only for loading.
	 */
	void shrink();

	boolean isModified();

	void setModified(boolean value);

	boolean isReadOnly();

	EnumSet<XbrlContentType> getContentType();
}
