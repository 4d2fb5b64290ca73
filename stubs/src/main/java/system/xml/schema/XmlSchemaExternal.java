/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

/**
 * A reference from a schema to another schema document (import, include...).
 */
public abstract class XmlSchemaExternal extends XmlSchemaObject {
	private String schemaLocation;
	private XmlSchema schema;

	protected XmlSchemaExternal(XmlSchema parent) {
		setParent(parent);
	}

	public String getSchemaLocation() {
		return schemaLocation;
	}

	public void setSchemaLocation(String schemaLocation) {
		this.schemaLocation = schemaLocation;
	}

	/**
	 * The referenced schema, when loaded.
	 */
	public XmlSchema getSchema() {
		return schema;
	}

	public void setSchema(XmlSchema schema) {
		this.schema = schema;
	}
}
