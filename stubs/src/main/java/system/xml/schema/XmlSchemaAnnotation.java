/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * xs:annotation: its appinfo and documentation items.
 */
public class XmlSchemaAnnotation extends XmlSchemaObject {
	private final List<XmlSchemaObject> items = new ArrayList<XmlSchemaObject>();

	public XmlSchemaAnnotation() {
	}

	public List<XmlSchemaObject> getItems() {
		return items;
	}
}
