/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A model group (all, choice, sequence) and its particles in order.
 */
public abstract class XmlSchemaGroupBase extends XmlSchemaParticle {
	private final List<XmlSchemaObject> items = new ArrayList<XmlSchemaObject>();

	public List<XmlSchemaObject> getItems() {
		return items;
	}
}
