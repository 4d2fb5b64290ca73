/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

/**
 * Root of the schema object model.
 */
public abstract class XmlSchemaObject {
	private XmlSchemaObject parent;

	public void setParent(XmlSchemaObject parent) {
		this.parent = parent;
	}
}
