/* Stand-in for the outside library system.xml.schema (not served by any registry): only the members this project calls. */
package system.xml.schema;

/**
 * xs:import.
 */
public class XmlSchemaImport extends XmlSchemaExternal {
	private String namespace;

	public XmlSchemaImport(XmlSchema parent) {
		super(parent);
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
}
