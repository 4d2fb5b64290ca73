/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

import java.util.ArrayList;
import java.util.List;

import system.qizx.xdm.XdmElement;
import system.xml.schema.XmlSchemaObject;

/**
 * xs:appinfo of a taxonomy schema: its markup (linkbaseRefs, roleTypes, arcroleTypes) as
 * elements of the schema's companion document.
 */
public class XbrlSchemaAppInfo extends XmlSchemaObject {
	private final List<XdmElement> markup = new ArrayList<XdmElement>();

	public XbrlSchemaAppInfo() {
	}

	public void addMarkup(XdmElement element) {
		markup.add(element);
	}

	List<XdmElement> getMarkup() {
		return markup;
	}
}
